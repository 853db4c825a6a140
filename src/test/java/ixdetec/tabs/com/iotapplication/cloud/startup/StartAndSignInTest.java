/*
 * Tests the startup path: SplashActivity's routing, BeginActivity's scan-then-sign-in flow, and
 * LoginService rechecking a saved session. The server-facing tests run against a local python
 * process listening on port 18631, started once for the class and killed afterwards. Responses
 * arrive asynchronously, so awaitErrorScreen keeps idling the main looper and draining started
 * activities until an ErrorDialogActivity intent appears. Both server tests expect a refusal: the
 * error text must name what was sent, and no session may remain stored.
 */
package ixdetec.tabs.com.iotapplication.cloud.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.net.Socket;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import ixdetec.tabs.com.iotapplication.R;
import ixdetec.tabs.com.iotapplication.cloud.activity.QRCodeScannerActivity;
import ixdetec.tabs.com.iotapplication.cloud.activity.SplashActivity;
import ixdetec.tabs.com.iotapplication.cloud.license.LoginService;
import ixdetec.tabs.com.iotapplication.cloud.utils.DeviceInfoUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.ErrorDialogActivity;
import ixdetec.tabs.com.iotapplication.cloud.utils.LoginSessionUtils;

@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {

    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Output is discarded so the process never blocks on a full pipe; the port argument must
        // match the one probed below.
        server = new ProcessBuilder("python3", "stubs/license_server.py", "18631")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Tries to connect up to 100 times, 100 ms apart (about 10 seconds); the first successful
        // connect returns, and try-with-resources closes the socket.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("localhost", 18631)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        // Failing here fails the whole class, because no test can reach the server.
        fail("licence server stand-in did not start");
    }

    @AfterClass
    public static void stopServer() {
        // Killing the process frees the port for the next run.
        server.destroy();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** A device has a primary external storage; Environment.isExternalStorageManager() reads it. */
    @Before
    public void addExternalStorage() {
        ShadowEnvironment.addExternalDir("emulated");
    }

    /** Idles the main looper until Volley has delivered and an ErrorDialogActivity was started. */
    private Intent awaitErrorScreen() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            // Every queued start is drained each round and starts of other activities are skipped,
            // since the app-level queue can hold them ahead of the error screen; after 200 rounds
            // of 50 ms the helper gives up.
            while ((next = shadowOf(app).getNextStartedActivity()) != null)
                if (next.getComponent().getClassName().equals(ErrorDialogActivity.class.getName()))
                    return next;
            Thread.sleep(50);
        }
        throw new AssertionError("no error screen");
    }

    @Test
    public void splashWithStorageAccessAndNoSessionOpensBeginActivity() {
        // With storage permissions granted and no saved session, the splash must go straight to
        // BeginActivity and finish.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(BeginActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void exitMeFinishesWithoutAsking() {
        // The exit_me extra must make the splash finish before it requests any permission or
        // starts any activity.
        Intent intent = new Intent(app, SplashActivity.class).putExtra("exit_me", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void scannedCodeRefusedByServerShowsReasonAndStoresNoSession() throws Exception {
        BeginActivity begin = Robolectric.buildActivity(BeginActivity.class).setup().get();
        begin.findViewById(R.id.begin_scan).performClick();
        ShadowActivity shadow = shadowOf(begin);
        // The scanner is started for a result, so the result is injected back through
        // receiveResult with that same intent.
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals(QRCodeScannerActivity.class.getName(), scan.getComponent().getClassName());

        // The code is returned under "data", the extra QRCodeScannerActivity sets on success.
        shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("data", "CODE-42"));
        String message = awaitErrorScreen().getStringExtra("message");
        // The error text is also the assertion message, so a failure prints it; it must contain
        // both the scanned code and the device serial.
        assertTrue(message, message.contains("CODE-42") && message.contains(DeviceInfoUtils.getSerialNumber()));
        assertFalse(LoginSessionUtils.isLoggedIn(app));
    }

    @Test
    public void loginServiceClearsSessionTheServerRefuses() throws Exception {
        LoginSessionUtils.saveSession(app, "S-1");
        // startCommand(0, 1) delivers a start with flags 0 and start id 1; after the refusal the
        // service must have stopped itself.
        ServiceController<LoginService> service = Robolectric.buildService(LoginService.class).create().startCommand(0, 1);
        assertTrue(awaitErrorScreen().getStringExtra("message").contains("S-1"));
        assertFalse(LoginSessionUtils.isLoggedIn(app));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
