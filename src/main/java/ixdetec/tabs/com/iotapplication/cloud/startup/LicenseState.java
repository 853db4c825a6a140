/*
 * Wraps the enterprise ApplicationPolicy, so callers pass a package name and get a byte count
 * back. Every call looks the policy up again from EnterpriseDeviceManager for the stored context.
 */
package ixdetec.tabs.com.iotapplication.cloud.startup;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;

/**
 * Reads package sizes through the device's enterprise API.
 */
public class LicenseState {
    private final Context context;

    private LicenseState(Context context) {
        this.context = context;
    }

    /**
     * Builds a fresh instance around the given context on each call; nothing is cached between
     * calls.
     */
    public static LicenseState getInstance(Context context) {
        return new LicenseState(context);
    }

    /**
     * Fetched per call rather than kept in a field.
     */
    private ApplicationPolicy policy() {
        return EnterpriseDeviceManager.getInstance(context).getApplicationPolicy();
    }

    /** Bytes of the package's APK. */
    public long getApkSize(String packageName) {
        return policy().getApplicationCodeSize(packageName);
    }

    /** Bytes in the package's data folder. */
    public long getDataSize(String packageName) {
        return policy().getApplicationDataSize(packageName);
    }
}
