/*
 * Builds a full-height floating panel on the right edge that lists favourite contacts. Each
 * contact appears as a round photo and name that dials the number on tap and opens a removal
 * dialog on long press. Contacts are kept in EdgePrefs as strings of four fields joined by <:>:
 * title, number, photo URI and colour. loadSavedVips turns them into views during construction,
 * and addVip and deleteVip change both the in-memory vipEntries list and the stored list. Touches
 * on the panel, the add button and every contact image go through one listener, which reports
 * horizontal swipes and outside touches to a VipPanelListener.
 */
package com.solmetia.edge.overlay;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solmetia.edge.R;
import com.solmetia.edge.audio.DialogLauncher;
import com.solmetia.edge.b.CardItem;
import com.solmetia.edge.service.ControlService;
import com.solmetia.edge.util.AppUtils;
import com.solmetia.edge.util.EdgePrefs;
import com.solmetia.edge.util.JNIUtil;
import com.solmetia.edge.widget.RoundImageView;

import java.util.ArrayList;

public class VipPanel extends LinearLayout {

	Context context;
	private WindowManager windowManager;
	VipPanelListener listener = null;
	private LinearLayout vipList;
	public ImageView addButton;
	/**
	 * Each entry pairs a contact with the view created for it, so removeVipView can find the view
	 * to take out of vipList.
	 */
	private ArrayList<CardItem> vipEntries = new ArrayList<CardItem>();

	public VipPanel(Context context, VipPanelListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
		windowManager = (WindowManager) this.context
				.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(R.layout.floating_panel_vip, this,
				true);
		this.setOnTouchListener(touchListener);

		addButton = (ImageView) this.findViewById(R.id.imageAdd);
		addButton.setImageAlpha(192);
		// Sharing the panel's touch listener lets a swipe that starts on the button still count.
		// Because that listener returns false, clicks still fire.
		addButton.setOnTouchListener(touchListener);
		addButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				vibrateFeedback();
				VipPanel.this.listener.onAddClick();
			}
		});

		vipList = (LinearLayout) this.findViewById(R.id.layoutVipList);
		initLayoutParams();
		// Saved contacts are loaded last because each one is added to vipList, which must already
		// be looked up.
		loadSavedVips();
	}

	/**
	 * Maps the four stored fields onto CardItem: name to title, number to subtitle, photo URI to
	 * description and colour name to type.
	 */
	private void addVipView(String name, String number, String photo,
			String photoColor) {
		CardItem item = new CardItem();
		item.title = name;
		item.subtitle = number;
		item.description = photo;
		item.type = photoColor;
		createVipView(item);
	}

	private void createVipView(CardItem item) {
		RelativeLayout layoutVip = (RelativeLayout) LayoutInflater.from(context)
				.inflate(R.layout.vip_layout, null);
		RoundImageView imageVip = (RoundImageView) layoutVip
				.findViewById(R.id.imageVip);
		TextView tv = (TextView) layoutVip.findViewById(R.id.textVip);
		tv.setText(item.title);
		// Concatenation in addVip turns a null photo into the text "null", so both mean no photo
		// and the default icon is used.
		if (item.description == null || "null".equals(item.description)) {
			imageVip.setImageResource(R.drawable.ic_default_photo);
			// Only blue and pink get a tinted background behind the default icon; any other colour
			// leaves the background unset here.
			if ("blue".equals(item.type)) {
				imageVip.setBackgroundColor(Color.argb(192, 54, 151, 220));
			} else if ("pink".equals(item.type)) {
				imageVip.setBackgroundColor(Color.argb(192, 255, 153, 204));
			}
		} else {
			imageVip.setImageURI(Uri.parse(item.description));
		}
		imageVip.setOnTouchListener(touchListener);
		imageVip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				// The flag allows starting the dialer from a context that is not an activity, such
				// as a service.
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				callIntent.setData(Uri.parse("tel:" + item.subtitle));
				try {
					context.startActivity(callIntent);
				} catch (ActivityNotFoundException | SecurityException e) {
					e.printStackTrace();
					Toast.makeText(context,
							context.getString(R.string.error_dial_fail),
							Toast.LENGTH_SHORT).show();
				}
				vibrateFeedback();
			}
		});
		imageVip.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true marks the long press as handled, so the same touch does not also
				// fire the click that would dial.
				DialogLauncher.openRemoveVipDialog(context, item);
				return true;
			}
		});
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		vipList.addView(layoutVip, params);
		item.view = layoutVip;
		vipEntries.add(item);
	}

	private void loadSavedVips() {
		ArrayList<String> vipData = EdgePrefs.getVipContacts(context);
		if (vipData != null && vipData.size() > 0) {
			for (String vip : vipData) {
				String[] vipArray = vip.split("<:>");
				// An entry that does not split into exactly four pieces is skipped, for example
				// when a field itself contains <:>.
				if (vipArray != null && vipArray.length == 4) {
					addVipView(vipArray[0], vipArray[1], vipArray[2],
							vipArray[3]);
				}
			}
		}
	}

	private void initLayoutParams() {
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// Content width and full height make the panel a vertical strip down the whole screen.
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.type = JNIUtil.getType();
		layoutParams.flags = JNIUtil.getFlagPanel();
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.windowAnimations = android.R.style.Animation_Translucent;
		this.setLayoutParams(layoutParams);
	}

	final void vibrateFeedback() {
		// Gives a 20 ms pulse, but only when the vibrate-button preference is on.
		if (EdgePrefs.getBoolean(context, EdgePrefs.vibrateBtnKey)) {
			Vibrator v = (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(20);
		}
	}

	public void placeAtRightEdge() {
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) this
				.getLayoutParams();
		int w = windowManager.getDefaultDisplay().getWidth();
		params.x = w - params.width;
		// With y at 0 and a MATCH_PARENT height, the panel runs from the top of the screen down.
		params.y = 0;
		this.setLayoutParams(params);
	}

	public void updateLayout(WindowManager.LayoutParams layoutParams) {
		if (windowManager != null && layoutParams != null
				&& getWindowToken() != null) {
			try {
				windowManager.updateViewLayout(this, layoutParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void addVip(CardItem item) {
		// A contact whose title and number both match an existing entry is rejected with a toast,
		// and views and storage stay unchanged.
		for (CardItem entry : vipEntries) {
			if (item.title.equals(entry.title)
					&& item.subtitle.equals(entry.subtitle)) {
				Toast.makeText(context, context.getString(R.string.error_vip_exist), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// The view is added even when no stored list comes back. The stored string uses the same
		// field order that loadSavedVips reads back.
		createVipView(item);
		ArrayList<String> vipData = EdgePrefs.getVipContacts(context);
		if (vipData != null) {
			vipData.add(item.title + "<:>" + item.subtitle + "<:>"
					+ item.description + "<:>" + item.type);
			EdgePrefs.saveVipContacts(context, vipData);
		}
	}

	public void deleteVip(String name, String number) {
		if (name == null || number == null) {
			return;
		}
		// A null name or number changes nothing; otherwise the view is removed first, then the
		// stored string.
		removeVipView(name, number);
		ArrayList<String> vipData = EdgePrefs.getVipContacts(context);
		if (vipData != null && vipData.size() > 0) {
			for (String vip : vipData) {
				// Only the first stored entry starting with name<:>number<:> is removed. Breaking
				// straight after the removal stops iteration over the modified list.
				if (vip.startsWith(name + "<:>" + number + "<:>")) {
					vipData.remove(vip);
					EdgePrefs.saveVipContacts(context, vipData);
					break;
				}
			}
		}
	}

	public void show() {
		if (windowManager != null && getLayoutParams() != null
				&& getWindowToken() == null) {
			try {
				placeAtRightEdge();
				windowManager.addView(this, getLayoutParams());
				ControlService.modeIndex = 2; // is showing vip panel
			} catch (SecurityException secureException) {
				Log.e("SecurityException",
						"message = " + secureException.getMessage());
				AppUtils.showOverlayPermissionRequest(context);
				AppUtils.stopServiceByClass(context, ControlService.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void removeVipView(String name, String number) {
		// the last matching entry is removed
		CardItem removeItem = null;
		for (CardItem entry : vipEntries) {
			if (name.equals(entry.title) && number.equals(entry.subtitle)) {
				removeItem = entry;
			}
		}
		if (removeItem != null) {
			try {
				vipList.removeView(removeItem.view);
				vipEntries.remove(removeItem);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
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

	// touch event
	float rawX, rawY, downRawX = 0, downRawY = 0;
	/**
	 * Both values are recomputed on each touch-down from 8 dp and 12 dp, so a right swipe is
	 * reported after less movement than a left one.
	 */
	int touchSlop, swipeThreshold;

	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			rawX = event.getRawX();
			rawY = event.getRawY() - AppUtils.getStatusBarHeight(context);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downRawX = rawX;
				downRawY = rawY;
				touchSlop = AppUtils.dpToPx(getResources(), 8);
				swipeThreshold = AppUtils.dpToPx(getResources(), 12);
				break;
			case MotionEvent.ACTION_MOVE:
				// Each move event past these distances reports again. On a screen where 1 dp is 3
				// px, the distances are 24 px right and 36 px left.
				if (rawX - downRawX > touchSlop) {
					listener.onSwipeRight();
				}
				if (rawX - downRawX < -swipeThreshold) {
					listener.onSwipeLeft();
				}
				break;
			// A touch outside the window is reported as a right swipe, but only while
			// AppUtils.enabled is set.
			case MotionEvent.ACTION_OUTSIDE:
				if (AppUtils.enabled) {
					listener.onSwipeRight();
				}
				break;
			default:
				break;
			}
			// Returning false leaves the event to the touched view, so clicks and long presses on
			// the add button and contact images still fire.
			return false;
		}
	};
}
