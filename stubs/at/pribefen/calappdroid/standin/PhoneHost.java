/*
 * STAND-IN, not part of the app: the phone. Robolectric hosts MainActivity here; this class does
 * what the phone's system would: a fresh app process, Wi-Fi on the loopback network, granted
 * permissions, launching Dexter's activity, running the main looper. main() starts the stand-in
 * server and then the app, lets it find the server, connect and show values, prints what the main
 * screen shows and ends.
 */
package at.pribefen.calappdroid.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import at.pribefen.calappdroid.GlobalInstance;
import at.pribefen.calappdroid.MainActivity;
import at.pribefen.calappdroid.R;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PhoneHost {
    /** DhcpInfo keeps the first octet in the lowest byte: 127.0.0.1 and 255.0.0.0. */
    public static final int LOOPBACK_IP = 0x0100007F;
    public static final int LOOPBACK_MASK = 0x000000FF;

    /** The app's singletons start empty, as in a new process. */
    public static void freshProcess() throws Exception {
        // A new process starts with every static at its default; this clears only these three
        // fields, so other static state of the app and its libraries carries over between tests in
        // one JVM.
        clearStatic(Class.forName("at.pribefen.calappdroid.LocationService"), "lm_instance");
        clearStatic(Dexter.class, "instance");
        clearStatic(GlobalInstance.class, "instance");
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    public static void setWifi(int ipAddress, int netmask) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Only ipAddress and netmask are set; the other DhcpInfo fields stay 0, whereas a phone's
        // DHCP lease fills gateway, DNS and server address too.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = ipAddress;
        dhcp.netmask = netmask;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    public static void setPreferences(boolean autoConnect, String ipAddress) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("auto_connect", autoConnect).putString("ip_address", ipAddress).commit();
    }

    /** Starts MainActivity with the given permissions granted and answers Dexter's request. */
    public static ActivityController<MainActivity> startMain(String... grantedPermissions) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(grantedPermissions);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        launchDexterActivity();
        return controller;
    }

    /** Launches the DexterActivity the app asked for, as the system would; null when none. */
    public static ActivityController<DexterActivity> launchDexterActivity() {
        // The system would start every activity the app asks for; this takes queued intents in
        // order, builds only the first DexterActivity, and drops the intents queued before it
        // without starting them.
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(DexterActivity.class.getName())) {
                ActivityController<DexterActivity> controller = Robolectric.buildActivity(DexterActivity.class, intent).setup();
                idle();
                return controller;
            }
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Starts MainActivity set to the server's address (auto_connect off) and waits for values. */
    public static ActivityController<MainActivity> startConnected(StandInServer server, String... grantedPermissions) throws Exception {
        setPreferences(false, server.address);
        ActivityController<MainActivity> controller = startMain(grantedPermissions);
        waitForValues(controller.get(), 30000);
        return controller;
    }

    /** Closes the app (waiting for its eEndSession when the server runs) and stops the server. */
    public static void close(ActivityController<MainActivity> controller, final StandInServer server) throws Exception {
        if (controller != null) {
            final int endSessions = server != null ? server.count("eEndSession") : 0;
            controller.pause().stop().destroy();
            if (server != null && server.isRunning()) {
                waitFor("eEndSession", 10000, new Callable<Boolean>() {
                    public Boolean call() {
                        return server.count("eEndSession") > endSessions;
                    }
                });
            }
        }
        if (server != null && server.isRunning()) {
            server.stop();
        }
    }

    /** Waits until the values grid shows the first batch. */
    public static void waitForValues(final Activity activity, long timeoutMs) throws Exception {
        waitFor("the first values", timeoutMs, new Callable<Boolean>() {
            public Boolean call() {
                ListAdapter adapter = grid(activity).getAdapter();
                return adapter != null && adapter.getCount() > 0;
            }
        });
    }

    public static GridView grid(Activity activity) {
        return (GridView) activity.findViewById(R.id.gridView);
    }

    /** One line per grid cell: name, then value and colour, or the icon it shows. */
    public static String describeCell(Activity activity, int position) {
        GridView grid = grid(activity);
        View cell = grid.getAdapter().getView(position, null, grid);
        TextView name = (TextView) cell.findViewById(R.id.tvChannelName);
        TextView value = (TextView) cell.findViewById(R.id.tvChannelValue);
        ImageView icon = (ImageView) cell.findViewById(R.id.ivIcon);
        if (icon.getVisibility() == View.VISIBLE) {
            return name.getText() + " | icon " + drawableName(activity, icon.getDrawable());
        }
        if (name.getText().length() == 0 && value.getText().length() == 0) {
            return "(empty)";
        }
        return name.getText() + " | " + value.getText() + " | " + String.format("#%06X", value.getCurrentTextColor() & 0xFFFFFF);
    }

    public static String sideImage(Activity activity) {
        return drawableName(activity, ((ImageView) activity.findViewById(R.id.ivWorkReferenceSide)).getDrawable());
    }

    static String drawableName(Activity activity, Drawable drawable) {
        if (drawable == null) {
            return "none";
        }
        int id = shadowOf(drawable).getCreatedFromResId();
        return id <= 0 ? "unknown" : activity.getResources().getResourceEntryName(id);
    }

    public static String describeScreen(Activity activity) {
        StringBuilder screen = new StringBuilder();
        ListAdapter adapter = grid(activity).getAdapter();
        for (int position = 0; adapter != null && position < adapter.getCount(); position++) {
            screen.append("cell ").append(position).append(": ").append(describeCell(activity, position)).append('\n');
        }
        return screen.append("side image: ").append(sideImage(activity)).toString();
    }

    /** The run that main() hands to JUnit, so that Robolectric hosts the app. */
    @RunWith(RobolectricTestRunner.class)
    public static class Run {

        @Test
        public void findConnectAndShow() throws Exception {
            StandInServer server = StandInServer.start(System.getProperty("standin.address", "127.0.0.1"));
            freshProcess();
            setWifi(LOOPBACK_IP, LOOPBACK_MASK);
            setPreferences(true, "10.0.0.1");
            ActivityController<MainActivity> controller = startMain(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.RECORD_AUDIO);
            waitForValues(controller.get(), 60000);
            System.out.println("server found at " + GlobalInstance.getInstance().ZMQEndPoint);
            System.out.println(describeScreen(controller.get()));
            close(controller, server);
        }
    }

    public static void main(String[] args) throws Exception {
        int exitCode = 0;
        for (Failure failure : JUnitCore.runClasses(Run.class).getFailures()) {
            System.out.println(failure.getTrace());
            exitCode = 1;
        }
        System.exit(exitCode);
    }
}
