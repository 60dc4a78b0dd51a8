/*
 * Shows a full-screen overlay tip in which a hand image slides left on a loop, and on OK hands
 * over to a TapTipView. showWindow attaches the window and starts slideRunnable on the shared
 * Handler; hideWindow cancels the loop and removes the window.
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
import com.solmetia.edge.util.AppUtils;
import com.solmetia.edge.util.JNIUtil;

public class SlideTipView extends RelativeLayout {
	private static final String TAG = SlideTipView.class.getSimpleName();

	private WindowManager.LayoutParams layoutParams;
	private WindowManager windowManager;
	Context context;

	ImageView handView;

    /**
     * CONSTRUCTOR
     */
	public SlideTipView(Context context) {
		super(context);
		this.context = context;

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(R.layout.floating_animation_tip_slide, this, true);
		initLayoutParams(context);

		// get UIs
		handView = (ImageView) findViewById(R.id.imgHand);
		Button okButton = (Button) findViewById(R.id.btnOK);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideWindow();

				// chain to next tip
				new TapTipView(SlideTipView.this.context) .showWindow();
			}
		});
	}

	/**
	 * Setup layout params.
	 */
	private void initLayoutParams(Context context) {
		layoutParams = new WindowManager.LayoutParams();
		// Fixed at the top-left with MATCH_PARENT size, so the window covers the screen and needs
		// no positioning before it is added.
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
	final Runnable slideRunnable = new Runnable() {
		@Override
        public void run() {
			handView.animate()
			.setDuration(0)
			.translationX(0)
			.start();
			// Each pass snaps the hand back to its origin, then slides it 120 dp left over 1600
			// ms; reposting at 1700 ms leaves a 100 ms pause before the next pass.
			handView.animate()
			.setDuration(1600)
			.translationX(-AppUtils.dpToPx(getResources(), 120))
			.start();
			handler.postDelayed(slideRunnable, 1700);
        }
	};

	/**
	 * Show slide animation window
	 */
	public void showWindow() {
		// add window on top
		if (windowManager == null
				|| getLayoutParams() == null || getWindowToken() != null)
			return;

		try {
			windowManager.addView(this, getLayoutParams());

			// start animating hand
			handler.postDelayed(slideRunnable, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hide animation window
	 */
	public void hideWindow() {
		// Cancelled before the attachment check so the loop stops even when the window is not
		// attached.
		handler.removeCallbacks(slideRunnable);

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
