/*
 * Reads the battery temperature from the sticky battery broadcast and locks the screen through the
 * device policy service, sending the user to DeviceMgrActivity when this app is not an active
 * device admin.
 */
package com.solmetia.edge.audio;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.solmetia.edge.receiver.MyDeviceAdminReceiver;
import com.solmetia.edge.ui.DeviceMgrActivity;

public class DeviceUtil
{
	public static int getBatteryTemperature(Context context) 
	{  
		// Registering a null receiver only returns the last sticky ACTION_BATTERY_CHANGED intent.
		// The extra is in tenths of a degree Celsius, and -1 means it was absent.
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1); 
		return temperature;
	}  

	public static void lockScreen(Context context)
	{
		DevicePolicyManager policyManager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (policyManager.isAdminActive(new ComponentName(context, MyDeviceAdminReceiver.class)))
		{
			policyManager.lockNow();
		} else 
		{
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			intent.setComponent(new ComponentName(context, DeviceMgrActivity.class));   
			context.startActivity(intent); 
		} 
	}
}
