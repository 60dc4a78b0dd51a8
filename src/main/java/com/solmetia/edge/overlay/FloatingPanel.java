/*
 * Builds the floating overlay of six action buttons, each with a tinted background, plus text
 * views for memory use, free storage and temperature. Each button click gives vibration feedback
 * and then calls one PanelActions callback. One shared touch listener turns horizontal drags and
 * outside touches into onSwipeHide or onSwipeShow. The constructor finds the views first, then
 * sets the window params, the tints and the alpha in that order. show() attaches the window at the
 * right edge, records mode 0 in ControlService and shows a one-time slide tip, while hide()
 * detaches it.
 */
package com.solmetia.edge.overlay;

import android.content.Context;
import android.graphics.Color;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmetia.edge.R;
import com.solmetia.edge.service.ControlService;
import com.solmetia.edge.util.AppUtils;
import com.solmetia.edge.util.EdgePrefs;
import com.solmetia.edge.util.JNIUtil;
import com.solmetia.edge.widget.CircleView;

/**
 * The LinearLayout shown as an overlay window. This class represents the floating panel that user sees. Also handles UI updates like temperature, memory, storage level.
 */
public class FloatingPanel extends LinearLayout
{
    Context context;
    private WindowManager windowManager;
    /**
     * All six buttons share touchListener and each forwards its click to one PanelActions method.
     */
    public ImageView screenOffButton, flashLightButton, volumeOffButton, cleanButton, boostButton, settingButton;
    /**
     * Rewritten by setMemoryUsage, setStorageAvailable and setTemperature.
     */
    public TextView cleanText, boostText, tempText;

    /**
     * Receives the swipe callbacks from touchListener; it is the same object the button clicks
     * call through the constructor parameter.
     */
    PanelActions listener = null;

    public FloatingPanel(Context c, final PanelActions l)
    {
        super(c);
        context = c;
        listener = l;

        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // Inflating with attachToRoot true makes the panel the parent of the layout, so the
        // findViewById calls below search its children.
        LayoutInflater.from(context).inflate(R.layout.floating_panel, this, true);
        this.setOnTouchListener(touchListener);

        screenOffButton = (ImageView)findViewById(R.id.imageScreenOff);
        flashLightButton = (ImageView)findViewById(R.id.imageFlashLight);
        volumeOffButton = (ImageView)findViewById(R.id.imageVolumeOff);
        cleanButton = (ImageView)findViewById(R.id.imageClean);
        boostButton = (ImageView)findViewById(R.id.imageBoost);
        settingButton = (ImageView)findViewById(R.id.imageSetting);
        // Every button shares the touch listener, so a drag that begins on a button still counts
        // as a swipe, and because the listener returns false, clicks still fire.
        screenOffButton.setOnTouchListener(touchListener);
        flashLightButton.setOnTouchListener(touchListener);
        volumeOffButton.setOnTouchListener(touchListener);
        cleanButton.setOnTouchListener(touchListener);
        boostButton.setOnTouchListener(touchListener);
        settingButton.setOnTouchListener(touchListener);

        screenOffButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                vibrateFeedback();
                l.onScreenOff();
            }});

        flashLightButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                vibrateFeedback();
                l.onFlashLight();
            }});

        volumeOffButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                vibrateFeedback();
                l.onVolumeOff();
            }});

        cleanButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                vibrateFeedback();
                l.onClean();
            }});

        boostButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                vibrateFeedback();
                l.onBoost();
            }});

        settingButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                vibrateFeedback();
                l.onSettings();
            }});

        cleanText = (TextView)findViewById(R.id.textClean);
        boostText = (TextView)findViewById(R.id.textBoost);
        tempText = (TextView)findViewById(R.id.textTemp);

        setupLayoutParams();
        // An alpha of 128 makes the tint circles about half transparent, while setPanelAlpha then
        // gives icons and text 192.
        addTintBackgrounds(c, 128);
        // Must run after the text views are found, because it reads their current colors.
        setPanelAlpha(192);
    }

    /**
     * Inserts a CircleView of a fixed color into each button's RelativeLayout at index 0, so it is
     * drawn before that layout's other children and sits behind the button.
     */
    private void addTintBackgrounds(Context c, int alpha)
    {
        ((RelativeLayout)findViewById(R.id.layoutScreenOff)).addView(new CircleView(c, Color.argb(alpha, 54, 151, 220)), 0);
        ((RelativeLayout)findViewById(R.id.layoutFlashLight)).addView(new CircleView(c, Color.argb(alpha, 65, 208, 55)), 0);
        ((RelativeLayout)findViewById(R.id.layoutVolumeOff)).addView(new CircleView(c, Color.argb(alpha, 255, 153, 255)), 0);
        ((RelativeLayout)findViewById(R.id.layoutClean)).addView(new CircleView(c, Color.argb(alpha, 255, 234, 1)), 0);
        ((RelativeLayout)findViewById(R.id.layoutBoost)).addView(new CircleView(c, Color.argb(alpha, 255, 128, 0)), 0);
        ((RelativeLayout)findViewById(R.id.layoutSetting)).addView(new CircleView(c, Color.argb(alpha, 48, 134, 143)), 0);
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
     * Plays a 20 ms vibration only when the vibrate-button preference is on; each button click
     * calls it before its callback.
     */
    final void vibrateFeedback()
    {
        if( EdgePrefs.getBoolean(context, EdgePrefs.vibrateBtnKey) )
        {
            ((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(20);
        }
    }

    /**
     * Gives all six icons and all three texts the same alpha.
     */
    private void setPanelAlpha(int alpha)
    {
        screenOffButton.setImageAlpha(alpha);
        flashLightButton.setImageAlpha(alpha);
        volumeOffButton.setImageAlpha(alpha);
        cleanButton.setImageAlpha(alpha);
        boostButton.setImageAlpha(alpha);
        settingButton.setImageAlpha(alpha);

        int textCol = cleanText.getCurrentTextColor();
        // Keeps the current RGB and replaces only the alpha; for example, opaque white 0xFFFFFFFF
        // with 192 becomes 0xC0FFFFFF.
        cleanText.setTextColor(Color.argb(alpha, Color.red(textCol), Color.green(textCol), Color.blue(textCol)));
        textCol = boostText.getCurrentTextColor();
        boostText.setTextColor(Color.argb(alpha, Color.red(textCol), Color.green(textCol), Color.blue(textCol)));
        textCol = tempText.getCurrentTextColor();
        tempText.setTextColor(Color.argb(alpha, Color.red(textCol), Color.green(textCol), Color.blue(textCol)));
    }

    /*==============================================================================================
    AUTO-ALIGN SYSTEM
    ==============================================================================================*/

    public void alignRight()
    {
        // This is the params object from setupLayoutParams, so show() passes the updated position
        // to addView.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams)getLayoutParams();

        // Set x/y coordinates of the panel.
        params.x = windowManager.getDefaultDisplay().getWidth() - params.width;
        // A y of 0 with TOP gravity pins the panel to the top edge.
        params.y = 0;
        setLayoutParams(params);
    }


    /*==============================================================================================
    SLIDE GESTURE HANDLING
    ==============================================================================================*/

    float rawY, downX = 0, downY = 0, rawX;
    /**
     * Drag distances in pixels, recomputed from 8 dp and 12 dp at every ACTION_DOWN, so hiding
     * needs a shorter drag than showing.
     */
    int hideThreshold, showThreshold;

    // High-level hook of touch-event. Used to propagate slide-show/slide-hide gestures to the listener.
    OnTouchListener touchListener = new OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // rawX is overwritten on each event, while downX keeps the ACTION_DOWN value; rawX
            // minus downX is the drag so far.
            rawX = event.getRawX();
            rawY = event.getRawY() - AppUtils.getStatusBarHeight(context);

            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    downX = rawX;
                    downY = rawY;
                    // For example, if dpToPx gives 16 px and 24 px, a drag from x=900 to 920 (+20)
                    // calls onSwipeHide and one from 900 to 870 (-30) calls onSwipeShow.
                    hideThreshold = AppUtils.dpToPx(getResources(), 8);
                    showThreshold = AppUtils.dpToPx(getResources(), 12);
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    // An outside touch triggers onSwipeHide only while AppUtils.enabled is true.
                    if (AppUtils.enabled) listener.onSwipeHide();
                    break;
                // Each MOVE event past a threshold calls the listener again, so one drag can
                // produce many onSwipeHide or onSwipeShow calls.
                case MotionEvent.ACTION_MOVE:
                    if ( (rawX - downX) > hideThreshold )   // If the rightward X-movement exceeds the threshold, hide this view.
                    {
                        Log.e("Test", "Hide : absX = " + rawX + " downX = " + downX);
                        listener.onSwipeHide();
                    }
                    else Log.e("Test", "No : absX = " + rawX + " downX = " + downX);
                    if ( (rawX - downX) < -showThreshold )   // If the leftward X-movement exceeds the threshold, request show.
                    {
                        listener.onSwipeShow();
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
        // updateViewLayout throws for a view that is not attached, so updates are skipped while
        // the panel is hidden; any other failure is printed and ignored.
        if (windowManager != null)
            if (newParams != null)
                if (getWindowToken() != null) { // Only try to update when this view is displayed.
                    try {
                        windowManager.updateViewLayout(this, newParams);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
    }

    /**
     * Attaches the panel only when it is not yet attached and has layout params; alignRight runs
     * first so x uses the current display width.
     */
    public void show()
    {
        if (windowManager != null)
            if (getLayoutParams() != null)
                if (getWindowToken() == null) {
                    try {
                        alignRight();
                        // The mode and first-use steps run only after addView returns, so a failed
                        // add changes neither.
                        windowManager.addView(this, getLayoutParams());

                        // Set UI mode to general panel (0).
                        ControlService.modeIndex = 0;

                        // If it is first use, show slide tip message.
                        if(EdgePrefs.isFirstUse(context))
                        {
                            // The flag is cleared before the tip is built, so the tip is offered
                            // only once, even if showing it throws into the catch below.
                            EdgePrefs.setFirstUse(context, false);
                            SlideTipView tipView = new SlideTipView(context);
                            tipView.showWindow();
                        }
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
     * Detaches the window only while it is attached; the views and their text stay as they are for
     * the next show().
     */
    public void hide()
    {
        if (windowManager != null)
                if (getWindowToken() != null) { // Only try to removeView when this view is added.
                    try {
                        windowManager.removeView(this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
    }

    /*==============================================================================================
    APPEARANCE UPDATES
    ==============================================================================================*/

    public void setMemoryUsage(int percent)
    {
        // For example, 45 becomes " 45%".
        boostText.setText(" "+percent+"%");
    }

    public void setStorageAvailable(long bytesAvailable)
    {
        // The readable size comes from AppUtils.formatFileSize, with a leading space like the
        // other labels.
        cleanText.setText(" " + AppUtils.formatFileSize(context, bytesAvailable));
    }

    /**
     * Input is in tenths of a degree and 400 (40 °C) is the red threshold. For example, 415 turns
     * the text red and shows "  41°C" because integer division drops the fraction, while 385 uses
     * the pale color and shows "  38°C". A value of -1 clears the text, after the color has
     * already been set.
     */
    public void setTemperature(int celsius)
    {
        int tc = tempText.getCurrentTextColor();
        if( celsius >= 400 )
        {
            // Both colors keep the current alpha, so the 192 from setPanelAlpha survives.
            tc = Color.argb(Color.alpha(tc), 255, 102, 102);
        }
        else
        {
            tc = Color.argb(Color.alpha(tc), 204, 255, 255);
        }
        tempText.setTextColor(tc);
        if( celsius != -1 )
        {
            celsius /= 10;
            tempText.setText("  " + String.valueOf(celsius) + "°C");
        }
        else
        {
            tempText.setText("");
        }
    }

}
