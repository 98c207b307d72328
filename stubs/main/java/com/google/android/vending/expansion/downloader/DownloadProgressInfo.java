/*
 * Stand-in for the APK expansion downloader library's DownloadProgressInfo (not served by any
 * registry). Bytes done and bytes in all.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
}
