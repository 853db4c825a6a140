/*
 * Shows a full-screen settings page of checkboxes, each tied to one device restriction applied
 * through the PackageActions singleton. onCreate loads the layout and calls refreshCheckBoxes,
 * which reads the current states into the boxes. Each click handler then writes the box's new
 * state back, and for most boxes checked means the feature is off, so handlers pass the inverted
 * flag. The Bixby box acts on every package stored in the default Realm database whose name starts
 * with the Bixby prefix. The Bixby and Gear VR boxes are greyed out when their package is not
 * installed.
 */
package ixdetec.tabs.com.iotapplication.cloud.detailview;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import disabler.app.core.base.shared.actions.PackageActions;
import disabler.app.core.base.shared.model.PackageRecord;

import io.realm.Realm;
import io.realm.RealmQuery;

import ixdetec.tabs.com.iotapplication.R;
import ixdetec.tabs.com.iotapplication.cloud.utils.CertificateUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.DeviceInfoUtils;

public class HwSettingsActivity extends Activity
{
    /**
     * Most checkboxes are checked when the feature is disabled (state != 1). The status bar box is
     * checked when the state is 1. Any exception ends the refresh at that point,
     * and later checkboxes keep their layout state.
     */
    private void refreshCheckBoxes()
    {
        try
        {
            CheckBox checkBox = findViewById(R.id.checkboxEnableStatusbar);
            checkBox.setChecked(PackageActions.getInstance().getStatusBarState(this) == 1);

            checkBox = findViewById(R.id.checkboxEnableDisableVolUp);
            checkBox.setChecked(PackageActions.getInstance().getHardwareKeyState(KeyEvent.KEYCODE_VOLUME_UP, this) != 1);

            checkBox = findViewById(R.id.checkboxEnableDisableVolDown);
            checkBox.setChecked(PackageActions.getInstance().getHardwareKeyState(KeyEvent.KEYCODE_VOLUME_DOWN, this) != 1);

            checkBox = findViewById(R.id.checkboxEnableBackButton);
            checkBox.setChecked(PackageActions.getInstance().getHardwareKeyState(KeyEvent.KEYCODE_BACK, this) != 1);

            checkBox = findViewById(R.id.checkboxFactoryReset);
            checkBox.setChecked(PackageActions.getInstance().getFactoryResetState(this) != 1);

            checkBox = findViewById(R.id.checkboxSVoice);
            checkBox.setChecked(PackageActions.getInstance().getSVoiceState(this) != 1);

            checkBox = findViewById(R.id.checkboxAppSwitch);
            checkBox.setChecked(PackageActions.getInstance().getHardwareKeyState(KeyEvent.KEYCODE_APP_SWITCH, this) != 1);

            checkBox = findViewById(R.id.checkboxHomeButton);
            checkBox.setChecked(PackageActions.getInstance().getHardwareKeyState(KeyEvent.KEYCODE_HOME, this) != 1);

            checkBox = findViewById(R.id.checkboxPowerButton);
            checkBox.setChecked(PackageActions.getInstance().getHardwareKeyState(KeyEvent.KEYCODE_POWER, this) != 1);

            checkBox = findViewById(R.id.checkboxOTA);
            // OTA comes back as a boolean, so it is negated here rather than compared with 1.
            checkBox.setChecked(!PackageActions.getInstance().isOtaUpdateAllowed(this));

            checkBox = findViewById(R.id.checkboxEnableGearVR);
            // isGearVrServiceEnabled returns true when the package is installed but disabled, so
            // this box is checked when the service is off.
            checkBox.setChecked(isGearVrServiceEnabled());

            checkBox = findViewById(R.id.checkbixbypackages);
            // If the agent is absent, isBixbyAgentEnabled greys the box out and returns false, so
            // the box ends up checked and disabled.
            checkBox.setChecked(!isBixbyAgentEnabled());
        }
        catch (Exception e)
        {
        }
    }

    void disableBixbyApps()
    {
        // Realm.init may be called repeatedly; the default instance uses the configuration set in
        // AppController.onCreate.
        Realm.init(this);
        Realm database = Realm.getDefaultInstance();
        RealmQuery<PackageRecord> bixbyPackages = database.where(PackageRecord.class);
        // Only packages recorded in the database under this prefix are touched; with no matches
        // the loop does nothing.
        bixbyPackages.beginsWith("packageName", "com.samsung.android.bixby");
        for (PackageRecord record : bixbyPackages.findAll())
            PackageActions.getInstance().disablePackage(record.getPackageName(), this);
        // Closed only after the loop, because the query results are live objects tied to this
        // instance.
        database.close();
    }

    void enableBixbyApps()
    {
        // Mirrors disableBixbyApps, enabling the same set of recorded packages.
        Realm.init(this);
        Realm database = Realm.getDefaultInstance();
        RealmQuery<PackageRecord> bixbyPackages = database.where(PackageRecord.class);
        bixbyPackages.beginsWith("packageName", "com.samsung.android.bixby");
        for (PackageRecord record : bixbyPackages.findAll())
            PackageActions.getInstance().enablePackage(record.getPackageName(), this);
        database.close();
    }

    /**
     * Besides giving the answer, greys out the Bixby box when the agent package is not installed,
     * so after a refresh the user cannot toggle it.
     */
    boolean isBixbyAgentEnabled()
    {
        if (DeviceInfoUtils.isPackageInstalled("com.samsung.android.bixby.agent", this)) {
            return CertificateUtils.isPackageEnabled("com.samsung.android.bixby.agent", this.getPackageManager());
        }

        findViewById(R.id.checkbixbypackages).setEnabled(false);
        return false;
    }

    /**
     * Returns the inverse of the package's enabled state. If the package is not installed, it
     * returns false and greys the box out, so the box shows unchecked and disabled.
     */
    boolean isGearVrServiceEnabled()
    {
        if (DeviceInfoUtils.isPackageInstalled("com.samsung.android.hmt.vrsvc", this))
        {
            return !CertificateUtils.isPackageEnabled("com.samsung.android.hmt.vrsvc", this.getPackageManager());
        }
        else
            findViewById(R.id.checkboxEnableGearVR).setEnabled(false);
        return false;
    }

    public void onClickCloseButton(View view)
    {
        finish();
    }

    /**
     * A checked box means the keys are off, so the flag is inverted. The menu key is switched
     * together with the app-switch key, but refreshCheckBoxes reads only the app-switch key back.
     */
    public void onClickDisableAppSwitch(View view)
    {
        boolean enable = !((CheckBox) view).isChecked();
        PackageActions.getInstance().setHardwareKeyEnabled(enable, KeyEvent.KEYCODE_APP_SWITCH, this);
        PackageActions.getInstance().setHardwareKeyEnabled(enable, KeyEvent.KEYCODE_MENU, this);
    }

    public void onClickDisableBixby(View view)
    {
        // Checked means Bixby off. Each click runs the query again, so packages added to the
        // database since the last click are included.
        boolean disable = ((CheckBox) view).isChecked();
        if (disable) {
            disableBixbyApps();
        } else {
            enableBixbyApps();
        }
    }

    public void onClickDisableFactoryReset(View view)
    {
        boolean enable = !((CheckBox) view).isChecked();
        PackageActions.getInstance().setFactoryResetEnabled(enable, this);
    }

    public void onClickDisableHome(View view)
    {
        boolean enable = !((CheckBox) view).isChecked();
        PackageActions.getInstance().setHardwareKeyEnabled(enable, KeyEvent.KEYCODE_HOME, this);
    }

    public void onClickDisableSVoice(View view)
    {
        boolean enable = !((CheckBox) view).isChecked();
        PackageActions.getInstance().setSVoiceEnabled(enable, this);
    }

    public void onClickEnableBackButton(View view)
    {
        boolean enable = !((CheckBox) view).isChecked();
        PackageActions.getInstance().setHardwareKeyEnabled(enable, KeyEvent.KEYCODE_BACK, this);
    }

    public void onClickEnableDisableGearVR(View view)
    {
        // Acts on the package itself rather than a restriction flag, matching how
        // isGearVrServiceEnabled reads it back.
        boolean disable = ((CheckBox) view).isChecked();
        if (disable) {
            PackageActions.getInstance().disablePackage("com.samsung.android.hmt.vrsvc", this);
        } else {
            PackageActions.getInstance().enablePackage("com.samsung.android.hmt.vrsvc", this);
        }
    }

    public void onClickEnableDisableStatusBar(View view)
    {
        // Not inverted: for the status bar a checked box means enabled, matching the == 1 check in
        // refreshCheckBoxes.
        boolean enable = ((CheckBox) view).isChecked();
        PackageActions.getInstance().setStatusBarEnabled(enable, this);
    }

    public void onClickEnableDisableVolDown(View view)
    {
        boolean enable = !((CheckBox) view).isChecked();
        PackageActions.getInstance().setHardwareKeyEnabled(enable, KeyEvent.KEYCODE_VOLUME_DOWN, this);
    }

    public void onClickEnableDisableVolUp(View view)
    {
        boolean enable = !((CheckBox) view).isChecked();
        PackageActions.getInstance().setHardwareKeyEnabled(enable, KeyEvent.KEYCODE_VOLUME_UP, this);
    }

    public void onClickOTA(View view)
    {
        boolean enable = !((CheckBox) view).isChecked();
        // A checked box blocks OTA updates, so the allowed flag is its inverse.
        PackageActions.getInstance().setOtaUpdateAllowed(enable, this);
    }

    public void onClickPowerButton(View view)
    {
        boolean enable = !((CheckBox) view).isChecked();
        PackageActions.getInstance().setHardwareKeyEnabled(enable, KeyEvent.KEYCODE_POWER, this);
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_esdk_settings2);
        // Runs after setContentView because the lookups inside need the inflated layout.
        refreshCheckBoxes();
    }
}
