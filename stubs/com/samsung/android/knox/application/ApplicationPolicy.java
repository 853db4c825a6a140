// Stand-in for the Knox SDK's ApplicationPolicy (a device API): applies enable/disable through
// Android's PackageManager, uninstall through its PackageInstaller, and measures and wipes the
// package's own files.
package com.samsung.android.knox.application;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;

public class ApplicationPolicy {
    private final Context context;

    public ApplicationPolicy(Context context) {
        this.context = context;
    }

    public boolean setEnableApplication(String packageName) {
        return setState(packageName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public boolean setDisableApplication(String packageName) {
        return setState(packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    /** False for a package that is not installed, as on a device. */
    private boolean setState(String packageName, int state) {
        try {
            info(packageName);
            // For another package, an app without the system-only CHANGE_COMPONENT_ENABLED_STATE
            // permission gets an exception here and so false, where Knox applies the change.
            context.getPackageManager().setApplicationEnabledSetting(packageName, state, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean getApplicationStateEnabled(String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The package's data is not kept apart here, so keepData has no effect. */
    public boolean uninstallApplication(String packageName, boolean keepData) {
        try {
            PendingIntent status = PendingIntent.getBroadcast(context, 0,
                    new Intent("knox.intent.action.UNINSTALL_STATUS"), PendingIntent.FLAG_IMMUTABLE);
            // The outcome arrives later through the status intent, so true means only that the
            // request went out.
            context.getPackageManager().getPackageInstaller().uninstall(packageName, status.getIntentSender());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Deletes everything in the package's data folder. */
    public boolean wipeApplicationData(String packageName) {
        try {
            // Another package's data folder cannot be listed by this app, so listFiles gives null
            // and this returns true having deleted nothing.
            File[] files = new File(info(packageName).dataDir).listFiles();
            boolean wiped = true;
            for (File file : files == null ? new File[0] : files) {
                wiped &= delete(file);
            }
            return wiped;
        } catch (Exception e) {
            return false;
        }
    }

    /** The size of the package's APK file. */
    public long getApplicationCodeSize(String packageName) {
        try {
            return new File(info(packageName).sourceDir).length();
        } catch (Exception e) {
            return 0;
        }
    }

    /** The size of everything in the package's data folder. */
    public long getApplicationDataSize(String packageName) {
        try {
            return size(new File(info(packageName).dataDir));
        } catch (Exception e) {
            return 0;
        }
    }

    private ApplicationInfo info(String packageName) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, 0);
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long total = 0;
        for (File child : children) {
            total += size(child);
        }
        return total;
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        return file.delete();
    }
}
