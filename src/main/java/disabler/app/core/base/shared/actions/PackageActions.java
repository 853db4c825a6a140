/*
 * Wraps the device's enterprise policies in one shared object. Every call fetches the application
 * or restriction policy anew from EnterpriseDeviceManager for the context it is given, so the
 * singleton keeps no state of its own. Enabling and disabling a package report whether the state
 * changed and may show a toast. Uninstall and wipe return 1 or 0. The status bar, hardware key,
 * factory reset and SVoice getters return the 1 or 0 states, and their setters take a boolean. The
 * OTA pair uses booleans both ways.
 */
package disabler.app.core.base.shared.actions;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.util.Collections;

/**
 * Drives the device through its enterprise API. States read back as 1 when the feature is
 * allowed and 0 when it is blocked.
 */
public class PackageActions {
    private static PackageActions instance;

    /**
     * synchronized makes concurrent first calls share a single instance.
     */
    public static synchronized PackageActions getInstance() {
        if (instance == null) {
            instance = new PackageActions();
        }
        return instance;
    }

    private static ApplicationPolicy applicationPolicy(Context context) {
        return EnterpriseDeviceManager.getInstance(context).getApplicationPolicy();
    }

    private static RestrictionPolicy restrictionPolicy(Context context) {
        return EnterpriseDeviceManager.getInstance(context).getRestrictionPolicy();
    }

    public boolean isPackageEnabled(String packageName, Context context) {
        return applicationPolicy(context).getApplicationStateEnabled(packageName);
    }

    /**
     * This is only the negation of the enabled check, so any package the policy does not report as
     * enabled counts as disabled.
     */
    public boolean isPackageDisabled(String packageName, Context context) {
        return !isPackageEnabled(packageName, context);
    }

    /** Returns false, and shows nothing, when the policy did not change the package's state. */
    public boolean enablePackage(String packageName, Context context) {
        // setEnableApplication's return value is passed to the caller unchanged, and the toast
        // follows it.
        boolean changed = applicationPolicy(context).setEnableApplication(packageName);
        if (changed) {
            showToast(context, "Enabled " + packageName);
        }
        return changed;
    }

    public boolean disablePackage(String packageName, Context context) {
        boolean changed = applicationPolicy(context).setDisableApplication(packageName);
        if (changed) {
            showToast(context, "Disabled " + packageName);
        }
        return changed;
    }

    /**
     * The bulk actions run off the main thread, where a toast cannot be shown, so they set
     * "disable_tost" first.
     */
    private void showToast(Context context, String message) {
        // The flag defaults to false, so toasts show unless the preference has been set to true.
        // The key must be written with this exact spelling.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("disable_tost", false)) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /** Returns 1 when the uninstall was started. */
    public int uninstall(String packageName, boolean keepData, Context context) {
        // keepData is passed through unchanged to the policy's uninstall call.
        return applicationPolicy(context).uninstallApplication(packageName, keepData) ? 1 : 0;
    }

    /** Returns 1 when the data was wiped. */
    public int clearData(String packageName, Context context) {
        return applicationPolicy(context).wipeApplicationData(packageName) ? 1 : 0;
    }

    public int getStatusBarState(Context context) {
        return restrictionPolicy(context).isStatusBarExpansionAllowed() ? 1 : 0;
    }

    public void setStatusBarEnabled(boolean enable, Context context) {
        restrictionPolicy(context).allowStatusBarExpansion(enable);
    }

    public int getHardwareKeyState(int keyCode, Context context) {
        return KioskMode.getInstance(context).isHardwareKeyAllowed(keyCode, false) ? 1 : 0;
    }

    public void setHardwareKeyEnabled(boolean enable, int keyCode, Context context) {
        // Only one key is changed per call, wrapped in a single-element list. true allows the key
        // and false blocks it.
        KioskMode.getInstance(context).allowHardwareKeys(Collections.singletonList(keyCode), enable);
    }

    public int getFactoryResetState(Context context) {
        return restrictionPolicy(context).isFactoryResetAllowed() ? 1 : 0;
    }

    public void setFactoryResetEnabled(boolean enable, Context context) {
        restrictionPolicy(context).allowFactoryReset(enable);
    }

    public int getSVoiceState(Context context) {
        return restrictionPolicy(context).isSVoiceAllowed() ? 1 : 0;
    }

    public void setSVoiceEnabled(boolean enable, Context context) {
        restrictionPolicy(context).allowSVoice(enable);
    }

    public boolean isOtaUpdateAllowed(Context context) {
        return restrictionPolicy(context).isOTAUpgradeAllowed();
    }

    public void setOtaUpdateAllowed(boolean allow, Context context) {
        restrictionPolicy(context).allowOTAUpgrade(allow);
    }
}
