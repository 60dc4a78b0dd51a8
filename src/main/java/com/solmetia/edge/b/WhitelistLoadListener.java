package com.solmetia.edge.b;

/*
 * Callback for the progress of load whitelist items
 */
public interface WhitelistLoadListener {
    // Started
    public void onLoadStarted();
    // Finished successfully
    public void onLoadFinished();
    // Failed
    public void onLoadFailed();
}
