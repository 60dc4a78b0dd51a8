/*
 * Called when a cache clean run finishes, right after its result message is shown.
 */
package com.solmetia.edge.audio;

public interface CacheCleanCallback
{
	
	public void onCacheCleanFinished();
		
}
