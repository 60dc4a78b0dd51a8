/*
 * Caches a whitelist row's icon and checkable label so recycled rows skip view lookups; also keeps
 * its adapter.
 */
package com.solmetia.edge.b;

import android.widget.CheckedTextView;
import android.widget.ImageView;

public class WhitelistViewHolder {
    public ImageView icon;
    public CheckedTextView label;

    final WhitelistAdapter adapter;

    public WhitelistViewHolder(WhitelistAdapter adapter) {
        this.adapter = adapter;
    }
}
