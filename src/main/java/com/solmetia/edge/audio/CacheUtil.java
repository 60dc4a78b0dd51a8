/*
 * Measures storage and frees cache space. StorageManager's getVolumeList, reached through
 * reflection, supplies the volumes, which are split into mounted internal and mounted removable
 * paths; StatFs turns each path into byte counts that the getters sum. startCacheClean runs on an
 * AsyncTask. Before Android M it asks PackageManager to free storage and measures internal free
 * space around that request. On every version it then deletes other apps' external cache folders
 * and a fixed folder on each internal volume, adds up the sizes it measured, and passes the total
 * to the static callback on the main thread.
 */
package com.solmetia.edge.audio;

import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class CacheUtil 
{

	/**
	 * Shared by every run; onPostExecute reads it, so overlapping runs all report to the listener
	 * stored last.
	 */
	static CacheSizeCallback callback = null;
	 
	/**
	 * Sums free bytes over all mounted internal volumes, or uses the data directory alone when the
	 * list comes back empty, for example when reflection fails.
	 */
	public static long getAvailableStorage(Context context)
	{
		List<String> volumes = getInternalVolumePaths(context);

		long available = 0;
		if( null != volumes && 
				0 < volumes.size())
		{
			for( String path : volumes) 
			{  
				getPathTotalBytes(path); 
				available += getPathAvailableBytes(path);
			} 
		} else 
		{
			String pathData = Environment.getDataDirectory().getPath();
			getPathTotalBytes(pathData); 
			available = getPathAvailableBytes(pathData);
		} 
		Log.i("CleanUtil", "available storage = " + available);
		return available;
	}
	
	/**
	 * Walks the tree recursively, adding file lengths. A folder whose listFiles returns null, such
	 * as a non-directory or an unreadable folder, counts as 0.
	 */
	public static long getDirectorySize(File folder)
	{ 
		long size = 0;
		
		File [] files = folder.listFiles();
		if( null != files && 
				0 < files.length)
		{
			for( File file : files) 
			{
				if( file.isFile())
				{
					size += file.length();
				} else if( file.isDirectory())
				{
					size += getDirectorySize(file);
				}  
			}
		}
		return size;
	} 
	 

	private static long getPathTotalBytes(String path) 
	{
		StatFs stat = new StatFs(path);
		@SuppressWarnings("deprecation")
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount(); 
		// Both factors are long, so the product is computed in long arithmetic and does not
		// overflow for large volumes.
		return totalBlocks * blockSize;
	}
	
	/**
	 * Start to free the storage 
	 */
	public static void startCacheClean( final Context context, CacheSizeCallback listener)
	{
		callback = listener;
		new AsyncTask<Object, String, Long>()
		{
			@Override
			protected Long doInBackground(Object[] params) 
			{ 
				// Only before Android M is the PackageManager request made; from M on, freed
				// counts only the folders deleted below.
				long freed = 0;
				if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
				{
					// requestFreeStorage waits for its observer before returning, so the second
					// reading is taken after the request has completed.
					long usableBytes = getAvailableStorage(context);
					Log.e("CleanUtil", "beforeBytes = " + usableBytes);
					requestFreeStorage(context);
					long availableBytes = getAvailableStorage(context); 
					Log.e("CleanUtil", "afterBytes = " + availableBytes);
					freed += (availableBytes - usableBytes);
				}  
				freed += clearExternalAppCaches(context);
				freed += clearAdCaches(context);
				return freed;
			}
			
			@Override
			protected void onPostExecute(Long result) 
			{
				super.onPostExecute(result);
				callback.onCacheFreed(result);
			} 
		}.execute(); 
	}

	/**
	 * Sums total bytes over mounted internal volumes, falling back to the data directory when the
	 * list is empty.
	 */
	public static long getTotalStorage(Context context)
	{
		List<String> volumes = getInternalVolumePaths(context);

		long total = 0;
		long available = 0;
		if( null != volumes && 
				0 < volumes.size())
		{
			for( String path : volumes) 
			{ 
				total += getPathTotalBytes(path);
				available += getPathAvailableBytes(path);
			} 
		} else 
		{
			String pathData = Environment.getDataDirectory().getPath();
			total = getPathTotalBytes(pathData); 
			getPathAvailableBytes(pathData);
		} 
		Log.i("CleanUtil", "total storage = " + total);
		return total; 
	}
	
	/**
	 * Deletes files at every depth but leaves the directories in place. An exception ends the loop
	 * of the folder where it occurs and is only printed.
	 */
	private static void deleteRecursively( final File folder)
	{  
		try
		{
			File [] files = folder.listFiles();
			if( null != files && 
					0 < files.length)
			{
				for( File file : files) 
				{
					if( file.isFile())
					{
						file.delete();
					} else if( file.isDirectory())
					{
						deleteRecursively(file);
					}
				}
			}
		} catch ( Exception ex)
		{
			ex.printStackTrace();
		}
	} 
	
	/**
	 * Sums free bytes over mounted removable volumes; with none found it returns 0, since there is
	 * no fallback path.
	 */
	public static long getAvailableRemovableStorage( final Context context)
	{
		List<String> volumes = getRemovableVolumePaths(context);

		long available = 0;
		if( null != volumes && 
				0 < volumes.size())
		{
			for( String path : volumes) 
			{  
				getPathTotalBytes(path); 
				available += getPathAvailableBytes(path);
			} 
		}  
		Log.i("CleanUtil", "available storage = " + available);
		return available;
	}
	
	/**
	 * Sums total bytes over mounted removable volumes, or returns 0 when there are none.
	 */
	public static long getTotalRemovableStorage( final Context context)
	{
		List<String> volumes = getRemovableVolumePaths(context); 
		long total = 0;
		long available = 0;
		if( null != volumes && 
				0 < volumes.size())
		{
			for( String path : volumes) 
			{ 
				total += getPathTotalBytes(path);
				available += getPathAvailableBytes(path);
			} 
		} 
		Log.i("CleanUtil", "total storage = " + total);
		return total; 
	}
	
	/**
	 * 마운트된 내장(비이동식) 저장소 경로 목록을 반환한다.
	 */
	public static List<String> getInternalVolumePaths( final Context context) 
	{
		// Any reflection failure is printed and the paths gathered before it are returned, so the
		// list may be partial or empty but is never null.
		ArrayList<String> paths = new ArrayList<String>();
		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		try 
		{
			Method getVolumeList = StorageManager.class.getMethod("getVolumeList");
			getVolumeList.setAccessible(true);
			Object[] o_paths = (Object[]) getVolumeList.invoke(sm);
			if( null != o_paths)
			{
				for (int i = 0; i < o_paths.length; i++) 
				{
					Object o_path = o_paths[i];
					String path = (String) o_path.getClass().getMethod("getPath").invoke(o_path);
					Log.d("CleanUtil", "path = " + path);
					String objState = (String) StorageManager.class.getMethod("getVolumeState", String.class).invoke(sm, path);
					Log.d("CleanUtil", "state = " + objState); 
					boolean bRemoveable = (Boolean)o_path.getClass().getMethod("isRemovable").invoke(o_path);
					Log.d("CleanUtil", "bRemoveable = " + bRemoveable); 
					
					// A volume is kept only when its state is MEDIA_MOUNTED and isRemovable is
					// false, so unmounted internal storage is left out.
					if (Environment.MEDIA_MOUNTED.equals(objState) && 
							false == bRemoveable )
					{ 
						paths.add(path); 
					}
				}
			}
		} catch (NoSuchMethodException e) 
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e) 
		{
			e.printStackTrace();
		} catch (IllegalAccessException e) 
		{ 
			e.printStackTrace();
		} catch (InvocationTargetException e) 
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		paths.trimToSize();
		return paths;
	}
	
	public static List<String> getRemovableVolumePaths(final Context context) 
	{
		ArrayList<String> paths = new ArrayList<String>();
		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		try 
		{
			Method getVolumeList = StorageManager.class.getMethod("getVolumeList");
			getVolumeList.setAccessible(true);
			Object[] o_paths = (Object[]) getVolumeList.invoke(sm);
			if( null != o_paths)
			{
				for (int i = 0; i < o_paths.length; i++) 
				{
					Object o_path = o_paths[i];
					String path = (String) o_path.getClass().getMethod("getPath").invoke(o_path);
					Log.d("CleanUtil", "path = " + path);
					String objState = (String) StorageManager.class.getMethod("getVolumeState", String.class).invoke(sm, path);
					Log.d("CleanUtil", "state = " + objState); 
					boolean bRemoveable = (Boolean)o_path.getClass().getMethod("isRemovable").invoke(o_path);
					Log.d("CleanUtil", "bRemoveable = " + bRemoveable); 
					
					// The reverse of the internal filter: the volume must be mounted and
					// removable.
					if (Environment.MEDIA_MOUNTED.equals(objState) && 
							true == bRemoveable )
					{ 
						paths.add(path);  
					}
				}
			}
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e) 
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e) 
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		paths.trimToSize();
		return paths;
	}
	

	/**
	 * 주어진 경로가 속한 파일 시스템의 사용 가능한 바이트 수
	 */
	private static long getPathAvailableBytes(String path) 
	{
		StatFs stat = new StatFs(path);
		@SuppressWarnings("deprecation")
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();

		return availableBlocks * blockSize;
	}

	/**
	 * Looked up once and cached across calls; it stays null if the lookup fails.
	 */
	private static Method freeStorageMethod = null;
	
	@SuppressWarnings("unchecked")
	static void requestFreeStorage( final Context context)
	{
		// asks the PackageManager via reflection to free caches up to the size of the data partition
		if( null == freeStorageMethod)
		{
			try 
			{
				Class classPkgManager = context.getPackageManager().getClass();
				freeStorageMethod = classPkgManager.getMethod("freeStorageAndNotify",
						long.class,
						IPackageDataObserver.class);
			} catch (NoSuchMethodException e) 
			{
				Log.e("CleanUtil", "can't find freeStorageAndNotify method!"); 
				e.printStackTrace();
			}
		}  
		try 
		{
			final CountDownLatch latch = new CountDownLatch(1);
			// The requested size equals the whole data partition. The int block count is cast to
			// long before multiplying: for example, 8,000,000 blocks of 4096 bytes give
			// 32,768,000,000, which is beyond int range.
			StatFs datafs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
			Object obj = new Object();
			// obj stays locked while invoke runs, so an observer on another thread cannot notify
			// until wait releases the lock, and its notification cannot be lost.
			synchronized (obj)
			{ 
				freeStorageMethod.invoke(
						context.getPackageManager(), 
						(long)datafs.getBlockCount() * datafs.getBlockSize(),
						new IPackageDataObserver.Stub()
						{
							@Override
							public void onRemoveCompleted(String packageName, boolean succeeded)
							{
								Log.i("CleanUtil", "onRemoveCompleted " + packageName + " = " + succeeded);
								latch.countDown();
								synchronized (obj) 
								{
									obj.notify();
								} 
							}  
						}); 
				obj.wait(); // wait until the observer reports completion
			}
			// The observer counts the latch down before it notifies, so this returns at once after
			// the wait. If invoke throws, control jumps to the catch blocks and both waits are
			// skipped.
			latch.await();
		} catch (InvocationTargetException e) 
		{
			e.printStackTrace();
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		} catch (IllegalAccessException e) 
		{
			e.printStackTrace();
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Derives each installed package's external cache path by replacing this app's package name in
	 * its own external cache path, so .../data/own.app/cache becomes .../data/other.app/cache. It
	 * then counts and deletes each non-empty folder found, this app's own included. Returns 0 when
	 * there is no external cache dir.
	 */
	static long clearExternalAppCaches( final Context context)
	{
		long freed = 0;
		
		File cacheDir = context.getExternalCacheDir(); 
		if( null != cacheDir)
		{
			String extCachePath = cacheDir.toString();
			
			List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0x00);
			for (PackageInfo packageInfo : packages) 
			{
				String appCacheFolder = extCachePath.replace(context.getApplicationContext().getPackageName(), packageInfo.packageName);

				File appCacheDir = new File( appCacheFolder);
				if( null != appCacheDir &&
						appCacheDir.exists())
				{ 
					// The amount added to freed is this size, measured before deletion.
					long size = getDirectorySize(appCacheDir); 
					if( 0 < size)
					{ 
						Log.i("CleanUtil", "delete cache folder : " + appCacheDir.toString() + " , size = " + size);
						freed += size;
						deleteRecursively(appCacheDir);
					}
				} 
			}  
		}
		return freed;
	} 

	/**
	 * Checks the same relative folder on every mounted internal volume, and counts and deletes it
	 * when it is non-empty; with no internal volumes found it returns 0.
	 */
	static long clearAdCaches( final Context context)
	{
		long freed = 0;
		List<String> storageList = getInternalVolumePaths(context);
		for( String path : storageList) 
		{ 
			String adCacheFolder = path + "/.data/CacheManager";
			
			File adCacheDir = new File( adCacheFolder);
			if( null != adCacheDir &&
					adCacheDir.exists())
			{ 
				long size = getDirectorySize(adCacheDir); 
				if( 0 < size)
				{ 
					Log.i("CleanUtil", "delete ad folder : " + adCacheDir.toString() + " , size = " + size);
					freed += size;
					deleteRecursively(adCacheDir);
				}
			} 
		} 
		return freed;
	} 
}
