/*
 * Callback that BoostAnimationView invokes once its rocket flight ends.
 */
package com.solmetia.edge.overlay;

public interface BoostListener {
	void onBoostFinished();
}
