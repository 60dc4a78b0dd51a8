/*
 * Callback that ToastOverlay invokes after it removes its toast window.
 */
package com.solmetia.edge.overlay;

public interface ToastListener {
	void onDismissed();
}
