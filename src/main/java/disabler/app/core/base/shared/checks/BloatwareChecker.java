/*
 * Says whether a package name is in a fixed set of known preinstalled packages. Matching is exact
 * and case-sensitive, so an unknown or null name gives false.
 */
package disabler.app.core.base.shared.checks;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Well-known preinstalled packages that most users never need.
 */
public class BloatwareChecker {
    /**
     * Built once when the class loads. Supporting another package means adding its exact name
     * here.
     */
    private static final Set<String> BLOATWARE = new HashSet<>(Arrays.asList(
            "com.facebook.katana",
            "com.facebook.system",
            "com.facebook.appmanager",
            "com.facebook.services",
            "com.microsoft.skydrive",
            "com.linkedin.android",
            "com.samsung.android.game.gamehome",
            "com.samsung.android.app.spage",
            "flipboard.boxer.app",
            "com.netflix.partner.activation"));

    public static boolean isBloatware(String packageName) {
        return BLOATWARE.contains(packageName);
    }
}
