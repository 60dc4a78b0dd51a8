/*
 * Callbacks an AppPanel uses for its add button and slide gestures.
 */
package com.solmetia.edge.overlay;

public interface AppPanelListener
{
    void openAppPicker();
    void hide();
    void show();
}
