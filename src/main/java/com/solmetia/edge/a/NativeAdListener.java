package com.solmetia.edge.a;

/**
 * onAdFailed fires only once no fallback remains: primary error without a fallback id, or a Flurry
 * fetch error.
 */
public interface NativeAdListener {
    
    // Ad is loaded to be ready to show in the view
    public void onAdLoaded();
    
    // Ad is clicked
    public void onAdClicked();
    
    // Ad load failed
    public void onAdFailed();
}
