/*
 * Checks the commands the app sends for its menu actions against a connected StandInServer:
 * measurement modes, a photo and a voice note sent as files and announced by scripts, and a
 * location fix. Every test starts from a fresh process with location and audio permissions granted
 * and closes app and server afterwards. Results are read from server state: stored parameters,
 * command counts, log lines and written files.
 */
package at.pribefen.calappdroid;

import static at.pribefen.calappdroid.standin.PhoneHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;

import at.pribefen.calappdroid.standin.PhoneHost;
import at.pribefen.calappdroid.standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerActionsTest {
    StandInServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void connect() throws Exception {
        PhoneHost.freshProcess();
        server = StandInServer.start("127.0.0.1");
        controller = PhoneHost.startConnected(server, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        activity = controller.get();
    }

    @After
    public void close() throws Exception {
        PhoneHost.close(controller, server);
    }

    /**
     * Waiting for the toast first gives the command time to reach the server; ActiveMeasMode is
     * compared only afterwards.
     */
    private void measurement(int menuItem, final String mode) throws Exception {
        shadowOf(activity).clickMenuItem(menuItem);
        waitFor("mode " + mode, 10000, () -> ("Measurement mode: " + mode).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(mode, server.parameters.get("ActiveMeasMode"));
    }

    @Test
    public void measurementStartContinuousAndStop() throws Exception {
        // The three menu items map to modes 1, 2 and 0 in this order.
        measurement(R.id.action_start_measurement, "1");
        measurement(R.id.action_start_continuous_measurement, "2");
        measurement(R.id.action_stop_measurement, "0");
    }

    /** The file name that the script named, once it ran. */
    private String transmitted(final String script) throws Exception {
        // matches() needs the whole log line to fit, e.g. eExecuteScript
        // >imagetransmitted("a.jpg") gives a.jpg as group 1; the log is read under its own lock
        // while the app runs.
        final Pattern named = Pattern.compile("eExecuteScript >" + script + "\\(\"(.+)\"\\)");
        final Matcher[] found = new Matcher[1];
        waitFor(script, 15000, () -> {
            synchronized (server.log) {
                for (String line : server.log) {
                    Matcher matcher = named.matcher(line);
                    if (matcher.matches()) {
                        found[0] = matcher;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0].group(1);
    }

    /** The Base64 text the server stored, decoded. */
    private byte[] storedFile(String name) throws Exception {
        File stored = server.fileNamed(name);
        // The MIME decoder skips line breaks in the stored Base64 text; the file is deleted after
        // reading.
        String text = new String(Files.readAllBytes(stored.toPath()), StandardCharsets.US_ASCII);
        stored.delete();
        return Base64.getMimeDecoder().decode(text);
    }

    @Test
    public void photoIsSentAsJpegInChunks() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_photo);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // Random opaque pixels from a fixed seed compress poorly, so the JPEG needs more than one
        // eTransmitFile, and the same bitmap compressed here at quality 90 gives the exact bytes
        // the server must end up with.
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                photo.setPixel(x, y, random.nextInt() | 0xFF000000);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The camera result carries the bitmap in the data extra, as ACTION_IMAGE_CAPTURE returns
        // a capture when no output file is given.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        assertArrayEquals(jpeg.toByteArray(), storedFile(transmitted("imagetransmitted")));
        assertTrue(server.count("eTransmitFile") > 1);
    }

    @Test
    public void voiceNoteIsRecordedAndSent() throws Exception {
        // The first click starts recording and must announce it with writeeventcomment; the test
        // then writes 20000 random bytes to the recorder's output path, and the second click stops
        // and sends them.
        shadowOf(activity).clickMenuItem(R.id.action_voice);
        waitFor("writeeventcomment", 10000, () -> server.count("eExecuteScript writeeventcomment") == 1);
        byte[] sound = new byte[20000];
        new Random(2).nextBytes(sound);
        Files.write(new File(shadowOf(activity.mediaRecorder).getOutputPath()).toPath(), sound);
        shadowOf(activity).clickMenuItem(R.id.action_voice);

        String name = transmitted("maudiotransmitted");
        assertEquals(server.parameters.get("%EVENT_COMMENT"), name);
        assertArrayEquals(sound, storedFile(name));
        assertTrue(server.count("eTransmitFile") > 1);
    }

    @Test
    public void emptyVoiceNoteSendsNothing() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_voice);
        waitFor("writeeventcomment", 10000, () -> server.count("eExecuteScript writeeventcomment") == 1);
        Files.write(new File(shadowOf(activity.mediaRecorder).getOutputPath()).toPath(), new byte[0]);
        shadowOf(activity).clickMenuItem(R.id.action_voice);
        // An empty recording must send nothing; the 1.5 s pause gives any transfer time to appear
        // before the zero counts are checked.
        Thread.sleep(1500);
        assertEquals(0, server.count("eTransmitFile"));
        assertEquals(0, server.count("eExecuteScript >maudiotransmitted"));
    }

    @Test
    public void locationFixIsSetOnServer() throws Exception {
        fixReachesServer(activity, server);
    }

    /** Simulates a GPS fix and waits until the server holds it. */
    static void fixReachesServer(Activity activity, final StandInServer server) throws Exception {
        // Also used by ConnectionTest; 48.25 and 16.375 are exact binary fractions, so no rounding
        // enters the string comparison.
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.25);
        fix.setLongitude(16.375);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        waitFor("the location", 10000, () -> "48.25".equals(server.parameters.get("%Latitude"))
                && "16.375".equals(server.parameters.get("%Longitude")));
    }
}
