/*
 * Feeds the expansion downloader base class the key Helper returns for this package, a fixed salt,
 * and the receiver class that restarts the download when its alarm fires.
 */
package org.valvaria.Expansion;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import org.valvaria.NGM.Helper;

/**
 * Downloads the expansion file; FileAlarmReceiver restarts it when its alarm fires.
 */
public class FileDownloaderService extends DownloaderService {

	private static final byte[] SALT = new byte[] { 1, 42, -12, -1, 54, 98, -100, -12, 43, 2, -8, -4, 9, 5, -106, -107, -33, 45, -1, 84 };

	@Override
	public String getPublicKey() {
		return Helper.getKey(getPackageName());
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		return FileAlarmReceiver.class.getName();
	}

}
