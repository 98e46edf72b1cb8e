package org.melvivia;

import zmq.ZError;

/**
 * Thrown by the ZMQ layer when a socket call fails for any reason other than a timeout.
 */
public class ZMQException extends RuntimeException {
    private final int errorCode;

    public ZMQException(String operation, int errorCode) {
        super(operation + " failed: " + ZError.toString(errorCode));
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
