/*
 * Calls FileAlarmReceiver.onReceive directly and reads Robolectric's record of started services.
 * With no expansion file the receiver starts FileDownloaderService; with the file in place it
 * starts nothing.
 */
package org.valvaria.Expansion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileAlarmReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void alarm() {
		new FileAlarmReceiver().onReceive(app, new Intent(app, FileAlarmReceiver.class));
	}

	@Test
	public void alarmStartsTheDownloadWhenTheExpansionFileIsMissing() {
		alarm();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloaderService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void alarmStartsNothingWhenTheExpansionFileIsThere() throws Exception {
		// Puts the file at Android/obb/<package>/main.1.<package>.obb under external storage.
		// mkdirs and createNewFile are asserted so that a setup failure is not mistaken for the
		// receiver's choice.
		File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
		assertTrue(obbDir.mkdirs());
		File obb = new File(obbDir, "main.1." + app.getPackageName() + ".obb");
		assertTrue(obb.createNewFile());
		alarm();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
