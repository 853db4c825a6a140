/*
 * Two static shortcuts over AlertDialog.Builder: an information box with only OK, and a
 * confirmation with OK and Cancel whose handlers the caller supplies. Both show the dialog at once
 * and return nothing, so callers can react only through the listeners.
 */
package ixdetec.tabs.com.iotapplication.cloud.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {

    public static void showMessageDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Either listener may be null; that button then only dismisses the dialog.
     */
    public static void showConfirmDialog(Context context, String title, String message,
                                         DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, cancelListener)
                .show();
    }
}
