/*
 * Drives one memory boost run with a rocket animation overlay, a native ad and a result toast.
 * startClean shows the animation, reloads the ad and starts BoostUtil.startBoost. The freed size
 * and the ad outcome (loaded or failed) may arrive in either order, and whichever arrives second
 * starts the rocket with this object as its listener. When the rocket finishes, onBoostFinished
 * shows the size in the toast and notifies the caller; dismissing the toast releases the ad and
 * allows the next run.
 */
package com.solmetia.edge.audio;

import android.content.Context;

import com.solmetia.edge.R;
import com.solmetia.edge.a.NativeAdController;
import com.solmetia.edge.a.NativeAdListener;
import com.solmetia.edge.overlay.BoostAnimationView;
import com.solmetia.edge.overlay.BoostListener;
import com.solmetia.edge.overlay.ToastListener;
import com.solmetia.edge.overlay.ToastOverlay;
import com.solmetia.edge.util.AppUtils;

public class MemoryCleaner implements
									NativeAdListener,
									BoostCallback,
									ToastListener,
									BoostListener
{
	private Context context = null;
	private MemoryCleanCallback callback = null;
	private BoostAnimationView animation = null;
	private ToastOverlay toast = null;
	private NativeAdController adLoader = null;
	/**
	 * Blocks overlapping runs; it is set by startClean and cleared only by onDismissed or release.
	 */
	private boolean running = false;
	
	private boolean adDone = false;
	private boolean sizeReceived = false;
	private long freedSize = 0;
	
	public MemoryCleaner(final Context context)
	{
		this.context = context;
		animation = new BoostAnimationView(context);
		toast = new ToastOverlay(context); 
		adLoader = new NativeAdController(context, toast.getAdContainer(), "YOUR_AD_PLACEMENT_ID_MEMORY", null, this);
	}  

	@Override
	public void onMemoryFreed(long freedBytes) 
	{
		freedSize = freedBytes;
		sizeReceived = true;
		// animation is null once release has run, and then the late size is dropped.
		if( adDone && sizeReceived && null != animation)
		{
			animation.startRocket(this); 
		}
	} 
	
	public void startClean(MemoryCleanCallback listener)
	{
		if( false == running) 
		{  
			running = true;
			callback = listener;
			
			// Reset on each run, so flags left over from an earlier run cannot launch the rocket
			// before this run's ad and size arrive.
			adDone = false;
    		sizeReceived = false;
    		freedSize = 0;
			animation.showWindow();
			adLoader.reload(true); 
			
			BoostUtil.startBoost(context, this);   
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
			animation.startRocket(this); 
		} 
	}

	@Override
	public void onAdLoaded() 
	{
		adDone = true;
		
		if( adDone && sizeReceived)
		{
			animation.startRocket(this); 
		} 
	}
	
	/**
	 * Leaves animation and toast null, so call this only when the instance is finished with.
	 */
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
	public void onBoostFinished() 
	{ 
		toast.showMessage(
				context.getString(R.string.free_memory_size, AppUtils.formatFileSize(context, freedSize)),
				this);

		if( null != callback)
		{
			callback.onMemoryCleanFinished();
		} 
	} 

	@Override
	public void onDismissed()
	{
		adLoader.release();
		running = false;
	} 
}
