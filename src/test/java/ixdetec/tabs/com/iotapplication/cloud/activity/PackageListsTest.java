/*
 * Robolectric tests that launch MainActivity over a fake set of installed packages. They check the
 * package database it builds, the list that each drawer entry, menu item, bottom tab, search and
 * broadcast selects, and the bulk disable and enable actions. setUp fills the shadow package
 * manager and each test calls start() first. The helpers work one control and then read the list
 * back by binding every adapter row. tearDown uses the controller that start() sets, so a test
 * that skips start() fails there.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import disabler.app.core.base.shared.actions.PackageActions;
import disabler.app.core.base.shared.model.PackageRecord;
import disabler.app.core.base.shared.model.PackageSettings;

import io.realm.Realm;

import ixdetec.tabs.com.iotapplication.R;
import ixdetec.tabs.com.iotapplication.cloud.detailview.PackageDetailDialogActivity;
import ixdetec.tabs.com.iotapplication.cloud.utils.CertificateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PackageListsTest {
    /**
     * The four packages the database is expected to hold; the other two installed below are left
     * out of it.
     */
    static final String APP = "com.example.app", BLOAT = "com.facebook.katana",
            PLATFORM = "com.vendor.platform", HIDDEN = "com.example.hidden";
    /**
     * Hex strings for the Signature(String) constructor: every package given PLATFORM_SIG shares
     * the "android" package's certificate and so gets certificate type 1.
     */
    static final String PLATFORM_SIG = "0a0b0c", OTHER_SIG = "0d0e0f";
    static final String BOOT = Manifest.permission.RECEIVE_BOOT_COMPLETED;

    Context ctx;
    PackageManager pm;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        pm = ctx.getPackageManager();
        // LoadPackagesTask runs its background part at once; its result still comes through the looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // LocalBroadcastManager is a static singleton: drop receivers that earlier tests' activities left
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.addExternalDir("emulated");
        // The platform reference for certificate comparisons; the database leaves it and System UI
        // out, as the key-set assertion in the first test shows.
        install("android", "Android", ApplicationInfo.FLAG_SYSTEM, PLATFORM_SIG);
        install("com.android.systemui", "System UI", ApplicationInfo.FLAG_SYSTEM, PLATFORM_SIG);
        install(APP, "Example", 0, OTHER_SIG);
        // BLOAT and PLATFORM both ask for the boot permission, one non-system and one system, so
        // the two boot filters differ by exactly PLATFORM.
        install(BLOAT, "Facebook", 0, OTHER_SIG, BOOT);
        // FLAG_LARGE_HEAP is set only here, which is why the large-heap menu selects PLATFORM
        // alone.
        install(PLATFORM, "Platform", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_LARGE_HEAP, PLATFORM_SIG, BOOT);
        // CAMERA is registered as dangerous at the end of setUp, making HIDDEN the only package
        // the dangerous-permission filter can return.
        PackageInfo hidden = install(HIDDEN, "Hidden tool", 0, OTHER_SIG, Manifest.permission.CAMERA);
        // A real .so file in HIDDEN's native library folder puts it, and no other package, under
        // the native-libraries menu.
        File libs = new File(ctx.getCacheDir(), "libs");
        libs.mkdirs();
        new File(libs, "libtool.so").createNewFile();
        hidden.applicationInfo.nativeLibraryDir = libs.getPath();
        // Registered again after the folder is set, so the shadow package manager holds the
        // updated info.
        put(hidden);
        // Only APP and BLOAT get a launcher activity, which leaves HIDDEN as the one non-system
        // package without one.
        for (String pkg : new String[]{APP, BLOAT}) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(pm).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(pm).addIntentFilterForActivity(main, filter);
        }
        pm.setInstallerPackageName(APP, "com.android.vending");
        pm.setInstallerPackageName(HIDDEN, "com.android.vending");
        PermissionInfo camera = new PermissionInfo();
        camera.name = Manifest.permission.CAMERA;
        camera.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(pm).addPermissionInfo(camera);
    }

    /** Unregisters the activity's receivers, so later tests' broadcasts don't reach it. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Builds a minimal PackageInfo with a label, flags, requested permissions and exactly one
     * signature; without varargs the permissions are an empty array.
     */
    private PackageInfo install(String name, String label, int flags, String sig, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.requestedPermissions = permissions;
        info.signatures = new Signature[]{new Signature(sig)};
        put(info);
        return info;
    }

    private void put(PackageInfo info) {
        shadowOf(pm).installPackage(info);
        shadowOf(pm).setApplicationIcon(info.packageName,
                new BitmapDrawable(ctx.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
    }

    private void start() {
        // setup() takes the activity through create, start and resume; idling the main looper then
        // delivers the LoadPackagesTask result to the UI.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The flag proves the first launch built the database before any test reads it.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("database_initialised_v1", false));
    }

    private Map<String, PackageRecord> records() {
        Map<String, PackageRecord> map = new HashMap<>();
        // Keyed by package name, so tests can compare sets of names and look up single records.
        for (PackageRecord r : Realm.getDefaultInstance().where(PackageRecord.class).findAll()) {
            map.put(r.getPackageName(), r);
        }
        return map;
    }

    /** The rows of the list in container_body, each bound as the list binds it: "label package". */
    private List<String> rows() {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.container_body).findViewById(R.id.rv_recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A fresh holder is bound for every position, so all rows are read whether or not the
            // RecyclerView has laid them out.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            rows.add(((TextView) holder.itemView.findViewById(R.id.package_label)).getText() + " "
                    + ((TextView) holder.itemView.findViewById(R.id.package_name)).getText());
        }
        return rows;
    }

    private List<String> shown() {
        List<String> names = new ArrayList<>();
        for (String row : rows()) {
            // Package names hold no spaces, so the text after the last space is the name even for
            // a label such as "Hidden tool".
            names.add(row.substring(row.lastIndexOf(' ') + 1));
        }
        return names;
    }

    private List<String> drawer(int position) {
        ListView list = activity.findViewById(R.id.drawer_list);
        // Passing the adapter's own view gives the click listener the same position and id that a
        // real tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shown();
    }

    private List<String> menu(int id) {
        // Calls the activity's handler directly with a fake item that carries only the id.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        return shown();
    }

    /**
     * Setting the selected id fires the navigation listener just as a tap would.
     */
    private List<String> bottom(int id) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(id);
        return shown();
    }

    /** Detaches and attaches the list fragment: its view is made again, the fragment kept. */
    private List<String> recreateView() {
        Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
        activity.getSupportFragmentManager().beginTransaction().detach(list).commitNow();
        // Each commitNow runs immediately, so the view is gone and rebuilt before shown() reads
        // it.
        activity.getSupportFragmentManager().beginTransaction().attach(list).commitNow();
        return shown();
    }

    private List<String> search(String query) {
        shadowOf(Looper.getMainLooper()).idle();
        // Passing true submits the query as well as setting the text.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, true);
        return shown();
    }

    /** Idles until a dialog showing the text has appeared (the bulk actions run on a thread). */
    private void awaitMessage(String text) throws InterruptedException {
        // 200 rounds of 50 ms give the worker thread about ten seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // String.valueOf covers a dialog with no message; the text must match exactly,
                // count included.
                if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).equals(text)) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog saying " + text);
    }

    @Test
    public void buildsDatabaseAndListsAllPackages() {
        start();
        Map<String, PackageRecord> db = records();
        assertEquals(Set.of(APP, BLOAT, PLATFORM, HIDDEN), db.keySet());
        // Only BLOAT is stored with category 100; APP keeps 0.
        assertEquals(100, db.get(BLOAT).getAppCategory());
        assertEquals(0, db.get(APP).getAppCategory());
        // PLATFORM shares the "android" signature and so is type 1; APP, signed with OTHER_SIG, is
        // 0.
        assertEquals(1, db.get(PLATFORM).getCertificateType());
        assertEquals(0, db.get(APP).getCertificateType());
        // The expected order follows the labels, not the package names; sorting by name would put
        // HIDDEN second.
        assertEquals(List.of("Example " + APP, "Facebook " + BLOAT, "Hidden tool " + HIDDEN, "Platform " + PLATFORM), rows());

        RecyclerView list = activity.findViewById(R.id.rv_recycler_view);
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        // Tapping the first row, APP, must start the detail screen with the package name and label
        // as extras.
        row.itemView.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageDetailDialogActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(APP, detail.getStringExtra("packagename"));
        assertEquals("Example", detail.getStringExtra("name"));

        // commit() writes synchronously, so the refresh below already sees system packages hidden.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean(ctx.getString(R.string.key_hide_system_packages), true).commit();
        menu(R.id.allpackages_refresh);
        // The refresh rebuilds the database as well as the list: PLATFORM, the only system
        // package, drops out of both.
        assertEquals(Set.of(APP, BLOAT, HIDDEN), records().keySet());
        assertEquals(List.of(APP, BLOAT, HIDDEN), shown());
    }

    @Test
    public void commandsSelectTheirPackages() {
        start();
        // Positions 1 and 2 split the packages into non-system and system; 3 and 4 both pick only
        // BLOAT.
        assertEquals(List.of(APP, BLOAT, HIDDEN), drawer(1));
        assertEquals(List.of(PLATFORM), drawer(2));
        assertEquals(List.of(BLOAT), drawer(3));
        assertEquals(List.of(BLOAT), drawer(4));
        // Both boot filters need RECEIVE_BOOT_COMPLETED; the installed variant leaves out the
        // system package PLATFORM.
        assertEquals(List.of(BLOAT, PLATFORM), menu(R.id.menu_show_startonboot));
        assertEquals(List.of(BLOAT), menu(R.id.menu_show_startonboot_installed));
        assertEquals(List.of(HIDDEN), menu(R.id.menu_show_showdangerous));
        assertEquals(List.of(HIDDEN), menu(R.id.showsuspicious));
        assertEquals(List.of(PLATFORM), menu(R.id.menu_show_largheap));
        assertEquals(List.of(HIDDEN), menu(R.id.menu_show_apps_native_libs));
        // The broadcast carries PLATFORM's SHA-1. "android" and System UI share it too, but only
        // PLATFORM is in the database, so the list holds it alone.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("show_certificate_match")
                .putExtra("package_certificate", CertificateUtils.getCertificate(PLATFORM, ctx)));
        assertEquals(List.of(PLATFORM), shown());
        // Position 0 brings back the full list, and it survives rebuilding the fragment's view.
        assertEquals(List.of(APP, BLOAT, HIDDEN, PLATFORM), drawer(0));
        assertEquals(List.of(APP, BLOAT, HIDDEN, PLATFORM), recreateView());
    }

    @Test
    public void disabledListAndSearch() {
        start();
        // Packages are disabled straight through PackageActions, not through the UI, before the
        // disabled tab opens.
        PackageActions.getInstance().disablePackage(BLOAT, ctx);
        PackageActions.getInstance().disablePackage(HIDDEN, ctx);
        assertEquals(List.of(BLOAT, HIDDEN), bottom(R.id.action_disabled));
        assertEquals(List.of(BLOAT, HIDDEN), recreateView());
        // "tool" matches HIDDEN's label, not its package name.
        assertEquals(List.of(HIDDEN), search("tool"));
    }

    @Test
    public void favouritesListAndSearch() {
        start();
        Realm db = Realm.getDefaultInstance();
        db.beginTransaction();
        // One transaction writes a favourite PackageSettings for APP and for HIDDEN, each built
        // from its database record.
        for (String pkg : new String[]{APP, HIDDEN}) {
            PackageSettings settings = new PackageSettings(records().get(pkg));
            settings.setFavorite(true);
            db.copyToRealmOrUpdate(settings);
        }
        db.commitTransaction();
        assertEquals(List.of(APP, HIDDEN), bottom(R.id.action_favorites));
        assertEquals(List.of(APP, HIDDEN), recreateView());
        // "example.app" appears in APP's package name but not in its label, so search also looks
        // at package names.
        assertEquals(List.of(APP), search("example.app"));
    }

    @Test
    public void disableBloatwareThenEnableAll() throws Exception {
        start();
        // The bloatware item first asks for confirmation; pressing OK starts the disabling, which
        // finishes on another thread.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.bloatware));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The expected message is the string resource followed by the count, 1, and afterwards
        // only BLOAT is disabled.
        awaitMessage(ctx.getString(R.string.all_app_total_apckages_disabled) + 1);
        assertFalse(CertificateUtils.isPackageEnabled(BLOAT, pm));
        assertTrue(CertificateUtils.isPackageEnabled(APP, pm));

        PackageActions.getInstance().disablePackage(HIDDEN, ctx);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.enableall));
        // Enable-all reports 2: BLOAT from the bloatware run and HIDDEN disabled just above, the
        // only disabled packages at that point.
        awaitMessage(ctx.getString(R.string.all_app_total_packages_enabled) + 2);
        assertTrue(CertificateUtils.isPackageEnabled(BLOAT, pm));
        assertTrue(CertificateUtils.isPackageEnabled(HIDDEN, pm));
    }
}
