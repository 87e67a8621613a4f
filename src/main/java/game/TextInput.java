/*
 * Collects up to six letters or digits with multi-tap keypad entry and paints them. init seeds the
 * buffer from a starting string, works out where each key's characters begin in keyChars, and may
 * swap the menu's right soft key. handleKey then updates buffer, cursor and repeatCount, while
 * paint commits a pending character after a pause and draws the text with a blinking cursor slot.
 * The slot at cursor holds '.' when empty, or the pending character while a key is being repeated;
 * key -6 copies the filled slots into result.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/*
 * Keyboard input codes:
 * 0-9	Enter a character (repeated presses cycle through the key's characters)
 * -7	Remove the previous character
 * -6	Accept the current input
 */
public final class TextInput
{
	public static int inputMode = 1;

	private static boolean centered;

	/**
	 * Each key's characters are stored together; keySlots gives how many belong to keys 0 to 9, so
	 * key 7 owns the five characters PQRS7.
	 */
	private static String keyChars = "01ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ9";

	private static int[] keySlots = { 1, 1, 4, 4, 4, 4, 4, 5, 4, 5 };


	/**
	 * Where each key's run starts in keyChars, the running sum of keySlots: 0, 1, 2, 6, 10, 14,
	 * 18, 22, 27, 31.
	 */
	private static int[] keyOffsets;

	/**
	 * The coordinates of this content area, for painting.
	 */
	private static int posX, posY;

	/**
	 * The current cursor position
	 */
	public static int cursor;

	/**
	 * The character slots themselves
	 */
	private static char[] buffer = new char[7];

	private static int blinkCounter;

	/**
	 * The value: characters concatenated to a string
	 */
	public static String result;

	public static int lastKey;
	public static int lastKeyTime;
	/**
	 * How many times the current key has been pressed for the pending character; 0 means no
	 * character is pending.
	 */
	public static int repeatCount;

	/**
	 * The right soft key that the type-56 key replaced; it is put back when backspace empties the
	 * buffer.
	 */
	private static MenuItem savedSoftKey;

	public static boolean backspaceHandled = false;

	public static final void init(final String title, final int x, final int y, String chars, final MenuList menu, final boolean centered, final int inputMode)
	{
		TextInput.inputMode = inputMode;
		TextInput.centered = centered;

		// An empty start string gives one '.' slot and an empty result; a non-empty one leaves
		// result as it was.
		if (chars == null || chars.length() == 0)
		{
			chars = ".";
			result = "";
		}
		posX = x;
		posY = y;

		int i;
		final int max = Math.min(6, chars.length());
		for (i = 0; i < max; ++i)
		{
			char c = Character.toUpperCase(chars.charAt(i));

			if ((c >= 'A') && ( c <= 'Z' ) || ( c >= '0') && ( c <= '9' ))
				;
			else
				c = '.';

			buffer[i] = c;
		}
		// Example: "ab" gives A and B with cursor 1; since slot 1 holds B, the cursor moves to a
		// new '.' in slot 2. Seven slots leave room for this after six characters.
		cursor = Math.max(0, max - 1);
		if (buffer[cursor] != '.')
		{
			buffer[++cursor] = '.';
		}

		lastKeyTime = (int) System.currentTimeMillis() - 1000;
		repeatCount = 0;

		int pos = 0;

		keyOffsets = new int[keySlots.length];

		for (int ctr = 0; ctr < keyOffsets.length; ++ctr)
		{
			keyOffsets[ctr] = pos;
			pos += keySlots[ctr];
		}

		menu.looping = true;


		// The key is swapped only once text exists and only if it is not already type 56, so the
		// saved key is never the replacement itself.
		if (cursor > 0 && (menu.rightSoftKey != null && menu.rightSoftKey.type != 56 || menu.rightSoftKey == null))
		{
			TextInput.savedSoftKey = menu.rightSoftKey;
			menu.rightSoftKey = new MenuItem(0, 56, null);
         menu.rightSoftKey.type = 56;
			menu.reset();
		}
	}

	public static final boolean handleKey(final int keycode, final MenuList menu)
	{
      switch (keycode)
      {
         case Canvas.KEY_NUM0:
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM9:
				lastKeyTime = (int) System.currentTimeMillis();
				// Pressing a different key commits the pending character by moving to a fresh '.'
				// slot; at slot 6 there is no room, so the cursor stays.
				if (lastKey != keycode)
				{
					if (repeatCount > 0)
					{
						repeatCount = 0;
						if (cursor<6)
							buffer[++cursor] = '.';
					}
				}
				if (cursor >= 0 && (menu.rightSoftKey != null && menu.rightSoftKey.type != 56 || menu.rightSoftKey == null))
				{
					savedSoftKey = menu.rightSoftKey;
					menu.rightSoftKey = new MenuItem(0, 56, null);
               menu.rightSoftKey.type = 56;
					menu.reset();
				}
				// Slot 6 only ever holds '.', so nothing is written there. Example: the third
				// press of key 3 has repeatCount 2, and offset 6 + 2 = 8 gives 'F'; a fifth press
				// wraps to 'D'.
				if (cursor<6)
				{
					lastKey = keycode;
					final int ch = keycode - Canvas.KEY_NUM0;
					buffer[cursor] = keyChars.charAt(keyOffsets[ch] + (repeatCount % keySlots[ch]));
					++repeatCount;
				}
            return true;
         case -6:
            // A trailing '.' slot is left out, but a pending character counts: A, B, C with cursor
            // 2 gives "ABC", while A, B, '.' gives "AB".
            int len = cursor + 1;
            if (buffer[cursor] == '.')
               --len;

            result = new String(buffer, 0, len);
            return false;
         case -7:
            // At slot 0 nothing is removed and false is returned, even if a character is pending
            // there.
            backspaceHandled = cursor != 0;
            if (!backspaceHandled)
               return false;
            // A pending character is removed in its own slot.
            if (cursor > 0 && repeatCount == 0)
					--cursor;
				buffer[cursor] = '.';
				repeatCount = 0;
				lastKeyTime = 0;

				// Emptying the buffer puts back the soft key saved when text began.
				if (cursor == 0)
				{
					menu.rightSoftKey = savedSoftKey;
					menu.reset();
				}
            return true;
      }
      return true;
	}

	public static final String getResult()
	{
		return result;
	}

	public static final void paint()
	{
		final int dt = (int) System.currentTimeMillis() - lastKeyTime;

		// a pending character is committed after a second without key presses
		if (repeatCount > 0 && dt > 1000 && cursor<6)
		{
			cursor++;
			repeatCount = 0;
			buffer[cursor] = '.';
		}

		// True on 5 of every 8 paints, when the low three bits are 3 to 7, so the cursor slot
		// shows more often than it hides.
		final boolean blinking = (++blinkCounter & 0x7) > 2;
		final int len = (blinking ? cursor + 1 : cursor);
		// Centering uses the width up to and including the cursor slot, whether it is drawn or
		// not, so the text does not shift as the slot blinks.
		final int x = (centered) ? posX - Loader.charsWidth(TextInput.inputMode, buffer, 0, cursor + 1) / 2 : posX;

		Loader.drawChars(TextInput.inputMode, buffer, 0, len, x, posY, Graphics.BOTTOM | Graphics.LEFT);
	}
}
