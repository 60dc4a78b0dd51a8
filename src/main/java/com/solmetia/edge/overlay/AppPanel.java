/*
 * Builds a floating overlay column of app shortcut icons. The icons are restored from a saved list
 * of "package<:>activity" strings and kept in step with that list as apps are added or removed.
 * Each icon launches its activity on click and asks DialogLauncher for a remove dialog on long
 * click. The apps list mirrors the icons in appList, and addApp/removeApp update both the views
 * and the saved strings. One touch listener, shared by the panel and every icon, turns horizontal
 * drags and outside touches into hide or show requests to the AppPanelListener. show() attaches
 * the window at the right edge and records mode 1 in ControlService, while hide() detaches it.
 */
package com.solmetia.edge.overlay;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solmetia.edge.R;
import com.solmetia.edge.audio.DialogLauncher;
import com.solmetia.edge.b.AppEntry;
import com.solmetia.edge.service.ControlService;
import com.solmetia.edge.util.AppUtils;
import com.solmetia.edge.util.EdgePrefs;
import com.solmetia.edge.util.JNIUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The LinearLayout shown as an overlay window. This class represents the floating panel of user-chosen app shortcuts.
 */
public class AppPanel extends LinearLayout
{
    Context context;
    /**
     * Holds the raw X of the latest touch event and is overwritten on every event; downX keeps the
     * ACTION_DOWN value, so their difference is the drag distance so far.
     */
    float downRawX;
    float rawY, downX = 0, downY = 0;
    /**
     * Drag distances in pixels, recomputed from 8 dp and 12 dp at every ACTION_DOWN, so a hide
     * needs a shorter drag than a show.
     */
    int hideThreshold, showThreshold;
    private WindowManager windowManager;
    public ImageView addButton;
    private LinearLayout appList;
    /**
     * Entries currently shown, in the same order as the icons in appList; each entry's iconView
     * points at its icon so removeAppIcon can take that view out again.
     */
    private ArrayList<AppEntry> apps = new ArrayList<>();

    /**
     * Target of the hide/show calls from touchListener; it is the same object the add button's
     * click uses for openAppPicker.
     */
    AppPanelListener listener = null;

    public AppPanel (Context c, final AppPanelListener l)
    {
        super(c);
        context = c;
        listener = l;

        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // Inflating with attachToRoot true makes the panel itself the parent of the layout, so the
        // findViewById calls below search its children.
        LayoutInflater.from(context).inflate(R.layout.floating_panel_app, this, true);
        this.setOnTouchListener(touchListener);

        addButton = (ImageView)findViewById(R.id.imageAdd);
        // An alpha of 192 out of 255 makes the button about 75% opaque, the same value given to
        // each app icon.
        addButton.setImageAlpha(192);
        // The add button shares the touch listener, so a drag that starts on it still counts as a
        // hide or show gesture.
        addButton.setOnTouchListener(touchListener);
        addButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                vibrateFeedback();
                l.openAppPicker();
            }});

        appList = (LinearLayout)findViewById(R.id.layoutAppList);

        setupLayoutParams(); // Configure layout parameters before adding to layout.
        // Runs after appList is found, because each restored entry appends its icon to it.
        loadSavedApps();
    }

    /**
     * Creates the icon view for one entry, wires its click and long-click handlers, appends it to
     * appList and records the entry in apps; callers do any duplicate check and any saving.
     */
    private void addAppIcon(final AppEntry appEntry)
    {
        ImageView icon = new ImageView(context);
        icon.setImageDrawable(appEntry.icon);
        // LayoutParams resolves to LinearLayout.LayoutParams through the superclass, making each
        // icon 48 dp square; with 6 dp padding on every side the image gets 36 dp.
        icon.setLayoutParams(new LayoutParams(AppUtils.dpToPx(getResources(), 48), AppUtils.dpToPx(getResources(), 48)));
        int pad = AppUtils.dpToPx(getResources(), 6);
        icon.setPadding(pad, pad, pad, pad);
        icon.setImageAlpha(192);
        icon.setOnTouchListener(touchListener);
        icon.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                // An explicit component together with MAIN and LAUNCHER targets exactly the saved
                // activity.
                intent.setComponent(new ComponentName(appEntry.packageName, appEntry.activityName));
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // NEW_TASK is needed because the context is not guaranteed to be an Activity, and
                // starting an activity from another kind of context without it fails.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try
                {
                    context.startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    e.printStackTrace();
                    // Reached when the saved activity no longer resolves, for example after the
                    // app was uninstalled; the vibration below still runs either way.
                    Toast.makeText(context, R.string.app_launch_fail, Toast.LENGTH_SHORT).show();
                }
                vibrateFeedback();
            }
        });
        icon.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                DialogLauncher.openRemoveAppDialog(context, appEntry);
                // Returning true consumes the long press, so the click handler does not also
                // launch the app.
                return true;
            }
        });
        appList.addView(icon);
        appEntry.iconView = icon;
        apps.add(appEntry);
    }

    /**
     * Resolves a saved component through PackageManager to get its icon and label. If nothing
     * matches, as when the app is no longer installed, no icon is added and the saved string is
     * left as it is.
     */
    private void addAppByComponent(String packageName, String activityName)
    {
        Intent appIntent = new Intent();
        appIntent.setComponent(new ComponentName(packageName, activityName));
        appIntent.setAction(Intent.ACTION_MAIN);
        appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> infoList = pm.queryIntentActivities(appIntent, 0);
        if( infoList != null && infoList.size() > 0 )
        {
            AppEntry appEntry = new AppEntry();
            appEntry.packageName = packageName;
            appEntry.activityName = activityName;
            // Only the first match is used; an explicit component normally resolves to at most one
            // activity.
            appEntry.icon = infoList.get(0).loadIcon(pm);
            appEntry.label = infoList.get(0).loadLabel(pm).toString();
            addAppIcon(appEntry);
        }
    }

    /**
     * Linear search for the first entry with the same package and activity; when none matches,
     * nothing changes.
     */
    private void removeAppIcon(String packageName, String activityName)
    {
        AppEntry appTarget = null;
        for(AppEntry entry : apps)
        {
            // The arguments are the receivers of equals, so they must be non-null; removeApp
            // checks this before calling.
            if( packageName.equals(entry.packageName) && activityName.equals(entry.activityName) )
            {
                appTarget = entry;
                break;
            }
        }
        if( appTarget != null )
        {
            try
            {
                appList.removeView(appTarget.iconView);
                apps.remove(appTarget);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private void loadSavedApps()
    {
        ArrayList<String> savedApps = EdgePrefs.getQuickApps(context);
        if( savedApps != null && savedApps.size() > 0 )
        {
            for(String entry : savedApps)
            {
                // Each saved string must split into exactly two parts. For example,
                // "com.example.app<:>com.example.app.Main" yields a package and an activity, while
                // strings with no separator or with extra separators are skipped.
                String[] elems = entry.split("<:>");
                if( elems != null )
                if( elems.length == 2 )
                {
                    addAppByComponent(elems[0], elems[1]);
                }
            }
        }
    }

    // Configure layout parameters for this overlay.
    private void setupLayoutParams()
    {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // MATCH_PARENT height lets the panel span the full screen height while its width follows
        // its content.
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.type = JNIUtil.getType();
        // Whether ACTION_OUTSIDE events reach touchListener depends on the window flags set here.
        params.flags = JNIUtil.getFlagPanel();
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.TOP | Gravity.LEFT; // Top-left gravity; alignRight() computes x from the left edge.
        params.windowAnimations = android.R.style.Animation_Translucent;
        setLayoutParams(params);
    }

    /**
     * Plays a 20 ms vibration only when the vibrate-button preference is on; it follows every
     * button and icon click.
     */
    final void vibrateFeedback()
    {
        if( EdgePrefs.getBoolean(context, EdgePrefs.vibrateBtnKey) )
        {
            ((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(20);
        }
    }

    /*==============================================================================================
    AUTO-ALIGN SYSTEM
    ==============================================================================================*/

    public void alignRight()
    {
        // This is the same params object set in setupLayoutParams, so show() sees the new position
        // when it passes getLayoutParams() to addView.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams)getLayoutParams();

        // Set x/y coordinates of the panel.
        params.x = windowManager.getDefaultDisplay().getWidth() - params.width;
        // A y of 0 with TOP gravity pins the panel to the top, and the MATCH_PARENT height covers
        // the rest of the screen.
        params.y = 0;
        setLayoutParams(params);
    }


    /*==============================================================================================
    SLIDE GESTURE HANDLING
    ==============================================================================================*/

    // High-level hook of touch-event. Used to propagate slide-show/slide-hide gestures to the listener.
    OnTouchListener touchListener = new OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Runs for the panel, the add button and every icon; it only observes, so each view's
            // own click and long-click handling still runs.
            downRawX = event.getRawX();
            rawY = event.getRawY() - AppUtils.getStatusBarHeight(context);
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    downX = downRawX;
                    downY = rawY;
                    // For example, if dpToPx gives 16 px for 8 dp and 24 px for 12 dp, a drag from
                    // x=900 to 920 (+20) hides the panel and a drag from 900 to 870 (-30) shows
                    // it.
                    hideThreshold = AppUtils.dpToPx(getResources(), 8);
                    showThreshold = AppUtils.dpToPx(getResources(), 12);
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    // An outside touch hides the panel only while AppUtils.enabled is true.
                    if (AppUtils.enabled) listener.hide();
                    break;
                // Every MOVE event past a threshold calls the listener again, so hide() or show()
                // may be called many times during one drag.
                case MotionEvent.ACTION_MOVE:
                    if ( (downRawX - downX) > hideThreshold )   // If the rightward X-movement exceeds the threshold, hide this view.
                    {
                        listener.hide();
                    }
                    if ( (downRawX - downX) < -showThreshold )   // If the leftward X-movement exceeds the threshold, request show.
                    {
                        listener.show();
                    }
                    break;
            }
            return false; // Returning 'true' means to consume this event so that it is no longer passed to other views.
        }
    };

    /*==============================================================================================
    SHOW/HIDE/UPDATE OPERATIONS
    ==============================================================================================*/

    public void updateLayout(WindowManager.LayoutParams newParams)
    {
        // updateViewLayout throws for a view that is not attached, so the window token check skips
        // updates while the panel is hidden; any other failure is printed and ignored.
        if (windowManager != null)
            if (newParams != null)
                if (getWindowToken() != null)
                { // Only try to update when this view is displayed.
                    try {
                        windowManager.updateViewLayout(this, newParams);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
    }

    /**
     * Ignores an app whose package and activity already match a shown entry; otherwise it shows
     * the icon and appends "package<:>activity" to the saved list. The icon is added even when
     * getQuickApps returns null, and in that case nothing is saved.
     */
    public void addApp(AppEntry newApp)
    {
        boolean found = false;
        for(AppEntry app : apps)
        {
            // newApp's names are the receivers of equals, so both must be non-null.
            if( newApp.packageName.equals(app.packageName) && newApp.activityName.equals(app.activityName) )
            {
                found = true;
                break;
            }
        }
        if( !found )
        {
            addAppIcon(newApp);
            ArrayList<String> quickApps = EdgePrefs.getQuickApps(context);
            if(quickApps != null)
            {
                quickApps.add(newApp.packageName+"<:>"+newApp.activityName);
                EdgePrefs.saveQuickApps(context, quickApps);
            }
        }
    }

    /**
     * Removes both the icon and the saved string for a component; null names do nothing.
     */
    public void removeApp(String packageName, String activityName)
    {
        if( packageName != null && activityName != null)
        {
            removeAppIcon(packageName, activityName);

            ArrayList<String> quickApps = EdgePrefs.getQuickApps(context);
            if(quickApps != null)
            {
                // ArrayList.remove drops only the first equal string, so a duplicated saved entry
                // would leave one copy behind.
                if(quickApps.contains(packageName+"<:>"+activityName))
                {
                    quickApps.remove(packageName+"<:>"+activityName);
                    EdgePrefs.saveQuickApps(context, quickApps);
                }
            }
        }
    }

    /**
     * Attaches the panel only when it is not yet attached and has layout params; alignRight runs
     * first so x reflects the current display width.
     */
    public void show()
    {
        if (windowManager != null)
            if (getLayoutParams() != null)
                if (getWindowToken() == null)
                {
                    try {
                        alignRight();
                        // modeIndex is set only after addView returns, so a failed add leaves the
                        // mode unchanged.
                        windowManager.addView(this, getLayoutParams());

                        // Set UI mode to app panel (1).
                        ControlService.modeIndex = 1;
                    } catch (SecurityException e) {
                        // A SecurityException from addView is treated as missing overlay
                        // permission: the permission request is shown and ControlService is
                        // stopped.
                        Log.e("SecurityException", "message = "+e.getMessage());
                        AppUtils.showOverlayPermissionRequest(context);
                        AppUtils.stopServiceByClass(context, ControlService.class);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
    }

    /**
     * Detaches the window only while it is attached, and keeps apps and the icon views, so a later
     * show() reuses them; modeIndex is not changed here.
     */
    public void hide()
    {
        if (windowManager != null)
                if (getWindowToken() != null)
                { // Only try to removeView when this view is added.
                    try {
                        windowManager.removeView(this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
    }
}
