/*
 * Shows a message as a floating toast-style overlay window, with an ad container that callers fill
 * from outside, and dismisses it after 2500 ms. showMessage sets the text, centers and attaches
 * the window, and schedules hideRunnable on the shared Handler; dismissToast removes the window
 * and then notifies the ToastListener.
 */
package com.solmetia.edge.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmetia.edge.R;
import com.solmetia.edge.util.AppUtils;
import com.solmetia.edge.util.JNIUtil;

public class ToastOverlay extends LinearLayout {
	private static final String TAG = ToastOverlay.class.getSimpleName();

	private Context context;
	private WindowManager.LayoutParams layoutParams;
	private WindowManager windowManager;

	private TextView messageView;
	private LinearLayout adContainer;

    /**
     * Replaced on every showMessage call, even one that returns early because the window is
     * already up, so the newest listener is the one notified when the shown toast goes away.
     */
    private ToastListener listener = null;

    /**
     * CONSTRUCTOR
     */
	public ToastOverlay(Context context) {
		super(context);
		this.context = context;

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(R.layout.floating_ad_toast, this, true);
		initLayoutParams(context);

		// get UIs
		messageView = (TextView) findViewById(R.id.textMessage);
		adContainer = (LinearLayout) findViewById(R.id.native_ad_container);
	}

	/**
	 * Setup layout params.
	 */
	private void initLayoutParams(Context context) {
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.type = JNIUtil.getType();
		layoutParams.flags = JNIUtil.getFlagAction();
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.windowAnimations = android.R.style.Animation_Toast;
		setLayoutParams(layoutParams);
	}

	/**
	 * Get ad container, to set up ad from outside
	 */
	public LinearLayout getAdContainer() {
		// Returns the container found in the inflated layout; callers put ad views into it.
		return adContainer;
	}

	/**
	 * Show window with given message
	 */
	public void showMessage(String message, ToastListener listener) {
		this.listener = listener;

		// add window on top
		if (windowManager == null
				|| getLayoutParams() == null || getWindowToken() != null)
			return;

		try {
			messageView.setText(message);
			positionWindow();

			// add window on top of window
			windowManager.addView(this, getLayoutParams());

			// hide automatically after a delay, dropping the hide of an earlier toast
			handler.removeCallbacks(hideRunnable);
	       	handler.postDelayed(hideRunnable, 2500);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Position toast window
	 */
	public void positionWindow() {
		int x, y;

		int displayWidth = windowManager.getDefaultDisplay().getWidth();
		int displayHeight = windowManager.getDefaultDisplay().getHeight() - AppUtils.getStatusBarHeight(context);

		// Centers a 274 x 180 dp box below the status bar; with a 1920 px tall display, a 72 px
		// status bar and 180 dp at 540 px, y = (1848 - 540) / 2 = 654.
		x = (displayWidth - AppUtils.dpToPx(context.getResources(), 274)) / 2;
		y = (displayHeight - AppUtils.dpToPx(context.getResources(), 180)) / 2;

		WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
		params.x = x;
		params.y = y;
		setLayoutParams(params);
	}

	final Handler handler = new Handler();
	final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			dismissToast();
		}
	};

	/**
	 * Hide window with message
	 */
	public void dismissToast() {
		// Returns without notifying when the window is not attached, so the listener is called
		// only for a toast that was actually removed.
		if (windowManager == null || getWindowToken() == null)
			return;

		try {
			// remove the overlay
			windowManager.removeView(this);

			// Reached only after removeView returns; if removeView throws, the catch skips the
			// listener.
			if (listener != null) {
				listener.onDismissed();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
