/*
 * Shows the app's preferences in a single fragment that fills the activity's content area. On
 * creation the fragment loads the preferences from XML and shows the stored server address as a
 * summary. It puts the app version into a category title, hides the address field while
 * auto_connect is on, and removes the startup-connection entry. It also attaches click handlers
 * that open the disclaimer screen and an external legal page. While resumed, it reacts to changes:
 * a new address is copied into GlobalInstance as the ZeroMQ endpoint, and toggling auto_connect
 * shows or hides the address field. Enabling store_logs asks for storage permissions through
 * Dexter and switches the option back off if they are refused.
 */
package at.pribefen.calappdroid;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses replace rather than add, so a recreated activity ends up with one fragment instead
        // of two.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new MyPreferenceFragment()).commit();
    }

    /**
     * Keeps categoryServer and ipPreference as fields because setupIPPreference removes and
     * re-adds that same preference object.
     */
    public static class MyPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        PreferenceCategory categoryVersion;
        PreferenceCategory categoryServer;
        EditTextPreference ipPreference;
        MyPreferenceFragment thisFragment;

        @Override
        public void onCreate(final Bundle savedInstanceState)
        {
            // Any failure during setup, such as a missing preference key, is swallowed. The screen
            // then stays only partly set up.
            try {
                // Captured as a final local so the anonymous disclaimer click listener below can
                // use it.
                final Context context = this.getActivity().getApplicationContext();


                super.onCreate(savedInstanceState);
                addPreferencesFromResource(R.xml.pref_app_specific);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());

                // These defaults only fill the summary and the switch; they are not written back
                // to storage.
                String ip_address_value = prefs.getString("ip_address", "10.0.0.1");
                boolean auto_connect_value = prefs.getBoolean("auto_connect", true);

                ipPreference = (EditTextPreference)findPreference("ip_address");
                ipPreference.setSummary(ip_address_value);

                // get hold of the settings and version preference categories
                categoryServer = (PreferenceCategory)findPreference("sync_category");
                categoryVersion = (PreferenceCategory)findPreference("version");
                categoryVersion.setTitle(MainActivity.PACKAGE_VERSION + " (build " + MainActivity.PACKAGE_VERSIONCODE + ")");

                SwitchPreference autoStartDiscoverPreference = (SwitchPreference)findPreference("auto_connect");
                autoStartDiscoverPreference.setChecked(auto_connect_value);

                // Runs after the switch is set, so the visibility of the address field matches the
                // stored auto_connect value.
                setupIPPreference(auto_connect_value);

                // remove the preference for the startup connection
                categoryServer.removePreference(findPreference("auto_start_connection"));

                Preference disclaimer = findPreference("disclaimer");

                disclaimer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        Intent loadDisclaimer = new Intent(context, DisclaimerActivity.class);
                        startActivity(loadDisclaimer);
                        return true;
                    }
                });

                Preference legalinfo = findPreference("legal_information");

                legalinfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        Intent loadLegalPage = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/legal-information"));
                        startActivity(loadLegalPage);
                        return true;
                    }
                });
            } catch (Exception e) {
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);
            getPreferenceScreen();
        }

        @Override
        public void onResume()
        {
            super.onResume();
            // Registered only while resumed and removed in onPause, so changes made while paused
            // are not seen here.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause()
        {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }


        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            if (key.equals("ip_address")) {
                EditTextPreference connectionPref = (EditTextPreference)findPreference(key);

                // Set summary to be the user-description for the selected value
                String ipString = sharedPreferences.getString(key, "");
                connectionPref.setSummary(ipString);
                // Only listeners started afterwards use the new address, since ValueEventListener
                // reads the endpoint once when its thread starts.
                GlobalInstance.getInstance().ZMQEndPoint = ipString;
            } else if (key.equals("auto_connect")) {
                SwitchPreference autoStartDiscoverPreference = (SwitchPreference)findPreference("auto_connect");
                // Shows the address field when auto_connect is off and hides it when it is on.
                setupIPPreference(autoStartDiscoverPreference.isChecked());
            } else if (key.equals("store_logs")) {
                SwitchPreference storeLogsPref = (SwitchPreference)findPreference("store_logs");

                if (storeLogsPref.isChecked())
                {
                    // Below API 23, storage permissions are granted at install, so no request is
                    // made.
                    if (Build.VERSION.SDK_INT >= 23)
                    {
                        // If either permission is refused, the switch is turned off again. That
                        // change fires this listener once more with the switch off, which does
                        // nothing.
                        Dexter.checkPermissions(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report)
                            {
                                if (!report.areAllPermissionsGranted())
                                {
                                    SwitchPreference pref = (SwitchPreference)findPreference("store_logs");
                                    pref.setChecked(false);
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token)
                            {
                                // Goes straight on to the system permission dialog without showing
                                // an explanation first.
                                token.continuePermissionRequest();
                            }

                        }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }
            }
        }

        /**
         * Only changes whether ipPreference is visible in the server category; its stored value is
         * left untouched.
         */
        public void setupIPPreference(boolean auto_connect) {
            getPreferenceScreen();

            if (auto_connect) {
                categoryServer.removePreference(ipPreference);
            } else {
                categoryServer.addPreference(ipPreference);
            }
        }
    }
}
