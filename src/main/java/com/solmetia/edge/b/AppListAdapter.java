/*
 * Feeds a list of AppEntry rows to a list widget, showing each entry's icon and label in an
 * inflated row. Recycled rows are reused through an AppViewHolder stored as the row's tag. The
 * caller's list is kept by reference, so later changes to it are what the adapter shows.
 */
package com.solmetia.edge.b;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetia.edge.R;

import java.util.ArrayList;

public class AppListAdapter extends BaseAdapter{

    private static final String TAG = AppListAdapter.class.getSimpleName();
    
    private LayoutInflater inflater;
    private ArrayList<AppEntry> items;

    public AppListAdapter(Context c, ArrayList<AppEntry> items) {
        inflater = LayoutInflater.from(c);
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return null == items ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return null == items ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == items)
            return null;
        
        View ret = convertView;
        AppViewHolder holder = null;
        AppEntry entry = items.get(position);
        // With no recycled row, inflate one and cache its child views in a holder tag so later
        // reuse skips findViewById.
        if (null == ret) {
            ret = inflater.inflate(R.layout.listitem_app, parent, false);
            holder = new AppViewHolder(this);
            holder.icon = (ImageView) ret.findViewById(R.id.appIcon);
            holder.label = (TextView) ret.findViewById(R.id.appName);
            ret.setTag(holder);
        } else {
            holder = (AppViewHolder)ret.getTag();
        }
        
        // Icon and label are set on every bind, because a recycled row still shows the previous
        // entry's values.
        holder.icon.setImageDrawable(entry.icon);
        holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        holder.label.setText(entry.label);
        return ret;
    }
}
