/*
 * Stand-in for the native-ad SDK (shrunk names): builds an ad's view.
 */
package com.a.a;

import android.content.Context;
import android.view.View;

public class v {
    public static View a(Context context, n ad, w size, x theme) {
        return new View(context);
    }
}
