package app.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One object of a level (the player, an item, a coin, a hazard, a portal, the goal marker, a
 * platform...), built by GameScreen from a map actor. GameScreen calls update once a frame
 * for every live actor; that call runs the actor for the frame. The actor's state is also the
 * sequence its sprite plays. The sprite prototypes come from /sprites.bin, where each type also
 * carries its subtype (the kind of object).
 */
public final class Actor {

    public static final int TYPE_COUNT  = 256;

    public static final int TYPE_PLAYER = 12;
    public static final int TYPE_ITEM   = 13;

    // States as GameScreen sets them; some are given as a base plus one.
    public static final int  SPAWN_BASE    = -1;
    public static final byte STATE_OPEN    = -1;
    public static final byte STATE_DONE    = 0;
    public static final int  STATE_WAIT    = 0;
    public static final int  STATE_SPIN    = 0;
    public static final byte STATE_ALT_A   = 0;
    public static final byte STATE_ALT_B   = 1;
    public static final int  MODE_ACTIVATE = 1;

    // Player states.
    private static final int STAND   = 0;
    private static final int WALK    = 1;
    private static final int ACTION  = 2;
    private static final int SPECIAL = 3;
    private static final int HURT    = 4;

    // Item states: STATE_OPEN + 1 roams, STATE_DONE + 1 hides until the player comes near.
    private static final int ROAM = 0;
    private static final int HIDE = 1;

    // Hazard states.
    private static final int MOVE = 1;

    // Subtypes (kinds of object), read per type from the sprite file.
    private static final int SUB_SWITCH   = 1;
    private static final int SUB_COIN     = 3;
    private static final int SUB_HAZARD   = 6;
    private static final int SUB_PLATFORM = 9;
    private static final int SUB_PORTAL   = 14;
    private static final int SUB_GOAL     = 15;

    // Feet lie this far below the origin, as TileMap2.groundAt reads them.
    private static final int FEET = 22;
    private static final int HALF_WIDTH = 8;

    // Steps per direction code: 0 up, 1 down, 2 left, 3 right.
    private static final int[] STEP_X = { 0, 0, -1, 1 };
    private static final int[] STEP_Y = { -1, 1, 0, 0 };

    // Sprite facings for the same codes (Sprite.DIR_*: 0 up, 1 right, 2 down, 3 left).
    private static final int[] SPRITE_DIRS = { Sprite.DIR_UP, Sprite.DIR_DOWN, Sprite.DIR_LEFT, Sprite.DIR_RIGHT };

    public static boolean debugView = false;

    private static byte[] subtypes;
    private static Actor  caught;
    private static Image  portrait;

    public boolean alive = true;
    public int     type;
    public int     subtype;
    public int     health;
    public Sprite  source;
    public byte[]  data;
    public int     x;
    public int     y;
    public int     tier;
    public boolean highlighted;

    private TileMap2  map;
    private MapObject ride;
    private int       state = -1;
    private int       facing = 1;
    private int       heldDir = -1;
    private int       lastDir = -1;
    private int       timer;
    private int       hurtTimer;
    private boolean   special;
    private boolean   started;
    private boolean   onPortal = true;
    private boolean   leaving;
    private int       spawnX;
    private int       spawnY;
    private int       spawnTier;

    public Actor(int type, TileMap2 map) {
        this.type = type;
        this.map = map;
        // loadSprites must have run first; a type at or past the loaded prototype count throws
        // here.
        subtype = subtypes[type];
    }

    /**
     * Reads /sprites.bin: the image slots, the part table, then per prototype its subtype byte and
     * its frames and sequences. Each prototype's type is its own index.
     */
    public static void
    loadSprites() {
        // Any read failure ends loading silently, and the prototypes and subtypes after that point
        // stay unset.
        try {
            DataInputStream in = new DataInputStream(Main.openResource("/sprites.bin"));
            Sprite.allocate(in.readShort());
            Sprite.loadPackedData(in);
            int count = in.readShort();
            Sprite.allocateSprites(count);
            // Sized by the count in the file, not TYPE_COUNT.
            subtypes = new byte[count];
            for (int i = 0; i < count; i++) {
                subtypes[i] = in.readByte();
                Sprite p = new Sprite();
                p.type = i;
                p.loadFrames(in);
                Sprite.prototypes[i] = p;
            }
            in.close();
        } catch (Exception ignore) {
        }
    }

    /**
     * A running copy of a prototype playing the given sequence. Its type is acquired, so the
     * caller gives it back with Sprite.release.
     */
    public static Sprite
    createSprite(int type, int sequence) {
        Sprite s = new Sprite(Sprite.prototypes[type]);
        s.setAnimation(sequence);
        s.running = true;
        // Each createSprite pairs with one Sprite.release of the same type.
        Sprite.acquire(type);
        return s;
    }

    /**
     * The picture of the item caught last, drawn from its sprite for the item message.
     */
    public static Image
    portraitSprite() {
        // The picture is made once per caught item and kept until releasePortrait, dispose(true)
        // or the next catch clears it.
        if (portrait == null && caught != null) {
            try {
                Sprite s = caught.source;
                int width = s.getWidth();
                int height = s.getHeight();
                portrait = Image.createImage(width, height);
                s.paint(portrait.getGraphics(), -s.posX - s.minX, -s.posY - s.minY);
            } catch (Exception ignore) {
                portrait = null;
            }
        }
        return portrait;
    }

    // Frees the picture made for the item message once the message is closed.
    public static void
    releasePortrait() {
        portrait = null;
    }

    public final void
    setState(int state) {
        // The sequence restarts only on a real change, so setting the same state every frame keeps
        // it playing. A null source is allowed.
        if (this.state != state && source != null) {
            source.setAnimation(state);
        }
        this.state = state;
    }

    public final void
    setPosition(int x, int y, int tier) {
        this.x = x;
        this.y = y;
        this.tier = tier;
        if (isPlatform()) {
            // Each tier raises the actor 36 pixels, and a platform takes the map object within 2
            // pixels of its raised point. For example, tier 2 at y 100 looks at y 28.
            ride = objectAt(x, y - tier * 36);
        }
        // Every placement also becomes the spawn point.
        remember();
    }

    /**
     * Puts the actor on the ground under the given point: the tier is the number of raised cells
     * below it, and y is moved down by that many tiers.
     */
    public final void
    snapTo(int x, int y) {
        this.x = x;
        this.tier = map.countOpenCells(x, y);
        this.y = map.encodeCell(x, y);
        remember();
    }

    // The player comes back here when its health runs out.
    private void
    remember() {
        spawnX = x;
        spawnY = y;
        spawnTier = tier;
        sync();
    }

    public final boolean
    isAnchored() {
        return source.anchorX != 0 || source.anchorY != 0;
    }

    // Items and hazards move by themselves and are placed as authored.
    public final boolean
    isMoving() {
        return type == TYPE_ITEM || subtype == SUB_HAZARD;
    }

    public final void
    attach(MapObject object) {
        ride = object;
    }

    /**
     * Draw order: platforms first, then by depth (y).
     */
    public final boolean
    precedes(Actor other) {
        // Two non-platforms at equal y precede neither way.
        if (isPlatform() != other.isPlatform()) {
            return isPlatform();
        }
        return y < other.y;
    }

    public final int
    distanceTo(int x, int y) {
        // This is the Manhattan distance, so every range below covers a diamond, not a circle.
        return Math.abs(this.x - x) + Math.abs(this.y - y);
    }

    // Scenery can carry the platforms that continue it.
    public final boolean
    isStackable() {
        return subtype == 0 && type != TYPE_PLAYER && type != TYPE_ITEM;
    }

    public final boolean
    isPlatform() {
        return subtype == SUB_PLATFORM;
    }

    // True while the player holds a direction key (the camera leads that way).
    public final boolean
    isHeld(int dir) {
        return heldDir == dir;
    }

    public final int
    facing() {
        return facing;
    }

    // True once the player has entered a portal and the next level is being loaded.
    public final boolean
    isLeaving() {
        return leaving;
    }

    // True while the special is in use: the gadgets are put away.
    public final boolean
    usesSpecial() {
        return special;
    }

    public final void
    dispose(boolean all) {
        alive = false;
        ride = null;
        if (all) {
            caught = null;
            portrait = null;
        }
    }

    public final void
    draw(Graphics g, int offX, int offY) {
        // A platform may have moved the player after the player's own update, so the sprite is
        // resynced before painting.
        sync();
        // A hurt player blinks.
        if (hurtTimer > 0 && hurtTimer % 2 == 1) {
            return;
        }
        source.paint(g, offX, offY);
        if (debugView) {
            g.setColor(0xFF0000);
            g.drawRect(offX + x - HALF_WIDTH, offY + y - tier * 36 + FEET - 2, HALF_WIDTH * 2, 4);
            g.drawString(String.valueOf(subtype), offX + x, offY + y - tier * 36, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Runs the actor for one frame. The player gets 0 up, 1 down, 2 left, 3 right, 4 the gadget,
     * 5 the special, or -1; every other actor gets -1.
     */
    public final void
    update(int dir) {
        source.update();
        if (type == TYPE_PLAYER) {
            updatePlayer(dir);
        } else if (ride != null) {
            rideObject();
        } else if (type == TYPE_ITEM) {
            updateItem();
        } else if (subtype == SUB_HAZARD) {
            updateHazard();
        }
        sync();
    }

    private void
    sync() {
        source.posX = x;
        source.posY = y - tier * 36;
    }

    private void
    updatePlayer(int dir) {
        // Level events are checked once, on the player's first frame.
        if (!started) {
            started = true;
            GameScreen.instance.checkLevelEvents();
        }

        // The special key switches the special on and off once per press.
        if (dir == 5 && lastDir != 5) {
            special = !special;
        }
        lastDir = dir;

        heldDir = dir >= 0 && dir < 4 ? dir : -1;
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        // The timer is both the gadget cooldown and the ACTION display time. With 8 it fires at
        // most once every 9 frames, and never with the special on.
        if (timer > 0) {
            timer--;
        } else if (dir == 4 && !special) {
            timer = 8;
            useGadget();
        }

        boolean moved = false;
        if (heldDir >= 0) {
            facing = heldDir;
            source.forcedDirection = SPRITE_DIRS[heldDir];
            moved = step(heldDir, special ? 10 : 6);
        }

        // The state priority is hurt, then action, then standing, then special, then walk.
        setState(hurtTimer > 0 ? HURT : timer > 0 ? ACTION : !moved ? STAND : special ? SPECIAL : WALK);
        sync();
        // This runs after sync because touch tests sprite overlap.
        touch();
    }

    /**
     * The gadget reaches further the higher it is (menu position 2 to 5). It catches the nearest
     * item at its end and activates a switch there.
     */
    private void
    useGadget() {
        // The reach is 24 at menu position 2 and 60 at position 5. The target point lies that far
        // ahead, and anything within reach of that point counts.
        int reach = 24 + 12 * (GameScreen.instance.menuPos - 2);
        int px = x + STEP_X[facing] * reach;
        int py = y + STEP_Y[facing] * reach;

        for (int i = 0; i < GameScreen.actors.size(); i++) {
            Actor a = (Actor) GameScreen.actors.elementAt(i);
            // Every switch in range is activated, not just the nearest.
            if (a.alive && a.subtype == SUB_SWITCH && a.type != TYPE_ITEM && a.distanceTo(px, py) <= reach) {
                a.setState(MODE_ACTIVATE);
            }
        }

        Actor item = GameScreen.findNearest(px, py);
        if (item != null && item.alive && item.distanceTo(px, py) <= reach) {
            item.alive = false;
            caught = item;
            portrait = null;
            GameScreen.instance.markItemCollected(item.source.scale - 1);
        }
    }

    // What the player meets: coins, hazards, portals and the goal marker.
    private void
    touch() {
        boolean portal = false;
        for (int i = 0; i < GameScreen.actors.size(); i++) {
            Actor a = (Actor) GameScreen.actors.elementAt(i);
            // Items are skipped here, because only the gadget catches them.
            if (a == this || !a.alive || a.type == TYPE_ITEM || !source.intersects(a.source)) {
                continue;
            }
            switch (a.subtype) {
                case SUB_COIN:
                    a.alive = false;
                    GameScreen.instance.addCoin();
                    break;

                case SUB_HAZARD:
                    hurt();
                    break;

                case SUB_PORTAL:
                    portal = true;
                    // A portal works when it is entered, not when the player starts on it.
                    if (!onPortal && !leaving) {
                        leaving = true;
                        GameScreen.instance.selectLevel(a.source.scale);
                    }
                    break;

                case SUB_GOAL:
                    a.alive = false;
                    highlighted = true;
                    GameScreen.instance.markLevelCleared();
                    break;

                default:
                    break;
            }
        }
        onPortal = portal;
    }

    /**
     * A hazard takes one point of the player's health; when none is left the slot loses a life, the
     * lives panel shows, and the player starts again at its spawn point.
     */
    private void
    hurt() {
        // The player is immune for 30 frames after a hit, including right after a respawn.
        if (hurtTimer > 0) {
            return;
        }
        hurtTimer = 30;
        // Health is decremented first, so a respawn happens when it reaches 0 or less.
        if (--health > 0) {
            return;
        }
        GameScreen.instance.loseLife();
        GameScreen.instance.startFade();
        health = GameScreen.instance.getActiveSlot().health;
        x = spawnX;
        y = spawnY;
        tier = spawnTier;
    }

    private void
    updateItem() {
        if (state == HIDE) {
            if (near(100)) {
                setState(ROAM);
            }
            return;
        }
        // Roams in one direction for a while and turns when blocked.
        if (--timer <= 0 || !step(facing, 3)) {
            // abs(nextInt() % 30) lies in 0..29, giving 20 to 49 frames, and the facing below lies
            // in 0..3.
            timer = 20 + Math.abs(GameScreen.random.nextInt() % 30);
            facing = Math.abs(GameScreen.random.nextInt() % 4);
        }
    }

    private void
    updateHazard() {
        // Once awake, a hazard keeps chasing. Nothing here sets it back.
        if (state != MOVE) {
            if (near(120)) {
                setState(MOVE);
            }
            return;
        }
        Actor p = GameScreen.player;
        if (p.x != x) {
            // The hazard moves at most 2 pixels per axis so it never overshoots, and x moves
            // before y. A blocked x step still lets y move.
            step(p.x < x ? 2 : 3, Math.min(2, Math.abs(p.x - x)));
        }
        if (p.y != y) {
            step(p.y < y ? 0 : 1, Math.min(2, Math.abs(p.y - y)));
        }
    }

    private boolean
    near(int range) {
        return GameScreen.player != null && distanceTo(GameScreen.player.x, GameScreen.player.y) < range;
    }

    /**
     * Follows the map object; a platform also carries the player standing on it.
     */
    private void
    rideObject() {
        ride.update();
        int nx = ride.posX;
        // Adding the tier offset back makes sync draw the actor exactly at the ride's point.
        int ny = ride.posY + tier * 36;
        Actor p = GameScreen.player;
        // The player is tested against the sprite of the last sync and moved by the same delta
        // without a map check.
        if (isPlatform() && p != null && carries(p)) {
            p.x += nx - x;
            p.y += ny - y;
        }
        x = nx;
        y = ny;
    }

    private boolean
    carries(Actor a) {
        return source.containsPoint(a.x, a.y - a.tier * 36 + FEET);
    }

    /**
     * Moves up to speed pixels in a direction. Solid cells, the map's edge and a change of ground
     * height stop the move; a platform under the new point always carries.
     */
    private boolean
    step(int dir, int speed) {
        int nx = x + STEP_X[dir] * speed;
        int ny = y + STEP_Y[dir] * speed;
        // A move is all or nothing; a blocked step leaves the position unchanged.
        if (!canStand(nx, ny)) {
            return false;
        }
        x = nx;
        y = ny;
        return true;
    }

    private boolean
    canStand(int nx, int ny) {
        int sy = ny - tier * 36;
        // Feet over a platform allow the move without any map check.
        if (onPlatform(nx, sy + FEET)) {
            return true;
        }
        // The ground height is taken at the current point. Both feet must find the same height and
        // a cell state other than 0 or 1.
        int ground = map.groundAt(x, y - tier * 36);
        // This runs twice, for side -8 and side +8.
        for (int side = -HALF_WIDTH; side <= HALF_WIDTH; side += 2 * HALF_WIDTH) {
            int state = map.getCellState(nx + side, sy + FEET);
            if (state == 0 || state == 1 || map.groundAt(nx + side, sy) != ground) {
                return false;
            }
        }
        return true;
    }

    private boolean
    onPlatform(int px, int py) {
        for (int i = 0; i < GameScreen.actors.size(); i++) {
            Actor a = (Actor) GameScreen.actors.elementAt(i);
            if (a != this && a.isPlatform() && a.source.containsPoint(px, py)) {
                return true;
            }
        }
        return false;
    }

    private static MapObject
    objectAt(int x, int y) {
        MapObject[] list = MapObject.list;
        for (int i = 0; list != null && i < list.length; i++) {
            // The first object within 2 pixels on both axes wins. A null list gives null.
            if (Math.abs(list[i].posX - x) < 3 && Math.abs(list[i].posY - y) < 3) {
                return list[i];
            }
        }
        return null;
    }
}
