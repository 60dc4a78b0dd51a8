/*
 * Caches a row's icon and label views so recycled rows skip lookups; also keeps its adapter.
 */
package com.solmetia.edge.b;

import android.widget.ImageView;
import android.widget.TextView;

public class AppViewHolder {
    public ImageView icon;
    public TextView label;

    final AppListAdapter adapter;

    public AppViewHolder(AppListAdapter adapter) {
        this.adapter = adapter;
    }
}
