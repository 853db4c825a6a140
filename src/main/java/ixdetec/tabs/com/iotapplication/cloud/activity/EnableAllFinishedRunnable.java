/*
 * Runs on the main thread after the enable-all pass finishes. It shows a dialog with the number of
 * packages that were enabled, taken from the activity's shared counter. It then sends a local
 * "refresh_database" broadcast, and MainActivity's receiver answers by rebuilding the package
 * table.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ixdetec.tabs.com.iotapplication.R;
import ixdetec.tabs.com.iotapplication.cloud.utils.DialogHelper;

class EnableAllFinishedRunnable implements Runnable {
    final EnableAllThread thread;

    EnableAllFinishedRunnable(EnableAllThread enableAllThread) {
        this.thread = enableAllThread;
    }

    @Override
    public void run() {
        DialogHelper.showMessageDialog(thread.context, thread.activity.getString(R.string.all_app_packages), thread.activity.getString(R.string.all_app_total_packages_enabled) + thread.activity.affectedCount);

        Intent i = new Intent("refresh_database");
        LocalBroadcastManager.getInstance(thread.context).sendBroadcast(i);

    }
}
