/*
 * Shows a thin handle as a floating window on the right screen edge and turns touches on it into
 * one of two actions: a vertical drag that moves the handle, or a leftward swipe reported to an
 * ExpandListener. show() first calls placeAtEdge, which sizes the handle for the current
 * orientation and restores the vertical position kept in EdgePrefs. hide() detaches it. A shared
 * Handler fades the background to 30% opacity two seconds after show or after a touch ends.
 * cancelHide undoes that fade when a touch starts or the panel is shown again.
 */
package com.solmetia.edge.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solmetia.edge.R;
import com.solmetia.edge.service.ControlService;
import com.solmetia.edge.util.AppUtils;
import com.solmetia.edge.util.EdgePrefs;
import com.solmetia.edge.util.JNIUtil;

public class CollapsePanel extends LinearLayout {

    Context context;
    ExpandListener listener = null;
    private WindowManager windowManager;
    RelativeLayout layoutBk;
    /**
     * A single instance is reused for every fade: hideRunnable starts it and cancelHide cancels
     * it.
     */
    AlphaAnimation fadeAnimation = new AlphaAnimation(1, 0.3f);

    public CollapsePanel(Context context, ExpandListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(context).inflate(R.layout.floating_panel_collapse, this, true);
        this.setOnTouchListener(touchListener);
        initLayoutParams();
        layoutBk = (RelativeLayout) findViewById(R.id.layoutBK);
    }

    /**
     * Only type, flags, format and gravity are set here; placeAtEdge fills in width, height, x and
     * y before each addView.
     */
    private void initLayoutParams() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = JNIUtil.getType();
        layoutParams.flags = JNIUtil.getFlagAction();
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        this.setLayoutParams(layoutParams);
    }

    public void show() {
        // A non-null window token means the view is already attached, so a repeated show does
        // nothing rather than adding the view twice.
        if (windowManager != null && getLayoutParams() != null && getWindowToken() == null) {
            try {
                placeAtEdge(false);
                windowManager.addView(this, getLayoutParams());
                // Cancelling first clears any pending or applied fade, so the two-second timer
                // restarts from a fully opaque handle.
                cancelHide();
                scheduleHide();
            } catch (SecurityException secureException) {
                Log.e("SecurityException", "message = " + secureException.getMessage());
                AppUtils.showOverlayPermissionRequest(context);
                AppUtils.stopServiceByClass(context, ControlService.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void updateLayout(WindowManager.LayoutParams layoutParams) {
        if (windowManager != null && layoutParams != null && getWindowToken() != null) {
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void placeAtEdge(boolean useRelativePositionX) {
        int w = windowManager.getDefaultDisplay().getWidth();
        int h = windowManager.getDefaultDisplay().getHeight() - AppUtils.getStatusBarHeight(context);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) this.getLayoutParams();
        // Portrait, meaning width is less than the usable height, gives a 10 by 200 dp strip;
        // otherwise the strip is 18 by 120 dp.
        if (w < h) {
            params.width = AppUtils.dpToPx(getResources(), 10);
            params.height = AppUtils.dpToPx(getResources(), 200);
        } else {
            params.width = AppUtils.dpToPx(getResources(), 18);
            params.height = AppUtils.dpToPx(getResources(), 120);
        }
        // x puts the right edge of the handle on the right edge of the display.
        params.x = w - params.width;
        int oldY = EdgePrefs.getPosY(context);
        // A stored -1 counts as no saved position, so the centred y is computed and stored.
        if (oldY == -1) {
            // init vertical center position
            params.y = (h - params.height) / 2;
            EdgePrefs.savePosY(context, params.y);
        } else {
            if (useRelativePositionX) {
                // Scales the stored y by usable height over width. With oldY 600, h 1008 and w
                // 1920 this gives 600 * 1008 / 1920 = 315. Multiplying first matters because 1008
                // / 1920 alone is 0 in integer division.
                oldY = oldY * h / w;
                params.y = oldY;
                EdgePrefs.savePosY(context, params.y);
            } else {
                params.y = oldY;
            }
        }
        this.setLayoutParams(params);
    }

    public void hide() {
        if (windowManager != null && getWindowToken() != null) {
            try {
                windowManager.removeView(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void scheduleHide() {
        // Only one post stays pending because the callers cancel first: show cancels directly, and
        // a touch cancels on ACTION_DOWN before ACTION_UP reschedules.
        handler.postDelayed(hideRunnable, 2000);
    }

    public void cancelHide() {
        handler.removeCallbacks(hideRunnable);
        fadeAnimation.cancel();
        // Clearing the animation drops the filled-after 30% state, so the background returns to
        // full opacity.
        layoutBk.clearAnimation();
    }

    Handler handler = new Handler();
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // setFillAfter holds the background at 30% after the 800 ms fade instead of letting it
            // snap back.
            fadeAnimation.setDuration(800);
            fadeAnimation.setFillAfter(true);
            fadeAnimation.startNow();
            layoutBk.startAnimation(fadeAnimation);
        }
    };

    // touch event
    float rawX, rawY, downX, downY, startRawX = 0, startRawY = 0;
    /**
     * Becomes true once vertical motion beats horizontal motion and passes the touch slop. It
     * stays true until the next ACTION_DOWN, so a drag cannot turn into an expand swipe.
     */
    boolean dragging;
    int touchSlop, swipeThreshold;

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            rawX = event.getRawX();
            // Subtracting the status bar height matches the usable height that placeAtEdge
            // positions against.
            rawY = event.getRawY() - AppUtils.getStatusBarHeight(context);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    startRawX = rawX;
                    startRawY = rawY;
                    dragging = false;
                    touchSlop = AppUtils.dpToPx(getResources(), 8);
                    swipeThreshold = AppUtils.dpToPx(getResources(), 20);
                    cancelHide();
                    break;
                case MotionEvent.ACTION_UP:
                    downX = downY = 0;
                    if (dragging) {
                        // Only a real drag stores its final y; a tap or swipe keeps the saved
                        // position.
                        EdgePrefs.savePosY(context, params.y);
                    }
                    scheduleHide();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dist = Math.abs(rawX - startRawX);
                    float distY = Math.abs(rawY - startRawY);
                    if (distY > dist && distY > touchSlop) {
                        dragging = true;
                    }
                    if (dragging) {
                        // Subtracting downY, the finger's offset inside the view at touch-down,
                        // keeps that offset during the drag: with downY 50 and rawY 700, y becomes
                        // 650.
                        params.y = (int) (rawY - downY);
                        updateLayout(params);
                    } else if (rawX - startRawX < -swipeThreshold) {
                        listener.onExpand();
                    }
                    break;
            }
            // Returning true consumes every event, so the panel receives the whole gesture.
            return true;
        }
    };
}
