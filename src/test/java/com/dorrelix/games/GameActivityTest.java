/*
 * Robolectric tests of GameActivity's cppToJava bridge, run on the game that RunningGame starts.
 * Each test sends a JSON call and idles the main looper so that posted work runs. It then checks
 * the answer, toasts, dialogs, started intents, or the messages recorded as reaching the engine.
 * Dialog buttons are clicked through Robolectric shadows. Started activities such as
 * WebViewActivity and AssetCopyActivity are built from the captured intent so that their own
 * onCreate runs.
 */
package com.dorrelix.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class GameActivityTest extends RunningGame {

	/**
	 * Sends a call that carries only a method name and returns the "data" field of the JSON
	 * answer. getString throws if the field is missing, which fails the test.
	 */
	private String data(String method) throws Exception {
		return new JSONObject(call("{\"method\":\"" + method + "\"}")).getString("data");
	}

	@Test
	public void answersTheEnginesQuestions() throws Exception {
		assertEquals("mine.skin.mineclone_1.0_1", data("getAppConfID"));
		assertEquals("en", data("getLang"));
		// Robolectric's default screen density is 160 dpi. The answer is a string, so it is parsed
		// before comparing.
		assertEquals(160, Double.parseDouble(data("getDensityDpi")), 0);

		List<String> ipv4 = new ArrayList<String>();
		// The empty string is accepted too, so the test also passes on a host with no non-loopback
		// IPv4 address.
		ipv4.add("");
		for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
				if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
					ipv4.add(addr.getHostAddress());
				}
			}
		}
		String ip = data("getIpV4");
		assertTrue(ip, ipv4.contains(ip));

		// Unparsable input, a call with no method, an unknown method and a callback that returns
		// nothing all answer "{}".
		assertEquals("{}", call("not json"));
		assertEquals("{}", call("{\"type\":1}"));
		assertEquals("{}", call("{\"method\":\"noSuchMethod\"}"));
		assertEquals("{}", call("{\"method\":\"MsgViewCB\",\"type\":\"ok\"}"));
	}

	@Test
	public void infoMessageToastsLongForTypeZero() {
		call("{\"method\":\"ShowInfoMessage\",\"msg\":\"Saved\",\"type\":0}");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		// Type 0 gives a long toast, and type 1 gives a short one.
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		call("{\"method\":\"ShowInfoMessage\",\"msg\":\"Saved\",\"type\":1}");
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void editBoxSendsTextAndCancel() throws Exception {
		call("{\"method\":\"showEditTextDialog\",\"title\":\"Name\",\"msg\":\"World 1\"}");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText edit = (EditText) shadowOf(dialog).getView();
		assertEquals("World 1", edit.getText().toString());
		edit.setText("My world");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work that the click posted, so the first result is recorded before the second
		// dialog opens.
		idle(0);

		call("{\"method\":\"showEditTextDialog\",\"title\":\"Name\",\"msg\":\"x\"}");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);

		// Results come in click order: index 0 is the confirmed text with cancel 0, and index 1 is
		// the cancelled dialog with cancel 1.
		List<JSONObject> results = engineGot("editbox_result");
		assertEquals("My world", results.get(0).getString("text"));
		assertEquals(0, results.get(0).getInt("cancel"));
		assertEquals(1, results.get(1).getInt("cancel"));
	}

	@Test
	public void ratingOpensTheStoreOrItsWebPage() throws Exception {
		String web = "https://play.google.com/store/apps/details?id=mine.skin.mineclone";
		call("{\"method\":\"showRate\",\"worldid\":7}");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		// rateappcb reaches the engine right after the click. The store intent starts only after
		// 500 ms of looper time, which is why there are two idles.
		assertEquals(7, engineGot("rateappcb").get(0).getInt("worldid"));
		idle(500);
		// No store app resolves here, so the web page URL is opened.
		assertEquals(Uri.parse(web), shadowOf(game).getNextStartedActivity().getData());

		call("{\"method\":\"showRateApp\"}");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(500);
		assertEquals(Uri.parse(web), shadowOf(game).getNextStartedActivity().getData());

		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.name = "StoreActivity";
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.applicationInfo = new ApplicationInfo();
		store.activityInfo.applicationInfo.packageName = "com.android.vending";
		Uri market = Uri.parse("market://details?id=mine.skin.mineclone");
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), store);
		call("{\"method\":\"rateThisApp\"}");
		idle(500);
		Intent opened = shadowOf(game).getNextStartedActivity();
		assertEquals(market, opened.getData());
		assertEquals("com.android.vending", opened.getComponent().getPackageName());
	}

	@Test
	public void openUrlIngameViewsTheUrl() {
		// The URL travels in the "type" field.
		call("{\"method\":\"openUrlIngame\",\"type\":\"https://example.com/help\"}");
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.com/help"), view.getData());
	}

	@Test
	public void openUrlShowsThePageInWebViewActivity() {
		GameActivity.openUrl("https://example.com/news");
		Intent started = shadowOf(game).getNextStartedActivity();
		// HTTP_URL is static, so the activity built from the captured intent reads what openUrl
		// stored.
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
		// The WebView was passed straight to setContentView, so it is the only child of the
		// content frame.
		WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://example.com/news", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void copyAssetCopiesTheAppsAssetsIntoTheWorkingFolder() throws Exception {
		call("{\"method\":\"CopyAsset\"}");
		Intent started = shadowOf(game).getNextStartedActivity();
		// Only create runs, because AssetCopyActivity does all its copying there and finishes.
		AssetCopyActivity copier = Robolectric.buildActivity(AssetCopyActivity.class, started).create().get();

		File working = new File(GameActivity.getExternalPathJni());
		// Exactly one entry is expected, the top asset folder skins, with its file copied byte for
		// byte underneath.
		assertEquals("[skins]", java.util.Arrays.toString(working.list()));
		assertEquals("skin bytes\n", new String(Files.readAllBytes(new File(working, "skins/test_skin.txt").toPath())));
		assertTrue(copier.isFinishing());
	}

	/**
	 * Writes a temporary zip with one entry holding "level". The entry name may contain ".." to
	 * test escaping the target.
	 */
	private File zip(String entry) throws Exception {
		File zip = File.createTempFile("world", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write("level".getBytes());
		}
		return zip;
	}

	@Test
	public void unzipKeepsEntriesInsideTheTarget() throws Exception {
		File target = new File(game.getCacheDir(), "worlds/w1");
		// UnzipFileTo answers "True" on success but "false" on refusal, so the case of each
		// literal matters.
		assertEquals("True", game.UnzipFileTo(zip("region/r.0.mca").getPath(), target.getPath()));
		assertEquals("level", new String(Files.readAllBytes(new File(target, "region/r.0.mca").toPath())));

		assertEquals("false", game.UnzipFileTo(zip("../escaped.txt").getPath(), target.getPath()));
		// The "../escaped.txt" entry would land beside the target, in worlds/, so nothing may be
		// written there.
		assertFalse(new File(target.getParentFile(), "escaped.txt").exists());
	}

	@Test
	public void filePathIsTheExternalAppFolder() {
		// The "worlds" argument does not appear in the result: the answer is the app's external
		// files folder with a trailing slash.
		assertEquals(Environment.getExternalStorageDirectory() + "/Android/data/mine.skin.mineclone/files/",
				GameActivity.getFilePath(game, "worlds"));
	}

	@Test
	public void backIsIgnored() {
		game.onBackPressed();
		// The activity not finishing shows that back is swallowed.
		assertFalse(game.isFinishing());
	}
}
