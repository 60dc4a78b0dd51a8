/*
 * Callbacks a loader calls when loading starts, finishes, or fails.
 */
package com.solmetia.edge.b;

public interface AppLoadListener {
    public void onLoadStarted();
    public void onLoadFinished();
    public void onLoadFailed();
}
