/*
 * Stand-in for the APK expansion downloader library's IDownloaderClient (not served by any
 * registry). What a download's client is told.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
