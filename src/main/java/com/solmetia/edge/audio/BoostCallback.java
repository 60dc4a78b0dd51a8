/*
 * Receives the number of bytes of memory that a boost run freed.
 */
package com.solmetia.edge.audio;

public interface BoostCallback
{
	public void onMemoryFreed(long freedBytes);
}
