// Movement, collision, spawning and interaction logic for a game entity.
public class Entity {
    /**
     * Positions are in 1/256 px; >> 8 gives pixels, and tiles are 22 px.
     */
    int posX;
    int posY;
    int baseSpeed;
    int kind;
    int flags;
    int emptyMarker = 999;
    int state;
    int facing;
    int timer;
    int cooldown;
    Object[] frames;
    int animId;
    int animStep;
    int[] bounds;
    int[] params;
    Entity target;
    Entity partner;
    static Hero player;
    static Entity lastEntity;
    static Entity activeActor;
    private static int[] workRect = new int[4];
    private Object[] altFrames;
    private static int[] BOUNCE_TABLE = {0, -1, -2, -3, -4, -5, -4, -3, -2, -1};
    private static int frameTick;
    static int activeCount;
    /**
     * The row is picked by scratch2[0] and the column by the cap, 0..6, in updateTransfer.
     */
    private static short[][] speedTable = {{2500, 2800, 3100, 3500, 3900, 4400, 4400},
            {-2200, 0, 1000, 1500, 2200, 3300, 3800}};
    int[] scratch2;
    private static int tileColumn;
    private static int tileRow;
    private static int tileValue;
    private static int[] sourceRect = new int[4];
    private static int[] targetRect = new int[4];
    private int offsetX;
    private int offsetY;
    private static int searchIndex;
    private static int searchCount;

    /**
     * 11 px in 1/256 units, half of a 22 px tile.
     */
    private static final int COL_DEPTH = 2816;
    private static final int SLOPE_STEP = 512;
    private static final int SLOPE_INC = 1024;
    private static final int SLOPE_MAX = 4096;
    private static final int KIND_VEHICLE = 19211;
    private static final int KIND_TRAP = 60;
    private static final int KIND_BOSS = 62;
    private static final int KIND_DOOR = 17219;
    private static final int KIND_FLOOR = 42;

    final boolean updateSlide() {
        // Adding half a tile before dividing picks the pair qCol-1 and qCol around posX; e.g. posX
        // at 30 px gives (30 + 11) / 22 = 1, so tiles 0 and 1 are tested.
        int qCol = ((this.posX + COL_DEPTH) >> 8) / 22;
        int qRow = ((this.posY >> 8)) / 22;
        boolean rightSolid = isSolid(Game.tileAt(qCol, qRow + 1));
        boolean leftSolid = isSolid(Game.tileAt(qCol - 1, qRow + 1));
        // With only one of the two tiles below solid, the entity also shifts 8 px away from it.
        // When both are solid nothing moves, false is returned and params[2] is left as is.
        if (rightSolid && !leftSolid) {
            this.posX -= 2048;
            // Falls by the stored speed plus 2 px, then speeds up 4 px per call with a 16 px cap,
            // so the drops run 2, 6, 10, 14, 18 px and then stay at 18 px.
            this.posY += this.params[2] + SLOPE_STEP;
            this.params[2] += SLOPE_INC;
            if (this.params[2] > SLOPE_MAX) {
                this.params[2] = SLOPE_MAX;
            }
            return true;
        } else if (!rightSolid && leftSolid) {
            this.posX += 2048;
            this.posY += this.params[2] + SLOPE_STEP;
            this.params[2] += SLOPE_INC;
            if (this.params[2] > SLOPE_MAX) {
                this.params[2] = SLOPE_MAX;
            }
            return true;
        } else if (!rightSolid && !leftSolid) {
            this.posY += this.params[2] + SLOPE_STEP;
            this.params[2] += SLOPE_INC;
            if (this.params[2] > SLOPE_MAX) {
                this.params[2] = SLOPE_MAX;
            }
            return true;
        }
        return false;
    }

    final boolean tryAdvance() {
        int qCol = ((this.posX + COL_DEPTH) >> 8) / 22;
        // Tests the row 70 px below posY, unlike hasSupport, which uses the row of posY itself.
        int feetRow = (((this.posY >> 8) + 70) / 22);
        boolean rightBlocked = isSolid(Game.tileAt(qCol, feetRow)) || isPlatform(Game.tileAt(qCol, feetRow));
        boolean leftBlocked = isSolid(Game.tileAt(qCol - 1, feetRow)) || isPlatform(Game.tileAt(qCol - 1, feetRow));
        // A vehicle whose params[9] is 4 ignores the tiles and falls unless its target is of kind
        // 48.
        if ((kind != KIND_VEHICLE && !rightBlocked && !leftBlocked)
                || (kind == KIND_VEHICLE && ((params[9] != 4 && !rightBlocked && !leftBlocked)
                || (params[9] == 4 && (target == null || target.kind != 48))))) {
            // Each kind keeps its fall speed in a different params slot, and floor and door share
            // params[6]. Any other kind starts from 0 and saves nothing, so it always drops 2 px
            // per call.
            int step = 0;
            if (kind == KIND_VEHICLE) {
                step = params[2];
            } else if (kind == KIND_FLOOR) {
                step = params[6];
            } else if (kind == KIND_TRAP) {
                step = params[3];
            } else if (kind == KIND_BOSS) {
                step = params[4];
            } else if (kind == KIND_DOOR) {
                step = params[6];
            }
            this.posY += step + SLOPE_STEP;
            step += SLOPE_INC;
            if (step > SLOPE_MAX) {
                step = SLOPE_MAX;
            }
            if (kind == KIND_VEHICLE) {
                params[2] = step;
            } else if (kind == KIND_FLOOR) {
                params[6] = step;
            } else if (kind == KIND_TRAP) {
                params[3] = step;
            } else if (kind == KIND_BOSS) {
                params[4] = step;
            } else if (kind == KIND_DOOR) {
                params[6] = step;
            }
            return true;
        }
        return false;
    }

    private void updateHeroLink() {
        if (this.params[3] == 1) {
            // Hero params[9] holds 999 only while overlapping. On leaving it is reset to -1 only
            // if it still holds 999, so a value written elsewhere survives.
            if (intersects(getBounds(), player.getBounds())) {
                ((Entity) player).params[9] = emptyMarker;
            } else if (((Entity) player).params[9] == emptyMarker) {
                ((Entity) player).params[9] = -1;
            }
        }
        // params[2] of -1 means no link. Until a target is found it is looked up on each call;
        // once found, the hero touching a kind 19211 target releases it.
        if (this.params[2] == -1 || this.target != null) {
            if (this.target != null && this.target.kind == 19211 && intersects(getBounds(), player.getBounds())) {
                this.target.state = 0;
                this.target.facing = 3;
                this.target.baseSpeed = 20;
                this.target.setAnim(this.target.animId + 1);
                // Clearing params[2] stops this entity from linking again.
                this.params[2] = -1;
                this.target = null;
            }
            return;
        }
        this.target = Game.findEntity(this.params[2]);
    }

    static void copyCellPosition(int paramInt1) {
        // paramInt1 must be a valid index into Game.startPoints.
        player.posX = Game.startPoints[paramInt1].posX;
        player.posY = Game.startPoints[paramInt1].posY;
    }

    private static final int GRAB_STATE_IDLE = 0;
    private static final int GRAB_STATE_PULLING = 1;
    private static final int GRAB_STATE_PULLED = 2;

    private void updateGrab() {
        getBounds();
        if (state == GRAB_STATE_IDLE) {
            setAnim(11);
            if (isNearHero() && Hero.isTrickAttack(player.animId)) {
                state = GRAB_STATE_PULLING;
                // Turns to face the hero when it is behind; flag bit 0 is the mirror.
                if (isBehind(player)) {
                    flags ^= 1;
                }
                player.target = this;
                player.enterStun();
            }
        } else if (state == GRAB_STATE_PULLING) {
            setAnim(12);
            if (isLastFrame()) {
                state = GRAB_STATE_PULLED;
            }
        } else if (state == GRAB_STATE_PULLED) {
            setAnim(13);
            // The hero is flipped and reset only if it is still this grab's target.
            if (animStep == 5) {
                if (player.target == this) {
                    player.flags ^= 1;
                    player.snapYToGrid();
                    player.resetToIdle();
                }
            }
            if (isLastFrame()) {
                if (player.target == this) {
                    player.target = null;
                }
                state = GRAB_STATE_IDLE;
            }
        }
    }

    private void updateWalk() {
        if (timer == -1) {
            setAnim(params[0]);
        }
        getBounds();
        if (animId == 0 || (animId >= 3 && animId <= 18)) {
            if (isNearHero() && !Hero.isTrickAttack(player.animId)) {
                player.locked = true;
                // Maps the hero's x across the entity's width to 0..30, then halves, rounding up,
                // to 0..15. E.g. 40% across gives 12, then 6 and anim 9, or 3 + 9 = 12 when flag
                // bit 0 mirrors it.
                int ratio = Math.abs(player.posX - bounds[0]) * 30 / Math.abs(bounds[2] - bounds[0]);
                ratio = ratio / 2 + ratio % 2;
                int newAnim = 3 + ratio;
                if ((flags & 1) != 0) {
                    newAnim = 3 + (15 - ratio);
                }
                // Moves one anim step per call toward the target anim, and spawns an effect at the
                // hero's feet on every change.
                if (newAnim != animId) {
                    if (animId == 0 || newAnim == 0) {
                        setAnim(newAnim);
                    } else {
                        setAnim(animId < newAnim ? animId + 1 : animId - 1);
                    }
                    spawn(34, 20 + Game.random(0, 1), player.posX >> 8, (player.posY >> 8) + 22, 10, 0);
                }
            } else {
                setAnim(0);
            }
        }
    }

    private static final int JUMP_IDLE = 0;
    private static final int JUMP_LAND_0 = 1;
    private static final int JUMP_LAND_1 = 2;
    private static final int JUMP_LAND_2 = 3;

    private void updateJump() {
        if (state == JUMP_IDLE) {
            setAnim(params[0]);
            if (player.state == 10 && intersects(getBounds(), player.getBounds2())) {
                state = JUMP_LAND_0;
                // The hero's pending action is kept in params[3] and applied to bounds only after
                // the last landing anim. Bounds state 1 is applied in between.
                params[3] = player.pendingAction();
            }
        } else if (state == JUMP_LAND_0) {
            // params[0] + 1, + 2 and + 3 are the three landing anims, played in turn.
            setAnim(params[0] + 26 - 25);
            if (isLastFrame()) {
                state = JUMP_LAND_1;
                applyBoundsState(1, bounds);
            }
        } else if (state == JUMP_LAND_1) {
            setAnim(params[0] + 27 - 25);
            if (isLastFrame()) {
                state = JUMP_LAND_2;
            }
        } else if (state == JUMP_LAND_2) {
            setAnim(params[0] + 28 - 25);
            if (isLastFrame()) {
                state = JUMP_IDLE;
                applyBoundsState(params[3], bounds);
            }
        }
    }

    private boolean hasSupport() {
        // Checks the tile in posY's row on both sides of the half-tile column split.
        int subRow = (this.posY >> 8) / 22;
        int subColumn = (this.posX + COL_DEPTH) >> 8;
        int subCol = subColumn / 22;
        if (isSupportTile(Game.tileAt(subCol, subRow))) {
            return true;
        }
        if (isSupportTile(Game.tileAt(subCol - 1, subRow))) {
            return true;
        }
        return false;
    }

    private static final int PUSH_MODE_NORMAL = 0;
    private static final int PUSH_MODE_ALIGN = 1;

    final void updatePush() {
        if (player.platform == this) {
            // Leaving an active platform also clears hero params[24].
            if (isActive() && !intersects(getBounds(), player.getFeetBounds())) {
                ((Entity) player).params[24] = 0;
                player.platform = null;
                return;
            }
            if (this.params[3] == PUSH_MODE_NORMAL) {
                // The platform's motion is passed on only while it is visible and active.
                int dx = Game.isVisible(this) && isActive() ? params[10] : 0;
                // Keeps the hero 1 px above the platform's top edge, bounds[1].
                player.setPosition(player.posX + dx, player.platform.bounds[1] - 256);
                player.updateGroundCollision();
                // The facing sign comes from flag bit 0, where a set bit counts as -1. Only
                // movement against the facing triggers checkGround.
                if (dx * (((player.flags & 1) == 0) ? 1 : -1) < 0) {
                    player.checkGround();
                }
            } else if (this.params[3] == PUSH_MODE_ALIGN) {
                player.setPosition(player.posX, player.platform.bounds[1] - 256);
            } else if (hasSupport()) {
                player.platform = null;
                ((Entity) player).params[24] = 0;
            } else {
                player.setPosition(player.posX + this.params[10], player.platform.bounds[1] - 256);
                if (((Entity) player).hasSupport()) {
                    player.alignToRow();
                }
                player.updateGroundCollision();
                if (this.params[10] * (((player.flags & 1) == 0) ? 1 : -1) < 0) {
                    player.checkGround();
                }
            }
        }
    }

    private static final int PATH_MODE_HORIZONTAL = 0;
    private static final int PATH_MODE_VERTICAL = 1;

    private void updatePath() {
        if (timer == -1) {
            // Runs only while timer is -1.
            setAnim(this.params[0]);
            // Mode 2 shifts params[4] and params[6] right by 8 once, then reads params[6] as the
            // id of the centre entity and params[5] as the start angle.
            if (this.params[3] == 2) {
                this.params[13] = 1;
                this.params[4] = this.params[4] >> 8;
                this.params[6] = this.params[6] >> 8;
                this.params[14] = this.params[5];
                this.target = Game.findEntity(this.params[6]);
                setPosition(this.target.posX + 95 * Game.cos(this.params[5]), this.target.posY + 95 * Game.sin(this.params[5]));
            }
        }
        if (isLastFrame()) {
            if ((animId % 4 == 0) || (animId % 4 == 3)) {
                setAnim(this.params[0]);
            } else if (animId % 4 == 1) {
                setAnim(this.params[0] + 2);
            } else if (animId % 4 == 2) {
                setAnim(this.params[0] + 3);
            }
        }
        // Here state 0 is a stationary pause that counts params[9] up to params[5] calls, skipped
        // in mode 2. State 1 is travel, and params[3] selects the mode.
        if (state == PATH_MODE_HORIZONTAL) {
            params[9]++;
            if (params[9] > params[5] || params[3] == 2) {
                state = PATH_MODE_VERTICAL;
                params[9] = 0;
            }
            // Displacement is zero while paused, so riders in updatePush are not carried.
            params[10] = params[11] = 0;
        } else if (state == PATH_MODE_VERTICAL) {
            if (this.params[3] == PATH_MODE_HORIZONTAL) {
                this.params[11] = 0;
                int oldX = this.posX;
                // This is the distance past the origin minus the travel length, and either sign
                // within one step of params[4] counts as arriving. E.g. origin 0, length 5120,
                // speed 1024 and posX 4608 give -512, so posX snaps to 5120.
                if ((Math.abs(this.posX - this.params[7]) - Math.abs(this.params[6])) > 0) {
                    if ((Math.abs(this.posX - this.params[7]) - Math.abs(this.params[6]))
                            <= this.params[4]) {
                        state = PATH_MODE_HORIZONTAL;
                        // Snap to the destination
                        this.posX = this.params[7] + this.params[6];
                        this.params[7] = this.posX;
                        // Reverse the travel direction
                        this.params[6] = -this.params[6];
                    } else {
                        this.posX += this.params[6] > 0 ? this.params[4] : -this.params[4];
                    }
                } else {
                    if (-(Math.abs(this.posX - this.params[7]) - Math.abs(this.params[6]))
                            <= this.params[4]) {
                        state = PATH_MODE_HORIZONTAL;
                        this.posX = this.params[7] + this.params[6];
                        this.params[7] = this.posX;
                        this.params[6] = -this.params[6];
                    } else {
                        this.posX += this.params[6] > 0 ? this.params[4] : -this.params[4];
                    }
                }
                // The actual displacement is recorded so updatePush can carry the hero by the same
                // amount.
                this.params[10] = this.posX - oldX;
            } else if (this.params[3] == PATH_MODE_VERTICAL) {
                this.params[10] = 0;
                int oldY = this.posY;
                if ((Math.abs(this.posY - this.params[8]) - Math.abs(this.params[6])) > 0) {
                    if ((Math.abs(this.posY - this.params[8]) - Math.abs(this.params[6]))
                            <= this.params[4]) {
                        state = PATH_MODE_HORIZONTAL;
                        this.posY = this.params[8] + this.params[6];
                        this.params[8] = this.posY;
                        this.params[6] = -this.params[6];
                    } else {
                        this.posY += this.params[6] > 0 ? this.params[4] : -this.params[4];
                    }
                } else {
                    if (-(Math.abs(this.posY - this.params[8]) - Math.abs(this.params[6]))
                            <= this.params[4]) {
                        state = PATH_MODE_HORIZONTAL;
                        this.posY = this.params[8] + this.params[6];
                        this.params[8] = this.posY;
                        this.params[6] = -this.params[6];
                    } else {
                        this.posY += this.params[6] > 0 ? this.params[4] : -this.params[4];
                    }
                }
                this.params[11] = this.posY - oldY;
            } else if (this.params[3] == 2 && this.target != null) {
                this.params[14] += this.params[4];
                // The angle wraps above 360, and each wrap counts a revolution in params[15].
                // Exactly 360 is kept.
                while (this.params[14] > 360) {
                    this.params[14] -= 360;
                    this.params[15]++;
                }
                if (this.params[5] == 0) {
                    // Only an orbiter starting at angle 0 manages a partner. It spawns one at
                    // angle 90 on every third revolution and removes it at 90 on the next, so the
                    // angle must land exactly on 90.
                    if ((this.params[14] == 90) && ((this.params[15] % 3) == 0)) {
                        if (partner == null) {
                            partner = spawnChild(1, 0, 2816);
                            if (partner != null) {
                                partner.target = this;
                            }
                        }
                    } else if ((this.params[14] == 90) && ((this.params[15] % 3) == 1)) {
                        if (partner != null) {
                            Game.removeEntity(partner);
                            partner = null;
                        }
                    }
                }
                int px = this.target.posX + 95 * Game.cos(this.params[14]);
                int py = this.target.posY + 95 * Game.sin(this.params[14]);
                this.params[10] = px - this.posX;
                this.params[11] = py - this.posY;
                if (partner != null) {
                    // Bit 18 on the partner drops the reference without removing the partner.
                    if ((partner.flags & 1 << 18) != 0) {
                        partner = null;
                    } else {
                        // The partner hangs 11 px below the orbit point, and its bit 23 mirrors
                        // whether this entity has tile support.
                        partner.setPosition(px, py + 2816);
                        if (hasSupport()) {
                            partner.flags |= 1 << 23;
                        } else {
                            partner.flags &= ~(1 << 23);
                        }
                    }
                }
                setPosition(px, py);
            }
        }
    }

    private static final int ZONE_TRIGGERED = 1;

    private void updateZone() {
        if (params[3] != -1) {
            if (target == null) {
                target = Game.findEntity(params[3]);
            }
            if (target != null && intersects(player.bounds, target.bounds)) {
                // This latches; nothing here resets params[4].
                params[4] = ZONE_TRIGGERED;
            }
            if (params[4] == ZONE_TRIGGERED) {
                // Slot 3 of the primary layer is taken first, then the secondary. If others hold
                // both, the secondary is taken when the primary's holder is within 1 unit in x;
                // otherwise the primary is overwritten.
                if (Game.primaryLayer[3] == null) {
                    Game.primaryLayer[3] = this;
                    altFrames = Game.primaryLayer;
                } else if (Game.secondaryLayer[3] == null) {
                    Game.secondaryLayer[3] = this;
                    altFrames = Game.secondaryLayer;
                }
                if (Game.secondaryLayer[3] != this && Game.primaryLayer[3] != this) {
                    if (Math.abs(((Entity) Game.primaryLayer[3]).posX - posX) <= 1) {
                        Game.secondaryLayer[3] = this;
                        altFrames = Game.secondaryLayer;
                    } else {
                        Game.primaryLayer[3] = this;
                        altFrames = Game.primaryLayer;
                    }
                }
                if (altFrames != null) {
                    Game.register(altFrames, this);
                }
            }
        }
    }

    private void updateLink() {
        if (params[1] != -1 && target == null) {
            target = Game.findEntity(this.params[1]);
        }
        if (params[2] == 1) {
            // Moves by the difference between the hero's position and hero params[1] and
            // params[2].
            setPosition(posX + (player.posX - ((Entity) player).params[1]),
                    posY + (player.posY - ((Entity) player).params[2]));
        }
        // Queued while the active actor's params[2] is at least 20 or is -1.
        if (activeActor != null && (activeActor.params[2] >= 20 || activeActor.params[2] == -1)) {
            Game.register(Game.pendingList, this);
        }
    }

    private void updateCountdown() {
        if (intersects(player.bounds, bounds) || params[7] == 1) {
            if (params[6] >= 0) {
                // While counting, Hero.ignoreMask and keyMask bits 4..7 are set, and both are
                // restored when the count ends.
                Hero.ignoreMask = 0x48000 - 1;
                Game.keyMask |= 0xf0;
                params[7] = 1;
                // The HUD's params is created once, with the same length as this one's.
                if (((Entity) Game.hudEntity).params == null) {
                    ((Entity) Game.hudEntity).params = new int[params.length];
                }
                // The first press only arms confirmState; each later press advances the count.
                if (Game.isKeyPressed(16416)) {
                    if (Game.confirmState == 0) {
                        Game.confirmState = 1;
                    } else {
                        params[6]++;
                        // Reads params[5] in base 5, one digit per press. E.g. 70 becomes 14 and
                        // shows digit 4, then 2 and shows 2.
                        params[5] /= 5;
                        animId = params[5] % 5;
                        // After the last step the masks are restored and this entity is removed.
                        // The HUD still receives params[6] = -1 below.
                        if (params[6] > params[4]) {
                            params[6] = -1;
                            Hero.ignoreMask = 0;
                            Game.keyMask &= ~0xf0;
                            Game.hudEntity.animId = 0;
                            Game.removeEntity(this);
                        }
                        Game.pressedKeys = 0;
                        Game.releasedKeys = 0;
                        Game.heldKeys = 0;
                        Game.repeatKeys = 0;
                        Game.confirmState = -1;
                    }
                    Game.clearInput();
                }
                ((Entity) Game.hudEntity).params[6] = params[6];
                Game.hudEntity.animId = animId;
            }
        }
    }

    private static final int MOVE_IDLE = 0;
    private static final int MOVE_RETURNING = 1;

    private void updateMovement() {
        setAnim(params[0]);
        // Anim 2 plays once and then hands over to anim 3.
        if (params[0] == 2 && isLastFrame()) {
            params[0] = 3;
        }
        if (target == null && params[4] != -1) {
            target = Game.findEntity(params[4]);
        }
        if (state == MOVE_IDLE) {
            if (target != null) {
                // Anims 0 and 6 are rest poses. The hero touching the target starts motion with
                // anim 1 or 7.
                if (animId == 0 || animId == 6) {
                    if (intersects(target.bounds, player.bounds)) {
                        if (animId == 0) {
                            this.params[0] = 1;
                        } else {
                            this.params[0] = 7;
                        }
                    }
                    if (intersects(getBounds(), player.bounds)) {
                        player.handleAction(999, player.posX < posX ? 0 : 1, 1);
                    }
                } else {
                    // Off screen, the entity is moved to 50 px past the camera edge on its own
                    // side.
                    if (!intersects(bounds, Game.screenBounds)) {
                        if (posX > Game.cameraBounds[2]) {
                            posX = Game.cameraBounds[2] + 50 * 256;
                        } else {
                            posX = Game.cameraBounds[0] - 50 * 256;
                        }
                    }
                    int speed = params[2];
                    int range = params[3];
                    int newPos = speed;
                    // params[1] picks the direction: 0 moves left and 1 moves right. Travel is
                    // params[2] px per call, clamped to within params[3] px of params[5], where
                    // the anim falls back to its rest pose.
                    if ((state == MOVE_IDLE && params[1] == 0)
                            || (state == 1 && params[1] == 1)) {
                        posX -= newPos << 8;
                        if (posX <= params[5] - (range << 8)) {
                            posX = params[5] - (range << 8);
                            if (animId == 1) {
                                params[0] = 0;
                            } else if (animId == 7) {
                                params[0] = 6;
                            }
                            if (state == 1) {
                                cooldown = 0;
                            }
                        }
                    } else if ((state == MOVE_IDLE && params[1] == 1)
                            || (state == MOVE_RETURNING && params[1] == 0)) {
                        posX += newPos << 8;
                        if (posX >= params[5] + (range << 8)) {
                            posX = params[5] + (range << 8);
                            if (animId == 1) {
                                params[0] = 0;
                            } else if (animId == 7) {
                                params[0] = 6;
                            }
                            if (state == MOVE_RETURNING) {
                                cooldown = 0;
                            }
                        }
                    }
                    if (intersects(getBounds(), player.bounds)) {
                        player.handleAction(999, player.posX < posX ? 0 : 1, 1);
                    }
                    // Kinds 19211 and 19212 touching this entity are hit toward its facing bit.
                    for (int n = 0; n < Game.entityCount; n++) {
                        Entity entity = Game.entities[n];
                        if ((entity.kind == 19211 || entity.kind == 19212)
                                && intersects(entity.bounds, bounds)) {
                            if (entity.kind == 19211) {
                                entity.handleAction(999, flags & 1, 1);
                            } else if (entity.kind == 19212) {
                                entity.handleAction(999, flags & 1, 1);
                            }
                        }
                    }
                    for (int t = 0; t < Game.entityCount; t++) {
                        Entity entity = Game.entities[t];
                        // Kind 9 entities of frame set 27 at anim 26 are replaced by a spawn
                        // carrying their position, speed and flags.
                        if (entity.frames != null
                                && entity.frames == Game.frameSets[27]
                                && entity.kind == 9
                                && entity.animId == 26
                                && intersects(getBounds(), entity.getBounds())) {
                            spawn(27, 34, entity.posX >> 8, entity.posY >> 8, entity.baseSpeed, entity.flags);
                            Game.removeEntity(entity);
                        }
                    }
                }
            }
        } else if (isLastFrame()) {
            // In a non-zero state this entity is removed when its anim ends.
            cooldown = 0;
            Game.removeEntity(this);
        }
    }

    private void resolveTarget() {
        setAnim(params[0]);
        if (target == null) {
            target = Game.findEntity(this.params[2]);
        }
    }

    private void updateSignal() {
        if (timer == -1) {
            setAnim(params[0]);
        }
        // Nothing here resets hero params[39], so while it is 1, other signals are skipped.
        if (params[3] >= 0 && ((Entity) player).params[39] == 0) {
            if (isNearHero()) {
                ((Entity) player).params[39] = 1;
                ((Entity) player).params[40] = params[3];
                ((Entity) player).params[41] = params[4];
            }
        }
    }

    private static final int SPAWN_IDLE = 0;
    private static final int SPAWN_FALLING = 1;

    private void updateSpawn() {
        if (state == SPAWN_IDLE) {
            setAnim(0);
        } else if (state == SPAWN_FALLING) {
            setAnim(1);
            accelerate(1);
            computeDisplacement();
            // Jitters 1 px down and up, switching every two frames.
            posY += (Game.frameCounter % 4 < 2) ? 256 : -256;
            getBounds();
            for (int i = 0; i < Game.entityCount; i++) {
                Entity other = Game.entities[i];
                // Touching kind 19211 hits this entity itself with action 15, while touching kind
                // 102 activates the other entity.
                if (intersects(other.getBounds(), bounds)) {
                    if (other.kind == 19211) {
                        handleAction(999, flags & 1, 15);
                    } else if (other.kind == 102) {
                        other.activate();
                    }
                }
            }
            if (target != null) {
                target.setPosition(posX, posY);
            }
        }
    }

    boolean isIdle() {
        // A negative cooldown also counts as idle.
        return cooldown <= 0;
    }

    private void activate() {
        // Takes effect once; later calls keep the state and anim.
        if (state != MOVE_RETURNING) {
            state = MOVE_RETURNING;
            if (animId == 18 || animId == 6) {
                spawnSplash(0, posX, posY);
            }
            setAnim(params[0] + 1);
        }
    }

    private void updateTransfer() {
        if (timer == -1) {
            target = Game.findEntity(this.params[3]);
        }
        // Fires once, when the target's position enters bounds, and then this entity is removed.
        if (target != null && containsPoint(target.posX, target.posY, getBounds())) {
            if (this.params[2] >= 0) {
                // params[2] caps target scratch2[10]. A higher scratch2[9] drops to the cap, and
                // scratch2[13] takes speedTable[scratch2[0]][cap], so scratch2[0] must be 0 or 1
                // and the cap 0..6.
                target.scratch2[10] = this.params[2];
                if (target.scratch2[9] > target.scratch2[10]) {
                    target.scratch2[9] = target.scratch2[10];
                    target.scratch2[13] = speedTable[target.scratch2[0]][target.scratch2[10]];
                }
                target.state = MOVE_RETURNING;
            } else {
                target.state = MOVE_IDLE;
            }
            Game.removeEntity(this);
        }
    }

    private void updateHold() {
        // The target is looked up on every call. On contact the hold or release happens once and
        // this entity is removed.
        this.target = Game.findEntity(this.params[3]);
        if (this.target != null && isNearHero()) {
            if (this.params[2] == 0) {
                if (this.params[4] == 1) {
                    player.attachTo(this.target);
                    player.setPosition(this.target.posX, this.target.posY);
                } else {
                    player.grabTarget(this.target);
                }
            } else if (this.params[2] == 1) {
                player.detach(this.target);
            }
            Game.removeEntity(this);
        }
    }
}
