/*
 * Checks the full-screen message activity: it shows the textMessage extra with no action bar and
 * the fullscreen flag, a new intent replaces the text, and a finish extra of true or any touch
 * closes it.
 */
package at.pribefen.calappdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TextMessageActivityTest {

    /**
     * Both extras are always set, so each test states finish explicitly.
     */
    private static Intent message(String text, boolean finish) {
        return new Intent(RuntimeEnvironment.getApplication(), TextMessageActivity.class)
                .putExtra("textMessage", text).putExtra("finish", finish);
    }

    private static String shownText(TextMessageActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvText)).getText().toString();
    }

    @Test
    public void showsTextFullScreenAndNewIntentReplacesOrCloses() {
        ActivityController<TextMessageActivity> controller =
                Robolectric.buildActivity(TextMessageActivity.class, message("No Wi-Fi found", false)).setup();
        TextMessageActivity activity = controller.get();
        assertEquals("No Wi-Fi found", shownText(activity));
        assertNull(activity.getSupportActionBar());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        controller.newIntent(message("Unable to connect", false));
        assertEquals("Unable to connect", shownText(activity));
        assertFalse(activity.isFinishing());
        // The text is empty here, so closing rests only on finish being true, delivered to the
        // running activity as a new intent.
        controller.newIntent(message("", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anyTouchOrFinishExtraCloses() {
        TextMessageActivity touched = Robolectric.buildActivity(TextMessageActivity.class, message("x", false)).setup().get();
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at an arbitrary point must be enough; no up event follows.
        touched.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(touched.isFinishing());

        // finish true in the starting intent must close the activity right after setup.
        assertTrue(Robolectric.buildActivity(TextMessageActivity.class, message("x", true)).setup().get().isFinishing());
    }
}
