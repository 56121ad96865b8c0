package com.dorrelix.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dorrelix.games.GameActivity;
import com.dorrelix.games.MainActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, on Robolectric in place of a device: grants storage as a user tapping Allow would,
 * starts MainActivity, follows the intent it starts to GameActivity and resumes it. Then, for
 * each line of the file named by -Dcalls (one JSON call, as the engine sends to cppToJava), it
 * calls cppToJava, idles the main looper and prints the answer, each message that reached the
 * engine (see ShadowGameActivity), and any toast or started activity.
 *
 * mvn -q test -Dtest=Launch -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	private int engineSeen = 0;
	private int toastsSeen = 0;

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
		if (request != null) {
			System.out.println("MainActivity asks for " + Arrays.toString(request.requestedPermissions) + ": Allow");
			shadowOf(main.get()).clearNextStartedActivities();
			shadowOf(app).grantPermissions(request.requestedPermissions);
			int[] grants = new int[request.requestedPermissions.length];
			Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
			main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
		}
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		System.out.println("MainActivity started: " + next);
		GameActivity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
		System.out.println("GameActivity resumed, working folder " + GameActivity.getExternalPathJni());
		report(game);

		String calls = System.getProperty("calls");
		if (calls == null) {
			return;
		}
		for (String line : Files.readAllLines(Paths.get(calls))) {
			if (line.trim().isEmpty()) {
				continue;
			}
			System.out.println("> " + line);
			String answer = game.cppToJava(line);
			System.out.println("answer: " + answer);
			report(game);
		}
	}

	private void report(GameActivity game) {
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
		List<String> messages = ShadowGameActivity.getMessages();
		for (; engineSeen < messages.size(); engineSeen++) {
			System.out.println("engine got: " + messages.get(engineSeen));
		}
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		for (Intent started; (started = shadowOf(game).getNextStartedActivity()) != null;) {
			System.out.println("started: " + started);
		}
	}
}
