/*
 * Each accessor reads one boolean from the default shared preferences through show(), keyed by a
 * string resource, so the settings screen and the package details meet on the same stored value.
 */
package ixdetec.tabs.com.iotapplication.cloud.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import ixdetec.tabs.com.iotapplication.R;

/**
 * The settings that say which sections the package details show; each is on until turned off.
 */
public class ComponentVisibility {

    /**
     * The key is the resource's text, not its id. A key that was never written reads as true, so a
     * fresh install shows every section.
     */
    private static boolean show(Context context, int key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(key), true);
    }

    public static boolean showPermissions(Context context) {
        return show(context, R.string.key_show_permissions);
    }

    public static boolean showActivities(Context context) {
        return show(context, R.string.key_show_activities);
    }

    public static boolean showServices(Context context) {
        return show(context, R.string.key_show_services);
    }

    public static boolean showReceivers(Context context) {
        return show(context, R.string.key_show_receivers);
    }

    public static boolean showLibraries(Context context) {
        return show(context, R.string.key_show_libraries);
    }

    public static boolean showProviders(Context context) {
        return show(context, R.string.key_show_providers);
    }
}
