/*
 * Runs ZDevice.addressDevice on two ROUTER sockets and checks that it forwards each client request
 * to the backend peer chosen by the first byte of the client's identity and returns the reply to
 * that client; it must also refuse a non-ROUTER socket.
 */
package org.melvivia;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ZDeviceTest {
    private static final String FRONTEND = "tcp://127.0.0.1:55560";
    private static final String BACKEND = "tcp://127.0.0.1:55561";

    /** A backend peer that answers each request with its identity and the request. */
    private static void startPeer(org.zeromq.ZMQ.Context context, final String identity) {
        // The fixed identity lets the backend ROUTER address this REP peer; the daemon thread
        // answers forever and ends with the JVM.
        final org.zeromq.ZMQ.Socket peer = context.socket(org.zeromq.ZMQ.REP);
        peer.setIdentity(identity.getBytes(StandardCharsets.UTF_8));
        peer.connect(BACKEND);
        Thread thread = new Thread(() -> {
            while (true) {
                byte[] request = peer.recv(0);
                peer.send(identity + ":" + new String(request, StandardCharsets.UTF_8));
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static String ask(org.zeromq.ZMQ.Context context, byte firstIdentityByte, String request) {
        org.zeromq.ZMQ.Socket client = context.socket(org.zeromq.ZMQ.REQ);
        client.setIdentity(new byte[] {firstIdentityByte, 'c'});
        // The 5 s timeout makes recv return null instead of hanging when no reply comes.
        client.setReceiveTimeOut(5000);
        client.connect(FRONTEND);
        client.send(request);
        byte[] reply = client.recv(0);
        client.close();
        return reply == null ? null : new String(reply, StandardCharsets.UTF_8);
    }

    @Test
    public void routesByFirstIdentityByteAndRepliesToTheAskingClient() throws Exception {
        // Unqualified ZMQ resolves to org.melvivia's own class, the one addressDevice takes, while
        // peers and clients use org.zeromq.ZMQ.
        ZMQ.Context context = ZMQ.context(1);
        final ZMQ.Socket frontend = context.socket(ZMQ.ZMQ_ROUTER);
        final ZMQ.Socket backend = context.socket(ZMQ.ZMQ_ROUTER);
        frontend.base().bind(FRONTEND);
        backend.base().bind(BACKEND);
        final List<byte[]> identities = Arrays.asList("A".getBytes(StandardCharsets.UTF_8), "B".getBytes(StandardCharsets.UTF_8));

        org.zeromq.ZMQ.Context peers = org.zeromq.ZMQ.context(1);
        startPeer(peers, "A");
        startPeer(peers, "B");
        Thread device = new Thread(() -> ZDevice.addressDevice(frontend, backend, identities));
        device.setDaemon(true);
        device.start();
        // Gives the device and peers time to connect before the first request.
        Thread.sleep(500);

        // Byte 2 gives index 2 % 2 = 0, identity A; byte 3 gives index 1, B.
        assertEquals("A:two", ask(peers, (byte) 2, "two"));
        assertEquals("B:three", ask(peers, (byte) 3, "three"));
        // 0x81 is 129 read unsigned: 129 % 2 picks B
        assertEquals("B:high", ask(peers, (byte) 0x81, "high"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesSocketsThatAreNotRouters() {
        ZMQ.Context context = ZMQ.context(1);
        ZDevice.addressDevice(context.socket(ZMQ.ZMQ_ROUTER), context.socket(ZMQ.ZMQ_DEALER), Arrays.asList(new byte[] {1}));
    }
}
