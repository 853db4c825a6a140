/*
 * Builds the app's splash activity under Robolectric with native graphics and prepares the
 * simulated device first: an external storage folder, granted permissions, and three fake
 * installed packages, each with a label and an icon. launch does this in a fixed order and runs
 * idle after each activity is built, so that posted and background work has landed before anything
 * is read. If the splash started an explicit activity, that activity is built from the same intent
 * and replaces it. printTexts then walks the final decor view, and the same view is drawn into the
 * saved bitmap.
 */
package ixdetec.tabs.com.iotapplication;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import ixdetec.tabs.com.iotapplication.cloud.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host here (Robolectric): runs SplashActivity after doing what the device
 * and its user would (a few installed packages, the storage and camera permissions, all-files
 * access), then shows the activity that it hands over to. Prints the texts on that screen and
 * writes a PNG of it under target/. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * Fake installed packages. Each label is the part after the last dot, so "com.example.notes"
     * is labelled "notes".
     */
    private static final String[] PACKAGES = {"com.android.chrome", "com.example.notes", "com.facebook.katana"};

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Adds an external storage folder, so code that asks for external storage finds one under
        // the host.
        ShadowEnvironment.addExternalDir("emulated");
        // The grant happens before the splash is built, so the app's permission checks already
        // pass when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        for (String name : PACKAGES) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            // For a name with no dot, lastIndexOf gives -1 and substring(0) keeps the whole name.
            info.applicationInfo.nonLocalizedLabel = name.substring(name.lastIndexOf('.') + 1);
            shadowOf(app.getPackageManager()).installPackage(info);
            // A solid 48x48 bitmap gives each fake package an icon that can be drawn.
            Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            icon.eraseColor(Color.rgb(0x15, 0x65, 0xC0));
            shadowOf(app.getPackageManager()).setApplicationIcon(name, new BitmapDrawable(app.getResources(), icon));
        }

        // setup() takes the activity through create, start and resume, as the system would at
        // launch.
        Activity activity = Robolectric.buildActivity(SplashActivity.class, new Intent()).setup().get();
        // Idling before reading the next started intent lets a hand-over that the splash posts or
        // gets back from a background thread be recorded first.
        idle();
        // The host shows the activity that the app hands over to.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // A null intent means the splash started nothing; a null component means the intent was
        // implicit. In both cases the splash itself is printed and drawn.
        if (next != null && next.getComponent() != null) {
            // The class is loaded by its name from the recorded intent, and the intent is passed
            // on so the next activity sees its extras. asSubclass throws ClassCastException if the
            // class is not an Activity.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            idle();
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        printTexts(root);

        // createBitmap rejects a width or height of 0, which a decor view has before layout. The
        // clamp then yields a 1x1 image instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws FileNotFoundException if the target folder does not exist in the
        // working directory.
        File png = new File("target", "screen-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen: " + png.getAbsolutePath());
    }

    /** Work handed back to the main thread (AsyncTask, Volley) arrives only while it idles. */
    private static void idle() throws InterruptedException {
        // 40 rounds of 50 ms give background threads about two seconds of real time. Each idle()
        // call runs only what has been posted to the main looper by then.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Subclasses of TextView, such as buttons, are printed too. Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
