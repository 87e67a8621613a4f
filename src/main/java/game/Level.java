/*
 * Runs one race level: load reads the level file, shared scripts and HUD images on a background
 * thread and finishes with initRace, after which the owner calls update in a loop and paint to
 * draw. update paces itself to about 70 ms per call and dispatches on the static state field: 1 is
 * the race, 2 climbs the intro path, 3 is the trick phase along racePath, 4 lands on the next
 * track along outroPath, 5 marks the end and 6 plays a trick replay. Scripts run every frame
 * beside these phases and can start the finish run-out or the intro climb through their effect
 * commands. Positions, camera offsets and altitudes are fixed point with 8 fractional bits, so a
 * value shifted right by 8 is in pixels. Sprite references taken through createSprite are given
 * back in unload.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most state is held in public fields that Racer and Track read and write directly; the static
 * instance points at the most recently constructed Level, which this class also uses for its own
 * look-ahead updates.
 */
public final class Level {
    /**
     * Set when a trick ends in failure (swing phase 16). While it is set, paint does not draw the
     * player, countScored scores nothing and the landing uses the crash animation; updateLanding
     * and load clear it again.
     */
    public static boolean hitFlag = false;
    public static Graphics graphics;
    private GameCanvas owner;
    private boolean frozen;
    public boolean keyLock;
    /**
     * Counts frames while the level is running and not in replay; update uses frameCount > 1 to
     * trigger its one-time start step.
     */
    public static int frameCount;
    public static int screenWidth;
    public static int screenHeight;
    public static Level instance;
    /**
     * Written by the loader thread and read by the update loop, so volatile makes the change
     * visible across the two threads. While true, update only waits for the fire key.
     */
    public volatile boolean paused;
    /**
     * Bit mask built from keyMaskFor; the meaning of each bit depends on the current state,
     * because keyMaskFor maps the same key to different bits in the race, the trick phase, replay
     * and dialogs.
     */
    public int keyState;
    public boolean finished;
    private boolean done = false;
    public boolean loaded = false;
    /**
     * When non-null and no script hold is active, keys use the dialog mapping and scripts do not
     * run.
     */
    public String[] keyNames;
    /**
     * Shared by all levels: loaded once from the scpt resource and only reset between levels,
     * never reloaded.
     */
    public static short[][] scripts;
    private boolean scriptHold = false;
    public boolean skipping;
    /**
     * runScript returns at once for this index, so that script stays frozen where it is.
     */
    public int blockedScript = -1;
    private static int resumeKey = -1;
    private static int winScript = -1;
    private static int loseScript = -1;
    /**
     * Phase of the level: 0 while loading, 1 racing, 2 intro climb, 3 trick choices, 4 landing, 5
     * ended, 6 replay. Static so other classes can read it without a reference.
     */
    public static int state;
    public Track track;
    /**
     * Per stage, the number of progress frames after which the track starts scrolling on;
     * startRace marks a stage -1 when left before the limit and -2 when the limit was reached.
     */
    public int[] trackLimits;
    /**
     * Frames since the player started on the current stage; compared with trackLimits and used for
     * the HUD progress bar.
     */
    public int progress;
    /**
     * Left edge of the view in map pixels, normally player.x minus the look-ahead.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Distance kept between the view's left edge and the player, in 8-bit fixed point: the start
     * value 14080 equals 0x3700, that is 55 pixels, and 0x5000 and 0x7800 give 80 and 120 pixels.
     */
    public int lookAhead;
    public int vertOffset;
    public int lookAheadTarget;
    public int vertTarget;
    /**
     * Per-frame vertical step of player.posY during the landing, set so the move to the new
     * track's base takes 16 frames.
     */
    public int scrollSpeed;
    public Image backgroundImage;
    /**
     * Sum of the player's speed over all frames; drawBackground shifts it right by 11 (8
     * fixed-point bits, then an eighth) to scroll the backdrop slowly.
     */
    public int bgOffset;
    public int skyColor;
    public int groundColor;
    /**
     * When true the scroll target follows player.y; when false the view stays at cameraY and only
     * altitude moves it.
     */
    public boolean followPlayer;
    /**
     * Pixel correction added to the vertical scroll target, used so switching followPlayer does
     * not make the view jump; updateCamera moves it 4 pixels toward zero per call.
     */
    public int cameraAdjust;
    /**
     * Frames left before followPlayer turns off again; resumeRace sets it to 20 after a landing.
     */
    public int cameraDelay;
    public Racer player;
    public Racer opponent;
    public Racer[] racers;
    /**
     * Number of computer racers; the HUD shows racerCount + 1 entrants including the player.
     */
    public int racerCount;
    public Sprite buttonSprite;
    public Sprite hintSprite;
    public Sprite rankSprite;
    public Sprite[] trailSprites;
    public Sprite triggerSprite;
    public Sprite effectSprite;
    public Sprite popupSprite;
    /**
     * Counts down each race frame; when it equals the popup's close time the close animation
     * starts and at -16 the popup is hidden.
     */
    public int popupTimer;
    public int popupIndex;
    public int popupX;
    /**
     * Sideways speed of the popup as it leaves: starts at 10 and grows by 2 each frame.
     */
    public int popupSpeed;
    public Sprite[] flagSprites;
    /**
     * Two values handed to racers[0].setPenalty at race start; when the level file gives none, 2
     * and 70 are used.
     */
    public short[] leaderPace;
    public int winAnim;
    public int loseAnim;
    /**
     * Greater than zero marks challenge mode and is read from the level file; load resets it to -1
     * so normal levels have none.
     */
    public int challengeLimit;
    /**
     * Rounds still to play in challenge mode; startLanding decrements it and the landing after the
     * last round is the final track.
     */
    public int challengeRounds;
    /**
     * Challenge points: each scored trick adds one, and the level is won when it reaches
     * challengeGoal.
     */
    public int challengeScore;
    public int challengeGoal;
    public int midLimit;
    public int midAnim;
    public int hintX;
    public int hintY;
    /**
     * startDelay times 26, worked out after the level options are read.
     */
    public int delayTicks;
    public int startDelay;
    public Track[] tracks;
    public int trackCount;
    public int trackIndex;
    public int stageIndex;
    public int mapHeight;
    public int scrollLimitX;
    /**
     * True from retreatStart on, during the finish run-out in which racers drive to their grid
     * slots and the camera stops at scrollLimitX.
     */
    public boolean returning;
    /**
     * True once the landing has passed the last track (or the last challenge round).
     */
    public boolean finalTrack;
    /**
     * Zero-based index counted from the back of the field, fixed at the finish; racerCount -
     * lastRacer + 1 is the player's place.
     */
    public int lastRacer;
    /**
     * Next racer index to drive into the finish area; counts down to -1 as each one is sent in.
     */
    public int nextRacer;
    public int waitTicks;
    /**
     * Starts at maxEnergy (80) unless the track's cycleTime is lower; scored tricks add 14 and
     * smashing an obstacle adds bonusStep, both capped at maxEnergy.
     */
    public int energy;
    public int maxEnergy;
    public boolean trickLanded;
    public boolean showBanner;
    public int bonusPoints;
    public int bannerTimer;
    public Image verticalBar;
    public Image horizontalBar;
    public Image progressBar;
    public Image progressMarker;
    public Image speedBar;
    public Image energyBar;
    /**
     * True while the four trick buttons take input.
     */
    public boolean pickReady;
    /**
     * Trick index offered on each of the four slots (up, right, down, left), or -1 for an empty
     * slot.
     */
    public short[] slotChoices;
    /**
     * Trick chosen from slotChoices, or -1 while nothing is picked; also indexes trickTable,
     * trickNames and trickLevels.
     */
    public byte selectedIndex;
    /**
     * After a pick, counts 4 frames of blinking down to 0, at which point the trick begins; -1
     * means no pick is pending.
     */
    public int pickTimer = 0;
    public int totalScore;
    public int extraScore;
    public int bankedScore;
    public int pullLimit;
    public int elapsedTicks;
    public short unlockCount;
    public short altTrick;
    /**
     * Score of the current trick before the random bonus is added in finishTrick.
     */
    public short baseValue;
    /**
     * True while the player is balancing a trick; key presses then steer velocity and swing.
     */
    public boolean swinging;
    public boolean leftActive;
    public boolean rightActive;
    public boolean facingRight;
    /**
     * Damping divisors for the four steering keys, decoded from one packed trickTable value;
     * larger numbers make a key push less against fast swings.
     */
    public byte dampUp;
    public byte dampRight;
    public byte dampDown;
    public byte dampLeft;
    /**
     * Upper bound on |velocity| during a swing: 260 plus how far minAngle is from 75.
     */
    public int maxSpeed;
    /**
     * Accumulated balance offset in fixed point with 6 fractional bits; if its size exceeds
     * swingLimit the trick fails.
     */
    public int swing;
    public int velocity;
    public int accel;
    public int minAngle;
    /**
     * Pump counter of the current swing; it rises once per swing frame, shrinks the red bar by 1
     * pixel each frame and scales the random push.
     */
    public int maxAngle;
    public int boostTimer;
    public int pumpCount;
    /**
     * Frame 0 to 5 of the button slide; each step moves the buttons 30 pixels, so a slide covers
     * 150 pixels.
     */
    public byte slideStep;
    /**
     * 1 slides the buttons in, 2 slides them out, 0 keeps them still.
     */
    public byte swingState;
    public byte swingFlags;
    public int enterIndex;
    public int enterTimer;
    public byte swingPhase;
    /**
     * Per-trick records of the current jump, all 16 entries long and filled in order up to
     * swingCount; a state of 1 marks an alternate trick and 2 a failed one.
     */
    public short[] swingIds;
    public String[] swingLabels;
    public short[] swingScores;
    public byte[] swingStates;
    public byte swingCount;
    /**
     * Push added to velocity on frames without input, derived from the trick's minAngle and the
     * swing number in beginTrick.
     */
    private int pumpStep;
    private int pumpDiv;
    /**
     * Failure threshold for |swing| in 6-bit fixed point; load replaces it with half the
     * horizontal bar's width shifted left 6, so the marker leaves the bar just as the trick fails.
     */
    public int swingLimit = 3200;
    public boolean extraDifficulty;
    public byte difficulty;
    public int frameTicks;
    /**
     * Best value of total score times trick count seen so far, with keptEntries holding the trick
     * ids of that jump.
     */
    public int bestTotal;
    public short[] keptEntries;
    public byte bestLevel;
    public byte bestTrack;
    public short bestScore;
    /**
     * Counted down each race frame while non-negative and not returning; MAX_VALUE keeps it from
     * reaching zero during the start, and -1 is set when the player is released.
     */
    public int cooldown;
    public int progressBarPos;
    public int extraCounter;
    /**
     * Ratio of the altitude before a landing to the outro's start altitude, times 1000;
     * drawBackground scales the altitude by it in state 4.
     */
    public int zoomScale;
    // Top limit of the drivable band below the HUD, in pixels (Track adds 12).
    public int hudOffset;
    // Frames the player has gone without braking or a resetting event.
    public int stuckFrames;
    // Set by Racer to 1 while the player is slowed by rough ground, dust or a close rival.
    public int hitState;
    // True while paint draws the player itself (states 2 to 4), so Track.draw skips it.
    public static boolean skipSprites;
    // path tables: {x, altitude, unused} triples
    private static final short[] introPath = {80, 126, 0, 135, 198, 0, 183, 241, 0, 214, 256, 0};
    private short speedScale;
    /**
     * Altitudes in these tables are whole pixels and are shifted left 8 where they are used.
     */
    private static final short[] racePath = {0, 264, 0, 380, 324, 0, 862, 372, 0, 1366, 388, 0, 1769, 382, 0, 2139, 356, 0,
            2430, 322, 0};
    private static final short[] outroPath = {0, 264, 0, 52, 262, 0, 112, 244, 0, 154, 222, 0, 194, 184, 0, 300, 130, 0, 400,
            0, 0};
    /**
     * The path segment being followed: its index, start posX, length and the altitude
     * interpolation (start value and change), all in 8-bit fixed point.
     */
    private int segIndex;
    private int segStart;
    private int segFrom;
    private int segDelta;
    private int segLen;
    /**
     * Strength of a side bump against an obstacle, 60 by default and replaceable by level option
     * 2.
     */
    public static int impactForce;
    public static int impactForceAlt;
    public static Random random = new Random();
    /**
     * Frames since the current trick animation began; -1 before the first trick. At 24 the replay
     * snapshot is taken.
     */
    private int trickTicks = -1;
    /**
     * Frames the replay still lasts; set to 25 when a replay starts.
     */
    private int replayTimer;
    /**
     * Most tricks allowed in one jump, 2 unless level option 23 changes it.
     */
    private int maxSwings = 2;
    private int setupFirst;
    private int setupSecond;
    private int setupThird;
    private int bonusStep;
    public boolean specialLevel;
    public int effectAnim;
    /**
     * Frames until the next phase step: startTricks two frames into the intro climb, and the score
     * fifteen frames into a landing.
     */
    private int phaseTimer;
    /**
     * Whether the player was ahead of the opponent when the jump started; decides which racer
     * becomes the opponent on the next track.
     */
    private boolean movingBack = false;
    public int displayRank = 0;
    private int startCountdown;
    private int demoAnimIndex;
    /**
     * Animation ids the idle player cycles through in the demo screen.
     */
    private int[] startKeys = {43, 42};
    private String[] helpLines;
    private boolean helpBlink;
    private int blinkTimer;
    private boolean racing = false;
    private int pickDelay = 0;
    /**
     * Seed for nextRandom, taken from the clock so each run differs.
     */
    private static long rngState = System.currentTimeMillis();
    /**
     * True on the frame the trick animation reaches its 24th tick, which takes the replay
     * snapshot.
     */
    private boolean showTrail;
    private int savedState;
    /**
     * swingIds slot of the trick whose score is being shown; -1 until finishTrick runs.
     */
    private int pendingIndex = -1;
    /**
     * Player pose stored when showTrail fires, shown again in the replay.
     */
    private int pendingAltitude;
    private int pendingBg;
    private int pendingFrame;
    /**
     * Player pose from before the replay, restored by updateReplay.
     */
    private int savedX;
    private int savedY;
    private int savedAltitude;
    private int savedBg;
    private int savedFrame;
    /**
     * Black bars at the top and bottom of the screen: fadeLevel is their current height, growing
     * toward fadeMax when fadeIn is set and shrinking toward fadeTarget otherwise.
     */
    private boolean fadeIn = false;
    private int fadeTarget = 0;
    private int fadeLevel = 0;
    private int fadeMax;

    public Level(GameCanvas owner) {
        // The owner receives the end-of-level result and supplies screens, key state and repaints.
        this.owner = owner;
        instance = this;
    }

    /**
     * Resets scripts and racers for a new race on the first track; load calls it once everything
     * is loaded, with the three setup values from the level file that go straight to resetTo.
     */
    public final void initRace(int first, int second, int third) {
        // Only the program counter, wait and loop counters are cleared, so every script is idle
        // until started again.
        for (int i = 0; i < scripts.length; i++) {
            short[] script;
            (script = scripts[i])[0] = 0;
            script[1] = 0;
            script[2] = 0;
        }
        Racer.noSpinout = false;
        // At least five entries even on levels with fewer tracks.
        trackLimits = new int[tracks.length < 5 ? 5 : tracks.length];
        state = 1;
        keyState = 0;
        frozen = false;
        showBanner = false;
        trackIndex = 0;
        track = tracks[trackIndex];
        player.resetTo(track, 0, 0, first, second, third);
        player.baseOffset = track.baseOffset;
        player.attachWings(track, true);
        for (int i = 0; i < racerCount; i++) {
            Racer racer = racers[i];
            // In challenge mode racers stay hidden, idle and far off the left end of the track,
            // and only the player races.
            if (challengeLimit > 0) {
                racer.idle = true;
                racer.visible = false;
                racer.posX = Integer.MIN_VALUE;
            } else {
                racer.resetTo(track, 1, i + 1, first, second, third);
                racer.loadProfile(track);
                racer.setPenalty(3, 150);
                racer.baseOffset = track.baseOffset;
            }
        }
        // Sets the staggered start: enterIndex counts down through the racers and updateGame
        // releases one each time enterTimer runs out. With three racers racers[2], racers[1] and
        // racers[0] start at 7-frame steps and the player after 28 frames; in challenge mode only
        // the player starts, after 21 frames.
        if (challengeLimit > 0) {
            enterIndex = 0;
            enterTimer = 21;
        } else {
            enterIndex = racerCount;
            enterTimer = 7;
        }
        if (popupSprite != null) {
            popupSprite.visible = true;
            // Picks one of two popups at random and shows it for as long as the entry takes,
            // (racerCount + 1) * 7 frames in a normal race.
            popupIndex = Math.abs(random.nextInt()) % 2;
            popupSprite.setAnimation(popupIndex == 0 ? 0 : 2);
            popupSprite.animate();
            popupTimer = challengeLimit > 0 ? enterTimer : (racerCount + 1) * 7;
            // The popup must last at least until its close time, so the entry delay is
            // stretched by the same amount to keep them in step.
            if (popupTimer < Tables.popupCloseTimes[popupIndex]) {
                // With a 28-frame popup whose close time is 30, extra is 3, so the popup runs 31
                // frames and the player starts 3 frames later too.
                int extra = Tables.popupCloseTimes[popupIndex] - popupTimer + 1;
                popupTimer += extra;
                enterTimer += extra;
            }
        }
        if (leaderPace != null) {
            racers[0].setPenalty(leaderPace[0], leaderPace[1]);
        } else {
            racers[0].setPenalty(2, 70);
        }
        maxEnergy = 80;
        energy = maxEnergy;
        // A track cycleTime between 0 and the maximum lowers the starting energy, and -1 leaves it
        // full.
        if (track.cycleTime > -1 && track.cycleTime < energy) {
            energy = track.cycleTime;
        }
        trackLimits[trackIndex] = track.frameCount;
        progress = 0;
        // The view starts with the map bottom 212 pixels below its top; screens shorter than 320
        // move it down, by 80 pixels on a 240-pixel screen.
        cameraY = mapHeight - 212;
        if (320 != screenHeight) {
            cameraY += 320 - screenHeight;
        }
        lookAhead = 14080;
        lookAheadTarget = 14080;
        vertOffset = 0;
        vertTarget = 0;
        followPlayer = false;
        cameraAdjust = 0;
        scrollLimitX = 0;
        lastRacer = -1;
        returning = false;
        finalTrack = false;
        nextRacer = -1;
        waitTicks = 0;
        track.prepare(1);
        track.start();
        // A level start delay replaces the speed of the track's overlay and fallback layers.
        if (startDelay > 0) {
            if (track.overlayLayer != null) {
                track.overlayLayer.speed = startDelay;
            }
            if (track.fallbackLayer != null) {
                track.fallbackLayer.speed = startDelay;
            }
        }
        cooldown = Integer.MAX_VALUE;
        if (hintSprite != null) {
            hintSprite.setAnimation(0);
            hintSprite.animate();
            hintSprite.stop();
            // The hint stays hidden in the demo screen.
            hintSprite.visible = !GameCanvas.fullGame;
        }
        if (effectSprite != null) {
            effectSprite.visible = false;
            effectSprite.stop();
        }
        Sprite.cleanup();
        player.imageOffset = GameScreen.riderSkins[GameScreen.selectedSkin];
        // give every other racer a skin different from the player's
        int skin = 0;
        // With the player on skin 2 and six racers, they get skins 0, 1, 3, 4 and 5, then the
        // counter wraps at 6 and the sixth gets 0 again.
        for (int i = 0; i < racers.length; i++) {
            if (skin == player.imageOffset) {
                skin++;
            }
            if (skin >= 6) {
                skin = player.imageOffset == 0 ? 1 : 0;
            }
            racers[i].imageOffset = skin++;
        }
    }

    /**
     * Sets state 5 and the done flag that update returns, then reports the result to the owner.
     * Win or loss is decided here from the rank and mode rather than taken from the argument: if
     * GameCanvas.tick / 2 is below 3 only first place wins, otherwise any of the first three.
     */
    public final void endLevel(boolean won) {
        state = 5;
        done = true;
        int half = GameCanvas.tick / 2;
        int rank = this.displayRank;
        if (half < 3) {
            won = rank == 1;
        } else {
            won = rank <= 3;
        }
        // With difficulty 4 of the extra mode, the result depends only on whether a trick was
        // landed.
        if (extraDifficulty) {
            switch (difficulty) {
                case 4:
                    won = trickLanded;
                    break;
                default:
                    break;
            }
        }
        // In challenge mode reaching the goal decides the result, whatever the place.
        if (challengeLimit > 0) {
            won = challengeScore >= challengeGoal;
        }
        owner.levelFinished(won);
    }

    /** Plays a sound of the sound pack; ids it does not hold are ignored. */
    public final void playSound(int id, int delay, boolean once) {
        SoundPlayer.playSound(id);
    }

    /**
     * Makes a private copy of the sprite template.
     */
    public static final Sprite createSprite(int id, boolean visible, int animation) {
        return createSprite(id, visible, animation, true);
    }

    /**
     * With copy, a new Sprite is built from the template, so each caller gets its own position and
     * animation; without it the shared template is returned and its instanceCount raised to at
     * least 1. Either way the sprite is started, shown or hidden, given the animation when
     * animation is 0 or more, and counted through Sprite.acquire, which unload balances with
     * Sprite.release.
     */
    public static final Sprite createSprite(int id, boolean visible, int animation, boolean copy) {
        Sprite sprite;
        if (copy) {
            sprite = new Sprite(Sprite.sprites[id]);
        } else if ((sprite = Sprite.sprites[id]).instanceCount < 1) {
            sprite.instanceCount = 1;
        }
        sprite.start();
        sprite.visible = visible;
        if (animation >= 0) {
            sprite.setAnimation(animation);
        }
        Sprite.acquire(id);
        return sprite;
    }

    /**
     * Clearing keyState on both resume and pause stops a key held across the pause from staying
     * pressed.
     */
    public final void resume() {
        keyState = 0;
        frozen = false;
    }

    public final void pause() {
        keyState = 0;
        frozen = true;
    }

    /**
     * Bits are only added here; keyReleased removes them.
     */
    public final void keyPressed(int code) {
        keyState |= keyMaskFor(code);
    }

    /**
     * Ends the level as a win: full energy, first place and a challenge score above the goal, so
     * endLevel's own checks all come out as won.
     */
    public final void forceWin() {
        energy = maxEnergy;
        displayRank = 1;
        if (challengeLimit > 0) {
            challengeScore = challengeGoal + 1;
        }
        ((GameScreen) owner).recordTime(20, 1);
        trickLanded = true;
        endLevel(true);
    }

    public final void keyReleased(int code) {
        // Releases are ignored while frozen, and while keyLock is set unless a dialog is open, so
        // bits stay set in those cases.
        if (!frozen && (!keyLock || keyNames != null)) {
            int mask = keyMaskFor(code);
            keyState &= ~mask;
            return;
        }
    }

    /**
     * Draws one frame by phase. The backdrop comes first, except in replay, which draws its own
     * scene. In states 2 to 4 the player is drawn here after the track, so skipSprites tells
     * Track.draw to leave it out.
     */
    public final void paint() {
        if (frozen) {
            return;
        }
        if (state != 6) {
            drawBackground();
        }
        boolean drawPlayer = false;
        skipSprites = state >= 2 && state <= 4;
        switch (state) {
            case 1:
                drawRaceLayer();
                drawPlayer = false;
                break;
            case 2:
                drawIntroLayer();
                drawPlayer = true;
                break;
            case 3:
                drawPlayer = true;
                break;
            case 4:
                drawOutroLayer();
                drawPlayer = true;
                break;
            case 6:
                drawReplay();
                drawPlayer = false;
                break;
            default:
                break;
        }
        // The trick buttons and bars replace the HUD while tricks are on.
        if (racing && state != 6) {
            drawTrickUi();
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (state != 6 && track.raining) {
            drawRain();
        }
        if (drawPlayer && !hitFlag) {
            drawRacer(player, 0);
        }
        if (!racing && state != 6) {
            drawHud();
        }
        if (state != 6) {
            drawFade();
        }
        // The demo screen draws its help text; in a normal level a frame of image 3 is drawn near
        // the bottom-right corner.
        if (GameCanvas.fullGame) {
            drawOverlays();
            return;
        }
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        int halfHeight = GMIDlet.images[3].getHeight() >> 1;
        int width = GMIDlet.images[3].getWidth();
        GMIDlet.drawImageFrame(3, screenWidth - width - 2, screenHeight - halfHeight - 6, 1, 2, 0, 1);
    }

    private final void drawRain() {
        // Java's % keeps the sign of nextInt, so x and y range from minus to plus the screen size
        // and streaks starting off-screen are clipped away.
        for (int i = 0; i < 30; i++) {
            int x = random.nextInt() % screenWidth;
            int y = random.nextInt() % screenHeight;
            int length = random.nextInt() % 20 + 5;
            graphics.setColor(0x808080);
            graphics.drawLine(x, y, x - length, y + length);
        }
    }

    // trail entries are (kind, y, x | marked flag) triples in a ring buffer of 150 shorts
    public final boolean trailHit(Racer racer, int x, int y) {
        // Walks the racer's trail backwards from the newest record and reports whether (x, y) lies
        // within 10 pixels of a point where both that point and the one after it are marked. The
        // walk gives up on an invalid or out-of-order point, once points are more than 20 pixels
        // behind x, after 40 records, or when a point falls behind track.scrollBias.
        if (racer != null && racer.x > x) {
            int index;
            // historyIndex points just past the newest record; the record before it is read from
            // its kind entry downward, wrapping from 0 to 149.
            if ((index = racer.historyIndex - 1) < 0) {
                index = 149;
            }
            index--;
            int next = index - 1;
            short prevY = racer.speedHistory[index];
            int cursor = next - 1;
            short packed;
            boolean prevMarked = ((packed = racer.speedHistory[next]) & 0x8000) != 0;
            int prevX = packed & 0x7fff;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int count = 0;
            int distance;
            do {
                if (cursor < 0) {
                    cursor = 149;
                }
                cursor--;
                short pointY = racer.speedHistory[cursor];
                int xIndex = cursor - 1;
                short pointPacked;
                cursor = xIndex - 1;
                boolean marked = ((pointPacked = racer.speedHistory[xIndex]) & 0x8000) != 0;
                int pointX;
                if ((pointX = pointPacked & 0x7fff) < 0 || pointY < -512 || pointX > racer.x || prevX - pointX < 0) {
                    return false;
                }
                distance = pointX - racer.x;
                if (pointX < x - 20) {
                    return false;
                }
                if (marked && prevMarked && y > prevY - 10 && y < prevY + 10 && x > prevX - 10 && x < prevX + 10) {
                    return true;
                }
                prevX = pointX;
                prevY = pointY;
                prevMarked = marked;
                count++;
            } while (distance >= track.scrollBias && count <= 40);
            return false;
        }
        return false;
    }

    /**
     * Draws marks along the racer's trail, newest first, between each pair of marked points. The
     * sprite variant combines the gap between points (column 0 to 4), the depth behind the racer
     * (row 0 to 3) and the vertical slope (+20 falling, +40 rising), giving variants 0 to 59 of
     * trailSprites[kind].
     */
    public final void drawTrail(Racer racer, int offsetY) {
        if (!racer.visible) {
            return;
        }
        int baseY = offsetY;
        // Racers with bit 0x20 (the player, userData 48) get a baseline worked out from the
        // camera, like drawRacer; others use the offset the caller passes.
        if ((racer.userData & 0x20) != 0) {
            baseY = -cameraY + mapHeight - cameraAdjust + (vertOffset >> 8) + (racer.altitude >> 8);
            if (followPlayer) {
                baseY -= racer.y;
            }
        }
        int last;
        if ((last = racer.historyIndex - 1) < 0) {
            last = 149;
        }
        int index = last - 1;
        int next = index - 1;
        short prevY = racer.speedHistory[index];
        int cursor = next - 1;
        short packed;
        boolean prevMarked = ((packed = racer.speedHistory[next]) & 0x8000) != 0;
        int prevX = packed & 0x7fff;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int count = 0;
        // Seven tenths of scrollBias with its sign flipped, added to the distance before the row
        // is picked.
        int depthOffset = track.scrollBias * 7 / -10;
        while (true) {
            if (cursor < 0) {
                cursor = 149;
            }
            short kind = racer.speedHistory[cursor];
            int yIndex = cursor - 1;
            short pointY = racer.speedHistory[yIndex];
            int xIndex = yIndex - 1;
            short pointPacked;
            cursor = xIndex - 1;
            boolean marked = ((pointPacked = racer.speedHistory[xIndex]) & 0x8000) != 0;
            int pointX = pointPacked & 0x7fff;
            int gap = prevX - pointX;
            if (pointX < 0 || pointY < -512 || pointX > racer.x) {
                return;
            }
            if (gap < 0) {
                return;
            }
            int remainder;
            // Snaps the gap so gap - 9 is a multiple of 3: a gap of 13 moves pointX back 2 and
            // becomes 15, which picks column (15 - 9) / 3 = 2.
            if ((remainder = (gap - 9) % 3) > 0) {
                pointX -= 3 - remainder;
                gap += 3 - remainder;
            }
            int distance = pointX - racer.x;
            if (marked && prevMarked) {
                int slope = prevY - pointY;
                int column;
                if ((column = (gap - 9) / 3) > 4) {
                    column = 4;
                } else if (column < 0) {
                    column = 0;
                }
                int row;
                // Every 10 pixels further behind the racer goes one row deeper, capped at row 3.
                if ((row = (distance + depthOffset) / -10) < 0) {
                    row = 0;
                } else if (row > 3) {
                    row = 3;
                }
                if (slope < -1) {
                    column += 20;
                } else if (slope > 1) {
                    column += 40;
                }
                Sprite mark;
                (mark = trailSprites[kind]).variant = column + row * 5;
                mark.paint(-cameraX + pointX - 20, baseY + prevY);
            }
            prevX = pointX;
            prevY = pointY;
            prevMarked = marked;
            count++;
            // The walk ends at the first point behind scrollBias, or after 41 records.
            if (distance < track.scrollBias) {
                break;
            }
            if (count > 40) {
                return;
            }
        }
    }

    /**
     * Paints the racer's shadow at its ground position offset by the altitude in pixels, then the
     * racer itself with the extra vertical offset. The baseline is the same camera formula used
     * for the trick UI and trails.
     */
    public final void drawRacer(Sprite sprite, int offsetY) {
        int baseY = -cameraY + mapHeight - cameraAdjust + (vertOffset >> 8);
        if (followPlayer) {
            baseY -= sprite.y;
        }
        Racer racer;
        (racer = (Racer) sprite).shadow.paint(-cameraX + sprite.x, baseY + sprite.y + (racer.altitude >> 8));
        sprite.paint(-cameraX, baseY + offsetY);
    }

    private void drawRaceLayer() {
        track.draw();
        if (hintSprite != null && hintSprite.visible) {
            GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
            // The hint is hidden for good once its x scrolls past the track's left edge.
            if (hintX - track.cameraX < 0) {
                hintSprite.visible = false;
            } else {
                hintSprite.paint(hintX - cameraX, hintY - track.cameraY);
            }
        }
        if (popupSprite != null && popupSprite.visible) {
            GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
            // The popup is anchored 87 pixels in from the right and 82 up from the bottom, and
            // slides right by popupX as it closes.
            popupSprite.paint(screenWidth - 87 - popupX, screenHeight - 82);
        }
        if (effectSprite != null && effectSprite.currentAnimIndex >= 0) {
            GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
            effectSprite.paint(120, 85);
        }
    }

    private void drawIntroLayer() {
        track.draw();
    }

    private void drawOutroLayer() {
        track.draw();
    }

    /**
     * Fills sky and ground colours and draws the backdrop image tiled sideways, its vertical place
     * following the player's height at a quarter rate.
     */
    private void drawBackground() {
        if (state != 6) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        if (backgroundImage != null) {
            int previousAltitude = player.altitude;
            // During the landing the altitude is scaled by zoomScale / 1000 only for this sum and
            // restored right after, so the backdrop starts from where it was before the jump.
            if (state == 4) {
                player.altitude *= zoomScale;
                player.altitude /= 1000;
            }
            // With player.y 0, altitude 0 and mapHeight 400 this gives (400 - 160 + 300) / 4 =
            // 135.
            int horizonY = ((player.y >> 2) + mapHeight + (player.altitude >> 8) - 160 + 300) / 4;
            player.altitude = previousAltitude;
            int height = backgroundImage.getHeight();
            Layer bridge;
            // The image bottom may not go below the middle of the track's top layer, or below the
            // top of the main layer when there is no top layer.
            if ((bridge = track.topLayer) != null) {
                int limit = bridge.offsetY - track.cameraY + (bridge.height >> 1);
                if (horizonY + height > limit) {
                    horizonY = limit - height;
                }
            } else {
                int limit = track.mainLayer.offsetY - track.cameraY;
                if (horizonY + height > limit) {
                    horizonY = limit - height;
                }
            }
            graphics.setColor(skyColor);
            graphics.fillRect(0, 0, screenWidth, horizonY + height);
            graphics.setColor(groundColor);
            graphics.fillRect(0, horizonY + height, screenWidth, screenHeight - horizonY - height);
            int width = backgroundImage.getWidth();
            // bgOffset shifted right by 11 and taken modulo the width gives the left shift; copies
            // are drawn to the right until the screen width is covered.
            int scroll = (bgOffset >> 8 >> 3) % width;
            graphics.drawImage(backgroundImage, -scroll, horizonY, Graphics.TOP | Graphics.LEFT);
            int tile = 1;
            while (-scroll + tile * width < screenWidth) {
                graphics.drawImage(backgroundImage, -scroll + tile++ * width, horizonY, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        graphics.setColor(skyColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the trick screen: four buttons around the player that slide in and out, the arrow
     * images of the open slots, and while swinging the balance bar with its marker, the trick's
     * label and a red bar that shortens each frame.
     */
    private void drawTrickUi() {
        GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
        int baseY = -cameraY + mapHeight - cameraAdjust + (vertOffset >> 8);
        int centerX = player.x - cameraX;
        int centerY = baseY - 11 - GMIDlet.images[3].getHeight();
        int slide;
        // A slide-in starts 150 pixels out and closes in 30 pixels per step: at slideStep 2, (5 -
        // 2) * 150 / 5 = 90. A slide-out moves the other way.
        switch (swingState) {
            case 1:
                slide = (5 - slideStep) * 150 / 5;
                break;
            case 2:
                slide = slideStep * 150 / 5;
                break;
            default:
                slide = 0;
                slideStep = 0;
                break;
        }
        // Slot positions in up, right, down, left order, matching slotChoices and the key bits
        // used in updateTricks.
        int[] slots = {centerX, centerY - 60 - slide, centerX + 60 + slide, centerY, centerX, centerY + 60 + slide,
                centerX - 60 - slide, centerY};
        if (pickReady || swingState != 0 && (swingFlags & 1) != 0) {
            for (int i = 0; i < 4; i++) {
                boolean show = true;
                // During the four blink frames after a pick only the chosen button is drawn, and
                // only on even frames; adding 8 gives its highlighted look.
                if (pickTimer >= 0) {
                    show = selectedIndex == slotChoices[i] && (pickTimer & 1) == 0;
                }
                if (slotChoices[i] >= 0 && show) {
                    buttonSprite.variant = slotChoices[i];
                    if (pickTimer >= 0 && selectedIndex == slotChoices[i]) {
                        buttonSprite.variant += 8;
                    }
                    buttonSprite.paint(slots[i << 1], slots[(i << 1) + 1]);
                }
            }
        }
        if (pickReady) {
            Image image;
            int width = (image = GMIDlet.images[3]).getWidth();
            int height = image.getHeight();
            int top = centerY - height / 2;
            if (slotChoices[0] != -1) {
                GMIDlet.graphics.setClip(centerX - width, top - 32, width << 1, height >> 1);
                GMIDlet.drawImage(image, centerX, top - 32, Graphics.TOP | Graphics.HCENTER);
            }
            if (slotChoices[2] != -1) {
                GMIDlet.graphics.setClip(centerX - width, top + (height >> 1) + 32, width << 1, height);
                GMIDlet.drawImage(image, centerX, top + 32, Graphics.TOP | Graphics.HCENTER);
            }
            Image sideImage;
            int sideWidth = (sideImage = GMIDlet.images[4]).getWidth();
            int sideHeight = sideImage.getHeight();
            if (slotChoices[3] != -1) {
                GMIDlet.graphics.setClip(centerX - 32 - sideWidth, top, sideWidth, sideHeight);
                GMIDlet.drawImage(sideImage, centerX - 32, top, Graphics.TOP | Graphics.HCENTER);
            }
            if (slotChoices[1] != -1) {
                GMIDlet.graphics.setClip(centerX + 32, top, sideWidth, sideHeight);
                GMIDlet.drawImage(sideImage, centerX + 32, top, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (swinging) {
            int half = swingLimit >> 6;
            int shift = swingState != 0 ? 150 - slide : 0;
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipHeight = graphics.getClipHeight();
            int clipWidth = graphics.getClipWidth();
            // Left-hand tricks use the horizontal bar below the player and right-hand ones the
            // vertical bar at the left edge; each is clipped to half its height or width.
            if (leftActive) {
                graphics.setClip(centerX - half, centerY + 70 + shift, horizontalBar.getWidth(),
                        horizontalBar.getHeight() / 2 + 1);
                graphics.drawImage(horizontalBar, centerX - half, centerY + 70 + shift, Graphics.TOP | Graphics.LEFT);
            }
            int barTop = screenHeight - verticalBar.getHeight() >> 1;
            if (rightActive) {
                graphics.setClip(20 - shift, barTop, verticalBar.getWidth() / 2, verticalBar.getHeight());
                graphics.drawImage(verticalBar, 20 - verticalBar.getWidth() / 2 - shift, barTop, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            // Label of the trick in progress, in font 3 when it is an alternate trick.
            Loader.drawString((swingStates[swingCount - 1] & 1) == 1 ? 3 : 2, swingLabels[swingCount - 1],
                    owner.getWidth() >> 1, 10 - (shift >> 2), Graphics.TOP | Graphics.HCENTER);
            int marker = swing >> 6;
            // The marker is drawn only while the buttons are still, as a 20-pixel window of the
            // bar image around swing >> 6.
            if (swingState == 0) {
                if (leftActive && !facingRight) {
                    graphics.setClip(centerX + marker - 10, centerY + 70, 20, horizontalBar.getHeight() / 2);
                    graphics.drawImage(horizontalBar, centerX - half, centerY + 70 - horizontalBar.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                }
                if (rightActive && facingRight) {
                    graphics.setClip(20, barTop + verticalBar.getHeight() / 2 + marker - 10, verticalBar.getWidth() / 2, 20);
                    graphics.drawImage(verticalBar, 20, barTop, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            // 42 pixels to each side at the start of a swing, shrinking by one per frame as
            // pumpCount rises.
            int barLength = 42 - pumpCount;
            if (leftActive) {
                graphics.setColor(0x880000);
                graphics.fillRect(centerX - half + (horizontalBar.getWidth() >> 1) - barLength,
                        centerY + 70 + shift + (horizontalBar.getHeight() >> 1) + 10, barLength << 1, 5);
            }
            if (rightActive) {
                graphics.setColor(0x880000);
                graphics.fillRect(5 - shift - 2, barTop + (verticalBar.getHeight() >> 1) - barLength, 5, barLength << 1);
            }
        }
        // Advances the slide; after step 5 a slide-out with flag 4 set turns into a slide-in,
        // otherwise the buttons stop.
        if (swingState != 0 && ++slideStep > 5) {
            slideStep = 0;
            if ((swingFlags & 4) != 0) {
                swingFlags = 1;
                swingState = 1;
                return;
            }
            swingState = 0;
            swingFlags = 0;
        }
    }

    /**
     * Draws the race HUD outside the demo: stage progress, energy, rank or challenge score, speed,
     * and the bonus banner after a jump.
     */
    private void drawHud() {
        if (GameCanvas.fullGame) {
            return;
        }
        if (state == 1) {
            if (!finalTrack && challengeLimit <= 0) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // The bar is 86 pixels over all stages: with three tracks on stage 1, 86 / 3 + 1 =
                // 29, and progress 150 of a 300-frame limit adds 150 * 86 / 900 = 14, giving 43.
                int target = (stageIndex + (returning ? 1 : 0)) * 86 / trackCount + 1;
                int limit;
                if ((limit = trackLimits[stageIndex]) > 0) {
                    int part;
                    if ((part = progress * 86 / (trackCount * limit)) > 86) {
                        part = 86;
                    }
                    target += part;
                }
                // During the run-out the marker creeps forward one pixel per frame instead of
                // jumping.
                if (returning) {
                    if (progressBarPos < target && progressBarPos < 86) {
                        progressBarPos++;
                    }
                } else if (target > 86) {
                    progressBarPos = 86;
                } else {
                    progressBarPos = target;
                }
                GMIDlet.drawImage(progressBar, screenWidth - 106, 1, Graphics.TOP | Graphics.LEFT);
                int markerX = screenWidth - 106 + 16 + progressBarPos;
                GMIDlet.drawImage(progressMarker, markerX, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (track.startDelay == 0 && !track.hideEnergy) {
                graphics.setClip(0, 10, energyBar.getWidth(), energyBar.getHeight() / 2 + 1);
                GMIDlet.drawImage(energyBar, 0, 10 - energyBar.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                // The filled part is energy * 61 / maxEnergy pixels wide: 40 of 80 fills 30.
                graphics.setClip(0, 11, energy * 61 / maxEnergy, energyBar.getHeight() / 2);
                GMIDlet.drawImage(energyBar, 0, 11, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (challengeLimit > 0) {
                String text = new StringBuffer().append(GameScreen.texts[22]).append(" ").append(challengeScore).toString();
                if (challengeScore <= challengeGoal) {
                    text = new StringBuffer().append(text).append("/").append(challengeGoal).toString();
                }
                Loader.drawString(challengeScore >= challengeGoal ? 3 : 2, text, screenWidth - 2, 4, Graphics.TOP | Graphics.RIGHT);
            } else {
                int racersShown = racerCount + 1;
                int rank;
                // Rank is zero-based with 0 as first place: behind the opponent it is racerCount -
                // opponent.scale, one better when ahead. After the finish it comes from lastRacer.
                if (lastRacer < 0) {
                    rank = racerCount - opponent.scale;
                    if (player.x > opponent.x) {
                        rank--;
                    }
                } else {
                    rank = racerCount - lastRacer;
                }
                if (rank >= rankSprite.frames.length) {
                    rank = rankSprite.frames.length - 1;
                }
                if (rank < 0) {
                    rank = 0;
                }
                rankSprite.variant = rank;
                rankSprite.paint(screenWidth - 41, 15);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.drawLine(screenWidth - 15, 15, screenWidth - 15, 25);
                graphics.drawLine(screenWidth - 15 + 1, 15, screenWidth - 15 + 1, 25);
                GMIDlet.drawNumber(GMIDlet.images[6], racersShown, 1, screenWidth - 2, 15, 1, 10, true);
            }
            graphics.setClip(0, 1, speedBar.getWidth(), speedBar.getHeight() / 2);
            GMIDlet.drawImage(speedBar, 0, 1 - speedBar.getHeight() / 2 - 1, Graphics.TOP | Graphics.LEFT);
            // Filled width is the player's share of top speed times the bar width.
            int filled = player.speed * speedBar.getWidth() / player.maxSpeed;
            graphics.setClip(0, 1, filled, speedBar.getHeight() >> 1);
            GMIDlet.drawImage(speedBar, 0, 1, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        if (showBanner && state == 1) {
            Image image = GMIDlet.images[6];
            int numberX = screenWidth / 2 + 7 * image.getWidth() / 20;
            // The banner lasts 50 frames: it slides in from the left while the timer is above 37
            // (at 45 the offset is -64) and slides out to the right below 12 (at 5 it is +56).
            if (bannerTimer-- > 0) {
                int offset = 0;
                if (bannerTimer < 12) {
                    offset = (12 - bannerTimer) << 3;
                } else if (bannerTimer > 37) {
                    offset = (37 - bannerTimer) << 3;
                }
                Loader.drawString(1, GameScreen.extraLabels[1], (screenWidth >> 1) + offset, 50, Graphics.VCENTER | Graphics.HCENTER);
                GMIDlet.drawNumber(image, bonusPoints, 7, numberX + offset, 60, 1, 10, true);
            }
        }
    }

    public static final byte[] readBytes(DataInputStream in) throws Exception {
        short length;
        // Lengths are signed shorts; a negative length makes the array creation throw.
        byte[] bytes = new byte[length = in.readShort()];
        // A zero length gives an empty array without reading further.
        if (length > 0) {
            in.readFully(bytes);
        }
        return bytes;
    }

    /**
     * Reads a length-prefixed list of big-endian shorts, the form used for level option 16.
     */
    public static final short[] readShorts(DataInputStream in) throws Exception {
        short length;
        short[] values = new short[length = in.readShort()];
        for (int i = 0; i < length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    /**
     * Loads the level on a new thread so the caller keeps running; the last step leaves the level
     * paused on its start screen until update sees the fire key.
     */
    public final void load() {
        new Thread() {
            public final void run() {
                try {
                    state = 0;
                    SoundPlayer.stopAll();
                    loaded = true;
                    hitFlag = false;
                    // One entry per nine-short trickTable record, kept across levels once created.
                    if (GameScreen.trickLevels == null) {
                        GameScreen.trickLevels = new byte[GameScreen.trickTable.length / 9];
                    }
                    if (scripts == null) {
                        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/b/scpt"));
                        readScripts(stream);
                        stream.close();
                    }
                    for (int i = 0; i < scripts.length; i++) {
                        scripts[i][0] = 0;
                    }
                    // GameCanvas.tick selects the level file; values above 7 are lowered by one,
                    // so 7 and 8 both read file l7.
                    int levelNumber = GameCanvas.tick > 7 ? GameCanvas.tick - 1 : GameCanvas.tick;
                    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(
                            new StringBuffer().append("/b/l").append(levelNumber).toString()));
                    // File 14 marks the special level and file 15 is the demo screen, which opens
                    // screen 9 on the owner at once.
                    specialLevel = levelNumber == 14;
                    GameCanvas.fullGame = levelNumber == 15;
                    if (GameCanvas.fullGame) {
                        owner.createScreen(9, null);
                    }
                    // The header fields below must be read in exactly this order, since the stream
                    // has no field markers.
                    byte[] tiles = readBytes(stream);
                    int buttonId = stream.readByte() & 0xff;
                    int playerId = stream.readByte() & 0xff;
                    mapHeight = stream.readShort();
                    int hintId = stream.readByte() & 0xff;
                    byte backgroundId = stream.readByte();
                    skyColor = stream.readInt();
                    groundColor = stream.readInt();
                    setupFirst = stream.readByte() & 0xff;
                    setupSecond = stream.readByte() & 0xff;
                    setupThird = stream.readByte() & 0xff;
                    byte obstacleMode = stream.readByte();
                    short obstacleCount = stream.readShort();
                    int shadowId = stream.readByte() & 0xff;
                    byte[] trailIds = readBytes(stream);
                    Track.backgroundColor = stream.readInt();
                    // Defaults for every level option are restored before the options are read, so
                    // values from an earlier level do not carry over.
                    byte setupMode = 0;
                    impactForce = 60;
                    impactForceAlt = 70;
                    triggerSprite = null;
                    effectSprite = null;
                    popupSprite = null;
                    flagSprites = null;
                    midAnim = -1;
                    loseAnim = -1;
                    winAnim = -1;
                    midLimit = 4;
                    hintY = -1;
                    hintX = -1;
                    startDelay = 0;
                    leaderPace = null;
                    challengeLimit = -1;
                    challengeScore = 0;
                    challengeGoal = 0;
                    speedScale = 256;
                    bonusStep = 14;
                    maxSwings = 2;
                    short optionCount = stream.readShort();
                    // Each option is a tag byte and a payload; tags 0, 1 and 6 are read and
                    // discarded, and unknown tags read no payload.
                    for (int i = 0; i < optionCount; i++) {
                        switch (stream.readByte()) {
                            case 0:
                                stream.readShort();
                                break;
                            case 1:
                                stream.readShort();
                                break;
                            case 2:
                                impactForce = stream.readShort();
                                break;
                            case 3:
                                impactForceAlt = stream.readShort();
                                break;
                            case 4:
                                racerCount = stream.readByte();
                                break;
                            case 5:
                                setupMode = stream.readByte();
                                break;
                            case 6:
                                stream.readByte();
                                break;
                            case 7: {
                                byte spriteId = stream.readByte();
                                triggerSprite = createSprite(spriteId, true, 0);
                                break;
                            }
                            case 8: {
                                byte spriteId = stream.readByte();
                                flagSprites = new Sprite[2];
                                flagSprites[0] = createSprite(spriteId, false, 0);
                                flagSprites[1] = createSprite(spriteId, false, 0);
                                break;
                            }
                            case 9:
                                winAnim = stream.readShort();
                                break;
                            case 10:
                                loseAnim = stream.readShort();
                                break;
                            case 11:
                                midAnim = stream.readShort();
                                break;
                            case 12:
                                hintX = stream.readShort();
                                break;
                            case 13:
                                hintY = stream.readShort();
                                break;
                            case 14:
                                midLimit = stream.readShort();
                                break;
                            case 15:
                                startDelay = stream.readShort();
                                break;
                            case 16:
                                leaderPace = readShorts(stream);
                                break;
                            case 17: {
                                byte spriteId = stream.readByte();
                                effectSprite = createSprite(spriteId, false, 0);
                                break;
                            }
                            case 18:
                                // Option 18 sets both the challenge limit and the rounds left.
                                challengeRounds = challengeLimit = stream.readShort();
                                break;
                            case 19:
                                challengeGoal = stream.readShort();
                                break;
                            case 20: {
                                byte spriteId = stream.readByte();
                                popupSprite = createSprite(spriteId, false, 0);
                                popupX = 0;
                                popupSpeed = 10;
                                break;
                            }
                            case 21:
                                speedScale = stream.readShort();
                                break;
                            case 22:
                                bonusStep = stream.readByte();
                                break;
                            case 23:
                                maxSwings = stream.readByte();
                                break;
                            default:
                                break;
                        }
                    }
                    delayTicks = startDelay * 26;
                    racerCount = stream.readShort();
                    racers = new Racer[racerCount];
                    // Each racer record is an id byte, a skipped byte and a skipped short; every
                    // racer gets its own shadow copy, userData 16, and its index as scale.
                    for (int i = 0; i < racerCount; i++) {
                        int racerId = stream.readByte() & 0xff;
                        stream.readByte();
                        Sprite shadow = createSprite(shadowId, true, -1, true);
                        Racer racer;
                        (racer = new Racer(racerId, true, 0, 0, shadow)).userData = 16;
                        racer.scale = i;
                        stream.readShort();
                        racers[i] = racer;
                    }
                    opponent = racers[0];
                    Sprite shadow = createSprite(shadowId, true, -1, true);
                    player = new Racer(playerId, true, 0, 0, shadow);
                    // 48 sets both 0x10 (racer) and 0x20 (camera-based trail baseline).
                    player.userData = 48;
                    player.visible = true;
                    trackCount = stream.readShort();
                    Track.mapIds = null;
                    tracks = new Track[trackCount];
                    // Tracks read their data from the same stream, so the stream may only be
                    // closed after the loop; their layers are loaded afterwards.
                    for (int i = 0; i < trackCount; i++) {
                        Track loaded;
                        (loaded = new Track()).groundColor = groundColor;
                        loaded.load(stream, tiles, obstacleMode, obstacleCount);
                        tracks[i] = loaded;
                    }
                    stream.close();
                    Track.layers = null;
                    for (int i = 0; i < trackCount; i++) {
                        tracks[i].loadLayers(setupMode);
                    }
                    buttonSprite = createSprite(buttonId, true, -1);
                    hintSprite = challengeLimit > 0 ? null : createSprite(hintId, false, 0);
                    rankSprite = createSprite(GameScreen.rankSpriteId, true, -1, true);
                    if (trailIds.length > 0) {
                        trailSprites = new Sprite[trailIds.length];
                        for (int i = 0; i < trailSprites.length; i++) {
                            trailSprites[i] = createSprite(trailIds[i] & 0xff, true, -1, true);
                            trailSprites[i].layer = 1;
                        }
                    }
                    Sprite.cleanup();
                    // Each image is loaded in its own try, so a missing image leaves only its own
                    // field null.
                    try {
                        DataInputStream imageStream = new DataInputStream(getClass().getResourceAsStream(
                                "/b/ls".concat(Integer.toString(backgroundId))));
                        backgroundImage = GMIDlet.loadImage(imageStream, -1);
                        imageStream.close();
                    } catch (Exception e) {
                    }
                    screenWidth = GameCanvas.width;
                    screenHeight = GameCanvas.height;
                    try {
                        DataInputStream imageStream = new DataInputStream(getClass().getResourceAsStream("/b/bbv"));
                        verticalBar = GMIDlet.loadImage(imageStream, -1);
                        imageStream.close();
                    } catch (Exception e) {
                    }
                    try {
                        DataInputStream imageStream = new DataInputStream(getClass().getResourceAsStream("/b/bbh"));
                        horizontalBar = GMIDlet.loadImage(imageStream, -1);
                        imageStream.close();
                    } catch (Exception e) {
                    }
                    try {
                        DataInputStream imageStream = new DataInputStream(getClass().getResourceAsStream("/b/bb"));
                        energyBar = GMIDlet.loadImage(imageStream, -1);
                        imageStream.close();
                    } catch (Exception e) {
                    }
                    try {
                        DataInputStream imageStream = new DataInputStream(getClass().getResourceAsStream("/b/pb"));
                        progressBar = GMIDlet.loadImage(imageStream, -1);
                        imageStream.close();
                    } catch (Exception e) {
                    }
                    try {
                        DataInputStream imageStream = new DataInputStream(getClass().getResourceAsStream("/b/pb2"));
                        progressMarker = GMIDlet.loadImage(imageStream, -1);
                        imageStream.close();
                    } catch (Exception e) {
                    }
                    try {
                        DataInputStream imageStream = new DataInputStream(getClass().getResourceAsStream("/b/sb"));
                        speedBar = GMIDlet.loadImage(imageStream, -1);
                        imageStream.close();
                    } catch (Exception e) {
                    }
                    // Needs horizontalBar, which the loads above must have set.
                    swingLimit = horizontalBar.getWidth() / 2 << 6;
                    verticalBar.getHeight();
                    initRace(setupFirst, setupSecond, setupThird);
                    frameCount = 0;
                    finished = false;
                    done = false;
                    racing = false;
                    // The player must press fire before the race starts, and GameScreen gets ten
                    // transition ticks.
                    paused = true;
                    owner.loadingMenu.dismissed = true;
                    fadeIn = false;
                    fadeLevel = 0;
                    GameScreen.gameActive = true;
                    GameScreen.transitionTicks = 10;
                    if (GameCanvas.fullGame) {
                        startDemo();
                    } else {
                        GameCanvas.fullGame = false;
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            }
        }.start();
        // Gives the loader thread a chance to start before the caller continues.
        Thread.yield();
    }

    /**
     * Gives back the sprite references taken while loading, drops images and tracks, and clears
     * per-level score flags, so load can be called again for another level.
     */
    public final void unload() {
        if (player != null) {
            if (player.shadow != null) {
                Sprite.release(player.shadow.spriteIndex);
            }
            player.shadow = null;
            Sprite.release(player.spriteIndex);
        }
        bankedScore = 0;
        racers = null;
        opponent = null;
        if (flagSprites != null) {
            Sprite.release(flagSprites[0].spriteIndex);
            Sprite.release(flagSprites[1].spriteIndex);
            flagSprites = null;
        }
        if (trailSprites != null) {
            for (int i = 0; i < trailSprites.length; i++) {
                Sprite.release(trailSprites[i].spriteIndex);
            }
            trailSprites = null;
        }
        if (triggerSprite != null) {
            Sprite.release(triggerSprite.spriteIndex);
        }
        if (effectSprite != null) {
            Sprite.release(effectSprite.spriteIndex);
        }
        if (popupSprite != null) {
            Sprite.release(popupSprite.spriteIndex);
        }
        if (hintSprite != null) {
            Sprite.release(hintSprite.spriteIndex);
            hintSprite = null;
        }
        if (rankSprite != null) {
            Sprite.release(rankSprite.spriteIndex);
        }
        GMIDlet.images[5] = null;
        Layer.images = null;
        Layer.tileImage = null;
        backgroundImage = null;
        if (tracks != null) {
            for (int i = 0; i < tracks.length; i++) {
                tracks[i].unloadLevel();
            }
        }
        track = null;
        verticalBar = null;
        horizontalBar = null;
        energyBar = null;
        progressBar = null;
        progressMarker = null;
        speedBar = null;
        trickLanded = false;
        Sprite.cleanup();
        Progress.levelScore = 0;
        loaded = false;
    }

    // script layout: [0] program counter, [1] wait, [2] loops done, [3..4] arguments, [5] loop count, then data
    private void readScripts(DataInputStream in) throws IOException {
        // The file holds a script count, then per script a byte length followed by that many bytes
        // of shorts; a 20-byte script gives a 15-entry array with data from index 5.
        scripts = new short[in.readShort()][];
        for (int i = 0; i < scripts.length; i++) {
            short[] script = new short[in.readShort() / 2 + 5];
            for (int j = 5; j < script.length; j++) {
                script[j] = in.readShort();
            }
            scripts[i] = script;
        }
    }

    /**
     * Runs one frame and returns true once the level has ended. While paused it only checks for
     * the start key; otherwise it advances the current phase, the fade, the backdrop, the tricks
     * and the scripts, then waits out the rest of 70 ms.
     */
    public final boolean update() {
        // One-time step on the first running frame after startup: clear the owner's screen and
        // play sound 1.
        if (!finished && frameCount > 1) {
            finished = true;
            owner.onScreenChanged(null);
            owner.requestRepaint();
            SoundPlayer.playSound(1);
            if (resumeKey >= 0) {
                startScript(resumeKey, (short) 0, (short) 0);
            }
        }
        long frameStart = System.currentTimeMillis();
        if (!frozen) {
            if (paused) {
                if (owner.lastKey == Canvas.KEY_NUM5 || owner.lastKey == -5) {
                    // On GameCanvas.tick 1 or 2 with the loading menu on page 8, fire opens screen
                    // 6611 instead of starting the level.
                    if (GameCanvas.tick != 2 && GameCanvas.tick != 1 || owner.loadingMenu.page != 8) {
                        owner.loadingMenu.dismissed = true;
                        paused = false;
                        GameScreen.blinkEnabled = false;
                        GameScreen.tutorialImage = null;
                        GameScreen.tutorialImage2 = null;
                        System.gc();
                    } else {
                        owner.lastKey = 0;
                        owner.resetKeyTimer();
                        owner.onScreenChanged(owner.createScreen(6611, owner.loadingMenu));
                        owner.requestRepaint();
                    }
                }
            } else {
                if (state != 6) {
                    // Replay frames are not counted, so a replay does not use up frames.
                    frameCount++;
                }
                switch (state) {
                    case 1:
                        effectAnim = -1;
                        updateGame();
                        updateFinish();
                        frameTicks++;
                        break;
                    case 2:
                        updateFall();
                        break;
                    case 3:
                        updateChoices();
                        break;
                    case 4:
                        updateLanding();
                        break;
                    case 6:
                        updateReplay();
                        break;
                    default:
                        break;
                }
                updateFade();
                if (state != 6) {
                    bgOffset += player.speed;
                }
                if (racing && state != 6) {
                    // Takes the replay snapshot when one of these trick animations reaches its
                    // 24th tick.
                    showTrail = player.currentAnimIndex == 36 && trickTicks == 24 || player.currentAnimIndex == 35 && trickTicks == 24
                            || player.currentAnimIndex == 13 && trickTicks == 24 || player.currentAnimIndex == 34 && trickTicks == 24
                            || player.currentAnimIndex == 41 && trickTicks == 24 || player.currentAnimIndex == 46 && trickTicks == 24
                            || player.currentAnimIndex == 40 && trickTicks == 24 || player.currentAnimIndex == 45 && trickTicks == 24;
                    if (showTrail) {
                        pendingAltitude = player.altitude;
                        pendingBg = bgOffset;
                        pendingFrame = player.variant;
                    }
                    updateTricks();
                }
                // Scripts pause while a dialog has key focus, unless a script hold keeps them
                // running.
                if (keyNames == null || scriptHold) {
                    for (int i = 0; i < scripts.length; i++) {
                        runScript(i);
                    }
                }
            }
            owner.requestRepaint();
            long remaining;
            // A frame that took 30 ms waits a further 40; a slower frame only yields.
            if ((remaining = frameStart + 70L - System.currentTimeMillis()) > 0L) {
                synchronized (this) {
                    try {
                        wait(remaining);
                    } catch (InterruptedException ignored) {
                    }
                }
            } else {
                Thread.yield();
            }
        }
        return done;
    }

    /**
     * Maps a key code to a keyState bit for the current mode. In the trick phase the corner keys
     * give two direction bits together: 1 is up and left (8 | 4), 3 up and right, 7 down and left,
     * 9 down and right. Unmapped keys give 0.
     */
    public final int keyMaskFor(int code) {
        if (keyNames == null || scriptHold) {
            if (state == 1) {
                switch (code) {
                    case Canvas.KEY_NUM2:
                    case -1: // up
                        return 4; // key up
                    case Canvas.KEY_NUM4:
                    case -3: // left
                        return 8; // key left
                    case Canvas.KEY_NUM6:
                    case -4: // right
                        return 1; // key right
                    case Canvas.KEY_NUM8:
                    case -2: // down
                        return 2; // key down
                    case Canvas.KEY_NUM5:
                    case -5: // fire
                        return 16; // key action
                }
            } else if (racing) {
                switch (code) {
                    case Canvas.KEY_NUM2:
                    case -1: // up
                        return 8; // key up (in race)
                    case Canvas.KEY_NUM8:
                    case -2: // down
                        return 16; // key down (in race)
                    case Canvas.KEY_NUM4:
                    case -3: // left
                        return 4; // key left
                    case Canvas.KEY_NUM6:
                    case -4: // right
                        return 2; // key right
                    case Canvas.KEY_NUM5:
                    case -5: // fire
                        return 1; // key action (in race)
                    case Canvas.KEY_NUM1:
                        return 12;
                    case Canvas.KEY_NUM3:
                        return 10;
                    case Canvas.KEY_NUM7:
                        return 20;
                    case Canvas.KEY_NUM9:
                        return 18;
                }
            } else if (state == 6) {
                switch (code) {
                    case Canvas.KEY_NUM5:
                    case -5: // fire
                    {
                        return 1; // key fire
                    }
                }
            }
        } else if (code == -7 || code == -5 || code == 0 || code == Canvas.KEY_NUM5) {
            return 4;
        } else if (code == -2 || code == Canvas.KEY_NUM8) {
            return 1;
        } else if (code == -1 || code == Canvas.KEY_NUM2) {
            return 2;
        }
        return 0;
    }

    /**
     * Called when a sprite's animation ends, with arg as the finished animation id. For the
     * player's tricks it advances the phase: 8 (wind-up) starts the trick animation, 2 ends the
     * trick as a fail or a success, 16 and 4 close the jump with a landing and a score. For racers
     * it ends obstacle animations and sets their next animation.
     */
    public final void animationFinished(Sprite sprite, int arg) {
        if (triggerSprite != null && sprite.spriteIndex == triggerSprite.spriteIndex) {
            track.removeDust();
        }
        if (racing && sprite == player) {
            if (swingPhase == 2) {
                // A swing that reached the limit during the trick animation turns into a fail with
                // animation 37.
                if (Math.abs(swing) >= swingLimit) {
                    swingStates[swingCount - 1] = 2;
                    swingPhase = 16;
                    swinging = false;
                    player.setAnimation(37);
                    return;
                }
                // Each success raises that trick's level; at 7 beginTrick switches to the
                // alternate trick.
                GameScreen.trickLevels[selectedIndex]++;
                player.setAnimation(8);
                selectedIndex = -1;
                swinging = false;
                swingPhase = 0;
                if (player.currentAnimIndex != 37) {
                    pickReady = canChoose();
                    finishTrick();
                }
            }
            if (swingPhase == 8) {
                swingPhase = 2;
                // Entry 8 of the nine-short trick record is the trick's animation id.
                short trickAnim = GameScreen.trickTable[selectedIndex * 9 + 8];
                player.setAnimation(trickAnim);
                trickTicks = 0;
            }
            if (swingPhase == 16) {
                hitFlag = true;
                swingPhase = 0;
                if (state == 3) {
                    startLanding();
                }
                scoreTricks();
            } else if (swingPhase == 4) {
                swingPhase = 0;
                pickReady = true;
                if (selectedIndex != -1) {
                    if (state == 3) {
                        startLanding();
                    }
                    scoreTricks();
                }
            }
        } else if ((sprite.userData & 0x10) != 0) {
            if (GameCanvas.fullGame) {
                return;
            }
            boolean enemyCollide = true;
            if (sprite == player) {
                // Animations 19 and 38 are the landing animations set by resumeRace; when they end
                // the player is released.
                if (arg == 19 || arg == 38) {
                    cooldown = -1;
                }
                enemyCollide = !player.airborne;
                if (!player.braking || !player.nitro) {
                    instance.lookAheadTarget = instance.track.startDelay != 0 ? 0x5000 : 0x3700;
                }
            }
            // Bit 0x40 is set while the racer is going over a type-2 obstacle; the ending
            // animation decides how it comes off.
            if ((sprite.userData & 0x40) != 0) {
                Racer enemy = (Racer) sprite;
                switch (arg) {
                    case 23:
                        enemy.canPass = false;
                        // A racer flagged 0x200 smashes the obstacle, picks one of three
                        // animations at random and gains bonusStep energy.
                        if ((sprite.userData & 0x200) != 0) {
                            int smashR = Math.abs(random.nextInt()) % 3;
                            int collideAnim = smashR == 0 ? 29 : (smashR == 1 ? 50 : 51);
                            sprite.setAnimation(collideAnim);
                            sprite.userData &= ~0x200;
                            enemyCollide = false;
                            energy += bonusStep;
                            if (energy > maxEnergy) {
                                energy = maxEnergy;
                            }
                        } else if ((sprite.userData & 0x400) != 0) {
                            sprite.userData &= ~0x400;
                            sprite.setAnimation(31);
                            enemyCollide = false;
                        } else {
                            sprite.setAnimation(30);
                            enemyCollide = false;
                        }
                        break;
                    // 47 and 49 fall through into the default case, so they also clear bits 0x40
                    // and 0x80 and the altitude.
                    case 47:
                    case 49:
                        sprite.setAnimation(32);
                        enemyCollide = false;
                    default:
                        sprite.userData &= ~0xc0;
                        enemy.altitude = 0;
                        break;
                    case 48:
                        sprite.setAnimation(49);
                        enemyCollide = false;
                        break;
                }
                if (sprite == player) {
                    keyState &= ~0x10;
                }
            }
            sprite.userData &= ~0x100;
            if (enemyCollide) {
                sprite.setAnimation(1);
                if (sprite == player && player.skidding) {
                    player.skidding = false;
                    keyState |= 1;
                }
            }
        } else if (sprite.groupId == 6) {
            sprite.setAnimation(1);
        }
        if (sprite == player && arg == 15) {
            sprite.setAnimation(32);
        }
    }

    /**
     * Starts a script if it is not already running: the program counter goes to 7, the first
     * command, counters reset and the two arguments are stored in slots 3 and 4. Returns -1 when
     * nothing was started, and otherwise the value in slot 6, limited to 0 when it is above 1.
     */
    public static final short startScript(int scriptIndex, short cmd, short param2) {
        if (scriptIndex >= 0 && !isRunning(scripts[scriptIndex])) {
            short[] script;
            short commandCount = (script = scripts[scriptIndex])[6];
            script[0] = 7;
            script[2] = 0;
            script[1] = 0;
            script[3] = cmd;
            script[4] = param2;
            if (commandCount > 1) {
                return 0;
            }
            return commandCount;
        }
        return -1;
    }

    public static final boolean isRunning(short[] script) {
        return script != null && script[0] > 0;
    }

    /**
     * Runs the script's due commands for this frame. Each command is an opcode and a wait, then
     * its operands; a wait of n lets the next command run n frames later, and 0 lets it run in the
     * same frame. At the end of the data the script loops until slot 5's count is used up (0 or
     * less loops forever).
     */
    public final void runScript(int scriptIndex) {
        if (scriptIndex == blockedScript) {
            return;
        }
        boolean waited = false;
        short[] script;
        if ((script = scripts[scriptIndex]) == null || script[0] <= 0) {
            return;
        }
        while (--script[1] == -1) {
            waited = true;
            if (scriptHold) {
                keyNames = null;
                scriptHold = false;
            }
            if (script[0] == script.length) {
                if (++script[2] < script[5] || script[5] <= 0) {
                    script[0] = 7;
                    script[1] = 0;
                } else {
                    script[0] = 0;
                    // A finished win or lose script ends the level with the matching result.
                    if (scriptIndex == winScript || scriptIndex == loseScript) {
                        boolean win = scriptIndex == winScript;
                        winScript = -1;
                        loseScript = -1;
                        endLevel(win);
                    }
                    return;
                }
            }
            short opcode = script[script[0]++];
            script[1] = script[script[0]++];
            switch (opcode) {
                // Three operands, of which only the middle one sets or clears the script hold;
                // while skipping all three are stepped over.
                case 6: // script hold
                {
                    if (skipping) {
                        script[0] += 3;
                        break;
                    }
                    script[0]++;
                    int holdVal = script[script[0]++];
                    switch (holdVal) {
                        case 0:
                            scriptHold = false;
                            break;
                        case 1:
                            scriptHold = true;
                            break;
                    }
                    script[0]++;
                    break;
                }

                case 45: // effect command
                {
                    short effectCmd = script[script[0]++];
                    short param1 = script[script[0]++];
                    short param2 = script[script[0]++];
                    switch (effectCmd) {
                        case 0: {
                            // Argument 4 of startScript picks the target: 0 the player, anything
                            // else the opponent.
                            Racer target = script[4] == 0 ? player : opponent;
                            target.setAnimation(4);
                            target.altitude = 0;
                            target.hitOffsetY = 0;
                            target.turnDir = param2;
                            break;
                        }

                        case 2:
                            if (script[4] == 0 && !returning) {
                                retreatStart();
                            }
                            break;
                        case 1:
                            if (script[4] == 0) {
                                startRace();
                            }
                            break;
                        case 3:
                            if (script[4] == 0) {
                                player.pendingBoost += param1;
                                if (player.pendingBoost < 0) {
                                    player.pendingBoost = 0;
                                }
                            }
                            break;
                        case 4:
                            if (script[4] == 0) {
                                Racer.noSpinout = true;
                            }
                            break;
                    }
                    break;
                }
            }
            // While skipping every wait is zero, so the whole script runs through in one frame.
            if (skipping) {
                script[1] = 0;
            }
        }
        if (skipping && !waited) {
            script[1] = 0;
        }
    }

    /**
     * One race frame: staggered start, popup and hint, racer updates, obstacle hits, the opponent
     * hand-over, progress limit, finish run-out and scroll position.
     */
    private void updateGame() {
        // Height of the map below the main layer; player.y is shifted by it while sprites are
        // collected and sorted and shifted back afterwards, so both steps must stay paired.
        int groundOffset = mapHeight - track.mainLayer.offsetY;
        if (cooldown >= 0 && !returning) {
            cooldown--;
        }
        if (enterIndex >= 0) {
            enterTimer--;
            if (enterTimer <= 0) {
                enterIndex--;
                final Racer rookie;
                // When the countdown passes the last racer the player is released; in challenge
                // mode the track starts scrolling at once.
                if (enterIndex < 0) {
                    rookie = player;
                    cooldown = -1;
                    if (challengeLimit > 0) {
                        Track.scrollActive = true;
                        Track.restartPending = false;
                    }
                } else {
                    enterTimer = 7;
                    rookie = racers[enterIndex];
                }
                rookie.setAnimation(1);
                rookie.targetSpeed = rookie.baseSpeed;
                rookie.accel = rookie.dragRate;
            } else if (hintSprite != null && hintSprite.visible && enterTimer == 4) {
                // Four frames before a release the hint switches to animation 1 for the player's
                // own start and 0 for a racer.
                if (enterIndex == 0) {
                    hintSprite.setAnimation(1);
                } else {
                    hintSprite.setAnimation(0);
                }
            }
        }
        if (popupSprite != null && popupSprite.visible) {
            // The popup switches to its closing animation when the countdown reaches its close
            // time, then slides out with growing speed and hides 16 frames after zero.
            if (--popupTimer == Tables.popupCloseTimes[popupIndex]) {
                popupSprite.setAnimation(Tables.popupCloseAnimations[popupIndex]);
            }
            // From timer -3 the popup slides right by 10, 12, 14 and so on pixels per frame.
            if (popupTimer < -2) {
                popupX += popupSpeed;
                popupSpeed += 2;
            }
            popupSprite.animate();
            if (popupTimer <= -16) {
                popupSprite.stop();
                popupSprite.visible = false;
            }
        }
        if (hintSprite != null && hintSprite.visible) {
            hintSprite.animate();
        }
        int newPlayerAnimType = player.updateFrame(this, track, groundOffset);
        // Racers other than the opponent only move on overlay tracks or during the run-out.
        boolean updateEnemies = track.overlayLayer != null || returning;
        int newEnemyAnimType = opponent.updateRace(this, track, groundOffset, !returning, player, true);
        if (updateEnemies && !GameCanvas.fullGame) {
            for (int i = 0; i < racerCount; i++) {
                Racer r = racers[i];
                if (opponent != r) {
                    r.updateRace(this, track, groundOffset, false, player, true);
                }
            }
        }
        player.y += groundOffset;
        // The sprite list is rebuilt each frame unless the track is static and no other racers
        // move.
        if (!track.staticScene || updateEnemies) {
            track.beginFrame(screenWidth);
            if (player.wingRight != null && player.wingRight.visible) {
                track.addSprite(player.wingRight);
                track.addSprite(player.wingLeft);
            }
            if (opponent.wingRight != null && opponent.wingRight.visible) {
                track.addSprite(opponent.wingRight);
                track.addSprite(opponent.wingLeft);
            }
        }
        if (flagSprites != null) {
            flagSprites[0].x = player.x - 18;
            flagSprites[1].x = player.x - 18;
            flagSprites[0].y = player.y + 9;
            flagSprites[1].y = player.y - 8;
            // Before the start, the down and up bits pick animations 16 and 17 and the right bit
            // opens the flags; after the start the flags close and their references are released.
            if (enterIndex >= 0) {
                if ((keyState & 2) != 0) {
                    if (player.currentAnimIndex != 16) {
                        player.setAnimation(16);
                    }
                } else if ((keyState & 4) != 0) {
                    if (player.currentAnimIndex != 17) {
                        player.setAnimation(17);
                    }
                } else if ((keyState & 1) != 0) {
                    if (!flagSprites[0].visible) {
                        flagSprites[1].visible = true;
                        flagSprites[0].visible = true;
                        flagSprites[0].setAnimation(0);
                        flagSprites[1].setAnimation(0);
                    } else if (flagSprites[0].currentAnimIndex < 0) {
                        flagSprites[0].setAnimation(1);
                        flagSprites[1].setAnimation(1);
                    }
                } else {
                    if (flagSprites[0].visible) {
                        if (flagSprites[0].currentAnimIndex == 1) {
                            flagSprites[0].setAnimation(2);
                            flagSprites[1].setAnimation(2);
                        }
                        if (flagSprites[0].currentAnimIndex < 0) {
                            flagSprites[1].visible = false;
                            flagSprites[0].visible = false;
                        }
                    }
                    player.setAnimation(0);
                }
            } else {
                if (player.currentAnimIndex == 0 || player.currentAnimIndex == 21) {
                    player.setAnimation(1);
                }
                if (flagSprites[0].visible) {
                    if (flagSprites[0].currentAnimIndex < 0) {
                        flagSprites[1].visible = false;
                        flagSprites[0].visible = false;
                        Sprite.release(flagSprites[0].spriteIndex);
                        Sprite.release(flagSprites[1].spriteIndex);
                        flagSprites = null;
                    } else if (flagSprites[0].currentAnimIndex != 2) {
                        flagSprites[0].setAnimation(2);
                        flagSprites[1].setAnimation(2);
                    }
                } else {
                    Sprite.release(flagSprites[0].spriteIndex);
                    Sprite.release(flagSprites[1].spriteIndex);
                    flagSprites = null;
                }
            }
        }
        if (flagSprites != null && flagSprites[0].visible) {
            flagSprites[0].animate();
            flagSprites[1].animate();
            track.addSprite(flagSprites[0]);
            track.addSprite(flagSprites[1]);
        }
        // Obstacle checks are skipped while the player is already going over one (0x40).
        if ((player.userData & 0x40) == 0) {
            Sprite hit;
            if ((hit = track.collide(player.x + 18, player.y + track.mainLayer.offsetY, player)) != null) {
                player.skidding = player.skidding ? player.skidding : player.braking;
                // Obstacle type from the hit sprite: 0 and 1 bump the player sideways, with
                // animation 5 or 6 by the side it is on and a force of 0 or 4024 by type; 2 is a
                // jump, fast enough for animation 23 above half speed; 3 launches (or crashes with
                // brake and nitro held); 6 is the finish obstacle.
                switch (hit.userData) {
                    case 0:
                    case 1:
                        player.skidding = false;
                        player.nitro = false;
                        player.braking = false;
                        if ((player.userData & 0x40) == 0 && player.currentAnimIndex != 6 && player.currentAnimIndex != 5) {
                            if (player.y > hit.y) {
                                player.setAnimation(5);
                                player.applyImpact(player.speed << 1, impactForce, hit.userData * 4024, track.rangeMin, true);
                            } else {
                                player.setAnimation(6);
                                player.applyImpact(-player.speed << 1, impactForce, hit.userData * 4024, track.rangeMin, true);
                            }
                            lookAheadTarget = 0x5000;
                            player.hitTimer = 8;
                        }
                        break;
                    case 2:
                        if ((player.userData & 0x40) == 0) {
                            player.userData |= 0x40;
                            player.userData &= ~0x200;
                            if (player.braking && player.nitro) {
                                player.setAnimation(47);
                                lookAheadTarget = 0x7800;
                                break;
                            }
                            if (player.speed > player.maxSpeed / 2) {
                                player.userData |= 0x400;
                                player.setAnimation(23);
                            } else {
                                player.setAnimation(22);
                            }
                            lookAheadTarget = 0x5000;
                            player.skidding = player.skidding ? player.skidding : player.braking;
                            player.nitro = false;
                            player.braking = false;
                        }
                        break;
                    case 3:
                        if ((player.userData & 0x80) == 0) {
                            if (player.braking && player.nitro) {
                                player.startCrash();
                            } else {
                                player.skidding = false;
                                player.nitro = false;
                                player.braking = false;
                                player.startLaunch(true);
                            }
                            instance.keyState &= ~0x10;
                        }
                        break;
                    case 6: // finish obstacle
                    {
                        effectAnim = 1;
                        player.skidding = false;
                        player.nitro = false;
                        player.braking = false;
                        player.applyImpact(0, 1, track.gravity, track.jumpSpeed, false);
                        break;
                    }
                    default:
                        break;
                }
            } else if (player.hitTimer > 0) {
                player.hitTimer--;
                if (player.hitTimer == 0) {
                    instance.lookAheadTarget = instance.track.startDelay != 0 ? 0x5000 : 0x3700;
                    player.reactTo(newPlayerAnimType, track);
                    if (player.skidding) {
                        player.skidding = false;
                        keyState |= 1;
                    }
                }
            }
        }
        // Same obstacle handling for the opponent, without the player's input flags.
        Sprite hit;
        if ((hit = track.collide(opponent.x + 18, opponent.y + track.mainLayer.offsetY, opponent)) != null) {
            switch (hit.userData) {
                case 0:
                case 1:
                    if ((opponent.userData & 0x40) == 0 && opponent.currentAnimIndex != 6 && opponent.currentAnimIndex != 5) {
                        if (opponent.y > hit.y) {
                            opponent.setAnimation(5);
                            opponent.applyImpact(opponent.speed << 1, impactForce, hit.userData * 4024, track.rangeMin, true);
                        } else {
                            opponent.setAnimation(6);
                            opponent.applyImpact(-opponent.speed << 1, impactForce, hit.userData * 4024, track.rangeMin, true);
                        }
                        opponent.hitTimer = 8;
                    }
                    break;
                case 2:
                    if ((opponent.userData & 0x40) == 0) {
                        opponent.userData |= 0x40;
                        if (opponent.speed > opponent.maxSpeed / 2) {
                            opponent.userData |= 0x400;
                            opponent.setAnimation(23);
                        } else {
                            opponent.setAnimation(22);
                        }
                        opponent.hitTimer = 8;
                    }
                    break;
                case 3:
                    if ((opponent.userData & 0x80) == 0) {
                        opponent.startLaunch(false);
                    }
                    break;
                case 6:
                    opponent.applyImpact(0, 1, track.gravity, track.jumpSpeed, false);
                    opponent.hitTimer = 8;
                    break;
                default:
                    break;
            }
        } else if (opponent.hitTimer > 0) {
            opponent.hitTimer--;
            if (opponent.hitTimer == 0 && (opponent.userData & 0x40) == 0) {
                if (newEnemyAnimType != 16 && newEnemyAnimType != 1) {
                    opponent.setAnimation(1);
                } else {
                    opponent.setAnimation(track.cellScale);
                }
            }
        }
        track.markPosition(player.x, player.y + track.mainLayer.offsetY, (short) 0);
        if (opponent.visible) {
            track.markPosition(opponent.x, opponent.y, (short) 1);
        }
        if (!track.staticScene || updateEnemies) {
            track.addSprite(player);
            track.addSprite(opponent);
            if (updateEnemies && !GameCanvas.fullGame) {
                for (int i = 0; i < racerCount; i++) {
                    Racer r = racers[i];
                    if (opponent != r) {
                        track.addSprite(r);
                    }
                }
            }
        }
        track.sortSpritesByY();
        player.y -= groundOffset;
        if (!GameCanvas.fullGame) {
            if (enterIndex < 0) {
                progress++;
            }
            // When progress hits the stage limit the track starts scrolling and the opponent stops
            // if behind the player, or gets a penalty if ahead.
            int targetDistance = trackLimits[stageIndex];
            if (progress == targetDistance) {
                Track.scrollActive = true;
                if (player.x >= opponent.x) {
                    opponent.targetSpeed = 0;
                } else {
                    opponent.setPenalty(2, 60);
                }
            }
        }
        if (!returning) {
            int calc;
            // Racer i is in place racerCount - i. If the opponent gets more than 300 pixels ahead,
            // the racer behind it takes over, 160 pixels behind the player; if the player leads by
            // 160, the racer ahead comes in 300 pixels in front. While scrolling the opponent is
            // just hidden.
            if ((calc = opponent.x - player.x) > 300) {
                if (Track.scrollActive) {
                    opponent.visible = false;
                } else if (opponent.scale > 0) {
                    int savedY = opponent.y - groundOffset;
                    opponent = racers[opponent.scale - 1];
                    opponent.placeAt(track, player.x - 160, savedY);
                    opponent.loadProfile(track);
                    opponent.maxHits = 1;
                    opponent.setPenalty(2, 4);
                    opponent.baseOffset = track.baseOffset;
                }
            } else if (calc < -160 && trackIndex > opponent.scale) {
                if (Track.scrollActive) {
                    opponent.visible = false;
                } else {
                    int savedY = opponent.y - groundOffset;
                    opponent = racers[opponent.scale + 1];
                    opponent.placeAt(track, player.x + 300, savedY);
                    opponent.loadProfile(track);
                    opponent.maxHits = 1;
                    opponent.setPenalty(0, 20);
                }
            }
            cameraX = player.x - (lookAhead >> 8);
        } else {
            if (cameraX < scrollLimitX) {
                cameraX = player.x - (lookAhead >> 8);
            } else {
                cameraX = scrollLimitX;
            }
            if (!player.idle) {
                if (player.x < player.targetX) {
                    player.speed = player.targetSpeed = player.speedLevels[0];
                } else {
                    int index;
                    if (challengeLimit > 0) {
                        index = challengeScore >= challengeGoal ? winAnim : loseAnim;
                        player.stopAt(index < 0 ? 0 : index);
                    } else {
                        int place;
                        // Place 1 gets winAnim, places below midLimit get midAnim, the rest
                        // loseAnim; -1 means animation 0.
                        index = (place = racerCount - lastRacer + 1) == 1 ? winAnim : place < midLimit ? midAnim : loseAnim;
                    }
                    player.stopAt(index < 0 ? 0 : index);
                }
            }
            if (!opponent.idle) {
                if (opponent.x < opponent.targetX) {
                    opponent.speed = opponent.targetSpeed = opponent.speedLevels[0];
                } else {
                    int index = opponent.scale == racerCount - 1 && opponent.scale >= lastRacer ? winAnim : -1;
                    opponent.stopAt(index < 0 ? 0 : index);
                }
            }
            // When both have stopped, the next racer drives in; after the last one the level ends
            // after about 50 frames, or in the demo when the countdown finishes.
            if (player.idle && opponent.idle) {
                if (nextRacer >= 0) {
                    opponent = racers[nextRacer--];
                    opponent.speed = opponent.speedLevels[0];
                    opponent.targetSpeed = opponent.speed;
                    opponent.pendingFlags = 1;
                    opponent.visible = true;
                    opponent.idle = false;
                    opponent.setAnimation(1);
                } else if (GameCanvas.fullGame) {
                    if (updateCountdown()) {
                        endLevel(true);
                    }
                } else if (waitTicks++ > 50) {
                    endLevel(true);
                }
            }
        }
        // Switching to follow mode with cameraAdjust = -player.y gives the same scroll target as
        // the fixed mode with no adjustment, so the view does not jump.
        if (!followPlayer && Track.turnFlag) {
            followPlayer = true;
            cameraAdjust = -player.y;
        }
        if (followPlayer) {
            track.scrollTo(cameraX, cameraY + player.y - (player.altitude >> 8) + cameraAdjust);
        } else {
            track.scrollTo(cameraX, cameraY - (player.altitude >> 8) + cameraAdjust);
        }
        if (followPlayer && cameraDelay > 0) {
            cameraDelay--;
            if (cameraDelay == 0) {
                followPlayer = false;
                cameraAdjust = player.y;
            }
        }
        if (player.braking && player.nitro) {
            effectAnim = 2;
        }
    }

    /**
     * Shows effectSprite with the animation asked for this frame (1 at the finish obstacle, 2 with
     * brake and nitro held), or hides it when none was.
     */
    private final void updateFinish() {
        if (effectSprite == null) {
            return;
        }
        if (effectAnim > -1) {
            if (effectAnim != effectSprite.currentAnimIndex) {
                effectSprite.setAnimation(effectAnim);
            }
            effectSprite.visible = true;
            effectSprite.animate();
            return;
        }
        effectSprite.stop();
        effectSprite.visible = false;
    }

    /**
     * Starts the finish run-out: records the player's place, reports it through updateScore, and
     * sends the player and on-screen opponent to grid slots past finishX.
     */
    private final void retreatStart() {
        returning = true;
        int finishX = player.x + track.finishX;
        int levelHeight = mapHeight - track.mainLayer.offsetY;
        track.hideEnergy = false;
        track.extraOffset = 0;
        track.baseOffset = 0;
        opponent.baseOffset = 0;
        player.baseOffset = 0;
        instance.lookAheadTarget = instance.track.startDelay != 0 ? 0x5000 : 0x3700;
        cameraY += 15;
        cameraAdjust -= 15;
        cooldown = 50;
        // The view stops 75 pixels before the finish line, but never moves back from where it is.
        scrollLimitX = finishX - 75;
        if (scrollLimitX < cameraX) {
            scrollLimitX = cameraX;
        }
        boolean opponentAhead = false;
        lastRacer = opponent.scale;
        if (player.posX > opponent.posX) {
            lastRacer++;
        } else {
            opponentAhead = true;
        }
        updateScore();
        Track.result = displayRank;
        if (challengeLimit > 0) {
            nextRacer = -1;
        } else {
            nextRacer = lastRacer - 1;
        }
        // Slots are in rows of three, 70 pixels apart along x and 36 pixels apart across:
        // lastRacer 4 gives finishX + 70.
        player.targetX = finishX + lastRacer / 3 * 70;
        player.targetY = track.fadeSpeed + (racerCount - lastRacer) % 3 * 36 - 36 + 5;
        player.targetSpeed = player.speedLevels[0];
        player.setAnimation(1);
        player.skidding = false;
        player.nitro = false;
        player.braking = false;
        // An opponent still on screen drives into its own slot and racers behind it follow from
        // nextRacer; all others are placed straight on the grid.
        if (opponent.x + opponent.getRight() > cameraX && opponent.x + opponent.getRight() < cameraX + screenWidth
                || opponent.x + opponent.getLeft() > cameraX && opponent.x + opponent.getLeft() < cameraX + screenWidth) {
            opponent.visible = true;
            opponent.idle = false;
            opponent.targetX = finishX + (opponent.scale + (opponentAhead ? 1 : 0)) / 3 * 70;
            opponent.targetY = track.fadeSpeed + (racerCount - (opponent.scale + (opponentAhead ? 1 : 0))) % 3 * 36 - 36 + 5;
            opponent.pendingFlags = 1;
            opponent.targetSpeed = opponent.speedLevels[0];
            nextRacer = opponent.scale - 1;
            opponent.setAnimation(1);
            for (int i = 0; i < racerCount; i++) {
                if (racers[i] != opponent) {
                    racers[i].placeOnGrid(lastRacer, finishX, track, levelHeight);
                }
            }
            return;
        }
        for (int i = 0; i < racerCount; i++) {
            racers[i].placeOnGrid(lastRacer, finishX, track, levelHeight);
        }
    }

    /**
     * Decides whether the track scrolls on, once the opponent has taken maxHits hits. It does
     * nothing on overlay tracks; a pending restart is consumed first.
     */
    public final void checkOpponent() {
        if (track.overlayLayer != null) {
            return;
        }
        if (opponent.hitCount < opponent.maxHits) {
            return;
        }
        if (Track.restartPending) {
            Track.scrollActive = true;
            Track.restartPending = false;
            return;
        }
        if (player.x > opponent.x) {
            if (!Track.scrollActive) {
                opponent.targetSpeed = 0;
                if (trackIndex > opponent.scale) {
                    return;
                }
                Track.scrollActive = true;
                return;
            }
        } else if (Track.scrollActive) {
            opponent.pendingFlags = 3;
        }
    }

    /**
     * Landing frame: moves the player along outroPath and eases posY to the new track's base,
     * scores the jump after 15 frames and hands back to the race when the path ends.
     */
    private void updateLanding() {
        int levelHeight = mapHeight - track.mainLayer.offsetY;
        player.animate();
        player.shadow.animate();
        player.posX += player.speed;
        player.x = player.posX >> 8;
        if (--phaseTimer == 0) {
            scoreTricks();
        }
        player.posY += scrollSpeed;
        // scrollSpeed may be negative, so the clamp checks the side the player is moving toward.
        if (scrollSpeed > 0) {
            if (player.posY > track.baseY) {
                player.posY = track.baseY;
            }
        } else if (player.posY < track.baseY) {
            player.posY = track.baseY;
        }
        player.y = player.posY >> 8;
        boolean animateJump = false;
        if (followPath(outroPath)) {
            if (racing) {
                scoreTricks();
            }
            resumeRace(hitFlag);
            hitFlag = false;
            animateJump = true;
        }
        updateCamera(8, 16, false);
        opponent.updateRace(this, track, levelHeight, true, player, false);
        track.beginFrame(screenWidth);
        track.addSprite(opponent);
        // The player joins the track's sprite list only on the frame the path ends, since paint
        // draws it itself during the landing.
        if (animateJump) {
            track.addSprite(player);
        }
        cameraX = player.x - (lookAhead >> 8);
        if (followPlayer) {
            track.scrollTo(cameraX, cameraY + player.y - (player.altitude >> 8) - cameraAdjust);
            return;
        }
        track.scrollTo(cameraX, cameraY - (player.altitude >> 8) - cameraAdjust);
    }

    /**
     * Started by script effect 1: leaves the race for the jump, climbing the first introPath
     * segment from the current altitude; from altitude 0 it rises 126 pixels over the first 80
     * pixels of travel.
     */
    private void startRace() {
        movingBack = player.posX > opponent.posX;
        opponent.visible = false;
        state = 2;
        phaseTimer = 2;
        cameraDelay = 0;
        segIndex = 0;
        segStart = player.posX - 1;
        segLen = introPath[segIndex * 3] << 8;
        segFrom = player.altitude;
        segDelta = introPath[segIndex * 3 + 1] << 8;
        lookAheadTarget = screenWidth / 2 << 8;
        vertTarget = screenHeight / 2 - (mapHeight - cameraY) << 8;
        vertOffset = 0;
        player.skidding = false;
        player.nitro = false;
        player.braking = false;
        // -1 marks a stage left before its progress limit, -2 one that reached it.
        if (progress < trackLimits[stageIndex]) {
            trackLimits[stageIndex] = -1;
        } else {
            trackLimits[stageIndex] = -2;
        }
        pendingIndex = -1;
    }

    /**
     * Switches to the trick phase, following racePath from its second point.
     */
    private void startFall() {
        state = 3;
        segIndex = 1;
        segStart = player.posX - 1;
        segLen = racePath[segIndex * 3] << 8;
        segFrom = racePath[1] << 8;
        segDelta = (racePath[4] << 8) - player.altitude;
    }

    /**
     * Begins the picked trick and starts the button slide-out.
     */
    private void nextTrick() {
        pickReady = false;
        beginTrick(false);
        swingState = 2;
        swingFlags |= 1;
        keyState = 0;
    }

    /**
     * Loads the chosen trick from its nine-short trickTable record: [0] slot number, [1] min
     * angle, [2] max angle, [5] packed damping digits, [6] alternate trick, [7] base score, [8]
     * animation. A trick whose level reached 7 is replaced by its alternate.
     */
    private void beginTrick(boolean alternate) {
        swinging = true;
        int offsetIndex;
        String tag;
        // Each trick occupies nine shorts in trickTable; an index past the table leaves the angles
        // from the previous trick and gives an empty label.
        if ((offsetIndex = (alternate ? altTrick : selectedIndex) * 9) < GameScreen.trickTable.length) {
            offsetIndex++;
            minAngle = GameScreen.trickTable[offsetIndex++];
            maxAngle = GameScreen.trickTable[offsetIndex++];
            offsetIndex++;
            unlockCount = 7;
            offsetIndex++;
            tag = GameScreen.trickNames[selectedIndex];
            // damping digits packed as thousands/hundreds/tens/ones
            short damping = GameScreen.trickTable[offsetIndex++];
            // 2345 decodes as dampUp 2, remainder 345, dampRight 3, remainder 45, dampDown 4 and
            // dampLeft 5.
            dampUp = (byte) (damping / 1000);
            int rest = damping % (dampUp * 1000);
            dampRight = (byte) (rest / 100);
            int lowDigits = rest % (dampRight * 100);
            dampDown = (byte) (lowDigits / 10);
            dampLeft = (byte) (lowDigits % (dampDown * 10));
            altTrick = GameScreen.trickTable[offsetIndex++];
            baseValue = GameScreen.trickTable[offsetIndex];
            // Even tricks balance on the vertical bar (right side), odd ones on the horizontal
            // bar.
            if ((selectedIndex & 1) == 0) {
                rightActive = true;
                leftActive = false;
            } else {
                leftActive = true;
                rightActive = false;
            }
            facingRight = rightActive;
            // With minAngle 75 the first trick gets pumpStep 60 and pumpDiv 55; the second
            // (swingCount 1) uses 95, giving 72 and 44, so each further trick pushes harder.
            int swingAccel = minAngle + 20 * swingCount;
            pumpStep = 60 + (swingAccel - 75) * 60 / 100;
            pumpDiv = 55 + (75 - swingAccel) * 55 / 100;
            if (pumpDiv <= 0) {
                pumpDiv = 1;
            }
        } else {
            tag = "";
            unlockCount = 7;
        }
        if (!alternate && GameScreen.trickLevels[selectedIndex] >= unlockCount) {
            beginTrick(true);
            return;
        }
        swing = 0;
        maxSpeed = 260 + Math.abs(minAngle - 75);
        velocity = minAngle;
        boostTimer = 0;
        pumpCount = 0;
        accel = 0;
        swingState = 2;
        swingFlags = 10;
        swingPhase = 1;
        // The trick is recorded in the next free slot of the 16-entry arrays; the alternate flag
        // goes into swingStates as 1.
        swingIds[swingCount] = selectedIndex;
        swingLabels[swingCount] = tag;
        swingScores[swingCount] = 0;
        swingStates[swingCount] = 0;
        if (alternate) {
            swingStates[swingCount] = 1;
        }
        swingCount++;
        prepareChoices();
    }

    /**
     * Keeps the best total-times-count jump with the ids of its non-failed tricks, and the best
     * airtime score, elapsedTicks * 100 / 30, so 45 ticks give 150.
     */
    private void saveScore(byte count) {
        if (totalScore * count > bestTotal) {
            bestTotal = totalScore * count;
            keptEntries = new short[count];
            int idx = 0;
            for (int i = 0; i < swingCount; i++) {
                if (swingStates[i] != 2) {
                    keptEntries[idx++] = swingIds[i];
                }
            }
        }
        short score;
        if ((score = (short) (elapsedTicks * 100 / 30)) > bestScore) {
            bestScore = score;
            bestLevel = (byte) GameCanvas.tick;
            bestTrack = (byte) trackIndex;
        }
    }

    /**
     * Sets displayRank and reports it with the race time to the owner; challenge mode always
     * counts as first and reports the challenge score.
     */
    private void updateScore() {
        if (challengeLimit > 0) {
            displayRank = 1;
            ((GameScreen) owner).recordTime(0, challengeScore);
            return;
        }
        // With three racers and lastRacer 2, the player is third.
        displayRank = racerCount - lastRacer + 1;
        ((GameScreen) owner).recordTime(frameTicks, displayRank);
    }

    /**
     * Starts the landing on the next track: advances the stage, picks and prepares the track, sets
     * the opponent for it and places the player at the start of outroPath.
     */
    private void startLanding() {
        phaseTimer = 15;
        state = 4;
        player.pendingBoost = 0;
        int prevHeight = player.altitude;
        cameraAdjust = 0;
        player.turnDir = 0;
        stageIndex++;
        trackIndex++;
        if (trackIndex < 0) {
            trackIndex = 0;
        }
        // finalTrack is decided before the indexes are capped, so passing the last track is what
        // marks it.
        finalTrack = stageIndex > tracks.length - 1 || trackIndex > tracks.length - 1;
        boolean lastSquare = stageIndex >= tracks.length - 1;
        if (stageIndex > tracks.length - 1) {
            stageIndex = tracks.length - 1;
        }
        if (trackIndex > tracks.length - 1) {
            trackIndex = tracks.length - 1;
        }
        if (challengeLimit > 0) {
            stageIndex = 0;
            trackIndex = 0;
            track = null;
            movingBack = true;
            lastSquare = finalTrack = --challengeRounds == 0;
        }
        // Staying on the same track prepares it with mode 2; moving to another track, or the final
        // one, uses mode 1.
        if (!finalTrack && track == tracks[trackIndex]) {
            track.prepare(2);
        } else {
            track = tracks[trackIndex];
            track.prepare(1);
        }
        if (lastSquare) {
            track.prepareStart();
        }
        track.start();
        if (challengeLimit > 0) {
            Track.scrollActive = true;
            Track.restartPending = false;
        }
        if (finalTrack) {
            Progress.finalResult = Track.result;
        }
        // Spread the vertical move to the new track base over 16 frames; updateLanding clamps at
        // baseY so it never overshoots.
        scrollSpeed = (track.baseY - player.posY) / 16;
        player.speedLevels = track.pathNodes;
        player.steerLimit = track.triggerX / 3;
        player.friction = track.friction;
        player.baseOffset = track.baseOffset;
        player.attachWings(track, true);
        // On the final track the opponent is parked out of reach: at 0 if the player was ahead,
        // otherwise far past the end.
        if (finalTrack) {
            if (movingBack) {
                opponent.x = 0;
                opponent.posX = 0;
            } else {
                opponent.posX = Integer.MAX_VALUE;
                opponent.x = opponent.posX >> 8;
            }
            opponent.speed = 0;
            opponent.targetSpeed = 0;
            opponent.idle = true;
            opponent.visible = false;
        } else if (challengeLimit <= 0) {
            if (movingBack) {
                // If the player led, the racer ahead becomes the opponent for the next track.
                opponent = racers[opponent.scale + 1];
            }
            opponent.x = track.limitLeft > -1000 ? track.limitLeft : 200;
            opponent.x += track.spawnDelay;
            opponent.posY = (track.limitRight > -1000 ? track.limitRight : 0) << 8;
            opponent.posX = opponent.x << 8;
            opponent.speedLevels = track.pathNodes;
            opponent.targetSpeed = opponent.speedLevels[0];
            opponent.speed = opponent.targetSpeed * 7 / 10;
            opponent.pendingFlags = 1;
            opponent.lateralVel = 0;
            opponent.lateralSpeed = 0;
            opponent.baseOffset = track.baseOffset;
            opponent.loadProfile(track);
            opponent.visible = true;
        }
        // outroPath's last x is 400, so the player starts 400 - spawnDelay - screenWidth pixels to
        // the left of 0.
        int playerSpawnX = -outroPath[outroPath.length - 3] + track.spawnDelay + screenWidth;
        player.posX = playerSpawnX << 8;
        segIndex = 0;
        segStart = player.posX - 1;
        segLen = outroPath[segIndex * 3] << 8;
        segFrom = outroPath[1] << 8;
        segIndex++;
        segDelta = outroPath[segIndex * 3 + 1] - outroPath[(segIndex - 1) * 3 + 1] << 8;
        player.altitude = segFrom;
        // A player landing from altitude 132 pixels against the path's 264 gives 500, so the
        // backdrop first shows at half height.
        zoomScale = prevHeight * 1000 / segFrom;
        lookAheadTarget = screenWidth / 2 << 8;
        vertTarget = 0;
        player.x = player.posX >> 8;
        cameraX = player.x - (lookAhead >> 8);
        track.scrollTo(cameraX, cameraY + player.y - (player.altitude >> 8) - cameraAdjust);
        maxEnergy = 80;
        if (finalTrack) {
            Track.restartPending = true;
        }
    }

    /**
     * Sets the demo screen: the player stands idle mid-screen cycling startKeys, the help text
     * blinks, and the bars shrink from half the screen to 45 pixels. returning makes updateGame
     * run its run-out branch, which polls updateCountdown.
     */
    public final void startDemo() {
        if (startDelay > 0) {
            track.overlayLayer.speed = startDelay;
        }
        scrollLimitX = 0;
        cameraX = 0;
        player.x = screenWidth >> 1;
        player.y = 30;
        demoAnimIndex = 0;
        player.setAnimation(startKeys[0]);
        player.animate();
        returning = true;
        player.idle = true;
        player.visible = true;
        cameraY += 15;
        enterIndex = -1;
        opponent.visible = false;
        opponent.idle = true;
        setFade(screenHeight >> 1, 45, false);
        helpLines = MenuList.wrapText(GameScreen.texts[3], screenWidth - 12, 0);
        blinkTimer = 10;
        helpBlink = true;
        startCountdown = -1;
    }

    public final void drawOverlays() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int y = screenHeight - 30;
        // The help text toggles every 10 frames and is replaced by a black strip once the
        // countdown has begun.
        if (--blinkTimer < 0) {
            helpBlink = !helpBlink;
            blinkTimer = 10;
        }
        if (helpBlink && startCountdown < 0) {
            for (int i = 0; i < helpLines.length; i++) {
                Loader.drawString(0, helpLines[i], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
                y += Loader.getFontHeight(0);
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, y, screenWidth, 30);
        }
    }

    /**
     * Only in the demo: cycles the idle animations and, once fire is pressed, counts 42 frames
     * while the bars close, returning true on the last one.
     */
    public final boolean updateCountdown() {
        if (!GameCanvas.fullGame) {
            return false;
        }
        if (player.currentAnimIndex < 0) {
            demoAnimIndex = (demoAnimIndex + 1) % startKeys.length;
            player.idle = false;
            player.setAnimation(startKeys[demoAnimIndex]);
            player.idle = true;
        }
        if (startCountdown >= 0) {
            startCountdown--;
            if (startCountdown == 0) {
                return true;
            }
        } else if ((keyState & 0x10) != 0) {
            startCountdown = 42;
            setFade(screenHeight >> 1, 45, true);
        }
        return false;
    }

    /**
     * Back to racing after a landing: the stage limit restarts from the track's frame count and
     * the landing animation (19 after a failed trick, 38 otherwise) releases the player when it
     * ends.
     */
    private final void resumeRace(boolean crashed) {
        state = 1;
        player.altitude = 0;
        player.turnDir = 0;
        cameraDelay = 20;
        trackLimits[stageIndex] = track.frameCount;
        progress = 0;
        lookAheadTarget = 0x3700;
        player.skidding = false;
        player.nitro = false;
        player.braking = false;
        if (crashed) {
            player.setAnimation(19);
        } else {
            player.setAnimation(38);
        }
        cooldown = 20;
    }

    // moves the player's altitude along a path; returns true once the path is finished
    private boolean followPath(short[] path) {
        // Segments are laid out along player.posX: once the player passes the current segment's
        // end the next path entry starts, with its length scaled by speedScale (256 keeps it
        // unchanged).
        if (player.posX > segStart + segLen) {
            segIndex++;
            if (segIndex >= path.length / 3) {
                return true;
            }
            segStart += segLen;
            segLen = path[segIndex * 3] - path[(segIndex - 1) * 3] << 8;
            segLen = segLen * speedScale >> 8;
            segFrom = player.altitude - 1;
            segDelta = (path[segIndex * 3 + 1] << 8) - player.altitude;
        }
        // fraction is 8-bit: 40 pixels into an 80-pixel segment gives 128, which puts the altitude
        // halfway between its start and end.
        int fraction = (player.posX - segStart << 8) / segLen;
        player.altitude = segFrom + (segDelta * fraction >> 8);
        return false;
    }

    /**
     * Intro climb frame: moves the player along introPath, starts the trick phase when it ends,
     * and eases the camera; two frames in, startTricks opens the trick buttons.
     */
    private void updateFall() {
        player.animate();
        player.posX += player.speed;
        player.x = player.posX >> 8;
        if (followPath(introPath)) {
            startFall();
        }
        updateCamera(8, 16, false);
        cameraX = player.x - (lookAhead >> 8);
        if (followPlayer) {
            track.scrollTo(cameraX, cameraY + player.y - (player.altitude >> 8) - cameraAdjust);
        } else {
            track.scrollTo(cameraX, cameraY - (player.altitude >> 8) - cameraAdjust);
        }
        if (--phaseTimer == 0) {
            startTricks();
        }
    }

    /**
     * Eases look-ahead and vertical offset toward their targets by 1/steps of the remaining
     * distance each call and snaps once less than a pixel remains. From 0x3700 toward 0x5000 with
     * 8 steps the first call adds 800. With spring, a vertical gap under twice the step count uses
     * a quarter of the steps.
     */
    public final void updateCamera(int stepsX, int stepsY, boolean spring) {
        int delta;
        if (lookAhead != lookAheadTarget) {
            delta = Math.abs(lookAheadTarget - lookAhead);
            int deltaPixels = delta >> 8;
            lookAhead += (lookAheadTarget - lookAhead) / stepsX;
            if (lookAhead < lookAheadTarget) {
                if (lookAhead > lookAheadTarget) {
                    lookAhead = lookAheadTarget;
                }
            } else if (lookAhead < lookAheadTarget) {
                lookAhead = lookAheadTarget;
            }
            if (deltaPixels == 0) {
                lookAhead = lookAheadTarget;
            }
        }
        if (vertOffset != vertTarget) {
            delta = Math.abs(vertTarget - vertOffset);
            int deltaPixels = delta >> 8;
            if (spring) {
                if ((deltaPixels >> 1) < stepsY) {
                    stepsY /= 4;
                }
            }
            vertOffset += (vertTarget - vertOffset) / stepsY;
            if (vertOffset < vertTarget) {
                if (vertOffset > vertTarget) {
                    vertOffset = vertTarget;
                }
            } else if (vertOffset < vertTarget) {
                vertOffset = vertTarget;
            }
            if (deltaPixels == 0) {
                vertOffset = vertTarget;
            }
        }
        // The pixel correction shrinks 4 pixels per call toward zero without crossing it.
        if (cameraAdjust != 0) {
            if (cameraAdjust > 0) {
                cameraAdjust -= 4;
                if (cameraAdjust < 0) {
                    cameraAdjust = 0;
                }
            } else {
                cameraAdjust += 4;
                if (cameraAdjust > 0) {
                    cameraAdjust = 0;
                }
            }
        }
    }

    /**
     * Trick phase frame: moves along racePath and starts the landing when it ends.
     */
    private void updateChoices() {
        player.posX += player.speed;
        if (followPath(racePath)) {
            startLanding();
        }
        player.animate();
    }

    /**
     * Fills the four slots: slot i offers trick record i, or record i + 4 when that trick is
     * active, chosen at random but avoiding the trick just done. Records hold 1-based trick
     * numbers, so the last id is compared plus one and the slot stores the number minus one;
     * inactive tricks leave the slot at -1.
     */
    private void prepareChoices() {
        for (int i = 0; i < 4; i++) {
            short candidate1 = GameScreen.trickTable[i * 9 + 0];
            short candidate2 = GameScreen.trickTable[(i + 4) * 9 + 0];
            boolean pickSecond = (GMIDlet.random(4) & 1) == 0;
            short choice;
            if (GameScreen.trickActive[i + 4] == 1) {
                if (swingCount > 0) {
                    short lastTrickIdx = (short) (swingIds[swingCount - 1] + 1);
                    if (candidate1 == lastTrickIdx) {
                        choice = candidate2;
                    } else if (candidate2 == lastTrickIdx) {
                        choice = candidate1;
                    } else {
                        choice = pickSecond ? candidate2 : candidate1;
                    }
                } else {
                    choice = pickSecond ? candidate2 : candidate1;
                }
            } else {
                choice = candidate1;
            }
            if (GameScreen.trickActive[choice - 1] == 1) {
                slotChoices[i] = (short) (choice - 1);
            } else {
                slotChoices[i] = -1;
            }
        }
    }

    /**
     * Opens the trick phase: fresh 16-entry trick arrays, the first four choices, a pull limit
     * from the speed (doubled at difficulty 4) and the bars opening fully.
     */
    private void startTricks() {
        pickTimer = -1;
        racing = true;
        buttonSprite.visible = true;
        keyState = 0;
        pickReady = true;
        swinging = false;
        cooldown = -1;
        selectedIndex = -1;
        totalScore = 0;
        swingState = 1;
        swingIds = new short[16];
        for (int i = 0; i < 16; i++) {
            swingIds[i] = -1;
        }
        swingLabels = new String[16];
        swingScores = new short[16];
        swingStates = new byte[16];
        swingCount = 0;
        slotChoices = new short[4];
        prepareChoices();
        pullLimit = player.speed / 64;
        if (extraDifficulty && difficulty == 4) {
            pullLimit <<= 1;
        }
        elapsedTicks = 0;
        player.setAnimation(8);
        fadeTo(0);
    }

    /**
     * Trick-phase input and physics: landing when no further pick fits, picking from the buttons,
     * then the balance swing.
     */
    private void updateTricks() {
        if (pickDelay > 0) {
            pickDelay--;
        }
        if (!swinging && state == 3) {
            boolean canPick = canChoose();
            pickReady &= canPick;
            if (!canPick) {
                startLanding();
            }
        }
        if (pickReady) {
            // Bits for up, right, down and left in the trick mapping, in slot order.
            int[] keys = {8, 2, 16, 4};
            if (pickTimer == 0) {
                nextTrick();
                pickTimer = -1;
            } else {
                pickTimer--;
            }
            if (selectedIndex < 0) {
                for (int i = 0; i < 4; i++) {
                    if (pickDelay == 0 && (keyState & keys[i]) != 0 && slotChoices[i] >= 0) {
                        selectedIndex = (byte) slotChoices[i];
                        pickTimer = 4;
                        keyState = 0;
                    }
                }
            }
        }
        // Each steering key pushes accel against the swing, less for faster swings: with velocity
        // 100 and dampUp 2, accel drops by 51. When the push reverses the direction, velocity
        // jumps to the trick's angle limit and accel resets.
        if ((keyState & 8) != 0 && swinging && facingRight) {
            int previous = accel;
            accel -= 1 + Math.abs(velocity) / dampUp;
            if (previous > 0 && velocity <= 0) {
                velocity = -maxAngle;
                accel = 0;
            } else {
                velocity += accel;
            }
            boostTimer = 0;
        }
        if ((keyState & 2) != 0 && swinging && !facingRight) {
            int previous = accel;
            accel += 1 + Math.abs(velocity) / dampRight;
            if (previous < 0 && velocity >= 0) {
                accel = 0;
                velocity = minAngle;
            } else {
                velocity += accel;
            }
            boostTimer = 0;
        }
        if ((keyState & 0x10) != 0 && swinging && facingRight) {
            int previous = accel;
            accel += 1 + Math.abs(velocity) / dampDown;
            if (previous < 0 && velocity >= 0) {
                velocity = maxAngle;
                accel = 0;
            } else {
                velocity += accel;
            }
            boostTimer = 0;
        }
        if ((keyState & 4) != 0 && swinging && !facingRight) {
            int previous = accel;
            accel -= 1 + Math.abs(velocity) / dampLeft;
            if (previous > 0 && velocity <= 0) {
                accel = 0;
                velocity = -minAngle;
            } else {
                velocity += accel;
            }
            boostTimer = 0;
        }
        if (swinging) {
            trickTicks++;
            int rand = nextRandom(4);
            if (Math.abs(swing) > swingLimit) {
                swinging = false;
                swingStates[swingCount - 1] = 2;
                swingPhase = 16;
                player.setAnimation(37);
            }
            velocity += accel;
            swing += velocity;
            // A key press resets boostTimer, so the extra push only applies from the second frame
            // without input; a random bit picks pumpCount / pumpDiv times pumpStep over pumpStep
            // alone.
            if (boostTimer++ > 0) {
                int extra = pumpStep * ((rand & 4) != 0 ? pumpCount / pumpDiv : 1);
                if (velocity > 0) {
                    velocity += extra;
                } else {
                    velocity -= extra;
                }
            }
            if (velocity > maxSpeed) {
                velocity = maxSpeed;
            }
            if (velocity < -maxSpeed) {
                velocity = -maxSpeed;
            }
            pumpCount++;
            if (swingPhase == 1) {
                swingPhase = 8;
                player.setAnimation(10);
            }
        }
        elapsedTicks++;
    }

    /**
     * Sums the jump's trick scores and counts the ones above zero; the bonus is their product, so
     * 30 and 25 give 55 times 2, 110. A failed jump scores nothing.
     */
    private final int countScored() {
        totalScore = 0;
        int scored = 0;
        if (hitFlag) {
            totalScore = 0;
            scored = 0;
        } else {
            for (int i = 0; i < swingCount; i++) {
                totalScore += swingScores[i];
                if (swingScores[i] > 0) {
                    scored++;
                }
            }
        }
        bonusPoints = totalScore * scored;
        return scored;
    }

    /**
     * Closes the jump: an unfinished swing counts as failed, the bonus is banked and recorded, and
     * scored tricks add energy or challenge points before the banner shows for 50 frames.
     */
    private void scoreTricks() {
        if (swinging) {
            swinging = false;
            swingStates[swingCount - 1] = 2;
            swingPhase = 4;
            player.setAnimation(12);
        }
        int count = countScored();
        bankedScore += bonusPoints;
        saveScore((byte) count);
        if (count >= 1) {
            trickLanded = true;
            if (challengeLimit > 0) {
                challengeScore += count;
            } else {
                energy += 14;
                if (energy > maxEnergy) {
                    energy = maxEnergy;
                }
            }
        }
        // Only scored tricks are kept in the count.
        swingCount = (byte) count;
        keyState = 0;
        Racer.noSpinout = false;
        racing = false;
        showBanner = true;
        bannerTimer = 50;
    }

    /**
     * Steps the same 48-bit linear congruential generator as java.util.Random and returns its top
     * bits: 1 bit gives 0 or 1, 5 bits give 0 to 31.
     */
    public static final int nextRandom(int bits) {
        rngState = rngState * 25214903917L + 11L & 0xffffffffffffL;
        return (int) (rngState >>> 48 - bits);
    }

    /**
     * Scores the finished trick and may start a replay; combos and single tricks use separate
     * replay chances from the owner. The score is the base value plus or minus a random 0 to 31.
     */
    private final void finishTrick() {
        pendingIndex = swingCount - 1;
        int die = GMIDlet.random(9) % 256;
        boolean showReplay;
        if (swingCount > 1) {
            showReplay = die < ((GameScreen) owner).comboReplayChance;
        } else {
            showReplay = die < ((GameScreen) owner).replayChance;
        }
        // The replay swaps the stored mid-trick pose into the player, pinned in the replay window,
        // for 25 frames; the live pose is saved first.
        if (showReplay) {
            savedState = state;
            savedX = player.x;
            savedY = player.y;
            savedAltitude = player.altitude;
            savedFrame = player.variant;
            savedBg = bgOffset;
            player.x = 120;
            player.y = 155;
            player.altitude = pendingAltitude;
            player.variant = pendingFrame;
            bgOffset = pendingBg;
            state = 6;
            replayTimer = 25;
            racing = false;
        } else {
            // Without a replay, new picks are held off for 4 frames.
            pickDelay = 4;
        }
        int bonus = nextRandom(5);
        int sign = nextRandom(1) == 1 ? -1 : 1;
        swingScores[pendingIndex] = (short) (baseValue + bonus * sign);
        countScored();
    }

    /**
     * Ends the replay after 25 frames or on fire (bit 1 in the replay mapping) and restores the
     * saved pose; until then keeps the player at the window's centre, (screenWidth - 160) / 2 +
     * 80.
     */
    private final void updateReplay() {
        if (--replayTimer == 0 || (keyState & 1) == 1) {
            state = savedState;
            racing = true;
            keyState = 0;
            player.x = savedX;
            player.y = savedY;
            player.altitude = savedAltitude;
            player.variant = savedFrame;
            bgOffset = savedBg;
        } else {
            player.x = (screenWidth - 160) / 2 + 80;
            player.y = 155;
            player.altitude = pendingAltitude;
            player.variant = pendingFrame;
        }
    }

    /**
     * Draws a 160 x 100 window at y 80 in a grey frame, flashing white, black, white while the
     * timer is 25 to 23, with up to five latest trick labels below and the bonus and combo labels
     * above.
     */
    private void drawReplay() {
        int centerX = screenWidth >> 1;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xcccccc);
        graphics.fillRect((screenWidth - 164) / 2, 78, 164, 104);
        int viewX = (screenWidth - 160) / 2;
        graphics.setClip(viewX, 80, 160, 100);
        if (replayTimer == 25 || replayTimer == 23) {
            graphics.setColor(0xffffff);
            graphics.fillRect(viewX, 80, 160, 100);
        } else if (replayTimer == 24) {
            graphics.setColor(0);
            graphics.fillRect(viewX, 80, 160, 100);
        } else {
            drawBackground();
            player.paint(0, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int y = 182 + 5;
        for (int i = Math.max(0, pendingIndex - 3 - 1); i <= pendingIndex; i++) {
            int font = i == pendingIndex ? 3 : 2;
            Loader.drawString(font, swingLabels[i], centerX, y, Graphics.TOP | Graphics.HCENTER);
            y += Loader.getFontHeight(font) - 6;
        }
        int y2 = 73 - Loader.getFontHeight(2);
        Loader.drawString(3, Integer.toString(bonusPoints), centerX, y2, Graphics.TOP | Graphics.HCENTER);
        y2 -= Loader.getFontHeight(3) - 6;
        Loader.drawString(3, GameScreen.extraLabels[1], centerX, y2, Graphics.TOP | Graphics.HCENTER);
        y2 -= Loader.getFontHeight(3) - 6;
        Loader.drawString(3, GameScreen.extraLabels[pendingIndex + 2], centerX, y2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Sets the bar heights: with up the bars grow to target, otherwise they start at target and
     * shrink to low. setFade(160, 45, false) on a 320-pixel screen covers it and then opens over
     * 23 frames.
     */
    public final void setFade(int target, int low, boolean up) {
        fadeIn = up;
        fadeMax = target;
        fadeTarget = low;
        if (!up) {
            fadeLevel = target;
        }
    }

    /**
     * Shrinks the bars toward target from their current height.
     */
    public final void fadeTo(int target) {
        fadeIn = false;
        fadeTarget = target;
    }

    private final void updateFade() {
        // Bars move 5 pixels per frame and stop exactly at their limit.
        if (fadeIn && fadeLevel < fadeMax) {
            fadeLevel += 5;
            if (fadeLevel > fadeMax) {
                fadeLevel = fadeMax;
            }
        } else if (!fadeIn && fadeLevel > fadeTarget) {
            fadeLevel -= 5;
            if (fadeLevel < fadeTarget) {
                fadeLevel = fadeTarget;
            }
        }
    }

    private final void drawFade() {
        if (fadeLevel > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, fadeLevel);
            graphics.fillRect(0, screenHeight - fadeLevel, screenWidth, screenHeight);
        }
    }

    /**
     * A new trick fits only below maxSwings and in the trick phase when the frames left on
     * racePath, plus 15, are over 42. Distances use speedScale as the fixed-point factor: 1568
     * pixels at 256 and speed 2048 give 196 + 15 = 211 frames.
     */
    private boolean canChoose() {
        if (swingCount >= maxSwings) {
            return false;
        }
        if (state == 3) {
            int remaining = (racePath[racePath.length - 3] - racePath[(segIndex - 1) * 3]) * speedScale - (player.posX - segStart);
            int framesNeeded = remaining / player.speed + 15;
            return framesNeeded > 42;
        }
        return false;
    }
}
