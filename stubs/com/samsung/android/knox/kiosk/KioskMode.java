// Stand-in for the Knox SDK's KioskMode (a device API): keeps which hardware keys are blocked in
// the app's preferences; every key is allowed at first.
package com.samsung.android.knox.kiosk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class KioskMode {
    private final SharedPreferences state;

    private KioskMode(Context context) {
        state = context.getSharedPreferences("knox_kiosk_mode", Context.MODE_PRIVATE);
    }

    public static KioskMode getInstance(Context context) {
        return new KioskMode(context);
    }

    /** Returns the keys whose state was set. */
    public List<Integer> allowHardwareKeys(List<Integer> hwKeyIds, boolean allow) {
        SharedPreferences.Editor editor = state.edit();
        for (Integer key : hwKeyIds) {
            editor.putBoolean("key_" + key, allow);
        }
        // Only recorded here: the keys still work, unlike Knox, which blocks them.
        return editor.commit() ? hwKeyIds : new ArrayList<Integer>();
    }

    public boolean isHardwareKeyAllowed(int hwKeyId, boolean showMsg) {
        return state.getBoolean("key_" + hwKeyId, true);
    }
}
