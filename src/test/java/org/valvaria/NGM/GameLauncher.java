/*
 * Runs the whole app under Robolectric with a local store server, listed billing items, a Google
 * account and a plugged-in board, so MainActivity can be watched from end to end. Launch extras
 * come only from the system properties that are set. The test then gives the activity a surface,
 * runs the service it started, starts purchases, and presses and releases ESC on the board. Each
 * wait must succeed, or the run fails before anything is printed.
 */
package org.valvaria.NGM;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;

import com.android.vending.billing.IabHelper;
import com.example.user.ritziokeyboard.ShadowRitzioBoard;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.valvaria.engine.ShadowAladdinJNI;
import org.valvaria.store.StoreServer;

/**
 * The start: runs the launcher under Robolectric with the stand-ins, as
 * mvn -q test -Dtest=GameLauncher [-DGAME_NAME_MESSAGE=.. -DSERVER_IP=.. -DSERVER_PORT=.. -DSERIAL_ID=..]
 * and prints what the engine was called with.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The server's items become the products, and their prices and descriptions come only from
		// the listItem calls that follow.
		StoreServer.start("127.0.0.1", 7001,
				new JSONObject().put("id", "coins_500").put("consumable", true).put("consumable_amount", 500),
				new JSONObject().put("id", "coins_100").put("consumable", true).put("consumable_amount", 100));
		IabHelper.listItem("coins_100", "$0.99", "100 coins");
		IabHelper.listItem("coins_500", "$3.99", "500 coins");
		// The app hashes this account name into the serial it authenticates with.
		shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
		ShadowRitzioBoard.plugIn(app);

		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (System.getProperty(MainActivity.GAME_NAME_MESSAGE) != null) {
			intent.putExtra(MainActivity.GAME_NAME_MESSAGE, System.getProperty(MainActivity.GAME_NAME_MESSAGE));
		}
		if (System.getProperty(MainActivity.SERVER_IP) != null) {
			intent.putExtra(MainActivity.SERVER_IP, System.getProperty(MainActivity.SERVER_IP));
		}
		if (System.getProperty(MainActivity.SERVER_PORT) != null) {
			// Port and serial must parse as int and long; a non-numeric value ends the run with a
			// NumberFormatException.
			intent.putExtra(MainActivity.SERVER_PORT, Integer.parseInt(System.getProperty(MainActivity.SERVER_PORT)));
		}
		if (System.getProperty(MainActivity.SERIAL_ID) != null) {
			intent.putExtra(MainActivity.SERIAL_ID, Long.parseLong(System.getProperty(MainActivity.SERIAL_ID)));
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		Host.createSurface(activity);
		// The first service the activity starts is the board service, which polls the plugged-in
		// board.
		Host.runStartedService();

		// What the engine does once it runs.
		activity.initPurchase();
		PurchaseHelper purchases = ReflectionHelpers.getField(activity, "m_purchase");
		// Two setLaunchParameters calls are expected: one when the surface is first handed on, and
		// one once authentication answers.
		assertTrue(Host.waitUntil(() -> purchases.isIsListingReady()
				&& ShadowAladdinJNI.calls().stream().filter(call -> call.startsWith("setLaunchParameters")).count() == 2));

		// ESC on the board, held and released.
		ShadowRitzioBoard.holdKeys(0x00032000);
		assertTrue(Host.waitUntil(() -> ShadowAladdinJNI.calls().contains("keyEvent 0 111")));
		ShadowRitzioBoard.holdKeys(0);
		assertTrue(Host.waitUntil(() -> ShadowAladdinJNI.calls().contains("keyEvent 1 111")));
		// Clears the polling flag so the board service's loop ends before the run does.
		Host.stopBoardPolling();

		System.out.println("Products:");
		for (StoreItem item : purchases.mStoreItems) {
			System.out.println("  " + item.id + " x" + item.consumableAmount + " " + item.price + " " + item.description);
		}
		System.out.println("Engine calls:");
		for (String call : ShadowAladdinJNI.calls()) {
			System.out.println("  " + call);
		}
	}
}
