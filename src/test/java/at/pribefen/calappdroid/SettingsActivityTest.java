/*
 * Opens SettingsActivity as the user does, through MainActivity's settings menu item, and checks
 * its preferences. These are the version title, and the ip_address field that appears only with
 * auto_connect off and connects to the typed address. The store_logs switch depends on storage
 * permissions asked through Dexter, and the disclaimer and legal-information entries start
 * activities. Wi-Fi is set with address 0 before the main screen starts.
 */
package at.pribefen.calappdroid;

import static at.pribefen.calappdroid.standin.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.TextView;

import at.pribefen.calappdroid.standin.PhoneHost;
import at.pribefen.calappdroid.standin.StandInServer;

import com.karumi.dexter.DexterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    ActivityController<MainActivity> main;
    SettingsActivity settings;
    SettingsActivity.MyPreferenceFragment fragment;
    StandInServer server;

    @Before
    public void openSettingsFromMenu() throws Exception {
        PhoneHost.freshProcess();
        PhoneHost.setWifi(0, 0);
        main = PhoneHost.startMain(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Robolectric does not start the intent the menu fired, so it is built into a
        // SettingsActivity here; its preference fragment sits in android.R.id.content.
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        fragment = (SettingsActivity.MyPreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @After
    public void closeApp() throws Exception {
        PhoneHost.close(main, server);
    }

    @Test
    public void versionAutoConnectAndTypedAddress() throws Exception {
        assertEquals("1.0 (build 1)", fragment.categoryVersion.getTitle().toString());
        // With auto_connect on, ip_address is absent from the screen; switching it off must add
        // it.
        assertNull(fragment.findPreference("ip_address"));

        ((SwitchPreference) fragment.findPreference("auto_connect")).setChecked(false);
        EditTextPreference address = (EditTextPreference) fragment.findPreference("ip_address");
        assertNotNull(address);
        address.setText("127.0.0.1");
        assertEquals("127.0.0.1", address.getSummary().toString());
        // The server starts only after the address is typed, so the single eStartSession within 20
        // s shows the app kept trying the typed address until it answered.
        assertEquals("127.0.0.1", GlobalInstance.getInstance().ZMQEndPoint);

        server = StandInServer.start("127.0.0.1");
        PhoneHost.waitForValues(main.get(), 20000);
        assertEquals(1, server.count("eStartSession"));
    }

    /** Switches store_logs on and answers Dexter's request, as the user would, if it asks. */
    private boolean storeLogsAfterAnswer(int answer) throws Exception {
        SwitchPreference storeLogs = (SwitchPreference) fragment.findPreference("store_logs");
        storeLogs.setChecked(true);
        // Dexter asks through its own activity, so the one the app requested is launched before
        // its permission request can be read.
        DexterActivity dexter = PhoneHost.launchDexterActivity().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        // A null request means no system dialog was shown, as when both permissions are already
        // granted; the switch is then returned as it stands.
        if (request != null) {
            assertEquals(2, request.requestedPermissions.length);
            // Both permissions get the same answer; idling runs Dexter's callbacks so the switch
            // has its final state.
            dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer, answer});
            PhoneHost.idle();
        }
        return storeLogs.isChecked();
    }

    @Test
    public void storeLogsRevertsWhenRefusedAndStaysWhenGranted() throws Exception {
        // A refusal must turn the switch back off; once the shadow application holds both storage
        // permissions, the same steps must leave it on.
        assertFalse(storeLogsAfterAnswer(PackageManager.PERMISSION_DENIED));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(storeLogsAfterAnswer(PackageManager.PERMISSION_GRANTED));
    }

    @Test
    public void disclaimerAndLegalInformation() {
        Preference disclaimer = fragment.findPreference("disclaimer");
        // The click listeners are called directly; each started intent is then taken from the
        // settings activity's queue.
        disclaimer.getOnPreferenceClickListener().onPreferenceClick(disclaimer);
        Intent shown = shadowOf(settings).getNextStartedActivity();
        DisclaimerActivity disclaimerActivity = Robolectric.buildActivity(DisclaimerActivity.class, shown).setup().get();
        assertEquals(settings.getString(R.string.disclaimer_text),
                ((TextView) disclaimerActivity.findViewById(R.id.tvDisclaimer)).getText().toString());

        Preference legal = fragment.findPreference("legal_information");
        legal.getOnPreferenceClickListener().onPreferenceClick(legal);
        Intent view = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.vendor.example/legal-information", view.getDataString());
    }
}
