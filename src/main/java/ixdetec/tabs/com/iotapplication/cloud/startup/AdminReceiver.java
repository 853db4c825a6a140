package ixdetec.tabs.com.iotapplication.cloud.startup;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device-admin receiver (policies in res/xml/device_admin.xml). MainActivity removes it
 * before the app uninstalls itself.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
