/*
 * Entry point driven by the wrapper's lifecycle calls, plus static image, drawing and
 * random-number helpers shared by the game. startApp builds the display, the screen and the first
 * Level only on the first call; pauseApp and destroyApp pass on to the screen. Images live in a
 * static slot table with a flag byte per slot, and readImageSet decodes a frame set stored as one
 * base image plus byte patches for each extra frame. Every draw helper writes through the static
 * graphics field, which must be assigned before drawing. random steps a 48-bit linear congruential
 * generator seeded from the clock when the class loads.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

public final class GMIDlet implements Wrapped {
  /**
   * 48-bit generator state.
   */
  private static long seed;
  public static Image[] images;
  public static byte[] imageFlags;
  public static GMIDlet instance;
  public static GameCanvas screen;
  public static Display display;
  public static Graphics graphics;

  static {
    GMIDlet.seed = System.currentTimeMillis();
  }

  /**
   * The display check makes setup run once; later calls, such as a resume after pauseApp, only
   * refresh instance.
   */
  public void startApp() throws MIDletStateChangeException {
    GMIDlet.instance = this;
    if(GMIDlet.display == null) {
      GMIDlet.display = Display.getDisplay(WrapperMIDlet.getInstance());
      GMIDlet.screen = new GameScreen(this);
      GameCanvas.gameState = new Level(GMIDlet.screen);
      GMIDlet.screen.setFullScreenMode(true);
      // start() shows the canvas: a second setCurrent before the first is done makes the host
      // hide it again after showing it, and the game loop then waits for a showNotify forever.
      GMIDlet.screen.start();
    }
  }

  public void pauseApp() {
    if(GMIDlet.screen != null) {
      GMIDlet.screen.hideNotify();
    }
  }

  public void destroyApp(boolean unconditional) {
    this.quit();
  }

  /**
   * Only sets screen.runState to -1. The screen must already exist, so startApp has to have run
   * first.
   */
  public final void quit() {
    GMIDlet.screen.runState = -1;
  }

  /**
   * Both arrays get the same length; slot-based loads and draws index them, so this must come
   * first.
   */
  public static final void initImages(int count) {
    GMIDlet.images = new Image[count];
    GMIDlet.imageFlags = new byte[GMIDlet.images.length];
  }

  public static final int getImageHeight(int index) {
    return GMIDlet.images[index].getHeight();
  }

  /**
   * Stream layout: a header byte, a short length, the base image bytes, a short frame count when
   * header bit value 2 is set, then one patch list per frame after the first. A list starts with a
   * count byte, where 0 means a short count follows, then holds a short offset and a byte value
   * per patch, 3 bytes each. frame < 0 decodes every frame into consecutive slots from slot;
   * otherwise only that frame is decoded and the other lists are skipped, so the stream always
   * ends past the set.
   */
  public static final void readImageSet(DataInputStream in, Image[] target, byte[] flags, int slot, int frame, boolean perFrameSlot) throws IOException {
    short frameBits = 0;
    byte header = in.readByte();
    short dataLength = in.readShort();
    int single = 0;
    if((header & 2) == 0) {
      single = 1;
      frame = 0;
    }

    if(dataLength == 0) {
      return;
    }

    byte[] data = new byte[dataLength];
    in.readFully(data);
    short frameCount = 1;
    if(single == 0) {
      frameCount = in.readShort();
    }

    if(frame < 0) {
      // every frame is the base data with its own byte patches applied
      int current = slot;
      byte[] frameData = new byte[dataLength];
      for(int index = 0; index < frameCount; ++index) {
        frameBits |= 1 << 8 + index;
        // The base is copied afresh for each frame so that one frame's patches never carry into
        // the next.
        System.arraycopy(data, 0, frameData, 0, data.length);
        if(index > 0) {
          int patches = in.readByte() & 255;
          if(patches == 0) {
            patches = in.readShort();
          }

          for(int patch = 0; patch < patches; ++patch) {
            frameData[in.readShort()] = in.readByte();
          }
        }

        // Filled slots are kept, but their patch lists were still read above, which keeps the
        // stream in step.
        if(target[current] == null) {
          target[current] = Image.createImage(frameData, 0, frameData.length);
          try {
            Thread.sleep(50);
          }

          catch(InterruptedException ex) {
          }
        }

        ++current;
      }
    }
    else {
      // Example with 4 frames and frame 2: the loop skips frame 1's list, frame 2's list is
      // applied, and the loop below skips frame 3's; frame 0 applies no patches.
      int index = 0;
      if(frame > 0) {
        // skip the patches of the frames before the requested one
        while(++index < frame) {
          int patches = in.readByte() & 255;
          if(patches == 0) {
            patches = in.readShort();
          }

          in.skipBytes(patches * 3);
        }

        int patches = in.readByte() & 255;
        if(patches == 0) {
          patches = in.readShort();
        }

        for(int patch = 0; patch < patches; ++patch) {
          data[in.readShort()] = in.readByte();
        }
      }

      frameBits |= 1 << 8 + frame;
      // With perFrameSlot the frame goes to slot + frame, otherwise to slot itself; an occupied
      // destination is left alone.
      if(perFrameSlot && target[slot + frame] == null || !perFrameSlot && target[slot] == null) {
        Image image = Image.createImage(data, 0, data.length);
        try {
          Thread.sleep(50);
        }

        catch(InterruptedException ex) {
        }

        if(perFrameSlot) {
          target[slot + frame] = image;
        }
        else {
          target[slot] = image;
        }
      }

      while(++index < frameCount) {
        int patches = in.readByte() & 255;
        if(patches == 0) {
          patches = in.readShort();
        }

        in.skipBytes(patches * 3);
      }
    }

    // The flag byte holds the frame count, with bit 7 (128) set when header bit value 4 is set.
    flags[slot] = ((byte)frameCount);
    flags[slot] |= frameBits;
    if((header & 4) != 0) {
      flags[slot] |= 128;
    }
  }

  /**
   * Layout is a skipped byte, a short length and the image bytes. The slot is cleared first, so a
   * zero length leaves it null; a negative slot only returns the image.
   */
  public static final Image loadImage(DataInputStream in, int slot) throws IOException {
    Image image = null;
    if(slot >= 0) {
      GMIDlet.images[slot] = null;
    }

    in.readByte();
    short length = in.readShort();
    if(length > 0) {
      byte[] data = new byte[length];
      in.readFully(data, 0, length);
      image = Image.createImage(data, 0, length);
      try {
        Thread.sleep(50);
      }

      catch(InterruptedException ex) {
      }

      if(slot >= 0) {
        GMIDlet.images[slot] = image;
      }
    }

    return image;
  }

  public static final void drawImage(Image image, int x, int y, int anchor) {
    GMIDlet.graphics.drawImage(image, x, y, anchor);
  }

  public static final void drawImageIndex(int index, int x, int y, int anchor) {
    GMIDlet.graphics.drawImage(GMIDlet.images[index], x, y, anchor);
  }

  public static final void drawImageFrame(int index, int x, int y, int columns, int rows, int column, int row) {
    GMIDlet.drawImageRegion(GMIDlet.images[index], x, y, columns, rows, column, row);
  }

  /**
   * Splits the image into equal cells: a 120-pixel-wide image with 10 columns gives 12-pixel
   * cells, and column 3 starts at source x 36.
   */
  public static final void drawImageRegion(Image image, int x, int y, int columns, int rows, int column, int row) {
    int cellWidth = image.getWidth() / columns;
    int cellHeight = image.getHeight() / rows;
    GMIDlet.graphics.drawRegion(image, column * cellWidth, row * cellHeight, cellWidth, cellHeight,
        javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
  }

  // draws the digits right to left, ending at x
  public static final int drawNumber(Image digits, int value, int length, int x, int y, int spacing, int columns, boolean padZeros) {
    int digitWidth = digits.getWidth() / columns;
    // Moves x to the left edge of the rightmost digit, so that digit ends at the given x.
    x -= digitWidth;
    for(int position = 0; position < length; ++position) {
      // frame 10 is used where no digit is shown
      int digit = 10;
      // Example: value 305 with length 5 draws 5, 0, 3 at positions 0 to 2, then 0 twice with
      // padZeros and frame 10 twice without it. An unpadded value of 0 still shows one 0 at
      // position 0, and a negative value shows frame 10 throughout.
      if(value > 0) {
        digit = value % 10;
      }
      else if(value == 0 && (padZeros || position == 0)) {
        digit = 0;
      }

      GMIDlet.drawImageRegion(digits, x, y, columns, 1, digit, 0);
      x -= digitWidth + spacing;
      value /= 10;
    }

    // Returns the last drawn digit's left edge minus spacing.
    return x + digitWidth;
  }

  public static final void drawSubImage(Image image, int x, int y, int srcX, int srcY, int width, int height, int transform) {
    GMIDlet.graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Reads a short count, then that many modified UTF-8 strings.
   */
  public static final String[] readStrings(DataInputStream in) throws IOException {
    short count = in.readShort();
    String[] strings = new String[count];
    for(int index = 0; index < count; ++index) {
      strings[index] = in.readUTF();
    }

    return strings;
  }

  private static int nextRandom(int bits) {
    // Uses the multiplier and increment of java.util.Random, masked to 48 bits. The result is the
    // top bits of the state, e.g. bits 8 gives a value from 0 to 255.
    GMIDlet.seed = (GMIDlet.seed * 25214903917L + 11L) & 0xFFFFFFFFFFFFL;
    return ((int)(GMIDlet.seed >>> 48 - bits));
  }

  public static final int random(int bits) {
    return GMIDlet.nextRandom(bits);
  }
}
