package org.melvivia;

import zmq.Ctx;
import zmq.Msg;
import zmq.SocketBase;
import zmq.ZError;

/**
 * Thin layer over the zmq core: the ZMQ_* constants come from zmq.ZMQ, the socket calls the app
 * makes are wrapped here. A timeout gives false or null; any other failure throws ZMQException.
 */
public class ZMQ extends zmq.ZMQ {
    public static final int SUB = ZMQ_SUB;
    public static final int REQ = ZMQ_REQ;

    public static Context context(int ioThreads) {
        return new Context(zmq_init(ioThreads));
    }

    public static class Context {
        private final Ctx ctx;

        Context(Ctx ctx) {
            this.ctx = ctx;
        }

        public Socket socket(int type) {
            SocketBase base = zmq_socket(ctx, type);
            if (base == null) {
                throw new ZMQException("socket", ZError.EMTHREAD);
            }
            return new Socket(base);
        }

        public void term() {
            zmq_term(ctx);
        }
    }

    public static class Socket {
        private final SocketBase base;

        Socket(SocketBase base) {
            this.base = base;
        }

        public SocketBase base() {
            return base;
        }

        public boolean connect(String address) {
            return base.connect(address);
        }

        public boolean send(byte[] data, int flags) {
            if (base.send(new Msg(data), flags)) {
                return true;
            }
            if (base.errno() == ZError.EAGAIN) {
                return false;
            }
            throw new ZMQException("send", base.errno());
        }

        /**
         * Returns null when the receive timeout passes without a message.
         */
        public byte[] recv(int flags) {
            Msg msg = base.recv(flags);
            if (msg != null) {
                return msg.data();
            }
            if (base.errno() == ZError.EAGAIN) {
                return null;
            }
            throw new ZMQException("recv", base.errno());
        }

        public void subscribe(byte[] topic) {
            base.setsockopt(ZMQ_SUBSCRIBE, topic);
        }

        public void unsubscribe(byte[] topic) {
            base.setsockopt(ZMQ_UNSUBSCRIBE, topic);
        }

        public void setReceiveTimeOut(int timeout) {
            base.setsockopt(ZMQ_RCVTIMEO, timeout);
        }

        public int getReceiveTimeOut() {
            return base.getsockopt(ZMQ_RCVTIMEO);
        }

        public void setSendTimeOut(int timeout) {
            base.setsockopt(ZMQ_SNDTIMEO, timeout);
        }

        public void setLinger(long linger) {
            base.setsockopt(ZMQ_LINGER, (int) linger);
        }

        public void close() {
            base.close();
        }
    }

    public static class Poller {
        public static final int POLLIN = ZMQ_POLLIN;
    }
}
