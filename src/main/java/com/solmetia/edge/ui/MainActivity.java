/*
 * Shows the edge switch, two vibrate switches, the white-list summary and two gauges for memory
 * and storage use, with each switch read from and written to EdgePrefs. Turning the edge on needs
 * the overlay permission and then starts ControlService, and turning it off stops it. While the
 * screen is resumed, two broadcasts refresh the summary and the gauges. onResume also refreshes
 * both itself, because broadcasts sent while paused are not received.
 */
package com.solmetia.edge.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.solmetia.edge.R;
import com.solmetia.edge.audio.BoostUtil;
import com.solmetia.edge.audio.CacheUtil;
import com.solmetia.edge.audio.DialogLauncher;
import com.solmetia.edge.service.ControlService;
import com.solmetia.edge.util.AppUtils;
import com.solmetia.edge.util.EdgePrefs;
import com.solmetia.edge.widget.ArcProgress;

/**
 * The app's start: turns the edge on and off, holds the vibrate settings and the white list, and
 * shows memory and storage use.
 */
public class MainActivity extends Activity {

    private static final String TAG = MainActivity.class.getSimpleName();

    private Switch edgeSwitch;
    private TextView whiteListText;
    private ArcProgress memoryArc;
    private ArcProgress storageArc;

    /**
     * Registered only between onResume and onPause, so it updates the summary only while the
     * screen is showing.
     */
    private final BroadcastReceiver whiteListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showWhiteList();
        }
    };

    private final BroadcastReceiver systemInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showSystemInfo();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        edgeSwitch = (Switch) findViewById(R.id.switchEdge);
        // The saved state is set before the listener is attached, so restoring it does not call
        // setEdgeEnabled and start or stop the service.
        edgeSwitch.setChecked(EdgePrefs.getBoolean(this, EdgePrefs.enableEdgeKey));
        edgeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean on) {
                setEdgeEnabled(on);
            }
        });
        bindSetting((Switch) findViewById(R.id.switchVibrateBtn), EdgePrefs.vibrateBtnKey);
        bindSetting((Switch) findViewById(R.id.switchVibrateOverheat), EdgePrefs.vibrateOverheatKey);

        whiteListText = (TextView) findViewById(R.id.textWhiteList);
        findViewById(R.id.layoutWhiteList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogLauncher.openWhiteListDialog(MainActivity.this);
            }
        });
        memoryArc = (ArcProgress) findViewById(R.id.arcMemory);
        storageArc = (ArcProgress) findViewById(R.id.arcStorage);

        // An edge left on whose service is gone, for example after the app was updated.
        if (EdgePrefs.getBoolean(this, EdgePrefs.enableEdgeKey) && !AppUtils.isServiceRunning(this)) {
            AppUtils.startServiceByClass(this, ControlService.class);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each receiver registered here is unregistered in onPause. Unregistering a receiver that
        // is not registered throws IllegalArgumentException, so the two sets of calls must stay in
        // step.
        register(whiteListReceiver, "com.solmetia.edge.ACTION_WHITE_LIST_UPDATE");
        register(systemInfoReceiver, "com.solmetia.edge.ACTION_SERVICE_UPDATE_SYSTEM_INFO");
        // Broadcasts sent while paused were missed, so both views are rebuilt on each resume.
        showWhiteList();
        showSystemInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(whiteListReceiver);
        unregisterReceiver(systemInfoReceiver);
    }

    /**
     * Without the overlay permission the person is sent to grant it and the edge stays off.
     */
    private void setEdgeEnabled(boolean on) {
        // The flag is not saved in this branch. setChecked(false) changes the switch state, so the
        // listener runs this method again with false, which saves false and asks for the service
        // to stop.
        if (on && !AppUtils.canDrawOverlays(this)) {
            AppUtils.showOverlayPermissionRequest(this);
            edgeSwitch.setChecked(false);
            return;
        }
        EdgePrefs.putBoolean(this, EdgePrefs.enableEdgeKey, on);
        if (on) {
            AppUtils.startServiceByClass(this, ControlService.class);
        } else {
            AppUtils.stopServiceByClass(this, ControlService.class);
        }
    }

    /**
     * Shows the saved value first and only then attaches the listener, so the initial state is not
     * written back. Each later toggle is stored under the key, and nothing else is done here.
     */
    private void bindSetting(Switch setting, final String key) {
        setting.setChecked(EdgePrefs.getBoolean(this, key));
        setting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean on) {
                EdgePrefs.putBoolean(MainActivity.this, key, on);
            }
        });
    }

    /**
     * Runs on resume and on each white-list broadcast; the list is loaded before its summary is
     * read.
     */
    private void showWhiteList() {
        BoostUtil.loadWhiteList(this);
        whiteListText.setText(BoostUtil.getWhiteListSummary(this));
    }

    private void showSystemInfo() {
        long availableMemory = BoostUtil.getAvailableMemory(this);
        long totalMemory = BoostUtil.getTotalMemory(this);
        // Both gauges show the used share as the arc and "available / total" as the label below
        // it.
        memoryArc.setProgress(BoostUtil.getMemoryUsagePercent(this));
        memoryArc.setBottomText(AppUtils.formatFileSize(this, availableMemory) + " / "
                + AppUtils.formatFileSize(this, totalMemory));

        long availableStorage = CacheUtil.getAvailableStorage(this);
        long totalStorage = CacheUtil.getTotalStorage(this);
        // The product is taken in long before dividing, so it is not truncated first. For 8,000
        // total and 3,000 available, (5,000 × 100) / 8,000 = 62. A total of zero shows 0 instead
        // of dividing by zero.
        storageArc.setProgress(totalStorage > 0 ? (int) ((totalStorage - availableStorage) * 100 / totalStorage) : 0);
        storageArc.setBottomText(AppUtils.formatFileSize(this, availableStorage) + " / "
                + AppUtils.formatFileSize(this, totalStorage));
    }

    private void register(BroadcastReceiver receiver, String action) {
        registerReceiver(receiver, new IntentFilter(action));
    }
}
