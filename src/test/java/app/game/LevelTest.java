package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import wrapper.Emulator;

/**
 * The platformer's level jobs: the game menu, the level picker, playing, the pause menu, the end of
 * a level and of the game, and the gadgets, item book and entitlements screens. Keys are MIDP codes;
 * the screens are GameScreen's ids.
 */
public class LevelTest extends PlatformerRun {
	private int sub() throws Exception {
		// Sub state of the level screen, read by reflection; 21 is play, 22 the pause menu.
		return (Integer) game.get("app.game.GameScreen", "subState");
	}

	/** Waits in the level screen for the sub state, with its menu in place, then types the keys. */
	private void in(final int sub, int... keys) throws Exception {
		// Waits up to 20 seconds for screen 130 to settle in that sub state before any key goes
		// in.
		Emulator.waitFor("level state " + sub, 20000, () -> 130 == screen() && sub == sub() && still());
		game.keys(keys);
	}

	private Object player() throws Exception {
		return game.get("app.game.GameScreen", "player");
	}

	private int at(Object actor, String field) throws Exception {
		return (Integer) Emulator.get(actor, field);
	}

	private Object slot() throws Exception {
		// The profile in use is the slot at activeSlot.
		return ((Vector<?>) game.get("app.game.GameScreen", "slots")).elementAt((Integer) game.get("app.game.GameScreen", "activeSlot"));
	}

	/** A new phone, a new profile, and the game menu. */
	private void toGameMenu() throws Exception {
		toMainMenu(true);
		game.key(FIRE);
		at(107, FIRE, SELECT);
		at(108, FIRE);
		at(110, FIRE);
		at(100);
	}

	private Vector<?> actors() throws Exception {
		return (Vector<?>) game.get("app.game.GameScreen", "actors");
	}

	/** The living actor of the type (13 item, 14 coin, 15 hazard, 17 portal, 18 goal), or null. */
	private Object actor(int type) throws Exception {
		// Dead actors are skipped, and the first living match in list order wins.
		for (Object a : actors())
			if (at(a, "type") == type && (Boolean) Emulator.get(a, "alive"))
				return a;
		return null;
	}

	private int field(Object target, String name) throws Exception {
		return ((Number) Emulator.get(target, name)).intValue();
	}

	private void set(Object target, String name, Object value) throws Exception {
		// getField finds only public fields, so the game's field must be public.
		java.lang.reflect.Field f = target.getClass().getField(name);
		f.set(target, value);
	}

	/**
	 * Walks the player with the arrow keys until the target is within the distance, or the level
	 * shows something else. When the step towards the target is blocked, or would lead into
	 * another target's portal, the player goes along the obstacle, on the other axis and first
	 * towards the target, turning back at the obstacle's end, until that step is free again.
	 */
	private void walkTo(Object target, int distance) throws Exception {
		// Each walk has 30 seconds, and the assertion then reports both positions.
		long end = System.currentTimeMillis() + 30000;
		int side = 0;
		Object p = player(), portal = actor(17);
		while (true) {
			int x = at(p, "x"), y = at(p, "y");
			int dx = at(target, "x") - x, dy = at(target, "y") - y;
			// Distance is |dx| + |dy|. A new player object or leaving play (21) ends the walk, as
			// after a hit or a portal.
			if (Math.abs(dx) + Math.abs(dy) <= distance || p != player() || sub() != 21)
				return;
			assertTrue("walk to " + at(target, "x") + "," + at(target, "y") + " from " + x + "," + y, System.currentTimeMillis() < end);
			// The larger gap picks the axis, and a tie goes sideways.
			boolean across = Math.abs(dx) >= Math.abs(dy);
			// A pressed key counts only if the player moved; otherwise the way is blocked and the
			// player goes along the obstacle.
			if (stepTo(target, portal, across) && (x != at(p, "x") || y != at(p, "y"))) {
				side = 0;
				continue;
			}
			if (side == 0)
				side = across ? (dy < 0 ? UP : DOWN) : (dx < 0 ? LEFT : RIGHT);
			if (!step(side, target, portal))
				Emulator.pause(100);
			else if (x == at(p, "x") && y == at(p, "y"))
				side = side == LEFT ? RIGHT : side == RIGHT ? LEFT : side == UP ? DOWN : UP;
		}
	}

	/** Presses the arrow key along the axis towards the target, as step does. */
	private boolean stepTo(Object target, Object portal, boolean across) throws Exception {
		int dx = at(target, "x") - at(player(), "x"), dy = at(target, "y") - at(player(), "y");
		return step(across ? (dx < 0 ? LEFT : RIGHT) : (dy < 0 ? UP : DOWN), target, portal);
	}

	/**
	 * Presses the arrow key, unless its step, of up to 18 pixels, would bring the player's box (12
	 * to each side, 20 up, 22 down) onto another target's portal (18, 26 and 22); true when it is
	 * pressed.
	 */
	private boolean step(int key, Object target, Object portal) throws Exception {
		if (portal != null && portal != target) {
			// px and py are the offsets from the portal after the 18 pixel step.
			int px = at(player(), "x") + (key == LEFT ? -18 : key == RIGHT ? 18 : 0) - at(portal, "x");
			int py = at(player(), "y") + (key == UP ? -18 : key == DOWN ? 18 : 0) - at(portal, "y");
			// The boxes overlap at |px| < 30, py > -48 and py < 42 (12+18, -22-26, 20+22). Each
			// bound is widened by 6.
			if (Math.abs(px) < 36 && py > -54 && py < 48)
				return false;
		}
		game.key(key);
		return true;
	}

	/**
	 * Walks to the level's first item, faces it and uses the action key until an item is caught,
	 * which may be another one that came nearer; gives the caught item's id.
	 */
	private int catchItem() throws Exception {
		Object item = actor(13), portal = actor(17);
		// The loop ends once seen differs from the copy taken before.
		byte[] seen = (byte[]) Emulator.get(slot(), "seen"), before = seen.clone();
		Object p = player();
		for (int tries = 0; Arrays.equals(seen, before); tries++) {
			// Fails after 20 tries, or when the player object was replaced.
			assertTrue("no item caught", tries < 20 && p == player());
			walkTo(item, 24);
			int dx = at(item, "x") - at(player(), "x"), dy = at(item, "y") - at(player(), "y");
			// One step towards the item turns the player to face it before the action key.
			if (stepTo(item, portal, Math.abs(dx) >= Math.abs(dy)))
				game.key(FIRE);
			else
				Emulator.pause(500);
		}
		int id = 0;
		// The first changed entry is the caught item; the loop above ensures one exists.
		while (seen[id] == before[id])
			id++;
		return id;
	}

	/** From the game menu through the story message and the picker into level 0. */
	private void toFirstLevel() throws Exception {
		toGameMenu();
		game.key(FIRE);
		at(115, FIRE);
		at(101, FIRE);
		at(116, FIRE);
		in(21);
	}

	private int track() throws Exception {
		return field(Emulator.get(instance(), "music"), "track");
	}

	/** Catches the first level's item and closes the messages, which leads to the picker. */
	private void clearFirstLevel() throws Exception {
		toFirstLevel();
		catchItem();
		in(24, FIRE);
		in(25, FIRE);
		at(101);
	}

	@Test
	public void playShowsTheStoryThenThePickerAndTheFirstLevelPlays() throws Exception {
		toGameMenu();
		game.key(FIRE);
		at(115);
		assertEquals("Welcome!", ((String[]) game.get("app.game.GameCanvas", "storyTexts"))[0].substring(0, 8));
		game.key(FIRE);
		at(101);
		assertEquals(0, game.get("app.game.GameScreen", "selected"));
		assertEquals("the items of a level never loaded are unknown", null, Emulator.get(instance(), "cachedLevel"));
		game.key(RIGHT);
		at(101, FIRE);
		Emulator.pause(500);
		assertEquals("a locked level does not load", 101, screen());
		game.key(LEFT);
		at(101, FIRE);
		at(116, FIRE);
		in(21);
		assertEquals(0, game.get("app.game.GameScreen", "levelIndex"));
		assertEquals("level music of world 0", 1, track());
		int x = at(player(), "x");
		game.press(RIGHT);
		Emulator.pause(300);
		game.release(RIGHT);
		assertTrue("the player walks right", at(player(), "x") > x);
		walkTo(actor(14), 10);
		assertEquals("a coin counts", 1, field(slot(), "score"));
		int id = catchItem();
		in(24);
		assertEquals("the item message", 3, field(instance(), "modeIndex"));
		assertEquals(1, ((byte[]) Emulator.get(slot(), "seen"))[id]);
		assertEquals(7, field(slot(), "uncaught"));
	}

	@Test
	public void aMapWithSolidGroundInItsBottomRowBuildsItsGrids() throws Exception {
		TileMap2 map = new TileMap2(240, 320);
		map.mapCols = 1;
		map.mapRows = 2;
		// an open tile above a tile whose four cells are solid
		map.tileIds = new byte[] { 0, 1 };
		map.tileFlags = new byte[2];
		map.cornerFlags = new byte[] { 0, (byte) 0xFF };
		// buildGrids is private, so it is called by reflection.
		java.lang.reflect.Method build = TileMap2.class.getDeclaredMethod("buildGrids");
		build.setAccessible(true);
		build.invoke(map);
		byte[][] distances = (byte[][]) Emulator.get(map, "distances");
		assertArrayEquals(new byte[] { 2, 2, 2, 2 }, distances[0]);
		assertEquals(3, ((byte[][]) Emulator.get(map, "cellStates"))[1][0]);
	}

	@Test
	public void catchingTheLevelsItemsEndsItStoresProgressAndOpensTheNext() throws Exception {
		clearFirstLevel();
		assertEquals("the picker moves on to the next level", 1, game.get("app.game.GameScreen", "selected"));
		assertEquals(0, track());
		byte[] record = Emulator.record(STORE, 4);
		Object saved = slot();
		assertEquals(1, field(saved, "maxWorld"));
		assertEquals(0, field(saved, "maxStage"));
		// In that order, length - 3 is maxWorld, which clearing level 0 raised to 1.
		assertEquals("world, stage, maxWorld, maxStage, status end the slot", 1, record[record.length - 3]);
		game.key(LEFT);
		at(101);
		assertArrayEquals("level 0's items are known now", new byte[] { 0, 1 }, (byte[]) Emulator.get(instance(), "cachedLevel"));
		game.key(RIGHT);
		at(101);
		game.key(FIRE);
		in(24);
		assertEquals("level 1 opens with its story", 1, game.get("app.game.GameScreen", "levelIndex"));
		game.key(FIRE);
		in(21);
		assertEquals("its rule raises the rank", 3, field(slot(), "rank"));
		game.key('3');
		assertEquals("key 3 changes the gadget", 3, field(instance(), "menuPos"));
		game.key('1');
		assertEquals("key 1 changes it back", 2, field(instance(), "menuPos"));
	}

	@Test
	public void aHazardTakesLivesAndLosingTheLastIsGameOver() throws Exception {
		toFirstLevel();
		Object p = player();
		set(p, "health", 1);
		set(slot(), "lives", (byte) 1);
		walkTo(actor(15), 16);
		in(29, FIRE);
		in(21);
		assertEquals("a new game has three lives", 3, field(slot(), "lives"));
		assertEquals(5, at(p, "health"));
		assertEquals(1, field(slot(), "livesLost"));
	}

	@Test
	public void thePortalLeadsToItsLevel() throws Exception {
		toFirstLevel();
		walkTo(actor(17), 12);
		in(24, FIRE);
		in(21);
		assertEquals(1, game.get("app.game.GameScreen", "levelIndex"));
		assertEquals(1, ((byte[]) Emulator.get(slot(), "visited"))[0]);
	}

	@Test
	public void thePauseMenuResumesChangesTheVolumeShowsTheTipAndQuits() throws Exception {
		toFirstLevel();
		game.key(BACK);
		in(22);
		game.key(FIRE);
		in(21);
		game.key(BACK);
		in(22, DOWN, RIGHT);
		assertEquals(4, Emulator.get(instance(), "volumeStep"));
		Emulator.waitFor("the volume arrow to settle on step 4", 5000, () -> ((int[]) Emulator.get(instance(), "arrowIndices"))[0] == 8);
		// Record 2 holds the volume step as text.
		assertEquals("4", new String(Emulator.record(STORE, 2)));
		game.keys(DOWN, FIRE);
		in(19);
		game.key(BACK);
		in(22, DOWN, FIRE);
		in(26, FIRE);
		at(101);
	}

	@Test
	public void theGadgetsItemBookAndAwardsShowWhatTheProfileEarned() throws Exception {
		clearFirstLevel();
		game.key(BACK);
		at(100, DOWN, FIRE);
		at(103);
		assertTrue("gadget 0 is shown", ((Object[]) game.get("app.game.GameCanvas", "portraitImages"))[0] != null);
		game.key(FIRE);
		at(117, BACK);
		at(103, BACK);
		at(100, DOWN, FIRE);
		at(104);
		assertEquals(0, ((byte[]) Emulator.get(instance(), "cachedLevel"))[0]);
		game.key(BACK);
		at(100, DOWN, FIRE);
		at(105);
		boolean[] awards = (boolean[]) Emulator.get(instance(), "unlocked");
		assertTrue("an item caught", awards[0]);
		assertTrue("a full level caught is not yet", !awards[1]);
	}

	@Test
	public void theLastLevelOffersToStayAndCatchingEveryItemPlaysTheEnding() throws Exception {
		toGameMenu();
		Object profile = slot();
		set(profile, "maxWorld", (byte) 1);
		set(profile, "maxStage", (byte) 1);
		((byte[]) Emulator.get(profile, "seen"))[7] = 1;
		game.key(FIRE);
		at(115, FIRE);
		at(101, RIGHT, RIGHT, FIRE);
		in(24, FIRE);
		in(21);
		assertEquals(2, game.get("app.game.GameScreen", "levelIndex"));
		int first = catchItem();
		in(24, FIRE);
		in(25, FIRE);
		in(23, FIRE);
		in(35, DOWN, FIRE);
		in(21);
		// 5 + 6 = 11, whichever of the two is caught first.
		assertEquals("items 5 and 6 are the level's", 11, first + catchItem());
		in(24, FIRE);
		in(37);
		assertEquals("the ending music", 7, track());
		game.key(FIRE);
		Emulator.waitFor("the second ending page", 5000, () -> Integer.valueOf(1).equals(Emulator.get(instance(), "specialStep")));
		in(37, FIRE);
		at(2);
		assertEquals(1, field(slot(), "world"));
		assertEquals(0, field(slot(), "stage"));
	}

	@Test
	public void cheatCodesShowTheDemoNoticeAndClearOrEndTheLevel() throws Exception {
		toMainMenu(true);
		// The key sequence * 0 0 * 1 on the main menu opens screen 96.
		game.keys('*', '0', '0', '*', '1');
		at(96, BACK);
		at(2);
		game.key(FIRE);
		at(107, FIRE, SELECT);
		at(108, FIRE);
		at(110, FIRE);
		at(100, FIRE);
		at(115, FIRE);
		at(101, FIRE);
		at(116, FIRE);
		in(21, '*', '0', '0', '*', '3');
		assertEquals(true, game.get("app.game.Actor", "debugView"));
		game.keys('*', '0', '0', '*', '6');
		assertEquals("the level is marked cleared", 1, ((byte[]) Emulator.get(slot(), "stars"))[0]);
		game.keys('*', '0', '0', '*', '7');
		in(37);
	}

	@Test
	public void theDemoTimerIsStoredAndAKeyAfterHidingRestartsTheMenuMusic() throws Exception {
		toMainMenu(true);
		assertEquals("the first start stores the demo timer", "0", new String(Emulator.record(STORE, 6)));
		Object music = Emulator.get(instance(), "music");
		Emulator.waitFor("the menu music", 5000, () -> 0 == track());
		// hideNotify is protected and is called by reflection; afterwards the music count must
		// read 0 until a key is pressed.
		java.lang.reflect.Method hide = game.gameClass("app.game.GameScreen").getDeclaredMethod("hideNotify");
		hide.setAccessible(true);
		hide.invoke(instance());
		java.lang.reflect.Method count = music.getClass().getMethod("count");
		assertEquals(0, count.invoke(music));
		game.key(DOWN);
		Emulator.waitFor("the music to play again", 5000, () -> Integer.valueOf(1).equals(count.invoke(music)));
	}
}
