/*
 * Called when a memory boost run finishes, right after its result message is shown.
 */
package com.solmetia.edge.audio;

public interface MemoryCleanCallback
{
	
	public void onMemoryCleanFinished();
		
}
