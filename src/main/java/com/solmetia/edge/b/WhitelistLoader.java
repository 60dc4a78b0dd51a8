/*
 * Builds whitelist rows on a background thread from all installed packages, skipping those with
 * uid below 2000 or that are disabled, and fills each with its label, its icon and BoostUtil's
 * whitelist answer. A package is marked running when a running process with uid 2000 or more and a
 * ProcessImportance value above 2 lists it as its first package. Three stable sorts leave
 * whitelisted apps first, then running ones, then label order. onLoadStarted comes first, then
 * onLoadFinished with the list, or onLoadFailed when a cancel made the task return null.
 */
package com.solmetia.edge.b;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.solmetia.edge.audio.BoostUtil;
import com.solmetia.edge.process.ProcessImportance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A loader that loads app info for whitelist settings. It builds whitelist rows from installed
 * packages, marks whitelisted and running ones, and sorts them.
 */
public class WhitelistLoader {

    static final String TAG = WhitelistLoader.class.getSimpleName();
    
    /**
     * Result of the last finished load, read by getApps; it is null before a load completes and
     * after cancel.
     */
    ArrayList<WhitelistItem> apps = null;
    private AsyncTask task = null;
    boolean cancelled = false;
    WhitelistLoadListener listener = null;

    /**
     * Clears the stored list in place, so an adapter holding it shows no rows, and makes a running
     * load stop at its next package.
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
    public void load(final Context context, WhitelistLoadListener listener) {
        // Cleared at the start so a load after cancel is not stopped at once.
        cancelled = false;
        this.listener = listener;
        
        task = new AsyncTask<Object, Object, ArrayList<WhitelistItem>>() {

            @Override
            protected ArrayList<WhitelistItem> doInBackground(Object... params) {
                final PackageManager pm = context.getPackageManager();
                List<PackageInfo> installedApps = pm.getInstalledPackages(0);

                // Fetched once and scanned again for each package, so the work grows with packages
                // times processes.
                List<RunningAppProcessInfo> runningApps = BoostUtil.getRunningProcesses(context);
                ArrayList<WhitelistItem> entries = new ArrayList<WhitelistItem>();
                for (PackageInfo pi : installedApps) {
                    // Checked per package; returning null is how a cancel reaches onLoadFailed.
                    if (true == cancelled) {
                        Log.w(TAG, "Task cancelled!");
                        return null;
                    }

                    // Skip apps with uid below 2000 and disabled apps
                    if (pi.applicationInfo.uid < 2000)
                        continue;
                    if (pi.applicationInfo.enabled == false)
                        continue;
                        
                    WhitelistItem entry = new WhitelistItem();
                    entry.packageName = pi.packageName;
                    entry.icon = pi.applicationInfo.loadIcon(pm);
                    entry.label = pi.applicationInfo.loadLabel(pm).toString();
                    entry.whitelisted = BoostUtil.isWhiteListed(context, entry.packageName);
                    for (RunningAppProcessInfo rai : runningApps) {
                        // Processes with uid below 2000 are skipped, the same threshold used for
                        // packages.
                        if (rai.uid < 2000)
                            continue;
                        int importance = ProcessImportance.getImportance(rai.pid);
                        // Processes with an importance value of 2 or lower are not counted as
                        // running.
                        if (importance <= 2)
                            continue;
                        // Only the first package name of a process is matched; a missing or empty
                        // list, or a null first name, is skipped.
                        if (rai.pkgList == null || rai.pkgList.length <= 0 || rai.pkgList[0] == null)
                            continue;
                        if (rai.pkgList[0].equals(entry.packageName)) {
                            entry.running = true;
                            // One match is enough, so the scan of processes stops for this
                            // package.
                            break;
                        }
                    }
                    entries.add(entry);
                }

                // Sort by label first
                Collections.sort(entries, new Comparator<WhitelistItem>() {
                    @Override
                    public int compare(WhitelistItem o1, WhitelistItem o2) {
                        // Case-insensitive label order; the two later sorts are stable and keep it
                        // within their equal groups.
                        return o1.label.compareToIgnoreCase(o2.label);
                    }
                });
                // Sort by running second
                Collections.sort(entries, new Comparator<WhitelistItem>() {
                    @Override
                    public int compare(WhitelistItem lhs, WhitelistItem rhs) {
                        int result = 0;
                        // Running items compare lower and move ahead; ties return 0, so label
                        // order stays among them.
                        if (lhs.running && !rhs.running)
                            result = -1;
                        else if (!lhs.running && rhs.running)
                            result = 1;
                        return result;
                    }
                });
                // Sort by whitelisted third
                Collections.sort(entries, new Comparator<WhitelistItem>() {
                    @Override
                    public int compare(WhitelistItem lhs, WhitelistItem rhs) {
                        int result = 0;
                        // Applied last, so whitelisting decides first: Zoom (whitelisted), Maps
                        // and Alarm (running) and Clock go Alarm, Clock, Maps, Zoom by label, then
                        // Alarm, Maps, Clock, Zoom, then Zoom, Alarm, Maps, Clock.
                        if (lhs.whitelisted && !rhs.whitelisted)
                            result = -1;
                        else if (!lhs.whitelisted && rhs.whitelisted)
                            result = 1;
                        return result;
                    }
                });
                return entries;
            }

            @Override
            protected void onPostExecute(ArrayList<WhitelistItem> entries) {
                super.onPostExecute(entries);
                
                // All apps are loaded, or task failed
                apps = entries;
                // Notify listener
                if(null != WhitelistLoader.this.listener) {
                    // The result is null only when the loop saw the cancel flag.
                    if(null != apps)
                        WhitelistLoader.this.listener.onLoadFinished();
                    else
                        WhitelistLoader.this.listener.onLoadFailed();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                
                // Notify listener
                if(null != WhitelistLoader.this.listener)
                    WhitelistLoader.this.listener.onLoadStarted();
            }
        };
        
        // onPreExecute, and so onLoadStarted, runs on the calling thread before the background
        // work.
        task.execute();
    }

    public ArrayList<WhitelistItem> getApps() {
        return apps;
    }

}
