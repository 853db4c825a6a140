/*
 * Shows a dialog-style screen with details of one installed package and lets the user act on it.
 * onCreate reads the "packagename" and "name" extras, loads an AppInfo and opens the default Realm
 * to find the package's PackageRecord and PackageSettings rows. It then wires the buttons and
 * check boxes, and populateDetails fills the views from those objects. Favorite and widget presses
 * are written back through saveSettings on the same Realm, which onDestroy closes. The disable box
 * turns the package off or on through PackageActions. The screen finishes itself when it is
 * stopped without window focus.
 */
package ixdetec.tabs.com.iotapplication.cloud.detailview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import disabler.app.core.base.shared.checks.BloatwareChecker;
import disabler.app.core.base.shared.model.PackageRecord;
import disabler.app.core.base.shared.model.PackageSettings;
import disabler.app.core.base.shared.actions.PackageActions;

import io.realm.Realm;
import io.realm.RealmQuery;

import ixdetec.tabs.com.iotapplication.R;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.startup.LicenseState;
import ixdetec.tabs.com.iotapplication.cloud.utils.CertificateUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.ComponentVisibility;
import ixdetec.tabs.com.iotapplication.cloud.utils.DeviceInfoUtils;

import org.json.JSONObject;

public class PackageDetailDialogActivity extends FragmentActivity {
    /**
     * The check boxes are looked up in onCreate before the extras are checked, so they exist even
     * when setup stops early.
     */
    private CheckBox widgetCheckBox;
    private CheckBox favoriteCheckBox;
    private CheckBox disableCheckBox;
    /**
     * Looked up only after the extras, AppInfo and Realm lookups succeed. populateDetails later
     * enables or disables runButton and uninstallButton for the package.
     */
    private Button runButton;
    private Button uninstallButton;
    private Button clearDataButton;

    private Button reportButton;

    /**
     * Replaced in onCreate by the "packagename" extra. The activity finishes if that extra is null
     * or empty, so listeners only run with a supplied name.
     */
    private String packageName;
    private String appName;

    /**
     * Set from AppInfo.fromPackage in onCreate, which finishes the activity if that call throws.
     * populateDetails does nothing while this is null.
     */
    private AppInfo appInfo;

    /**
     * First PackageRecord row whose packageName matches, or null when none exists. A null record
     * leaves uninstall enabled.
     */
    private PackageRecord packageRecord;
    /**
     * The matching settings row or null. saveSettings replaces it with the managed copy it writes,
     * and populateDetails reads it to restore the favorite and widget boxes.
     */
    private PackageSettings packageSettings;


    /**
     * Shown by populateDetails, but the same two views are then overwritten with the sizes from
     * LicenseState.
     */
    private long appSize;
    private long dataSize;
    private Context context;

    /**
     * Updated by onWindowFocusChanged and read in onStop to decide whether to finish.
     */
    private boolean hasWindowFocus;
    /**
     * Opened in onCreate and used by saveSettings. It stays null if onCreate finishes before the
     * Realm step, which is why onDestroy checks it.
     */
    private Realm database;

    public PackageDetailDialogActivity() {
        packageName = "com.google.android.youtube";
        appName = "";
        appInfo = null;
        packageRecord = null;
        packageSettings = null;
        hasWindowFocus = false;
    }

    /**
     * Opens the system's app details settings page for this package. Any exception, such as no
     * activity handling the intent, is swallowed, so the click then does nothing.
     */
    private final View.OnClickListener appSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent appSettings;

            try {

                appSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                appSettings.addCategory(Intent.CATEGORY_DEFAULT);
                // The settings page expects a package URI, e.g. com.example.app becomes
                // package:com.example.app.
                appSettings.setData(Uri.parse("package:" + packageName));
                startActivity(appSettings);
            } catch (Exception ex) {
            }
        }
    };

    private final View.OnClickListener webSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent search;

            try {

                search = new Intent(Intent.ACTION_WEB_SEARCH);
                // The query joins the label and package name, e.g. "What is Maps com.example.maps
                // Android".
                search.putExtra(SearchManager.QUERY, "What is " + appName + " " + packageName + " Android");
                startActivity(search);
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Starts the package's launcher activity explicitly, using the class name from
     * getLauncherClassName. populateDetails disables this button when no launcher class is found.
     */
    private final View.OnClickListener launchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent launch;

            try {

                launch = new Intent(Intent.ACTION_MAIN);
                launch.addCategory(Intent.CATEGORY_LAUNCHER);
                launch.setComponent(new ComponentName(packageName, getLauncherClassName()));
                // NEW_TASK starts the launched app in its own task instead of on top of this
                // dialog's task.
                launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launch);
            } catch (Exception ex) {
            }
        }
    };

    private final View.OnClickListener uninstallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int retval;

            try {

                // A return value of 1 means the uninstall was handled, and the dialog closes. Any
                // other value shows "Not supported" and keeps the dialog open.
                retval = PackageActions.getInstance().uninstall(packageName, false, context);
                if (retval == 1) {
                    finish();
                } else {
                    Toast.makeText(context, "Not supported", Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
            }
        }
    };

    private final View.OnClickListener clearDataClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int ret;

            try {

                // On a return value of 1, only the data-size label is reset, to "0". The APK size
                // and other fields are left as they were.
                ret = PackageActions.getInstance().clearData(packageName, context);
                if (ret == 1) {
                    ((TextView) findViewById(R.id.text_datasize)).setText("0");
                } else {
                    Toast.makeText(context, "Not supported", Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
            }
        }
    };

    private final View.OnClickListener reportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String message;

            try {

                // The intro ends with the name and package; showReportDialog appends the yes-or-no
                // question to it.
                message = "Please help us to identify bloatwares\n" + "Why the app\n" + appName + "(" + packageName + ")\n";
                showReportDialog(context, "Report bloatware", message);
            } catch (Exception ex) {
            }
        }
    };

    private final View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Package Details");
                // Shares the text of appInfo.getDetails() through a chooser. If appInfo is null,
                // the exception is caught and nothing is shared.
                shareIntent.putExtra(Intent.EXTRA_TEXT, appInfo.getDetails().toString());
                startActivity(Intent.createChooser(shareIntent, "Share package info"));
            } catch (Exception ex) {
            }
        }
    };

    private final View.OnClickListener signatureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Once the user has ticked the skip box, the "notshow_signature" preference is true
            // and the explanation dialog is bypassed. Otherwise showDontAskDialog shows it and
            // sends the broadcast after it is dismissed.
            if (AppController.getBooleanPreference(context, "notshow_signature")) {
                sendCertificateMatch();
            } else {
                showDontAskDialog("List apps, sharing signature of this app (i.e. List of apps signed with same key)", "notshow_signature");
            }
        }
    };

    private void bindCheckListeners() {

        // Only user presses are handled; programmatic setChecked calls are ignored.
        widgetCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // populateDetails calls setChecked after these listeners are attached, so this
                // check keeps those restores from writing to Realm.
                if (!widgetCheckBox.isPressed()) {
                    return;
                }
                saveSettings();
            }
        });

        favoriteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!favoriteCheckBox.isPressed()) {
                    return;
                }
                saveSettings();
            }
        });

        // Checked means disabled. This matches populateDetails, which ticks the box when
        // CertificateUtils reports the package as not enabled.
        disableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PackageActions actions;

                // Without this guard, the programmatic setChecked in populateDetails would disable
                // or enable the package each time the dialog opens.
                if (!disableCheckBox.isPressed()) {
                    return;
                }
                actions = PackageActions.getInstance();
                if (isChecked) {
                    actions.disablePackage(packageName, context);
                } else {
                    actions.enablePackage(packageName, context);
                }
            }
        });
    }

    /**
     * Returns null for null or empty input and for any parse failure, so callers treat null as
     * nothing to show. API 24 and later use FROM_HTML_MODE_LEGACY; older releases use the
     * single-argument form.
     */
    private static Spanned toSpanned(String html) {

        Spanned retval;

        retval = null;

        try {

            if (html != null && !html.isEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    retval = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
                } else {
                    retval = Html.fromHtml(html);
                }
            }
        } catch (Exception ex) {
        }

        return retval;
    }

    /**
     * Gets the class of the package's launch intent from the PackageManager. It returns "" when
     * the package has no launch intent or the intent has no component, which populateDetails uses
     * to disable the run button.
     */
    private String getLauncherClassName() {

        Intent launcher;

        launcher = getPackageManager().getLaunchIntentForPackage(packageName);
        if (launcher != null) {
            if (launcher.getComponent() != null) {
                return launcher.getComponent().getClassName();
            }
        }

        return "";
    }

    /**
     * A PackageSettings row built from packageRecord is written only while favorite or widget is
     * checked, and kept as packageSettings. When both are cleared, that row, or the one loaded in
     * onCreate, is deleted instead. The write goes through the Realm that onCreate opened, and a
     * failed write is cancelled.
     */
    private void saveSettings() {

        try {

            PackageSettings newrecord;

            database.beginTransaction();

            if (this.favoriteCheckBox.isChecked() || this.widgetCheckBox.isChecked()) {

                // A new object is built from packageRecord on every press. copyToRealmOrUpdate
                // returns the managed copy, which is kept so a later clearing of both boxes can
                // delete it.
                newrecord = new PackageSettings(this.packageRecord);
                newrecord.setFavorite(favoriteCheckBox.isChecked());
                newrecord.setWidget(widgetCheckBox.isChecked());

                packageSettings = database.copyToRealmOrUpdate(newrecord);
            } else if (packageSettings != null) {

                packageSettings.deleteFromRealm();
            }

            database.commitTransaction();
        } catch (Exception ex) {
            // Guards the cancel so it only runs when beginTransaction succeeded and the failure
            // came later.
            if (database.isInTransaction()) {
                database.cancelTransaction();
            }
        }
    }

    private void onDataReady() {

        try {

        } catch (Exception ex) {

        }
    }

    /**
     * Sends a local broadcast, delivered only inside this app's process, carrying the package's
     * certificate under "package_certificate". The dialog then closes.
     */
    private void sendCertificateMatch() {

        Intent intent;

        intent = new Intent("show_certificate_match");
        intent.putExtra("package_certificate", CertificateUtils.getCertificate(packageName, PackageDetailDialogActivity.this));
        LocalBroadcastManager.getInstance(PackageDetailDialogActivity.this).sendBroadcast(intent);
        finish();
    }

    /**
     * Shows a title-less dialog with the given message. Its button dismisses the dialog and stores
     * the skip box state under prefName. Only the "notshow_signature" name then goes on to the
     * certificate broadcast, so other names just save the choice.
     */
    private void showDontAskDialog(String message, String prefName) {

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.activity_dont_ask_again);

        ((TextView) dialog.findViewById(R.id.textView_ask_message)).setText(message);

        Button dontaskButton = dialog.findViewById(R.id.button_dontask);
        dontaskButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                dialog.dismiss();
                CheckBox checkbox = dialog.findViewById(R.id.checkbox_skip);
                AppController.setBooleanPreference(context, prefName, checkbox.isChecked());
                if (prefName.contentEquals("notshow_signature")) {
                    sendCertificateMatch();
                }
            }
        });

        dialog.show();
    }

    /**
     * Fills every detail view from appInfo. Each component list is shown only when
     * ComponentVisibility allows it and its HTML gives text longer than one character; otherwise
     * the list and its heading are hidden. One try covers the whole method, so an exception part
     * way leaves every later view as the layout defines it.
     */
    private void populateDetails() {

        try {

            // Returns before touching any view, so with no AppInfo the layout stays at its
            // defaults.
            if (this.appInfo == null) {
                return;
            }

            ((TextView) findViewById(R.id.apk_size)).setText(DeviceInfoUtils.formatByteCount(appSize));
            ((TextView) findViewById(R.id.text_datasize)).setText(DeviceInfoUtils.formatByteCount(dataSize));

            ((TextView) findViewById(R.id.app_details_installedon)).setText(appInfo.getInstalledOn());
            ((TextView) findViewById(R.id.app_details_updatedon)).setText(appInfo.getUpdatedOn());
            ((TextView) findViewById(R.id.app_details_version_name)).setText(appInfo.getVersionName() + "\n");
            ((TextView) findViewById(R.id.app_details_version_code)).setText(appInfo.getVersionCode() + "");
            ((TextView) findViewById(R.id.app_details_targetsdk)).setText(appInfo.getTargetSdk() + "");
            ((TextView) findViewById(R.id.app_details_playstore_app)).setText(appInfo.getPlayStoreApp() + "");

            ((TextView) findViewById(R.id.app_details_package)).setText(appInfo.getPackageName());
            ((TextView) findViewById(R.id.app_details_package_path)).setText(appInfo.getPackagePath());


            ((TextView) findViewById(R.id.apk_size)).setText(DeviceInfoUtils.formatByteCount(LicenseState.getInstance(context).getApkSize(packageName)));
            ((TextView) findViewById(R.id.text_datasize)).setText(DeviceInfoUtils.formatByteCount(LicenseState.getInstance(context).getDataSize(packageName)));

            if (ComponentVisibility.showPermissions(context)) {

                TextView permissionsView;
                Spanned spanned_permissions;

                permissionsView = findViewById(R.id.permission_list);
                spanned_permissions = toSpanned(appInfo.getPermissions());

                // A null result or a result of a single character counts as empty. For example, an
                // empty permissions string makes toSpanned return null and hides both the list and
                // its heading.
                if (spanned_permissions != null && spanned_permissions.toString().length() > 1) {
                    permissionsView.setText(spanned_permissions);
                } else {
                    hideViews(findViewById(R.id.permission_list), findViewById(R.id.heading_permissions));
                }
                // The listener is attached even when the list has just been hidden. It opens
                // PermissionDetailsActivity with no extras.
                permissionsView.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        Intent i = new Intent(context, PermissionDetailsActivity.class);
                        startActivity(i);
                    }
                });
            } else {
                hideViews(findViewById(R.id.permission_list), findViewById(R.id.heading_permissions));
            }

            if (ComponentVisibility.showActivities(context)) {

                TextView activityListView;
                Spanned spanned_activities;

                activityListView = findViewById(R.id.activity_list);
                spanned_activities = toSpanned(appInfo.getActivities());

                if (spanned_activities != null && spanned_activities.toString().length() > 1) {
                    activityListView.setText(spanned_activities);
                } else {
                    hideViews(findViewById(R.id.activity_list), findViewById(R.id.heading_activitys));
                }
            } else {
                hideViews(findViewById(R.id.activity_list), findViewById(R.id.heading_activitys));
            }

            if (ComponentVisibility.showServices(context)) {

                TextView serviceListView;
                Spanned spanned_services;

                serviceListView = findViewById(R.id.serverce_list);
                spanned_services = toSpanned(appInfo.getServices());

                if (spanned_services != null && spanned_services.toString().length() > 1) {
                    serviceListView.setText(spanned_services);
                } else {
                    hideViews(findViewById(R.id.serverce_list), findViewById(R.id.heading_services));
                }
            } else {
                hideViews(findViewById(R.id.serverce_list), findViewById(R.id.heading_services));
            }

            if (ComponentVisibility.showReceivers(context)) {

                TextView receiverListView;
                Spanned spanned_receivers;

                receiverListView = findViewById(R.id.recever_list);
                spanned_receivers = toSpanned(appInfo.getReceivers());

                if (spanned_receivers != null && spanned_receivers.toString().length() > 1) {
                    receiverListView.setText(spanned_receivers);
                } else {
                    hideViews(findViewById(R.id.recever_list), findViewById(R.id.heading_receivers));
                }
            } else {
                hideViews(findViewById(R.id.recever_list), findViewById(R.id.heading_receivers));
            }

            if (ComponentVisibility.showLibraries(context)) {

                TextView libraryListView;
                String libraries;

                libraryListView = findViewById(R.id.shared_libraries_list);
                // Both parts are joined as plain text without toSpanned; the same
                // longer-than-one-character rule decides visibility.
                libraries = appInfo.getSharedLibraries() + appInfo.getNativeLibraries();

                if (libraries != null && libraries.length() > 1) {
                    libraryListView.setText(libraries);
                } else {
                    hideViews(findViewById(R.id.shared_libraries_list), findViewById(R.id.heading_libraries));
                }
            } else {
                hideViews(findViewById(R.id.shared_libraries_list), findViewById(R.id.heading_libraries));
            }

            if (ComponentVisibility.showProviders(context)) {

                TextView providerListView;
                Spanned spanned_providers;

                providerListView = findViewById(R.id.shared_content_provider_list);
                spanned_providers = toSpanned(appInfo.getProviders());

                if (spanned_providers != null && spanned_providers.toString().length() > 1) {
                    providerListView.setText(spanned_providers);
                } else {
                    hideViews(findViewById(R.id.shared_content_provider_list), findViewById(R.id.heading_provider));
                }
            } else {
                hideViews(findViewById(R.id.shared_content_provider_list), findViewById(R.id.heading_provider));
            }

            TextView certificateView;
            Spanned spanned_certificate;

            certificateView = findViewById(R.id.application_certificate);
            spanned_certificate = toSpanned(appInfo.getCertificate());

            // When the certificate converts to nothing, the view keeps the text from the layout.
            if (spanned_certificate != null && spanned_certificate.length() > 0) {
                certificateView.setText(spanned_certificate);
            }

            if (!getLauncherClassName().isEmpty()) {
                runButton.setEnabled(true);
            } else {
                runButton.setEnabled(false);
            }

            // App type 1 disables uninstall. A package with no PackageRecord keeps uninstall.
            if (packageRecord == null || (packageRecord.getCertificateType() != 1)) {
                uninstallButton.setEnabled(true);
            } else {
                uninstallButton.setEnabled(false);
            }

            // Without a saved row, both boxes keep their layout state. These setChecked calls are
            // not saved, because no press is in progress.
            if (packageSettings != null) {
                widgetCheckBox.setChecked(packageSettings.isWidget());
                favoriteCheckBox.setChecked(packageSettings.isFavorite());
            }

            // Reflects the package's current enabled state from the PackageManager, not the value
            // stored in Realm.
            this.disableCheckBox.setChecked(!CertificateUtils.isPackageEnabled(packageName, context.getPackageManager()));
        } catch (Exception ex) {
        }

    }

    /**
     * GONE removes both views from the layout, so no empty space remains. Both arguments must be
     * non-null.
     */
    void hideViews(View v1, View v2) {
        v1.setVisibility(View.GONE);
        v2.setVisibility(View.GONE);
    }

    /**
     * Asks the opposite of BloatwareChecker's current verdict. A package not listed is asked "is a
     * bloatware ?" with type "Yes Bloatware", and a listed one gets the reverse. The positive
     * button stores the package, type and reason as one JSON string under KEY_JSON_BLOATWARE.
     */
    void showReportDialog(Context context, String title, String intro) {
        String message;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);

        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.dialog_report_bloatware, null);
        final EditText reasonEdit = view.findViewById(R.id.editText_reason_bloatware);

        final String bloatType;
        if (!BloatwareChecker.isBloatware(packageName)) {
            message = intro + "is a bloatware ?";
            bloatType = "Yes Bloatware";
        } else {
            message = intro + "is not a bloatware ?";
            bloatType = "Not Bloatware";
        }

        builder.setView(view);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton("Report Bloatware", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("bloatpackagename", packageName);
                    jsonObject.put("bloattype", bloatType);
                    String reason = reasonEdit.getText().toString();
                    // An empty reason is saved as "None", so the JSON always has a bloatreason
                    // field.
                    reason = (reason.isEmpty()) ? "None" : reason;
                    jsonObject.put("bloatreason", reason);
                    AppController.setStringPreference(PackageDetailDialogActivity.this.context, "KEY_JSON_BLOATWARE", jsonObject.toString());
                    Toast.makeText(PackageDetailDialogActivity.this.context, "Thanks for reporting", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
            }
        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle bundle;
        Drawable icon;
        TextView titleView;
        ImageView headerView;
        RealmQuery<PackageRecord> recordQuery;
        RealmQuery<PackageSettings> settingsQuery;

        // requestWindowFeature must run before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_package_detail_dialog);
        context = PackageDetailDialogActivity.this;
        titleView = findViewById(R.id.title);
        headerView = findViewById(R.id.header);
        widgetCheckBox = findViewById(R.id.package_checkbox_widget);
        favoriteCheckBox = findViewById(R.id.package_checkbox_favorite);
        disableCheckBox = findViewById(R.id.package_checkbox_disable);

        try {

            // The activity finishes if the extras are missing, or if the package name or label is
            // null or empty.
            bundle = getIntent().getExtras();
            if (bundle == null) {
                finish();
                return;
            }

            packageName = bundle.getString("packagename");
            if (packageName == null || packageName.isEmpty()) {
                finish();
                return;
            }

            appName = bundle.getString("name");
            if (appName == null || appName.isEmpty()) {
                finish();
                return;
            }

            titleView.setText(appName);

            try {
                // An icon lookup failure, such as an unknown package, is ignored and the header
                // keeps its layout image.
                if ((icon = getPackageManager().getApplicationIcon(packageName)) != null) {
                    headerView.setImageDrawable(icon);
                }
            } catch (Exception ex) {
            }

            try {
                appInfo = AppInfo.fromPackage(PackageDetailDialogActivity.this, this.packageName);
            } catch (Exception ex) {
                finish();
                return;
            }

            // Realm.init must come before getDefaultInstance. The instance opened here is closed
            // in onDestroy.
            Realm.init(context);
            database = Realm.getDefaultInstance();
            recordQuery = database.where(PackageRecord.class);
            recordQuery.equalTo("packageName", this.packageName);
            // findFirst returns null when no row matches, and both null cases are handled later.
            this.packageRecord = recordQuery.findFirst();

            settingsQuery = database.where(PackageSettings.class);
            settingsQuery.equalTo("packageName", this.packageName);
            this.packageSettings = settingsQuery.findFirst();

            findViewById(R.id.app_details_button_disable).setOnClickListener(appSettingsClickListener);
            findViewById(R.id.app_details_button_googleit).setOnClickListener(webSearchClickListener);

            this.runButton = findViewById(R.id.app_details_button_run);
            this.runButton.setOnClickListener(launchClickListener);

            this.uninstallButton = findViewById(R.id.app_details_button_uninstall);
            this.uninstallButton.setOnClickListener(uninstallClickListener);

            findViewById(R.id.app_details_button_share_details).setOnClickListener(shareClickListener);
            findViewById(R.id.app_details_signature).setOnClickListener(signatureClickListener);

            this.clearDataButton = findViewById(R.id.app_details_button_clear_data);
            this.clearDataButton.setOnClickListener(clearDataClickListener);

            this.reportButton = findViewById(R.id.app_details_button_reportas);
            this.reportButton.setOnClickListener(reportClickListener);

            // Listeners are bound before populateDetails restores the check states; their
            // isPressed guards keep the restore from saving.
            bindCheckListeners();
            populateDetails();
            onDataReady();
        } catch (Throwable th) {
            return;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // database is null when onCreate finished before opening Realm.
        if (database != null) {
            database.close();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Close the dialog once it is stopped while not holding window focus.
        if (!hasWindowFocus) {
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean newState) {

        super.onWindowFocusChanged(newState);

        // Kept so that onStop can tell whether the window still had focus when the activity
        // stopped.
        hasWindowFocus = newState;
    }
}
