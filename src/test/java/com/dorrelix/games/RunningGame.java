/*
 * Base class for the game tests. Before each test it clears IsIapInitError and the recorded engine
 * messages, builds a resumed GameActivity, and drains the main looper. idle and engineGot are
 * static so that tests building their own activities can use them too.
 */
package com.dorrelix.games;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorrelix.engine.ShadowGameActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** GameActivity started and resumed, as MainActivity starts it once storage is granted. */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningGame {
	GameActivity game;

	@Before
	public void startGame() {
		GameActivity.IsIapInitError = false;
		ShadowGameActivity.reset();
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		idle(0);
	}

	/** Calls cppToJava as the engine does and runs what it posted. */
	String call(String json) {
		String answer = game.cppToJava(json);
		idle(0);
		return answer;
	}

	static void idle(long millis) {
		// Advances the main looper's clock by millis and runs every task due by then. A value of 0
		// runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The messages of the given type that reached the engine, in order. */
	static List<JSONObject> engineGot(String type) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (String message : ShadowGameActivity.getMessages()) {
			JSONObject json = new JSONObject(message);
			// getString throws on a message with no type, which fails the test.
			if (json.getString("type").equals(type)) {
				found.add(json);
			}
		}
		return found;
	}
}
