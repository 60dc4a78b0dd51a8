/*
 * Binds WhitelistItem rows to a list widget, showing each one's icon, a label with a suffix while
 * the app is running, and a check mark for whitelisted apps. Rows are recycled through a
 * WhitelistViewHolder kept in the view tag.
 */
package com.solmetia.edge.b;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.solmetia.edge.R;

import java.util.ArrayList;

/**
 * Data adapter that provides data and inflates view for list/grid widget. Holds the caller's list
 * by reference; the context is kept for the running-label string.
 */
public class WhitelistAdapter extends BaseAdapter{

    private static final String TAG = WhitelistAdapter.class.getSimpleName();
    
    private LayoutInflater inflater;
    private ArrayList<WhitelistItem> items;
    private Context context;

    /*
     * Constructor
     * @param c Context
     * @param items List of whitelist item
     */
    public WhitelistAdapter(Context c, ArrayList<WhitelistItem> items) {
        context = c;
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
        // The position serves as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == items)
            return null;
        
        View ret = convertView;
        WhitelistViewHolder holder = null;
        WhitelistItem entry = items.get(position);
        // Assign view holder
        if (null == ret) {
            // Only a new row is inflated and searched; its holder tag lets recycled rows skip
            // findViewById.
            ret = inflater.inflate(R.layout.listitem_whitelist, parent, false);
            holder = new WhitelistViewHolder(this);
            holder.icon = (ImageView) ret.findViewById(R.id.appIcon);
            holder.label = (CheckedTextView) ret.findViewById(R.id.appName);
            ret.setTag(holder);
        } else {
            holder = (WhitelistViewHolder)ret.getTag();
        }
        // Attach data to the views
        holder.icon.setImageDrawable(entry.icon);
        holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A running app shows its label, a space, then the app_running string.
        if (entry.running)
            holder.label.setText(entry.label + " " + context.getString(R.string.app_running));
        else
            holder.label.setText(entry.label);
        // The check state is set on every bind so a recycled row does not keep the previous item's
        // mark.
        holder.label.setChecked(entry.whitelisted);

        return ret;
    }
}
