package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import wrapper.WrapperMIDlet;

public class GameCanvas extends Canvas implements Runnable
{
	public static GameCanvas	instance			= null;
	public static int			langCode			= -1;
	public static boolean		flag				= false;
	public long					wakeTime			= Long.MAX_VALUE;
	public static boolean		demo;
	public static boolean		fullGame			= false;
	public static GMIDlet		midlet;
	/** Shared graphics context. */
	public static Graphics		graphics;
	/** The current level */
	public static Level			gameState;
	/** The Display instance for this MIDlet */
	public final Display		display;
	/** Used on the splash screen */
	public Image				background;
	/* The background color on the splash screen */
	public int					backColor;
	public byte					pendingMode;
	/** Flag set to true while the application is in the background */
	public volatile boolean		hidden				= false;
	/** Passed to every menu that is created */
	public static MenuItem		theme;
	/** The width of the application canvas */
	public static int			width;
	/** The height of the application canvas */
	public static int			height;
	/** The current screen being shown */
	public int					screenState			= -3;
	/** The state of the game loop; -1 stops it */
	public int					runState			= 1;
	/** Set once the level has asked to return to the menus */
	public volatile boolean		resumePending;
	/** Collects the key codes typed after '#' */
	private StringBuffer		keyBuffer			= new StringBuffer(3);
	/** Flag indicating whether key codes should be collected into keyBuffer */
	private boolean				collectingKeys;
	/** Handle to the currently running background thread */
	public static Thread		gameThread;
	/** Holds the last key press not yet handled by the game loop (zero when processed) */
	public volatile int			pendingKey;
	/** The last accepted key press which may be repeated by holding down the key */
	public int					lastKey;
	/** The time of the last key press or repeat */
	private long				keyTime				= 0;
	private boolean				longPress			= false;
	public long					shownAt;
	public long					hiddenAt;
	private final Object		paintLock			= new Object();
	private final Object		sleepLock			= new Object();
	public static int			tick;
	public MenuList				currentScreen;
	/** The main menu of the application */
	public MenuList				mainMenu;
	/** The menu shown when the game is paused */
	public MenuList				pauseMenu;
	/** Array of user settings stored in a local record (index 0 is the sound level) */
	public static int[]			settings			= new int[] { 0, 1, 0 };
	/** Sound level used when sound is switched on (0 means level 2) */
	public static int			defaultLevel;
	/** Array of text strings for the current language */
	public static String[]		strings;
	/** The number of languages supported by the game */
	public static byte			langCount;
	/** The currently selected language */
	public static byte			langIndex;
	/** All possible languages selectable from the settings screen */
	public static String[]		langs;
	public static String		portalUrl;
	public static String		visitUrl;
	public static String		defaultName			= "RACER";
	public byte[][]				slotData			= new byte[3][];
	public String[]				names				= new String[3];
	public int					savedSlot			= 0;
	public int					selectedSlot		= 0;
	/** The menu drawn on the splash screen */
	public MenuList				splashScreen		= null;
	/** The screen shown while a level loads; the level dismisses it when ready */
	public MenuList				loadingMenu;
	public long					lastTick			= -1;
	public static String		exitUrl;
	/** Set while a paint is in progress; cleared by requestRepaint() */
	private static boolean		painting			= true;
	public boolean				smallScreen;
	public boolean				layoutDirty;
	/** Wrapped lines of the landscape warning */
	public String[]			messageLines;

	/**
	 * Initializes the canvas with a MIDlet instance.
	 * Call {@link #start()} to initialize and run the game.
	 * @param owner the MIDlet instance
	 */
	public GameCanvas(GMIDlet owner)
	{
		// Record when the application started
		Session.startTime = System.currentTimeMillis();
		demo = false;
		// Store reference to the parent MIDlet instance
		midlet = owner;
		// Obtain Display and assign to global instance variable
		display = Display.getDisplay(WrapperMIDlet.getInstance());
		// Assign this Canvas to the global reference
		instance = this;
		// Give the menus access to this canvas
		MenuList.screen = this;
		// No language selected yet
		langIndex = -1;
	}

	/**
	 * Runs the start-up step of the game loop on the calling thread.
	 */
	public final void start()
	{
		// The first call runs on the caller's thread with runState 1, shows the canvas, starts
		// gameThread and returns; from then on the loop runs on that thread.
		run();
	}

	/**
	 * Standard Canvas method for drawing screen content.
	 * Draws the current screen based on {@code currentScreen} and {@code screenState}.
	 */
	public final void paint(Graphics g)
	{
		// Skip paints that were not requested through requestRepaint()
		if (painting)
			return;
		// Mark that painting has started
		painting = true;
		// Assign graphics context to the static member variable
		graphics = g;
		GMIDlet.graphics = graphics;
		// Pass a reference to the static variable to the Level
		Level.graphics = graphics;

		if (smallScreen)
		{
			drawMessage();
			return;
		}
		// Draw based on current screen state
		if (screenState == 1)
		{
			// Draw the level
			gameState.paint();
			return;
		}
		if (screenState == -3)
		{
			drawSplash();
			return;
		}
		if (screenState == -1)
		{
			onInit();
			return;
		}
		if (screenState == 0)
		{
			GMIDlet.graphics.setColor(0xffffff);
			GMIDlet.graphics.fillRect(0, 0, width, height);
			GMIDlet.drawImageIndex(2, width >> 1, 20, Graphics.TOP | Graphics.HCENTER);
			splashScreen.paint(GMIDlet.graphics);
			return;
		}
		if (currentScreen != null)
		{
			clearScreen();
			// Menus with flag 2 (the settings screen with a language selector) are drawn while
			// holding paintLock.
			if ((currentScreen.flags & 2) != 0)
			{
				// Hold the paint lock while drawing this menu
				synchronized (paintLock)
				{
					// Draw the current screen
					currentScreen.paint(GMIDlet.graphics);
				}
			}
			else
				// Draw the current screen
				currentScreen.paint(graphics);
			afterPaint();
		}
	}

	public void drawSplash()
	{
		int w = getWidth();
		int h = getHeight();
		graphics.setColor(backColor);
		graphics.fillRect(0, 0, w, h);
		// Calculate center position
		int cx = w / 2;
		int cy = h / 2;
		// Draw the background image if it was loaded
		if (background != null)
		{
			graphics.drawImage(background, cx, cy, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	public void clearScreen()
	{
		// Set background color to black
		GMIDlet.graphics.setColor(0);
		// Fill the visible game area
		GMIDlet.graphics.fillRect(0, 0, width, height);
	}

	public void afterPaint()
	{
	}

	public void drawSelection(Graphics g, int anchor, MenuList list, MenuItem item, boolean highlighted)
	{
		// The highlight is drawn only on the language screen (screen code 3).
		if (list.screenCode == 3 && highlighted)
		{
			int x = 0;
			int color = g.getColor();
			int h = item.getHeight() + 2;
			// A horizontally centred anchor moves the highlight half a screen to the left.
			if ((anchor & Graphics.HCENTER) != 0)
				x -= width >> 1;
			// Draw a selection background (fill first, then draw outline)
			g.setColor(0x27543B);
			g.fillRect(x + 4, item.y - 2, width - 8, h);
			g.setColor(0x4D996D);
			g.drawRect(x + 4, item.y - 2, width - 8, h);
			g.setColor(color);
		}
	}

	public int getExtraHeight(MenuItem item)
	{
		return 0;
	}

	public void onInit()
	{
	}

	public void onStart()
	{
	}

	/** Called when the canvas is shown again after being hidden. */
	public final void showNotify()
	{
		resetKeyTimer();
		// Only act if previously hidden
		if (hidden)
		{
			hidden = false;
			shownAt = System.currentTimeMillis();
			if (SoundPlayer.enabled)
			{
				SoundPlayer.enabled = false;
				// The music restart is not scheduled while the pause menu is open.
				if (currentScreen != pauseMenu)
				{
					// Let the game loop restart the sound
					wakeTime = System.currentTimeMillis();
				}
			}
			// Mark the current menu for redrawing
			if (currentScreen != null)
				currentScreen.dirty = true;
		}
	}

	/** Pause the game when MIDlet is sent to background. */
	public final void hideNotify()
	{
		// Pause game only if it hasn't been paused before
		if (!hidden)
		{
			hidden = true;
			hiddenAt = System.currentTimeMillis();
			shownAt = 0;
			// Clearing wakeTime stops any pending music restart while hidden.
			wakeTime = Long.MAX_VALUE;
			SoundPlayer.stopAll();
			// Pause the current level if it exists
			if (gameState != null)
				gameState.pause();
		}
	}

	/**
	 * Queues a key press for the game loop and starts the repeat timer
	 */
	public final void setPendingKey(int keyCode)
	{
		keyTime = System.currentTimeMillis();
		lastKey = keyCode;
		pendingKey = keyCode;
	}

	/**
	 * Stops key repeating
	 */
	public final void resetKeyTimer()
	{
		keyTime = 0;
		longPress = false;
	}

	/**
	 * Repeats the last key while it is held down: first after 300 ms, then every 50 ms
	 */
	public final void repeatKey()
	{
		if (keyTime > 0)
		{
			long millis = System.currentTimeMillis();
			if (!longPress)
			{
				// Holding a key repeats it 300 ms after the press, then every 50 ms; resetKeyTimer
				// stops this by setting keyTime to 0.
				if (keyTime + 300 < millis)
				{
					longPress = true;
					pendingKey = lastKey;
					keyTime = millis;
				}
			}
			else if (keyTime + 50 < millis)
			{
				pendingKey = lastKey;
				keyTime = millis;
			}
		}
	}

	/**
	 * Main game loop. Runs continuously to update game logic and draw frames.
	 * Handles state transitions and timing.
	 */
	public final void run()
	{
		long lastFrame = 0;
		width = getWidth();
		height = getHeight();
		while (runState != -1)
		{
			if (layoutDirty)
			{
				layoutDirty = false;
				requestRepaint();
			}
			else if (smallScreen)
			{
				// Only show the landscape warning
				requestRepaint();
				try
				{
					Thread.sleep(70);
				}
				catch (Exception e)
				{
				}
				continue;
			}
			switch (runState)
			{
				case 1:
				{
					// Case 1 runs once. It shows the canvas and hands the loop to a new thread so
					// the caller returns quickly.
					if (display.getCurrent() != this)
						display.setCurrent(this);
					runState = 2;
					gameThread = new Thread(this);
					gameThread.start();
					// The new thread continues the loop
					return;
				}
				case 2:
				{
					// Switch the sound off
					setSetting(SETTING_SOUND, 0);
					onStart();
					runState = 3;
					pendingKey = 0;
					resetKeyTimer();
					continue;
				}
				// Menu loop
				case 3:
				{
					while (runState == 3)
					{
						pollPause();
						long start;
						// wakeTime is set by showNotify or pollPause to restart the menu music
						// once the app is visible again; it is reset to Long.MAX_VALUE so this
						// fires only once.
						if ((start = System.currentTimeMillis()) > wakeTime)
						{
							wakeTime = Long.MAX_VALUE;
							if (!SoundPlayer.enabled && !gameState.loaded)
								SoundPlayer.playSound(0);
						}
						// Handle keys unless only the landscape warning is shown
						if (!smallScreen)
						{
							// The key is read and cleared before it is handled, so a key that
							// arrives while handleCommand runs is kept for the next frame.
							int key = pendingKey;
							pendingKey = 0;
							if (key != 0)
								handleCommand(key);
							// Only menus with flag 0x80 repeat a held key; other menus stop the
							// repeat timer on every frame.
							if (currentScreen != null && (currentScreen.flags & 0x80) != 0)
								repeatKey();
							else
								resetKeyTimer();
						}
						requestRepaint();
						start = System.currentTimeMillis() - start;
						Thread.yield();
						// Each menu frame lasts at least 70 ms. Waiting on sleepLock rather than
						// sleeping lets a notify cut the wait short.
						if (start < 70L)
						{
							// Sleep for the remaining time until next frame
							synchronized (sleepLock)
							{
								try
								{
									sleepLock.wait(70L - start);
								}
								catch (InterruptedException ignored)
								{
								}
							}
						}
					}
					continue;
				}
				// Start loading the level
				case 4:
				{
					onPrepare();
					gameState.load();
					Thread.yield();
					runState = 6;
					continue;
				}
				// Run the game loop for a loaded level
				case 5:
				{
					while (runState == 5)
					{
						// If the MIDlet has been inactive, wait for it to re-activate
						boolean firstPause = pollPause();
						if (smallScreen)
						{
							requestRepaint();
							try
							{
								Thread.sleep(70);
							}
							catch (Exception e)
							{
							}
							continue;
						}
						// A level paused by hiding is resumed on the next step unless the app has
						// just come back, and that case opens the pause menu below.
						if (gameState.paused && !firstPause)
						{
							gameState.resume();
						}
						// Check for pause request
						if (!gameState.paused && (firstPause || pendingKey == -6))
						{
							pendingKey = 0;
							resetKeyTimer();
							// Switch back to the menu loop and show the pause menu
							runState = 3;
							gameState.pause();
							pauseMenu.reset();
							onScreenChanged(pauseMenu);
							if (!firstPause)
							{
								SoundPlayer.stopAll();
							}
							break;
						}
						// Update level state
						if (gameState.update())
						{
							// Level has asked to exit
							scheduleResume(-1);
							break;
						}
					}
					continue;
				}
				// Wait for the level to finish loading
				case 6:
				{
					// The level signals that async loading has finished by being in the paused
					// state; resuming it starts the frame loop in case 5.
					if (gameState.paused)
					{
						gameState.resume();
						runState = 5;
					}
					else
						Thread.yield();
					requestRepaint();
					continue;
				}
				case 7:
				{
					if (resumePending)
						runState = 3;
					else
						Thread.yield();
					requestRepaint();
					continue;
				}
			}
		}
		// Ensure sound is stopped before destroying the application
		SoundPlayer.stopAll();
		// Exit the MIDlet when the main thread terminates
		WrapperMIDlet.getInstance().handleNotifyDestroyed();
	}

	public void scheduleResume(int state)
	{
		// Return to the main menu
		resumePending = true;
		onScreenChanged(mainMenu);
		screenState = 2;
		runState = 3;
	}

	public void handleCommand(int key)
	{
		// The first key handled seeds the session and makes a token; readRecord restores both, so
		// this runs only while no seed was saved.
		if (Session.startSeed == 0)
		{
			Session.startSeed = (int) System.currentTimeMillis();
			Session.token = Session.newToken(32);
		}
		// Keys are only handled while a menu is shown
		if (currentScreen == null)
			return;
		if ((currentScreen.flags & 0x100000) != 0)
			TextInput.handleKey(key, currentScreen);
		// While text entry is active, only selected keys reach the menu
		if ((currentScreen.flags & 0x100000) != 0 && currentScreen.looping && key != -6 && key != -5 && key != 0 && (key != -7 || TextInput.backspaceHandled))
			return;
		currentScreen.handleKey(key);
	}

	public void onCodeEntered(final String entered)
	{
	}

	/**
	 * Handles physical key press events from the device keypad.
	 * Updates {@code pendingKey} or level controls as appropriate.
	 * @param keyCode the numeric key code pressed
	 */
	public final void keyPressed(int keyCode)
	{
		// Collect the four key codes typed after '#'
		if (collectingKeys)
		{
			keyBuffer.append((char) keyCode);
			// Four key codes after '#' make one entry, and it is handed over with callSerially.
			// The '#' itself is not stored, and the codes are added as chars.
			if (keyBuffer.length() == 4)
			{
				final String entered = keyBuffer.toString();
				// Reset for further potential entries
				keyBuffer.setLength(0);
				collectingKeys = false;
				Display.getDisplay(WrapperMIDlet.getInstance()).callSerially(new Runnable()
				{
					private final String		code;
					private final GameCanvas	canvas;

					{
						canvas = GameCanvas.this;
						code = entered;
					}

					public final void run()
					{
						canvas.onCodeEntered(code);
					}
				});
			}
		}
		else if (keyCode == '#')
			// Start collecting key codes
			collectingKeys = true;
		// Map Del/Erase to same key code as backspace
		if (keyCode == -8)
			keyCode = -7;
		// Every other key during play goes straight to the level and is not queued for the loop.
		if (screenState == 1 && keyCode != -7)
		{
			// Pass key presses to the game engine
			gameState.keyPressed(keyCode);
			return;
		}
		// During play, backspace/clear (-7, or -8 mapped to it) is turned into -6 so it opens the
		// pause menu.
		if (screenState == 1 && keyCode == -7)
			keyCode = -6;
		// Queue the key for the game loop
		setPendingKey(keyCode);
	}

	/**
	 * Handles key release events.
	 * Forwards key releases to the level while it is running.
	 * @param keyCode the numeric key code released
	 */
	public final void keyReleased(int keyCode)
	{
		// Map Del/Erase to same key code as backspace
		if (keyCode == -8)
			keyCode = -7;
		if (screenState == 1)
			gameState.keyReleased(keyCode);
		resetKeyTimer();
	}

	public void loadExtraStrings(DataInputStream in)
	{
		strings[43] = "II";
		strings[44] = "IIII";
		strings[45] = "IIIIII";
	}

	/** Saves settings, language, session data and save slots to the record store */
	public final void saveGame()
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream(150);
			DataOutputStream dos = new DataOutputStream(bos);
			int i = 0;
			while (i < settings.length)
			{
				dos.writeByte(settings[i]);
				i++;
			}
			dos.writeByte(langIndex);
			dos.writeLong(Session.startTime);
			dos.writeInt(Session.startSeed);
			dos.writeInt(Session.token);
			writeSlotData(dos);
			writeRecord(dos, bos, true);
		}
		catch (Exception e1)
		{
		}
	}

	// Settings array index of the sound level
	public static final int	SETTING_SOUND					= 0;
	/** Returns the current value of a setting (from {@link #settings}). */
	public static final int getSetting(int i)
	{
		return settings[i];
	}

	/** Sets a setting value and updates audio system. */
	public static final void setSetting(int settingIndex, int value)
	{
		// "on" is true when sound was off before this call, so music starts only on a change from
		// off to on, outside a loaded level.
		boolean on = settings[0] == 0;
		// Update the setting in the array
		settings[settingIndex] = value;
		// If sound setting changed
		if (settingIndex == SETTING_SOUND)
		{
			// If sound was turned off
			if (value == 0)
			{
				SoundPlayer.stopAll();
			}
			else
			{
				// Setting values 1 and up map to volume levels from 0 upward.
				SoundPlayer.setVolume(value - 1);
				// If sound was previously off and no level is loaded, play sound 0
				if (!gameState.loaded && on)
					SoundPlayer.playSound(0);
			}
		}
	}

	public final void navigate(boolean forward, boolean startGame)
	{
		if (forward && startGame)
		{
			// Show the language selection
			MenuList list = createScreen(3, null);
			onScreenChanged(list);
		}
		else
		{
			showMainMenu(forward);
		}
	}

	/** Builds the main menu and shows screen 12 on top of it. */
	public final void showMainMenu(boolean forward)
	{
		createScreen(4, null);
		onScreenChanged(createScreen(12, mainMenu));
		mainMenu.reset();
	}

	public MenuList createScreen(int screenCode, MenuList parent)
	{
		MenuList result = null;
		switch (screenCode)
		{
			// Empty menu used as the base of most screens
			case 0:
			{
				result = new MenuList(width, height, GameCanvas.theme, null);
				result.alignment = Graphics.TOP | Graphics.HCENTER;
				result.padX = (result.itemWidth >> 1) + 5;
				break;
			}
			// Text screen with a back key
			case 2:
			{
				MenuList list = new MenuList(width, height, GameCanvas.theme, null);
				list.flags = 1;
				list.alignment = Graphics.TOP | Graphics.LEFT;
				list.rightSoftKey = new MenuItem(10, 14, parent);
				result = list;
				break;
			}
			// Language selection
			case 3:
			{
				result = createScreen(0, parent);
				MenuItem listItem = null;
				for (int i = 0; i < langCount; ++i)
				{
					try
					{
						// Icons are stored as a short length followed by the image data
						DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/b/lp__" + langs[i]));
						byte[] data = new byte[in.readShort()];
						in.readFully(data);
						in.close();
						Image icon = Image.createImage(data, 0, data.length);
						DataInputStream selectedIn = new DataInputStream(getClass().getResourceAsStream("/b/lps__" + langs[i]));
						byte[] selectedData = new byte[selectedIn.readShort()];
						selectedIn.readFully(selectedData);
						selectedIn.close();
						Image selectedIcon = Image.createImage(selectedData, 0, selectedData.length);
						listItem = result.addEntry(0, new Image[] { icon, selectedIcon }, false);
						listItem.action = 25 + i;
						listItem.y = 5;
					}
					catch (Exception e)
					{
					}
				}
				result.leftSoftKey = new MenuItem(0, 0, null);
				result.reset();
				break;
			}
			// Main menu
			case 4:
			{
				mainMenu = new MenuList(width, height, GameCanvas.theme, null);
				mainMenu.alignment = Graphics.TOP | Graphics.HCENTER;
				mainMenu.padX = (mainMenu.itemWidth >> 1) + 5;
				MenuItem newItem = new MenuItem(0, 4);
				mainMenu.addPositionedItem(newItem, 12);
				newItem = new MenuItem(0, 3);
				mainMenu.addPositionedItem(newItem, 7);
				newItem = new MenuItem(0, 8);
				mainMenu.addPositionedItem(newItem, 14);
				newItem = new MenuItem(0, 1);
				mainMenu.addPositionedItem(newItem, 79);
				mainMenu.reset();
				// Build the pause menu as well
				createScreen(9, null);
				result = mainMenu;
				break;
			}
			case 5:
			{
				MenuList list = createScreen(0, parent);
				list.addEntry(3, GameCanvas.strings[30], true);
				list.leftSoftKey = new MenuItem(0, 23);
				list.rightSoftKey = new MenuItem(10, 24, parent);
				list.reset();
				result = list;
				break;
			}
			// Settings screen
			case 7:
			{
				MenuList list = createScreen(0, parent);
				// Sound level selector
				MenuItem newItem = new MenuItem(0, new int[] { 22, 43, 44, 45 }, null);
				newItem.labelId = 18;
				newItem.action = 8;
				newItem.contentIndex = getSetting(0);
				list.addPositionedItem(newItem, newItem.action);
				// Add the language selector if required
				if (!gameState.loaded && GameCanvas.langCount > 1)
				{
					int[] labelIds = new int[GameCanvas.langCount];
					for (int i = 0; i < GameCanvas.langCount; ++i)
						labelIds[i] = 12;
					MenuItem entry = new MenuItem(0, labelIds, null);
					entry.labelId = 11;
					entry.action = 10;
					entry.contentIndex = GameCanvas.langIndex;
					list.addPositionedItem(entry, entry.action);
					list.flags |= 2;
				}
				MenuItem e = new MenuItem(0, 14, parent);
				e.action = 11;
				list.rightSoftKey = e;
				list.reset();
				result = list;
				break;
			}
			// Pause menu
			case 9:
			{
				pauseMenu = new MenuList(width, height, GameCanvas.theme, null);
				pauseMenu.alignment = Graphics.TOP | Graphics.HCENTER;
				pauseMenu.padX = (pauseMenu.itemWidth >> 1) + 5;
				MenuItem newItem = new MenuItem(0, 17);
				pauseMenu.addPositionedItem(newItem, 16);
				if (!GameCanvas.fullGame)
				{
					newItem = new MenuItem(0, 68);
					pauseMenu.addPositionedItem(newItem, 17);
				}
				MenuItem entry = new MenuItem(0, 3);
				pauseMenu.addPositionedItem(entry, 7);
				entry = new MenuItem(0, 7);
				pauseMenu.addPositionedItem(entry, 13);
				entry = new MenuItem(0, 13);
				pauseMenu.addPositionedItem(entry, 5);
				pauseMenu.reset();
				result = pauseMenu;
				break;
			}
			case 12:
			{
				MenuList list = createScreen(0, parent);
				list.addEntry(3, GameCanvas.strings[46], true);
				MenuItem item = new MenuItem(10, 23, parent);
				item.action = 21;
				list.leftSoftKey = item;
				list.rightSoftKey = new MenuItem(10, 24, parent);
				list.rightSoftKey.action = 20;
				list.reset();
				result = list;
				break;
			}
			// Save slot selection
			case 16:
			{
				MenuList list = createScreen(0, parent);
				for (int i = 0; i < 3; ++i)
				{
					MenuItem item = new MenuItem(0, -1, getPlayerName(i));
					list.addPositionedItem(item, 66 + i);
				}
				list.rightSoftKey = new MenuItem(10, 14, mainMenu);
				list.rightSoftKey.action = 64;
				list.reset();
				result = list;
				break;
			}
			case 17:
			{
				MenuList list = createScreen(0, parent);
				list.createItem(2, 52, null);
				list.leftSoftKey = new MenuItem(10, 23, parent);
				list.leftSoftKey.action = 62;
				list.rightSoftKey = new MenuItem(10, 24, parent);
				list.reset();
				result = list;
				break;
			}
			// Player name entry
			case 18:
			{
				MenuList list = createScreen(0, parent);
				list.flags |= 0x100000;
				MenuItem textBox = new MenuItem(2, 49, null);
				textBox.lines = 3;
				list.addItem(textBox);
				list.addEntry(3, GameCanvas.strings[53], true);
				list.leftSoftKey = new MenuItem(0, 0, parent);
				list.leftSoftKey.action = 60;
				list.rightSoftKey = new MenuItem(10, 14, parent);
				TextInput.init(null, 0, 40, getPlayerName(selectedSlot), list, false, 1);
				list.reset();
				result = list;
				break;
			}
			// Options for a save slot
			case 19:
			{
				MenuList list = createScreen(0, parent);
				list.createItem(0, 15, mainMenu).action = 58;
				list.createItem(0, 50, null).action = 59;
				list.createItem(0, 51, null).action = 61;
				list.rightSoftKey = new MenuItem(0, 14, null);
				list.rightSoftKey.action = 65;
				list.reset();
				result = list;
				break;
			}
			default:
				break;
		}
		if (result != null)
			result.screenCode = screenCode;
		return result;
	}

	public void onMenuAction(MenuItem selectedItem, MenuList currentMenu)
	{
		SoundPlayer.enabled = false;
		if (selectedItem == null)
			return;
		switch (selectedItem.action)
		{
			case 4:
			{
				midlet.quit();
				break;
			}
			case 5:
			{
				onScreenChanged(createScreen(6, currentMenu));
				break;
			}
			case 7:
			{
				onScreenChanged(createScreen(7, currentMenu));
				break;
			}
			// Sound level
			case 8:
			{
				setSetting(SETTING_SOUND, selectedItem.contentIndex);
				break;
			}
			// Language
			case 10:
			{
				if (langCount > 1)
				{
					langIndex = (byte) selectedItem.contentIndex;
					loadStrings();
					// Reload the fonts and other resources
					Loader.reload(this.getClass());
					currentScreen.updateLabels();
					createScreen(4, null);
				}
				break;
			}
			// Save settings and return to the parent screen
			case 11:
			{
				saveGame();
				MenuList screen = (MenuList) selectedItem.content;
				if (screen.screenCode == 4)
					onScreenChanged(mainMenu);
				else
					onScreenChanged(screen);
				break;
			}
			case 13:
			{
				loadTextScreen(17, currentMenu);
				break;
			}
			case 14:
			{
				loadTextScreen(18, currentMenu);
				break;
			}
			// Return to the game
			case 16:
			{
				onScreenChanged(null);
				runState = 5;
				SoundPlayer.playSound(1);
				break;
			}
			case 18:
			{
				onScreenChanged(createScreen(10, currentMenu));
				break;
			}
			case 19:
			{
				openUrl(portalUrl);
				break;
			}
			case 20:
			{
				setSetting(SETTING_SOUND, 0);
				break;
			}
			case 21:
			{
				// defaultLevel 0 means level 2.
				setSetting(SETTING_SOUND, defaultLevel == 0 ? 2 : defaultLevel);
				break;
			}
			case 57:
			case 65:
			{
				onScreenChanged(createScreen(16, currentMenu));
				break;
			}
			// Use the selected save slot
			case 58:
			{
				savedSlot = selectedSlot;
				onScreenChanged((MenuList) selectedItem.content);
				saveGame();
				break;
			}
			case 59:
			{
				onScreenChanged(createScreen(18, currentMenu));
				break;
			}
			// Falls through into case 60 on purpose: the name is stored again and the slot list is
			// shown after the save.
			case 63:
			{
				names[selectedSlot] = TextInput.getResult();
				saveGame();
			}
			case 60:
			{
				// Store the entered name for the selected slot
				names[selectedSlot] = TextInput.getResult();
				onScreenChanged(createScreen(16, currentMenu));
				break;
			}
			case 61:
			{
				onScreenChanged(createScreen(17, currentMenu));
				break;
			}
			// Clear the selected slot
			case 62:
			{
				int i = selectedSlot;
				slotData[i] = new byte[1];
				slotData[i][0] = -1;
				break;
			}
			case 64:
			{
				saveGame();
				break;
			}
			case 77:
			{
				onScreenChanged(createScreen(21, currentMenu));
				break;
			}
			case 78:
			{
				openUrl(Session.buildUrl(langCode, langs[langIndex]));
				break;
			}
			case 79:
			{
				onScreenChanged(createScreen(15, currentMenu));
				break;
			}
			case 80:
			{
				onScreenChanged(createScreen(20, currentMenu));
				break;
			}
			case 81:
			{
				openUrl(visitUrl);
				break;
			}
			case 82:
			{
				onScreenChanged(createScreen(22, null));
				break;
			}
			case 83:
			{
				MenuList shown = currentScreen;
				openUrl(exitUrl);
				onScreenChanged(shown);
				midlet.destroyApp(true);
				break;
			}
			default:
				// Language icons
				if (selectedItem.action >= 25 && selectedItem.action <= 45)
				{
					if (langCount > 1)
					{
						byte previous = langIndex;
						// Actions 25 and up are the language icons in createScreen(3), one per
						// index into langs.
						langIndex = (byte) (selectedItem.action - 25);
						// Don't reload the strings if not required
						if (previous != langIndex)
						{
							loadStrings();
							// Reload the fonts and other resources
							Loader.reload(this.getClass());
						}
						saveGame();
						showMainMenu(true);
						break;
					}
					break;
				}
				// Save slots
				if (selectedItem.action >= 66 && selectedItem.action <= 76)
				{
					// Actions 66 to 68 come from the slot list, so selectedSlot stays in 0 to 2.
					selectedSlot = selectedItem.action - 66;
					onScreenChanged(createScreen(19, currentMenu));
				}
				break;
		}
	}

	/**
	 * Opens a URL on the platform and closes the application
	 */
	private void openUrl(String url)
	{
		SoundPlayer.stopAll();
		try
		{
			WrapperMIDlet.getInstance().handlePlatformRequest(url);
		}
		catch (Exception e)
		{
		}
		midlet.destroyApp(true);
	}

	public void setReady(boolean ready)
	{
		screenState = 2;
	}

	public void onScreenChanged(MenuList next)
	{
	}

	/** Waits for the canvas to be shown again after it was hidden; returns true if it had been hidden. */
	public final boolean pollPause()
	{
		// Coming back from the background: this blocks the loop until showNotify sets shownAt,
		// checking every 100 ms.
		if (hiddenAt > 0)
		{
			hiddenAt = 0;
			if (screenState != 1)
				SoundPlayer.enabled = true;
			while (shownAt <= 0)
			{
				synchronized (sleepLock)
				{
					try
					{
						sleepLock.wait(100);
					}
					catch (InterruptedException e)
					{
					}
				}
			}
			// Restart the sound one second after being shown
			if (screenState == 2 && !gameState.loaded)
				wakeTime = shownAt + 1000L;
			return true;
		}
		return false;
	}

	/** Reads a short count followed by that many UTF strings. */
	public static final String[] readStringArray(DataInputStream in) throws IOException
	{
		short num;
		// The count is a signed short, so a negative value makes the array allocation throw.
		String[] array = new String[num = in.readShort()];
		for (int i = 0; i < num; ++i)
		{
			array[i] = in.readUTF();
		}
		return array;
	}

	public static final synchronized void loadStrings()
	{
		try
		{
			// Language files hold a short count and UTF strings; loadExtraStrings may read more
			// from the same stream before it is closed, and indices 43 to 45 are always
			// overwritten afterwards as the sound level labels.
			DataInputStream textStrings = new DataInputStream(instance.getClass().getResourceAsStream("/b/text__" + langs[langIndex] + ".txt"));
			strings = null;
			strings = readStringArray(textStrings);
			instance.loadExtraStrings(textStrings);
			textStrings.close();
			strings[43] = "II";
			strings[44] = "IIII";
			strings[45] = "IIIIII";
		}
		catch (Exception e)
		{
			// Fall back to the first language
			if (langIndex != 0)
			{
				langIndex = 0;
				loadStrings();
			}
		}
	}

	/** Loads the list of available languages and the URLs and flags from the language file. */
	public final boolean loadLanguages()
	{
		DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/b/lang"));
		try
		{
			langs = GMIDlet.readStrings(in);
			langCount = 0;
			String key = null, value = null;
			for (int i = 0; i < langs.length; ++i)
			{
				try
				{
					new DataInputStream(getClass().getResourceAsStream("/b/text__" + langs[i] + ".txt")).close();
					System.gc();
				}
				catch (Exception e)
				{
					// If the file doesn't exist, don't add it to the list
					langs[i] = null;
					continue;
				}
				// Readable languages are packed to the front of langs in their original order, so
				// langCount counts them; entries past langCount keep their old values or null, and
				// createScreen(3) shows only the first langCount.
				langs[langCount++] = langs[i];
			}
			// Read key/value pairs until the end of the file
			for (;;)
			{
				key = in.readUTF();
				value = in.readUTF();
				if ("portalURL".equals(key))
					portalUrl = resolveUrl(value);
				if ("visitURL".equals(key))
					visitUrl = resolveUrl(value);
				if ("communityURL".equals(key))
					Session.communityUrl = resolveUrl(value);
				if ("demo".equals(key))
					demo = true;
			}
		}
		catch (Exception e)
		{
		}
		try
		{
			in.close();
		}
		catch (Exception e)
		{
		}
		// A language index read from the record store is kept; -1 (none yet) becomes 0.
		if (langIndex < 0)
			langIndex = 0;
		if (langCount > 1)
			return true;
		return false;
	}

	/** Shows the text section with the given index from the current language file. */
	public final void loadTextScreen(int screenHelpIndex, MenuList contentMenu)
	{
		try
		{
			DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/b/text__" + langs[langIndex] + ".txt"));
			MenuList list = createScreen(2, contentMenu);
			list.flags |= 0x80;
			// Skip the sections before the requested one
			for (int screenHelpCode = 0; screenHelpCode < screenHelpIndex; ++screenHelpCode)
			{
				// Each earlier section is skipped without decoding: a short line count, then per
				// line the two-byte UTF length and that many bytes. Asking for index 18 walks 18
				// sections first.
				short numLines = in.readShort();
				for (int lineIndex = 0; lineIndex < numLines; ++lineIndex)
				{
					// Each UTF string is preceded by its length as a short
					short length = in.readShort();
					in.skipBytes(length);
				}
			}
			short numLines = in.readShort();
			// In the demo the first line of section 18 comes from dialogTexts rather than the
			// language file.
			if (GameCanvas.demo && screenHelpIndex == 18)
				list.addEntry(3, GameScreen.dialogTexts[2], false);
			// Add the UTF strings as menu entries
			for (int sectionLineIndex = 0; sectionLineIndex < numLines; ++sectionLineIndex)
			{
				list.addEntry(3, in.readUTF(), true);
			}
			// Section 18 ends with a blank line and a label plus the MIDlet-Version application
			// property.
			if (screenHelpIndex == 18)
			{
				list.createItem(2, -1, "");
				list.createItem(2, -1, strings[25] + ": " + WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version"));
			}
			// Close the file now it's been loaded
			in.close();
			list.reset();
			onScreenChanged(list);
		}
		catch (Exception e)
		{
		}
	}

	/** Writes the saved data as the first record of the record store */
	public static final void writeRecord(DataOutputStream dos, ByteArrayOutputStream baos, boolean closeObject) throws Exception
	{
		// Close the stream objects
		if (closeObject)
		{
			baos.close();
			dos.close();
		}
		byte[] baa = baos.toByteArray();
		RecordStore recordStore = null;
		try
		{
			// Create the record store if it doesn't exist
			boolean createIfNecessary = true;
			// Store "b_op" holds a single record with id 1; readRecord opens the same name.
			String fileCode = "op";
			String recordId = "b_" + fileCode;
			recordStore = RecordStore.openRecordStore(recordId, createIfNecessary);
			// If no records exist in the record store (i.e., it is new or empty)
			if (recordStore.getNumRecords() == 0)
				recordStore.addRecord(baa, 0, baa.length);
			else
				recordStore.setRecord(1, baa, 0, baa.length);
		}
		catch (Exception e)
		{
			// Silently ignore any error while writing to RMS
		}
		finally
		{
			try
			{
				// Close the record store if it was successfully opened
				if (recordStore != null)
					recordStore.closeRecordStore();
			}
			catch (RecordStoreException e2)
			{
				// Ignore any error when closing the RecordStore
			}
		}
	}

	/** Reads the saved data; returns true if none could be read. */
	public final boolean readRecord()
	{
		boolean missing = true;
		DataInputStream settingsInput = null;
		RecordStore recordStore = null;
		// The store is opened without creating it, so a first run throws here and leaves missing
		// true.
		boolean createRecord = false;
		try
		{
			String fileCode = "op";
			String recordId = "b_" + fileCode;
			recordStore = RecordStore.openRecordStore(recordId, createRecord);
			byte[] stateData = recordStore.getRecord(1);
			settingsInput = new DataInputStream(new ByteArrayInputStream(stateData));
			missing = false;
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				// Close the record store if it was successfully opened
				if (recordStore != null)
					recordStore.closeRecordStore();
			}
			catch (RecordStoreException e2)
			{
				// Ignore any error when closing the RecordStore
			}
			// If the record could not be read, delete the record store
			if (missing)
			{
				try
				{
					String fileCode = "op";
					RecordStore.deleteRecordStore("b_" + fileCode);
				}
				catch (RecordStoreException e2)
				{
					// Ignore any error when deleting the RecordStore
				}
			}
		}
		try
		{
			if (!missing)
			{
				// Read the settings in the order they were written
				int i = 0;
				while (i < settings.length)
				{
					settings[i] = settingsInput.readByte();
					i++;
				}
				langIndex = settingsInput.readByte();
				Session.startTime = settingsInput.readLong();
				Session.startSeed = settingsInput.readInt();
				Session.token = settingsInput.readInt();
				readSlotData(settingsInput);
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (settingsInput != null)
				{
					settingsInput.close();
				}
			}
			catch (IOException e)
			{
			}
		}
		return missing;
	}

	private void readSlotData(DataInputStream dis) throws IOException
	{
		// Layout: slot index byte, three UTF names, then three blocks of a short length and that
		// many bytes.
		savedSlot = dis.readByte();
		for (int i = 0; i < 3; ++i)
		{
			names[i] = dis.readUTF();
		}
		for (int i = 0; i < 3; ++i)
		{
			byte[] data = new byte[dis.readShort()];
			// A zero length reads no bytes and stores an empty array.
			if (data.length > 0)
				dis.readFully(data);
			slotData[i] = data;
		}
	}

	private void writeSlotData(DataOutputStream dos) throws IOException
	{
		dos.writeByte(savedSlot);
		for (int i = 0; i < 3; ++i)
		{
			String name = names[i];
			// Null and empty names are both written as "", which getPlayerName later turns into a
			// default name.
			if (name == null || name.length() == 0)
			{
				dos.writeUTF("");
			}
			else
			{
				dos.writeUTF(name);
			}
		}
		for (int i = 0; i < 3; i++)
		{
			byte[] data = slotData[i];
			// A slot never filled is written as one byte of -1, the same marker that action 62
			// uses to clear a slot.
			if (data == null)
			{
				// Marker for an empty slot
				data = new byte[1];
				data[0] = -1;
			}
			dos.writeShort(data.length);
			dos.write(data);
		}
	}

	// Returns the name of a slot, giving empty slots a default name
	public final String getPlayerName(int slot)
	{
		// Slots 3 and up do not touch names[]; 3 gives one fixed name and any higher number the
		// other.
		if (slot >= 3)
		{
			if (slot == 3)
				return "Greg";
			else 
				return "Cindy";
		}
		String save = names[slot];
		// Empty slots get defaultName plus a 1-based number, so slot 0 becomes "RACER1". The name
		// is kept in names[] and is saved from then on.
		if (save == null || save.length() == 0)
			save = defaultName + (slot + 1);
		names[slot] = save;
		return save;
	}

	public void onPrepare()
	{
	}

	/** Called by the level when it ends; won tells whether the player met the level\'s goal */
	public void levelFinished(boolean won)
	{
	}

	public final void requestRepaint()
	{
		// Clearing the flag is what lets the next paint() run; paint sets it again at once, so
		// paints the system starts on its own are skipped.
		painting = false;
		super.repaint();
		// serviceRepaints blocks until paint has run, so each loop step draws exactly one frame
		// before going on.
		super.serviceRepaints();
	}

	public final void sizeChanged(int width, int height)
	{
		// A height of exactly 240 is taken as landscape on a slide device; the canvas then only
		// shows the warning and the game loops just repaint.
		if (height == 240)
		{
			String message;
			if (strings == null || strings[55] == null)
				message = "Please close the slide to continue the game - it may not work properly in landscape view";
			else
				message = strings[55];
			// Wrapping uses the font of the last paint context, so this needs paint() to have run
			// at least once.
			messageLines = wrapText(message, 240, GMIDlet.graphics.getFont());
			smallScreen = true;
		}
		else
			smallScreen = false;
		// The run loop sees this flag and repaints once with the new layout.
		layoutDirty = true;
	}

	private static String[] wrapText(String text, int maxWidth, Font font)
	{
		// Breaks at spaces. For a line too wide, end steps back from the last space until text
		// from start fits; the break character is kept unless it is a space, and the next line
		// starts after it.
		if (font.stringWidth(text) > maxWidth)
		{
			Vector strings = new Vector();
			int end = 1;
			int pos = 1, start = 0;
			while (start < pos)
			{
				String substr = text.substring(start, pos);
				if (font.stringWidth(substr) >= maxWidth)
				{
					while (font.stringWidth(text.substring(start, end)) >= maxWidth)
						end--;
					if (text.charAt(end) == ' ')
						strings.addElement(text.substring(start, end));
					else
						strings.addElement(text.substring(start, end + 1));
					start = end + 1;
				}
				else if (pos == text.length())
				{
					strings.addElement(text.substring(start, pos));
					break;
				}
				end = pos;
				pos = text.indexOf(' ', pos + 1);
				if (pos == -1)
					pos = text.length();
			}
			String[] result = new String[strings.size()];
			strings.copyInto(result);
			return result;
		}
		else
			return new String[] { text };
	}

	private void drawMessage()
	{
		Graphics g = GMIDlet.graphics;
		g.setColor(0);
		int w = getWidth();
		g.fillRect(0, 0, w, getHeight());
		g.setColor(0xffffff);
		int height = g.getFont().getHeight() + 4;
		// Lines are centred in a fixed 240-pixel height, matching the height sizeChanged tests
		// for. Three lines of a 14-pixel font use 18-pixel rows: (240 - 54) / 2 = 93.
		int y = (240 - height * messageLines.length) / 2;
		
		for (int i = 0; i < messageLines.length; ++i)
		{
			g.drawString(messageLines[i], w / 2, y, Graphics.HCENTER | Graphics.TOP);
			y += height;
		}
	}

	private static String resolveUrl(String url)
	{
		// "jad:" values name an application property
		if (!url.startsWith("jad:"))
			return url;

		// Removes "jad:". In "jad:Name|prefix" the name comes before the last '|' and the prefix
		// after it; a blank prefix counts as none.
		url = url.substring(4);
		int pos = url.lastIndexOf('|');
		String query = null, value = url;
		// Split off the text after the last '|'
		if (pos != -1)
		{
			if ((query = url.substring(pos + 1)).trim().length() == 0)
				query = null;
			value = url.substring(0, pos);
		}
		// Read the named application property
		value = WrapperMIDlet.getInstance().handleGetAppProperty(value);
		// With a prefix, a missing property gives null; without one, the property value is
		// returned, which may be null.
		if (value == null && query != null)
			return null;
		if (query != null)
		{
			url = value;
			// Append the encoded property value to the prefix
			value = query + "&url=" + urlEncode(value);
			// When the prefix plus encoded value is over 128 characters, the bare property value
			// is used instead.
			if (value.length() > 128)
				value = url;
		}
		return value;
	}

	private static String urlEncode(String url)
	{
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < url.length(); ++i)
		{
			char c = url.charAt(i);
			if (c == ' ')
				sb.append("+");
			else if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
				sb.append(c);
			else if (c == '-' || c == '_' || c == '.')
				sb.append(c);
			else
			{
				sb.append("%");
				// Unreserved characters are kept and a space becomes '+'. Other characters become
				// '%' plus upper-case hex of the char code with no zero padding, so a newline (10)
				// becomes "%A" and '/' becomes "%2F"; a character above 0xFF gives more than two
				// digits.
				sb.append(Integer.toHexString(c).toUpperCase());
			}
		}
		return sb.toString();
	}
}
