/*
 * Collects device facts for an Android app (storage totals, OS version, root signs, installed
 * packages and running services) and keeps a persistent device serial. getSerialNumber tries
 * sources in order: a serial file on shared external storage read by readSerialFromFile, then the
 * "device_serial_number" preference, then system properties, Build.SERIAL, ANDROID_ID and finally
 * a random string. Whatever it settles on goes back into the preference and, when storage access
 * allows, into the same file through writeSerialToFile. The file and the preference therefore tend
 * to hold the same value, so a later call usually returns at an early step. formatSize and
 * formatByteCount share the same 1024-based size formatting.
 */
package ixdetec.tabs.com.iotapplication.cloud.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import ixdetec.tabs.com.iotapplication.cloud.app.AppController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Every member is static. getSerialNumber reads the application through
 * AppController.getInstance(), while the other helpers take the Context they need as a parameter.
 */
public class DeviceInfoUtils {
    /**
     * Success means that the process started and exited with 0. The process is waited on and then
     * destroyed.
     */
    private static boolean canExecuteCommand(String command) {
        boolean executedSuccessfully;
        try {
            // Runtime.exec splits the command on whitespace. If the binary cannot be started, exec
            // throws and the catch below turns that into false.
            Process process = Runtime.getRuntime().exec(command);
            // waitFor blocks the calling thread until the process exits, so calling this on the
            // main thread can stall the UI.
            executedSuccessfully = process.waitFor() == 0;
            process.destroy();
        } catch (Exception e) {
            executedSuccessfully = false;
        }

        return executedSuccessfully;
    }

    public static String getExternalStorageInfo() {
        String log = "";
        // The long-returning StatFs getters exist from API 18 (JELLY_BEAN_MR2) on, so older
        // devices get the fixed zero string instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            // For example, 4096-byte blocks times 1,000,000 blocks is 4,096,000,000 bytes, shown
            // as "3.8 GB".
            long totalBytes = stat.getBlockSizeLong() * stat.getBlockCountLong();
            // getFreeBlocksLong counts every free block, including blocks reserved for the system,
            // so this can exceed what the app itself can use.
            long freeBytes = stat.getBlockSizeLong() * stat.getFreeBlocksLong();
            log = formatSize(totalBytes) + " Total " + formatSize(freeBytes) + " Free";
        } else {
            log = "0 Total 0 Free";

        }
        return log;
    }

    public static String getAndroidVersionInfo() {
        StringBuilder strBuild = new StringBuilder("Android : ");
        strBuild.append(android.os.Build.VERSION.RELEASE);

        // Each public field of VERSION_CODES is an int constant naming a release. Every field
        // whose value equals the running SDK_INT is appended, so SDK 29 yields "Android : 10 ( Q )
        // SDK = 29".
        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            int fieldValue = -1;
            try {
                // The fields are static, so the object argument is ignored. If the read fails,
                // fieldValue stays -1, which matches no real SDK_INT.
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            if (fieldValue == android.os.Build.VERSION.SDK_INT) {
                strBuild.append(" ( ").append(fieldName).append(" ) ");
                strBuild.append("SDK = ").append(fieldValue);
            }
        }
        return strBuild.toString();
    }

    public static String getCurrentDateTime() {
        // The fallback text is returned only if creating or applying the format throws.
        String message = "00-00-00 0:0:0";
        try {
            // The pattern puts two spaces between the date part and the time part, and the time
            // uses a 24-hour clock.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");

            message = df.format(new Date());
            return message;
        } catch (Exception e) {
            return message;
        }
    }

    private static String formatSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // digitGroups is the floor of log base 1024 of size. For 1,536 bytes the ratio is about
        // 1.06, giving group 1, so the result is "1.5 KB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];

    }

    private static String getLauncherClassName(String packageName, Context context) {
        // getLaunchIntentForPackage returns null when the package is absent or has no launcher
        // activity. That case, or a missing component, yields "".
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (null != intent && null != intent.getComponent()) {
            return intent.getComponent().getClassName();
        }
        return "";
    }

    /**
     * Returns the first usable serial from the file, the preference, system properties,
     * Build.SERIAL, ANDROID_ID or a random 10-character string. Each early return writes the
     * chosen value back to the file. The final path also stores it in the "device_serial_number"
     * preference.
     */
    public static String getSerialNumber() {
        int buildVersion = Build.VERSION.SDK_INT;
        String serial = "";
        try {
            // From API 23, reading the shared file needs the runtime READ_EXTERNAL_STORAGE grant.
            // Without it, serial stays "" and control falls through to the preference step.
            if (isMarshmallowOrAbove()) {
                int permissionCheck = ContextCompat.checkSelfPermission(AppController.getInstance(), android.Manifest.permission.READ_EXTERNAL_STORAGE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    serial = "";
                } else {
                    serial = readSerialFromFile(AppController.getInstance());
                }
            } else {
                serial = readSerialFromFile(AppController.getInstance());
            }

            // File content counts as valid when it is non-empty and not the text "null". Newlines
            // are stripped because the stored text may carry one.
            if (!TextUtils.isEmpty(serial) && !serial.equalsIgnoreCase("null")) {

                serial = serial.replace("\n", "");

                // Update serial number in preference if not same.
                if (!TextUtils.isEmpty(AppController.getStringPreference(AppController.getInstance(), "device_serial_number"))) {
                    String serial_numb = AppController.getStringPreference(AppController.getInstance(), "device_serial_number");
                    if (!serial_numb.equalsIgnoreCase("null")) {
                        serial_numb = serial_numb.replace("\n", "");
                        if (!serial_numb.equalsIgnoreCase(serial)) {
                            AppController.setStringPreference(AppController.getInstance(), "device_serial_number", serial);
                        }
                    }
                }

                // write serial number in file.
                if (!TextUtils.isEmpty(serial) && !serial.equalsIgnoreCase("null")) {
                    // Write-back rules: on API 23–29 the file is written only with
                    // WRITE_EXTERNAL_STORAGE granted. On API 30 and above it is written only when
                    // all-files access is granted (isExternalStorageManager). Below API 23 it is
                    // always written.
                    if (isMarshmallowOrAbove()) {
                        boolean writeStoragePermission = ContextCompat.checkSelfPermission(AppController.getInstance(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

                        if (isBelowAndroid11() && writeStoragePermission) {
                            writeSerialToFile(AppController.getInstance(), serial);
                        } else {
                            Log.e("UsefulUtils", "getSerialNumber: Write storage permission not given. @123");
                            // API 30 (>= Android 11)
                            if (buildVersion >= Build.VERSION_CODES.R) {
                                if (Environment.isExternalStorageManager()) {
                                    writeSerialToFile(AppController.getInstance(), serial);
                                }
                            }
                        }
                    } else {
                        writeSerialToFile(AppController.getInstance(), serial);
                    }
                    Log.e("UsefulUtils", "getSerialNumber: Condition 1");
                    return serial;
                }
            }

            // Return serial from preference if exist.
            if (!TextUtils.isEmpty(AppController.getStringPreference(AppController.getInstance(), "device_serial_number")) && !AppController.getStringPreference(AppController.getInstance(), "device_serial_number").equalsIgnoreCase("null")) {
                // Second source: the saved preference, used when the file gave nothing usable or
                // could not be read.
                serial = AppController.getStringPreference(AppController.getInstance(), "device_serial_number");
                serial = serial.replace("\n", "");

                // write serial number in file.
                if (!TextUtils.isEmpty(serial) && !serial.equalsIgnoreCase("null")) {
                    if (isMarshmallowOrAbove()) {
                        boolean writeStoragePermission = ContextCompat.checkSelfPermission(AppController.getInstance(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

                        if (isBelowAndroid11() && writeStoragePermission) {
                            writeSerialToFile(AppController.getInstance(), serial);
                        } else {
                            Log.e("UsefulUtils", "getSerialNumber: Write storage permission not given. @123");
                            // API 30 (>= Android 11)
                            if (buildVersion >= Build.VERSION_CODES.R) {
                                if (Environment.isExternalStorageManager()) {
                                    writeSerialToFile(AppController.getInstance(), serial);
                                }
                            }
                        }
                    } else {
                        writeSerialToFile(AppController.getInstance(), serial);
                    }
                    Log.e("UsefulUtils", "getSerialNumber: Condition 2");
                    return serial;
                }

            }

            Class<?> c = null;
            if (!TextUtils.isEmpty(AppController.getStringPreference(AppController.getInstance(), "device_serial_number")) && !AppController.getStringPreference(AppController.getInstance(), "device_serial_number").equalsIgnoreCase("null")) {
                serial = AppController.getStringPreference(AppController.getInstance(), "device_serial_number");
                serial = serial.replace("\n", "");

                // write serial number in file.
                if (!TextUtils.isEmpty(serial) && !serial.equalsIgnoreCase("null")) {
                    if (isMarshmallowOrAbove()) {
                        boolean writeStoragePermission = ContextCompat.checkSelfPermission(AppController.getInstance(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

                        if (isBelowAndroid11() && writeStoragePermission) {
                            writeSerialToFile(AppController.getInstance(), serial);
                        } else {
                            Log.e("UsefulUtils", "getSerialNumber: Write storage permission not given. @123");
                            // API 30 (>= Android 11)
                            if (buildVersion >= Build.VERSION_CODES.R) {
                                if (Environment.isExternalStorageManager()) {
                                    writeSerialToFile(AppController.getInstance(), serial);
                                }
                            }
                        }
                    } else {
                        writeSerialToFile(AppController.getInstance(), serial);
                    }
                    Log.e("UsefulUtils", "getSerialNumber: Condition 3");
                    return serial;
                }
            }

            // SystemProperties is a hidden platform class, so it is reached by reflection.
            // get(key, default) returns "Unknown" for an unset key. Each key is tried in turn
            // while the result is empty or equals the fixed zero string.
            c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            String systemSerial = (String) (get.invoke(c, "ril.serialnumber", "Unknown"));
            if ((systemSerial == null) || systemSerial.isEmpty() || systemSerial.equals("00000000000")) {
                systemSerial = (String) (get.invoke(c, "ro.serialno", "Unknown"));
            }
            if ((systemSerial == null) || systemSerial.isEmpty() || systemSerial.equals("00000000000")) {
                systemSerial = (String) (get.invoke(c, "sys.serialnumber", "Unknown"));
            }

            if ((systemSerial == null) || systemSerial.isEmpty() || systemSerial.equals("00000000000")) {
                systemSerial = "Unknown";
            }

            // After the replacement just above, systemSerial is never null or empty here, so
            // serial always takes its value.
            if ((systemSerial != null) && !systemSerial.isEmpty()) {
                serial = systemSerial;
            }

            // "Unknown" means no property produced a value, so the build's own serial field is
            // used instead.
            if (serial.contentEquals("Unknown")) {
                serial = Build.SERIAL;
            }

            // ANDROID_ID is used when the property value consists only of zeros. For example,
            // "000" becomes "" after removing zeros, so it is replaced by ANDROID_ID.
            if (TextUtils.isEmpty(systemSerial) || TextUtils.isEmpty(systemSerial.replaceAll("0", ""))) {
                @SuppressLint("HardwareIds") String android_id = Settings.Secure.getString(AppController.getInstance().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                serial = android_id;
            }

            if (TextUtils.isEmpty(systemSerial)) {
                serial = new RandomStringGenerator(10).generate();
            }


            // A serial holding "unknown" (case-insensitive when it is the whole string) is
            // replaced by a fresh 10-character random string, so an unreadable serial is not
            // reused as an identifier.
            if (!TextUtils.isEmpty(serial) && (serial.equalsIgnoreCase("unknown") || serial.contains("unknown"))) {
                serial = new RandomStringGenerator(10).generate();
            }
        } catch (Exception e) {
        }


        // Together with the next check, any serial that is empty or contains five zeros in a row
        // ends up as a random 10-character string, because "000000000000" itself contains "00000".
        // For example, "AB000001" becomes random.
        if (serial == null || (serial.isEmpty()) || serial.contains("00000")) {
            serial = "000000000000";
        }
        if (serial.contains("00000") || serial == null || serial.isEmpty() || serial.equalsIgnoreCase("unknown")
                || (!TextUtils.isEmpty(serial) && (serial.toLowerCase().contains("unknown")))) {
            serial = new RandomStringGenerator(10).generate();
        }

        if (!TextUtils.isEmpty(serial) && serial.contains("\n")) {
            serial = serial.replace("\n", "");
        }
        // The final value always lands in the preference, so the next call can return at the
        // preference step even if the file write below is skipped.
        AppController.setStringPreference(AppController.getInstance(), "device_serial_number", serial);


        // write serial number in file.
        if (isMarshmallowOrAbove()) {
            boolean writeStoragePermission = ContextCompat.checkSelfPermission(AppController.getInstance(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            if (isBelowAndroid11() && writeStoragePermission) {
                writeSerialToFile(AppController.getInstance(), serial);
            } else {
                Log.e("UsefulUtils", "getSerialNumber: Write storage permission not given. @123");
                // API 30 (>= Android 11)
                if (buildVersion >= Build.VERSION_CODES.R) {
                    if (Environment.isExternalStorageManager()) {
                        writeSerialToFile(AppController.getInstance(), serial);
                    }
                }
            }
        } else {
            writeSerialToFile(AppController.getInstance(), serial);
        }
        Log.e("UsefulUtils", "getSerialNumber: Condition 4");

        // Final guard: an empty result, or one containing "unknown" in any case, is returned as
        // "Un_".
        if (serial == null || serial.isEmpty() || serial.toLowerCase().contains("unknown")) {
            serial = "Un_";
        }
        return serial;
    }


    public static String getRootStorageInfo() {
        String log = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Measures the system partition (Environment.getRootDirectory()) in the same way
            // getExternalStorageInfo measures shared storage, with the same API 18 fallback.
            StatFs stat = new StatFs(Environment.getRootDirectory().getAbsolutePath());
            long totalBytes = stat.getBlockSizeLong() * stat.getBlockCountLong();
            long freeBytes = stat.getBlockSizeLong() * stat.getFreeBlocksLong();

            log = formatSize(totalBytes) + " Total " + formatSize(freeBytes) + " Free";

        } else {
            log = "0 Total 0 Free";
        }

        return log;
    }

    public static boolean isBelowAndroid11() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
    }

    public static boolean isMarshmallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // On newer Android versions getRunningServices reports only the caller's own services, so
        // this reliably finds services of this app only.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPackageInstalled(String packagename, Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed. Any
            // exception at all is reported as not installed.
            context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isDeviceRooted() {
        String buildTags = Build.TAGS;

        // Three checks are made and the first hit returns true: "test-keys" in the build tags, a
        // Superuser.apk file under /system/app, or a "which su" command exiting with 0.
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return true;
            }
        } catch (Exception e1) {
            // ignore
        }

        // A true result means one of the commands exited with 0; its output is never read.
        return canExecuteCommand("/system/xbin/which su")
                || canExecuteCommand("/system/bin/which su") || canExecuteCommand("which su");
    }

    public static final String getMd5Hash(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the same text in different charsets
            // would hash differently. A null input throws, and that exception is not caught here.
            md.update(input.getBytes());
            byte[] messageDigest = md.digest();
            StringBuilder hexString = new StringBuilder();

            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF stops sign extension, and the loop pads single digits. For
                // example, byte -1 becomes "ff" and byte 10 becomes "0a", so the result is always
                // 32 lowercase hex characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String readSerialFromFile(Context context) {
        String ret = "";
        // The app-specific external directory is cut at "/Android" to reach the storage root. For
        // example, "/storage/emulated/0/Android/data/<pkg>/files" becomes
        // "/storage/emulated/0/PDC". Gives "" if external storage is unavailable.
        try {
            // A null from getExternalFilesDir raises a NullPointerException, which the
            // RuntimeException catch below turns into a return of "".
            String destDirPath = context.getExternalFilesDir(null).toString().split("/Android")[0] + "/" + "PDC";
            File destDir = new File(destDirPath);
            File file = new File(destDir, "serial_number.txt");
            if (file.exists()) {
                // The buffer is sized from the file length and filled by a single read. new String
                // then decodes it with the default charset, so a trailing newline survives into
                // ret.
                byte[] buffer = new byte[(int) file.length()];

                FileInputStream finput = new FileInputStream(file);
                try {
                    finput.read(buffer);
                } finally {
                    finput.close();
                }

                ret = new String(buffer);

                // Save serial number in preference.
                if (!TextUtils.isEmpty(ret) && !ret.equalsIgnoreCase("null")) {
                    // The raw text, newline included, goes into the preference; getSerialNumber
                    // strips newlines when it compares values.
                    AppController.setStringPreference(context, "device_serial_number", ret);
                }
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
            Log.e("UsefulUtils", "readFromFile: FileNotFoundException");
            e.printStackTrace();
        } catch (IOException | RuntimeException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
            Log.e("UsefulUtils", "readFromFile: IOException");
        }

        return ret;
    }

    public static String formatByteCount(long bytes) {
        if (bytes <= 0) return "0";
        // With units up to EB, every positive long fits, since Long.MAX_VALUE is about 8 EB and
        // gives group 6. For example, 5,000,000,000 bytes gives group 3 and shows as "4.7 GB".
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB", "PB", "EB"};
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static void showErrorDialog(Context context, String title, String body) {
        // ErrorDialogActivity reads the "title" and "message" extras set here.
        Intent myIntent = new Intent(context.getApplicationContext(), ErrorDialogActivity.class);
        myIntent.putExtra("title", title);
        myIntent.putExtra("message", body);
        // NEW_TASK is required when starting from a non-activity Context. CLEAR_TASK clears any
        // existing task for that activity first, so only the new dialog remains in it.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(myIntent);
    }

    public static void launchApp(String packageName, Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The component pins the launch to the package's launcher class. When getLauncherClassName
        // returns "", the component names an empty class and startActivity has no activity to
        // resolve.
        intent.setComponent(new ComponentName(packageName, DeviceInfoUtils.getLauncherClassName(packageName, context)));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void writeSerialToFile(Context context, String serial_number) {
        try {
            Log.e("UsefulUtils", "Inside writeToFile: ");
            // Uses the same "<storage root>/PDC/serial_number.txt" location that
            // readSerialFromFile reads. mkdir creates only the last directory level and its result
            // is not checked.
            String destDirPath = context.getExternalFilesDir(null).toString().split("/Android")[0] + "/" + "PDC";
            File destDir = new File(destDirPath);
            if (!destDir.exists()) {
                destDir.mkdir();
            }
            File file = new File(destDir, "serial_number.txt");

            if (!file.exists()) {
                file.createNewFile();
            }
            // FileOutputStream truncates the file, so afterwards it holds only the new serial,
            // with no trailing newline.
            FileOutputStream foutput = new FileOutputStream(file);
            try {
                foutput.write(serial_number.getBytes());
            } finally {
                foutput.close();
            }

            Log.e("UsefulUtils", "File writted done: ");
        } catch (IOException | RuntimeException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            Log.e("UsefulUtils", "writeToFile: ");
            e.printStackTrace();
        }
    }
}
