/*
 * Callback for screen state changes, where on is true once the screen turned on.
 */
package com.solmetia.edge.receiver;

public interface ScreenStateListener {
	void onScreenStateChanged(boolean on);
}
