/*
 * Stand-in for the native-ad SDK (shrunk names): one native ad. There is no ad service here, so
 * every request is answered on the main thread with onError, sent to the callback set then;
 * no ad is ever filled.
 */
package com.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class n extends a_2 {
    private final String placementId;
    private d callback;
    private View view;

    public n(Context context, String placementId) {
        this.placementId = placementId;
    }

    /** Sets the callback; null detaches it. */
    public void a(d callback) {
        this.callback = callback;
    }

    /** Registers the view that shows this ad. */
    public void a(View view) {
        this.view = view;
    }

    /** Requests an ad. */
    public void b() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(n.this, new c("no ad service for " + placementId));
                }
            }
        });
    }

    /** Releases the ad. */
    public void c() {
        callback = null;
    }

    /** Unregisters the shown view. */
    public void u() {
        view = null;
    }
}
