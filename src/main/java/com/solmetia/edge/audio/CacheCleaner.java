/*
 * Drives one cache clean run with an animation overlay, a native ad and a result toast. startClean
 * shows the animation, reloads the ad and starts CacheUtil.startCacheClean. The freed size and the
 * ad outcome (loaded or failed) may arrive in either order, and whichever arrives second makes
 * this object the animation's finish listener. When the animation finishes, onCleanFinished shows
 * the size in the toast and notifies the caller; dismissing the toast releases the ad and allows
 * the next run. release tears everything down and leaves the instance unusable.
 */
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
	private CleanAnimationView animation = null;
	private ToastOverlay toast = null;
	private NativeAdController adLoader = null;
	/**
	 * Blocks overlapping runs; it is set by startClean and cleared only by onDismissed or release.
	 */
	private boolean running = false;
	
	private boolean adDone = false;
	private boolean sizeReceived = false;
	private long freedSize = 0;
	
	public CacheCleaner(final Context context)
	{
		this.context = context;
		animation = new CleanAnimationView(context);
		toast = new ToastOverlay(context); 
		adLoader = new NativeAdController(context, toast.getAdContainer(), "YOUR_AD_PLACEMENT_ID_CACHE", null, this);
	}  

	@Override
	public void onCacheFreed(long freedBytes) 
	{
		freedSize = freedBytes;
		sizeReceived = true;
		// animation is null once release has run, and then the late size is dropped.
		if( adDone && sizeReceived && null != animation)
		{
			animation.setFinishListener(this);
		}
	} 
	
	public void startClean(CacheCleanCallback listener)
	{
		if( false == running) 
		{  
			running = true;
			callback = listener;
			
			// Reset on each run, so flags left over from an earlier run cannot start the finish
			// step before this run's ad and size arrive.
			adDone = false;
    		sizeReceived = false;
    		freedSize = 0;
			animation.showWindow();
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
		adDone = true;
		if( adDone && sizeReceived)
		{
			animation.setFinishListener(this);
		} 
	}

	@Override
	public void onAdLoaded() 
	{
		adDone = true;
		
		if( adDone && sizeReceived)
		{
			animation.setFinishListener(this);
		} 
	}
	
	public void release()
	{
		if( animation != null)
		{
			animation.hideWindow();
			animation = null;
		}
		if( toast != null)
		{
			toast.dismissToast();
			toast = null; 
		} 
		adLoader.release();
		running = false; 
	}

	@Override
	public void onCleanFinished() 
	{
		toast.showMessage(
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
