/*
 * Starts ControlService when this receiver gets a broadcast, but only if the enableEdgeKey
 * preference is true. The intent's action is not checked, so any broadcast routed here has the
 * same effect.
 */
package com.solmetia.edge.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solmetia.edge.service.ControlService;
import com.solmetia.edge.util.AppUtils;
import com.solmetia.edge.util.EdgePrefs;

public class BootCompletedReceiver extends BroadcastReceiver {

	private static final String TAG = BootCompletedReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive");
		if (EdgePrefs.getBoolean(context, EdgePrefs.enableEdgeKey)) {
			AppUtils.startServiceByClass(context, ControlService.class);
		}
	}
}
