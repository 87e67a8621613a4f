/*
 * Drives the whole game from one thread: menus, the intro, save slots, level loading and play all
 * run from a loop of key update, screen setup, input handling and a paced repaint. A requested
 * screen id is written to nextScreen; handleCommand builds that screen on the next frame and
 * copies the id into prevScreen, which then selects the input branch in handleInput and the
 * drawing branch in paintScreen. Menus are not shown at once: showMenu queues them, and the slide
 * animation in drawSlide makes them visible through applyPendingMenu. A level is loaded over
 * several frames by screen 120 and left over several frames by screen 160, whose target is set by
 * queueState. Save slots are kept in a Vector and written as one record.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs as the game thread and as the canvas. The constructor stores itself in instance, which
 * getInstance returns to callers such as loseLife.
 */
public final class GameScreen
        extends GameCanvas implements Runnable {

    /**
     * Set by hideNotify only while a level is being played (screen 130, subState 21). The play
     * loop treats it like key 18 and opens the pause menu; resuming or choosing an entry in the
     * pause menu clears it.
     */
    public static boolean wasHidden    = false;

    /**
     * run returns as soon as this equals 1, checked after input handling and before the frame is
     * painted.
     */
    public static int exitState  = 0;

    /**
     * Screen whose input is handled and drawn this frame. handleCommand sets it from nextScreen
     * after building that screen.
     */
    public static int prevScreen = 0;
    /**
     * Requested screen, or -1 when none is pending. Input handlers write it, and handleCommand
     * consumes it on the following frame.
     */
    public static int nextScreen = 0;

    /**
     * Step within a multi-step screen: 0 to 3 during the intro (screen 10), and 19 to 37 in a
     * level (screen 130), where 20 starts play, 21 is play itself and the others are overlay
     * menus.
     */
    public static int subState;

    public static Random random = new Random();

    /**
     * Row count of the options menu (menu type 2), used as its wrap limit in updateColumn.
     * loadResources lowers it by one when only one language exists, so the language row can't be
     * selected.
     */
    public static int menuCount = GameData.optionsMenu.length;

    /**
     * Remembered cursors for the options or level list (selected), the main menu (touchIndex) and
     * the game menu (pressedIndex), so returning to a screen restores its highlighted row.
     */
    public static int selected;
    public static int touchIndex;
    public static int pressedIndex;

    /**
     * Map of the level in play. It is built in loadStep step 2 and released and nulled in
     * leaveLevel step 0.
     */
    public static TileMap2        levelView;
    /**
     * Global level number: the levels of all earlier worlds plus the stage, as computed by
     * globalLevelIndex.
     */
    public static int        levelIndex;

    public static int worldIndex;
    /**
     * placedItems counts every item actor in the map, collected or not. remainingItems counts only
     * the uncollected ones that were spawned. The HUD shows placedItems - remainingItems as the
     * collected count.
     */
    public static int placedItems;
    /**
     * Per-level target from GameData.levelLimits. A level counts as done when remainingItems is 0
     * or equals placedItems - requiredItems.
     */
    public static int requiredItems;
    public static int remainingItems;

    /**
     * HUD gadget cursor, moved by moveMenuCursor between 2 and maxMenuPos. drawHud picks icon 5 +
     * menuPos - 2, so menuPos 3 shows iconImages[6].
     */
    public byte                menuPos;
    /**
     * True only when a level is entered through selectLevel. loadStep then moves the player next
     * to the subtype 14 actor instead of leaving it at its map position.
     */
    private boolean            spawnAtPortal;
    /**
     * Demo play time in milliseconds. It grows by 60 per played frame and is persisted as int
     * record 6 by saveScore. Past 120000 the demo limit screen 96 is forced.
     */
    private static int               playTimer;
    /**
     * Live actors kept in draw order by insertActor and sortActors, or null between levels.
     */
    public static Vector            actors;
    /**
     * Number of actors per type. addActor and removeActor keep it in step with the actors Vector,
     * and clearActors zeroes it.
     */
    public static int[]             actorCounts  = new int[Actor.TYPE_COUNT];
    public static  Actor             player;
    /**
     * Loaded from "/mb.bin" in loadResources. It supplies the per-level item lists read by
     * loadLevelData.
     */
    public GameClock           clock;

    // Music track ids, indexes into trackNames, are counted up from zero.
    public static byte constCounter = 0;
    public static final int TRACK_TITLE = 0;
    public static final int TRACK_L1    = ++constCounter;
    public static final int TRACK_L2    = ++constCounter;
    public static final int TRACK_L3    = ++constCounter;
    public static final int TRACK_L4    = ++constCounter;
    public static final int TRACK_L5    = ++constCounter;
    public static final int TRACK_J1    = ++constCounter;
    public static final int TRACK_J2    = ++constCounter;

    static {
        // Runs after the constant initialisers above, leaving constCounter at 8, one past
        // TRACK_J2.
        constCounter++;
    }

    /**
     * Level music per worldIndex, so worldIndex must stay within 0 to 5. Worlds 0 and 1 share
     * TRACK_L1, and world 5 gets TRACK_L5.
     */
    public static final int[] worldTracks = {
            TRACK_L1,
            TRACK_L1,
            TRACK_L2,
            TRACK_L3,
            TRACK_L4,
            TRACK_L5 };

    /**
     * Track started for the current level. It stays -1 until the first level starts, then is
     * replayed after every overlay menu closes.
     */
    public static int levelTrack = -1;

    /**
     * Passed to GameMenu in loadResources, so the track id is the index of its name. "j3" at index
     * 8 has no named constant.
     */
    public static final String[] trackNames = { "title", "l1", "l2", "l3", "l4", "l5", "j1" , "j2", "j3" };

    /**
     * Start time of the current frame, used by presentFrame to pad each frame to 60 ms. During the
     * splash it marks the start of each 2.5 s wait.
     */
    public static long frameStartTime   = 0;

    /**
     * Weather intensity from 0 to 3. It indexes stripeDelays and waveWidths, and 0 draws nothing.
     */
    public int                 weatherLevel = 0;

    /**
     * Streak colours for world 1; drawWeather picks one at random for each streak.
     */
    public static final int[]        stripeColors = {
            GameCanvas.rgb(130, 140, 150),
            GameCanvas.rgb(138, 140, 158),
            GameCanvas.rgb(144, 150, 170),
            GameCanvas.rgb(160, 170, 184),
            GameCanvas.rgb(220, 220, 220)
    };

    /**
     * Ticks between re-rolls of weatherLevel: 60 at level 0, then 45, 30 and 20 at level 3, so
     * heavier weather changes more often.
     */
    public static final int[] stripeDelays = {
            0x3C,
            0x2D,
            0x1E,
            0x14
    };

    /**
     * Column spacing of weather streaks, in pixels: 200, 80, 40 and 25. At level 3 on a 240 px
     * wide screen, streak columns start every 25 px.
     */
    public static final int[] waveWidths   = {
            0xC8,
            0x50,
            0x28,
            0x19
    };

    /**
     * Centres of the eight sparkle clusters drawn on the first level. A zero in waveX[0] tells
     * drawWeather to pick new random centres.
     */
    public static int[]              waveX   = new int[8];
    public static int[]              waveY   = new int[8];
    /**
     * 0 when idle. Otherwise it counts frames since the lives panel appeared; after 40 frames the
     * panel slides right one pixel per frame.
     */
    private int                livesPanelTicks  = 0;
    private boolean            showLives       = false;
    public static int                animStep;
    public static int                progressMax;
    /**
     * Scratch array filled by getMenuBounds with x, y, width, height and header height of the menu
     * box.
     */
    private static int[]             bounds           = new int[5];
    /**
     * Layout id of the visible menu. It selects the drawing case in drawMenuHeader, the box size
     * in getMenuBounds and the selection limits in updateColumn.
     */
    private int                menuType;

    private String             title;
    private String[]           items;

    /**
     * Highlighted row or cell of the visible menu. In scrolling text types it is the first shown
     * line.
     */
    private int                selection;

    /**
     * Row offset for content that scrolls separately from selection, such as the item book (4) and
     * entitlement tabs (18). It is bounded by updateRow.
     */
    private int                scrollIndex;
    /**
     * Key states from the previous call of updateArrowsScroll, compared with the current ones to
     * detect a new press or release.
     */
    private boolean            upHeld;
    private boolean            downHeld;
    /**
     * True while an eased scroll animation runs; only one direction can run at a time.
     */
    private boolean            scrollingUp;
    private boolean            scrollingDown;

    /**
     * Index into easeTable for the running scroll animation.
     */
    private int                easeIndex;
    /**
     * Pixels moved so far by the running scroll animation. It is also returned as the drawing
     * offset by getScrollOffset.
     */
    private int                scrollAccum;
    /**
     * Pixels one animated scroll covers: scrollSpeed rows, which is 2 * itemHeight as set by
     * startScroll.
     */
    private int                scrollUnit;
    private int                scrollSpeed;
    /**
     * Whole rows covered by scrollAccum. They are applied to selection when the animation ends.
     */
    private int                scrollSteps;

    /**
     * Number of lines in the visible menu, set by applyPendingMenu.
     */
    private int                itemCount;
    /**
     * Largest first line a scrolling text can show. Several menu types also use it as a row or
     * page count.
     */
    private int                scrollMax;
    /**
     * Row height in pixels for scrolling, taken from font 0 when a menu becomes visible.
     */
    private int                itemHeight;
    /**
     * Frames of idle auto-scroll accumulated after 2.5 s without a key. Every 3 ticks give one
     * pixel through getScrollDelta.
     */
    private int                holdTicks;
    /**
     * Time of the last key activity, truncated to int, that auto-scroll measures against.
     */
    private int                holdStart;

    /**
     * Menu queued by showMenu. These fields are copied into the visible fields only by
     * applyPendingMenu, at the middle of a slide swap or by showMenuNow.
     */
    private int                pendingMenuType;
    private String             headerText;
    private String[]           bodyLines;
    private int                pendingSelection;
    /**
     * Command labels of the queued menu, set once the menu has fully slid in.
     */
    private String             okText;
    private String             cancelText;

    /**
     * How far the menu box has slid in, in pixels: 200 is fully shown and 0 or less is hidden.
     */
    private int                slideOffset    = 0;
    /**
     * 0 idle, 1 sliding in, 2 sliding out, 3 sliding out and then swapping in the queued menu.
     */
    private int                slideState     = 0;
    /**
     * Easing weights for slides and scrolls. The first nine sum to 10000, so a slide moves 200 *
     * weight / 10000 px per frame.
     */
    private static final int[]       easeTable           = { 1, 13, 214, 1359, 6826, 1359, 214, 13, 1, 1 };
    private int                slideTicks        = 0;

    /**
     * Animated logo on menu screens. It is created in loadMenuStep step 1 and stopped and released
     * when a level loads.
     */
    private Sprite             logoAnim;
    /**
     * Ten icon animations drawn in the entitlement list, indexed 0 to 4 for the novice group and 5
     * to 9 for the other group.
     */
    private Sprite[]           iconAnims;
    /**
     * Two arrow sprites. Only index 0 is drawn, as the volume indicator.
     */
    private Sprite[]           arrowAnims;

    /**
     * Name typed on the letter grid, up to 6 characters.
     */
    private String             nameInput;

    /**
     * Index of the slot being created, renamed, changed or deleted in the slot screens.
     */
    private int                editSlot;

    /**
     * Set when a slot's setup is finished. applyPendingMenu then makes saveSlot active and writes
     * all slots on the next menu swap.
     */
    private boolean            pendingSave;
    /**
     * Set by the delete confirmation. applyPendingMenu removes editSlot on the next menu swap.
     */
    private boolean            deleteRequested;
    private int                saveSlot;

    /**
     * Cursor shared by the slot screens: slot row, letter index, icon cell or option row.
     */
    private int                nameCursor;

    /**
     * Message style from 0 to 3, choosing the button art and picture in drawMenuContent.
     */
    private int                modeIndex;

    /**
     * True only for mode 3 item messages. It makes confirming subState 24 test for level
     * completion.
     */
    private boolean            worldMode;

    /**
     * First wrapped help line of each topic, filled once by prepareHelpText.
     */
    public static int[]              topicStarts;

    private int                hoverIndex;

    /**
     * First shown line of the help text. Picking a topic sets it from topicStarts.
     */
    private int                selectedCell;
    private int 			   gadgetIndex;

    /**
     * Intro frame counter. In subStates 2 and 3 it grows by doubling and also drives the animation
     * offsets.
     */
    private int                introTick;
    /**
     * True on a first run with several languages; the intro then ends on the language picker (1)
     * instead of the sound question (3).
     */
    private boolean            skipIntro;
    /**
     * Time of the last logo frame step, used by stepAnim to advance the logo every 200 ms.
     */
    private long               lastStepTime;

    /**
     * All save slots. Index activeSlot is the current one, and an appended but unfinished slot is
     * excluded from slotCount while newSlot is set.
     */
    private static Vector slots       = new Vector();
    private static int          activeSlot;

    /**
     * Item list of the level last loaded without cache. Calls with cached = true return it
     * whatever level they pass.
     */
    private byte[]             cachedLevel;

    /**
     * True while the last slot in slots is being created. slotCount then ignores it.
     */
    private boolean            newSlot;
    /**
     * Screen to open when the leave sequence (screen 160) finishes.
     */
    private int                nextState;

    /**
     * Element 0 is the volume indicator's current animation. The even values 0 to 10 are resting
     * poses for volume 0 to 5.
     */
    private int[]              arrowIndices;

    /**
     * Per-entitlement flags from the active slot, refreshed each time screen 105 opens.
     */
    private boolean[]          unlocked    = new boolean[10];

    /**
     * Page of the special story: 0 and 1 show the two pages, and 2 paints the screen black.
     */
    private int 			   specialStep  = 0;

    /**
     * Set by hideNotify on menu screens, so music restarts on the next key press.
     */
    private boolean keyWait = false;

	public static GameScreen instance;

    // Main Loop
    public final void
    run() {
        // Blocks until both splash images have been shown and the intro screen is set up.
        showSplash();

        while (true) {
            // Key state is updated first so the pressed and released queries below see this
            // frame's keys.
            updateKeyState();
            // A screen requested during the last frame is built before its input is read, so
            // handleInput never sees a stale menu.
            handleCommand();
            handleInput();
            // Checked before painting, so the frame after a quit request is not drawn.
            if (exitState == 1) return;
            presentFrame();
        }

    }

    private void
    showSplash() {

        // A short pause before the first paint.
        try {
            Thread.sleep(100L);
        } catch (Exception ignore) {
        }

        // initSurface creates the off-screen image that every later paint draws into.
        refresh();
        initSurface();
        frameStartTime = System.currentTimeMillis();
        prevScreen = 0;

        // Show logo
        GameCanvas.splashImage = GameCanvas.createImage("/logo1.png");
        // With prevScreen 0, paintScreen fills white and centres splashImage. Resource loading
        // runs while it is shown, and the wait after it counts from frameStartTime, so loading
        // time is part of the 2.5 s.
        renderFrame();
        loadResources();
        while (System.currentTimeMillis() < frameStartTime + 2500L) renderFrame();

        // Second splash image, shown for its own 2.5 s counted from the reset below.
        GameCanvas.splashImage = GameCanvas.createImage("/sony.png");
        renderFrame();
        try {
            Thread.sleep(10L);
        } catch (Exception ignore) {
        }

        frameStartTime = System.currentTimeMillis();

        // On a first run with more than one language, the language is chosen later on screen 1.
        // Otherwise the saved language is loaded now and the intro ends on screen 3.
        if (GameCanvas.firstRun && GameCanvas.languageCount > 1) {
            nextScreen = 10;
            skipIntro = true;
        } else {
            loadLanguage(GameCanvas.languageIndex);
            nextScreen = 10;
            skipIntro = false;
        }

        while (System.currentTimeMillis() < frameStartTime + 2500L) renderFrame();

        // Clearing frameStartTime makes the first presentFrame see a large elapsed time, so it
        // yields instead of sleeping.
        GameCanvas.splashImage = null;
        System.gc();
        frameStartTime = 0L;

        // Builds screen 10 at once, setting introTick and subState to 0, so the main loop starts
        // inside the intro.
        handleCommand();

        // Short screens set smallScreen, which makes handleInput return at once. A first run on
        // such a screen also loads language 0.
        if (GameCanvas.screenHeight < 300) {

            if (GameCanvas.firstRun) {
                loadLanguage(0);
            }
            GameCanvas.smallScreen = true;

        }

    }

    private void
    presentFrame() {

        // Paint failures are swallowed so one bad frame doesn't stop the loop.
        try {
            paintScreen(GameCanvas.graphics);
        } catch (Exception ignore) {
        }

        // The menu box is drawn over the screen only where isRenderable allows it, which excludes
        // loading, leaving and plain play.
        if (isRenderable())
            paintMenu(GameCanvas.graphics);

        refresh();
        long elapsed;
        // Pads each frame to 60 ms. A frame that took 25 ms sleeps 35 ms; one that took 70 ms only
        // yields.
        if ((elapsed = System.currentTimeMillis() - frameStartTime) < 60)
            sleep(60 - elapsed);
        else
            Thread.yield();

        frameStartTime = System.currentTimeMillis();
        // One tick per frame. Weather, blinking icons and ripples all time themselves from this
        // counter.
        GameCanvas.tick++;
    }

    private static void
    sleep(long millis) {
        // An interrupted sleep just ends early.
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            return;
        }
    }

    private void
    initSurface() {
        // Sizes the off-screen buffer and every later layout from the canvas size. usableHeight
        // leaves room for one text line at the bottom.
        GameCanvas.screenWidth = getWidth();
        GameCanvas.screenHeight = getHeight();
        GameCanvas.backgroundImage = Image.createImage(getWidth(), getHeight());
        GameCanvas.graphics = GameCanvas.backgroundImage.getGraphics();
        GameCanvas.usableHeight = GameCanvas.screenHeight - GameCanvas.lineHeight;
    }

    private void
    loadResources() {
        // Images, fonts and languages are loaded first so the text used by later screens exists.
        loadImages(GameCanvas.logoImages, "/com_device.bin", false);
        loadImages(GameCanvas.menuImages, "/menu.bin", false);

        GameCanvas.loadFonts();
        loadLanguages();

        // With a single language the language row is dropped from the options menu.
        if (GameCanvas.languageCount == 1) {
            menuCount--;
        }

        // A first run writes defaults before anything is read back: volume 3 into int record 2, a
        // cleared GameClock and a zero play timer in record 6.
        GameCanvas.firstRun = GameCanvas.needsActivation();
        clock = new GameClock("/mb.bin");
        GameClock.init();

        if (GameCanvas.firstRun) {
            try {
                GameCanvas.openSaveStore();
                GameCanvas.ensureRecords(8);
                volumeStep = 3;
                GameCanvas.saveInt(2, volumeStep);
                GameCanvas.closeSaveStore();
                GameClock.clear();

                playTimer = 0;
                saveScore();
            } catch (Exception ignore) {
            }
        }
        // Reads volume, language, slots (record 4), GameClock data and play timer. A failing read
        // leaves the fields at their defaults.
        try {
            GameCanvas.openSaveStore();
            volumeStep = GameCanvas.loadInt(2);
            GameCanvas.languageIndex = GameCanvas.loadByte(1);
            loadSaveSlots();
            GameClock.load();

            playTimer = GameCanvas.loadInt(6);

        } catch (Exception ignore) {
        }
        GameCanvas.closeSaveStore();
        // Built last with trackNames, so track ids index those names.
        music = new GameMenu(trackNames);
    }

    private void
    handleCommand() {
        // -1 means no screen was requested this frame.
        if (nextScreen < 0)
            return;
        try {
            // Each branch builds the menu or state for one requested screen id. Only one id
            // matches, except that buildSlotScreen below also checks ids 106 to 113.
            if (nextScreen == 1) {
                showMenu(null, GameCanvas.languageNames, 0, 0, "OK", null);
            }
            if (nextScreen == 3) {
                showTextMenu(GameCanvas.gameText[12], 170, GameCanvas.gameText[16], 0, 19, GameCanvas.commandText[5], GameCanvas.commandText[6]);
            }

            if (nextScreen == 10) {
                introTick = 0;
                subState = 0;
            }

            if (nextScreen == 98) {
                showTextMenu(GameCanvas.gameText[8], 170, GameCanvas.gameText[18], 0, 19, GameCanvas.commandText[5], GameCanvas.commandText[6]);
            }

            // The main menu starts the menu track only when nothing is playing. The portal variant
            // of the list is used when portalUrl is set, matching the choice made in handleInput.
            if (nextScreen == 2) {
                if (0 == music.count())
                    playMusic(GameCanvas.menuTrack);
                if (GameCanvas.portalUrl != null) {
                    showList(GameCanvas.gameText[97], GameData.mainMenuPortal, touchIndex, 0, GameCanvas.commandText[1], GameCanvas.gameText[8]);
                } else {
                    showList(GameCanvas.gameText[97], GameData.mainMenu, touchIndex, 0, GameCanvas.commandText[1], GameCanvas.gameText[8]);
                }
            }
            // The options menu opens on its first row and snaps the volume indicator to the
            // current volume.
            if (nextScreen == 4) {
                selected = 0;
                resetVolumeArrow();
                showList(GameCanvas.gameText[2], GameData.optionsMenu, selected, 2, GameCanvas.commandText[11], GameCanvas.commandText[2]);
            }
            if (nextScreen == 95) {
                GameCanvas.sceneIndex = 0;
                showTextMenu(GameCanvas.gameText[1], 170, GameCanvas.portalText, GameCanvas.sceneIndex, 19, GameCanvas.commandText[10], GameCanvas.commandText[2]);
            }
            // invalidIndex decides the demo screen: -1 shows the demo message, with a link command
            // only when demoUrl exists; 0 returns to the main menu; 1 quits.
            if (nextScreen == 96) {
                int status;
                if ((status = GameCanvas.invalidIndex()) == -1) {
                    GameCanvas.sceneIndex = 0;
                    showTextMenu("Demo", 170, GameCanvas.demoMessage, GameCanvas.sceneIndex, 15, GameCanvas.demoUrl != null ? GameCanvas.commandText[10] : null, GameCanvas.commandText[2]);
                } else if (status == 0) {
                    // The main menu is built from nextScreen on the next frame.
                    nextScreen = 2;
                    return;
                } else if (status == 1) {
                    quitApp();
                }
            }
            // prepareHelpText wraps the help once. The text then opens at selectedCell, which is 0
            // from the main menu or a topic start from the topic list.
            if (nextScreen == 7) {
                prepareHelpText();
                showMenu(GameCanvas.gameText[3], GameCanvas.helpText, selectedCell, 15, GameCanvas.commandText[15], GameCanvas.commandText[2]);
            }
            if (nextScreen == 9) {
                showMenu(GameCanvas.gameText[102], GameCanvas.helpTopics, hoverIndex, 0, GameCanvas.commandText[1], GameCanvas.commandText[2]);
            }
            if (nextScreen == 8) {
                GameCanvas.extraText = GameCanvas.aboutText;
                GameCanvas.sceneIndex = 0;
                showMenu(GameCanvas.gameText[4], GameCanvas.extraText, GameCanvas.sceneIndex, 20, null, GameCanvas.commandText[2]);
            }

            // Starts level loading. handleInput then runs loadStep once per frame while animStep
            // counts up.
            if (nextScreen == 120) {
                animStep = 0;
                clearMenu();
            }

            // Starts the leave sequence. The progress bar images are loaded first so the first
            // frame can draw it.
            if (160 == nextScreen) {
                animStep = 0;
                progressMax = 10;
                loadImage(GameCanvas.menuImages, 37, "/menu.bin");
                loadImage(GameCanvas.menuImages, 38, "/menu.bin");
                loadImage(GameCanvas.menuImages, 39, "/menu.bin");
            }
            if (nextScreen == 100) {
                showList(GameCanvas.gameText[0], GameData.gameMenu, pressedIndex, 0, GameCanvas.commandText[1], GameCanvas.commandText[2]);
            }
            // World selection art is loaded and the list opens on the slot's current level. Its
            // item list is cached without the cache flag so the item count and markers are
            // current.
            if (nextScreen == 101) {
                loadImages(GameCanvas.worldImages, "/worldselection.bin", false);
                selected = globalLevelIndex();
                loadLevelData(selected, false);
                showList(GameCanvas.gameText[21], GameData.levelNames, selected, 6, GameCanvas.commandText[1], GameCanvas.commandText[2]);
            }

            if (115 == nextScreen) {
                showMessage(0);
            }

            if (116 == nextScreen) {
                showMessage(1);
            }

            // An affordable gadget gets a left command (commandText[16]) and its own portrait.
            // Otherwise only the placeholder portrait 6 is loaded.
            if (nextScreen == 103) {
                String firstOption = null;
                Image[] secondTarget;
                int secondIndex;
                if (isAffordable(gadgetIndex)) {
                    firstOption = GameCanvas.commandText[16];
                    secondTarget = GameCanvas.portraitImages;
                    secondIndex = gadgetIndex;
                } else {
                    secondTarget = GameCanvas.portraitImages;
                    secondIndex = 6;
                }

                loadImage(secondTarget, secondIndex, "/gadgets.bin");
                showList(GameCanvas.gameText[29], GameData.gadgetMenu, gadgetIndex, 3, firstOption, GameCanvas.commandText[2]);
            }

            if (nextScreen == 117) {
                showGadgetTip(gadgetIndex, true);
            }

            // The item book opens on level 0 with its item list freshly cached.
            if (nextScreen == 104) {
                selected = 0;
                loadLevelData(selected, false);
                showList(GameCanvas.gameText[30], GameData.levelNames, selected, 4, null, GameCanvas.commandText[2]);
            }

            if (nextScreen == 105) {
                selected = 0;
                // Each flag is set false before the check, so a check that throws leaves it false.
                for (int i = 0; i < unlocked.length; i++) {
                    try {
                        unlocked[i] = false;
                        unlocked[i] = getActiveSlot().hasEntitlement(i, clock);
                    } catch (Exception ignore) {
                    }
                }
                showList(GameCanvas.gameText[31], GameData.entitlementTabs, selected, 18, null, GameCanvas.commandText[2]);
            }
            // Builds the slot screens 106 to 113; it does nothing for other ids.
            buildSlotScreen();

            // Entering the level screen sets world flag 1, which makes later Play choices from the
            // world menu go through screen 115 (showMessage(0)) instead of the level picker.
            if (nextScreen == 130) {
                // subState 20 makes the first play frame set commands and start level music before
                // play begins.
                subState = 20;
                getActiveSlot().setFlag((byte) 1);
                saveSlots();
                clearMenu();
            }

            if (nextScreen == 99) {
                selectedCell = 0;
                // The two demo texts are joined with "||" before wrapping at 170 px, which the
                // help text joining also uses between topics.
                GameCanvas.extraText = wrapText(170, new StringBuffer().append(GameCanvas.demoText[0]).append("||").append(GameCanvas.demoText[1]).toString());
                showMenu(GameCanvas.demoText[0], GameCanvas.extraText, 0, 15, GameCanvas.commandText[1], null);
            }

            // These run only if no branch threw. A failing build leaves nextScreen set, so it is
            // tried again next frame.
            prevScreen = nextScreen;
            nextScreen = -1;

        } catch (Exception ignore) {
        }
    }

    private void
    handleInput() {

        try {
            // Short screens get no input handling at all.
            if (GameCanvas.smallScreen) return;

            clearKeyWait();

            // Keys pressed while a menu slides are discarded.
            if (isSliding()) {
                GameCanvas.clearKeys();
            }

            // Each branch below tests prevScreen, which doesn't change inside this method, so a
            // branch that sets nextScreen doesn't stop the later ones from running.
            if (prevScreen == 1) {
                // The language list wraps. Confirming loads that language and moves on to the
                // sound question.
                GameCanvas.languageIndex = updateColumn(upPressed(), downPressed(), true);

                if (firePressed() || selectPressed()) {
                    loadLanguage(GameCanvas.languageIndex);
                    nextScreen = 3;
                }
            }
            // Key 18 alone turns music off (volume 0). Fire or select turns it on, raising volume
            // 0 to 3. Either way the choice goes to int record 2 and the main menu follows.
            if (prevScreen == 3 && (firePressed() || GameCanvas.wasPressed(18) || selectPressed())) {
                if (!firePressed() && !selectPressed()) {
                    volumeStep = 0;
                } else {
                    if (volumeStep == 0) volumeStep = 3;
                    applyVolume(volumeStep);
                }

                try {
                    GameCanvas.openSaveStore();
                    GameCanvas.saveInt(2, volumeStep);
                } catch (Exception ignore) {
                }
                GameCanvas.closeSaveStore();

                nextScreen = 2;
            }
            if (10 == prevScreen) {
                // Intro steps advance whether or not keys are pressed.
                handleIntro();
            }

            if (prevScreen == 98) {
                // Key 17 or fire quits, or in demo mode shows the demo end screen 99. Key 18
                // returns to the main menu.
                if (!GameCanvas.wasPressed(17) && !firePressed()) {
                    if (GameCanvas.wasPressed(18)) {
                        nextScreen = 2;
                    }
                } else if (!GameCanvas.demoMode) {
                    quitApp();
                } else {
                    nextScreen = 99;
                }
            }

            if (prevScreen == 2) {
                // The wrapping row index is mapped through the same list that handleCommand chose,
                // so ids stay correct with or without the portal row.
                touchIndex = updateColumn(upPressed(), downPressed(), true);

                if (!firePressed() && !selectPressed()) {
                    if (backPressed()) {
                        nextScreen = 98;
                    }
                } else {
                    int[] entries = GameData.mainMenu;

                    if (GameCanvas.portalUrl != null) {
                        entries = GameData.mainMenuPortal;
                    }

                    switch (entries[touchIndex]) {
                        case 0:
                            // Id 0 goes to the game menu when a slot exists, otherwise to name
                            // entry for a new slot.
                            nextScreen = isContinuePossible() ? 100 : 107;
                            break;

                        case 1:
                            nextScreen = 95;
                            break;

                        case 2:
                            nextScreen = 4;
                            break;

                        case 3:
                            nextScreen = 7;
                            selectedCell = 0;
                            break;

                        case 4:
                            nextScreen = 8;
                            break;

                        default:
                            break;
                    }
                }

                // Cheat 7 cycles menuTrack through TRACK_TITLE, TRACK_L1 up to TRACK_J1 and
                // back to TRACK_TITLE. Example: TRACK_L4 becomes TRACK_L5.
                if (GameCanvas.cheatTriggered[7]) {
                    GameCanvas.cheatTriggered[7] = false;
                    GameCanvas.menuTrack = GameCanvas.menuTrack == TRACK_TITLE ? TRACK_L1
                            : GameCanvas.menuTrack < TRACK_J1 ? GameCanvas.menuTrack + 1 : TRACK_TITLE;

                    // The current track is cleared when sound is on, so ensurePlaying starts the
                    // new track.
                    if (volumeStep > 0) music.clear();

                    music.ensurePlaying(GameCanvas.menuTrack);
                }

                // Cheat 0 jumps to the demo screen.
                if (GameCanvas.cheatTriggered[0]) {
                    GameCanvas.cheatTriggered[0] = false;
                    nextScreen = 96;
                }
            }

            if (prevScreen == 4) {
                // Row ids 12 (volume) and 15 (language) react to left, right and fire. Fire acts
                // like right.
                selected = updateColumn(upPressed(), downPressed(), true);

                if (!firePressed() && !selectPressed()) {
                    if (rightPressed()) {
                        if (GameData.optionsMenu[selected] == 12) {
                            changeVolume(true, true);
                        }

                        if (GameData.optionsMenu[selected] == 15) {
                            // The language index wraps: with 3 languages, right from index 2 goes
                            // to 0. After loading, title and commands are rebuilt from the new
                            // language.
                            GameCanvas.languageIndex++;

                            if (GameCanvas.languageIndex >= GameCanvas.languageCount) {
                                GameCanvas.languageIndex = 0;
                            }

                            loadLanguage(GameCanvas.languageIndex);
                            title = GameCanvas.gameText[2];
                            setCommands(GameCanvas.commandText[11], GameCanvas.commandText[2]);
                        }
                    } else if (leftPressed()) {
                        if (GameData.optionsMenu[selected] == 12) {
                            changeVolume(false, true);
                        }

                        if (GameData.optionsMenu[selected] == 15) {
                            GameCanvas.languageIndex--;

                            if (GameCanvas.languageIndex < 0) {
                                GameCanvas.languageIndex = GameCanvas.languageCount - 1;
                            }

                            loadLanguage(GameCanvas.languageIndex);
                            title = GameCanvas.gameText[2];
                            setCommands(GameCanvas.commandText[11], GameCanvas.commandText[2]);
                        }
                    } else if (GameCanvas.wasPressed(18)) {
                        // Key 18 stores the volume before returning to the main menu.
                        saveVolume();
                        nextScreen = 2;
                    }
                } else {
                    if (GameData.optionsMenu[selected] == 12) {
                        changeVolume(true, true);
                    }

                    if (GameData.optionsMenu[selected] == 15) {
                        GameCanvas.languageIndex++;

                        if (GameCanvas.languageIndex >= GameCanvas.languageCount) {
                            GameCanvas.languageIndex = 0;
                        }

                        loadLanguage(GameCanvas.languageIndex);
                        title = GameCanvas.gameText[2];
                        setCommands(GameCanvas.commandText[11], GameCanvas.commandText[2]);
                    }
                }

                // Advances the volume indicator one animation step towards the current volume
                // every frame.
                updateArrows();
            }

            if (prevScreen == 7) {
                // Help text scrolls by held keys. Select opens the topic list and the back key
                // returns to the main menu.
                selectedCell = updateArrowsScroll(isUpHeld(), isDownHeld(), false);

                if (selectPressed()) {
                    nextScreen = 9;
                }

                if (backPressed()) {
                    nextScreen = 2;
                }
            }

            if (prevScreen == 9) {
                hoverIndex = updateColumn(upPressed(), downPressed(), true);

                // The chosen topic's start line is written into selectedCell before screen 7 is
                // rebuilt with it.
                if (selectPressed() || firePressed()) {
                    // Jumps the help text to the first wrapped line of the chosen topic, as worked
                    // out by prepareHelpText.
                    selectedCell = topicStarts[hoverIndex];
                    nextScreen = 7;
                }

                // Key 18 goes back to the help text without moving it.
                if (GameCanvas.wasPressed(18)) {
                    nextScreen = 7;
                }
            }

            // Portal, demo and about screens share scrolling. Key 17 opens the portal or demo link
            // only on its own screen and only when that link exists.
            if (prevScreen == 95 || prevScreen == 96 || prevScreen == 8) {
                GameCanvas.sceneIndex = updateArrowsScroll(isUpHeld(), isDownHeld(), false);

                if (GameCanvas.wasPressed(18)) {
                    nextScreen = 2;
                } else {
                    if (GameCanvas.wasPressed(17) && prevScreen == 95) {
                        if (GameCanvas.portalUrl != null) {
                            openUrl(GameCanvas.portalUrl);
                        }
                    } else if (GameCanvas.wasPressed(17) && prevScreen == 96 && GameCanvas.demoUrl != null) {
                        openUrl(GameCanvas.demoUrl);
                    }
                }
            }
            if (prevScreen == 100) {
                pressedIndex = updateColumn(upPressed(), downPressed(), true);

                if (!firePressed() && !selectPressed()) {
                    if (GameCanvas.wasPressed(18)) {
                        nextScreen = 2;
                    }
                } else {
                    // Item ids 28 to 31 and 98 each map to a screen. Play goes to screen 115 once
                    // world flag 1 is set.
                    if (GameData.gameMenu[pressedIndex] == 28) {
                        nextScreen = getActiveSlot().hasFlag((byte) 1) ? 115 : 101;
                    }

                    if (GameData.gameMenu[pressedIndex] == 29) {
                        nextScreen = 103;
                    }

                    if (GameData.gameMenu[pressedIndex] == 30) {
                        nextScreen = 104;
                    }

                    if (GameData.gameMenu[pressedIndex] == 31) {
                        nextScreen = 105;
                    }
                    // Slot management opens name entry for slot 0 when no slot exists, otherwise
                    // the slot list.
                    if (GameData.gameMenu[pressedIndex] == 98) {
                        if (!isContinuePossible()) {
                            nextScreen = 107;
                            editSlot = 0;
                        } else {
                            nextScreen = 106;
                        }
                    }
                }
            }
            if (prevScreen == 101) {
                // The level list moves sideways without wrapping. The item list is recached only
                // on a move.
                selected = updateColumn(leftPressed(), rightPressed(), false);

                if (leftPressed() || rightPressed()) {
                    loadLevelData(selected, false);
                }

                if (!firePressed() && !selectPressed()) {
                    if (GameCanvas.wasPressed(18)) {
                        nextScreen = 100;
                    }
                } else if (isLevelUnlocked(selected)) {
                    setSlotLevel(selected);

                    if (0 == selected) {
                        nextScreen = 116;
                    } else if (!GameCanvas.demoMode || playTimer <= 120000 && selected <= 1) {
                        returnToMap();
                    } else {
                        nextScreen = 96;
                    }
                }
            }

            // Waits for the menu to slide out before loading the level.
            if (prevScreen == 114 && !isSliding()) {
                nextScreen = 120;
            }

            if (prevScreen == 102) {
                selected = updateArrowsScroll(isUpHeld(), isDownHeld(), false);

                if (!firePressed() && !selectPressed() && GameCanvas.wasPressed(18)) {
                    nextScreen = 100;
                }
            }

            if (prevScreen == 103) {
                // Moving frees the old gadget portrait and loads the new one plus the placeholder,
                // then shows or hides the left command by affordability.
                int index = updateColumn(leftPressed(), rightPressed(), true);

                if (leftPressed() || rightPressed()) {
                    GameCanvas.clearImage(GameCanvas.portraitImages, gadgetIndex);
                    gadgetIndex = index;
                    loadImage(GameCanvas.portraitImages, gadgetIndex, "/gadgets.bin");
                    loadImage(GameCanvas.portraitImages, 6, "/gadgets.bin");

                    String s = null;

                    if (isAffordable(selection)) {
                        s = GameCanvas.commandText[16];
                    }

                    setCommands(s, GameCanvas.commandText[2]);
                }

                if (!firePressed() && !selectPressed()) {
                    if (GameCanvas.wasPressed(18)) {
                        nextScreen = 100;
                    }
                } else if (isAffordable(selection)) {
                    // Only an affordable gadget opens its tip.
                    nextScreen = 117;
                }
            }

            if (prevScreen == 117) {
                updateArrowsScroll(isUpHeld(), isDownHeld(), false);

                if (!firePressed() && !selectPressed() && GameCanvas.wasPressed(18)) {
                    nextScreen = 103;
                }
            }

            if (prevScreen == 104) {
                // Left and right pick the level of the item book and rewind its rows. Up and down
                // scroll the rows without wrapping.
                selected = updateColumn(leftPressed(), rightPressed(), true);

                if (leftPressed() || rightPressed()) {
                    loadLevelData(selected, false);
                    scrollIndex = 0;
                }

                updateRow(isUpHeld(), isDownHeld(), false);

                if (!firePressed() && !selectPressed() && GameCanvas.wasPressed(18)) {
                    nextScreen = 100;
                }
            }

            if (115 == prevScreen) {
                updateArrowsScroll(isUpHeld(), isDownHeld(), false);

                // The world message leads to the level picker.
                if (firePressed() || selectPressed()) {
                    nextScreen = 101;
                }
            }

            if (116 == prevScreen) {
                updateArrowsScroll(isUpHeld(), isDownHeld(), false);

                // The level 0 intro message leads straight into loading the level.
                if (firePressed() || selectPressed()) {
                    returnToMap();
                }
            }

            // Handles the slot screens 106 to 113. It returns at once on other screens.
            handleSaveMenu();
            if (prevScreen == 105) {
                // Left and right switch the tab through selection, and the rows are rewound on
                // every switch.
                updateColumn(leftPressed(), rightPressed(), true);

                if (leftPressed() || rightPressed()) {
                    scrollIndex = 0;
                }

                updateRow(isUpHeld(), isDownHeld(), false);

                if (GameCanvas.wasPressed(18)) {
                    nextScreen = 100;
                }
            }

            if (prevScreen == 120) {
                // loadStep runs for steps 0 to 9, one per frame. When animStep reaches 10, screen
                // 130 begins play.
                loadStep(animStep);
                animStep++;

                if (animStep > 9) {
                    nextScreen = 130;
                }
            }

            if (160 == prevScreen) {
                // Runs leaveLevel for steps 0 to 10, then opens the queued screen with menu music.
                leaveLevel(animStep);
                animStep++;

                if (10 < animStep) {
                    nextScreen = nextState;
                    playMusic(GameCanvas.menuTrack);
                }
            }

            if (prevScreen == 130) {
                if (subState == 20) {
                    // First play frame only: sets the commands, starts world music and switches to
                    // play.
                    setCommands(null, GameCanvas.commandText[0]);

                    // Level music follows the world, using worldTracks.
                    levelTrack = worldTracks[worldIndex];
                    playLevelMusic(levelTrack);
                    subState = 21;
                } else if (subState == 21) {
                    // Direction codes for the player: -1 none, 0 up, 1 down, 2 left, 3 right, and
                    // 4 and 5 from other keys. Keys 1 and 3 move the gadget cursor instead, and no
                    // direction is read while keys 1, 3 or 10 are down or 1 and 3 were just
                    // released.
                    int direction = -1;

                    if (GameCanvas.isKeyPressed(1)) {
                        GameCanvas.clearKeys();
                        moveMenuCursor(true);
                    } else if (GameCanvas.isKeyPressed(3)) {
                        GameCanvas.clearKeys();
                        moveMenuCursor(false);
                    } else if (!GameCanvas.isKeyPressed(1) && !GameCanvas.isKeyPressed(3)
                            && !GameCanvas.isKeyPressed(10)
                            && !GameCanvas.wasReleased(1) && !GameCanvas.wasReleased(3)) {
                        if (GameCanvas.isKeyPressed(17) || GameCanvas.isKeyPressed(11)) {
                            direction = 5;
                        } else if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(9)) {
                            direction = 4;
                        } else if (isRightHeld()) {
                            direction = 3;
                        } else if (isLeftHeld()) {
                            direction = 2;
                        } else if (isDownHeld()) {
                            direction = 1;
                        } else if (isUpHeld()) {
                            direction = 0;
                        }
                    }

                    Actor a;

                    // Dead actors are removed in place. The i-- makes the actor that shifted into
                    // slot i get updated too: with [dead A, B], A is removed and B is updated
                    // next.
                    for (int i = 0; i < actors.size(); i++) {
                        a = (Actor) actors.elementAt(i);
                        if (!a.alive) {
                            removeActor(i);
                            i--;
                        }
                        else
                            a.update(a.type == Actor.TYPE_PLAYER ? direction : -1);
                    }

                    // The camera aims at a point led by the held direction and then centres on it.
                    levelView.followTarget(getTargetX(), getTargetY());
                    levelView.centerView();
                    // Key 18, or returning from being hidden, opens the pause menu. The lives
                    // panel and music stop and the slide is reset so the menu slides in fully.
                    if (GameCanvas.wasPressed(18) || wasHidden) {
                        selected = 0;
                        stopFade();
                        subState = 22;
                        stopMusic();
                        resetSlide();
                        resetVolumeArrow();
                        showList(GameCanvas.gameText[25], GameData.pauseMenu, selected, 5, GameCanvas.commandText[1], GameCanvas.commandText[2]);
                    }

                    // Demo time runs on every level but the first. After 120000 ms, 2000 frames at
                    // 60 ms each, the level is left towards the demo screen and the timer is
                    // stored.
                    if (GameCanvas.demoMode && hasNotFirst()) {
                        playTimer = playTimer + 60;

                        if (playTimer > 120000) {
                            queueState(96);
                            saveScore();
                        }
                    }

                    // Cheat 2 toggles the actors' debug view.
                    if (GameCanvas.cheatTriggered[2]) {
                        GameCanvas.cheatTriggered[2] = false;
                        Actor.debugView = !Actor.debugView;
                    }

                    // Cheat 4 activates the first actor of subtype 1.
                    if (GameCanvas.cheatTriggered[4]) {
                        GameCanvas.cheatTriggered[4] = false;

                        for (int i = 0; i < actors.size(); i++) {
                            a = (Actor) actors.elementAt(i);
                            if (a.subtype == 1) {
                                a.setState(Actor.MODE_ACTIVATE);
                                break;
                            }
                        }
                    }

                    // Cheat 5 highlights the player and marks the level cleared for each subtype
                    // 15 actor found.
                    if (GameCanvas.cheatTriggered[5]) {
                        GameCanvas.cheatTriggered[5] = false;

                        for (int i = 0; i < actors.size(); i++) {
                            a = (Actor) actors.elementAt(i);
                            if (a.subtype == 15) {
                                player.highlighted = true;
                                markLevelCleared();
                            }
                        }
                    }

                    // Cheat 6 starts the special story sequence.
                    if (GameCanvas.cheatTriggered[6]) {
                        GameCanvas.cheatTriggered[6] = false;
                        startSpecial();
                    }
                } else if (subState == 27) {
                    // After the overlay slides out, cutscene images are freed and play resumes.
                    if (!isSliding()) {
                        releaseMenuImages();
                        subState = 21;
                    }
                } else if (35 == subState) {
                    // Two-choice menu after the first level; the choice is kept in selected and
                    // acted on in subState 36 once the slide ends.
                    selected = updateColumn(upPressed(), downPressed(), true);

                    if (selectPressed() || firePressed()) {
                        subState = 36;
                        startSlideOut();
                        saveSlots();
                    }
                } else if (23 == subState) {
                    // A level-end message; confirming shows the two-choice menu (type 16).
                    selected = updateArrowsScroll(isUpHeld(), isDownHeld(), false);

                    if (selectPressed() || firePressed()) {
                        subState = 35;
                        showTextMenu(null, 170, GameCanvas.gameText[99], 0, 16, GameCanvas.commandText[1], null);
                    }
                } else if (25 == subState) {
                    handleLevelEnd();
                } else if (37 == subState) {
                    advanceSpecial();
                } else if (29 == subState) {
                    // Game over: confirming restores 3 lives and resumes play.
                    updateArrowsScroll(isUpHeld(), isDownHeld(), false);

                    if (selectPressed() || firePressed()) {
                        playLevelMusic(levelTrack);
                        subState = 27;
                        startSlideOut();
                        getActiveSlot().lives = 3;
                    }
                } else if (24 == subState) {
                    // After an item message (worldMode), confirming ends the level if the player
                    // isn't leaving and the item rule holds. With 10 placed and 7 required, 3
                    // remaining is enough. Other messages just resume.
                    selected = updateArrowsScroll(isUpHeld(), isDownHeld(), false);

                    if (selectPressed() || firePressed()) {
                        if (worldMode) {
                            if (!player.isLeaving() && (0 == remainingItems || remainingItems == placedItems - requiredItems)) {
                                advanceLevel();
                            } else {
                                playLevelMusic(levelTrack);
                                subState = 27;
                                startSlideOut();
                            }
                        } else {
                            playLevelMusic(levelTrack);
                            subState = 27;
                            startSlideOut();
                        }
                    }
                } else if (subState == 22) {
                    // Pause menu ids: 12 volume, 26 resume, 27 quit, 95 gadget tip. Moving the
                    // cursor updates the command labels for the row.
                    selected = updateColumn(upPressed(), downPressed(), true);

                    if (upPressed() || downPressed()) {
                        switch (GameData.pauseMenu[selected]) {
                            case 12:
                                setCommands(GameCanvas.commandText[11], GameCanvas.commandText[2]);
                                break;

                            case 26:
                                setCommands(GameCanvas.commandText[1], GameCanvas.commandText[2]);
                                break;

                            case 27:
                                setCommands(GameCanvas.commandText[1], GameCanvas.commandText[2]);
                                break;

                            case 95:
                                setCommands(GameCanvas.commandText[1], GameCanvas.commandText[2]);
                                break;

                            default:
                                break;
                        }
                    }

                    // The back key resumes play with level music.
                    if (backPressed()) {
                        wasHidden = false;
                        playLevelMusic(levelTrack);
                        subState = 27;
                        startSlideOut();
                    } else if (leftPressed()) {
                        switch (GameData.pauseMenu[selected]) {
                            case 12:
                                changeVolume(false, false);
                                saveVolume();
                                break;
                            default:
                                break;
                        }
                    } else if (rightPressed()) {
                        switch (GameData.pauseMenu[selected]) {
                            case 12:
                                changeVolume(true, false);
                                saveVolume();
                                break;
                            default:
                                break;
                        }
                    } else if (firePressed() || selectPressed()) {
                        // Confirming clears wasHidden so the pause doesn't reopen at once.
                        wasHidden = false;

                        switch (GameData.pauseMenu[selected]) {
                            case 12:
                                changeVolume(true, false);
                                saveVolume();
                                break;

                            case 26:
                                playLevelMusic(levelTrack);
                                subState = 27;
                                startSlideOut();
                                break;

                            case 27:
                                // Quitting in demo mode stores the play timer before asking for
                                // confirmation.
                                if (GameCanvas.demoMode && hasNotFirst()) {
                                    saveScore();
                                }
                                subState = 26;

                                showTextMenu(GameCanvas.gameText[27], 170, GameCanvas.gameText[17], 0, 19, GameCanvas.commandText[5], GameCanvas.commandText[6]);
                                break;

                            case 95:
                                subState = 19;

                                // Picks the tip for the gadget now selected in the HUD. A player
                                // using the special always gets tip 3.
                                switch (menuPos) {
                                    case 1:
                                        gadgetIndex = 0;
                                        break;

                                    case 2:
                                        gadgetIndex = 1;
                                        break;

                                    case 3:
                                        gadgetIndex = 2;
                                        break;
                                    case 4:
                                        gadgetIndex = 4;
                                        break;
                                    case 5:
                                        gadgetIndex = 5;
                                        break;
                                    default:
                                        break;
                                }

                                if (player.usesSpecial()) {
                                    gadgetIndex = 3;
                                }

                                showGadgetTip(gadgetIndex, true);
                                break;

                            default:
                                break;
                        }
                    }

                    updateArrows();
                } else if (19 == subState) {
                    // Back from a gadget tip returns to the pause menu on the same row.
                    updateArrowsScroll(isUpHeld(), isDownHeld(), false);

                    if (GameCanvas.wasPressed(18)) {
                        subState = 22;
                        resetVolumeArrow();
                        showList(GameCanvas.gameText[25], GameData.pauseMenu, selected, 5, GameCanvas.commandText[1], GameCanvas.commandText[2]);
                    }
                } else if (subState == 26) {
                    // Key 17 or fire confirms quitting. Key 18 returns to the pause menu.
                    if (!GameCanvas.wasPressed(17) && !firePressed()) {
                        if (GameCanvas.wasPressed(18)) {
                            subState = 22;
                            resetVolumeArrow();
                            showList(GameCanvas.gameText[25], GameData.pauseMenu, selected, 5, GameCanvas.commandText[1], GameCanvas.commandText[2]);
                        }
                    } else {
                        subState = 28;
                        startSlideOut();
                    }
                } else if (subState == 28) {
                    // After the slide, slots are written and the level is left towards the level
                    // picker.
                    if (!isSliding()) {
                        saveSlots();
                        queueState(101);
                    }
                } else if (subState == 36 && !isSliding()) {
                    // Acts on the two-choice menu: 0 moves to the next level, and 1 rebuilds
                    // screen 130, which restarts at subState 20 on the loaded level. Any other
                    // value throws, and the catch below absorbs it.
                    switch (selected) {
                        case 0:
                            goToNextLevel();
                            break;

                        case 1:
                            nextScreen = 130;
                            break;

                        default:
                            throw new RuntimeException("invalid item");
                    }
                }
            }

            if (prevScreen == 99) {
                // Select on the demo end text quits.
                selectedCell = updateArrowsScroll(isUpHeld(), isDownHeld(), false);

                if (selectPressed()) {
                    quitApp();
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Reads record 4: a byte for the active slot, a byte for the slot count, then each slot's data
     * sized by GameClock.itemCount. A missing record leaves slots untouched. A read failing
     * partway keeps the slots read so far.
     */
    private void
    loadSaveSlots() {
        DataInputStream saveIn;
        byte[] checkBytes;

        try {
            checkBytes = GameCanvas.loadBytes(4);
        } catch (Exception ignore) {
            return;
        }

        saveIn = new DataInputStream(new ByteArrayInputStream(checkBytes));

        try {
            setActiveSlot(saveIn.readByte());
            byte count = saveIn.readByte();

            // The existing slots are dropped only after the header bytes were read.
            clearSlots();

            for (int i = 0; i < count; i++) {
                addSlot();
                getSlot(i).readFrom(saveIn, GameClock.itemCount());
            }

            pendingSave = false;
        } catch (Exception ignore) {
        }
    }

    /**
     * Writes the format that loadSaveSlots reads. The active index and slot count are stored as
     * single bytes. The record is rewritten only if the store opens.
     */
    private void
    saveSlots() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeByte(activeSlot);
            out.writeByte(slots.size());

            for (int i = 0; i < slots.size(); i++) {
                getSlot(i).writeTo(out, GameClock.itemCount());
            }

        } catch (Exception ignore) {
        }
        try {
            GameCanvas.openSaveStore();
            GameCanvas.saveRecord(4, buffer.toByteArray());
            GameCanvas.closeSaveStore();
        } catch (Exception ignore) {
        }
    }

    /**
     * Opens and closes the save store itself. Failures are ignored.
     */
    private static void
    saveScore() {
        try {
            GameCanvas.openSaveStore();
            // The play timer goes to int record 6, which loadResources reads back.
            GameCanvas.saveInt(6, playTimer);
        } catch (Exception ignore) {
        }
        GameCanvas.closeSaveStore();
    }

    /**
     * Screen 114 slides the menu out; handleInput then starts loading on screen 120. Here the
     * player keeps its map start position.
     */
    private void
    returnToMap() {
        nextScreen = 114;
        startSlideOut();
        progressMax = 9;
        spawnAtPortal = false;
    }

    public final void
    selectLevel(int index) {
        // When the target level hasn't been visited, the level being left is marked visited.
        if (getActiveSlot().visited[index] != 1)
            getActiveSlot().visited[levelIndex] = 1;

        // Loading starts directly on screen 120, with the player placed at the portal.
        setSlotLevel(index);
        saveSlots();
        progressMax = 9;
        nextScreen = 120;
        spawnAtPortal = true;
    }

    // Loads the level in small steps, one per frame.
    private void
    loadStep(int step) {
        int i;
        DataInputStream levelIn;

        try {
            // Step 1 frees menu art and menu sprites to make room for the level.
            if (step == 1) {
                clearActors();
                GameCanvas.clearImages(GameCanvas.portraitImages);
                GameCanvas.clearImages(GameCanvas.buttonImages);
                GameCanvas.clearImages(GameCanvas.badgeImages);
                GameCanvas.clearImages(GameCanvas.worldImages);

                GameCanvas.clearImage(GameCanvas.titleImages, 0);
                GameCanvas.clearImage(GameCanvas.titleImages, 2);
                GameCanvas.clearImage(GameCanvas.titleImages, 1);

                // Keeps only the cursor icon the slot has chosen, since the HUD and
                // menus still draw it during play.
                for (i = 0; i < GameCanvas.cursorImages.length; i++) {
                    if (i != getActiveSlot().icon) GameCanvas.clearImage(GameCanvas.cursorImages, i);
                }

                GameCanvas.clearImage(GameCanvas.menuImages, 0);
                GameCanvas.clearImage(GameCanvas.menuImages, 1);
                GameCanvas.clearImage(GameCanvas.menuImages, 2);
                GameCanvas.clearImage(GameCanvas.menuImages, 3);
                GameCanvas.clearImage(GameCanvas.menuImages, 4);
                GameCanvas.clearImage(GameCanvas.menuImages, 5);
                GameCanvas.clearImage(GameCanvas.menuImages, 6);
                GameCanvas.clearImage(GameCanvas.menuImages, 7);

                GameCanvas.clearImage(GameCanvas.menuImages, 31);
                GameCanvas.clearImage(GameCanvas.menuImages, 32);
                GameCanvas.clearImage(GameCanvas.menuImages, 33);
                GameCanvas.clearImage(GameCanvas.menuImages, 34);

                logoAnim.stop();
                Sprite.release(GameData.logoSprite);
                logoAnim = null;

                for (i = 0; i < iconAnims.length; i++) {
                    iconAnims[i].stop();
                    Sprite.release(GameData.iconSpriteBase + i);
                    iconAnims[i] = null;
                }

                iconAnims = null;

                Sprite.collectUnused();
                System.gc();
            }

            // Step 2 builds the map at screen size for the slot's world and global level.
            if (step == 2) {
                levelView = new TileMap2(GameCanvas.screenWidth, GameCanvas.screenHeight);
                worldIndex = getActiveSlot().world;
                levelIndex = globalLevelIndex();
                levelView.loadMap(levelIndex);
            }

            // Step 3 loads the world's tile image, named after GameData.worldFiles.
            if (step == 3) {
                TileMap2.loadImage(new StringBuffer().append("/").append(GameData.worldFiles[worldIndex]).append(".png").toString());
            }

            if (step == 4) {
                levelView.resetView();
            }

            // Actor sprites are loaded once and kept across levels.
            if (step == 5 && Sprite.prototypes == null) {
                Actor.loadSprites();
            }

            if (step == 6) {
                levelView.loadLevel(levelIndex, clock);
            }

            // Step 7 turns the map's spawn records into actors and counts the items.
            if (step == 7) {
                placedItems = 0;
                remainingItems = 0;

                actors = new Vector();
                int ax = -1;
                int ay = -1;

                // Each record has its own try, so one bad record is skipped without stopping the
                // others.
                for (i = 0; i < TileMap2.actors.length; i++) {
                    try {
                        int ax0 = TileMap2.actors[i].posX;
                        int ay0 = TileMap2.actors[i].posY;
                        int aType;
                        Actor a;
                        if ((aType = TileMap2.actors[i].type) == Actor.TYPE_PLAYER) {
                            a = new Actor(aType, levelView);
                            a.health = getActiveSlot().health;
                            a.source = TileMap2.actors[i];
                            a.setState(Actor.SPAWN_BASE + 1);
                            player = a;
                        } else if (aType == Actor.TYPE_ITEM) {
                            // Item ids in the map start at 1. Every item counts towards
                            // placedItems, but an already collected one is skipped before
                            // remainingItems is raised.
                            int itemId = TileMap2.actors[i].scale - 1;
                            placedItems++;
                            if (getActiveSlot().seen[itemId] == 1) {
                                continue;
                            }
                            a = new Actor(aType, levelView);
                            a.data = GameClock.dataAt(itemId);
                            a.source = TileMap2.actors[i];
                            byte aState = Actor.STATE_OPEN;
                            // Items marked with variant 1 start in the done state instead of the
                            // open one.
                            if (TileMap2.actors[i].variant == 1) {
                                aState = Actor.STATE_DONE;
                            }
                            a.setState(aState + 1);
                            remainingItems++;
                        } else {
                            a = new Actor(aType, levelView);
                            a.source = TileMap2.actors[i];
                            if (a.subtype == 6) {
                                a.setState(Actor.STATE_WAIT);
                            } else if (a.subtype == 3) {
                                a.setState(Actor.STATE_SPIN);
                            } else if (a.subtype == 14) {
                                // A subtype 14 actor shows state ALT_A when its scale exceeds the
                                // current level or the level was visited, otherwise ALT_B. Its
                                // position is kept for placing the player.
                                byte aState;
                                if (a.source.scale > levelIndex) {
                                    aState = Actor.STATE_ALT_A;
                                } else if (getActiveSlot().visited[levelIndex] == 1) {
                                    aState = Actor.STATE_ALT_A;
                                } else {
                                    aState = Actor.STATE_ALT_B;
                                }
                                a.setState(aState);

                                if (spawnAtPortal) {
                                    ax = ax0;
                                    ay = ay0;
                                }
                            } else {
                                a.setState(0);
                            }
                        }
                        // Subtype 9 and anchored or moving actors are placed at tier 0. The others
                        // snap to the map position.
                        if (a.subtype == 9) {
                            a.setPosition(ax0, ay0, 0);
                        } else if (!a.isAnchored() && !a.isMoving()) {
                            a.snapTo(ax0, ay0);
                        } else {
                            a.setPosition(ax0, ay0, 0);
                        }
                        // Items whose data[4] is 1 attach to the map object within 2 px. The y
                        // test allows for the tier lift: a tier 1 item at y 100 matches an object
                        // at y 64.
                        if (a.type == Actor.TYPE_ITEM && a.data[4] == 1) {
                            for (int l = 0; l < MapObject.list.length; l++) {
                                if (Math.abs(MapObject.list[l].posX - a.x) < 3
                                        && Math.abs(MapObject.list[l].posY - a.y + a.tier * 36) < 3) {
                                    a.attach(MapObject.list[l]);
                                    break;
                                }
                            }
                        }
                        addActor(a);
                    } catch (Exception ignore) {
                    }
                }

                // The required count comes from GameData.levelLimits by global level.
                requiredItems = GameData.levelLimits[levelIndex];

                if (spawnAtPortal) {
                    // The player appears 24 px right and 46 px below the portal actor.
                    player.snapTo(ax + 24, ay + 46);
                }

                // A level already cleared highlights the player and removes the subtype 15 marker.
                player.highlighted = getActiveSlot().stars[levelIndex] == 1;

                if (player.highlighted) {
                    removeMarker();
                }

                // Platforms are aligned before the sort so draw order sees their final positions.
                alignFollowers();
                sortActors();
            }

            if (step == 8) {
                Sprite.collectUnused();
            }

            // HUD icons are read once from "/game.bin" into 14 slots and kept across levels.
            if (step == 9) {
                if (GameCanvas.iconImages == null){
                    GameCanvas.iconImages = new Image[14];
                }

                if (GameCanvas.iconImages[0] == null) {
                    levelIn = openResource("/game.bin");

                    for (i = 0; i < GameCanvas.iconImages.length; i++) {
                        GameCanvas.iconImages[i] = GameCanvas.readImage(levelIn);
                    }

                    GameCanvas.closeStream(levelIn);
                }

                // The gadget cursor starts at its minimum, 2.
                menuPos = 2;
                stopFade();
            }
        }
        catch (Exception ignore) {
        }
    }

    private void
    releaseMenuImages() {
        // Frees the three cutscene pictures and the portrait after an overlay closes.
        GameCanvas.clearImage(GameCanvas.titleImages, 0);
        GameCanvas.clearImage(GameCanvas.titleImages, 2);
        GameCanvas.clearImage(GameCanvas.titleImages, 1);
        Actor.releasePortrait();
        System.gc();
    }

    private static int
    getTargetX() {

        // The camera leads one ninth of the view width towards a held horizontal direction. With a
        // 240 px view, holding right aims 26 px ahead.
        int targetX = player.x;
        int unit = levelView.viewWidth / 9;

        if (player.isHeld(3))
            targetX += unit;
        if (player.isHeld(2))
            targetX -= unit;
        return targetX;
    }

    private static int
    getTargetY() {
        // levelY is the player's ground line without the tier lift; targetY adds a small tier term
        // and lifts the aim 12 px. At tier 1 and y 136 this gives levelY 100 and targetY 100 +
        // 36/30 - 12 = 89.
        int tierOffset = player.tier * 36;
        int levelY;
        int targetY = (levelY = player.y - tierOffset) + player.tier * tierOffset / 30 - 12;
        int unit = levelView.viewHeight / 9;
        if (player.isHeld(1))
            targetY += unit;
        if (player.isHeld(0))
            targetY -= unit;
        // The aim may lie at most a quarter view height below the ground line. With a 320 px view
        // the limit is levelY + 80.
        int limit = levelY + levelView.viewHeight / 4;
        if (targetY > limit) {
            targetY = limit;
        }

        return targetY;
    }

    public final void
    checkLevelEvents() {
        // Each rule is {world, stage + 1, message, requirement}. Every matching rule in the array
        // fires in this call.
        int[][] rules = GameData.stateRules;
        for (int i = 0; i < rules.length; i++) {
            byte worldValue = getActiveSlot().world;
            int levelValue = getActiveSlot().stage + 1;

            int levelReq = rules[i][3];

            // A numeric requirement fires while it exceeds maxMenuPos and raises the slot's rank
            // to it; rank 3 and requirement 4 fire once and make rank 4. A requirement of -1 fires
            // while the world is locked and then unlocks it.
            if (worldValue == rules[i][0] && levelValue == rules[i][1]
                    && (levelReq > maxMenuPos() || levelReq == -1 && !isLocked(worldValue))) {
                if (levelReq != -1) {
                    getActiveSlot().rank = (byte) levelReq;
                } else {
                    unlock(worldValue);
                }

                showLevelIntro(rules[i][2]);
            }
        }
    }

    private boolean
    isLocked(int worldValue) {
        // Only worlds 2, 4 and 5 can be locked, by slot flags 2, 4 and 8.
        if (worldValue == 2 && (!getActiveSlot().hasFlag((byte) 2))) return true;
        if (worldValue == 4 && (!getActiveSlot().hasFlag((byte) 4))) return true;
        if (worldValue == 5 && (!getActiveSlot().hasFlag((byte) 8))) return true;
        return false;
    }

    private void
    unlock(int worldValue) {
        // Sets the same flags that isLocked tests.
        if (worldValue == 2) getActiveSlot().setFlag((byte) 2);
        if (worldValue == 4) getActiveSlot().setFlag((byte) 4);
        if (worldValue == 5) getActiveSlot().setFlag((byte) 8);
    }

    private static byte
    minMenuPos() {
        return 2;
    }

    private byte
    maxMenuPos() {
        // With showFps, every gadget position up to 5 is reachable.
        if (GameCanvas.showFps) {
            return 5;
        }
        return getActiveSlot().rank;
    }

    private boolean
    isAffordable(int index) {
        // A gadget is available once the furthest reached level's global index reaches the
        // gadget's level. If levelsPerWorld began with 3 and 4, a gadget at world 1, stage 2 has
        // index 5, and reaching world 1, stage 1 (index 4) is not enough.
        return globalIndex(GameData.gadgetLevels[index][0], GameData.gadgetLevels[index][1])
                <= globalIndex(getActiveSlot().maxWorld, getActiveSlot().maxStage);
    }

    private void
    moveMenuCursor(boolean up) {
        // The cursor wraps between minMenuPos and maxMenuPos and skips 0 and 1. With a maximum of
        // 4, moving up from 2 gives 1, which wraps to 4.
        int direction = up ? -1 : 1;
        byte minPos = minMenuPos();
        byte maxPos = maxMenuPos();
        do {
            this.menuPos = (byte) (this.menuPos + direction);

            if (this.menuPos < minPos) {
                this.menuPos = maxPos;
            }

            if (this.menuPos > maxPos) {
                this.menuPos = minPos;
            }
        } while (this.menuPos == 0 || this.menuPos == 1);
    }

    private int
    getCaught() {
        // Caught items are the total minus the slot's uncaught count.
        return GameClock.itemCount() - getActiveSlot().uncaught;
    }

    private int
    getCoins() {
        return getActiveSlot().score;
    }

    private int
    getTotal() {
        return GameClock.itemCount();
    }

    private int
    countUnlocked(int world) {
        // Uses the cached list, so the level must have been loaded with cached = false beforehand.
        byte[] worldData = loadLevelData(world, true);

        int count = 0;
        for (int i = 0; i < worldData.length; ++i) {
            if (isCollected(worldData[i])) count++;
        }

        return count;
    }

    public final void
    markItemCollected(int index) {
        // Marks the item seen in the slot, lowers both counters and shows its message as subState
        // 24.
        getActiveSlot().seen[index] = 1;
        getActiveSlot().uncaught--;
        remainingItems--;
        showItemMessage(index);
    }

    public final void
    markLevelCleared() {
        getActiveSlot().stars[levelIndex] = 1;
    }

    private boolean
    isCollected(int index) {
        return getActiveSlot().seen[index] == 1;
    }

    public final void
    addCoin() {
        // Every hundredth coin adds a life: coin 200 raises lives by one.
        getActiveSlot().score = (short) (getActiveSlot().score + 1);
        if (getActiveSlot().score % 100 == 0) {
            getActiveSlot().lives = ((byte) (getActiveSlot().lives + 1));
        }
    }

    public final void
    loseLife() {
        // Lives at 0 or below open game over through the registered instance.
        getActiveSlot().lives = ((byte) (getActiveSlot().lives - 1));
        getActiveSlot().livesLost++;
        if (getActiveSlot().lives <= 0) {
            getInstance().showGameOver();
        }
    }

    public static boolean
    isPlayingWorld() {
        // True for every world except 0 and 1.
        return worldIndex != 0 && worldIndex != 1;
    }

    public static Actor
    findNearest(int x, int y) {
        // Only item actors are measured. Null comes back when there is none, and a tie keeps the
        // earlier actor.
        int minDist = Integer.MAX_VALUE;
        Actor nearest = null;

        Actor candidate;
        for (int i = 0; i < actors.size(); i++) {
            candidate = (Actor) actors.elementAt(i);
            if (candidate.type == Actor.TYPE_ITEM) {
                int dist = candidate.distanceTo(x, y);
                if (dist < minDist) {
                    minDist = dist;
                    nearest = candidate;
                }
            }
        }

        return nearest;
    }

    private static boolean
    isFirstLevel() {
        return levelIndex == 0 && worldIndex == 0;
    }

    public static boolean
    isBonusWorld() {
        return worldIndex == 4;
    }

    private static boolean
    isWorld5() {
        return worldIndex == 5;
    }

    public final boolean
    isEarlyLevel() {
        return isWorld5() && levelIndex < 23;
    }

    private boolean
    hasNotFirst() {
        return !isFirstLevel();
    }

    public static void
    addActor(Actor a) {
        // The type count is raised before insertion so counts include the new actor at once.
        ++actorCounts[a.type];
        insertActor(a);
    }

    private static void
    insertActor(Actor a) {
        // The new actor goes before the first actor it precedes, or at the end.
        for (int i = 0; i < actors.size(); i++) {
            if (a.precedes((Actor) actors.elementAt(i))) {
                actors.insertElementAt(a, i);
                return;
            }
        }
        actors.addElement(a);
    }

    private static void
    removeActor(int index) {
        // The count is lowered from the actor's own type before it leaves the Vector.
        --actorCounts[((Actor) actors.elementAt(index)).type];
        actors.removeElementAt(index);
    }

    private static void
    clearActors() {
        // Null actors, as between levels, means nothing to clear. The Vector is nulled afterwards.
        if (actors == null) return;
        actors.removeAllElements();
        for (int i = 0; i < actorCounts.length; i++) {
            actorCounts[i] = 0;
        }
        actors = null;
    }

    // Moves actors that are out of draw order back into place.
    private static void
    sortActors() {
        // An actor that precedes the one kept in prev is pulled out and reinserted further up. Its
        // removal and reinsertion leave the indices after it unchanged, so i++ visits the next
        // original element.
        if (actors.size() <= 1) return;
        Actor prev = (Actor) actors.elementAt(0);
        for (int i = 1; i < actors.size(); i++) {
            Actor curr = (Actor) actors.elementAt(i);
            if (curr.precedes(prev)) {
                actors.removeElementAt(i);
                insertActor(curr);
            } else {
                prev = curr;
            }
        }
    }

    private static void
    alignFollowers() {
        for (int i = 0; i < actors.size(); i++) {
            Actor carrier = (Actor) actors.elementAt(i);
            // Stackable actors above tier 0 carry platforms on the same ground line (y - tier *
            // 36) that sit at or right of them, giving them the carrier's y and tier.
            if (!carrier.isStackable() || carrier.tier <= 0) continue;

            for (int j = 0; j < actors.size(); j++) {
                if (j == i) continue;
                Actor follower = (Actor) actors.elementAt(j);
                if (!follower.isPlatform()) continue;
                if (carrier.y - carrier.tier * 36 != follower.y - follower.tier * 36) continue;
                if (carrier.x <= follower.x) {
                    follower.setPosition(follower.x, carrier.y, carrier.tier);
                }
            }
        }
    }

    private static void
    removeMarker() {
        // Only the first subtype 15 actor is removed.
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            if (a.subtype == 15) {
                removeActor(i);
                return;
            }
        }
    }

    public static int
    getActorCount(int type) {
        return actorCounts[type];
    }

    private void
    renderFrame() {

        try {
            // Draws one frame without pacing or tick counting, for the splash waits.
            paintScreen(GameCanvas.graphics);
            if (isRenderable()) {
                paintMenu(GameCanvas.graphics);
            }
        } catch (Exception ignore) {
        }

        refresh();
    }

    private void
    paintScreen(Graphics g) {
        // Layers are chosen by prevScreen. Splash, menus, intro, loading bars and the level each
        // draw over a full reset clip.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        if (prevScreen == 0) {
            g.setColor(GameCanvas.colorWhite);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            if (null != GameCanvas.splashImage) {
                g.drawImage(GameCanvas.splashImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
        }

        // Menu screens get the framed background and the sliding menu box.
        if (isDrawingState()) {
            drawMenuBackground(g);
        }

        if (prevScreen == 10) {
            drawIntro(g);
        }

        // The loading bar shows during the ten loading frames.
        if (prevScreen == 120 && animStep <= 9) {
            drawLevelCard(g);
        }

        if (160 == prevScreen && animStep <= 10) {
            drawProgress(g, (GameCanvas.screenWidth - 119) / 2, 40, 119, animStep, progressMax);
        }

        // Nothing from the level is drawn on subState 20. During play the weather and HUD are
        // drawn; in any other subState the sliding menu is drawn over the level.
        if (prevScreen == 130 && subState != 20) {
            levelView.drawAtCamera(g);
            drawActorsAll(g);

            if (subState == 21) {
                drawWeather(g);
                drawHud(g);
            } else {
                drawSlide(g);
            }
        }

        if (prevScreen == 99) {
            drawMenuBackground(g);
        }

    }

    public static void
    drawActors(Graphics g, int viewX, int viewY, boolean sort, int skipType) {
        // Drawing is skipped while no level is loaded.
        if (actors == null) return;

        try {
            // Sorting before drawing keeps moved actors in order. A skipType of -1 draws every
            // type.
            if (sort) sortActors();
            for (int i = 0; i < actors.size(); i++) {
                Actor a = (Actor) actors.elementAt(i);
                if (a.type != skipType) {
                    a.draw(g, viewX, viewY);
                }
            }
        } catch (Exception ignore) {
        }
    }

    private static void
    drawActorsAll(Graphics g) {
        drawActors(g, levelView.getOffsetX(), levelView.getOffsetY(), true, -1);
    }

    // Weather effects and sparkles drawn over the level.
    private void
    drawWeather(Graphics g) {
        try {
            // Weather exists only in worlds 1 and 4.
            if (worldIndex == 1 || worldIndex == 4) {

                if (GameCanvas.tick % stripeDelays[weatherLevel] == 0) {
                    // nextInt() % 2 gives -1, 0 or 1, so the intensity drifts by at most one step
                    // per re-roll and is clamped to 0 to 3.
                    weatherLevel += random.nextInt() % 2;

                    if (weatherLevel < 0) {
                        weatherLevel = 0;
                    }

                    if (weatherLevel > 3) {
                        weatherLevel = 3;
                    }
                }

                if (weatherLevel != 0) {
                    // In world 1 at full intensity, one frame in 50 is a full white flash with
                    // nothing else drawn.
                    if (worldIndex == 1 && weatherLevel == 3 && GameCanvas.tick % 50 == 0) {
                        g.setColor(255, 255, 255);
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        return;
                    }

                    // Drops walk down columns streakWidth apart, moving down one width per step
                    // with random sideways jitter. Past the bottom a drop restarts near the top of
                    // the next column. At level 1 (80 px) the columns start at 0, 80, 160 and so
                    // on until screen width + 40.
                    int streakWidth = waveWidths[weatherLevel];
                    int column = 0;
                    int dropX = 0;
                    int dropY = -streakWidth / 2;
                    while (column < GameCanvas.screenWidth + streakWidth / 2) {
                        dropY += streakWidth;

                        if ((dropX += random.nextInt() % (streakWidth / 2)) < column - streakWidth / 2) {
                            dropX++;
                        }

                        if (dropX > column + streakWidth / 2) {
                            dropX--;
                        }

                        if (dropY > GameCanvas.screenHeight) {
                            dropY = -streakWidth / 2 + random.nextInt() % (streakWidth / 2);
                            dropX = column += streakWidth;
                        }

                        // World 1 draws slanted streaks with an occasional white splash; world 4
                        // draws small crosses.
                        if (worldIndex == 1) {
                            g.setColor(stripeColors[Math.abs(random.nextInt() % stripeColors.length)]);
                            g.drawLine(dropX + 4, dropY, dropX, dropY + 11);

                            if ((dropX + dropY) % 12 == 0) {
                                g.setColor(0xFFFFFF);
                                g.drawLine(dropX + 1, dropY + 11, dropX + 2, dropY + 10);
                                g.drawLine(dropX + 0, dropY + 11, dropX + 1, dropY + 11);
                                g.drawLine(dropX - 1, dropY + 10, dropX + 0, dropY + 11);
                            }
                            continue;
                        }

                        if (worldIndex == 4) {
                            g.setColor(240, 240, 255);
                            g.drawLine(dropX, dropY, dropX + 2, dropY + 2);
                            g.drawLine(dropX + 2, dropY, dropX, dropY + 2);
                        }
                    }
                }
            }

            // Sparkles appear only on the first level.
            if (!isFirstLevel()) return;

            // A zero in waveX[0] means the positions must be picked again, each at least 20 px
            // from the edges.
            if (waveX[0] == 0) {
                for (int i = 0; i < 8; i++) {
                    waveX[i] = 20 + Math.abs(random.nextInt() % (GameCanvas.screenWidth - 40));
                    waveY[i] = 20 + Math.abs(random.nextInt() % (GameCanvas.screenHeight - 40));
                }
            }

            // Sparkles show only while (tick/51 + tick/73) % 6 is 0, as at ticks 0 to 50. Clearing
            // waveX[0] while hidden gives new positions at the next showing.
            if ((GameCanvas.tick / 51 + GameCanvas.tick / 73) % 6 != 0) {
                waveX[0] = 0;
                return;
            }

            for (int i = 0; i < 8; i++) {
                for (int k = 0; k < 20; k++) {
                    int rx = waveX[i] + random.nextInt() % 20;
                    int ry = waveY[i] + random.nextInt() % 20;
                    // Each cluster draws 20 random 2 px dots in shades of green.
                    int fade = 5 + Math.abs(random.nextInt()) % 5;
                    g.setColor(fade * 10, fade * 25, fade * 15);
                    g.fillRect(rx + Math.abs(random.nextInt() % 4), ry + Math.abs(random.nextInt() % 4), 2, 2);
                }
            }
            drawWaves(0, GameCanvas.screenHeight / 3, GameCanvas.screenWidth);
            drawWaves(0, 2 * GameCanvas.screenHeight / 3, GameCanvas.screenWidth);

        } catch (Exception ignore) {
        }
    }

    private void
    drawWaves(int sx, int sy, int width) {
        // Draws the broken-line style (type 1) of drawRipple.
        drawRipple(sx, sy, width, 1);
    }

    private static void
    drawRipple(int sx, int sy, int width, int type) {
        // Ripples show while tick/2 is even and tick/interval % 3 is 0, with a 100-tick interval
        // during play and 40 elsewhere.
        int interval = (subState == 21) ? 100 : 40;
        if ((GameCanvas.tick / 2) % 2 == 0 && (GameCanvas.tick / interval) % 3 == 0) {

            GameCanvas.graphics.setColor(70, 200, 90);

            int off = Math.abs(random.nextInt() % 8);
            int lineY;
            // Lines run from sy-14 down to before sy+10, with random gaps of 7 to 14 px after the
            // first.
            for (int y = sy - 14; (lineY = y + off) < sy + 10; y = lineY, off = 7 + Math.abs(random.nextInt() % 8)) {
                if (type == 0) {
                    GameCanvas.graphics.drawLine(sx, lineY, sx + width, lineY);

                } else if (type == 1) {

                    int xPos = sx;
                    while (xPos < sx + width) {
                        // Dashes are 2 px plus up to a tenth of the width, clipped at the right
                        // end: up to 21 px for a 200 px width.
                        int segWidth = 2 + Math.abs(random.nextInt() % width) / 10;
                        if (xPos + segWidth > sx + width) segWidth = sx + width - xPos;
                        GameCanvas.graphics.drawLine(xPos, lineY, xPos + segWidth, lineY);
                        xPos = xPos + (segWidth + 2 + Math.abs(random.nextInt() % width) / 8);
                    }
                }
            }
        }
    }

    public final void
    startFade() {
        // Shows the lives panel and starts its timer at 1.
        livesPanelTicks = 0;
        showLives = true;
        beginFade();
    }

    private void
    beginFade() {
        livesPanelTicks = 1;
    }

    private void
    stopFade() {
        // Hides the lives panel and stops its timer.
        livesPanelTicks = 0;
        showLives = false;
    }

    private void
    drawHud(Graphics g) {
        try {
            // The HUD draws health pips, coins, the gadget box, the menu icon, the cleared star,
            // an edge hint, the item counter and the sliding lives panel.
            GameCanvas.setFontIndex(0);
            GameCanvas.applyFontEffect(0);

            int[] dx = {
                    0x0,
                    0x6,
                    0x10,
                    0x1E,
                    0x2D
            };

            int[] dy = {
                    0x1E,
                    0x14,
                    0xB,
                    0x5,
                    0x1
            };

            GameCanvas.drawImage(g, GameCanvas.iconImages[3], 13, 22);

            // At most five health pips are drawn, at the dx and dy offsets.
            for (int i = 0; i < player.health && i < dx.length; i++) {
                GameCanvas.drawImage(g, GameCanvas.iconImages[2], 5 + dx[i], 5 + dy[i]);
            }

            short coins = getActiveSlot().score;
            int coinX = GameCanvas.screenWidth - 2 - GameCanvas.iconImages[0].getWidth();

            GameCanvas.drawImage(g, GameCanvas.iconImages[0], coinX, 3);
            GameCanvas.drawImage(g, GameCanvas.iconImages[1], coinX + 5, 8);
            // Counts below 100 get a leading space: 7 coins show "x 7".
            GameCanvas.drawTextFont(g, new StringBuffer().append("x").append(coins < 100 ? " " : "").append(coins).toString(), coinX + 51, 6, Graphics.TOP | Graphics.HCENTER);

            // The gadget box is hidden while loading and while the player uses the special.
            if (prevScreen != 120 && nextScreen != 120 && !player.usesSpecial()) {
                int ly = GameCanvas.screenHeight - 2 - GameCanvas.iconImages[4].getHeight();
                int iconIdx = 5 + (this.menuPos - 2);
                int iconW = GameCanvas.iconImages[iconIdx].getWidth();
                int iconH = GameCanvas.iconImages[iconIdx].getHeight();
                int y2 = ly + 18;
                int ty1 = ly + 3;
                int ty2 = ly + 18;

                GameCanvas.drawImage(g, GameCanvas.iconImages[4], 3, ly);
                GameCanvas.drawImage(g, GameCanvas.iconImages[iconIdx], 33 - iconW / 2, y2 - iconH / 2);
                GameCanvas.drawText(g, "1", 10, ty1);
                GameCanvas.drawText(g, "3", 57, ty2);
            }

            int menuIcoW = GameCanvas.iconImages[9].getWidth();
            int menuIcoH = GameCanvas.iconImages[9].getHeight();
            int menuIcoX = GameCanvas.screenWidth - 2 - menuIcoW;
            int menuIcoY = GameCanvas.screenHeight - 2 - menuIcoH;
            if (prevScreen != 120 && nextScreen != 120) {
                GameCanvas.drawImage(g, GameCanvas.iconImages[9], menuIcoX, menuIcoY);
                GameCanvas.drawTextFont(g, GameCanvas.commandText[0], menuIcoX + menuIcoW / 2, menuIcoY + 2, Graphics.TOP | Graphics.HCENTER);
            }

            int barW = GameCanvas.iconImages[13].getWidth();
            int barH = GameCanvas.iconImages[13].getHeight();

            int barY = menuIcoY - 2 * barH - 6;
            barY -= 6;
            if (player.highlighted) {
                int iconW = GameCanvas.iconImages[11].getWidth();
                int iconX = GameCanvas.screenWidth - 2 - iconW - 2;
                GameCanvas.drawImage(g, GameCanvas.iconImages[11], iconX, barY - 2);
            }

            int edge;
            // The edge hint blinks, shown 8 ticks and hidden 8. The edge index picks a 27 px frame
            // from a strip image through frames, so edge 0 shows frame 1.
            if ((edge = TileMap2.getClampEdge(player.facing())) != -1 && GameCanvas.tick / 8 % 2 == 0) {
                int ix = GameCanvas.screenWidth - 2 - 27 - 2;
                int iy = barY - 4;
                int[] frames = {
                        1,
                        2,
                        0,
                        3
                };

                g.setClip(ix, iy, 27, 27);
                GameCanvas.drawImage(g, GameCanvas.iconImages[10], ix - 27 * frames[edge], iy);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }

            int hudX = GameCanvas.screenWidth - barW;
            int hudY = menuIcoY - 2 - barH - 2;
            GameCanvas.drawImage(g, GameCanvas.iconImages[13], hudX, hudY);
            // The clip shows only a 15 x 16 px part of titleImages[3] as the counter icon.
            g.setClip(hudX + 4 + 2, hudY + 2, 15, 16);
            GameCanvas.drawImage(g, GameCanvas.titleImages[3], hudX + 4, hudY);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            GameCanvas.drawTextFont(g, new StringBuffer().append(placedItems - remainingItems).append("/").append(placedItems).toString(), hudX + 33, hudY + 2, Graphics.TOP | Graphics.HCENTER);
            if (showLives) {
                int barX2 = GameCanvas.screenWidth - barW;

                // After 40 frames the panel moves right one pixel per frame: at 50 frames it sits
                // 10 px right.
                if (livesPanelTicks > 40) barX2 += livesPanelTicks - 40;
                int barY2 = menuIcoY - 2 - barH - 2;

                GameCanvas.drawImage(g, GameCanvas.iconImages[13], barX2, barY2);
                barY2 += 2;
                byte lives = getActiveSlot().lives;
                GameCanvas.drawImage(g, GameCanvas.iconImages[12], barX2 + 4, barY2);
                GameCanvas.drawTextFont(g, new StringBuffer().append("x").append(lives).toString(), barX2 + 30, barY2, Graphics.TOP | Graphics.HCENTER);
                if (livesPanelTicks > 0) {
                    livesPanelTicks++;

                    // The panel is hidden once it has left the screen.
                    if (barX2 > GameCanvas.screenWidth) {
                        stopFade();
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    private void
    drawLevelCard(Graphics g) {
        // The bar sits in the middle of the usable height, taking the font height into account.
        int margin = 3 + GameCanvas.usableHeight / 60;

        GameCanvas.setFontIndex(0);
        int bannerH = 4 + margin + GameCanvas.safeFontHeight() + 4;
        int bannerY = (GameCanvas.usableHeight - bannerH) / 2;
        drawProgress(g, (GameCanvas.screenWidth - 119) / 2, bannerY + 4, 119, animStep, progressMax);
    }

    public final void
    hideNotify() {
        // Being hidden during play makes the pause menu open on return.
        if (prevScreen == 130 && subState == 21) {
            wasHidden = true;
        }

        stopKeysAndMusic();
        // On menu screens music restarts with the next key.
        clearKeyWaitLater();
    }

    public final void
    keyPressed(int key) {
        super.keyPressed(key);
    }

    private void
    playLevelMusic(int track) {
        // A slot with a non-zero status stops the music instead of changing it.
        if (getActiveSlot() != null && getActiveSlot().status != 0) {
            stopMusic();
            return;
        }

        playMusic(track);
    }

    private void
    playMusic(int track) {
        // Volume 0 keeps music off.
        if (volumeStep == 0) return;
        music.ensurePlaying(track);
    }

    private void
    drawMenuBackground(Graphics g) {
        drawMenuFrame(g);
        drawSlide(g);
    }

    private void
    drawMenuFrame(Graphics g) {
        // A white fill, a tiled strip, a tiled ground row and the top bar, with the logo animation
        // on top.
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        int stripEndW = GameCanvas.buttonImages[0].getWidth();
        int stripTileW = GameCanvas.buttonImages[1].getWidth();
        int edgeW;
        int y = edgeW = GameCanvas.menuImages[4].getWidth();
        g.setClip(stripEndW + edgeW, 0, GameCanvas.screenWidth - (stripEndW + edgeW) * 2, GameCanvas.screenHeight);

        int step = edgeW;
        int x;
        // Tiles are laid from the left end piece until they reach the right margin, inside a clip
        // that stops them at the margins.
        for (int prev = stripEndW; (x = prev + step) < GameCanvas.screenWidth - (stripEndW + edgeW); prev = x, step = stripTileW) {
            GameCanvas.drawImageAt(g, GameCanvas.buttonImages[1], x, y, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.drawImageAt(g, GameCanvas.buttonImages[0], edgeW, y, Graphics.TOP | Graphics.LEFT);
        GameCanvas.drawImageAt(g, GameCanvas.buttonImages[2], GameCanvas.screenWidth - edgeW, y, Graphics.TOP | Graphics.RIGHT);
        int groundW = GameCanvas.buttonImages[3].getWidth();
        int groundH = GameCanvas.buttonImages[3].getHeight();
        for (x = 0; x < GameCanvas.screenWidth; x += groundW) {
            GameCanvas.drawImageAt(g, GameCanvas.buttonImages[3], x, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }

        int rowStartW = GameCanvas.buttonImages[5].getWidth();
        GameCanvas.drawImageAt(g, GameCanvas.buttonImages[5], rowStartW, GameCanvas.screenHeight - groundH, Graphics.BOTTOM | Graphics.LEFT);

        step = rowStartW;
        for (int prev = rowStartW; (x = prev + step) < GameCanvas.screenWidth; prev = x, step = groundW) {
            GameCanvas.drawImageAt(g, GameCanvas.buttonImages[6], x, GameCanvas.screenHeight - groundH, Graphics.BOTTOM | Graphics.LEFT);
        }

        int rowEndW = GameCanvas.buttonImages[8].getWidth();
        int rowTileW = GameCanvas.buttonImages[7].getWidth();
        GameCanvas.drawImageAt(g, GameCanvas.buttonImages[8], rowStartW * 2, GameCanvas.screenHeight - groundH, Graphics.BOTTOM | Graphics.RIGHT);
        x = rowStartW * 2;

        step = rowEndW;
        // The second row is tiled right to left from twice the start piece width down to x 0.
        while (x - step > 0) {
            GameCanvas.drawImageAt(g, GameCanvas.buttonImages[7], x - step, GameCanvas.screenHeight - groundH, Graphics.BOTTOM | Graphics.RIGHT);

            x = x - step;
            step = rowTileW;
        }

        GameCanvas.drawImageAt(g, GameCanvas.buttonImages[9], 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        GameCanvas.drawImageAt(g, GameCanvas.buttonImages[10], GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        for (x = 0; x < GameCanvas.screenWidth; x += groundW) {
            GameCanvas.drawImageAt(g, GameCanvas.buttonImages[4], x, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }

        drawTopBar(g);

        if (null != this.logoAnim) {
            // The logo advances one frame every 200 ms, whatever the frame rate.
            this.stepAnim(this.logoAnim, 200L);
            this.logoAnim.paint(g, 74, 54);
        }
    }

    private void
    stepAnim(Sprite s, long interval) {
        // The first call only starts the timer.
        if (0L == lastStepTime) {
            lastStepTime = System.currentTimeMillis();
        }

        if (interval <= System.currentTimeMillis() - lastStepTime) {
            s.update();

            lastStepTime = System.currentTimeMillis();
        }
    }

    // DRAW TOP HEADER
    private void
    drawTopBar(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Side edges are drawn once at the top, and again at the bottom when the screen is taller
        // than corner plus edge.
        int cornerW = GameCanvas.menuImages[0].getWidth();
        int cornerH = GameCanvas.menuImages[0].getHeight();
        int edgeH = GameCanvas.menuImages[4].getHeight();
        GameCanvas.drawImageAt(g, GameCanvas.menuImages[4], 0, cornerH, Graphics.TOP | Graphics.LEFT);

        if (cornerH + edgeH < GameCanvas.screenHeight) {
            GameCanvas.drawImageAt(g, GameCanvas.menuImages[4], 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }

        GameCanvas.drawImageAt(g, GameCanvas.menuImages[4], GameCanvas.screenWidth, cornerH, Graphics.TOP | Graphics.RIGHT);

        if (cornerH + edgeH < GameCanvas.screenHeight) {
            GameCanvas.drawImageAt(g, GameCanvas.menuImages[4], GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }

        int tileW = GameCanvas.menuImages[3].getWidth();

        for (int x = cornerW; x < GameCanvas.screenWidth - (cornerW - tileW); x += tileW) {
            GameCanvas.drawImageAt(g, GameCanvas.menuImages[3], x, 0, Graphics.TOP | Graphics.LEFT);
        }

        GameCanvas.drawImageAt(g, GameCanvas.menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        GameCanvas.drawImageAt(g, GameCanvas.menuImages[1], GameCanvas.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        GameCanvas.drawImageAt(g, GameCanvas.menuImages[2], GameCanvas.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);

        int slideIconX = GameCanvas.screenWidth - 76;
        int iconX = GameCanvas.screenWidth - 52;

        // The icon next to the right corner changes while a menu is sliding.
        if (0 == slideState) {
            GameCanvas.drawImageAt(g, GameCanvas.menuImages[6], slideIconX, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            GameCanvas.drawImageAt(g, GameCanvas.menuImages[7], slideIconX, 0, Graphics.TOP | Graphics.LEFT);
        }

        GameCanvas.drawImageAt(g, GameCanvas.menuImages[5], iconX, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void
    clearMenu() {
        // Hides the menu box entirely and clears its commands.
        title = null;
        items = null;
        menuType = 0;
        selection = 0;
        scrollIndex = 0;

        setCommands(null, null);
    }

    private void
    showList(String title, int[] items, int selection, int flag, String left, String right) {

        String[] texts = new String[items.length];

        // An id that has no text shows "null" instead of failing.
        for (int i = 0; i < items.length; i++) {
            try {
                texts[i] = GameCanvas.gameText[items[i]];
            } catch (Exception ignore) {
                texts[i] = "null";
            }
        }

        showMenu(title, texts, selection, flag, left, right);
    }

    private void
    showTextMenu(String header, int width, String body, int selection, int menuType, String leftLabel, String rightLabel) {
        // Font 0 is set before wrapping so line widths match the font used to draw them.
        GameCanvas.setFontIndex(0);
        showMenu(header, wrapText(width, body), selection, menuType, leftLabel, rightLabel);
    }

    private void
    showMenu(String header, String[] lines, int selection, int menuType, String leftLabel, String rightLabel) {
        // Commands are cleared at once. The queued labels appear only after the new menu has slid
        // in.
        setCommands(null, null);

        pendingMenuType = menuType;
        headerText = header;
        bodyLines = lines;
        pendingSelection = selection;
        okText = leftLabel;
        cancelText = rightLabel;
        // Does nothing when a slide already runs; during a swap (state 3) the fields written here
        // are the ones applied when the old menu has gone.
        startSlideSwap();
    }

    // Scrolls a text list, speeding up while a key is held.
    private int
    updateArrowsScroll(boolean up, boolean down, boolean wrap) {
        // Type 21 computes its line limit from the full screen minus the special image. Type 17
        // keeps the limit it set while drawing. Other types use the menu box: 30 lines in a box
        // showing 10 give a scrollMax of 20.
        if (21 == menuType) {
            GameCanvas.setFontIndex(0);
            int visibleHeight = GameCanvas.screenHeight - (GameCanvas.lineHeight + GameCanvas.specialImages[0].getHeight() + 10 + 7 + 18 + 12);
            scrollMax = (null == items ? 0 : items.length) - visibleHeight / itemHeight;

        } else if (17 != menuType) {
            getMenuBounds(bounds);
            int visibleHeight = bounds[3] - (bounds[4] + 18 + 7);
            scrollMax = Math.max(0, (null == items ? 0 : items.length) - visibleHeight / itemHeight);
        }

        int pending = 0;

        // A key that is still held after the first 5 eased steps keeps scrolling one unit per
        // frame. A new up press starts an eased scroll only if the text isn't at its top.
        if (false == this.scrollingDown) {
            if (this.upHeld == up && true == up) {

                if (4 < easeIndex) {
                    pending = 1;
                }
            } else if (!scrollingUp || true != up) {
                if (this.upHeld != up && true == up) {
                    if (0 < selection) {
                        startScroll();

                        scrollingUp = true;
                        easeIndex = 0;
                        scrollAccum = 0;
                    }
                } else if (this.upHeld != up && false == up) {
                    easeIndex = 0;
                }
            }
        }

        this.upHeld = up;

        // The same for down, which needs scrollMax above 0.
        if (false == scrollingUp) {
            if (this.downHeld == down && true == down) {

                if (4 < easeIndex) {
                    pending = 1;
                }
            } else if (!scrollingDown || true != down || 0 != pending) {
                if (this.downHeld != down && true == down) {
                    if (0 < scrollMax) {
                        startScroll();

                        scrollingDown = true;
                        easeIndex = 0;
                        scrollAccum = 0;
                    }
                } else if (this.downHeld != down && false == down) {
                    easeIndex = 0;
                }
            }
        }

        this.downHeld = down;

        // With no key held, auto-scroll begins 2.5 s after the last key. Each frame adds a tick,
        // and 3 ticks give one pixel; at 12 px rows, 36 ticks move one line and are then taken
        // back off.
        if (!up && !down) {
            if (0 < scrollMax) {

                if (2500 < (int) System.currentTimeMillis() - holdStart) {
                    holdTicks++;
                }

                int steps = getScrollDelta() / itemHeight;

                for (int i = 0; i < steps; i++) {
                    updateColumn(false, true, wrap);
                    holdTicks = holdTicks - itemHeight * 3;
                }

                if (scrollMax <= selection) {
                    holdTicks = 0;
                }
            }
        } else {
            // Any held key resets the idle timer and the accumulated auto-scroll.
            int steps = getScrollDelta() / itemHeight;

            for (int i = 0; i < steps; i++) {
                updateColumn(false, true, wrap);
                holdTicks = holdTicks - itemHeight * 3;
            }

            if (scrollingUp) {
                scrollAccum = scrollAccum - getScrollDelta() % itemHeight;
            }

            if (scrollingDown) {
                scrollAccum = scrollAccum + getScrollDelta() % itemHeight;
            }

            holdStart = (int) System.currentTimeMillis();
            holdTicks = 0;
        }

        if (pending != 0) {
            scrollAccum = scrollAccum + scrollUnit;
            scrollSteps = scrollAccum / itemHeight;
        } else if (scrollingUp || scrollingDown) {
            // Each eased step adds at least 1 px. With 12 px rows (scrollUnit 24) the steps are 1,
            // 1, 1, 3, 16, 3, giving 25 px, so the scroll ends and moves 25 / 12 = 2 lines.
            scrollAccum = scrollAccum + Math.max(1, scrollUnit * easeTable[easeIndex++] / 10000);
            scrollSteps = scrollAccum / itemHeight;

            if (easeTable.length <= easeIndex || scrollUnit <= scrollAccum) {
                easeIndex = 0;
                scrollAccum = 0;

                for (int i = 0; i < scrollSteps; i++) {
                    updateColumn(scrollingUp, scrollingDown, wrap);
                }

                scrollingUp = false;
                scrollingDown = false;
            }
        }

        // A scroll that would pass scrollMax is cut short to land exactly on it.
        if (scrollingDown && scrollMax <= selection + scrollSteps) {
            scrollSteps = scrollMax - selection;

            easeIndex = 0;
            scrollAccum = 0;

            for (int i = 0; i < scrollSteps; i++) {
                updateColumn(scrollingUp, scrollingDown, wrap);
            }

            scrollingUp = false;
            scrollingDown = false;
        }

        if (scrollingUp && selection - scrollSteps <= 0) {
            scrollSteps = selection;

            easeIndex = 0;
            scrollAccum = 0;

            for (int i = 0; i < scrollSteps; i++) {
                updateColumn(scrollingUp, scrollingDown, wrap);
            }

            scrollingUp = false;
            scrollingDown = false;
        }

        return selection;
    }

    private int
    getScrollDelta() {
        // Three idle ticks make one pixel of auto-scroll.
        return holdTicks / 3;
    }

    private void
    startScroll() {
        // Each eased scroll covers two rows.
        scrollSpeed = 2;
        scrollUnit = scrollSpeed * itemHeight;
        scrollSteps = 0;
    }

    private int
    getPageOffset(int rowHeight) {
        // Pixel height of all lines but the last, used as the scroll bar's total.
        return Math.max(0, itemCount - 1) * rowHeight;
    }

    private int
    getHistoryOffset(int rowHeight) {
        // Pixel height of the scrollable part, used as the scroll bar's range.
        return Math.max(0, scrollMax) * rowHeight;
    }

    private int getScrollOffset(int rowHeight) {
        // Pixel offset added to drawn lines so text moves smoothly between whole-line positions.
        // It is 0 once the text sits at its end.
        if (scrollingUp) return scrollAccum;
        if (scrollingDown) {
            if (getHistoryOffset(rowHeight) < selection * rowHeight)
                return 0;
            return -scrollAccum;
        } else {
            if (getHistoryOffset(rowHeight) < selection * rowHeight)
                return 0;
            return -getScrollDelta();
        }
    }

    private int clampScroll(int rowHeight) {
        // Scroll bar position in pixels. If the shown line has passed the end, selection is pulled
        // back to scrollMax, so this changes selection while drawing.
        if (getHistoryOffset(rowHeight) < selection * rowHeight - getScrollOffset(rowHeight))
        {
            selection = Math.max(0, scrollMax);
            return getHistoryOffset(rowHeight);
        }
        return selection * rowHeight - getScrollOffset(rowHeight);
    }

    private int updateRow(boolean left, boolean right, boolean wrap) {
        if (left) {
            scrollIndex--;
        } else {
            if (right) {
                scrollIndex++;
            }
        }

        // Only types 4 and 18 bound the row offset; with wrap, -1 becomes scrollMax - 1.
        if (4 == menuType || 18 == menuType) {
            if (scrollIndex < 0) {
                scrollIndex = wrap ? (scrollMax - 1) : 0;
            }

            if (scrollMax <= scrollIndex) {
                scrollIndex = wrap ? 0 : (scrollMax - 1);
            }
        }

        return scrollIndex;
    }

    private int
    updateColumn(boolean left, boolean right, boolean wrap) {
        if (left) {
            selection--;
        } else {
            if (right) {
                selection++;
            }
        }

        // Type 8 is the 40-character letter grid: wrapping left from 0 gives 39.
        if (8 == menuType) {
            if (selection < 0) {
                selection = wrap ? ("ABCDEFGHIJKLMNOPQRSTUVWXYZ-.?+0123456789".length() - 1) : 0;
            }

            if ("ABCDEFGHIJKLMNOPQRSTUVWXYZ-.?+0123456789".length() <= selection) {
                selection = wrap ? 0 : ("ABCDEFGHIJKLMNOPQRSTUVWXYZ-.?+0123456789".length() - 1);
            }
        } else if (9 == menuType) {
            // The icon grid leaves out the last cursor image, so it offers cursorImages.length - 1
            // choices.
            if (selection < 0) {
                selection = wrap ? (GameCanvas.cursorImages.length - 2) : 0;
            }

            if (GameCanvas.cursorImages.length - 1 <= selection) {
                selection = wrap ? 0 : (GameCanvas.cursorImages.length - 2);
            }
        } else if (10 != menuType && 16 != menuType) {
            // Type 11 offers three choices (0 to 2) and type 2 offers menuCount rows.
            if (11 == menuType) {
                if (selection < 0) {
                    selection = wrap ? 2 : 0;
                }

                if (3 <= selection) {
                    selection = wrap ? 0 : 2;
                }
            } else if (2 == menuType) {
                if (selection < 0) {
                    selection = wrap ? (menuCount - 1) : 0;
                }

                if (menuCount <= selection) {
                    selection = wrap ? 0 : (menuCount - 1);
                }
            } else if (6 == menuType) {
                // Type 6 moves across all items, clamping or wrapping at both ends.
                if (wrap) {
                    if (selection < 0) {
                        selection = items.length - 1;
                    }

                    if (items.length <= selection) {
                        selection = 0;
                    }
                } else {
                    if (selection < 0) {
                        selection = 0;
                    }

                    if (items.length <= selection) {
                        selection = items.length - 1;
                    }
                }
            } else if (null == items) {
                // A menu without items keeps selection at 0.
                selection = 0;
            } else if (wrap) {
                if (selection < 0) {
                    selection = items.length - 1;
                }

                if (items.length <= selection) {
                    selection = 0;
                }
            } else {
                if (selection < 0) {
                    selection = 0;
                }

                // Without wrap, text menus stop at scrollMax, the last line that can head the box.
                if (scrollMax < selection) {
                    selection = scrollMax;
                }
            }
        } else {
            // Types 10 and 16 offer two choices.
            if (selection < 0) {
                selection = wrap ? 1 : 0;
            }

            if (2 <= selection) {
                selection = wrap ? 0 : 1;
            }
        }

        return selection;
    }

    private static void
    drawPanel(Graphics g, int x, int y, int width, int height) {
        // A right-hand corner column is drawn first, then columns are tiled leftwards from the
        // right edge until the width is filled, each with a top, a repeated middle and a bottom
        // piece.
        int cornerH = GameCanvas.menuImages[23].getHeight();
        int step = GameCanvas.menuImages[22].getHeight();
        int i;
        int y2;

        GameCanvas.drawImageAt(g, GameCanvas.menuImages[23], width + x, y, Graphics.TOP | Graphics.RIGHT);

        for (y2 = cornerH; y2 < height; y2 = y2 + step) {
            GameCanvas.drawImageAt(g, GameCanvas.menuImages[22], width + x, y + y2, Graphics.TOP | Graphics.RIGHT);
        }

        GameCanvas.drawImageAt(g, GameCanvas.menuImages[21], width + x, height + y, Graphics.BOTTOM | Graphics.RIGHT);
        int cornerW = GameCanvas.menuImages[23].getWidth();
        int topW = GameCanvas.menuImages[25].getWidth();
        int topH = GameCanvas.menuImages[25].getHeight();
        int step2 = GameCanvas.menuImages[24].getHeight();

        for (i = cornerW; i < width; i = i + topW) {
            GameCanvas.drawImageAt(g, GameCanvas.menuImages[25], (width - i) + x, y, Graphics.TOP | Graphics.RIGHT);

            for (y2 = topH; y2 < height; y2 = y2 + step2) {
                GameCanvas.drawImageAt(g, GameCanvas.menuImages[24], (width - i) + x, y + y2, Graphics.TOP | Graphics.RIGHT);
            }

            GameCanvas.drawImageAt(g, GameCanvas.menuImages[20], (width - i) + x, y + height, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private static void
    drawFrame(Graphics g, int x, int y, int width) {
        // A one-row bar tiled leftwards from its right end piece.
        int endW = GameCanvas.menuImages[28].getWidth();
        int tileW = GameCanvas.menuImages[27].getWidth();
        GameCanvas.drawImageAt(g, GameCanvas.menuImages[28], width + x, y, Graphics.TOP | Graphics.RIGHT);
        for (int i = endW; i < width; i = i + tileW) {
            GameCanvas.drawImageAt(g, GameCanvas.menuImages[27], (width - i) + x, y, Graphics.TOP | Graphics.RIGHT);
        }

    }

    private static void
    drawBorder(Graphics g, int x, int y, int width, int height) {
        // Like drawPanel, but the middle stops above the bottom pieces so these keep their own
        // height.
        int cornerH = GameCanvas.menuImages[17].getHeight();
        int step = GameCanvas.menuImages[16].getHeight();
        int bottomCornerH = GameCanvas.menuImages[15].getHeight();
        int i;
        int y2;

        GameCanvas.drawImageAt(g, GameCanvas.menuImages[17], (width + x) - 1, y, Graphics.TOP | Graphics.RIGHT);

        for (y2 = cornerH; y2 < height - bottomCornerH; y2 = y2 + step) {
            GameCanvas.drawImageAt(g, GameCanvas.menuImages[16], width + x, y + y2, Graphics.TOP | Graphics.RIGHT);
        }

        GameCanvas.drawImageAt(g, GameCanvas.menuImages[15], width + x, height + y, Graphics.BOTTOM | Graphics.RIGHT);
        int cornerW = GameCanvas.menuImages[17].getWidth();
        int topW = GameCanvas.menuImages[19].getWidth();
        int topH = GameCanvas.menuImages[19].getHeight();
        int step2 = GameCanvas.menuImages[18].getHeight();
        int bottomH = GameCanvas.menuImages[14].getHeight();

        for (i = cornerW; i < width; i = i + topW) {
            GameCanvas.drawImageAt(g, GameCanvas.menuImages[19], (width - i) + x, y, Graphics.TOP | Graphics.RIGHT);

            for (y2 = topH; y2 < height - bottomH; y2 = y2 + step2) {
                GameCanvas.drawImageAt(g, GameCanvas.menuImages[18], (width - i) + x, y + y2, Graphics.TOP | Graphics.RIGHT);
            }

            GameCanvas.drawImageAt(g, GameCanvas.menuImages[14], (width - i) + x, y + height, Graphics.BOTTOM | Graphics.RIGHT);
        }

    }

    private static void
    drawButtonSet(Graphics g, int x, int y, int width, int height) {
        // A bordered box like drawBorder with an extra left edge column drawn at x.
        int cornerH = GameCanvas.titleImages[14].getHeight();
        int step = GameCanvas.titleImages[13].getHeight();
        int bottomCornerH = GameCanvas.titleImages[12].getHeight();
        int i;
        int y2;

        GameCanvas.drawImageAt(g, GameCanvas.titleImages[14], (width + x) - 2, y, Graphics.TOP | Graphics.RIGHT);

        for (y2 = cornerH; y2 < height - bottomCornerH; y2 = y2 + step) {
            GameCanvas.drawImageAt(g, GameCanvas.titleImages[13], width + x, y + y2, Graphics.TOP | Graphics.RIGHT);
        }

        GameCanvas.drawImageAt(g, GameCanvas.titleImages[12], width + x, height + y, Graphics.BOTTOM | Graphics.RIGHT);
        int cornerW = GameCanvas.titleImages[14].getWidth();
        int topW = GameCanvas.titleImages[16].getWidth();
        int topH = GameCanvas.titleImages[16].getHeight();
        int step2 = GameCanvas.titleImages[15].getHeight();
        int bottomH = GameCanvas.titleImages[11].getHeight();

        for (i = cornerW; i < width; i = i + topW) {
            GameCanvas.drawImageAt(g, GameCanvas.titleImages[16], (width - i) + x, y, Graphics.TOP | Graphics.RIGHT);

            for (y2 = topH; y2 < height - bottomH; y2 = y2 + step2) {
                GameCanvas.drawImageAt(g, GameCanvas.titleImages[15], (width - i) + x, y + y2, Graphics.TOP | Graphics.RIGHT);
            }

            GameCanvas.drawImageAt(g, GameCanvas.titleImages[11], (width - i) + x, y + height, Graphics.BOTTOM | Graphics.RIGHT);
        }

        cornerH = GameCanvas.titleImages[17].getHeight();
        step = GameCanvas.titleImages[18].getHeight();
        bottomCornerH = GameCanvas.titleImages[19].getHeight();

        GameCanvas.drawImageAt(g, GameCanvas.titleImages[17], x, y, Graphics.TOP | Graphics.RIGHT);

        for (y2 = cornerH; y2 < height - bottomCornerH; y2 = y2 + step) {
            GameCanvas.drawImageAt(g, GameCanvas.titleImages[18], x, y + y2, Graphics.TOP | Graphics.RIGHT);
        }

        GameCanvas.drawImageAt(g, GameCanvas.titleImages[19], x, height + y, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void
    drawButton(Graphics g, int x, int y, int width, int height) {
        // Modes 0 and 1 use one set of row art and modes 2 and 3 another. Rows are tiled down to
        // the given height.
        switch (this.modeIndex) {
            case 0:
            case 1: {
                int rowH = GameCanvas.titleImages[5].getHeight();
                int edgeW = GameCanvas.titleImages[5].getWidth();
                int tileW = GameCanvas.titleImages[6].getWidth();

                for (int j = 0; j < height; j = j + rowH) {
                    GameCanvas.drawImageAt(g, GameCanvas.titleImages[5], x, y + j, Graphics.TOP | Graphics.LEFT);

                    for (int i = edgeW; i < width - edgeW; i = i + tileW) {
                        GameCanvas.drawImageAt(g, GameCanvas.titleImages[6], x + i, y + j, Graphics.TOP | Graphics.LEFT);
                    }

                    GameCanvas.drawImageAt(g, GameCanvas.titleImages[7], x + width, y + j, Graphics.TOP | Graphics.RIGHT);
                }

                break;
            }
            case 2:
            case 3: {
                int rowH = GameCanvas.titleImages[8].getHeight();
                int edgeW = GameCanvas.titleImages[9].getWidth();
                int tileW = GameCanvas.titleImages[6].getWidth();

                for (int j = 0; j < height; j = j + rowH) {
                    GameCanvas.drawImageAt(g, GameCanvas.titleImages[8], x, y + j, Graphics.TOP | Graphics.LEFT);

                    for (int i = edgeW; i < width - edgeW; i = i + tileW) {
                        GameCanvas.drawImageAt(g, GameCanvas.titleImages[9], x + i, y + j, Graphics.TOP | Graphics.LEFT);
                    }

                    GameCanvas.drawImageAt(g, GameCanvas.titleImages[10], x + width, y + j, Graphics.TOP | Graphics.RIGHT);
                }

                break;
            }
            default:
                break;
        }

        // A black shadow on the right and bottom and an outline finish the button.
        g.setColor(0x000000);
        g.fillRect(x + width + 1, y, 1, height);
        g.fillRect(x, y + height, width + 2, 3);
        g.setColor(16116914);
        g.drawRect(x, y, width, height - 1);
    }


    private void
    drawMenuContent(Graphics g, int x, int y, int width, int height) {

        // The mode picks the picture at the bottom of the button: cutscene images 0, 2 or 1, or
        // the actor portrait for mode 3.
        switch (modeIndex) {

            case 0:
                drawButton(g, x, y, width, height - 3);
                GameCanvas.drawImageAt(g, GameCanvas.titleImages[0], x + width / 2, y + height - 4, Graphics.BOTTOM | Graphics.HCENTER);
                break;

            case 1:
                drawButton(g, x, y, width, height);
                GameCanvas.drawImageAt(g, GameCanvas.titleImages[2], x + width / 2, y + height - 4, Graphics.BOTTOM | Graphics.HCENTER);
                break;

            case 2:
                drawButton(g, x, y, width, height);
                GameCanvas.drawImageAt(g, GameCanvas.titleImages[1], x + width / 2, y + height - 4, Graphics.BOTTOM | Graphics.HCENTER);
                break;

            case 3:
                drawButton(g, x, y, width, height);
                GameCanvas.drawImageAt(g, Actor.portraitSprite(), x + width / 2, y + height - 4, Graphics.BOTTOM | Graphics.HCENTER);
                break;

            default:
                break;
        }

        // Ripples are drawn at a quarter and three quarters of the height, except in mode 3.
        if (this.modeIndex != 3) {
            drawWaves(x, y + height / 4, width);
            drawWaves(x, y + height * 3 / 4, width);
        }

    }

    private void
    drawMenuHeader(Graphics g, int x, int y, int width, int height) {
        // The header comes first and its height becomes offsetY for the body: 108 for type 14, the
        // special image plus 10 for type 21, 35 for a title bar, otherwise 0.
        int offsetY = 0;

        // Type 14 shows a message next to a block of slot facts: icon, name, items caught out of
        // the total, and coins.
        if (14 == menuType) {
            drawButtonSet(g, x + 120, y, width - 120, 108);
            GameCanvas.drawImageAt(g, GameCanvas.cursorImages[getActiveSlot().icon], x + 120, y + 10, Graphics.TOP | Graphics.LEFT);
            GameCanvas.setFontIndex(0);
            GameCanvas.drawTextFont(g, getActiveSlot().playerName, x + 120, y + 33, Graphics.TOP | Graphics.LEFT);
            GameCanvas.drawImageAt(g, GameCanvas.titleImages[3], x + 120, y + 54, Graphics.TOP | Graphics.LEFT);
            GameCanvas.setFontIndex(0);
            GameCanvas.drawTextFont(g, new StringBuffer().append(getCaught()).append("/").append(getTotal()).toString(), x + 145, y + 54, Graphics.TOP | Graphics.LEFT);
            GameCanvas.drawImageAt(g, GameCanvas.titleImages[4], x + 120, y + 76, Graphics.TOP | Graphics.LEFT);
            GameCanvas.setFontIndex(0);
            GameCanvas.drawTextFont(g, new StringBuffer().append("x").append(getCoins()).toString(), x + 145, y + 76, Graphics.TOP | Graphics.LEFT);
            drawMenuContent(g, x - 4, y, width - 90, 108);
            offsetY = 108;
        } else if (21 == menuType) {
            int imageIndex;

            // Special pages 0 and 1 show their picture. Any later page blacks out the screen and
            // draws nothing else.
            switch (specialStep) {
                case 0:
                    imageIndex = 0;
                    break;
                case 1:
                    imageIndex = 1;
                    break;
                default:
                    g.setColor(0x000000);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    return;
            }

            GameCanvas.drawImageAt(g, GameCanvas.specialImages[imageIndex], GameCanvas.screenWidth / 2, 5, Graphics.TOP | Graphics.HCENTER);
            offsetY = GameCanvas.specialImages[imageIndex].getHeight() + 10;

        } else if (null != this.title) {
            GameCanvas.setFontIndex(1);

            offsetY = 35;
            drawBorder(g, x, y, width, 35);

            int textX;
            String shownTitle;
            // Once any slot exists, the title bar shows the slot's icon (the edited slot in type
            // 12) and the title is truncated to the narrower space.
            if (isContinuePossible()) {
                SaveData slot;
                if (12 == this.menuType) {
                    slot = getSlot(this.editSlot);
                } else {
                    slot = getActiveSlot();
                }
                GameCanvas.drawImageAt(g, GameCanvas.cursorImages[slot.icon], x + 16, y + 4, Graphics.TOP | Graphics.LEFT);

                shownTitle = GameCanvas.fonts[GameCanvas.fontIndex].truncateText(this.title, width - 46 - 2);
                textX = 46;
            } else {
                shownTitle = GameCanvas.fonts[GameCanvas.fontIndex].truncateText(this.title, width - 16 - 2);
                textX = 16;
            }

            GameCanvas.drawTextFont(g, shownTitle, x + textX, y + 5, Graphics.TOP | Graphics.LEFT);
        }

        // The letter grid shows 10 letters per row on 13 px rows: letter 23 sits in column 3, row
        // 2. The selected letter gets a black and an orange frame.
        if (8 == this.menuType) {

            drawPanel(g, x, y + offsetY, width, height - offsetY);
            drawFrame(g, x, y + height - 1, width);
            GameCanvas.setFontIndex(0);
            int y2 = y + 4 + offsetY;

            for (int count = 0; count < "ABCDEFGHIJKLMNOPQRSTUVWXYZ-.?+0123456789".length(); count++) {
                int nx = x + 14 + count % 10 * ((width - 14) / 10);
                int ny = y2 + 9 + count / 10 * 13;
                GameCanvas.drawTextFont(g, String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ-.?+0123456789".charAt(count)), nx, ny, Graphics.VCENTER | Graphics.HCENTER);
                if (count == this.selection) {
                    g.setColor(0x000000);
                    g.drawRect(nx - 7, ny - 7, 15, 15);
                    g.setColor(0xFF6600);
                    g.drawRect(nx - 7 - 1, ny - 7 - 1, 15, 15);
                }
            }

            y += 3;
            GameCanvas.drawTextFont(g, this.nameInput, x + 24 - 8, y + height + 14, 5);
            g.setColor(0xFFFFFF);
            // The underline shows where the next letter goes, right after the name typed so far.
            int cursorX = x + 24 - 8 + GameCanvas.measureText(this.nameInput);
            g.drawLine(cursorX, y + height + 15, cursorX + 8, y + height + 15);

            return;
        }

        // A 6-by-2 grid of cursor icons; those used by other slots get a mark, and the selection
        // gets a ring.
        if (9 == this.menuType) {

            drawPanel(g, x, y + offsetY, width, height - offsetY);

            for (int h = 0; h < 2; h++) {
                for (int mw = 0; mw < 6; mw++) {

                    int nx = x + 30 * mw + 6;
                    int ny = y + 30 * h + 16 + offsetY;

                    int cell;
                    if ((cell = mw + h * 6) < GameCanvas.cursorImages.length) {
                        GameCanvas.drawImageAt(g, GameCanvas.cursorImages[cell], nx, ny, Graphics.TOP | Graphics.LEFT);

                        if (isTaken(cell)) {
                            GameCanvas.drawImageAt(g, GameCanvas.menuImages[33], nx + 1, ny + 1, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    if (cell == this.selection)
                        GameCanvas.drawImageAt(g, GameCanvas.menuImages[32], nx - 2, ny - 2, Graphics.TOP | Graphics.LEFT);

                }
            }

            return;
        }

        if (null != this.items) {
            if (21 != menuType) {
                drawPanel(g, x, y + offsetY, width, height - offsetY);
            }

            GameCanvas.setFontIndex(0);
            // Rows are font-high, except slot lists, whose rows fit a cursor icon plus 5 px.
            int step = GameCanvas.fontHeight();

            if (7 == this.menuType) {
                step = GameCanvas.cursorImages[0].getHeight() + 5;
            }

            // The first visible row keeps the selection on the last visible row: 10 items in 4
            // rows with selection 6 show rows 3 to 6.
            int visibleRows = Math.min(this.items.length, (height - (offsetY + 7 + 18)) / step);
            int firstVisibleIndex = Math.max(0, this.selection - (visibleRows - 1));
            int itemY = y + 7 + offsetY;
            int scrollBarState = 0;

            switch (this.menuType) {

                case 0:
                    // Plain list: the selected row gets the pointer image and font effect 1.
                    for (int i = 0; i < visibleRows; i++) {
                        if (i + firstVisibleIndex == this.selection) {
                            GameCanvas.drawImageAt(g, GameCanvas.menuImages[26], x + 24 - 8, itemY + 7, Graphics.VCENTER | Graphics.RIGHT);
                            GameCanvas.applyFontEffect(1);
                        }

                        GameCanvas.drawTextFont(g, this.items[i + firstVisibleIndex], x + 24, itemY, Graphics.TOP | Graphics.LEFT);
                        GameCanvas.applyFontEffect(0);
                        itemY += step;
                    }

                    scrollBarState = drawScrollList(g, x + width - 12, y + offsetY + 16, 2, height - offsetY - 32, this.selection * step, getPageOffset(step), getHistoryOffset(step));
                    break;

                case 1:
                case 14:
                case 15:
                case 21: {
                    GameCanvas.pushClip(g);
                    GameCanvas.clipRect(g, x, y + offsetY + 7, width, height - offsetY - 19);
                    // Scrolling text starts selection rows above the box and is clipped to it.
                    // Drawing stops after the first line below the box.
                    int rowY = itemY - step * this.selection;

                    GameCanvas.applyFontEffect(0);

                    for (int i = 0; i < this.items.length && this.items.length > i && y + height >= rowY + getScrollOffset(step); rowY += step, i++) {
                        if (14 == this.menuType) {
                            // In type 14 the first line is highlighted for item messages and mode
                            // 3.
                            GameCanvas.applyFontEffect(!this.worldMode && 3 != this.modeIndex || 0 != i ? 0 : 1);
                        }

                        GameCanvas.drawTextFont(g, this.items[i], x + 5, rowY + getScrollOffset(step), Graphics.TOP | Graphics.LEFT);
                    }

                    scrollBarState = drawScrollList(g, x + width - 12, y + offsetY + 16, 2, height - offsetY - 32, clampScroll(step), getPageOffset(step), getHistoryOffset(step));
                    GameCanvas.restoreClip(g);
                    break;
                }

                case 2: {
                    // Options rows are 23 px apart: volume with its animated indicator, then the
                    // language row only when several languages exist.
                    int labelX = x + 24;
                    GameCanvas.drawImageAt(g, GameCanvas.menuImages[26], labelX - 8, itemY + 23 * this.selection + 7 + 5, Graphics.VCENTER | Graphics.RIGHT);
                    itemY += 5;

                    GameCanvas.applyFontEffect(0 == this.selection ? 1 : 0);
                    GameCanvas.drawText(g, GameCanvas.gameText[14], labelX, itemY);

                    drawArrowLabel(g, labelX + GameCanvas.measureText(GameCanvas.gameText[14]) + 6, itemY);
                    GameCanvas.applyFontEffect(1 == this.selection ? 1 : 0);

                    if (GameCanvas.languageCount > 1) {
                        itemY += 23;
                        GameCanvas.drawText(g, new StringBuffer().append(GameCanvas.gameText[15]).append(" ").append(GameCanvas.languageNames[GameCanvas.languageIndex]).toString(), labelX, itemY);
                    }

                    GameCanvas.applyFontEffect(0);
                    break;
                }

                case 3:
                    // The portrait of an affordable gadget is centred in a 110 px band, otherwise
                    // the placeholder portrait 6.
                    if (this.selection < GameCanvas.portraitImages.length) {
                        int imageY = y + offsetY + step * 3;
                        imageY -= 2;

                        if (isAffordable(this.selection)) {
                            imageY += (110 - GameCanvas.portraitImages[this.selection].getHeight()) / 2;
                            GameCanvas.drawImageAt(g, GameCanvas.portraitImages[this.selection], x + width / 2, imageY, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            imageY += (110 - GameCanvas.portraitImages[6].getHeight()) / 2;
                            GameCanvas.drawImageAt(g, GameCanvas.portraitImages[6], x + width / 2, imageY, Graphics.TOP | Graphics.HCENTER);
                        }
                    }

                    // Only the selected gadget row is drawn, as name, a fixed line and a
                    // description, with side arrows spaced by the widest of the three.
                    for (int i = 0; i < visibleRows; i++) {
                        if (i + firstVisibleIndex == this.selection) {
                            GameCanvas.applyFontEffect(1);
                            GameCanvas.drawTextFont(g, this.items[i + firstVisibleIndex], x + width / 2, itemY, Graphics.TOP | Graphics.HCENTER);
                            int rowY = itemY + step;
                            GameCanvas.applyFontEffect(0);

                            String line1 = GameCanvas.gameText[104];
                            GameCanvas.drawTextFont(g, line1, x + width / 2, rowY, Graphics.TOP | Graphics.HCENTER);
                            itemY = rowY + step;

                            String line2 = GameCanvas.gameText[GameData.gadgetTexts[this.selection]];
                            GameCanvas.drawTextFont(g, line2, x + width / 2, itemY, Graphics.TOP | Graphics.HCENTER);
                            int span = Math.max(GameCanvas.measureText(this.items[i + firstVisibleIndex]), Math.max(GameCanvas.measureText(line2), GameCanvas.measureText(line1))) + 14;

                            drawScrollArrows(g, true, true, x + width / 2, itemY, span);
                        }
                    }

                    break;

                case 4: {
                    for (int i = 0; i < this.items.length; i++) {
                        if (i != this.selection) continue;
                        // The selected level's world and level name head the book, with side
                        // arrows.
                        String worldName = GameCanvas.gameText[GameData.worldNames[worldOfLevel(i)]];
                        GameCanvas.applyFontEffect(1);
                        GameCanvas.drawTextFont(g, worldName, x + width / 2, itemY, Graphics.TOP | Graphics.HCENTER);
                        int rowY = itemY + step;
                        GameCanvas.applyFontEffect(0);
                        GameCanvas.drawTextFont(g, this.items[i], x + width / 2, rowY, Graphics.TOP | Graphics.HCENTER);
                        int span = Math.max(GameCanvas.measureText(worldName), GameCanvas.measureText(this.items[i])) + 14;

                        drawScrollArrows(g, true, true, x + width / 2, rowY, span);
                        break;
                    }

                    int listTop = y + offsetY + 7 + 40;
                    String[][] names = GameCanvas.monkeyNames;
                    String[][] descriptions = GameCanvas.monkeyDescs;
                    byte[] data = loadLevelData(this.selection, true);
                    // Each entry is at least the lock image high, rounded up to whole rows, plus
                    // one spacer row. A collected item takes its name and description lines
                    // instead.
                    int minRowHeight = (GameCanvas.menuImages[31].getHeight() + (step - 1)) / step * step;
                    int viewHeight = height - offsetY - 19 - 40;
                    int contentHeight = 0;
                    int scrollPos = this.scrollIndex * step;

                    for (int i = 0; i < data.length; i++) {
                        byte value = data[i];
                        int textHeight = 0;

                        if (isCollected(value)) {
                            textHeight = (names[value].length + descriptions[value].length) * step;
                        }

                        contentHeight += Math.max(textHeight, minRowHeight) + step;
                    }

                    int overflow = contentHeight - viewHeight;
                    // scrollMax becomes the overflow in rows, rounded up, plus one. With 20 px of
                    // overflow and 12 px rows it is 3.
                    scrollMax = (contentHeight - viewHeight + (step - 1)) / step + 1;
                    int offset = -(this.scrollIndex * step);

                    GameCanvas.pushClip(g);
                    GameCanvas.clipRect(g, x, y + offsetY + 7 + 40, width, viewHeight);

                    for (int i = 0; i < data.length; i++) {
                        int textX = x + 70;
                        int lineY;
                        int rowTop = lineY = listTop + offset;
                        byte value = data[i];
                        int rowHeight;

                        if (isCollected(value)) {
                            byte[] itemData;
                            // A negative badge index or one beyond the badge images falls back to
                            // badge 0.
                            byte icon = (itemData = GameClock.dataAt(value))[9] < 0 ? (byte) 0 : itemData[9];
                            if (GameCanvas.badgeImages.length <= icon) icon = 0;
                            GameCanvas.drawImageAt(g, GameCanvas.badgeImages[icon], x + 12, lineY, Graphics.TOP | Graphics.LEFT);
                            GameCanvas.applyFontEffect(1);

                            for (int j = 0; j < names[value].length; j++) {
                                GameCanvas.drawTextFont(g, names[value][j], textX, lineY, Graphics.TOP | Graphics.LEFT);
                                lineY += step;
                            }

                            GameCanvas.applyFontEffect(0);

                            for (int j = 0; j < descriptions[value].length; j++) {
                                GameCanvas.drawTextFont(g, descriptions[value][j], textX, lineY, Graphics.TOP | Graphics.LEFT);
                                lineY += step;
                            }

                            rowHeight = Math.max((names[value].length + descriptions[value].length) * step, minRowHeight);
                        } else {
                            // Uncollected items show the lock image and a placeholder text.
                            GameCanvas.drawImageAt(g, GameCanvas.menuImages[31], x + 12, lineY, Graphics.TOP | Graphics.LEFT);
                            GameCanvas.applyFontEffect(1);
                            GameCanvas.drawTextFont(g, GameCanvas.gameText[103], textX, rowTop, Graphics.TOP | Graphics.LEFT);
                            rowHeight = minRowHeight;
                        }

                        listTop += rowHeight + step;
                    }

                    scrollBarState = drawScrollList(g, x + width - 12, y + offsetY + 7 + 40, 2, viewHeight, scrollPos, contentHeight, overflow);
                    GameCanvas.restoreClip(g);
                    break;
                }

                case 5:
                    // Four fixed pause rows 23 px apart; the pointer follows selection and the
                    // volume row gets the animated indicator.
                    GameCanvas.drawImageAt(g, GameCanvas.menuImages[26], x + 24 - 8, itemY + 23 * this.selection + 7, Graphics.VCENTER | Graphics.RIGHT);
                    GameCanvas.applyFontEffect(0 == this.selection ? 1 : 0);
                    GameCanvas.drawText(g, GameCanvas.gameText[26], x + 24, itemY);
                    itemY += 23;
                    GameCanvas.applyFontEffect(1 == this.selection ? 1 : 0);
                    GameCanvas.drawText(g, GameCanvas.gameText[14], x + 24, itemY);

                    drawArrowLabel(g, x + 24 + GameCanvas.measureText(GameCanvas.gameText[14]) + 6, itemY);
                    GameCanvas.applyFontEffect(2 == this.selection ? 1 : 0);
                    itemY += 23;
                    GameCanvas.drawText(g, GameCanvas.gameText[95], x + 24, itemY);
                    GameCanvas.applyFontEffect(3 == this.selection ? 1 : 0);
                    itemY += 23;
                    GameCanvas.drawText(g, GameCanvas.gameText[27], x + 24, itemY);
                    GameCanvas.applyFontEffect(0);
                    break;

                case 6: {
                    // World 0 shows its map image centred. Other worlds show a frame with the
                    // world map and a marker for the level.
                    int world = worldOfLevel(this.selection);
                    int mapImage = 2 + world;

                    if (0 == world) {
                        GameCanvas.drawImageAt(g, GameCanvas.worldImages[mapImage], x + width / 2, y + offsetY + height / 2, Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        GameCanvas.drawImageAt(g, GameCanvas.worldImages[0], x + 10, y + 119, Graphics.TOP | Graphics.LEFT);
                        GameCanvas.drawImageAt(g, GameCanvas.worldImages[mapImage], x + 10, y + GameCanvas.worldImages[0].getHeight() + 81, Graphics.BOTTOM | Graphics.LEFT);

                        if (this.selection < GameData.levelMapPositions.length && 1 != mapImage) {
                            Image marker;
                            if (isLevelUnlocked(this.selection)) {
                                marker = GameCanvas.menuImages[32];
                            } else {
                                marker = GameCanvas.worldImages[8];
                            }
                            // Map positions are scaled by 14/10: a stored (50, 30) draws at (70,
                            // 42) from the box corner. Unlocked levels show a ring, locked ones a
                            // lock.
                            GameCanvas.drawImageAt(g, marker, x + GameData.levelMapPositions[this.selection][0] * 14 / 10, y + GameData.levelMapPositions[this.selection][1] * 14 / 10, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    for (int i = 0; i < visibleRows; i++) {
                        if (i + firstVisibleIndex != this.selection) continue;

                        String nameLine;
                        // When mapImage is 1 (world -1) a fixed name is shown. Locked levels show
                        // a fixed text instead of their name. The arrows hide at the list ends.
                        if (1 == mapImage) {
                            nameLine = GameCanvas.gameText[43];
                        } else {
                            nameLine = GameCanvas.gameText[GameData.worldNames[worldOfLevel(i + firstVisibleIndex)]];
                        }
                        GameCanvas.applyFontEffect(1);
                        GameCanvas.drawTextFont(g, nameLine, x + width / 2, itemY, Graphics.TOP | Graphics.HCENTER);

                        String infoLine;
                        if (isLevelUnlocked(this.selection)) {
                            infoLine = this.items[i + firstVisibleIndex];
                        } else {
                            infoLine = GameCanvas.gameText[44];
                        }
                        GameCanvas.applyFontEffect(0);
                        GameCanvas.drawTextFont(g, infoLine, x + width / 2, itemY + step, Graphics.TOP | Graphics.HCENTER);
                        int span = Math.max(GameCanvas.measureText(nameLine), GameCanvas.measureText(infoLine)) + 14;
                        drawScrollArrows(g, 0 != this.selection, this.items.length - 1 != this.selection, x + width / 2, itemY + step, span);
                        break;
                    }

                    // The item counter shows collected / total for the cached list, or "?" when no
                    // list was loaded.
                    if (null != loadLevelData(this.selection, true)) {
                        GameCanvas.drawImageAt(g, GameCanvas.titleImages[3], x + 169, y + 175, Graphics.TOP | Graphics.LEFT);
                        GameCanvas.setFontIndex(0);
                        int total = GameData.levelItemCounts[this.selection];
                        GameCanvas.drawTextFont(g, new StringBuffer().append(countUnlocked(this.selection)).append("/").append(total).toString(), x + 159, y + 182, Graphics.TOP | Graphics.RIGHT);
                        break;
                    }

                    GameCanvas.drawImageAt(g, GameCanvas.titleImages[3], x + 169, y + 175, Graphics.TOP | Graphics.LEFT);
                    GameCanvas.setFontIndex(0);
                    GameCanvas.drawTextFont(g, "?", x + 159, y + 182, Graphics.TOP | Graphics.RIGHT);
                    break;
                }

                case 7:
                    // Slot list: real slots show their icon and name; the extra row shows icon 12
                    // and a "new" text.
                    itemY += 3;

                    for (int i = 0; i < visibleRows; i++) {
                        if (i + firstVisibleIndex == this.selection) {
                            GameCanvas.drawImageAt(g, GameCanvas.menuImages[26], x + 24 - 8, itemY + 8, Graphics.VCENTER | Graphics.RIGHT);
                            GameCanvas.applyFontEffect(1);
                        }

                        if (isFeaturedRow(i + firstVisibleIndex)) {
                            GameCanvas.drawImageAt(g, GameCanvas.cursorImages[getSlot(i + firstVisibleIndex).icon], x + 24, itemY, Graphics.TOP | Graphics.LEFT);
                            GameCanvas.drawTextFont(g, getSlot(i + firstVisibleIndex).playerName, x + 24 + 30, itemY + 1, Graphics.TOP | Graphics.LEFT);
                        } else {
                            GameCanvas.drawImageAt(g, GameCanvas.cursorImages[12], x + 24, itemY, Graphics.TOP | Graphics.LEFT);
                            GameCanvas.drawTextFont(g, GameCanvas.gameText[33], x + 24 + 30, itemY + 1, Graphics.TOP | Graphics.LEFT);
                        }

                        itemY += step;
                        GameCanvas.applyFontEffect(0);
                    }

                    scrollBarState = drawScrollList(g, x + width - 12, y + offsetY + 16, 2, height - offsetY - 32, this.selection * step, getPageOffset(step), getHistoryOffset(step));
                    break;

                // Types 10, 11 and 16 show the wrapped prompt, then 2 or 3 answer rows under it
                // with the pointer on the selection.
                case 10:
                    for (int i = 0; i < visibleRows; i++) {
                        GameCanvas.drawTextFont(g, this.items[i], x + width / 2, itemY, Graphics.TOP | Graphics.HCENTER);
                        itemY += step;
                    }

                    GameCanvas.drawImageAt(g, GameCanvas.menuImages[26], x + 24 - 8, itemY + step * this.selection + step / 2 + 1, Graphics.VCENTER | Graphics.RIGHT);
                    GameCanvas.applyFontEffect(0 == this.selection ? 1 : 0);
                    GameCanvas.drawText(g, GameCanvas.gameText[38], x + 24, itemY);
                    itemY += step;
                    GameCanvas.applyFontEffect(1 == this.selection ? 1 : 0);
                    GameCanvas.drawText(g, GameCanvas.gameText[39], x + 24, itemY);
                    GameCanvas.applyFontEffect(0);
                    break;

                case 11:
                    for (int i = 0; i < visibleRows; i++) {
                        GameCanvas.drawTextFont(g, this.items[i], x + width / 2, itemY, Graphics.TOP | Graphics.HCENTER);
                        itemY += step;
                    }

                    GameCanvas.drawImageAt(g, GameCanvas.menuImages[26], x + 24 - 8, itemY + step * this.selection + step / 2 + 1, Graphics.VCENTER | Graphics.RIGHT);
                    GameCanvas.applyFontEffect(0 == this.selection ? 1 : 0);
                    GameCanvas.drawText(g, GameCanvas.gameText[41], x + 24, itemY);
                    itemY += step;
                    GameCanvas.applyFontEffect(1 == this.selection ? 1 : 0);
                    GameCanvas.drawText(g, GameCanvas.gameText[42], x + 24, itemY);
                    itemY += step;
                    GameCanvas.applyFontEffect(2 == this.selection ? 1 : 0);
                    GameCanvas.drawText(g, GameCanvas.gameText[84], x + 24, itemY);
                    GameCanvas.applyFontEffect(0);
                    break;

                case 12: {
                    // Slot options: play, difficulty (novice or not) and delete.
                    int cursorX0 = x + 24;
                    GameCanvas.drawImageAt(g, GameCanvas.menuImages[26], cursorX0 - 8, itemY + step * this.selection + step / 2 + 1, Graphics.VCENTER | Graphics.RIGHT);
                    GameCanvas.applyFontEffect(0 == this.selection ? 1 : 0);
                    GameCanvas.drawText(g, GameCanvas.gameText[82], cursorX0, itemY);
                    itemY += step;
                    GameCanvas.applyFontEffect(1 == this.selection ? 1 : 0);
                    StringBuffer line = new StringBuffer().append(GameCanvas.gameText[40]).append(": ");
                    line.append(getSlot(this.editSlot).isNovice() ? GameCanvas.gameText[41] : GameCanvas.gameText[42]);
                    GameCanvas.drawText(g, line.toString(), cursorX0, itemY);
                    itemY += step;
                    GameCanvas.applyFontEffect(2 == this.selection ? 1 : 0);
                    GameCanvas.drawText(g, GameCanvas.gameText[34], cursorX0, itemY);
                    GameCanvas.applyFontEffect(0);
                    break;
                }

                case 13:
                    // Delete confirmation: the prompt, then the slot's icon and name.
                    for (int i = 0; i < visibleRows; i++) {
                        GameCanvas.drawTextFont(g, this.items[i + firstVisibleIndex], x + width / 2, itemY, Graphics.TOP | Graphics.HCENTER);
                        itemY += step;
                    }

                    itemY += 5;
                    GameCanvas.drawImageAt(g, GameCanvas.cursorImages[getSlot(this.editSlot).icon], x + 24, itemY, Graphics.TOP | Graphics.LEFT);
                    GameCanvas.setFontIndex(1);
                    GameCanvas.drawTextFont(g, getSlot(this.editSlot).playerName, x + 24 + 30, itemY, Graphics.TOP | Graphics.LEFT);
                    break;

                case 16:
                    for (int i = 0; i < visibleRows; i++) {
                        GameCanvas.drawTextFont(g, this.items[i], x + width / 2, itemY, Graphics.TOP | Graphics.HCENTER);
                        itemY += step;
                    }

                    GameCanvas.drawImageAt(g, GameCanvas.menuImages[26], x + 24 - 8, itemY + step * this.selection + step / 2 + 1, Graphics.VCENTER | Graphics.RIGHT);
                    GameCanvas.applyFontEffect(0 == this.selection ? 1 : 0);
                    GameCanvas.drawText(g, GameCanvas.gameText[100], x + 24, itemY);
                    itemY += step;
                    GameCanvas.applyFontEffect(1 == this.selection ? 1 : 0);
                    GameCanvas.drawText(g, GameCanvas.gameText[101], x + 24, itemY);
                    GameCanvas.applyFontEffect(0);
                    break;

                case 17: {
                    GameCanvas.applyFontEffect(0);
                    Image image = null;

                    // The tip picture follows gadgetIndex, using images loaded by showGadgetTip.
                    switch (gadgetIndex) {
                        case 0:
                            image = GameCanvas.menuImages[35];
                            break;
                        case 1:
                            image = GameCanvas.iconImages[5];
                            break;
                        case 2:
                            image = GameCanvas.iconImages[6];
                            break;
                        case 3:
                            image = GameCanvas.menuImages[36];
                            break;
                        case 4:
                            image = GameCanvas.iconImages[7];
                            break;
                        case 5:
                            image = GameCanvas.iconImages[8];
                            break;
                        default:
                            break;
                    }

                    itemY += 5;
                    GameCanvas.drawImageAt(g, image, x + width / 2, itemY, Graphics.TOP | Graphics.HCENTER);
                    int listTop;
                    // The tip text starts selection rows above the list top, and scrollMax is the
                    // number of lines that don't fit.
                    int listY = (listTop = y + offsetY + 7 + 40) - step * this.selection;
                    int viewHeight = height - offsetY - 19 - 40;
                    int contentHeight = 0;
                    int scrollPos = this.selection * step;

                    for (int i = 0; i < this.items.length; i++) {
                        contentHeight += step;
                    }

                    int overflow = contentHeight - viewHeight;
                    scrollMax = Math.max(0, (null == this.items ? 0 : this.items.length) - viewHeight / step);
                    int offset = -(this.scrollIndex * step);

                    GameCanvas.pushClip(g);
                    GameCanvas.clipRect(g, x, listTop, width, viewHeight);

                    for (int i = 0; i < this.items.length; i++) {
                        GameCanvas.drawTextFont(g, this.items[i], x + 5, listY + offset + getScrollOffset(step), Graphics.TOP | Graphics.LEFT);
                        listY += step;
                    }

                    scrollBarState = drawScrollList(g, x + width - 12, y + offsetY + 7 + 40, 2, viewHeight, scrollPos, contentHeight, overflow);
                    GameCanvas.restoreClip(g);
                    break;
                }

                case 18: {
                    itemY += 2;
                    GameCanvas.applyFontEffect(1);
                    // Entitlements: the tab name with arrows. Tab 0 shows the novice group, and
                    // any other tab the other group.
                    GameCanvas.drawTextFont(g, this.items[this.selection], x + width / 2, itemY, Graphics.TOP | Graphics.HCENTER);
                    itemY += 8;
                    int span = Math.max(GameCanvas.measureText(this.items[this.selection]), GameCanvas.measureText(this.items[this.selection])) + 14;
                    drawScrollArrows(g, true, true, x + width / 2, itemY, span);

                    String[][] headers;
                    String[][] texts;
                    int[] group;
                    int novice;

                    if (0 == this.selection) {
                        headers = GameCanvas.noviceNames;
                        texts = GameCanvas.noviceDescs;
                        group = SaveData.noviceGroup;
                        novice = 1;
                    } else {
                        headers = GameCanvas.proNames;
                        texts = GameCanvas.proDescs;
                        group = SaveData.proGroup;
                        novice = 0;
                    }

                    int minRowHeight = (GameCanvas.menuImages[31].getHeight() + (step - 1)) / step * step;
                    int viewHeight = height - offsetY - 19 - 40;
                    int contentHeight = 0;
                    int scrollPos = this.scrollIndex * step;

                    for (int i = 0; i < group.length; i++) {
                        int index = group[i];
                        int lines;

                        // Locked entries of the second group show only their header plus a
                        // placeholder line. Locked novice entries still show their text but with
                        // the lock image.
                        if (!this.unlocked[index] && novice == 0) {
                            lines = headers[i].length + 1;
                        } else {
                            lines = headers[i].length + texts[i].length;
                        }

                        contentHeight += Math.max(lines * step, minRowHeight) + step;
                    }

                    int overflow = contentHeight - viewHeight;
                    scrollMax = (contentHeight - viewHeight + (step - 1)) / step + 1;
                    int offset = -(this.scrollIndex * step);

                    GameCanvas.pushClip(g);
                    GameCanvas.clipRect(g, x, y + offsetY + 7 + 40, width, viewHeight);

                    int listTop = y + offsetY + 7 + 40;
                    for (int i = 0; i < group.length; i++) {
                        int rowTop = listTop + offset;
                        int textX = x + 70;
                        int lineY = rowTop;
                        int index = group[i];
                        int rowLines;

                        if (!this.unlocked[index] && novice == 0) {
                            GameCanvas.drawImageAt(g, GameCanvas.menuImages[31], x + 12, rowTop, Graphics.TOP | Graphics.LEFT);
                            GameCanvas.applyFontEffect(1);

                            for (int j = 0; j < headers[i].length; j++) {
                                GameCanvas.drawTextFont(g, headers[i][j], textX, lineY, Graphics.TOP | Graphics.LEFT);
                                lineY += step;
                            }

                            GameCanvas.applyFontEffect(0);
                            GameCanvas.drawTextFont(g, GameCanvas.gameText[103], textX, lineY, Graphics.TOP | Graphics.LEFT);
                            rowLines = 1 + headers[i].length;
                        } else {
                            // Icon animations 0 to 4 belong to the novice group and 5 to 9 to the
                            // second group.
                            int k = novice != 0 ? i : i + 5;

                            if (novice != 0 && !this.unlocked[index]) {
                                GameCanvas.drawImageAt(g, GameCanvas.menuImages[31], x + 12, rowTop, Graphics.TOP | Graphics.LEFT);
                            } else {
                                GameCanvas.drawImageAt(g, GameCanvas.menuImages[34], x + 12, rowTop, Graphics.TOP | Graphics.LEFT);
                                iconAnims[k].update();
                                iconAnims[k].paint(g, x + 12 + GameData.iconOffsets[k][0], rowTop + GameData.iconOffsets[k][1]);
                            }

                            GameCanvas.applyFontEffect(1);

                            for (int j = 0; j < headers[i].length; j++) {
                                GameCanvas.drawTextFont(g, headers[i][j], textX, lineY, Graphics.TOP | Graphics.LEFT);
                                lineY += step;
                            }

                            GameCanvas.applyFontEffect(0);

                            for (int j = 0; j < texts[i].length; j++) {
                                GameCanvas.drawTextFont(g, texts[i][j], textX, lineY, Graphics.TOP | Graphics.LEFT);
                                lineY += step;
                            }

                            rowLines = headers[i].length + texts[i].length;
                        }

                        listTop = listTop + (Math.max(rowLines * step, minRowHeight) + step);
                    }

                    scrollBarState = drawScrollList(g, x + width - 12, y + offsetY + 7 + 40, 2, viewHeight, scrollPos, contentHeight, overflow);

                    GameCanvas.restoreClip(g);
                    break;
                }

                case 19:
                // Centred variant of the scrolling text, used by types 19 and 20.
                case 20: {
                    GameCanvas.pushClip(g);
                    GameCanvas.clipRect(g, x, y + offsetY + 7, width, height - offsetY - 19);
                    int rowY = itemY - step * this.selection;

                    GameCanvas.applyFontEffect(0);

                    for (int i = 0; i < this.items.length && this.items.length > i && y + height >= rowY + getScrollOffset(step); rowY += step, i++) {
                        if (14 == this.menuType) {
                            GameCanvas.applyFontEffect(3 == this.modeIndex && 0 == i ? 1 : 0);
                        }

                        GameCanvas.drawTextFont(g, this.items[i], x + width / 2 - 5, rowY + getScrollOffset(step), Graphics.TOP | Graphics.HCENTER);
                    }

                    scrollBarState = drawScrollList(g, x + width - 12, y + offsetY + 16, 2, height - offsetY - 32, clampScroll(step), getPageOffset(step), getHistoryOffset(step));
                    GameCanvas.restoreClip(g);
                    break;
                }

                default:
                    break;
            }

            // The scroll bar state picks the hint arrows at the screen bottom: 1 down only, 2
            // both, 3 up only. They hide while sliding.
            if (0 != scrollBarState && !isSliding()) {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawArrows(g, 3 == scrollBarState || 2 == scrollBarState, 1 == scrollBarState || 2 == scrollBarState);
            }
        }

    }

    private static void
    drawArrows(Graphics g, boolean up, boolean down) {
        // One combined image is used when both directions apply.
        if (up && down) {
            GameCanvas.drawImageAt(g, GameCanvas.menuImages[13], GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 3, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (up) {
            GameCanvas.drawImageAt(g, GameCanvas.menuImages[12], GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 3, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (down) {
            GameCanvas.drawImageAt(g, GameCanvas.menuImages[11], GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 3, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private static void
    drawScrollArrows(Graphics g, boolean left, boolean right, int centerX, int y, int span) {
        // Arrows sit just outside a centred span: with span 100 they touch x ± 50.
        if (left) {
            GameCanvas.drawImageAt(g, GameCanvas.menuImages[29], centerX - span / 2, y, Graphics.VCENTER | Graphics.RIGHT);
        }
        if (right) {
            GameCanvas.drawImageAt(g, GameCanvas.menuImages[30], centerX + span / 2, y, Graphics.VCENTER | Graphics.LEFT);
        }
    }

    // Makes the queued menu the visible one.
    private void
    applyPendingMenu() {
        // Any running scroll stops, the queued menu replaces the visible one and the box starts
        // sliding in.
        scrollingUp = false;
        scrollingDown = false;
        title = headerText;
        items = bodyLines;
        menuType = pendingMenuType;
        selection = pendingSelection;
        scrollIndex = 0;
        itemCount = null == items ? 0 : items.length;
        scrollMax = itemCount;
        slideState = 1;
        slideTicks = 0;
        GameCanvas.setFontIndex(0);
        // Row height is re-measured with font 0 for every new menu.
        itemHeight = GameCanvas.fontHeight();
        holdStart = (int) System.currentTimeMillis();
        holdTicks = 0;
        // Finishing a slot's setup is committed only here, when its last screen slides away: the
        // slot becomes active and all slots are written.
        if (pendingSave) {
            pendingSave = false;
            newSlot = false;
            setActiveSlot(saveSlot);
            saveSlots();
        }
        // Deletion also happens here. The remaining slots are written and, if slots remain, the
        // name list is rebuilt with a spare row below 6 slots: 2 slots leave 3 rows.
        if (deleteRequested) {
            removeSlot(editSlot);
            setActiveSlot(saveSlot);
            deleteRequested = false;
            pendingSave = false;
            newSlot = false;
            saveSlots();
            if (isContinuePossible()) {
                String[] names = new String[slotCount() + (slotCount() < 6 ? 1 : 0)];
                for (int i = 0; i < slotCount(); i++) {
                    names[i] = getSlot(i).playerName;
                }
                items = names;
            }
        }
    }

    private void
    startSlideOut() {
        // The box slides out; in state 2 no menu replaces it.
        slideState = 2;
        slideTicks = 0;
    }

    private void
    resetSlide() {
        // Hides the box at once with no slide running.
        slideTicks = 0;
        slideOffset = 0;
        slideState = 0;
    }

    private void
    showMenuNow() {
        // Skips the slide: the queued menu appears fully with its commands.
        applyPendingMenu();
        slideOffset = 200;
        setCommands(okText, cancelText);
        slideState = 0;
    }

    private void
    startSlideSwap() {
        // A swap requested during a running slide is ignored.
        if (isSliding()) {
            return;
        }
        slideState = 3;
        slideTicks = 0;
    }

    private boolean
    isSliding() {
        return 0 != slideState;
    }

    private void
    drawSlide(Graphics g) {
        int delta = 1;
        // Each frame moves the box by the eased amount: 1, 1, 4, 27, 136, 27, 4, 1, 1 px over nine
        // frames (202 px), then 1 px per frame. Sliding in stops once 200 px is reached.
        switch (slideState) {
            case 1:
                if (slideTicks < easeTable.length - 1) {
                    delta = Math.max(1, 200 * easeTable[slideTicks++] / 10000);
                }
                if (200 <= slideOffset) {
                    setCommands(okText, cancelText);
                    slideState = 0;
                }
                slideOffset += delta;
                break;
            case 2:
                if (slideTicks < easeTable.length - 1) {
                    delta = Math.max(1, 200 * easeTable[slideTicks++] / 10000);
                }
                if (slideOffset <= 0) {
                    slideState = 0;
                }
                slideOffset -= delta;
                break;
            case 3:
                if (slideTicks < easeTable.length - 1) {
                    delta = Math.max(1, 200 * easeTable[slideTicks++] / 10000);
                }
                // In a swap the queued menu is applied once the old one has slid out, and it then
                // slides in.
                if (slideOffset <= 0) {
                    applyPendingMenu();
                }
                slideOffset -= delta;
                break;
            default:
                break;
        }
        // Type 21 is drawn full screen on black instead of in the box.
        if (21 == menuType) {
            if (0 < slideOffset) {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawMenuHeader(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.lineHeight);
            }
        } else if (0 < slideOffset) {
            int extra = 0;
            if (8 == menuType) {
                extra = GameCanvas.menuImages[28].getHeight() - 1;
            }
            // The box is drawn (200 - slideOffset) px left of its place, clipped to the box, so it
            // slides in from the left.
            getMenuBounds(bounds);
            g.setClip(bounds[0], bounds[1], bounds[2], bounds[3] + extra);
            drawMenuHeader(g, bounds[0] - (bounds[2] - slideOffset), bounds[1], bounds[2], bounds[3]);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    // Fills in the menu box: x, y, width, height and header height.
    private void
    getMenuBounds(int[] out) {
        // Default box: 12 px from the left and 132 px down, 135 px high. In a level it starts at x
        // 0 and y 120.
        int top = 132;
        int boxHeight = 135;
        int left = 12;
        if (prevScreen == 130) {
            top = 120;
            left = 0;
        }
        switch (menuType) {
            case 3:
            case 4:
            case 6:
            case 14:
            case 15:
            case 17:
            case 18:
            case 20:
                // Tall types ask for y 870 so the clamp below pins them to the bottom. On a 320 px
                // screen with a 20 px line, a 200 px box starts at 100.
                top = 870;
                boxHeight = 200;
                if (menuType == 6) {
                    boxHeight += 15;
                }
                break;
            case 5:
                boxHeight = 163;
                break;
            case 8:
                boxHeight = 107;
                break;
            default:
                break;
        }
        if (menuType == 7) {
            boxHeight += 20;
        }
        int headerHeight = 0;
        if (14 == menuType) {
            headerHeight = 108;
        } else if (null != title) {
            headerHeight = 35;
        }
        // The letter grid also keeps room for the bar drawn under it.
        if (8 == menuType) {
            if (GameCanvas.screenHeight < top + boxHeight + GameCanvas.lineHeight + GameCanvas.menuImages[27].getHeight()) {
                top = GameCanvas.screenHeight - (boxHeight + GameCanvas.lineHeight + GameCanvas.menuImages[27].getHeight());
            }
        } else if (GameCanvas.screenHeight < top + boxHeight + GameCanvas.lineHeight) {
            top = GameCanvas.screenHeight - (boxHeight + GameCanvas.lineHeight);
        }
        out[0] = left;
        out[1] = top;
        out[2] = 200;
        out[3] = boxHeight;
        out[4] = headerHeight;
    }

    private void
    drawArrowLabel(Graphics g, int x, int y) {
        y += 4;
        arrowAnims[0].update();
        arrowAnims[0].paint(g, x, y);
    }

    private void
    loadMenuStep() {
        Image[] target;
        String file;
        // One part per frame: sprites, logo, icon and arrow animations, then five image packs.
        // Steps past 9 do nothing.
        switch (animStep) {
            case 0:
                if (Sprite.prototypes == null) {
                    Actor.loadSprites();
                }
                return;
            case 1:
                if (logoAnim == null) {
                    logoAnim = Actor.createSprite(GameData.logoSprite, 0);
                }
                return;
            case 2:
                if (null == iconAnims) {
                    iconAnims = new Sprite[10];
                    for (int i = 0; i < iconAnims.length; i++) {
                        iconAnims[i] = Actor.createSprite(GameData.iconSpriteBase + i, 0);
                    }
                }
                return;
            case 3:
                if (null == arrowAnims) {
                    arrowAnims = new Sprite[2];
                    for (int i = 0; i < arrowAnims.length; i++) {
                        arrowAnims[i] = Actor.createSprite(GameData.arrowSprite, 0);
                    }
                }
                return;
            case 4:
                Sprite.collectUnused();
                return;
            case 5:
                target = GameCanvas.menuImages;
                file = "/menu.bin";
                break;
            case 6:
                target = GameCanvas.buttonImages;
                file = "/menu_bg.bin";
                break;
            case 7:
                target = GameCanvas.cursorImages;
                file = "/icons.bin";
                break;
            case 8:
                target = GameCanvas.badgeImages;
                file = "/monkeybook.bin";
                break;
            case 9:
                target = GameCanvas.titleImages;
                file = "/cutscenes.bin";
                break;
            default:
                return;
        }
        loadImages(target, file, false);
    }

    private static boolean
    isRenderable() {
        // No menu during loading and leaving. In a level only the overlay subStates show it.
        if (prevScreen != 120 && prevScreen != 160 && nextScreen != 120 && nextScreen != 160) {
            if (prevScreen == 130) {
                if (subState != 22 && subState != 26 && subState != 23 && subState != 24 && subState != 25 && subState != 29 && subState != 35 && subState != 19
                        && subState != 37) {
                    return false;
                }
                return true;
            }
            return true;
        }
        return false;
    }

    private boolean
    isContinuePossible() {
        // True when at least one committed slot exists.
        return null != slots && slotCount() > 0;
    }

    private boolean
    isFeaturedRow(int index) {
        // True when a list row is backed by a real slot rather than the spare row.
        return null != slots && slotCount() > index;
    }

    private void
    buildSlotScreen() {
        // Builds the slot screens; other ids fall through untouched.
        nameCursor = 0;
        switch (nextScreen) {
            case 106: {
                newSlot = false;
                // Up to 6 slots: below that, an extra row offers a new slot. The list opens on the
                // active slot.
                String[] names = new String[slotCount() + (slotCount() < 6 ? 1 : 0)];
                for (int i = 0; i < slotCount(); i++) {
                    names[i] = getSlot(i).playerName;
                }
                if (isContinuePossible()) {
                    nameCursor = activeSlot;
                }
                showMenu(GameCanvas.gameText[32], names, nameCursor, 7, GameCanvas.commandText[1], GameCanvas.commandText[2]);
                return;
            }
            case 107:
                // The new slot is appended at once but excluded from slotCount until committed.
                newSlot = true;
                addSlot();
                nameInput = "";
                showMenu(GameCanvas.gameText[35], null, nameCursor, 8, null, GameCanvas.commandText[13]);
                return;
            case 108:
                newSlot = true;
                showMenu(GameCanvas.gameText[83], null, nameCursor, 9, GameCanvas.commandText[1], null);
                return;
            case 110:
                newSlot = true;
                showTextMenu(GameCanvas.gameText[40], 170, GameCanvas.gameText[86], nameCursor, 11, GameCanvas.commandText[1], null);
                return;
            case 111:
                newSlot = false;
                showList(GameCanvas.gameText[98], GameData.slotMenu, nameCursor, 12, GameCanvas.commandText[1], GameCanvas.commandText[2]);
                return;
            case 112:
                newSlot = false;
                showTextMenu(GameCanvas.gameText[34], 170, GameCanvas.gameText[87], nameCursor, 13, GameCanvas.commandText[5], GameCanvas.commandText[6]);
                return;
            case 113:
                newSlot = true;
                prepareHelpText();
                nameCursor = 0;
                showMenu(GameCanvas.gameText[3], GameCanvas.helpPage, nameCursor, 15, null, GameCanvas.commandText[2]);
                return;
            default:
                return;
        }
    }

    private void
    handleSaveMenu() {
        int target;
        // Slot flow: list (106) leads to options (111) for a slot, or name (107), icon (108) and
        // difficulty (110) for a new one. Setup ends on the game menu.
        switch (prevScreen) {
            case 106:
                nameCursor = updateColumn(upPressed(), downPressed(), true);
                if (!firePressed() && !selectPressed()) {
                    if (GameCanvas.wasPressed(18)) {
                        target = 100;
                        break;
                    }
                    return;
                }
                editSlot = nameCursor;
                target = isFeaturedRow(nameCursor) ? 111 : 107;
                break;
            case 107:
                // Left and right move one letter. Up and down move ten, one grid row, wrapping:
                // from 3, down gives 13.
                nameCursor = updateColumn(leftPressed(), rightPressed(), true);
                if (upPressed()) {
                    for (int i = 0; i < 10; i++) {
                        nameCursor = updateColumn(true, false, true);
                    }
                }
                if (downPressed()) {
                    for (int i = 0; i < 10; i++) {
                        nameCursor = updateColumn(false, true, true);
                    }
                }
                // Fire appends the letter while the name is shorter than 6.
                if (firePressed()) {
                    if (nameInput.length() < 6) {
                        nameInput = new StringBuffer().append(nameInput)
                                .append("ABCDEFGHIJKLMNOPQRSTUVWXYZ-.?+0123456789".charAt(nameCursor)).toString();
                        setCommands(GameCanvas.commandText[1], GameCanvas.commandText[13]);
                    }
                    return;
                }
                // Select accepts a non-empty name into the edited slot.
                if (selectPressed()) {
                    if (0 < nameInput.length()) {
                        getSlot(editSlot).playerName = nameInput;
                        target = 108;
                        break;
                    }
                    return;
                }
                // Key 18 deletes the last letter; an empty name hides the left command.
                if (GameCanvas.wasPressed(18) && 0 < nameInput.length()) {
                    nameInput = nameInput.substring(0, nameInput.length() - 1);
                    if (nameInput.length() <= 0) {
                        setCommands(null, GameCanvas.commandText[13]);
                        return;
                    }
                }
                return;
            case 108:
                nameCursor = updateColumn(leftPressed(), rightPressed(), true);
                // Up and down move six icons, one grid row.
                if (upPressed()) {
                    for (int i = 0; i < 6; i++) {
                        nameCursor = updateColumn(true, false, true);
                    }
                }
                if (downPressed()) {
                    for (int i = 0; i < 6; i++) {
                        nameCursor = updateColumn(false, true, true);
                    }
                }
                // Icons used by other slots can't be chosen.
                if (!firePressed() && !selectPressed() || isTaken(nameCursor)) {
                    return;
                }
                getSlot(editSlot).icon = (byte) nameCursor;
                getSlot(editSlot).status = 0;
                target = 110;
                break;
            case 110:
                nameCursor = updateColumn(upPressed(), downPressed(), true);
                if (!firePressed() && !selectPressed()) {
                    return;
                }
                // Row 2 opens help (113). Rows 0 and 1 set the slot's mode and queue the commit
                // for the next menu swap.
                if (2 == nameCursor) {
                    target = 113;
                    break;
                }
                switch (nameCursor) {
                    case 0:
                        getSlot(editSlot).mode = 0;
                        break;
                    case 1:
                        getSlot(editSlot).mode = 1;
                        break;
                    default:
                        break;
                }
                pendingSave = true;
                saveSlot = editSlot;
                target = 100;
                break;
            case 111:
                nameCursor = updateColumn(upPressed(), downPressed(), true);
                // The left command label follows the highlighted row.
                if (upPressed() || downPressed()) {
                    switch (nameCursor) {
                        case 0:
                            setCommands(GameCanvas.commandText[1], GameCanvas.commandText[2]);
                            break;
                        case 1:
                            setCommands(GameCanvas.commandText[11], GameCanvas.commandText[2]);
                            break;
                        case 2:
                            setCommands(GameCanvas.commandText[1], GameCanvas.commandText[2]);
                            break;
                        default:
                            break;
                    }
                }
                if (!firePressed() && !selectPressed()) {
                    if (GameCanvas.wasPressed(18)) {
                        saveSlots();
                        target = 106;
                        break;
                    }
                    return;
                }
                // Row 0 plays with this slot, row 1 toggles its mode in place, and row 2 asks to
                // delete it.
                switch (nameCursor) {
                    case 0:
                        activeSlot = editSlot;
                        saveSlot = editSlot;
                        pendingSave = true;
                        nextScreen = 100;
                        return;
                    case 1:
                        getSlot(editSlot).mode = 0 == getSlot(editSlot).mode ? (byte) 1 : (byte) 0;
                        return;
                    case 2:
                        nextScreen = 112;
                        return;
                    default:
                        return;
                }
            case 112:
                nameCursor = updateColumn(upPressed(), downPressed(), true);
                updateRow(leftPressed(), rightPressed(), true);
                if (selectPressed()) {
                    // The list comes back only if a slot will remain: with a single slot the main
                    // menu follows. The removal itself happens in applyPendingMenu.
                    nextScreen = 0 < slotCount() - 1 ? 106 : 2;
                    deleteRequested = true;
                    saveSlot = 0;
                    return;
                }
                if (GameCanvas.wasPressed(18)) {
                    target = 106;
                    break;
                }
                return;
            case 113:
                // The help page scrolls; key 18 returns to the difficulty choice.
                nameCursor = updateArrowsScroll(isUpHeld(), isDownHeld(), false);
                if (GameCanvas.wasPressed(18)) {
                    target = 110;
                    break;
                }
                return;
            default:
                return;
        }
        // Reached only by breaks; each return leaves nextScreen as the branch set it.
        nextScreen = target;
    }

    private static boolean
    isDrawingState() {
        // Menu screens that get the framed background.
        switch (prevScreen) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 95:
            case 96:
            case 98:
            case 100:
            case 101:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
                return true;
            default:
                return false;
        }
    }

    private boolean
    isTaken(int icon) {
        // An icon is taken if any committed slot uses it.
        for (int i = 0; i < slotCount(); i++) {
            if (isFeaturedRow(i) && icon == getSlot(i).icon) {
                return true;
            }
        }
        return false;
    }

    private void
    setSlotLevel(int index) {
        // Turns a global level number into world and stage. With levelsPerWorld {2, 5, ...}, index
        // 3 is world 1, stage 1. An index past the end leaves the slot unchanged.
        int count = 0;
        for (int world = 0; world < GameData.levelsPerWorld.length; world++) {
            for (int stage = 0; stage < GameData.levelsPerWorld[world]; stage++) {
                if (count == index) {
                    getActiveSlot().world = (byte) world;
                    getActiveSlot().stage = (byte) stage;
                    return;
                }
                count++;
            }
        }
    }

    private static int
    worldOfLevel(int index) {
        int count = 0;
        // Returns the world holding a global level, or -1 past the last world.
        for (int world = 0; world < GameData.levelsPerWorld.length; world++) {
            count += GameData.levelsPerWorld[world];
            if (index < count) {
                return world;
            }
        }
        return -1;
    }

    private int
    globalLevelIndex() {
        int count = 0;
        // Global number of the slot's current level: the sizes of all earlier worlds plus the
        // stage.
        for (int world = 0; world < getActiveSlot().world; world++) {
            count += GameData.levelsPerWorld[world];
        }
        return count + getActiveSlot().stage;
    }

    private static int
    globalIndex(int world, int stage) {
        // Same count for any world and stage.
        int count = 0;
        for (int i = 0; i < world; i++) {
            count += GameData.levelsPerWorld[i];
        }
        return count + stage;
    }

    private void
    updateProgress(int world, int stage) {
        // The furthest reached point only moves forward: a later stage in the same world or any
        // stage in a later world. The slots are written each time.
        if (getActiveSlot().maxWorld == world) {
            getActiveSlot().maxStage = (byte) Math.max(stage, getActiveSlot().maxStage);
        } else if (getActiveSlot().maxWorld < world) {
            getActiveSlot().maxWorld = (byte) world;
            getActiveSlot().maxStage = (byte) stage;
        }
        saveSlots();
    }

    private void
    handleIntro() {
        // subState 0 loads the bar images on its first frame; subState 1 loads one menu part per
        // frame from its second frame until animStep passes 10.
        switch (subState) {
            case 0:
                if (0 <= introTick) {
                    subState = 1;
                    introTick = 0;
                    progressMax = 10;
                    animStep = 0;
                    loadImage(GameCanvas.menuImages, 37, "/menu.bin");
                    loadImage(GameCanvas.menuImages, 38, "/menu.bin");
                    loadImage(GameCanvas.menuImages, 39, "/menu.bin");
                }
                introTick = introTick + 1;
                return;
            case 1:
                if (0 < introTick) {
                    loadMenuStep();
                    animStep++;
                    if (10 < animStep) {
                        subState = 2;
                        introTick = 0;
                    }
                }
                introTick = introTick + 1;
                return;
            // In subStates 2 and 3 introTick becomes 2 * (introTick + 1) each frame: 2, 6, 14, 30,
            // 62 and so on. With a 320 px screen it passes 520 at 1022, after 9 frames.
            case 2:
                if (GameCanvas.screenHeight + 200 < introTick) {
                    subState = 3;
                    introTick = 0;
                }
                break;
            case 3:
                // Logo images are freed while the white band opens; then the intro leads to the
                // language picker or the sound question.
                GameCanvas.clearImages(GameCanvas.logoImages);
                if (GameCanvas.screenHeight + 200 < introTick) {
                    nextScreen = skipIntro ? 1 : 3;
                }
                break;
            default:
                return;
        }
        introTick++;
        introTick = introTick + introTick;
    }

    private void
    drawIntro(Graphics g) {
        switch (subState) {
            case 0:
            case 1:
                // The intro paints a solid fill, the logo column and the bar. In subState 2 the
                // column slides down by introTick, and in subState 3 a white band grows from the
                // middle.
                g.setColor(1519165);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawLogoColumn(g, 0, 8, GameCanvas.screenHeight - 8);
                drawProgress(g, (GameCanvas.screenWidth - 119) / 2, 40, 119, animStep, progressMax);
                break;
            case 2:
                g.setColor(1519165);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawLogoColumn(g, 0, 8 + introTick, GameCanvas.screenHeight - 8);
                break;
            case 3:
                g.setColor(1519165);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(16777215);
                g.fillRect(0, GameCanvas.screenHeight / 2 - introTick / 2, GameCanvas.screenWidth, introTick);
                break;
            default:
                break;
        }
        drawTopBar(g);
    }

    private static void
    drawLogoColumn(Graphics g, int x, int y, int height) {
        // A top piece, repeated middle pieces and a bottom piece fill the given height.
        int topH = GameCanvas.logoImages[0].getHeight();
        int midH = GameCanvas.logoImages[1].getHeight();
        int bottomH = GameCanvas.logoImages[2].getHeight();
        GameCanvas.drawImageAt(g, GameCanvas.logoImages[0], x, y, Graphics.TOP | Graphics.LEFT);
        for (int offset = topH; offset < height - bottomH; offset += midH) {
            GameCanvas.drawImageAt(g, GameCanvas.logoImages[1], x, y + offset, Graphics.TOP | Graphics.LEFT);
        }
        GameCanvas.drawImageAt(g, GameCanvas.logoImages[2], x, y + height, Graphics.BOTTOM | Graphics.LEFT);
    }

    private void
    showGameOver() {
        // Message 10 is the game-over text, answered in subState 29.
        showMessage(10);
        subState = 29;
    }

    public final void
    showLevelIntro(int index) {
        subState = 24;
        resetSlide();
        // An index beyond the texts falls back to text 0.
        if (GameCanvas.levelTexts.length <= index) {
            index = 0;
        }
        String text = GameCanvas.levelTexts[index];
        int mode;
        // A leading tag picks the style and is removed: <PRO> 0, <NAT> 1, <SPE> 2. Untagged text
        // uses 1.
        if (0 == text.indexOf("<PRO>")) {
            mode = 0;
            text = text.substring("<PRO>".length());
        } else if (0 == text.indexOf("<NAT>")) {
            mode = 1;
            text = text.substring("<NAT>".length());
        } else if (0 == text.indexOf("<SPE>")) {
            mode = 2;
            text = text.substring("<SPE>".length());
        } else {
            mode = 1;
        }
        showMessageText(mode, text);
    }

    public final void
    showItemMessage(int index) {
        // Each item has two texts, joined with "|". An item without both falls back to item 0.
        if (GameCanvas.monkeyText.length <= index * 2 + 1) {
            index = 0;
        }
        subState = 24;
        resetSlide();
        showMessageText(3, new StringBuffer().append(GameCanvas.monkeyText[index * 2]).append("|").append(GameCanvas.monkeyText[index * 2 + 1]).toString());
    }

    private void
    showRandomTip() {
        subState = 23;
        resetSlide();
        // A random tip from GameData.tipMessages, answered in subState 23.
        int pick = Math.abs(random.nextInt()) % GameData.tipMessages.length;
        showMessage(GameData.tipMessages[pick]);
    }

    private void
    advanceLevel() {
        if (GameCanvas.demoMode && hasNotFirst()) {
            saveScore();
        }
        // Finishing the last level without losing a life records the world as the slot's best.
        if (isLastLevel() && getActiveSlot().livesLost == 0 && worldIndex > getActiveSlot().bestWorld) {
            getActiveSlot().bestWorld = (byte) worldIndex;
            saveSlots();
        }
        int message;
        // All items collected on the last level start the special story; elsewhere message 9
        // follows. Partial completion shows 2 on the first level and 8 elsewhere. Anything else
        // leaves the level running.
        if (remainingItems == 0) {
            if (isLastLevel()) {
                startSpecial();
                return;
            }
            message = 9;
        } else {
            if (remainingItems != placedItems - requiredItems) {
                return;
            }
            if (isFirstLevel()) {
                message = 2;
            } else {
                message = 8;
            }
        }
        showEndMessage(message);
        // The level-end message is answered in subState 25, and the next level is unlocked at
        // once.
        subState = 25;
        saveProgress();
    }

    private void
    handleLevelEnd() {
        selected = updateArrowsScroll(isUpHeld(), isDownHeld(), false);
        if (selectPressed() || firePressed()) {
            // On the first level, full completion asks the two-choice question. Partial completion
            // goes straight to the next level through subState 36.
            if (isFirstLevel()) {
                if (remainingItems == 0) {
                    subState = 35;
                    showTextMenu(null, 170, GameCanvas.gameText[99], 0, 16, GameCanvas.commandText[1], null);
                    return;
                }
                if (remainingItems == placedItems - requiredItems) {
                    selected = 0;
                    subState = 36;
                    startSlideOut();
                    saveSlots();
                    return;
                }
            } else {
                // On a world's last stage with all items, worlds 1 to 5 show their own message 3
                // to 7. Other levels show a random tip.
                if (getActiveSlot().stage == GameData.levelsPerWorld[worldIndex] - 1) {
                    if (getActiveSlot().livesLost == 0 && worldIndex > getActiveSlot().bestWorld) {
                        getActiveSlot().bestWorld = (byte) worldIndex;
                        saveSlots();
                    }
                    if (remainingItems == 0) {
                        int message;
                        switch (worldIndex) {
                            case 1:
                                message = 3;
                                break;
                            case 2:
                                message = 4;
                                break;
                            case 3:
                                message = 5;
                                break;
                            case 4:
                                message = 6;
                                break;
                            case 5:
                                message = 7;
                                break;
                            default:
                                return;
                        }
                        showEndMessage(message);
                        return;
                    }
                }
                showRandomTip();
            }
        }
    }

    private void
    showEndMessage(int message) {
        // End messages are answered in subState 23, which leads to the two-choice menu.
        subState = 23;
        resetSlide();
        showMessage(message);
    }

    private void
    showMessage(int message) {
        String text = "";
        // Each message entry is {mode, source, index}: source 0 reads storyTexts, source 1 reads
        // hintTexts, and any other source shows an empty text.
        modeIndex = GameData.messages[message][0];
        switch (GameData.messages[message][1]) {
            case 0:
                text = GameCanvas.storyTexts[GameData.messages[message][2]];
                break;
            case 1:
                text = GameCanvas.hintTexts[GameData.messages[message][2]];
                break;
            default:
                break;
        }
        showMessageText(GameData.messages[message][0], text);
    }

    private void
    showMessageText(int mode, String text) {
        // "$W" becomes the world name and "$L" the level name before wrapping. "Welcome to $W" in
        // world 2 shows world 2's name.
        worldMode = mode == 3;
        modeIndex = mode;
        String withWorld = BitmapFont.replaceText("$W", GameCanvas.gameText[GameData.worldNames[worldIndex]], text);
        showTextMenu(null, 170, BitmapFont.replaceText("$L", GameCanvas.gameText[GameData.levelNames[levelIndex]], withWorld), 0, 14, GameCanvas.commandText[1], null);
        int image;
        // Modes 0, 1 and 2 load cutscene pictures 0, 2 and 1. Mode 3 loads none.
        switch (modeIndex) {
            case 0:
                image = 0;
                break;
            case 1:
                image = 2;
                break;
            case 2:
                image = 1;
                break;
            default:
                return;
        }
        loadImage(GameCanvas.titleImages, image, "/cutscenes.bin");
    }

    // Joins the help topics into one text and remembers where each topic starts.
    private void
    prepareHelpText() {
        if (null == topicStarts) {
            selectedCell = 0;
            hoverIndex = 0;
            StringBuffer buffer = new StringBuffer();
            int count;
            topicStarts = new int[count = GameCanvas.helpText.length];
            topicStarts[0] = 0;
            int topic = 0;
            for (int i = 0; i < count; i++) {
                String text = GameCanvas.helpText[i];
                String[] lines = wrapText(170, text);
                // The fourth topic's lines become the help page shown during slot setup.
                if (3 == i) {
                    GameCanvas.helpPage = lines;
                }
                if (i + 1 < count) {
                    topicStarts[topic + 1] = topicStarts[topic] + lines.length + 1;
                }
                buffer.append(text);
                if (count - 1 != i) {
                    buffer.append("||");
                }
                topic++;
            }
            // The joined text is wrapped again and replaces helpText with its lines.
            GameCanvas.helpText = wrapText(170, buffer.toString());
        }
    }

    private int
    drawScrollList(Graphics g, int x, int y, int width, int height, int position, int total, int range) {
        // No bar when the content fits.
        if (total < height) {
            return 0;
        }
        int state = 0 == position ? 1 : 2;
        if (21 == menuType) {
            g.setColor(8421504);
        } else {
            g.setColor(0);
        }
        g.fillRect(x, y, width, height);
        int thumbY = y;
        // The thumb moves in proportion to position over range: height 100, range 200 and position
        // 50 put it 25 px down. It is clamped 2 px above the bottom, which reports state 3.
        if (0 < position && 0 < range) {
            thumbY += height * position / range;
        }
        if (y + height - 2 < thumbY) {
            thumbY = y + height - 2;
            state = 3;
        }
        g.setColor(5101531);
        g.fillRect(x, thumbY, width, width);
        g.setColor(16777215);
        g.fillRect(x, thumbY, 1, 1);
        return state;
    }

    public final SaveData
    getActiveSlot() {
        // Null when activeSlot is past the last slot.
        return getSlot(activeSlot);
    }

    private static SaveData
    getSlot(int index) {
        // Out-of-range indices return null instead of failing.
        if (null != slots && slots.size() > index) {
            return (SaveData) slots.elementAt(index);
        }
        return null;
    }

    private static void
    removeSlot(int index) {
        slots.removeElementAt(index);
    }

    private void
    addSlot() {
        slots.addElement(new SaveData(GameClock.itemCount()));
    }

    private static void
    clearSlots() {
        slots.removeAllElements();
    }

    private static void
    setActiveSlot(int index) {
        activeSlot = index;
    }

    private int
    slotCount() {
        // An appended but uncommitted slot is not counted.
        return slots.size() + (newSlot ? -1 : 0);
    }

    private byte[]
    loadLevelData(int world, boolean cached) {
        // Only an uncached call reads a level's items from the clock. Cached calls return the last
        // result whatever index they pass.
        if (false == cached) {
            cachedLevel = clock.levelItems(world, levelView);
        }
        // With showFps and no list, a one-item list is returned so screens can still draw.
        if (cachedLevel == null && GameCanvas.showFps) {
            return new byte[]{1};
        }
        return cachedLevel;
    }

    private boolean
    isLevelUnlocked(int index) {
        // With showFps every level is open; otherwise levels up to the furthest reached.
        if (GameCanvas.showFps) {
            return true;
        }
        return index <= globalIndex(getActiveSlot().maxWorld, getActiveSlot().maxStage);
    }

    private boolean
    isLastLevel() {
        // True on or past the last stage of the last world.
        return GameData.levelsPerWorld.length - 1 <= getActiveSlot().world
                && GameData.levelsPerWorld[GameData.levelsPerWorld.length - 1] - 1 <= getActiveSlot().stage;
    }

    private void
    saveProgress() {
        // Unlocks the level after the current one, the first stage of the next world after a
        // world's last stage. The last level itself is only recorded.
        int world = getActiveSlot().world;
        int stage = getActiveSlot().stage;
        if (!isLastLevel()) {
            if (getActiveSlot().stage == GameData.levelsPerWorld[getActiveSlot().world] - 1) {
                world++;
                stage = 0;
            } else {
                stage++;
            }
        }
        updateProgress(world, stage);
    }

    private void
    goToNextLevel() {
        // After the last level the slot goes back to world 1, stage 0 and the game returns to the
        // main menu.
        if (isLastLevel()) {
            queueState(2);
            getActiveSlot().world = 1;
            getActiveSlot().stage = 0;
            return;
        }
        // Advances the slot to the next stage or world and leaves for the level picker.
        if (getActiveSlot().stage == GameData.levelsPerWorld[getActiveSlot().world] - 1) {
            getActiveSlot().world++;
            getActiveSlot().stage = 0;
        } else {
            getActiveSlot().stage = (byte) (getActiveSlot().stage + 1);
        }
        queueState(101);
    }

    private void
    showGadgetTip(int index, boolean show) {
        String tip = null;
        // Tip texts 89 to 94 belong to gadgets 0 to 5. Any other index gives no text.
        switch (index) {
            case 0:
                tip = GameCanvas.gameText[89];
                break;
            case 1:
                tip = GameCanvas.gameText[90];
                break;
            case 2:
                tip = GameCanvas.gameText[91];
                break;
            case 3:
                tip = GameCanvas.gameText[92];
                break;
            case 4:
                tip = GameCanvas.gameText[93];
                break;
            case 5:
                tip = GameCanvas.gameText[94];
                break;
            default:
                break;
        }
        // All six tip pictures are loaded, since the tip menu draws the one for gadgetIndex.
        loadImage(GameCanvas.menuImages, 35, "/menu.bin");
        loadImage(GameCanvas.iconImages, 5, "/game.bin");
        loadImage(GameCanvas.iconImages, 6, "/game.bin");
        loadImage(GameCanvas.menuImages, 36, "/menu.bin");
        loadImage(GameCanvas.iconImages, 7, "/game.bin");
        loadImage(GameCanvas.iconImages, 8, "/game.bin");
        if (show) {
            showTextMenu(GameCanvas.gameText[29], 170, tip, 0, 17, null, GameCanvas.commandText[2]);
        }
    }

    private void
    leaveLevel(int step) {
        // Step 0 frees the player, the map, all actors and the special images. Every step also
        // loads one menu part, matching loadMenuStep.
        if (0 == step) {
            player.dispose(true);
            levelView.release();
            levelView = null;
            clearActors();
            GameCanvas.clearImages(GameCanvas.specialImages);
            System.gc();
        }
        loadMenuStep();
    }

    private void
    queueState(int state) {
        // Screen 160 runs the leave sequence and then opens this screen.
        nextState = state;
        nextScreen = 160;
    }

    private void
    resetVolumeArrow() {
        // The indicator jumps straight to the resting pose for the current volume.
        arrowIndices = new int[2];
        arrowIndices[0] = GameData.arrowStartFrames[volumeStep];
        arrowAnims[0].setAnimation(arrowIndices[0]);
        arrowAnims[1].setAnimation(arrowIndices[1]);
    }

    private static boolean
    isAnimDone(Sprite anim, int animation) {
        // True on the last frame of that animation.
        return anim.frame == anim.frameCount(animation) - 1;
    }

    // Steps the volume indicator animation towards the current volume.
    private void
    updateArrows() {
        int next;
        // Even states 0 to 10 rest at volume 0 to 5. Odd states and states 11 to 17 are
        // transitions that pass to the next resting state once finished. From rest 4 at volume 3,
        // state 5 plays, then rest 6; rest 10 at volume 0 plays 16 and then rests at 0.
        switch (arrowIndices[0]) {
            case 0:
                if (1 == volumeStep) {
                    arrowIndices[0] = 1;
                    arrowAnims[0].setAnimation(arrowIndices[0]);
                }
                if (5 == volumeStep) {
                    next = 17;
                    break;
                }
                return;
            case 1:
                if (isAnimDone(arrowAnims[0], arrowIndices[0])) {
                    next = 2;
                    break;
                }
                return;
            case 2:
                if (2 == volumeStep) {
                    arrowIndices[0] = 3;
                    arrowAnims[0].setAnimation(arrowIndices[0]);
                }
                if (0 == volumeStep) {
                    next = 15;
                    break;
                }
                return;
            case 3:
                if (isAnimDone(arrowAnims[0], arrowIndices[0])) {
                    next = 4;
                    break;
                }
                return;
            case 4:
                if (3 == volumeStep) {
                    arrowIndices[0] = 5;
                    arrowAnims[0].setAnimation(arrowIndices[0]);
                }
                if (1 == volumeStep) {
                    next = 14;
                    break;
                }
                return;
            case 5:
                if (isAnimDone(arrowAnims[0], arrowIndices[0])) {
                    next = 6;
                    break;
                }
                return;
            case 6:
                if (4 == volumeStep) {
                    arrowIndices[0] = 7;
                    arrowAnims[0].setAnimation(arrowIndices[0]);
                }
                if (2 == volumeStep) {
                    next = 13;
                    break;
                }
                return;
            case 7:
                if (isAnimDone(arrowAnims[0], arrowIndices[0])) {
                    next = 8;
                    break;
                }
                return;
            case 8:
                if (5 == volumeStep) {
                    arrowIndices[0] = 9;
                    arrowAnims[0].setAnimation(arrowIndices[0]);
                }
                if (3 == volumeStep) {
                    next = 12;
                    break;
                }
                return;
            case 9:
                if (isAnimDone(arrowAnims[0], arrowIndices[0])) {
                    next = 10;
                    break;
                }
                return;
            case 10:
                if (0 == volumeStep) {
                    arrowIndices[0] = 16;
                    arrowAnims[0].setAnimation(arrowIndices[0]);
                }
                if (4 == volumeStep) {
                    next = 11;
                    break;
                }
                return;
            case 11:
                if (isAnimDone(arrowAnims[0], arrowIndices[0])) {
                    next = 8;
                    break;
                }
                return;
            case 12:
                if (isAnimDone(arrowAnims[0], arrowIndices[0])) {
                    next = 6;
                    break;
                }
                return;
            case 13:
                if (isAnimDone(arrowAnims[0], arrowIndices[0])) {
                    next = 4;
                    break;
                }
                return;
            case 14:
                if (isAnimDone(arrowAnims[0], arrowIndices[0])) {
                    next = 2;
                    break;
                }
                return;
            case 15:
                if (isAnimDone(arrowAnims[0], arrowIndices[0])) {
                    next = 0;
                    break;
                }
                return;
            case 16:
                if (isAnimDone(arrowAnims[0], arrowIndices[0])) {
                    next = 0;
                    break;
                }
                return;
            case 17:
                if (isAnimDone(arrowAnims[0], arrowIndices[0])) {
                    next = 10;
                    break;
                }
                return;
            default:
                return;
        }
        arrowIndices[0] = next;
        arrowAnims[0].setAnimation(arrowIndices[0]);
    }

    private void
    drawProgress(Graphics g, int x, int y, int width, int step, int max) {
        // Filled width is width * step / max: 119 px at step 5 of 10 fills 59 px. The knob sits 3
        // px before that edge.
        int filled = width * step / max;
        loadImage(GameCanvas.menuImages, 37, "/menu.bin");
        loadImage(GameCanvas.menuImages, 38, "/menu.bin");
        loadImage(GameCanvas.menuImages, 39, "/menu.bin");
        GameCanvas.drawImage(g, GameCanvas.menuImages[37], x, y);
        GameCanvas.pushClip(g);
        GameCanvas.clipRect(g, x + 2, y + 2, Math.min(filled, width - 4), GameCanvas.menuImages[38].getHeight());
        GameCanvas.drawImage(g, GameCanvas.menuImages[38], x + 2, y + 2);
        GameCanvas.drawImage(g, GameCanvas.menuImages[39], x + filled - 3, y + 2);
        GameCanvas.restoreClip(g);
    }

    private void
    startSpecial() {
        // Shows the first story page at once, full screen (type 21), and plays TRACK_J2.
        showTextMenu(null, 200, GameCanvas.storyTexts[11], 0, 21, GameCanvas.commandText[9], null);
        showMenuNow();
        specialStep = 0;
        if (null != GameCanvas.graphics) {
            GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        subState = 37;
        playMusic(TRACK_J2);
        loadImage(GameCanvas.specialImages, 0, "/special.bin");
        loadImage(GameCanvas.specialImages, 1, "/special.bin");
    }

    private void
    advanceSpecial() {
        updateArrowsScroll(isUpHeld(), isDownHeld(), false);
        // Confirming page 0 shows page 1. Confirming page 1 blacks out the screen, advances the
        // level and writes the slots.
        if (selectPressed() || firePressed()) {
            switch (specialStep) {
                case 0:
                    showTextMenu(null, 200, GameCanvas.storyTexts[12], 0, 21, GameCanvas.commandText[1], null);
                    showMenuNow();
                    specialStep = 1;
                    return;
                case 1:
                    specialStep = 2;
                    goToNextLevel();
                    saveSlots();
                    break;
                default:
                    break;
            }
        }
    }

    private void
    clearKeyWait() {
        // The first key after being hidden restarts menu music, unless sound is off.
        if (keyWait && 0 != pendingKey()) {
            keyWait = false;
            if (volumeStep == 0) {
                return;
            }
            music.ensurePlaying(GameCanvas.menuTrack);
        }
    }

    private void
    clearKeyWaitLater() {
        // Menus other than the splash, language, intro, level and leave screens wait for a key
        // before music restarts.
        if (prevScreen != 0 && prevScreen != 1 && prevScreen != 130 && prevScreen != 140
                && prevScreen != 150 && prevScreen != 160 && prevScreen != 10) {
            keyWait = true;
        }
    }

    public static GameScreen
    getInstance() {
        return instance;
    }

    public GameScreen() {
        // The latest constructed screen is the one getInstance returns.
        instance = this;
    }

}
