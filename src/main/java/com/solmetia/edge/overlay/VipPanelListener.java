package com.solmetia.edge.overlay;

/**
 * Receives VipPanel's swipe and add-button events; swipes may repeat within one gesture.
 */
public interface VipPanelListener {

	public void onSwipeRight();

	public void onSwipeLeft();

	public void onAddClick();
}
