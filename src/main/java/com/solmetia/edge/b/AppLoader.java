/*
 * Queries the package manager on a background thread for every activity that shows in the
 * launcher, turns each into an AppEntry with label and icon, and sorts them by label ignoring
 * case. The listener hears onLoadStarted before the work, then onLoadFinished or onLoadFailed once
 * the result is stored for getApps. cancel sets a flag that the background loop checks before each
 * entry; a cancelled run returns null, which reaches the listener as a failure.
 */
package com.solmetia.edge.b;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppLoader {

    static final String TAG = AppLoader.class.getSimpleName();
    
    ArrayList<AppEntry> apps = null;
    private AsyncTask task = null;
    boolean cancelled = false;
    AppLoadListener listener = null;

    /**
     * Clears the stored list in place, so an adapter holding that same list shows no rows, and
     * makes a running load stop at its next entry.
     */
    public void cancel () {
        cancelled = true;

        // Empty result
        if (null != apps) {
            apps.clear();
            apps = null;
        }
    }

    /*
     * Load apps with an asynchronous task
     * @param c Context
     * @param listener Listener for callback
     */
    public void load(final Context c, AppLoadListener listener) {
        // Reset at the start so a load that follows cancel is not stopped at once.
        cancelled = false;
        this.listener = listener;
        
        task = new AsyncTask<Object, Object, ArrayList<AppEntry>>() {

            @Override
            protected ArrayList<AppEntry> doInBackground(Object... params) {
                final PackageManager pm = c.getPackageManager();
                Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> rawApps = pm.queryIntentActivities(mainIntent, 0);

                ArrayList<AppEntry> entries = new ArrayList<AppEntry>();
                for (ResolveInfo resolveInfo : rawApps) {
                    // Checked once per activity, so a cancel takes effect before the next icon and
                    // label are loaded.
                    if (true == cancelled) {
                        Log.w(TAG, "Task cancelled!");
                        return null;
                    }

                    AppEntry entry = new AppEntry();
                    entry.packageName = resolveInfo.activityInfo.packageName;
                    entry.activityName = resolveInfo.activityInfo.name;
                    entry.icon = resolveInfo.loadIcon(pm);
                    entry.label = resolveInfo.loadLabel(pm).toString();
                    entries.add(entry);
                }

                Collections.sort(entries, new Comparator<AppEntry>() {
                    @Override
                    public int compare(AppEntry o1, AppEntry o2) {
                        // Case-insensitive order, e.g. "alarm" comes before "Browser", which comes
                        // before "camera".
                        return o1.label.compareToIgnoreCase(o2.label);
                    }
                });
                return entries;
            }

            @Override
            protected void onPostExecute(ArrayList<AppEntry> entries) {
                super.onPostExecute(entries);
                
                // All apps are loaded, or task failed
                apps = entries;
                // Notify listener
                if(null != AppLoader.this.listener) {
                    // The result is null only when the loop saw the cancel flag.
                    if(null != apps)
                        AppLoader.this.listener.onLoadFinished();
                    else
                        AppLoader.this.listener.onLoadFailed();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                
                // Notify listener
                if(null != AppLoader.this.listener)
                    AppLoader.this.listener.onLoadStarted();
            }
        };
        
        // onPreExecute, and so onLoadStarted, runs on the thread that calls load, before the
        // background work.
        task.execute();
    }

    public ArrayList<AppEntry> getApps() {
        return apps;
    }

}
