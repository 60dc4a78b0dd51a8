package com.solmetia.edge.audio;

import android.content.Context;

import com.solmetia.edge.R;
import com.solmetia.edge.a.NativeAdController;
import com.solmetia.edge.a.NativeAdListener;
import com.solmetia.edge.overlay.CleanAnimationView;
import com.solmetia.edge.overlay.CleanListener;
import com.solmetia.edge.overlay.ToastListener;
import com.solmetia.edge.overlay.ToastOverlay;
import com.solmetia.edge.util.AppUtils;

/*
 * 캐시 정리 
 */
public class CacheCleaner implements
									NativeAdListener,
									CacheSizeCallback,
									ToastListener,
									CleanListener
{
	private Context context = null;
	private CacheCleanCallback callback = null;
	private CleanAnimationView cleaner = null;
	private ToastOverlay dialog = null;
	private NativeAdController adLoader = null;
	private boolean running = false;
	
	private boolean cacheDone = false;
	private boolean sizeReceived = false;
	private long freedSize = 0;
	
	public CacheCleaner(final Context context)
	{
		this.context = context;
		cleaner = new CleanAnimationView(context);
		dialog = new ToastOverlay(context); 
		adLoader = new NativeAdController(context, dialog.getAdContainer(), "YOUR_AD_PLACEMENT_ID_CACHE", null, this);
	}  

	@Override
	public void onCacheFreed(long freedBytes) 
	{
		freedSize = freedBytes;
		sizeReceived = true;
		// cleaner is null once release has run, and then the late size is dropped.
		if( cacheDone && sizeReceived && null != cleaner)
		{
			cleaner.setFinishListener(this);
		}
	} 
	
	public void startClean(CacheCleanCallback listener)
	{
		if( false == running) 
		{  
			running = true;
			callback = listener;
			
			cacheDone = false;
    		sizeReceived = false;
    		freedSize = 0;
			cleaner.showWindow();
			adLoader.reload(true); 
			
			CacheUtil.startCacheClean(context, this);   
		}
	} 
 
	@Override
	public void onAdClicked() 
	{
		 
	}

	@Override
	public void onAdFailed() 
	{
		cacheDone = true;
		if( cacheDone && sizeReceived)
		{
			cleaner.setFinishListener(this);
		} 
	}

	@Override
	public void onAdLoaded() 
	{
		cacheDone = true;
		
		if( cacheDone && sizeReceived)
		{
			cleaner.setFinishListener(this);
		} 
	}
	
	public void release()
	{
		if( cleaner != null)
		{
			cleaner.hideWindow();
			cleaner = null;
		}
		if( dialog != null)
		{
			dialog.dismissToast();
			dialog = null; 
		} 
		adLoader.release();
		running = false; 
	}

	@Override
	public void onCleanFinished() 
	{
		dialog.showMessage(
				context.getString(R.string.free_cache_size, AppUtils.formatFileSize(context, freedSize)),
				this);
		
		if( null != callback)
		{
			callback.onCacheCleanFinished();
		} 
	} 

	@Override
	public void onDismissed()
	{
		adLoader.release();
		running = false;
	}
}
