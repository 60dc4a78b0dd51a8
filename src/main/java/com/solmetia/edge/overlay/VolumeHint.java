/*
 * Shows a centred floating volume icon, either muted or playing, that removes itself 1800 ms after
 * the last showVolume call. Each call swaps the image, restarts the hide timer on a shared Handler
 * and attaches the window only if it is not already attached. hide clears both the pending timer
 * and the window.
 */
package com.solmetia.edge.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solmetia.edge.R;
import com.solmetia.edge.util.AppUtils;
import com.solmetia.edge.util.JNIUtil;

public class VolumeHint extends RelativeLayout {

	private static final String TAG = VolumeHint.class.getSimpleName();

	private Context context;
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	private ImageView volumeIcon;
	private final Handler handler = new Handler();
	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	public VolumeHint(Context context) {
		super(context);
		this.context = context;
		windowManager = (WindowManager) this.context
				.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(R.layout.floating_volume_hint,
				this, true);
		initLayoutParams(context);

		volumeIcon = (ImageView) this.findViewById(R.id.imageVolume);
	}

	private void initLayoutParams(Context context) {
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.type = JNIUtil.getType();
		layoutParams.flags = JNIUtil.getFlagDisplay();
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		this.setLayoutParams(layoutParams);
	}

	/**
	 * Centres a box assumed to be 180 by 180 dp within the display width and the height below the
	 * status bar. With w 1080, h 1848 and 3 px per dp, the box is 540 px, so x is 270 and y is
	 * 654.
	 */
	public void centerOnScreen() {
		int w = windowManager.getDefaultDisplay().getWidth();
		int h = windowManager.getDefaultDisplay().getHeight()
				- AppUtils.getStatusBarHeight(context);
		int width = AppUtils.dpToPx(context.getResources(), 180);
		int height = AppUtils.dpToPx(context.getResources(), 180);
		int x = (w - width) / 2;
		int y = (h - height) / 2;
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) this
				.getLayoutParams();
		params.x = x;
		params.y = y;
		this.setLayoutParams(params);
	}

	public void showVolume(boolean isMute) {
		if (isMute) {
			volumeIcon.setImageResource(R.drawable.ic_volume_off_white_96dp);
		} else {
			volumeIcon.setImageResource(R.drawable.ic_volume_up_white_96dp);
		}
		// Removing before posting means repeated calls push the hide back instead of stacking
		// several runs.
		handler.removeCallbacks(hideRunnable);
		handler.postDelayed(hideRunnable, 1800);
		if (windowManager != null && getLayoutParams() != null
				&& getWindowToken() == null) {
			try {
				centerOnScreen();
				windowManager.addView(this, getLayoutParams());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void hide() {
		// Cancelling the timer first stops a pending run from firing after an explicit hide.
		handler.removeCallbacks(hideRunnable);
		if (windowManager != null && getWindowToken() != null) {
			try {
				windowManager.removeView(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
