/*
 * Shows the permissions layout without a title bar; PackageDetailDialogActivity opens it, passing
 * no extras, when the permission list is tapped.
 */
package ixdetec.tabs.com.iotapplication.cloud.detailview;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import ixdetec.tabs.com.iotapplication.R;

public class PermissionDetailsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_package_permissions);
    }
}
