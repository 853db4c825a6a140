// Stand-in for com.nabinbhandari.android.permissions.Permissions (permission helper library, not served).
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class Permissions {

    /** Only the type is used: callers pass null. */
    public static class Options {
    }

    /**
     * Calls onGranted when every permission is granted. Otherwise asks for the missing ones (from
     * an Activity) and calls onDenied with them.
     */
    public static void check(Context context, String[] permissions, String rationale, Options options,
                             PermissionHandler handler) {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            handler.onGranted();
            return;
        }
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, denied.toArray(new String[0]), 6739);
        }
        // The library waits for the user's answer and may call onGranted; here onDenied follows at
        // once, and a later grant reaches no handler.
        handler.onDenied(context, denied);
    }
}
