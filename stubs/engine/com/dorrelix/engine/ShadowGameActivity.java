package com.dorrelix.engine;

import com.dorrelix.games.GameActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in, part 2: the C++ engine (libMine) can't be had here. Each message that Java
 * sends it through GameActivity.nativeJavaToCpp is kept, in order, for Launch and the tests.
 */
@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowNativeActivity {

	private static final List<String> messages = new ArrayList<String>();

	@Implementation
	public static void nativeJavaToCpp(String data) {
		messages.add(data);
	}

	/** Every message that reached the engine, oldest first. */
	public static List<String> getMessages() {
		return messages;
	}

	/** Forgets the messages so far; Robolectric calls no resetter of a shadow named in robolectric.properties. */
	public static void reset() {
		messages.clear();
	}
}
