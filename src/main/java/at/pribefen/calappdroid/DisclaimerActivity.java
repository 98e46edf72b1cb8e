package at.pribefen.calappdroid;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the disclaimer text.
 */
public class DisclaimerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);
    }
}
