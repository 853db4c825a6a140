/*
 * Realm model for one stored package. Name, label and icon can come from a PackageSettings,
 * mirroring the PackageSettings constructor that takes a PackageRecord. The other fields are
 * filled by setters. Install date and version code are only set together, through
 * setPackageDetails.
 */
package disabler.app.core.base.shared.model;

import android.content.pm.PackageInfo;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One installed package as stored by the database rebuild. The field names are the Realm keys
 * that the lists query and sort on (installDate, packageName, packageLabel, versionCode,
 * appCategory, sha1Signature).
 */
public class PackageRecord extends RealmObject {
    /**
     * The primary key allows one row per package name.
     */
    @PrimaryKey
    private String packageName;
    private String packageLabel;
    /**
     * Encoded image bytes, which the list adapter decodes with BitmapFactory. null means no icon.
     */
    private byte[] icon;
    /** 1 when the package is signed with the platform's certificate, else 0. */
    private int certificateType;
    private String certificateIssuer;
    private String sha1Signature;
    /** 100 marks bloatware. */
    private int appCategory;
    private long installDate;
    private long versionCode;

    public PackageRecord() {
    }

    /**
     * Takes only the identity fields. The icon array is assigned, not copied, and certificate,
     * category, date and version keep their defaults (0 or null).
     */
    public PackageRecord(PackageSettings settings) {
        this.packageName = settings.getPackageName();
        this.packageLabel = settings.getPackageLabel();
        this.icon = settings.getIcon();
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageLabel() {
        return packageLabel;
    }

    /**
     * Writes packageLabel, even though the setter is named setAppName.
     */
    public void setAppName(String name) {
        this.packageLabel = name;
    }

    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public int getCertificateType() {
        return certificateType;
    }

    public void setCertificateType(int certificateType) {
        this.certificateType = certificateType;
    }

    public void setCertificateIssuer(String certificateIssuer) {
        this.certificateIssuer = certificateIssuer;
    }

    public String getSha1Signature() {
        return sha1Signature;
    }

    public void setSha1Signature(String sha1Signature) {
        this.sha1Signature = sha1Signature;
    }

    public int getAppCategory() {
        return appCategory;
    }

    public void setAppCategory(int appCategory) {
        this.appCategory = appCategory;
    }

    /** Takes the install date and version code that the lists sort by. */
    public void setPackageDetails(PackageInfo info) {
        this.installDate = info.firstInstallTime;
        // getLongVersionCode combines the major version code with versionCode in one long, so
        // sorting by versionCode also orders by the major code.
        this.versionCode = info.getLongVersionCode();
    }
}
