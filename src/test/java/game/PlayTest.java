package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

import wrapper.Emulator;

/**
 * Play: a race's result is kept in the slot played and opens the next level.
 */
public class PlayTest extends RacingRun {
	@Test
	public void resultsKeepTheBestAndOnlyAWinOpensALevel() throws Exception {
		start(true);
		Object game = canvas();
		Method record = game.getClass().getMethod("recordTime", int.class, int.class);
		Method finished = game.getClass().getMethod("levelFinished", boolean.class);
		record.invoke(game, 500, 2);
		// A worse time at the same place, and a worse place, are not kept
		record.invoke(game, 600, 2);
		record.invoke(game, 100, 3);
		byte[] slot = ((byte[][]) field("slotData"))[0];
		assertEquals(2, slot[1]);
		assertEquals(500, (slot[2] & 0xff) << 8 | slot[3] & 0xff);
		// A better place is kept even when slower
		record.invoke(game, 900, 1);
		assertEquals(1, slot[1]);
		assertEquals(900, (slot[2] & 0xff) << 8 | slot[3] & 0xff);
		finished.invoke(game, false);
		assertEquals(1, slot[0]);
		finished.invoke(game, true);
		assertEquals(2, slot[0]);
		// Winning an earlier level again opens no more
		finished.invoke(game, true);
		assertEquals(2, slot[0]);
		assertTrue(Emulator.record("b_op", 1) != null);
	}
}
