/*
 * Realm model for the user's per-package marks. It keeps the package's name, label and icon
 * alongside the favourite and widget flags. It can be built from a PackageRecord, the counterpart
 * of PackageRecord's constructor that takes a PackageSettings.
 */
package disabler.app.core.base.shared.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The user's marks on one package (favourite, widget), stored while either is set.
 */
public class PackageSettings extends RealmObject {
    /**
     * One row per package name, so a package has at most one set of marks.
     */
    @PrimaryKey
    private String packageName;
    private String packageLabel;
    private byte[] icon;
    private boolean favorite;
    private boolean widget;

    public PackageSettings() {
    }

    /**
     * Copies only name, label and icon, with the icon array shared. Favourite and widget start
     * false.
     */
    public PackageSettings(PackageRecord record) {
        this.packageName = record.getPackageName();
        this.packageLabel = record.getPackageLabel();
        this.icon = record.getIcon();
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPackageLabel() {
        return packageLabel;
    }

    public byte[] getIcon() {
        return icon;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isWidget() {
        return widget;
    }

    public void setWidget(boolean widget) {
        this.widget = widget;
    }
}
