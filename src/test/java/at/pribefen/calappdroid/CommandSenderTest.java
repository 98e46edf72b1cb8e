package at.pribefen.calappdroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import at.pribefen.calappdroid.standin.PhoneHost;
import at.pribefen.calappdroid.standin.StandInServer;

import com.google.protobuf.ByteString;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.zeromq.ZMQ;

@RunWith(RobolectricTestRunner.class)
public class CommandSenderTest {
    ActivityController<MainActivity> controller;
    CommandSenderObject sender;

    @Before
    public void startApp() throws Exception {
        PhoneHost.freshProcess();
        controller = PhoneHost.startMain();
        sender = controller.get().commandSenderObject;
        GlobalInstance.getInstance().ZMQEndPoint = "127.0.0.1";
    }

    @After
    public void closeApp() {
        controller.pause().stop().destroy();
    }

    @Test
    public void receiveFileJoinsAllBlocks() throws Exception {
        StandInServer server = StandInServer.start("127.0.0.1");
        try {
            sender.createSocket(true, false);
            byte[] file = Files.readAllBytes(new File(server.filesDir, "live.png").toPath());
            assertArrayEquals(file, sender.receiveFile("C:\\any\\live.png"));
            assertEquals((file.length + StandInServer.FILE_BLOCK_SIZE - 1) / StandInServer.FILE_BLOCK_SIZE,
                    server.count("eReceiveFile live.png"));
            assertNull(sender.receiveFile("C:\\any\\missing.png"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void receiveFileFailsWhenALaterBlockFails() throws Exception {
        ZMQ.Context context = ZMQ.context(1);
        final ZMQ.Socket server = context.socket(ZMQ.REP);
        server.bind("tcp://127.0.0.1:" + StandInServer.COMMAND_PORT);
        Thread answers = new Thread(() -> {
            IndiComTCPCommands.IndiComCommandReply.Builder first = IndiComTCPCommands.IndiComCommandReply.newBuilder()
                    .setStatus(IndiComTCPCommands.IndiComCommandReply.StatusType.eOk)
                    .setArgsReceiveFile(IndiComTCPCommands.ReceiveFileArgs.newBuilder()
                            .setData(ByteString.copyFromUtf8("12345")).setRemainingBytes(5));
            server.recv(0);
            server.send(first.build().toByteArray(), 0);
            server.recv(0);
            server.send(first.clearArgsReceiveFile().setStatus(IndiComTCPCommands.IndiComCommandReply.StatusType.eNotOk)
                    .build().toByteArray(), 0);
        });
        answers.start();
        sender.createSocket(true, false);
        assertNull(sender.receiveFile("live.png"));
        answers.join();
        server.close();
        context.term();
    }
}
