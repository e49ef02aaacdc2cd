package com.fennetor.pkcheshy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts CheshyActivity as Android does before each test, and ends it after. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	protected ActivityController<CheshyActivity> game;
	protected CheshyActivity activity;

	@Before
	public void startGame() {
		LuaEngine.received.clear();
		game = Robolectric.buildActivity(CheshyActivity.class).setup();
		activity = game.get();
	}

	@After
	public void endGame() {
		game.pause().stop().destroy();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
