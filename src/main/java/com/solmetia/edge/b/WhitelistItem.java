/*
 * Mutable row for one installed package: icon, label, whitelist mark and running state.
 */
package com.solmetia.edge.b;

import android.graphics.drawable.Drawable;

public class WhitelistItem {
    public String packageName;
    public Drawable icon = null;
    public String label;
    public boolean whitelisted = false;
    public boolean running = false;
}
