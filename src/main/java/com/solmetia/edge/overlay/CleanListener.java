/*
 * Callback that CleanAnimationView invokes when its cleaning animation finishes.
 */
package com.solmetia.edge.overlay;

public interface CleanListener {
	void onCleanFinished();
}
