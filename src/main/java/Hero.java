import javax.microedition.lcdui.Graphics;

final class Hero extends Entity
{
    Entity		platform;
    static int	baseHealth;

    static
    {
        baseHealth = 100;
    }
    static int	ignoreMask;
    static int	spareCounter;
    private static int	heldMask;
    static Entity		player;
    static boolean		dashing;
    static boolean		forceFlag;
    static int			attackMode;
    static int			attackTimer;
    static int			attackInput;
    static int			attackKind;
    static boolean		attackFromLeft;
    boolean				locked;
    private Enemy		frontTarget;
    private Enemy		backTarget;
    private Entity		grabbedTarget;
    static final int[]	flashPaletteA;
    static final int[]	flashPaletteB;
    static final int[]	flashPaletteC;
    static int[]		trailColors;
    private static int[][] frameOffsets;

    static void clearState()
    {
        player = null;
        attackKind = 0;
        attackMode = 0;
        attackInput = 0;
        ignoreMask = 0;
        dashing = false;
        forceFlag = false;
        attackTimer = 0;
        heldMask = 0;
        spareCounter = 0;
    }

    /**
     * Starts an on-screen attack prompt. Clearing bit 0x800000 on player marks the prompt active;
     * finishAttack sets it again. attackTimer -1 means no time limit: it is only decremented while
     * positive, so it never reaches 0 and never ends the prompt by itself.
     */
    final void startAttack(int mode, int input, int anim, boolean vertical, int kind, int duration, boolean blockKeys, boolean finishOnUse)
    {
        player.flags &= ~0x800000;
        attackInput = input;
        attackMode = mode;
        if (mode == 1)
            timer = 0;
        player.setAnim(anim);
        attackFromLeft = vertical;
        attackKind = kind;
        attackTimer = duration;
        dashing = blockKeys;
        forceFlag = finishOnUse;
        player.updateBounds();
    }

    private void startTimedAttack(int mode, int input, int anim, boolean vertical, int kind)
    {
        // Prompts started here have no time limit, do not lock other keys, and pass true for
        // finishOnUse, so a successful mode 0 input ends the prompt at once.
        startAttack(mode, input, anim, false, kind, -1, false, true);
    }

    /**
     * Ends the current prompt. Key locking is lifted only when the prompt had set dashing. The
     * linked type 28 entity is removed if the prompt ran out of time or had finishOnUse set.
     */
    static void finishAttack()
    {
        player.flags |= 0x800000;
        if (dashing)
            ignoreMask = 0;
        if (player.linked != null && player.linked.type == 28 && (attackTimer == 0 || forceFlag))
            Game.removeEntity(player.linked);
    }

    private static boolean isActive()
    {
        if ((player.flags & 0x800000) == 0)
            return true;
        return false;
    }

    private void drawGauge(Graphics graphics, int x, int y, int w, int h, boolean vertical)
    {
        graphics.setColor(0);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(0xff0000);
        if (vertical)
            graphics.fillRect(x, y + h - (timer + 20) * h / 40, w, (timer + 20) * h / 40);
        else
            graphics.fillRect(x, y, (timer + 20) * w / 40, h);
        graphics.setColor(0xffffff);
        graphics.drawRect(x, y, w, h);
    }

    public final void paintAttackArc(Graphics graphics)
    {
        if (!Game.forceDraw && !dashing && (attackKind == 7 || attackKind == 0))
            return;
        player.paint(graphics);
        if ((player.flags & 0x800000) == 0 && attackMode != 0)
        {
            if (attackFromLeft)
            {
                drawGauge(graphics, (player.bounds[0] >> 8) - Game.cameraX, (player.bounds[1] >> 8) - Game.cameraY - Entity.screenOffsetY - 10, 7, 28, true);
                return;
            }
            drawGauge(graphics, (player.bounds[0] >> 8) - Game.cameraX - 14, (player.bounds[3] >> 8) - Game.cameraY - 50 - Entity.screenOffsetY, 28, 7, false);
        }
    }

    /**
     * state holds 46 slots. state[5] set to 1 allows shooting.
     */
    Hero()
    {
        locked = false;
        bounds = new int[4];
        state = new int[46];
        state[5] = 1;
        ignoreMask = 0;
    }

    public final void paint(Graphics graphics)
    {
        if ((flags & 0x800000) != 0)
            return;
        // level up when enough score has been collected
        if (!isMounted() && (subType == 1 || subType == 5 || subType == 6 || subType == 7 || subType == 8) && Game.playerLevel < 3 && Game.score >= 100 * (Game.playerLevel + 1))
        {
            flags &= ~0x20000;
            setAnim(212);
            // The else branch cannot run, because the enclosing condition already requires
            // playerLevel < 3.
            if (Game.playerLevel < 3)
                Game.score -= 100 * (Game.playerLevel + 1);
            else
                Game.score -= 100;
            if (Game.playerLevel < 3)
            {
                Game.playerLevel++;
                // Each level-up raises the maximum health by a third, using integer division. For
                // example, 100 becomes 133, then 177, then 236. Health is refilled to the new
                // maximum.
                baseHealth += baseHealth / 3;
            }
            health = baseHealth;
            Game.focusIndex = -1;
            Game.state = 2;
        }
        // Flashes between palette 1 and palette 0 every two frames while invulnerability frames
        // are running. Frames are counted down from 15 in state[27].
        if (state[27] % 4 >= 2 && health > 0)
        {
            Game.setPalette(frame, 1);
            ((int[]) frame[0])[1] &= ~0x4000;
        } else
        {
            Game.setPalette(frame, 0);
            ((int[]) frame[0])[1] |= 0x4000;
        }
        Hero hero = this;
        int showTrail;
        if (subType != 17 && hero.state[24] != 1)
        {
            // Tile lookups add half a tile (2816) so the column is the one under the hero's
            // centre. Tiles are 22 px, which is 5632 in 8.8 fixed point.
            int tileX = (hero.x + 2816) / 5632;
            int tileY = hero.y / 5632;
            // The trail is drawn only in open space and outside the listed climb, mount, swim and
            // fall poses.
            if ((!Entity.isSolid(Entity.tileAt(tileX, tileY)) && !Entity.isSolid(Entity.tileAt(tileX - 1, tileY)) ? 0 : 1) == 0 && hero.anim != 72 && hero.anim != 71 && !hero.isMounted()
                    && hero.anim != 163 && hero.anim != 67 && hero.anim != 68 && hero.anim != 165 && hero.subType != 10 && hero.subType != 19 && hero.anim != 33
                    && hero.anim != 34 && hero.anim != 29 && hero.anim != 28 && hero.anim != 31 && hero.anim != 32 && hero.anim != 26 && hero.anim != 27)
                showTrail = 1;
            else
                showTrail = 0;
        } else
        {
            showTrail = 0;
        }
        if (showTrail != 0)
            drawTrail(graphics);
        super.paint(graphics);
        if (Entity.hudFlag)
            Entity.flashHud();
        if (anim == 212)
        {
            int drawX = -1 + (x >> 8) - Game.cameraX;
            int drawY = Entity.screenOffsetY + (y >> 8) - Game.cameraY;
            Game.drawSprite(Game.fxEntity.frame, graphics, 15, Game.frameCounter % (((byte[]) Game.fxEntity.frame[18])[15] & 0xff), drawX, drawY, 0, 0, 0);
        }
        if (Entity.shakeTimer > 0 && Entity.shakeTimer % 4 < 2)
        {
            graphics.setColor(0xff0000);
            graphics.drawRect(0, 0, 238, 318);
            graphics.drawRect(1, 1, 236, 316);
            graphics.drawRect(2, 2, 234, 314);
        }
        if (subType == 27 || isMounted() && anim != 223)
        {
            // aiming line from the weapon tip
            Entity entity = this;
            // slot is in 0..6 because aim angles stay within ±70. Each slot has an x,y pair in
            // frameOffsets, and row 0 or 1 is chosen by bit 0x20000.
            int slot = mapFrame(state[33]) + 3;
            int startX = entity.x + (((entity.flags & 1) == 0 ? frameOffsets[(entity.flags & 0x20000) == 0 ? 0 : 1][slot << 1]
                    : -frameOffsets[(entity.flags & 0x20000) == 0 ? 0 : 1][slot << 1]) << 8);
            int startY = entity.y + (frameOffsets[(entity.flags & 0x20000) == 0 ? 0 : 1][(slot << 1) + 1] << 8);
            int angle = entity.state[33];
            int screenX = (startX >> 8) - Game.cameraX;
            int screenY = Entity.screenOffsetY + (startY >> 8) - Game.cameraY;
            int px = screenX << 8;
            int py = screenY << 8;
            // Trail dots are 6 px apart along the aim angle. The sine and cosine results are
            // scaled by 256, and positions stay in 8.8 fixed point until drawn.
            int stepY = 1536 * Game.sinOf(angle) >> 8;
            int stepX = 1536 * Game.cosOf(angle) >> 8;
            // Rotates trailColors by one place each frame while drawing 10 dots, so the colors
            // appear to run along the line. The array must hold at least 10 entries.
            for (int k = 0; k < 10; k++)
            {
                if (k != 9)
                    trailColors[k] = trailColors[k + 1];
                else
                    trailColors[k] = trailColors[0];
                graphics.setColor(trailColors[9 - k]);
                graphics.fillRect(px >> 8, py >> 8, 2, 2);
                if ((entity.flags & 1) == 0)
                    px += stepX;
                else
                    px -= stepX;
                py += stepY;
            }
        }
        if (Game.isPlayerVisible())
        {
            if (Game.shotCount != -2 && Game.shotCount != 0)
            {
                Game.drawTarget(x >> 8, (y >> 8) - 20);
                return;
            }
            if (Game.shotCount == -2)
            {
                Game.resetShot();
                Game.shotCount = 0;
            }
        }
    }

    /**
     * All hero input goes through ignoreMask and heldMask, so locked keys never register here.
     */
    private static boolean keyPressed(int i)
    {
        return Game.keyPressedMask(i & ~ignoreMask & ~heldMask);
    }

    private static boolean keyHeld(int i)
    {
        return Game.keyHeldMask(i & ~ignoreMask & ~heldMask);
    }

    private static boolean keyReleased(int i)
    {
        return Game.keyReleasedMask(i & ~ignoreMask & ~heldMask);
    }

    final void startMove(int entityType, int tileX, int tileY, boolean faceLeft, int heading, int startHealth)
    {
        baseHealth = startHealth;
        // Ranks 1 and 2 halve or quarter both the maximum health and the current health. Other
        // ranks only refill to the given maximum.
        if (Game.rank == 1)
            baseHealth = health = baseHealth >> 1;
        else if (Game.rank == 2)
            baseHealth = health = baseHealth >> 2;
        else
            health = baseHealth;
        state[14] = 0;
        Entity.pickupFlag = false;
        subType = 1;
        sub = 0;
        flags &= ~0x20000;
        flags &= 0xdfffffff;
        flags &= ~0x800000;
        if (faceLeft)
            flags |= 1;
        else
            flags &= ~1;
        // Sets several flag bits at once, including 0x40000000 and bits in the top byte. The same
        // pattern is used below for the normal, collidable state.
        flags |= 0xc2000000;
        x = tileX << 8;
        y = tileY << 8;
        life = 20;
        type = entityType;
        if (type == 100)
        {
            resetGroup();
            subType = 0;
            sub = 0;
            setTargetSlot(heading);
            // Allows the vehicle one step either side of its start heading. Adding 15 with & 0xf
            // is the same as subtracting 1 modulo 16.
            group[16] = heading + 1 & 0xf;
            group[17] = heading + 15 & 0xf;
            group[11] = heading;
            group[10] = 5;
            setFlag(0);
            Game.worldFlags |= 0xf00;
        } else
        {
            Game.worldFlags &= ~0xf00;
        }
        Game.registerHero(this);
        // The player prompt entity is created once and then reused. It starts inactive, with
        // 0x800000 set.
        if (player == null)
        {
            Entity entity = new Entity();
            player = entity;
            entity.flags |= 0x40000000;
            player.flags |= 0x800000;
            player.frame = Entity.loadSprite(14);
        }
        initSprite();
        Game.refreshView();
    }

    private void setAttackState(int anim, int sub, boolean faceFlag)
    {
        setAnimState(anim);
        subType = 3;
        this.sub = sub;
        state[4] = 0;
        if (faceFlag)
        {
            state[10] = 1;
            return;
        }
        state[10] = 0;
    }

    /**
     * Up counts from the up keys, or from the diagonal key for the facing side. Masked keys are
     * always ignored.
     */
    private static boolean isUpPressed(int keys, int facing)
    {
        if ((keys & 0x404 & ~ignoreMask & ~heldMask) == 0 && ((keys & 8 & ~ignoreMask & ~heldMask) == 0 || (facing & 1) != 0)
                && ((keys & 2 & ~ignoreMask & ~heldMask) == 0 || (facing & 1) == 0))
            return false;
        return true;
    }

    private boolean hasFrontInput()
    {
        if ((flags & 1) == 0)
            return keyHeld(2);
        return keyHeld(8);
    }

    /**
     * Forward-jump keys depend on facing. Unlike the other tests, heldMask is not applied here.
     */
    private static boolean isKeyForward(int keys, int facing)
    {
        if ((keys & 0x200 & ~ignoreMask) != 0 && (facing & 1) == 0 || (keys & 0x80 & ~ignoreMask) != 0 && (facing & 1) != 0)
            return true;
        return false;
    }

    private boolean isBackPressed()
    {
        if ((flags & 1) == 0)
            return keyPressed(4112);
        return keyPressed(8256);
    }

    private boolean isForwardPressed()
    {
        if ((flags & 1) != 0)
            return keyPressed(4112);
        return keyPressed(8256);
    }

    private boolean isHanging()
    {
        if (anim != 28 && anim != 29 && anim != 34 && anim != 33)
            return false;
        return true;
    }

    final boolean canSeeTarget()
    {
        if (isValidPose(state[25]) && isValidPose(subType) && anim != 7 && anim != 1)
        {
            Entity entity = this;
            if ((anim != 50 && entity.anim != 53 && (entity.anim < 189 || entity.anim > 202) && (entity.anim < 130 || entity.anim > 157) ? 0 : 1) == 0
                    && !isHanging() && anim != 53 && anim != 90)
                return true;
        }
        // Outside levels bounded one tile in from each edge, the target check fails only when
        // nothing else keeps the hero engaged.
        if (!Game.isCheatOn(0) && platform == null && !isMounted() && !Game.isPlayerVisible() && !isBossNearby()
                && Entity.inRange(x, y, Game.levelBounds[0] + 5632, Game.levelBounds[2] - 5632, Game.levelBounds[1] + 5632, Game.levelBounds[3] - 5632))
            return false;
        return true;
    }

    private static boolean isValidPose(int pose)
    {
        // Only poses 1, 10 and 20 are rejected. The pose == 19 test never changes the result.
        if (pose != 1 && pose != 10 && pose != 20 || pose == 19)
            return true;
        return false;
    }

    final boolean shouldRetreat()
    {
        if (!isHanging() && (subType != 9 || platform != null) || Game.isPlayerVisible() || isBossNearby()
                || !Entity.inRange(x, y, Game.levelBounds[0] + 5632, Game.levelBounds[2] - 5632, Game.levelBounds[1] + 5632, Game.levelBounds[3] - 5632))
            return true;
        return false;
    }

    private static boolean isBossNearby()
    {
        if (Entity.nearA != null && Entity.nearA.type == 2112 || Entity.nearB != null && Entity.nearB.type == 2112)
            return true;
        return false;
    }

    final void update()
    {
        timer--;
        if (Game.isPlayerVisible())
        {
            // steering a vehicle with the direction keys
            Entity entity = this;
            if (timer == -1)
            {
                entity.clearTimers();
                entity.group[3] = entity.group[6];
                entity.group[4] = (entity.group[5] << 2) / 5;
                entity.setTargetSlot(entity.group[8]);
                entity.setStateCode(0);
            }
            if (entity.health <= 0)
                entity.setStateCode(3);
            // Leaving the map in fixed-point units (map size × 5632) puts the vehicle into state
            // 6.
            if (entity.x < 0 || entity.x > Game.mapWidth * 5632 || entity.y < 0 || entity.y > Game.mapHeight * 5632)
                entity.setStateCode(6);
            if (entity.health < 50 && Game.frameCounter % 4 == 0)
                Entity.spawnFx(26, 2, entity.x >> 8, entity.y >> 8, 10, 0);
            if (entity.subType != 4 && entity.subType != 3)
            {
                // Headings use 16 steps and wrap with & 0xf. low and high bound the headings
                // allowed around the start heading. When the range wraps past 0, one bound is
                // shifted by 16 so the comparisons below keep working.
                int low = entity.group[16];
                int high = entity.group[17];
                if (low < high)
                {
                    if (entity.group[8] > low && entity.group[8] >= high)
                        low += 16;
                    if (entity.group[8] <= low && entity.group[8] < high)
                        high -= 16;
                }
                int target = -1;
                if (keyPressed(8256))
                    target = 0;
                else if (keyPressed(1028))
                    target = 4;
                else if (keyPressed(4112))
                    target = 8;
                else if (keyPressed(2304))
                    target = 12;
                else if (keyPressed(2))
                    target = 6;
                else if (keyPressed(8))
                    target = 2;
                else if (keyPressed(128))
                    target = 10;
                else if (keyPressed(512))
                    target = 14;
                else if (Game.isHeldAny(294911) && entity.group[12] == 0 && entity.group[8] != entity.group[11])
                    entity.setTargetSlot(entity.group[11]);
                else if (entity.type != 123)
                    entity.setSpeed(1);
                if (target >= 0)
                {
                    int diff;
                    // A target heading 7..9 steps away lies roughly behind the vehicle, so it
                    // reverses instead of turning.
                    if (Math.abs(diff = target - entity.group[8]) >= 7 && Math.abs(diff) <= 9)
                    {
                        entity.setSpeed(-1);
                        entity.setMoveDir(0);
                    } else
                    {
                        if (Math.abs(diff) == 0)
                            entity.setSpeed(1);
                        if (Math.abs(diff) != 0)
                        {
                            int dir;
                            // Turns the short way round the 16-step circle. A difference over 8
                            // turns the other way, and a turn is allowed only if the current
                            // heading has room within the allowed range.
                            if ((dir = Math.abs(diff) > 8 ? diff >= 0 ? 1 : -1 : -(diff >= 0 ? 1 : -1)) > 0 && entity.group[8] > high
                                    || dir < 0 && entity.group[8] < low)
                                entity.setMoveDir(dir);
                            else
                                entity.setMoveDir(0);
                        } else
                        {
                            entity.setMoveDir(0);
                        }
                    }
                } else
                {
                    entity.setMoveDir(0);
                }
            }
            applyPhysics();
            if (subType != 4)
            {
                checkTiles();
                return;
            }
        } else
        {
            Hero hero = this;
            hero.state[1] = hero.x;
            hero.state[2] = hero.y;
            hero.state[25] = hero.subType;
            if (Game.isCheatOn(0))
            {
                if (Game.keyPressedMask(4112))
                    hero.x -= 3754;
                if (Game.keyPressedMask(8256))
                    hero.x += 3754;
                if (Game.keyPressedMask(1028))
                    hero.y -= 3754;
                if (Game.keyPressedMask(2304))
                    hero.y += 3754;
                hero.state[3] = hero.y;
                hero.moveStep();
                return;
            }
            if (Game.isCheatOn(7))
            {
                hero.fireLock(2);
                Game.debugFlags ^= 0x80;
            }
            if (hero.state[32] == 1)
            {
                hero.x = hero.state[1];
                hero.y = hero.state[2];
                return;
            }
            if (hero.anim == 212)
            {
                if (!hero.isAnimDone())
                {
                    ignoreMask = 294911;
                    if (hero.platform != null)
                        hero.platform.releaseHold();
                    return;
                }
                Game.creature = null;
                Game.state = 3;
                ignoreMask = 0;
                hero.setAnim(0);
            }
            if (hero.state[27] > 0)
                hero.state[27]--;
            hero.flags &= ~0x18000;
            if (hero.subType == 33)
            {
                Game.endGame();
                return;
            }
            // The pit test samples one unit above the feet and two adjacent columns, so a pit
            // under either half of the hero counts.
            int pitX = (hero.x + 2816 >> 8) / 22;
            int pitY = (hero.y - 256) / 5632;
            if ((!Entity.isPit(Entity.tileAt(pitX, pitY)) && !Entity.isPit(Entity.tileAt(pitX - 1, pitY)) ? 0 : 1) != 0 && hero.subType != 30)
            {
                // Entering a pit locks and clears input and freezes the camera where it is. Later
                // frames are handled by the fall-death state.
                Game.inputLocked = true;
                Game.moveInput = 0;
                Game.clearInput();
                hero.subType = 30;
                Game.snapCamera(Game.cameraX, Game.cameraY);
                Game.commitCamera();
                return;
            }
            // Hazard or zero-health death is started only once. States 2, 3, 4 and 30 already
            // handle a fall or death.
            if (hero.checkDeath() && hero.subType != 3 && hero.subType != 4 && hero.subType != 2 && hero.subType != 30)
            {
                hero.subType = 2;
                Game.playSound(15);
                return;
            }
            if (hero.platform != null)
                hero.platform.releaseHold();
            if (hero.hasWallAhead())
                hero.state[6] = 1;
            else
                hero.state[6] = 0;
            if (hero.state[35] > 0)
            {
                hero.state[35]--;
                // While state[35] counts down, a fixed set of keys is masked out of all hero input
                // checks.
                heldMask |= 0x4faf;
                if (Entity.nearGrab != null && hero.resolveGrab(Entity.nearGrab) && Game.distance(Entity.nearGrab.x - Entity.heroRef.x, Entity.nearGrab.y - Entity.heroRef.y) < 7680)
                    hero.subType = 28;
            } else
            {
                heldMask = 0;
            }
            if (hero.state[19] == 0 && hero.anim != 36 && hero.anim != 37 && hero.anim != 38 && hero.anim != 23 && hero.anim != 24 && hero.anim != 25
                    && hero.anim != 22 && hero.anim != 29 && hero.anim != 28 && hero.anim != 30 && hero.anim != 33 && hero.anim != 35 && hero.anim != 34
                    && hero.anim != 63 && hero.anim != 64 && hero.anim != 120 && hero.anim != 121 && hero.anim != 77 && hero.anim != 78 && hero.anim != 79
                    && hero.subType != 24)
                hero.flags |= 0xc2018000;
            else
                hero.flags |= 0x2000000;
            // Drops nearby-enemy references once the enemy is dead or no longer active, so grab
            // and prompt checks never use stale targets.
            if (Entity.nearA != null && (Entity.nearA.health <= 0 || (Entity.nearA.flags & 0x200000) == 0))
                Entity.nearA = null;
            if (Entity.nearB != null && (Entity.nearB.health <= 0 || (Entity.nearB.flags & 0x200000) == 0))
                Entity.nearB = null;
            // front and back targets are swapped when facing left, so "front" always means the
            // enemy the hero faces.
            if ((hero.flags & 1) == 0)
            {
                hero.frontTarget = Entity.nearA;
                hero.backTarget = Entity.nearB;
            } else
            {
                hero.frontTarget = Entity.nearB;
                hero.backTarget = Entity.nearA;
            }
            if (hero.anim == 92)
            {
                if (hero.animFrame == 1)
                {
                    hero.state[26] = 0;
                    hero.startTimedAttack(0, 1028, 2, false, 3);
                } else if (hero.isAnimDone())
                {
                    finishAttack();
                    if (hero.state[26] == 1 && hero.grabbedTarget != null && hero.grabbedTarget.health > 0)
                    {
                        hero.flags ^= 1;
                        hero.setAnimAndLock(93, 1);
                        hero.grabbedTarget.setFrameInfo(36, 12);
                    } else
                    {
                        hero.setAnimAndLock(94, 1);
                        hero.grabbedTarget.setFrameInfo(37, 4);
                    }
                    hero.grabbedTarget = null;
                    hero.state[26] = 0;
                }
            } else if (hero.anim == 96)
            {
                if (!isActive() && hero.animFrame == 1)
                    hero.startTimedAttack(1, 16416, 5, false, 4);
            } else if (hero.anim == 65)
            {
                if (hero.animFrame == 1)
                {
                    hero.state[26] = 0;
                    hero.startTimedAttack(0, 16416, 25, false, 5);
                } else if (hero.isAnimDone())
                {
                    finishAttack();
                    if (hero.state[26] != 0 && hero.grabbedTarget != null && hero.grabbedTarget.health > 0)
                    {
                        hero.grabbedTarget.health = 0;
                        if (hero.state[26] >> 8 == 0)
                        {
                            hero.grabbedTarget.x = hero.x + ((hero.flags & 1) == 0 ? 1280 : -1280);
                            hero.setAnimAndLock(68, 1);
                            hero.grabbedTarget.setFrameInfo(17, 6);
                        } else if (hero.state[26] >> 8 == 1)
                        {
                            hero.setAnimAndLock(66, 1);
                            hero.grabbedTarget.setFrameInfo(15, 6);
                        } else if (hero.state[26] >> 8 == 2)
                        {
                            hero.setAnimAndLock(67, 1);
                            hero.grabbedTarget.flags ^= 1;
                            hero.flags ^= 1;
                            hero.grabbedTarget.setFrameInfo(16, 6);
                        }
                        Game.playSound(17);
                    }
                    hero.grabbedTarget = null;
                    hero.state[26] = 0;
                }
            } else if (hero.anim != 68 && hero.anim != 66 && hero.anim != 67)
            {
                if (hero.anim == 213)
                {
                    if (hero.animFrame == 5)
                    {
                        hero.state[26] = 0;
                        hero.startTimedAttack(0, (hero.flags & 1) == 0 ? 8256 : 4112, (hero.flags & 1) == 0 ? 6 : 4, false, 9);
                    } else if (hero.isAnimDone())
                    {
                        finishAttack();
                        if (hero.state[26] != 0 && hero.grabbedTarget != null && hero.grabbedTarget.health > 0)
                        {
                            hero.grabbedTarget.x = hero.x + ((hero.flags & 1) == 0 ? 16896 : -16896);
                            hero.flags ^= 1;
                            hero.setAnimAndLock(214, 1);
                            hero.grabbedTarget.flags ^= 1;
                            hero.grabbedTarget.setAnimAndLock(26, 1);
                        } else
                        {
                            hero.setAnimAndLock(217, 1);
                            hero.grabbedTarget.setAnimAndLock(28, 1);
                            hero.grabbedTarget.x = hero.x + ((hero.flags & 1) == 0 ? 16896 : -16896);
                            Entity.dropEntity(hero.grabbedTarget);
                            hero.grabbedTarget = null;
                        }
                        hero.state[26] = 0;
                    }
                } else if (hero.anim == 214)
                {
                    if (hero.animFrame == 7)
                    {
                        int keys = Game.randomRange(0, 4);
                        int gaugeAnim = 0;
                        if (keys == 0)
                        {
                            gaugeAnim = 2;
                            keys = 1028;
                        } else if (keys == 1)
                        {
                            gaugeAnim = 4;
                            keys = 4112;
                        } else if (keys == 2)
                        {
                            gaugeAnim = 5;
                            keys = 16416;
                        } else if (keys == 3)
                        {
                            gaugeAnim = 6;
                            keys = 8256;
                        } else if (keys == 4)
                        {
                            gaugeAnim = 8;
                            keys = 2304;
                        }
                        hero.state[26] = 0;
                        hero.startTimedAttack(0, keys, 0 + gaugeAnim, false, 10);
                    } else if (hero.isAnimDone())
                    {
                        finishAttack();
                        if (hero.state[26] != 0 && hero.grabbedTarget != null && hero.grabbedTarget.health > 0)
                        {
                            hero.setAnimAndLock(215, 1);
                            hero.grabbedTarget.x = hero.x + ((hero.flags & 1) == 0 ? 16896 : -16896);
                            hero.grabbedTarget.setAnimAndLock(27, 1);
                        } else
                        {
                            hero.setAnimAndLock(218, 1);
                            hero.grabbedTarget.x = hero.x + ((hero.flags & 1) == 0 ? 16896 : -16896);
                            hero.grabbedTarget.setAnimAndLock(30, 1);
                            ((Enemy) hero.grabbedTarget).stunSelf();
                            Entity.dropEntity(hero.grabbedTarget);
                            hero.grabbedTarget = null;
                        }
                        hero.state[26] = 0;
                    }
                } else if (hero.anim == 215)
                {
                    if (hero.isAnimDone())
                    {
                        hero.grabbedTarget.state[5] = 12;
                        hero.grabbedTarget.health -= 50;
                        if (hero.grabbedTarget.health < 0)
                        {
                            hero.grabbedTarget.health = 1;
                            hero.grabbedTarget.setAnimAndLock(23, 12);
                        }
                        hero.grabbedTarget = null;
                        hero.state[26] = 0;
                    }
                } else if (hero.frontTarget != null && hero.frontTarget.isAlive()
                        && (hero.y - hero.frontTarget.y > 0 ? hero.y - hero.frontTarget.y : -(hero.y - hero.frontTarget.y)) < 5632
                        && Entity.canSee(hero.x >> 8, hero.y >> 8, hero.frontTarget.x >> 8, hero.frontTarget.y >> 8) && hero.frontTarget.type == 19212
                        && hero.frontTarget.state[16] == 0 && ((hero.x - hero.frontTarget.x > 0 ? hero.x - hero.frontTarget.x
                        : -(hero.x - hero.frontTarget.x)) - 20480 > 0
                        ? (hero.x - hero.frontTarget.x > 0 ? hero.x - hero.frontTarget.x : -(hero.x - hero.frontTarget.x)) - 20480
                        : -((hero.x - hero.frontTarget.x > 0 ? hero.x - hero.frontTarget.x : -(hero.x - hero.frontTarget.x)) - 20480)) <= 8448 && !isActive()
                        && hero.subType == 1)
                {
                    hero.startTimedAttack(0, 2304, 8, false, 2);
                } else
                {
                    Entity attacker = hero.frontTarget;
                    // The finisher is offered only on a type 2112 enemy in sub-state 17 at or
                    // below a third of its state[8], which appears to be its maximum health,
                    // within one tile in height and 44 px across.
                    if ((attacker != null && attacker.type == 2112 && attacker.subType == 17 && attacker.health > 0 && attacker.health <= attacker.state[8] / 3
                            && Entity.canSee(hero.x >> 8, hero.y >> 8, attacker.x >> 8, attacker.y - 1280 >> 8)
                            && (hero.y - attacker.y > 0 ? hero.y - attacker.y : -(hero.y - attacker.y)) < 5632
                            && (hero.x - attacker.x > 0 ? hero.x - attacker.x : -(hero.x - attacker.x)) <= 11264 ? 1 : 0) != 0)
                        hero.startTimedAttack(0, 16416, 5, false, 8);
                    else if (isActive() && (attackKind == 2 || attackKind == 8))
                        finishAttack();
                }
            } else if (hero.isAnimDone())
            {
                hero.grabbedTarget = null;
                hero.state[26] = 0;
            }
            updateAttack:
            {
                if ((player.flags & 0x800000) == 0)
                {
                    if (dashing)
                        ignoreMask = 0x47fff & ~attackInput;
                    player.x = Entity.heroRef.x;
                    player.y = Entity.heroRef.bounds[3];
                    player.moveStep();
                    player.postUpdate();
                    if (attackTimer > 0)
                        attackTimer--;
                    // attackTimer reaching exactly 0 means a timed prompt ran out, and it is
                    // finished in the else branch below. A value of -1 never gets here.
                    if (attackTimer != 0)
                    {
                        if (attackMode == 0)
                        {
                            if (keyHeld(attackInput))
                            {
                                if (attackKind == 2)
                                {
                                    // Snaps the hero to 20480 (80 px) from the target on its
                                    // facing side before the grab animation starts.
                                    hero.x = hero.frontTarget.x + ((hero.flags & 1) == 0 ? -20480 : 20480);
                                    hero.setAnimAndLock(92, hero.subType);
                                    hero.frontTarget.setFrameInfo(35, 4);
                                    hero.grabbedTarget = hero.frontTarget;
                                } else if (attackKind == 3)
                                {
                                    hero.state[26] = 1;
                                } else
                                {
                                    if (attackKind == 5)
                                    {
                                        hero.state[26] = 1;
                                        // Bits 8 and up of state[26] choose a random finisher
                                        // 0..2, which the anim 65 branch reads back with >> 8.
                                        hero.state[26] |= Game.randomRange(0, 2) << 8;
                                        hero.grabbedTarget = hero.frontTarget;
                                        // Kind 5 leaves without calling finishAttack. The prompt
                                        // is then ended by the anim 65 branch when the animation
                                        // completes.
                                        break updateAttack;
                                    }
                                    if (attackKind == 7)
                                    {
                                        Game.clearKeys();
                                        ignoreMask = 294911;
                                        if (player.linked != null && player.linked.type == 28)
                                            Game.startScript(player.linked.state[7]);
                                    } else if (attackKind == 8)
                                    {
                                        hero.setAnimAndLock(213, hero.subType);
                                        if (hero.frontTarget.resolveGrab(hero))
                                        {
                                            hero.frontTarget.x = hero.x + ((hero.flags & 1) == 0 ? 16896 : -16896);
                                            hero.frontTarget.setFrameInfo(25, 1);
                                        } else
                                        {
                                            hero.frontTarget.x = hero.x + ((hero.flags & 1) == 0 ? 16896 : -16896);
                                            hero.frontTarget.flags ^= 1;
                                            hero.frontTarget.setFrameInfo(29, 1);
                                        }
                                        hero.grabbedTarget = hero.frontTarget;
                                    } else if (attackKind == 9)
                                    {
                                        hero.state[26] = 1;
                                    } else if (attackKind == 10)
                                    {
                                        hero.state[26] = 1;
                                    }
                                }
                                if (forceFlag)
                                    finishAttack();
                            }
                        } else if (attackMode == 1)
                        {
                            // tug of war: key presses push the gauge up, time pulls it down
                            if (keyHeld(attackInput))
                                hero.timer += 8;
                            if (hero.timer >= 20)
                            {
                                if (attackKind == 4)
                                {
                                    hero.setAnimAndLock(97, 1);
                                    Entity.heroRef.state[43] = 0;
                                    hero.grabbedTarget.setAnimAndLock(41, 12);
                                    hero.grabbedTarget.health = 0;
                                } else if (attackKind == 6)
                                {
                                    hero.setAnimAndLock(165, 1);
                                    hero.grabbedTarget.setAnimAndLock(39, 6);
                                    hero.grabbedTarget.health = 0;
                                    hero.grabbedTarget = null;
                                } else if (attackKind == 11)
                                {
                                    hero.setAnimAndLock(226, 1);
                                    hero.grabbedTarget.setAnimAndLock(6, 6);
                                    hero.grabbedTarget = null;
                                    Entity.heroRef.state[43] = 0;
                                }
                                finishAttack();
                            } else if (hero.timer < -20)
                            {
                                if (attackKind == 4)
                                {
                                    hero.knockDown(hero.flags & 1, 13);
                                    Game.playSound(15);
                                } else if (attackKind == 6)
                                {
                                    hero.setAnimAndLock(166, 1);
                                    hero.grabbedTarget.setAnimAndLock(40, 4);
                                    hero.grabbedTarget = null;
                                } else if (attackKind == 11)
                                {
                                    hero.setAnimAndLock(224, 33);
                                    hero.grabbedTarget.setAnimAndLock(7, 2);
                                    hero.grabbedTarget = null;
                                }
                                finishAttack();
                            }
                        }
                    } else
                    {
                        finishAttack();
                    }
                }
            }
            hero.moveStep();
            int onLadder;
            // Entering a ladder snaps x to the ladder column boundary so climbing stays aligned.
            if (hero.isAnimDone() && hero.subType != 23 && hero.subType != 2 && hero.health > 0 && hero.anim != 23 && hero.anim != 24 && hero.anim != 25
                    && Entity.isLadder(Entity.tileAt(hero.x / 5632, hero.y / 5632)))
            {
                hero.subType = 23;
                int ladderX = hero.x / 5632;
                int ladderY = hero.y / 5632;
                if (Entity.isLadder(Entity.tileAt(ladderX + 1, ladderY)))
                    hero.x = (ladderX + 1) * 5632;
                else if (Entity.isLadder(Entity.tileAt(ladderX - 1, ladderY)))
                    hero.x = ladderX * 5632;
                hero.setAnim(100);
                onLadder = 1;
            } else
            {
                onLadder = 0;
            }
            if (onLadder == 0)
            {
                if (hero.subType == 1 || hero.subType == 5 || hero.subType == 6 || hero.subType == 27)
                {
                    Entity door;
                    int walking;
                    // A pending door (type 24) target makes the hero walk to its centre and skip
                    // the state machine for this frame.
                    if (hero.state[9] >= 0 && (door = Game.findEntity(hero.state[9])) != null && door.type == 24)
                    {
                        hero.walkTo((door.bounds[0] + door.bounds[2]) / 2, 4);
                        walking = 1;
                    } else
                    {
                        walking = 0;
                    }
                    if (walking != 0)
                        return;
                }
                switch (hero.subType)
                {
                    case 0:
                        hero.handleIdleSimple();
                        break;
                    case 1:
                        hero.handleIdle();
                        break;
                    case 2:
                    {
                        if (!hero.checkFalling(false))
                        {
                            hero.flags &= 0xdfffffff;
                            if (hero.anim != 47 && hero.anim != 48)
                            {
                                if ((!hero.checkWater() ? 1 : 0) != 0)
                                    hero.setAnim(47);
                                else
                                    hero.setAnim(48);
                            }
                            if (hero.anim != 47 && hero.anim != 48 || !hero.isAnimDone())
                                break;
                            hero.setAnim(48);
                            Game.endGame();
                        }
                        break;
                    }
                    case 3:
                    {
                        hero.flags |= 0x40000000;
                        hero.flags |= 0x8000;
                        hero.flags &= 0xdfffffff;
                        hero.setAnimState(hero.anim);
                        int column = (hero.x + 2816) / 5632;
                        int row = hero.y / 5632;
                        if (!Entity.isWall(Entity.tileAt(column, row + 1)) && !Entity.isPlatform(Entity.tileAt(column, row + 1))
                                || !Entity.isWall(Entity.tileAt(column - 1, row + 1)) && !Entity.isPlatform(Entity.tileAt(column - 1, row + 1)))
                        {
                            int fallSpeed = hero.state[4];
                            hero.y += fallSpeed + 960;
                            fallSpeed += 1920;
                            if (fallSpeed > 3072)
                                fallSpeed = 3072;
                            hero.state[4] = fallSpeed;
                            int landRow;
                            // Falling more than three rows below the map kills the hero.
                            if ((landRow = hero.y / 5632) - 3 >= Game.mapHeight)
                            {
                                hero.health = 0;
                                hero.setAnim(47);
                                hero.subType = 2;
                                Game.playSound(15);
                                break;
                            }
                            boolean floorLeft = Entity.isFloor(Entity.tileAt(column - 1, landRow));
                            boolean floorRight = Entity.isFloor(Entity.tileAt(column, landRow));
                            if (floorLeft && floorRight)
                            {
                                hero.snapToGround();
                                int fallRows = (hero.y - hero.state[3]) / 5632;
                                // A landing after more than 8 rows of fall kills the hero in this
                                // knockback state.
                                if (landRow - 3 < Game.mapHeight && fallRows <= 8)
                                {
                                    hero.subType = hero.sub;
                                    break;
                                }
                                hero.health = 0;
                                hero.setAnim(47);
                                hero.subType = 2;
                                Game.playSound(15);
                                break;
                            }
                            if (hero.health <= 0 && (floorLeft || floorRight))
                            {
                                hero.subType = 2;
                                Game.playSound(15);
                                break;
                            }
                            if (floorLeft)
                            {
                                column++;
                                hero.x = column * 5632;
                            }
                            if (floorRight)
                            {
                                column--;
                                hero.x = column * 5632;
                            }
                            // After more than 6 rows (33792) of knockback fall, this switches to
                            // the normal falling state and restarts the fall height there.
                            if (hero.y - hero.state[3] > 33792)
                            {
                                hero.subType = 4;
                                hero.state[3] = hero.y;
                                hero.state[16] = (hero.flags & 1) == 0 ? 2304 : -2304;
                                break;
                            }
                        } else
                        {
                            hero.snapToGround();
                        }
                        if (hero.isAnimDone())
                            hero.subType = hero.sub;
                        break;
                    }
                    case 4:
                        hero.handleFalling();
                        break;
                    case 5:
                    {
                        if (hero.onSlide())
                        {
                            hero.startSlide();
                            break;
                        }
                        if (keyHeld(16416))
                        {
                            hero.handleAttack();
                            break;
                        }
                        hero.setAnim(hero.state[7]);
                        if (!hero.checkFalling(hero.isAnimDone()) && (hero.anim != 4 || hero.checkStepAhead() == 0))
                        {
                            if (hero.anim != 7 && hero.isForwardPressed())
                            {
                                hero.subType = 6;
                                hero.sub = 0;
                                hero.handleMove();
                                break;
                            }
                            if (!hero.isAnimDone() && !hero.isForwardPressed())
                                break;
                            hero.subType = 1;
                        }
                        break;
                    }
                    case 6:
                        hero.handleMove();
                        break;
                    case 7:
                    {
                        if (hero.onSlide())
                        {
                            hero.startSlide();
                            break;
                        }
                        hero.setAnim(21);
                        if (!hero.tryLedgeGrab() && !hero.checkFalling(hero.isAnimDone()))
                        {
                            if (hero.isForwardPressed())
                            {
                                hero.state[12]++;
                                if (hero.state[12] >= 4)
                                    hero.subType = 8;
                                break;
                            }
                            hero.state[12] = 0;
                            if (hero.isAnimDone())
                                hero.subType = 1;
                        }
                        break;
                    }
                    case 8:
                    {
                        if (hero.onSlide())
                        {
                            hero.startSlide();
                            break;
                        }
                        hero.setAnim(20);
                        if (!hero.tryLedgeGrab() && !hero.checkFalling(hero.isAnimDone()) && hero.isAnimDone())
                            hero.subType = 1;
                        break;
                    }
                    case 9:
                        hero.handleClimbUp();
                        break;
                    case 10:
                    {
                        // hanging on a ledge
                        hero.state[3] = hero.y;
                        // Snaps x to the nearest tile boundary while hanging.
                        hero.x = (hero.x + 2816) / 5632 * 5632;
                        if (Entity.hasLedgeAt((hero.x + 2816) / 5632 + ((hero.flags & 1) == 0 ? 1 : -2), hero.y / 5632 - 4 + 1))
                            hero.setAnim(30);
                        else
                            hero.setAnim(35);
                        hero.moveY = 0;
                        hero.moveX = 0;
                        int column;
                        int frontColumn = (column = (hero.x + 2816) / 5632) + ((hero.flags & 1) == 0 ? 1 : -2);
                        int row = hero.y / 5632;
                        int wallMask = 0;
                        // Bits 3..5 mark walls 3 to 5 rows up in the column ahead. Any wall at
                        // rows 4..5 (0x30) blocks climbing up.
                        for (int k = 3; k < 6; k++)
                        {
                            if (Entity.isWall(Entity.tileAt(frontColumn, row - k)))
                                wallMask |= 1 << k;
                        }
                        climb:
                        {
                            if (((wallMask & 0x30) != 0 ? 0 : 1) != 0)
                            {
                                if (!keyHeld(1028))
                                {
                                    if (((hero.flags & 1) != 0 ? !keyHeld(4112) : !keyHeld(8256)) && !isUpPressed(Game.keyState, hero.flags))
                                        break climb;
                                }
                                if (!hero.tryLiftEnemy(true))
                                {
                                    if (Entity.hasLedgeAt((hero.x + 2816) / 5632 + ((hero.flags & 1) == 0 ? 1 : -2), hero.y / 5632 - 4 + 1))
                                    {
                                        hero.setAnimAndLock(29, 1);
                                        break;
                                    }
                                    hero.setAnimAndLock(33, 1);
                                }
                                break;
                            }
                        }
                        if (keyHeld(1028))
                        {
                            hero.setAnimAndLock(111, 10);
                        } else
                        {
                            if (hero.hasLedgeAhead() && hero.anim == 35)
                            {
                                if (hero.hasFrontInput())
                                {
                                    hero.flags ^= 1;
                                    hero.y -= 5632;
                                    hero.tryClimbUp();
                                    break;
                                }
                                if ((hero.flags & 1) == 0 ? keyHeld(4112) : keyHeld(8256))
                                {
                                    hero.flags ^= 1;
                                    hero.y -= 5632;
                                    hero.tryClimbUp();
                                    break;
                                }
                            }
                            if (keyHeld(16416))
                            {
                                hero.tryLiftEnemy(false);
                                break;
                            }
                        }
                        if (hero.checkWater())
                        {
                            hero.setAnimAndLock(72, 17);
                            hero.splash();
                            if (Game.canSpawn() && (Game.worldFlags & 0xf00000) == 0)
                            {
                                hero.state[35] = 200;
                                Game.worldFlags |= 0xf00000;
                            }
                            break;
                        }
                        if (!keyHeld(2944) && hero.hasLedgeAhead())
                            break;
                        hero.subType = 1;
                        break;
                    }
                    case 15:
                    {
                        // Here bit 0x20000 is read as crouching. The shot height and animations
                        // depend on it.
                        int crouching = (hero.flags & 0x20000) != 0 ? 1 : 0;
                        if (hero.state[13] == 1)
                        {
                            int attackAnim;
                            if (hero.state[34] == 1)
                            {
                                if (hero.state[42] == 1)
                                    attackAnim = 199 + mapFrame(hero.state[33]);
                                else if (crouching != 0)
                                    attackAnim = 154 + mapFrame(hero.state[33]);
                                else
                                    attackAnim = 140 + mapFrame(hero.state[33]);
                            } else if (crouching != 0 && hero.canStandUp(true))
                                attackAnim = 53;
                            else if (crouching != 0)
                                attackAnim = 53;
                            else
                                attackAnim = 50;
                            hero.setAnim(attackAnim);
                            // Fires exactly once per attack: on frame 1, at the first tick of that
                            // frame, and only if state[5] allows shooting. state[13] is then
                            // cleared so the shot cannot repeat.
                            if (hero.animFrame == 1 && hero.frameTime == 0 && hero.state[5] == 1)
                            {
                                Game.playSound(18);
                                int shotY = hero.y >> 8;
                                int slot = mapFrame(hero.state[33]) + 3;
                                if (hero.state[34] == 1)
                                    shotY = (hero.y >> 8) + frameOffsets[(hero.flags & 0x20000) == 0 ? 0 : 1][(slot << 1) + 1];
                                else if (crouching != 0)
                                    shotY -= 34;
                                else
                                    shotY -= 50;
                                int flashX = (hero.x >> 8) + ((hero.flags & 1) != 0 ? -10 : 10);
                                int[] flashData = {hero.y};
                                Entity flash = new Entity(18, -1, flashX, shotY, flashData);
                                flash.flags |= hero.flags & 1;
                                int shotX;
                                if (hero.state[34] == 1)
                                    shotX = (hero.x >> 8) + ((hero.flags & 1) == 0
                                            ? frameOffsets[(hero.flags & 0x20000) == 0 ? 0 : 1][slot << 1]
                                            : -frameOffsets[(hero.flags & 0x20000) == 0 ? 0 : 1][slot << 1]);
                                else
                                    shotX = (hero.x >> 8) + ((hero.flags & 1) != 0 ? 6 : -6);
                                int speedX;
                                int speedY;
                                int angle;
                                if (hero.state[34] == 1)
                                {
                                    // Aimed shots split a speed of 9216 along the aim angle, with
                                    // sine and cosine scaled by 256. Level shots use the full
                                    // speed straight ahead and are clipped to start outside walls.
                                    speedX = ((hero.flags & 1) != 0 ? -9216 : 9216) * Game.cosOf(hero.state[33]) >> 8;
                                    speedY = 9216 * Game.sinOf(hero.state[33]) >> 8;
                                    angle = hero.state[33];
                                } else
                                {
                                    speedX = (hero.flags & 1) != 0 ? -9216 : 9216;
                                    speedY = 0;
                                    angle = 0;
                                    shotX = hero.clipShotStart(shotX, shotY);
                                }
                                // The last element carries the angle so the shot can draw itself
                                // rotated.
                                int[] shotData = {speedX, speedY, 0, 0, 0, 0, 0, angle};
                                shotData[4] = 0;
                                Entity shot = new Entity(7, 6, shotX, shotY, shotData);
                                hero.state[13] = 0;
                                Game.shotCounter++;
                                shot.flags |= hero.flags & 1;
                                shot.linked = hero;
                                shot.update();
                            }
                        }
                        if (hero.isAnimDone())
                        {
                            hero.subType = 1;
                            if (hero.state[34] == 1)
                            {
                                if (hero.state[42] == 1)
                                {
                                    hero.subType = 29;
                                    break;
                                }
                                hero.subType = 27;
                                break;
                            }
                            if (hero.state[15] == 1)
                            {
                                hero.flags |= 0x20000;
                                hero.state[15] = 0;
                            }
                        }
                        break;
                    }
                    case 16:
                    {
                        // sliding down a slope
                        boolean upPressed = isUpPressed(Game.keyState, hero.flags);
                        hero.scanSurroundings();
                        hero.state[3] = hero.y;
                        int column = (hero.x + 2816 >> 8) / 22;
                        int row = hero.y / 5632;
                        if (!Entity.isSlideLeft(Entity.tileAt(column, row)) && !Entity.isSlideLeft(Entity.tileAt(column - 1, row)))
                        {
                            if (Entity.isSlideRight(Entity.tileAt(column, row)) || Entity.isSlideRight(Entity.tileAt(column - 1, row)))
                                hero.flags &= ~1;
                        } else
                        {
                            hero.flags |= 1;
                        }
                        if (hero.anim != 47 && hero.anim != 48)
                        {
                            if (!Entity.isSlideSteep(Entity.tileAt(column, row)) && !Entity.isSlideSteep(Entity.tileAt(column - 1, row)))
                            {
                                if (Entity.isSlideShallow(Entity.tileAt(column, row)) || Entity.isSlideShallow(Entity.tileAt(column - 1, row)))
                                    hero.setAnim(120);
                            } else
                            {
                                hero.setAnim(63);
                            }
                        }
                        int footColumn;
                        if ((hero.flags & 1) == 0)
                            footColumn = (hero.x + 5376) / 5632;
                        else
                            footColumn = (hero.x - 256) / 5632;
                        int footRow = hero.y / 5632;
                        boolean floorHere = Entity.isFloor(Entity.tileAt(footColumn, footRow + 1));
                        boolean floorBehind = Entity.isFloor(Entity.tileAt(footColumn + ((hero.flags & 1) == 0 ? -1 : 1), footRow + 1));
                        boolean slideHere = Entity.isSlideTile(Entity.tileAt(footColumn, footRow + 1));
                        boolean slideBehind = Entity.isSlideTile(Entity.tileAt(footColumn + ((hero.flags & 1) == 0 ? -1 : 1), footRow + 1));
                        boolean floorAhead = Entity.isFloor(Entity.tileAt(footColumn + ((hero.flags & 1) == 0 ? 1 : -1), footRow + 1));
                        boolean floorAhead2 = Entity.isFloor(Entity.tileAt(footColumn + ((hero.flags & 1) == 0 ? 2 : -2), footRow + 1));
                        // The slide ends on level ground when there is floor under and behind the
                        // steep pose, or three floor tiles for the shallow pose.
                        if (floorHere && floorBehind && (hero.anim == 64 || hero.anim == 63)
                                || floorBehind && floorAhead && floorAhead2 && (hero.anim == 121 || hero.anim == 120))
                        {
                            hero.snapToGround();
                            hero.x = (footColumn + ((hero.flags & 1) == 0 ? 1 : -1)) * 5632;
                            // Clears bits 0x20000 and 0x2000000 together.
                            hero.flags &= 0xfdfdffff;
                            hero.subType = 1;
                            break;
                        }
                        if (!floorHere && !floorBehind && (hero.anim == 64 || hero.anim == 63)
                                || !slideHere && !slideBehind && !floorBehind && !floorAhead && !floorAhead2 && (hero.anim == 121 || hero.anim == 120))
                        {
                            hero.subType = 4;
                            hero.state[3] = hero.y;
                            hero.flags &= 0xfdfdffff;
                            hero.state[16] = (hero.flags & 1) == 0 ? 2304 : -2304;
                            break;
                        }
                        if (upPressed)
                        {
                            hero.state[16] = 0;
                            hero.tryClimbUp();
                        }
                        break;
                    }
                    case 17:
                    {
                        // swimming
                        hero.setAnim(70);
                        hero.flags &= 0xfdffffff;
                        boolean forward = hero.isForwardPressed();
                        boolean back = hero.isBackPressed();
                        int current;
                        // The tile's current adds 768 per unit to the horizontal drift. Swimming
                        // forward adds 1536 on top of that.
                        int driftX = (current = Entity.currentOf(Entity.tileAt(hero.x / 5632, hero.y / 5632))) * 768;
                        int oldSpeed;
                        int speedY;
                        // Vertical swim speed is limited to ±512 per frame. state[17] acts as
                        // buoyancy and is reset to -512 each frame the hero does not leave the
                        // water.
                        if (((speedY = (oldSpeed = hero.state[4]) + hero.state[17]) > 0 ? speedY : -speedY) > 512)
                            speedY = speedY > 0 ? 512 : -512;
                        hero.state[4] = speedY;
                        hero.y += speedY;
                        if (forward)
                        {
                            driftX += 1536 * ((hero.flags & 1) == 0 ? 1 : -1);
                        } else if (back)
                        {
                            hero.flags ^= 1;
                            hero.setAnimAndLock(208, hero.subType);
                            break;
                        }
                        if (driftX * ((hero.flags & 1) == 0 ? 1 : -1) < 0)
                        {
                            int column = (hero.x + 2816 >> 8) / 22;
                            int frontColumn = column + ((hero.flags & 1) != 0 ? 1 : -2);
                            int row = (hero.y >> 8) / 22;
                            boolean onRamp = Entity.isRamp(Entity.tileAt((hero.x >> 8) / 22, row));
                            int wallMask = 0;
                            for (int k = 0; k < 3; k++)
                            {
                                if (Entity.isWall(Entity.tileAt(frontColumn, row - k)) || k == 0 && Entity.isSlideTile(Entity.tileAt(frontColumn, row - k)))
                                    wallMask |= 1 << k;
                            }
                            int blocked;
                            if (wallMask == 1 && onRamp)
                            {
                                blocked = 0;
                            } else if (wallMask == 0)
                            {
                                blocked = 0;
                            } else
                            {
                                hero.x = (column << 8) * 22;
                                blocked = 1;
                            }
                            if (blocked == 0)
                                hero.x += driftX;
                        } else if (!hero.blockAhead())
                        {
                            hero.x += driftX;
                        }
                        if (!hero.tryExitWater())
                        {
                            hero.state[17] = -512;
                            // Five straight frames with both the feet and the head under water
                            // drown the hero.
                            if (isSubmerged(hero.x, hero.y))
                            {
                                hero.state[18]++;
                                if (hero.state[18] >= 5)
                                {
                                    hero.subType = 2;
                                    Game.playSound(15);
                                    hero.flags |= 0x800000;
                                    finishAttack();
                                }
                            } else
                            {
                                hero.state[18] = 0;
                            }
                            hero.floatToSurface();
                        }
                        break;
                    }
                    case 23:
                        hero.handleLadder();
                        break;
                    case 24:
                        hero.handleWalkTo();
                        break;
                    case 25:
                        hero.handleAction();
                        break;
                    case 26:
                        hero.handleRiding();
                        break;
                    case 27:
                        hero.handleAim();
                        break;
                    case 28:
                        hero.handleCharge();
                        break;
                    case 29:
                        hero.handleMountedAim();
                        break;
                    case 30:
                        hero.handleFallDeath();
                        break;
                    case 31:
                        hero.handleAimWalk();
                        break;
                    case 32:
                        hero.handleThrow();
                        break;
                    default:
                        break;
                }
                // The idle counter only counts while the hero stays idle, so the idle animation
                // starts after 40 uninterrupted frames.
                if (hero.subType != 1)
                    hero.state[14] = 0;
                hero.state[6] = 0;
                hero.state[21] = 0;
                hero.state[22] = 0;
                hero.touched = null;
                hero.state[39] = 0;
                hero.clampToBounds();
                // footstep dust while walking or running
                if ((hero.subType == 5 && hero.animFrame % 3 == 1 || hero.subType == 6 && hero.animFrame % 4 == 1)
                        && (Entity.focusEntity == null || Entity.focusEntity != null && !Entity.sameBounds(hero.bounds, Entity.focusEntity.bounds)) && Game.canSpawn())
                {
                    if (!hero.locked)
                    {
                        hero.state[30] = 1 - hero.state[30];
                        hero.spawnStepDust(hero.state[1], hero.state[2], hero.state[30]);
                    }
                }
            }
        }
    }

    final void handleIdleSimple()
    {
        if (anim != 1 && anim != 90 && anim != 118 || !checkFalling(true))
        {
            if (anim == 93 && animFrame == 13 || anim == 97 && animFrame == 6)
                Game.playSound(18);
            if (anim == 165 && animFrame == 2)
                Game.playSound(17);
            if (!isAnimDone())
            {
                Entity entity = this;
                int allKeys = 294911;
                // An unfinished animation can only be interrupted when it is anim 1 and any
                // unmasked key is pressed.
                if ((Game.checkInput(0x47fff & ~ignoreMask & ~heldMask) && entity.anim == 1 ? 1 : 0) == 0)
                    return;
            }
            if ((anim == 8 || anim == 9) && sub != 31)
                sub = 1;
            subType = sub;
            sub = 0;
            if (subType == 1)
                handleIdle();
        }
    }

    private void handleAction()
    {
        if (anim == 102)
        {
            if (!isBackPressed() && !hasFrontInput() && !isKeyForward(Game.keyState, flags ^ 1))
            {
                if (isUpPressed(Game.keyState, flags))
                {
                    flags &= ~0x20000;
                    tryClimbUp();
                    return;
                }
                if (isKeyForward(Game.keyState, flags))
                    state[29] = 11;
            } else
            {
                state[29] = 2;
            }
        }
        if (isAnimDone())
        {
            subType = sub;
            sub = 0;
            if (state[29] == 1)
            {
                flags &= ~0x20000;
                tryClimbUp();
                return;
            }
            if (state[29] == 2)
            {
                flags ^= 1;
                setAnimAndLock(103, 1);
                return;
            }
            if (state[29] == 9)
            {
                flags &= ~0x20000;
                startClimbUp();
                return;
            }
            if (state[29] == 10)
            {
                Hero hero = this;
                Entity exit = Game.findEntity(state[40]);
                hero.setFacing(hero.state[41]);
                if (exit != null)
                    hero.attachTo(exit.x, exit.y);
                Game.clearAll();
                Game.refreshView();
                Game.setCamera(Game.cameraX, Game.cameraY);
                Game.commitCamera();
                hero.startAction(207, 1, 0);
                Game.fadeMode = 2;
                Game.fadeTimer = 50;
                Game.state = 3;
                return;
            }
            if (state[29] == 11)
            {
                flags |= 0x20000;
                if (tryLedgeGrab())
                    return;
                if (checkFalling(isAnimDone()))
                    return;
                subType = 8;
            }
        }
    }

    private void startAction(int newAnim, int next, int action)
    {
        setAnim(newAnim);
        subType = 25;
        sub = next;
        state[29] = action;
    }

    private void handleIdle()
    {
        state[14]++;
        if (checkFalling(true))
            return;
        if ((flags & 0x20000) == 0 && !canStandUp(true))
            flags |= 0x20000;
        if ((flags & 0x20000) == 0)
        {
            if (anim == 18)
            {
                if (isAnimDone())
                {
                    if (state[35] > 1)
                        setAnim(159);
                    else
                        setAnim(0);
                }
            } else if (state[35] > 1)
                setAnim(159);
            else
                setAnim(0);
        } else
        {
            setAnim(18);
        }
        Entity ent = this;
        if (state[14] > 40 && ent.anim == 0)
            ent.setAnimAndLock(1, 1);
        Hero hero = this;
        int facing = (flags & 0x20000) != 0 ? 1 : 0;
        boolean attackHeld = keyPressed(16416);
        boolean throwHeld = keyHeld(262144);
        boolean upHeld = keyHeld(1028);
        boolean downHeld = keyHeld(2304);
        boolean forwardHeld = hero.isForwardPressed();
        boolean backHeld = hero.isBackPressed();
        boolean upSame = isUpPressed(Game.keyState, hero.flags);
        boolean upOpp = isUpPressed(Game.keyState, hero.flags ^ 1);
        boolean fwdSame = isKeyForward(Game.keyState, hero.flags);
        boolean fwdOpp = isKeyForward(Game.keyState, hero.flags ^ 1);
        boolean aimHeld;
        if (aimHeld = keyHeld(1))
            hero.subType = 27;
        else if (hero.onSlide())
            hero.subType = 16;
        else if (upHeld && hero.state[39] == 1)
        {
            hero.startAction(206, 1, 10);
            Game.fadeTimer = 50;
            Game.state = 2;
        } else if (attackHeld)
        {
            if (hero.timer <= 0)
                hero.handleAttack();
        } else if (throwHeld && hero.state[20] > 0)
        {
            int crouched;
            int throwAnim;
            if ((crouched = (hero.flags & 0x20000) != 0 ? 1 : 0) != 0)
                throwAnim = 221;
            else
                throwAnim = 220;
            hero.setAnim(throwAnim);
            hero.subType = 32;
        } else if (fwdSame)
        {
            hero.flags |= 0x20000;
            if (!hero.tryLedgeGrab() && !hero.checkFalling(hero.isAnimDone()))
                hero.subType = 8;
        } else if (fwdOpp)
        {
            hero.flags ^= 1;
            hero.flags |= 0x20000;
            if (!hero.tryLedgeGrab() && !hero.checkFalling(hero.isAnimDone()))
                hero.subType = 8;
        } else if (backHeld)
        {
            if (hero.tryGrabEnemy(hero.backTarget, false))
                Game.clearKeys();
            else
            {
                hero.flags ^= 1;
                if (hero.state[35] > 1)
                    hero.setAnimAndLock(161, hero.subType);
                else if (facing != 0)
                    hero.setAnimAndLock(9, hero.subType);
                else
                    hero.setAnimAndLock(8, 1);
            }
        } else if (facing == 0)
        {
            if (upSame)
                hero.tryClimbUp();
            else if (upOpp)
            {
                hero.flags ^= 1;
                hero.startAction(8, hero.subType, 1);
            } else if (downHeld)
            {
                if (!hero.tryCornerStep(false, false))
                {
                    hero.flags |= 0x20000;
                    hero.subType = 1;
                    hero.setAnim(18);
                }
            } else if (forwardHeld)
            {
                hero.subType = 5;
                if (hero.state[35] > 1)
                    hero.state[7] = 158;
                else
                    hero.state[7] = 4;
                hero.sub = 0;
            }
        } else if (upHeld)
        {
            if (hero.canStandUp(true))
            {
                hero.flags &= ~0x20000;
                hero.setAnim(0);
                hero.subType = 1;
            }
        } else if (upSame)
        {
            if (hero.canStandUp(true))
            {
                hero.flags &= ~0x20000;
                hero.tryClimbUp();
            }
        } else if (upOpp)
        {
            if (hero.canStandUp(true))
            {
                hero.flags ^= 1;
                hero.startAction(9, hero.subType, 1);
            }
        } else if (downHeld)
        {
            if (!hero.tryCornerStep(false, true) && hero.subType == 15)
            {
                hero.flags |= 0x20000;
                hero.subType = 1;
                hero.setAnim(18);
            }
        } else if (forwardHeld)
            hero.subType = 7;
    }

    private void handleMove()
    {
        if (onSlide())
        {
            subType = 16;
            return;
        }
        if (keyHeld(16416))
        {
            handleAttack();
            return;
        }
        boolean upSame = isUpPressed(Game.keyState, flags);
        boolean fwdSame = isKeyForward(Game.keyState, flags);
        if (upSame)
        {
            tryClimbUp();
            return;
        }
        if (fwdSame)
        {
            flags |= 0x20000;
            if (tryLedgeGrab())
                return;
            if (checkFalling(isAnimDone()))
                return;
            subType = 8;
            return;
        }
        if (state[35] > 1)
            setAnim(158);
        else
            setAnim(6);
        Hero hero = this;
        int pushing;
        if (state[22] == 1 && hero.resolveGrab(hero.touched))
        {
            hero.walkTo(hero.touched.x + ((hero.flags & 1) != 0 ? 11264 : -11264), 8);
            pushing = 1;
        } else
        {
            pushing = 0;
        }
        if (pushing != 0)
            return;
        if (checkFalling(isAnimDone()))
            return;
        if (checkStepAhead() != 0)
            return;
        if (!isForwardPressed())
        {
            if (anim == 6)
            {
                startAction(102, 1, 0);
                return;
            }
            subType = 1;
        }
    }

    private boolean dropPlatform()
    {
        // The hero stays on the platform while the front grab box still matches the platform's
        // bounds.
        if (platform != null && Entity.sameBounds(frontTargetBounds(), platform.updateBounds()))
            return false;
        // When leaving a platform, the hero inherits double the platform's horizontal speed, but
        // only if the platform still has such a field and its holder is alive.
        state[16] = 2 * (platform != null && platform.state.length > 10 ? platform.state[10] : 0);
        if (platform != null && !platform.isHeldAlive())
            state[16] = 0;
        state[24] = 0;
        platform = null;
        state[4] = 0;
        state[3] = y;
        subType = 4;
        flags &= ~0x20000;
        handleFalling();
        return true;
    }

    private boolean tryLedgeGrab()
    {
        scanSurroundings();
        int column;
        int frontColumn = (column = (x + 2816 >> 8) / 22) + ((flags & 1) == 0 ? 1 : -2);
        int nearColumn = column + ((flags & 1) == 0 ? 0 : -1);
        int farColumn = column + ((flags & 1) == 0 ? 1 : -2);
        int row = (y >> 8) / 22;
        boolean onRamp = Entity.isRamp(Entity.tileAt((x >> 8) / 22, row));
        // blocked means a wall or slide tile is directly ahead at foot level.
        int blocked = !Entity.isWall(Entity.tileAt(frontColumn, row)) && !Entity.isSlideTile(Entity.tileAt(frontColumn, row)) ? 0 : 1;
        boolean wallAbove = Entity.isWall(Entity.tileAt(frontColumn, row - 1));
        if (state[24] == 1)
            return dropPlatform();
        if (onRamp)
            return false;
        if (subType != 8 && tryCornerStep(true, true))
            return true;
        if (blocked == 0 && !wallAbove)
        {
            if (subType == 8)
            {
                int nearTile = Entity.tileAt(nearColumn, row + 1);
                int farTile = Entity.tileAt(farColumn, row + 1);
                int nearSolid = !Entity.isFloor(nearTile) && !Entity.isOneWay(nearTile) ? 0 : 1;
                int farSolid;
                if ((farSolid = !Entity.isFloor(farTile) && !Entity.isOneWay(farTile) ? 0 : 1) != 0 || nearSolid != 0)
                    return false;
                // On the first edge contact the hero only stops and crouches. The second contact
                // commits to the drop, with state[8] counting the attempts.
                if (state[8] < 1)
                {
                    setAnim(18);
                    subType = 1;
                    state[8]++;
                } else
                {
                    state[8] = 0;
                    x = (column << 8) * 22;
                    if (!tryCornerStep(false, true))
                        flags &= 0xfdffffff;
                }
            }
            return false;
        }
        if (!Entity.isWall(Entity.tileAt(column, row)))
            x = (column << 8) * 22;
        setAnimAndLock(18, 1);
        return true;
    }

    private void handleFallDeath()
    {
        flags &= ~0x18000;
        Entity entity = this;
        entity.flags &= 0xfdffffff;
        entity.flags &= 0xdfffffff;
        entity.setAnim(15);
        int speed;
        int step = (speed = entity.state[4]) + 960;
        speed += 1920;
        if (speed > 7680)
            speed = 7680;
        entity.state[4] = speed;
        entity.y += step;
        airStep();
        if ((contactFlags & 4) == 0)
            Game.endGame();
    }

    private void handleFalling()
    {
        if (checkWater())
        {
            setAnimAndLock(71, 17);
            splash();
            if (Game.canSpawn() && (Game.worldFlags & 0xf00000) == 0)
            {
                state[35] = 200;
                Game.worldFlags |= 0xf00000;
            }
            return;
        }
        flags &= 0xfdffffff;
        flags &= 0xdfffffff;
        if (anim != 47)
            setAnim(15);
        int speed;
        // The fall step is the old speed plus 960. Speed then grows by 1920 per frame and is
        // capped at 7680. Starting from rest, the steps are 960, 2880, 4800, 6720, 8640, and then
        // 8640 every frame after.
        int step = (speed = state[4]) + 960;
        speed += 1920;
        if (speed > 7680)
            speed = 7680;
        state[4] = speed;
        int driftX = state[16];
        // Horizontal drift decays to 95% each frame. Integer division truncates it toward zero, so
        // a push of 2304 dies out within a few dozen frames.
        if (state[16] != 0)
            state[16] = state[16] * 95 / 100;
        // Falling moves in two half steps per frame, checking walls, floor and ledges after each
        // half. This stops a fast fall (up to 7680 per frame, more than a tile of 5632) from
        // passing through a one-tile floor or skipping a ledge.
        for (int half = 0; half < 2; half++)
        {
            int oldX = x;
            x += driftX / 2;
            y += step / 2;
            int row = (y >> 8) / 22;
            int column;
            if ((Entity.isWall(Entity.tileAt(column = (x + 2816 >> 8) / 22, row)) || Entity.isWall(Entity.tileAt(column - 1, row))) && (flags & 0x8000) != 0)
            {
                x = oldX;
                driftX = 0;
                state[16] = 0;
            }
            int landColumn = (x + 2816 >> 8) / 22;
            int landRow;
            if ((landRow = (y >> 8) / 22) - 3 >= Game.mapHeight)
            {
                health = 0;
                setAnim(47);
                subType = 2;
                Game.playSound(15);
                return;
            }
            boolean floorLeft = Entity.isFloor(Entity.tileAt(landColumn - 1, landRow));
            boolean floorRight = Entity.isFloor(Entity.tileAt(landColumn, landRow));
            boolean onRamp = Entity.isRamp(Entity.tileAt(x / 5632, (y + 256) / 5632));
            if (floorLeft && floorRight || onRamp)
            {
                if (onRamp)
                    snapToSlope();
                else
                    snapToGround();
                finishLedge();
                return;
            }
            if (health <= 0 && (floorLeft || floorRight))
            {
                subType = 2;
                Game.playSound(15);
                return;
            }
            boolean wallLeft = Entity.isWall(Entity.tileAt(landColumn - 1, landRow));
            boolean wallRight = Entity.isWall(Entity.tileAt(landColumn, landRow));
            if (wallLeft)
            {
                landColumn++;
                x = (landColumn << 8) * 22;
            }
            if (wallRight)
            {
                landColumn--;
                x = (landColumn << 8) * 22;
            }
            // Once the hero has fallen more than 112640 (20 tiles) below the height where the fall
            // started, ledges are no longer caught; the hero only lands or dies.
            if (y - state[3] > 112640)
                return;
            // 999 marks that no corner was found. Any other value is the column shift that puts
            // the hands on the ledge.
            int ledgeOffset = 999;
            if ((flags & 1) != 0)
            {
                if (Entity.inCorner(landColumn - 1, landColumn, landRow - 2, landRow - 3))
                    ledgeOffset = 1;
                else if (Entity.inCorner(landColumn - 2, landColumn - 1, landRow - 2, landRow - 3))
                    ledgeOffset = 0;
            } else if (Entity.inCorner(landColumn, landColumn - 1, landRow - 2, landRow - 3))
                ledgeOffset = -1;
            else if (Entity.inCorner(landColumn + 1, landColumn, landRow - 2, landRow - 3))
                ledgeOffset = 0;
            if (ledgeOffset != 999)
            {
                // caught a ledge while falling
                x = (landColumn + ledgeOffset << 8) * 22;
                // Puts the feet one tile below the found row, minus 256. In fixed point, row *
                // 5632 + 5376 is one unit above the next tile boundary.
                y = (landRow + 1 << 8) * 22 + 5376;
                flags &= ~0x20000;
                subType = 10;
                linked = null;
                state[16] = 0;
                setAnim(30);
                return;
            }
        }
    }

    private void alignToLedge()
    {
        int column = (x + 2816) / 5632;
        int row = y / 5632;
        if ((Entity.isWall(Entity.tileAt(column, row - 2)) && !Entity.isWall(Entity.tileAt(column, row - 1))
                || Entity.isWall(Entity.tileAt(column - 1, row - 2)) && !Entity.isWall(Entity.tileAt(column - 1, row - 1)))
                && (anim != 10 || animFrame != 4 && animFrame != 3) && (anim != 12 || animFrame != 2))
            y = (row + 1) * 5632 - 256;
    }

    private void handleClimbUp()
    {
        if (sub == 1)
        {
            alignToLedge();
            climbStep(10);
        } else
        if (sub == 0)
        {
            alignToLedge();
            climbStep(12);
        } else
        if (sub == 7)
            climbStep(13);
        else
        if (sub == 4)
        {
            alignToLedge();
            climbStep(80);
        } else
        if (sub == 2)
        {
            alignToLedge();
            climbStep(110);
        } else
        if (sub == 3)
        {
            alignToLedge();
            climbStep(117);
        } else
        if (sub == 5)
        {
            alignToLedge();
            climbStep(124);
        } else
        if (sub == 8)
            climbStep(125);
        else
        if (sub == 6)
        {
            alignToLedge();
            climbStep(129);
        }
    }

    private boolean tryGrabEnemy(Enemy target, boolean front)
    {
        if (target != null && (y - target.y > 0 ? y - target.y : -(y - target.y)) < 5632 && Entity.canSee(x >> 8, y >> 8, target.x >> 8, target.y >> 8)
                && target.type == 19211 && (x - target.x > 0 ? x - target.x : -(x - target.x)) <= 16896)
        {
            flags &= ~0x20000;
            target.y = y;
            if (front)
            {
                if ((flags & 1) == 0)
                    target.flags |= 1;
                else
                    target.flags &= ~1;
                target.x = x + ((flags & 1) == 0 ? 11264 : -11264);
                setAnimAndLock(65, subType);
                target.setFrameInfo(14, 13);
                Game.playSound(16);
            } else
            {
                target.grab(this);
                target.x = x + ((flags & 1) == 0 ? -11264 : 11264);
                setAnimAndLock(69, subType);
                target.setFrameInfo(18, 6);
                Game.playSound(17);
            }
            return true;
        }
        return false;
    }

    private void handleAttack()
    {
        Hero hero = this;
        int handled;
        if (!isMounted())
        {
            if (hero.tryGrabEnemy(hero.frontTarget, true))
            {
                Game.playSound(17);
                handled = 1;
            } else if (hero.tryGrabEnemy(hero.backTarget, false))
            {
                Game.playSound(17);
                handled = 1;
            } else
            {
                Entity item;
                if (hero.state[9] >= 0 && (item = Game.findEntity(hero.state[9])) != null)
                {
                    if (item.anim == 23)
                    {
                        hero.walkTo(item.x + ((hero.flags & 1) == 0 ? -5632 : 5632), 3);
                        handled = 1;
                    } else
                    {
                        if (item.anim == 9)
                            item.setAnim(10);
                        else if (item.anim == 37)
                            item.setAnim(38);
                        hero.setAnimAndLock(90, hero.subType);
                        Game.playSound(17);
                        hero.state[9] = -1;
                        handled = 1;
                    }
                } else
                {
                    handled = 0;
                }
            }
        } else
        {
            handled = 0;
        }
        if (handled != 0)
        {
            Game.clearKeys();
            return;
        }
        int facing = (flags & 0x20000) != 0 ? 1 : 0;
        state[15] = 0;
        if (subType == 15)
            state[12]++;
        else
            state[12] = 0;
        int attackAnim;
        if (state[34] == 1)
        {
            if (state[42] == 1)
                attackAnim = 199 + mapFrame(state[33]);
            else if (facing != 0)
                attackAnim = 154 + mapFrame(state[33]);
            else
                attackAnim = 140 + mapFrame(state[33]);
        } else if (facing != 0)
            attackAnim = 53;
        else
            attackAnim = 50;
        setAnim(attackAnim);
        if (state[5] == 1)
        {
            timer = 4;
            subType = 15;
        } else
        {
            subType = 1;
        }
        state[13] = 1;
    }

    private void handleThrow()
    {
        int facing = (flags & 0x20000) != 0 ? 1 : 0;
        if (animFrame == 5 && frameTime == 0 && state[20] > 0)
        {
            int shootY = y >> 8;
            if (facing != 0)
                shootY -= 25;
            else
                shootY -= 35;
            int aimX = clipShotX((x >> 8) + ((flags & 1) != 0 ? -25 : 25), shootY);
            state[20]--;
            Entity.spawnBolt(aimX << 8, shootY << 8, (flags & 1) != 0 ? 120 : 60);
        }
        if (isAnimDone())
            subType = 1;
    }

    final int checkStepAhead()
    {
        if (state[24] == 0)
            scanSurroundings();
        int tileX;
        int tileA = (tileX = (x + 2816 >> 8) / 22) + ((flags & 1) == 0 ? 0 : -1);
        int tileB = tileX + ((flags & 1) == 0 ? 1 : -2);
        int tileY = (y >> 8) / 22;
        boolean groundFlag = Entity.isRamp(Entity.tileAt((x >> 8) / 22, tileY));
        boolean groundB = Entity.isRamp(Entity.tileAt(tileB, tileY + 1));
        boolean groundA = Entity.isRamp(Entity.tileAt(tileA, tileY + 1));
        int hitMask = 0;
        int belowMask = 0;
        for (int d = 0; d < 3; d++)
        {
            if (Entity.isWall(Entity.tileAt(tileB, tileY - d)) || d == 0 && Entity.isSlideTile(Entity.tileAt(tileB, tileY - d)))
                hitMask |= 1 << d;
        }
        for (int d = 0; d < 5; d++)
        {
            if (Entity.isWall(Entity.tileAt(tileB, tileY + d + 1)))
                belowMask |= 1 << d;
        }
        // A single low wall ahead while standing on a ramp is walkable, not a step.
        if (hitMask == 1 && groundFlag)
            return 0;
        if (hitMask == 0)
        {
            int below;
            int hitBelow = !Entity.isFloor(below = Entity.tileAt(tileB, tileY + 1)) && !Entity.isOneWay(below) ? 0 : 1;
            if (!groundB && !groundA)
            {
                if (hitBelow != 0)
                {
                    state[8] = 0;
                    return 0;
                }
                if (state[24] == 1)
                {
                    if (dropPlatform())
                        return 1;
                    return 0;
                }
                // On the first edge while running, with no wall in the 4 rows below, the hero
                // stops with anim 119 and clears keys. The next approach steps off.
                if (state[8] < 1 && subType == 6 && (belowMask & 0xf) == 0)
                {
                    x = (tileX << 8) * 22;
                    setAnimAndLock(119, 1);
                    Game.clearKeys();
                    state[8]++;
                } else
                {
                    state[8] = 0;
                    x = tileX * 5632;
                    if (!tryCornerStep(false, true))
                        flags &= 0xfdffffff;
                }
                return 1;
            }
            return 0;
        }
        for (int d = 3; d < 5; d++)
        {
            if (Entity.isWall(Entity.tileAt(tileB, tileY - d)))
                hitMask |= 1 << d;
        }
        x = (tileX << 8) * 22;
        // Wall masks choose the step height. A wall only in row 0 means height 1, only in row 1
        // means height 2, and only in row 2 means height 3. A low beam above excludes height 2.
        if ((hitMask & 7) == 1 && !Entity.isRamp(Entity.tileAt(tileB, tileY)))
        {
            startStepUp(1);
            return 0;
        }
        if ((hitMask & 0xe) == 2 && !Entity.isRamp(Entity.tileAt(tileB, tileY)) && !Entity.isLowBeam(Entity.tileAt(tileB, tileY - 1)))
        {
            startStepUp(2);
            return 0;
        }
        if ((hitMask & 0x1c) == 4 && !Entity.isRamp(Entity.tileAt(tileB, tileY)))
        {
            startStepUp(3);
            return 0;
        }
        // A blocked wall: an airborne hero returns to idle, a grounded one plays the bump
        // animation. 6 reports the block to the caller.
        if (y != state[3])
        {
            subType = 1;
            flags &= 0xfdffffff;
        } else
        {
            setAnimAndLock(7, 1);
        }
        return 6;
    }

    final int probeStepAhead()
    {
        int tileX;
        // A mirror of checkStepAhead for the back direction that changes no state, apart from
        // snapping x when blocked.
        int tileA = (tileX = (x + 2816 >> 8) / 22) + ((flags & 1) != 0 ? 0 : -1);
        int tileB = tileX + ((flags & 1) != 0 ? 1 : -2);
        int tileY = (y >> 8) / 22;
        boolean groundFlag = Entity.isRamp(Entity.tileAt((x >> 8) / 22, tileY));
        boolean groundB = Entity.isRamp(Entity.tileAt(tileB, tileY + 1));
        boolean groundA = Entity.isRamp(Entity.tileAt(tileA, tileY + 1));
        int hitMask = 0;
        for (int d = 0; d < 3; d++)
        {
            if (Entity.isWall(Entity.tileAt(tileB, tileY - d)) || d == 0 && Entity.isSlideTile(Entity.tileAt(tileB, tileY - d)))
                hitMask |= 1 << d;
        }
        if (hitMask == 1 && groundFlag)
            return 0;
        if (hitMask == 0)
        {
            int below;
            int hitBelow = !Entity.isFloor(below = Entity.tileAt(tileB, tileY + 1)) && !Entity.isOneWay(below) ? 0 : 1;
            if (!groundB && !groundA)
            {
                if (hitBelow != 0)
                {
                    state[8] = 0;
                    return 0;
                }
                return 1;
            }
            return 0;
        }
        x = (tileX << 8) * 22;
        return 6;
    }

    private boolean tryCornerStep(boolean frontOnly, boolean enabled)
    {
        int column = (x + 2816 >> 8) / 22;
        int row = (y >> 8) / 22;
        int frontColumn = column + ((flags & 1) == 0 ? 1 : -2);
        if (enabled && platform == null && tryDropDown(column, column - 1, frontColumn, row))
        {
            if (anim == 28 || anim == 34)
                flags ^= 1;
            return true;
        }
        int backColumn = column + ((flags & 1) == 0 ? -2 : 1);
        if (enabled && !frontOnly && platform == null && tryDropDown(column, column - 1, backColumn, row))
        {
            if (anim != 28 && anim != 34)
                flags ^= 1;
            return true;
        }
        return false;
    }

    private boolean tryDropDown(int column, int backColumn, int edgeColumn, int row)
    {
        // Dropping down needs floor behind the hero, or a platform. The edge column must be open
        // at this row and the row below.
        if (!Entity.isFloor(Entity.tileAt(backColumn, row + 1)) && state[24] == 0)
            return false;
        if (!Entity.isFloor(Entity.tileAt(edgeColumn, row)) && !Entity.isOneWay(Entity.tileAt(edgeColumn, row)))
        {
            if (!Entity.isFloor(Entity.tileAt(edgeColumn, row + 1)) && !Entity.isOneWay(Entity.tileAt(edgeColumn, row + 1)))
            {
                if (backColumn >= 0 && backColumn < Game.mapWidth && edgeColumn >= 0 && edgeColumn < Game.mapWidth)
                {
                    // The first floor found 2, 3 or 4 rows down chooses drop animation 36, 37 or
                    // 38. A target more than 1408 away is walked to first.
                    if (Entity.isFloor(Entity.tileAt(edgeColumn, row + 2)))
                    {
                        if (Entity.isRamp(Entity.tileAt(edgeColumn, row + 1)))
                            return false;
                        int targetX;
                        if ((flags & 1) == 0)
                            targetX = (edgeColumn << 8) * 22;
                        else
                            targetX = (edgeColumn << 8) * 22 + 5632;
                        // Facing left aligns to the far edge of the edge column, so the hero hangs
                        // from the correct side.
                        flags &= ~0x20000;
                        if ((x - targetX > 0 ? x - targetX : -(x - targetX)) > 1408)
                        {
                            walkTo(targetX, 5);
                        } else
                        {
                            x = targetX;
                            setAnimAndLock(36, 1);
                        }
                        return true;
                    }
                    if (Entity.isFloor(Entity.tileAt(edgeColumn, row + 3)))
                    {
                        int targetX;
                        if ((flags & 1) == 0)
                            targetX = (edgeColumn << 8) * 22;
                        else
                            targetX = (edgeColumn << 8) * 22 + 5632;
                        flags &= ~0x20000;
                        stopMotion();
                        if ((x - targetX > 0 ? x - targetX : -(x - targetX)) > 1408)
                        {
                            walkTo(targetX, 6);
                        } else
                        {
                            x = targetX;
                            setAnimAndLock(37, 1);
                        }
                        return true;
                    }
                    if (Entity.isFloor(Entity.tileAt(edgeColumn, row + 4)))
                    {
                        int targetX;
                        if ((flags & 1) == 0)
                            targetX = (edgeColumn << 8) * 22;
                        else
                            targetX = (edgeColumn << 8) * 22 + 5632;
                        flags &= ~0x20000;
                        stopMotion();
                        if ((x - targetX > 0 ? x - targetX : -(x - targetX)) > 1408)
                        {
                            walkTo(targetX, 7);
                        } else
                        {
                            x = targetX;
                            setAnimAndLock(38, 1);
                        }
                        return true;
                    }
                    // With no floor within 4 rows, the hero hangs from the ledge and does not
                    // drop.
                    x = (column << 8) * 22;
                    if (Entity.hasLedgeAt(backColumn, row + 1))
                        setAnimAndLock(28, 10);
                    else
                        setAnimAndLock(34, 10);
                    flags &= ~0x20000;
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    private void startStepUp(int height)
    {
        state[36] = 0;
        // Step heights 1..3 map to animations 23..25.
        setAnimAndLock(height + 23 - 1, 1);
        state[24] = 0;
        platform = null;
    }

    private boolean hasWallAhead()
    {
        int column;
        return Entity.isLowBeam(Entity.tileAt((column = (x + 2816) / 5632) + ((flags & 1) == 0 ? 1 : -2), y / 5632 - 1));
    }

    final void startClimbUp()
    {
        if (subType != 6 && anim != 102)
        {
            if (subType == 19)
            {
                subType = 9;
                sub = 4;
            } else if (subType == 10)
            {
                subType = 9;
                sub = 2;
            } else if (subType == 16)
            {
                subType = 9;
                sub = 3;
            } else if (subType == 26)
            {
                subType = 9;
                sub = 6;
            } else
            {
                subType = 9;
                sub = 1;
            }
        } else
        {
            subType = 9;
            sub = 0;
        }
        state[24] = 0;
        platform = null;
        handleClimbUp();
    }

    private void tryClimbUp()
    {
        int allowHop = 1;
        // state[36] together with state[37] blocks a repeated plain hop. It is cleared on every
        // other call.
        if (state[36] == 1 && state[37] == 0)
            allowHop = 0;
        else
            state[36] = 0;
        int column;
        int front = (column = (x + 2816) / 5632) + ((flags & 1) == 0 ? 1 : -2);
        int near = column + ((flags & 1) == 0 ? 0 : -1);
        int behind = column + ((flags & 1) == 0 ? -1 : 0);
        int front2 = column + ((flags & 1) == 0 ? 2 : -3);
        int front3 = column + ((flags & 1) == 0 ? 3 : -4);
        int behind2 = column + ((flags & 1) == 0 ? -2 : 1);
        int row = y / 5632;
        boolean onRamp = Entity.isRamp(Entity.tileAt(x / 5632, row));
        int frontMask = 0;
        int nearMask = 0;
        int behindMask = 0;
        int front2Mask = 0;
        int front3Mask = 0;
        int behind2Mask = 0;
        // Despite the name, this tests for a wall tile under the column ahead.
        boolean floorAhead = Entity.isWall(Entity.tileAt(front, row + 1));
        boolean floorBehind = Entity.isWall(Entity.tileAt(behind, row + 1));
        for (int k = 0; k < 6; k++)
        {
            if (Entity.isWall(Entity.tileAt(front, row - k)))
                frontMask |= 1 << k;
            if (Entity.isWall(Entity.tileAt(near, row - k)))
                nearMask |= 1 << k;
            if (Entity.isWall(Entity.tileAt(behind, row - k)))
                behindMask |= 1 << k;
            if (Entity.isWall(Entity.tileAt(front2, row - k)))
                front2Mask |= 1 << k;
            if (Entity.isWall(Entity.tileAt(front3, row - k)))
                front3Mask |= 1 << k;
            if (Entity.isWall(Entity.tileAt(behind2, row - k)))
                behind2Mask |= 1 << k;
        }
        // height of the step to climb, negative when it is one column back
        int height;
        // Checks heights from the tallest down: a 5-row step ahead, then one behind, then 4-row
        // steps. A negative height marks a step found one column back.
        if ((frontMask & 0x70) != 16 && !Entity.isClimbable(Entity.tileAt(front, row - 4)) || (nearMask & 0x70) != 0)
        {
            if ((nearMask & 0x70) != 16 && !Entity.isClimbable(Entity.tileAt(near, row - 4)) || (behindMask & 0x70) != 0)
            {
                if ((frontMask & 0x38) != 8 && !Entity.isClimbable(Entity.tileAt(front, row - 3)) || (nearMask & 0x38) != 0)
                {
                    if ((nearMask & 0x38) != 8 && !Entity.isClimbable(Entity.tileAt(near, row - 3)) || (behindMask & 0x38) != 0)
                    {
                        if ((frontMask & 0x1c) == 4 && (nearMask & 0x1c) == 0)
                        {
                            height = 3;
                        } else if ((behindMask & 0x38) == 8 && (behind2Mask & 0x38) == 0 && floorBehind)
                        {
                            height = 4;
                            if ((flags & 1) == 0)
                                column -= 2;
                            else
                                column += 2;
                        } else if ((behindMask & 0x70) == 16 && (behind2Mask & 0x70) == 0 && floorBehind)
                        {
                            height = 5;
                            if ((flags & 1) == 0)
                                column -= 2;
                            else
                                column += 2;
                        } else if ((front2Mask & 0x1c) == 4 && (frontMask & 0x1c) == 0 && (nearMask & 0x1c) == 0 && subType != 10)
                        {
                            height = 3;
                            if ((flags & 1) == 0)
                                column++;
                            else
                                column--;
                        } else if ((front3Mask & 0x1c) == 4 && (frontMask & 0x1c) == 0 && (nearMask & 0x1c) == 0 && (front2Mask & 0x1c) == 0
                                && subType != 10 && floorAhead)
                        {
                            height = 3;
                            if ((flags & 1) == 0)
                                column += 2;
                            else
                                column -= 2;
                        } else if ((frontMask & 0xe) == 2 && (nearMask & 0xe) == 0)
                        {
                            height = 2;
                        } else if ((front2Mask & 0xe) == 2 && (frontMask & 0xe) == 0 && (nearMask & 0xe) == 0 && subType != 10)
                        {
                            height = 2;
                            if ((flags & 1) == 0)
                                column++;
                            else
                                column--;
                        } else if ((front3Mask & 0xe) == 2 && (frontMask & 0xe) == 0 && (nearMask & 0xe) == 0 && (front2Mask & 0xe) == 0
                                && subType != 10 && floorAhead)
                        {
                            height = 2;
                            if ((flags & 1) == 0)
                                column += 2;
                            else
                                column -= 2;
                        } else
                        {
                            if ((frontMask & 7) != 1 || (nearMask & 7) != 0 || onRamp)
                            {
                                if ((frontMask & 7) == 0 && (nearMask & 7) == 0
                                        || (frontMask & 7) == 1 && ((nearMask & 7) == 0 || (nearMask & 7) == 1) && onRamp)
                                {
                                    if (allowHop != 0)
                                        startClimbUp();
                                    return;
                                }
                                if (subType != 23)
                                    setAnimAndLock(7, 1);
                                return;
                            }
                            height = 1;
                        }
                    } else
                    {
                        height = -4;
                    }
                } else
                {
                    height = 4;
                }
            } else
            {
                height = -5;
            }
        } else
        {
            height = 5;
        }
        // State 19 skips the height checks and always uses the climb sequence.
        if (subType == 19)
        {
            startClimbUp();
            return;
        }
        // A step found one column back moves the hero one column the other way and makes the
        // height positive.
        if (height < 0)
        {
            if ((flags & 1) == 0)
                column--;
            else
                column++;
            height = -height;
        }
        if (subType == 23)
        {
            if (height < 4)
            {
                startStepUp(height);
                return;
            }
            return;
        }
        // A height-2 step under a low beam gets anim 22, and only when no front target is within
        // one tile in height and 88 px across.
        if (height == 2 && hasWallAhead())
        {
            if (frontTarget == null || (y - frontTarget.y > 0 ? y - frontTarget.y : -(y - frontTarget.y)) >= 5632
                    || (x - frontTarget.x > 0 ? x - frontTarget.x : -(x - frontTarget.x)) >= 22528)
                setAnimAndLock(22, 1);
            return;
        }
        int targetX = column * 5632;
        y = row * 5632 + 5376;
        // If the hero is off the climb column by more than 1408, it walks there first. action 1
        // re-runs this method on arrival.
        if ((x - targetX > 0 ? x - targetX : -(x - targetX)) >= 1408)
        {
            walkTo(targetX, 1);
            return;
        }
        x = column * 5632;
        if (height < 4)
        {
            startStepUp(height);
            return;
        }
        if (Entity.isLedgeAt(column + ((flags & 1) == 0 ? 1 : -2), row - height + 1))
        {
            int climbHeight = height;
            Hero hero = this;
            int heroColumn = x / 5632;
            int heroRow = hero.y / 5632;
            hero.y = heroRow * 5632 + 5376;
            // Tall climbs of 4 or 5 rows use anim 26/27 with a ledge above and 31/32 without.
            if (Entity.hasLedgeAt(heroColumn + ((hero.flags & 1) == 0 ? 1 : -2), heroRow - climbHeight + 1))
                hero.setAnimAndLock(climbHeight + 26 - 4, 10);
            else
                hero.setAnimAndLock(climbHeight + 31 - 4, 10);
            hero.state[24] = 0;
            hero.platform = null;
            hero.flags &= ~0x20000;
        }
    }

    private void climbStep(int climbAnim)
    {
        setAnim(climbAnim);
        int column;
        int frontColumn = (column = (x + 2816) / 5632) + ((flags & 1) == 0 ? 1 : -2);
        int row = y / 5632;
        // 999 again means no corner was found. rise is how many rows above the current row the
        // ledge sits, which decides whether the climb ends hanging (rise != 0) or standing.
        int offset = 999;
        int rise = 2;
        if ((flags & 1) != 0)
        {
            if (Entity.inCorner(column, column + 1, row - 2, row - 3))
            {
                offset = 2;
            } else if (Entity.inCorner(column - 1, column, row - 2, row - 3))
            {
                offset = 1;
            } else if (Entity.inCorner(column - 2, column - 1, row - 2, row - 3))
            {
                offset = 0;
            } else if (climbAnim == 12 || climbAnim == 10)
            {
                if (Entity.inCorner(column, column + 1, row - 3, row - 4))
                {
                    offset = 2;
                    rise = 1;
                } else if (Entity.inCorner(column - 1, column, row - 3, row - 4))
                {
                    offset = 1;
                    rise = 1;
                } else if (Entity.inCorner(column - 2, column - 1, row - 3, row - 4))
                {
                    offset = 0;
                    rise = 1;
                } else if (Entity.isLedgeAt(column, row - 1))
                {
                    offset = 2;
                    rise = 0;
                } else if (Entity.isLedgeAt(column - 1, row - 1))
                {
                    offset = 1;
                    rise = 0;
                } else if (Entity.isLedgeAt(column - 2, row - 1))
                {
                    offset = 0;
                    rise = 0;
                }
            }
        } else if (Entity.inCorner(column - 1, column - 2, row - 2, row - 3))
        {
            offset = -2;
        } else if (Entity.inCorner(column, column - 1, row - 2, row - 3))
        {
            offset = -1;
        } else if (Entity.inCorner(column + 1, column, row - 2, row - 3))
        {
            offset = 0;
        } else if (climbAnim == 12 || climbAnim == 10)
        {
            if (Entity.inCorner(column - 1, column - 2, row - 3, row - 4))
            {
                offset = -2;
                rise = 1;
            } else if (Entity.inCorner(column, column - 1, row - 3, row - 4))
            {
                offset = -1;
                rise = 1;
            } else if (Entity.inCorner(column + 1, column, row - 3, row - 4))
            {
                offset = 0;
                rise = 1;
            } else if (Entity.isLedgeAt(column - 1, row - 1))
            {
                offset = -2;
                rise = 0;
            } else if (Entity.isLedgeAt(column, row - 1))
            {
                offset = -1;
                rise = 0;
            } else if (Entity.isLedgeAt(column + 1, row - 1))
            {
                offset = 0;
                rise = 0;
            }
        }
        if (offset != 999)
        {
            x = (column + offset) * 5632;
            y = (row + rise) * 5632 - 256;
            flags &= ~0x20000;
            if (rise != 0)
            {
                subType = 10;
                setAnim(30);
                linked = null;
            }
            return;
        }
        boolean wallFront = Entity.isWall(Entity.tileAt(frontColumn, row));
        boolean wallFront1 = Entity.isWall(Entity.tileAt(frontColumn, row - 1));
        boolean wallFront2 = Entity.isWall(Entity.tileAt(frontColumn, row - 2));
        boolean rampLeft = Entity.isRamp(Entity.tileAt(column - 1, row));
        boolean rampHere = Entity.isRamp(Entity.tileAt(column, row));
        // A wall ahead at feet, chest or head height stops the climb and drops the hero with no
        // drift.
        if (wallFront && !rampLeft && !rampHere || wallFront1 || wallFront2)
        {
            x = column * 5632;
            state[16] = 0;
            subType = 4;
            state[3] = y;
            flags &= 0xfdfdffff;
            return;
        }
        boolean wallHere = Entity.isWall(Entity.tileAt(column, row));
        boolean wallLeft = Entity.isWall(Entity.tileAt(column - 1, row));
        if (!wallHere && !wallLeft && !Entity.isRamp(Entity.tileAt(x / 5632, (y + 256) / 5632)) || climbAnim != 13)
        {
            if (climbAnim != 13 && climbAnim != 117)
            {
                if (climbAnim == 125)
                {
                    if (isAnimDone())
                    {
                        int footColumn;
                        if ((flags & 1) == 0)
                            footColumn = (x + 5376) / 5632;
                        else
                            footColumn = (x - 256) / 5632;
                        int footRow = y / 5632;
                        boolean floorA = Entity.isFloor(Entity.tileAt(footColumn, footRow + 1));
                        boolean floorB = Entity.isFloor(Entity.tileAt(footColumn - 1, footRow + 1));
                        boolean rampA = Entity.isRamp(Entity.tileAt(footColumn, footRow + 1));
                        boolean rampB = Entity.isRamp(Entity.tileAt(footColumn - 1, footRow + 1));
                        // Ending the climb with neither a full floor nor a full ramp under both
                        // foot columns starts a fall with forward drift.
                        if ((!floorA || !floorB) && (!rampA || !rampB))
                        {
                            state[4] = 1280;
                            state[16] = (flags & 1) == 0 ? 2304 : -2304;
                            subType = 4;
                            state[3] = y;
                            flags &= 0xfdfdffff;
                            return;
                        }
                    }
                    if (isAnimDone())
                    {
                        subType = 1;
                        linked = null;
                        return;
                    }
                } else if (isAnimDone())
                {
                    if (sub == 5)
                    {
                        sub = 8;
                        return;
                    }
                    sub = 7;
                }
            } else
            {
                if (animFrame == 2 && climbAnim == 13 || isAnimDone() && climbAnim == 117)
                {
                    int footColumn;
                    if ((flags & 1) == 0)
                        footColumn = (x + 5376) / 5632;
                    else
                        footColumn = (x - 256) / 5632;
                    int footRow = y / 5632;
                    boolean floorA = Entity.isFloor(Entity.tileAt(footColumn, footRow + 1));
                    boolean floorB = Entity.isFloor(Entity.tileAt(footColumn - 1, footRow + 1));
                    boolean rampA = Entity.isRamp(Entity.tileAt(footColumn, footRow + 1));
                    boolean rampB = Entity.isRamp(Entity.tileAt(footColumn - 1, footRow + 1));
                    if ((!floorA || !floorB) && (!rampA || !rampB))
                    {
                        state[4] = 0;
                        state[16] = (flags & 1) == 0 ? 2304 : -2304;
                        subType = 4;
                        state[3] = y;
                        flags &= 0xfdfdffff;
                        return;
                    }
                }
                if (isAnimDone())
                {
                    subType = 1;
                    linked = null;
                    return;
                }
            }
            return;
        }
        if (Entity.isRamp(Entity.tileAt(x / 5632, (y + 256) / 5632)))
        {
            snapToSlope();
        } else
        {
            x = column * 5632;
            y = row * 5632 - 256;
        }
        setAnimAndLock(16, 1);
        linked = null;
    }

    private boolean checkFalling(boolean allowStep)
    {
        state[3] = y;
        // Falls are never started while stepping up, drowning, under a low beam, or in the listed
        // simple-idle animations.
        if (state[36] == 1)
            return false;
        if (state[18] >= 5)
            return false;
        if (state[6] == 1)
            return false;
        if (subType == 0 && anim != 1 && anim != 90 && anim != 118)
            return false;
        if (state[24] == 1)
            return dropPlatform();
        int column = (x + 2816) / 5632;
        int row;
        // More than three rows below the map counts as already handled by the death checks.
        if ((row = y / 5632) - 3 >= Game.mapHeight)
            return false;
        boolean floorHere = Entity.isFloor(Entity.tileAt(column, row + 1));
        boolean floorLeft = Entity.isFloor(Entity.tileAt(column - 1, row + 1));
        boolean rampBelow = Entity.isRamp(Entity.tileAt(column, row + 1));
        boolean rampBelowLeft = Entity.isRamp(Entity.tileAt(column - 1, row + 1));
        boolean rampHere = Entity.isRamp(Entity.tileAt(column, row));
        boolean rampLeft = Entity.isRamp(Entity.tileAt(column - 1, row));
        if (!rampHere && !rampLeft && !rampBelow && !rampBelowLeft)
        {
            if (floorHere && floorLeft)
            {
                // Standing on full floor snaps the feet to the tile, one unit above the boundary.
                y = (row << 8) * 22 + 5376;
                return false;
            }
            if (!floorHere && !floorLeft)
            {
                if (!rampBelow && !rampBelowLeft)
                {
                    state[4] = 0;
                    state[16] = 0;
                    subType = 4;
                    flags &= ~0x20000;
                    handleFalling();
                    return true;
                }
                return false;
            }
            if (!rampBelow && !rampBelowLeft)
            {
                if (!allowStep)
                    return false;
                // With half a floor underfoot: if the overhang faces the way the hero moves, it
                // steps off and falls; otherwise it keeps walking.
                if (!Entity.isWall(Entity.tileAt(column, row + 1)) && !Entity.isRamp(Entity.tileAt(column, row + 1)) || floorLeft != ((flags & 1) != 0))
                {
                    x = (column << 8) * 22;
                    y = (row << 8) * 22 + 5376;
                    if ((flags & 1) == 0)
                        x += 2816;
                    else
                        x -= 2816;
                    // Steps half a tile further when the new column is still a wall, so the fall
                    // is clear of the ledge.
                    if (Entity.isWall(Entity.tileAt((x + 2816 >> 8) / 22, row + 1)))
                    {
                        if ((flags & 1) == 0)
                            x += 2816;
                        else
                            x -= 2816;
                    }
                    y += 5632;
                    subType = 4;
                    flags &= ~0x20000;
                    flags &= 0xfdffffff;
                    state[4] = 0;
                    state[16] = 0;
                } else
                {
                    x = (column << 8) * 22;
                    y = (row << 8) * 22 + 5376;
                    subType = 5;
                    if (state[35] > 1)
                        state[7] = 158;
                    else
                        state[7] = 4;
                    sub = 0;
                    flags &= 0xfdffffff;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    final void finishLedge()
    {
        linked = null;
        if (checkDeath())
        {
            Game.playSound(15);
            subType = 2;
            return;
        }
        int fallRows;
        // fallRows counts whole tiles fallen since state[3] was set at the start of the fall. It
        // decides stomping (over 2), a hard landing (5..7), and fall damage (8 or more).
        if ((fallRows = (y - state[3]) / 5632) > 2)
        {
            // landing on an enemy from high enough stomps it
            Hero hero = this;
            int index = 0;
            while (true)
            {
                int stomped;
                if (index < Game.entityCount)
                {
                    Entity other;
                    // An enemy is stomped only if its box overlaps the hero's feet area, it is
                    // alive and flagged active (0x200000), it is not in sub-state 6 or 10, and its
                    // timer has run out.
                    if (!(other = Game.entities[index]).isVulnerable() || !Entity.rectsOverlap(hero.x - 2048, hero.x + 2048, hero.y - 8192, hero.y, other.x - 2048,
                            other.x + 2048, other.y - 12288, other.y) || other.health <= 0 || (other.flags & 0x200000) == 0 || other.subType == 6
                            || other.subType == 10 || other.timer > 0)
                    {
                        index++;
                        continue;
                    }
                    // The stomp opens a mode 1 contest (kind 6). It is won or lost in the attack
                    // update through the gauge timer.
                    hero.startTimedAttack(1, 16416, 5, false, 6);
                    other.setFrameInfo(38, 1);
                    other.life = 10;
                    if (hero.type != 19211 || hero.subType != 10)
                    {
                        if ((other.flags & 1) != 0)
                            hero.flags &= ~1;
                        else
                            hero.flags |= 1;
                    }
                    other.x = hero.x;
                    hero.grabbedTarget = other;
                    stomped = 1;
                } else
                {
                    stomped = 0;
                }
                // A stomp keeps the hero in the stomp animation only while health is non-zero. A
                // dead hero falls through to the normal landing code.
                if (stomped != 0 && health != 0)
                {
                    setAnimAndLock(163, 0);
                    return;
                }
                break;
            }
        }
        if (fallRows < 8 && health != 0)
        {
            if (fallRows >= 5)
            {
                if (state[19] == 1)
                    subType = 1;
                else
                    setAnimAndLock(126, 1);
                Game.playEffect(15);
                return;
            }
            if (fallRows > 1)
            {
                if (state[19] == 1)
                {
                    subType = 1;
                    return;
                }
                setAnimAndLock(16, 1);
                return;
            }
            if (!canStandUp(true))
            {
                flags |= 0x20000;
                subType = 1;
                return;
            }
            if (state[19] == 1)
            {
                subType = 1;
                return;
            }
            setAnimAndLock(16, 1);
            return;
        }
        // Fall damage rises by 20% of baseHealth for each row from 8 on. For example, 8 rows deals
        // 20%, 9 rows 40%, and 12 rows 100% of baseHealth.
        hurt(baseHealth * (fallRows - 8 + 1) * 20 / 100, (flags & 1) == 0 ? 1 : 0, 20);
        if (health == 0)
            setAttackState(47, 2, false);
        else if (state[19] == 1)
            subType = 1;
        else
            setAnimAndLock(126, 1);
        Game.playEffect(15);
    }

    private boolean startGrabCheck(boolean checkHeadroom)
    {
        if ((flags & 1) == 0)
            x += 11264;
        else
            x -= 11264;
        y -= 22528;
        if (checkHeadroom && !canStandUp(true))
            flags |= 0x20000;
        // The grab check moves the hero forward 44 px and up 4 tiles, then tests enemies of type
        // 19211 near that point. The hero is always moved back before returning.
        for (int index = 0; index < Game.entityCount; index++)
        {
            Entity other;
            if ((other = Game.entities[index]).type == 19211 && other.subType != 0 && other.subType != 6 && other.subType != 10 && (other.flags & 0x200000) != 0
                    && (x - other.x > 0 ? x - other.x : -(x - other.x)) < 11264
                    && (y - other.y > 0 ? y - other.y : -(y - other.y)) < 5632)
            {
                if ((flags & 1) == 0)
                    x -= 11264;
                else
                    x += 11264;
                y += 22528;
                // The lifted enemy is put 52 px in front, and turned around if its grab resolves.
                other.x = x + ((flags & 1) == 0 ? 13312 : -13312);
                if (other.resolveGrab(this))
                    other.flags ^= 1;
                setAnimAndLock(219, 10);
                other.setFrameInfo(69, 6);
                Game.playSound(16);
                return true;
            }
        }
        if ((flags & 1) == 0)
            x -= 11264;
        else
            x += 11264;
        y += 22528;
        return false;
    }

    private boolean tryLiftEnemy(boolean checkHeadroom)
    {
        return startGrabCheck(checkHeadroom);
    }

    private boolean hasLedgeAhead()
    {
        return Entity.isLedgeAt((x + 2816) / 5632 + ((flags & 1) == 0 ? 1 : -2), y / 5632 - 4 + 1);
    }

    final int[] grabBox()
    {
        int[] box = new int[4];
        // The box is the one tile ahead of the hero, three rows above the feet.
        box[0] = ((x + 2816) / 5632 + ((flags & 1) == 0 ? 1 : -2)) * 5632;
        box[1] = (y / 5632 - 3) * 5632;
        box[2] = box[0] + 5632;
        box[3] = box[1] + 5632;
        return box;
    }

    final int frontTile()
    {
        return Entity.tileAt((x + 2816) / 5632 + ((flags & 1) == 0 ? 1 : -2), y / 5632 - 3);
    }

    final void postUpdate()
    {
        super.postUpdate();
        // state[19] records whether the hero ended the frame on a slope. Landings use it to skip
        // the landing animation.
        state[19] = snapToSlope() ? 1 : 0;
    }

    private boolean onSlide()
    {
        int column = (x + 2816 >> 8) / 22;
        int row = y / 5632;
        if (!Entity.isSlideTile(Entity.tileAt(column, row)) && !Entity.isSlideTile(Entity.tileAt(column - 1, row)))
            return false;
        return true;
    }

    private void startSlide()
    {
        subType = 16;
    }

    final boolean isSliding()
    {
        if (subType == 16)
            return true;
        return false;
    }

    final void hurt(int damage, int fromSide, int cause)
    {
        if (Game.isCheatOn(2))
            return;
        flags &= 0xdfffffff;
        if (health <= 0)
            return;
        if (subType != 2 && subType != 33)
        {
            if (subType == 27 && cause != 21)
                subType = 1;
            // While invulnerability frames run, damage below 999 is ignored. 999 or more always
            // gets through.
            if (state[27] > 0 && damage < 999)
                return;
            // Any damage that gets through gives 15 frames of invulnerability.
            state[27] = 15;
            Game.focusIndex = 6;
            health -= damage;
            if (damage > 0)
                state[6] = 0;
            if (damage > 0)
            {
                if (cause == 1)
                    Game.playSound(19);
                else
                    Game.playSound(15);
            }
            if (health <= 0)
            {
                // Some causes and mounted deaths keep 1 health and play a special animation
                // instead of the normal knockdown. The animation's next state (33) ends the game.
                if (cause == 17)
                {
                    health = 1;
                    setAnimAndLock(222, 33);
                } else if (isMounted())
                {
                    health = 1;
                    setAnimAndLock(223, 33);
                } else
                {
                    knockDown(fromSide, cause);
                }
            } else
            {
                int hurtCause = cause;
                Hero hero = this;
                // The hurt reaction is skipped on ladders, during grabs, throws and climbs, while
                // falling or mounted, and for cause 20. Damage has already been applied by this
                // point.
                if ((subType != 23 && hero.anim != 22 && hero.anim != 69 && hero.anim != 65 && hero.anim != 68 && hero.anim != 66 && hero.anim != 67
                        && hero.anim != 92 && hero.anim != 93 && hero.anim != 94 && hero.anim != 95 && hero.anim != 96 && hero.anim != 97
                        && hero.anim != 163 && hero.subType != 4 && !isClimbAnim(hero.anim) && hero.subType != 21 && hero.subType != 20 && hero.subType != 19
                        && !hero.isMounted() && hurtCause != 20 && hero.anim != 115 ? 1 : 0) != 0)
                {
                    if (state[42] == 0)
                        state[34] = 0;
                    // Cause 13 subtracts health but gives no hurt reaction.
                    if (cause == 13)
                        return;
                    if (cause != 21)
                    {
                        if ((fromSide & 1) == 0)
                            flags |= 1;
                        else
                            flags &= ~1;
                    }
                    flags |= 0x8000;
                    if (cause == 3)
                    {
                        setAttackState(45, 1, true);
                    } else if (cause == 1)
                    {
                        Entity.heroRef.setAttackState(45, 2, false);
                    } else if (cause == 5)
                    {
                        setAttackState(45, 1, true);
                    } else if (cause == 6)
                    {
                        setAttackState(45, 1, true);
                    } else if (cause == 14)
                    {
                        setAttackState(45, 1, true);
                    } else if (cause == 4)
                    {
                        setAnimAndLock(45, 1);
                    } else if (cause == 19)
                    {
                        if (damage == 5)
                            setAttackState(216, 1, true);
                        else if (damage == 20)
                            setAttackState(216, 1, true);
                        else if (damage == 15)
                            setAttackState(45, 1, true);
                        else if (damage == 20)
                            setAttackState(216, 1, true);
                    } else if (cause == 8)
                    {
                        setAttackState(45, 1, true);
                    } else if (cause == 16)
                    {
                        setAttackState(210, 1, true);
                    } else if (cause == 17)
                    {
                        setAnimAndLock(211, subType);
                    } else if (cause != 21)
                    {
                        int crouched = flags & 0x20000;
                        setAnim(45);
                    }
                }
            }
            // Builds a trace message and discards it. It has no effect on game state.
            new StringBuffer().append("hero was hurt with type ").append(cause).append(", now in state ").append(subType)
                    .append(" with anim ").append(anim).toString();
            return;
        }
    }

    private void knockDown(int fromSide, int cause)
    {
        if (subType != 3 && (subType != 4 || checkWater()) && subType != 2)
        {
            if ((fromSide & 1) == 0)
                flags |= 1;
            else
                flags &= ~1;
            if (cause == 5 || cause == 4)
            {
                setAnimAndLock(47, 2);
                return;
            }
            setAnimAndLock(47, 2);
        }
    }

    private boolean checkWater()
    {
        int column = x / 5632;
        int row = y / 5632;
        // Entering water snaps y to the tile top, stops vertical speed, and faces the hero
        // downstream.
        if (Entity.isWaterTile(Entity.tileAt(column, row)))
        {
            y = row * 5632;
            state[4] = 0;
            int current;
            if ((current = Entity.currentOf(Entity.tileAt(column, row))) > 0)
                flags &= ~1;
            else if (current < 0)
                flags |= 1;
            return true;
        }
        return false;
    }

    private void splash()
    {
        Entity.spawnFx(15, 3, x >> 8, y >> 8, 40, 0);
    }

    private boolean tryExitWater()
    {
        int column;
        int front = (column = (x + 2816) / 5632) + ((flags & 1) == 0 ? 1 : -2);
        int near = column + ((flags & 1) == 0 ? 0 : -1);
        int behind = column + ((flags & 1) == 0 ? -1 : 0);
        int row = y / 5632;
        boolean onRamp = Entity.isRamp(Entity.tileAt(x / 5632, row));
        int frontMask = 0;
        int nearMask = 0;
        int behindMask = 0;
        for (int k = 0; k < 6; k++)
        {
            if (Entity.isWall(Entity.tileAt(front, row - k)))
                frontMask |= 1 << k;
            if (Entity.isWall(Entity.tileAt(near, row - k)))
                nearMask |= 1 << k;
            if (Entity.isWall(Entity.tileAt(behind, row - k)))
                behindMask |= 1 << k;
        }
        int height;
        // Only a 3-row bank leads out of the water (anim 75). Other heights are measured but leave
        // the hero swimming.
        if ((frontMask & 0x70) == 16 && (nearMask & 0x70) == 0)
        {
            height = 5;
        } else if ((nearMask & 0x70) == 16 && (behindMask & 0x70) == 0)
        {
            height = -5;
        } else if ((frontMask & 0x38) == 8 && (nearMask & 0x38) == 0)
        {
            height = 4;
        } else if ((nearMask & 0x38) == 8 && (behindMask & 0x38) == 0)
        {
            height = -4;
        } else if ((frontMask & 0x1c) == 4 && (nearMask & 0x1c) == 0)
        {
            height = 3;
        } else if ((frontMask & 0xe) == 2 && (nearMask & 0xe) == 0)
        {
            height = 2;
        } else
        {
            if ((frontMask & 7) != 1 || (nearMask & 7) != 0 || onRamp)
            {
                if ((frontMask & 7) == 0 && (nearMask & 7) == 0 || (frontMask & 7) == 1 && (nearMask & 7) == 0 && onRamp)
                    return false;
                return false;
            }
            height = 1;
        }
        if (height < 0)
        {
            if ((flags & 1) == 0)
                column--;
            else
                column++;
            height = -height;
        }
        if (height == 3)
        {
            x = column * 5632;
            y = row * 5632 + 5376;
            setAnimAndLock(75, 1);
            return true;
        }
        return false;
    }

    private boolean blockAhead()
    {
        int column;
        int front = (column = (x + 2816 >> 8) / 22) + ((flags & 1) == 0 ? 1 : -2);
        int row = (y >> 8) / 22;
        boolean onRamp = Entity.isRamp(Entity.tileAt((x >> 8) / 22, row));
        int wallMask = 0;
        for (int k = 0; k < 3; k++)
        {
            if (Entity.isWall(Entity.tileAt(front, row - k)) || k == 0 && Entity.isSlideTile(Entity.tileAt(front, row - k)))
                wallMask |= 1 << k;
        }
        if (wallMask == 1 && onRamp)
            return false;
        if (wallMask == 0)
            return false;
        x = (column << 8) * 22;
        return true;
    }

    private static boolean isSubmerged(int px, int py)
    {
        int column = px / 5632;
        int row = (py + 256) / 5632;
        // The head is sampled 3 tiles (16896) above the feet.
        int headRow = (py + 256 - 16896) / 5632;
        if (Entity.isWaterTile(Entity.tileAt(column, row)) && Entity.isWaterTile(Entity.tileAt(column, headRow)))
            return true;
        return false;
    }

    private void floatToSurface()
    {
        int column = (x + 2816 >> 8) / 22;
        int row = (y + 256 - 11264) / 5632;
        // With the head out of water, searches downward for the water surface and puts the hero 2
        // tiles below it. The search stops one row before the map bottom.
        if (!Entity.isWaterTile(Entity.tileAt(column, row)) || !Entity.isWaterTile(Entity.tileAt(column - 1, row)))
        {
            do
            {
                int left = Entity.tileAt(column - 1, row);
                int right = Entity.tileAt(column, row);
                if (Entity.isWaterTile(left) || Entity.isWaterTile(right))
                    break;
                row++;
            } while (row < Game.mapHeight - 1);
            y = row * 5632 + 11264 - 256;
            state[4] = 0;
            return;
        }
    }

    private boolean checkDeath()
    {
        // state[35] equal to 1 plays a death animation but returns false, so the caller does not
        // start a second death.
        if (state[35] == 1)
        {
            if (subType == 17)
                setAnimAndLock(222, 33);
            else
                setAnimAndLock(224, 33);
            Game.playSound(15);
            return false;
        }
        int column = (x + 2816 >> 8) / 22;
        int row = (y - 256) / 5632;
        if (!Entity.isHazard(Entity.tileAt(column, row)) && !Entity.isHazard(Entity.tileAt(column - 1, row)) && health > 0)
            return false;
        return true;
    }

    private void clampToBounds()
    {
        // state[11] clamps the hero inside the level bounds, with one tile of margin at each side,
        // by the hitbox top and bottom.
        if (state[11] == 1)
        {
            if (x < Game.levelBounds[0] + 5632)
                x = Game.levelBounds[0] + 5632;
            else if (x > Game.levelBounds[2] - 5632)
                x = Game.levelBounds[2] - 5632;
            if (bounds[1] < Game.levelBounds[1])
                y += Game.levelBounds[1] - bounds[1];
            else if (bounds[3] > Game.levelBounds[3])
                y -= bounds[3] - Game.levelBounds[3];
        }
        if (Game.camLimiter != null && Game.camLimiter.subType == 1)
            Game.camLimiter.constrain(this);
    }

    final void leaveRope()
    {
        // A rope with state[8] 2 ends in climb sub-step 5. Other ropes use the step-up logic. The
        // rope is detached only when the hero faces the same way as it.
        if (linked.state[8] == 2)
        {
            subType = 9;
            sub = 5;
            handleClimbUp();
        } else
        {
            tryClimbUp();
        }
        if (linked.state[6] == 1 && ((flags ^ linked.flags) & 1) == 0)
            linked.detach();
        releaseLink(linked);
    }

    private void releaseLink(Entity rope)
    {
        rope.subType = 1;
        if (rope.state[11] > 0)
            finishAttack();
        // Resets the rope's grab point to one above state[3] and unlinks it. An active prompt is
        // also ended.
        rope.state[14] = rope.state[3] - 1;
        rope.linked = null;
    }

    final void dropFromRope()
    {
        subType = 1;
        releaseLink(linked);
    }

    final void updateRopeAnim()
    {
        Entity rope;
        if ((rope = this.linked) != null)
        {
            if ((anim == 88 || anim == 89) && !isAnimDone())
                return;
            // The rope's swing value is doubled before clamping, so rope speeds beyond ±11520 all
            // show the extreme frame.
            int swing;
            if ((swing = rope.state[13] << 1) < -23040)
                swing = -23040;
            else if (swing > 23040)
                swing = 23040;
            // Clamps the rope swing to ±23040 and turns it into a frame index 0..16 in steps of
            // 2880, with half a step (1440) added for rounding. For example, swing 0 gives (23040
            // + 1440) / 2880 = 8, the middle frame. Facing left mirrors the index, so 186 - index
            // and index + 170 cover the same range from opposite ends.
            int frameIndex = (swing + 23040 + 1440) / 2880;
            if ((flags & 1) != 0)
            {
                setAnim(186 - frameIndex);
                return;
            }
            setAnim(frameIndex + 170);
        }
    }

    final void updateRope()
    {
        if (health <= 0 && checkFalling(true))
        {
            releaseLink(this.linked);
            return;
        }
        Entity rope = this.linked;
        state[38] = 0;
        if (keyReleased(4112))
        {
            rope.state[20] = 0;
            flags &= ~1;
            return;
        }
        if (keyReleased(8256))
        {
            rope.state[20] = 0;
            flags |= 1;
            return;
        }
        if (keyPressed(2))
        {
            rope.state[20] = 0;
            flags |= 1;
            leaveRope();
            return;
        }
        if (keyPressed(8))
        {
            rope.state[20] = 0;
            flags &= ~1;
            leaveRope();
            return;
        }
        if (keyPressed(1028))
        {
            state[38] = 1;
            if (rope.state[8] == 0)
            {
                leaveRope();
                return;
            }
            if (isAnimDone() || anim == 88 && animFrame == 0 && frameTime == 0)
            {
                Hero hero = this;
                Entity current;
                if ((current = this.linked).state[15] == 0 && current.state[13] == 0)
                {
                    if (hero.anim == 77 || hero.anim == 178 || hero.anim == 89 && hero.animFrame == 0 || hero.anim == 88 && hero.animFrame == 0 && hero.frameTime == 0)
                    {
                        // Climbs 2 rope segments per press. The grab index must stay at 3 or more.
                        if (current.state[14] - 3 >= 0)
                        {
                            current.state[14] -= 2;
                            current.syncRider(hero);
                            hero.setAnim(88);
                            return;
                        }
                        hero.updateRopeAnim();
                    }
                    return;
                }
                current.state[20] = 1;
            }
        } else if (keyPressed(2304))
        {
            state[38] = 1;
            if (rope.state[8] == 0)
            {
                dropFromRope();
                return;
            }
            if (isAnimDone() || anim == 89 && animFrame == 0 && frameTime == 0)
            {
                Hero hero = this;
                Entity current;
                if ((current = this.linked).state[15] == 0 && current.state[13] == 0)
                {
                    if (hero.anim == 77 || hero.anim == 178 || hero.anim == 88 && hero.animFrame == 0 || hero.anim == 89 && hero.animFrame == 0 && hero.frameTime == 0)
                    {
                        // Moving down stops 2 segments above the rope end; going past that drops
                        // the hero.
                        if (current.state[14] + 3 <= current.state[3] - 2)
                        {
                            current.state[14] += 2;
                            current.syncRider(hero);
                            hero.setAnim(89);
                            return;
                        }
                        hero.dropFromRope();
                    }
                    return;
                }
                current.state[20] = 1;
            }
        } else
        {
            if (keyPressed(8256))
            {
                rope.state[20] = 0;
                // Ropes with state[9] of 10 or less cannot be swung.
                if (rope.state[9] <= 10)
                    return;
                if (rope.state[13] <= 0 && rope.state[15] >= 0)
                {
                    // A swing push starts at 1280 and adds 512 per press, only while the rope is
                    // at rest or moving the same way. The result is scaled by rope length,
                    // state[9], into state[15] and state[23].
                    if (rope.state[13] <= 0 && rope.state[13] > -1280)
                        rope.state[13] = -1280;
                    else
                        rope.state[13] += 512;
                    rope.state[15] += ((rope.state[9] << 8) + rope.state[13]) / rope.state[9];
                    rope.state[23] -= (((rope.state[9] << 8) + rope.state[13]) / rope.state[9] << 1) / 3;
                }
                setAnim((flags & 1) == 0 ? 78 : 79);
                return;
            }
            if (keyPressed(4112))
            {
                rope.state[20] = 0;
                if (rope.state[9] <= 10)
                    return;
                if (rope.state[13] >= 0 && rope.state[15] <= 0)
                {
                    if (rope.state[13] >= 0 && rope.state[13] < 1280)
                        rope.state[13] = 1280;
                    else
                        rope.state[13] -= 512;
                    rope.state[15] -= ((rope.state[9] << 8) - rope.state[13]) / rope.state[9];
                    rope.state[23] += (((rope.state[9] << 8) - rope.state[13]) / rope.state[9] << 1) / 3;
                }
                setAnim((flags & 1) != 0 ? 78 : 79);
                return;
            }
            if (anim != 77 && isAnimDone())
                Entity.heroRef.updateRopeAnim();
        }
    }

    static boolean isClimbAnim(int animId)
    {
        if (animId != 15 && animId != 13 && animId != 10 && animId != 12 && animId != 80 && animId != 11 && animId != 129 && animId != 124 && animId != 125
                && animId != 117 && animId != 110)
            return false;
        return true;
    }

    private void handleLadder()
    {
        boolean down = keyPressed(2304);
        // left and right include the other direction keys, so diagonals also turn the hero on the
        // ladder.
        boolean left = keyPressed(4114);
        boolean right = keyPressed(8264);
        int column = x / 5632;
        int row = y / 5632;
        if (!Entity.isLadder(Entity.tileAt(column, row)))
        {
            subType = 1;
            return;
        }
        if (isAnimDone())
        {
            if (down)
            {
                if (!Entity.isLadder(Entity.tileAt(column, row)))
                    subType = 1;
                else
                    setAnim(98);
            } else if (left)
            {
                setFacing(1);
            } else if (right)
            {
                setFacing(0);
            }
            if (anim != 100 || !down)
                setAnim(100);
        }
    }

    private void walkTo(int targetX, int action)
    {
        state[28] = targetX;
        state[29] = action;
        sub = subType;
        subType = 24;
    }

    private void handleWalkTo()
    {
        setAnim(4);
        flags &= 0xfdffffff;
        // Walks 1408 per frame until within one step. It then snaps to the target and runs the
        // queued action from state[29].
        if ((x - state[28] > 0 ? x - state[28] : -(x - state[28])) <= 1408)
        {
            x = state[28];
            subType = sub;
            sub = 0;
            if (state[29] == 1)
            {
                tryClimbUp();
                return;
            }
            if (state[29] == 3)
            {
                Entity item;
                if ((item = Game.findEntity(state[9])) != null)
                {
                    if (item.anim == 23)
                        item.setAnim(24);
                    setAnimAndLock(118, subType);
                    Game.playSound(18);
                    state[9] = -1;
                    return;
                }
            } else if (state[29] == 4)
            {
                Entity door;
                if ((door = Game.findEntity(state[9])) != null)
                {
                    Entity target;
                    if ((target = Game.findEntity(door.state[2])) != null)
                        grab(target);
                    Game.removeEntity(door);
                    state[9] = -1;
                    startAction(115, subType, 0);
                    return;
                }
            } else
            {
                if (state[29] == 5)
                {
                    setAnimAndLock(36, 1);
                    return;
                }
                if (state[29] == 6)
                {
                    setAnimAndLock(37, 1);
                    return;
                }
                if (state[29] == 7)
                {
                    setAnimAndLock(38, 1);
                    return;
                }
            }
        } else
        {
            x += x - state[28] > 0 ? -1408 : 1408;
        }
    }

    final void freeze()
    {
        state[32] = 1;
    }

    final void unfreeze()
    {
        state[32] = 0;
        subType = 1;
        sub = 0;
    }

    final void startRiding()
    {
        subType = 26;
    }

    private void handleRiding()
    {
        setAnim(128);
        flags &= 0xfdffffff;
        linked.updateBounds();
        x = (Entity.heroRef.linked.bounds[0] + Entity.heroRef.linked.bounds[2]) / 2;
        y = Entity.heroRef.linked.bounds[3];
        boolean upPressed;
        if ((upPressed = isUpPressed(Game.keyState, flags)) && Entity.heroRef.linked.subType == 1)
        {
            stopMotion();
            startClimbUp();
            linked = null;
        }
    }

    private void handleAim()
    {
        boolean fire = keyPressed(16416);
        boolean up = keyPressed(1028);
        boolean down = keyPressed(2304);
        boolean back = isBackPressed();
        boolean cancel = keyHeld(1);
        boolean forward = isForwardPressed();
        int crouching = (flags & 0x20000) != 0 ? 1 : 0;
        if (checkFalling(true))
            return;
        if (crouching == 0)
            setAnim(133 + mapFrame(state[33]));
        else
            setAnim(147 + mapFrame(state[33]));
        if (down)
        {
            // Aim changes by 5 degrees per press and is clamped to ±70, which keeps mapFrame in
            // -3..3.
            state[33] += 5;
            if (state[33] > 70)
            {
                state[33] = 70;
                return;
            }
        } else if (up)
        {
            state[33] -= 5;
            if (state[33] < -70)
            {
                state[33] = -70;
                return;
            }
        } else
        {
            if (back)
            {
                flags ^= 1;
                if (crouching != 0)
                    setAnimAndLock(9, 31);
                else
                    setAnimAndLock(8, 31);
                state[7] = 4;
                return;
            }
            if (fire)
            {
                state[34] = 1;
                handleAttack();
                return;
            }
            if (forward)
            {
                subType = 31;
                state[7] = 4;
                sub = 0;
                return;
            }
            if (cancel)
            {
                state[34] = 0;
                subType = 1;
            }
        }
    }

    private void handleAimWalk()
    {
        if (onSlide())
        {
            subType = 16;
            return;
        }
        setAnim(state[7]);
        if (checkFalling(isAnimDone()))
            return;
        if (anim == 4 && checkStepAhead() != 0)
            return;
        if (!isForwardPressed())
            subType = 27;
    }

    /**
     * Converts an aim angle in degrees into a signed frame offset shared by the aim, shoot and
     * mounted-aim animations and by the frameOffsets lookup.
     */
    private static int mapFrame(int angle)
    {
        int step;
        // Maps an aim angle to an animation frame offset by rounding to the nearest 11.25-degree
        // step pair. For example, an angle of 70 gives a step of 560/90 = 6, so the result is 6/2
        // + 0 = 3. An angle of -70 gives a step of -6, so the result is -3. The aim limits of ±70
        // keep the offset within -3..3, and slot = offset + 3 then always indexes frameOffsets
        // within 0..6.
        return (step = (angle << 3) / 90) / 2 + step % 2;
    }

    private void handleMountedAim()
    {
        boolean fire = keyPressed(16416);
        boolean up = keyPressed(1028);
        boolean down = keyPressed(2304);
        boolean back = isBackPressed();
        setAnim(192 + mapFrame(state[33]));
        if (down)
        {
            state[33] += 5;
            if (state[33] > 70)
            {
                state[33] = 70;
                return;
            }
        } else if (up)
        {
            state[33] -= 5;
            if (state[33] < -70)
            {
                state[33] = -70;
                return;
            }
        } else
        {
            if (back)
            {
                flags ^= 1;
                setAnimAndLock(205, subType);
                return;
            }
            if (fire)
            {
                state[34] = 1;
                handleAttack();
                return;
            }
        }
    }

    final void mount(Entity vehicle)
    {
        attach(vehicle);
        setAnimAndLock(203, 29);
    }

    final void attach(Entity vehicle)
    {
        // Links hero and vehicle both ways. state[42] set to 1 is what isMounted reports.
        vehicle.subType = 1;
        this.linked = vehicle;
        vehicle.linked = this;
        state[42] = 1;
        subType = 29;
        flags &= ~0x20000;
    }

    final void dismount(Entity vehicle)
    {
        state[42] = 0;
        vehicle.subType = 0;
        vehicle.linked = null;
        linked = null;
        state[34] = 0;
        setAnimAndLock(204, 1);
    }

    final boolean isMounted()
    {
        if (state[42] == 1)
            return true;
        return false;
    }

    private void handleCharge()
    {
        boolean back = isBackPressed();
        setAnim(160);
        if (back)
        {
            flags ^= 1;
            if (state[35] > 1)
                setAnimAndLock(161, 1);
            return;
        }
        if (state[35] <= 200)
        {
            // Charging adds 3 per frame up to just over 200. The counter then resets to 0 and the
            // hero returns to idle.
            state[35] += 3;
            return;
        }
        state[35] = 0;
        subType = 1;
    }

    static void applyDamage(int source)
    {
        // Screen-shake damage is applied only when the cheat is off, no shot sequence is active
        // and the game mode is not 7. The 15-frame shake timer also serves as the cooldown between
        // hits.
        if (!Game.isCheatOn(2) && Game.shotCount == 0 && Game.gameMode != 7)
        {
            if (Entity.shakeTimer <= 0)
            {
                Entity.shakeTimer = 15;
                int amount = 0;
                // Source 5 deals 9999 damage. Health is clamped to 0, so it always kills.
                if (source == 1)
                    amount = 10;
                else if (source == 0)
                    amount = 10;
                else if (source == 3)
                    amount = 5;
                else if (source == 4)
                    amount = 3;
                else if (source == 2)
                    amount = 20;
                else if (source == 5)
                    amount = 9999;
                Entity.heroRef.health -= amount;
                if (amount > 0)
                    Game.playSound(20);
                if (Entity.heroRef.health < 0)
                    Entity.heroRef.health = 0;
            }
            return;
        }
    }

    static
    {
        flashPaletteA = (new int[] {
                11468796, 47871, 32511, 47871, 65526, 11468796, 47871, 32511, 47871, 65526
        });
        flashPaletteB = (new int[] {
                13107200, 16711804, 16748544, 16774656, 16737456, 13107200, 16711804, 16748544, 16774656, 16737456
        });
        flashPaletteC = (new int[] {
                16711680, 16711824, 16715007, 16750591, 16747520, 16711680, 16711824, 16715007, 16750591, 16747520
        });
        // frameOffsets shares Game.frameData. Rows 0 and 1 hold x,y pairs per aim slot.
        frameOffsets = Game.frameData;
    }
}
