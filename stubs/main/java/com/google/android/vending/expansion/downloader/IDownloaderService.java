/*
 * Stand-in for the APK expansion downloader library's IDownloaderService (not served by any
 * registry). What a client asks of the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    void onClientUpdated(Messenger clientMessenger);
}
