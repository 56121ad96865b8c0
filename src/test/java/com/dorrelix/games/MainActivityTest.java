package com.dorrelix.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.dorrelix.engine.ShadowGameActivity;

import java.io.File;

import mine.skin.mineclone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Starts MainActivity and answers its storage request as a user would. */
	private MainActivity answerStorageRequest(int grant) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(main).clearNextStartedActivities();
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {grant});
		return main;
	}

	@Test
	public void grantedStorageStartsTheGame() throws Exception {
		Intent next = shadowOf(answerStorageRequest(PackageManager.PERMISSION_GRANTED)).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());

		ShadowGameActivity.reset();
		Robolectric.buildActivity(GameActivity.class, next).setup();
		RunningGame.idle(0);
		File working = new File(Environment.getExternalStorageDirectory(), "mineskinmt");
		assertTrue(working.isDirectory());
		assertEquals(working.getAbsolutePath() + "/", GameActivity.getExternalPathJni());
		assertEquals(1, RunningGame.engineGot("doSetGPPublicKey").size());
	}

	@Test
	public void deniedStorageEndsWithAMessage() {
		MainActivity main = answerStorageRequest(PackageManager.PERMISSION_DENIED);
		assertEquals(main.getString(R.string.not_granted), ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}
}
