/*
 * Renders a tile map that repeats in both directions through an off-screen image used as a ring
 * buffer of tile slots, and answers per-pixel attribute queries. load reads the tile grid, frame
 * remapping and per-tile flags. setViewport sets the scroll bounds in whole copies of the map and
 * forces the next moveView to redraw everything. createBuffer must have made the image, and the
 * shared static tileSheet and tilesPerRow must be set, before drawing. moveView redraws only the
 * tiles that newly come into view, and paint copies the buffer to the screen in up to four pieces
 * to undo the ring's wrap.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    // Size of a single tile in pixels
    static final int TILE_SIZE = 36;

    // --- Exposed fields ---
    public int pixelWidth;
    public int pixelHeight;
    /**
     * Tile ids, one byte per cell, row by row: the cell at (col, row) is at col + row * mapCols.
     * Read as unsigned, and id 0 draws nothing.
     */
    public byte[] tileIds;
    public int mapCols;
    public int mapRows;
    /**
     * Indexed by tile id. The top two bits pick the drawing transform in drawTile; the low six
     * bits are the attributes getTileAttributes returns.
     */
    public byte[] tileFlags;
    /**
     * Indexed by tile id. When non-zero, it replaces tileFlags attributes with two bits for each
     * tile quadrant.
     */
    public byte[] cornerFlags;
    /**
     * Added to every x coordinate passed to paint, moveView and getTileAttributes.
     */
    public int offsetX;
    /**
     * For tile ids above 2, entry id - 3 plus 2 is the sheet frame to draw.
     */
    public int[] tileIndexMap;

    // Static tilesheet image shared across all TileMap instances
    public static Image tileSheet;
    // Number of tiles horizontally in the sheet
    public static int tilesPerRow;

    /**
     * Number of tile slots in the ring buffer, one more than needed to cover the view, clamped to
     * the scroll range.
     */
    private int visibleCols, visibleRows;
    public int viewWidth, viewHeight;
    /**
     * Bounds for originCol and originRow, so the visible slots stay inside the range set by
     * setViewport.
     */
    private int minCol, minRow, maxCol, maxRow;
    /**
     * Map cell shown in the top-left slot of the view.
     */
    private int originCol, originRow;
    /**
     * Buffer slot that currently holds the origin cell. Slots wrap modulo visibleCols and
     * visibleRows.
     */
    private int scrollX, scrollY;
    private Image buffer;
    private Graphics bufferGraphics;
    private int savedClipX, savedClipY, savedClipWidth, savedClipHeight;

    public TileMap(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public final void paint(Graphics g, int screenX, int screenY) {
        if (buffer == null) {
            return;
        }
        try {
            saveClip(g);
            screenX += offsetX;
            // Pixel offset of the view inside the origin tile.
            int offX = screenX - originCol * TILE_SIZE;
            int offY = screenY - originRow * TILE_SIZE;
            // Width from the origin pixel to the ring's right edge. For example, with visibleCols
            // 8, scrollX 5 and offX 10, it is 3 * 36 - 10 = 98: the first 98 screen pixels come
            // from buffer x 190 onward, and the rest come from buffer x 0, drawn at screen x 98.
            int bufW = (visibleCols - scrollX) * TILE_SIZE - offX;
            int bufH = (visibleRows - scrollY) * TILE_SIZE - offY;
            int clipW = Math.min(viewWidth, bufW);
            int clipH = Math.min(viewHeight, bufH);
            int rightW = viewWidth - clipW;
            int bottomH = viewHeight - clipH;
            int srcScrollX = offX + scrollX * TILE_SIZE;
            int srcScrollY = offY + scrollY * TILE_SIZE;
            if (clipW > 0 && clipH > 0) {
                g.setClip(0, 0, clipW, clipH);
                g.drawImage(buffer, -srcScrollX, -srcScrollY, Graphics.TOP | Graphics.LEFT);
            }
            if (rightW > 0 && clipH > 0) {
                g.setClip(clipW, 0, rightW, clipH);
                g.drawImage(buffer, clipW, -srcScrollY, Graphics.TOP | Graphics.LEFT);
            }
            if (clipW > 0 && bottomH > 0) {
                g.setClip(0, clipH, clipW, bottomH);
                g.drawImage(buffer, -srcScrollX, clipH, Graphics.TOP | Graphics.LEFT);
            }
            if (rightW > 0 && bottomH > 0) {
                g.setClip(clipW, clipH, rightW, bottomH);
                g.drawImage(buffer, clipW, clipH, Graphics.TOP | Graphics.LEFT);
            }
            restoreClip(g);
        } catch (Exception e) {
        }
    }

    public final void createBuffer(int width, int height) {
        // One whole tile more than fits, plus one for a partial tile. For example, width 240 gives
        // 6 + 1 + 1 = 8 columns, so the image is 288 pixels wide. The image is made only once
        // until releaseBuffer clears it.
        int cols = width / TILE_SIZE + 1 + (width % TILE_SIZE != 0 ? 1 : 0);
        int rows = height / TILE_SIZE + 1 + (height % TILE_SIZE != 0 ? 1 : 0);
        if (buffer == null) {
            buffer = Image.createImage(cols * TILE_SIZE, rows * TILE_SIZE);
            bufferGraphics = buffer.getGraphics();
        }
    }

    /**
     * Returns true when the origin cell changed, meaning the buffer was updated and paint shows
     * the new position.
     */
    public final boolean moveView(int pixelX, int pixelY) {
        pixelX += offsetX;
        int oldCol = originCol;
        int oldRow = originRow;
        originCol = pixelX / TILE_SIZE;
        originRow = pixelY / TILE_SIZE;
        if (originCol < minCol) {
            originCol = minCol;
        }
        if (originRow < minRow) {
            originRow = minRow;
        }
        if (originCol > maxCol) {
            originCol = maxCol;
        }
        if (originRow > maxRow) {
            originRow = maxRow;
        }
        int dCol = originCol - oldCol;
        int dRow = originRow - oldRow;
        if (dCol == 0 && dRow == 0) {
            return false;
        }
        int endCol = originCol + visibleCols;
        int endRow = originRow + visibleRows;
        // A jump of two or more tiles on either axis leaves more than one stale row or column, so
        // scroll is reset and every slot is redrawn. A step of one tile rotates the ring and
        // redraws only the entering row or column, and both when moving diagonally.
        if (Math.abs(dCol) >= 2 || Math.abs(dRow) >= 2) {
            scrollX = 0;
            scrollY = 0;
            for (int c = originCol; c < endCol; c++) {
                for (int r = originRow; r < endRow; r++) {
                    drawTile(c, r);
                }
            }
        } else {
            scrollX = wrapIndex(scrollX + dCol, visibleCols);
            scrollY = wrapIndex(scrollY + dRow, visibleRows);
            if (dRow > 0) {
                for (int c = originCol; c < endCol; c++) {
                    drawTile(c, endRow - 1);
                }
            }
            if (dRow < 0) {
                for (int c = originCol; c < endCol; c++) {
                    drawTile(c, originRow);
                }
            }
            if (dCol > 0) {
                for (int r = originRow; r < endRow; r++) {
                    drawTile(endCol - 1, r);
                }
            }
            if (dCol < 0) {
                for (int r = originRow; r < endRow; r++) {
                    drawTile(originCol, r);
                }
            }
        }
        return true;
    }

    public final void releaseBuffer() {
        buffer = null;
    }

    /**
     * Maps any int into the range 0 to wrapLimit - 1, negatives included. For example,
     * wrapIndex(-1, 8) = 7 and wrapIndex(17, 8) = 1. wrapLimit must be positive, because the
     * negative loop never ends at zero and % fails.
     */
    public static int wrapIndex(int value, int wrapLimit) {
        while (value < 0) {
            value += wrapLimit;
        }
        if (value >= wrapLimit) {
            value %= wrapLimit;
        }
        return value;
    }

    private void saveClip(Graphics g) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
    }

    private void restoreClip(Graphics g) {
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private void drawTile(int col, int row) {
        try {
            // Wrapping col and row by the map size makes the map repeat past its edges, which
            // setViewport's multiples of mapCols and mapRows rely on.
            int tileId = 0xFF & tileIds[wrapIndex(col, mapCols) + wrapIndex(row, mapRows) * mapCols];
            int transform = tileFlags[tileId] & 0xC0;
            // Slot in the ring buffer for this cell, counted from the slot that holds the origin
            // cell.
            int destX = wrapIndex(col - originCol + scrollX, visibleCols) * TILE_SIZE;
            int destY = wrapIndex(row - originRow + scrollY, visibleRows) * TILE_SIZE;
            int frameIndex = tileId - 1;
            if (tileId == 0) {
                return;
            }
            // Ids 1 and 2 use frames 0 and 1 directly. A load entry with stored value d gives
            // frame d - 3 + 2 = d - 1, and an id with no entry gets frame 2.
            if (tileId > 2) {
                frameIndex = tileIndexMap[tileId - 3] + 2;
            }
            // Top two flag bits select the drawRegion transform
            switch (transform) {
                case 64:
                    transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                    break;
                case 128:
                    transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
                    break;
                case 192:
                    transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
                    break;
                default:
                    transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
            }
            // Clipping to the slot keeps the drawn tile from spilling into neighbouring slots. The
            // sheet frame sits at (frame % tilesPerRow, frame / tilesPerRow) tiles; for example,
            // frame 13 with 10 per row is at pixel (108, 36).
            bufferGraphics.setClip(destX, destY, TILE_SIZE, TILE_SIZE);
            bufferGraphics.drawRegion(tileSheet,
                    frameIndex % tilesPerRow * TILE_SIZE,
                    frameIndex / tilesPerRow * TILE_SIZE,
                    TILE_SIZE, TILE_SIZE, transform, destX, destY, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }
    }

    public final void load(DataInputStream stream) throws IOException {
        // Three header bytes are skipped; the grid is then read as two shorts and cols * rows tile
        // bytes.
        stream.readByte();
        stream.readByte();
        stream.readByte();
        mapCols = stream.readShort();
        mapRows = stream.readShort();
        tileIds = new byte[mapCols * mapRows];
        stream.readFully(tileIds);
        int remapCount = stream.readByte() & 0xFF;
        // Highest tile id in the stream minus 2. Ids 3 to maxTileId + 2 fit both tileIndexMap and
        // the flag tables.
        int maxTileId = (stream.readByte() & 0xFF) + 1;
        tileIndexMap = new int[maxTileId];
        while (remapCount > 0) {
            int dest = stream.readShort() - 3;
            tileIndexMap[(stream.readByte() & 0xFF) - 3] = dest;
            remapCount--;
        }
        byte defaultFlag = stream.readByte();
        tileFlags = new byte[maxTileId + 3];
        cornerFlags = new byte[maxTileId + 3];
        for (int i = tileFlags.length - 1; i >= 0; i--) {
            tileFlags[i] = defaultFlag;
        }
        // Ids 0 to 2 get no transform or attributes unless a flag entry below sets them.
        tileFlags[0] = 0;
        tileFlags[1] = 0;
        tileFlags[2] = 0;
        int flagEntries = stream.readShort();
        while (flagEntries-- > 0) {
            tileFlags[stream.readByte() & 0xFF] = stream.readByte();
        }
        int cornerEntries = stream.readShort();
        while (cornerEntries-- > 0) {
            int idx = stream.readByte();
            byte flags = stream.readByte();
            cornerFlags[idx & 0xFF] = flags;
        }
        stream.readShort();
    }

    public final void setViewport(int startCol, int startRow, int endCol, int endRow) {
        // Start and end count whole copies of the map. For example, mapCols 20, startCol 0 and
        // endCol 2 give 40 columns, a width of 1440 pixels and maxCol 40 - visibleCols.
        int totalCols = (endCol - startCol) * mapCols;
        int totalRows = (endRow - startRow) * mapRows;
        pixelWidth = totalCols * TILE_SIZE;
        pixelHeight = totalRows * TILE_SIZE;
        visibleCols = viewWidth / TILE_SIZE + 1 + (viewWidth % TILE_SIZE != 0 ? 1 : 0);
        visibleRows = viewHeight / TILE_SIZE + 1 + (viewHeight % TILE_SIZE != 0 ? 1 : 0);
        if (visibleCols > totalCols) {
            visibleCols = totalCols;
        }
        if (visibleRows > totalRows) {
            visibleRows = totalRows;
        }
        minCol = startCol * mapCols;
        minRow = startRow * mapRows;
        maxCol = endCol * mapCols - visibleCols;
        maxRow = endRow * mapRows - visibleRows;
        // Far out of range so the next moveView redraws everything
        originCol = -1073741824;
    }

    private boolean isInside(int col, int row) {
        // Covers the full scroll range, including the slots that lie right of or below the
        // furthest origin.
        return col >= minCol && col < maxCol + visibleCols
                && row >= minRow && row < maxRow + visibleRows;
    }

    /**
     * Returns 0 outside the viewport range. Otherwise it returns either the quadrant bits from
     * cornerFlags or the low six bits of tileFlags.
     */
    public final int getTileAttributes(int pixelX, int pixelY) {
        int col = (pixelX + offsetX) / TILE_SIZE;
        int row = pixelY / TILE_SIZE;
        if (!isInside(col, row)) {
            return 0;
        }
        int wrappedCol = wrapIndex(col, mapCols);
        int wrappedRow = wrapIndex(row, mapRows);
        int tileId = 0xFF & tileIds[wrapIndex(wrappedCol, mapCols) + wrapIndex(wrappedRow, mapRows) * mapCols];

        int attrs = 0;
        byte corners = cornerFlags[tileId];
        if (corners != 0) {
            // Two bits per tile quadrant: top-left, top-right, bottom-left, bottom-right
            int localX = wrapIndex(pixelX + offsetX - wrappedCol * TILE_SIZE, TILE_SIZE);
            int localY = wrapIndex(pixelY - wrappedRow * TILE_SIZE, TILE_SIZE);
            // 18 is half of TILE_SIZE. Only one quadrant matches, so the result is that quadrant's
            // two bits. For example, corners 0x1B gives 3 top-left, 2 top-right, 1 bottom-left and
            // 0 bottom-right.
            if (localX < 18 && localY < 18) {
                attrs |= corners & 3;
            }
            int flags = corners >> 2;
            if (localX >= 18 && localY < 18) {
                attrs |= flags & 3;
            }
            flags >>= 2;
            if (localX < 18 && localY >= 18) {
                attrs |= flags & 3;
            }
            flags >>= 2;
            if (localX >= 18 && localY >= 18) {
                attrs |= flags & 3;
            }
        } else {
            attrs = tileFlags[tileId] & 0x3F;
        }
        return attrs;
    }
}
