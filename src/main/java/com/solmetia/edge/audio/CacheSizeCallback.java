/*
 * Receives the number of bytes a cache clean run reports as freed.
 */
package com.solmetia.edge.audio;

public interface CacheSizeCallback
{
	public void onCacheFreed(long freedBytes);
}
