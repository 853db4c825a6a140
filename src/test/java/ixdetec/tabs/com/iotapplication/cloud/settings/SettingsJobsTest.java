/*
 * Tests jobs reached from settings and MainActivity: exporting and importing the disabled-package
 * list as XML through FileexplorerActivity, sorting and hiding packages through SettingsActivity
 * preferences, the system info screen and serial number lookup, and uninstalling the app itself.
 * Packages are installed into the shadow package manager with a label, a 1x1 icon and an optional
 * signature. MainActivity is started through a controller kept in a field so tearDown can destroy
 * it. startMain polls until the "database_initialised_v1" preference turns true. An external
 * storage dir is added before every test.
 */
package ixdetec.tabs.com.iotapplication.cloud.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import disabler.app.core.base.shared.actions.PackageActions;
import disabler.app.core.base.shared.model.PackageRecord;

import io.realm.Realm;

import ixdetec.tabs.com.iotapplication.R;
import ixdetec.tabs.com.iotapplication.cloud.activity.MainActivity;
import ixdetec.tabs.com.iotapplication.cloud.detailview.SystemInfoDialogActivity;
import ixdetec.tabs.com.iotapplication.cloud.fileexplorer.FileexplorerActivity;
import ixdetec.tabs.com.iotapplication.cloud.startup.AdminReceiver;
import ixdetec.tabs.com.iotapplication.cloud.utils.DeviceInfoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageActions actions = PackageActions.getInstance();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<MainActivity> mainController;

    private void install(String name, String label, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        // A null signature leaves signatures unset, so that package has no certificate to share
        // with any other.
        if (signature != null) info.signatures = new Signature[]{new Signature(signature)};
        shadowOf(app.getPackageManager()).installPackage(info);
        // Each package gets a real 1x1 bitmap as its icon, so screens that load icons find one for
        // every installed package.
        shadowOf(app.getPackageManager()).setApplicationIcon(name, new BitmapDrawable(app.getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
    }

    /** DeviceInfoUtils.getSerialNumber asks Environment.isExternalStorageManager, which needs an external dir. */
    @Before
    public void setUp() {
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
    }

    /** LocalBroadcastManager outlives the test: unregister MainActivity's receiver. */
    @After
    public void tearDown() {
        // The controller is set only by startMain; tests that never start MainActivity leave it
        // null and nothing is destroyed.
        if (mainController != null) mainController.destroy();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean disabled(String... names) {
        boolean all = true;
        // True only when every named package is disabled; called with no names it returns true.
        for (String name : names) all &= actions.isPackageDisabled(name, app);
        return all;
    }

    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private FileexplorerActivity explorer(String mode) {
        // The "importexport" extra selects the mode, "export" or "import".
        return Robolectric.buildActivity(FileexplorerActivity.class,
                new Intent(app, FileexplorerActivity.class).putExtra("importexport", mode)).setup().get();
    }

    private static void tap(ListView list, String name) {
        // Clicks every row whose item equals name; a missing name clicks nothing, so a later
        // dialog check would read whatever dialog was shown last.
        for (int i = 0; i < list.getCount(); i++) if (name.equals(list.getItemAtPosition(i))) shadowOf(list).performItemClick(i);
    }

    @Test
    public void exportThenImportRestoresDisabledSet_malformedFileChangesNothing() throws Exception {
        Realm.init(app);
        Realm db = Realm.getDefaultInstance();
        for (String name : new String[]{"p.a", "p.b", "p.c"}) {
            install(name, name, null);
            PackageRecord record = new PackageRecord();
            record.setPackageName(name);
            db.copyToRealmOrUpdate(record);
        }
        actions.disablePackage("p.a", app);
        actions.disablePackage("p.b", app);
        // Exported while exactly p.a and p.b are disabled, so the message must start with the
        // count 2.
        explorer("export").findViewById(R.id.button_export).performClick();
        assertTrue(dialogMessage().startsWith("2 "));
        // Re-enabling both means only an import can disable them again.
        actions.enablePackage("p.a", app);
        actions.enablePackage("p.b", app);
        // bad.xml is cut off mid-tag; mixed.xml names one installed package and one that is not
        // installed.
        Files.write(new File(Environment.getExternalStorageDirectory(), "bad.xml").toPath(), "<packages><package".getBytes());
        Files.write(new File(Environment.getExternalStorageDirectory(), "mixed.xml").toPath(),
                "<packages><package name=\"p.c\"/><package name=\"p.gone\"/></packages>".getBytes());
        // The one-element array lets the anonymous receiver count "refresh_database" broadcasts,
        // showing whether an import announced a change.
        int[] refreshes = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes[0]++;
            }
        }, new IntentFilter("refresh_database"));

        ListView list = explorer("import").findViewById(R.id.file_list);
        tap(list, "bad.xml");
        idle();
        assertTrue(dialogMessage().contains("nothing was disabled"));
        assertFalse(disabled("p.a") || disabled("p.b") || disabled("p.c"));
        // A malformed file must disable nothing and send no refresh.
        assertEquals(0, refreshes[0]);

        // This import must disable exactly p.a and p.b, the two disabled at export time, leave p.c
        // alone and send one refresh.
        tap(list, "disabled_packages.xml");
        idle();
        assertEquals("Packages disabled: 2", dialogMessage());
        assertTrue(disabled("p.a", "p.b") && !disabled("p.c"));
        assertEquals(1, refreshes[0]);

        // a package that is not installed is neither counted nor toasted
        tap(list, "mixed.xml");
        idle();
        // Joining the dialog message and the latest toast checks both at once: a count of 1 and a
        // toast only for p.c.
        assertEquals("Packages disabled: 1 Disabled p.c", dialogMessage() + " " + ShadowToast.getTextOfLatestToast());
    }

    private MainActivity startMain() throws InterruptedException {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        // Polls up to 1000 times, 10 ms apart (about 10 seconds), idling the main looper each
        // round so work posted by the database setup can run; if the flag never turns true the
        // loop simply ends and the test goes on.
        for (int i = 0; i < 1000 && !prefs.getBoolean("database_initialised_v1", false); i++) {
            idle();
            Thread.sleep(10);
        }
        // One last idle delivers whatever the final setup step posted before the activity is
        // returned.
        idle();
        return mainController.get();
    }

    private static void texts(View view, List<String> out) {
        // Walks a row depth first and collects each TextView's text in child order.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void settingsScreenSortsByNameDescendingAndHidesPlatformSignedPackages() throws Exception {
        // "android" and p.sys share a signature, p.a has its own, and p.b and p.c have none;
        // labels are chosen so label order differs from package-name order.
        install("android", "Android", "0a0b");
        install("p.sys", "Sys", "0a0b");
        install("p.a", "Bb", "0c");
        install("p.b", "Cc", null);
        install("p.c", "Aa", null);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings list must hold 11 entries; adding or removing a preference changes this
        // count.
        assertEquals(11, settings.getListView().getAdapter().getCount());
        ((ListPreference) settings.findPreference(app.getString(R.string.key_sort_items))).setValue("1");
        ((ListPreference) settings.findPreference(app.getString(R.string.key_sort_order))).setValue("1");
        ((CheckBoxPreference) settings.findPreference(app.getString(R.string.key_hide_system_packages))).setChecked(true);

        // With the three preferences set, p.sys is hidden for sharing the platform package's
        // signature, while p.a, signed differently, stays; sorting by label descending would give
        // p.b, p.a, p.c, so the expected p.c, p.b, p.a shows the order is by package name.
        RecyclerView rv = startMain().findViewById(R.id.rv_recycler_view);
        RecyclerView.Adapter adapter = rv.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row is created with its own view type, so mixed row layouts are handled.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            texts(holder.itemView, shown);
        }
        // Only package names are kept, which drops labels, other row text and the "android"
        // package itself.
        shown.removeIf(text -> !text.startsWith("p."));
        assertEquals(Arrays.asList("p.c", "p.b", "p.a"), shown);
    }

    @Test
    public void systemInfoShowsAndroidVersionAndSerial() {
        // commit writes synchronously, so the stored serial exists before the activity reads it.
        prefs.edit().putString("device_serial_number", "SER-42").commit();
        TextView info = Robolectric.buildActivity(SystemInfoDialogActivity.class).setup().get().findViewById(R.id.system_info_text);
        String text = info.getText().toString();
        assertTrue(text.contains(DeviceInfoUtils.getAndroidVersionInfo()) && text.contains("SER-42"));
        // storage that cannot be read keeps the stored serial
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        assertEquals("SER-42", DeviceInfoUtils.getSerialNumber());
    }

    @Test
    public void serialFallsBackToBuildSerialWhenSystemPropertiesHaveNone() {
        // Build.SERIAL is replaced by reflection and reset to Build.UNKNOWN afterwards; a failing
        // assertion skips the reset.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "R58M1234");
        assertEquals("R58M1234", DeviceInfoUtils.getSerialNumber());
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", Build.UNKNOWN);
    }

    @Test
    public void uninstallSelfRemovesAdminThenAsksToDeleteThisPackage() throws Exception {
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        // AdminReceiver is made an active admin before MainActivity starts, so the uninstall item
        // has an admin to remove.
        shadowOf(dpm).setActiveAdmin(admin);
        MainActivity main = startMain();
        // The uninstall item must remove the admin, start ACTION_DELETE for this app's own package
        // and finish MainActivity.
        shadowOf(main).clickMenuItem(R.id.uninstall);
        assertFalse(dpm.isAdminActive(admin));
        Intent delete = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:ixdetec.tabs.com.iotapplication", delete.getDataString());
        assertTrue(main.isFinishing());
    }
}
