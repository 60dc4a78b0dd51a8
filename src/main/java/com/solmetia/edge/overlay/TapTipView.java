/*
 * Shows a full-screen overlay tip in which a hand image shrinks on a loop, and closes it with its
 * OK button. showWindow attaches the window and starts tapRunnable on the shared Handler;
 * hideWindow cancels the loop and removes the window.
 */
package com.solmetia.edge.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solmetia.edge.R;
import com.solmetia.edge.util.JNIUtil;

public class TapTipView extends RelativeLayout {
	private static final String TAG = TapTipView.class.getSimpleName();

	private WindowManager.LayoutParams layoutParams;
	private WindowManager windowManager;
	private Context context;

	ImageView handView;

    /**
     * CONSTRUCTOR
     */
	public TapTipView(Context context) {
		super(context);
		this.context = context;

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(R.layout.floating_animation_tip_tap, this, true);
		initLayoutParams(context);

		// get UIs
		handView = (ImageView) findViewById(R.id.imgHand);
		Button okButton = (Button) findViewById(R.id.btnOK);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only hides this window; unlike SlideTipView, no further tip is opened.
				hideWindow();
			}
		});
	}

	/**
	 * Setup layout params.
	 */
	private void initLayoutParams(Context context) {
		layoutParams = new WindowManager.LayoutParams();
		// Covers the whole screen from the top-left corner, so showWindow adds it without
		// positioning.
		layoutParams.x = 0;
		layoutParams.y = 0;
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.type = JNIUtil.getType();
		layoutParams.flags = JNIUtil.getFlagAction();
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		setLayoutParams(layoutParams);
	}

	final Handler handler = new Handler();
	final Runnable tapRunnable = new Runnable() {
		@Override
        public void run() {
			handView.animate()
			.setDuration(0)
			.scaleX(1)
			.scaleY(1)
			.start();
			// Each pass resets the hand to full size, then scales it to 60% over 1600 ms; the 1700
			// ms repost leaves a 100 ms pause at the small size.
			handView.animate()
			.setDuration(1600)
			.scaleX(0.6f)
			.scaleY(0.6f)
			.start();
			handler.postDelayed(tapRunnable, 1700);
        }
	};

	/**
	 * Show tap animation window
	 */
	public void showWindow() {
		// add window on top
		if (windowManager == null
				|| getLayoutParams() == null || getWindowToken() != null)
			return;

		try {
			// The loop is posted only after addView succeeds, so a failed add leaves no loop
			// running.
			windowManager.addView(this, getLayoutParams());

			// start animating hand
			handler.postDelayed(tapRunnable, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hide animation window
	 */
	public void hideWindow() {
		// Cancelled before the attachment check so the loop stops even if the window was never
		// added.
		handler.removeCallbacks(tapRunnable);

		// remove the overlay
		if (windowManager == null || getWindowToken() == null)
			return;

		try {
			windowManager.removeView(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
