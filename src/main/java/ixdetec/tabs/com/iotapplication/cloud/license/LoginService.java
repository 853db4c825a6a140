/*
 * Runs one licence check per start. onStartCommand posts the stored session and the device serial
 * to the server's session endpoint and returns at once. The JSON reply is handled later in the
 * Volley callbacks, which decide whether the app opens and end the service. The session must
 * already be in preferences, so whoever starts the service has to save it first.
 */
package ixdetec.tabs.com.iotapplication.cloud.license;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import ixdetec.tabs.com.iotapplication.R;
import ixdetec.tabs.com.iotapplication.cloud.activity.MainActivity;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.utils.DeviceInfoUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.LoginSessionUtils;

/**
 * Checks the stored session with the licence server. Accepted opens MainActivity; refused clears the
 * session and shows the error screen; a network error shows the error screen and keeps the session.
 * The service stops itself after the answer.
 */
public class LoginService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service: returning null refuses any bind.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Map<String, String> body = new HashMap<>();
        // Reads whatever LoginSessionUtils last saved; BeginActivity saves before it starts this
        // service, so the order of those two calls matters.
        body.put("session", LoginSessionUtils.getSession(this));
        body.put("serial", DeviceInfoUtils.getSerialNumber());
        AppController.getInstance().addToRequestQueue(new JsonObjectRequest(Request.Method.POST,
                getString(R.string.license_server_url) + "session", new JSONObject(body),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // optString gives "" for a missing field, so any reply whose status is not
                        // exactly "accepted" takes the refusal branch and clears the session.
                        if ("accepted".equals(response.optString("status"))) {
                            Intent intent = new Intent(LoginService.this, MainActivity.class);
                            // The service is not an activity, so the started activity needs a task
                            // of its own.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            LoginSessionUtils.clearSession(LoginService.this);
                            DeviceInfoUtils.showErrorDialog(LoginService.this, getString(R.string.start_signin_refused), response.optString("message"));
                        }
                        // Stopping inside both callbacks keeps the service alive until the request
                        // has either been answered or failed.
                        stopSelf();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DeviceInfoUtils.showErrorDialog(LoginService.this, getString(R.string.start_signin_failed), String.valueOf(error));
                        stopSelf();
                    }
                }));
        // If the process dies before the reply arrives, the system does not restart the service,
        // so the check is not repeated by itself.
        return START_NOT_STICKY;
    }
}
