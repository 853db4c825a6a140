/*
 * Main screen of the package manager, with a drawer, a bottom bar and one content container whose
 * fragment is chosen by a numeric section code. Package data lives in a Realm table of
 * PackageRecord rows that LoadPackagesTask rebuilds from scratch. When a rebuild finishes it sends
 * a local "update_database_complete" broadcast, and the receiver answers by showing the
 * all-packages list. Bulk enable and bloatware-disable run on worker threads that share
 * affectedCount and post their results through handler. Both then broadcast "refresh_database",
 * which starts another rebuild. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import disabler.app.core.base.shared.checks.BloatwareChecker;
import disabler.app.core.base.shared.checks.SystemPackageChecker;
import disabler.app.core.base.shared.model.PackageRecord;
import disabler.app.core.base.shared.actions.PackageActions;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ixdetec.tabs.com.iotapplication.R;
import ixdetec.tabs.com.iotapplication.cloud.activity.fragments.DisabledListFragment;
import ixdetec.tabs.com.iotapplication.cloud.activity.fragments.FavouritePackageListFragment;
import ixdetec.tabs.com.iotapplication.cloud.activity.fragments.GeneralPackagesFragment;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.detailview.HwSettingsActivity;
import ixdetec.tabs.com.iotapplication.cloud.detailview.SystemInfoDialogActivity;
import ixdetec.tabs.com.iotapplication.cloud.fileexplorer.FileexplorerActivity;
import ixdetec.tabs.com.iotapplication.cloud.settings.SettingsActivity;
import ixdetec.tabs.com.iotapplication.cloud.startup.AdminReceiver;
import ixdetec.tabs.com.iotapplication.cloud.utils.CertificateUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.DeviceInfoUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.DialogHelper;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class MainActivity extends AppCompatActivity implements FragmentDrawer.OnDrawerItemClickListener {
    /**
     * LoadPackagesTask reads this field in onPreExecute and onPostExecute instead of keeping its
     * own copy. Callers assign a new dialog before starting a reload that should show progress, or
     * null for a silent one.
     */
    private ProgressDialog progressDialog;
    /**
     * Number of packages touched by the last bulk action. Worker threads write it, and runnables
     * posted to handler read it.
     */
    int affectedCount = 0;
    private Context context;
    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so it runs posts from worker threads on the UI thread.
     */
    final Handler handler = new Handler();

    private PackageManager packageManager;

    /**
     * Handles the three local actions registered in onCreate. A certificate match opens a list
     * filtered by the certificate in the extra. A finished rebuild shows section 100. A refresh
     * starts a rebuild with a new spinner.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().contentEquals("show_certificate_match")) {
                String certificate = intent.getStringExtra("package_certificate");
                // The certificate string becomes the fragment parameter; showSection(109) uses the
                // same command with an empty parameter.
                androidx.fragment.app.Fragment fragment = MainActivity.this.createPackageListFragment("command_list_match_all_certificate", certificate);
                if (fragment != null) {
                    FragmentTransaction fragmentTransaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container_body, fragment);
                    fragmentTransaction.commit();
                    if (MainActivity.this.getSupportActionBar() != null)
                        MainActivity.this.getSupportActionBar().setTitle(MainActivity.this.getString(R.string.title_all_match_certificate));
                }
            } else if (intent.getAction().contentEquals("update_database_complete")) {
                MainActivity.this.showSection(100);
            } else if (intent.getAction().contentEquals("refresh_database")) {
                // A fresh dialog is stored before the task starts so the task finds it through the
                // field and shows it.
                progressDialog = new ProgressDialog(MainActivity.this);
                new LoadPackagesTask(MainActivity.this.context).execute();
            }
        }
    };

    @Override
    public void onDrawerItemClick(View view, int position) {
        // The drawer position is passed on unchanged as the section code.
        showSection(position);
    }

    public void onClickLogin(View v){
        Toast.makeText(this, "Login Clicked", Toast.LENGTH_LONG).show();
    }
    @Override
    public void onBackPressed() {
        // super is not called, so back does not finish the activity here. Instead the table is
        // reloaded silently, because progressDialog is nulled first.
        try {
            progressDialog = null;
            new LoadPackagesTask(this.context).execute();
        } catch (Exception ex) {
        }
    }

    /**
     * super is not called, so the bundle gets none of the activity's view or fragment state.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        packageManager = getPackageManager();
        context = this;

        // A missing key reads as 0.
        int appStartCount = getAppStartCount();

        // Within this class the count is only written in the else branch. While it stays at zero
        // or below, the split-status broadcast is sent on each creation and the count never grows.
        if (appStartCount <= 0) {
            sendSplitStatusBroadcast();
        } else {
            // increase count
            setAppStartCount(appStartCount + 1);

        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The drawer fragment comes from the layout. setUp attaches it to the drawer layout and
        // toolbar, and this activity becomes its click listener.
        FragmentDrawer drawerFragment = (FragmentDrawer)
                getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setUp(R.id.fragment_navigation_drawer, findViewById(R.id.drawer_layout), toolbar);
        drawerFragment.setDrawerListener(this);


        try {
            // LoadPackagesTask clears this flag in onPreExecute and sets it in onPostExecute. It
            // is therefore false on a first run and also after a load that never reached
            // onPostExecute; in both cases the table is rebuilt with a spinner.
            if (!AppController.getBooleanPreference(context, "database_initialised_v1")) {

                progressDialog = new ProgressDialog(this);
                new LoadPackagesTask(this.context).execute();
            }
        } catch (Exception ex) {
        }

        // The list is shown at once, maybe before a rebuild has finished. The completion broadcast
        // later swaps in section 100, which shows the same list.
        showSection(0);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);

        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        // Bottom tabs map to section 100 for all, 102 for favourites and 101 for
                        // disabled. Returning false for any other id leaves that item unselected.
                        switch (item.getItemId()) {
                            case R.id.action_allpackages:
                                showSection(100);
                                return true;
                            case R.id.action_favorites:
                                showSection(102);
                                return true;
                            case R.id.action_disabled:
                                showSection(101);
                                return true;
                        }
                        return false;
                    }
                });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_database_complete");
        intentFilter.addAction("show_certificate_match");
        intentFilter.addAction("refresh_database");

        // Registering after the task above was started still catches its completion broadcast,
        // since AsyncTask runs onPostExecute on the main thread only after onCreate returns.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);

        DeviceInfoUtils.getSerialNumber();
    }

    /**
     * Turns a section code into either a fragment plus a toolbar title, or a side action. Codes 0
     * to 4 and 100 to 110 build fragments. Codes 5 to 11 start activities, open web pages or
     * share, and leave fragment null, so the current content and title stay as they were. Any
     * other code does nothing.
     */
    private void showSection(int section) {
        String title = getString(R.string.app_name);
        androidx.fragment.app.Fragment fragment = null;
        switch (section) {
            case 100:
                fragment = createPackageListFragment("command_list_all_packages", "");
                title = getString(R.string.title_all_packages);
                break;
            case 101:
                fragment = new DisabledListFragment();
                title = getString(R.string.title_disabled_package);
                break;
            case 102:
                fragment = new FavouritePackageListFragment();
                title = getString(R.string.title_favorites);
                break;
            case 103:
                fragment = createPackageListFragment("command_list_startup_all", "");
                title = getString(R.string.menu_show_startonboot_all);
                break;
            case 110:
                // Code 110 puts the drawer fragment itself into the content container under the
                // favourites title.
                fragment = new FragmentDrawer();
                title = getString(R.string.title_favorites);
                break;
            case 104:
                fragment = createPackageListFragment("command_list_startup_installed", "");
                title = getString(R.string.menu_show_startonboot_installed);
                break;
            case 105:
                fragment = createPackageListFragment("command_list_dangerous_app", "");
                title = getString(R.string.menu_show_showdangerous);
                break;
            case 106:
                fragment = createPackageListFragment("command_list_suspicious_apps", "");
                title = getString(R.string.menu_show_showsuspicious);
                break;
            case 107:
                fragment = createPackageListFragment("command_list_large_heap", "");
                title = getString(R.string.menu_show_largheap);
                break;
            case 108:
                fragment = createPackageListFragment("command_list_native_libs", "");
                title = getString(R.string.menu_show_nativelibs);
                break;
            case 109:
                fragment = createPackageListFragment("command_list_match_all_certificate", "");
                title = getString(R.string.title_all_match_certificate);
                break;
            // Codes 0 and 100 build the same list with the same title.
            case 0:
                fragment = createPackageListFragment("command_list_all_packages", "");
                title = getString(R.string.title_all_packages);
                break;
            case 1:
                fragment = createPackageListFragment("command_list_installed", "");
                title = getString(R.string.title_all_installed);
                break;

            case 2:
                fragment = createPackageListFragment("command_list_system", "");
                title = getString(R.string.title_system);
                break;


            case 3:
                fragment = createPackageListFragment("command_list_bloatware", "");
                title = getString(R.string.title_bloatwares);
                break;

            case 4:
                fragment = createPackageListFragment("command_list_outside_play", "");
                title = getString(R.string.title_outside_play);
                break;

            case 5:
                // getApplicationContext is used to build the explicit intent; the launch goes
                // through this activity's startActivity.
                Intent hwSettings = new Intent(getApplicationContext(), HwSettingsActivity.class);
                startActivity(hwSettings);
                break;

            case 6:
                Intent blog = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/blog/"));
                startActivity(blog);
                break;
            case 7:
                Intent faq = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/faq/"));
                startActivity(faq);
                break;
            case 8:
                Intent site = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/"));
                startActivity(site);
                break;
            case 9:
                shareApp();
                break;
            case 10: {
                Intent compInfo = new Intent(getApplicationContext(), SystemInfoDialogActivity.class);
                startActivity(compInfo);
                break;
            }
            case 11:
                Intent settings = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(settings);
                break;

        }

        // commitAllowingStateLoss lets the swap happen even after state has been saved, for
        // example when a broadcast arrives while the activity is stopped. The change may then be
        // lost if the activity is recreated.
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.container_body, fragment);
            fragmentTransaction.commitAllowingStateLoss();

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }
        }
    }

    private void enableAllPackages(final Context context) {
        AppController.setBooleanPreference(context, "disable_tost", true);
        // The spinner cannot be cancelled and is shown before the thread starts. EnableAllThread
        // dismisses it after its loop, so the dismiss comes after the show.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        String message = getString(R.string.all_app_progress_wait);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        new EnableAllThread(this, context, dialog).start();
    }

    /**
     * Every list section uses GeneralPackagesFragment. The command string picks which packages it
     * lists, and the parameter carries an extra filter value such as a certificate.
     */
    private androidx.fragment.app.Fragment createPackageListFragment(String command, String parameter) {

        return GeneralPackagesFragment.newInstance(command, parameter);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the receiver would stay registered
        // with LocalBroadcastManager after the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);

    }

    /**
     * Returning true consumes back at the task root, so super never sees it and onBackPressed is
     * not reached. The launch with FLAG_ACTIVITY_NEW_TASK sends the user home without finishing
     * this activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on the task root reloads the packages and shows the home screen
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.isTaskRoot()) {
                try {
                    progressDialog = null;
                    new LoadPackagesTask(this.context).execute();
                } catch (Exception ex) {
                }
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                return true;
            }
        }

        // Other keys, and back when this is not the task root, go to super. Its result is dropped
        // and false is returned.
        super.onKeyDown(keyCode, event);
        return false;
    }

    private int getAppStartCount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String KEY = "app_start_count";
        return prefs.getInt(KEY, 0);
    }

    /**
     * Defaults to false, so system packages are listed unless the setting is on. The key name
     * comes from a string resource, and LoadPackagesTask reads it for each package with
     * certificate type 1.
     */
    private boolean shouldHideSystemPackages(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String KEY_HIDE_SYSTEM_PACKAGES = getString(R.string.key_hide_system_packages);

        return prefs.getBoolean(KEY_HIDE_SYSTEM_PACKAGES, false);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_dropdown, menu);
        return true;

    }

    /**
     * commit writes to disk synchronously on the calling thread, here the main thread during
     * onCreate.
     */
    private void setAppStartCount(int cnt) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String KEY = "app_start_count";
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY, cnt);
        editor.commit();
    }
    private void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String shareBody = "Get full info about your apps \n https://play.google.com/store/apps/details?id=YOUR_APP_ID It clearly shows Permissions, Activities, Services, hidden libs etc ... \n";
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "An excellent app to get Apps/Packages info");
        intent.putExtra(Intent.EXTRA_TEXT, shareBody);
        // The chooser asks the user to pick a target on each share and does not use a remembered
        // default.
        startActivity(Intent.createChooser(intent, "Share this app"));

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each handled id returns true; any other id goes to super.
        switch (id) {
            case R.id.action_settings:
                Intent settings = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(settings);
                return true;

            case R.id.bloatware:
                AppController.setBooleanPreference(context, "disable_tost", true);
                // Bloatware is only disabled after the confirm dialog's positive button; the
                // negative button does nothing.
                showBloatwareConfirm(getString(R.string.menu_disableall_bloat), getString(R.string.menu_bloat_disable_conformation), this);
                return true;

            case R.id.uninstall:
                uninstallSelf();
                return true;

            case R.id.enableall:
                AppController.setBooleanPreference(this, "disable_tost", true);
                enableAllPackages(this);
                return true;

            case R.id.allpackages_refresh:

                try {
                    // A manual refresh stores a fresh dialog so the rebuild shows progress.
                    progressDialog = new ProgressDialog(this);
                    new LoadPackagesTask(this.context).execute();
                } catch (Exception e) {
                }
                return true;
            case R.id.menu_show_startonboot_installed:
                showSection(104);
                return true;
            case R.id.menu_show_showdangerous:
                showSection(105);
                return true;

            case R.id.showsuspicious:
                showSection(106);
                return true;
            case R.id.menu_show_largheap:
                showSection(107);
                return true;
            case R.id.menu_show_startonboot:
                showSection(103);
                return true;
            case R.id.menu_show_apps_native_libs:
                showSection(108);
                return true;
            case R.id.export:
                // Export and import open the same file explorer once storage permissions are
                // granted; they differ only in the "importexport" extra. Only onGranted is
                // overridden, so this handler opens nothing on denial.
                Permissions.check(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, null, null, new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        try {
                            Intent exportoption = new Intent(context, FileexplorerActivity.class);
                            exportoption.putExtra("importexport", "export");
                            context.startActivity(exportoption);
                        } catch (Exception e) {
                        }
                    }
                });

                return true;
            case R.id.importxml:

                Permissions.check(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, null, null, new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        try {
                            Intent importoption = new Intent(context, FileexplorerActivity.class);
                            importoption.putExtra("importexport", "import");
                            context.startActivity(importoption);
                        } catch (Exception e) {
                        }
                    }
                });
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Android will not uninstall an app while it is an active device administrator, so admin
     * rights are removed before the uninstall intent is sent.
     */
    private void uninstallSelf() {
        removeDeviceAdmin();
        Uri packageURI = Uri.parse("package:" + getApplicationContext().getPackageName());
        // ACTION_DELETE is tried first; if starting it throws, ACTION_UNINSTALL_PACKAGE is tried
        // with the same package URI. finish runs after either launch, but not if the fallback also
        // throws.
        try {
            //System uninstall
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
            startActivity(uninstallIntent);
        } catch (Exception e) {
            Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
            startActivity(uninstallIntent);
        }
        finish();
    }

    private void removeDeviceAdmin() {
        // The admin is named by the AdminReceiver component in this app's own package.
        ComponentName adminReceiver = new ComponentName(this, AdminReceiver.class);
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDevicePolicyManager.removeActiveAdmin(adminReceiver);
    }

    /**
     * Rebuilds the Realm package table. onPreExecute clears the initialised flag and shows
     * progressDialog if one is set. doInBackground deletes every record, then scans installed apps
     * and writes one record for each eligible package. onPostExecute sets the flag and broadcasts
     * "update_database_complete". The delete and the insert are separate commits, so anything
     * reading between them sees an empty table.
     */
    private class LoadPackagesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Shadows the activity's own context field inside the task.
         */
        Context context;

        public LoadPackagesTask(Context context) {
            this.context = context;
        }

        /**
         * The fast path compresses the drawable's own bitmap. Any other drawable type makes the
         * cast throw, and the catch draws it onto a new ARGB bitmap of its intrinsic size. A
         * drawable with no intrinsic size, width or height -1 or 0, makes createBitmap throw, and
         * the caller's per-package catch then leaves that package out. The quality value 100 has
         * no effect on PNG, which is lossless.
         */
        byte[] toPngBytes(Drawable drawable) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            try {
                ((BitmapDrawable) drawable).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
            } catch (Exception e) {
                Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            return stream.toByteArray();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Realm db = Realm.getDefaultInstance();
                RealmQuery<PackageRecord> rQuery = db.where(PackageRecord.class);
                RealmResults<PackageRecord> list = rQuery.findAll();
                // Every existing record is removed in its own transaction before the scan begins.
                db.beginTransaction();
                list.deleteAllFromRealm();
                db.commitTransaction();

                List<android.content.pm.ApplicationInfo> infos = packageManager.getInstalledApplications(
                        PackageManager.GET_META_DATA);

                // A RealmList built this way is unmanaged. Records gather in memory and are
                // written in a single transaction after the loop, so the scan holds no write lock.
                RealmList<PackageRecord> packages = new RealmList<>();

                for (android.content.pm.ApplicationInfo info : infos) {
                    if (info == null) continue;
                    // A failure for one package is caught here and that package is left out, and
                    // the scan goes on with the rest. getApplicationInfo throws if the package was
                    // uninstalled during the scan, and an icon may fail to render.
                    try {
                        // Packages flagged by SystemPackageChecker are never stored. Those with
                        // certificate type 1 are also skipped while the hide setting is on.
                        if (SystemPackageChecker.isSystemPackage(info.packageName)) {
                            continue;
                        }

                        int certType = CertificateUtils.getCertificateType(packageManager, info.packageName);

                        if (certType == 1) {
                            if (shouldHideSystemPackages(context))
                                continue;
                        }

                        PackageRecord r = new PackageRecord();
                        r.setPackageName(info.packageName);

                        String name = packageManager.getApplicationInfo(info.packageName, 0).loadLabel(packageManager).toString();

                        r.setAppName(name);

                        Drawable iconDrawable = packageManager.getApplicationIcon(info.packageName);
                        byte[] iconBytes = toPngBytes(iconDrawable);

                        r.setIcon(iconBytes);
                        r.setPackageDetails(CertificateUtils.getPackageDetails(context, info.packageName));
                        r.setCertificateType(certType);

                        String certIssuer = CertificateUtils.getCertificateIssuer(packageManager, info.packageName);
                        r.setCertificateIssuer(certIssuer);

                        String sha1Signature = CertificateUtils.getSha1Signature(packageManager, info.packageName);
                        r.setSha1Signature(sha1Signature);

                        // Category 100 marks bloatware. disableBloatware later selects exactly the
                        // rows whose appCategory equals 100.
                        if (BloatwareChecker.isBloatware(info.packageName)) {
                            r.setAppCategory(100);
                        }else{
                            r.setAppCategory(0);
                        }

                        packages.add(r);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // If the outer try catches an error after the delete, nothing is inserted and the
                // table stays empty; onPostExecute still runs and sets the flag.
                db.beginTransaction();
                db.copyToRealm(packages);
                db.commitTransaction();
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            try {

                AppController.setBooleanPreference(context, "database_initialised_v1", false);


                // When progressDialog is null, as after a back-key reload, the rebuild runs with
                // no spinner.
                if (progressDialog != null) {
                    progressDialog.setMessage("Please wait");
                    progressDialog.show();

                }
            } catch (Exception e) {
            }
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(Void result) {

            // The flag and broadcast happen whether or not doInBackground hit an error.
            AppController.setBooleanPreference(context, "database_initialised_v1", true);
            Intent i = new Intent("update_database_complete");
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);

            try {
                // The external notify broadcast goes out only when a spinner was showing, so
                // silent reloads send nothing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    Intent intent = new Intent();
                    intent.setAction("com.ospolice.packagedisablerpro.notify");
                    sendBroadcast(intent);
                }
            } catch (Exception e) {
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
    private void sendSplitStatusBroadcast() {
        Intent sendIntent = new Intent();
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in apps that are in the
        // stopped state, such as apps never launched since install.
        sendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendIntent.setAction("com.pdp.split.status");
        sendBroadcast(sendIntent);
    }
    /**
     * Works like enableAllPackages with the thread inlined. It disables each record whose
     * appCategory is 100 without checking its current state. The result dialog and refresh
     * broadcast reach the main thread through handler.
     */
    private void disableBloatware(Context context) {
        AppController.setBooleanPreference(context, "disable_tost", true);
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        String message = getString(R.string.all_app_progress_wait);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();

        Thread t = new Thread() {
            @Override
            public void run() {
                Realm.init(context);
                Realm db = Realm.getDefaultInstance();

                RealmQuery<PackageRecord> rQuery = db.where(PackageRecord.class);
                rQuery.equalTo("appCategory", 100);

                RealmResults<PackageRecord> list = rQuery.findAll();
                list.load();
                // The count is set to the number of bloatware rows before the loop, not to the
                // number whose state changed; for example five rows already disabled still report
                // five.
                affectedCount = list.size();
                for (PackageRecord r : list) {
                    PackageActions.getInstance().disablePackage(r.getPackageName(), context);
                }
                db.close();

                dialog.dismiss();

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showMessageDialog(context,"Bloatware", getString(R.string.all_app_total_apckages_disabled) + affectedCount);

                        Intent i = new Intent("refresh_database");
                        // The refresh broadcast makes the receiver rebuild the whole table with a
                        // spinner.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(i);

                    }
                };

                handler.post(r);
            }
        };
        t.start();

    }

    /**
     * Only the positive button leads to disableBloatware; the negative listener does nothing
     * further.
     */
    private void showBloatwareConfirm(String header, String message, final Context context) {
        DialogHelper.showConfirmDialog(context, header, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                disableBloatware(context);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }


}
