/*
 * Runs RitzioBoardService as the activity starts it and checks what the board's state turns into.
 * That means engine key events for held and released keys, a single broadcast when no board is
 * present, and a lamp mask sent through setLamps. A local receiver collects the KEYS text of every
 * keys broadcast. After each test the polling loop is stopped so its thread does not outlive the
 * test.
 */
package org.valvaria.NGM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.example.user.ritziokeyboard.RitzioBoardService;
import com.example.user.ritziokeyboard.ShadowRitzioBoard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valvaria.engine.ShadowAladdinJNI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RitzioTest {
	/**
	 * The board's key mask for ESC, which the engine receives as key code 111.
	 */
	private static final long ESC = 0x00032000;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void listen() {
		ShadowAladdinJNI.clear();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getStringExtra(RitzioBoardService.KEYS));
			}
		}, new IntentFilter(RitzioBoardService.ACTION_KEYS_GET));
	}

	@After
	public void stopPolling() throws InterruptedException {
		Host.stopBoardPolling();
		// Gives the loop time to see the cleared flag and end.
		Thread.sleep(100);
	}

	@Test
	public void aBoardKeyGoesDownWhileHeldAndUpOnRelease() throws Exception {
		ShadowRitzioBoard.plugIn(app);
		Robolectric.buildActivity(MainActivity.class).setup();
		Host.runStartedService();
		ShadowRitzioBoard.holdKeys(ESC);
		assertTrue(Host.waitUntil(() -> ShadowAladdinJNI.calls().contains("keyEvent 0 111")));
		ShadowRitzioBoard.holdKeys(0);
		assertTrue(Host.waitUntil(() -> ShadowAladdinJNI.calls().contains("keyEvent 1 111")));
		List<String> calls = ShadowAladdinJNI.calls();
		// Every down of 111 comes before the first up, so the key is not released while still
		// held.
		assertTrue(calls.lastIndexOf("keyEvent 0 111") < calls.indexOf("keyEvent 1 111"));
	}

	@Test
	public void withNoBoardTheServiceSaysSoOnceAndStops() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		Service service = Host.runStartedService();
		assertTrue(Host.waitUntil(() -> shadowOf(service).isStoppedBySelf()));
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one broadcast, with this text, is sent before the service stops.
		assertEquals(Arrays.asList("Keyboard is not opened"), broadcasts);
	}

	@Test
	public void setLampsSendsTheMaskThenPollingResumes() throws Exception {
		ShadowRitzioBoard.plugIn(app);
		Robolectric.buildActivity(MainActivity.class).setup();
		// Drops the start the activity made, so the service run next is the one setLamps started.
		shadowOf(app).getNextStartedService();
		RitzioBoardService.setLamps(app, 0x0A0B1003L);
		Host.runStartedService();
		assertTrue(Host.waitUntil(() -> ShadowRitzioBoard.lamps() == 0x0A0B1003L));
		// A keys broadcast after the lamps arrive shows that polling went on.
		assertTrue(Host.waitUntil(() -> !broadcasts.isEmpty()));
	}
}
