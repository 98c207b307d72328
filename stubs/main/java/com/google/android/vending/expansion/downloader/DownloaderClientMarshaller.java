/*
 * Stand-in for the APK expansion downloader library's DownloaderClientMarshaller (not served by
 * any registry). It starts the download service only when the main expansion file of the
 * installed version, main.<versionCode>.<package>.obb, is not in the app's OBB folder
 * (Android/obb/<package> on external storage).
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    /**
     * notificationClient is ignored; the library passes it to the service for its notification and
     * also checks its download database.
     */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
                                                     Class<?> serviceClass) throws NameNotFoundException {
        String packageName = context.getPackageName();
        PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        File main = new File(obbDir, "main." + pi.versionCode + "." + packageName + ".obb");
        if (main.isFile()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        context.startService(new Intent(context, serviceClass));
        return DOWNLOAD_REQUIRED;
    }
}
