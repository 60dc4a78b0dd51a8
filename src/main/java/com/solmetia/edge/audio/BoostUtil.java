/*
 * Kills background processes to free memory and reports the gain, while keeping a cached list of
 * package names that kills skip. startBoost runs on an AsyncTask: it reads available memory, walks
 * the list from getRunningProcesses, kills each eligible package that isWhiteListed does not
 * match, reads memory again and hands the gain to the static listener on the main thread. The skip
 * list is a static list that is loaded lazily from EdgePrefs and rewritten by saveWhiteList; its
 * methods are synchronized on the class. The remaining methods read memory figures from
 * ActivityManager.
 */
package com.solmetia.edge.audio;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.solmetia.edge.R;
import com.solmetia.edge.b.WhitelistItem;
import com.solmetia.edge.process.ProcessImportance;
import com.solmetia.edge.util.EdgePrefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BoostUtil 
{
	/**
	 * Shared by every run: onPostExecute reads this field, so each run reports to whichever
	 * listener the latest startBoost call stored.
	 */
	static BoostCallback listener = null;
	
	/**
	 * Stays null until the first load or save; after that it serves every lookup and is never
	 * reloaded from preferences.
	 */
	private static ArrayList<String> whiteList = null;
	
	/**
	 * Start to boost the system 
	 */
	public static void startBoost( final Context context, BoostCallback listener)
	{
		BoostUtil.listener = listener;
		
		new AsyncTask<Object, String, Long>()
		{

			@Override
			protected Long doInBackground(Object[] params) 
			{

				MemoryInfo memInfo = new MemoryInfo();
				ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
				am.getMemoryInfo(memInfo); 
				long beforeBytes = memInfo.availMem;
				Log.e("BoostUtil", "beforeBytes = " + beforeBytes);
				
				List<ActivityManager.RunningAppProcessInfo> processes = getRunningProcesses(context);
				
				// A process is killed only if it passes every test: uid of at least 2000,
				// importance above 2, a non-null first package name, and not whitelisted. Only
				// pkgList[0] is checked and killed; other packages in the same process are
				// ignored.
				for( ActivityManager.RunningAppProcessInfo info : processes)
	        	{
					// skip system uids
					if( 2000 <= info.uid) 
					{
						int importance = ProcessImportance.getImportance(info.pid);
	        			if ( 2 < importance)
	        			{ 
	        				if( info.pkgList != null &&
	        						0 < info.pkgList.length)
	    					{ 
	        					if( info.pkgList[0] != null) 
	        					{
	        						if( false == isWhiteListed(context, info.pkgList[0]))
	        						{ 
	        							am.killBackgroundProcesses(info.pkgList[0]); 
	        							Log.e("BoostUtil", "Boost Kill = " + info.pkgList[0]);
	        						} else
	        						{
	        							Log.e("BoostUtil", "Boost Ignore = " + info.pkgList[0]);
	        						}
	        					}
	    					} 
		        		} 
	        		}
	        	}
				am.getMemoryInfo(memInfo); 
				long afterBytes = memInfo.availMem; 
				Log.e("BoostUtil", "afterBytes = " + afterBytes);
				// Clamps the result so the callback never sees a negative gain. For example,
				// 1,000,000,000 bytes available before and 1,200,000,000 after returns
				// 200,000,000, while any drop returns 0.
				if( afterBytes > beforeBytes)
				{
					return afterBytes - beforeBytes;
				} else
				{
					return 0L;
				}  
			}

			@Override
			protected void onPostExecute(Long result) 
			{
				super.onPostExecute(result);
				BoostUtil.listener.onMemoryFreed(result);
			} 
		}.execute(); 
	} 

	/**
	 * Fills the list only when nothing is cached yet. A null or empty preference set leaves an
	 * empty list, which still counts as loaded.
	 */
	public static synchronized void loadWhiteList(final Context context) 
	{
		if( null == whiteList) 
		{
			whiteList = new ArrayList<String>();
			HashSet<String> hset = EdgePrefs.getIgnorePkgs(context);
			if( null != hset &&
					0 < hset.size())
			{
				for( String str : hset) 
				{
					whiteList.add(str); 
				} 
			}
		} 
	} 
	
	/**
	 * Rebuilds the list from the items marked whitelisted and drops the rest, then persists it as
	 * a set, so duplicate names collapse in storage but can remain in memory.
	 */
	public static synchronized void saveWhiteList(final Context context, final ArrayList<WhitelistItem> list)
	{
		if( null == whiteList)
		{
			whiteList = new ArrayList<String>();
		} 
		if( null != whiteList)
		{
			whiteList.clear();
			for( WhitelistItem item : list)
			{
				if( true == item.whitelisted)
				{
					whiteList.add(item.packageName);
				} 
			}  
			HashSet<String> hset = new HashSet<String>(); 
			for( String str : whiteList) 
			{
				hset.add(str); 
			} 
			EdgePrefs.saveIgnorePkgs(context, hset);
		} 
	} 
 
	/**
	 * Loads the list on first use, so callers need not call loadWhiteList first. The lookup is an
	 * exact, case-sensitive string match.
	 */
	public static synchronized boolean isWhiteListed(Context context, String packageName) 
	{ 
		if( null == whiteList) 
		{ 
			loadWhiteList(context); 
		}
		
		if( null != whiteList)
		{
			return 	whiteList.contains(packageName);
		} else
		{
			return false;
		}  
	} 
	
	/**
	 * Returns true for a null or empty list, or when every package of every process equals this
	 * app's package name. The first foreign package ends both loops.
	 */
	private static boolean hasOnlySelfProcesses(Context context, List<ActivityManager.RunningAppProcessInfo> processes) 
	{
		if( null != processes && 
				!processes.isEmpty())
		{
			boolean foundNonSelfProcess = false;
			for (ActivityManager.RunningAppProcessInfo process : processes) 
			{
				for (String pkg : process.pkgList) 
				{
					if (!pkg.contentEquals(context.getApplicationContext().getPackageName())) 
					{
						foundNonSelfProcess = true;
						break;
					}
				}
	
				if (foundNonSelfProcess) 
				{
					break;
				}
			}
	
			if (!foundNonSelfProcess) 
			{
				return true;
			}
		} else 
		{
			return true;
		} 
		return false;
	} 
	
	/**
	 * Before Android M the ActivityManager list is used, unless it shows nothing but this app, in
	 * which case ProcessImportance supplies the list. From M on, ProcessImportance is always used.
	 */
	public static List<ActivityManager.RunningAppProcessInfo> getRunningProcesses(Context context) 
	{
		if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
		{
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
			if (hasOnlySelfProcesses(context, processes)) 
			{
				processes = ProcessImportance.getRunningProcesses(context);
			}
			return processes;
		} else {
			return ProcessImportance.getRunningProcesses(context);
		}
	}

	/**
	 * Does not load the list itself, so it returns the empty message until a load, lookup or save
	 * has filled it. Packages that are no longer installed are skipped, and the labels are joined
	 * with "、".
	 */
	public static synchronized String getWhiteListSummary(Context context)
	{
		if( null != whiteList &&
				0 < whiteList.size())
		{
			PackageManager pm = context.getPackageManager();

			String whiteListName = "";
			for( int i = 0; i < whiteList.size(); ++i) 
			{
				try
				{
					String label = pm.getApplicationInfo(whiteList.get(i), 0).loadLabel(pm).toString();
					if( !whiteListName.isEmpty()) 
					{
						whiteListName += "、";
					}
					whiteListName += label;
				} catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				} 
			}
			return context.getString(R.string.main_ignore_detail) + whiteListName;
		} else 
		{
			return context.getString(R.string.main_ignore_message);
		}
	}
	
	public static long getAvailableMemory( final Context context)
	{ 
		MemoryInfo memInfo = new MemoryInfo();
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		am.getMemoryInfo(memInfo); 
		return memInfo.availMem;
	} 
	
	public static long getTotalMemory( final Context context)
	{ 
		MemoryInfo memInfo = new MemoryInfo();
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		am.getMemoryInfo(memInfo); 
		return memInfo.totalMem;
	} 
	
	public static int getMemoryUsagePercent( final Context context)
	{ 
		MemoryInfo memInfo = new MemoryInfo();
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		am.getMemoryInfo(memInfo);
		
		long total = memInfo.totalMem;
		long available = memInfo.availMem; 
		// Multiplies by 100 before dividing so integer division keeps the percent, in long
		// arithmetic. For example, total 4,000,000,000 and available 1,000,000,000 give
		// 3,000,000,000 * 100 / 4,000,000,000 = 75.
		return (int)((total - available) * 100 / total);
	} 
}
