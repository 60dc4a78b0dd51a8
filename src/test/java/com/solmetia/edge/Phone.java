package com.solmetia.edge;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solmetia.edge.overlay.SlideTipView;
import com.solmetia.edge.overlay.TapTipView;
import com.solmetia.edge.service.ControlService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part in the tests: what a device always has, the system starting services, a
 * person's touches, and the overlay windows on screen.
 */
public final class Phone {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A battery at the given temperature (tenths of °C), memory and storage, overlays allowed. */
    public static void setUp(int temperature) {
        battery(temperature);
        memory(4L << 30, 1L << 30);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 8000000, 3000000, 3000000);
        ShadowSettings.setCanDrawOverlays(true);
    }

    public static void battery(int temperature) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
        app().sendStickyBroadcast(battery);
    }

    public static void memory(long total, long available) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = total;
        info.availMem = available;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    /** The system creating the edge service, as when the app asks for it. */
    public static ServiceController<ControlService> startEdge() {
        ServiceController<ControlService> edge = Robolectric.buildService(ControlService.class).create();
        idle();
        return edge;
    }

    /** The overlay windows now on screen. */
    public static List<View> overlays() {
        ShadowWindowManagerImpl wm = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        return new ArrayList<View>(wm.getViews());
    }

    public static <T extends View> T overlay(Class<T> type) {
        for (View view : overlays()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    /** The first-use tips closed as a person would: their looping animation moves the clock. */
    public static void closeTips() {
        overlay(SlideTipView.class).findViewById(R.id.btnOK).performClick();
        idle();
        overlay(TapTipView.class).findViewById(R.id.btnOK).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, while background tasks finish. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** A finger put down on the view, moved by dx and dy (screen pixels), and lifted. */
    public static void swipe(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, 100, 300);
        touch(view, MotionEvent.ACTION_MOVE, t, 100 + dx / 2, 300 + dy / 2);
        touch(view, MotionEvent.ACTION_MOVE, t, 100 + dx, 300 + dy);
        touch(view, MotionEvent.ACTION_UP, t, 100 + dx, 300 + dy);
    }

    public static void touch(View view, int action, long downTime, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
