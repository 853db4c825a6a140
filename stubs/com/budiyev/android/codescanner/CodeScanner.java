// Stand-in for the code scanner library's CodeScanner (com.budiyev.android.codescanner, not served
// here; it drives the camera, a device): startPreview opens the camera through
// android.hardware.Camera and decodes its NV21 preview frames with zxing core. The first decoded
// code goes to the DecodeCallback on the main thread (SINGLE scan mode), a camera failure to the
// ErrorCallback.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CodeScanner {
    public static final int CAMERA_BACK = -1;
    public static final List<BarcodeFormat> ALL_FORMATS = Arrays.asList(BarcodeFormat.values());

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader reader = new MultiFormatReader();
    private int cameraId = CAMERA_BACK;
    private boolean autoFocusEnabled = true;
    private boolean flashEnabled;
    private DecodeCallback decodeCallback;
    private ErrorCallback errorCallback;
    private Camera camera;

    /**
     * The context and view are ignored, so nothing appears on screen, unlike the library, which
     * draws the camera preview into the view.
     */
    public CodeScanner(Context context, CodeScannerView view) {
        setFormats(ALL_FORMATS);
    }

    public void setCamera(int cameraId) {
        this.cameraId = cameraId;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        reader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, formats));
    }

    /** SAFE is the only mode here. */
    public void setAutoFocusMode(AutoFocusMode mode) {
    }

    /** SINGLE is the only mode here. */
    public void setScanMode(ScanMode mode) {
    }

    public void setAutoFocusEnabled(boolean enabled) {
        autoFocusEnabled = enabled;
    }

    public void setFlashEnabled(boolean enabled) {
        flashEnabled = enabled;
    }

    public void setDecodeCallback(DecodeCallback callback) {
        decodeCallback = callback;
    }

    public void setErrorCallback(ErrorCallback callback) {
        errorCallback = callback;
    }

    public void startPreview() {
        if (camera != null)
            return;
        try {
            camera = cameraId == CAMERA_BACK ? Camera.open() : Camera.open(cameraId);
            if (camera == null)
                throw new RuntimeException("No back camera");
            Camera.Parameters parameters = camera.getParameters();
            if (autoFocusEnabled && supports(parameters.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_AUTO))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            if (supports(parameters.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_TORCH))
                parameters.setFlashMode(flashEnabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            final Camera.Size size = parameters.getPreviewSize();
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] frame, Camera previewCamera) {
                    // Decoding runs on the thread that delivers preview frames, where the library
                    // hands frames to its own decoder thread.
                    decode(frame, size.width, size.height, previewCamera);
                }
            });
            camera.startPreview();
        } catch (RuntimeException e) {
            releaseResources();
            if (errorCallback != null)
                errorCallback.onError(e);
        }
    }

    public void releaseResources() {
        if (camera == null)
            return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private static boolean supports(List<String> modes, String mode) {
        return modes != null && modes.contains(mode);
    }

    /** The Y plane at the start of an NV21 frame is the luminance zxing reads. */
    private void decode(byte[] frame, int width, int height, Camera previewCamera) {
        final Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false))));
        } catch (ReaderException e) {
            return;
        } finally {
            reader.reset();
        }
        // Only frame delivery stops and the preview keeps running, where the library in SINGLE
        // mode stops the preview after a result.
        previewCamera.setPreviewCallback(null);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (decodeCallback != null)
                    decodeCallback.onDecoded(result);
            }
        });
    }
}
