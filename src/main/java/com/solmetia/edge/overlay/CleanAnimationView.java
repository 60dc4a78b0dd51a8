/*
 * Runs a floating overlay window in which four trash icons take turns flying up and fading until a
 * caller asks it to finish. showWindow centers and attaches the window, resets the step state and
 * starts animateRunnable. That runnable fires every 350 ms on the shared Handler and animates one
 * icon per tick. setFinishListener marks the finish request; the loop then continues until icon 4
 * has run at least once, waits one more interval, removes the window and calls the CleanListener.
 */
package com.solmetia.edge.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solmetia.edge.R;
import com.solmetia.edge.util.AppUtils;
import com.solmetia.edge.util.JNIUtil;

public class CleanAnimationView extends LinearLayout {
	private static final String TAG = CleanAnimationView.class.getSimpleName();

	private Context context;
	private WindowManager.LayoutParams layoutParams;
	private WindowManager windowManager;

	private ImageView trashIcon1;
	private ImageView trashIcon2;
	private ImageView trashIcon3;
	private ImageView trashIcon4;

	// call this method when finished
	CleanListener listener = null;

    /**
     * CONSTRUCTOR
     */
	public CleanAnimationView(Context context) {
		super(context);
		this.context = context;

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(R.layout.floating_animation_clean, this, true);
		initLayoutParams(context);

		// get UIs
		trashIcon1 = (ImageView) findViewById(R.id.trash1);
		trashIcon2 = (ImageView) findViewById(R.id.trash2);
		trashIcon3 = (ImageView) findViewById(R.id.trash3);
		trashIcon4 = (ImageView) findViewById(R.id.trash4);
	}

	/**
	 * Setup layout params.
	 */
	private void initLayoutParams(Context context) {
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.type = JNIUtil.getType();
		layoutParams.flags = JNIUtil.getFlagDisplay();
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.windowAnimations = android.R.style.Animation_Translucent;
		setLayoutParams(layoutParams);
	}

	/**
	 * Which icon animates next, always 1 to 4.
	 */
	private int trashStep = 1;
	/**
	 * Both flags must be true before the loop stops: finishRequested is set by setFinishListener,
	 * and cycleComplete is set when icon 4 animates.
	 */
	boolean finishRequested = false;
	boolean cycleComplete = false;

	final android.os.Handler handler = new Handler();
	final Runnable animateRunnable = new Runnable() {
		@Override
        public void run() {
			if (finishRequested && cycleComplete) {	// finish requested and a full cycle shown
				// call finish listener after one more step interval
				handler.postDelayed(finishRunnable, 350);
			} else {
				// animating cleanning icon now
				animateTrash();
				handler.postDelayed(animateRunnable, 350);
			}
        }
	};

	/**
	 * animate cleanning icon
	 */
	final void animateTrash() {
		switch (trashStep) {
		case 1:
			// Each case first snaps its icon back to full opacity and its start position with no
			// duration, then fades it over 700 ms while rotating and lifting it. Because a tick is
			// 350 ms, two icons are in motion at once.
			trashIcon1.animate()
			.setDuration(0)
			.alpha(1.f)
			.translationY(0)
			.start();
			trashIcon1.animate()
			.setDuration(700)
			.alpha(0.f)
			.rotationBy(-180)
			.translationY(-AppUtils.dpToPx(getResources(), 90))
			.start();
			break;
		case 2:
			trashIcon2.animate()
			.setDuration(0)
			.alpha(1.f)
			.translationY(0)
			.start();
			trashIcon2.animate()
			.setDuration(700)
			.alpha(0.f)
			.rotationBy(90)
			.translationY(-AppUtils.dpToPx(getResources(), 105))
			.start();
			break;
		case 3:
			trashIcon3.animate()
			.setDuration(0)
			.alpha(1.f)
			.translationY(0)
			.start();
			trashIcon3.animate()
			.setDuration(700)
			.alpha(0.f)
			.rotationBy(180)
			.translationY(-AppUtils.dpToPx(getResources(), 90))
			.start();
			break;
		case 4:
			trashIcon4.animate()
			.setDuration(0)
			.alpha(1.f)
			.translationY(0)
			.start();
			trashIcon4.animate()
			.setDuration(700)
			.alpha(0.f)
			.rotationBy(-90)
			.translationY(-AppUtils.dpToPx(getResources(), 105))
			.start();
			// one complete cycle
			cycleComplete = true;
			break;
		}
		// re-calculate step
		trashStep = (trashStep % 4) + 1;
	}

	final Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			hideWindow();
			if (listener != null) {
	        	listener.onCleanFinished();
			}
		}
	};

	/**
	 * Position clean animation window on the overlay
	 */
	public void positionWindow() {
		int x, y;
		int displayWidth = windowManager.getDefaultDisplay().getWidth();
		int displayHeight = windowManager.getDefaultDisplay().getHeight() - AppUtils.getStatusBarHeight(context);

		// Centers a 264 x 180 dp box in the display area below the status bar.
		x = (displayWidth - AppUtils.dpToPx(context.getResources(), 264)) / 2;
		y = (displayHeight - AppUtils.dpToPx(context.getResources(), 180)) / 2;

		WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
		params.x = x;
		params.y = y;
		setLayoutParams(params);
	}

	/**
	 * Set cleanning finishing listener
	 */
	public void setFinishListener(CleanListener listener) {
		this.listener = listener;
		// showWindow sets this back to false, so this must be called after showWindow or the
		// finish request is lost.
		finishRequested = true;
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
			positionWindow();
			windowManager.addView(this, getLayoutParams());

			// start animating trash icons
			trashStep = 1;
			finishRequested = false;
			cycleComplete = false;
			handler.postDelayed(animateRunnable, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hide clean animation window from top overlay
	 */
	public void hideWindow() {
		// Both runnables are cancelled before the attachment check so the loop stops even if the
		// window was never added.
		handler.removeCallbacks(animateRunnable);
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
