// Stand-in for the Samsung Knox SDK's EnterpriseDeviceManager (a device's enterprise API, not
// served): hands out the policies that PackageActions and LicenseState call.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

public class EnterpriseDeviceManager {
    private final Context context;

    private EnterpriseDeviceManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static EnterpriseDeviceManager getInstance(Context context) {
        return new EnterpriseDeviceManager(context);
    }

    public ApplicationPolicy getApplicationPolicy() {
        return new ApplicationPolicy(context);
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return new RestrictionPolicy(context);
    }
}
