/*
 * Plain mutable record of one launcher activity: package, activity class, icon, label and view.
 */
package com.solmetia.edge.b;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class AppEntry {
    public String packageName;
    public String activityName;
    public Drawable icon = null;
    public String label;
    public ImageView iconView = null;
}
