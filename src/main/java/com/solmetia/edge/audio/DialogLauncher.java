/*
 * Starts the app's dialog activities by explicit intent, passing the data each one needs as
 * extras.
 */
package com.solmetia.edge.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.solmetia.edge.b.AppEntry;
import com.solmetia.edge.b.CardItem;
import com.solmetia.edge.ui.ActivityDialogAppList;
import com.solmetia.edge.ui.ActivityDialogRemove;
import com.solmetia.edge.ui.ActivityDialogWhiteList;

/*
 * 각종 다이얼로그를 보여주는 메소드 제공  
 */
public class DialogLauncher
{
	public static void openWhiteListDialog(final Context context) 
	{
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(context, ActivityDialogWhiteList.class));
		// NEW_TASK lets a non-activity context start the activity, and CLEAR_TOP reuses an
		// instance already in the task instead of stacking another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);  
	}
	
	public static void openRemoveAppDialog(final Context context, AppEntry entry)
	{
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(context, ActivityDialogRemove.class));
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		// caller_type tells ActivityDialogRemove which case it is handling: remove_app carries the
		// package, activity and label, while remove_vip carries the card's title and subtitle as
		// the name and number.
		intent.putExtra("caller_type", "remove_app"); 
		intent.putExtra("pkgName", entry.packageName);
		intent.putExtra("activityName", entry.activityName);
		intent.putExtra("appName", entry.label);
		context.startActivity(intent); 
	}
	
	public static void openRemoveVipDialog(final Context context, CardItem card)
	{
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(context, ActivityDialogRemove.class));
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("caller_type", "remove_vip"); 
		intent.putExtra("vipName", card.title);
		intent.putExtra("vipNumber", card.subtitle);
		context.startActivity(intent);  
	}
	
	public static void openAppListDialog(final Context context) 
	{ 
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(context, ActivityDialogAppList.class));
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent); 
	}
}
