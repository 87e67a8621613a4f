package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

import wrapper.Emulator;

/**
 * A race: from Play to the finish, the keys, the opponent's line and the trick section of the
 * two-track level.
 */
public class RaceTest extends RacingRun {
	/**
	 * RacingRun names no left or right key.
	 */
	static final int LEFT = -3, RIGHT = -4;

	Object level() throws Exception {
		return e.get("game.Level", "instance");
	}

	Object player() throws Exception {
		return Emulator.get(level(), "player");
	}

	Object opponent() throws Exception {
		return Emulator.get(level(), "opponent");
	}

	int value(Object target, String name) throws Exception {
		return ((Number) Emulator.get(target, name)).intValue();
	}

	int state() throws Exception {
		return (Integer) e.get("game.Level", "state");
	}

	/** A first start of the game, then play from its main menu. */
	void race(int index, int opened) throws Exception {
		start(true);
		play(index, opened);
	}

	/**
	 * Play, slot 1, the level at index in the list, then past the loading screen and the second
	 * help page of the first levels into the race. opened levels are opened in slot 1 first.
	 */
	void play(int index, int opened) throws Exception {
		mainItem(0);
		waitScreen(20);
		if (opened > 1) {
			// One byte for the count of opened levels, plus three for each level (place and a
			// two-byte time); with 4 levels that is 13 bytes.
			byte[] slot = new byte[1 + 3 * ((byte[]) e.get("game.GameScreen", "levelTicks")).length];
			slot[0] = (byte) opened;
			((byte[][]) field("slotData"))[0] = slot;
		}
		e.key(FIRE);
		waitScreen(10);
		for (int i = 0; i < index; i++)
			e.key(DOWN);
		e.key(FIRE);
		// The level stays paused while the loading screen shows.
		Emulator.waitFor("the level", 15000, () -> level() != null && (Boolean) Emulator.get(level(), "paused"));
		e.key(FIRE);
		Emulator.waitFor("the second help page", 5000, () -> (Integer) Emulator.get(field("currentScreen"), "screenCode") == 6611);
		e.key(FIRE);
		// Both are needed: the screen state changes before the level unpauses.
		Emulator.waitFor("the race", 5000, () -> (Integer) field("screenState") == 1 && !(Boolean) Emulator.get(level(), "paused"));
	}

	@Test
	public void raceRunsFromPlayToItsResult() throws Exception {
		race(0, 1);
		BufferedImage screen = e.screen();
		// The road layer is drawn from its tile strip, below the sky
		assertEquals(0x707070, screen.getRGB(120, 200) & 0xFFFFFF);
		assertEquals(0x80C0F0, screen.getRGB(120, 60) & 0xFFFFFF);
		final Object opponent = opponent();
		int firstWaypoint = value(opponent, "segmentIndex");
		e.press(RIGHT);
		Emulator.waitFor("speed", 5000, () -> value(player(), "speed") > 1000);
		// The HUD: speed and energy bars, progress bar with its marker, and the place
		screen = e.screen();
		assertEquals(0x20A020, screen.getRGB(2, 3) & 0xFFFFFF);
		assertEquals(0xC02020, screen.getRGB(2, 12) & 0xFFFFFF);
		// Offsets from the right edge of the 240-pixel-wide screen.
		assertEquals(0x404040, screen.getRGB(240 - 106 + 2, 3) & 0xFFFFFF);
		assertEquals(0xF0C000, screen.getRGB(240 - 41 + 4, 20) & 0xFFFFFF);
		// The lowest and highest y the opponent reached, updated on every poll.
		final int[] lane = { Integer.MAX_VALUE, Integer.MIN_VALUE };
		Emulator.waitFor("the finish", 60000, () -> {
			lane[0] = Math.min(lane[0], value(opponent, "y"));
			lane[1] = Math.max(lane[1], value(opponent, "y"));
			return (Boolean) Emulator.get(level(), "returning");
		});
		e.release(RIGHT);
		// The opponent drove on its own, from waypoint to waypoint, between their lanes
		assertTrue(value(opponent, "x") > 1500);
		assertTrue(value(opponent, "segmentIndex") > firstWaypoint);
		assertTrue(lane[1] - lane[0] > 20);
		int place = value(level(), "displayRank");
		assertEquals(value(player(), "x") > value(opponent, "x") ? 1 : 2, place);
		// State 5 with a menu shown means the results are saved.
		Emulator.waitFor("the menus", 15000, () -> state() == 5 && screen() > 0);
		byte[] slot = ((byte[][]) field("slotData"))[0];
		assertEquals(place, slot[1]);
		assertTrue(((slot[2] & 0xff) << 8 | slot[3] & 0xff) > 0);
		// First place wins the first level and opens the next
		assertEquals(place == 1 ? 2 : 1, slot[0]);
	}

	@Test
	public void secondRaceOfASittingRuns() throws Exception {
		race(0, 1);
		e.press(RIGHT);
		Emulator.waitFor("the finish", 60000, () -> (Boolean) Emulator.get(level(), "returning"));
		e.release(RIGHT);
		Emulator.waitFor("the main menu", 15000, () -> screen() == 4);
		play(0, 1);
		// The race must still be running after three seconds.
		Emulator.pause(3000);
		assertEquals(1, field("screenState"));
		assertEquals(1, state());
	}

	@Test
	public void keysSteerSpeedUpSlowDownAndUseNitro() throws Exception {
		race(0, 1);
		final Object player = player();
		short[] speeds = (short[]) Emulator.get(player, "speedLevels");
		e.press(RIGHT);
		// The car must move before steering changes posY.
		Emulator.waitFor("speed", 5000, () -> value(player, "speed") > speeds[0]);
		e.release(RIGHT);
		int y = value(player, "posY");
		e.press(UP);
		Emulator.pause(300);
		e.release(UP);
		assertTrue(value(player, "posY") < y);
		y = value(player, "posY");
		e.press(DOWN);
		Emulator.pause(300);
		e.release(DOWN);
		assertTrue(value(player, "posY") > y);
		int energy = value(level(), "energy");
		e.press(FIRE);
		Emulator.pause(500);
		assertTrue(value(level(), "energy") < energy);
		// Shifts bind after the product: (speeds[0] * 300) >> 8, so with speeds[0] = 256 the
		// target must exceed 300.
		assertTrue(value(player, "targetSpeed") > speeds[0] * 300 >> 8);
		e.release(FIRE);
		e.press(LEFT);
		// LEFT sets the target to speeds[3] at once.
		assertEquals(speeds[3], value(player, "targetSpeed"));
		e.release(LEFT);
	}

	@Test
	public void twoTrackLevelJumpsToTheTricksAndScores() throws Exception {
		// The second level, so two levels are opened first.
		race(1, 2);
		assertEquals(2, ((Object[]) Emulator.get(level(), "tracks")).length);
		e.press(RIGHT);
		Emulator.waitFor("the trick section", 60000, () -> (Boolean) Emulator.get(level(), "racing"));
		e.release(RIGHT);
		// Up picks the first trick; the keys against the swing keep it on the bar until it lands
		e.key(UP);
		Emulator.waitFor("the trick", 2000, () -> value(level(), "swingCount") == 1);
		Emulator.waitFor("the trick's score", 5000, () -> {
			int swing = value(level(), "swing");
			// The swing is only countered past 1200; below that the trick runs on its own.
			if ((Boolean) Emulator.get(level(), "swinging") && Math.abs(swing) > 1200) {
				boolean right = (Boolean) Emulator.get(level(), "facingRight");
				e.key(swing > 0 ? (right ? UP : LEFT) : (right ? DOWN : RIGHT));
			}
			return value(level(), "bonusPoints") > 0;
		});
		// The flight ends on the second track, the trick's points banked
		Emulator.waitFor("the second track", 60000, () -> state() == 1 && value(level(), "trackIndex") == 1);
		assertTrue(value(level(), "bankedScore") > 0);
	}
}
