/*
 * Stand-in for the APK expansion downloader library's DownloaderService (not served by any
 * registry; the download needs Google Play's licence server). Its licence check always refuses,
 * so a started service stops at once and downloads nothing.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class DownloaderService extends Service {
    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("LVLDL", "licence check refused; no download");
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means binding gives no service; the library's returns its messenger's binder.
        return null;
    }
}
