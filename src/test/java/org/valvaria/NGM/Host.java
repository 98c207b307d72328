/*
 * Helpers that stand in for the device around MainActivity. The surface helpers find the
 * SurfaceView in the activity's layout and drive its first registered callback with a proxy
 * holder. createSurface then counts the engine's initWindow calls to learn that the surface was
 * handed on, which needs waitUntil to keep the main looper turning meanwhile.
 */
package org.valvaria.NGM;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.valvaria.engine.ShadowAladdinJNI;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does for MainActivity what Android and the window system do on a device: hands its SurfaceView
 * a valid surface (Robolectric's holder has none), runs the services it started (Robolectric only
 * records startService), and lets the loopers run while the app waits on other threads.
 */
final class Host {
	private Host() {
	}

	static FrameLayout gameLayout(MainActivity activity) {
		// The content view's first child is the game layout, and callback below takes that
		// layout's first child as the SurfaceView.
		return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Gives the game a surface and waits until the engine's window thread has handed it on. */
	static void createSurface(MainActivity activity) throws InterruptedException {
		long windows = windows();
		giveSurface(activity);
		// Comparing with the count taken before the surface was given lets this work for a second
		// or later surface too.
		if (!waitUntil(() -> windows() > windows)) {
			throw new AssertionError("the engine got no window");
		}
	}

	/** Gives the game a surface, as the window system does, without waiting for the engine. */
	static void giveSurface(MainActivity activity) {
		// An 800x480 RGBA_8888 surface backed by a SurfaceTexture is reported as created and then
		// as sized, in the order the window system uses.
		SurfaceHolder holder = holder(new Surface(new SurfaceTexture(0)));
		SurfaceHolder.Callback callback = callback(activity);
		callback.surfaceCreated(holder);
		callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 800, 480);
	}

	private static long windows() {
		return ShadowAladdinJNI.calls().stream().filter("initWindow surface"::equals).count();
	}

	static void destroySurface(MainActivity activity) {
		// The holder's getSurface answers null, as after the surface is gone.
		callback(activity).surfaceDestroyed(holder(null));
	}

	private static SurfaceHolder.Callback callback(MainActivity activity) {
		SurfaceView view = (SurfaceView) gameLayout(activity).getChildAt(0);
		return shadowOf(view).getFakeSurfaceHolder().getCallbacks().iterator().next();
	}

	private static SurfaceHolder holder(Surface surface) {
		return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[] { SurfaceHolder.class },
				(proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
	}

	/** Starts the next service that the app asked for, as Android would. */
	static Service runStartedService() throws ClassNotFoundException {
		// With no start pending the intent is null, and the next line throws a
		// NullPointerException.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		// Creates the service and delivers one start command with flags 0 and start id 1.
		return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
	}

	/** Ends RitzioBoardService's polling loop, which runs until its flag is cleared. */
	static void stopBoardPolling() {
		// The field is set by reflection, so renaming loop_service breaks this at run time rather
		// than at compile time.
		ReflectionHelpers.setStaticField(com.example.user.ritziokeyboard.RitzioBoardService.class, "loop_service", false);
	}

	/** Runs the main looper, its clock keeping pace, until condition holds, for five seconds at most. */
	static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Each of the 500 rounds advances the looper clock by 10 ms and sleeps 10 ms of real time
		// so other threads can progress. The condition is checked after each idle, so even a
		// condition that already holds costs one round.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}
}
