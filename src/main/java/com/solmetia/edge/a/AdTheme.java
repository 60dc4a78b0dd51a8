/*
 * Holds two shared, fixed x configurations, one named light and one dark, each built by chained
 * calls with colors parsed from ARGB hex strings, where alpha 00 is fully transparent.
 * NativeAdController picks one by its darkMode flag.
 */
package com.solmetia.edge.a;

import android.graphics.Color;

import com.a.a.x;

public class AdTheme {
    public final static x lightTheme = new x()
        .a(true)
        .a(Color.parseColor("#00eeeeee"))
        .b(Color.parseColor("#CC212121"))
        .c(Color.parseColor("#CC6d6d6d"))
        .e(Color.parseColor("#CC212121"))
        .f(Color.parseColor("#CC212121"))
        .d(Color.parseColor("#00eeeeee"));

    public final static x darkTheme = new x()
        .a(true)
        .a(Color.parseColor("#00212121"))
        .b(Color.parseColor("#99eeeeee"))
        .c(Color.parseColor("#99eeeeee"))
        .e(Color.parseColor("#99eeeeee"))
        .f(Color.parseColor("#99eeeeee"))
        .d(Color.parseColor("#00212121"));
}
