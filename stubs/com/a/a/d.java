/*
 * Stand-in for the native-ad SDK (shrunk names): the ad's callback.
 */
package com.a.a;

public interface d {
    void onAdClicked(a_2 ad);

    void onAdLoaded(a_2 ad);

    void onError(a_2 ad, c error);
}
