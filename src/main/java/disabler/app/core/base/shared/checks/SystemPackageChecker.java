/*
 * Says whether a package name is in a fixed set of core packages. The match is exact, so a null or
 * unknown name gives false.
 */
package disabler.app.core.base.shared.checks;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The core packages that are never stored or touched: disabling one of them would break the
 * device or this app.
 */
public class SystemPackageChecker {
    /**
     * Built once at class load. The last entry is this app's own package name.
     */
    private static final Set<String> SYSTEM_PACKAGES = new HashSet<>(Arrays.asList(
            "android",
            "com.android.systemui",
            "com.android.phone",
            "com.android.settings",
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "ixdetec.tabs.com.iotapplication"));

    public static boolean isSystemPackage(String packageName) {
        return SYSTEM_PACKAGES.contains(packageName);
    }
}
