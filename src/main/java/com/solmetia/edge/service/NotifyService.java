/*
 * Shows a foreground notification and then stops itself from within onCreate, so it lives only
 * briefly; onDestroy takes the notification down again. onStartCommand returns START_STICKY,
 * asking the system to recreate it if it is killed while running.
 */
package com.solmetia.edge.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.solmetia.edge.util.AppUtils;

public class NotifyService extends Service {
    private static final String TAG = NotifyService.class.getSimpleName();

    public NotifyService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        // 启动前台通知
        AppUtils.startForegroundNotification(this, NotifyService.class);

        // 停止自身服务
        AppUtils.stopServiceSelf(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        AppUtils.stopForegroundNotification(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is ignored, since all the work happens in onCreate.
        return START_STICKY;
    }
}
