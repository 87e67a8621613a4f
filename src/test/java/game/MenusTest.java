package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import wrapper.Emulator;

/**
 * The racing game's menus: start-up, settings, about, links, save slots and exit.
 */
public class MenusTest extends RacingRun {
	@Test
	public void startsThroughLanguageAndSoundPromptToMainMenu() throws Exception {
		// An empty store makes the game ask for the language, screen 3.
		Emulator.wipe();
		launch();
		waitScreen(3);
		// a language row is as high as its icon and the space above it
		Object row = ((Vector<?>) Emulator.get(field("currentScreen"), "items")).get(0);
		Object icon = ((Object[]) Emulator.get(row, "content"))[0];
		assertEquals((Integer) icon.getClass().getMethod("getHeight").invoke(icon) + 5, row.getClass().getMethod("getHeight").invoke(row));
		keys(FIRE);
		waitScreen(12);
		// No leaves the sound off
		keys(RIGHT_SOFT);
		waitScreen(4);
		// Play, Settings, About and More.
		assertEquals(4, ((Vector<?>) Emulator.get(field("currentScreen"), "items")).size());
		// settings[0] is the sound level, and 0 is off.
		assertEquals(0, ((int[]) e.get("game.GameCanvas", "settings"))[0]);
		// The logo heads every menu
		assertTrue(e.screen().getRGB(120, 20) != 0);
	}

	@Test
	public void soundLevelAndLanguageSurviveRestart() throws Exception {
		start(true);
		// Read in the first language, to see it change once the language does.
		String play = string(4);
		mainItem(1);
		waitScreen(7);
		// The sound prompt's Yes gave level 2; selecting the sound row moves to level 3
		keys(FIRE);
		assertEquals(3, ((int[]) e.get("game.GameCanvas", "settings"))[0]);
		keys(DOWN, FIRE);
		assertEquals((byte) 1, e.get("game.GameCanvas", "langIndex"));
		// The string table reloads in the new language.
		assertTrue(!play.equals(string(4)));
		keys(RIGHT_SOFT);
		waitScreen(4);
		// A restart asks no language and keeps both
		start(false);
		assertEquals((byte) 1, e.get("game.GameCanvas", "langIndex"));
		assertEquals(3, ((int[]) e.get("game.GameCanvas", "settings"))[0]);
	}

	@Test
	public void aboutEndsWithTheVersion() throws Exception {
		start(true);
		mainItem(2);
		waitScreen(2);
		Vector<?> items = (Vector<?>) Emulator.get(field("currentScreen"), "items");
		// The last row is string 25 followed by the version from the jad.
		assertEquals(string(25) + ": 1.0.0", Emulator.get(items.lastElement(), "content"));
		// the text fits, so no scrollbar is drawn at the right edge
		Emulator.pause(300);
		assertEquals(0, e.screen().getRGB(236, 200) & 0xFFFFFF);
	}

	@Test
	public void linksOpenTheirUrlAndEnd() throws Exception {
		String[] urls = { "http://localhost:8080/portal", "http://localhost:8080/visit", "http://localhost:8080/community" };
		for (int i = 0; i < urls.length; i++) {
			// Only the first pass wipes the store; the others restart on the stored settings.
			start(i == 0);
			mainItem(3);
			waitScreen(15);
			// save slots, records, then the links
			for (int j = 0; j < 2 + i; j++)
				keys(DOWN);
			// the game ends before the key is released
			e.press(FIRE);
			Emulator.waitFor("the end", 5000, () -> e.ended());
			assertTrue(e.requests.toString(), e.requests.get(0).startsWith(urls[i]));
		}
	}

	@Test
	public void exitEndsTheGame() throws Exception {
		start(true);
		mainItem(3);
		waitScreen(15);
		// UP from the first row selects Exit, the row before it.
		keys(UP);
		keys(FIRE);
		waitScreen(22);
		// No returns to the main menu; Yes ends
		keys(RIGHT_SOFT);
		waitScreen(4);
		keys(FIRE);
		waitScreen(15);
		keys(UP, FIRE);
		waitScreen(22);
		e.press(LEFT_SOFT);
		Emulator.waitFor("the end", 5000, () -> e.ended());
		// Exiting hands no address to the phone.
		assertTrue(e.requests.isEmpty());
	}

	@Test
	public void saveSlotsKeepANameAndClear() throws Exception {
		start(true);
		mainItem(3);
		waitScreen(15);
		keys(FIRE);
		waitScreen(16);
		assertEquals(3, ((Vector<?>) Emulator.get(field("currentScreen"), "items")).size());
		// Rename the first slot: key 2 twice is B, key 3 once is D
		keys(FIRE);
		waitScreen(19);
		keys(DOWN, FIRE);
		waitScreen(18);
		// Six backspaces empty the name field before typing.
		keys(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
		keys('2', '2');
		// The pause lets the multi-tap key commit its letter, so the next press starts a new one.
		Emulator.pause(1200);
		// Backspace takes back only the character still being chosen
		keys('3', RIGHT_SOFT, '3');
		Emulator.pause(1200);
		keys(LEFT_SOFT);
		waitScreen(16);
		assertEquals("BD", ((String[]) field("names"))[0]);
		// Clear it
		keys(FIRE);
		waitScreen(19);
		keys(DOWN, DOWN, FIRE);
		waitScreen(17);
		keys(LEFT_SOFT);
		waitScreen(19);
		// A cleared slot holds the single byte -1.
		assertArrayEquals(new byte[] { -1 }, ((byte[][]) field("slotData"))[0]);
		// Back to the slot list and the main menu saves; a restart keeps the name
		keys(RIGHT_SOFT);
		waitScreen(16);
		keys(RIGHT_SOFT);
		waitScreen(4);
		start(false);
		assertEquals("BD", ((String[]) field("names"))[0]);
	}
}
