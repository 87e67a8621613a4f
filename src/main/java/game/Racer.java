/*
 * Simulates one race car in 8-bit fixed point: posX and posY hold pixels times 256, speed is added
 * to posX each frame, and x and y are derived from them. updateFrame drives a car from the Level's
 * key bits and the Track's edge and terrain flags. updateRace steers toward randomly chained
 * CellBlock points, scales target speed by percentages chosen from the pixel gap to another racer,
 * and resolves collisions. Each non-idle update records a position triple in the speedHistory
 * ring. speedLevels and speedTable must first be loaded by resetTo or placeAt and by loadProfile.
 * placeOnGrid and stopAt set idle, which freezes animation and makes both updates return 0.
 */
package game;

/** A single race car — player or AI opponent. */
public final class Racer extends Sprite {
    /**
     * Static switch shared by every Racer: when true, updateFrame ignores key bit 8, which
     * otherwise drops targetSpeed to speedLevels[3].
     */
    public static boolean noSpinout;

    /**
     * Kept in step with the car: setAnimation forwards each accepted animation to it, and both
     * update methods call its update each frame.
     */
    public Sprite shadow;
    public int animState;

    /**
     * In 1/256 pixel: x and y are recomputed as posX >> 8 and posY >> 8 after each move, so
     * sub-pixel steps add up; a speed of 384 moves 1.5 px per frame.
     */
    public int posX;
    public int posY;
    /**
     * Grows by speed * turnDir >> 7 per frame during a launch when game.followPlayer is set;
     * startLaunch and startCrash zero it.
     */
    public int altitude;
    /**
     * In 1/256 pixel per frame; each update moves it toward targetSpeed by a step that is clamped
     * so it never passes the target.
     */
    public int speed;
    /**
     * Rebuilt from a speedLevels entry on most grounded frames before any scaling, so the
     * percentage and boost factors do not compound across frames.
     */
    public int targetSpeed;
    public int baseSpeed;
    public int dragRate;
    /**
     * Set from speedLevels[0] by resetTo; its half decides recoil length in applyImpact and
     * applyKick and the fast flag stored in speedHistory.
     */
    public int baseTopSpeed;
    // Copied from the track when the car is placed; the track sets them per stage.
    public int baseOffset;
    public int friction;
    /**
     * Set by resetTo to baseTopSpeed * 400 >> 8, so 1024 gives 1600; it caps targetSpeed while
     * Track.scrollActive is set.
     */
    public int maxSpeed;
    /**
     * Holds the track's pathNodes array: entry 0 is the normal target, 1 applies on action 16 or
     * dust, 2 on action 1 or after 120 idle frames, and 3 on key bit 8.
     */
    public short[] speedLevels;
    /**
     * track.triggerX / 3 when userData bit 0x20 is set, otherwise track.startX; it is the base of
     * player steering steps and the bound computeSteer clamps to when asked.
     */
    public int steerLimit;
    /**
     * Counts consecutive steering frames; on dirt, steering only acts after 9 of them and the
     * count is capped at track.scrollLimit.
     */
    public int slideCount;
    /**
     * Encodes the last steer: the plain magnitude for steering toward smaller y, 1000 plus the
     * magnitude toward larger y, with a bare 1000 stored as 0. On dirt it drops by one per
     * released frame to keep a drift going.
     */
    public int turnOffset;
    /**
     * 48 between startLaunch or startCrash and the end of the countdown, 0 otherwise; while
     * nonzero it drives altitude or hitOffsetY and blocks the key-bit-1 speed scaling.
     */
    public int turnDir;
    public boolean onDirt;
    public int accel;
    public int decel;
    public int brakeRate;
    /**
     * Latches true when steering happens while braking; after the steer is released it re-raises
     * key bit 1 for one frame.
     */
    public boolean skidding;
    /**
     * Together with braking, selects the strongest targetSpeed scaling (348/256) and spends
     * game.energy; braking alone gives 300/256 or 264/256.
     */
    public boolean nitro;
    public boolean braking;
    public int targetX;
    public int targetY;
    /**
     * Per-frame posY step in 1/256 pixel added after the main update; damped to 83 percent per
     * frame during recoil, and in updateRace also the steering step from computeSteer.
     */
    public int lateralVel;
    /**
     * Player steering step added straight to posY in updateFrame; touching an edge reflects it at
     * half strength.
     */
    public int lateralSpeed;
    /**
     * Whole-number multiplier on speedLevels in updateRace: 1 is normal, 0 stops the car, and
     * values above 1 also add an extra acceleration step.
     */
    public int pendingFlags;
    /**
     * Next slot in speedHistory; advanced by three per frame and wrapped at 150.
     */
    public int historyIndex;
    /**
     * Terrain action of the previous update, used to detect entering or leaving action 16 and
     * entering action 1.
     */
    public int prevAction;
    /**
     * Decremented by updateRace each frame; reaching 1 restores pendingFlags to 1, and while it is
     * above 0 acceleration is tripled.
     */
    public int penaltyTimer;
    /**
     * Frames of collision recoil, 3 or 6 from applyImpact and applyKick; counts down each update
     * and ends the recoil on reaching 0.
     */
    public int recoilTimer;
    /**
     * Set to 8 by a two-sided edge bounce in updateRace; while positive, updateFrame does not call
     * reactTo.
     */
    public int hitTimer;
    /**
     * Pixel thresholds on the gap to the other racer in updateRace: a gap beyond overtakeRange
     * starts a boost, and one below slowRange applies brakeMultiplier.
     */
    public int overtakeRange;
    public int slowRange;
    /**
     * Percentage from speedTable for the current terrain, used when neither the boost nor the slow
     * range applies.
     */
    public int dragFactor;
    /**
     * Percentages applied to targetSpeed and then divided by 100: a boostMultiplier of 130 turns
     * 1000 into 1300.
     */
    public int brakeMultiplier;
    public int boostMultiplier;
    public short[] speedTable;
    /**
     * Boosts started since loadProfile; the attempt that pushes it past maxHits stops the car
     * instead of boosting.
     */
    public byte hitCount;
    public byte maxHits;
    /**
     * Frames left in the running boost, loaded from boostDuration when a boost starts; boosting
     * clears when it reaches 0.
     */
    public short boostTimer;
    public short boostDuration;
    public boolean boosting;
    /**
     * Set by applyImpact with doBounce and by applyKick, cleared when recoilTimer reaches 0; while
     * set, speed eases toward targetSpeed by fractions and player steering input is ignored.
     */
    public boolean airborne;
    /**
     * Ring of 50 triples (x with bit 15 as a fast flag, y, terrainOffset) written once per update;
     * the constructor fills it with -1000.
     */
    public short[] speedHistory;
    /**
     * Grows by 3 per frame while game.trailHit reports contact, capped at 150; each frame it is
     * positive it adds track.startDelay to targetSpeed and drops by one.
     */
    public short shake;
    /**
     * When true, setAnimation ignores requests and both update methods return 0 right after
     * advancing the sprites.
     */
    public boolean idle;
    /**
     * Added to targetSpeed on every grounded updateFrame before the clamps.
     */
    public int pendingBoost;
    /**
     * Set by a fast startLaunch; while bit 0x80 is set it makes key bit 0x10 set userData bit
     * 0x200 instead of starting nitro.
     */
    public boolean canPass;
    /**
     * Taken from track.idleSprites by attachWings and moved by syncWings; shown only around action
     * 16.
     */
    public Sprite wingLeft;
    public Sprite wingRight;
    /**
     * Countdown used by tickLaunch; left at -1 once it has run out.
     */
    private int launchTimer;
    /**
     * Index into CellBlock.current of the point updateRace steers toward.
     */
    public int segmentIndex;

    public Racer(int cloneFrom, boolean active, int animIdx, int yOffset, Sprite shadowSprite) {
        // Starts from the template sprite Sprite.sprites[cloneFrom] and calls Sprite.acquire on
        // the same index.
        super(Sprite.sprites[cloneFrom]);
        this.running = true;
        this.visible = active;
        // shadow must be set before the setAnimation call below, because setAnimation forwards to
        // it; a negative animIdx skips that call.
        this.shadow = shadowSprite;
        if (animIdx >= 0) this.setAnimation(animIdx);
        this.imageOffset = yOffset;
        Sprite.acquire(cloneFrom);
        this.segmentIndex = 0;
        this.pendingFlags = 1;
        // 150 slots give 50 triples of x, y and terrainOffset; -1000 fills the slots not yet
        // written.
        this.speedHistory = new short[150];
        this.historyIndex = 0;
        for (int i = 0; i < this.speedHistory.length; i++) {
            this.speedHistory[i] = -1000;
        }
        this.maxHits = 3;
        this.boostDuration = 50;
        this.pendingBoost = 0;
        // -1 until setAnimation accepts an index, which it then records here.
        this.animState = -1;
        this.wingLeft = null;
        this.wingRight = null;
    }

    /** Place car at a given position on the track and load the track's speed levels. */
    public final void placeAt(Track track, int x, int y) {
        // Pixel and fixed-point coordinates are set together, so x 40 gives posX 10240.
        this.x = x;
        this.posX = this.x << 8;
        this.y = y;
        this.posY = this.y << 8;
        this.visible = true;
        // speedLevels refers to the track's own array, and speed starts at level 0 with no
        // acceleration phase.
        this.speedLevels = track.pathNodes;
        this.speed = this.speedLevels[0];
        this.targetSpeed = this.speed;
        this.pendingFlags = 1;
        this.segmentIndex = 0;
        // Same steerLimit rule as resetTo: bit 0x20 of userData selects a third of track.triggerX.
        if ((this.userData & 0x20) != 0) {
            this.steerLimit = track.triggerX / 3;
        } else {
            this.steerLimit = track.startX;
        }
        this.turnOffset = 0;
        this.turnDir = 0;
    }

    /** Load per-track speed parameters from the track object. */
    public final void loadProfile(Track track) {
        // Copies the gap thresholds, terrain percentages and boost limits that updateRace's
        // rubber-band logic reads.
        this.overtakeRange = track.tileOffset;
        this.slowRange = track.negativeOffset;
        this.speedTable = track.heightOffsets;
        this.boostMultiplier = track.boundsWidth;
        this.brakeMultiplier = track.boundsHeight;
        this.maxHits = track.chainMode;
        this.boostDuration = track.cameraLimit;
        // Zeroing hitCount and boostTimer gives the car a fresh boost allowance for this track.
        this.hitCount = 0;
        this.boostTimer = 0;
        this.boosting = false;
        // Clears userData bits 0x40 and 0x80, ending any launch state so the update methods no
        // longer treat the car as in the air.
        this.userData &= 0xFFFFFF3F;
        // Re-fetches the wing pair for this car's scale slot; the wings stay null when the track
        // has no sprite there.
        this.attachWings(track, false);
    }

    /** Set the speed multiplier and how many frames it lasts. */
    public final void setPenalty(int penalty, int duration) {
        // updateRace decrements the timer before use and restores pendingFlags when it reaches 1,
        // so setPenalty(3, 4) triples the speed levels for two frames.
        this.penaltyTimer = duration;
        this.pendingFlags = penalty;
    }

    /** Pick the animation for the given terrain action. */
    public final void reactTo(int action, Track track) {
        // Actions 16 and 1 use the track's cellScale animation; any other action goes back to
        // animation 1.
        if (action == 16 || action == 1) {
            this.setAnimation(track.cellScale);
        } else {
            this.setAnimation(1);
        }
    }

    /** Set the animation state of a car sprite and propagate to its shadow. */
    public final void setAnimation(int index) {
        // Ignored when the index is already playing or the car is idle, so stopAt and placeOnGrid
        // choose their frame before setting idle; update applies the change at once.
        if (this.currentAnimIndex == index || this.idle) return;
        this.animState = index;
        this.shadow.setAnimation(index);
        super.setAnimation(index);
        this.update();
    }

    /** Start a jump sequence. */
    public final void startLaunch(boolean fast) {
        // Bit 0x80 set with 0x40 clear means a running countdown, which makes both update methods
        // call tickLaunch each frame.
        this.userData |= 0x80;
        this.userData &= 0xFFFFFFBF;
        this.setAnimation(4);
        this.altitude = 0;
        this.hitOffsetY = 0;
        // turnDir 48 adds speed * 48 >> 7 per frame, three eighths of speed, to altitude or
        // hitOffsetY.
        this.turnDir = 48;
        // Fast launch if already above half max speed
        if (this.speed > this.maxSpeed >> 1) {
            this.launchTimer = 3;
            this.canPass = fast;
        } else {
            // Slower launches count 6 frames and leave canPass as it was.
            this.launchTimer = 6;
        }
    }

    /** Start a short jump sequence with animation 52. */
    public final void startCrash() {
        // Same state as a fast startLaunch, with animation 52 and canPass cleared so key bit 0x10
        // cannot set bit 0x200 during it.
        this.userData |= 0x80;
        this.userData &= 0xFFFFFFBF;
        this.setAnimation(52);
        this.altitude = 0;
        this.hitOffsetY = 0;
        this.turnDir = 48;
        this.launchTimer = 3;
        this.canPass = false;
    }

    /** Tick the jump countdown; lands the car when it reaches zero. */
    public final void tickLaunch(boolean spawnEffect) {
        // Decrements first; at zero the extra decrement leaves -1 and both bits 0x40 and 0x80 are
        // set, so tickLaunch is no longer called and the car counts as in the air until
        // loadProfile or placeOnGrid clears them.
        if (--this.launchTimer == 0) {
            this.launchTimer--;
            this.userData |= 0xC0;
            this.turnDir = 0;
            // updateFrame passes true: an active nitro picks animation 48 and a 30720 look-ahead
            // (120 px in 1/256 units), otherwise the half-max-speed test picks 23 or 22;
            // updateRace's false always gives 22.
            if (spawnEffect) {
                if (this.braking && this.nitro) {
                    this.setAnimation(48);
                    Level.instance.lookAheadTarget = 30720;
                } else if (this.speed > this.maxSpeed >> 1) {
                    this.setAnimation(23);
                    Level.instance.lookAheadTarget = 20480;
                } else {
                    this.setAnimation(22);
                    Level.instance.lookAheadTarget = 20480;
                }
            } else {
                this.setAnimation(22);
            }
        }
    }

    /** Update player car: terrain interaction and input handling. Returns the terrain action. */
    public final int updateFrame(Level game, Track track, int camY) {
        // nitro at frame start; reassigned in the key-0x10 branch so the boost animation can tell
        // a continuing nitro from a new one.
        boolean wasNitro = this.nitro;
        // The sprites advance even for an idle car, before the early return.
        this.update();
        this.shadow.update();

        int action = 0;
        if (this.idle) return 0;

        boolean inAir = false;
        // History tag for this frame; dirt, dust, action 16 and action 1 switch it to
        // track.rightDirection.
        short terrainOffset = track.leftDirection;

        // While game.returning is set, all input and terrain handling is replaced by steering
        // toward targetX and targetY.
        if (!game.returning) {
            // Local copy of the key bits: clearing bits in game.keyState affects later frames
            // only, while bit 1 may be added here to re-apply braking after a skid.
            int trackFlags = game.keyState;
            // Stays true unless key bit 8 set speedLevels[3]; while true the terrain branch below
            // resets targetSpeed to its level each frame.
            boolean savedMax = true;
            // Flags are read at the car's track-space position, screen y from posY plus camY.
            int rawFlags = track.queryLayerFlags(this.x, (this.posY >> 8) + camY, true);
            boolean steered = false;
            Racer player = game.player;
            short defaultSteer = track.originX;

            // inAir is true during the countdown (0x80) and after it (0xC0); wasResetFrame is true
            // whenever bit 0x80 is set.
            inAir = (this.userData & 0xC0) != 0;
            boolean wasResetFrame = (this.userData & 0x80) != 0;
            int terrainFlags = 0;

            if ((this.userData & 0xC0) == 0x80) {
                this.tickLaunch(true);
            }

            // With a trigger sprite present, flags carrying both 0x20 and 0x04 spawn dust and are
            // dropped for this frame, so no edge or terrain reaction follows.
            if (Level.instance.triggerSprite != null && (rawFlags & 0x24) == 36) {
                track.spawnDust(this.x, this.y, true);
                rawFlags = 0;
            }

            // Bits 2 and 4 mark track edges; the remaining bits form the terrain action that is
            // returned (32 for dirt, 16 and 1 for the speedLevels[1] and [2] cases).
            int downOrSpecial = rawFlags & 6;
            action = rawFlags & ~6;

            if ((downOrSpecial & 4) != 0) terrainFlags += 2;
            if ((downOrSpecial & 2) != 0) terrainFlags += 1;

            // terrainFlags is 1 for bit 2, 2 for bit 4 and 3 for both; an edge reflects steering
            // that pushes into it at half strength, so lateralSpeed -600 becomes 300.
            switch (terrainFlags) {
                case 1:
                    if (this.lateralSpeed < 0) this.lateralSpeed = -(this.lateralSpeed >> 1);
                    downOrSpecial = 2;
                    this.skidding = false;
                    break;
                case 2:
                    if (this.lateralSpeed > 0) this.lateralSpeed = -(this.lateralSpeed >> 1);
                    downOrSpecial = 4;
                    this.skidding = false;
                    break;
                // Both edges at once: on the ground, the position inside the tile picks the side,
                // so with tileSize 16 an offset of 9 picks side 2 and animation 5; in the air
                // downOrSpecial stays 6 and neither side branch below runs.
                case 3:
                    if (!inAir) {
                        if (this.lateralSpeed != 0) this.lateralSpeed = -(this.lateralSpeed >> 1);
                        this.skidding = false;
                        int auxTileVal = (this.y + camY) % Layer.tileSize;
                        if (auxTileVal > Layer.tileSize >> 1) {
                            downOrSpecial = 2;
                            if (this.currentAnimIndex != 5) this.setAnimation(5);
                        } else {
                            downOrSpecial = 4;
                            if (this.currentAnimIndex != 6) this.setAnimation(6);
                        }
                    }
                    break;
            }

            // Input and edge handling run only while game.enterIndex is negative; the grounded
            // speed update below runs either way.
            if (game.enterIndex < 0) {
                this.onDirt = action == 32;
                // Touching an edge cancels nitro, braking and skid and drops animations 21, 15 and
                // 32 back to 1.
                if (downOrSpecial == 2) {
                    this.skidding = false;
                    this.nitro = false;
                    this.braking = false;
                    if (this.currentAnimIndex == 21 || this.currentAnimIndex == 15 || this.currentAnimIndex == 32) {
                        this.setAnimation(1);
                    }
                    Level.instance.lookAheadTarget = Level.instance.track.startDelay != 0 ? 20480 : 14080;
                } else if (downOrSpecial == 4) {
                    this.skidding = false;
                    this.nitro = false;
                    this.braking = false;
                    if (this.currentAnimIndex == 21 || this.currentAnimIndex == 15 || this.currentAnimIndex == 32) {
                        this.setAnimation(1);
                    }
                    game.lookAheadTarget = 14080;
                }

                // Steering needs the car on the ground and out of collision recoil.
                if (!inAir) {
                    this.hitOffsetY = 0;

                    if (!this.airborne) {
                        // Key bit 4 steers toward smaller y and is refused while edge side 2 is
                        // touched, so the car cannot push further into that edge.
                        if (downOrSpecial != 2 && (trackFlags & 4) != 0) {
                            game.stuckFrames = 0;
                            this.slideCount++;
                            if (this.onDirt) {
                                // On dirt, the first nine frames reuse lateralSpeed's previous
                                // value; after that the step grows with slideCount, so steerLimit
                                // 200, speed 900, scrollLimit 20 and slideCount 10 give -(200 +
                                // 10*300/20) = -350.
                                if (this.slideCount > 9) {
                                    defaultSteer = track.scrollLimit;
                                    if (this.slideCount > defaultSteer) this.slideCount = defaultSteer;
                                    this.lateralSpeed = -(this.steerLimit + this.slideCount * (this.speed / 3) / defaultSteer);
                                }
                            } else {
                                defaultSteer = track.originX;
                                // Firm ground steers at once: steerLimit 200 and speed 900 give
                                // -500, about two pixels per frame.
                                this.lateralSpeed = -(this.steerLimit + this.speed / 3);
                            }
                            this.posY += this.lateralSpeed;
                            // Keeps skidding true once set and otherwise copies braking, so
                            // releasing the steer later re-applies key bit 1.
                            this.skidding = this.skidding ? this.skidding : this.braking;
                            this.nitro = false;
                            this.braking = false;
                            // Clears key bits 0x01 and 0x10 in the shared key state, so they are
                            // not seen next frame unless set again.
                            game.keyState &= 0xFFFFFFEE;
                            // The magnitude used here is kept for the dirt drift after the steer
                            // is released.
                            this.turnOffset = defaultSteer;
                            steered = true;
                            if (this.onDirt) {
                                if (this.slideCount == 1 && this.animState != 24) this.setAnimation(24);
                            } else if (this.currentAnimIndex != 17) {
                                this.setAnimation(17);
                            }
                        }
                        // Mirror of the branch above for key bit 2: moves toward larger y and is
                        // refused on edge side 4.
                        if (downOrSpecial != 4 && (trackFlags & 2) != 0) {
                            game.stuckFrames = 0;
                            this.slideCount++;
                            if (this.onDirt) {
                                if (this.slideCount > 9) {
                                    defaultSteer = track.scrollLimit;
                                    if (this.slideCount > defaultSteer) this.slideCount = defaultSteer;
                                    this.lateralSpeed = this.steerLimit + this.slideCount * (this.speed / 3) / defaultSteer;
                                }
                            } else {
                                defaultSteer = track.originX;
                                this.lateralSpeed = this.steerLimit + this.speed / 3;
                            }
                            this.posY += this.lateralSpeed;
                            this.skidding = this.skidding ? this.skidding : this.braking;
                            this.nitro = false;
                            this.braking = false;
                            game.keyState &= 0xFFFFFFEE;
                            // Larger-y steering is stored offset by 1000 so the drift code can
                            // tell the direction; a zero magnitude would leave 1000 and is stored
                            // as 0.
                            this.turnOffset = 1000 + defaultSteer;
                            if (this.turnOffset == 1000) this.turnOffset = 0;
                            steered = true;
                            if (this.onDirt) {
                                if (this.slideCount == 1 && this.animState != 25) this.setAnimation(25);
                            } else if (this.currentAnimIndex != 16) {
                                this.setAnimation(16);
                            }
                        }
                    }

                    // No steer this frame: slide count and step reset, and on dirt the car keeps
                    // drifting from turnOffset.
                    if (!steered) {
                        this.slideCount = 0;
                        this.lateralSpeed = 0;
                        if (this.onDirt && this.turnOffset > 0) {
                            int dx;
                            int savePos;
                            // Above 1000 the drift goes toward larger y; defaultSteer is still
                            // track.originX here, so speed 600, turnOffset 1010, steerLimit 200
                            // and originX 20 give dx = 100 + 10*200/20 = 200.
                            if ((savePos = this.turnOffset) > 1000) {
                                savePos -= 1000;
                                dx = this.speed / 6 + savePos * this.steerLimit / defaultSteer;
                            } else {
                                dx = -(this.speed / 6 + savePos * this.steerLimit / defaultSteer);
                            }
                            // One unit of decay per frame; reaching 1000 on the larger-y side
                            // resets to 0, so that drift ends the way the other side does at 0.
                            this.turnOffset--;
                            if (this.turnOffset == 1000) this.turnOffset = 0;
                            this.posY += dx;
                        }
                        Level.instance.lookAheadTarget = Level.instance.track.startDelay != 0 ? 20480 : 14080;
                        // Restores the terrain animation only when animState is above 2 and not 5,
                        // 6, 15, 21 or 32, the car is off dirt, hitTimer is not positive, and a
                        // scrolling track is not showing launch animation 4.
                        if ((!Track.scrollActive || this.animState != 4)
                                && (action != 32 && this.animState > 2 && this.animState != 21 && this.animState != 15 && this.animState != 32 && this.animState != 6 && this.animState != 5)
                                && this.hitTimer <= 0) {
                            this.reactTo(action, track);
                            // A latched skid re-raises key bit 1 in the local copy, so the branch
                            // below restarts braking in this same frame.
                            if (this.skidding) {
                                this.skidding = false;
                                trackFlags |= 1;
                            }
                        }
                    }

                    if (this.onDirt) {
                        terrainOffset = track.rightDirection;
                    }
                } else {
                    // In the air, half the steering step carries on and the mask index is cleared.
                    this.posY += this.lateralSpeed / 2;
                    this.maskIndex = 0;
                }

                // Key priority: bit 8 beats 0x10, which beats bit 1, so at most one of these runs
                // per frame.
                if (!noSpinout && (trackFlags & 8) != 0) {
                    game.stuckFrames = 0;
                    this.skidding = false;
                    this.nitro = false;
                    this.braking = false;
                    savedMax = false;
                    // lookAheadTarget uses the same 1/256-pixel scale as posX: 7680 is 30 px and
                    // 20480 is 80 px.
                    game.lookAheadTarget = 7680;
                    this.targetSpeed = this.speedLevels[3];
                    if (this.currentAnimIndex == 21 || this.currentAnimIndex == 15 || this.currentAnimIndex == 32) {
                        this.reactTo(action, track);
                    }
                } else if ((trackFlags & 0x10) != 0 && track.startDelay == 0 && !track.autoReset) {
                    game.stuckFrames = 0;
                    if (wasResetFrame && this.canPass) {
                        this.userData |= 0x200;
                    } else if (game.energy > 0 && (downOrSpecial & 6) == 0) {
                        this.braking = true;
                        wasNitro = this.nitro;
                        this.nitro = true;
                    }
                } else if ((trackFlags & 1) != 0) {
                    game.stuckFrames = 0;
                    if ((downOrSpecial & 6) == 0) this.braking = true;
                    this.skidding = false;
                }
            }

            // Speed update for a grounded car, run even while enterIndex blocks input.
            if (!inAir) {
                boolean hitDetected;
                // An active nitro ignores terrain: action becomes 0 and dust is not tested.
                if (this.braking && this.nitro) {
                    action = 0;
                    hitDetected = false;
                } else {
                    hitDetected = track.hitsDust(this, false);
                }

                // Action 16 or dust caps targetSpeed at speedLevels[1]; with savedMax true the cap
                // is written even when the target is lower, so it resets the target to that level.
                if (action == 16 || hitDetected) {
                    if (hitDetected) game.hitState = 1;
                    short impactCap = this.speedLevels[1];
                    if (this.targetSpeed > impactCap || savedMax) this.targetSpeed = impactCap;
                    this.maskIndex = track.moveMode;
                    this.skidding = false;
                    this.nitro = false;
                    this.braking = false;
                    game.keyState &= 0xFFFFFFEE;
                    terrainOffset = track.rightDirection;
                    Level.instance.lookAheadTarget = Level.instance.track.startDelay != 0 ? 20480 : 14080;
                    if (this.currentAnimIndex == 2 || this.currentAnimIndex == 15 || this.currentAnimIndex == 32 || this.currentAnimIndex == 21) {
                        if (this.currentAnimIndex != track.cellScale) this.setAnimation(track.cellScale);
                    }
                } else if (action == 1) {
                    game.hitState = 1;
                    this.targetSpeed = this.speedLevels[2];
                    this.skidding = false;
                    this.nitro = false;
                    this.braking = false;
                    this.maskIndex = track.moveMode;
                    game.keyState &= 0xFFFFFFEE;
                    terrainOffset = track.rightDirection;
                    Level.instance.lookAheadTarget = Level.instance.track.startDelay != 0 ? 20480 : 14080;
                    if (!this.airborne && this.currentAnimIndex != track.cellScale && !steered) {
                        this.setAnimation(track.cellScale);
                    }
                    // Entering action 1 from action 0 within Config.nearDistance of the player,
                    // while the player is out of recoil and its penaltyTimer is below 0, gives the
                    // player setPenalty(3, 4).
                    if (this.prevAction == 0 && !player.airborne && player.penaltyTimer < 0
                            && Math.abs(this.x - player.x) < Config.nearDistance) {
                        player.setPenalty(3, 4);
                    }
                } else {
                    this.maskIndex = track.spawnMode;
                    if (this.currentAnimIndex == 2) this.setAnimation(1);
                    if (savedMax) this.targetSpeed = this.speedLevels[0];
                }

                // The step is accel unless the brake branch swaps in brakeRate above baseTopSpeed.
                int step = this.accel;
                // stuckFrames counts frames without braking and any handled key resets it; past
                // 120 the target drops to speedLevels[2].
                if (!this.braking) game.stuckFrames++;
                if (game.stuckFrames > 120) {
                    this.targetSpeed = this.speedLevels[2];
                    this.skidding = false;
                    this.nitro = false;
                    this.braking = false;
                    game.lookAheadTarget = 7680;
                }

                // Scaling waits for turnDir 0, so not during a launch. Nitro spends one energy per
                // frame for 348/256, turning 1000 into 1359; otherwise 300/256 gives 1171, or
                // 264/256 gives 1031 with an overlay layer.
                if (this.braking && this.turnDir == 0) {
                    if (game.energy > 0 && this.nitro) {
                        game.stuckFrames = 0;
                        game.energy--;
                        this.targetSpeed = this.targetSpeed * 348 >> 8;
                        if (this.currentAnimIndex != 15 && this.currentAnimIndex != 32) {
                            // Animation 32 when nitro was already on before this frame's key
                            // check, 15 for a fresh start.
                            this.setAnimation(wasNitro ? 32 : 15);
                        }
                        Level.instance.lookAheadTarget = 30720;
                    } else {
                        game.stuckFrames++;
                        this.targetSpeed = this.targetSpeed * (track.overlayLayer == null ? 300 : 264) >> 8;
                        if (this.currentAnimIndex != 21) this.setAnimation(21);
                        game.lookAheadTarget = 20480;
                    }
                    if (this.speed > this.baseTopSpeed) {
                        step = this.brakeRate;
                    }
                }

                this.targetSpeed += this.pendingBoost;

                // With a nonzero startDelay, trail contact sets game.hitState: shake grows by 3
                // per frame in contact (net 2 after the decrement below), and hitState clears once
                // shake reaches track.viewHeight.
                if (track.startDelay != 0) {
                    if (game.trailHit(player, this.x, this.y + camY)) {
                        this.shake += 3;
                        if (this.shake >= game.track.viewHeight) {
                            game.hitState = 0;
                        }
                        if (this.shake > 150) this.shake = 150;
                    } else if (this.posX <= player.posX) {
                        if (this.shake >= game.track.midHeight) {
                            game.hitState = 0;
                        } else {
                            game.hitState = 1;
                        }
                    } else {
                        game.hitState = 0;
                    }
                }

                if (this.shake > 0) {
                    this.targetSpeed += track.startDelay;
                    this.shake--;
                }

                // targetSpeed stays at 1 or more, and at most maxSpeed while scrolling is active.
                if (this.targetSpeed < 1) this.targetSpeed = 1;
                if (Track.scrollActive && this.targetSpeed > this.maxSpeed) this.targetSpeed = this.maxSpeed;

                // Speed rises by step, or by a third of the gap during recoil, and is clamped at
                // the target: speed 1000, target 1200 and step 64 give 1064. Falling uses decel
                // with the same clamp.
                if (this.targetSpeed > this.speed) {
                    if (this.airborne) {
                        this.speed += (this.targetSpeed - this.speed) / 3;
                    } else {
                        this.speed += step;
                    }
                    if (this.speed > this.targetSpeed) this.speed = this.targetSpeed;
                } else {
                    this.speed -= this.decel;
                    if (this.speed < this.targetSpeed) this.speed = this.targetSpeed;
                }
            }

            // These camera overrides run after the speed update and take precedence over earlier
            // look-ahead choices.
            if (track.autoReset && player.posX < this.posX) {
                game.lookAheadTarget = 43520;
            }
            if (track.scrolled) {
                game.lookAheadTarget = Level.screenWidth >> 1 << 8;
            }

            // Recoil keeps lateralVel at 83 percent per frame, so 1000 becomes 830 and then 688;
            // on the last frame it is zeroed and airborne cleared.
            this.recoilTimer--;
            if (this.recoilTimer >= 0) {
                this.lateralVel *= 83;
                this.lateralVel /= 100;
                if (this.recoilTimer == 0) {
                    this.lateralVel = 0;
                    this.airborne = false;
                }
            }
        } else {
            // Returning mode heads for targetX and targetY without a clamp; computeSteer divides
            // by speed, so speed must be nonzero.
            this.lateralVel = this.computeSteer(this.targetX, this.targetY, this.x, this.posY >> 8, false);
        }

        // The lateral move is applied before the camera update and the forward move after it;
        // nitro passes 4 to updateCamera instead of 24.
        this.posY += this.lateralVel;
        game.updateCamera(this.nitro ? 4 : 24, 12, true);
        this.posX += this.speed;
        // Launch height goes to altitude when game.followPlayer is set, otherwise it is subtracted
        // from hitOffsetY.
        if (game.followPlayer) {
            this.altitude += this.speed * this.turnDir >> 7;
        } else {
            this.hitOffsetY -= this.speed * this.turnDir >> 7;
        }

        this.x = this.posX >> 8;
        this.y = this.posY >> 8;

        if (!game.returning) {
            int trackY;
            // Keeps track-space y between 12 + hudOffset and mainLayer.height - 10: with hudOffset
            // 20 and camY 100, a car above track y 32 gets posY = (32 - 100) << 8.
            if ((trackY = this.y + camY) < 12 + game.hudOffset) {
                this.posY = 12 + game.hudOffset - camY << 8;
                this.y = this.posY >> 8;
            } else if (trackY > track.mainLayer.height - 10) {
                this.posY -= (trackY - track.mainLayer.height + 10) << 8;
                this.y = this.posY >> 8;
            }
        }

        this.hitOffsetY += this.dy << 8;
        // This path keeps y in screen space, so camY is passed to put the wings in track space.
        this.syncWings(action, this.prevAction, camY);

        // Bit 15 of the stored x marks a fast, grounded, non-launching frame; x must fit in 15
        // bits for the flag to stay separate.
        int speedFlags = this.speed > this.baseTopSpeed >> 1 ? 0x8000 : 0;
        if (inAir || this.turnDir != 0) speedFlags = 0;
        this.speedHistory[this.historyIndex++] = (short) (this.x | speedFlags);
        this.speedHistory[this.historyIndex++] = (short) this.y;
        this.speedHistory[this.historyIndex++] = terrainOffset;
        // 150 is a multiple of 3, so a triple never straddles the wrap.
        if (this.historyIndex >= 150) this.historyIndex = 0;
        // Nitro ends once game.energy is spent.
        if (game.energy <= 0 && this.nitro) this.nitro = false;

        this.prevAction = action;
        return action;
    }

    /** Update a car that follows the track's path cells; also resolves collisions with {@code other}. */
    public final int updateRace(Level game, Track track, int camY, boolean checkAux, Racer other, boolean doCollision) {
        // The sprites advance even for an idle car, before the early return.
        this.update();
        this.shadow.update();

        int action = 0;
        if (this.idle) return 0;

        boolean inAir = false;
        boolean isStart = false;
        short terrainOffset = track.leftDirection;

        if (!game.returning) {
            // The timer keeps going below 0 after the penalty ends; reaching 1 is the point where
            // pendingFlags returns to 1.
            this.penaltyTimer--;
            if (this.penaltyTimer == 1) {
                this.pendingFlags = 1;
            }

            // forceNextLoc asks for a fresh steer toward the current CellBlock at the end of the
            // frame.
            boolean forceNextLoc = false;
            CellBlock[] locs = CellBlock.current;
            int locX = this.x;

            if (locs.length > 0 && checkAux) {
                CellBlock loc = locs[this.segmentIndex];
                // With an overlay layer index, x is shifted left by track.layerWidth before
                // comparing with CellBlock starts and before steering.
                if (track.overlayLayerIndex > -1) locX -= track.layerWidth;

                // Passing a point's start picks the next one: a point with no successors resets
                // the chain and returns to segment 0, otherwise a random successor is drawn, so
                // count 3 and a random 7 pick successors[firstIndex + 1].
                if (locX > loc.start) {
                    if (loc.count == 0) {
                        CellBlock.reset(track.layerWidth);
                        this.segmentIndex = 0;
                    } else {
                        int rand = Level.nextRandom(8) % loc.count;
                        this.segmentIndex = CellBlock.successors[loc.firstIndex + rand];
                    }
                    forceNextLoc = true;
                    // Keeps speed above zero so the steering step below can run and its division
                    // by speed stays valid.
                    if (this.speed == 0) this.speed = 1;
                }
            }

            inAir = (this.userData & 0xC0) != 0;
            // The third argument is true only when this car is the player.
            int rawFlags = track.queryLayerFlags(this.x, (this.posY >> 8) + camY, this == game.player);

            if ((this.userData & 0xC0) == 0x80) {
                this.tickLaunch(false);
            }

            if (Level.instance.triggerSprite != null && (rawFlags & 0x24) == 36) {
                track.spawnDust(this.x, this.y, false);
                rawFlags = 0;
            }

            int downOrSpecial = rawFlags & 6;
            isStart = (action = rawFlags & ~6) == 32;
            int terrainFlags = 0;

            // Only the player bounces off edges; for other cars terrainFlags stays 0 and they rely
            // on the edge push further down.
            if (this == game.player) {
                if ((downOrSpecial & 4) != 0) terrainFlags += 2;
                if ((downOrSpecial & 2) != 0) terrainFlags += 1;

                switch (terrainFlags) {
                    case 1:
                        // Edge bounce reflects lateralVel at half strength with a floor of 256,
                        // one pixel per frame, so -100 becomes 50 and is raised to 256.
                        if (this.lateralVel <= 0) {
                            this.lateralVel = -(this.lateralVel >> 1);
                            if (this.lateralVel < 256) this.lateralVel = 256;
                        }
                        break;
                    case 2:
                        if (this.lateralVel >= 0) {
                            this.lateralVel = -(this.lateralVel >> 1);
                            if (this.lateralVel > -256) this.lateralVel = -256;
                        }
                        break;
                    // Two-sided contact picks a side by position inside the tile as in updateFrame
                    // and sets hitTimer to 8.
                    case 3:
                        if (!inAir) {
                            if (this.lateralVel <= 0) {
                                this.lateralVel = -(this.lateralVel >> 1);
                                if (this.lateralVel < 256) this.lateralVel = 256;
                            } else if (this.lateralVel > 0) {
                                this.lateralVel = -(this.lateralVel >> 1);
                                if (this.lateralVel > -256) this.lateralVel = -256;
                            }
                            int auxTileVal = this.y % Layer.tileSize;
                            if (auxTileVal > Layer.tileSize >> 1) {
                                downOrSpecial = 2;
                                if (this.currentAnimIndex != 5) this.setAnimation(5);
                            } else {
                                downOrSpecial = 4;
                                if (this.currentAnimIndex != 6) this.setAnimation(6);
                            }
                            this.hitTimer = 8;
                        }
                        break;
                }
            }

            this.maskIndex = 0;

            // Speed logic is skipped in the air and on the player's edge-contact frames.
            if (!inAir && terrainFlags == 0) {
                // Once targetSpeed is 0, the terrain and gap logic stay skipped and speed only
                // falls.
                if (this.targetSpeed > 0) {
                    if (action == 16 || track.hitsDust(this, false)) {
                        // Each terrain case takes a level times pendingFlags and the matching drag
                        // percentage from speedTable.
                        this.targetSpeed = this.speedLevels[1] * this.pendingFlags;
                        this.dragFactor = this.speedTable[1];
                        this.nitro = false;
                        this.braking = false;
                        this.maskIndex = track.moveMode;
                        terrainOffset = track.rightDirection;
                        if (this.currentAnimIndex == 1 && this.currentAnimIndex != track.cellScale) {
                            this.setAnimation(track.cellScale);
                        }
                    } else if (action == 1) {
                        this.targetSpeed = this.speedLevels[2] * this.pendingFlags;
                        this.dragFactor = this.speedTable[2];
                        this.nitro = false;
                        this.braking = false;
                        this.maskIndex = track.moveMode;
                        terrainOffset = track.rightDirection;
                        if (this.currentAnimIndex == 1 && this.currentAnimIndex != track.cellScale) {
                            this.setAnimation(track.cellScale);
                        }
                    } else {
                        this.maskIndex = track.spawnMode;
                        this.targetSpeed = this.speedLevels[0] * this.pendingFlags;
                        this.dragFactor = this.speedTable[0];
                        if (this.currentAnimIndex == 2) this.setAnimation(1);
                        if (isStart) terrainOffset = track.rightDirection;
                    }

                    // pendingFlags 0 holds targetSpeed at 1.
                    if (this.pendingFlags == 0) {
                        this.targetSpeed = 1;
                    } else {
                        this.hitOffsetY = 0;
                        // Gap in whole pixels, positive when other is ahead.
                        int gap = other.posX - this.posX >> 8;

                        // Rubber band in percent, divided by 100 below: a running boost keeps
                        // boostMultiplier, a gap beyond overtakeRange starts one, a gap below
                        // slowRange uses brakeMultiplier, otherwise dragFactor applies. Target
                        // 1000 with gap 300, overtakeRange 200 and boostMultiplier 130 gives 1300.
                        if (this.boostTimer > 0) {
                            this.boostTimer--;
                            if (this.hitTimer < 1) {
                                // While hitTimer is positive (set to 8 by an edge bounce), a
                                // running boost holds 100 percent instead of boostMultiplier.
                                this.targetSpeed *= this.boostMultiplier;
                            } else {
                                this.targetSpeed *= 100;
                            }
                            if (this.boostTimer == 0) this.boosting = false;
                        } else if (gap > this.overtakeRange && this.hitCount <= this.maxHits) {
                            this.targetSpeed *= this.boostMultiplier;
                            if (!this.boosting) {
                                this.hitCount++;
                                this.boosting = true;
                                this.boostTimer = this.boostDuration;
                                // With maxHits 3, boosts one to three run; the fourth attempt
                                // makes hitCount 4 and stops the car with targetSpeed and
                                // pendingFlags at 0.
                                if (this.hitCount > this.maxHits) {
                                    this.targetSpeed = 0;
                                    this.pendingFlags = 0;
                                    // A restart is requested only on a non-scrolling track that is
                                    // not the last, when this car's scale is at least
                                    // game.trackIndex.
                                    if (!Track.scrollActive && game.trackIndex < game.tracks.length - 1 && this.scale >= game.trackIndex) {
                                        Track.restartPending = true;
                                    }
                                } else if (this.currentAnimIndex != 21) {
                                    this.setAnimation(21);
                                }
                            }
                        } else if (gap < this.slowRange) {
                            this.targetSpeed *= this.brakeMultiplier;
                            if (this.currentAnimIndex == 21 || this.currentAnimIndex == 15 || this.currentAnimIndex == 32) {
                                this.reactTo(action, track);
                            }
                        } else {
                            this.targetSpeed *= this.dragFactor;
                            if (action == 0 && this.currentAnimIndex != 21 && (this.userData & 0x100) == 0) {
                                this.setAnimation(21);
                            }
                        }
                        this.targetSpeed /= 100;
                    }
                }

                // On tracks without an overlay, the player cannot target more than twice other's
                // speed unless it is over 80 px behind it.
                if (this == game.player && track.overlayLayer == null && this.x > other.x - 80 && this.targetSpeed > other.speed << 1) {
                    this.targetSpeed = other.speed << 1;
                }

                // savedSpeed detects a speed change this frame, which triggers a re-steer below.
                int savedSpeed = this.speed;

                if (this.targetSpeed > this.speed) {
                    // In recoil with enterIndex below 1, speed closes a third of the gap.
                    // Otherwise the step is track.timerLimit when positive, else accel, tripled
                    // while penaltyTimer is positive, plus one more step when pendingFlags exceeds
                    // 1: accel 40 with both gives 160.
                    if (this.airborne && game.enterIndex < 1) {
                        this.speed += (this.targetSpeed - this.speed) / 3;
                    } else {
                        if (this.penaltyTimer > 0) {
                            this.speed += 3 * (track.timerLimit <= 0 ? this.accel : track.timerLimit);
                        } else {
                            this.speed += track.timerLimit <= 0 ? this.accel : track.timerLimit;
                        }
                    }
                    if (this.pendingFlags > 1) {
                        this.speed += track.timerLimit <= 0 ? this.accel : track.timerLimit;
                    }
                    if (this.speed > this.targetSpeed) this.speed = this.targetSpeed;
                } else if (this.airborne) {
                    this.speed -= (this.speed - this.targetSpeed) / 7;
                    if (this.speed < this.targetSpeed) this.speed = this.targetSpeed;
                } else {
                    this.speed -= this.decel;
                    if (this.speed < this.targetSpeed) this.speed = this.targetSpeed;
                }

                // Recoil damping as in updateFrame, except that at the end a car with path points
                // keeps lateralVel and sets forceNextLoc.
                this.recoilTimer--;
                if (this.recoilTimer >= 0) {
                    this.lateralVel *= 83;
                    this.lateralVel /= 100;
                    if (this.recoilTimer == 0) {
                        this.airborne = false;
                        if (locs != null && locs.length > this.segmentIndex) {
                            forceNextLoc = true;
                        } else {
                            this.lateralVel = 0;
                        }
                    }
                }

                // Edge side 2 pushes toward larger y and side 4 toward smaller, by half the speed;
                // speed 1024 moves 2 px.
                if (downOrSpecial == 2) {
                    this.posY += this.speed >> 1;
                    this.skidding = false;
                    this.nitro = false;
                    this.braking = false;
                } else if (downOrSpecial == 4) {
                    this.posY -= this.speed >> 1;
                    this.skidding = false;
                    this.nitro = false;
                    this.braking = false;
                }

                // Re-steers toward the current point, clamped to plus or minus steerLimit, when
                // forceNextLoc is set with recoilTimer negative or when speed changed this frame.
                if (this.speed > 0 && !this.airborne && !inAir
                        && (forceNextLoc && this.recoilTimer < 0 || this.speed != savedSpeed && locs.length > 0)) {
                    CellBlock dest = locs[this.segmentIndex];
                    this.lateralVel = this.computeSteer(dest.start, dest.height, locX, this.y, true);
                }
            }
        } else {
            this.lateralVel = this.computeSteer(this.targetX, this.targetY, this.x, this.posY >> 8, false);
        }

        this.posY += this.lateralVel;
        this.posX += this.speed;
        this.x = this.posX >> 8;
        // In this path y ends in track space (posY stays screen-relative), unlike updateFrame.
        this.y = this.posY >> 8;
        this.y += camY;
        this.hitOffsetY += this.dy << 8;

        int speedFlags = this.speed > this.baseTopSpeed >> 1 ? 0x8000 : 0;
        if (inAir) speedFlags = 0;
        this.speedHistory[this.historyIndex++] = (short) (this.x | speedFlags);
        this.speedHistory[this.historyIndex++] = (short) this.y;
        this.speedHistory[this.historyIndex++] = terrainOffset;
        if (this.historyIndex >= 150) this.historyIndex = 0;

        if (!game.returning) {
            // other.y is shifted by camY for the overlap test and shifted back afterwards.
            other.y += camY;
            // A car with bit 0x40, set when a launch countdown ends, takes part in no collision.
            boolean combinedFlags = (other.userData & 0x40) == 0 && (this.userData & 0x40) == 0;

            // recoilTimer below 2 lets a car in the last frame of recoil collide again.
            if (doCollision && this.recoilTimer < 2 && combinedFlags && this.overlaps(other)) {
                // The car behind is slowed by applyImpact using the leader's speed; the leader
                // gets applyKick and gains speed. A sideways offset over 2 px also plays 27 or 28
                // by side and sets bit 0x100, which keeps drag animation 21 from replacing it.
                if (other.posX < this.posX) {
                    other.applyImpact(other.posY - this.posY, Level.impactForce, this.speed, track.rangeMin, true);
                    other.skidding = false;
                    other.nitro = false;
                    other.braking = false;
                    game.keyState &= 0xFFFFFFEE;
                    other.reactTo(action, track);
                    int kickDiff = this.posY - other.posY;
                    this.applyKick(kickDiff, Level.impactForceAlt, other.speed, track.rangeMax);
                    if (Math.abs(kickDiff) >> 8 > 2) {
                        this.userData |= 0x100;
                        this.setAnimation(kickDiff > 0 ? 27 : 28);
                    }
                } else {
                    this.applyImpact(this.posY - other.posY, Level.impactForce, other.speed, track.rangeMin, true);
                    int kickDiff = other.posY - this.posY;
                    other.applyKick(kickDiff, Level.impactForceAlt, this.speed, track.rangeMax);
                    if (Math.abs(kickDiff) >> 8 > 2) {
                        other.userData |= 0x100;
                        other.setAnimation(kickDiff > 0 ? 27 : 28);
                        other.skidding = false;
                        other.nitro = false;
                        other.braking = false;
                    }
                }
            }

            other.y -= camY;

            // Offset 0, because y already includes camY here.
            this.syncWings(action, this.prevAction, 0);
        }

        this.prevAction = action;
        return action;
    }

    /**
     * Returns the per-frame fixed-point posY step that reaches targetY by the time the car covers
     * the horizontal gap at its current speed. this.speed must be nonzero or the division throws.
     */
    private final int computeSteer(int targetX, int targetY, int x, int y, boolean clamp) {
        int frames;
        // A target at or behind x gives 1 frame, so the whole vertical gap becomes one step before
        // any clamp. Target 100 px ahead at speed 512 takes 50 frames, so a 20 px rise gives 5120
        // / 50 = 102 per frame.
        if ((frames = (targetX - x << 8) / this.speed) <= 0) frames = 1;
        int steering = (targetY - y << 8) / frames;

        if (clamp) {
            if (steering > this.steerLimit) steering = this.steerLimit;
            else if (steering < -this.steerLimit) steering = -this.steerLimit;
        }

        // Above 320 shows animation 16 and below -320 animation 17, unless dirt slide 24 or 25 is
        // playing; smaller steps keep the current animation.
        if (this.currentAnimIndex != 24 && this.currentAnimIndex != 25) {
            if (steering > 320) {
                if (this.currentAnimIndex != 16) this.setAnimation(16);
            } else if (steering < -320 && this.currentAnimIndex != 17) {
                this.setAnimation(17);
            }
        }
        return steering;
    }

    /** Apply collision impact: reduce speed and steer spin. */
    public final void applyImpact(int spinForce, int spinDivisor, int otherSpeed, int spinMultiplierPct, boolean doBounce) {
        // Recoil lasts 6 frames when otherSpeed exceeds half baseTopSpeed, else 3. A 10 px offset
        // (2560) with spinDivisor 50 gives lateralVel 512, and otherSpeed 1000 at 30 percent
        // removes 300 speed, with a floor of 256.
        this.recoilTimer = otherSpeed > this.baseTopSpeed >> 1 ? 6 : 3;
        this.lateralVel = spinForce * 10 / spinDivisor;
        this.speed -= otherSpeed * spinMultiplierPct / 100;
        if (this.speed < 256) this.speed = 256;
        this.skidding = false;
        this.nitro = false;
        this.braking = false;
        if (doBounce) this.airborne = true;
        // Bit 0x20 also resets the camera look-ahead to its default.
        if ((this.userData & 0x20) != 0) {
            Level.instance.lookAheadTarget = Level.instance.track.startDelay != 0 ? 20480 : 14080;
        }
    }

    /** Apply a side kick from a collision; adds speed. */
    public final void applyKick(int spinForce, int spinDivisor, int otherSpeed, int offsetMultiplierPct) {
        // Same recoil length and sideways formula as applyImpact, but speed grows by the
        // percentage of otherSpeed and airborne is set without a doBounce choice.
        this.recoilTimer = otherSpeed > this.baseTopSpeed >> 1 ? 6 : 3;
        this.lateralVel = spinForce * 10 / spinDivisor;
        this.speed += otherSpeed * offsetMultiplierPct / 100;
        this.nitro = false;
        this.braking = false;
        this.airborne = true;
    }

    private void syncWings(int action, int prevAction, int offsetY) {
        // A null right wing means the track gave this slot no wings.
        if (this.wingRight == null) return;

        // Wings show while action 16 lasts, on the frame it ends, and while the right wing is on
        // animation 2; entering 16 plays 0 and leaving plays 2.
        boolean showWings = action == 16 || prevAction == 16 || this.wingRight.currentAnimIndex == 2;
        this.wingRight.visible = showWings;
        this.wingLeft.visible = showWings;

        if (action == 16 && prevAction != 16) {
            this.wingRight.setAnimation(0);
            this.wingLeft.setAnimation(0);
        } else if (action != 16 && prevAction == 16) {
            this.wingRight.setAnimation(2);
            this.wingLeft.setAnimation(2);
        }

        this.wingRight.update();
        this.wingLeft.update();
        // Both wings sit 18 px behind x, one 9 px below and one 8 px above y plus offsetY.
        this.wingRight.x = this.x - 18;
        this.wingLeft.x = this.x - 18;
        this.wingRight.y = this.y + offsetY + 9;
        this.wingLeft.y = this.y + offsetY - 8;
    }

    /** Reset the car's speed profile and place it on the starting grid. */
    public final void resetTo(Track track, int speedIndex, int index, int divisor1, int divisor2, int divisor3) {
        // Same steerLimit rule as placeAt.
        this.speedLevels = track.pathNodes;
        if ((this.userData & 0x20) != 0) {
            this.steerLimit = track.triggerX / 3;
        } else {
            this.steerLimit = track.startX;
        }
        this.turnOffset = 0;
        this.turnDir = 0;
        // Grid of rows of three, 70 px apart along x with lanes 36 px apart: index 4 gives
        // spawnDelay + 70 and fadeSpeed + 5, index 0 gives fadeSpeed - 31.
        this.posX = track.spawnDelay + index / 3 * 70 << 8;
        this.posY = track.fadeSpeed + index % 3 * 36 - 36 + 5 << 8;
        this.x = this.posX >> 8;
        this.y = this.posY >> 8;
        this.targetX = 0;
        this.targetY = 0;
        this.altitude = 0;
        this.speed = 0;
        this.targetSpeed = 0;
        // Rates are fractions of the chosen level: baseSpeed 1200 with divisor 20 gives 60. accel
        // is left 0, and updateRace uses track.timerLimit instead when it is positive.
        this.baseSpeed = this.speedLevels[speedIndex];
        this.accel = 0;
        this.dragRate = this.baseSpeed / divisor1;
        this.decel = this.baseSpeed / divisor2;
        this.brakeRate = this.baseSpeed / divisor3;
        this.penaltyTimer = 0;
        this.baseTopSpeed = this.speedLevels[0];
        // 400/256 of the top speed.
        this.maxSpeed = this.baseTopSpeed * 400 >> 8;
        this.visible = true;
        this.hitCount = 0;
    }

    /** Place car at its starting grid position before the race begins. */
    public final void placeOnGrid(int playerIndex, int finishX, Track track, int camY) {
        // idle is cleared first so the setAnimation call below is not ignored; bits 0x40 and 0x80
        // are cleared to end any launch state.
        this.speed = 0;
        this.targetSpeed = 0;
        this.accel = 0;
        this.decel = 0;
        this.brakeRate = 0;
        this.penaltyTimer = 0;
        this.turnOffset = 0;
        this.turnDir = 0;
        this.userData &= 0xFFFFFF3F;
        this.attachWings(track, false);
        this.maskIndex = track.spawnMode;
        this.skidding = false;
        this.nitro = false;
        this.braking = false;
        this.idle = false;

        if (this.scale < playerIndex) {
            this.visible = false;
            // Cars with scale below playerIndex start 150 px behind finishX, inactive, with a target
            // 150 px ahead.
            this.posX = finishX - 150 + this.scale / 3 * 70 << 8;
            // The lane comes from (racerCount - scale) % 3.
            this.posY = track.fadeSpeed + (Level.instance.racerCount - this.scale) % 3 * 36 - 36 + 5 << 8;
            this.x = this.posX >> 8;
            this.targetX = this.x + 150;
            this.targetY = this.posY >> 8;
            this.y = this.targetY;
            this.y += camY;
        } else {
            this.visible = true;
            // The car whose scale + 1 equals racerCount gets winAnim, the others animation 0; a
            // negative winAnim also gives 0.
            int idx = this.scale + 1;
            int anim = idx == Level.instance.racerCount ? Level.instance.winAnim : -1;
            this.posX = finishX + idx / 3 * 70 << 8;
            this.posY = track.fadeSpeed + (Level.instance.racerCount - idx) % 3 * 36 - 36 + 5 << 8;
            this.x = this.posX >> 8;
            this.targetX = this.x;
            this.targetY = this.posY >> 8;
            this.y = this.targetY;
            this.y += camY;
            this.setAnimation(anim < 0 ? 0 : anim);
            this.update();
        }

        // Set last so the chosen pose is frozen and both update methods return at once.
        this.idle = true;
    }

    /** Stop the car and freeze it with the given animation. */
    public final void stopAt(int animation) {
        // pendingFlags and targetSpeed at 0 make updateRace skip its terrain and gap logic; the
        // animation is set before idle so it is not ignored.
        this.pendingFlags = 0;
        this.targetSpeed = 0;
        this.speed = 0;
        this.accel = 0;
        this.decel = 0;
        this.setAnimation(animation);
        this.idle = true;
    }

    /**
     * Attach or re-attach the pair of wing sprites for this car's slot.
     * @param isPlayer true = use the pair at index 10-11.
     */
    public final void attachWings(Track track, boolean isPlayer) {
        // Wing pairs sit at scale * 2 and scale * 2 + 1 in idleSprites, the isPlayer pair at 10
        // and 11.
        int idx = this.scale * 2;
        if (isPlayer) idx = 10;
        this.wingRight = track.idleSprites[idx];
        this.wingLeft = track.idleSprites[idx + 1];
        // An empty slot leaves wingRight null, which syncWings treats as no wings; only filled
        // pairs get userData and groupId 6.
        if (this.wingRight == null) return;

        this.wingRight.userData = 6;
        this.wingLeft.userData = 6;
        this.wingRight.groupId = 6;
        this.wingLeft.groupId = 6;
    }

    public final String toString() {
        // Gives "Car player" for Level.instance.player and "Car opponent " plus scale for any
        // other car.
        return new StringBuffer().append("Car ").append(this == Level.instance.player ? "player" : new StringBuffer().append("opponent ").append(this.scale).toString()).toString();
    }
}
