/*
 * Scans a barcode or QR code with the back camera and hands its decoded text back to the calling
 * activity. The text goes in the "data" extra with RESULT_OK, and leaving with back returns
 * RESULT_CANCELED with no data. onCreate builds and configures one CodeScanner bound to the
 * layout's scanner view. onResume starts its preview and onPause releases the camera, so that same
 * scanner object serves every pause and resume cycle.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.Result;

import com.budiyev.android.codescanner.AutoFocusMode;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.budiyev.android.codescanner.ErrorCallback;
import com.budiyev.android.codescanner.ScanMode;

import ixdetec.tabs.com.iotapplication.R;

public class QRCodeScannerActivity extends AppCompatActivity {

    CodeScannerView scannerView;
    private CodeScanner codeScanner;

    private Context context ;

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_q_r_code_scanner);

        context = this;

        scannerView = findViewById(R.id.scanner_view);
        codeScanner = new CodeScanner(context, scannerView);
        codeScanner.setCamera(CodeScanner.CAMERA_BACK);
        codeScanner.setFormats(CodeScanner.ALL_FORMATS);
        codeScanner.setAutoFocusMode(AutoFocusMode.SAFE);
        // Because the decode callback finishes the activity, only the first decoded code is
        // returned for each launch.
        codeScanner.setScanMode(ScanMode.SINGLE);
        codeScanner.setAutoFocusEnabled(true);
        codeScanner.setFlashEnabled(false);


        codeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(final Result result) {
                Intent intent = new Intent();
                // Callers read the scanned text back under the "data" key.
                intent.putExtra("data", result.getText());
                setResult(RESULT_OK, intent);
                finish();
            }



        });

        // A camera failure only shows a toast, and the activity stays open until the user presses
        // back.
        codeScanner.setErrorCallback(new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                // A failure while showing the toast is only printed, so the error callback itself
                // does not throw.
                try {
                    Toast.makeText(context, "Camera initialization error:" + e.getMessage(), Toast.LENGTH_LONG).show();

                } catch (Exception toastError) {
                    toastError.printStackTrace();
                }
            }
        });



    }
    @Override
    protected void onPause() {
        // The camera is released each time the activity leaves the foreground, and onResume starts
        // the preview again.
        codeScanner.releaseResources();
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        codeScanner.startPreview();

    }
}
