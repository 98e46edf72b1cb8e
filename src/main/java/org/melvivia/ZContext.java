package org.melvivia;

/**
 * Owns one ZMQ context, made on the first socket, for all sockets it creates.
 */
public class ZContext {
    private ZMQ.Context context;

    public synchronized ZMQ.Socket createSocket(int type) {
        if (context == null) {
            context = ZMQ.context(1);
        }
        return context.socket(type);
    }
}
