/*
 * Bridges Google Play in-app billing and an ad manager to the game's native side, which it talks
 * to through GameActivity.setDataToCpp JSON messages. onCreate asks the native side for the
 * billing public key. When the key arrives through handleOtherMethods, initIAPEnv fills the
 * product tables, builds the IabHelper and, after setup, queries the inventory so that every
 * still-owned purchase with a known payload is consumed. A new purchase runs handleIAP,
 * buyThisProduct, onActivityResult, the purchase listener and then the consume listener, and only
 * a successful consume reports coins as an iap_cb event. Setting mHelper to null in onDestroy
 * makes every pending callback stop early.
 */
package com.dorrelix.games;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dorrelix.games.util.IabHelper;
import com.dorrelix.games.util.IabResult;
import com.dorrelix.games.util.Inventory;
import com.dorrelix.games.util.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPAdsHelper {
	/**
	 * Shared by all instances and created only once, by the first onCreate; the lifecycle
	 * forwarders at the end skip it while it is null.
	 */
	public static AdsMgr adsMgr;

	// The helper object
	IabHelper mHelper;
	/**
	 * Replaced with GameActivity.TAG in onCreate, so this default only applies to logs written
	 * before then.
	 */
	String TAG = "AppLog";

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			CONTEXT().addToUILog("Query inventory finished: " + result.isSuccess());

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				// Passing false only logs the failure; no dialog is shown.
				complain("Failed to query inventory: " + result, false);
				return;
			}

			// Consume every purchase still owned
			consumeCoinIAPMany(inventory);
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				complain("Error purchasing: " + result, false);
				return;
			}
			// Rejects a purchase whose payload is not a known buy id or whose SKU does not match
			// it; the error is shown in a dialog, and the purchase is neither consumed nor
			// credited here.
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.", true);
				return;
			}

			Log.d(TAG, "Purchase successful. now consumeCoinIAPOne");
			// Coins are credited only after the consume succeeds, so a purchase that fails to
			// consume stays owned and is picked up again by the inventory query at the next
			// billing setup.
			consumeCoinIAPOne(purchase);
		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			CONTEXT().addToUILog("Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isSuccess()) {
				// successfully consumed, so hand the item over to the game
				CONTEXT().addToUILog("Consumption successful. Provisioning.");
				// Both the inventory path and the new-purchase path end here, so this is the
				// single place where coins are granted.
				addCoinToUserByPurchase(purchase);
			} else {
				complain("Error while consuming: " + result, true);
			}
		}
	};

	/**
	 * Created when the class is first initialized, so it posts to the Looper of that thread;
	 * handleIAP uses it to start the purchase flow there.
	 */
	static Handler eventHandler = new Handler();

	static GameActivity CONTEXT() {
		return GameActivity.CONTEXT;
	}

	void onCreate(Bundle savedInstanceState) {
		// Only the key's length is logged, not its value.
		CONTEXT().addToUILog("onCreate : " + GPKEY.length());
		// Published for showIapEnvError, which is static and needs an instance to show its dialog.
		theIAPAdsHelper = this;
		TAG = GameActivity.TAG;

		// ADS
		if (adsMgr == null) {
			adsMgr = new AdsMgr();
			adsMgr.initAdsMgr();
		}

		// IAP
		try {
			JSONObject iparg = new JSONObject();
			iparg.put("type", "doSetGPPublicKey");
			// Asks the native side for the public key. The key is handled by the setGPPublicKey
			// case of handleOtherMethods, which starts initIAPEnv, so billing is not set up until
			// that call arrives.
			GameActivity.setDataToCpp(iparg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	static IAPAdsHelper theIAPAdsHelper = null;

	public void showIfIapInitError() {
		// Clears the flag before showing, so one recorded failure produces one dialog.
		if (GameActivity.IsIapInitError == true) {
			GameActivity.IsIapInitError = false;
			showIapEnvError(true);
		}
	}

	public static void showIapEnvError(final boolean longtime) {
		if (GameActivity.EnableGameIAPCoin == false) {
			CONTEXT().addToUILog("EnableGameIAPCoin is false");
			return;
		}
		// The dialog is delayed on a separate thread, by 2000 ms when longtime is true and 1000 ms
		// otherwise. complain with true then posts the alert to the UI thread, so this method
		// returns at once.
		Thread tt = new Thread() {
			public void run() {
				try {
					if (longtime) {
						Thread.sleep(2000);
					} else {
						Thread.sleep(1000);
					}
					if (theIAPAdsHelper != null) {
						theIAPAdsHelper.complain(
								"Google play in-app billing init fail. Check your network connection and relaunch the app.",
								true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		tt.start();

	}

	void initIAPEnv() {

		// Fills the product tables first because the_product_ids is passed to the inventory query
		// below.
		initIAPData();

		CONTEXT().addToUILog("Creating IAB helper.");
		mHelper = new IabHelper(CONTEXT(), GPKEY);
		mHelper.setDebugInfo(GameActivity.EnableLog, GameActivity.TAG, GameActivity.IsTestingIAP);

		Log.d(TAG, "Starting setup. ");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					complain("Problem setting up in-app billing: " + result, false);
					CONTEXT().addToUILog("ignore alert dialog");
					// Records the failure for showIfIapInitError instead of showing a dialog now.
					GameActivity.IsIapInitError = true;

					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;

				CONTEXT().addToUILog("Setup successful. Querying inventory.");
				if (GameActivity.EnableLog) {
					// Queries details for the four configured products; the result goes to
					// mGotInventoryListener.
					mHelper.queryInventoryAsync(true, the_product_ids, mGotInventoryListener);
				} else {
					mHelper.queryInventoryAsync(true, the_product_ids, mGotInventoryListener);
				}
			}
		});
	}

	public void initWithActivity(GameActivity game) {
		if (CONTEXT() != null) {
			return;
		}
		// CONTEXT() is null here, so log through the static logger
		GameActivity.addToUILogStatic("initWithActivity");
	}

	static String GPKEY = "";
	static List<String> the_product_ids = new ArrayList<String>();
	static HashMap<String, Integer> ProductIDNum = new HashMap<String, Integer>();
	static HashMap<String, String> buyIDToProductID = new HashMap<String, String>();

	static String PRODUCT_COIN1 = "coin_100";
	static String PRODUCT_COIN2 = "coin_1000";
	static String PRODUCT_COIN3 = "coin_8888";
	static String PRODUCT_VIP = "vip_user";

	static String DEBUG_IAP_ID = "android.test.purchased";

	/**
	 * Example with the default config: payload buygold2 with SKU coin_1000 passes, while the same
	 * payload with coin_100 fails. While testing IAP, the test SKU passes for any known payload,
	 * so the payload alone decides which product is credited.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		// The developer payload must name a known buy id whose product matches
		// the purchased SKU (or the test SKU while testing IAP).
		if (payload == null || !buyIDToProductID.containsKey(payload)) {
			return false;
		}
		String sku = p.getSku();
		if (sku == null) {
			return false;
		}
		if (GameActivity.IsTestingIAP && DEBUG_IAP_ID.equals(sku)) {
			return true;
		}
		return sku.equals(buyIDToProductID.get(payload));
	}

	void complain(final String message, boolean showok) {
		CONTEXT().addToUILog("complain: " + message);
		if (showok) {
			alert("Error: " + message);
		}
	}

	void alert(final String msg) {
		CONTEXT().runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder bld = new AlertDialog.Builder(CONTEXT());
				bld.setMessage(msg);
				bld.setNeutralButton("OK", null);
				Log.d(TAG, "Showing alert dialog: " + msg);
				bld.create().show();
			}
		});
	}

	void consumeCoinIAPMany(Inventory iabInventory) {
		CONTEXT().addToUILog("consumeCoinIAPMany: " + iabInventory.mPurchaseMap.size());
		if (mHelper == null) {
			return;
		}
		// Each verified purchase gets its own consumeAsync call, and each completion reaches
		// mConsumeFinishedListener; purchases with unknown payloads stay owned.
		for (Purchase p : iabInventory.mPurchaseMap.values()) {
			if (!verifyDeveloperPayload(p)) {
				CONTEXT().addToUILog("skip purchase with unknown payload: " + p.getSku());
				continue;
			}
			mHelper.consumeAsync(p, mConsumeFinishedListener);
		}
	}

	void consumeCoinIAPOne(Purchase p) {
		if (mHelper == null || p == null) {
			return;
		}
		CONTEXT().addToUILog("consumeCoinIAPOne: " + p.getDeveloperPayload() + " => " + p.getSku());
		mHelper.consumeAsync(p, mConsumeFinishedListener);
	}

	void addCoinToUserByPurchase(Purchase p) {
		// The payload, not the SKU, picks the product, which is how a test purchase of the test
		// SKU still credits the requested pack.
		String pid = p.getDeveloperPayload();
		if (buyIDToProductID.containsKey(pid)) {
			String orderid = buyIDToProductID.get(pid);
			// Example: payload buygold3 maps to PRODUCT_COIN3 and then to 8888 coins; vipuser maps
			// to PRODUCT_VIP with 0 coins and sends is_vip_iap 1.
			int buynum = ProductIDNum.get(orderid);
			CONTEXT().addToUILog("Add coin   to user: " + buynum);
			try {
				JSONObject fireevent = new JSONObject();
				fireevent.put("type", "iap_cb");
				fireevent.put("success", 1);
				fireevent.put("is_vip_iap", orderid.equals(PRODUCT_VIP) ? 1 : 0);
				fireevent.put("productId", orderid);
				fireevent.put("pay_load", pid);
				
				fireevent.put("num", buynum);
				GameActivity.setDataToCpp(fireevent);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			CONTEXT().addToUILog("unknown getDeveloperPayload: '" + pid + "'");
		}
	}

	private static void initIAPData() {
		// Runs only while the table is empty, so the package overrides and all three tables are
		// set once per process; later changes to the PRODUCT_ fields do not reach the maps.
		if (buyIDToProductID.size() == 0) {
			String pname = CONTEXT().getPackageName();
			CONTEXT().addToUILog("initIAPData pname: " + pname);

			// Some package names use other SKU ids. These overrides must come before the maps are
			// filled, because the maps store the fields' current values.
			if (pname.equals("com.funketapps.games.exploration")) {
				CONTEXT().addToUILog("change iap config 1");
				PRODUCT_COIN1 = "coin100";
				PRODUCT_COIN2 = "coin1000";
				PRODUCT_COIN3 = "coin8888";
				PRODUCT_VIP = "vip";
			} else if (pname.equals("com.funketapps.games.worldcraft2")) {
				CONTEXT().addToUILog("change iap config 2 ");
				PRODUCT_COIN1 = "coin100";
				PRODUCT_COIN2 = "coin1000";
				PRODUCT_COIN3 = "coin8888";
				PRODUCT_VIP = "vip_user";
			}

			// Buy ids sent from the game map to store SKUs; the same ids travel as developer
			// payloads.
			buyIDToProductID.put("buygold1", PRODUCT_COIN1);
			buyIDToProductID.put("buygold2", PRODUCT_COIN2);
			buyIDToProductID.put("buygold3", PRODUCT_COIN3);
			buyIDToProductID.put("vipuser", PRODUCT_VIP);

			ProductIDNum.put(PRODUCT_COIN1, 100);
			ProductIDNum.put(PRODUCT_COIN2, 1000);
			ProductIDNum.put(PRODUCT_COIN3, 8888);
			ProductIDNum.put(PRODUCT_VIP, 0);

			the_product_ids.add(PRODUCT_COIN1);
			the_product_ids.add(PRODUCT_COIN2);
			the_product_ids.add(PRODUCT_COIN3);
			the_product_ids.add(PRODUCT_VIP);

		}
	}

	/**
	 * This returns rt at once, and the purchase flow starts later on eventHandler's thread. The
	 * buy id pid is sent as the developer payload. While testing, the test SKU is bought but the
	 * payload is still pid.
	 */
	public JSONObject handleIAP(final String pid, JSONObject rt) {
		CONTEXT().addToUILog("handleIAP : " + pid);
		// Makes sure the tables exist even if billing setup has not run yet, so the lookup below
		// has data to read.
		initIAPData();
		eventHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					String orderid = buyIDToProductID.get(pid);
					CONTEXT().addToUILog("pid is " + pid + " => " + orderid);
					CONTEXT().addToUILog("mHelper.debugIAP is " + GameActivity.IsTestingIAP);
					if (GameActivity.IsTestingIAP) {
						buyThisProduct(DEBUG_IAP_ID, pid);
					} else {
						buyThisProduct(orderid, pid);
					}

				} catch (Exception ea) {
					ea.printStackTrace();
				}
			}
		});

		// rt is returned unchanged; the outcome of the purchase reaches the native side later as
		// an iap_cb event.
		return rt;
	}

	/**
	 * Must match the requestCode checked in onActivityResult, which is how the billing result is
	 * routed back to mHelper.
	 */
	final static int IAP_RC_REQUEST = 10001; // arbitrary value to
												// identify request

	private void buyThisProduct(String pid, String devpay) {
		CONTEXT().addToUILog("buyThisProduct: " + pid);
		if (mHelper != null) {
			String payload = devpay;
			// The result does not come back here; it arrives through onActivityResult and then
			// mPurchaseFinishedListener.
			mHelper.launchPurchaseFlow(CONTEXT(), pid, IAPAdsHelper.IAP_RC_REQUEST,
					mPurchaseFinishedListener, payload);
		} else {
			CONTEXT().addToUILog("FIXME: mHelper is null!! !");
		}
	}

	public void handleAdsMessage(final Message msg) {
		try {
			CONTEXT().addToUILog("handleMessage " + msg.what);
			// Message codes: 5 shows a reward ad, 2 and 3 show a full-screen ad, and 100 plays the
			// static full ad with argument 1; anything else is only logged.
			switch (msg.what) {
			case 5:
				adsMgr.showRewardAds();
				break;
			case 3:
			case 2:
				adsMgr.showFullAds();
				break;
			case 100:
				adsMgr.PlayStaticFullAds(1);
				break;
			default:
				CONTEXT().addToUILog("eventHandler unknow msg " + msg.what);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 处理设置publickey
	public static JSONObject handleOtherMethods(String calltype, JSONObject jdata, JSONObject rt) {
		// CONTEXT() is checked because this static method can run when no activity is set. Only
		// setGPPublicKey is acted on; any other call type just returns rt.
		if (CONTEXT() != null)
			CONTEXT().addToUILog("handleOtherMethods: " + calltype);
		try {
			if (calltype.equals("setGPPublicKey")) {
				GPKEY = jdata.getString("pk");
				if (GameActivity.IAPAdsHelper_ != null) {
					// Billing setup runs on the instance held in GameActivity.IAPAdsHelper_, not
					// on theIAPAdsHelper.
					GameActivity.IAPAdsHelper_.initIAPEnv();
				} else {
					if (CONTEXT() != null)
						CONTEXT().addToUILog("logic error ");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rt;
	}

	void onActivityResult(int requestCode, int resultCode, Intent data) {
		CONTEXT().addToUIFixMeLog("onActivityResult");
		try {
			Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

			// Results for other request codes are ignored here.
			if (IAPAdsHelper.IAP_RC_REQUEST == requestCode) {
				if (mHelper == null) {
					return;
				}

				// Pass on the activity result to the helper for
				// handling
				if (mHelper.handleActivityResult(requestCode,
						resultCode, data)) {
					Log.d(TAG, "onActivityResult handled by IABUtil.");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	void onPause() {

		if (adsMgr != null)
			adsMgr.onPause();
	}

	void onResume() {
		if (adsMgr != null)
			adsMgr.onResume();
	}

	void onStart() {

		if (adsMgr != null)
			adsMgr.onStart();
	}

	void onStop() {

		if (adsMgr != null)
			adsMgr.onStop();
	}

	void onDestroy() {
		if (mHelper != null) {
			// Disposing and nulling mHelper makes the listeners above return early if a billing
			// callback arrives after destruction.
			mHelper.dispose();
			mHelper = null;
		}

		if (adsMgr != null)
			adsMgr.onDestroy();
	}

	void onBackPressed() {

		if (adsMgr != null)
			adsMgr.onBackPressed();

	}

}
