package com.dorrelix.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.dorrelix.engine.ShadowGameActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class IAPAdsHelperTest extends RunningGame {

	private void buy(String buyId, int resultCode) {
		call("{\"method\":\"buyContent\",\"type\":\"" + buyId + "\"}");
		Intent storeScreen = shadowOf(game).getNextStartedActivity();
		// receiveResult hands the result to the game's onActivityResult as the store screen would,
		// and idle then runs whatever the game posted.
		shadowOf(game).receiveResult(storeScreen, resultCode, new Intent());
		idle(0);
	}

	@Test
	public void paidPurchaseIsConsumedAndCredited() throws Exception {
		call("{\"method\":\"setGPPublicKey\",\"pk\":\"key\"}");
		buy("buygold2", Activity.RESULT_OK);

		List<JSONObject> credited = engineGot("iap_cb");
		assertEquals(1, credited.size());
		// The SKU buygold2 is credited as product coin_1000 with num 1000, and the buy id comes
		// back as pay_load.
		assertEquals("coin_1000", credited.get(0).getString("productId"));
		assertEquals(1000, credited.get(0).getInt("num"));
		assertEquals("buygold2", credited.get(0).getString("pay_load"));
	}

	@Test
	public void cancelledPurchaseCreditsNothing() throws Exception {
		call("{\"method\":\"setGPPublicKey\",\"pk\":\"key\"}");
		buy("buygold1", Activity.RESULT_CANCELED);

		assertTrue(engineGot("iap_cb").isEmpty());
	}

	@Test
	public void purchaseWithUnknownPayloadIsNeverCredited() throws Exception {
		GameActivity.EnableLog = true;
		call("{\"method\":\"setGPPublicKey\",\"pk\":\"key\"}");
		buy("buygold9", Activity.RESULT_OK);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Authenticity verification failed"));

		ShadowLog.clear();
		// A second setGPPublicKey queries the inventory again. The purchase is still unconsumed in
		// the static store, and the log must show it skipped rather than credited.
		call("{\"method\":\"setGPPublicKey\",\"pk\":\"key\"}");
		boolean skipped = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GameActivity.TAG)) {
			skipped |= item.msg.startsWith("skip purchase with unknown payload");
		}
		GameActivity.EnableLog = false;
		assertTrue(skipped);
		assertTrue(engineGot("iap_cb").isEmpty());
	}

	@Test
	public void adsReachTheEngineOnlyWithCoinIAP() throws Exception {
		call("{\"method\":\"showAd\",\"type\":5,\"fulltype\":1}");
		// Without EnableGameIAPCoin, no reward-ad message reaches the engine. The full message
		// list serves as the failure text.
		assertTrue(ShadowGameActivity.getMessages().toString(), engineGot("rewardads_begin").isEmpty());

		GameActivity.EnableGameIAPCoin = true;
		ShadowGameActivity.reset();
		call("{\"method\":\"showAd\",\"type\":5,\"fulltype\":1}");
		assertEquals("[{\"type\":\"rewardads_begin\"}, {\"type\":\"rewardads_finish\"}]",
				ShadowGameActivity.getMessages().toString());
		call("{\"method\":\"showAd\",\"type\":2,\"fulltype\":2}");
		call("{\"method\":\"showAd\",\"type\":100,\"fulltype\":0}");
		// type 2 with fulltype 2 and type 100 with fulltype 0 each end in one fullads_finish.
		assertEquals(2, engineGot("fullads_finish").size());
	}

	@Test
	public void billingSetupFailureIsShownOnceOnTheNextAd() throws Exception {
		GameActivity.EnableGameIAPCoin = true;
		GameActivity.IsIapInitError = true;
		call("{\"method\":\"showAd\",\"type\":2,\"fulltype\":2}");
		call("{\"method\":\"showAd\",\"type\":2,\"fulltype\":2}");

		// Polls real time for up to 5 s, idling the looper on each pass, until some dialog shows.
		// The extra 500 ms afterwards gives a second dialog time to appear before the count.
		long end = System.currentTimeMillis() + 5000;
		while (ShadowDialog.getShownDialogs().isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			idle(0);
		}
		Thread.sleep(500);
		idle(0);
		// Two ads produce one dialog, so the init failure is reported only once.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("in-app billing init fail"));
	}

	@Test
	public void exportSkinCopiesScansAndConfirms() throws Exception {
		File skin = new File(game.getCacheDir(), "steve.png");
		Files.write(skin.toPath(), new byte[] {1, 2, 3});
		call("{\"method\":\"exportSkin\",\"path\":\"" + skin + "\",\"name\":\"steve.png\"}");

		// The copy lands in Downloads/MCSkins under the given name. A media-scan broadcast names
		// that copy, and a toast confirms the save.
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"MCSkins/steve.png");
		assertEquals("[1, 2, 3]", java.util.Arrays.toString(Files.readAllBytes(saved.toPath())));
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved), scan.getData());
		assertEquals("Skin successfully saved.", ShadowToast.getTextOfLatestToast());
	}
}
