package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import wrapper.Emulator;

/**
 * The platformer from its start to the main menu, and the jobs of the menus: options, help,
 * about, the portal, profiles and exit. Keys are MIDP codes; the screens are GameScreen's ids.
 */
public class StartTest extends PlatformerRun {
	private Object text(String field) throws Exception {
		return game.get("app.game.GameCanvas", field);
	}

	@Test
	public void firstStartAsksTheLanguageAndTheSoundThenShowsTheMainMenu() throws Exception {
		start(true);
		// DOWN picks the second language, so the texts below are the German ones.
		at(1, DOWN, FIRE);
		at(3);
		assertEquals("Mit Ton spielen?", ((String[]) text("gameText"))[16]);
		// BACK answers the sound prompt with no, which leaves volume step 0 below.
		game.key(BACK);
		at(2);
		assertEquals("Hauptmenü", ((String[]) text("gameText"))[97]);
		// The store keeps two records: record 1 is a single byte, and record 2 is the volume step
		// written as text.
		assertArrayEquals(new byte[] { 1 }, Emulator.record(STORE, 1));
		assertEquals("0", new String(Emulator.record(STORE, 2)));
		assertEquals(0, Emulator.get(instance(), "volumeStep"));
		// a title cut for a menu fits it, the letter spacing counted
		Object font = ((Object[]) text("fonts"))[0];
		// A spacing of 3 widens every letter, so the cut has to count it to stay within 60 pixels.
		font.getClass().getField("letterSpacing").setInt(font, 3);
		String cut = (String) font.getClass().getMethod("truncateText", String.class, int.class).invoke(font, "Hauptmenü und mehr", 60);
		// The cut string is the failure message, so a wrong cut shows what came out.
		assertTrue(cut, cut.endsWith("...") && (Integer) font.getClass().getMethod("measureWidth", String.class).invoke(font, cut) <= 60);

		// the sections of the text files: up to the next header, trailing blank lines dropped
		Object loader = game.gameClass("app.game.ScreenLoader").getConstructor(String.class).newInstance("lang.txt");
		java.lang.reflect.Method section = loader.getClass().getMethod("getSection", String.class);
		assertArrayEquals(new String[] { "en,English", "de,Deutsch" }, (String[]) section.invoke(loader, "lang"));
		assertArrayEquals(new String[] { "portal=jad:Portal-URL" }, (String[]) section.invoke(loader, "urls"));
		// An unknown section gives null, not an empty array.
		assertNull(section.invoke(loader, "none"));
	}

	@Test
	public void optionsChangeVolumeAndLanguageAndBothSurviveARestart() throws Exception {
		toMainMenu(true);
		// The third main menu row opens the options, screen 4.
		game.keys(DOWN, DOWN, FIRE);
		at(4);
		// FIRE on the sound prompt in toMainMenu said yes, which gives step 3.
		assertEquals(3, Emulator.get(instance(), "volumeStep"));
		game.key(RIGHT);
		assertEquals(4, Emulator.get(instance(), "volumeStep"));
		Object music = Emulator.get(instance(), "music");
		// Step 4 sets the player's volume to 70.
		assertEquals(70, Emulator.get(music, "volume"));
		// the preview plays the menu track
		assertEquals(game.get("app.game.GameCanvas", "menuTrack"), Emulator.get(music, "track"));
		// the indicator runs to the idle sequence of volume 4
		Emulator.waitFor("volume indicator", 3000, () -> ((int[]) Emulator.get(instance(), "arrowIndices"))[0] == 8);
		// The language row switches at once, but the texts reload later, hence the wait below.
		game.keys(DOWN, FIRE);
		Emulator.waitFor("language", 3000, () -> "Optionen".equals(((String[]) text("gameText"))[2]));
		game.key(BACK);
		at(2);
		// Leaving the options writes the step to record 2.
		assertEquals("4", new String(Emulator.record(STORE, 2)));
		assertArrayEquals(new byte[] { 1 }, Emulator.record(STORE, 1));

		// No wipe: the language screen is skipped and the stored choices load.
		toMainMenu(false);
		assertEquals(4, Emulator.get(instance(), "volumeStep"));
		assertEquals(1, text("languageIndex"));
		assertEquals("Optionen", ((String[]) text("gameText"))[2]);
	}

	@Test
	public void helpShowsItsPagesAndJumpsToATopic() throws Exception {
		toMainMenu(true);
		game.keys(DOWN, DOWN, DOWN, FIRE);
		at(7);
		String[] page = (String[]) text("helpText");
		assertEquals("CONTROLS", page[0]);
		assertEquals(0, Emulator.get(instance(), "selectedCell"));
		// SELECT opens the topic list, screen 9; three DOWNs and FIRE choose the fourth topic.
		game.key(SELECT);
		at(9, DOWN, DOWN, DOWN, FIRE);
		at(7);
		// topicStarts holds each topic's first line in helpText. page was read before the jump, so
		// this holds only while helpText stays the same array.
		int modes = ((int[]) game.get("app.game.GameScreen", "topicStarts"))[3];
		assertEquals("MODES", page[modes]);
		assertEquals(modes, Emulator.get(instance(), "selectedCell"));
		// the fourth topic is also the page the profile's mode screen shows
		assertEquals("MODES", ((String[]) text("helpPage"))[0]);
		game.key(BACK);
		at(2);
	}

	@Test
	public void aboutShowsTheVersionFromTheJad() throws Exception {
		toMainMenu(true);
		game.keys(UP, FIRE);
		at(8);
		assertTrue(Arrays.asList((String[]) text("extraText")).contains("Version 1.0.0"));
		game.key(BACK);
		at(2);
	}

	@Test
	public void thePortalShowsItsPageAndHandsItsAddressToThePhone() throws Exception {
		toMainMenu(true);
		game.keys(DOWN, FIRE);
		at(95);
		assertTrue(((String) text("portalText")).startsWith("More games"));
		game.key(SELECT);
		Emulator.waitFor("the end", 5000, () -> game.ended());
		// The only address the game handed to the phone before it ended.
		assertEquals(Arrays.asList("http://localhost:8080/portal"), game.requests);
	}

	@Test
	public void exitAsksAndEndsTheGame() throws Exception {
		toMainMenu(true);
		// BACK on the main menu asks whether to exit (98). BACK there returns to the menu, and
		// SELECT confirms.
		game.key(BACK);
		at(98, BACK);
		at(2, BACK);
		at(98, SELECT);
		Emulator.waitFor("the end", 5000, () -> game.ended());
	}

	/** Creates a profile from the name entry: a name of A's, the icon right icon steps on, novice. */
	private void newProfile(int letters, int icon) throws Exception {
		at(107);
		// letters may be 0 when the name was typed before this is called, as for the first
		// profile.
		for (int i = 0; i < letters; i++)
			game.key(FIRE);
		game.key(SELECT);
		at(108);
		for (int i = 0; i < icon; i++)
			game.key(RIGHT);
		game.key(FIRE);
		at(110, FIRE);
		at(100);
	}

	/** Moves the cursor (a GameScreen field) down to a row. */
	private void row(String cursor, int row) throws Exception {
		// At most 8 steps, so a row that is never reached fails at the assert instead of looping
		// forever.
		for (int i = 0; i < 8 && !Integer.valueOf(row).equals(Emulator.get(instance(), cursor)); i++)
			game.key(DOWN);
		assertEquals(row, Emulator.get(instance(), cursor));
	}

	/** From the game menu to the profile list, on the row given. */
	private void profileRow(int row) throws Exception {
		at(100);
		// Row 4 of the game menu opens the profile list, screen 106.
		row("pressedIndex", 4);
		game.key(FIRE);
		at(106);
		row("nameCursor", row);
	}

	private Object slot(int i) throws Exception {
		return ((Vector<?>) Emulator.get(instance(), "slots")).elementAt(i);
	}

	private int slots() throws Exception {
		return ((Vector<?>) Emulator.get(instance(), "slots")).size();
	}

	@Test
	public void profilesAreCreatedSelectedChangedDeletedAndKeptAcrossRestarts() throws Exception {
		toMainMenu(true);
		game.key(FIRE);
		at(107);
		// six letters at most; the back key takes the last one away
		game.keys(FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE);
		assertEquals("AAAAAA", Emulator.get(instance(), "nameInput"));
		// Five of the six letters go, which leaves the name "A".
		game.keys(BACK, BACK, BACK, BACK, BACK);
		newProfile(0, 0);
		assertEquals("A", Emulator.get(slot(0), "playerName"));
		assertEquals((byte) 0, Emulator.get(slot(0), "mode"));
		for (int i = 1; i < 6; i++) {
			// the empty row below the others
			profileRow(i);
			game.key(FIRE);
			if (i == 1) {
				// an icon another profile has is refused
				at(107, FIRE, SELECT);
				at(108, FIRE);
				// A refusal changes nothing to wait for, so a fixed pause and the screen still
				// being 108 show it.
				Emulator.pause(500);
				assertEquals(108, screen());
				game.keys(RIGHT, FIRE);
				at(110, FIRE);
			} else {
				// Each later profile gets icon i, so slot 5 holds icon 5 after the restart.
				newProfile(1, i);
			}
		}
		assertEquals(6, slots());
		profileRow(0);
		// six profiles leave no row for a new one
		assertEquals(6, ((String[]) Emulator.get(instance(), "items")).length);

		toMainMenu(false);
		assertEquals(6, slots());
		assertEquals((byte) 5, Emulator.get(slot(5), "icon"));
		// FIRE on the main menu's first row opens the game menu, screen 100.
		game.key(FIRE);
		profileRow(0);
		game.key(FIRE);
		// select the first profile, toggle its mode, then delete the second
		at(111, DOWN, FIRE);
		assertEquals((byte) 1, Emulator.get(slot(0), "mode"));
		game.keys(UP, FIRE);
		at(100);
		assertEquals(0, Emulator.get(instance(), "activeSlot"));
		profileRow(1);
		game.key(FIRE);
		// The third row deletes, and SELECT on screen 112 confirms.
		at(111, DOWN, DOWN, FIRE);
		at(112, SELECT);
		at(106);
		assertEquals(5, slots());
		// The later slots move up, so slot 1 now holds the profile with icon 2.
		assertEquals((byte) 2, Emulator.get(slot(1), "icon"));

		toMainMenu(false);
		assertEquals(5, slots());
		assertEquals((byte) 1, Emulator.get(slot(0), "mode"));
	}
}
