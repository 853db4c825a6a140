/*
 * Turns PackageManager lookups into plain values. getSignatures is the shared lookup: it maps an
 * unknown package or a null signature array to an empty array, and the certificate methods build
 * on it. Only the first signature is parsed or hashed, while getCertificateType compares the whole
 * array.
 */
package ixdetec.tabs.com.iotapplication.cloud.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Reads a package's signing certificate and state from the PackageManager. The certificate
 * readers return 0 or "" for a package that is unknown or has no usable signature.
 */
public class CertificateUtils {

    private static Signature[] getSignatures(PackageManager pm, String packageName) {
        try {
            // GET_SIGNATURES is needed for PackageInfo.signatures to be filled; a null there is
            // treated the same as an unknown package.
            Signature[] signatures = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            return signatures == null ? new Signature[0] : signatures;
        } catch (PackageManager.NameNotFoundException e) {
            return new Signature[0];
        }
    }

    /** 1 when the package is signed with the same certificate as the platform ("android"). */
    public static int getCertificateType(PackageManager pm, String packageName) {
        Signature[] signatures = getSignatures(pm, packageName);
        // Arrays.equals needs the same count, in the same order, with equal bytes, so a package
        // signed A,B matches only if "android" is also exactly A,B. The length check keeps an
        // unknown package (empty array) from equalling an empty platform array and scoring 1.
        return signatures.length > 0 && Arrays.equals(signatures, getSignatures(pm, "android")) ? 1 : 0;
    }

    public static String getCertificateIssuer(PackageManager pm, String packageName) {
        Signature[] signatures = getSignatures(pm, packageName);
        try {
            // With no signature, signatures[0] throws and the catch returns "", just as it does
            // for bytes the factory cannot parse as X.509.
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(signatures[0].toByteArray()));
            return cert.getIssuerX500Principal().getName();
        } catch (Exception e) {
            return "";
        }
    }

    /** SHA-1 of the signing certificate, as upper-case hex. */
    public static String getSha1Signature(PackageManager pm, String packageName) {
        Signature[] signatures = getSignatures(pm, packageName);
        if (signatures.length == 0) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray())) {
                // %02X pads each byte to two digits and prints it unsigned: 0x0A gives "0A" and -1
                // gives "FF". A 20-byte SHA-1 therefore yields 40 characters.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** The same SHA-1 that the database stores, so the same-certificate list can match it. */
    public static String getCertificate(String packageName, Context context) {
        // Only the argument order and the source of the PackageManager differ from
        // getSha1Signature.
        return getSha1Signature(context.getPackageManager(), packageName);
    }

    /** As the PackageManager reports it; false for an unknown package. */
    public static boolean isPackageEnabled(String packageName, PackageManager pm) {
        try {
            return pm.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Unlike the readers above, an unknown package is not mapped to a default value here; the
     * caller gets NameNotFoundException.
     */
    public static PackageInfo getPackageDetails(Context context, String packageName) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, 0);
    }
}
