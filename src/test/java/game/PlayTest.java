package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

import wrapper.Emulator;

/**
 * Play: slot and level choice lead to a race; leaving it unloads the level; a race's result is
 * kept in the slot played and opens the next level.
 */
public class PlayTest extends RacingRun {
	int levels() throws Exception {
		return ((Vector<?>) Emulator.get(field("currentScreen"), "items")).size();
	}

	/** From the main menu, plays the first level of the second slot up to the running race. */
	void race() throws Exception {
		mainItem(0);
		waitScreen(20);
		// DOWN picks the second save slot, which savedSlot counts from 0 as 1.
		keys(DOWN, FIRE);
		waitScreen(10);
		keys(FIRE);
		// Up to 15 seconds, since the level is loaded behind the loading screen.
		Emulator.waitFor("the level loaded", 15000, () -> (Boolean) Emulator.get(field("loadingMenu"), "dismissed"));
		assertEquals(1, field("savedSlot"));
		// The first level (tick 1) shows a second help page first
		e.key(FIRE);
		Emulator.waitFor("the second help page", 5000, () -> (Integer) Emulator.get(field("currentScreen"), "screenCode") == 6611);
		e.key(FIRE);
		// While screenState is 1 the race runs, and keys() stops waiting for keys to be taken.
		Emulator.waitFor("the race", 5000, () -> (Integer) field("screenState") == 1);
	}

	@Test
	public void aWonRaceIsKeptAndOpensTheNextLevel() throws Exception {
		start(true);
		race();
		// The code typed after '#' wins the race
		keys('#');
		// The code is read from the game, so the test follows whatever it is.
		for (char c : ((String) e.get("game.GameScreen", "cheatCode")).toCharArray())
			keys(c);
		waitScreen(4);
		byte[] slot = ((byte[][]) field("slotData"))[1];
		// A slot starts with the count of opened levels, then the place and a two-byte time for
		// each level.
		assertEquals(2, slot[0]);
		assertEquals(1, slot[1]);
		// Leaving the race unloads the level.
		assertFalse((Boolean) Emulator.get(e.get("game.GameCanvas", "gameState"), "loaded"));
		// Saved: after a restart the slot offers two levels
		start(false);
		mainItem(0);
		waitScreen(20);
		keys(DOWN, FIRE);
		waitScreen(10);
		assertEquals(2, levels());
	}

	@Test
	public void quittingFromThePauseMenuUnloadsTheRace() throws Exception {
		start(true);
		race();
		keys(RIGHT_SOFT);
		waitScreen(9);
		// Resume, Restart, Settings, Help, Quit
		keys(UP, FIRE);
		waitScreen(6);
		keys(RIGHT_SOFT);
		waitScreen(9);
		// Back on the pause menu the cursor is still on Quit, so FIRE asks again.
		keys(FIRE);
		waitScreen(6);
		keys(LEFT_SOFT);
		waitScreen(4);
		assertFalse((Boolean) Emulator.get(e.get("game.GameCanvas", "gameState"), "loaded"));
		assertEquals(2, field("screenState"));
	}

	@Test
	public void restartingLoadsTheRaceAgain() throws Exception {
		start(true);
		race();
		// Kept to tell the new loading screen from the old one.
		Object loading = field("loadingMenu");
		keys(RIGHT_SOFT);
		waitScreen(9);
		// The second row is Restart.
		keys(DOWN, FIRE);
		Emulator.waitFor("the level loaded again", 15000, () -> field("loadingMenu") != loading
				&& (Boolean) Emulator.get(field("loadingMenu"), "dismissed"));
		assertEquals(field("loadingMenu"), field("currentScreen"));
		assertTrue((Boolean) Emulator.get(e.get("game.GameCanvas", "gameState"), "loaded"));
	}

	@Test
	public void resultsKeepTheBestAndOnlyAWinOpensALevel() throws Exception {
		start(true);
		// Called straight on the canvas with no slot chosen; results go to slot 0.
		Object game = canvas();
		Method record = game.getClass().getMethod("recordTime", int.class, int.class);
		Method finished = game.getClass().getMethod("levelFinished", boolean.class);
		record.invoke(game, 500, 2);
		// A worse time at the same place, and a worse place, are not kept
		record.invoke(game, 600, 2);
		record.invoke(game, 100, 3);
		// Read once, so the asserts below depend on the results being written into this same
		// array.
		byte[] slot = ((byte[][]) field("slotData"))[0];
		assertEquals(2, slot[1]);
		// The time is big-endian over bytes 2 and 3; 500 is 0x01F4, kept as 1 and 0xF4, which is
		// -12 as a signed byte, hence the masks.
		assertEquals(500, (slot[2] & 0xff) << 8 | slot[3] & 0xff);
		// A better place is kept even when slower
		record.invoke(game, 900, 1);
		assertEquals(1, slot[1]);
		assertEquals(900, (slot[2] & 0xff) << 8 | slot[3] & 0xff);
		// A lost race leaves one level open.
		finished.invoke(game, false);
		assertEquals(1, slot[0]);
		finished.invoke(game, true);
		assertEquals(2, slot[0]);
		// Winning an earlier level again opens no more
		finished.invoke(game, true);
		assertEquals(2, slot[0]);
		// Results are also stored in record 1 of "b_op".
		assertTrue(Emulator.record("b_op", 1) != null);
	}

	/** The sounds slot that plays, or -1 */
	int music() throws Exception {
		return (Integer) e.get("game.SoundPlayer", "playingSoundId");
	}

	int slotOf(int id) throws Exception {
		return ((int[]) e.get("game.SoundPlayer", "soundIndex"))[id];
	}

	@Test
	public void soundRecordsMapEveryIdTheyName() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The number of sound records that follow.
		out.writeShort(2);
		// a tone for ids 0 and 45, then one for id 1
		for (int[] ids : new int[][] { { 0, 45 }, { 1 } }) {
			out.writeByte(5);
			out.writeByte(60);
			out.writeShort(100);
			out.writeByte(50);
			// How many ids the record names, then the ids one byte each.
			out.writeShort(ids.length);
			for (int id : ids)
				out.writeByte(id);
			out.writeShort(0);
		}
		// Static, so it runs here without the emulator.
		SoundPlayer.loadSounds(TrackDataTest.stream(bytes));
		Field index = SoundPlayer.class.getDeclaredField("soundIndex");
		index.setAccessible(true);
		int[] slots = (int[]) index.get(null);
		// Id 45, the second id of the first record, maps to record 0 too.
		assertEquals(0, slots[45]);
		assertEquals(1, slots[1]);
	}

	/** Needs a sound device: .ci/run gives one to a machine that has none. */
	@Test
	public void musicFollowsTheScreensAndTheSoundLevel() throws Exception {
		start(true);
		// The menus play sound id 0, and the race plays id 1.
		Emulator.waitFor("the menu music", 5000, () -> music() == slotOf(0));
		race();
		Emulator.waitFor("the race music", 5000, () -> music() == slotOf(1));
		keys(RIGHT_SOFT);
		waitScreen(9);
		keys(UP, FIRE);
		waitScreen(6);
		keys(LEFT_SOFT);
		waitScreen(4);
		Emulator.waitFor("the menu music again", 5000, () -> music() == slotOf(0));
		// The sound row steps the level up, and past the top turns the sound off
		mainItem(1);
		waitScreen(7);
		keys(FIRE);
		// Level 3 plays at volumeLevels[2]; levels count from 1, the table counts from 0.
		assertEquals((int) ((byte[]) e.get("game.SoundPlayer", "volumeLevels"))[2], e.get("game.SoundPlayer", "volume"));
		keys(FIRE);
		assertEquals(0, ((int[]) e.get("game.GameCanvas", "settings"))[0]);
		// With the sound off nothing plays.
		assertEquals(-1, music());
		keys(FIRE);
		Emulator.waitFor("the menu music at the lowest level", 5000, () -> music() == slotOf(0));
		// From off, FIRE gives level 1, which is volumeLevels[0], and the menu music starts again.
		assertEquals((int) ((byte[]) e.get("game.SoundPlayer", "volumeLevels"))[0], e.get("game.SoundPlayer", "volume"));
	}
}
