package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One tile layer of a track: a map of tile ids and tile flags, drawn from the tile strip that
 * Track loads into GMIDlet.images[5]. Level calls the main layer the ground and the top layer the
 * bridge.
 */
public final class Layer {

	/** Width and height of a tile in pixels. */
	public static int				tileSize	= 16;

	/** The tile strip: tile id t is the t-th tileSize square from the left. */
	public static Image				tileImage;

	public static int				tileCount;

	/** Tiles cut from tileImage by tile id, filled as they are first drawn; cleared on unload. */
	public static Image[]			images;

	private static Image			cutFrom;

	/** World position of the layer's top left corner. */
	public int						offsetX;
	public int						offsetY;

	/** Size in pixels, with the repeats set by setTiles. */
	public int						width;
	public int						height;

	/** A tiled layer repeats horizontally without end. */
	public boolean					tiled;

	public int						columns;
	public int						rows;

	/** Repeat period of a tiled layer, in pixels. */
	public int						drawWidth;

	/** Tile set id: the strip is /b/bg<key>. */
	public int						key;

	/** The start delay of the stage that begins on this layer. */
	public int						speed;

	private byte[]					tiles;
	private byte[]					flags;
	private int						firstColumn;
	private int						firstRow;
	private int						viewX;
	private int						viewY;
	private final int				screenWidth;
	private final int				screenHeight;

	public Layer(int screenWidth, int screenHeight) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}

	/**
	 * Reads /b/b<id>: u8 key, bool tiled, short offsetX, short offsetY, short columns, short rows,
	 * then columns*rows u8 tile ids (255 = empty) and columns*rows u8 tile flags, both row by row.
	 * Flags 2 and 4 are left free for Track's edge bits.
	 */
	public final void load(DataInputStream in) throws IOException {
		key = in.readByte() & 0xFF;
		tiled = in.readBoolean();
		offsetX = in.readShort();
		offsetY = in.readShort();
		columns = in.readShort();
		rows = in.readShort();
		tiles = new byte[columns * rows];
		in.readFully(tiles);
		flags = new byte[columns * rows];
		in.readFully(flags);
		// This is one map width until fitTo sets the repeat period.
		drawWidth = columns * tileSize;
	}

	/**
	 * Starts the map at tile (column, row) and repeats it repeatX times across and repeatY times
	 * down; width and height follow.
	 */
	public final void setTiles(int column, int row, int repeatX, int repeatY) {
		firstColumn = column;
		firstRow = row;
		width = columns * tileSize * repeatX;
		height = rows * tileSize * repeatY;
	}

	/** Makes the repeat period of a tiled layer the smallest multiple of width that fills the screen. */
	public final void fitTo(int screenWidth, int width) {
		// Example: screen 240 and width 64 give 4 × 64 = 256.
		drawWidth = width * ((screenWidth + width - 1) / width);
	}

	/** Sets the view origin, in layer pixels, that the next drawAt shows at the screen's top left. */
	public final void scrollTo(int x, int y) {
		viewX = x;
		viewY = y;
	}

	/** The flags of the tile under layer pixel (x, y); 0 outside the map. */
	public final int flagsAt(int x, int y) {
		int index = tileIndex(x, y);
		return index < 0 ? 0 : flags[index] & 0xFF;
	}

	private int tileIndex(int x, int y) {
		// A tiled layer accepts x past width and wraps it through columns, but negative x still
		// counts as outside. drawAt first brings x into 0 to drawWidth.
		if (x < 0 || y < 0 || y >= height || (!tiled && x >= width) || columns == 0) {
			return -1;
		}
		// firstColumn and firstRow shift the map, which wraps around at its edges.
		int column = (x / tileSize + firstColumn) % columns;
		int row = (y / tileSize + firstRow) % rows;
		return row * columns + column;
	}

	/** Draws the part of the layer seen from view origin (x, y), clipped to the layer. */
	public final void drawAt(int x, int y) {
		scrollTo(x, y);
		Graphics g = GMIDlet.graphics;
		int left = tiled ? 0 : Math.max(0, -x);
		int right = tiled ? screenWidth : Math.min(screenWidth, width - x);
		int top = Math.max(0, -y);
		int bottom = Math.min(screenHeight, height - y);
		if (right <= left || bottom <= top || tileImage == null) {
			return;
		}
		g.setClip(left, top, right - left, bottom - top);
		// Cut tiles belong to one strip, so a new tileImage drops them.
		if (cutFrom != tileImage) {
			cutFrom = tileImage;
			images = null;
		}
		if (images == null) {
			images = new Image[tileCount];
		}
		// Rounds down to a tile edge for negative values too, where % alone rounds toward zero.
		// Example: -5 gives -16 with tileSize 16.
		int firstX = x + left - ((x + left) % tileSize + tileSize) % tileSize;
		// y + top is never negative, because top is at least -y, so plain % is enough here.
		for (int ty = y + top - (y + top) % tileSize; ty < y + bottom; ty += tileSize) {
			for (int tx = firstX; tx < x + right; tx += tileSize) {
				int index = tileIndex(tiled ? ((tx % drawWidth) + drawWidth) % drawWidth : tx, ty);
				int id;
				// Ids not below tileCount are skipped. This covers the empty id 255 while the
				// strip has fewer than 256 tiles.
				if (index < 0 || (id = tiles[index] & 0xFF) >= tileCount) {
					continue;
				}
				if (images[id] == null) {
					images[id] = Image.createImage(tileImage, id * tileSize, 0, tileSize, tileSize, 0);
				}
				g.drawImage(images[id], tx - x, ty - y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
