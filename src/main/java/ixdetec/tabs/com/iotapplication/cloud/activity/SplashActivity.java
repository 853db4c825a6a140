/*
 * Holds the app on storage permissions, then routes by login state. onCreate obeys an "exit_me"
 * extra by finishing, and picks the permission pair for the API level. Each onResume re-runs the
 * checks: it asks for runtime permissions, opens the all-files access settings on API 30 and
 * above, or calls navigateNext. onRequestPermissionsResult continues the same flow after the
 * dialog closes. navigateNext starts LoginService when logged in and not already running, and
 * otherwise opens BeginActivity in a fresh task.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ixdetec.tabs.com.iotapplication.R;
import ixdetec.tabs.com.iotapplication.cloud.license.LoginService;
import ixdetec.tabs.com.iotapplication.cloud.startup.BeginActivity;
import ixdetec.tabs.com.iotapplication.cloud.utils.LoginSessionUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.DeviceInfoUtils;

public class SplashActivity extends AppCompatActivity {

    /**
     * This is the pair used below API 30, and onCreate replaces it on newer versions. onResume
     * reads indexes 0 and 1, so any replacement must keep at least two entries.
     */
    private String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
    /**
     * Passed as the request code to requestPermissions; the result handler never compares it.
     */
    int requestCode = 0;

    /**
     * Set when the launch carries "exit_me", so onCreate and onResume skip all permission work
     * while the activity finishes.
     */
    boolean exitRequested = false;


    /**
     * When logged in, the splash is not finished here, and the service is started only if it isn't
     * already running. When logged out, NEW_TASK with CLEAR_TASK clears the back stack before
     * BeginActivity opens.
     */
    private void navigateNext(){
        if(LoginSessionUtils.isLoggedIn(this)){
            if(!DeviceInfoUtils.isServiceRunning(this, LoginService.class)) {
                Intent intent = new Intent(this, LoginService.class);
                startService(intent);
            }
        }else{
            Intent i = new Intent(this, BeginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();

        }

    }

    private void requestStoragePermissions(){
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Both null checks guard getBoolean, and a missing "exit_me" key reads as false.
        if(getIntent() != null && getIntent().getExtras() != null)
            if(getIntent().getExtras().getBoolean("exit_me")){
                exitRequested = true;
                finish();
            }

        // On API 30 and above the write permission is swapped for ACCESS_MEDIA_LOCATION, and broad
        // file access comes from the all-files settings screen instead.
        if(!exitRequested)
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
                permissions = new String[] {  Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION };

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, and a denial closes the splash. On API 30 and above,
        // granted storage still needs all-files access, so the settings screen opens and the next
        // onResume re-runs the checks.
        if(grantResults != null && grantResults.length > 0) {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startActivity(intent);
                }else{
                    navigateNext();
                }

            }
            if(grantResults[0] == PackageManager.PERMISSION_DENIED) {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        int version = android.os.Build.VERSION.SDK_INT;
        super.onResume();
        if(!exitRequested) {
            // Only this branch checks runtime permissions; below it the flow goes straight to the
            // all-files check.
            if (DeviceInfoUtils.isMarshmallowOrAbove()) {
                if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this, permissions[1]) != PackageManager.PERMISSION_GRANTED) {
                    // The user's answer arrives in onRequestPermissionsResult, which either moves
                    // on or finishes the splash.
                    requestStoragePermissions();
                } else {
                    //on API 30 and above - check if we have access to all files
                    if (version >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                        // Returning from the settings screen triggers onResume again, which
                        // repeats these checks until access is granted.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                        startActivity(intent);
                    } else {
                        //else let the app run
                        navigateNext();
                    }
                }
            } else {
                //on API 30 and above - check if we have access to all files
                if (version >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startActivity(intent);
                } else {
                    //else let the app run
                    navigateNext();
                }
            }
        }
    }
}
