/*
 * Drives the floating edge service on a simulated phone. Tests start ControlService, then change
 * battery, memory, storage, call state, preferences and orientation through the Phone helper. They
 * read the overlay windows, sent broadcasts, vibrator and keyguard back through Robolectric
 * shadows. Time is moved on with Phone.later so the service's ten-second refresh can be watched.
 * Every test except the first goes through start, so the first-use tips are out of the way. The
 * shared edge field keeps the running controller so tearDown can restore a cool reading and
 * destroy it.
 */
package com.solmetia.edge.service;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.solmetia.edge.Phone;
import com.solmetia.edge.R;
import com.solmetia.edge.overlay.CollapsePanel;
import com.solmetia.edge.overlay.FloatingPanel;
import com.solmetia.edge.overlay.OverheatAdView;
import com.solmetia.edge.overlay.SlideTipView;
import com.solmetia.edge.overlay.TapTipView;
import com.solmetia.edge.receiver.MyDeviceAdminReceiver;
import com.solmetia.edge.ui.DeviceMgrActivity;
import com.solmetia.edge.ui.MainActivity;
import com.solmetia.edge.util.AppUtils;
import com.solmetia.edge.util.EdgePrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import static android.view.WindowManager.LayoutParams.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlServiceTest {

    /**
     * Action of the broadcast the service sends after each system-info refresh; updates counts
     * these.
     */
    private static final String UPDATE = "com.solmetia.edge.ACTION_SERVICE_UPDATE_SYSTEM_INFO";
    /**
     * Controller of the running service, null until a test starts it; tearDown acts only when it
     * is set.
     */
    private ServiceController<ControlService> edge;

    @Before
    public void setUp() {
        Phone.setUp(315);
    }

    /** The edge started and its first-use tips dismissed, as a person would. */
    private void start() {
        edge = Phone.startEdge();
        // closeTips comes after startEdge because the tips are overlays that the start itself puts
        // up.
        Phone.closeTips();
    }

    @After
    public void tearDown() {
        // a cool reading through the app's own refresh leaves the static last temperature as found
        if (edge != null) {
            Phone.battery(250);
            // SCREEN_ON makes the service refresh at once, as the refresh test shows, so the cool
            // reading takes effect without waiting ten seconds.
            send(Intent.ACTION_SCREEN_ON);
            edge.destroy();
        }
    }

    /**
     * Phone.idle runs after the send so that receivers have handled the intent before the test
     * reads anything.
     */
    private static void send(String action) {
        Phone.app().sendBroadcast(new Intent(action));
        Phone.idle();
    }

    /**
     * Null once the panel has been replaced, as it is after the swipe in the rotation test.
     */
    private static FloatingPanel panel() {
        return Phone.overlay(FloatingPanel.class);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static WindowManager.LayoutParams params(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    /**
     * The shadow keeps every broadcast sent since the test began, so this is a running total that
     * only grows.
     */
    private static int updates() {
        int n = 0;
        for (Intent sent : shadowOf(Phone.app()).getBroadcastIntents()) {
            n += UPDATE.equals(sent.getAction()) ? 1 : 0;
        }
        return n;
    }

    /**
     * Length of the last vibration the shadow vibrator recorded; 0 means none happened.
     */
    private static long vibrated() {
        return shadowOf((Vibrator) Phone.app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    /**
     * OFFHOOK stands for a call in progress; the overheat test uses it to check when the service
     * may vibrate.
     */
    private static void callState(int state) {
        shadowOf((TelephonyManager) Phone.app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    @Test
    public void startShowsThePanelAndNotificationAndTheTipsOnlyOnce() {
        edge = Phone.startEdge();
        ControlService service = edge.get();
        WindowManager.LayoutParams lp = params(panel());
        // The panel is a TYPE_PHONE window that never takes focus and lets outside touches pass
        // through while still being told of them.
        assertEquals(TYPE_PHONE, lp.type);
        // The hardware-acceleration bit is masked off so the check covers only these three flags.
        assertEquals(FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL | FLAG_WATCH_OUTSIDE_TOUCH, lp.flags & ~FLAG_HARDWARE_ACCELERATED);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Starting the edge also starts NotifyService, which stops itself as soon as it is
        // created.
        Intent notify = shadowOf(Phone.app()).getNextStartedService();
        assertEquals(NotifyService.class.getName(), notify.getComponent().getClassName());
        NotifyService notifier = Robolectric.buildService(NotifyService.class, notify).create().get();
        assertTrue(shadowOf(notifier).isStoppedBySelf());

        // The tips come one at a time: the slide tip first, then the tap tip only after its OK is
        // clicked and the looper idles.
        Phone.overlay(SlideTipView.class).findViewById(R.id.btnOK).performClick();
        assertNull(Phone.overlay(SlideTipView.class));
        Phone.idle();
        Phone.overlay(TapTipView.class).findViewById(R.id.btnOK).performClick();
        assertNull(Phone.overlay(TapTipView.class));

        // Destroying the service ends its foreground state and removes the panel. A second start
        // shows the panel again but no tips, since they were already dismissed.
        edge.destroy();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(panel());
        edge = Phone.startEdge();
        assertNotNull(panel());
        assertNull(Phone.overlay(SlideTipView.class));
    }

    @Test
    public void systemInfoIsRefreshedEveryTenSecondsWhileTheScreenIsOn() {
        start();
        FloatingPanel panel = panel();
        // The starting reading of 315 from setUp shows as 31°C. Readings are in tenths of a degree
        // and the fraction is dropped; 352 showing as 35°C below confirms this.
        assertEquals("  31°C", text(panel, R.id.textTemp));
        assertEquals(" 12.29 GB", text(panel, R.id.textClean));
        assertEquals(" 75%", text(panel, R.id.textBoost));
        // start has already caused one refresh broadcast.
        assertEquals(1, updates());

        Phone.battery(352);
        // With 2 GiB of 4 GiB available, the boost figure falls from 75% to 50%.
        Phone.memory(4L << 30, 2L << 30);
        // 6,000,000 available blocks of 4,096 bytes make 24,576,000,000 bytes, which prints as
        // 24.58 GB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 8000000, 6000000, 6000000);
        // Ten seconds is one refresh period, so exactly one more broadcast goes out.
        Phone.later(10000);
        assertEquals("  35°C", text(panel, R.id.textTemp));
        assertEquals(" 24.58 GB", text(panel, R.id.textClean));
        assertEquals(" 50%", text(panel, R.id.textBoost));
        assertEquals(2, updates());

        // With the screen off the refresh stops. Thirty seconds pass with no broadcast, and the
        // panel keeps 35°C even though the reading fell to 200.
        send(Intent.ACTION_SCREEN_OFF);
        Phone.battery(200);
        Phone.later(30000);
        assertEquals("  35°C", text(panel, R.id.textTemp));
        assertEquals(2, updates());

        // Screen on refreshes at once, giving 20°C and a third broadcast, and restarts the cycle,
        // so one more period makes four.
        send(Intent.ACTION_SCREEN_ON);
        assertEquals("  20°C", text(panel, R.id.textTemp));
        Phone.later(10000);
        assertEquals(4, updates());
    }

    @Test
    public void temperatureIsRedFromFortyDegreesAndBlankWithoutAReading() {
        start();
        TextView temp = (TextView) panel().findViewById(R.id.textTemp);
        // Below forty degrees the text is alpha 192 on (204,255,255). 399, that is 39.9°, still
        // counts as below.
        assertEquals(Color.argb(192, 204, 255, 255), temp.getCurrentTextColor());
        Phone.battery(399);
        Phone.later(10000);
        assertEquals("  39°C", temp.getText().toString());
        assertEquals(Color.argb(192, 204, 255, 255), temp.getCurrentTextColor());
        Phone.battery(400);
        Phone.later(10000);
        assertEquals("  40°C", temp.getText().toString());
        // At exactly 400 the colour turns to alpha 192 on (255,102,102), so the threshold is
        // inclusive.
        assertEquals(Color.argb(192, 255, 102, 102), temp.getCurrentTextColor());
        // A sticky battery intent with no extras replaces the reading. The next refresh then shows
        // empty text in the normal colour.
        Phone.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        Phone.later(10000);
        assertEquals("", temp.getText().toString());
        assertEquals(Color.argb(192, 204, 255, 255), temp.getCurrentTextColor());
    }

    @Test
    public void crossingFortyDegreesShowsTheOverheatWindow() {
        start();
        Phone.battery(410);
        Phone.later(10000);
        OverheatAdView hot = Phone.overlay(OverheatAdView.class);
        // The message is the over_40 string filled with the current time as formatted by
        // AppUtils.formatTime.
        String now = AppUtils.formatTime(System.currentTimeMillis());
        assertEquals(Phone.app().getString(R.string.over_40, now), text(hot, R.id.textOverheat));
        // 500 ms is the vibration with the default preferences and an idle call state.
        assertEquals(500, vibrated());
        hot.findViewById(R.id.imgClose).performClick();
        assertNull(Phone.overlay(OverheatAdView.class));
    }

    /**
     * Sets a reading, lets one refresh run and closes any overheat window it finds. It returns
     * that window, or null, so callers can tell whether this reading showed one.
     */
    private static OverheatAdView heat(int temperature) {
        Phone.battery(temperature);
        Phone.later(10000);
        OverheatAdView hot = Phone.overlay(OverheatAdView.class);
        if (hot != null) {
            hot.findViewById(R.id.imgClose).performClick();
        }
        return hot;
    }

    @Test
    public void overheatShowsOnlyOnCrossingAndVibratesOnlyWhenAllowedAndIdle() {
        start();
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        // The window still shows during a call: 410 crosses forty from the starting 315.
        assertNotNull(heat(410));
        // 420 stays above forty, so there is no new crossing and no window.
        assertNull(heat(420));
        // Dropping to 300 makes the next rise count as a crossing again.
        heat(300);
        callState(TelephonyManager.CALL_STATE_IDLE);
        EdgePrefs.putBoolean(Phone.app(), EdgePrefs.vibrateOverheatKey, false);
        // 400 counts as a crossing. With vibration turned off, and no vibration during the earlier
        // call either, the vibrator still reads 0.
        assertNotNull(heat(400));
        assertEquals(0, vibrated());
        heat(300);
        EdgePrefs.putBoolean(Phone.app(), EdgePrefs.vibrateOverheatKey, true);
        // A crossing vibrates for 500 ms only when the preference is on and no call is in
        // progress.
        assertNotNull(heat(450));
        assertEquals(500, vibrated());
    }

    @Test
    public void screenOffLocksWithDeviceAdminAndOtherwiseAsksForIt() {
        start();
        View button = panel().findViewById(R.id.imageScreenOff);
        // Without an active admin, the button starts DeviceMgrActivity instead of locking the
        // screen.
        button.performClick();
        Intent ask = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(DeviceMgrActivity.class.getName(), ask.getComponent().getClassName());
        ActivityController<DeviceMgrActivity> mgr = Robolectric.buildActivity(DeviceMgrActivity.class, ask).setup();
        // DeviceMgrActivity asks for ACTION_ADD_DEVICE_ADMIN naming MyDeviceAdminReceiver, and
        // finishes once the result comes back OK.
        ShadowActivity.IntentForResult request = shadowOf(mgr.get()).getNextStartedActivityForResult();
        ComponentName admin = new ComponentName(Phone.app(), MyDeviceAdminReceiver.class);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        shadowOf(mgr.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(mgr.get().isFinishing());
        mgr.destroy();

        KeyguardManager keyguard = (KeyguardManager) Phone.app().getSystemService(Context.KEYGUARD_SERVICE);
        assertFalse(keyguard.isKeyguardLocked());
        // Once the receiver is an active admin, the same button locks the keyguard.
        shadowOf((DevicePolicyManager) Phone.app().getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        button.performClick();
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void settingsButtonOpensTheMainScreen() {
        start();
        panel().findViewById(R.id.imageSetting).performClick();
        Intent open = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // NEW_TASK is required when an activity is started from outside an activity, as it is from
        // the service's panel.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void rotationRealignsThePanelAndTheEdgeStrip() {
        start();
        FloatingPanel panel = panel();
        WindowManager wm = (WindowManager) Phone.app().getSystemService(Context.WINDOW_SERVICE);
        int portrait = wm.getDefaultDisplay().getWidth();
        // The new qualifiers change the display width, but the service realigns only when
        // CONFIGURATION_CHANGED arrives.
        RuntimeEnvironment.setQualifiers("+land");
        send(Intent.ACTION_CONFIGURATION_CHANGED);
        int landscape = wm.getDefaultDisplay().getWidth();
        assertNotEquals(portrait, landscape);
        // The panel stays against the right edge: x equals the display width minus the panel's own
        // width.
        assertEquals(landscape - params(panel).width, params(panel).x);

        // A 100-pixel swipe followed by 200 ms replaces the panel with the collapsed strip.
        Phone.swipe(panel, 100, 0);
        Phone.later(200);
        CollapsePanel strip = Phone.overlay(CollapsePanel.class);
        assertNull(panel());
        RuntimeEnvironment.setQualifiers("+port");
        send(Intent.ACTION_CONFIGURATION_CHANGED);
        // The strip is 10 dp wide, turned into pixels with the display density. After the turn
        // back to portrait it is right-aligned too.
        assertEquals((int) (10 * Phone.app().getResources().getDisplayMetrics().density), params(strip).width);
        assertEquals(portrait - params(strip).width, params(strip).x);
    }
}
