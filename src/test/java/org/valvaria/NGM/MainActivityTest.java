/*
 * Builds MainActivity under Robolectric and checks what the engine is told, read from
 * ShadowAladdinJNI's call log. The tests cover start-up order and launch parameters, surface loss
 * and recovery with the logo, routing of touch, keys, wheel and mouse buttons, and the two-press
 * exit on back. Most input tests start from running(), which leaves an engine with a surface, an
 * empty log and a clock past the exit window. Helpers build mouse-tool motion events at (10, 20)
 * and key events with a chosen scan code.
 */
package org.valvaria.NGM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.valvaria.engine.ShadowAladdinJNI;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String EXIT_TOAST = "Press once again to exit!";

	/**
	 * The call log is static, so it is emptied before each test; otherwise calls from earlier
	 * tests would appear.
	 */
	@Before
	public void clearEngine() {
		ShadowAladdinJNI.clear();
	}

	private static MainActivity running() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.createSurface(activity);
		// Clears the start-up calls so input tests compare only their own.
		ShadowAladdinJNI.clear();
		// The app reads Robolectric's clock, which starts near 0: a device's is far past 2 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return activity;
	}

	private static MotionEvent motion(int action, int source, int buttons, float vscroll) {
		MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
		pointer.toolType = MotionEvent.TOOL_TYPE_MOUSE;
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.x = 10;
		coords.y = 20;
		coords.setAxisValue(MotionEvent.AXIS_VSCROLL, vscroll);
		return MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] { pointer },
				new MotionEvent.PointerCoords[] { coords }, 0, buttons, 1, 1, 0, 0, source, 0);
	}

	private static void pressBack(MainActivity activity) {
		activity.onBackPressed();
		// Idling runs whatever the back handler posted, such as the toast, before the test looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static KeyEvent key(int action, int code, int scanCode) {
		// The scan code is the last argument, and the key tests below show that it decides whether
		// a D-pad key is swallowed.
		return new KeyEvent(0, 0, action, code, 0, 0, 0, scanCode);
	}

	@Test
	public void startsTheEngineOnTheSurfaceWithTheDefaultGame() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		Host.createSurface(activity);
		List<String> calls = ShadowAladdinJNI.calls();
		// With no extras the default game is created and the launch parameters are null, 0 and 0,
		// in this order before anything else.
		assertEquals(Arrays.asList("onResume", "setDataPath " + activity.getFilesDir().getAbsolutePath(),
				"create SwampLandSuper true", "setLaunchParameters null 0 0"), calls.subList(0, 4));
		assertTrue(calls.contains("updateWindowSize"));
	}

	@Test
	public void extrasChooseTheGameAndTheServer() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(MainActivity.GAME_NAME_MESSAGE, "Robin")
				.putExtra(MainActivity.SERVER_IP, "127.0.0.1").putExtra(MainActivity.SERVER_PORT, 7000)
				.putExtra(MainActivity.SERIAL_ID, 42L);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		Host.createSurface(activity);
		assertTrue(ShadowAladdinJNI.calls().containsAll(Arrays.asList("create Robin false", "setLaunchParameters 127.0.0.1 7000 42")));
		// The game package is the game name under org.valvaria.
		assertEquals("org.valvaria.Robin", activity.getGamePackage());
	}

	@Test
	public void afterTheSurfaceIsLostTheLogoCoversTheGameUntilTheEngineRunsAgain() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		Host.createSurface(activity);
		Thread.sleep(200); // lets the first logo watcher find nothing to restore, as it does on a device
		// Pausing, then losing the surface, then resuming should put the logo over the game as the
		// layout's second child.
		controller.pause();
		Host.destroySurface(activity);
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, Host.gameLayout(activity).getChildCount());
		assertTrue(Host.gameLayout(activity).getChildAt(1) instanceof ImageView);

		Host.createSurface(activity);
		// The logo is removed once the new surface gets the engine running, leaving only the game
		// view.
		assertTrue(Host.waitUntil(() -> Host.gameLayout(activity).getChildCount() == 1));
		List<String> calls = ShadowAladdinJNI.calls();
		// The engine must be paused before its window goes, and resumed only after.
		assertTrue(calls.indexOf("onPause") < calls.indexOf("termWindow"));
		assertTrue(calls.lastIndexOf("onResume") > calls.indexOf("termWindow"));
	}

	@Test
	public void aSurfaceLostWhileTheEngineRestoresIsNotHandedOnAndTheNextOneIs() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The surface is given and destroyed between restoreResources(false) and
		// restoreResources(true), so it is lost while the engine restores.
		ShadowAladdinJNI.restoreResources(false);
		Host.giveSurface(activity);
		Host.destroySurface(activity);
		ShadowAladdinJNI.restoreResources(true);
		Thread.sleep(200); // lets the window thread finish
		// The lost surface must never reach the engine as initWindow none.
		assertFalse(ShadowAladdinJNI.calls().contains("initWindow none"));

		// A later surface must still be handed on, which shows the window thread was not left
		// stuck.
		Host.createSurface(activity);
	}

	@Test
	public void touchReachesTheEngineButSecondaryButtonTouchesDoNot() throws Exception {
		MainActivity activity = running();
		activity.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHSCREEN, 0, 0));
		// A mouse press with the secondary button is not a touch, so only the touchscreen event is
		// logged, with its coordinates.
		activity.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_MOUSE, MotionEvent.BUTTON_SECONDARY, 0));
		assertEquals(Arrays.asList("touchEvent 0 10.0 20.0"), ShadowAladdinJNI.calls());
	}

	@Test
	public void volumeKeysSetTheMusicVolumeAndDpadButtonsAreSwallowed() throws Exception {
		MainActivity activity = running();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// Volume keys are consumed and step the music stream by one: 5 goes to 4 and back to 5.
		assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0)));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0)));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// A D-pad key with scan code 105 is consumed both down and up, but never reaches the
		// engine.
		assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 105)));
		assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, 105)));
		assertEquals(Arrays.asList(), ShadowAladdinJNI.calls());

		activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0));
		// With scan code 0 the same D-pad key is passed on as keyEvent 0 21, and a space key-up as
		// keyEvent 1 62.
		activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE, 57));
		assertEquals(Arrays.asList("keyEvent 0 21", "keyEvent 1 62"), ShadowAladdinJNI.calls());
	}

	@Test
	public void wheelAndRightButtonReachTheEngine() throws Exception {
		MainActivity activity = running();
		activity.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_SCROLL, InputDevice.SOURCE_MOUSE, 0, -1));
		activity.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_SCROLL, InputDevice.SOURCE_MOUSE, 0, 1));
		// Two hover events with the secondary button held and one without it yield exactly one
		// down and one up of key code 189.
		activity.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_HOVER_MOVE, InputDevice.SOURCE_MOUSE, MotionEvent.BUTTON_SECONDARY, 0));
		activity.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_HOVER_MOVE, InputDevice.SOURCE_MOUSE, MotionEvent.BUTTON_SECONDARY, 0));
		activity.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_HOVER_MOVE, InputDevice.SOURCE_MOUSE, 0, 0));
		assertEquals(Arrays.asList("wheelEvent -1 10.0 20.0", "wheelEvent 1 10.0 20.0", "keyEvent 0 189", "keyEvent 1 189"),
				ShadowAladdinJNI.calls());

		// The back press that the right button sends only resets the count.
		pressBack(activity);
		// No toast appears after this press; the second press gives the exit toast but does not
		// finish the activity.
		assertEquals(0, ShadowToast.shownToastCount());
		pressBack(activity);
		assertEquals(EXIT_TOAST, ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backFinishesOnlyOnASecondPressWithinTwoSeconds() throws Exception {
		MainActivity activity = running();
		pressBack(activity);
		assertEquals(EXIT_TOAST, ShadowToast.getTextOfLatestToast());
		// 2100 ms is past the two-second window, so this press counts as a first press again and
		// shows a second toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		pressBack(activity);
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(activity.isFinishing());
		// 1900 ms after that press is inside the window, so this third press finishes the
		// activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}
}
