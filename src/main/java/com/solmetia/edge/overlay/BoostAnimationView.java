/*
 * Shows a floating overlay window in which a rocket spins its engine and then flies off, reporting
 * the end through a BoostListener. showWindow centers and attaches the window, resets the rocket
 * and starts a spin loop on the shared Handler. startRocket then launches the rocket and schedules
 * finishRunnable, which removes the window and calls the listener. hideWindow cancels both pending
 * runnables, so calling it early stops the loop and drops the callback.
 */
package com.solmetia.edge.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solmetia.edge.R;
import com.solmetia.edge.util.AppUtils;
import com.solmetia.edge.util.JNIUtil;

public class BoostAnimationView extends LinearLayout {
	private static final String TAG = BoostAnimationView.class.getSimpleName();

	private Context context;
	private WindowManager.LayoutParams layoutParams;
	private WindowManager windowManager;

	private RelativeLayout rocketLayout;
	ImageView engineView;

	// call this method when finished
	BoostListener listener = null;

    /**
     * CONSTRUCTOR
     */
	public BoostAnimationView(Context context) {
		super(context);
		this.context = context;

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(R.layout.floating_animation_boost, this, true);
		initLayoutParams(context);

		// get UIs
		rocketLayout = (RelativeLayout) findViewById(R.id.layoutRocket);
		engineView = (ImageView) findViewById(R.id.engine);

	}

	/**
	 * Setup layout params.
	 */
	private void initLayoutParams(Context context) {
		layoutParams = new WindowManager.LayoutParams();
		// Height is left unset here because resizeWindow picks it from the screen orientation each
		// time the window is shown.
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.type = JNIUtil.getType();
		layoutParams.flags = JNIUtil.getFlagDisplay();
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.windowAnimations = android.R.style.Animation_InputMethod;
		setLayoutParams(layoutParams);
	}

	/**
	 * Position boost window on the top overlay
	 */
	public void resizeWindow() {
		int displayWidth = windowManager.getDefaultDisplay().getWidth();
		int displayHeight = windowManager.getDefaultDisplay().getHeight() - AppUtils.getStatusBarHeight(context);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();

		// adjust layout to landscape if needed
		if (displayWidth < displayHeight)
			params.height = AppUtils.dpToPx(context.getResources(), 420);
		else
			params.height = AppUtils.dpToPx(context.getResources(), 300);
		// center booster window
		params.x = (displayWidth - AppUtils.dpToPx(context.getResources(), 264)) / 2;
		params.y = (displayHeight - params.height) / 2;

		setLayoutParams(params);
	}

	/**
	 * Start boosting animation with callback listener
	 */
	public void startRocket(BoostListener listener) {
		this.listener = listener;

		// The rocket moves up 544 dp in 550 ms, and finishRunnable is timed to the same 550 ms so
		// the window closes as the flight ends.
		rocketLayout.animate().setDuration(550).translationY(-AppUtils.dpToPx(getResources(), 544)).start();
		handler.postDelayed(finishRunnable, 550);
	}

	/**
	 * Show window with animation
	 */
	public void showWindow() {
		// add window on top
		if (windowManager == null
				|| getLayoutParams() == null || getWindowToken() != null)
			return;

		try {
			resizeWindow();
			windowManager.addView(this, getLayoutParams());

			// Snaps the rocket back to its start position with no animation, so a window shown
			// again after a flight does not open with the rocket already gone.
			rocketLayout.animate().setDuration(0).translationY(0).start();
			handler.postDelayed(spinRunnable, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * rocket engine spining
	 */
	final Handler handler = new Handler();
	final Runnable spinRunnable = new Runnable() {
		@Override
		public void run() {
			engineView.animate()
			.setDuration(1000)
			.rotationBy(7200)
			.setInterpolator(new LinearInterpolator())
			.start();
			// Reposts itself every 1000 ms, matching the animation length, so the engine keeps
			// turning 7200 degrees per second (20 turns) until hideWindow removes the callback.
			handler.postDelayed(spinRunnable, 1000);
		}
	};

	/**
	 * Rocket finish flying
	 */
	final Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			hideWindow();
			if (listener != null)
				listener.onBoostFinished();
		}
	};

	/**
	 * Hide boost window from top overlay
	 */
	public void hideWindow() {
		// Callbacks are removed before the attachment check so the spin loop and pending finish
		// stop even when the window is not attached.
		handler.removeCallbacks(spinRunnable);
		handler.removeCallbacks(finishRunnable);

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
