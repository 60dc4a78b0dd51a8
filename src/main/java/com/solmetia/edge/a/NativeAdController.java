package com.solmetia.edge.a;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.a.a.a_2;
import com.a.a.c;
import com.a.a.d;
import com.a.a.n;
import com.a.a.v;
import com.a.a.w;
import com.a.a.x;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeListener;
import com.solmetia.edge.R;

/**
 * Shows one native ad in container. reload releases the old ad, stores the theme, then requests
 * placementId. On error it requests a Flurry ad for fallbackPlacementId.
 */
public class NativeAdController {

    Context context;
    ViewGroup container;
    // Listener
    NativeAdListener listener = null;
    // YahooNativeAd
    n ad = null;
    private String placementId;
    String fallbackPlacementId;
    // FlurryNativeAd
    FlurryAdNative flurryAd = null;
    // Theme
    boolean darkMode = false;

    /**
     * Yahoo native Ad callback
     */
    d adCallback = new d() {

        @Override
        public void onAdClicked(a_2 nativeAd) {
            Log.e("AdListener", "onAdClicked !!!!!!");
            if(listener != null)
                listener.onAdClicked();
        }

        @Override
        public void onAdLoaded(a_2 nativeAd) {
            Log.e("AdListener", "onAdLoaded !!!!!!");
            // Drops callbacks from an object that is no longer current, such as one released by
            // reload before it finished loading.
            if (nativeAd != ad) {
                Log.e("AdListener", "not native Ad ???");
                return;
            }
            // Custom theme
            x theme = darkMode ? AdTheme.darkTheme : AdTheme.lightTheme;
            // Pick ad layout
            View adView = v.a(context, ad, w.HEIGHT_100, theme);
            // Add ad view to its container
            container.addView(adView);
            // Add view to ad object
            ad.a(adView);
            // Notify listener
            if(listener != null)
                listener.onAdLoaded();
        }

        @Override
        public void onError(a_2 yahooNativeAd, c error) {
            Log.e("AdListener", "onError !!!!!! " + error.b());
            // The fallback is tried only when an id was given. A Flurry fetch error then reports
            // failure, because there is no second fallback.
            if (null != fallbackPlacementId) {
                // Request flurry ad as a fallback
                requestFlurryAd(fallbackPlacementId);
            } else {
                // Notify failure
                if (listener != null)
                    listener.onAdFailed();
            }
        }
    };

    /**
     * Flurry ad callback
     */
    FlurryAdNativeListener flurryListener = new FlurryAdNativeListener() {

        @Override
        public void onFetched(FlurryAdNative adNative) {
            Log.e("FlurryAdNativeListener", "onFetched!");
            // Same identity check as the primary callback, since release nulls flurryAd and a late
            // fetch no longer matches.
            if (adNative != flurryAd) {
                Log.e("FlurryAdNativeListener", "not native Ad ???");
                return;
            }
            // Inflate layout
            RelativeLayout nativeAdLayout = (RelativeLayout) LayoutInflater.from(context).inflate(darkMode ? R.layout.yahoo_ad_100dp_dark : R.layout.yahoo_ad_100dp, container, false);
            // Get references to the views
            ImageView mainImage = (ImageView) nativeAdLayout.findViewById(R.id.mainImage);
            TextView sponsoredPublisher = (TextView) nativeAdLayout.findViewById(R.id.sponsoredPublisher);
            TextView adHeadline = (TextView) nativeAdLayout.findViewById(R.id.ad_headline);
            ImageView sponsoredImage = (ImageView) nativeAdLayout.findViewById(R.id.sponsoredImage);
            // Attach assets to the views
            if (null != flurryAd.getAsset("headline"))
                flurryAd.getAsset("headline").loadAssetIntoView(adHeadline);
            if (null != flurryAd.getAsset("secHqBrandingLogo"))
                flurryAd.getAsset("secHqBrandingLogo").loadAssetIntoView(sponsoredImage);
            if (null != flurryAd.getAsset("secImage"))
                flurryAd.getAsset("secImage").loadAssetIntoView(mainImage);
            if (null != flurryAd.getAsset("source"))
                flurryAd.getAsset("source").loadAssetIntoView(sponsoredPublisher);
            // Add layout to the container
            container.addView(nativeAdLayout);
            // Register view to ad object
            flurryAd.setTrackingView(nativeAdLayout);
            // Notify listener
            if(listener != null)
                listener.onAdLoaded();
        }

        @Override
        public void onError(FlurryAdNative adNative, FlurryAdErrorType adErrorType, int errorCode) {
            // Only fetch failures reach the listener; other error types are ignored here.
            if (adErrorType.equals(FlurryAdErrorType.FETCH)) {
                Log.e("FlurryAdNativeListener", "onFetchFailed " + errorCode);
                // Notify failure
                if (listener != null)
                    listener.onAdFailed();
            }
        }

        @Override
        public void onClicked(FlurryAdNative nativeAd) {
            Log.e("FlurryAdNativeListener", "onClicked!");
            // Notify listener
            if(listener != null)
                listener.onAdClicked();
        }

        @Override
        public void onExpanded(FlurryAdNative nativeAd) {

        }

        @Override
        public void onCollapsed(FlurryAdNative nativeAd) {

        }

        @Override
        public void onImpressionLogged(FlurryAdNative nativeAd) {

        }

        @Override
        public void onAppExit(FlurryAdNative nativeAd) {
            Log.e("FlurryAdNativeListener", "onAppExit!");
        }

        @Override
        public void onShowFullscreen(FlurryAdNative nativeAd) {
            Log.e("FlurryAdNativeListener", "onShowFullscreen!");
        }

        @Override
        public void onCloseFullscreen(FlurryAdNative nativeAd) {
            Log.e("FlurryAdNativeListener", "onCloseFullscreen!");
        }

    };

    /*
     * Constructor
     * @param context Host context
     * @param container The container that will host the ad view
     * @param placementId Placement ID used in yahoo native ad
     * @param fallbackPlacementId Placement ID used in flurry ad
     * @param listener Listener of ad loading
     */
    public NativeAdController(Context context, ViewGroup container, String placementId, String fallbackPlacementId, NativeAdListener listener) {
        // Nothing is requested until reload. fallbackPlacementId may be null to disable the
        // fallback, and listener may be null.
        this.context = context;
        this.container = container;
        this.placementId = placementId;
        this.fallbackPlacementId = fallbackPlacementId;
        this.listener = listener;
    }
    
    /*
     * Request a yahoo native ad
     * @param placementId Placement ID used in yahoo native ad
     * 
     */
    private void requestAd(String placementId) {
        // Create a yahoo native ad object
        ad = new n(context, placementId);
        // This overwrites ad without releasing the previous one; reload, its only caller, releases
        // first.
        if (ad != null) {
            // Set callback
            ad.a(adCallback);
            // Request ad
            ad.b();
        }
    }
    
    /*
     * Request a flurry native ad
     * @param placementId Placement ID used in flurry ad
     * 
     */    
    final void requestFlurryAd(String placementId) {
        // Called only from the primary error callback, after release has cleared any previous
        // Flurry ad.
        flurryAd = new FlurryAdNative(context, placementId);
        if (flurryAd != null) {
            // Set listener
            flurryAd.setListener(flurryListener);
            // Fetch ad
            flurryAd.fetchAd();
        }
    }
    
    /*
     * Release ad resources
     */
    public void release() {
        // Remove all views from container
        if (container!=null)
        container.removeAllViews();
        // Release yahoo ad
        if (ad != null) {
            // The callback is detached first. Because ad is then nulled, any late callback fails
            // the identity check in onAdLoaded.
            ad.a((d) null);
            ad.u();
            ad.c();
            ad = null;
        }
        // Release flurry ad
        if (flurryAd != null) {
            // The listener is detached before destroy, and flurryAd is nulled so a late onFetched
            // fails its identity check.
            flurryAd.setListener(null);
            flurryAd.removeTrackingView();
            flurryAd.destroy();
            flurryAd = null;
        }
    }

    /*
     * Reload new ad
     */
    public void reload(boolean dark) {
        // Release old ad
        release();
        // Store theme
        darkMode = dark;
        // Request new ad
        requestAd(placementId);
    }
}
