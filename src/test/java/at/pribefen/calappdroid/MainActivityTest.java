/*
 * Starts MainActivity in a fresh process with no server and checks its layout: a two-page pager
 * with the values grid, the image fragment's view once page 1 is shown, six menu items including
 * settings, and a running restart listener.
 */
package at.pribefen.calappdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import at.pribefen.calappdroid.standin.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsPagerMenuAndHeartbeat() throws Exception {
        PhoneHost.freshProcess();
        ActivityController<MainActivity> controller = PhoneHost.startMain();
        MainActivity activity = controller.get();

        assertEquals(2, activity.pager.getAdapter().getCount());
        assertNotNull(activity.findViewById(R.id.gridView));
        activity.pager.setCurrentItem(1, false);
        // The page change only takes effect once the main looper is idled, which creates the
        // fragment's view before imageView is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.imageFragment.imageView);

        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(6, menu.size());
        assertNotNull(menu.findItem(R.id.action_settings));

        assertTrue(activity.restartListener.isAlive());
        controller.destroy();
    }
}
