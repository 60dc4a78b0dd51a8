/*
 * Shows an overheat warning card with a native ad as a floating overlay window. alertOverheat asks
 * the NativeAdController to reload, and both its loaded and failed callbacks lead to showAd, so
 * the card appears whether or not an ad arrives. showAd fills in the current time, makes the card
 * visible, centers and attaches the window, and may vibrate. The close button and dismissAd both
 * release the loader and remove the window.
 */
package com.solmetia.edge.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmetia.edge.R;
import com.solmetia.edge.a.NativeAdController;
import com.solmetia.edge.a.NativeAdListener;
import com.solmetia.edge.util.AppUtils;
import com.solmetia.edge.util.EdgePrefs;
import com.solmetia.edge.util.JNIUtil;

public class OverheatAdView extends RelativeLayout implements NativeAdListener {
	private static final String TAG = OverheatAdView.class.getSimpleName();

	private Context context;
	private WindowManager.LayoutParams layoutParams;
	private WindowManager windowManager;
	private LinearLayout overheatLayout;
	private TextView overheatText;
	private ImageView closeButton;

	private NativeAdController adLoader;

	public OverheatAdView(Context context) {
		super(context);
		this.context = context;

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(R.layout.floating_ad_overheat, this, true);
		initLayoutParams(context);

		// get UIs
        overheatLayout = (LinearLayout) findViewById(R.id.layoutOverheat);
        overheatText = (TextView) findViewById(R.id.textOverheat);
        closeButton = (ImageView) findViewById(R.id.imgClose);
        // The close icon takes the same path as dismissAd, releasing the ad loader as well as
        // hiding the card.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	dismissAd();
            }
        });

        // init ad loader
        LinearLayout adBox = (LinearLayout) findViewById(R.id.native_ad_container);
    	// This view registers itself as the listener, so ad results arrive in onAdLoaded and
    	// onAdFailed below.
    	adLoader = new NativeAdController(context, adBox,
    			"YOUR_PLACEMENT_ID",
    					null, this);
	}

	private void initLayoutParams(Context context) {
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.type = JNIUtil.getType();
		layoutParams.flags = JNIUtil.getFlagAction();
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		setLayoutParams(layoutParams);
	}

	private void showAd() {
        String sTime = AppUtils.formatTime(System.currentTimeMillis());
        // Text and visibility are updated before the attachment check, so a second alert while the
        // card is up refreshes the time but neither re-adds the window nor vibrates again.
        overheatText.setText(context.getString(R.string.over_40, sTime));
        closeButton.setVisibility(View.VISIBLE);
        overheatLayout.setVisibility(View.VISIBLE);

		// add window on top of window
		if (windowManager == null ||
				getLayoutParams() == null || getWindowToken() != null)
			return;

		try {
	        centerWindow();
			windowManager.addView(this, getLayoutParams());
			vibrateDevice();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hideAd() {
        closeButton.setVisibility(View.GONE);
        overheatLayout.setVisibility(View.GONE);

		// remove window
		if (windowManager == null || getWindowToken() == null)
			return;

		try {
			windowManager.removeView(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void vibrateDevice() {
        //Vibrate feedback
	    if (EdgePrefs.getBoolean(context, EdgePrefs.vibrateOverheatKey) &&
	    		AppUtils.isCallIdle(context)) {
	    	Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	    	vibrator.vibrate(500);
	    }
	}

    public void alertOverheat() {
    	adLoader.reload(false);
    }

    /**
     * The ad loader is released before the window is removed. alertOverheat only calls
     * reload(false) and leaves the window attached.
     */
    public void dismissAd() {
    	adLoader.release();
    	hideAd();
    }

	@Override
	public void onAdClicked() {
	}

	@Override
	public void onAdLoaded() {
		showAd();
	}

	@Override
	public void onAdFailed() {
		// A failed load still shows the warning card.
		showAd();
	}

	public void centerWindow() {
		int x, y;

		int displayWidth = windowManager.getDefaultDisplay().getWidth();
		int displayHeight = windowManager.getDefaultDisplay().getHeight() - AppUtils.getStatusBarHeight(context);

		// Centers a 274 x 200 dp box in the area below the status bar; on a 1080 px wide screen
		// where 274 dp is 822 px, x = (1080 - 822) / 2 = 129.
		x = (displayWidth - AppUtils.dpToPx(context.getResources(), 274)) / 2;
		y = (displayHeight - AppUtils.dpToPx(context.getResources(), 200)) / 2;

		WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
		params.x = x;
		params.y = y;
		setLayoutParams(params);
	}
}
