/*
 * Shows a full-screen activity without a title bar that displays the text from the "textMessage"
 * extra, sized by AutofitHelper to fit. It closes on any touch or when an intent arrives with
 * "finish" set to true. If the activity is already running, onNewIntent either closes it or swaps
 * the text in place.
 */
package at.pribefen.calappdroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import me.grantland.widget.AutofitHelper;

public class TextMessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_text_message);

        TextView messageText = findViewById(R.id.tvText);

        Intent inMsg =getIntent();

        AutofitHelper.create(messageText);

        Bundle args;
        args = inMsg.getExtras();

        // finish() only schedules closing, so the text below is still set.
        if (args.getBoolean("finish", false))
        {
            finish();
        }

        messageText.setText(args.getString("textMessage", ""));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Any touch, even the start of a gesture, closes the screen; the event is still passed on
        // to the views.
        finish();

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        Bundle args;
        args = intent.getExtras();
        if (args.getBoolean("finish", false))
        {
            finish();
        }
        else
        {
            setTextMessage(args.getString("textMessage", ""));
        }
    }

    public void setTextMessage(String text)
    {
        TextView messageText = findViewById(R.id.tvText);
        messageText.setText(text);
    }
}
