/*
 * Static helpers for the app's services and views: pixel conversion, short date and file-size
 * formatting, foreground notifications, starting and stopping services by class, a running check
 * for ControlService, call-state and overlay-permission checks, and a prompt that opens a settings
 * screen. None of the methods keep state between calls; each reads what it needs from the Context,
 * Resources or Service passed in.
 */
package com.solmetia.edge.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.view.Gravity;
import android.widget.Toast;

import com.solmetia.edge.R;
import com.solmetia.edge.service.ControlService;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AppUtils {

    private static final String tag = AppUtils.class.getSimpleName();
    public static boolean enabled = true;

    /**
     * Multiplies by scaledDensity, which includes the user's font scale, and returns an unrounded
     * float; for example 15sp at a scaledDensity of 3.0 gives 45.0.
     */
    public static float spToPx(Resources resources, float sp) {
        final float scale = resources.getDisplayMetrics().scaledDensity;
        return sp * scale;
    }

    /**
     * Returns an empty string for zero or negative times; otherwise formats as month/day
     * hour:minute in the default time zone, so 1 March 09:05 local time gives 03/01 09:05.
     */
    public static String formatTime(long time) {
        String ret = "";
        if (time > 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm");
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            ret = dateFormat.format(cal.getTime());
        }
        return ret;
    }

    public static String formatFileSize(Context context, long size) {
        // Zero gets the literal 0KB; every other size goes to the platform formatter.
        return size == 0 ? "0KB" : Formatter.formatFileSize(context, size);
    }

    public static void stopForegroundNotification(Service service) {
        service.stopForeground(true);
    }

    /**
     * Posts a minimum-priority notification with id 1001 and the app name, and moves the service
     * to the foreground; tapping it starts serviceClass again through a PendingIntent that
     * FLAG_ONE_SHOT makes usable once.
     */
    @SuppressLint("HTCStartFgndNotification")
    public static void startForegroundNotification(Service service, Class<?> serviceClass) {
        PendingIntent pendingIntent = PendingIntent.getService(service, 1001,
                new Intent(service, serviceClass),
                PendingIntent.FLAG_ONE_SHOT
        );
        Notification.Builder builder = new Notification.Builder(service)
                .setContentIntent(pendingIntent)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText("")
                .setPriority(Notification.PRIORITY_MIN)
                .setSmallIcon(R.drawable.ic_launcher_edge)
                .setAutoCancel(false)
                .setWhen(0);
        service.startForeground(1001, builder.build());
    }

    /**
     * Uses an explicit component, so the service is resolved by class in this package rather than
     * by intent action.
     */
    public static void startServiceByClass(Context ctx, Class<?> serviceClass) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(ctx, serviceClass));
        ctx.startService(intent);
    }

    /**
     * Checks only ControlService, comparing its fully qualified name against every service the
     * ActivityManager reports; true on the first match.
     */
    public static boolean isServiceRunning(Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ControlService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static int getStatusBarHeight(Context ctx) {
        int result = 0;
        // getIdentifier returns 0 when the framework has no such dimension, and then the height
        // stays 0.
        int resourceId = ctx.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = ctx.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int dpToPx(Resources resources, float dp) {
        final float scale = resources.getDisplayMetrics().density;
        // The cast truncates toward zero, for example 4dp at density 2.625 is 10.5 and becomes 10.
        return (int) (dp * scale);
    }

    public static void stopServiceSelf(Service service) {
        service.stopSelf();
    }

    public static void stopServiceByClass(Context ctx, Class<?> serviceClass) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(ctx, serviceClass));
        ctx.stopService(intent);
    }

    public static boolean isCallIdle(Context ctx) {
        TelephonyManager tm = (
                TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        int callState = tm.getCallState();
        // Ringing and off-hook both count as not idle.
        return callState == TelephonyManager.CALL_STATE_IDLE;
    }

    public static Uri getPackageUri(Context ctx) {
        return Uri.parse("package:" + ctx.getPackageName());
    }

    public static boolean canDrawOverlays(Context ctx) {
        // Before API 23 the overlay permission needs no runtime grant, so the check is skipped and
        // true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(ctx) : true;
    }

    public static void showOverlayPermissionRequest(Context ctx) {
        try {
            Toast toast = Toast.makeText(ctx, R.string.request_overlay, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // The settings action string comes from the native library; the package URI points it
            // at this app's own entry.
            String intentName = JNIUtil.getString();
            Intent intent = new Intent(intentName, AppUtils.getPackageUri(ctx));
            // Needed because ctx may be a Service or application context, which cannot start an
            // activity without a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
