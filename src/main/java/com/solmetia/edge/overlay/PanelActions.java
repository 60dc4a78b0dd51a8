package com.solmetia.edge.overlay;

/**
 * Callbacks from FloatingPanel's buttons and from its swipe or outside-touch gestures.
 */
public interface PanelActions
{
    void onScreenOff();
    void onFlashLight();
    void onVolumeOff();
    void onClean();
    void onBoost();
    void onSettings();
    void onSwipeHide();
    void onSwipeShow();
}
