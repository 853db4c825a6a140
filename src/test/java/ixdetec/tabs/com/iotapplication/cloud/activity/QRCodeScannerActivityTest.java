/*
 * Checks the result QRCodeScannerActivity hands back in two cases: when its camera delivers a
 * preview frame holding a rendered QR code, and when back is pressed. The first test reaches the
 * camera through the activity's own fields, builds an NV21 frame of the preview size, fires the
 * shadow preview callback and idles the main looper, then expects an OK result carrying the
 * decoded text under "data". The second expects a cancelled result with no intent. Both tests
 * expect the activity to be finishing.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QRCodeScannerActivityTest {

    @Test
    public void previewFrameWithQrCodeReturnsItsText() throws Exception {
        QRCodeScannerActivity activity = Robolectric.buildActivity(QRCodeScannerActivity.class).setup().get();
        // The camera is read by reflection through two private fields, so renaming codeScanner or
        // its camera field breaks this test at run time, not at compile time.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "codeScanner"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21: the Y plane (white, with the code's dark modules) followed by the chroma plane
        BitMatrix code = new QRCodeWriter().encode("licence-7", BarcodeFormat.QR_CODE, size.height, size.height);
        // NV21 holds width*height luma bytes followed by half as many chroma bytes; a 640x480
        // preview, for example, gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Every luma sample starts white, so only the modules set to 0 below are dark; the chroma
        // bytes are left at 255 as well.
        Arrays.fill(frame, (byte) 255);
        // The code is square with a side equal to the preview height, so x stays below the height
        // and each module stays inside its own row only while the preview is at least as wide as
        // it is tall.
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++)
                if (code.get(x, y))
                    frame[y * size.width + x] = 0;

        shadowOf(camera).invokePreviewCallback(frame);
        // Idling runs whatever the callback posted to the main thread, so the result is set before
        // it is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("licence-7", shadowOf(activity).getResultIntent().getStringExtra("data"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backCancels() {
        QRCodeScannerActivity activity = Robolectric.buildActivity(QRCodeScannerActivity.class).setup().get();
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
        assertTrue(activity.isFinishing());
    }
}
