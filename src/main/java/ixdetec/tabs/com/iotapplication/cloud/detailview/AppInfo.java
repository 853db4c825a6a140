/*
 * Reads one installed package from the PackageManager with its permissions, components, shared
 * libraries and signatures. It exposes them as strings for the details dialog. The string getters
 * share two helpers: lines joins names with newlines, and html escapes the result and turns
 * newlines into breaks. getDetails reuses the plain forms to build one text for sharing. The
 * certificate is parsed from the first signature on each request. Native libraries are read from
 * disk each time.
 */
package ixdetec.tabs.com.iotapplication.cloud.detailview;

import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * What the details dialog shows of one installed package. The list getters return HTML with one
 * name a line, or "" when there is none.
 */
public class AppInfo {
    private final PackageInfo info;
    private final String installer;

    /**
     * Private, so every instance holds the full PackageInfo that fromPackage requests.
     */
    private AppInfo(PackageInfo info, String installer) {
        this.info = info;
        this.installer = installer;
    }

    /** Throws NameNotFoundException for a package that is not installed. */
    public static AppInfo fromPackage(Context context, String packageName) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        // MATCH_DISABLED_COMPONENTS keeps disabled components in the lists. GET_SIGNATURES fills
        // the signatures that certificateText reads.
        PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS | PackageManager.GET_ACTIVITIES
                | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS
                | PackageManager.GET_SHARED_LIBRARY_FILES | PackageManager.GET_SIGNATURES
                | PackageManager.MATCH_DISABLED_COMPONENTS);
        // The installer may be null, for example when no installer was recorded. getPlayStoreApp
        // then gives false.
        return new AppInfo(info, pm.getInstallerPackageName(packageName));
    }

    private static String date(long time) {
        // A new formatter on every call, using the default time zone and locale. For example, 0 in
        // UTC gives "1970-01-01 00:00".
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
    }

    private static String lines(String[] names) {
        // A null array gives "". Otherwise the names are joined with newlines and no trailing
        // newline.
        return names == null ? "" : TextUtils.join("\n", names);
    }

    private static String lines(ComponentInfo[] components) {
        if (components == null) {
            return "";
        }
        String[] names = new String[components.length];
        for (int i = 0; i < names.length; i++) {
            // Only the component's name is kept.
            names[i] = components[i].name;
        }
        return lines(names);
    }

    private static String html(String text) {
        // Escaping comes before the replacement, so the inserted <br> tags are not escaped. For
        // example, "a&b\nc" becomes "a&amp;b<br>c".
        return TextUtils.htmlEncode(text).replace("\n", "<br>");
    }

    public String getInstalledOn() {
        return date(info.firstInstallTime);
    }

    public String getUpdatedOn() {
        return date(info.lastUpdateTime);
    }

    public String getVersionName() {
        return info.versionName;
    }

    public long getVersionCode() {
        return info.getLongVersionCode();
    }

    public int getTargetSdk() {
        return info.applicationInfo.targetSdkVersion;
    }

    public boolean getPlayStoreApp() {
        return "com.android.vending".equals(installer);
    }

    public String getPackageName() {
        return info.packageName;
    }

    public String getPackagePath() {
        return info.applicationInfo.sourceDir;
    }

    public String getPermissions() {
        return html(lines(info.requestedPermissions));
    }

    public String getActivities() {
        return html(lines(info.activities));
    }

    public String getServices() {
        return html(lines(info.services));
    }

    public String getReceivers() {
        return html(lines(info.receivers));
    }

    public String getProviders() {
        return html(lines(info.providers));
    }

    /** Plain text, one file a line, as the dialog shows it without HTML. */
    public String getSharedLibraries() {
        String files = lines(info.applicationInfo.sharedLibraryFiles);
        // The trailing newline makes the native library list in getDetails start on its own line.
        return files.isEmpty() ? "" : files + "\n";
    }

    /** Plain text: the .so files in the package's native library folder, one a line. */
    public String getNativeLibraries() {
        StringBuilder names = new StringBuilder();
        String dir = info.applicationInfo.nativeLibraryDir;
        String[] files = dir == null ? null : new File(dir).list();
        for (String file : files == null ? new String[0] : files) {
            if (file.endsWith(".so")) {
                names.append(file).append("\n");
            }
        }
        return names.toString();
    }

    /** Subject, issuer, validity and SHA-1 of the first signing certificate; "" when unreadable. */
    private String certificateText() {
        try {
            // Null or empty signatures, a certificate that cannot be parsed, or a missing
            // algorithm all end in the catch and give "".
            byte[] der = info.signatures[0].toByteArray();
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
            StringBuilder sha1 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(der)) {
                // The SHA-1 is taken over the whole DER encoding, as colon-separated uppercase hex
                // pairs. For example, bytes 0x0A and 0xFF give "0A:FF".
                sha1.append(sha1.length() > 0 ? ":" : "").append(String.format("%02X", b));
            }
            return "Subject: " + cert.getSubjectDN() + "\nIssuer: " + cert.getIssuerDN()
                    + "\nValid: " + date(cert.getNotBefore().getTime()) + " to " + date(cert.getNotAfter().getTime())
                    + "\nSHA-1: " + sha1;
        } catch (Exception e) {
            return "";
        }
    }

    public String getCertificate() {
        return html(certificateText());
    }

    /** Everything above as plain text, for sharing. */
    public String getDetails() {
        // Uses the plain joins and certificateText, not their HTML forms, so the shared text has
        // no markup.
        return "Package: " + getPackageName() + "\nVersion: " + getVersionName() + " (" + getVersionCode() + ")"
                + "\nTarget SDK: " + getTargetSdk() + "\nInstalled on: " + getInstalledOn()
                + "\nUpdated on: " + getUpdatedOn() + "\nPlay Store app: " + getPlayStoreApp()
                + "\nPath: " + getPackagePath()
                + "\n\nPermissions:\n" + lines(info.requestedPermissions)
                + "\n\nActivities:\n" + lines(info.activities)
                + "\n\nServices:\n" + lines(info.services)
                + "\n\nReceivers:\n" + lines(info.receivers)
                + "\n\nProviders:\n" + lines(info.providers)
                + "\n\nLibraries:\n" + getSharedLibraries() + getNativeLibraries()
                + "\nCertificate:\n" + certificateText() + "\n";
    }
}
