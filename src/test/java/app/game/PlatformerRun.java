package app.game;

import org.junit.After;

import wrapper.Emulator;

/**
 * Runs the platformer in MicroEmulator for a test. Keys are MIDP codes; the screens are
 * GameScreen's ids.
 */
public abstract class PlatformerRun {
	/**
	 * MIDP key codes are negative; SELECT and BACK are the left and right soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;
	static final String STORE = "a_ape";

	Emulator game;

	@After
	public void end() throws Exception {
		if (game != null && !game.ended())
			game.destroy();
	}

	/** Starts the game, the first time on a new phone when fresh. */
	void start(boolean fresh) throws Exception {
		// Ends any game still running, so a second start in one test never leaves two emulators.
		end();
		// The wipe comes before the emulator starts, so the game finds an empty store and shows
		// its first-run screens.
		if (fresh)
			Emulator.wipe();
		game = new Emulator("platformer.jad");
	}

	Object instance() throws Exception {
		return game.get("app.game.GameScreen", "instance");
	}

	int screen() throws Exception {
		return (Integer) game.get("app.game.GameScreen", "prevScreen");
	}

	/** True when the screen's menu has slid into place */
	boolean still() throws Exception {
		// equals instead of a cast, so a missing or non-Integer value counts as still sliding
		// instead of throwing.
		return Integer.valueOf(0).equals(Emulator.get(instance(), "slideState"));
	}

	/** Waits until the screen shows and its menu has slid into place, then types the keys. */
	void at(final int screen, int... keys) throws Exception {
		// Both conditions must hold together, for up to 20 seconds.
		Emulator.waitFor("screen " + screen, 20000, () -> screen == screen() && still());
		game.keys(keys);
	}

	/** From the start to the main menu, choosing English on a first run. */
	void toMainMenu(boolean fresh) throws Exception {
		start(fresh);
		// Screen 1, the language choice, only shows on a first run; FIRE takes the first row.
		if (fresh)
			at(1, FIRE);
		at(3, FIRE);
		// No keys: this only waits for the main menu.
		at(2);
	}
}
