package org.melvivia;

import java.io.IOException;
import java.nio.channels.Selector;
import java.util.List;

import zmq.Msg;
import zmq.PollItem;
import zmq.SocketBase;
import zmq.ZError;

// Router-to-router device; the backend identity of a request is picked from its first data byte
public class ZDevice {

    public interface IdentityFinder {
        public byte[] findIdentity(byte[] msg);
    }

    /**
     * Forwards each request from the frontend ROUTER to one backend peer, picked from
     * outIdentityList, and forwards replies back. Returns false once a recv or send fails. An
     * empty outIdentityList throws ArithmeticException on the first request, from the modulo.
     */
    public static boolean addressDevice(ZMQ.Socket frontend, ZMQ.Socket backend, List<byte[]> outIdentityList) {

        SocketBase frontBase = frontend.base();
        SocketBase backBase = backend.base();

        int outIdentityListSize = outIdentityList.size();

        PollItem items[] = new PollItem[2];

        // Both sockets must be ROUTER, because identity frames are added and stripped here.
        if (frontBase.getsockopt(ZMQ.ZMQ_TYPE) != ZMQ.ZMQ_ROUTER || backBase.getsockopt(ZMQ.ZMQ_TYPE) != ZMQ.ZMQ_ROUTER) {
            throw new IllegalArgumentException("Both router socket is required");
        }

        items[0] = new PollItem(frontBase, ZMQ.Poller.POLLIN);
        items[1] = new PollItem(backBase, ZMQ.Poller.POLLIN);

        // Create the selector the zmq_poll must use.
        Selector selector;
        try {
            selector = Selector.open();
        } catch (IOException e) {
            throw new ZError.IOException(e);
        }

        boolean more = true;
        boolean rc = true;
        boolean clientReadable = true;

        try {
            // Wait while there are either requests or replies to process.
            while (rc && zmq.ZMQ.zmq_poll(selector, items, -1) >= 0) {

                //  Process a request
                if (items[0].isReadable() && rc) {
                    // There is something to read out of socket.  Read command and
                    // route it down.
                    while (true) {
                        Msg msg = frontBase.recv(0);
                        if (msg == null) {
                            rc = false;
                            break;
                        }

                        // This is true only at the start of a multipart message, so the backend
                        // identity frame goes out once per message.
                        if (clientReadable) {
                            // pick the backend identity from the first data byte
                            int data = msg.size() > 0 ? msg.data()[0] : 0;
                            // Java bytes are signed. 0x83 reads as -125 and becomes 131, and with four
                            // identities 131 % 4 picks index 3.
                            if (data < 0) {
                                data &= 0xFF;
                            }
                            int realIdIndex = data%outIdentityListSize;
                            byte[] realId = outIdentityList.get(realIdIndex);
                            rc = backBase.send(new Msg(realId), ZMQ.ZMQ_SNDMORE);
                            clientReadable = false;
                            if (rc == false) {
                                break;
                            }
                        }
                        more = frontBase.getsockopt(ZMQ.ZMQ_RCVMORE) > 0;

                        // Pass the msg to backend
                        rc = backBase.send(msg, more ? ZMQ.ZMQ_SNDMORE : 0);
                        if (rc == false) {
                            break;
                        }

                        // Nothing more to do for this batch
                        if (more == false) {                        
                            clientReadable = true;
                            break;
                        }
                    }

                }

                // Process a reply
                if (rc && items[1].isReadable()) {
                    for (int clientIgnored = 0;; clientIgnored++) {
                        Msg msg = backBase.recv(0);
                        if (msg == null) {
                            rc = false;
                            break;
                        }
                        // drop the identity frame of the replying peer
                        if ( clientIgnored == 0 ) {
                            continue;
                        }
                        more = backBase.getsockopt(ZMQ.ZMQ_RCVMORE) > 0;

                        rc = frontBase.send(msg, more ? ZMQ.ZMQ_SNDMORE : 0);
                        if (rc == false) {
                            break;
                        }
                        // Nothing more to do for this batch
                        if (more == false) {
                            break;
                        }
                    }
                }

            }
        } finally {
            // closed however the loop ends
            try {
                selector.close();
            } catch (Exception e) {
            }
        }

        return rc;
    }
}
