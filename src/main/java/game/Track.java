/*
 * Loads a race course's background layers, trigger tables, cell blocks and three sprite rows per
 * layer from resources, then scrolls and draws them each frame. load reads the track header and
 * its optional properties. loadLayers builds the static per-layer tables while layers is null,
 * then binds this instance's layers. prepare and start reset scroll state for a race. Each frame,
 * beginFrame gathers nearby overlay-row sprites into activeSprites, scrollTo moves the camera,
 * advances spawn points and handles the switch to the second layer, and draw paints layers, sprite
 * rows, active sprites and dust. markPosition runs level scripts for trigger rectangles, and
 * unloadLevel releases sprites and clears the layer table so the next loadLayers rebuilds it.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Track {

	/**
	 * Shared empty block set that start installs as CellBlock.current while an overlay layer is
	 * shown; scrollTo swaps the main layer's set back in.
	 */
	public static final CellBlock[]	emptyCells			= new CellBlock[0];

	/**
	 * Per-frame list reset by beginFrame and appended by addSprite. Neither checks the bound, so
	 * no more than 32 sprites may be collected in one frame.
	 */
	public static final Sprite[]	activeSprites		= new Sprite[32];

	public static int				activeSpriteCount;

	/**
	 * Layer map ids, kept from the first load call. Entry i names that layer's resources; id 12
	 * gives /b/b12, /b/sec12 and so on.
	 */
	public static byte[]			mapIds;

	public static Layer[]			layers;

	/**
	 * Per layer, pairs of words per trigger. Bit 31 of the second word marks a fired once-only
	 * trigger; prepare clears it.
	 */
	public static int[][]			triggerData;

	public static CellBlock[][]		blockSets;

	/**
	 * Set by queryLayerFlags when a caller passes true for a point past triggerThreshold; cleared
	 * when the point falls on the fallback layer.
	 */
	public static boolean			turnFlag;

	/**
	 * Per layer, the sprite row drawn by scrollRow after the active sprites, so it appears in
	 * front of them.
	 */
	public static Sprite[][]		frontSprites;

	/**
	 * Per layer, the sprite row drawn by scrollRow before the active sprites, so it appears behind
	 * them.
	 */
	public static Sprite[][]		backSprites;

	/**
	 * Per layer, the sprite row that beginFrame sweeps into activeSprites.
	 */
	public static Sprite[][]		overlaySprites;

	/**
	 * Smallest offsetY among all layers, starting from 1024.
	 */
	public static short				minLayerSize;
	public byte						mainLayerIndex;
	public byte						secondLayerIndex;
	/**
	 * Layer indexes of -1 mean that layer is not used.
	 */
	public byte						topLayerIndex		= -1;
	public byte						bottomLayerIndex	= -1;
	public byte						overlayLayerIndex;
	public byte						fallbackLayerIndex;
	public byte						startLayerIndex;
	public short[]					pathNodes;
	public short					startX;
	public short					triggerX;
	public short					originX;
	public short					scrollLimit;
	/**
	 * The value -1000 means no override; loadLayers only applies values above it.
	 */
	public short					overrideX			= -1000;
	public short					overrideY			= -1000;
	public boolean					wrapEnabled;
	public byte						spawnMode;
	public byte						moveMode;
	public short					limitLeft;
	public short					limitRight;
	public short					baseY;
	public int						frameCount;
	/**
	 * Cache key for image slot 5; unloadLevel resets both to -1 so the next load reads the image
	 * again.
	 */
	public static int				lastLayerKey		= -1;
	public static int				lastFrame			= -1;
	public static int				backgroundColor;
	public int						fillColor;
	public int						viewHeight;
	public int						midHeight;
	public int						timerLimit;
	public Layer					secondaryLayer;
	public Layer					mainLayer;
	public Layer					overlayLayer;
	public Layer					fallbackLayer;
	public Layer					bottomLayer;
	public Layer					topLayer;
	// ring buffer of dust effects, read from dustHead up to dustTail
	private Sprite[]				dustEffects			= new Sprite[4];
	/**
	 * One flag per ring slot, telling updateDust and hitsDust which vertical frame the effect
	 * belongs to.
	 */
	private boolean[]				dustFlags			= new boolean[4];
	private int[]					dustPositions		= new int[8];
	private byte					dustHead			= 0;
	private byte					dustTail			= 0;
	public int						cameraX;
	public int						cameraY;
	public int						layerWidth;
	public int						layerLimit;
	public int						triggerThreshold;
	public short[]					spawnXs;
	public int						nextSpawnX;
	public int						spawnIndex;
	public static boolean			restartPending;
	public static boolean			scrollActive;
	public boolean					scrolled;
	public boolean					pendingFlip;
	/**
	 * Last tile checked by markPosition, one pair for height 0 and one for other heights; start
	 * resets both pairs to -1.
	 */
	private static int				lastTileX0;
	private static int				lastTileY0;
	private static int				lastTileX1;
	private static int				lastTileY1;
	/**
	 * Start indexes into sprite rows, carried between frames by draw's scrollRow calls.
	 */
	private int						frontScroll;
	private int						backScroll;
	private int						overlayFrontScroll;
	private int						pendingFrontScroll;
	private int						overlayBackScroll;
	private int						pendingBackScroll;
	/**
	 * Start index of beginFrame's sweep over the overlay row.
	 */
	private int						sweepIndex;
	public short					spawnDelay;
	public short					fadeSpeed;
	public short					animFrames;
	public int						hudColor;
	public short					scrollBias;
	public int						startDelay;
	public short					cycleTime;
	public byte						wrapTile;
	public int						groundColor;
	public int						rangeMin;
	public int						rangeMax;

	public byte						rightDirection;
	public byte						leftDirection;
	public byte						cellScale;
	public short					effectId;
	public boolean					autoReset;
	public Sprite[]					idleSprites;
	public int						tileOffset;
	public int						negativeOffset;
	public short[]					heightOffsets;
	public int						boundsWidth;
	public int						boundsHeight;
	public short					minDelay;
	public short					cameraSpeed;
	public byte						chainMode;
	public short					cameraLimit;
	public int						gravity;
	public int						jumpSpeed;
	// Properties 41 to 44: the finish line-up distance ahead of the player, and display switches.
	public short					finishX;
	public boolean					hideEnergy;
	public boolean					raining;
	public boolean					staticScene;
	public int						friction;
	public int						baseOffset;
	public int						extraOffset;
	/** The result of the last finished race, kept for Progress.finalResult. */
	public static int				result;

	/**
	 * Properties 17 and 18 replace these defaults.
	 */
	public Track() {

		rangeMin = 33;
		rangeMax = 33;
	}

	/**
	 * Reads the fixed header and then the optional property list. Every default is set again here,
	 * so a reused Track does not keep values from an earlier track.
	 */
	public final void load(DataInputStream in, byte[] ids, byte startLayer, short frames) throws Exception {

		if (Track.mapIds == null) {

			Track.mapIds = ids;
		}
		mainLayerIndex = in.readByte();
		secondLayerIndex = in.readByte();
		pathNodes = Level.readShorts(in);
		startX = triggerX = in.readShort();
		originX = in.readShort();
		frameCount = in.readShort();
		// Both bytes are read unsigned, so 200 stays 200 and the second becomes -200.
		tileOffset = in.readByte() & 0xFF;
		negativeOffset = -(in.readByte() & 0xFF);
		heightOffsets = Level.readShorts(in);
		boundsWidth = in.readShort();
		boundsHeight = in.readShort();

		overlayLayerIndex = -1;
		startLayerIndex = startLayer;
		animFrames = frames;
		fallbackLayerIndex = -1;
		limitLeft = -1000;
		limitRight = -1000;
		baseY = 0;
		hudColor = 0xD88A4C;
		cycleTime = -1;
		scrollLimit = originX;
		spawnMode = 0;
		startDelay = 0;
		scrollBias = -80;
		cellScale = 2;
		moveMode = -1;
		effectId = -1;
		autoReset = false;
		gravity = 512;
		jumpSpeed = 50;
		wrapEnabled = false;
		finishX = 0;
		hideEnergy = false;
		raining = false;
		staticScene = false;
		// fillColor copies the static backgroundColor as it stands at load time.
		fillColor = backgroundColor;
		viewHeight = 120;
		// midHeight is worked out before the property loop, so property 37 does not change it;
		// only property 39 does, giving 60 by default.
		midHeight = viewHeight >> 1;
		timerLimit = -1;

		// optional properties, each prefixed by its type byte
		short count = in.readShort();
		for (int i = 0; i < count; i++) {
			byte type;
			// A type not listed here reads no payload, so every later property would be read from
			// the wrong offset. The stream must hold only types 0 to 44.
			switch (type = in.readByte()) {

				case 0 :
					topLayerIndex = in.readByte();

					break;
				case 1 :
					bottomLayerIndex = in.readByte();

					break;
				case 2 :
					overlayLayerIndex = in.readByte();

					break;
				case 3 :
					spawnDelay = in.readShort();

					break;

				case 4 :
					overrideX = in.readShort();

					break;

				case 5 :
					overrideY = in.readShort();

					break;

				case 6 :
					triggerX = in.readShort();

					break;

				case 7 :
					limitLeft = in.readShort();

					break;
				case 8 :
					limitRight = in.readShort();

					break;
				case 9 :
					startLayerIndex = in.readByte();

					break;
				case 10 :
					animFrames = in.readShort();

					break;
				case 11 :
					hudColor = in.readInt();

					break;
				case 12 :
					cycleTime = in.readShort();

					break;
				case 13 :
					fadeSpeed = in.readShort();

					break;

				case 14 :
					wrapTile = in.readByte();

					break;
				case 15 :
					scrollLimit = in.readShort();

					break;

				case 16 :
					spawnMode = in.readByte();

					break;
				case 17 :
					rangeMin = in.readByte() & 0xFF;

					break;
				case 18 :
					rangeMax = in.readByte() & 0xFF;

					break;
				case 19 :
					minDelay = in.readShort();
					// Values below 2 are raised to 2, so 0 or 1 become 2.
					if (minDelay < 2) {
						minDelay = 2;
					}

					break;
				case 20 :
					cameraSpeed = in.readShort();

					break;
				case 21 :
					chainMode = in.readByte();

					break;
				case 22 :
					cameraLimit = in.readShort();

					break;
				case 23 :
					groundColor = in.readInt();

					break;
				case 24 :
					spawnXs = Level.readShorts(in);

					break;
				case 25 :
					startDelay = in.readShort();

					break;
				case 26 :
					// Stored negated, so a stored 80 gives -80, the same as the default.
					scrollBias = (short) -in.readShort();

					break;
				case 27 :
					leftDirection = in.readByte();

					break;
				case 28 :
					rightDirection = in.readByte();

					break;
				case 29 :
					moveMode = in.readByte();

					break;
				case 30 :
					cellScale = in.readByte();

					break;
				case 31 :
					// Scaled by 256 and truncated to a short: 3 becomes 768, and only inputs from
					// -128 to 127 keep their value.
					baseY = (short) (in.readShort() << 8);

					break;
				case 32 :
					// An unsigned byte gives 0 to 255, so any present property 32 enables the idle
					// sprites below.
					effectId = (short) (in.readByte() & 0xFF);

					break;
				case 33 :
					autoReset = in.readBoolean();

					break;
				case 34 :
					gravity = in.readShort();

					break;
				case 35 :
					jumpSpeed = in.readShort();

					break;
				case 36 :
					fillColor = in.readInt();

					break;
				case 37 :
					viewHeight = in.readShort();

					break;
				case 38 :
					timerLimit = in.readInt();

					break;
				case 39 :
					midHeight = in.readShort();

					break;
				case 40 :
					wrapEnabled = in.readBoolean();

					break;
				case 41 :
					finishX = in.readShort();

					break;
				case 42 :
					hideEnergy = in.readBoolean();

					break;
				case 43 :
					raining = in.readBoolean();

					break;
				case 44 :
					staticScene = in.readBoolean();

					break;
			}
		}

		// All 12 slots are always allocated but filled only when effectId is set; unloadLevel
		// releases them only in that case.
		idleSprites = new Sprite[12];
		if (effectId > -1) {
			int i = 0;
			for (; i < 12; i++) {
				idleSprites[i] = Level.createSprite(effectId, false, -1);
			}
		}

		// The -1 default makes moveMode follow spawnMode.
		if (moveMode < 0) {
			moveMode = spawnMode;
		}
	}

	/**
	 * Builds one sprite from the section stream, sets it running and visible, and primes its
	 * animation. It then registers its sprite index with Sprite.acquire, which releaseSprites
	 * balances with Sprite.release.
	 */
	private Sprite readSprite(DataInputStream in) throws Exception {
		Sprite obj = new Sprite();
		obj.loadProps(in);
		obj.running = true;
		obj.visible = true;
		// A forcedDirection of -1 is read as 1.
		if (obj.forcedDirection == -1)
			obj.forcedDirection = 1;

		if (obj.currentAnimIndex >= 0) {
			obj.setAnimation(obj.currentAnimIndex);
			obj.update();
		}
		Sprite.acquire(obj.spriteIndex);

		return obj;
	}

	/**
	 * Makes the start layer both the fallback and the second layer. Layers must already be loaded,
	 * and the level's start delay is copied to the layer speed only when it is positive.
	 */
	public final void prepareStart() {

		fallbackLayerIndex = startLayerIndex;
		secondLayerIndex = startLayerIndex;
		fallbackLayer = layers[fallbackLayerIndex];
		if (Level.instance.startDelay > 0) {
			fallbackLayer.speed = Level.instance.startDelay;
		}
	}

	/**
	 * On the first call after unloadLevel this builds every static table. Later calls skip to the
	 * binding at the end. frame selects which frame of the tile image set is read.
	 */
	public final void loadLayers(int frame) throws Exception {
		int count = mapIds.length;
		int maxWidth;
		Layer widestLayer;
		if (layers == null) {

			// Starting at 1024 lets any smaller layer offsetY lower the minimum.
			minLayerSize = 1024;
			layers = new Layer[count];
			maxWidth = 0;
			widestLayer = null;
			for (int layerIndex = 0; layerIndex < count; layerIndex++) {

				Layer bg = new Layer(GameCanvas.width,
						GameCanvas.height);
				byte newMapId = mapIds[layerIndex];
				// The name starts with "/", so the "/b" prefix gives /b/b12 for id 12.
				String fileName = "/b" + Integer.toString(newMapId);
				DataInputStream in = new DataInputStream(this.getClass()
						.getResourceAsStream(
								(fileName.startsWith("/") ? "/b"
										: "/b/")
										+ fileName));
				bg.load(in);
				in.close();
				// Each layer is laid out as a single lap before its width is measured.
				bg.setTiles(0, 0, 1, 1);

				if (bg.offsetY < minLayerSize) {
					minLayerSize = (short) bg.offsetY;
				}

				// Only tiled layers take part. The widest is then fitted to the screen width.
				if (bg.tiled) {

					bg.drawWidth = Layer.tileSize * bg.columns;

					if (bg.drawWidth > maxWidth) {

						maxWidth = bg.drawWidth;
						widestLayer = bg;
					}
				}
				layers[layerIndex] = bg;
			}

			if (widestLayer != null)
				widestLayer.fitTo(GameCanvas.width, maxWidth);

			Layer bg = layers[0];
			// The tile image in slot 5 is reloaded only when layer 0's key or the frame differs
			// from the last load.
			if (bg.key != lastLayerKey || lastFrame != frame) {
				lastFrame = frame;
				lastLayerKey = bg.key;

				GMIDlet.images[5] = null;
				GMIDlet.imageFlags[5] = 0;
				String fileName = "/bg" + Integer.toString(lastLayerKey);
				DataInputStream in = new DataInputStream(this.getClass()
						.getResourceAsStream(
								(fileName.startsWith("/") ? "/b"
										: "/b/")
										+ fileName));
				GMIDlet.readImageSet(in, GMIDlet.images, GMIDlet.imageFlags, 5,
						lastFrame, false);
				in.close();
			}

			Layer.tileImage = GMIDlet.images[5];
			// Tiles per image row; a 256-pixel-wide image with 16-pixel tiles gives 16.
			Layer.tileCount = Layer.tileImage.getWidth()
					/ Layer.tileSize;

			triggerData = new int[count][];
			frontSprites = new Sprite[count][];
			backSprites = new Sprite[count][];
			overlaySprites = new Sprite[count][];
			blockSets = new CellBlock[count][];

			for (int layerIndex = 0; layerIndex < count; layerIndex++) {

				byte newMapIdx = mapIds[layerIndex];
				String fileName = "/sec" + Integer.toString(newMapIdx);
				DataInputStream in = new DataInputStream(this.getClass()
						.getResourceAsStream(
								(fileName.startsWith("/") ? "/b"
										: "/b/")
										+ fileName));
				// Section layout: a skipped byte, the trigger count, each trigger as an int and an
				// unsigned short, block rows and block count, the blocks, a skipped short, then
				// the front, back and overlay sprite lists, each with a count.
				try {
					in.readByte();

					short secCount = in.readShort();

					int[] secData = new int[secCount * 2];
					triggerData[layerIndex] = secData;
					for (int j = 0; j < secCount; j++) {
						secData[j * 2] = in.readInt();
						// The unsigned 16-bit flag word leaves bit 31 clear for the fired mark.
						secData[(j * 2) + 1] = in.readShort() & 0xFFFF;
					}

					short blockRows = in.readShort();
					short blockCount = in.readShort();

					blockSets[layerIndex] = new CellBlock[blockCount];

					CellBlock[] cellBlocks = blockSets[layerIndex];

					CellBlock.setStride(blockRows);
					for (int j = 0; j < blockCount; j++) {

						CellBlock blockRow = new CellBlock();
						blockRow.loadBlock(in);
						cellBlocks[j] = blockRow;
					}

					in.readShort();

					short spriteCount = in.readShort();

					Sprite[] sprites = new Sprite[spriteCount];
					for (int j = 0; j < spriteCount; j++) {
						sprites[j] = readSprite(in);
					}
					frontSprites[layerIndex] = sprites;

					spriteCount = in.readShort();
					sprites = new Sprite[spriteCount];
					for (int j = 0; j < spriteCount; j++) {
						sprites[j] = readSprite(in);
					}
					backSprites[layerIndex] = sprites;

					spriteCount = in.readShort();
					sprites = new Sprite[spriteCount];
					for (int j = 0; j < spriteCount; j++) {
						sprites[j] = readSprite(in);
					}
					overlaySprites[layerIndex] = sprites;

					in.close();
					Sprite.cleanup();

				} catch (NullPointerException e) {
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// These bindings run on every call, using this instance's indexes against the shared
		// layers.
		mainLayer = layers[mainLayerIndex];
		if (secondLayerIndex >= 0) {
			secondaryLayer = layers[secondLayerIndex];
			if (overrideX > -1000) {
				secondaryLayer.offsetX = overrideX;
			}
			if (overrideY > -1000) {
				secondaryLayer.offsetY = overrideY;
			}

			if (spawnXs == null) {
				spawnXs = new short[1];
				// Without property 24, the single spawn point is the secondary layer's x offset,
				// or the main layer's width when that offset is 0. prepare and start read
				// spawnXs[0], so it must be set by here.
				spawnXs[0] = (short) (secondaryLayer.offsetX == 0 ? mainLayer.width
						: secondaryLayer.offsetX);
			}
		}
		if (overlayLayerIndex >= 0) {
			overlayLayer = layers[overlayLayerIndex];
		}
		if (topLayerIndex >= 0) {
			topLayer = layers[topLayerIndex];
		}
		if (bottomLayerIndex >= 0) {
			bottomLayer = layers[bottomLayerIndex];
		}
		// Until prepare runs, one lap equals the whole main layer.
		layerWidth = mainLayer.width;
		layerLimit = layerWidth;
	}

	/**
	 * Tiles the main, top and bottom layers laps times and makes layerWidth one lap, so a main
	 * width of 3000 with 3 laps gives 1000 and layerLimit 3000. It also resets the scroll, switch
	 * and sprite-row state for a new race.
	 */
	public final void prepare(int laps) {

		if (topLayer != null) {
			topLayer.setTiles(0, 0, laps, 1);
		}
		if (bottomLayer != null) {
			bottomLayer.setTiles(0, 0, laps, 1);
		}

		mainLayer.setTiles(0, 0, laps, 1);
		layerWidth = mainLayer.width / laps;
		layerLimit = mainLayer.width;
		restartPending = false;
		scrollActive = false;
		scrolled = false;
		pendingFlip = false;
		// 10000000 means no scroll switch has happened yet; scrollTo tests for this exact value.
		triggerThreshold = 10000000;
		turnFlag = false;
		sweepIndex = 0;
		backScroll = 0;
		frontScroll = 0;
		overlayFrontScroll = 0;
		pendingFrontScroll = 0;
		overlayBackScroll = 0;
		pendingBackScroll = 0;

		// Target lap for sprite rows: laps - 1 when laps > 1, so 3 laps gives 2; for one lap, 1
		// when an overlay exists and 0 otherwise.
		int lapShift = overlayLayer == null ? 0 : 1;
		if (laps > 1) {
			lapShift = laps - 1;
		}

		// Re-arms once-only triggers on the layers a race can reach.
		clearTriggerFlags(triggerData[mainLayerIndex]);
		if (secondLayerIndex >= 0) {
			clearTriggerFlags(triggerData[secondLayerIndex]);
		}

		if (!GameCanvas.fullGame) {
			shiftSprites(frontSprites[mainLayerIndex], lapShift);
			shiftSprites(backSprites[mainLayerIndex], lapShift);
			shiftSprites(overlaySprites[mainLayerIndex], lapShift);
		}

		CellBlock.current = blockSets[mainLayerIndex];
		CellBlock.setBounds(layerWidth, (laps - 1) * layerWidth);

		spawnIndex = 0;
		// With spawnXs[0] = 400 and layerWidth 1000, the first spawn is at 1400.
		nextSpawnX = spawnXs[0] + layerWidth;
	}

	/**
	 * Resets the spawn cursor and trigger threshold for a race start. The cleared tile caches make
	 * the first markPosition call always scan.
	 */
	public final void start() {

		if (overlayLayer == null) {
			CellBlock.current = blockSets[mainLayerIndex];
		} else {
			CellBlock.current = emptyCells;
		}
		triggerThreshold = 10000000;
		spawnIndex = 0;
		nextSpawnX = spawnXs[0] + layerWidth;
		lastTileX0 = -1;
		lastTileY0 = -1;
		lastTileX1 = -1;
		lastTileY1 = -1;
	}

	/**
	 * Releases each sprite's index and returns null, so a caller can clear the slot in the same
	 * assignment.
	 */
	private Sprite[] releaseSprites(Sprite[] list) {

		if (list == null) {
			return null;
		}
		for (int i = 0; i < list.length; i++) {
			Sprite obj = list[i];
			if (obj != null) {

				Sprite.release(obj.spriteIndex);
			}
		}

		return null;
	}

	/**
	 * Needs the sprite tables that loadLayers built. Clearing the image cache and layers makes the
	 * next loadLayers rebuild everything and reload slot 5.
	 */
	public final void unloadLevel() {

		for (int i = 0; i < backSprites.length; i++) {
			backSprites[i] = releaseSprites(backSprites[i]);
		}
		for (int i = 0; i < frontSprites.length; i++) {
			frontSprites[i] = releaseSprites(frontSprites[i]);
		}
		for (int i = 0; i < overlaySprites.length; i++) {
			overlaySprites[i] = releaseSprites(overlaySprites[i]);
		}

		lastLayerKey = -1;
		lastFrame = -1;
		layers = null;
		int i;
		if (effectId > -1) {
			for (i = 0; i < idleSprites.length; i++) {

				Sprite.release(idleSprites[i].spriteIndex);
			}
			effectId = -1;
		}
		idleSprites = null;
	}

	/**
	 * Flag words sit at odd indexes; masking bit 31 turns 0x80001083 back into 0x00001083.
	 */
	private final void clearTriggerFlags(int[] data) {

		if (data == null) {
			return;
		}
		int length = data.length;
		int i = 1;
		for (; i < length; i += 2) {
			data[i] &= 0x7FFFFFFF;
		}
	}

	/**
	 * Moves each sprite into lap count. With layerWidth 1000 and count 2, x = 350 or x = 2350 both
	 * become 2350. The list must not hold nulls.
	 */
	private void shiftSprites(Sprite[] list, int count) {

		if (list == null) {
			return;
		}

		for (Sprite sprite : list) {
			sprite.x %= layerWidth;
			sprite.x += count * layerWidth;

		}
	}

	/**
	 * The list must be non-null and hold no nulls.
	 */
	public final void offsetSprites(Sprite[] list, int offsetX) {
		int length = list.length;
		int i = 0;
		for (; i < length; i++) {

			Sprite obj = list[i];
			obj.x += offsetX;
		}
	}

	/**
	 * Moves sprites at or past scrollX back two laps; with layerWidth 1000, a sprite at 1700
	 * against scrollX 1600 goes to -300.
	 */
	private void wrapSprites(Sprite[] list, int scrollX) {

		if (list == null) {
			return;
		}

		for (Sprite sprite : list) {
			if (sprite.x >= scrollX) {
				sprite.x -= layerWidth << 1;
			}

		}
	}

	public final void scrollTo(int x, int y) {
		cameraX = x;
		cameraY = y;
		Level level = Level.instance;
		// Passing the first lap drops the overlay for the rest of the race and restores the main
		// layer's cell blocks.
		if (overlayLayer != null && cameraX > layerWidth) {

			overlayLayer = null;
			overlayLayerIndex = -1;
			CellBlock.current = blockSets[mainLayerIndex];
			CellBlock.scrollTo(layerWidth);
		}

		// Spawn points repeat every lap. With layerWidth 1000, spawnXs {400, 800} and the player
		// at 1200, lap is 1 and the next spawn is 1800. A result not past the old point is pushed
		// one lap further.
		if (cameraX + Level.screenWidth >= nextSpawnX) {
			int oldSpawnX = nextSpawnX;
			int lap = level.player.x / layerWidth;
			spawnIndex++;
			if (spawnIndex >= spawnXs.length) {
				spawnIndex = 0;
			}
			nextSpawnX = (lap * layerWidth) + spawnXs[spawnIndex];
			if (nextSpawnX <= oldSpawnX) {
				nextSpawnX += layerWidth;
			}

			if (lap >= wrapTile) {
				level.checkOpponent();
			}

			if (scrollActive) {

				// On the first crossing after a switch, the old spawn point becomes the threshold.
				// Sprites beyond the threshold plus a quarter screen are wrapped back; with a
				// threshold of 1400 and a 240-wide screen, the limit is 1460.
				if (triggerThreshold == 10000000) {
					triggerThreshold = oldSpawnX;
					nextSpawnX += layerWidth;

					int limit = triggerThreshold + (Level.screenWidth / 4);

					wrapSprites(frontSprites[mainLayerIndex], limit);
					wrapSprites(backSprites[mainLayerIndex], limit);
					wrapSprites(overlaySprites[mainLayerIndex], limit);
				}
				// Runs once. When the second layer is the start layer, draw also renders that
				// layer's rows via pendingFlip, so its sprites are shifted to start at the
				// threshold.
				if (!scrolled) {

					if (secondLayerIndex == startLayerIndex) {

						pendingFlip = true;

						offsetSprites(frontSprites[secondLayerIndex],
								triggerThreshold);
						offsetSprites(backSprites[secondLayerIndex],
								triggerThreshold);
						wrapSprites(frontSprites[mainLayerIndex],
								triggerThreshold);
					}

					Racer.noSpinout = true;
				}
				scrolled = true;
				level.playSound(45, 0, true);
			}
		}

		// Grows the tiling one lap ahead of the camera: width 3000 and layerWidth 1000 give 4
		// copies, or 3 once scrolled.
		if (cameraX + Level.screenWidth >= layerLimit) {
			layerLimit += layerWidth;

			int laps = (mainLayer.width / layerWidth) + 1;
			if (!scrolled) {
				mainLayer.setTiles(0, 0, laps, 1);
			} else {
				mainLayer.setTiles(0, 0, laps - 1, 1);
			}
		}
		if (topLayer != null) {
			topLayer.scrollTo(x - topLayer.offsetX, y - topLayer.offsetY);
		}
		if (bottomLayer != null) {
			bottomLayer.scrollTo(x - bottomLayer.offsetX, y - bottomLayer.offsetY);
		}
		mainLayer.scrollTo(x - mainLayer.offsetX, y - mainLayer.offsetY);
	}

	/**
	 * Paints back to front: top layer, background fill with main, fallback or second layer, back
	 * sprite rows, trails, dust, active sprites, front rows, bottom layer, and ground fill. Active
	 * sprites come as beginFrame and addSprite left them.
	 */
	public final void draw() {
		int xPos;
		Graphics g;
		(g = GMIDlet.graphics).setClip(0, 0, Level.screenWidth,
				Level.screenHeight);
		// Screen y of the main layer's top, moved down by the HUD offset.
		int yPos = (mainLayer.offsetY - cameraY) + Level.instance.hudOffset;
		if (topLayer != null) {

			topLayer.drawAt(cameraX - topLayer.offsetX, cameraY
					- topLayer.offsetY);
		}

		g.setClip(0, 0, Level.screenWidth, Level.screenHeight);
		if (overlayLayer == null) {

			// The main layer shows until a switch and then while the threshold is still right of
			// the screen's left edge.
			if (!scrolled || triggerThreshold > cameraX) {
				g.setColor(backgroundColor);
				g.fillRect(0, yPos, Level.screenWidth, mainLayer.height
						- Level.instance.hudOffset);
				mainLayer.drawAt(cameraX - mainLayer.offsetX, cameraY
						- mainLayer.offsetY);
			}

			if (scrolled) {

				g.setClip(0, 0, Level.screenWidth, Level.screenHeight);
				g.setColor(fallbackLayerIndex >= 0 ? fillColor
						: backgroundColor);
				int k;
				// k is the threshold's screen x, clamped to 0. A threshold of 1500 with the camera
				// at 1400 gives 100, and the fill covers x 100 to the right edge.
				if ((k = triggerThreshold - cameraX) < 0) {
					k = 0;
				}
				g.fillRect(k, yPos, Level.screenWidth - k, mainLayer.height
						- Level.instance.hudOffset);

				// A fallback layer takes priority over the second layer.
				if (fallbackLayerIndex >= 0) {
					fallbackLayer.drawAt(cameraX
							- (triggerThreshold - fallbackLayer.offsetX),
							cameraY - fallbackLayer.offsetY);
				} else if (secondLayerIndex >= 0) {
					secondaryLayer
							.drawAt(cameraX
									- (triggerThreshold - mainLayer.offsetX),
									cameraY - secondaryLayer.offsetY);
				}
			}
		} else {

			int i = cameraY - mainLayer.offsetY;

			// Near the first lap's end the main layer is drawn from xPos with fills on both sides.
			// With layerWidth 1000, a 240-wide screen, the camera at 900 and offsetX 0, xPos is
			// 100.
			if (cameraX > layerWidth - Level.screenWidth) {

				xPos = mainLayer.offsetX + layerWidth - cameraX;
				g.setColor(backgroundColor);
				g.fillRect(xPos, yPos, Level.screenWidth - xPos,
						mainLayer.height - Level.instance.hudOffset);
				mainLayer.drawAt(cameraX - mainLayer.offsetX, i);

				g.setClip(0, 0, Level.screenWidth, Level.screenHeight);
				g.setColor(backgroundColor);
				g.fillRect(0, yPos, xPos, mainLayer.height
						- Level.instance.hudOffset);
			} else if (cameraX < layerWidth) {

				g.setColor(backgroundColor);
				g.fillRect(0, yPos, Level.screenWidth, mainLayer.height
						- Level.instance.hudOffset);
				overlayLayer
						.drawAt(cameraX - overlayLayer.offsetX, i);
			}
		}

		g.setClip(0, 0, Level.screenWidth, Level.screenHeight);
		backScroll = scrollRow(backSprites[mainLayerIndex],
				backScroll, Level.screenWidth);

		// The overlay's own rows are drawn only when they belong to a different layer.
		if (overlayLayer != null && overlayLayerIndex != mainLayerIndex) {

			overlayBackScroll = scrollRow(
					backSprites[overlayLayerIndex],
					overlayBackScroll, Level.screenWidth);
		}

		if (pendingFlip) {

			pendingBackScroll = scrollRow(
					backSprites[secondLayerIndex], pendingBackScroll,
					Level.screenWidth);
		}

		int spriteOffX = -cameraX;
		int spriteOffY = mainLayer.offsetY - cameraY;
		GMIDlet.graphics.setColor(hudColor);
		// Sprites with bit 0x10 set are cast to Racer, so only Racers may carry that bit.
		for (int i = 0; i < Track.activeSpriteCount; i++) {

			Sprite obj;
			if ((obj = activeSprites[i]).visible && (obj.userData & 0x10) != 0) {
				Level.instance.drawTrail((Racer) obj, spriteOffY);
			}
		}
		updateDust();

		for (int i = 0; i < Track.activeSpriteCount; i++) {
			Sprite obj;
			// With both 0x30 bits set, drawRacer paints the sprite unless skipSprites is set. With
			// 0x10 alone, a visible running Racer also gets its shadow first. hitOffsetY has 8
			// fraction bits, so 768 lifts by 3 pixels.
			if (((obj = activeSprites[i]).userData & 0x30) == 48) {

				if (!Level.skipSprites) {
					Level.instance.drawRacer(obj, obj.hitOffsetY >> 8);
				}
			} else {
				if ((obj.userData & 0x30) == 16 && obj.visible && obj.running) {
					Racer obj1;
					(obj1 = (Racer) obj).shadow.paint(spriteOffX
							+ obj.x, spriteOffY + obj.y
							+ (obj1.pendingFlags >> 8));
				}

				obj.paint(spriteOffX, spriteOffY + (obj.hitOffsetY >> 8));
			}
		}

		frontScroll = scrollRow(frontSprites[mainLayerIndex], frontScroll,
				Level.screenWidth);

		if (overlayLayer != null && overlayLayerIndex != mainLayerIndex) {

			overlayFrontScroll = scrollRow(
					frontSprites[overlayLayerIndex], overlayFrontScroll,
					Level.screenWidth);
		}

		if (pendingFlip) {

			pendingFrontScroll = scrollRow(
					frontSprites[secondLayerIndex], pendingFrontScroll,
					Level.screenWidth);
		}

		if (bottomLayer != null) {
			bottomLayer.drawAt(cameraX - bottomLayer.offsetX, cameraY
					- bottomLayer.offsetY);
		}

		// Fills below the main layer's bottom edge. Offset 0, height 200 and cameraY 40 give 160,
		// so a 208-high screen gets 48 ground rows.
		if ((xPos = (mainLayer.offsetY + mainLayer.height) - cameraY) < Level.screenHeight) {
			g.setColor(groundColor);
			g.setClip(0, 0, Level.screenWidth, Level.screenHeight);
			g.fillRect(0, xPos, Level.screenWidth, Level.screenHeight - xPos);
		}
	}

	/**
	 * Picks the layer holding x and returns its flags, plus bit 2 within 12 pixels of the HUD top
	 * and bit 4 within 10 pixels of the layer bottom. Over the overlay or fallback layer only
	 * these two edge bits can be set. The parameter shadows the static turnFlag.
	 */
	public final int queryLayerFlags(int x, int y, boolean turnFlag) {
		Layer layer = mainLayer;

		int layerHeight = mainLayer.height;
		if (x < layerWidth && overlayLayer != null) {

			layer = null;
			layerHeight = overlayLayer.height;
		} else if (scrolled && fallbackLayerIndex >= 0
				&& x > triggerThreshold) {

			layer = null;
			layerHeight = fallbackLayer.height;
			x -= triggerThreshold;
			Track.turnFlag = false;
		} else if (x > triggerThreshold) {

			if (turnFlag) {

				Track.turnFlag = true;
			}

			layer = secondaryLayer;
			layerHeight = secondaryLayer.height;
			x -= triggerThreshold;
		}

		int i = layer != null ? layer.flagsAt(x, y) : 0;
		if (y <= 12 + Level.instance.hudOffset) {
			i |= 2;
		}
		if (y >= layerHeight - 10) {
			i |= 4;
		}
		return i;
	}

	/**
	 * Returns the first active sprite, other than exclude and any with userData 7, that contains
	 * the point with y made layer-relative. Points past layerLimit hit nothing.
	 */
	public final Sprite collide(int x, int y, Sprite exclude) {

		if (x > layerLimit) {
			return null;
		}

		Sprite hit = null;
		y -= mainLayer.offsetY;

		for (int i = 0; i < Track.activeSpriteCount; i++) {

			Sprite sprite;
			if ((sprite = Track.activeSprites[i]) != exclude
					&& sprite.userData != 7
					&& sprite.containsPoint(x, y)) {
				return sprite;
			}
		}
		return null;
	}

	/**
	 * Sprites more than half a screen left are moved one lap right and the start index advances.
	 * Sprites up to half a screen right are painted and updated. The walk stops at the first
	 * sprite beyond that, so later entries are skipped that frame. With width 240 the band is -120
	 * to 359.
	 */
	public final int scrollRow(Sprite[] sprites, int start, int width) {
		int xOffset = -cameraX;
		boolean scanning = true;
		int index = start;
		int wrapStart = start;
		int minX = -(width >> 1);
		int maxX = width + (width >> 1);
		int lastIdx = sprites.length - 1;

		// A start beyond the list disables the walk; otherwise it resets to 0 after wrapping when
		// not scrolled.
		if (start > lastIdx) {
			lastIdx = -1;
		}
		int drawY = -cameraY + mainLayer.offsetY;
		if (lastIdx >= 0) {
			while (scanning) {

				Sprite sprite1;
				int screenX;
				if ((screenX = (sprite1 = sprites[index]).x + xOffset) < minX) {

					sprite1.x += layerWidth;
					start++;
					index++;
				} else if (screenX < maxX) {

					sprite1.paint(-cameraX, drawY);
					sprite1.update();
					index++;
				} else {
					scanning = false;
				}

				if (index > lastIdx) {

					// After the last entry the walk wraps to 0, stopping there only once scrolled
					// or when it began at 0.
					if (scrolled || wrapStart == 0) {
						scanning = false;
					}
					index = 0;

				}
			}

			if (start > lastIdx && !scrolled) {
				start = 0;
			}
		}

		return start;
	}

	/**
	 * Uses the same band as scrollRow on the main layer's overlay row, but collects and updates
	 * sprites instead of painting them. It resets activeSpriteCount, so it must run before
	 * addSprite and draw each frame.
	 */
	public final void beginFrame(int width) {
		activeSpriteCount = 0;
		Sprite[] list = overlaySprites[mainLayerIndex];
		int xOffset = -cameraX;
		boolean scanning = true;
		int i = sweepIndex;
		int wrapStart = sweepIndex;
		int minX = -(width >> 1);
		int maxX = width + (width >> 1);
		int lastIdx = list.length - 1;
		if (sweepIndex > lastIdx) {
			lastIdx = -1;
		}
		int firstIdx = 0;
		if (list.length == 2) {
			firstIdx = wrapStart;
		}

		if (lastIdx >= 0) {
			while (scanning) {

				Sprite sprite1;
				int screenX;
				if ((screenX = (sprite1 = list[i]).x + xOffset) < minX) {

					sprite1.x += layerWidth;
					sweepIndex++;
					i++;
				} else if (screenX < maxX) {

					activeSprites[activeSpriteCount++] = sprite1;
					sprite1.update();
					i++;
				} else {
					scanning = false;
				}

				if (i > lastIdx) {

					// At the wrap the sweep stops once scrolled or when slot firstIdx of
					// activeSprites holds list[0]; with exactly two sprites that slot is the
					// starting sweep index.
					if (scrolled || activeSprites[firstIdx] == list[0]) {
						scanning = false;
					}
					i = 0;
				}
			}

			if (sweepIndex > lastIdx && !scrolled) {
				sweepIndex = 0;
			}
		}
	}

	public final void addSprite(Sprite obj) {
		activeSprites[activeSpriteCount++] = obj;
	}

	/**
	 * Two-way bubble sort on ascending y, so draw paints lower sprites later and on top. Only
	 * strictly greater y is swapped, so equal-y sprites keep their order. For example 5, 3, 4
	 * becomes 3, 4, 5 after one forward pass.
	 */
	public final void sortSpritesByY() {
		boolean swapped = true;

		while (swapped) {
			swapped = false;
			for (int i = 0; i < activeSpriteCount - 1; i++) {
				Sprite obj1 = activeSprites[i];
				Sprite obj2 = activeSprites[i + 1];

				if (obj1.y > obj2.y) {
					swapped = true;
					activeSprites[i] = obj2;
					activeSprites[i + 1] = obj1;
				}
			}

			if (swapped) {
				swapped = false;

				for (int i = activeSpriteCount - 2; i >= 0; i--) {
					Sprite obj1 = activeSprites[i];
					Sprite obj2 = activeSprites[i + 1];

					if (obj1.y > obj2.y) {
						swapped = true;
						activeSprites[i] = obj2;
						activeSprites[i + 1] = obj1;
					}
				}
			}
		}
	}

	/**
	 * Maps a point to a tile on the layer that holds it and starts the script of each armed
	 * trigger covering that tile. Nothing happens under keyLock, while an overlay is shown, or
	 * when the tile matches the last one checked for this height class.
	 */
	public final void markPosition(int x, int y, short height) {

		if (Level.instance.keyLock) {
			return;
		}

		Layer layer = mainLayer;
		byte layerIdx = mainLayerIndex;
		if (overlayLayer != null) {
			return;
		}

		// Before a switch triggerThreshold is 10000000, so these branches need a switch first.
		if (x > triggerThreshold && fallbackLayerIndex < 0) {

			layer = secondaryLayer;
			layerIdx = secondLayerIndex;
			x -= triggerThreshold;
		} else if (scrolled && fallbackLayerIndex >= 0
				&& x > triggerThreshold) {

			layer = fallbackLayer;
			layerIdx = fallbackLayerIndex;
			x -= triggerThreshold;
		} else if (overlayLayerIndex > -1) {

			x -= layers[overlayLayerIndex].width;
		}

		int[] data = triggerData[layerIdx];
		x %= layerWidth;
		if (data == null) {
			System.out.println("Error! checking trigers on null trigger array! x="
					+ x);
			return;
		}
		// Height 0 gives y - offsetY, and height 1 leaves y unchanged.
		y += (height - 1) * layer.offsetY;

		// With 16-pixel tiles, x 100 gives column 6.
		int column = x / Layer.tileSize;
		int row = y / Layer.tileSize;

		if (height == 0) {

			if (column == lastTileX0 && row == lastTileY0) {
				return;
			}
			lastTileX0 = column;

			lastTileY0 = row;

		} else {

			if (column == lastTileX1 && row == lastTileY1) {
				return;
			}
			lastTileX1 = column;

			lastTileY1 = row;
		}

		// each trigger is a pair: packed tile position and action, then packed size and flags
		int index = 0;
		for (int length = data.length; index < length;) {

			int trigColX = data[index++];
			int trigFlag;
			// A negative flag word is a fired once-only trigger, skipped until prepare clears it.
			if ((trigFlag = data[index++]) < 0) {
				continue;
			}

			// 0x0500300A decodes to x 10, y 3 and action 5.
			int trigX = trigColX & 0xfff;
			int trigY = (trigColX & 0xfff000) >> 12;
			int action = (trigColX >> 24) & 0xff;

			// The low 6 bits are the height in tiles and the next 6 the width, so 0x0083 gives
			// height 3, width 2, and any of the top four bits makes the trigger fire once. This
			// word was read as unsigned 16 bits, which leaves bit 31 free to mark a fired trigger.
			int trigH = trigFlag & 0x3f;
			int trigW = (trigFlag & 0xfc0) >> 6;
			int trigOnce = trigFlag >> 12;
			if (action >= 0 && column >= trigX && row >= trigY
					&& column < trigX + trigW && row < trigY + trigH) {

				if (trigOnce != 0) {

					data[index - 1] |= 0x80000000;

				}

				Level.startScript(action, (short) y, height);
			}
		}
	}

	/**
	 * Adds a dust effect at the ring tail unless a live one lies within a tile horizontally. head
	 * equal to tail means empty, so a fourth live effect makes the ring read as empty; removeDust
	 * must run first.
	 */
	public final void spawnDust(int dustX, int dustY, boolean onLayer) {

		int i = dustHead;
		while (i != dustTail) {

			if (Math.abs(dustX - dustEffects[i].x) < Layer.tileSize) {
				return;
			}
			if (++i >= 4) {
				i = 0;
			}
		}
		Sprite obj1;
		(obj1 = new Sprite(Level.instance.triggerSprite)).running = true;

		obj1.setAnimation(0);
		obj1.x = dustX;
		obj1.y = dustY;
		dustEffects[dustTail] = obj1;
		dustFlags[dustTail] = onLayer;
		int pos = dustTail << 1;
		dustPositions[pos++] = dustX;
		dustPositions[pos] = dustY;
		dustTail++;
		if (dustTail >= 4) {
			dustTail = 0;
		}
	}

	/**
	 * Drops the oldest effect and must be called only while one is live.
	 */
	public final void removeDust() {

		dustEffects[dustHead] = null;
		dustHead++;
		if (dustHead >= 4) {
			dustHead = 0;
		}
	}

	/**
	 * Paints and advances each live effect. Effects flagged on the layer take their y from the
	 * level camera and map terms and the player's hit offset. Others take it from the main layer
	 * and the opponent's hit offset.
	 */
	public final void updateDust() {
		int yPos;
		int i = dustHead;
		Level level = Level.instance;

		while (i != dustTail) {
			if (dustFlags[i]) {

				yPos = -level.cameraY + level.mapHeight - level.cameraAdjust
						+ (level.vertOffset >> 8)
						+ (level.player.hitOffsetY >> 8);
			} else {
				yPos = -cameraY + mainLayer.offsetY + (level.opponent.hitOffsetY >> 8);
			}
			dustEffects[i].paint(-level.cameraX, yPos);
			dustEffects[i].update();
			if (++i >= 4) {
				i = 0;
			}
		}
	}

	/**
	 * Returns true when obj overlaps a live effect whose flag differs from onLayer, so dust only
	 * hits sprites queried with the opposite flag.
	 */
	public final boolean hitsDust(Sprite obj, boolean onLayer) {
		int i = dustHead;
		while (i != dustTail) {
			if (dustFlags[i] != onLayer) {

				if (obj.overlaps(dustEffects[i])) {
					return true;
				}
			}
			if (++i >= 4) {
				i = 0;
			}
		}
		return false;
	}
}
