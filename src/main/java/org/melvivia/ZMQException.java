package org.melvivia;

import zmq.ZError;

/**
 * Thrown by the ZMQ layer when a socket call fails for any reason other than a timeout.
 */
public class ZMQException extends RuntimeException {
    public ZMQException(String operation, int errorCode) {
        super(operation + " failed: " + ZError.toString(errorCode));
    }
}
