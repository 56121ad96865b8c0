/*
 * Tests of MainActivity's storage-permission gate. answerStorageRequest builds MainActivity and
 * checks that it asked for WRITE_EXTERNAL_STORAGE. It then drops anything already started and
 * feeds back the given grants. A grant must lead to GameActivity, which is then started too and
 * checked for its working folder and start-up engine message. A denial or an empty answer must
 * show a toast and finish without starting anything.
 */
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
	private MainActivity answerStorageRequest(int... grants) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// After this clear, the next started activity a test sees comes from the permission answer
		// rather than from setup.
		shadowOf(main).clearNextStartedActivities();
		// An empty grants array stands for an interrupted request, which Android reports with
		// empty permission and result arrays.
		String[] asked = grants.length == 0 ? new String[0] : request.requestedPermissions;
		main.onRequestPermissionsResult(request.requestCode, asked, grants);
		return main;
	}

	@Test
	public void grantedStorageStartsTheGame() throws Exception {
		Intent next = shadowOf(answerStorageRequest(PackageManager.PERMISSION_GRANTED)).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());

		ShadowGameActivity.reset();
		Robolectric.buildActivity(GameActivity.class, next).setup();
		RunningGame.idle(0);
		// The working folder is mineskinmt under external storage, and getExternalPathJni returns
		// it with a trailing slash.
		File working = new File(Environment.getExternalStorageDirectory(), "mineskinmt");
		assertTrue(working.isDirectory());
		assertEquals(working.getAbsolutePath() + "/", GameActivity.getExternalPathJni());
		// The game sends doSetGPPublicKey to the engine exactly once during start-up.
		assertEquals(1, RunningGame.engineGot("doSetGPPublicKey").size());
	}

	@Test
	public void deniedOrInterruptedStorageRequestEndsWithAMessage() {
		for (int[] grants : new int[][] {{PackageManager.PERMISSION_DENIED}, {}}) {
			ShadowToast.reset();
			MainActivity main = answerStorageRequest(grants);
			assertEquals(main.getString(R.string.not_granted), ShadowToast.getTextOfLatestToast());
			assertTrue(main.isFinishing());
			assertEquals(null, shadowOf(main).getNextStartedActivity());
		}
	}
}
