/*
 * Tests PackageDetailDialogActivity, the per-package detail screen, and the effects it has on
 * MainActivity's list. Helpers install a package into the shadow package manager and store a
 * matching PackageRecord in Realm, open the dialog with "packagename" and "name" extras, press
 * views and idle the main looper, and read package names out of MainActivity's RecyclerView by
 * binding every row. The tests cover the shown details, disabling, the permission screen, closing
 * on a missing extra or package, favourites and reporting, a package without a record, and listing
 * packages that share a certificate. LocalBroadcastManager is reset before and after every test.
 */
package ixdetec.tabs.com.iotapplication.cloud.detailview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import disabler.app.core.base.shared.model.PackageRecord;
import disabler.app.core.base.shared.model.PackageSettings;
import io.realm.Realm;
import ixdetec.tabs.com.iotapplication.R;
import ixdetec.tabs.com.iotapplication.cloud.activity.MainActivity;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.utils.CertificateUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PackageDetailDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the package name on both the info and its ApplicationInfo; it is package-private so
     * HwSettingsActivityTest reuses it.
     */
    static PackageInfo packageInfo(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        return info;
    }

    /** Installs a package signed with sig and stores its record as the database rebuild would. */
    private void install(String pkg, String sig, String... permissions) {
        PackageInfo info = packageInfo(pkg);
        info.versionName = "2.5";
        info.requestedPermissions = permissions;
        // sourceDir is the value the dialog must show as the package path.
        info.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
        // Signature(String) takes hex-encoded bytes; packages given the same string share a
        // certificate, which the signature test depends on.
        info.signatures = new Signature[] {new Signature(sig)};
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".MapActivity";
        activity.applicationInfo = info.applicationInfo;
        info.activities = new ActivityInfo[] {activity};
        shadowOf(app.getPackageManager()).installPackage(info);
        PackageRecord record = new PackageRecord();
        record.setPackageName(pkg);
        // The stored signature is computed from the package just installed, so the package manager
        // install above must come first.
        record.setSha1Signature(CertificateUtils.getCertificate(pkg, app));
        Realm.init(app);
        Realm db = Realm.getDefaultInstance();
        db.beginTransaction();
        db.copyToRealmOrUpdate(record);
        db.commitTransaction();
    }

    private PackageDetailDialogActivity open(Intent extras) {
        // setClass keeps the caller's extras while pointing the intent at the dialog; setup drives
        // the activity through create, start and resume.
        return Robolectric.buildActivity(PackageDetailDialogActivity.class,
                extras.setClass(app, PackageDetailDialogActivity.class)).setup().get();
    }

    private PackageDetailDialogActivity open(String pkg) {
        return open(new Intent().putExtra("packagename", pkg).putExtra("name", "Maps"));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void press(Activity a, int id) {
        // The view is marked pressed before the click, and idling afterwards runs any work the
        // click posted to the main thread before the caller asserts.
        a.findViewById(id).setPressed(true);
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The package names the list on MainActivity's screen holds. */
    private static List<String> listed(MainActivity main) {
        // Rows are bound into fresh view holders instead of read from laid-out children, so rows
        // that would be off screen are counted too.
        RecyclerView list = main.findViewById(R.id.rv_recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // View type 0 is passed for every row, so this helper assumes the list has a single
            // row type.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            names.add(((TextView) holder.itemView.findViewById(R.id.package_name)).getText().toString());
        }
        return names;
    }

    /** LocalBroadcastManager is a process-wide singleton: no test may see another test's receivers. */
    @Before
    @After
    public void dropBroadcastManager() throws Exception {
        // Nulling the private static mInstance makes the next getInstance call build a fresh
        // manager with no receivers; running after as well as before covers a test that failed
        // midway.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private MainActivity main() {
        // Presets the flag SettingsJobsTest waits for after MainActivity starts, so here
        // MainActivity starts with it already true over the records the test stored.
        AppController.setBooleanPreference(app, "database_initialised_v1", true);
        ShadowEnvironment.addExternalDir("emulated");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void showsDetailsAndDisablesOnPress() throws Exception {
        install("com.example.maps", "0a0b", "android.permission.CAMERA", "android.permission.INTERNET");
        PackageDetailDialogActivity dialog = open("com.example.maps");
        assertEquals("Maps", text(dialog, R.id.title));
        // The version text is expected with a trailing newline exactly as shown.
        assertEquals("2.5\n", text(dialog, R.id.app_details_version_name));
        assertEquals("com.example.maps", text(dialog, R.id.app_details_package));
        assertEquals("/data/app/com.example.maps.apk", text(dialog, R.id.app_details_package_path));
        // Requested permissions are shown one per line in the order they were requested.
        assertEquals("android.permission.CAMERA\nandroid.permission.INTERNET", text(dialog, R.id.permission_list));

        // Disabling goes through the package manager, so the shadow must afterwards report the
        // application as not enabled.
        press(dialog, R.id.package_checkbox_disable);
        assertFalse(app.getPackageManager().getApplicationInfo("com.example.maps", 0).enabled);
        // a reopened dialog still lists a disabled package's components
        assertEquals("com.example.maps.MapActivity", text(open("com.example.maps"), R.id.activity_list));

        // the permission list opens the permission levels screen
        dialog.findViewById(R.id.permission_list).performClick();
        // The dialog starts PermissionDetailsActivity; building that activity from the same intent
        // checks it accepts the extras the dialog passes and does not finish straight away.
        Intent next = shadowOf(dialog).getNextStartedActivity();
        assertEquals(PermissionDetailsActivity.class.getName(), next.getComponent().getClassName());
        Activity levels = Robolectric.buildActivity(PermissionDetailsActivity.class, next).setup().get();
        assertFalse(levels.isFinishing());
    }

    @Test
    public void closesWithoutExtraOrPackage() {
        install("com.example.maps", "0a0b");
        // Without the "name" extra the dialog finishes, and it also finishes when the named
        // package is not installed.
        assertTrue(open(new Intent().putExtra("packagename", "com.example.maps")).isFinishing());
        assertTrue(open("com.example.none").isFinishing());
    }

    @Test
    public void favouriteShowsInFavouritesAndReportStoresNone() throws Exception {
        install("com.example.maps", "0a0b");
        PackageDetailDialogActivity dialog = open("com.example.maps");
        // The first press writes a PackageSettings row marked as favourite.
        press(dialog, R.id.package_checkbox_favorite);
        assertTrue(((PackageSettings) Realm.getDefaultInstance().where(PackageSettings.class).findFirst()).isFavorite());

        press(dialog, R.id.app_details_button_reportas);
        // Confirming the report dialog without picking a reason stores JSON under
        // KEY_JSON_BLOATWARE whose reason is "None".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject report = new JSONObject(AppController.getStringPreference(app, "KEY_JSON_BLOATWARE"));
        assertEquals("com.example.maps", report.getString("bloatpackagename"));
        assertEquals("None", report.getString("bloatreason"));

        MainActivity main = main();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_favorites);
        // Selecting the favourites tab and idling reloads the list, which must then hold only the
        // package ticked above.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[com.example.maps]", listed(main).toString());
        // unticking removes the row the first tick wrote
        press(dialog, R.id.package_checkbox_favorite);
        assertNull(Realm.getDefaultInstance().where(PackageSettings.class).findFirst());
    }

    @Test
    public void packageWithoutRecordShowsItsDisabledState() {
        // No PackageRecord is stored here, so the disable box can only get its tick from the
        // package manager's enabled setting.
        PackageInfo info = packageInfo("com.example.new");
        info.applicationInfo.sourceDir = "/data/app/com.example.new.apk";
        shadowOf(app.getPackageManager()).installPackage(info);
        app.getPackageManager().setApplicationEnabledSetting("com.example.new", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        assertTrue(((CheckBox) open("com.example.new").findViewById(R.id.package_checkbox_disable)).isChecked());
    }

    @Test
    public void signatureButtonListsSameCertificate() {
        // Two packages share one signature and the third differs, so the filtered list must hold
        // exactly the first two.
        install("com.example.maps", "0a0b");
        install("com.example.mail", "0a0b");
        install("com.example.game", "0c0d");
        AppController.setBooleanPreference(app, "notshow_signature", true);
        MainActivity main = main();
        PackageDetailDialogActivity dialog = open("com.example.maps");
        // MainActivity is built before the dialog, so it is already running when the signature
        // button closes the dialog and retitles and filters its list.
        press(dialog, R.id.app_details_signature);
        assertTrue(dialog.isFinishing());
        assertEquals("Same certificate", main.getSupportActionBar().getTitle());
        List<String> names = listed(main);
        assertEquals(2, names.size());
        assertTrue(names.contains("com.example.maps") && names.contains("com.example.mail"));
    }
}
