package game;

import org.junit.After;

import wrapper.Emulator;

/**
 * Runs the racing game in MicroEmulator for a test. Menu screens are told apart by their screen
 * code (MenuList.screenCode).
 */
public abstract class RacingRun {
	/**
	 * The soft keys are -6 and -7; a race uses the same UP, DOWN and FIRE.
	 */
	static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	Emulator e;
	/** The game loop's thread of the running game */
	Thread loop;

	/** Ends the game, and waits for its loop to end so that it cannot end the next start. */
	@After
	public void stop() throws Exception {
		if (e != null && !e.ended())
			e.destroy();
		// Bounded, so a loop that never ends stalls the next start by at most 10 seconds.
		if (loop != null)
			loop.join(10000);
	}

	/** Starts the game (restarts it when it runs). */
	void launch() throws Exception {
		stop();
		e = new Emulator("racing.jad");
		// loop is set inside the condition, so stop() can join it later.
		Emulator.waitFor("the game loop", 8000, () -> (loop = (Thread) e.get("game.GameCanvas", "gameThread")) != null);
	}

	Object canvas() throws Exception {
		return e.get("game.GameCanvas", "instance");
	}

	Object field(String name) throws Exception {
		return Emulator.get(canvas(), name);
	}

	/** The code of the menu shown, or -1 when none is shown or keys do not reach it yet. */
	int screen() throws Exception {
		// Only with runState 3 does the shown menu count, because keys do not reach it otherwise.
		Object list = canvas() == null || (Integer) field("runState") != 3 ? null : field("currentScreen");
		return list == null ? -1 : (Integer) Emulator.get(list, "screenCode");
	}

	void waitScreen(final int code) throws Exception {
		Emulator.waitFor("screen " + code, 8000, () -> screen() == code);
	}

	String string(int index) throws Exception {
		return ((String[]) e.get("game.GameCanvas", "strings"))[index];
	}

	/** Starts the game; a first start chooses the first language. Ends on the main menu, sound on. */
	void start(boolean first) throws Exception {
		if (first)
			Emulator.wipe();
		launch();
		if (first) {
			waitScreen(3);
			keys(FIRE);
		}
		// The sound prompt, 12, shows on every start; LEFT_SOFT answers yes.
		waitScreen(12);
		keys(LEFT_SOFT);
		waitScreen(4);
	}

	/**
	 * Types keys, each once the game has taken the one before: a busy menu loop sees only the last
	 * key of a frame. Keys that go to a running race are not waited for.
	 */
	void keys(int... codes) throws Exception {
		for (int code : codes) {
			e.key(code);
			// Each key is waited for at most 2 seconds.
			long end = System.currentTimeMillis() + 2000;
			// During a race pendingKey may never be cleared, so screenState 1 ends the wait.
			while ((Integer) field("screenState") != 1 && (Integer) field("pendingKey") != 0 && System.currentTimeMillis() < end)
				Emulator.pause(20);
		}
	}

	/** Selects the main menu item at index (Play, Settings, About, More). */
	void mainItem(int index) throws Exception {
		for (int i = 0; i < index; i++)
			keys(DOWN);
		keys(FIRE);
	}
}
