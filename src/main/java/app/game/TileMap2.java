/*
 * Loads a tile map and its level objects and actors from resources under "/a", derives three grids
 * at half-tile resolution, answers pixel-position queries against them, and runs a camera that
 * eases toward a target inside the map. loadMap reads the map through the inherited load, then
 * calls buildGrids, which needs the map size, tile ids and flag tables already filled. loadLevel
 * reads records, objects and actors from one stream in that order and publishes objects and actors
 * through static fields. The camera position is static and shared by every instance: followTarget
 * moves it, and the offset, centering and drawing methods read it.
 */
package app.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap2 extends TileMap {
  /**
   * Per-cell count built by the second pass of buildGrids, indexed [cellX][cellY] like the other
   * grids; groundAt returns it.
   */
  private byte[][] distances;
  /**
   * Per-cell code from 1 to 4, set by buildGrids from the tile's flag and the cell's blocked
   * value; getCellState returns it.
   */
  private byte[][] cellStates;
  /**
   * Camera centre in map pixels, static so all instances share it and it survives loads;
   * followTarget updates it.
   */
  private static int camX;
  private static int camY;

  public TileMap2(int width, int height) {
    super(width, height);
  }

  /**
   * The resource path is "/a" followed by "/b" and the id, e.g. mapId 3 reads "/a/b3". Any
   * exception, including a missing resource, is swallowed, and buildGrids is then skipped;
   * buildGrids must come after load because it reads the size and tile tables that load fills.
   */
  public final void loadMap(int mapId) {
    try {
      Class owner = this.getClass();
      String name = "/b" + mapId;
      String path = (name.startsWith("/") ? "/a" : "/a/") + name;
      DataInputStream dataInputStream = new DataInputStream(owner.getResourceAsStream(path));
      this.load(dataInputStream);
      dataInputStream.close();
      this.buildGrids();
    } catch (Exception ex) {
    }
  }

  /**
   * Two ints per record: the first read as an int, the second a 24-bit value assembled in
   * readRecords.
   */
  private int[] records;
  public static MapObject[] objects;
  public static Sprite[] actors;
  /**
   * -1 means no level is loaded; loadLevel returns early for the level already held, and release
   * resets it.
   */
  public int levelId = -1;
  /**
   * loadImage compares against it to skip reloading the same sheet; release resets it to null.
   */
  private static String loadedPath = null;
  /**
   * 1 where buildGrids found the cell's 2-bit corner field non-zero, else 0.
   */
  private byte[][] blocked;

  /**
   * A leading byte is skipped, then a short count is read. With a count of 0, records keeps its
   * earlier value; any read error just ends the method and leaves records partly filled.
   */
  private void readRecords(DataInputStream in) throws Exception {
    try {
      in.readByte();
      short count = in.readShort();
      if(count == 0) {
        return;
      }

      this.records = new int[count * 2];
      for(int index = 0; index < count; ++index) {
        this.records[index * 2] = in.readInt();
        int low = in.readShort() & 65535;
        int high = in.readByte() & 255;
        // Example: short 0x1234 and byte 0x05 give 0x051234; the masks above stop sign extension
        // from spilling into the upper bits.
        this.records[index * 2 + 1] = low | high << 16;
      }
    }
    catch(Exception ex) {
      return;
    }
  }

  /**
   * Reads a short type count for MapObject.initTypes, then a short object count and that many
   * objects.
   */
  private static void readObjects(DataInputStream in) throws Exception {
    try {
      short typeCount = in.readShort();
      MapObject.initTypes(typeCount);
      short count = in.readShort();
      // Both references are cleared before the collection so the previous level's array can be
      // freed before the new one is allocated.
      MapObject.list = TileMap2.objects = null;
      System.gc();
      TileMap2.objects = new MapObject[count];
      // MapObject.list and objects refer to the same array.
      MapObject.list = TileMap2.objects;
      for(int index = 0; index < count; ++index) {
        MapObject object = new MapObject();
        object.read(in);
        // Multiplying before dividing keeps precision: a stored 50 becomes 50 * TILE_SIZE / 24,
        // whereas dividing first (50 / 24 = 2) would drop the fraction.
        object.posX = (short)(object.posX * TileMap.TILE_SIZE / 24);
        object.posY = (short)(object.posY * TileMap.TILE_SIZE / 24);
        TileMap2.objects[index] = object;
      }
    }
    catch(Exception ex) {
      return;
    }
  }

  /**
   * Skips a short, then reads a short actor count, rescaling each position by TILE_SIZE / 24 as
   * readObjects does. A read error stops the loop and leaves the remaining entries null.
   */
  private void readActors(DataInputStream in) throws Exception {
    try {
      in.readShort();
      short count = in.readShort();
      TileMap2.actors = new Sprite[count];
      for(int index = 0; index < count; ++index) {
        TileMap2.actors[index] = TileMap2.readActor(in);
        TileMap2.actors[index].posX = (short)(TileMap2.actors[index].posX * TileMap.TILE_SIZE / 24);
        TileMap2.actors[index].posY = (short)(TileMap2.actors[index].posY * TileMap.TILE_SIZE / 24);
      }
    }
    catch(Exception ex) {
      return;
    }
  }

  /**
   * Reads the properties, marks the sprite running and active, and turns a forcedDirection of -1
   * into 1. With a non-negative currentIndex it starts that animation and updates the sprite once.
   * Sprite.acquire here is paired with the Sprite.release call in release.
   */
  private static Sprite readActor(DataInputStream in) throws Exception {
    Sprite sprite = new Sprite();
    sprite.readProperties(in);
    sprite.running = true;
    sprite.active = true;
    if(sprite.forcedDirection == -1) sprite.forcedDirection = 1;
    if(sprite.currentIndex >= 0) {
      sprite.setAnimation(sprite.currentIndex);
      sprite.update();
    }

    Sprite.acquire(sprite.type);
    return sprite;
  }

  /**
   * Asking for the current level returns true without reading. Only an empty stream returns false.
   * An exception also returns true but leaves levelId unchanged, so a later call reads the level
   * again. The finally block closes the stream if it was not already closed.
   */
  public final boolean loadLevel(int levelNumber, GameClock clock) {
    if(levelNumber == this.levelId) {
      return true;
    }

    DataInputStream dataInputStream = null;
    try {
      Class owner = this.getClass();
      String name = "/l" + levelNumber;
      String path = (name.startsWith("/") ? "/a" : "/a/") + name;
      dataInputStream = new DataInputStream(owner.getResourceAsStream(path));
      if(dataInputStream.available() <= 0) {
        return false;
      }

      // These three must run in this order, because each consumes its own section of the same
      // stream.
      this.readRecords(dataInputStream);
      TileMap2.readObjects(dataInputStream);
      this.readActors(dataInputStream);
      dataInputStream.close();
      dataInputStream = null;
      // Item actors register their scale minus one, together with this level number, before the
      // registry is saved.
      for(int index = 0; index < TileMap2.actors.length; ++index) {
        if(TileMap2.actors[index].type == Actor.TYPE_ITEM) {
          GameClock.register(TileMap2.actors[index].scale - 1, levelNumber);
        }
      }

      // Called once, after all item registrations.
      GameClock.saveIfChanged();
      // Set only after every step has succeeded.
      this.levelId = levelNumber;
      return true;
    }
    catch(Exception ex) {
      return true;
    }
    finally {
      try {
        if(null != dataInputStream) {
          dataInputStream.close();
        }
      }
      catch(Exception ex) {
      }
    }
  }

  // every tile is split into 2x2 cells
  private void buildGrids() {
    // Each grid is indexed [cellX][cellY] and is twice the map's columns by twice its rows.
    this.blocked = new byte[super.mapCols * 2][super.mapRows * 2];
    this.distances = new byte[super.mapCols * 2][super.mapRows * 2];
    this.cellStates = new byte[super.mapCols * 2][super.mapRows * 2];
    // Logs the cell count and that count divided by 8.
    System.out.println("initCZW " + super.mapCols * 2 * super.mapRows * 2);
    System.out.println("initCZW " + super.mapCols * 2 * super.mapRows * 2 / 8);
    for(int cellX = 0; cellX < super.mapCols * 2; ++cellX) {
      for(int cellY = 0; cellY < super.mapRows * 2; ++cellY) {
        int tileX = cellX / 2;
        int tileY = cellY / 2;
        // The & 255 reads the tile id as unsigned, 0 to 255, for indexing the flag tables.
        int tile = super.tileIds[TileMap.wrapIndex(tileX, super.mapCols) + TileMap.wrapIndex(tileY, super.mapRows) * super.mapCols] & 255;
        // corners holds four 2-bit fields, one per quarter of the tile: bits 0-1 for even cellX
        // and even cellY, 2-3 for odd x and even y, 4-5 for even x and odd y, 6-7 for odd x and
        // odd y. Example: corners 0x0C marks only the odd-x, even-y cell solid.
        int corners = super.cornerFlags[tile];
        int solid = 0;
        if(cellX % 2 == 0 && cellY % 2 == 0 && (corners & 3) != 0) {
          solid = 1;
        }

        if(cellX % 2 == 1 && cellY % 2 == 0 && (corners >> 2 & 3) != 0) {
          solid = 1;
        }

        if(cellX % 2 == 0 && cellY % 2 == 1 && (corners >> 4 & 3) != 0) {
          solid = 1;
        }

        if(cellX % 2 == 1 && cellY % 2 == 1 && (corners >> 6 & 3) != 0) {
          solid = 1;
        }

        this.blocked[cellX][cellY] = ((byte)solid);
      }
    }

    // Second pass, per column from the bottom cell up. It sets cellStates and, for blocked cells
    // on tiles whose flag is neither 4 nor 1, raises count by one and shift by two.
    for(int cellX = 0; cellX < super.mapCols * 2; ++cellX) {
      int count = 0;
      int shift = 0;
      for(int cellY = super.mapRows * 2 - 1; cellY >= 0; --cellY) {
        int tileX = cellX / 2;
        int tileY = cellY / 2;
        int tile = super.tileIds[TileMap.wrapIndex(tileX, super.mapCols) + TileMap.wrapIndex(tileY, super.mapRows) * super.mapCols] & 255;
        // Flag 4 gives state 1 when the cell is blocked, 4 when the tile has no corner bits, and 3
        // otherwise; flag 1 gives 2; any other flag gives 3.
        if(super.tileFlags[tile] == 4) {
          if(this.blocked[cellX][cellY] == 1) {
            this.cellStates[cellX][cellY] = 1;
          }
          else if(super.cornerFlags[tile] == 0) {
            this.cellStates[cellX][cellY] = 4;
          }
          else {
            this.cellStates[cellX][cellY] = 3;
          }
        } else if(super.tileFlags[tile] == 1) {
          this.cellStates[cellX][cellY] = 2;
        } else {
          this.cellStates[cellX][cellY] = 3;
          if(this.blocked[cellX][cellY] != 0) {
            ++count;
            shift += 2;
          }
        }

        // Cells are written shifted down by two per solid non-ladder cell seen so far (counting
        // from the bottom), so each distance value lands below where it was counted; one shifted
        // past the bottom row is dropped.
        if(cellY + shift < super.mapRows * 2) {
          this.distances[cellX][cellY + shift] = ((byte)count);
        }
        // At the top cell, fill starts at -1 or lower, so the loop writes the final count into
        // every row from fill + shift down to 0, covering rows the shift left unwritten. Example
        // with 4 rows and only cell 2 blocked: cell 3 writes 0 at 3; cell 2 shifts to 4 and is
        // dropped; cell 1 writes 1 at 3; cell 0 writes 1 at 2; the fill then writes 1 at rows 1
        // and 0.
        if(cellY == 0) {
          int fill = Math.min(cellY - 1, super.mapRows * 2 - 1 - shift);
          while(fill + shift >= 0) {
            this.distances[cellX][fill + shift] = ((byte)count);
            --fill;
          }
        }
      }
    }
  }

  /**
   * Returns the tileFlags entry of the tile containing pixel (x, y). Each coordinate is divided by
   * TILE_SIZE and passed through wrapIndex before indexing.
   */
  public final int tileAt(int x, int y) {
    int index = TileMap.wrapIndex(x / TileMap.TILE_SIZE, super.mapCols) + TileMap.wrapIndex(y / TileMap.TILE_SIZE, super.mapRows) * super.mapCols;
    int tile = super.tileIds[index] & 255;
    return super.tileFlags[tile];
  }

  public final int groundAt(int x, int y) {
    // Looks 22 pixels below the given point, clamped to the last pixel row.
    y += 22;
    if(y >= super.pixelHeight) {
      y = super.pixelHeight - 1;
    }

    // 2 * x / TILE_SIZE is the half-tile cell index, so x at 1.5 tiles gives cell 3. Cells outside
    // the grid return Integer.MAX_VALUE.
    x = 2 * x / TileMap.TILE_SIZE;
    y = 2 * y / TileMap.TILE_SIZE;
    return x < 0 || y < 0 || x >= super.mapCols * 2 || y >= super.mapRows * 2 ? Integer.MAX_VALUE : this.distances[x][y];
  }

  public final int getCellState(int x, int y) {
    // Points outside the inclusive range 0..pixelWidth by 0..pixelHeight return 0. A point on the
    // far edge passes this check but can map one cell past the grid, where the range test below
    // returns 2.
    if(!this.inBounds(x, y)) {
      return 0;
    }

    x = 2 * x / TileMap.TILE_SIZE;
    y = 2 * y / TileMap.TILE_SIZE;
    return (x < 0 || y < 0 || x >= super.mapCols * 2 || y >= super.mapRows * 2) ? 2 : this.cellStates[x][y];
  }

  public final int encodeCell(int x, int y) {
    // Example: y 10 with a count of 2 gives 10 + 72 = 82.
    int count = this.countOpenCells(x, y);
    return y + count * 36;
  }

  /**
   * Uses the same 22-pixel offset and cell conversion as groundAt. It then walks column x from the
   * bottom row up, counting blocked cells whose tile flag is neither 4 nor 1 (the same cells that
   * raise count in buildGrids), and stops after the row just below the point's cell.
   */
  public final int countOpenCells(int x, int y) {
    y += 22;
    if(y >= super.pixelHeight) {
      y = super.pixelHeight - 1;
    }

    x = 2 * x / TileMap.TILE_SIZE;
    y = 2 * y / TileMap.TILE_SIZE;
    int count = 0;
    for(int cellY = super.mapRows * 2 - 1; cellY >= 0; --cellY) {
      int tileX = x / 2;
      int tileY = cellY / 2;
      int tile = super.tileIds[TileMap.wrapIndex(tileX, super.mapCols) + TileMap.wrapIndex(tileY, super.mapRows) * super.mapCols] & 255;
      int open = 1;
      if(super.tileFlags[tile] == 4) {
        open = 0;
      }

      else if(super.tileFlags[tile] == 1) {
        open = 0;
      }

      else if(this.blocked[x][cellY] == 0) {
        open = 0;
      }

      count += open;
      // The break comes after counting, so row y + 1 is included; when y + 1 is at or past the
      // last row, only the bottom row is examined.
      if(cellY <= y + 1) {
        break;
      }
    }

    return count;
  }

  /**
   * Edges are inclusive, so x == pixelWidth is in bounds.
   */
  private boolean inBounds(int x, int y) {
    return x < 0 || y < 0 || x > super.pixelWidth || y > super.pixelHeight ? false : true;
  }

  /**
   * True when the box of the given half extents around (x, y) touches the map rectangle, edges
   * included; e.g. x = -5 with halfWidth 5 still overlaps.
   */
  public final boolean overlaps(int x, int y, int halfWidth, int halfHeight) {
    return x + halfWidth < 0 || y + halfHeight < 0 || x - halfWidth > super.pixelWidth || y - halfHeight > super.pixelHeight ? false : true;
  }

  /**
   * Skips loading when path equals loadedPath. A path starting with "/" gets "/a" prefixed, and
   * any other path gets "/a/". A failed load leaves the previous tileSheet and tilesPerRow in
   * place.
   */
  public static void loadImage(String path) {
    if(loadedPath != null && loadedPath.equals(path)) {
      return;
    }

    try {
      String fullPath = (path.startsWith("/") ? "/a" : "/a/") + path;
      TileMap.tileSheet = Image.createImage(fullPath);
      // Number of TILE_SIZE-wide columns in the sheet; any remainder on the right is ignored.
      TileMap.tilesPerRow = TileMap.tileSheet.getWidth() / TileMap.TILE_SIZE;
    }

    catch(Exception ex) {
    }
  }

  public final void resetView() {
    super.createBuffer(super.viewWidth, super.viewHeight);
    this.setViewport(0, 0, 1, 1);
  }

  /**
   * Places the view's top-left corner half a view from the camera, so the camera point sits in the
   * middle.
   */
  public final void centerView() {
    this.moveView(TileMap2.camX - super.viewWidth / 2, TileMap2.camY - super.viewHeight / 2);
  }

  public final void moveViewTo(int x, int y) {
    this.moveView(x, y);
  }

  /**
   * clampSide is 2 or 3 after a left or right clamp, and clampEdge is 0 or 1 after a top or bottom
   * clamp; both are -1 otherwise.
   */
  private static int clampSide = -1;
  private static int clampEdge = -1;

  /**
   * Eases the camera an eighth of the way toward the target on each call, e.g. camX 0 toward 80
   * gives 10. A target still more than half a view away snaps the camera so the target sits 2
   * pixels inside that edge. Clamping to the map runs last, so the map edges win over both.
   */
  public final void followTarget(int targetX, int targetY) {
    TileMap2.camX = (TileMap2.camX * 7 + targetX) / 8;
    TileMap2.camY = (TileMap2.camY * 7 + targetY) / 8;
    if(targetX > TileMap2.camX + super.viewWidth / 2) {
      TileMap2.camX = targetX - super.viewWidth / 2 + 2;
    }

    if(targetX < TileMap2.camX - super.viewWidth / 2) {
      TileMap2.camX = targetX + super.viewWidth / 2 - 2;
    }

    if(targetY > TileMap2.camY + super.viewHeight / 2) {
      TileMap2.camY = targetY - super.viewHeight / 2 + 2;
    }

    if(targetY < TileMap2.camY - super.viewHeight / 2) {
      TileMap2.camY = targetY + super.viewHeight / 2 - 2;
    }

    // remember which map edges the camera was clamped against
    TileMap2.clampSide = -1;
    TileMap2.clampEdge = -1;
    // When the map is narrower than the view, both horizontal clamps apply and the later
    // right-edge one decides the result: viewWidth 176 and pixelWidth 160 set camX to 88, then 72,
    // with clampSide 3.
    if(TileMap2.camX < super.viewWidth / 2) {
      TileMap2.camX = super.viewWidth / 2;
      TileMap2.clampSide = 2;
    }

    if(TileMap2.camY < super.viewHeight / 2) {
      TileMap2.camY = super.viewHeight / 2;
      TileMap2.clampEdge = 0;
    }

    if(TileMap2.camX > super.pixelWidth - super.viewWidth / 2) {
      TileMap2.camX = super.pixelWidth - super.viewWidth / 2;
      TileMap2.clampSide = 3;
    }

    if(TileMap2.camY > super.pixelHeight - super.viewHeight / 2) {
      TileMap2.camY = super.pixelHeight - super.viewHeight / 2;
      TileMap2.clampEdge = 1;
    }
  }

  /**
   * The two fields use disjoint values, so a single query from 0 to 3 works: it returns the edge
   * if it was clamped in the last followTarget, else -1.
   */
  public static int getClampEdge(int edge) {
    return edge == TileMap2.clampSide ? TileMap2.clampSide : (edge == TileMap2.clampEdge ? TileMap2.clampEdge : -1);
  }

  /**
   * Negative of the view's left edge in map pixels; drawAtCamera negates it back.
   */
  public final int getOffsetX() {
    return super.viewWidth / 2 - TileMap2.camX;
  }

  public final int getOffsetY() {
    return super.viewHeight / 2 - TileMap2.camY;
  }

  /**
   * Exceptions from paint are swallowed and do not reach the caller.
   */
  public final void drawMapAt(Graphics g, int x, int y) {
    try {
      super.paint(g, x, y);
    }
    catch(Exception ex) {
    }
  }

  public final void drawAtCamera(Graphics g) {
    this.drawMapAt(g, -this.getOffsetX(), -this.getOffsetY());
  }

  /**
   * Clears the level state and grids so that the next loadLevel and loadImage read again. It then
   * releases each actor's sprite type, matching the acquire in readActor, before
   * Sprite.collectUnused and a collection.
   */
  public final void release() {
    this.levelId = -1;
    TileMap2.loadedPath = null;
    super.releaseBuffer();
    TileMap.tileSheet = null;
    super.tileIndexMap = null;
    super.tileFlags = null;
    super.cornerFlags = null;
    this.blocked = null;
    this.distances = null;
    this.cellStates = null;
    this.records = null;
    TileMap2.objects = null;
    // actors stays null until a level's actors have been read.
    if(null != TileMap2.actors) {
      for(int index = 0; index < TileMap2.actors.length; ++index) {
        Sprite.release(TileMap2.actors[index].type);
        TileMap2.actors[index] = null;
      }
    }

    Sprite.collectUnused();
    System.gc();
  }
}
