/*
 * Drives the first sign-in. A tap opens QRCodeScannerActivity for a result, and onActivityResult
 * passes the scanned text to signIn. signIn posts that text with the serial to the licence
 * server's login endpoint. The session reaches preferences only on an accepted reply, and it is
 * saved before LoginService starts because that service reads it back from there.
 */
package ixdetec.tabs.com.iotapplication.cloud.startup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import ixdetec.tabs.com.iotapplication.R;
import ixdetec.tabs.com.iotapplication.cloud.activity.QRCodeScannerActivity;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.license.LoginService;
import ixdetec.tabs.com.iotapplication.cloud.utils.DeviceInfoUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.LoginSessionUtils;

/**
 * The sign-in screen: the button scans a licence code, which goes with the device serial to the
 * licence server. An accepted answer stores the session and hands over to LoginService; a refusal or
 * a network error shows the error screen.
 */
public class BeginActivity extends AppCompatActivity {

    /**
     * Request code that links the scanner's result back to this screen in onActivityResult; any
     * other code is ignored.
     */
    private static final int REQUEST_SCAN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_begin);
        findViewById(R.id.begin_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(BeginActivity.this, QRCodeScannerActivity.class), REQUEST_SCAN);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan, another request code or a missing result intent leaves the screen as
        // it is, ready for another scan.
        if (requestCode == REQUEST_SCAN && resultCode == RESULT_OK && data != null)
            signIn(data.getStringExtra("data"));
    }

    private void signIn(String code) {
        // The callbacks save the session, address LoginService and show the error screen through
        // the application context rather than through this activity.
        final Context context = getApplicationContext();
        Map<String, String> body = new HashMap<>();
        body.put("code", code);
        body.put("serial", DeviceInfoUtils.getSerialNumber());
        AppController.getInstance().addToRequestQueue(new JsonObjectRequest(Request.Method.POST,
                getString(R.string.license_server_url) + "login", new JSONObject(body),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A reply without a status reads as "" and falls into the refusal branch.
                        if ("accepted".equals(response.optString("status"))) {
                            // Saved before startService, because LoginService reads the session
                            // from preferences as soon as it starts.
                            LoginSessionUtils.saveSession(context, response.optString("session"));
                            startService(new Intent(context, LoginService.class));
                            // Removes the sign-in screen once LoginService has taken over.
                            finish();
                        } else {
                            // A refusal stores nothing and keeps this screen open; the server's
                            // message, or "" if it sent none, is shown.
                            DeviceInfoUtils.showErrorDialog(context, getString(R.string.start_signin_refused), response.optString("message"));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error screen shows the VolleyError's string form; String.valueOf
                        // turns a null error into "null" instead of throwing.
                        DeviceInfoUtils.showErrorDialog(context, getString(R.string.start_signin_failed), String.valueOf(error));
                    }
                }));
    }
}
