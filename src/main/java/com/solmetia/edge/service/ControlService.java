/*
 * Sticky foreground service that owns four floating overlay panels and keeps the temperature,
 * storage and memory readings on the system info panel current. onCreate builds the panels with
 * listeners that either hide one panel and show the next or schedule the collapse panel. It also
 * registers the configuration and screen receivers and starts a ten-second refresh loop while the
 * screen is on. The static methods reach the running service through instance, which is set only
 * at the end of onCreate and cleared first in onDestroy, so calls outside that window log and
 * return.
 */
package com.solmetia.edge.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.solmetia.edge.R;
import com.solmetia.edge.audio.BoostUtil;
import com.solmetia.edge.audio.CacheCleanCallback;
import com.solmetia.edge.audio.CacheCleaner;
import com.solmetia.edge.audio.CacheUtil;
import com.solmetia.edge.audio.DeviceUtil;
import com.solmetia.edge.audio.DialogLauncher;
import com.solmetia.edge.audio.FlashLight;
import com.solmetia.edge.audio.MemoryCleanCallback;
import com.solmetia.edge.audio.MemoryCleaner;
import com.solmetia.edge.audio.SilentModeManager;
import com.solmetia.edge.b.AppEntry;
import com.solmetia.edge.b.CardItem;
import com.solmetia.edge.overlay.AppPanel;
import com.solmetia.edge.overlay.AppPanelListener;
import com.solmetia.edge.overlay.CollapsePanel;
import com.solmetia.edge.overlay.ExpandListener;
import com.solmetia.edge.overlay.FloatingPanel;
import com.solmetia.edge.overlay.OverheatAdView;
import com.solmetia.edge.overlay.PanelActions;
import com.solmetia.edge.overlay.VipPanel;
import com.solmetia.edge.overlay.VipPanelListener;
import com.solmetia.edge.receiver.ScreenStateListener;
import com.solmetia.edge.receiver.ScreenStateReceiver;
import com.solmetia.edge.ui.ContactPickerActivity;
import com.solmetia.edge.ui.MainActivity;
import com.solmetia.edge.util.AppUtils;

/**
 * 控制服务
 */
public class ControlService extends Service implements ScreenStateListener {

	static final String logTag = ControlService.class.getSimpleName();

	/**
	 * The running service, read by the static entry points. It is null until onCreate finishes and
	 * from the start of onDestroy.
	 */
	private static ControlService instance;

	/**
	 * Picks the panel that onExpand opens: 1 is the app panel, 2 the VIP panel, and 0
	 * or any other value the system info panel.
	 */
	public static int modeIndex = 0;

	public FloatingPanel systemInfoPanel;
	public AppPanel appPanel;
	public VipPanel vipPanel;
	public CollapsePanel collapsePanel;

	/**
	 * 控制器
	 */
	CacheCleaner cacheCleaner;
	MemoryCleaner memoryCleaner;

	/**
	 * 闪光灯与静音模式的开关状态
	 */
	boolean flashOn = false;
	boolean silentModeOn = false;

	/**
	 * Shows the overheat alert; it is created in onCreate, then dismissed and nulled in onDestroy.
	 */
	private OverheatAdView overheatAdView;

	/**
	 * Bound to the looper of the constructing thread, which is the main thread for a service; it
	 * runs the refresh loop and the delayed collapse panel task.
	 */
	final Handler handler = new Handler();

	/**
	 * Previous battery reading. Being static, it survives from one service instance to the next;
	 * its start value of 250 lies below the 400 threshold, so a first reading of 400 or more
	 * alerts at once.
	 */
	private static int lastTemperature = 250;

	/**
	 * 提供给外界调用的接口方法
	 */
	public static void refreshSystemInfo() {
		// Turns calls made before onCreate finishes or after onDestroy starts into a logged no-op,
		// for example a cleaner callback that completes after teardown.
		if (instance == null || instance.systemInfoPanel == null) {
			Log.e(logTag, "Service not exist!");
			return;
		}

		// alertOverheat fires only on the upward crossing. A reading of 250 then 410 alerts once,
		// while 410 then 420 does not alert again.
		int temp = DeviceUtil.getBatteryTemperature(instance);
		// warn of overheating once the temperature reaches 400
		if (lastTemperature < 400 && temp >= 400) {
			instance.overheatAdView.alertOverheat();
		}
		lastTemperature = temp;
		instance.systemInfoPanel.setTemperature(temp);
		instance.systemInfoPanel.setStorageAvailable(CacheUtil.getAvailableStorage(instance));
		instance.systemInfoPanel.setMemoryUsage(BoostUtil.getMemoryUsagePercent(instance));
	}

	/**
	 * Forwards to the running service's app panel, and logs and drops the entry when no service is
	 * running; removeApp, addVip and deleteVip use the same guard.
	 */
	public static void addApp(AppEntry app) {
		if (instance == null || instance.appPanel == null) {
			Log.e(logTag, "Service not exist!");
			return;
		}
		instance.appPanel.addApp(app);
	}

	public static void addVip(CardItem vip) {
		if (instance == null || instance.vipPanel == null) {
			Log.e(logTag, "Service not exist!");
			return;
		}
		instance.vipPanel.addVip(vip);
	}

	public static void removeApp(String packageName, String activityName) {
		if (instance == null || instance.appPanel == null) {
			Log.e(logTag, "Service not exist!");
			return;
		}

		instance.appPanel.removeApp(packageName, activityName);
	}

	public static void deleteVip(String name, String number) {
		if (instance == null || instance.vipPanel == null) {
			Log.e(logTag, "Service not exist!");
			return;
		}

		instance.vipPanel.deleteVip(name, number);
	}

	/**
	 * Re-places each overlay panel after a configuration change such as rotation. A panel is
	 * touched only while attached to a window, that is with a non-null window token, so hidden
	 * panels are skipped. Each attached panel is moved to the right edge and its current layout
	 * params are pushed back through updateLayout.
	 */
	public BroadcastReceiver configChangeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
				// Orientation is only logged, and the re-placement below runs the same way in both
				// cases.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					Log.e(logTag, "LANDSCAPE");
				} else {
					Log.e(logTag, "PORTRAIT");
				}

				// 重新修改一下布局位置
				if (systemInfoPanel != null && systemInfoPanel.getWindowToken() != null) {
					systemInfoPanel.alignRight();
					WindowManager.LayoutParams params = (WindowManager.LayoutParams) systemInfoPanel
							.getLayoutParams();
					systemInfoPanel.updateLayout(params);
				}
				if (appPanel != null && appPanel.getWindowToken() != null) {
					appPanel.alignRight();
					WindowManager.LayoutParams params = (WindowManager.LayoutParams) appPanel
							.getLayoutParams();
					appPanel.updateLayout(params);
				}
				if (vipPanel != null && vipPanel.getWindowToken() != null) {
					vipPanel.placeAtRightEdge();
					WindowManager.LayoutParams params = (WindowManager.LayoutParams) vipPanel
							.getLayoutParams();
					vipPanel.updateLayout(params);
				}
				if (collapsePanel != null && collapsePanel.getWindowToken() != null) {
					// The collapse panel is re-placed with placeAtEdge rather than alignRight.
					collapsePanel.placeAtEdge(true);
					WindowManager.LayoutParams params = (WindowManager.LayoutParams) collapsePanel
							.getLayoutParams();
					collapsePanel.updateLayout(params);
				}
			}
		}
	};

	/**
	 * Posted with a 200 ms delay by the hide paths of the panels. onDestroy does not remove this
	 * task, so the null check makes a late run do nothing once collapsePanel is cleared.
	 */
	final Runnable showCollapsePanelTask = new Runnable() {
		@Override
		public void run() {
			if (collapsePanel != null) {
				collapsePanel.show();
			}
		}
	};

	/**
	 * Refreshes the panel, sends the update broadcast, then reposts itself, so it repeats until
	 * removeCallbacks stops it on screen off or in onDestroy.
	 */
	final Runnable systemInfoTask = new Runnable() {
		@Override
		public void run() {
			refreshSystemInfo();
			sendBroadcast(new Intent("com.solmetia.edge.ACTION_SERVICE_UPDATE_SYSTEM_INFO"));
			// do this task after every 10 seconds
			handler.postDelayed(this, 10000);
		}
	};

	/**
	 * 接收事件
	 */
	public BroadcastReceiver screenStateReceiver = new ScreenStateReceiver(this);

	/**
	 * Removing pending runs before posting keeps a single loop; without it, two screen on events
	 * in a row would start two chains, each posting every 10 s. On screen off the loop stops, so
	 * nothing refreshes while the screen is dark.
	 */
	@Override
	public void onScreenStateChanged(boolean on) {
		if (on) {
			handler.removeCallbacks(systemInfoTask);
			handler.postDelayed(systemInfoTask, 0);
		} else {
			handler.removeCallbacks(systemInfoTask);
		}
	}

	public ControlService() {
	}

	/**
	 * Returns no binder, so clients cannot bind to this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Order matters here: the foreground notification starts first, all panels are built before
	 * any is shown, and instance is set last, so the static entry points stay inert until every
	 * panel exists.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(logTag, "onCreate");

		AppUtils.startForegroundNotification(this, ControlService.class);
		cacheCleaner = new CacheCleaner(this);
		memoryCleaner = new MemoryCleaner(this);
		overheatAdView = new OverheatAdView(this);

		systemInfoPanel = new FloatingPanel(this, new PanelActions() {
			@Override
			public void onScreenOff() {
				DeviceUtil.lockScreen(ControlService.this);
			}

			@Override
			public void onFlashLight() {
				// Without flash hardware only a toast is shown and flashOn stays unchanged.
				if (!FlashLight.hasFlash(ControlService.this)) {
					Toast.makeText(ControlService.this, getString(R.string.error_no_flash),
							Toast.LENGTH_SHORT).show();
				} else {
					// flashOn flips only when setFlashlight reports success, so the button tint
					// follows the last confirmed state; a failure leaves both flag and tint as
					// they were.
					if (FlashLight.setFlashlight(!flashOn)) {
						flashOn = !flashOn;
						if (flashOn) {
							systemInfoPanel.flashLightButton.setColorFilter(Color.rgb(26, 198, 254));
						} else {
							systemInfoPanel.flashLightButton.setColorFilter(null);
						}
					} else {
						Toast.makeText(ControlService.this, "fail to use flash, try again later!",
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onVolumeOff() {
				// Silent mode toggles unconditionally. Its state is restored to sound in onDestroy.
				silentModeOn = !silentModeOn;
				if (silentModeOn) {
					SilentModeManager.silence(ControlService.this);
				} else {
					SilentModeManager.restoreSound(ControlService.this);
				}

				if (silentModeOn) {
					systemInfoPanel.volumeOffButton.setColorFilter(Color.rgb(26, 198, 254));
				} else {
					systemInfoPanel.volumeOffButton.setColorFilter(null);
				}
			}

			@Override
			public void onClean() {
				// When cleaning reports finished, the panel is refreshed and the update broadcast
				// is sent, the same pair that systemInfoTask runs.
				cacheCleaner.startClean(new CacheCleanCallback() {
					@Override
					public void onCacheCleanFinished() {
						refreshSystemInfo();
						sendBroadcast(new Intent("com.solmetia.edge.ACTION_SERVICE_UPDATE_SYSTEM_INFO"));
					}
				});
			}

			@Override
			public void onBoost() {
				memoryCleaner.startClean(new MemoryCleanCallback() {
					@Override
					public void onMemoryCleanFinished() {
						refreshSystemInfo();
						sendBroadcast(new Intent("com.solmetia.edge.ACTION_SERVICE_UPDATE_SYSTEM_INFO"));
					}
				});
			}

			@Override
			public void onSettings() {
				// 打开应用界面
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(getApplicationContext(), MainActivity.class));
				// A service is not an activity context, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}

			@Override
			public void onSwipeHide() {
				if (systemInfoPanel != null) {
					systemInfoPanel.hide();
				}
				// Shows the collapse panel 200 ms after this panel hides. The same delay is used by
				// the other panels' hide paths.
				handler.postDelayed(showCollapsePanelTask, 200);
			}

			@Override
			public void onSwipeShow() {
				systemInfoPanel.hide();
				// Panels cycle system info to app to VIP and back to system info (see
				// show and onSwipeLeft below).
				appPanel.show();
			}
		});

		// hide collapses to the small panel after 200 ms, while show hands over to the VIP panel.
		appPanel = new AppPanel(this, new AppPanelListener() {
			@Override
			public void openAppPicker() {
				DialogLauncher.openAppListDialog(ControlService.this);
			}

			@Override
			public void hide() {
				if (appPanel != null) {
					appPanel.hide();
				}
				handler.postDelayed(showCollapsePanelTask, 200);
			}

			@Override
			public void show() {
				appPanel.hide();
				vipPanel.show();
			}
		});

		// onAddClick opens the contact picker as a new task. Swipe right collapses and swipe left
		// returns to the system info panel.
		vipPanel = new VipPanel(this, new VipPanelListener() {
			@Override
			public void onAddClick() {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setComponent(new ComponentName(ControlService.this, ContactPickerActivity.class));
				startActivity(intent);
			}

			@Override
			public void onSwipeRight() {
				if (vipPanel != null) {
					vipPanel.hide();
				}
				handler.postDelayed(showCollapsePanelTask, 200);
			}

			@Override
			public void onSwipeLeft() {
				vipPanel.hide();
				systemInfoPanel.show();
			}
		});

		collapsePanel = new CollapsePanel(this, new ExpandListener() {
			@Override
			public void onExpand() {
				collapsePanel.hide();
				// Only one full panel is shown at a time. The collapse panel hides before the chosen
				// one shows.
				switch (modeIndex) {
				case 1:
					appPanel.show();
					break;

				case 2:
					vipPanel.show();
					break;

				default:
				case 0:
					systemInfoPanel.show();
					break;
				}
			}
		});

		// Only the system info panel is visible at start; the others appear through swipes or
		// onExpand.
		systemInfoPanel.show();

		// receive broadcast event
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		registerReceiver(configChangeReceiver, intentFilter);

		// Started after this service's own foreground notification is up; NotifyService stops
		// itself inside its onCreate.
		AppUtils.startServiceByClass(this, NotifyService.class);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenStateReceiver, filter);

		// Screen broadcasts arrive only when the state changes, so the current state is checked
		// here to start the loop when the service is created with the screen already on.
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (powerManager.isScreenOn()) {
			handler.removeCallbacks(systemInfoTask);
			handler.postDelayed(systemInfoTask, 0);
		}

		// Set last so the static methods see fully built panels.
		instance = this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(logTag, "onDestroy");

		// Cleared first so static calls that arrive during teardown log and return instead of
		// touching panels that are about to be nulled.
		instance = null;

		// 注销配置好时调用的广播
		unregisterReceiver(configChangeReceiver);
		// 注销屏幕状态改变的广播
		unregisterReceiver(screenStateReceiver);
		// 注销定时器
		handler.removeCallbacks(systemInfoTask);
		AppUtils.stopForegroundNotification(this);

		// 隐藏所有的图层
		if (systemInfoPanel != null) {
			systemInfoPanel.hide();
			systemInfoPanel = null;
		}

		if (appPanel != null) {
			appPanel.hide();
			appPanel = null;
		}

		if (vipPanel != null) {
			vipPanel.hide();
			vipPanel = null;
		}

		if (collapsePanel != null) {
			collapsePanel.hide();
			collapsePanel = null;
		}

		if (overheatAdView != null) {
			overheatAdView.dismissAd();
			overheatAdView = null;
		}

		// 关闭闪光灯并恢复声音
		if (flashOn) {
			// The flash is turned off only if this service turned it on.
			FlashLight.setFlashlight(false);
		}

		// Sound is restored even when silent mode was never toggled.
		SilentModeManager.restoreSound(this);

		// The cleaners are released last, after the panels whose buttons start them are gone.
		cacheCleaner.release();
		memoryCleaner.release();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The extra read below is only logged and changes nothing. START_STICKY asks the system to
		// recreate the service after it is killed, and such a restart can pass a null intent, so
		// the intent is checked before use.
		Log.e(logTag, "flags = " + flags + " startId = " + startId);

		if (intent != null) {
			String command = intent.getStringExtra("key_command");
			Log.e(logTag, "command = " + command);
		}

		return START_STICKY;
	}
}
