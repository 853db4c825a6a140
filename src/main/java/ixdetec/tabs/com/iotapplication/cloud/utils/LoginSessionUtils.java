/*
 * Wraps one string preference under KEY_SESSION through AppController's preference helpers.
 * BeginActivity saves it, and LoginService reads it and clears it on refusal.
 */
package ixdetec.tabs.com.iotapplication.cloud.utils;

import android.content.Context;
import android.text.TextUtils;

import ixdetec.tabs.com.iotapplication.cloud.app.AppController;

/**
 * The session the licence server hands out on sign-in, kept in the default preferences. An empty
 * value means nobody is signed in.
 */
public class LoginSessionUtils {

    private static final String KEY_SESSION = "login_session";

    public static boolean isLoggedIn(Context context) {
        // TextUtils.isEmpty counts both null and "" as empty, so a key that was never written and
        // a cleared one both read as signed out.
        return !TextUtils.isEmpty(getSession(context));
    }

    public static String getSession(Context context) {
        return AppController.getStringPreference(context, KEY_SESSION);
    }

    public static void saveSession(Context context, String session) {
        AppController.setStringPreference(context, KEY_SESSION, session);
    }

    public static void clearSession(Context context) {
        AppController.setStringPreference(context, KEY_SESSION, "");
    }
}
