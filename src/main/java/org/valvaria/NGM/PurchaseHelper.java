/*
 * Connects the game to an in-app billing store and a store server through Volley JSON requests.
 * connect fetches the product list into mStoreItems and then builds the IabHelper. Its setup
 * callback queries inventory for those SKUs and fills in prices. Owned purchases found there, and
 * new ones from purchase, are posted for server verification, consumed on an accepted status, then
 * committed to the server. auth runs on its own, sending a hashed device identity and passing the
 * returned server address and serial to AladdinJNI.
 */
package org.valvaria.NGM;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHelper implements
		IabHelper.QueryInventoryFinishedListener, 
		IabHelper.OnIabPurchaseFinishedListener,
		IabHelper.OnIabSetupFinishedListener, 
		IabHelper.OnConsumeFinishedListener {
	/**
	 * Read once at class load from the purchase.url system property. Every endpoint path is
	 * appended directly, so the value must end with a slash, e.g. the default plus
	 * app/auth_device.
	 */
	public static final String FIMACO_PURCHASE_URL = System.getProperty("purchase.url", "https://dev.store.example/api/");
	/**
	 * Static, so each new PurchaseHelper overwrites it for all instances; URLs read it when each
	 * request is built.
	 */
	public static String FIMACO_GAME_URI = "";
	public static final String TAG = "ALD_PURCH";

	/**
	 * Values of the status field from getPurchaseStatus; only SUCCESS and ALREDY_VERIFIED lead to
	 * consuming the purchase.
	 */
	public static final int PURCHASE_STATUS_SUCCESS = 0;
	public static final int PURCHASE_STATUS_INPUT_DATA_ERROR = 1;
	public static final int PURCHASE_STATUS_INVALID_SKU = 2;
	public static final int PURCHASE_STATUS_ALREDY_VERIFIED = 3;
	public static final int PURCHASE_STATUS_TRANSACTION_COMMITED = 4;
	public static final int PURCHASE_STATUS_VERIFICATION_WAIT = 5;
	public static final int PURCHASE_STATUS_VERIFICATION_ERROR = 6;
	public static final int PURCHASE_STATUS_INVALID_DEVELOPER_PAYLOAD = 7;
	public static final int PURCHASE_STATUS_SOME_OTHER_ERROR = 8;

	/**
	 * Values of the status field from commitTransaction; only COMMIT_SUCCESS is told apart, and
	 * only in the log.
	 */
	public static final int PURCHASE_COMMIT_SUCCESS = 0;
	public static final int PURCHASE_COMMIT_INPUT_DATA_ERROR = 1;
	public static final int PURCHASE_COMMIT_INVALID_SKU = 2;
	public static final int PURCHASE_COMMIT_TRANSACTION_COMMITED = 3;
	public static final int PURCHASE_COMMIT_INVALID_DEVELOPER_PAYLOAD = 4;
	public static final int PURCHASE_COMMIT_SOME_OTHER_ERROR = 4;

	public static final int REQUEST_CODE_PURCHASE = 10005;

	boolean mIsListingReady = false;
	Activity m_activity;
	Context m_context;
	IabHelper m_iab_helper;
	Inventory m_inventory;
	/**
	 * Filled from the product list and sorted by consumableAmount; its ids are the SKUs queried,
	 * and query results write price and description back into these objects.
	 */
	List<StoreItem> mStoreItems = new ArrayList<StoreItem>(7);

	private RequestQueue m_queue;

	public PurchaseHelper(Activity activity, Context context, String game_uri) {
		FIMACO_GAME_URI = game_uri;
		m_activity = activity;
		m_context = context;
		m_queue = Volley.newRequestQueue(m_context);
	}

	/**
	 * Starts the setup chain. m_iab_helper stays null until this GET's reply arrives, so purchase
	 * and handleActivityResult need that first.
	 */
	public void connect() {
		Log.d(TAG, "connect");
		String url = FIMACO_PURCHASE_URL + "app/get_products/" + FIMACO_GAME_URI;
		JSONObject jsonRequest = new JSONObject();
		ProductListResponseHandler handler = new ProductListResponseHandler();
		JsonObjectRequest requestObject = new JsonObjectRequest(Method.GET, url, jsonRequest, handler, handler);
		m_queue.add(requestObject);
	}

	/**
	 * Returns the first account name matching the email address pattern, or an empty string, which
	 * makes auth hash ANDROID_ID instead.
	 */
	private String getAccount() {
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(m_context).getAccounts();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				return account.name;
			}
		}
		return "";
	}

	/**
	 * Posts {devices:[{uuid:hash}], platform:android} to app/auth_device; a JSONException while
	 * building it is only logged and nothing is sent.
	 */
	public void auth() {
		Log.d(TAG, "Authenticate");
		try {
			JSONObject jsonRequest = new JSONObject();
			JSONArray jsonDevicesArray = new JSONArray();

			JSONObject jsonDevices = new JSONObject();
			String ANDROID_ID = Settings.Secure.getString(m_context.getContentResolver(), Settings.Secure.ANDROID_ID);
			String ACCOUNT = getAccount();
			Log.d("ALD", "ANDROID_ID: " + ANDROID_ID);
			Log.d("ALD", "ACCOUNT: " + ACCOUNT);
			String MD5;
			MD5 = Helper.md5(ACCOUNT.isEmpty() ? ANDROID_ID : ACCOUNT);
			Log.d("ALD", "MD5: " + MD5);
			jsonDevices.put("uuid", MD5);
			jsonDevicesArray.put(jsonDevices);
			jsonRequest.put("devices", jsonDevicesArray);
			jsonRequest.put("platform", "android");
			String url = FIMACO_PURCHASE_URL + "app/auth_device";
			AuthenticateResponseHandler handler = new AuthenticateResponseHandler();
			JsonObjectRequest requestObject = new JsonObjectRequest(Method.POST, url, jsonRequest, handler, handler);
			Log.d(TAG, "Authenticate request");
			Log.d(TAG, jsonRequest.toString(4));
			m_queue.add(requestObject);
		} catch (JSONException e) {
			Log.d(TAG, "Error parsing authenticate json");
		}
	}

	/**
	 * Leaves m_iab_helper null, so purchase must not be called again until connect rebuilds it.
	 */
	public void destroy() {
		if (m_iab_helper != null) {
			m_iab_helper.dispose();
		}
		m_iab_helper = null;
	}

	public void purchase(String sku, String payload) {
		m_iab_helper.launchPurchaseFlow(m_activity, sku, REQUEST_CODE_PURCHASE, this, payload);
	}

	/**
	 * The activity must forward its onActivityResult here so the flow launched with
	 * REQUEST_CODE_PURCHASE reaches onIabPurchaseFinished.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		m_iab_helper.handleActivityResult(requestCode, resultCode, data);
	}

	public boolean isIsListingReady() {
		return mIsListingReady;
	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		Log.d(TAG, "onConsumeFinished result " + result);
		if (result.isSuccess()) {
			provisionPurchase(purchase);
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		Log.d(TAG, "onIabPurchaseFinished result " + result);

		if (result.isSuccess()) {
			Log.d(TAG, "PURCHASE SUCESSFULL, VERIFY");
			// verify with the store server
			verifyPurchase(purchase);
		} else {
			Log.d(TAG, "Purchase error: " + result);
		}
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		Log.d(TAG, "onIabSetupFinished result " + result);

		List<String> skus = new ArrayList<String>(mStoreItems.size());
		for (int i = 0; i < mStoreItems.size(); i++) {
			skus.add(mStoreItems.get(i).id);
		}
		m_iab_helper.queryInventoryAsync(true, skus, this);
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		Log.d(TAG, "onQueryInventoryFinished result " + result);

		if (result.isSuccess()) {

			m_inventory = inventory;
			for (int i = 0; i < mStoreItems.size(); i++) {
				StoreItem storeItem = mStoreItems.get(i);

				SkuDetails skuDetails = m_inventory.getSkuDetails(storeItem.id);
				if (null != skuDetails) {
					storeItem.price = skuDetails.getPrice();
					storeItem.description = skuDetails.getDescription();
					Log.d(TAG, "ID: " + mStoreItems.get(i).id);
					Log.d(TAG, "PRICE: " + storeItem.price);
					Log.d(TAG, "DESCRIPTION: " + storeItem.description);

					if (m_inventory.hasPurchase(skuDetails.getSku())) {
						// verify with the store server
						Log.d(TAG, "SUCCESS: TRY GET PURCHASE");

						Purchase purchase = m_inventory.getPurchase(skuDetails.getSku());
						verifyPurchase(purchase);
					} else {
						Log.d(TAG, "FAILED: HASN'T PURCHASE");
					}
				}
			}
			mIsListingReady = true;
		}
	}

	/**
	 * The key comes from Helper.getKey for this package name; setup is asynchronous and continues
	 * in onIabSetupFinished.
	 */
	private void setupIabHelper() {

		String base64EncodedPublicKey = Helper.getKey(m_context.getApplicationContext().getPackageName());

		m_iab_helper = new IabHelper(m_activity, base64EncodedPublicKey);

		m_iab_helper.startSetup(this);
	}

	/**
	 * Posts the parsed original purchase JSON with its signature; the handler keeps the Purchase
	 * so it can consume it when the reply arrives. Unparseable JSON means nothing is sent.
	 */
	private void verifyPurchase(Purchase purchase) {
		Log.d(TAG, "TRY VERIFY PURCHASE");
		try {
			JSONObject jsonRequest = new JSONObject();
			JSONObject jsonPurchaseData = new JSONObject(purchase.getOriginalJson());

			jsonRequest.put("inapp_purchase_data", jsonPurchaseData);
			jsonRequest.put("inapp_purchase_signature", purchase.getSignature());

			String url = FIMACO_PURCHASE_URL + "android/getPurchaseStatus/" + FIMACO_GAME_URI;
			PurchaseVerificationResponseHandler handler = new PurchaseVerificationResponseHandler(purchase);
			JsonObjectRequest requestObject = new JsonObjectRequest(Method.POST, url, jsonRequest, handler, handler);
			Log.d(TAG, "Verification request");
			Log.d(TAG, jsonRequest.toString(4));
			m_queue.add(requestObject);
		} catch (JSONException e) {
			Log.d(TAG, "Error parsing purchase json");
		}
	}

	/**
	 * Sends the original purchase JSON itself, unwrapped, as the body.
	 */
	private void provisionPurchase(Purchase purchase) {
		Log.d(TAG, "TRY PROVISION PURCHASE");
		try {
			String url = FIMACO_PURCHASE_URL + "android/commitTransaction/"+ FIMACO_GAME_URI;
			JSONObject jsonRequest = new JSONObject(purchase.getOriginalJson());
			PurchaseProvisionResponseHandler handler = new PurchaseProvisionResponseHandler();
			JsonObjectRequest requestObject = new JsonObjectRequest(Method.POST, url, jsonRequest, handler, handler);
			m_queue.add(requestObject);
		} catch (JSONException e) {
			Log.d(TAG, "JSONException", e);
		}
	}

	class AuthenticateResponseHandler implements Response.Listener<JSONObject>, Response.ErrorListener {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.d(TAG, "AuthenticateResponseHandler onErrorResponse " + error);
		}

		@Override
		public void onResponse(JSONObject response) {
			try {
				Log.d(TAG, "AuthenticateResponseHandler onResponse\n" + response.toString(4));
				JSONObject result = response.getJSONObject("result");
				JSONObject user = result.getJSONObject("user");
				JSONObject server = result.getJSONObject("server");

				long SERIAL = user.getLong("serial");
				String SERVER_IP = server.getString("ip");
				int PORT = server.getInt("port");
				Log.d("ALD", "SERIAL: " + SERIAL);
				Log.d("ALD", "SERVER_IP: " + SERVER_IP);
				Log.d("ALD", "PORT: " + PORT);

				AladdinJNI.setLaunchParameters(SERVER_IP, PORT, SERIAL);
			} catch (JSONException e) {
				Log.d(TAG, "JSONException", e);
			}
		}
	}

	class ProductListResponseHandler implements Response.Listener<JSONObject>, Response.ErrorListener {

		@Override
		public void onErrorResponse(VolleyError error) {
			Log.d(TAG, "ProductListResponseHandler onErrorResponse " + error);
		}

		@Override
		public void onResponse(JSONObject response) {
			try {
				Log.d(TAG, "ProductListResponseHandler onResponse\n" + response.toString(4));
				JSONArray jsonItems = response.getJSONArray("items");
				Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
						.create();
				for (int i = 0; i < jsonItems.length(); ++i) {
					JSONObject jsonItem = jsonItems.getJSONObject(i);
					JSONObject jsonItemEx = jsonItem.getJSONObject("item");
					StoreItem storeItem = gson.fromJson(jsonItemEx.toString(), StoreItem.class);
					mStoreItems.add(storeItem);
				}
				Collections.sort(mStoreItems);
				setupIabHelper();
			} catch (JSONException e) {
				Log.d(TAG, "JSONException", e);
			}
		}
	}

	class PurchaseProvisionResponseHandler implements Response.Listener<JSONObject>, Response.ErrorListener {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.d(TAG, "PurchaseProvisionResponseHandler onErrorResponse " + error);
		}

		@Override
		public void onResponse(JSONObject response) {
			Log.d(TAG, "PurchaseProvisionResponseHandler onResponse " + response);
			try {
				int state = response.getInt("status");
				if (state == PURCHASE_COMMIT_SUCCESS) {
					Log.d(TAG, "PURCHASE COMMIT SUCCESS");
				} else {
					Log.d(TAG, "PURCHASE COMMIT FAILED");
				}
			} catch (JSONException e) {
				Log.d(TAG, "JSONException", e);
			}
		}
	}

	class PurchaseVerificationResponseHandler implements Response.Listener<JSONObject>, Response.ErrorListener {
		private Purchase mPurchase;

		public PurchaseVerificationResponseHandler(Purchase purchase) {
			mPurchase = purchase;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			Log.d(TAG, "PurchaseVerificationResponseHandler onErrorResponse " + error);
		}

		@Override
		public void onResponse(JSONObject response) {
			Log.d(TAG, "PurchaseVerificationResponseHandler onResponse " + response);
			try {
				int state = response.getInt("status");
				if (state == PURCHASE_STATUS_SUCCESS) {
					m_iab_helper.consumeAsync(mPurchase, PurchaseHelper.this);
				} else if (state == PURCHASE_STATUS_ALREDY_VERIFIED) {
					// current transaction has been already verified, consume it (if not consumed)
					m_iab_helper.consumeAsync(mPurchase, PurchaseHelper.this);
				}
			} catch (JSONException e) {
				Log.d(TAG, "JSONException", e);
			}
		}
	}
}
