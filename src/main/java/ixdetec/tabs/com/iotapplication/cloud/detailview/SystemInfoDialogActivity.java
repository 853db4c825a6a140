/*
 * Shows one screen of device facts formatted into a single string resource. The values come from
 * DeviceInfoUtils and Build at the moment onCreate runs, so they are not refreshed while the
 * dialog stays open.
 */
package ixdetec.tabs.com.iotapplication.cloud.detailview;

import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ixdetec.tabs.com.iotapplication.R;
import ixdetec.tabs.com.iotapplication.cloud.utils.DeviceInfoUtils;

/**
 * Opened from the drawer with no extras. Shows the device's Android version, serial, storage,
 * root state, maker and model, and the date and time it was opened.
 */
public class SystemInfoDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.system_info_title);
        setContentView(R.layout.activity_system_info_dialog);
        TextView info = findViewById(R.id.system_info_text);
        // The arguments fill the placeholders of system_info_format in this order, so the resource
        // and this list must change together. The rooted line is one of two string resources.
        info.setText(getString(R.string.system_info_format,
                DeviceInfoUtils.getAndroidVersionInfo(),
                Build.MANUFACTURER + " " + Build.MODEL,
                DeviceInfoUtils.getSerialNumber(),
                DeviceInfoUtils.getRootStorageInfo(),
                DeviceInfoUtils.getExternalStorageInfo(),
                getString(DeviceInfoUtils.isDeviceRooted() ? R.string.system_info_rooted : R.string.system_info_not_rooted),
                DeviceInfoUtils.getCurrentDateTime()));
    }
}
