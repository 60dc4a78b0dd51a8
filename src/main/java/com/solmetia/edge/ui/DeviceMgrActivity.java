/*
 * Opens the system screen that asks the user to make MyDeviceAdminReceiver a device administrator,
 * with an explanation string from resources. When the result comes back the activity logs whether
 * it was granted and finishes. AppUtils.enabled is false while the activity is open and true again
 * in onDestroy.
 */
package com.solmetia.edge.ui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.solmetia.edge.R;
import com.solmetia.edge.receiver.MyDeviceAdminReceiver;
import com.solmetia.edge.util.AppUtils;

public class DeviceMgrActivity
        extends Activity {

    private static final String TAG = DeviceMgrActivity.class.getSimpleName();

    private void requestDeviceAdmin() {
        ComponentName deviceAdmin = new ComponentName(this, MyDeviceAdminReceiver.class);
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                getResources().getString(R.string.device_management_enable_explanation));
        // Request code 1 is the one onActivityResult checks.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (1 == requestCode) {
            // The outcome is only logged; the activity closes whether or not the grant succeeded.
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "add device admin okay!!");
            } else {
                Log.d(TAG, "add device admin not okay");
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate!");
        requestDeviceAdmin();

        // Cleared after the request is sent; onDestroy sets it back to true.
        AppUtils.enabled = false;
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy !!!");
        super.onDestroy();
        AppUtils.enabled = true;
    }

}
