/*
 * Background pass that enables each stored package that the package layer reports as disabled. It
 * reads every PackageRecord from the default Realm and adds one to the activity's affectedCount
 * for each package it enables. It then closes the Realm, dismisses the spinner it was given, and
 * posts EnableAllFinishedRunnable to the activity's handler. Because of that post, the summary
 * dialog and the refresh broadcast run on the main thread.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity;

import android.app.ProgressDialog;
import android.content.Context;

import disabler.app.core.base.shared.model.PackageRecord;
import disabler.app.core.base.shared.actions.PackageActions;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

class EnableAllThread extends Thread {
    final MainActivity activity;
    final Context context;
    final ProgressDialog dialog;

    EnableAllThread(MainActivity activity, Context context, ProgressDialog dialog) {
        this.activity = activity;
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        Realm.init(context);
        Realm db = Realm.getDefaultInstance();

        RealmQuery<PackageRecord> rQuery = db.where(PackageRecord.class);
        RealmResults<PackageRecord> list = rQuery.findAll();
        list.load();
        // The counter lives on the activity and disableBloatware writes it too, so it is reset
        // here before counting; the finished runnable reads it after this thread posts.
        activity.affectedCount = 0;
        for (PackageRecord r : list) {
            // Packages that are already enabled are skipped and not counted, so for example ten
            // records with three disabled give a count of three.
            if (!PackageActions.getInstance().isPackageEnabled(r.getPackageName(), context)) {
                PackageActions.getInstance().enablePackage(r.getPackageName(),
                        context);
                activity.affectedCount++;
            }
        }
        db.close();

        dialog.dismiss();

        Runnable runnable = new EnableAllFinishedRunnable(this);
        activity.handler.post(runnable);

    }


}
