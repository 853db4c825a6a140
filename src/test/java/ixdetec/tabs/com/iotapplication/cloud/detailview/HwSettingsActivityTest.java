/*
 * Tests that HwSettingsActivity's checkboxes write blocking state through PackageActions and
 * rebuild themselves from that state. The first test unticks the status bar box and ticks every
 * blocking box, reads back the hardware keys, status bar, factory reset, S Voice and OTA state,
 * then opens a new screen to see the ticks restored. The second test stores installed packages as
 * Realm records and checks that package-dependent boxes are greyed out until their packages exist.
 * It also checks that the Bixby box disables and re-enables only its own packages.
 */
package ixdetec.tabs.com.iotapplication.cloud.detailview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.CheckBox;

import disabler.app.core.base.shared.actions.PackageActions;
import disabler.app.core.base.shared.model.PackageRecord;
import io.realm.Realm;
import ixdetec.tabs.com.iotapplication.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HwSettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageActions actions = PackageActions.getInstance();
    /** Every box whose tick blocks a feature. */
    private static final int[] BLOCKING = {R.id.checkboxEnableDisableVolUp, R.id.checkboxEnableDisableVolDown,
            R.id.checkboxEnableBackButton, R.id.checkboxHomeButton, R.id.checkboxAppSwitch, R.id.checkboxPowerButton,
            R.id.checkboxFactoryReset, R.id.checkboxSVoice, R.id.checkboxOTA};

    private HwSettingsActivity open() {
        return Robolectric.buildActivity(HwSettingsActivity.class).setup().get();
    }

    private static CheckBox box(HwSettingsActivity a, int id) {
        return a.findViewById(id);
    }

    @Test
    public void tickedBoxesBlockAndShowTickedAgain() {
        HwSettingsActivity screen = open();
        // The status bar box works the other way round: it starts ticked, and one click unticks
        // it, which must leave the status bar state at 0 like the others.
        assertTrue(box(screen, R.id.checkboxEnableStatusbar).isChecked());
        box(screen, R.id.checkboxEnableStatusbar).performClick();
        for (int id : BLOCKING) {
            assertFalse(box(screen, id).isChecked());
            box(screen, id).performClick();
        }
        // Every key code in this list must read 0 after the clicks, the same blocked value the
        // other state getters return.
        for (int key : new int[] {24, 25, 4, 3, 187, 82, 26}) {
            assertEquals(0, actions.getHardwareKeyState(key, app));
        }
        assertEquals(0, actions.getStatusBarState(app));
        assertEquals(0, actions.getFactoryResetState(app));
        assertEquals(0, actions.getSVoiceState(app));
        assertFalse(actions.isOtaUpdateAllowed(app));

        // A freshly built activity has new views, so any tick seen here comes from the stored
        // state, not from the clicks above.
        screen = open();
        assertFalse(box(screen, R.id.checkboxEnableStatusbar).isChecked());
        for (int id : BLOCKING) {
            assertTrue(box(screen, id).isChecked());
        }
    }

    @Test
    public void bixbyBoxSwitchesStoredPackagesAndAbsentOnesGreyOut() throws Exception {
        HwSettingsActivity screen = open();
        // With no package installed or recorded yet, both package-dependent boxes must be
        // disabled.
        assertFalse(box(screen, R.id.checkboxEnableGearVR).isEnabled());
        assertFalse(box(screen, R.id.checkbixbypackages).isEnabled());

        String[] pkgs = {"com.samsung.android.bixby.agent", "com.samsung.android.bixby.wakeup",
                "com.samsung.android.hmt.vrsvc", "com.example.other"};
        // Realm.init must run before getDefaultInstance, and all records are written inside one
        // transaction.
        Realm.init(app);
        Realm db = Realm.getDefaultInstance();
        db.beginTransaction();
        for (String pkg : pkgs) {
            // The shared packageInfo helper sets only the package name; installing it makes the
            // package known to both the screen and the PackageManager queries below.
            shadowOf(app.getPackageManager()).installPackage(PackageDetailDialogTest.packageInfo(pkg));
            PackageRecord record = new PackageRecord();
            record.setPackageName(pkg);
            db.copyToRealmOrUpdate(record);
        }
        db.commitTransaction();

        screen = open();
        assertTrue(box(screen, R.id.checkboxEnableGearVR).isEnabled());
        box(screen, R.id.checkbixbypackages).performClick();
        PackageManager pm = app.getPackageManager();
        assertFalse(pm.getApplicationInfo(pkgs[0], 0).enabled);
        assertFalse(pm.getApplicationInfo(pkgs[1], 0).enabled);
        // "com.example.other" is stored and installed like the Bixby packages, so its staying
        // enabled shows the box acts only on its own package names.
        assertTrue(pm.getApplicationInfo(pkgs[3], 0).enabled);

        // The reopened screen must show the Bixby box ticked because its packages are now
        // disabled; a second click must enable both again.
        screen = open();
        assertTrue(box(screen, R.id.checkbixbypackages).isChecked());
        box(screen, R.id.checkbixbypackages).performClick();
        assertTrue(pm.getApplicationInfo(pkgs[0], 0).enabled);
        assertTrue(pm.getApplicationInfo(pkgs[1], 0).enabled);
    }
}
