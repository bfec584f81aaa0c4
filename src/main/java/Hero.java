/*
 * Runs the player character once per frame and draws it. think() either steers a car (kinds 100
 * and 123, while Game.isDriving()) or, on foot, records the frame's start position, handles death
 * tiles, grab and finisher sequences and the shared on-screen prompt, then dispatches on state to
 * handlers for walking, jumping, climbing, hanging, falling, sliding, swimming, ladders, ropes and
 * aiming, and finally resets per-frame flags. Handlers pass control by writing state, with facing
 * often holding the state to return to, and keep most data in numbered slots of the inherited
 * params array. Static fields hold the single prompt entity, its mode, kind, input and timer, and
 * the two key masks that every hero key test passes through; startMove creates the prompt and
 * clearState resets the statics. Positions are 8.8 fixed point on 22-pixel tiles, so one tile is
 * 5632 and half a tile is 2816.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The hero's per-frame data lives mostly in params slots that the methods read by index, for
 * example params[3] the posY a fall is measured from, params[4] vertical speed, params[16]
 * horizontal drift, params[33] the aim angle, params[35] a countdown that masks keys and swaps the
 * walk anims, and params[42] the mounted flag.
 */
final class Hero extends Entity
{
    /**
     * Entity the hero is carried by; while it is set, think calls its carryRider each frame.
     * dropPlatform and startStepUp clear it, and tryCornerStep refuses ledge drops while it is
     * set.
     */
    Entity		rider;
    /**
     * Maximum hit points shared by every hero. startMove sets it from startHealth (halved at rank
     * 1, quartered at rank 2), each level-up in paint adds a third, and fall damage in
     * handleLanding is a percentage of it.
     */
    static int	baseHealth;

    static
    {
        baseHealth = 100;
    }
    /**
     * Key bits removed from every hero key test. The level-up anim and kind 7 prompts set it to
     * 294911, and a key-blocking prompt sets it each frame to 0x47fff without its own input bits.
     * finishAttack and the end of anim 212 set it back to 0.
     */
    static int	ignoreMask;
    static int	cameraLookAhead;
    /**
     * Second key mask, ORed with 0x4faf on each frame while params[35] counts down and set to 0
     * once the countdown is over. isKeyForward is the one key test that ignores it.
     */
    private static int	chillKeyMask;
    /**
     * The one prompt entity, shared by every grab, finisher and script prompt. Its flag bit
     * 0x800000 set means inactive. When its target has kind 28, finishAttack may remove that
     * target and kind 7 starts a script from it.
     */
    static Entity		prompt;
    static boolean		attackBlocksKeys;
    /**
     * When true, a correct key press in mode 0 ends the prompt at once, and finishAttack also
     * removes a kind 28 target then.
     */
    static boolean		attackFinishOnUse;
    /**
     * 0 means the prompt waits for one press of attackInput; 1 is the gauge contest in which
     * presses raise the hero's timer and each frame lowers it.
     */
    static int			attackMode;
    /**
     * Frames left on the prompt. The update block in think calls finishAttack in the frame this
     * reaches 0, which is also the case in which a kind 28 target gets removed.
     */
    static int			attackTimer;
    /**
     * Key mask the prompt waits for; a key-blocking prompt leaves only these bits out of
     * ignoreMask.
     */
    static int			attackInput;
    /**
     * Chooses what a resolved prompt does in think: 2 starts the front grab, 3, 9 and 10 record
     * success in params[26], 5 also picks a random finisher, 7 runs a script, 8 starts the kind
     * 2112 finisher, and 4, 6 and 11 pick the gauge contest outcome. paintPrompt hides kinds 0 and
     * 7 unless forced or keys are blocked.
     */
    static int			attackKind;
    /**
     * Picks the gauge layout in paintPrompt: a tall bar above the prompt's top or a wide bar below
     * it.
     */
    static boolean		attackGaugeVertical;
    /**
     * When true, think spawns no footstep dust.
     */
    boolean				stepDustSuppressed;
    /**
     * Set each frame in think from Entity.nearestRight or nearestLeft by facing bit 0, so the
     * front target is on the side the hero faces and backTarget on the other.
     */
    private Enemy		frontTarget;
    private Enemy		backTarget;
    /**
     * Enemy held through a multi-frame grab, stomp or finisher. It is set when a grab starts or a
     * prompt succeeds, read by the anim branches in think on later frames, and cleared when the
     * sequence ends.
     */
    private Entity		grabbedTarget;
    /**
     * Ten colours for the dotted aim line. aimLineColors is the same array, so the rotation in
     * paint reorders these entries too.
     */
    static final int[]	aimLinePalette;
    static final int[]	flashPaletteB;
    static final int[]	flashPaletteC;
    static int[]		aimLineColors;
    /**
     * Two rows, picked by the crouch flag 0x20000, of x,y pixel offsets; entry slot*2 is x and
     * slot*2 + 1 is y, with slot from mapFrame plus 3.
     */
    private static int[][] muzzleOffsets;

    /**
     * Resets every static prompt and key-mask field and drops the prompt reference, so the next
     * startMove creates a new prompt entity; baseHealth is left as it is.
     */
    static void clearState()
    {
        prompt = null;
        attackKind = 0;
        attackMode = 0;
        attackInput = 0;
        ignoreMask = 0;
        attackBlocksKeys = false;
        attackFinishOnUse = false;
        attackTimer = 0;
        chillKeyMask = 0;
        cameraLookAhead = 0;
    }

    /**
     * Starts an on-screen attack prompt. Clearing bit 0x800000 on prompt marks the prompt active;
     * finishAttack sets it again. attackTimer -1 means no time limit: it is only decremented while
     * positive, so it never reaches 0 and never ends the prompt by itself.
     */
    final void startAttack(int mode, int input, int anim, boolean vertical, int kind, int duration, boolean blockKeys, boolean finishOnUse)
    {
        prompt.flags &= ~0x800000;
        attackInput = input;
        attackMode = mode;
        // The gauge contest uses the hero's own timer as the gauge value, so it starts at the
        // centre, 0, which drawGauge shows half full.
        if (mode == 1)
            timer = 0;
        prompt.setAnim(anim);
        attackGaugeVertical = vertical;
        attackKind = kind;
        attackTimer = duration;
        attackBlocksKeys = blockKeys;
        attackFinishOnUse = finishOnUse;
        prompt.getBounds();
    }

    /**
     * Shorthand for a prompt with no time limit that leaves keys free, ends on the first correct
     * press and always draws a horizontal gauge. Every grab, finisher and stomp prompt in think
     * and handleLanding goes through it.
     */
    private void startUntimedAttack(int mode, int input, int anim, boolean vertical, int kind)
    {
        startAttack(mode, input, anim, false, kind, -1, false, true);
    }

    /**
     * Ends the current prompt. Key locking is lifted only when the prompt had set attackBlocksKeys. The
     * target kind 28 entity is removed if the prompt ran out of time or had finishOnUse set.
     */
    static void finishAttack()
    {
        // Inactive prompts are skipped by the update block in think and draw no gauge in
        // paintPrompt.
        prompt.flags |= 0x800000;
        // ignoreMask is reset to 0 as a whole, not just the prompt's bits, so a key lock set
        // elsewhere at the same time is lifted too.
        if (attackBlocksKeys)
            ignoreMask = 0;
        if (prompt.target != null && prompt.target.kind == 28 && (attackTimer == 0 || attackFinishOnUse))
            Game.removeEntity(prompt.target);
    }

    private static boolean isPromptActive()
    {
        if ((prompt.flags & 0x800000) == 0)
            return true;
        return false;
    }

    /**
     * Draws a black box, fills it red in proportion to (timer + 20) / 40, then outlines it in
     * white. timer -20 gives an empty bar and 20 a full one; for the 28 px horizontal bar and
     * timer 6 the fill is 26 * 28 / 40 = 18 px.
     */
    private void drawGauge(Graphics graphics, int x, int y, int w, int h, boolean vertical)
    {
        graphics.setColor(0);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(0xff0000);
        // The vertical bar is filled from the bottom edge upward, so the same height is drawn
        // starting lower in the box.
        if (vertical)
            graphics.fillRect(x, y + h - (timer + 20) * h / 40, w, (timer + 20) * h / 40);
        else
            graphics.fillRect(x, y, (timer + 20) * w / 40, h);
        graphics.setColor(0xffffff);
        graphics.drawRect(x, y, w, h);
    }

    public final void paintPrompt(Graphics graphics)
    {
        // Prompts of kind 0 and 7 are drawn only when the prompt blocks keys or Game.forceDraw is
        // set; all others always draw their sprite.
        if (!Game.forceDraw && !attackBlocksKeys && (attackKind == 7 || attackKind == 0))
            return;
        prompt.paintSprite(graphics);
        // Only an active mode 1 prompt gets a gauge; mode 0 prompts show just the sprite.
        if ((prompt.flags & 0x800000) == 0 && attackMode != 0)
        {
            if (attackGaugeVertical)
            {
                // Bounds are fixed point, so >> 8 gives pixels before the camera offset is taken
                // off. The 7x28 bar is drawn from 10 px above the prompt's top edge.
                drawGauge(graphics, (prompt.bounds[0] >> 8) - Game.cameraX, (prompt.bounds[1] >> 8) - Game.cameraY - Entity.screenOffsetY - 10, 7, 28, true);
                return;
            }
            // The 28x7 bar starts 14 px left of bounds[0] and 50 px above bounds[3].
            drawGauge(graphics, (prompt.bounds[0] >> 8) - Game.cameraX - 14, (prompt.bounds[3] >> 8) - Game.cameraY - 50 - Entity.screenOffsetY, 28, 7, false);
        }
    }

    /**
     * params holds 46 slots. params[5] set to 1 allows shooting.
     */
    Hero()
    {
        stepDustSuppressed = false;
        bounds = new int[4];
        params = new int[46];
        params[5] = 1;
        // Creating a hero clears any key lock left in the shared static mask by an earlier hero.
        ignoreMask = 0;
    }

    public final void paint(Graphics graphics)
    {
        // A hero flagged 0x800000 is not drawn at all; the drowning branch of the swim state sets
        // that flag.
        if ((flags & 0x800000) != 0)
            return;
        // level up when enough score has been collected
        if (!isMounted() && (state == 1 || state == 5 || state == 6 || state == 7 || state == 8) && Game.playerLevel < 3 && Game.score >= 100 * (Game.playerLevel + 1))
        {
            // Levelling up needs 100 times the next level in score. At level 1 with score 230, 200
            // is spent, leaving 30, the level becomes 2 and baseHealth grows from 100 to 133, then
            // hit points refill to it.
            flags &= ~0x20000;
            // Anim 212 is the level-up sequence: think masks all hero keys until its last frame,
            // then sets Game.state to 3, and paint below overlays an effect while it plays.
            setAnim(212);
            if (Game.playerLevel < 3)
                Game.score -= 100 * (Game.playerLevel + 1);
            else
                Game.score -= 100;
            if (Game.playerLevel < 3)
            {
                Game.playerLevel++;
                // Integer division: 133 grows by 44 to 177 on the next level.
                baseHealth += baseHealth / 3;
            }
            hitPoints = baseHealth;
            Game.focusIndex = -1;
            Game.state = 2;
        }
        // Flashes between palette 1 and palette 0 every two frames while invulnerability frames
        // are running. Frames are counted down from 15 in params[27].
        if (params[27] % 4 >= 2 && hitPoints > 0)
        {
            Game.setPalette(frames, 1);
            ((int[]) frames[0])[1] &= ~0x4000;
        } else
        {
            Game.setPalette(frames, 0);
            ((int[]) frames[0])[1] |= 0x4000;
        }
        int showGroundMarker;
        // No ground shadow while swimming (state 17) or while params[24] is 1, the flag
        // dropPlatform clears.
        if (state != 17 && this.params[24] != 1)
        {
            // Column of the hero's centre: adding half a tile before dividing by a tile rounds to
            // the nearest column boundary, e.g. posX 8000 gives (8000 + 2816) / 5632 = 1. The
            // shadow needs no blocking tile in that column or the one to its left, and none of the
            // listed climb, drop, slide or water anims or states.
            int tileX = (this.posX + 2816) / 5632;
            int tileY = this.posY / 5632;
            if (!Entity.isBlockingTile(Entity.tileAt(tileX, tileY)) && !Entity.isBlockingTile(Entity.tileAt(tileX - 1, tileY)) && this.animId != 72 && this.animId != 71 && !this.isMounted()
                    && this.animId != 163 && this.animId != 67 && this.animId != 68 && this.animId != 165 && this.state != 10 && this.state != 19 && this.animId != 33
                    && this.animId != 34 && this.animId != 29 && this.animId != 28 && this.animId != 31 && this.animId != 32 && this.animId != 26 && this.animId != 27)
                showGroundMarker = 1;
            else
                showGroundMarker = 0;
        } else
        {
            showGroundMarker = 0;
        }
        if (showGroundMarker != 0)
            paintShadow(graphics);
        super.paint(graphics);
        if (Entity.showSparkles)
            Entity.drawSparkles();
        if (animId == 212)
        {
            // The level-up overlay picks its frame as Game.frameCounter modulo a count read as an
            // unsigned byte from fxEntity.frames[18], so it loops for as long as anim 212 runs.
            int drawX = -1 + (posX >> 8) - Game.cameraX;
            int drawY = Entity.screenOffsetY + (posY >> 8) - Game.cameraY;
            Game.drawFrame(Game.fxEntity.frames, graphics, 15, Game.frameCounter % (((byte[]) Game.fxEntity.frames[18])[15] & 0xff), drawX, drawY, 0, 0, 0);
        }
        // While Entity.damageTimer runs (applyDamage sets it to 15), a red border three pixels
        // thick is drawn on the frames where damageTimer % 4 is 0 or 1, so it blinks.
        if (Entity.damageTimer > 0 && Entity.damageTimer % 4 < 2)
        {
            graphics.setColor(0xff0000);
            graphics.drawRect(0, 0, 238, 318);
            graphics.drawRect(1, 1, 236, 316);
            graphics.drawRect(2, 2, 234, 314);
        }
        // The aim line shows in aiming state 27, or while mounted unless the mounted death anim
        // 223 plays.
        if (state == 27 || isMounted() && animId != 223)
        {
            // aiming line from the weapon tip
            // slot is in 0..6 because aim angles stay within ±70. Each slot has an x,y pair in
            // muzzleOffsets, and row 0 or 1 is chosen by bit 0x20000.
            int slot = mapFrame(params[33]) + 3;
            // The muzzle x offset is mirrored for a left-facing hero and shifted to fixed point,
            // so the line starts at the weapon tip whichever way the hero faces.
            int startX = this.posX + (((this.flags & 1) == 0 ? muzzleOffsets[(this.flags & 0x20000) == 0 ? 0 : 1][slot << 1]
                    : -muzzleOffsets[(this.flags & 0x20000) == 0 ? 0 : 1][slot << 1]) << 8);
            int startY = this.posY + (muzzleOffsets[(this.flags & 0x20000) == 0 ? 0 : 1][(slot << 1) + 1] << 8);
            int angle = this.params[33];
            int screenX = (startX >> 8) - Game.cameraX;
            int screenY = Entity.screenOffsetY + (startY >> 8) - Game.cameraY;
            int px = screenX << 8;
            int py = screenY << 8;
            // Dots are 6 px apart (1536 >> 8) along the aim angle in params[33]; the product with
            // Game.sinOf and cosOf is shifted right 8 to stay in fixed point.
            int stepY = 1536 * Game.sinOf(angle) >> 8;
            int stepX = 1536 * Game.cosOf(angle) >> 8;
            // Rotates aimLineColors by one place each frame, then draws 10 dots, so the colors
            // appear to run along the line. The array must hold at least 10 entries.
            int first = aimLineColors[0];
            for (int k = 0; k < 9; k++)
                aimLineColors[k] = aimLineColors[k + 1];
            aimLineColors[9] = first;
            for (int k = 0; k < 10; k++)
            {
                graphics.setColor(aimLineColors[9 - k]);
                graphics.fillRect(px >> 8, py >> 8, 2, 2);
                // Only the x step is mirrored for a left-facing hero; y is not, so the same angle
                // tilts the line the same way up or down in both facings.
                if ((this.flags & 1) == 0)
                    px += stepX;
                else
                    px -= stepX;
                py += stepY;
            }
        }
        // While driving, a shotCount other than 0 or -2 spawns dust 20 px above the car and ends
        // paint; -2 is turned into 0 after Game.resetShot.
        if (Game.isDriving())
        {
            if (Game.shotCount != -2 && Game.shotCount != 0)
            {
                Game.spawnDust(posX >> 8, (posY >> 8) - 20);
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
     * All hero input goes through ignoreMask and chillKeyMask, so locked keys never register here.
     */
    private static boolean keyPressed(int i)
    {
        return Game.keyPressedMask(i & ~ignoreMask & ~chillKeyMask);
    }

    private static boolean keyNewlyPressed(int i)
    {
        return Game.keyNewlyPressedMask(i & ~ignoreMask & ~chillKeyMask);
    }

    private static boolean keyReleased(int i)
    {
        return Game.keyReleasedMask(i & ~ignoreMask & ~chillKeyMask);
    }

    final void startMove(int entityType, int pixelX, int pixelY, boolean faceLeft, int heading, int startHealth)
    {
        // Rank 1 halves and rank 2 quarters both baseHealth and hit points; e.g. startHealth 100
        // at rank 2 gives 25 of each.
        baseHealth = startHealth;
        if (Game.rank == 1)
            baseHealth = hitPoints = baseHealth >> 1;
        else if (Game.rank == 2)
            baseHealth = hitPoints = baseHealth >> 2;
        else
            hitPoints = baseHealth;
        params[14] = 0;
        Entity.enabled = false;
        state = 1;
        facing = 0;
        // Clears the crouch flag 0x20000, bit 0x20000000 and the hidden flag 0x800000, so a reused
        // hero starts standing and visible.
        flags &= ~0x20000;
        flags &= 0xdfffffff;
        flags &= ~0x800000;
        if (faceLeft)
            flags |= 1;
        else
            flags &= ~1;
        flags |= 0xc2000000;
        // Pixel coordinates become fixed point here; everything else in the class works in these
        // units.
        posX = pixelX << 8;
        posY = pixelY << 8;
        drawOrder = 20;
        kind = entityType;
        // Car kinds set up driveData with heading limits one step either side of the start heading
        // on a 16-step circle: heading 0 gives driveData[16] = 1 and driveData[17] = 15, the & 0xf
        // wrapping 16 back to 0.
        if (kind == 100 || kind == 123)
        {
            initDriveData();
            state = 0;
            facing = 0;
            setHeading(heading);
            driveData[16] = heading + 1 & 0xf;
            driveData[17] = heading + 15 & 0xf;
            driveData[11] = heading;
            driveData[10] = 5;
            setSpeed(0);
            // Game.worldFlags bits 0xf00 follow whether the hero starts in a car, set for car
            // kinds and cleared otherwise.
            Game.worldFlags |= 0xf00;
        } else
        {
            Game.worldFlags &= ~0xf00;
        }
        Game.registerHero(this);
        // The prompt entity is created once and then reused. It starts inactive, with
        // 0x800000 set.
        if (prompt == null)
        {
            prompt = new Entity();
            prompt.flags |= 0x40000000;
            prompt.flags |= 0x800000;
            prompt.frames = Entity.getAnimData(14);
        }
        initSprite();
        Game.refreshView();
    }

    /** The sprite set of the hero on foot (set 1) or of the car (set 41), and its bounds. */
    private void initSprite()
    {
        frames = Entity.getAnimData(kind == 100 || kind == 123 ? 41 : 1);
        animId = 0;
        animStep = 0;
        animLoop = 0;
        getBounds();
    }

    /** Cheat 7: the fire cooldown never runs longer than the given frames. */
    private void capFireCooldown(int maxFrames)
    {
        if (timer > maxFrames)
            timer = maxFrames;
    }

    /** A car that runs onto water or into a pit is lost. */
    private void checkCarHazard()
    {
        int tile = Entity.tileAt(posX / 5632, posY / 5632);
        if (Entity.isSwimTile(tile) || Entity.isDeathTile(tile))
            hitPoints = 0;
    }

    /**
     * Enters knockback state 3. nextState is saved in facing, and case 3 in think restores it as
     * state on landing or at the anim's end. params[4] restarts the fall speed at 0 and params[10]
     * records faceFlag.
     */
    private void startKnockback(int anim, int nextState, boolean faceFlag)
    {
        setAnim(anim);
        state = 3;
        this.facing = nextState;
        params[4] = 0;
        if (faceFlag)
        {
            params[10] = 1;
            return;
        }
        params[10] = 0;
    }

    /**
     * True when a key in 0x404 is held, or bit 8 while facing right, or bit 2 while facing left,
     * each after both masks. facing is a flags word of which only bit 0 is read; callers pass
     * flags ^ 1 to test the opposite side.
     */
    private static boolean isUpPressed(int keys, int facing)
    {
        if ((keys & 0x404 & ~ignoreMask & ~chillKeyMask) == 0 && ((keys & 8 & ~ignoreMask & ~chillKeyMask) == 0 || (facing & 1) != 0)
                && ((keys & 2 & ~ignoreMask & ~chillKeyMask) == 0 || (facing & 1) == 0))
            return false;
        return true;
    }

    /**
     * Newly pressed 2 when facing right and 8 when facing left, the reverse of the pairing in
     * isUpPressed.
     */
    private boolean hasFrontInput()
    {
        if ((flags & 1) == 0)
            return keyNewlyPressed(2);
        return keyNewlyPressed(8);
    }

    /**
     * Forward-jump keys depend on facing. Unlike the other tests, chillKeyMask is not applied here.
     */
    private static boolean isKeyForward(int keys, int facing)
    {
        // Bit 0x200 counts while facing right and 0x80 while facing left.
        if ((keys & 0x200 & ~ignoreMask) != 0 && (facing & 1) == 0 || (keys & 0x80 & ~ignoreMask) != 0 && (facing & 1) != 0)
            return true;
        return false;
    }

    /**
     * 4112 is back for a right-facing hero and 8256 for a left-facing one; isForwardPressed swaps
     * them, matching the cheat movement where 4112 lowers posX and 8256 raises it.
     */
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

    /**
     * Anims 28 and 34 are the ledge drops started by tryDropDown, and 29 and 33 the climbs started
     * from hanging state 10.
     */
    private boolean isHanging()
    {
        if (animId != 28 && animId != 29 && animId != 34 && animId != 33)
            return false;
        return true;
    }

    /**
     * The first test returns true while the previous state (params[25]) and the current one both
     * pass isValidPose and the anim is none of the listed shoot, aim or hanging anims. Failing
     * that, it returns false only with cheat 0 off, no rider, not mounted, not driving, no kind
     * 2112 nearest enemy, and the hero more than one tile inside the level bounds; any one of
     * these missing gives true.
     */
    final boolean canSeeTarget()
    {
        if (isValidPose(params[25]) && isValidPose(state) && animId != 7 && animId != 1)
        {
            if (animId != 50 && this.animId != 53 && (this.animId < 189 || this.animId > 202) && (this.animId < 130 || this.animId > 157)
                    && !isHanging() && animId != 53 && animId != 90)
                return true;
        }
        if (!Game.isCheatOn(0) && rider == null && !isMounted() && !Game.isDriving() && !isBossNearby()
                && Entity.inRange(posX, posY, Game.levelBounds[0] + 5632, Game.levelBounds[2] - 5632, Game.levelBounds[1] + 5632, Game.levelBounds[3] - 5632))
            return false;
        return true;
    }

    /**
     * True for every value except 1, 10 and 20.
     */
    private static boolean isValidPose(int pose)
    {
        if (pose != 1 && pose != 10 && pose != 20 || pose == 19)
            return true;
        return false;
    }

    /**
     * Returns false only while hanging, or in state 9 with no rider, and also not driving, with no
     * kind 2112 nearest enemy and at least a tile inside the level bounds; all other cases give
     * true.
     */
    final boolean shouldRetreat()
    {
        if (!isHanging() && (state != 9 || rider != null) || Game.isDriving() || isBossNearby()
                || !Entity.inRange(posX, posY, Game.levelBounds[0] + 5632, Game.levelBounds[2] - 5632, Game.levelBounds[1] + 5632, Game.levelBounds[3] - 5632))
            return true;
        return false;
    }

    /**
     * Checks only the two nearest-enemy slots, not the whole entity list.
     */
    private static boolean isBossNearby()
    {
        if (Entity.nearestRight != null && Entity.nearestRight.kind == 2112 || Entity.nearestLeft != null && Entity.nearestLeft.kind == 2112)
            return true;
        return false;
    }

    final void think()
    {
        // timer is lowered in every frame in both modes: it is the fire cooldown that handleIdle
        // waits on, the car's countdown below, and the gauge value of a mode 1 prompt.
        timer--;
        if (Game.isDriving())
        {
            // steering a vehicle with the direction keys
            if (timer == -1)
            {
                this.updateOffsets();
                this.driveData[3] = this.driveData[6];
                this.driveData[4] = (this.driveData[5] << 2) / 5;
                this.setHeading(this.driveData[8]);
                this.setState(0);
            }
            if (this.hitPoints <= 0)
                this.setState(3);
            // Leaving the map area, 0 to mapWidth by 0 to mapHeight tiles, puts the car in state
            // 6.
            if (this.posX < 0 || this.posX > Game.mapWidth * 5632 || this.posY < 0 || this.posY > Game.mapHeight * 5632)
                this.setState(6);
            // Below 50 hit points an effect spawns from the car on every fourth frame.
            if (this.hitPoints < 50 && Game.frameCounter % 4 == 0)
                Entity.spawnEffect(26, 2, this.posX >> 8, this.posY >> 8, 10, 0);
            if (this.state != 4 && this.state != 3)
            {
                // When low < high, a heading at or above high moves low up by a full turn of 16
                // and one at or below low moves high down by 16. For a car started at heading 0,
                // low is 1 and high 15, and with the heading still 0 the second test lowers high
                // to -1.
                int low = this.driveData[16];
                int high = this.driveData[17];
                if (low < high)
                {
                    if (this.driveData[8] > low && this.driveData[8] >= high)
                        low += 16;
                    if (this.driveData[8] <= low && this.driveData[8] < high)
                        high -= 16;
                }
                int wantedHeading = -1;
                // Keys are tested in a fixed order, so the first held one sets the wanted heading.
                // With none held, a new press in 294911 turns back to driveData[11] when
                // driveData[12] is 0 and the heading differs; otherwise kinds other than 123
                // accelerate.
                if (keyPressed(8256))
                    wantedHeading = 0;
                else if (keyPressed(1028))
                    wantedHeading = 4;
                else if (keyPressed(4112))
                    wantedHeading = 8;
                else if (keyPressed(2304))
                    wantedHeading = 12;
                else if (keyPressed(2))
                    wantedHeading = 6;
                else if (keyPressed(8))
                    wantedHeading = 2;
                else if (keyPressed(128))
                    wantedHeading = 10;
                else if (keyPressed(512))
                    wantedHeading = 14;
                else if (Game.keyNewlyPressedMask(294911) && this.driveData[12] == 0 && this.driveData[8] != this.driveData[11])
                    this.setHeading(this.driveData[11]);
                else if (this.kind != 123)
                    this.accelerate(1);
                // With no direction key the car only gets applyDrag(0).
                if (wantedHeading >= 0)
                {
                    // diff is measured on the 16-step circle; 7 to 9 steps apart is about half a
                    // turn, so the car calls accelerate(-1) instead of steering. E.g. heading 2
                    // with wanted 10 gives 8.
                    int diff = wantedHeading - this.driveData[8];
                    if (Math.abs(diff) >= 7 && Math.abs(diff) <= 9)
                    {
                        this.accelerate(-1);
                        this.applyDrag(0);
                    } else
                    {
                        if (Math.abs(diff) == 0)
                            this.accelerate(1);
                        if (Math.abs(diff) != 0)
                        {
                            // For up to 8 steps the turn takes the opposite sign of diff, beyond 8
                            // the same sign, so both ways of writing the same gap agree: diff 3
                            // and diff -12 (which is 4 around the circle) both give -1.
                            int dir = Math.abs(diff) > 8 ? diff >= 0 ? 1 : -1 : -(diff >= 0 ? 1 : -1);
                            // applyDrag(dir) is used only while the heading is past the limit on
                            // the turning side; otherwise the car gets applyDrag(0).
                            if (dir > 0 && this.driveData[8] > high
                                    || dir < 0 && this.driveData[8] < low)
                                this.applyDrag(dir);
                            else
                                this.applyDrag(0);
                        } else
                        {
                            this.applyDrag(0);
                        }
                    }
                } else
                {
                    this.applyDrag(0);
                }
            }
            tick();
            // The car's frames run too: its jump (state 4) lasts until the jump animation ends.
            advanceFrame();
            // The water and pit check is skipped during the car's state 4, so the car can pass
            // over them then.
            if (state != 4)
            {
                checkCarHazard();
                return;
            }
        } else
        {
            Hero hero = this;
            // params[1], [2] and [25] keep this frame's start position and state: a frozen hero is
            // put back there, footstep dust spawns there, and canSeeTarget reads the old state.
            hero.params[1] = hero.posX;
            hero.params[2] = hero.posY;
            hero.params[25] = hero.state;
            // Cheat 0 moves the hero 3754 per frame (about 14.7 px) in four directions with no
            // collision and keeps params[3] at posY, so no fall distance builds up.
            if (Game.isCheatOn(0))
            {
                if (Game.keyPressedMask(4112))
                    hero.posX -= 3754;
                if (Game.keyPressedMask(8256))
                    hero.posX += 3754;
                if (Game.keyPressedMask(1028))
                    hero.posY -= 3754;
                if (Game.keyPressedMask(2304))
                    hero.posY += 3754;
                hero.params[3] = hero.posY;
                hero.advanceFrame();
                return;
            }
            // Cheat 7 caps the fire cooldown at 2 frames and flips Game.debugFlags bit 0x80 on
            // each frame.
            if (Game.isCheatOn(7))
            {
                hero.capFireCooldown(2);
                Game.debugFlags ^= 0x80;
            }
            // params[32], set by freeze, pins the hero to this frame's start position and skips
            // the rest of think until unfreeze.
            if (hero.params[32] == 1)
            {
                hero.posX = hero.params[1];
                hero.posY = hero.params[2];
                return;
            }
            // Until anim 212 ends, the hero's keys are masked and only the rider and the frames
            // advance. Its last frame clears Game.creature, sets Game.state to 3, lifts the mask
            // and returns to anim 0.
            if (hero.animId == 212)
            {
                if (!hero.isLastFrame())
                {
                    ignoreMask = 294911;
                    if (hero.rider != null)
                        hero.rider.carryRider();
                    hero.advanceFrame();
                    return;
                }
                Game.creature = null;
                Game.state = 3;
                ignoreMask = 0;
                hero.setAnim(0);
            }
            // handleAction ignores hits under 999 damage while this counter is above 0.
            if (hero.params[27] > 0)
                hero.params[27]--;
            hero.flags &= ~0x18000;
            // State 33 restarts the level; the death anims 222, 223 and 224 are started with 33 as
            // their second argument.
            if (hero.state == 33)
            {
                Game.restartLevel();
                return;
            }
            // pitX is the hero's centre column; pitY uses posY - 256, one unit up, so the row the
            // feet stand in is tested, not the one below.
            int pitX = (hero.posX + 2816 >> 8) / 22;
            int pitY = (hero.posY - 256) / 5632;
            // A death tile under the centre or left column locks and clears input, fixes the
            // camera where it is and enters state 30, where handleFallDeath drops the hero until
            // the level restarts.
            if ((Entity.isDeathTile(Entity.tileAt(pitX, pitY)) || Entity.isDeathTile(Entity.tileAt(pitX - 1, pitY))) && hero.state != 30)
            {
                Game.inputLocked = true;
                Game.moveInput = 0;
                Game.clearInput();
                hero.state = 30;
                Game.snapCamera(Game.cameraX, Game.cameraY);
                Game.commitCamera();
                return;
            }
            // checkDeath is true on spike tiles or with no hit points; heroes already knocked
            // back, falling, dying or in the death drop are left to their own states.
            if (hero.checkDeath() && hero.state != 3 && hero.state != 4 && hero.state != 2 && hero.state != 30)
            {
                hero.state = 2;
                Game.playSound(15);
                return;
            }
            if (hero.rider != null)
                hero.rider.carryRider();
            // params[6] marks a low beam one row up in the front column; checkFalling makes no
            // fall while it is set, and it is cleared again after the state handlers run.
            if (hero.hasLowBeamAhead())
                hero.params[6] = 1;
            else
                hero.params[6] = 0;
            if (hero.params[35] > 0)
            {
                hero.params[35]--;
                // While params[35] counts down, a fixed set of keys is masked out of all hero input
                // checks.
                chillKeyMask |= 0x4faf;
                // While the countdown runs, an item within 7680 (30 px) that the hero faces
                // switches to state 28, handleWarmUp.
                if (Entity.nearestItem != null && hero.isFacing(Entity.nearestItem) && Game.distance(Entity.nearestItem.posX - Entity.player.posX, Entity.nearestItem.posY - Entity.player.posY) < 7680)
                    hero.state = 28;
            } else
            {
                chillKeyMask = 0;
            }
            // The flag set 0xc2018000 is applied only when params[19] is 0, the anim is none of
            // the listed drop, climb, slide and swim anims, and the hero is not walking to a
            // target; otherwise only 0x2000000 is set.
            if (hero.params[19] == 0 && hero.animId != 36 && hero.animId != 37 && hero.animId != 38 && hero.animId != 23 && hero.animId != 24 && hero.animId != 25
                    && hero.animId != 22 && hero.animId != 29 && hero.animId != 28 && hero.animId != 30 && hero.animId != 33 && hero.animId != 35 && hero.animId != 34
                    && hero.animId != 63 && hero.animId != 64 && hero.animId != 120 && hero.animId != 121 && hero.animId != 77 && hero.animId != 78 && hero.animId != 79
                    && hero.state != 24)
                hero.flags |= 0xc2018000;
            else
                hero.flags |= 0x2000000;
            // Nearest enemies that have died or lost flag 0x200000 are dropped before the front
            // and back targets are taken from them.
            if (Entity.nearestRight != null && (Entity.nearestRight.hitPoints <= 0 || (Entity.nearestRight.flags & 0x200000) == 0))
                Entity.nearestRight = null;
            if (Entity.nearestLeft != null && (Entity.nearestLeft.hitPoints <= 0 || (Entity.nearestLeft.flags & 0x200000) == 0))
                Entity.nearestLeft = null;
            if ((hero.flags & 1) == 0)
            {
                hero.frontTarget = Entity.nearestRight;
                hero.backTarget = Entity.nearestLeft;
            } else
            {
                hero.frontTarget = Entity.nearestLeft;
                hero.backTarget = Entity.nearestRight;
            }
            // The frame steps before the grab and finisher anims are read, so their last frame is
            // seen here before handleLockedAnim ends them.
            hero.advanceFrame();
            // Anim 92 is the front grab started by a kind 2 prompt. On the first tick of its frame
            // 1 it opens a kind 3 prompt for key 1028. At its last frame, a press recorded in
            // params[26] with the target still alive turns the hero and plays 93, with the target
            // in action state 36; otherwise 94 plays and the target gets 37.
            if (hero.animId == 92)
            {
                if (hero.animStep == 1 && hero.animLoop == 0)
                {
                    // params[26] collects the prompt result for the running sequence; it is zeroed
                    // when the prompt opens and again when the sequence ends.
                    hero.params[26] = 0;
                    hero.startUntimedAttack(0, 1028, 2, false, 3);
                } else if (hero.isLastFrame())
                {
                    finishAttack();
                    if (hero.params[26] == 1 && hero.grabbedTarget != null && hero.grabbedTarget.hitPoints > 0)
                    {
                        hero.flags ^= 1;
                        hero.startAnim(93, 1);
                        hero.grabbedTarget.setActionState(36, 12);
                    } else
                    {
                        hero.startAnim(94, 1);
                        hero.grabbedTarget.setActionState(37, 4);
                    }
                    hero.grabbedTarget = null;
                    hero.params[26] = 0;
                }
            } else if (hero.animId == 96)
            {
                // Anim 96 opens a kind 4 gauge contest on frame 1 if no prompt is active; the
                // update block below resolves it.
                if (!isPromptActive() && hero.animStep == 1)
                    hero.startUntimedAttack(1, 16416, 5, false, 4);
            } else if (hero.animId == 65)
            {
                // Anim 65 is the front grab from tryGrabEnemy. A press during its kind 5 prompt
                // sets params[26] with a finisher number in bits 8 and up: 0 moves the target 5 px
                // (1280) ahead and plays 68, 1 plays 66, and 2 turns hero and target and plays 67.
                if (hero.animStep == 1 && hero.animLoop == 0)
                {
                    hero.params[26] = 0;
                    hero.startUntimedAttack(0, 16416, 25, false, 5);
                } else if (hero.isLastFrame())
                {
                    finishAttack();
                    if (hero.params[26] != 0 && hero.grabbedTarget != null && hero.grabbedTarget.hitPoints > 0)
                    {
                        // The target's hit points drop to 0 as soon as the press succeeded,
                        // whichever finisher plays.
                        hero.grabbedTarget.hitPoints = 0;
                        if (hero.params[26] >> 8 == 0)
                        {
                            hero.grabbedTarget.posX = hero.posX + ((hero.flags & 1) == 0 ? 1280 : -1280);
                            hero.startAnim(68, 1);
                            hero.grabbedTarget.setActionState(17, 6);
                        } else if (hero.params[26] >> 8 == 1)
                        {
                            hero.startAnim(66, 1);
                            hero.grabbedTarget.setActionState(15, 6);
                        } else if (hero.params[26] >> 8 == 2)
                        {
                            hero.startAnim(67, 1);
                            hero.grabbedTarget.flags ^= 1;
                            hero.flags ^= 1;
                            hero.grabbedTarget.setActionState(16, 6);
                        }
                        Game.playSound(17);
                    }
                    hero.grabbedTarget = null;
                    hero.params[26] = 0;
                }
            } else if (hero.animId != 68 && hero.animId != 66 && hero.animId != 67)
            {
                // Anim 213 follows the kind 8 finisher prompt. On frame 5 a kind 9 prompt asks for
                // the forward key (8256 facing right, 4112 facing left). Success puts the target
                // 66 px (16896) ahead, turns both and chains to 214; failure plays 217, moves the
                // target, calls Entity.addEnergy and releases it.
                if (hero.animId == 213)
                {
                    if (hero.animStep == 5 && hero.animLoop == 0)
                    {
                        hero.params[26] = 0;
                        hero.startUntimedAttack(0, (hero.flags & 1) == 0 ? 8256 : 4112, (hero.flags & 1) == 0 ? 6 : 4, false, 9);
                    } else if (hero.isLastFrame())
                    {
                        finishAttack();
                        if (hero.params[26] != 0 && hero.grabbedTarget != null && hero.grabbedTarget.hitPoints > 0)
                        {
                            hero.grabbedTarget.posX = hero.posX + ((hero.flags & 1) == 0 ? 16896 : -16896);
                            hero.flags ^= 1;
                            hero.startAnim(214, 1);
                            hero.grabbedTarget.flags ^= 1;
                            hero.grabbedTarget.startAnim(26, 1);
                        } else
                        {
                            hero.startAnim(217, 1);
                            hero.grabbedTarget.startAnim(28, 1);
                            hero.grabbedTarget.posX = hero.posX + ((hero.flags & 1) == 0 ? 16896 : -16896);
                            Entity.addEnergy(hero.grabbedTarget);
                            hero.grabbedTarget = null;
                        }
                        hero.params[26] = 0;
                    }
                } else if (hero.animId == 214)
                {
                    // On frame 7 one of five key masks is drawn at random with its matching prompt
                    // anim for a kind 10 prompt. Success chains to 215; failure plays 218, stuns
                    // the target and releases it.
                    if (hero.animStep == 7 && hero.animLoop == 0)
                    {
                        int keys = Game.random(0, 4);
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
                        hero.params[26] = 0;
                        hero.startUntimedAttack(0, keys, gaugeAnim, false, 10);
                    } else if (hero.isLastFrame())
                    {
                        finishAttack();
                        if (hero.params[26] != 0 && hero.grabbedTarget != null && hero.grabbedTarget.hitPoints > 0)
                        {
                            hero.startAnim(215, 1);
                            hero.grabbedTarget.posX = hero.posX + ((hero.flags & 1) == 0 ? 16896 : -16896);
                            hero.grabbedTarget.startAnim(27, 1);
                        } else
                        {
                            hero.startAnim(218, 1);
                            hero.grabbedTarget.posX = hero.posX + ((hero.flags & 1) == 0 ? 16896 : -16896);
                            hero.grabbedTarget.startAnim(30, 1);
                            ((Enemy) hero.grabbedTarget).stunSelf();
                            Entity.addEnergy(hero.grabbedTarget);
                            hero.grabbedTarget = null;
                        }
                        hero.params[26] = 0;
                    }
                } else if (hero.animId == 215)
                {
                    // The last frame of 215 takes 50 hit points from the target. Going below 0
                    // keeps it at 1 and starts its anim 23 instead, e.g. 30 becomes -20 and then
                    // 1; exactly 0 is left as it is.
                    if (hero.isLastFrame())
                    {
                        hero.grabbedTarget.params[5] = 12;
                        hero.grabbedTarget.hitPoints -= 50;
                        if (hero.grabbedTarget.hitPoints < 0)
                        {
                            hero.grabbedTarget.hitPoints = 1;
                            hero.grabbedTarget.startAnim(23, 12);
                        }
                        hero.grabbedTarget = null;
                        hero.params[26] = 0;
                    }
                } else if (hero.frontTarget != null && hero.frontTarget.isAlive()
                        && Math.abs(hero.posY - hero.frontTarget.posY) < 5632
                        && Entity.isPathClear(hero.posX >> 8, hero.posY >> 8, hero.frontTarget.posX >> 8, hero.frontTarget.posY >> 8) && hero.frontTarget.kind == 19212
                        && hero.frontTarget.params[16] == 0 && Math.abs(Math.abs(hero.posX - hero.frontTarget.posX) - 20480) <= 8448 && (!isPromptActive() || attackKind == 2)
                        && hero.state == 1)
                {
                    // Offered when a kind 19212 front enemy is alive, within one tile in height,
                    // on a clear path, has params[16] 0 and stands 80 px (20480) plus or minus 33
                    // px (8448) away, i.e. 47 to 113 px, while the hero idles. It is reissued on
                    // every frame these hold, which keeps the same kind 2 prompt up.
                    hero.startUntimedAttack(0, 2304, 8, false, 2);
                } else
                {
                    // When neither offer below applies, a still-active kind 2 or 8 prompt is
                    // ended, so it goes away once the enemy leaves reach.
                    Entity frontEnemy = hero.frontTarget;
                    // The finisher is offered only on a kind 2112 enemy in state 17 at or
                    // below a third of its params[8], which appears to be its maximum health,
                    // within one tile in height and 44 px across.
                    if (frontEnemy != null && frontEnemy.kind == 2112 && frontEnemy.state == 17 && frontEnemy.hitPoints > 0 && frontEnemy.hitPoints <= frontEnemy.params[8] / 3
                            && Entity.isPathClear(hero.posX >> 8, hero.posY >> 8, frontEnemy.posX >> 8, frontEnemy.posY - 1280 >> 8)
                            && Math.abs(hero.posY - frontEnemy.posY) < 5632
                            && Math.abs(hero.posX - frontEnemy.posX) <= 11264)
                        hero.startUntimedAttack(0, 16416, 5, false, 8);
                    else if (isPromptActive() && (attackKind == 2 || attackKind == 8))
                        finishAttack();
                }
            } else if (hero.isLastFrame())
            {
                // The last frame of finisher 66, 67 or 68 drops the grab and its result.
                hero.grabbedTarget = null;
                hero.params[26] = 0;
            }
            // Runs only while the prompt is active: it follows the hero's feet, advances its
            // frames, lowers attackTimer and handles input for the current mode. break
            // updateAttack lets kind 5 skip the finish-on-use step, so its prompt stays up until
            // anim 65 ends it.
            updateAttack:
            {
                if ((prompt.flags & 0x800000) == 0)
                {
                    // Reapplied on every frame, so a key-blocking prompt holds the lock until
                    // finishAttack lifts it.
                    if (attackBlocksKeys)
                        ignoreMask = 0x47fff & ~attackInput;
                    // The prompt is drawn at the player's x and at the bottom of the player's
                    // bounds.
                    prompt.posX = Entity.player.posX;
                    prompt.posY = Entity.player.bounds[3];
                    prompt.advanceFrame();
                    prompt.postUpdate();
                    if (attackTimer > 0)
                        attackTimer--;
                    // The else branch below ends the prompt in the frame the timer reaches 0.
                    if (attackTimer != 0)
                    {
                        if (attackMode == 0)
                        {
                            if (keyNewlyPressed(attackInput))
                            {
                                if (attackKind == 2)
                                {
                                    // Kind 2 puts the hero 80 px from the front target on the side
                                    // it came from, starts grab anim 92 and puts the target in
                                    // action state 35.
                                    hero.posX = hero.frontTarget.posX + ((hero.flags & 1) == 0 ? -20480 : 20480);
                                    hero.startAnim(92, hero.state);
                                    hero.frontTarget.setActionState(35, 4);
                                    hero.grabbedTarget = hero.frontTarget;
                                } else if (attackKind == 3)
                                {
                                    hero.params[26] = 1;
                                } else
                                {
                                    if (attackKind == 5)
                                    {
                                        hero.params[26] = 1;
                                        // Bits 8 and up of params[26] choose a random finisher
                                        // 0..2, which the anim 65 branch reads back with >> 8.
                                        hero.params[26] |= Game.random(0, 2) << 8;
                                        hero.grabbedTarget = hero.frontTarget;
                                        break updateAttack;
                                    }
                                    // Kind 7 clears the keys, sets ignoreMask to 294911 and starts
                                    // the script numbered by a kind 28 target's params[7].
                                    if (attackKind == 7)
                                    {
                                        Game.clearKeys();
                                        ignoreMask = 294911;
                                        if (prompt.target != null && prompt.target.kind == 28)
                                            Game.startScript(prompt.target.params[7]);
                                    } else if (attackKind == 8)
                                    {
                                        // Kind 8 starts anim 213 and moves the enemy 66 px in
                                        // front; an enemy facing the hero gets action state 25,
                                        // any other is turned and gets 29.
                                        hero.startAnim(213, hero.state);
                                        if (hero.frontTarget.isFacing(hero))
                                        {
                                            hero.frontTarget.posX = hero.posX + ((hero.flags & 1) == 0 ? 16896 : -16896);
                                            hero.frontTarget.setActionState(25, 1);
                                        } else
                                        {
                                            hero.frontTarget.posX = hero.posX + ((hero.flags & 1) == 0 ? 16896 : -16896);
                                            hero.frontTarget.flags ^= 1;
                                            hero.frontTarget.setActionState(29, 1);
                                        }
                                        hero.grabbedTarget = hero.frontTarget;
                                    } else if (attackKind == 9)
                                    {
                                        hero.params[26] = 1;
                                    } else if (attackKind == 10)
                                    {
                                        hero.params[26] = 1;
                                    }
                                }
                                if (attackFinishOnUse)
                                    finishAttack();
                            }
                        } else if (attackMode == 1)
                        {
                            // tug of war: key presses push the gauge up, time pulls it down
                            if (keyNewlyPressed(attackInput))
                                hero.timer += 8;
                            // Reaching 20 wins: kind 4 plays 97 and kills the target, kind 6 plays
                            // 165, kills and releases it, and kind 11 plays 226 and releases it;
                            // kinds 4 and 11 also zero the player's params[43].
                            if (hero.timer >= 20)
                            {
                                if (attackKind == 4)
                                {
                                    hero.startAnim(97, 1);
                                    Entity.player.params[43] = 0;
                                    hero.grabbedTarget.startAnim(41, 12);
                                    hero.grabbedTarget.hitPoints = 0;
                                } else if (attackKind == 6)
                                {
                                    hero.startAnim(165, 1);
                                    hero.grabbedTarget.startAnim(39, 6);
                                    hero.grabbedTarget.hitPoints = 0;
                                    hero.grabbedTarget = null;
                                } else if (attackKind == 11)
                                {
                                    hero.startAnim(226, 1);
                                    hero.grabbedTarget.startAnim(6, 6);
                                    hero.grabbedTarget = null;
                                    Entity.player.params[43] = 0;
                                }
                                finishAttack();
                            } else if (hero.timer < -20)
                            {
                                // Dropping below -20 loses: kind 4 knocks the hero down, while
                                // kinds 6 and 11 play their failure anims and release the target.
                                // A press adds 8 and each frame takes 1, so one press about every
                                // eight frames only holds the gauge steady.
                                if (attackKind == 4)
                                {
                                    hero.knockDown(hero.flags & 1, 13);
                                    Game.playSound(15);
                                } else if (attackKind == 6)
                                {
                                    hero.startAnim(166, 1);
                                    hero.grabbedTarget.startAnim(40, 4);
                                    hero.grabbedTarget = null;
                                } else if (attackKind == 11)
                                {
                                    hero.startAnim(224, 33);
                                    hero.grabbedTarget.startAnim(7, 2);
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
            int onLadder;
            // Entering a ladder snaps posX to the ladder column boundary so climbing stays aligned.
            if (hero.isLastFrame() && hero.state != 23 && hero.state != 2 && hero.hitPoints > 0 && hero.animId != 23 && hero.animId != 24 && hero.animId != 25
                    && Entity.isLadder(Entity.tileAt(hero.posX / 5632, hero.posY / 5632)))
            {
                hero.state = 23;
                int ladderX = hero.posX / 5632;
                int ladderY = hero.posY / 5632;
                // The snap goes to the edge shared with a neighbouring ladder column: in column 4
                // with a ladder in column 5, posX becomes 5 * 5632, and with one in column 3 it
                // becomes 4 * 5632.
                if (Entity.isLadder(Entity.tileAt(ladderX + 1, ladderY)))
                    hero.posX = (ladderX + 1) * 5632;
                else if (Entity.isLadder(Entity.tileAt(ladderX - 1, ladderY)))
                    hero.posX = ladderX * 5632;
                hero.setAnim(100);
                onLadder = 1;
            } else
            {
                onLadder = 0;
            }
            if (onLadder == 0)
            {
                if (hero.state == 1 || hero.state == 5 || hero.state == 6 || hero.state == 27)
                {
                    Entity door;
                    int walking;
                    // A pending door (kind 24) target makes the hero walk to its centre and skip
                    // the state machine for this frame.
                    if (hero.params[9] >= 0 && (door = Game.findEntity(hero.params[9])) != null && door.kind == 24)
                    {
                        hero.walkTo((door.bounds[0] + door.bounds[2]) / 2, 4);
                        walking = 1;
                    } else
                    {
                        walking = 0;
                    }
                    // This return leaves think entirely, so the state handlers and the per-frame
                    // resets below are skipped while walking to a door.
                    if (walking != 0)
                        return;
                }
                // One handler runs per frame. Many change state for the next frame and keep the
                // state to come back to in facing, which handleLockedAnim, handleAction and
                // handleWalkTo read back.
                switch (hero.state)
                {
                    case 0:
                        hero.handleLockedAnim();
                        break;
                    case 1:
                        hero.handleIdle();
                        break;
                    // Death: unless checkFalling starts a fall, anim 47 plays (48 in water), and
                    // when either ends the level restarts.
                    case 2:
                    {
                        if (!hero.checkFalling(false))
                        {
                            hero.flags &= 0xdfffffff;
                            if (hero.animId != 47 && hero.animId != 48)
                            {
                                if (!hero.checkWater())
                                    hero.setAnim(47);
                                else
                                    hero.setAnim(48);
                            }
                            if (hero.animId != 47 && hero.animId != 48 || !hero.isLastFrame())
                                break;
                            hero.setAnim(48);
                            Game.restartLevel();
                        }
                        break;
                    }
                    // Knockback: the hero falls from a half start and gathers speed, landing when
                    // both foot columns hold floor.
                    case 3:
                    {
                        hero.flags |= 0x40000000;
                        hero.flags |= 0x8000;
                        hero.flags &= 0xdfffffff;
                        hero.setAnim(hero.animId);
                        int column = (hero.posX + 2816) / 5632;
                        int row = hero.posY / 5632;
                        // Falls while the centre or the left column below the feet has neither a
                        // blocking nor a bridge tile.
                        if (!Entity.isBlockingTile(Entity.tileAt(column, row + 1)) && !Entity.isBridgeTile(Entity.tileAt(column, row + 1))
                                || !Entity.isBlockingTile(Entity.tileAt(column - 1, row + 1)) && !Entity.isBridgeTile(Entity.tileAt(column - 1, row + 1)))
                        {
                            // Speed starts at params[4], which startKnockback sets to 0, and grows
                            // 1920 per frame up to 3072; the first frames move 960, 2880 and then
                            // 4032 each.
                            int fallSpeed = hero.params[4];
                            hero.posY += fallSpeed + 960;
                            fallSpeed += 1920;
                            if (fallSpeed > 3072)
                                fallSpeed = 3072;
                            hero.params[4] = fallSpeed;
                            int landRow = hero.posY / 5632;
                            // More than three rows below the map bottom is instant death.
                            if (landRow - 3 >= Game.mapHeight)
                            {
                                hero.hitPoints = 0;
                                hero.setAnim(47);
                                hero.state = 2;
                                Game.playSound(15);
                                break;
                            }
                            boolean floorLeft = Entity.isBlockingTile(Entity.tileAt(column - 1, landRow));
                            boolean floorRight = Entity.isBlockingTile(Entity.tileAt(column, landRow));
                            if (floorLeft && floorRight)
                            {
                                hero.snapToGround();
                                // Rows fallen since params[3]: more than 8 kills, e.g. landing 9
                                // rows below the start.
                                int fallRows = (hero.posY - hero.params[3]) / 5632;
                                if (landRow - 3 < Game.mapHeight && fallRows <= 8)
                                {
                                    hero.state = hero.facing;
                                    break;
                                }
                                hero.hitPoints = 0;
                                hero.setAnim(47);
                                hero.state = 2;
                                Game.playSound(15);
                                break;
                            }
                            if (hero.hitPoints <= 0 && (floorLeft || floorRight))
                            {
                                hero.state = 2;
                                Game.playSound(15);
                                break;
                            }
                            // Landing half inside a wall pushes the hero one tile clear of the
                            // wall column.
                            if (floorLeft)
                            {
                                column++;
                                hero.posX = column * 5632;
                            }
                            if (floorRight)
                            {
                                column--;
                                hero.posX = column * 5632;
                            }
                            // After 6 tiles (33792) of knockback drop the hero switches to a
                            // normal fall with 9 px (2304) of drift in the facing direction, and
                            // params[3] is reset, so fall damage counts from here.
                            if (hero.posY - hero.params[3] > 33792)
                            {
                                hero.state = 4;
                                hero.params[3] = hero.posY;
                                hero.params[16] = (hero.flags & 1) == 0 ? 2304 : -2304;
                                break;
                            }
                        } else
                        {
                            hero.snapToGround();
                        }
                        if (hero.isLastFrame())
                            hero.state = hero.facing;
                        break;
                    }
                    case 4:
                        hero.handleFalling();
                        break;
                    // Walk start: an attack press interrupts, and walk anim 4 stops at steps or
                    // edges through checkStepAhead. Holding forward moves on to state 6; without
                    // it the hero idles only at the anim's end.
                    case 5:
                    {
                        if (hero.onSlide())
                        {
                            hero.startSlide();
                            break;
                        }
                        if (keyNewlyPressed(16416))
                        {
                            hero.handleAttack();
                            break;
                        }
                        hero.setAnim(hero.params[7]);
                        if (!hero.checkFalling(hero.isLastFrame()) && (hero.animId != 4 || hero.checkStepAhead() == 0))
                        {
                            if (hero.animId != 7 && hero.isForwardPressed())
                            {
                                hero.state = 6;
                                hero.facing = 0;
                                hero.handleMove();
                                break;
                            }
                            if (!hero.isLastFrame() && !hero.isForwardPressed())
                                break;
                            hero.state = 1;
                        }
                        break;
                    }
                    case 6:
                        hero.handleMove();
                        break;
                    // Crouched forward: params[12] counts frames with forward held, and after 4
                    // the hero moves on to state 8; releasing it returns to idle at the anim's
                    // end.
                    case 7:
                    {
                        if (hero.onSlide())
                        {
                            hero.startSlide();
                            break;
                        }
                        hero.setAnim(21);
                        if (!hero.tryLedgeGrab() && !hero.checkFalling(hero.isLastFrame()))
                        {
                            if (hero.isForwardPressed())
                            {
                                hero.params[12]++;
                                if (hero.params[12] >= 4)
                                    hero.state = 8;
                                break;
                            }
                            hero.params[12] = 0;
                            if (hero.isLastFrame())
                                hero.state = 1;
                        }
                        break;
                    }
                    // State 8 plays anim 20 to its end unless tryLedgeGrab or a fall takes over.
                    case 8:
                    {
                        if (hero.onSlide())
                        {
                            hero.startSlide();
                            break;
                        }
                        hero.setAnim(20);
                        if (!hero.tryLedgeGrab() && !hero.checkFalling(hero.isLastFrame()) && hero.isLastFrame())
                            hero.state = 1;
                        break;
                    }
                    case 9:
                        hero.handleClimbUp();
                        break;
                    case 10:
                    {
                        // hanging on a ledge
                        hero.params[3] = hero.posY;
                        // Snaps posX to the nearest tile boundary while hanging.
                        hero.posX = (hero.posX + 2816) / 5632 * 5632;
                        // Anim 30 is used when isOpenFloorAt finds the spot three rows up in the
                        // front column, 35 otherwise.
                        if (Entity.isOpenFloorAt((hero.posX + 2816) / 5632 + ((hero.flags & 1) == 0 ? 1 : -2), hero.posY / 5632 - 4 + 1))
                            hero.setAnim(30);
                        else
                            hero.setAnim(35);
                        hero.frameOffsetY = 0;
                        hero.frameOffsetX = 0;
                        int column = (hero.posX + 2816) / 5632;
                        int frontColumn = column + ((hero.flags & 1) == 0 ? 1 : -2);
                        int row = hero.posY / 5632;
                        int wallMask = 0;
                        // wallMask bits 3 to 5 mark blocking tiles 3 to 5 rows up in the front
                        // column; with bits 4 and 5 clear there is room to climb.
                        for (int k = 3; k < 6; k++)
                        {
                            if (Entity.isBlockingTile(Entity.tileAt(frontColumn, row - k)))
                                wallMask |= 1 << k;
                        }
                        climb:
                        {
                            if ((wallMask & 0x30) == 0)
                            {
                                // Climbing needs up, forward or the diagonal isUpPressed accepts.
                                // A kind 19211 enemy above is lifted if one is found; otherwise
                                // the hero climbs with anim 29 or 33.
                                if (!keyNewlyPressed(1028))
                                {
                                    if (((hero.flags & 1) != 0 ? !keyNewlyPressed(4112) : !keyNewlyPressed(8256)) && !isUpPressed(Game.keyState, hero.flags))
                                        break climb;
                                }
                                if (!hero.tryLiftEnemy(true))
                                {
                                    if (Entity.isOpenFloorAt((hero.posX + 2816) / 5632 + ((hero.flags & 1) == 0 ? 1 : -2), hero.posY / 5632 - 4 + 1))
                                    {
                                        hero.startAnim(29, 1);
                                        break;
                                    }
                                    hero.startAnim(33, 1);
                                }
                                break;
                            }
                        }
                        // Reached when there is no room or no climb input: up plays anim 111 and
                        // stays hanging.
                        if (keyNewlyPressed(1028))
                        {
                            hero.startAnim(111, 10);
                        } else
                        {
                            // On the anim 35 hold with a ledge in front, front input or the back
                            // key turns the hero, moves it a tile up and tries to climb.
                            if (hero.hasLedgeAhead() && hero.animId == 35)
                            {
                                if (hero.hasFrontInput())
                                {
                                    hero.flags ^= 1;
                                    hero.posY -= 5632;
                                    hero.tryClimbUp();
                                    break;
                                }
                                if ((hero.flags & 1) == 0 ? keyNewlyPressed(4112) : keyNewlyPressed(8256))
                                {
                                    hero.flags ^= 1;
                                    hero.posY -= 5632;
                                    hero.tryClimbUp();
                                    break;
                                }
                            }
                            if (keyNewlyPressed(16416))
                            {
                                hero.tryLiftEnemy(false);
                                break;
                            }
                        }
                        // Hanging over water drops in with anim 72 and a splash. The first such
                        // entry, when Game.canSpawn holds and worldFlags 0xf00000 are clear,
                        // starts the params[35] countdown at 200 and sets those flags, so later
                        // entries do not restart it.
                        if (hero.checkWater())
                        {
                            hero.startAnim(72, 17);
                            hero.splash();
                            if (Game.canSpawn() && (Game.worldFlags & 0xf00000) == 0)
                            {
                                hero.params[35] = 200;
                                Game.worldFlags |= 0xf00000;
                            }
                            break;
                        }
                        // The hero lets go into idle when a key in 2944 is pressed or no ledge is
                        // left in front.
                        if (!keyNewlyPressed(2944) && hero.hasLedgeAhead())
                            break;
                        hero.state = 1;
                        break;
                    }
                    // Attack: the shot anim is set each frame, the shot is fired once, and the
                    // anim's end decides the next state.
                    case 15:
                    {
                        int crouching = (hero.flags & 0x20000) != 0 ? 1 : 0;
                        if (hero.params[13] == 1)
                        {
                            int attackAnim;
                            // Anim choice matches handleAttack: aimed shots use the mounted,
                            // crouched or standing aim sets offset by mapFrame; plain shots use 53
                            // crouched and 50 standing.
                            if (hero.params[34] == 1)
                            {
                                if (hero.params[42] == 1)
                                    attackAnim = 199 + mapFrame(hero.params[33]);
                                else if (crouching != 0)
                                    attackAnim = 154 + mapFrame(hero.params[33]);
                                else
                                    attackAnim = 140 + mapFrame(hero.params[33]);
                            } else if (crouching != 0 && hero.canStep(true))
                                attackAnim = 53;
                            else if (crouching != 0)
                                attackAnim = 53;
                            else
                                attackAnim = 50;
                            hero.setAnim(attackAnim);
                            // Fires exactly once per attack: on frame 1, at the first tick of that
                            // frame, and only if params[5] allows shooting. params[13] is then
                            // cleared so the shot cannot repeat.
                            if (hero.animStep == 1 && hero.animLoop == 0 && hero.params[5] == 1)
                            {
                                Game.playSound(18);
                                // Shot height: aimed shots use the muzzle y offset; plain shots
                                // come from 34 px up crouched or 50 px standing.
                                int shotY = hero.posY >> 8;
                                int slot = mapFrame(hero.params[33]) + 3;
                                if (hero.params[34] == 1)
                                    shotY = (hero.posY >> 8) + muzzleOffsets[(hero.flags & 0x20000) == 0 ? 0 : 1][(slot << 1) + 1];
                                else if (crouching != 0)
                                    shotY -= 34;
                                else
                                    shotY -= 50;
                                // A type 18 flash entity is spawned 10 px ahead at shot height,
                                // facing the same way.
                                int flashX = (hero.posX >> 8) + ((hero.flags & 1) != 0 ? -10 : 10);
                                int[] flashData = {hero.posY};
                                Entity flash = new Entity(18, -1, flashX, shotY, flashData);
                                flash.flags |= hero.flags & 1;
                                int shotX;
                                if (hero.params[34] == 1)
                                    shotX = (hero.posX >> 8) + ((hero.flags & 1) == 0
                                            ? muzzleOffsets[(hero.flags & 0x20000) == 0 ? 0 : 1][slot << 1]
                                            : -muzzleOffsets[(hero.flags & 0x20000) == 0 ? 0 : 1][slot << 1]);
                                else
                                    shotX = (hero.posX >> 8) + ((hero.flags & 1) != 0 ? 6 : -6);
                                int speedX;
                                int speedY;
                                int angle;
                                if (hero.params[34] == 1)
                                {
                                    // Aimed shots split a speed of 9216 (36 px) over cos and sin
                                    // of params[33]; plain shots fly straight and their start x is
                                    // passed through findFreeX.
                                    speedX = ((hero.flags & 1) != 0 ? -9216 : 9216) * Game.cosOf(hero.params[33]) >> 8;
                                    speedY = 9216 * Game.sinOf(hero.params[33]) >> 8;
                                    angle = hero.params[33];
                                } else
                                {
                                    speedX = (hero.flags & 1) != 0 ? -9216 : 9216;
                                    speedY = 0;
                                    angle = 0;
                                    shotX = hero.findFreeX(shotX, shotY);
                                }
                                int[] shotData = {speedX, speedY, 0, 0, 0, 0, 0, angle};
                                // The shot is type 7 with the hero as target, and its think is
                                // called once before this frame ends.
                                Entity shot = new Entity(7, 6, shotX, shotY, shotData);
                                hero.params[13] = 0;
                                Game.shotCounter++;
                                shot.flags |= hero.flags & 1;
                                shot.target = hero;
                                shot.think();
                            }
                        }
                        // At the end, aimed shots return to state 27, or 29 when mounted; plain
                        // shots go idle, crouching again if params[15] is set.
                        if (hero.isLastFrame())
                        {
                            hero.state = 1;
                            if (hero.params[34] == 1)
                            {
                                if (hero.params[42] == 1)
                                {
                                    hero.state = 29;
                                    break;
                                }
                                hero.state = 27;
                                break;
                            }
                            if (hero.params[15] == 1)
                            {
                                hero.flags |= 0x20000;
                                hero.params[15] = 0;
                            }
                        }
                        break;
                    }
                    case 16:
                    {
                        // sliding down a slope
                        boolean upPressed = isUpPressed(Game.keyState, hero.flags);
                        hero.findPushBlock();
                        hero.params[3] = hero.posY;
                        int column = (hero.posX + 2816 >> 8) / 22;
                        int row = hero.posY / 5632;
                        // Slide tiles set the direction: a slide-left tile in either foot column
                        // faces left, a slide-right tile faces right.
                        if (!Entity.isSlideLeftTile(Entity.tileAt(column, row)) && !Entity.isSlideLeftTile(Entity.tileAt(column - 1, row)))
                        {
                            if (Entity.isSlideRightTile(Entity.tileAt(column, row)) || Entity.isSlideRightTile(Entity.tileAt(column - 1, row)))
                                hero.flags &= ~1;
                        } else
                        {
                            hero.flags |= 1;
                        }
                        // Steep slides play anim 63 and shallow ones 120; the tests below pair
                        // these with 64 and 121.
                        if (hero.animId != 47 && hero.animId != 48)
                        {
                            if (!Entity.isSteepSlideTile(Entity.tileAt(column, row)) && !Entity.isSteepSlideTile(Entity.tileAt(column - 1, row)))
                            {
                                if (Entity.isShallowSlideTile(Entity.tileAt(column, row)) || Entity.isShallowSlideTile(Entity.tileAt(column - 1, row)))
                                    hero.setAnim(120);
                            } else
                            {
                                hero.setAnim(63);
                            }
                        }
                        int footColumn;
                        // footColumn is the tile at the leading foot: posX + 21 px facing right,
                        // posX - 1 px facing left.
                        if ((hero.flags & 1) == 0)
                            footColumn = (hero.posX + 5376) / 5632;
                        else
                            footColumn = (hero.posX - 256) / 5632;
                        int footRow = hero.posY / 5632;
                        boolean floorHere = Entity.isBlockingTile(Entity.tileAt(footColumn, footRow + 1));
                        boolean floorBehind = Entity.isBlockingTile(Entity.tileAt(footColumn + ((hero.flags & 1) == 0 ? -1 : 1), footRow + 1));
                        boolean slideHere = Entity.isSlideTile(Entity.tileAt(footColumn, footRow + 1));
                        boolean slideBehind = Entity.isSlideTile(Entity.tileAt(footColumn + ((hero.flags & 1) == 0 ? -1 : 1), footRow + 1));
                        boolean floorAhead = Entity.isBlockingTile(Entity.tileAt(footColumn + ((hero.flags & 1) == 0 ? 1 : -1), footRow + 1));
                        boolean floorAhead2 = Entity.isBlockingTile(Entity.tileAt(footColumn + ((hero.flags & 1) == 0 ? 2 : -2), footRow + 1));
                        // Reaching floor ends the slide one column ahead, snapped to the ground
                        // and idle: steep slides need floor here and behind, shallow ones behind
                        // and two tiles ahead.
                        if (floorHere && floorBehind && (hero.animId == 64 || hero.animId == 63)
                                || floorBehind && floorAhead && floorAhead2 && (hero.animId == 121 || hero.animId == 120))
                        {
                            hero.posX = (footColumn + ((hero.flags & 1) == 0 ? 1 : -1)) * 5632;
                            hero.snapToGround();
                            hero.flags &= 0xfdfdffff;
                            hero.state = 1;
                            break;
                        }
                        // With nothing under the feet the slide becomes a fall from here with 9 px
                        // of drift.
                        if (!floorHere && !floorBehind && (hero.animId == 64 || hero.animId == 63)
                                || !slideHere && !slideBehind && !floorBehind && !floorAhead && !floorAhead2 && (hero.animId == 121 || hero.animId == 120))
                        {
                            hero.state = 4;
                            hero.params[3] = hero.posY;
                            hero.flags &= 0xfdfdffff;
                            hero.params[16] = (hero.flags & 1) == 0 ? 2304 : -2304;
                            break;
                        }
                        if (upPressed)
                        {
                            hero.params[16] = 0;
                            hero.tryClimbUp();
                        }
                        break;
                    }
                    // Swimming: the current and forward input move the hero, a wall check guards
                    // horizontal motion, and each frame either climbs out or counts time under
                    // water.
                    case 17:
                    {
                        // swimming
                        hero.setAnim(70);
                        hero.flags &= 0xfdffffff;
                        boolean forward = hero.isForwardPressed();
                        boolean back = hero.isBackPressed();
                        // The current gives 3 px (768) per unit of getFlowDirection; swimming
                        // forward adds 6 px (1536).
                        int driftX = Entity.getFlowDirection(Entity.tileAt(hero.posX / 5632, hero.posY / 5632)) * 768;
                        int speedY = hero.params[4] + hero.params[17];
                        // Vertical swim speed is limited to ±512 per frame. params[17] acts as
                        // buoyancy and is reset to -512 each frame the hero does not leave the
                        // water.
                        if (Math.abs(speedY) > 512)
                            speedY = speedY > 0 ? 512 : -512;
                        hero.params[4] = speedY;
                        hero.posY += speedY;
                        if (forward)
                        {
                            driftX += 1536 * ((hero.flags & 1) == 0 ? 1 : -1);
                        } else if (back)
                        {
                            // Back turns the hero with anim 208 and skips the rest of the frame.
                            hero.flags ^= 1;
                            hero.startAnim(208, hero.state);
                            break;
                        }
                        // When net motion opposes the facing, walls are tested in the column
                        // behind the hero, which snaps to its column if blocked; otherwise
                        // blockAhead tests in front.
                        if (driftX * ((hero.flags & 1) == 0 ? 1 : -1) < 0)
                        {
                            int column = (hero.posX + 2816 >> 8) / 22;
                            int frontColumn = column + ((hero.flags & 1) != 0 ? 1 : -2);
                            int row = (hero.posY >> 8) / 22;
                            boolean onRamp = Entity.isRampTile(Entity.tileAt((hero.posX >> 8) / 22, row));
                            int wallMask = 0;
                            for (int k = 0; k < 3; k++)
                            {
                                if (Entity.isBlockingTile(Entity.tileAt(frontColumn, row - k)) || k == 0 && Entity.isSlideTile(Entity.tileAt(frontColumn, row - k)))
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
                                hero.posX = (column << 8) * 22;
                                blocked = 1;
                            }
                            if (blocked == 0)
                                hero.posX += driftX;
                        } else if (!hero.blockAhead())
                        {
                            hero.posX += driftX;
                        }
                        // tryExitWater leaves only at a 3-row step. Otherwise five frames in a row
                        // with both the feet and the head 66 px higher in swim tiles drown the
                        // hero, hide it with 0x800000 and end any prompt.
                        if (!hero.tryExitWater())
                        {
                            hero.params[17] = -512;
                            if (isSubmerged(hero.posX, hero.posY))
                            {
                                hero.params[18]++;
                                if (hero.params[18] >= 5)
                                {
                                    hero.state = 2;
                                    Game.playSound(15);
                                    hero.flags |= 0x800000;
                                    finishAttack();
                                }
                            } else
                            {
                                hero.params[18] = 0;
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
                        hero.handleWarmUp();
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
                // Per-frame resets: the idle counter params[14] survives only in state 1, and the
                // low-beam flag, params[21], the push-block flag, partner and params[39] must be
                // set again next frame by whoever needs them.
                if (hero.state != 1)
                    hero.params[14] = 0;
                hero.params[6] = 0;
                hero.params[21] = 0;
                hero.params[22] = 0;
                hero.partner = null;
                hero.params[39] = 0;
                hero.clampToBounds();
                // footstep dust while walking or running
                if ((hero.state == 5 && hero.animStep % 3 == 1 || hero.state == 6 && hero.animStep % 4 == 1)
                        && (Entity.focusEntity == null || Entity.focusEntity != null && !Entity.intersects(hero.bounds, Entity.focusEntity.bounds)) && Game.canSpawn())
                {
                    // Dust alternates feet through params[30] on every third walk step or fourth
                    // run step, from this frame's start position, unless the hero overlaps
                    // Entity.focusEntity.
                    if (!hero.stepDustSuppressed)
                    {
                        hero.params[30] = 1 - hero.params[30];
                        hero.spawnStepDust(hero.params[1], hero.params[2], hero.params[30]);
                    }
                }
            }
        }
    }

    /**
     * State 0 waits for a scripted anim to end, then moves to the state saved in facing. Anims 1,
     * 90 and 118 can still fall off edges, and anim 1, which handleIdle starts after 40 idle
     * frames, is cut short by any key in 0x47fff.
     */
    final void handleLockedAnim()
    {
        if (animId != 1 && animId != 90 && animId != 118 || !checkFalling(true))
        {
            if (animId == 93 && animStep == 13 || animId == 97 && animStep == 6)
                Game.playSound(18);
            if (animId == 165 && animStep == 2)
                Game.playSound(17);
            if (!isLastFrame())
            {
                if (!(Game.keyPressedMask(0x47fff & ~ignoreMask & ~chillKeyMask) && this.animId == 1))
                    return;
            }
            // Turn anims 8 and 9 return to idle unless handleAim started them with 31, which leads
            // into aim walking.
            if ((animId == 8 || animId == 9) && facing != 31)
                facing = 1;
            state = facing;
            facing = 0;
            // Entering idle runs handleIdle in the same frame.
            if (state == 1)
                handleIdle();
        }
    }

    /**
     * State 25. During stop anim 102, back or front input queues a turn (2), up climbs at once,
     * and a forward jump queues 11. At the anim's end the queued params[29] action runs: 1 climb,
     * 2 turn with anim 103, 9 climb sequence, 10 move to the entity in params[40] with a fade, 11
     * crouch and jump as state 8.
     */
    private void handleAction()
    {
        if (animId == 102)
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
                    params[29] = 11;
            } else
            {
                params[29] = 2;
            }
        }
        if (isLastFrame())
        {
            state = facing;
            facing = 0;
            if (params[29] == 1)
            {
                flags &= ~0x20000;
                tryClimbUp();
                return;
            }
            if (params[29] == 2)
            {
                flags ^= 1;
                startAnim(103, 1);
                return;
            }
            if (params[29] == 9)
            {
                flags &= ~0x20000;
                startClimbUp();
                return;
            }
            if (params[29] == 10)
            {
                Entity exit = Game.findEntity(params[40]);
                this.setFacing(this.params[41]);
                if (exit != null)
                    this.setPosition(exit.posX, exit.posY);
                Game.clearAll();
                Game.refreshView();
                Game.setCamera(Game.cameraX, Game.cameraY);
                Game.commitCamera();
                this.startAction(207, 1, 0);
                Game.fadeMode = 2;
                Game.fadeTimer = 50;
                Game.state = 3;
                return;
            }
            if (params[29] == 11)
            {
                flags |= 0x20000;
                if (tryLedgeGrab())
                    return;
                if (checkFalling(isLastFrame()))
                    return;
                state = 8;
            }
        }
    }

    /**
     * Plays an anim in state 25 with the next state and a queued action that handleAction runs at
     * its end.
     */
    private void startAction(int newAnim, int next, int action)
    {
        setAnim(newAnim);
        state = 25;
        facing = next;
        params[29] = action;
    }

    private void handleIdle()
    {
        // params[14] counts idle frames; after 40 on anim 0 anim 1 starts.
        params[14]++;
        if (checkFalling(true))
            return;
        // A standing hero is crouched when canStep(true) fails.
        if ((flags & 0x20000) == 0 && !canStep(true))
            flags |= 0x20000;
        if ((flags & 0x20000) == 0)
        {
            // Crouch anim 18 plays to its end before the standing anim starts; during the
            // params[35] countdown anim 159 replaces anim 0.
            if (animId == 18)
            {
                if (isLastFrame())
                {
                    if (params[35] > 1)
                        setAnim(159);
                    else
                        setAnim(0);
                }
            } else if (params[35] > 1)
                setAnim(159);
            else
                setAnim(0);
        } else
        {
            setAnim(18);
        }
        if (params[14] > 40 && this.animId == 0)
            this.startAnim(1, 1);
        int crouching = (flags & 0x20000) != 0 ? 1 : 0;
        boolean attackHeld = keyPressed(16416);
        boolean throwHeld = keyNewlyPressed(262144);
        boolean upHeld = keyNewlyPressed(1028);
        boolean downHeld = keyNewlyPressed(2304);
        boolean forwardHeld = this.isForwardPressed();
        boolean backHeld = this.isBackPressed();
        boolean upSame = isUpPressed(Game.keyState, this.flags);
        boolean upOpp = isUpPressed(Game.keyState, this.flags ^ 1);
        boolean fwdSame = isKeyForward(Game.keyState, this.flags);
        boolean fwdOpp = isKeyForward(Game.keyState, this.flags ^ 1);
        // Inputs are tested in priority order, so at most one action starts per frame: aim, slide,
        // exit, attack, throw, forward jumps, back, then the standing or crouched moves.
        if (keyNewlyPressed(1))
            this.state = 27;
        else if (this.onSlide())
            this.state = 16;
        else if (upHeld && this.params[39] == 1)
        {
            this.startAction(206, 1, 10);
            Game.fadeTimer = 50;
            Game.state = 2;
        } else if (attackHeld)
        {
            // An attack starts only once timer, which handleAttack sets to 4, has run down.
            if (this.timer <= 0)
                this.handleAttack();
        } else if (throwHeld && this.params[20] > 0)
        {
            // Throws need params[20] above 0; handleThrow spends one.
            int throwAnim;
            if ((this.flags & 0x20000) != 0)
                throwAnim = 221;
            else
                throwAnim = 220;
            this.setAnim(throwAnim);
            this.state = 32;
        } else if (fwdSame)
        {
            this.flags |= 0x20000;
            if (!this.tryLedgeGrab() && !this.checkFalling(this.isLastFrame()))
                this.state = 8;
        } else if (fwdOpp)
        {
            this.flags ^= 1;
            this.flags |= 0x20000;
            if (!this.tryLedgeGrab() && !this.checkFalling(this.isLastFrame()))
                this.state = 8;
        } else if (backHeld)
        {
            // Back first tries to grab a kind 19211 enemy behind; otherwise the hero turns with
            // anim 8, 9 or 161.
            if (this.tryGrabEnemy(this.backTarget, false))
                Game.clearKeys();
            else
            {
                this.flags ^= 1;
                if (this.params[35] > 1)
                    this.startAnim(161, this.state);
                else if (crouching != 0)
                    this.startAnim(9, this.state);
                else
                    this.startAnim(8, 1);
            }
        } else if (crouching == 0)
        {
            if (upSame)
                this.tryClimbUp();
            else if (upOpp)
            {
                this.flags ^= 1;
                // Up toward the back turns the hero and queues climb action 1 for the end of anim
                // 8.
                this.startAction(8, this.state, 1);
            } else if (downHeld)
            {
                // Down first tries to step down a ledge; if there is none the hero crouches.
                if (!this.tryCornerStep(false, false))
                {
                    this.flags |= 0x20000;
                    this.state = 1;
                    this.setAnim(18);
                }
            } else if (forwardHeld)
            {
                // Forward walks in state 5 with anim 4, or 158 during the params[35] countdown.
                this.state = 5;
                if (this.params[35] > 1)
                    this.params[7] = 158;
                else
                    this.params[7] = 4;
                this.facing = 0;
            }
        } else if (upHeld)
        {
            // Crouched, up stands only where canStep(true) allows.
            if (this.canStep(true))
            {
                this.flags &= ~0x20000;
                this.setAnim(0);
                this.state = 1;
            }
        } else if (upSame)
        {
            if (this.canStep(true))
            {
                this.flags &= ~0x20000;
                this.tryClimbUp();
            }
        } else if (upOpp)
        {
            if (this.canStep(true))
            {
                this.flags ^= 1;
                this.startAction(9, this.state, 1);
            }
        } else if (downHeld)
        {
            if (!this.tryCornerStep(false, true) && this.state == 15)
            {
                this.flags |= 0x20000;
                this.state = 1;
                this.setAnim(18);
            }
        } else if (forwardHeld)
            this.state = 7;
    }

    /**
     * Running. Attack and jump inputs come first. A push block in front makes the hero walk to 44
     * px from it with action 8, which pushes the block. Otherwise edges and steps are checked, and
     * releasing forward during anim 6 stops with anim 102 through state 25.
     */
    private void handleMove()
    {
        if (onSlide())
        {
            state = 16;
            return;
        }
        if (keyNewlyPressed(16416))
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
            if (checkFalling(isLastFrame()))
                return;
            state = 8;
            return;
        }
        if (params[35] > 1)
            setAnim(158);
        else
            setAnim(6);
        int pushing;
        this.findPushBlock();
        if (params[22] == 1 && this.isFacing(this.partner))
        {
            this.walkTo(this.partner.posX + ((this.flags & 1) != 0 ? 11264 : -11264), 8);
            pushing = 1;
        } else
        {
            pushing = 0;
        }
        if (pushing != 0)
            return;
        if (checkFalling(isLastFrame()))
            return;
        if (checkStepAhead() != 0)
            return;
        if (!isForwardPressed())
        {
            if (animId == 6)
            {
                startAction(102, 1, 0);
                return;
            }
            state = 1;
        }
    }

    /**
     * Leaves the carrying entity. Refused while the body box still overlaps it. Drift becomes
     * twice the rider's params[10] (0 when it has 10 or fewer params or is inactive), and a fall
     * starts from the current height in this frame.
     */
    private boolean dropPlatform()
    {
        if (rider != null && Entity.intersects(getBodyBox(), rider.getBounds()))
            return false;
        params[16] = 2 * (rider != null && rider.params.length > 10 ? rider.params[10] : 0);
        if (rider != null && !rider.isActive())
            params[16] = 0;
        params[24] = 0;
        rider = null;
        params[4] = 0;
        params[3] = posY;
        state = 4;
        flags &= ~0x20000;
        handleFalling();
        return true;
    }

    /**
     * With params[24] set it hands off to dropPlatform; on a ramp it returns false. Outside state
     * 8 a ledge drop by tryCornerStep comes first. A wall in front at foot level or one row up
     * stops the hero in its column with anim 18 and returns true; open space is left to the edge
     * rule below.
     */
    private boolean tryLedgeGrab()
    {
        findPushBlock();
        int column = (posX + 2816 >> 8) / 22;
        int frontColumn = column + ((flags & 1) == 0 ? 1 : -2);
        int nearColumn = column + ((flags & 1) == 0 ? 0 : -1);
        int farColumn = column + ((flags & 1) == 0 ? 1 : -2);
        int row = (posY >> 8) / 22;
        boolean onRamp = Entity.isRampTile(Entity.tileAt((posX >> 8) / 22, row));
        int blocked = !Entity.isBlockingTile(Entity.tileAt(frontColumn, row)) && !Entity.isSlideTile(Entity.tileAt(frontColumn, row)) ? 0 : 1;
        boolean wallAbove = Entity.isBlockingTile(Entity.tileAt(frontColumn, row - 1));
        if (params[24] == 1)
            return dropPlatform();
        if (onRamp)
            return false;
        if (state != 8 && tryCornerStep(true, true))
            return true;
        if (blocked == 0 && !wallAbove)
        {
            if (state == 8)
            {
                int nearTile = Entity.tileAt(nearColumn, row + 1);
                int farTile = Entity.tileAt(farColumn, row + 1);
                int nearSolid = !Entity.isBlockingTile(nearTile) && !Entity.isBridgeTile(nearTile) ? 0 : 1;
                int farSolid;
                // Floor, blocking or bridge, under the near or front column means no edge, so the
                // jump carries on.
                if ((farSolid = !Entity.isBlockingTile(farTile) && !Entity.isBridgeTile(farTile) ? 0 : 1) != 0 || nearSolid != 0)
                    return false;
                // On the first edge contact the hero only stops and crouches. The second contact
                // commits to the drop, with params[8] counting the attempts.
                if (params[8] < 1)
                {
                    setAnim(18);
                    state = 1;
                    params[8]++;
                } else
                {
                    params[8] = 0;
                    posX = (column << 8) * 22;
                    if (!tryCornerStep(false, true))
                        flags &= 0xfdffffff;
                }
            }
            return false;
        }
        // The hero snaps to its column only when that column is clear at its row.
        if (!Entity.isBlockingTile(Entity.tileAt(column, row)))
            posX = (column << 8) * 22;
        startAnim(18, 1);
        return true;
    }

    /**
     * State 30 after a death tile: the hero drops with speed growing 1920 per frame up to 7680 (30
     * px) and no collision, and the level restarts once areaFlags bit 4 reads clear after
     * updateProximity.
     */
    private void handleFallDeath()
    {
        flags &= ~0x18000;
        this.flags &= 0xfdffffff;
        this.flags &= 0xdfffffff;
        this.setAnim(15);
        int speed = this.params[4];
        int step = speed + 960;
        speed += 1920;
        if (speed > 7680)
            speed = 7680;
        this.params[4] = speed;
        this.posY += step;
        updateProximity();
        if ((areaFlags & 4) == 0)
            Game.restartLevel();
    }

    /**
     * Falling. Water ends it with anim 71, a splash and the one-time params[35] countdown. Speed
     * grows 1920 per frame up to 7680, and the frame's motion is split into two halves so
     * landings, walls and ledge catches are checked twice.
     */
    private void handleFalling()
    {
        if (checkWater())
        {
            startAnim(71, 17);
            splash();
            if (Game.canSpawn() && (Game.worldFlags & 0xf00000) == 0)
            {
                params[35] = 200;
                Game.worldFlags |= 0xf00000;
            }
            return;
        }
        flags &= 0xfdffffff;
        flags &= 0xdfffffff;
        if (animId != 47)
            setAnim(15);
        int speed = params[4];
        int step = speed + 960;
        speed += 1920;
        if (speed > 7680)
            speed = 7680;
        params[4] = speed;
        int driftX = params[16];
        // Drift decays to 95% per frame, e.g. 2304 becomes 2188, so sideways motion dies out
        // during long falls.
        if (params[16] != 0)
            params[16] = params[16] * 95 / 100;
        for (int half = 0; half < 2; half++)
        {
            int oldX = posX;
            posX += driftX / 2;
            posY += step / 2;
            int row = (posY >> 8) / 22;
            int column = (posX + 2816 >> 8) / 22;
            // With flag 0x8000 set, moving into a blocking tile cancels this half-step's x move
            // and all drift.
            if ((Entity.isBlockingTile(Entity.tileAt(column, row)) || Entity.isBlockingTile(Entity.tileAt(column - 1, row))) && (flags & 0x8000) != 0)
            {
                posX = oldX;
                driftX = 0;
                params[16] = 0;
            }
            int landColumn = (posX + 2816 >> 8) / 22;
            int landRow = (posY >> 8) / 22;
            if (landRow - 3 >= Game.mapHeight)
            {
                hitPoints = 0;
                setAnim(47);
                state = 2;
                Game.playSound(15);
                return;
            }
            boolean floorLeft = Entity.isBlockingTile(Entity.tileAt(landColumn - 1, landRow));
            boolean floorRight = Entity.isBlockingTile(Entity.tileAt(landColumn, landRow));
            boolean onRamp = Entity.isRampTile(Entity.tileAt(posX / 5632, (posY + 256) / 5632));
            // Floor under both foot columns, or a ramp just below, lands the hero, snapping onto
            // the ramp or the ground, and handleLanding picks the landing anim or damage.
            if (floorLeft && floorRight || onRamp)
            {
                if (onRamp)
                    snapToFloor();
                else
                    snapToGround();
                handleLanding();
                return;
            }
            // A dead hero touching floor on one side dies there instead of being pushed aside.
            if (hitPoints <= 0 && (floorLeft || floorRight))
            {
                state = 2;
                Game.playSound(15);
                return;
            }
            boolean wallLeft = Entity.isBlockingTile(Entity.tileAt(landColumn - 1, landRow));
            boolean wallRight = Entity.isBlockingTile(Entity.tileAt(landColumn, landRow));
            // A half landing pushes the hero out of the wall column and keeps falling.
            if (wallLeft)
            {
                landColumn++;
                posX = (landColumn << 8) * 22;
            }
            if (wallRight)
            {
                landColumn--;
                posX = (landColumn << 8) * 22;
            }
            // Ledges are caught only within 20 tiles (112640) of where the fall began; beyond that
            // the hero falls on.
            if (posY - params[3] > 112640)
                return;
            // 999 means no ledge. canStandAt is asked for a spot two and three rows up in the
            // hero's column or the next one, mirrored by facing.
            int ledgeOffset = 999;
            if ((flags & 1) != 0)
            {
                if (Entity.canStandAt(landColumn - 1, landColumn, landRow - 2, landRow - 3))
                    ledgeOffset = 1;
                else if (Entity.canStandAt(landColumn - 2, landColumn - 1, landRow - 2, landRow - 3))
                    ledgeOffset = 0;
            } else if (Entity.canStandAt(landColumn, landColumn - 1, landRow - 2, landRow - 3))
                ledgeOffset = -1;
            else if (Entity.canStandAt(landColumn + 1, landColumn, landRow - 2, landRow - 3))
                ledgeOffset = 0;
            if (ledgeOffset != 999)
            {
                // caught a ledge while falling
                posX = (landColumn + ledgeOffset << 8) * 22;
                // The hanging posY is 1 px above the top of row landRow + 2: 5632 + 5376 is 256
                // short of two tiles.
                posY = (landRow + 1 << 8) * 22 + 5376;
                flags &= ~0x20000;
                state = 10;
                target = null;
                params[16] = 0;
                setAnim(30);
                return;
            }
        }
    }

    /**
     * Moves the hero to 1 px above the next row boundary when a blocking tile two rows up has
     * space below it in the centre or left column, except on frames 3 and 4 of anim 10 and frame 2
     * of anim 12.
     */
    private void alignToLedge()
    {
        int column = (posX + 2816) / 5632;
        int row = posY / 5632;
        if ((Entity.isBlockingTile(Entity.tileAt(column, row - 2)) && !Entity.isBlockingTile(Entity.tileAt(column, row - 1))
                || Entity.isBlockingTile(Entity.tileAt(column - 1, row - 2)) && !Entity.isBlockingTile(Entity.tileAt(column - 1, row - 1)))
                && (animId != 10 || animStep != 4 && animStep != 3) && (animId != 12 || animStep != 2))
            posY = (row + 1) * 5632 - 256;
    }

    /**
     * State 9: the sub-step in facing, set by startClimbUp or climbStep, picks the climb anim; all
     * but 13 and 125 first align to the ledge height.
     */
    private void handleClimbUp()
    {
        if (facing == 1)
        {
            alignToLedge();
            climbStep(10);
        } else
        if (facing == 0)
        {
            alignToLedge();
            climbStep(12);
        } else
        if (facing == 7)
            climbStep(13);
        else
        if (facing == 4)
        {
            alignToLedge();
            climbStep(80);
        } else
        if (facing == 2)
        {
            alignToLedge();
            climbStep(110);
        } else
        if (facing == 3)
        {
            alignToLedge();
            climbStep(117);
        } else
        if (facing == 5)
        {
            alignToLedge();
            climbStep(124);
        } else
        if (facing == 8)
            climbStep(125);
        else
        if (facing == 6)
        {
            alignToLedge();
            climbStep(129);
        }
    }

    /**
     * Grabs a kind 19211 enemy within one tile in height and 66 px across on a clear path. From
     * the front it is turned to face the hero, placed 44 px ahead and anim 65 runs the finisher
     * prompt; from behind, target.grab(this) is called, the enemy is placed 44 px behind and anim
     * 69 plays.
     */
    private boolean tryGrabEnemy(Enemy target, boolean front)
    {
        if (target != null && Math.abs(posY - target.posY) < 5632 && Entity.isPathClear(posX >> 8, posY >> 8, target.posX >> 8, target.posY >> 8)
                && target.kind == 19211 && Math.abs(posX - target.posX) <= 16896)
        {
            flags &= ~0x20000;
            target.posY = posY;
            if (front)
            {
                if ((flags & 1) == 0)
                    target.flags |= 1;
                else
                    target.flags &= ~1;
                target.posX = posX + ((flags & 1) == 0 ? 11264 : -11264);
                startAnim(65, state);
                target.setActionState(14, 13);
                Game.playSound(16);
            } else
            {
                target.grab(this);
                target.posX = posX + ((flags & 1) == 0 ? -11264 : 11264);
                startAnim(69, state);
                target.setActionState(18, 6);
                Game.playSound(17);
            }
            return true;
        }
        return false;
    }

    /**
     * Attack input takes the first that applies: front grab, back grab, or the item in params[9],
     * walked to one tile short when it shows anim 23 and otherwise toggled and used with anim 90.
     * Any of these clears keys and ends here. Otherwise a shot starts: timer 4 is the cooldown and
     * params[13] arms the shot fired by case 15.
     */
    private void handleAttack()
    {
        int handled;
        if (!isMounted())
        {
            if (this.tryGrabEnemy(this.frontTarget, true))
            {
                Game.playSound(17);
                handled = 1;
            } else if (this.tryGrabEnemy(this.backTarget, false))
            {
                Game.playSound(17);
                handled = 1;
            } else
            {
                Entity item;
                if (this.params[9] >= 0 && (item = Game.findEntity(this.params[9])) != null)
                {
                    if (item.animId == 23)
                    {
                        this.walkTo(item.posX + ((this.flags & 1) == 0 ? -5632 : 5632), 3);
                        handled = 1;
                    } else
                    {
                        if (item.animId == 9)
                            item.setAnim(10);
                        else if (item.animId == 37)
                            item.setAnim(38);
                        this.startAnim(90, this.state);
                        Game.playSound(17);
                        this.params[9] = -1;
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
        int crouching = (flags & 0x20000) != 0 ? 1 : 0;
        params[15] = 0;
        // params[12] counts repeated attacks made while already in state 15.
        if (state == 15)
            params[12]++;
        else
            params[12] = 0;
        int attackAnim;
        if (params[34] == 1)
        {
            if (params[42] == 1)
                attackAnim = 199 + mapFrame(params[33]);
            else if (crouching != 0)
                attackAnim = 154 + mapFrame(params[33]);
            else
                attackAnim = 140 + mapFrame(params[33]);
        } else if (crouching != 0)
            attackAnim = 53;
        else
            attackAnim = 50;
        setAnim(attackAnim);
        // With shooting disabled (params[5] not 1) the anim plays in idle and case 15 never fires.
        if (params[5] == 1)
        {
            timer = 4;
            state = 15;
        } else
        {
            state = 1;
        }
        params[13] = 1;
    }

    /**
     * State 32: on the first tick of frame 5 one throw is spent and a spark spawns 25 px ahead, 25
     * px up crouched or 35 standing, at an x passed through findFreeXReversed; its last argument
     * is 120 facing left and 60 facing right.
     */
    private void handleThrow()
    {
        int crouching = (flags & 0x20000) != 0 ? 1 : 0;
        if (animStep == 5 && animLoop == 0 && params[20] > 0)
        {
            int shootY = posY >> 8;
            if (crouching != 0)
                shootY -= 25;
            else
                shootY -= 35;
            int throwX = findFreeXReversed((posX >> 8) + ((flags & 1) != 0 ? -25 : 25), shootY);
            params[20]--;
            Entity.spawnSpark(throwX << 8, shootY << 8, (flags & 1) != 0 ? 120 : 60);
        }
        if (isLastFrame())
            state = 1;
    }

    /**
     * Probes the front column and returns 0 to keep moving, 1 when an edge was handled, or 6 when
     * a wall stopped the hero.
     */
    final int checkStepAhead()
    {
        if (params[24] == 0)
            findPushBlock();
        int tileX = (posX + 2816 >> 8) / 22;
        int nearColumn = tileX + ((flags & 1) == 0 ? 0 : -1);
        int frontColumn = tileX + ((flags & 1) == 0 ? 1 : -2);
        int tileY = (posY >> 8) / 22;
        boolean onRamp = Entity.isRampTile(Entity.tileAt((posX >> 8) / 22, tileY));
        boolean rampBelowFront = Entity.isRampTile(Entity.tileAt(frontColumn, tileY + 1));
        boolean rampBelowNear = Entity.isRampTile(Entity.tileAt(nearColumn, tileY + 1));
        int hitMask = 0;
        int belowMask = 0;
        // hitMask bits 0 to 2 mark blocking tiles at foot level and one and two rows up, with a
        // slide tile also counting at foot level.
        for (int d = 0; d < 3; d++)
        {
            if (Entity.isBlockingTile(Entity.tileAt(frontColumn, tileY - d)) || d == 0 && Entity.isSlideTile(Entity.tileAt(frontColumn, tileY - d)))
                hitMask |= 1 << d;
        }
        // belowMask bits 0 to 4 mark blocking tiles 1 to 5 rows below the front column.
        for (int d = 0; d < 5; d++)
        {
            if (Entity.isBlockingTile(Entity.tileAt(frontColumn, tileY + d + 1)))
                belowMask |= 1 << d;
        }
        // A one-tile bump with a ramp underfoot is walked over.
        if (hitMask == 1 && onRamp)
            return 0;
        if (hitMask == 0)
        {
            int below = Entity.tileAt(frontColumn, tileY + 1);
            boolean hitBelow = Entity.isBlockingTile(below) || Entity.isBridgeTile(below);
            if (!rampBelowFront && !rampBelowNear)
            {
                if (hitBelow)
                {
                    params[8] = 0;
                    return 0;
                }
                if (params[24] == 1)
                {
                    if (dropPlatform())
                        return 1;
                    return 0;
                }
                // Running to an edge with no floor within four rows below first snaps back to the
                // column and plays anim 119, clearing keys. The next contact, or any contact while
                // walking, snaps to the column and tries a step down, else clears flag 0x02000000
                // and lets checkFalling drop the hero.
                if (params[8] < 1 && state == 6 && (belowMask & 0xf) == 0)
                {
                    posX = (tileX << 8) * 22;
                    startAnim(119, 1);
                    Game.clearKeys();
                    params[8]++;
                } else
                {
                    params[8] = 0;
                    posX = tileX * 5632;
                    if (!tryCornerStep(false, true))
                        flags &= 0xfdffffff;
                }
                return 1;
            }
            return 0;
        }
        for (int d = 3; d < 5; d++)
        {
            if (Entity.isBlockingTile(Entity.tileAt(frontColumn, tileY - d)))
                hitMask |= 1 << d;
        }
        // Blocked: the hero snaps to its column. Walls 1, 2 (with no low beam) or 3 rows tall are
        // stepped up; e.g. hitMask 3, blocked at the feet and one row up, fails the first test and
        // passes (3 & 0xe) == 2 for a 2-row step.
        posX = (tileX << 8) * 22;
        if ((hitMask & 7) == 1 && !Entity.isRampTile(Entity.tileAt(frontColumn, tileY)))
        {
            startStepUp(1);
            return 0;
        }
        if ((hitMask & 0xe) == 2 && !Entity.isRampTile(Entity.tileAt(frontColumn, tileY)) && !Entity.isLowBeam(Entity.tileAt(frontColumn, tileY - 1)))
        {
            startStepUp(2);
            return 0;
        }
        if ((hitMask & 0x1c) == 4 && !Entity.isRampTile(Entity.tileAt(frontColumn, tileY)))
        {
            startStepUp(3);
            return 0;
        }
        // Taller walls end the move: idle when posY differs from params[3], otherwise anim 7.
        if (posY != params[3])
        {
            state = 1;
            flags &= 0xfdffffff;
        } else
        {
            startAnim(7, 1);
        }
        return 6;
    }

    final int probeStepAhead()
    {
        int tileX = (posX + 2816 >> 8) / 22;
        // A mirror of checkStepAhead for the back direction that changes no state, apart from
        // snapping posX when blocked.
        int nearColumn = tileX + ((flags & 1) != 0 ? 0 : -1);
        int backColumn = tileX + ((flags & 1) != 0 ? 1 : -2);
        int tileY = (posY >> 8) / 22;
        boolean onRamp = Entity.isRampTile(Entity.tileAt((posX >> 8) / 22, tileY));
        boolean rampBelowBack = Entity.isRampTile(Entity.tileAt(backColumn, tileY + 1));
        boolean rampBelowNear = Entity.isRampTile(Entity.tileAt(nearColumn, tileY + 1));
        int hitMask = 0;
        for (int d = 0; d < 3; d++)
        {
            if (Entity.isBlockingTile(Entity.tileAt(backColumn, tileY - d)) || d == 0 && Entity.isSlideTile(Entity.tileAt(backColumn, tileY - d)))
                hitMask |= 1 << d;
        }
        // Returns 0 when the way back is walkable or a ramp bump, 1 at an unsupported edge, and 6
        // at a wall.
        if (hitMask == 1 && onRamp)
            return 0;
        if (hitMask == 0)
        {
            int below = Entity.tileAt(backColumn, tileY + 1);
            boolean hitBelow = Entity.isBlockingTile(below) || Entity.isBridgeTile(below);
            if (!rampBelowBack && !rampBelowNear)
            {
                if (hitBelow)
                {
                    params[8] = 0;
                    return 0;
                }
                return 1;
            }
            return 0;
        }
        posX = (tileX << 8) * 22;
        return 6;
    }

    /**
     * Tries a drop off the edge in front and then, unless frontOnly, behind; nothing happens when
     * enabled is false or something is ridden. A front drop flips facing only for the hanging
     * anims 28 and 34, a back drop only for the others.
     */
    private boolean tryCornerStep(boolean frontOnly, boolean enabled)
    {
        int column = (posX + 2816 >> 8) / 22;
        int row = (posY >> 8) / 22;
        int frontColumn = column + ((flags & 1) == 0 ? 1 : -2);
        if (enabled && rider == null && tryDropDown(column, column - 1, frontColumn, row))
        {
            if (animId == 28 || animId == 34)
                flags ^= 1;
            return true;
        }
        int backColumn = column + ((flags & 1) == 0 ? -2 : 1);
        if (enabled && !frontOnly && rider == null && tryDropDown(column, column - 1, backColumn, row))
        {
            if (animId != 28 && animId != 34)
                flags ^= 1;
            return true;
        }
        return false;
    }

    /**
     * Needs floor under backColumn (or params[24] set) and open space, neither blocking nor
     * bridge, in edgeColumn at the feet row and the row below.
     */
    private boolean tryDropDown(int column, int backColumn, int edgeColumn, int row)
    {
        if (!Entity.isBlockingTile(Entity.tileAt(backColumn, row + 1)) && params[24] == 0)
            return false;
        if (!Entity.isBlockingTile(Entity.tileAt(edgeColumn, row)) && !Entity.isBridgeTile(Entity.tileAt(edgeColumn, row)))
        {
            if (!Entity.isBlockingTile(Entity.tileAt(edgeColumn, row + 1)) && !Entity.isBridgeTile(Entity.tileAt(edgeColumn, row + 1)))
            {
                if (backColumn >= 0 && backColumn < Game.mapWidth && edgeColumn >= 0 && edgeColumn < Game.mapWidth)
                {
                    // The first blocking tile 2, 3 or 4 rows down picks step-down anim 36, 37 or
                    // 38; a ramp one row down cancels the 2-row case.
                    if (Entity.isBlockingTile(Entity.tileAt(edgeColumn, row + 2)))
                    {
                        if (Entity.isRampTile(Entity.tileAt(edgeColumn, row + 1)))
                            return false;
                        int targetX;
                        // Facing right the target is the left edge of the edge column, facing left
                        // its right edge.
                        if ((flags & 1) == 0)
                            targetX = (edgeColumn << 8) * 22;
                        else
                            targetX = (edgeColumn << 8) * 22 + 5632;
                        flags &= ~0x20000;
                        // Farther than 1408 (5.5 px) away, the hero first walks there with actions
                        // 5 to 7, which start the same anims on arrival.
                        if (Math.abs(posX - targetX) > 1408)
                        {
                            walkTo(targetX, 5);
                        } else
                        {
                            posX = targetX;
                            startAnim(36, 1);
                        }
                        return true;
                    }
                    if (Entity.isBlockingTile(Entity.tileAt(edgeColumn, row + 3)))
                    {
                        int targetX;
                        if ((flags & 1) == 0)
                            targetX = (edgeColumn << 8) * 22;
                        else
                            targetX = (edgeColumn << 8) * 22 + 5632;
                        flags &= ~0x20000;
                        stopMotion();
                        if (Math.abs(posX - targetX) > 1408)
                        {
                            walkTo(targetX, 6);
                        } else
                        {
                            posX = targetX;
                            startAnim(37, 1);
                        }
                        return true;
                    }
                    if (Entity.isBlockingTile(Entity.tileAt(edgeColumn, row + 4)))
                    {
                        int targetX;
                        if ((flags & 1) == 0)
                            targetX = (edgeColumn << 8) * 22;
                        else
                            targetX = (edgeColumn << 8) * 22 + 5632;
                        flags &= ~0x20000;
                        stopMotion();
                        if (Math.abs(posX - targetX) > 1408)
                        {
                            walkTo(targetX, 7);
                        } else
                        {
                            posX = targetX;
                            startAnim(38, 1);
                        }
                        return true;
                    }
                    // Deeper drops snap to the hero's column and hang with anim 28 or 34, with
                    // state 10 next.
                    posX = (column << 8) * 22;
                    if (Entity.isOpenFloorAt(backColumn, row + 1))
                        startAnim(28, 10);
                    else
                        startAnim(34, 10);
                    flags &= ~0x20000;
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Heights 1 to 3 map to anims 23 to 25; any carrying entity is let go.
     */
    private void startStepUp(int height)
    {
        params[36] = 0;
        startAnim(height + 23 - 1, 1);
        params[24] = 0;
        rider = null;
    }

    /**
     * Tests the front column one row above the feet.
     */
    private boolean hasLowBeamAhead()
    {
        return Entity.isLowBeam(Entity.tileAt((posX + 2816) / 5632 + ((flags & 1) == 0 ? 1 : -2), posY / 5632 - 1));
    }

    /**
     * Sets state 9 with a climb sub-step in facing: 0 when running or in anim 102, 4 from state
     * 19, 2 from hanging, 3 from sliding, 6 from riding, else 1. handleClimbUp maps these to anims
     * 12, 80, 110, 117, 129 and 10.
     */
    final void startClimbUp()
    {
        if (state != 6 && animId != 102)
        {
            if (state == 19)
            {
                state = 9;
                facing = 4;
            } else if (state == 10)
            {
                state = 9;
                facing = 2;
            } else if (state == 16)
            {
                state = 9;
                facing = 3;
            } else if (state == 26)
            {
                state = 9;
                facing = 6;
            } else
            {
                state = 9;
                facing = 1;
            }
        } else
        {
            state = 9;
            facing = 0;
        }
        params[24] = 0;
        rider = null;
        handleClimbUp();
    }

    /**
     * Measures the climbable wall height near the hero and snaps, walks or starts the matching
     * climb.
     */
    private void tryClimbUp()
    {
        int allowHop = 1;
        // params[36] together with params[37] blocks a repeated plain hop. It is cleared on every
        // other call.
        if (params[36] == 1 && params[37] == 0)
            allowHop = 0;
        else
            params[36] = 0;
        int column = (posX + 2816) / 5632;
        int front = column + ((flags & 1) == 0 ? 1 : -2);
        int near = column + ((flags & 1) == 0 ? 0 : -1);
        int behind = column + ((flags & 1) == 0 ? -1 : 0);
        int front2 = column + ((flags & 1) == 0 ? 2 : -3);
        int front3 = column + ((flags & 1) == 0 ? 3 : -4);
        int behind2 = column + ((flags & 1) == 0 ? -2 : 1);
        int row = posY / 5632;
        boolean onRamp = Entity.isRampTile(Entity.tileAt(posX / 5632, row));
        int frontMask = 0;
        int nearMask = 0;
        int behindMask = 0;
        int front2Mask = 0;
        int front3Mask = 0;
        int behind2Mask = 0;
        boolean floorAhead = Entity.isBlockingTile(Entity.tileAt(front, row + 1));
        boolean floorBehind = Entity.isBlockingTile(Entity.tileAt(behind, row + 1));
        // Each mask holds blocking tiles from the feet up to five rows above in one of six
        // columns: two behind, behind, near, front and two further ahead, mirrored by facing.
        for (int k = 0; k < 6; k++)
        {
            if (Entity.isBlockingTile(Entity.tileAt(front, row - k)))
                frontMask |= 1 << k;
            if (Entity.isBlockingTile(Entity.tileAt(near, row - k)))
                nearMask |= 1 << k;
            if (Entity.isBlockingTile(Entity.tileAt(behind, row - k)))
                behindMask |= 1 << k;
            if (Entity.isBlockingTile(Entity.tileAt(front2, row - k)))
                front2Mask |= 1 << k;
            if (Entity.isBlockingTile(Entity.tileAt(front3, row - k)))
                front3Mask |= 1 << k;
            if (Entity.isBlockingTile(Entity.tileAt(behind2, row - k)))
                behind2Mask |= 1 << k;
        }
        // height of the step to climb, negative when it is one column back
        int height;
        // Taller climbs are tried first: 5 rows in front, 5 one column back, 4 in front, 4 back. A
        // test like (frontMask & 0x38) == 8 means row 3 up is blocked with rows 4 and 5 clear; a
        // bridge tile also counts, and the column nearer the hero must be clear at those rows.
        if ((frontMask & 0x70) != 16 && !Entity.isBridgeTile(Entity.tileAt(front, row - 4)) || (nearMask & 0x70) != 0)
        {
            if ((nearMask & 0x70) != 16 && !Entity.isBridgeTile(Entity.tileAt(near, row - 4)) || (behindMask & 0x70) != 0)
            {
                if ((frontMask & 0x38) != 8 && !Entity.isBridgeTile(Entity.tileAt(front, row - 3)) || (nearMask & 0x38) != 0)
                {
                    if ((nearMask & 0x38) != 8 && !Entity.isBridgeTile(Entity.tileAt(near, row - 3)) || (behindMask & 0x38) != 0)
                    {
                        // Then 3 rows in front, 4 or 5 rows two columns back with floor there, 3
                        // rows one or two columns ahead (not while hanging; the farther needs
                        // floor ahead), 2 rows likewise, and last a 1-row bump; column moves to
                        // where the climb starts.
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
                        } else if ((front2Mask & 0x1c) == 4 && (frontMask & 0x1c) == 0 && (nearMask & 0x1c) == 0 && state != 10)
                        {
                            height = 3;
                            if ((flags & 1) == 0)
                                column++;
                            else
                                column--;
                        } else if ((front3Mask & 0x1c) == 4 && (frontMask & 0x1c) == 0 && (nearMask & 0x1c) == 0 && (front2Mask & 0x1c) == 0
                                && state != 10 && floorAhead)
                        {
                            height = 3;
                            if ((flags & 1) == 0)
                                column += 2;
                            else
                                column -= 2;
                        } else if ((frontMask & 0xe) == 2 && (nearMask & 0xe) == 0)
                        {
                            height = 2;
                        } else if ((front2Mask & 0xe) == 2 && (frontMask & 0xe) == 0 && (nearMask & 0xe) == 0 && state != 10)
                        {
                            height = 2;
                            if ((flags & 1) == 0)
                                column++;
                            else
                                column--;
                        } else if ((front3Mask & 0xe) == 2 && (frontMask & 0xe) == 0 && (nearMask & 0xe) == 0 && (front2Mask & 0xe) == 0
                                && state != 10 && floorAhead)
                        {
                            height = 2;
                            if ((flags & 1) == 0)
                                column += 2;
                            else
                                column -= 2;
                        } else
                        {
                            // No wall at all, or a bump on a ramp, is a plain hop through
                            // startClimbUp that params[36] can block; anything else is too tall
                            // and plays anim 7, except on a ladder.
                            if ((frontMask & 7) != 1 || (nearMask & 7) != 0 || onRamp)
                            {
                                if ((frontMask & 7) == 0 && (nearMask & 7) == 0
                                        || (frontMask & 7) == 1 && ((nearMask & 7) == 0 || (nearMask & 7) == 1) && onRamp)
                                {
                                    if (allowHop != 0)
                                        startClimbUp();
                                    return;
                                }
                                if (state != 23)
                                    startAnim(7, 1);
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
        // From state 19 the hop runs whatever height was found.
        if (state == 19)
        {
            startClimbUp();
            return;
        }
        // Negative heights were found one column back, so the column shifts toward the back and
        // the height turns positive.
        if (height < 0)
        {
            if ((flags & 1) == 0)
                column--;
            else
                column++;
            height = -height;
        }
        // On a ladder only steps of up to 3 rows are taken.
        if (state == 23)
        {
            if (height < 4)
            {
                startStepUp(height);
                return;
            }
            return;
        }
        // A 2-row wall under a low beam plays anim 22 instead, unless a front enemy is within one
        // tile in height and 88 px (22528) across, in which case nothing starts.
        if (height == 2 && hasLowBeamAhead())
        {
            if (frontTarget == null || Math.abs(posY - frontTarget.posY) >= 5632
                    || Math.abs(posX - frontTarget.posX) >= 22528)
                startAnim(22, 1);
            return;
        }
        // The hero first walks to the climb column with action 1, which calls tryClimbUp again on
        // arrival; posY is first put 21 px into the row.
        int targetX = column * 5632;
        posY = row * 5632 + 5376;
        if (Math.abs(posX - targetX) >= 1408)
        {
            walkTo(targetX, 1);
            return;
        }
        posX = column * 5632;
        if (height < 4)
        {
            startStepUp(height);
            return;
        }
        // Climbs of 4 and 5 rows need floor on top: anims 26 and 27 when the spot above it is open
        // floor, else 31 and 32, with hanging state 10 next.
        if (Entity.isFloorAt(column + ((flags & 1) == 0 ? 1 : -2), row - height + 1))
        {
            int heroColumn = posX / 5632;
            int heroRow = this.posY / 5632;
            this.posY = heroRow * 5632 + 5376;
            if (Entity.isOpenFloorAt(heroColumn + ((this.flags & 1) == 0 ? 1 : -2), heroRow - height + 1))
                this.startAnim(height + 26 - 4, 10);
            else
                this.startAnim(height + 31 - 4, 10);
            this.params[24] = 0;
            this.rider = null;
            this.flags &= ~0x20000;
        }
    }

    /**
     * Looks for a standing spot two and three rows up in the hero's column and up to two columns
     * ahead, mirrored by facing. Anims 10 and 12 also try one row higher (rise 1, ending in
     * hanging state 10) and plain floor one row up (rise 0). A found spot moves the hero there;
     * otherwise walls and the anim's end decide.
     */
    private void climbStep(int climbAnim)
    {
        setAnim(climbAnim);
        int column = (posX + 2816) / 5632;
        int frontColumn = column + ((flags & 1) == 0 ? 1 : -2);
        int row = posY / 5632;
        int offset = 999;
        int rise = 2;
        if ((flags & 1) != 0)
        {
            if (Entity.canStandAt(column, column + 1, row - 2, row - 3))
            {
                offset = 2;
            } else if (Entity.canStandAt(column - 1, column, row - 2, row - 3))
            {
                offset = 1;
            } else if (Entity.canStandAt(column - 2, column - 1, row - 2, row - 3))
            {
                offset = 0;
            } else if (climbAnim == 12 || climbAnim == 10)
            {
                if (Entity.canStandAt(column, column + 1, row - 3, row - 4))
                {
                    offset = 2;
                    rise = 1;
                } else if (Entity.canStandAt(column - 1, column, row - 3, row - 4))
                {
                    offset = 1;
                    rise = 1;
                } else if (Entity.canStandAt(column - 2, column - 1, row - 3, row - 4))
                {
                    offset = 0;
                    rise = 1;
                } else if (Entity.isFloorAt(column, row - 1))
                {
                    offset = 2;
                    rise = 0;
                } else if (Entity.isFloorAt(column - 1, row - 1))
                {
                    offset = 1;
                    rise = 0;
                } else if (Entity.isFloorAt(column - 2, row - 1))
                {
                    offset = 0;
                    rise = 0;
                }
            }
        } else if (Entity.canStandAt(column - 1, column - 2, row - 2, row - 3))
        {
            offset = -2;
        } else if (Entity.canStandAt(column, column - 1, row - 2, row - 3))
        {
            offset = -1;
        } else if (Entity.canStandAt(column + 1, column, row - 2, row - 3))
        {
            offset = 0;
        } else if (climbAnim == 12 || climbAnim == 10)
        {
            if (Entity.canStandAt(column - 1, column - 2, row - 3, row - 4))
            {
                offset = -2;
                rise = 1;
            } else if (Entity.canStandAt(column, column - 1, row - 3, row - 4))
            {
                offset = -1;
                rise = 1;
            } else if (Entity.canStandAt(column + 1, column, row - 3, row - 4))
            {
                offset = 0;
                rise = 1;
            } else if (Entity.isFloorAt(column - 1, row - 1))
            {
                offset = -2;
                rise = 0;
            } else if (Entity.isFloorAt(column, row - 1))
            {
                offset = -1;
                rise = 0;
            } else if (Entity.isFloorAt(column + 1, row - 1))
            {
                offset = 0;
                rise = 0;
            }
        }
        // posY is set 1 px short of the boundary of row + rise, and only rise 1 and 2 move the
        // hero into hanging state 10.
        if (offset != 999)
        {
            posX = (column + offset) * 5632;
            posY = (row + rise) * 5632 - 256;
            flags &= ~0x20000;
            if (rise != 0)
            {
                state = 10;
                setAnim(30);
                target = null;
            }
            return;
        }
        boolean wallFront = Entity.isBlockingTile(Entity.tileAt(frontColumn, row));
        boolean wallFront1 = Entity.isBlockingTile(Entity.tileAt(frontColumn, row - 1));
        boolean wallFront2 = Entity.isBlockingTile(Entity.tileAt(frontColumn, row - 2));
        boolean rampLeft = Entity.isRampTile(Entity.tileAt(column - 1, row));
        boolean rampHere = Entity.isRampTile(Entity.tileAt(column, row));
        // A wall in front at foot level (not beside a ramp) or one or two rows up turns the climb
        // into a fall from here.
        if (wallFront && !rampLeft && !rampHere || wallFront1 || wallFront2)
        {
            posX = column * 5632;
            params[16] = 0;
            state = 4;
            params[3] = posY;
            flags &= 0xfdfdffff;
            return;
        }
        boolean wallHere = Entity.isBlockingTile(Entity.tileAt(column, row));
        boolean wallLeft = Entity.isBlockingTile(Entity.tileAt(column - 1, row));
        if (!wallHere && !wallLeft && !Entity.isRampTile(Entity.tileAt(posX / 5632, (posY + 256) / 5632)) || climbAnim != 13)
        {
            if (climbAnim != 13 && climbAnim != 117)
            {
                // After anim 125 without floor or ramp under both foot columns, the hero falls
                // with starting speed 1280 and 9 px of drift; with floor it goes idle.
                if (climbAnim == 125)
                {
                    if (isLastFrame())
                    {
                        int footColumn;
                        if ((flags & 1) == 0)
                            footColumn = (posX + 5376) / 5632;
                        else
                            footColumn = (posX - 256) / 5632;
                        int footRow = posY / 5632;
                        boolean floorA = Entity.isBlockingTile(Entity.tileAt(footColumn, footRow + 1));
                        boolean floorB = Entity.isBlockingTile(Entity.tileAt(footColumn - 1, footRow + 1));
                        boolean rampA = Entity.isRampTile(Entity.tileAt(footColumn, footRow + 1));
                        boolean rampB = Entity.isRampTile(Entity.tileAt(footColumn - 1, footRow + 1));
                        if ((!floorA || !floorB) && (!rampA || !rampB))
                        {
                            params[4] = 1280;
                            params[16] = (flags & 1) == 0 ? 2304 : -2304;
                            state = 4;
                            params[3] = posY;
                            flags &= 0xfdfdffff;
                            return;
                        }
                    }
                    if (isLastFrame())
                    {
                        state = 1;
                        target = null;
                        return;
                    }
                } else if (isLastFrame())
                {
                    // Other climb anims chain at their end: sub-step 5 goes on to 8 (anim 125),
                    // the rest to 7 (anim 13).
                    if (facing == 5)
                    {
                        facing = 8;
                        return;
                    }
                    facing = 7;
                }
            } else
            {
                // Anim 13 checks support on frame 2 and anim 117 at its end; without it the hero
                // falls with no starting speed.
                if (animStep == 2 && climbAnim == 13 || isLastFrame() && climbAnim == 117)
                {
                    int footColumn;
                    if ((flags & 1) == 0)
                        footColumn = (posX + 5376) / 5632;
                    else
                        footColumn = (posX - 256) / 5632;
                    int footRow = posY / 5632;
                    boolean floorA = Entity.isBlockingTile(Entity.tileAt(footColumn, footRow + 1));
                    boolean floorB = Entity.isBlockingTile(Entity.tileAt(footColumn - 1, footRow + 1));
                    boolean rampA = Entity.isRampTile(Entity.tileAt(footColumn, footRow + 1));
                    boolean rampB = Entity.isRampTile(Entity.tileAt(footColumn - 1, footRow + 1));
                    if ((!floorA || !floorB) && (!rampA || !rampB))
                    {
                        params[4] = 0;
                        params[16] = (flags & 1) == 0 ? 2304 : -2304;
                        state = 4;
                        params[3] = posY;
                        flags &= 0xfdfdffff;
                        return;
                    }
                }
                if (isLastFrame())
                {
                    state = 1;
                    target = null;
                    return;
                }
            }
            return;
        }
        // Anim 13 over a floor or ramp ends the climb with landing anim 16, snapped onto the ramp
        // or 1 px above the row.
        if (Entity.isRampTile(Entity.tileAt(posX / 5632, (posY + 256) / 5632)))
        {
            snapToFloor();
        } else
        {
            posX = column * 5632;
            posY = row * 5632 - 256;
        }
        startAnim(16, 1);
        target = null;
    }

    /**
     * Returns true when it has started a fall or moved the hero onto an edge.
     */
    private boolean checkFalling(boolean allowStep)
    {
        // Reset on every call, so fall distance counts from the last frame this ran. It then exits
        // early while a hop is pending (params[36]), drowning (params[18] at least 5), under a low
        // beam, in a state 0 anim other than 1, 90 or 118, riding, or more than 3 rows below the
        // map.
        params[3] = posY;
        if (params[36] == 1)
            return false;
        if (params[18] >= 5)
            return false;
        if (params[6] == 1)
            return false;
        if (state == 0 && animId != 1 && animId != 90 && animId != 118)
            return false;
        if (params[24] == 1)
            return dropPlatform();
        int column = (posX + 2816) / 5632;
        int row = posY / 5632;
        if (row - 3 >= Game.mapHeight)
            return false;
        boolean floorHere = Entity.isBlockingTile(Entity.tileAt(column, row + 1));
        boolean floorLeft = Entity.isBlockingTile(Entity.tileAt(column - 1, row + 1));
        boolean rampBelow = Entity.isRampTile(Entity.tileAt(column, row + 1));
        boolean rampBelowLeft = Entity.isRampTile(Entity.tileAt(column - 1, row + 1));
        boolean rampHere = Entity.isRampTile(Entity.tileAt(column, row));
        boolean rampLeft = Entity.isRampTile(Entity.tileAt(column - 1, row));
        if (!rampHere && !rampLeft && !rampBelow && !rampBelowLeft)
        {
            // Floor under both foot columns puts posY 21 px into the row and makes no fall.
            if (floorHere && floorLeft)
            {
                posY = (row << 8) * 22 + 5376;
                return false;
            }
            // No floor under either column starts a straight fall with no drift.
            if (!floorHere && !floorLeft)
            {
                if (!rampBelow && !rampBelowLeft)
                {
                    params[4] = 0;
                    params[16] = 0;
                    state = 4;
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
                // With floor under one column only, allowStep lets the hero step off: it is pushed
                // 11 px (22 px if still over floor) in the facing direction and dropped a row into
                // state 4. The exception is floor under the centre column only while facing right,
                // where the hero snaps to the column and walks on in state 5.
                if (!Entity.isBlockingTile(Entity.tileAt(column, row + 1)) && !Entity.isRampTile(Entity.tileAt(column, row + 1)) || floorLeft != ((flags & 1) != 0))
                {
                    posX = (column << 8) * 22;
                    posY = (row << 8) * 22 + 5376;
                    if ((flags & 1) == 0)
                        posX += 2816;
                    else
                        posX -= 2816;
                    if (Entity.isBlockingTile(Entity.tileAt((posX + 2816 >> 8) / 22, row + 1)))
                    {
                        if ((flags & 1) == 0)
                            posX += 2816;
                        else
                            posX -= 2816;
                    }
                    posY += 5632;
                    state = 4;
                    flags &= ~0x20000;
                    flags &= 0xfdffffff;
                    params[4] = 0;
                    params[16] = 0;
                } else
                {
                    posX = (column << 8) * 22;
                    posY = (row << 8) * 22 + 5376;
                    state = 5;
                    if (params[35] > 1)
                        params[7] = 158;
                    else
                        params[7] = 4;
                    facing = 0;
                    flags &= 0xfdffffff;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    final void handleLanding()
    {
        target = null;
        if (checkDeath())
        {
            Game.playSound(15);
            state = 2;
            return;
        }
        int fallRows = (posY - params[3]) / 5632;
        // fallRows counts whole tiles fallen since params[3] was set at the start of the fall. It
        // decides stomping (over 2), a hard landing (5..7), and fall damage (8 or more).
        if (fallRows > 2)
        {
            // landing on an enemy from high enough stomps it
            int index = 0;
            while (true)
            {
                int stomped;
                if (index < Game.entityCount)
                {
                    Entity other = Game.entities[index];
                    // An enemy is stomped only if its box overlaps the hero's feet area, it is
                    // alive and flagged active (0x200000), it is not in state 6 or 10, and its
                    // timer has run out.
                    if (!other.isVulnerable() || !Entity.rectsOverlap(this.posX - 2048, this.posX + 2048, this.posY - 8192, this.posY, other.posX - 2048,
                            other.posX + 2048, other.posY - 12288, other.posY) || other.hitPoints <= 0 || (other.flags & 0x200000) == 0 || other.state == 6
                            || other.state == 10 || other.timer > 0)
                    {
                        index++;
                        continue;
                    }
                    // The stomp opens a kind 6 gauge contest: winning kills the enemy with anim
                    // 165, losing plays 166 and releases it.
                    this.startUntimedAttack(1, 16416, 5, false, 6);
                    other.setActionState(38, 1);
                    other.drawOrder = 10;
                    if (this.kind != 19211 || this.state != 10)
                    {
                        if ((other.flags & 1) != 0)
                            this.flags &= ~1;
                        else
                            this.flags |= 1;
                    }
                    other.posX = this.posX;
                    this.grabbedTarget = other;
                    stomped = 1;
                } else
                {
                    stomped = 0;
                }
                if (stomped != 0 && hitPoints != 0)
                {
                    startAnim(163, 0);
                    return;
                }
                break;
            }
        }
        // Landings of 5 to 7 rows play hard landing anim 126 and 2 to 4 rows anim 16; on a slope
        // (params[19] 1) the landing anim is skipped and the hero idles.
        if (fallRows < 8 && hitPoints != 0)
        {
            if (fallRows >= 5)
            {
                if (params[19] == 1)
                    state = 1;
                else
                    startAnim(126, 1);
                Game.playEffect(15);
                return;
            }
            if (fallRows > 1)
            {
                if (params[19] == 1)
                {
                    state = 1;
                    return;
                }
                startAnim(16, 1);
                return;
            }
            // Short drops crouch the hero when canStep(true) fails.
            if (!canStep(true))
            {
                flags |= 0x20000;
                state = 1;
                return;
            }
            if (params[19] == 1)
            {
                state = 1;
                return;
            }
            startAnim(16, 1);
            return;
        }
        // Eight or more rows take 20% of baseHealth per row beyond 7, as cause 20 from the side
        // the hero faces: baseHealth 100 and 9 rows give 100 * 2 * 20 / 100 = 40 damage.
        handleAction(baseHealth * (fallRows - 8 + 1) * 20 / 100, (flags & 1) == 0 ? 1 : 0, 20);
        if (hitPoints == 0)
            startKnockback(47, 2, false);
        else if (params[19] == 1)
            state = 1;
        else
            startAnim(126, 1);
        Game.playEffect(15);
    }

    private boolean startGrabCheck(boolean checkHeadroom)
    {
        if ((flags & 1) == 0)
            posX += 11264;
        else
            posX -= 11264;
        posY -= 22528;
        if (checkHeadroom && !canStep(true))
            flags |= 0x20000;
        // The grab check moves the hero forward 44 px and up 4 tiles, then tests enemies of kind
        // 19211 near that point. The hero is always moved back before returning.
        for (int index = 0; index < Game.entityCount; index++)
        {
            Entity other = Game.entities[index];
            if (other.kind == 19211 && other.state != 0 && other.state != 6 && other.state != 10 && (other.flags & 0x200000) != 0
                    && Math.abs(posX - other.posX) < 11264
                    && Math.abs(posY - other.posY) < 5632)
            {
                if ((flags & 1) == 0)
                    posX -= 11264;
                else
                    posX += 11264;
                posY += 22528;
                // The lifted enemy is placed 52 px (13312) ahead and turned if it faced the hero;
                // the hero plays anim 219 with hanging state 10 next.
                other.posX = posX + ((flags & 1) == 0 ? 13312 : -13312);
                if (other.isFacing(this))
                    other.flags ^= 1;
                startAnim(219, 10);
                other.setActionState(69, 6);
                Game.playSound(16);
                return true;
            }
        }
        if ((flags & 1) == 0)
            posX -= 11264;
        else
            posX += 11264;
        posY += 22528;
        return false;
    }

    private boolean tryLiftEnemy(boolean checkHeadroom)
    {
        return startGrabCheck(checkHeadroom);
    }

    /**
     * isFloorAt on the front column three rows above the feet row.
     */
    private boolean hasLedgeAhead()
    {
        return Entity.isFloorAt((posX + 2816) / 5632 + ((flags & 1) == 0 ? 1 : -2), posY / 5632 - 4 + 1);
    }

    /**
     * One-tile box in fixed point covering the front column, three rows above the feet row: a
     * right-facing hero centred in column 4 on row 10 gets x 5 to 6 tiles and y 7 to 8 tiles.
     */
    final int[] grabBox()
    {
        int[] box = new int[4];
        box[0] = ((posX + 2816) / 5632 + ((flags & 1) == 0 ? 1 : -2)) * 5632;
        box[1] = (posY / 5632 - 3) * 5632;
        box[2] = box[0] + 5632;
        box[3] = box[1] + 5632;
        return box;
    }

    /**
     * Tile at the same cell as grabBox.
     */
    final int frontTile()
    {
        return Entity.tileAt((posX + 2816) / 5632 + ((flags & 1) == 0 ? 1 : -2), posY / 5632 - 3);
    }

    final void postUpdate()
    {
        super.postUpdate();
        // params[19] records whether the hero ended the frame on a slope. Landings use it to skip
        // the landing animation.
        params[19] = snapToFloor() ? 1 : 0;
    }

    /**
     * True when the centre or left foot column at the feet row holds a slide tile.
     */
    private boolean onSlide()
    {
        int column = (posX + 2816 >> 8) / 22;
        int row = posY / 5632;
        if (!Entity.isSlideTile(Entity.tileAt(column, row)) && !Entity.isSlideTile(Entity.tileAt(column - 1, row)))
            return false;
        return true;
    }

    private void startSlide()
    {
        state = 16;
    }

    final boolean isSliding()
    {
        if (state == 16)
            return true;
        return false;
    }

    /**
     * Applies a hit with a damage amount, the side it came from and a cause number.
     */
    final void handleAction(int damage, int fromSide, int cause)
    {
        // Cheat 2 ignores all hits; dead heroes and those dying (2) or restarting (33) take
        // nothing.
        if (Game.isCheatOn(2))
            return;
        flags &= 0xdfffffff;
        if (hitPoints <= 0)
            return;
        if (state != 2 && state != 33)
        {
            // Any cause but 21 ends aiming.
            if (state == 27 && cause != 21)
                state = 1;
            // During the 15 frames of invulnerability only damage of 999 or more lands.
            if (params[27] > 0 && damage < 999)
                return;
            params[27] = 15;
            Game.focusIndex = 6;
            hitPoints -= damage;
            if (damage > 0)
                params[6] = 0;
            if (damage > 0)
            {
                if (cause == 1)
                    Game.playSound(19);
                else
                    Game.playSound(15);
            }
            // A lethal hit from cause 17 or while mounted leaves 1 hit point and plays death anim
            // 222 or 223 leading to state 33; other lethal hits knock the hero down.
            if (hitPoints <= 0)
            {
                if (cause == 17)
                {
                    hitPoints = 1;
                    startAnim(222, 33);
                } else if (isMounted())
                {
                    hitPoints = 1;
                    startAnim(223, 33);
                } else
                {
                    knockDown(fromSide, cause);
                }
            } else
            {
                // Non-lethal hits play a hurt reaction unless the hero is on a ladder, falling,
                // climbing, in a grab or finisher anim, mounted, or the cause is 20.
                if (state != 23 && this.animId != 22 && this.animId != 69 && this.animId != 65 && this.animId != 68 && this.animId != 66 && this.animId != 67
                        && this.animId != 92 && this.animId != 93 && this.animId != 94 && this.animId != 95 && this.animId != 96 && this.animId != 97
                        && this.animId != 163 && this.state != 4 && !isClimbAnim(this.animId) && this.state != 21 && this.state != 20 && this.state != 19
                        && !this.isMounted() && cause != 20 && this.animId != 115)
                {
                    if (params[42] == 0)
                        params[34] = 0;
                    // Cause 13 only takes damage and drops aiming.
                    if (cause == 13)
                        return;
                    if (cause != 21)
                    {
                        // The hero turns toward the hit: fromSide bit 0 clear leaves it facing
                        // left. Cause 21 keeps the facing.
                        if ((fromSide & 1) == 0)
                            flags |= 1;
                        else
                            flags &= ~1;
                    }
                    flags |= 0x8000;
                    if (cause == 3)
                    {
                        startKnockback(45, 1, true);
                    } else if (cause == 1)
                    {
                        Entity.player.startKnockback(45, 2, false);
                    } else if (cause == 5)
                    {
                        startKnockback(45, 1, true);
                    } else if (cause == 6)
                    {
                        startKnockback(45, 1, true);
                    } else if (cause == 14)
                    {
                        startKnockback(45, 1, true);
                    } else if (cause == 4)
                    {
                        startAnim(45, 1);
                    } else if (cause == 19)
                    {
                        if (damage == 5)
                            startKnockback(216, 1, true);
                        else if (damage == 20)
                            startKnockback(216, 1, true);
                        else if (damage == 15)
                            startKnockback(45, 1, true);
                        else if (damage == 20)
                            startKnockback(216, 1, true);
                    } else if (cause == 8)
                    {
                        startKnockback(45, 1, true);
                    } else if (cause == 16)
                    {
                        startKnockback(210, 1, true);
                    } else if (cause == 17)
                    {
                        startAnim(211, state);
                    } else if (cause != 21)
                    {
                        setAnim(45);
                    }
                }
            }
            new StringBuffer().append("hero was hurt with type ").append(cause).append(", now in state ").append(state)
                    .append(" with anim ").append(animId).toString();
        }
    }

    /**
     * Only when not already knocked back, falling (unless in water) or dying: the hero faces
     * toward fromSide as handleAction does and plays anim 47 with death state 2 next.
     */
    private void knockDown(int fromSide, int cause)
    {
        if (state != 3 && (state != 4 || checkWater()) && state != 2)
        {
            if ((fromSide & 1) == 0)
                flags |= 1;
            else
                flags &= ~1;
            if (cause == 5 || cause == 4)
            {
                startAnim(47, 2);
                return;
            }
            startAnim(47, 2);
        }
    }

    private boolean checkWater()
    {
        int column = posX / 5632;
        int row = posY / 5632;
        // Entering water snaps posY to the tile top, stops vertical speed, and faces the hero
        // downstream.
        if (Entity.isSwimTile(Entity.tileAt(column, row)))
        {
            posY = row * 5632;
            params[4] = 0;
            int current = Entity.getFlowDirection(Entity.tileAt(column, row));
            if (current > 0)
                flags &= ~1;
            else if (current < 0)
                flags |= 1;
            return true;
        }
        return false;
    }

    private void splash()
    {
        Entity.spawnEffect(15, 3, posX >> 8, posY >> 8, 40, 0);
    }

    /**
     * Scans three columns as tryClimbUp does and finds a height the same way, but only a 3-row
     * wall leads out, with anim 75 after snapping to the column; every other height returns false
     * and swimming goes on.
     */
    private boolean tryExitWater()
    {
        int column = (posX + 2816) / 5632;
        int front = column + ((flags & 1) == 0 ? 1 : -2);
        int near = column + ((flags & 1) == 0 ? 0 : -1);
        int behind = column + ((flags & 1) == 0 ? -1 : 0);
        int row = posY / 5632;
        boolean onRamp = Entity.isRampTile(Entity.tileAt(posX / 5632, row));
        int frontMask = 0;
        int nearMask = 0;
        int behindMask = 0;
        for (int k = 0; k < 6; k++)
        {
            if (Entity.isBlockingTile(Entity.tileAt(front, row - k)))
                frontMask |= 1 << k;
            if (Entity.isBlockingTile(Entity.tileAt(near, row - k)))
                nearMask |= 1 << k;
            if (Entity.isBlockingTile(Entity.tileAt(behind, row - k)))
                behindMask |= 1 << k;
        }
        int height;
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
            posX = column * 5632;
            posY = row * 5632 + 5376;
            startAnim(75, 1);
            return true;
        }
        return false;
    }

    /**
     * Wall test in front at the feet and up to two rows up; a one-tile wall over a ramp does not
     * count. A blocked hero snaps to its column.
     */
    private boolean blockAhead()
    {
        int column = (posX + 2816 >> 8) / 22;
        int front = column + ((flags & 1) == 0 ? 1 : -2);
        int row = (posY >> 8) / 22;
        boolean onRamp = Entity.isRampTile(Entity.tileAt((posX >> 8) / 22, row));
        int wallMask = 0;
        for (int k = 0; k < 3; k++)
        {
            if (Entity.isBlockingTile(Entity.tileAt(front, row - k)) || k == 0 && Entity.isSlideTile(Entity.tileAt(front, row - k)))
                wallMask |= 1 << k;
        }
        if (wallMask == 1 && onRamp)
            return false;
        if (wallMask == 0)
            return false;
        posX = (column << 8) * 22;
        return true;
    }

    private static boolean isSubmerged(int px, int py)
    {
        int column = px / 5632;
        int row = (py + 256) / 5632;
        // The feet point is 1 px below posY and the head point 66 px above it.
        int headRow = (py + 256 - 16896) / 5632;
        if (Entity.isSwimTile(Entity.tileAt(column, row)) && Entity.isSwimTile(Entity.tileAt(column, headRow)))
            return true;
        return false;
    }

    /**
     * Looks 44 px above the feet. If either column there is not water, it scans down until either
     * is, stopping at the second-to-last map row, puts posY 1 px short of two rows below that row,
     * and stops vertical speed.
     */
    private void floatToSurface()
    {
        int column = (posX + 2816 >> 8) / 22;
        int row = (posY + 256 - 11264) / 5632;
        if (!Entity.isSwimTile(Entity.tileAt(column, row)) || !Entity.isSwimTile(Entity.tileAt(column - 1, row)))
        {
            do
            {
                int left = Entity.tileAt(column - 1, row);
                int right = Entity.tileAt(column, row);
                if (Entity.isSwimTile(left) || Entity.isSwimTile(right))
                    break;
                row++;
            } while (row < Game.mapHeight - 1);
            posY = row * 5632 + 11264 - 256;
            params[4] = 0;
        }
    }

    private boolean checkDeath()
    {
        // params[35] equal to 1 plays a death animation but returns false, so the caller does not
        // start a second death.
        if (params[35] == 1)
        {
            if (state == 17)
                startAnim(222, 33);
            else
                startAnim(224, 33);
            Game.playSound(15);
            return false;
        }
        // Spike tiles are tested in the centre and left columns of the feet row, found by taking 1
        // px off posY.
        int column = (posX + 2816 >> 8) / 22;
        int row = (posY - 256) / 5632;
        if (!Entity.isSpikeTile(Entity.tileAt(column, row)) && !Entity.isSpikeTile(Entity.tileAt(column - 1, row)) && hitPoints > 0)
            return false;
        return true;
    }

    private void clampToBounds()
    {
        // params[11] clamps the hero inside the level bounds, with one tile of margin at each side,
        // by the hitbox top and bottom.
        if (params[11] == 1)
        {
            if (posX < Game.levelBounds[0] + 5632)
                posX = Game.levelBounds[0] + 5632;
            else if (posX > Game.levelBounds[2] - 5632)
                posX = Game.levelBounds[2] - 5632;
            if (bounds[1] < Game.levelBounds[1])
                posY += Game.levelBounds[1] - bounds[1];
            else if (bounds[3] > Game.levelBounds[3])
                posY -= bounds[3] - Game.levelBounds[3];
        }
        // A camera lock in state 1 also applies its clampToCamera to the hero.
        if (Game.cameraLock != null && Game.cameraLock.state == 1)
            Game.cameraLock.clampToCamera(this);
    }

    final void leaveRope()
    {
        // A rope with params[8] 2 ends in climb sub-step 5. Other ropes use the step-up logic. The
        // rope is detached only when the hero faces the same way as it.
        if (target.params[8] == 2)
        {
            state = 9;
            facing = 5;
            handleClimbUp();
        } else
        {
            tryClimbUp();
        }
        if (target.params[6] == 1 && ((flags ^ target.flags) & 1) == 0)
            target.startFall();
        releaseLink(target);
    }

    private void releaseLink(Entity rope)
    {
        rope.state = 1;
        if (rope.params[11] > 0)
            finishAttack();
        // Resets the rope's grab point to one above params[3] and unlinks it. An active prompt is
        // also ended.
        rope.params[14] = rope.params[3] - 1;
        rope.target = null;
    }

    /**
     * Drops off the rope into idle.
     */
    final void dropFromRope()
    {
        state = 1;
        releaseLink(target);
    }

    /**
     * Maps the rope's swing onto anim frames while the hero hangs on it.
     */
    final void updateRopeAnim()
    {
        Entity rope = this.target;
        if (rope != null)
        {
            if ((animId == 88 || animId == 89) && !isLastFrame())
                return;
            // The swing is params[13] doubled and limited to ±23040, then split into 17 steps of
            // 2880: params[13] 0 gives (0 + 23040 + 1440) / 2880 = 8, the middle frame 178 for
            // either facing.
            int swing = rope.params[13] << 1;
            if (swing < -23040)
                swing = -23040;
            else if (swing > 23040)
                swing = 23040;
            int frameIndex = (swing + 23040 + 1440) / 2880;
            if ((flags & 1) != 0)
            {
                setAnim(186 - frameIndex);
                return;
            }
            setAnim(frameIndex + 170);
        }
    }

    /**
     * Per-frame rope control: a dead hero falls off, horizontal key releases set facing, keys 2
     * and 8 leave the rope, up and down climb, and horizontal keys swing.
     */
    final void updateRope()
    {
        if (hitPoints <= 0 && checkFalling(true))
        {
            releaseLink(this.target);
            return;
        }
        Entity rope = this.target;
        params[38] = 0;
        // Releasing a horizontal key stops the push in params[20] and faces the hero toward the
        // other side.
        if (keyReleased(4112))
        {
            rope.params[20] = 0;
            flags &= ~1;
            return;
        }
        if (keyReleased(8256))
        {
            rope.params[20] = 0;
            flags |= 1;
            return;
        }
        if (keyPressed(2))
        {
            rope.params[20] = 0;
            flags |= 1;
            leaveRope();
            return;
        }
        if (keyPressed(8))
        {
            rope.params[20] = 0;
            flags &= ~1;
            leaveRope();
            return;
        }
        // Up and down move two links at a time through params[14] only while the rope is still
        // (params[13] and params[15] both 0); a swinging rope just sets params[20]. A rope with
        // params[8] 0 is left at once.
        if (keyPressed(1028))
        {
            params[38] = 1;
            if (rope.params[8] == 0)
            {
                leaveRope();
                return;
            }
            if (isLastFrame() || animId == 88 && animStep == 0 && animLoop == 0)
            {
                if (rope.params[15] == 0 && rope.params[13] == 0)
                {
                    if (this.animId == 77 || this.animId == 178 || this.animId == 89 && this.animStep == 0 || this.animId == 88 && this.animStep == 0 && this.animLoop == 0)
                    {
                        // Climbing up stops short of the top: params[14] 3 moves to 1, but at 2
                        // only the anim is refreshed.
                        if (rope.params[14] - 3 >= 0)
                        {
                            rope.params[14] -= 2;
                            rope.positionNear(this);
                            this.setAnim(88);
                            return;
                        }
                        this.updateRopeAnim();
                    }
                    return;
                }
                rope.params[20] = 1;
            }
        } else if (keyPressed(2304))
        {
            params[38] = 1;
            if (rope.params[8] == 0)
            {
                dropFromRope();
                return;
            }
            if (isLastFrame() || animId == 89 && animStep == 0 && animLoop == 0)
            {
                if (rope.params[15] == 0 && rope.params[13] == 0)
                {
                    if (this.animId == 77 || this.animId == 178 || this.animId == 88 && this.animStep == 0 || this.animId == 89 && this.animStep == 0 && this.animLoop == 0)
                    {
                        // Down moves while the new link stays two short of params[3]: with
                        // params[3] 20, params[14] 15 moves to 17, but at 16 the hero drops off.
                        if (rope.params[14] + 3 <= rope.params[3] - 2)
                        {
                            rope.params[14] += 2;
                            rope.positionNear(this);
                            this.setAnim(89);
                            return;
                        }
                        this.dropFromRope();
                    }
                    return;
                }
                rope.params[20] = 1;
            }
        } else
        {
            if (keyPressed(8256))
            {
                rope.params[20] = 0;
                // Ropes with params[9] of 10 or less cannot be swung.
                if (rope.params[9] <= 10)
                    return;
                if (rope.params[13] <= 0 && rope.params[15] >= 0)
                {
                    // A swing push starts at 1280 and adds 512 per press, only while the rope is
                    // at rest or moving the same way. The result is scaled by rope length,
                    // params[9], into params[15] and params[23].
                    if (rope.params[13] <= 0 && rope.params[13] > -1280)
                        rope.params[13] = -1280;
                    else
                        rope.params[13] += 512;
                    // For a rope of length params[9] 20 at rest, params[13] becomes -1280, so
                    // params[15] gains (5120 - 1280) / 20 = 192 and params[23] loses 128.
                    rope.params[15] += ((rope.params[9] << 8) + rope.params[13]) / rope.params[9];
                    rope.params[23] -= (((rope.params[9] << 8) + rope.params[13]) / rope.params[9] << 1) / 3;
                }
                setAnim((flags & 1) == 0 ? 78 : 79);
                return;
            }
            if (keyPressed(4112))
            {
                rope.params[20] = 0;
                if (rope.params[9] <= 10)
                    return;
                if (rope.params[13] >= 0 && rope.params[15] <= 0)
                {
                    if (rope.params[13] >= 0 && rope.params[13] < 1280)
                        rope.params[13] = 1280;
                    else
                        rope.params[13] -= 512;
                    // Mirror of the push above for the other key, with the signs reversed.
                    rope.params[15] -= ((rope.params[9] << 8) - rope.params[13]) / rope.params[9];
                    rope.params[23] += (((rope.params[9] << 8) - rope.params[13]) / rope.params[9] << 1) / 3;
                }
                setAnim((flags & 1) != 0 ? 78 : 79);
                return;
            }
            if (animId != 77 && isLastFrame())
                Entity.player.updateRopeAnim();
        }
    }

    /**
     * Climb anims from handleClimbUp plus 11 and falling anim 15; handleAction plays no hurt anim
     * during them.
     */
    static boolean isClimbAnim(int animId)
    {
        if (animId != 15 && animId != 13 && animId != 10 && animId != 12 && animId != 80 && animId != 11 && animId != 129 && animId != 124 && animId != 125
                && animId != 117 && animId != 110)
            return false;
        return true;
    }

    /**
     * State 23: leaves the ladder as soon as the tile at posX is not a ladder. At each anim's end,
     * down climbs with 98, left or right only sets facing, and anything else plays 100.
     */
    private void handleLadder()
    {
        boolean down = keyPressed(2304);
        boolean left = keyPressed(4114);
        boolean right = keyPressed(8264);
        int column = posX / 5632;
        int row = posY / 5632;
        if (!Entity.isLadder(Entity.tileAt(column, row)))
        {
            state = 1;
            return;
        }
        if (isLastFrame())
        {
            if (down)
            {
                if (!Entity.isLadder(Entity.tileAt(column, row)))
                    state = 1;
                else
                    setAnim(98);
            } else if (left)
            {
                setFacing(1);
            } else if (right)
            {
                setFacing(0);
            }
            // Anim 98 climbs down while down is held, anim 100 climbs up otherwise.
            if (animId != 98 || !down)
                setAnim(100);
        }
    }

    /**
     * State 24: stores the target x and an action, and saves the current state in facing so
     * handleWalkTo can return to it.
     */
    private void walkTo(int targetX, int action)
    {
        params[28] = targetX;
        params[29] = action;
        facing = state;
        state = 24;
    }

    private void handleWalkTo()
    {
        setAnim(4);
        flags &= 0xfdffffff;
        // Walks 1408 per frame until within one step. It then snaps to the target and runs the
        // queued action from params[29].
        if (Math.abs(posX - params[28]) <= 1408)
        {
            posX = params[28];
            state = facing;
            facing = 0;
            // Arrival actions: 1 climbs, 3 uses the item in params[9] with anim 118, 4 takes the
            // target of the door in params[9], removes the door and plays anim 115 through state
            // 25, 5 to 7 start step-downs 36 to 38, and 8 pushes the block.
            if (params[29] == 1)
            {
                tryClimbUp();
                return;
            }
            if (params[29] == 3)
            {
                Entity item;
                if ((item = Game.findEntity(params[9])) != null)
                {
                    if (item.animId == 23)
                        item.setAnim(24);
                    startAnim(118, state);
                    Game.playSound(18);
                    params[9] = -1;
                    return;
                }
            } else if (params[29] == 4)
            {
                Entity door;
                if ((door = Game.findEntity(params[9])) != null)
                {
                    Entity target;
                    if ((target = Game.findEntity(door.params[2])) != null)
                        grab(target);
                    Game.removeEntity(door);
                    params[9] = -1;
                    startAction(115, state, 0);
                    return;
                }
            } else
            {
                if (params[29] == 5)
                {
                    startAnim(36, 1);
                    return;
                }
                if (params[29] == 6)
                {
                    startAnim(37, 1);
                    return;
                }
                if (params[29] == 7)
                {
                    startAnim(38, 1);
                    return;
                }
                if (params[29] == 8)
                {
                    // Beside the push block: it slides on one step, and stops at walls.
                    findPushBlock();
                    if (partner != null)
                    {
                        // The block gets 1408 (5.5 px) in the facing direction through its
                        // params[0] and applyOffset.
                        partner.params[0] = (flags & 1) == 0 ? 1408 : -1408;
                        partner.applyOffset();
                    }
                }
            }
        } else
        {
            // Steps 1408 toward the target each frame: 4000 away takes two steps to 1184, then
            // snaps on the third frame.
            posX += posX - params[28] > 0 ? -1408 : 1408;
        }
    }

    /**
     * Sets the flag think checks to pin the hero in place.
     */
    final void freeze()
    {
        params[32] = 1;
    }

    /**
     * Clears the pin and restarts in idle.
     */
    final void unfreeze()
    {
        params[32] = 0;
        state = 1;
        facing = 0;
    }

    /** Stops the fall speed and the drift before a scripted drop or climb. */
    private void stopMotion()
    {
        params[4] = 0;
        params[16] = 0;
    }

    /**
     * Looks for a push block (kind 34) against the hero's front: it becomes partner, with
     * params[22] set.
     */
    private void findPushBlock()
    {
        // The probe point is 16.5 px (4224) ahead and 11 px (2816) up; if several blocks match,
        // the last one in the entity list wins.
        int frontX = posX + ((flags & 1) == 0 ? 4224 : -4224);
        for (int i = 0; i < Game.entityCount; i++)
        {
            Entity other = Game.entities[i];
            if (other.kind == 34)
            {
                int[] box = other.getBounds();
                if (Entity.inRange(frontX, posY - 2816, box[0], box[2], box[1], box[3]))
                {
                    partner = other;
                    params[22] = 1;
                }
            }
        }
    }

    /**
     * Effect 34 with 20 + foot as its second argument, so the two feet alternate, mirrored by
     * facing.
     */
    private void spawnStepDust(int x, int y, int foot)
    {
        Entity.spawnEffect(34, 20 + foot, x >> 8, y >> 8, 10, flags & 1);
    }

    /** On a rope the hero faces the way the rope swings. */
    final void refreshFacing()
    {
        if (target != null)
            flags = flags & ~1 | target.flags & 1;
    }

    /** A door's walk-to action hands the hero its target. */
    final void grab(Entity holder)
    {
        grabbedTarget = holder;
    }

    /**
     * handleRiding runs state 26.
     */
    final void startRiding()
    {
        state = 26;
    }

    /**
     * Keeps the hero centred on top of the player's target's bounds every frame; up while that
     * target is in state 1 climbs off.
     */
    private void handleRiding()
    {
        setAnim(128);
        flags &= 0xfdffffff;
        target.getBounds();
        posX = (Entity.player.target.bounds[0] + Entity.player.target.bounds[2]) / 2;
        posY = Entity.player.target.bounds[3];
        if (isUpPressed(Game.keyState, flags) && Entity.player.target.state == 1)
        {
            stopMotion();
            startClimbUp();
            target = null;
        }
    }

    /**
     * State 27: aiming. Down and up move params[33] by 5 per frame within -70 to 70, and the anim
     * is 133 (147 crouched) plus mapFrame of the angle.
     */
    private void handleAim()
    {
        boolean fire = keyPressed(16416);
        boolean up = keyPressed(1028);
        boolean down = keyPressed(2304);
        boolean back = isBackPressed();
        boolean cancel = keyNewlyPressed(1);
        boolean forward = isForwardPressed();
        int crouching = (flags & 0x20000) != 0 ? 1 : 0;
        if (checkFalling(true))
            return;
        if (crouching == 0)
            setAnim(133 + mapFrame(params[33]));
        else
            setAnim(147 + mapFrame(params[33]));
        if (down)
        {
            params[33] += 5;
            if (params[33] > 70)
            {
                params[33] = 70;
                return;
            }
        } else if (up)
        {
            params[33] -= 5;
            if (params[33] < -70)
            {
                params[33] = -70;
                return;
            }
        } else
        {
            // Back turns with anim 8 or 9 into aim walking state 31; fire shoots with params[34]
            // set; forward walks in state 31; a new press of key 1 leaves aiming.
            if (back)
            {
                flags ^= 1;
                if (crouching != 0)
                    startAnim(9, 31);
                else
                    startAnim(8, 31);
                params[7] = 4;
                return;
            }
            if (fire)
            {
                params[34] = 1;
                handleAttack();
                return;
            }
            if (forward)
            {
                state = 31;
                params[7] = 4;
                facing = 0;
                return;
            }
            if (cancel)
            {
                params[34] = 0;
                state = 1;
            }
        }
    }

    /**
     * State 31: aim walking uses the same edge and step checks as walking, and returns to aiming
     * when forward is released.
     */
    private void handleAimWalk()
    {
        if (onSlide())
        {
            state = 16;
            return;
        }
        setAnim(params[7]);
        if (checkFalling(isLastFrame()))
            return;
        if (animId == 4 && checkStepAhead() != 0)
            return;
        if (!isForwardPressed())
            state = 27;
    }

    /**
     * Converts an aim angle in degrees into a signed frame offset shared by the aim, shoot and
     * mounted-aim animations and by the muzzleOffsets lookup.
     */
    private static int mapFrame(int angle)
    {
        int step = (angle << 3) / 90;
        // Maps an aim angle to an animation frame offset by rounding to the nearest 11.25-degree
        // step pair. For example, an angle of 70 gives a step of 560/90 = 6, so the result is 6/2
        // + 0 = 3. An angle of -70 gives a step of -6, so the result is -3. The aim limits of ±70
        // keep the offset within -3..3, and slot = offset + 3 then always indexes muzzleOffsets
        // within 0..6.
        return step / 2 + step % 2;
    }

    /**
     * State 29: like handleAim but with anims 192 plus mapFrame, a turn with anim 205, and no
     * walking or cancel.
     */
    private void handleMountedAim()
    {
        boolean fire = keyPressed(16416);
        boolean up = keyPressed(1028);
        boolean down = keyPressed(2304);
        boolean back = isBackPressed();
        setAnim(192 + mapFrame(params[33]));
        if (down)
        {
            params[33] += 5;
            if (params[33] > 70)
            {
                params[33] = 70;
                return;
            }
        } else if (up)
        {
            params[33] -= 5;
            if (params[33] < -70)
            {
                params[33] = -70;
                return;
            }
        } else
        {
            if (back)
            {
                flags ^= 1;
                startAnim(205, state);
                return;
            }
            if (fire)
            {
                params[34] = 1;
                handleAttack();
                return;
            }
        }
    }

    /**
     * Links the vehicle, then plays anim 203 with mounted aiming state 29 next.
     */
    final void mount(Entity vehicle)
    {
        attach(vehicle);
        startAnim(203, 29);
    }

    final void attach(Entity vehicle)
    {
        // Links hero and vehicle both ways. params[42] set to 1 is what isMounted reports.
        vehicle.state = 1;
        this.target = vehicle;
        vehicle.target = this;
        params[42] = 1;
        state = 29;
        flags &= ~0x20000;
    }

    /**
     * Undoes attach, stops aiming and plays anim 204 with idle next.
     */
    final void dismount(Entity vehicle)
    {
        params[42] = 0;
        vehicle.state = 0;
        vehicle.target = null;
        target = null;
        params[34] = 0;
        startAnim(204, 1);
    }

    final boolean isMounted()
    {
        if (params[42] == 1)
            return true;
        return false;
    }

    /**
     * State 28: anim 160 while params[35] climbs by 3 per frame; from 150 it passes 200 after 17
     * steps, then it is cleared and idle resumes. Back turns, with anim 161 only while params[35]
     * is above 1.
     */
    private void handleWarmUp()
    {
        boolean back = isBackPressed();
        setAnim(160);
        if (back)
        {
            flags ^= 1;
            if (params[35] > 1)
                startAnim(161, 1);
            return;
        }
        if (params[35] <= 200)
        {
            params[35] += 3;
            return;
        }
        params[35] = 0;
        state = 1;
    }

    static void applyDamage(int source)
    {
        // Screen-shake damage is applied only when the cheat is off, no shot sequence is active
        // and the game mode is not 7. The 15-frame shake timer (Entity.damageTimer) also serves
        // as the cooldown between hits.
        if (!Game.isCheatOn(2) && Game.shotCount == 0 && Game.gameMode != 7)
        {
            if (Entity.damageTimer <= 0)
            {
                Entity.damageTimer = 15;
                int amount = 0;
                // Source 0 and 1 take 10, 2 takes 20, 3 takes 5, 4 takes 3, 5 takes 9999, and any
                // other source 0.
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
                // Hit points are lowered on Entity.player directly, outside handleAction's
                // invulnerability counter, and stop at 0.
                Entity.player.hitPoints -= amount;
                if (amount > 0)
                    Game.playSound(20);
                if (Entity.player.hitPoints < 0)
                    Entity.player.hitPoints = 0;
            }
        }
    }

    static
    {
        // Each palette is five colours repeated twice, so rotating by one place keeps a five-step
        // pattern along the ten dots.
        aimLinePalette = (new int[] {
                11468796, 47871, 32511, 47871, 65526, 11468796, 47871, 32511, 47871, 65526
        });
        flashPaletteB = (new int[] {
                13107200, 16711804, 16748544, 16774656, 16737456, 13107200, 16711804, 16748544, 16774656, 16737456
        });
        flashPaletteC = (new int[] {
                16711680, 16711824, 16715007, 16750591, 16747520, 16711680, 16711824, 16715007, 16750591, 16747520
        });
        // muzzleOffsets shares Game.frameData. Rows 0 and 1 hold x,y pairs per aim slot.
        muzzleOffsets = Game.frameData;
        // The aim line runs through the ten colours of palette A.
        aimLineColors = aimLinePalette;
    }
}
