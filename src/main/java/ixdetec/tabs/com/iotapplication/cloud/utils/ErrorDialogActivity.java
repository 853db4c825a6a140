/*
 * Fills two text views from the launching intent and closes on OK; it keeps no state and returns
 * no result to whoever started it.
 */
package ixdetec.tabs.com.iotapplication.cloud.utils;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ixdetec.tabs.com.iotapplication.R;

/**
 * Shows the "title" and "message" extras that DeviceInfoUtils.showErrorDialog puts in; OK closes it.
 */
public class ErrorDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the views are looked up. A missing extra comes back as
        // null, which TextView shows as empty text.
        setContentView(R.layout.activity_error_dialog);
        ((TextView) findViewById(R.id.error_title)).setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.error_message)).setText(getIntent().getStringExtra("message"));
        findViewById(R.id.error_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
