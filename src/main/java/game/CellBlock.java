package game;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One waypoint of the AI cars' path over a layer. Track keeps the blocks of each layer and points
 * current at the set the cars drive on; a car aims at its block's (start, height) and, once past
 * start, picks one of the block's successors. The set covers one lap: the lap offset moves it
 * forward lap after lap.
 */
public final class CellBlock {

	/** The blocks of the layer the cars drive on now. */
	public static CellBlock[]		current;

	/** Successor block indices of every block loaded for this level, each block's from firstIndex. */
	public static short[]			successors	= new short[0];

	private static int				successorCount;

	private static CellBlock[][]	loadedFor;

	private static int				stride		= 1;

	private static int				lapOffset;

	/** x the car must pass (lap offset included), and the y it steers to. */
	public int						start;
	public int						height;

	/** Number of successors; 0 ends the lap and restarts the chain at block 0. */
	public int						count;
	public int						firstIndex;

	private int						x;

	/**
	 * Sets the unit, in pixels, of the coordinates in the records that follow. A new level's
	 * blocks (Track builds new tables) start a new successor table.
	 */
	public static void setStride(short unit) {
		// Compared by identity, so only a new blockSets array starts the successor table over. The
		// old successors array is reused and overwritten.
		if (loadedFor != Track.blockSets) {
			loadedFor = Track.blockSets;
			successorCount = 0;
		}
		stride = unit;
	}

	/**
	 * Reads one record of /b/sec<id>: short x within the lap, short y (both in stride units), u8
	 * count, then count u8 indices of the successor blocks in the same file.
	 */
	public final void loadBlock(DataInputStream in) throws IOException {
		x = in.readShort() * stride;
		// A block loaded after a scroll takes the lap offset in effect at that time.
		start = x + lapOffset;
		height = in.readShort() * stride;
		count = in.readByte() & 0xFF;
		firstIndex = successorCount;
		if (successors.length < successorCount + count) {
			// Grows with 16 spare slots. Example: 30 used and 5 more needed gives 51.
			short[] grown = new short[successorCount + count + 16];
			System.arraycopy(successors, 0, grown, 0, successorCount);
			successors = grown;
		}
		for (int i = 0; i < count; i++) {
			// Indices are read unsigned, so they range from 0 to 255.
			successors[successorCount++] = (short) (in.readByte() & 0xFF);
		}
	}

	/** Places the current set in the last lap, where Track also moves the sprite rows. */
	public static void setBounds(int lapWidth, int lastLapX) {
		scrollTo(lastLapX);
	}

	/** Places the current set in the lap that starts at x. */
	public static void scrollTo(int x) {
		lapOffset = x;
		for (int i = 0; i < current.length; i++) {
			// current must be set. x is the lap-relative position kept from loading, so repeated
			// scrolls never add up.
			current[i].start = current[i].x + x;
		}
	}

	/** Moves the current set one lap of lapWidth forward, when a car has driven through it. */
	public static void reset(int lapWidth) {
		// Example: offset 0 and lapWidth 960 move every start to x + 960.
		scrollTo(lapOffset + lapWidth);
	}
}
