package app.game;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An invisible carrier read from the level file that goes from its start point to its end point
 * and back, 2 pixels a frame along the longer axis. Items flagged to ride one are attached to it
 * and take its position. Objects of one type share a frame count, so they keep in step.
 */
public final class MapObject {

    // The same array as TileMap2.objects
    public static MapObject[] list;

    private static int[] steps;
    private static int[] ticks;

    public short posX;
    public short posY;

    private byte type;
    private int dx;
    private int dy;
    private int done;

    public static void initTypes(int typeCount) {
        steps = new int[typeCount];
        ticks = new int[typeCount];
    }

    /**
     * Record: type byte, start x and y, end x and y as shorts, in 24-pixel units. The caller scales
     * the start to 36-pixel units; the way to the end is scaled here.
     */
    public void read(DataInputStream in) throws IOException {
        type = in.readByte();
        posX = in.readShort();
        posY = in.readShort();
        // The difference is taken in 24-pixel units, before the caller rescales posX and posY, so
        // dx and dy hold the full way to the end point.
        dx = (in.readShort() - posX) * TileMap.TILE_SIZE / 24;
        dy = (in.readShort() - posY) * TileMap.TILE_SIZE / 24;
    }

    /**
     * Moves the object to its place for the current frame. Calls within one frame advance the
     * type's count once.
     */
    public void update() {
        if (ticks[type] != GameCanvas.tick) {
            ticks[type] = GameCanvas.tick;
            steps[type]++;
        }
        // A zero-length path never moves, but the type's count still advances.
        int length = Math.max(Math.abs(dx), Math.abs(dy));
        if (length == 0) {
            return;
        }
        // way walks from 0 up to length and back, 2 a frame. Example: length 10 at step 7 gives
        // 14, which folds to 6.
        int way = steps[type] * 2 % (2 * length);
        if (way > length) {
            way = 2 * length - way;
        }
        // Adds only the change since the last frame, with both terms rounded the same way. This
        // keeps the position at start + dx × way / length with no rounding drift. done starts at
        // 0.
        posX += dx * way / length - dx * done / length;
        posY += dy * way / length - dy * done / length;
        done = way;
    }
}
