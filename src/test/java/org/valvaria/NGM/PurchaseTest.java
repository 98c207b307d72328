package org.valvaria.NGM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.billing.IabHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.valvaria.engine.ShadowAladdinJNI;
import org.valvaria.store.StoreServer;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private StoreServer store;
	private MainActivity activity;

	private static JSONObject item(String id, int amount) throws Exception {
		return new JSONObject().put("id", id).put("consumable", true).put("consumable_amount", amount);
	}

	@Before
	public void start() throws Exception {
		IabHelper.reset();
		IabHelper.listItem("coins_100", "$0.99", "100 coins");
		IabHelper.listItem("coins_500", "$3.99", "500 coins");
		// The server lists coins_500 first; the app sorts by amount, which the first test checks.
		store = StoreServer.start("127.0.0.1", 7001, item("coins_500", 500), item("coins_100", 100));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Emptied after set-up, so the only call left to see is the one authentication makes.
		ShadowAladdinJNI.clear();
		shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
	}

	private PurchaseHelper purchases() {
		return ReflectionHelpers.getField(activity, "m_purchase");
	}

	/** Both answers are awaited, so that none reaches a later test. */
	private void initPurchase() throws Exception {
		activity.initPurchase();
		assertTrue(Host.waitUntil(() -> purchases().isIsListingReady() && !ShadowAladdinJNI.calls().isEmpty()));
	}

	/** What the billing screen answers to the app's buy request. */
	private void buy(String sku) {
		activity.purchase(sku, "payload");
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PurchaseHelper.REQUEST_CODE_PURCHASE, request.requestCode);
		// RESULT_OK alone does not make a purchase: IabHelper answers success only for an item
		// marked paid.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
	}

	private static boolean logged(String message) {
		// Matches by prefix, so callers give only the start of a message.
		return ShadowLog.getLogsForTag(PurchaseHelper.TAG).stream().anyMatch(log -> log.msg.startsWith(message));
	}

	@Test
	public void initPurchaseListsProductsByAmountWithBillingPricesAndAuthenticates() throws Exception {
		initPurchase();
		StoreItem first = purchases().mStoreItems.get(0);
		StoreItem second = purchases().mStoreItems.get(1);
		assertEquals(Arrays.asList("coins_100", "$0.99", "coins_500", "$3.99"), Arrays.asList(first.id, first.price, second.id, second.price));
		// The serial is the first 8 hex digits of the account name's MD5, read as a number: a
		// digest starting 90015098 gives 2416005272.
		long serial = Long.parseLong(Helper.md5("player@example.com").substring(0, 8), 16);
		assertEquals(Arrays.asList("setLaunchParameters 127.0.0.1 7001 " + serial), ShadowAladdinJNI.calls());
	}

	@Test
	public void aDeviceWithNoAccountAuthenticatesByItsAndroidId() throws Exception {
		// With no account, the ANDROID_ID is hashed the same way instead.
		shadowOf(AccountManager.get(activity)).removeAllAccounts();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		initPurchase();
		long serial = Long.parseLong(Helper.md5("9774d56d682e549c").substring(0, 8), 16);
		assertEquals(Arrays.asList("setLaunchParameters 127.0.0.1 7001 " + serial), ShadowAladdinJNI.calls());
	}

	@Test
	public void ownedItemsAreVerifiedConsumedAndCommittedEvenWhenAlreadyVerified() throws Exception {
		String fresh = IabHelper.markPaid("coins_100");
		String alreadyVerified = IabHelper.markPaid("coins_500");
		// An order the server already marked verified must still be consumed and committed, not
		// skipped.
		store.verified.add(alreadyVerified);
		initPurchase();
		assertTrue(Host.waitUntil(() -> store.committed.containsAll(Arrays.asList(fresh, alreadyVerified))));
	}

	@Test
	public void unpaidPurchaseFailsAndIsNotVerified() throws Exception {
		initPurchase();
		buy("coins_100");
		assertTrue(logged("Purchase error"));
		// Gives any stray verification request time to reach the server before the request list is
		// checked.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(store.requests.stream().anyMatch(path -> path.startsWith("android/")));
	}

	@Test
	public void paidPurchaseIsVerifiedConsumedAndCommitted() throws Exception {
		initPurchase();
		// The item is marked paid only after initPurchase; otherwise the start-up inventory query
		// would find it owned and settle it by itself.
		String order = IabHelper.markPaid("coins_500");
		buy("coins_500");
		assertTrue(Host.waitUntil(() -> store.committed.contains(order)));
	}

	@Test
	public void storeErrorsAreLoggedWithoutACrash() throws Exception {
		store.down = true;
		activity.initPurchase();
		assertTrue(Host.waitUntil(() -> logged("ProductListResponseHandler onErrorResponse")
				&& logged("AuthenticateResponseHandler onErrorResponse")));
		// With the server down both requests fail, so the listing stays not ready and the engine
		// is never given launch parameters.
		assertFalse(purchases().isIsListingReady());
		assertEquals(Arrays.asList(), ShadowAladdinJNI.calls());
	}
}
