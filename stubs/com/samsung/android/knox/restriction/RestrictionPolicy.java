// Stand-in for the Knox SDK's RestrictionPolicy (a device API): keeps the device restrictions it
// is given in the app's preferences; everything is allowed at first.
package com.samsung.android.knox.restriction;

import android.content.Context;
import android.content.SharedPreferences;

public class RestrictionPolicy {
    private final SharedPreferences state;

    public RestrictionPolicy(Context context) {
        state = context.getSharedPreferences("knox_restriction_policy", Context.MODE_PRIVATE);
    }

    private boolean allow(String key, boolean allow) {
        // Only recorded here: the device is not restricted, unlike Knox.
        return state.edit().putBoolean(key, allow).commit();
    }

    public boolean allowStatusBarExpansion(boolean allow) {
        return allow("status_bar_expansion", allow);
    }

    public boolean isStatusBarExpansionAllowed() {
        return state.getBoolean("status_bar_expansion", true);
    }

    public boolean allowFactoryReset(boolean allow) {
        return allow("factory_reset", allow);
    }

    public boolean isFactoryResetAllowed() {
        return state.getBoolean("factory_reset", true);
    }

    public boolean allowSVoice(boolean allow) {
        return allow("s_voice", allow);
    }

    public boolean isSVoiceAllowed() {
        return state.getBoolean("s_voice", true);
    }

    public boolean allowOTAUpgrade(boolean allow) {
        return allow("ota_upgrade", allow);
    }

    public boolean isOTAUpgradeAllowed() {
        return state.getBoolean("ota_upgrade", true);
    }
}
