/*
 * Serves as the shared full-screen canvas and static toolkit for the game: it turns platform key
 * events into a bit mask, loads images from size-prefixed resource packs, draws text with two
 * bitmap fonts, loads localised text and reads and writes a small record store. Key handlers set
 * or queue bits in keyState, updateKeyState snapshots them once per frame into current, previous,
 * pressed and released masks, and the query helpers read those masks. Text loading runs through
 * ScreenLoader sections and wrapLines, which measures with the small font. All save helpers act on
 * one shared store handle, so openSaveStore must come before them and closeSaveStore after.
 */
package app.game;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import wrapper.WrapperMIDlet;

/**
 * Nearly all state is static, so every screen shares the same key bits, fonts, text and save
 * store; the only per-instance fields are the two soft key commands, the release queue, the volume
 * step and the music player.
 */
public class GameCanvas extends Canvas implements GameData
{
	public static int tick = 0;

	public static Graphics graphics;
	public Command leftCommand = null, rightCommand = null;

	public static int keyState;
	/**
	 * Each element is a bit mask laid out by setKeyBit: bits 0-9 are the digit keys, 10 star, 11
	 * pound, 12-15 left, up, right and down, 16 fire, and 17-18 the key codes -6 and -7.
	 */
	public static int[] keyStates = new int[4];       // current, previous, pressed, released
	public static int menuTrack = GameScreen.TRACK_TITLE;
	/**
	 * Release queue filled by keyReleased and drained by pendingKey; a zero slot is free.
	 */
	public int[] keyBuffer = new int[20];
	public static boolean showFps = false;
	public static boolean smallScreen = false;

	public static int screenWidth, screenHeight;
	public static int usableHeight;
	public static final int colorBlack = rgb(0, 0, 0);
	public static final int colorWhite = rgb(0xFF, 0xFF, 0xFF);
	private static int clipX, clipY, clipWidth, clipHeight;

	public static Image backgroundImage = null;

	// Font
	public static BitmapFont[] fonts = null;

	public static String[] fontNames = new String[] { "font_s", "font_l" };

	public static int fontIndex;

	public static final int[] fontSpacing = { 1, -1 }; // Spacing between letters/characters

	public static int lineHeight = 34;

	/**
	 * One entry per font, parallel to fontNames and fontSpacing, passed unchanged to each
	 * BitmapFont constructor.
	 */
	public static final byte[][][] fontData = { { /* FONT_S */null, { -40, -82, 50, 0, 0, 0, } }, { /* FONT_L */null } };

	public static String[] gameText, commandText, helpTopics, helpText;
	public static String[] helpPage, aboutText, monkeyText;
	public static String[][] monkeyNames, monkeyDescs;
	public static String[] storyTexts, levelTexts;
	public static String[] hintTexts;
	public static String[] noviceEntitlements;
	public static String[][] noviceNames, noviceDescs;
	public static String[] proEntitlements;
	public static String[][] proNames, proDescs;
	public static String[] extraText;

	public static int sceneIndex = 0;

	public static String[] demoText;

	public static Image[] menuImages = new Image[40];
	public static Image[] buttonImages = new Image[11];
	public static Image[] cursorImages = new Image[13];
	public static Image[] portraitImages = new Image[7];
	public static Image[] iconImages = new Image[14];
	public static Image[] titleImages = new Image[20];
	public static Image[] logoImages = new Image[7];
	public static Image[] badgeImages = new Image[5];
	public static Image[] worldImages = new Image[9];
	public static Image[] specialImages = new Image[2];
	public static Image splashImage;

	/**
	 * Typed key sequences; keyPressed tracks progress through each one with keyMatchPos and sets
	 * the matching cheatTriggered flag when one is completed.
	 */
	public static final int[][] keySequences =
	{
		{ Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_STAR, Canvas.KEY_NUM1 },
		{ Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_STAR, Canvas.KEY_NUM2 },
		{ Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_STAR, Canvas.KEY_NUM3 },
		{ Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_STAR, Canvas.KEY_NUM4 },
		{ Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_STAR, Canvas.KEY_NUM5 },
		{ Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_STAR, Canvas.KEY_NUM6 },
		{ Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_STAR, Canvas.KEY_NUM7 },
		{ Canvas.KEY_NUM2, Canvas.KEY_NUM7, Canvas.KEY_NUM3, Canvas.KEY_STAR },
	};

	public static int[] keyMatchPos = new int[keySequences.length];

	public static boolean[] cheatTriggered = new boolean[keySequences.length];

	/**
	 * Indexed by volume step minus one, so steps 1 to 5 give volumes 10 to 90.
	 */
	public static final int musicVolumes[] = new int[] { 10, 30, 60, 70, 90 };

	public static int languageCount;
	public static String[] languageCodes, languageNames;
	public static int languageIndex = 0;
	public static boolean firstRun;
	public static ScreenLoader textLoader = null;

	public static boolean demoMode = false;
	public static String demoMessage, demoUrl, portalUrl, portalText;

	public static String saveName = "ape";
	/**
	 * Shared handle for all save helpers; set by openSaveStore and needsActivation and released by
	 * closeSaveStore.
	 */
	private static RecordStore saveStore = null;

	public int volumeStep;
	public GameMenu music;

	public GameCanvas()
	{
		this.setFullScreenMode(true);

		clearKeys();
	}

	public final void updateKeyState()
	{
		// Must run once per frame before any query helper. Pressed is the bits set now but not
		// last frame, released the reverse; for example previous 0b0100 and current 0b0110 give
		// pressed 0b0010 and released 0.
		keyStates[1] = keyStates[0];
		keyStates[0] = pendingKey();
		keyStates[2] = ~keyStates[1] & keyStates[0];
		keyStates[3] = ~keyStates[0] & keyStates[1];
	}

	public final int pendingKey()
	{
		// The mask is captured before the queued releases are applied, so a key pressed and
		// released between two frames still reads as down for one frame and its press edge is not
		// lost; the release shows up on the following frame.
		int state = keyState;

		for (int i = 0; i < keyBuffer.length; i++)
		{
			if (keyBuffer[i] != 0)
				setKeyBit(keyBuffer[i], false);
			keyBuffer[i] = 0;
		}

		return state;
	}

	public static void clearKeys()
	{
		keyState = 0;
		keyStates[0] = 0;
		keyStates[1] = 0;
		keyStates[2] = 0;
		keyStates[3] = 0;
	}

	public void keyPressed(int keyCode)
	{
		for (int i = 0; i < keySequences.length; i++)
		{
			// A key advances a sequence only if it equals the next expected code; any other key,
			// or any key once that flag is set, resets the sequence to its start. Example: star,
			// 0, 0, star, 1 sets flag 0.
			if (!cheatTriggered[i] && keyCode == keySequences[i][keyMatchPos[i]])
			{
				if (++keyMatchPos[i] == keySequences[i].length)
				{
					keyMatchPos[i] = 0;
					cheatTriggered[i] = true;
					// Zeroing the code keeps the finishing key from reaching setKeyBit as a normal
					// press, and the later sequences in this loop then see 0 and reset.
					keyCode = 0;
				}
			}
			else
			{
				keyMatchPos[i] = 0;
			}
		}

		// Only flag 3 is consumed here, toggling the frame counter display so that sequence can
		// fire again; the other flags stay true once set, which blocks their sequences from
		// matching again.
		if (cheatTriggered[3])
		{
			cheatTriggered[3] = false;
			showFps = !showFps;
		}

		setKeyBit(keyCode, true);
	}

	public final void keyReleased(int keyCode)
	{
		// The release is queued in the first free slot and applied at the next pendingKey. When
		// all 20 slots are full the release is dropped, and that key bit stays set.
		for (int i = 0; i < keyBuffer.length; i++)
		{
			if (keyBuffer[i] == 0)
			{
				keyBuffer[i] = keyCode;
				return;
			}
		}
	}

	private void setKeyBit(int keyCode, boolean pressed)
	{
		int gameAction = 0;

		try
		{
			// getGameAction may throw for a code with no game action, such as the 0 left after a
			// finished sequence; the action then stays 0 and matches none of the direction cases.
			gameAction = this.getGameAction(keyCode);
		}
		catch (Exception e)
		{
		}

		// Fixed key codes are tested first, so a digit key always sets its digit bit even when the
		// device maps it to a direction; that is why the direction helpers below check both bits.
		switch (keyCode)
		{
			case Canvas.KEY_NUM0:
				keyState = pressed ? keyState | (1 << 0) : keyState & ~(1 << 0);
				break;
			case Canvas.KEY_NUM1:
				keyState = pressed ? keyState | (1 << 1) : keyState & ~(1 << 1);
				break;
			case Canvas.KEY_NUM2:
				keyState = pressed ? keyState | (1 << 2) : keyState & ~(1 << 2);
				break;
			case Canvas.KEY_NUM3:
				keyState = pressed ? keyState | (1 << 3) : keyState & ~(1 << 3);
				break;
			case Canvas.KEY_NUM4:
				keyState = pressed ? keyState | (1 << 4) : keyState & ~(1 << 4);
				break;
			case Canvas.KEY_NUM5:
				keyState = pressed ? keyState | (1 << 5) : keyState & ~(1 << 5);
				break;
			case Canvas.KEY_NUM6:
				keyState = pressed ? keyState | (1 << 6) : keyState & ~(1 << 6);
				break;
			case Canvas.KEY_NUM7:
				keyState = pressed ? keyState | (1 << 7) : keyState & ~(1 << 7);
				break;
			case Canvas.KEY_NUM8:
				keyState = pressed ? keyState | (1 << 8) : keyState & ~(1 << 8);
				break;
			case Canvas.KEY_NUM9:
				keyState = pressed ? keyState | (1 << 9) : keyState & ~(1 << 9);
				break;
			case Canvas.KEY_STAR:
				keyState = pressed ? keyState | (1 << 10) : keyState & ~(1 << 10);
				break;
			case Canvas.KEY_POUND:
				keyState = pressed ? keyState | (1 << 11) : keyState & ~(1 << 11);
				break;
			case -6:
				keyState = pressed ? (keyState | (1 << 17)) : (keyState & ~(1 << 17));
				break;
			case -7:
				keyState = pressed ? (keyState | (1 << 18)) : (keyState & ~(1 << 18));
				break;
			default:
				// Only codes other than the digits, star, pound, -6 and -7 reach the game action
				// mapping; an action with no case here changes no bit.
				switch (gameAction)
				{
					case Canvas.UP:
						keyState = pressed ? keyState | (1 << 13) : keyState & ~(1 << 13);
						break;
					case Canvas.LEFT:
						keyState = pressed ? keyState | (1 << 12) : keyState & ~(1 << 12);
						break;
					case Canvas.DOWN:
						keyState = pressed ? keyState | (1 << 15) : keyState & ~(1 << 15);
						break;
					case Canvas.RIGHT:
						keyState = pressed ? keyState | (1 << 14) : keyState & ~(1 << 14);
						break;
					case Canvas.FIRE:
						keyState = pressed ? keyState | (1 << 16) : keyState & ~(1 << 16);
						break;
				}
		}
	}

	public final void setCommands(String left, String right)
	{
		setSoftKey(0, left);
		setSoftKey(1, right);
	}

	/**
	 * Key 0 is the left command with type OK, key 1 the right one with type BACK. A new Command is
	 * built only when the label differs, so repeated calls with the same text keep the existing
	 * object.
	 */
	public final void setSoftKey(int key, String name)
	{
		if (key == 0)
		{
			if (name == null)
				this.leftCommand = null;
			else if (leftCommand == null)
				this.leftCommand = new Command(name, Command.OK, 0);
			else if (!leftCommand.getLabel().equals(name))
			{
				this.removeCommand(leftCommand);
				this.leftCommand = new Command(name, Command.OK, 0);
			}
		}

		if (key == 1)
		{
			if (name == null)
			{
				if (rightCommand != null)
					this.removeCommand(rightCommand);

				this.rightCommand = null;
			}
			else if (rightCommand == null)
				this.rightCommand = new Command(name, Command.BACK, 1);
			else if (!rightCommand.getLabel().equals(name))
			{
				this.removeCommand(rightCommand);
				this.rightCommand = new Command(name, Command.BACK, 1);
			}
		}
	}

	public static boolean wasPressed(int keyId)
	{
		if ((keyStates[2] & (1 << keyId)) != 0)
			return true;
		return false;
	}

	public static boolean wasReleased(int keyId)
	{
		if ((keyStates[3] & (1 << keyId)) != 0)
			return true;
		return false;
	}

	/**
	 * A hit clears the whole current mask, not just this bit, so later isKeyPressed or held-helper
	 * calls in the same frame return false until updateKeyState runs again.
	 */
	public static boolean isKeyPressed(int keyId)
	{
		if ((keyStates[0] & (1 << keyId)) != 0)
		{
			keyStates[0] = 0;
			return true;
		}
		return false;
	}

	// bits 12/4: LEFT game action or key 4
	public final boolean leftPressed()
	{
		if (wasPressed(12) || wasPressed(4))
			return true;
		return false;
	}

	// bits 14/6: RIGHT game action or key 6
	public final boolean rightPressed()
	{
		if (wasPressed(14) || wasPressed(6))
			return true;
		return false;
	}

	// bits 13/2: UP game action or key 2
	public final boolean upPressed()
	{
		if (wasPressed(13) || wasPressed(2))
			return true;
		return false;
	}

	// bits 15/8: DOWN game action or key 8
	public final boolean downPressed()
	{
		if (wasPressed(15) || wasPressed(8))
			return true;
		return false;
	}

	// bits 16/5: FIRE game action or key 5
	public final boolean firePressed()
	{
		if (wasPressed(16) || wasPressed(5))
			return true;
		return false;
	}

	/**
	 * Uses the same bits as leftPressed through downPressed, but reads with isKeyPressed.
	 */
	public final boolean isLeftHeld()
	{
		if (isKeyPressed(12) || isKeyPressed(4))
			return true;
		return false;
	}

	public final boolean isRightHeld()
	{
		if (isKeyPressed(14) || isKeyPressed(6))
			return true;
		return false;
	}

	public final boolean isUpHeld()
	{
		if (isKeyPressed(13) || isKeyPressed(2))
			return true;
		return false;
	}

	public final boolean isDownHeld()
	{
		if (isKeyPressed(15) || isKeyPressed(8))
			return true;
		return false;
	}

	/**
	 * Bit 17 is set only by key code -6 through setKeyBit's fixed cases.
	 */
	public final boolean selectPressed()
	{
		return wasPressed(17);
	}

	public final boolean backPressed()
	{
		// Bit 18 is set only by key code -7.
		return wasPressed(18);
	}

	/**
	 * Fills every null slot of array from a pack whose images are stored in order, each as an int
	 * byte length followed by the image bytes. Unless forced, nothing is read when every slot is
	 * already filled; a forced call still keeps filled slots, because those are skipped rather
	 * than replaced.
	 */
	public final void loadImages(Image[] array, String file, boolean forced)                      // load all images
	{
		if (!forced && array != null)
		{
			boolean loaded = true;
			for (int i = 0; i < array.length; i++)
			{
				if (null == array[i])
				{
					loaded = false;
					break;
				}
			}

			if (loaded)
				return;
		}

		DataInputStream is = null;
		try
		{
			is = openResource(file);
			// Any read or decode error ends the loop silently, leaving this and later slots null;
			// the stream is closed below in both cases.
			for (int i = 0; i < array.length; i++)
			{
				int imageSize = is.readInt();

				if (null == array[i])
				{
					byte[] data = new byte[imageSize];
					is.readFully(data);
					array[i] = Image.createImage(data, 0, data.length);
				}
				else
				{
					// Skipping keeps the stream aligned with the next image's length field.
					is.skipBytes(imageSize);
				}
			}
		}
		catch (Exception e)
		{
		}

		try
		{
			closeStream(is);
		}
		catch (Exception e)
		{
		}
	}

	public final DataInputStream openResource(String resPath) throws Exception              // load resource from jar package
	{
		DataInputStream dis = null;

		// Paths are rooted under /a whether or not they start with a slash: "x.bin" and "/x.bin"
		// both open "/a/x.bin". The first int of the resource is read and discarded before the
		// caller gets the stream.
		dis = new DataInputStream(this.getClass().getResourceAsStream(resPath.startsWith("/") ? "/a" + resPath : "/a/" + resPath));
		dis.readInt();                  // leading header int

		return dis;
	}

	public static Image readImage(DataInputStream is) throws Exception                             // read image from res file
	{
		int imageSize = is.readInt();
		byte[] data = new byte[imageSize];
		is.readFully(data);
		return Image.createImage(data, 0, data.length);
	}

	public static void skipImage(DataInputStream is) throws Exception   // skip reading an image
	{
		is.skipBytes(is.readInt());
	}

	public static void closeStream(DataInputStream is) throws Exception    // close stream
	{
		if (null != is)
		{
			is.close();
		}
	}

	/**
	 * Reads only image number index of a pack by skipping the images before it; a slot that is
	 * already filled is left as it is, and any failure leaves it null.
	 */
	public final void loadImage(Image[] array, int index, String file)                      // load one image from an image pack
	{
		if (array != null)
		{
			if (array[index] != null)
				return;
		}

		DataInputStream is = null;
		try
		{
			is = openResource(file);
			// Example: index 2 skips images 0 and 1, each by reading its length and skipping that
			// many bytes.
			for (int i = 0; i < index; i++)
				skipImage(is);
			array[index] = readImage(is);
			closeStream(is);
		}
		catch (Exception e)
		{
		}
	}

	public static Image createImage(String resPath)                // load single image
	{
		try
		{
			// Uses the same /a rooting as openResource but reads no header int; any loading
			// failure returns null.
			return Image.createImage(resPath.startsWith("/") ? "/a" + resPath : "/a/" + resPath);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Dropping the references and then calling System.gc asks the runtime to collect the image
	 * memory before new images are loaded.
	 */
	public static void clearImages(Image[] array)   // clear all images
	{
		if (array == null)
		{
			return;
		}

		for (int i = 0; i < array.length; i++)
		{
			array[i] = null;
		}

		System.gc();
	}

	public static void clearImage(Image[] array, int idx)   // clear a single image
	{
		if (array == null)
		{
			return;
		}

		if (idx >= array.length)
		{
			return;
		}

		array[idx] = null;
		System.gc();
	}

	public final void refresh()
	{
		this.repaint();
		this.serviceRepaints();
	}

	public final void paint(Graphics g)
	{
		// On a small screen with text entry 19 loaded, the whole canvas is replaced by that text,
		// wrapped to the width minus 40, centred, and placed one font line apart from y 30;
		// otherwise only backgroundImage is drawn, and nothing at all while it is null.
		if (smallScreen && null != gameText && null != gameText[19])
		{
			g.setColor(colorBlack);
			g.setClip(0, 0, this.getWidth(), this.getHeight());
			g.fillRect(0, 0, this.getWidth(), this.getHeight());

			g.setColor(colorWhite);
			setFontIndex(0);
			applyFontEffect(0);
			String[] lines = wrapText(this.getWidth() - 40, gameText[19]);
			for (int i = 0; i < lines.length; i++)
			{
				drawTextFont(g, lines[i], this.getWidth() / 2, 30 + i * fontHeight(), Graphics.TOP | Graphics.HCENTER);
			}
		}
		else
		{
			if (backgroundImage == null)
				return;
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	// Draws the soft key labels along the bottom edge
	public final void paintMenu(Graphics g)
	{
		// Labels are skipped on small screens and until menuImages[8] is loaded.
		if (smallScreen)
			return;

		if (null == menuImages[8])
			return;

		setFontIndex(1);
		g.setClip(0, 0, screenWidth, screenHeight);

		final int y = screenHeight;
		if (null != leftCommand && 0 < leftCommand.getLabel().length())
		{
			final int x = 0;
			final int w = measureText(leftCommand.getLabel());

			// Tiles menuImages[8] right to left from the label width down to x 0, each
			// right-anchored, so the strip covers the label even when its width is not a multiple
			// of the tile width; menuImages[9] then caps the strip's right end.
			for (int i = w, iw = imageWidth(menuImages[8]); i > 0; i -= iw)
			{
				drawImageAt(g, menuImages[8], x + i, y, Graphics.BOTTOM | Graphics.RIGHT);
			}

			drawImageAt(g, menuImages[9], x + w, y, Graphics.BOTTOM | Graphics.LEFT);
			drawTextFont(g, leftCommand.getLabel(), x + 5, y, Graphics.BOTTOM | Graphics.LEFT);
		}

		if (null != rightCommand && 0 < rightCommand.getLabel().length())
		{
			// The right label is mirrored: the strip runs leftward from the screen edge,
			// menuImages[10] caps its left end, and the text is right-aligned 5 pixels from the
			// edge.
			final int x = screenWidth - 5;
			final int w = measureText(rightCommand.getLabel());

			for (int i = w, iw = imageWidth(menuImages[8]); i > 0; i -= iw)
			{
				drawImageAt(g, menuImages[8], screenWidth - i, y, Graphics.BOTTOM | Graphics.LEFT);
			}

			drawImageAt(g, menuImages[10], screenWidth - w, y, Graphics.BOTTOM | Graphics.RIGHT);
			drawTextFont(g, rightCommand.getLabel(), x, y, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	public static void drawText(Graphics g, String str, int x, int y)// draw one line of text
	{
		drawTextFont(g, str, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawTextFont(Graphics g, String str, int x, int y, int anchor)// draw one line of text
	{
		if (g == null || str == null)
			return;

		// Lowercase text when the large font is in use
		if (fontIndex == 1)
			str = str.toLowerCase();

		// measureText lowercases the same way, so measured widths match what is drawn with the
		// large font.
		fonts[fontIndex].drawString(g, str, x, y, anchor);
	}

	public static int fontHeight()
	{
		return fonts[fontIndex].lineHeight;
	}

	public static void drawImageAt(Graphics g, Image img, int x, int y, int anchorPt)     // draw image
	{
		if (g == null || img == null)
			return;
		g.drawImage(img, x, y, anchorPt);
	}

	public static void drawImage(Graphics g, Image img, int x, int y)     // draw image
	{
		drawImageAt(g, img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static int imageWidth(Image i)
	{
		return i.getWidth();
	}

	/**
	 * Each channel is masked to 8 bits before shifting, so rgb(0x12, 0x34, 0x56) gives 0x123456
	 * and an out-of-range 0x1FF counts as 0xFF.
	 */
	public static final int rgb(int r, int g, int b)
	{
		return ((r & 0xFF) << 16) + ((g & 0xFF) << 8) + (b & 0xFF);
	}

	public final void sizeChanged(int w, int h)
	{
		// Any height under 300 pixels switches paint to the text-only view and hides the soft key
		// labels.
		smallScreen = (h < 300);
	}

	public static void setFontIndex(int idx)
	{
		// Only 0 and 1 are accepted; any other index returns without changing the current font.
		switch (idx)
		{
			case 0:
			{
				idx = 0;
			}
			break;

			case 1:
			{
				idx = 1;
			}
			break;

			default:
			{
				return;
			}
		}

		fontIndex = idx;
	}

	public static void loadFonts()
	{
		try
		{
			fonts = new BitmapFont[fontNames.length];

			// Each font loads a .png and a .bin resource named after its fontNames entry, for
			// example "/font_s.png" and "/font_s.bin". An exception stops the loop, leaving later
			// entries null and fontIndex unchanged.
			for (int i = 0; i < fonts.length; i++)
			{
				fonts[i] = new BitmapFont(fontData[i]);
				fonts[i].loadFont("/" + fontNames[i] + ".png", "/" + fontNames[i] + ".bin");
				fonts[i].letterSpacing = fontSpacing[i];
			}

			// Set default font
			fontIndex = 0;
		}
		catch (Exception e)
		{
		}
	}

	public static void applyFontEffect(int id)
	{
		if (fonts == null)
			return;
		fonts[fontIndex].setPage(id);
	}

	public static int measureText(String text)
	{
		if (text == null || fonts == null)
			return 0;

		// Lowercase text when the large font is in use
		if (fontIndex == 1)
			text = text.toLowerCase();

		return fonts[fontIndex].measureWidth(text);
	}

	public static int safeFontHeight()
	{
		// Returns 0 until both the text and the fonts are loaded, where fontHeight would fail.
		if (gameText == null || fonts == null)
			return 0;
		return fonts[fontIndex].lineHeight;
	}

	public final void applyVolume(int step)
	{

		// Volume steps 1 to 5 map to musicVolumes[0..4]. Step 0 has no volume.
		int index = step - 1;
		if (music != null && index >= 0 && index < musicVolumes.length)
		{
			this.music.setVolume(musicVolumes[index]);
		}

	}

	public final void changeVolume(boolean right, boolean beep)
	{
		// Step 0 plays no sound, so stop is called only when leaving a step that played one.
		if (volumeStep > 0)
			this.music.stop();

		// The step wraps over the range 0-5: 5+1 gives 0, and 0-1 gives 5.
		volumeStep = (right ? (volumeStep + 1) : (volumeStep - 1));

		// Example: step 0 moved left becomes 5 and plays at musicVolumes[4], which is 90; step 5
		// moved right becomes 0 and stays silent because no volume or play call is made.
		if (volumeStep > 5)
			volumeStep = 0;
		if (volumeStep < 0)
			volumeStep = 5;

		if (volumeStep > 0)
		{
			applyVolume(volumeStep);

			if (beep)
			{
				this.music.play(menuTrack);
			}
		}

	}

	public final void saveVolume()
	{
		try
		{
			openSaveStore();
			// Record 2 holds the volume step as decimal text, and record 1 holds the language index
			// as a single byte.
			saveInt(2, volumeStep);
			saveByte(1, (byte)languageIndex);
		}
		catch (Exception e)
		{
		}

		// Runs outside the try so the store is closed even when a save fails after opening.
		closeSaveStore();
	}

	public final void stopMusic()
	{
		music.stop();
	}

	public final void stopKeysAndMusic()
	{
		clearKeys();

		music.stop();
	}

	public final void openUrl(String url)
	{
		try
		{
			Main.getInstance();
			WrapperMIDlet.getInstance().handlePlatformRequest(url);
		}
		catch (Exception e)
		{
		}

		// The app quits whether or not the platform request succeeded.
		quitApp();
	}

	public final void quitApp()
	{
		music.stop();
		GameScreen.exitState = 1;
		Main.getInstance();
		WrapperMIDlet.getInstance().handleNotifyDestroyed();
	}

	public final void loadLanguages()
	{
		try
		{
			// Reads the "lang" section, whose lines have the form code,name, and keeps only
			// languages whose "/a/text__<code>.txt" resource exists. If lang.txt cannot be loaded,
			// languageCodes and languageNames keep their previous values.
			textLoader = new ScreenLoader("lang.txt");
		}
		catch (Exception e)
		{
			return;
		}

		try
		{
			// Get language ids and languages names list
			String[] languages = textLoader.getSection("lang");
			// The loader is released as soon as the section is copied out, freeing its entries
			// before the resources are probed.
			textLoader.entries.clear();
			textLoader = null;
			System.gc();

			languageCodes = new String[languages.length];
			languageNames = new String[languages.length];

			// Only include supported languages in the list
			int pos = 0;
			Vector names = new Vector();

			// The loop stops at the first empty line. pos advances only when the resource opens,
			// so a missing language's slot is reused by the next one; for example codes en, xx and
			// fr with no xx file give en and fr in slots 0 and 1.
			for (int i = 0; i < languages.length && languages[i].length() != 0; i++)
			{
				// Get language id and name
				int idx = languages[i].indexOf(",");
				languageCodes[pos] = languages[i].substring(0, idx);

				languageNames[pos] = languages[i].substring(idx + 1, languages[i].length());

				// Try to open resource using the language id
				try
				{
					String resPath = "/text__" + languageCodes[pos] + ".txt";
					// A missing resource gives a null stream, and closing it throws, which sends
					// control to the continue below.
					DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(resPath.startsWith("/") ? "/a" + resPath : "/a/" + resPath));
					is.close();
					System.gc();
				}
				catch (Exception e)
				{
					continue;
				}

				// Adding current language name to list since it loaded successfully
				names.addElement(languageNames[pos]);
				pos++;
			}

			// languageNames is rebuilt at the exact supported count so its length equals
			// languageCount, while languageCodes keeps the size of the full list.
			languageCount = pos;
			languageNames = new String[languageCount];
			pos = 0;

			for (Enumeration e = names.elements(); e.hasMoreElements();)
				languageNames[pos++] = (String)e.nextElement();

			System.gc();
		}
		catch (Exception e)
		{
		}
	}

	public final void loadLanguage(int languageIdx)
	{
		// Load demo and portal info
		loadDemoInfo();

		// loadDemoInfo above picks its entries by the static languageIndex, not by languageIdx;
		// the text file name is built from languageIdx, so code "en" gives "/text__en.txt".
		String languageName = "__" + languageCodes[languageIdx];

		try
		{
			// Get new text from file
			textLoader = new ScreenLoader("/text" + languageName + ".txt");

			// Select initial font
			setFontIndex(0);

			gameText = textLoader.getSection("game");
			storyTexts = textLoader.getSection("cutscenes_prof");
			levelTexts = textLoader.getSection("cutscenes_natsumi");
			hintTexts = textLoader.getSection("hints");
			monkeyText = textLoader.getSection("monkeys");
			// Entries come in name and description pairs, each wrapped to 100 pixels; an odd count
			// drops the last entry, so 7 entries give 3 pairs. Both entitlement sections below use
			// the same layout.
			monkeyNames = new String[monkeyText.length / 2][];
			monkeyDescs = new String[monkeyText.length / 2][];
			for (int i = 0; i < monkeyText.length / 2; i++)
			{
				monkeyNames[i] = wrapText(100, monkeyText[i * 2]);
				monkeyDescs[i] = wrapText(100, monkeyText[i * 2 + 1]);
			}
			noviceEntitlements = textLoader.getSection("entitlements_novice");
			noviceNames = new String[noviceEntitlements.length / 2][];
			noviceDescs = new String[noviceEntitlements.length / 2][];
			for (int i = 0; i < noviceEntitlements.length / 2; i++)
			{
				noviceNames[i] = wrapText(100, noviceEntitlements[i * 2]);
				noviceDescs[i] = wrapText(100, noviceEntitlements[i * 2 + 1]);
			}
			proEntitlements = textLoader.getSection("entitlements_pro");
			proNames = new String[proEntitlements.length / 2][];
			proDescs = new String[proEntitlements.length / 2][];
			for (int i = 0; i < proEntitlements.length / 2; i++)
			{
				proNames[i] = wrapText(100, proEntitlements[i * 2]);
				proDescs[i] = wrapText(100, proEntitlements[i * 2 + 1]);
			}
			commandText = textLoader.getSection("cmd");
			helpTopics = textLoader.getSection("help_topic");
			helpText = textLoader.getSection("help");
			GameScreen.topicStarts = null;
			// wrapLines leaves the small font selected, so code that needs the large font must
			// select it again after language loading.
			aboutText = wrapLines(170, textLoader.getSection("about"));// set about width


			demoText = textLoader.getSection("demo");

			// Clean up
			textLoader.entries.clear();
			textLoader = null;

			System.gc();

			// Save language choice
			try
			{
				// Record 1 is the same language byte that saveVolume writes. A failure in this
				// write does not undo the text already loaded.
				openSaveStore();
				saveByte(1, (byte)languageIdx);
			}
			catch (Exception e)
			{
			}
			closeSaveStore();
		}
		catch (Exception e)
		{
		}
	}

	public static void loadDemoInfo()
	{
		try
		{
			textLoader = new ScreenLoader("lang.txt");
		}
		catch (Exception e)
		{
			return;
		}

		// demoUrl and portalUrl are cleared before each lookup so a language without those entries
		// does not keep the previous value; demoMessage and demoMode are not reset.
		demoUrl = null;
		try
		{
			String[] demoData = textLoader.getSection("demo");
			for (int i = 0; i < demoData.length; i++)
			{
				// Get demo message
				if (demoData[i].indexOf("msg__" + languageCodes[languageIndex]) != invalidIndex())
				{
					// Example: the line "msg__xx=Hello" for code xx gives "Hello". The key is
					// matched anywhere in the line, and any non-empty message turns demoMode on.
					demoMessage = valueAfterEquals(demoData[i]);
					if (demoMessage.length() > 0)
					{
						demoMode = true;
					}
				}

				// Get demo URL
				if (demoData[i].indexOf("url__" + languageCodes[languageIndex]) != invalidIndex())
					demoUrl = resolveUrl(valueAfterEquals(demoData[i]));
			}
		}
		catch (Exception e)
		{
			// The fallback message is used only when the section could not be read and no message
			// had been set before.
			if (demoMessage == null)
				demoMessage = "Demo is over";
		}

		portalUrl = null;
		try
		{
			String[] data = textLoader.getSection("urls");
			if (data != null)
			{
				for (int i = 0; i < data.length; i++)
				{
					// Only lines that begin with "portal=" count; a later match replaces an
					// earlier one.
					if (data[i].indexOf("portal=") == 0)
					{
						portalUrl = resolveUrl(valueAfterEquals(data[i]));
					}
				}
			}
		}
		catch (Exception ignored)
		{
		}

		closeTextStore();

		String language = languageCodes[languageIndex];
		try
		{
			// The first line of the "portal" section becomes portalText; if the file or the
			// section is missing the method returns early and portalText is unchanged.
			textLoader = new ScreenLoader("portal__" + language + ".txt");
			String[] portalStrs = textLoader.getSection("portal");
			portalText = portalStrs[0];
		}
		catch (Exception ignored)
		{
			return;
		}

		closeTextStore();
	}

	public static void closeTextStore()
	{
		if (textLoader != null)
		{
			textLoader.entries.clear();
			textLoader = null;
			System.gc();
		}
	}

	public static int invalidIndex()
	{
		return -1;
	}

	/**
	 * Values without the "jad:" prefix are returned as they are. Otherwise the rest names an
	 * application property, optionally followed by "|" and a prefix. Example: "jad:Prop" returns
	 * the value of Prop, and "jad:Prop|p?a=1" with Prop set to "v w" returns "p?a=1&url=v+w". A
	 * missing property gives null.
	 */
	public static String resolveUrl(String url)
	{
		// Resolve jad types
		if (!url.startsWith("jad:"))
			return url;

		url = url.substring("jad:".length());

		String param = null, value = null;
		int idx = url.lastIndexOf('|');

		// Check if a parameter follows the property name
		if (idx != -1 && !url.substring(idx + 1).trim().equals(""))
		{
			// Get property name and parameter
			value = url.substring(0, idx);
			param = url.substring(idx + 1);

			// Get the property value
			Main.getInstance();
			if ((url = WrapperMIDlet.getInstance().handleGetAppProperty(value)) == null)
				return null;

			StringBuffer s = new StringBuffer();

			param += "&";
			param += "url";
			param += "=";

			s.append(param);
			s.append(urlEncode(url));

			param = s.toString();

			// Use the plain property value if the combined string is too long
			return param.length() > 128 ? url : param;
		}

		// Get single application properties
		idx = (idx == -1) ? url.length() : idx;

		// Example: "jad:Prop|" has only blanks after the bar, so idx stays at the bar and the
		// property read is "Prop".
		String jadProperty = url.substring(0, idx);

		Main.getInstance();
		return WrapperMIDlet.getInstance().handleGetAppProperty(jadProperty);
	}

	/**
	 * Letters, digits, '-', '_' and '.' pass through, a space becomes '+', and any other char
	 * becomes '%' followed by its code in uppercase hex, so '/' gives "%2F" and ':' gives "%3A".
	 */
	private static String urlEncode(String url)
	{
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < url.length(); i++)
		{
			final char c = url.charAt(i);
			switch (c)
			{
				case ' ':
				{
					buffer.append("+");
				}
				break;
				default:
				{
					if ((c >= '0' && c <= '9') ||
							(c >= 'A' && c <= 'Z') ||
							(c >= 'a' && c <= 'z'))
					{
						buffer.append(c);
					}
					else if (c == '-' || c == '_' || c == '.')
					{
						buffer.append(c);
					}
					else
					{
						buffer.append("%");
						buffer.append(Integer.toHexString(c).toUpperCase());
					}
				}
				break;
			}
		}

		return buffer.toString();
	}

	/**
	 * Returns the text after the first '='; with no '=' the index is -1 + 1 = 0, so the whole
	 * string comes back, as "abc" gives "abc".
	 */
	public static String valueAfterEquals(String str)
	{
		return str.substring(str.indexOf("=") + 1, str.length());
	}

	public final String[] wrapText(int boxWidth, String line)  // Text Wrapping
	{
		return wrapLines(boxWidth, new String[] { line });
	}

	/**
	 * Greedy word wrap measured with the small font, which this call selects and leaves selected.
	 * Each input line is wrapped separately and the pieces are collected in order; a literal '|'
	 * inside a line forces a break. A '~' is replaced by the MIDlet-Version property when that
	 * exists, and in demo mode a line containing a fixed title string gets a "Demo " prefix.
	 */
	public static String[] wrapLines(int boxWidth, String[] lines)  // Text Wrapping
	{
		setFontIndex(0);

		Vector linesVector = new Vector(lines.length * 2);
		for (int index = 0; index < lines.length; index++)
		{
			// Get the current line to wrap
			String line = lines[index];

			// Replace version placeholder
			if (line.indexOf('~') != invalidIndex())
			{
				Main.getInstance();
				String version = WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version");
				if (version != null)
					line = BitmapFont.replaceText("~", version, line);
			}

			// Replace demo
			if (line.indexOf("Ape Escape M") != invalidIndex() && demoMode)
				line = "Demo " + line;

			// Process current line
			int lineStart, wordStart, widthSoFar, length, indexPlus;
			lineStart = wordStart = widthSoFar = 0;
			length = line.length();
			// The loop runs one step past the end so the virtual end character can flush the last
			// line. Trace with glyphs 10 wide plus spacing 1 and boxWidth 30 on "ab cd": a, b and
			// the space reach 33, so the cut at the space gives "ab"; scanning resumes at 'c', and
			// the end flushes "cd".
			for (indexPlus = 0; indexPlus <= length; )
			{
				boolean wrapLine = false;
				// '|' doubles as the end marker when indexPlus equals length.
				char currentChar = '|';

				// Get the character, but make sure not to go out of bounds
				if (indexPlus < length)
				{
					currentChar = line.charAt(indexPlus);
				}

				// Check if there is a breakable character
				if ((currentChar == ' ' || currentChar == '-') &&
						indexPlus < length - 2 && line.charAt(indexPlus + 1) != ':' && line.charAt(indexPlus + 1) != '?' && line.charAt(indexPlus + 1) != '!') // do not break before : ? or !
				{
					// A space or hyphen is a break point only when at least two characters follow
					// it and the next one is not ':', '?' or '!'.
					wordStart = indexPlus;
					if (currentChar == '-')
					{
						// For a hyphen the cut goes after it, so the hyphen stays on the first
						// line.
						wordStart++;
					}
				}

				// Check if the character is a breaking character, or if the width was surpassed
				if (currentChar == '|' || (widthSoFar += fonts[fontIndex].charAdvance(currentChar) + fontSpacing[fontIndex]) > boxWidth)
				{
					wrapLine = true;
				}

				// Wrap only if check was true
				if (wrapLine)
				{
					// Check for word wrap
					if (wordStart == lineStart || currentChar == '|')
					{
						// With no break point since the line start, or at a forced break, the cut
						// falls at the current character, so an over-long word is split mid-word.
						wordStart = indexPlus;
					}

					// Cut off at last breakable character
					if (wordStart != lineStart)
					{
						// Rewinding to the break point makes the characters after it be measured
						// again for the new line.
						indexPlus = wordStart;
					}

					if (currentChar == '|' || currentChar == ' ')
					{
						// A break on a space or '|' consumes that character so it starts neither
						// line.
						indexPlus++;
					}

					// Add the suitable part of the line as a line item
					if (lineStart <= wordStart)
					{
						linesVector.addElement(line.substring(lineStart, wordStart).trim());
						lineStart = indexPlus;
					}
					else
					{
						lineStart = indexPlus + 1;
					}
					wordStart = lineStart;
					widthSoFar = 0;
				}
				else
				{
					// Check next character
					indexPlus++;
				}
			}
		}

		// Return the lines that were parsed
		String[] linesString = new String[linesVector.size()];
		for (int index = 0; index < linesString.length; index++)
		{
			linesString[index] = (String)linesVector.elementAt(index);
		}
		return linesString;
	}

	/**
	 * Creates the store on first use; its name is "a_" plus saveName, which needsActivation may
	 * have extended.
	 */
	public static void openSaveStore() throws RecordStoreException
	{
		saveStore = RecordStore.openRecordStore("a_" + saveName, true);
	}

	public static void closeSaveStore()
	{
		try
		{
			saveStore.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
		}
	}

	public static void saveRecord(int record, byte[] data) throws RecordStoreException
	{
		// Example: on an empty store, saving record 2 sees next ID 1, adds two 1-byte placeholder
		// records with IDs 1 and 2, then overwrites record 2. This relies on IDs matching the
		// record count, as they do while records are only added.
		if (record >= saveStore.getNextRecordID())
			ensureRecords(record);

		saveStore.setRecord(record, data, 0, data.length);
	}

	public static void saveByte(int record, byte data) throws RecordStoreException
	{
		byte[] byteArray = new byte[1];
		byteArray[0] = data;
		saveRecord(record, byteArray);
	}

	/**
	 * Stored as decimal text, so it must be read back with loadInt; for example 3 is stored as the
	 * single byte of "3".
	 */
	public static void saveInt(int record, int data) throws RecordStoreException
	{
		saveString(record, Integer.toString(data));
	}

	public static void saveString(int record, String data) throws RecordStoreException
	{
		saveRecord(record, data.getBytes());
	}

	public static byte[] loadRecord(int record) throws RecordStoreException
	{
		return saveStore.getRecord(record);
	}

	public static String loadString(int record) throws RecordStoreException
	{
		return new String(loadRecord(record));
	}

	public static byte[] loadBytes(int record) throws RecordStoreException
	{
		return loadRecord(record);
	}

	/**
	 * Returns the first byte only; a placeholder record from ensureRecords reads as 0.
	 */
	public static byte loadByte(int record) throws RecordStoreException
	{
		return loadRecord(record)[0];
	}

	public static int loadInt(int record) throws RecordStoreException
	{
		return Integer.parseInt(loadString(record));
	}

	/**
	 * Pads with 1-byte zero records until the count reaches recordsNeeded; a store that already
	 * has enough records is left alone.
	 */
	public static void ensureRecords(int recordsNeeded) throws RecordStoreException
	{
		while (saveStore.getNumRecords() < recordsNeeded)
			saveStore.addRecord(new byte[1], 0, 1);
	}

	// Returns true when the save store is missing, empty or unreadable
	public static boolean needsActivation()
	{
		// The suffix changes saveName itself, so this and every later openSaveStore call use the
		// longer name.
		if (demoMode)
			saveName += "demo";

		try
		{
			saveStore = RecordStore.openRecordStore("a_" + saveName, true);
			// A store that opens but holds no records, or whose record 1 cannot be read, counts as
			// needing activation; opening creates the store if it was missing.
			if (saveStore == null || saveStore.getNumRecords() == 0)
				return true;
			saveStore.getRecord(1);
		}
		catch (Exception e)
		{
			closeSaveStore();
			return true;
		}
		closeSaveStore();
		return false;
	}

	/**
	 * Saves into one set of static fields rather than a stack, so a second pushClip before
	 * restoreClip overwrites the first.
	 */
	public static void pushClip(Graphics g)
	{
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	public static void restoreClip(Graphics g)
	{
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static boolean clipRect(Graphics g, int x, int y, int width, int height)
	{
		// The requested rectangle is intersected with the saved clip. Call pushClip first.
		final int x1 = Math.max(x, clipX);
		final int y1 = Math.max(y, clipY);
		final int x2 = Math.min(x + width, clipX + clipWidth);
		final int y2 = Math.min(y + height, clipY + clipHeight);

		final int w = x2 - x1;
		final int h = y2 - y1;

		// Example: saved clip 0,0,240,320 and a request 200,10,100,50 give 200,10,40,50. A
		// zero-size overlap still sets the clip and returns true; only a negative width or height
		// returns false and leaves the clip unchanged.
		if (w >= 0 && h >= 0)
		{
			g.setClip(x1, y1, w, h);
			return true;
		}

		return false;
	}
}
