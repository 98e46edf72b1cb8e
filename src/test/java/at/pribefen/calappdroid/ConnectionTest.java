/*
 * Runs the app under Robolectric against a StandInServer on the loopback address and checks how it
 * connects. It covers finding the server by discovery, the messages shown when Wi-Fi or an answer
 * is missing, the session, heartbeat and end commands, live values and reconnection, and
 * restarting the value listener. It also checks a location fix after reopening and the live image.
 * Each test keeps the server and controller it creates in the fields, and @After hands both to
 * PhoneHost.close, which skips whichever is null.
 */
package at.pribefen.calappdroid;

import static at.pribefen.calappdroid.standin.PhoneHost.describeCell;
import static at.pribefen.calappdroid.standin.PhoneHost.sideImage;
import static at.pribefen.calappdroid.standin.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import at.pribefen.calappdroid.standin.PhoneHost;
import at.pribefen.calappdroid.standin.StandInServer;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.zeromq.ZMQ;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    StandInServer server;
    ActivityController<MainActivity> controller;

    @Before
    public void freshProcess() throws Exception {
        PhoneHost.freshProcess();
    }

    @After
    public void close() throws Exception {
        PhoneHost.close(controller, server);
    }

    /** What the app asked the message screen to show. */
    private String waitForMessage() throws Exception {
        // getNextStartedActivity removes the intent it returns from Robolectric's queue, so each
        // poll consumes one started activity and any that is not TextMessageActivity is passed
        // over for good; the one-element array carries the match out of the lambda.
        final Intent[] shown = new Intent[1];
        waitFor("the message screen", 20000, () -> {
            shown[0] = shadowOf(controller.get()).getNextStartedActivity();
            return shown[0] != null && shown[0].getComponent() != null
                    && shown[0].getComponent().getClassName().equals(TextMessageActivity.class.getName());
        });
        return shown[0].getStringExtra("textMessage");
    }

    @Test
    public void discoveryFindsTheServerAndConnects() throws Exception {
        server = StandInServer.start("127.0.0.1");
        PhoneHost.setWifi(PhoneHost.LOOPBACK_IP, PhoneHost.LOOPBACK_MASK);
        PhoneHost.setPreferences(true, "10.0.0.1");
        controller = PhoneHost.startMain();
        PhoneHost.waitForValues(controller.get(), 30000);
        assertEquals("127.0.0.1", GlobalInstance.getInstance().ZMQEndPoint);
        assertEquals(1, server.count("datagram"));
        assertEquals(1, server.count("eStartSession"));
    }

    @Test
    public void discoveryWithoutWifiAddressShowsMessage() throws Exception {
        // With ipAddress 0 there is no Wi-Fi address to discover from, and no server is started,
        // so close only destroys the activity.
        PhoneHost.setWifi(0, 0);
        PhoneHost.setPreferences(true, "10.0.0.1");
        controller = PhoneHost.startMain();
        assertTrue(waitForMessage().startsWith("No Wi-Fi found"));
    }

    @Test
    public void discoveryWithoutAnswerShowsRangeUsed() throws Exception {
        PhoneHost.setWifi(PhoneHost.LOOPBACK_IP, PhoneHost.LOOPBACK_MASK);
        PhoneHost.setPreferences(true, "10.0.0.1");
        controller = PhoneHost.startMain();
        String message = waitForMessage();
        assertTrue(message.startsWith("Unable to connect"));
        assertTrue(message.contains("127.255.255.255"));
    }

    @Test
    public void typedAddressSessionHeartbeatAndEndSession() throws Exception {
        server = StandInServer.start("127.0.0.1");
        // startConnected turns auto_connect off and types the server's address, which is why no
        // datagram may be counted below.
        controller = PhoneHost.startConnected(server);
        int alive = server.count("eClientIsAlive");
        Thread.sleep(3000);
        int perThreeSeconds = server.count("eClientIsAlive") - alive;
        // Two to four heartbeats in three seconds accepts about one a second while allowing for
        // sleep and scheduling jitter.
        assertTrue("heartbeats in 3 s: " + perThreeSeconds, perThreeSeconds >= 2 && perThreeSeconds <= 4);
        assertEquals(0, server.count("datagram"));
        assertEquals(1, server.count("eStartSession"));
        assertEquals(1, server.count("eStartRemote"));
        assertEquals(1, server.count("eGetResultsDuringMeas"));
        // Destroying the activity must send eEndSession; nulling controller keeps @After from
        // destroying it a second time.
        controller.pause().stop().destroy();
        controller = null;
        waitFor("eEndSession", 10000, () -> server.count("eEndSession") == 1);
    }

    /**
     * Sends one eSetParameter command over a REQ socket; recv blocks until the reply, so the
     * command has been answered before the test goes on, and the call's own context is terminated
     * afterwards.
     */
    private static void setOnServer(String key, String value) {
        ZMQ.Context context = ZMQ.context(1);
        ZMQ.Socket client = context.socket(ZMQ.REQ);
        client.connect("tcp://127.0.0.1:" + StandInServer.COMMAND_PORT);
        client.send(IndiComTCPCommands.IndiComCommand.newBuilder()
                .setCommandType(IndiComTCPCommands.IndiComCommand.CommandType.eSetParameter)
                .setArgsSetParameter(IndiComTCPCommands.SetParameterArgs.newBuilder().setKey(key).setContent(value))
                .build().toByteArray(), 0);
        client.recv(0);
        client.close();
        context.term();
    }

    @Test
    public void liveValuesFollowTheServerAndReconnect() throws Exception {
        server = StandInServer.start("127.0.0.1");
        controller = PhoneHost.startConnected(server);
        final MainActivity activity = controller.get();
        assertFalse(activity.progressDialog.isShowing());
        // describeCell gives name, value with decimal comma and text colour; cell 3 shows an icon
        // instead and cell 4 is empty.
        assertEquals("Pressure[bar] | 3,5 | #008C00", describeCell(activity, 0));
        assertEquals("Temperature[°C] | 21,3 | #000000", describeCell(activity, 1));
        assertEquals("Flow[l/min] | 25,0 | #FF0000", describeCell(activity, 2));
        assertEquals("Status | icon param_icon_2", describeCell(activity, 3));
        assertEquals("(empty)", describeCell(activity, 4));
        assertEquals("side_work", sideImage(activity));

        setOnServer("Pressure", "7,0");
        setOnServer("%WorkPage", "0");
        // Pressure 7,0 must turn the cell red, and %WorkPage 0 must switch the side image from
        // side_work to side_reference.
        waitFor("the changed values", 5000, () -> describeCell(activity, 0).equals("Pressure[bar] | 7,0 | #FF0000")
                && sideImage(activity).equals("side_reference"));

        // The app must notice the lost server within 20 s and keep retrying, so a new server on
        // the same address gets heartbeats and values again.
        server.stop();
        waitFor("the app to notice", 20000, () -> !activity.isConnectedToIndicom);
        server = StandInServer.start("127.0.0.1");
        waitFor("the app to connect again", 40000, () -> server.count("eClientIsAlive") > 0);
        PhoneHost.waitForValues(activity, 10000);
    }

    @Test
    public void valuesGoOnAfterABadMessageAndAfterTheListenerEnded() throws Exception {
        server = StandInServer.start("127.0.0.1");
        controller = PhoneHost.startConnected(server);
        final MainActivity activity = controller.get();
        // a message that is not results ends the listener, which starts another
        server.publishOnce = "not results".getBytes();
        // Waiting until publishOnce is null again means the bad message has gone out before the
        // next value is set.
        waitFor("the bad message", 5000, () -> server.publishOnce == null);
        setOnServer("Pressure", "7,0");
        waitFor("values after the bad message", 3000, () -> describeCell(activity, 0).startsWith("Pressure[bar] | 7,0"));

        // join waits until the old listener thread has really ended, so listenToValueEvents runs
        // with no listener alive and must start a new one.
        ValueEventListener ended = activity.valuesFragment.valueEventListener;
        ended.stopThread();
        ended.join();
        activity.valuesFragment.listenToValueEvents();
        setOnServer("Pressure", "8,0");
        waitFor("values after listening again", 3000, () -> describeCell(activity, 0).startsWith("Pressure[bar] | 8,0"));
    }

    @Test
    public void locationFixReachesTheMainScreenOpenedAgain() throws Exception {
        String[] granted = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO};
        PhoneHost.setPreferences(false, "127.0.0.1");
        // A first main screen is started and destroyed with no server reachable and no
        // freshProcess in between, so the app's static state carries over into the second one,
        // which must still deliver the fix.
        PhoneHost.startMain(granted).pause().stop().destroy();
        server = StandInServer.start("127.0.0.1");
        controller = PhoneHost.startConnected(server, granted);
        ServerActionsTest.fixReachesServer(controller.get(), server);
    }

    @Test
    public void liveImageShowsOnPageOneOnly() throws Exception {
        server = StandInServer.start("127.0.0.1");
        controller = PhoneHost.startConnected(server);
        final MainActivity activity = controller.get();
        activity.pager.setCurrentItem(1);
        waitFor("the live image", 10000, () -> activity.imageFragment.imageView.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) activity.imageFragment.imageView.getDrawable()).getBitmap();
        BufferedImage file = ImageIO.read(new File(server.filesDir, "live.png"));
        assertEquals(file.getWidth(), shown.getWidth());
        assertEquals(file.getHeight(), shown.getHeight());

        activity.pager.setCurrentItem(0);
        // The first second lets a fetch already running finish; the count must then stay still,
        // since page 0 must fetch no image.
        Thread.sleep(1000);
        int blocks = server.count("eReceiveFile");
        Thread.sleep(1000);
        assertEquals(blocks, server.count("eReceiveFile"));
        // Blocks per fetch is the file length divided by FILE_BLOCK_SIZE rounded up, e.g. two and
        // a half blocks' worth of bytes gives 3; the total must equal that times the fetches that
        // reached remaining 0, so no fetch stopped halfway.
        long blocksPerFetch = (new File(server.filesDir, "live.png").length() + StandInServer.FILE_BLOCK_SIZE - 1) / StandInServer.FILE_BLOCK_SIZE;
        assertTrue(blocksPerFetch > 1);
        assertEquals(blocks, blocksPerFetch * server.count("eReceiveFile live.png remaining 0"));
    }
}
