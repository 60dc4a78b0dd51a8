/*
 * Device admin receiver that only logs when admin rights are enabled or disabled for the app and
 * takes no other action.
 */
package com.solmetia.edge.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyDeviceAdminReceiver extends DeviceAdminReceiver {

	private static final String TAG = MyDeviceAdminReceiver.class.getSimpleName();

	@Override
	public void onDisabled(Context context, Intent intent) {
		Log.d(TAG, "onDisabled");
	}

	@Override
	public void onEnabled(Context context, Intent intent) {
		Log.d(TAG, "onEnabled");
	}
}
