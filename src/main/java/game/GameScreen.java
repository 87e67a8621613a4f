package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The racing game's canvas: loads the game's data at start-up, builds the screens GameCanvas asks
 * for but does not build, starts and leaves races and keeps each save slot's results.
 */
public class GameScreen extends GameCanvas
{
	/** Texts of the language file's section 1: loading screen, help and HUD labels */
	public static String[]		texts;
	/** Section 2: [1] the bonus label, [2 + n] the label of combo n */
	public static String[]		extraLabels;
	/** Section 3: [2] is the demo line of the About screen */
	public static String[]		dialogTexts;
	/** Section 4: one name a trick */
	public static String[]		trickNames;
	/** Section 5: one name a level offered in the level choice */
	public static String[]		levelNames;
	/** The trick table, 9 shorts a trick */
	public static short[]		trickTable;
	/** Landings per trick; the level allocates it */
	public static byte[]		trickLevels;
	/** 1 where a trick is unlocked */
	public static byte[]		trickActive;
	/** The player's image variant, one per save slot */
	public static byte[]		riderSkins;
	/** The index into riderSkins of the race being played */
	public static int			selectedSkin;
	/** Sprite template of the place shown in the race */
	public static int			rankSpriteId;
	public static boolean		gameActive;
	public static int			transitionTicks;
	/** Makes the loading screen's prompt blink until the player starts the race */
	public static boolean		blinkEnabled;
	public static Image			tutorialImage, tutorialImage2;
	/** The tick of each level offered, in play order */
	public static byte[]		levelTicks;
	/** The four keys typed after '#' that win a race */
	public static String		cheatCode;
	/** Chances out of 256 that a trick, or a combo, is replayed */
	public int					replayChance, comboReplayChance;
	/** The index into levelTicks of the race being played */
	public int					levelIndex;

	public GameScreen(GMIDlet owner)
	{
		super(owner);
	}

	private DataInputStream open(String name)
	{
		// Paths are absolute, under /b.
		return new DataInputStream(getClass().getResourceAsStream(name));
	}

	/** Loads the record, the languages and the game's data, then shows the first menu. */
	public void onStart()
	{
		try
		{
			DataInputStream in = open("/b/img");
			GMIDlet.initImages(in.readShort());
			for (int i = 0; i < GMIDlet.images.length; i++)
				GMIDlet.loadImage(in, i);
			in.close();
			// The first image becomes the background, and the repaint shows it while the rest
			// loads.
			background = GMIDlet.images[0];
			requestRepaint();
			boolean firstRun = readRecord();
			// Sound stays off until the sound prompt; its Yes restores the saved level.
			defaultLevel = settings[SETTING_SOUND];
			settings[SETTING_SOUND] = 0;
			// loadLanguages is the left operand, so it runs on every start. The language choice is
			// offered only when it returns true on a first run. Swapping the operands would skip
			// loading on later runs.
			boolean chooseLanguage = loadLanguages() && firstRun;
			loadStrings();
			screenState = -1;
			requestRepaint();
			// Every menu shows the logo at its top.
			theme = new MenuItem(4, -1, new byte[] { 2, Graphics.TOP | Graphics.HCENTER });
			in = open("/b/spr");
			Sprite.initCache(in.readShort());
			Sprite.loadVertices(in);
			Sprite.initSprites(in.readShort());
			// spriteIndex is set before loadFrames reads the sprite's record.
			for (int i = 0; i < Sprite.sprites.length; i++)
			{
				Sprite.sprites[i] = new Sprite();
				Sprite.sprites[i].spriteIndex = i;
				Sprite.sprites[i].loadFrames(in);
			}
			in.close();
			in = open("/b/snd");
			SoundPlayer.loadSounds(in);
			in.close();
			in = open("/b/gd");
			// The fields of /b/gd are read in this fixed order, which must match the file.
			trickTable = Level.readShorts(in);
			trickActive = Level.readBytes(in);
			riderSkins = Level.readBytes(in);
			rankSpriteId = in.readUnsignedByte();
			replayChance = in.readUnsignedByte();
			comboReplayChance = in.readUnsignedByte();
			levelTicks = Level.readBytes(in);
			cheatCode = in.readUTF();
			in.close();
			navigate(true, chooseLanguage);
		}
		catch (Exception e)
		{
		}
	}

	/** Paints the loading splash: the logo on black. */
	public void onInit()
	{
		clearScreen();
		GMIDlet.drawImageIndex(2, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
	}

	/** Reads the sections after section 0 of the language file. */
	public void loadExtraStrings(DataInputStream in)
	{
		try
		{
			texts = readStringArray(in);
			extraLabels = readStringArray(in);
			dialogTexts = readStringArray(in);
			trickNames = readStringArray(in);
			levelNames = readStringArray(in);
		}
		catch (Exception e)
		{
		}
	}

	/** Shows the loading screen of the level in tick; the level dismisses it when loaded. */
	public void onPrepare()
	{
		// The key that chose the level must not start it.
		lastKey = 0;
		loadingMenu = createScreen(0, null);
		// levelIndex must be a valid index into levelNames.
		loadingMenu.addTypedItem(1, 3, levelNames[levelIndex], false);
		loadingMenu.addEntry(3, texts[2], true);
		// Ticks 1 and 2 show a second help page before the race (createScreen 6611).
		if (tick == 1 || tick == 2)
			loadingMenu.page = 8;
		loadingMenu.reset();
		blinkEnabled = true;
		onScreenChanged(loadingMenu);
	}

	/**
	 * Draws the name being typed on the name entry screen, below the logo, and the loading screen's
	 * prompt: "loading" until the level is ready, then a blinking prompt.
	 */
	public void afterPaint()
	{
		if ((currentScreen.flags & 0x100000) != 0)
		{
			graphics.translate(0, currentScreen.topHeight);
			TextInput.paint();
			graphics.translate(0, -currentScreen.topHeight);
		}
		// The clock's 512 bit flips every 512 ms, so a ready prompt shows half the time. The
		// loading text, and a prompt with blinking off, always show.
		if (currentScreen == loadingMenu && (!loadingMenu.dismissed || !blinkEnabled || (System.currentTimeMillis() & 512) == 0))
			Loader.drawString(1, texts[loadingMenu.dismissed ? 1 : 0], width >> 1, height - 30, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/** Shows a menu, or the race when next is null; leaving a race for the main menu unloads it. */
	public void onScreenChanged(MenuList next)
	{
		// Only a change to the main menu unloads a loaded race. Other menus keep it so the race
		// can resume.
		if (next != null && next == mainMenu && gameState.loaded)
		{
			gameState.unload();
			// Let the menu loop start the menu music
			wakeTime = System.currentTimeMillis();
		}
		currentScreen = next;
		if (next == null)
		{
			// The key that left the loading screen is not for the menu shown after the race
			pendingKey = 0;
			screenState = 1;
			gameState.resume();
		}
		else
		{
			screenState = 2;
			next.dirty = true;
		}
	}

	public MenuList createScreen(int screenCode, MenuList parent)
	{
		MenuList list;
		switch (screenCode)
		{
			// Quit the race: Yes returns to the main menu, which unloads the level
			case 6:
			{
				list = createScreen(0, parent);
				list.addEntry(3, strings[19], true);
				list.leftSoftKey = new MenuItem(10, 23, mainMenu);
				list.rightSoftKey = new MenuItem(10, 24, parent);
				break;
			}
			// Level choice: the levels the slot chosen in screen 20 has opened
			case 10:
			{
				list = createScreen(0, parent);
				// savedSlot changes only when this screen is reached from the slot choice.
				// Otherwise the last slot stays.
				if (parent.screenCode == 20)
					savedSlot = parent.selectedIndex;
				byte[] data = slot();
				// data[0] counts the opened levels, bounded by the number of names loaded.
				for (int i = 0; i < data[0] && i < levelNames.length; i++)
					list.addPositionedItem(new MenuItem(0, -1, levelNames[i]), 12);
				list.rightSoftKey = new MenuItem(0, 14, null);
				list.rightSoftKey.action = 80;
				break;
			}
			// More: save slots, records, links and exit
			case 15:
			{
				list = createScreen(0, parent);
				list.addPositionedItem(new MenuItem(0, 2), 57);
				list.addPositionedItem(new MenuItem(0, 5), 77);
				if (portalUrl != null)
					list.addPositionedItem(new MenuItem(0, 6), 19);
				if (visitUrl != null)
					list.addPositionedItem(new MenuItem(0, 9), 81);
				if (Session.communityUrl != null)
					list.addPositionedItem(new MenuItem(0, 10), 78);
				list.addPositionedItem(new MenuItem(0, 20), 82);
				list.rightSoftKey = new MenuItem(10, 14, parent);
				break;
			}
			// Slot choice before a race
			case 20:
			{
				list = createScreen(0, parent);
				for (int i = 0; i < 3; i++)
					list.addPositionedItem(new MenuItem(0, -1, getPlayerName(i)), 18);
				list.rightSoftKey = new MenuItem(10, 14, mainMenu);
				break;
			}
			// Records of the current slot: per level the best place and time, or the best score
			case 21:
			{
				list = createScreen(0, parent);
				list.addTypedItem(1, 3, getPlayerName(savedSlot), false);
				byte[] data = slot();
				for (int i = 0; i < levelTicks.length && i < levelNames.length; i++)
				{
					// Each level has 3 bytes after the opened count: the place (signed; 0 means
					// none, negative means a score) and a 16-bit big-endian value.
					int place = data[1 + 3 * i], value = (data[2 + 3 * i] & 0xff) << 8 | data[3 + 3 * i] & 0xff;
					if (place == 0)
						continue;
					// A frame lasts 70 ms
					int seconds = value * 70 / 1000;
					// Example: place 2 and 300 frames give 21 s, shown as 2.  0:21.
					MenuItem row = new MenuItem(6, levelNames[i], place < 0 ? String.valueOf(value)
							: place + ".  " + seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60, 0);
					row.x = -(list.itemWidth >> 1);
					row.contentIndex = list.itemWidth;
					list.addItem(row);
				}
				list.rightSoftKey = new MenuItem(10, 14, parent);
				break;
			}
			// Exit: the question of screen 5; No returns to the main menu
			case 22:
			{
				list = createScreen(5, mainMenu);
				list.leftSoftKey.action = exitUrl != null ? 83 : 4;
				break;
			}
			// The second help page of ticks 1 and 2; it stands in for the loading screen, so the
			// next key starts the race
			case 6611:
			{
				list = createScreen(0, parent);
				list.addEntry(3, texts[4], true);
				// dismissed makes afterPaint show the ready prompt at once.
				list.dismissed = true;
				loadingMenu = list;
				break;
			}
			default:
				return super.createScreen(screenCode, parent);
		}
		list.reset();
		list.screenCode = screenCode;
		return list;
	}

	public void onMenuAction(MenuItem selectedItem, MenuList currentMenu)
	{
		if (selectedItem != null && selectedItem.action == 12)
		{
			// Play: from the level choice start the chosen level, else choose a slot first
			if (currentMenu.screenCode == 10)
			{
				levelIndex = currentMenu.selectedIndex;
				// tick is set, and the slot saved, before runState 4 starts the level.
				tick = levelTicks[levelIndex];
				selectedSkin = savedSlot;
				saveGame();
				runState = 4;
			}
			else
				onScreenChanged(createScreen(20, currentMenu));
		}
		// Pause menu: restart the race
		else if (selectedItem != null && selectedItem.action == 17)
		{
			gameState.unload();
			runState = 4;
		}
		else
			super.onMenuAction(selectedItem, currentMenu);
	}

	/** The results of the current save slot: levels opened, then per level place and time (or score). */
	private byte[] slot()
	{
		// A slot whose length no longer fits the level count is replaced too, and its results are
		// dropped. Example: 5 levels need 16 bytes.
		byte[] data = slotData[savedSlot];
		// An empty or cleared slot ({-1}) starts with the first level open
		if (data == null || data.length != 1 + 3 * levelTicks.length)
		{
			data = new byte[1 + 3 * levelTicks.length];
			data[0] = 1;
			slotData[savedSlot] = data;
		}
		return data;
	}

	/**
	 * Keeps a race's result in the slot when it is better: (frames, place) keeps the better place,
	 * then the shorter time; (0, score) from a challenge level keeps the higher score.
	 */
	public void recordTime(int ticks, int place)
	{
		byte[] data = slot();
		int i = 1 + 3 * levelIndex, best = (data[i + 1] & 0xff) << 8 | data[i + 2] & 0xff;
		boolean score = ticks == 0;
		// An empty place always records. A score keeps the higher value; a race keeps the lower
		// place, then the fewer frames.
		if (data[i] == 0 || (score ? place > best : place < data[i] || place == data[i] && ticks < best))
		{
			data[i] = (byte) (score ? -1 : place);
			if (score)
				ticks = place;
			// The value is stored as 16 bits, so a time or score above 65535 keeps only its low
			// bits.
			data[i + 1] = (byte) (ticks >> 8);
			data[i + 2] = (byte) ticks;
		}
	}

	/** A won level opens the next one; the slot is saved either way. */
	public void levelFinished(boolean won)
	{
		byte[] data = slot();
		// Only a win on the newest opened level opens the next one, and never beyond the last
		// level.
		if (won && data[0] == levelIndex + 1 && data[0] < levelTicks.length)
			data[0]++;
		saveGame();
	}

	public void onCodeEntered(String entered)
	{
		// The code counts only during a race (screenState 1).
		if (screenState == 1 && entered.equals(cheatCode))
			gameState.forceWin();
	}
}
