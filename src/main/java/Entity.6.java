public class Entity {
    int posX;
    int posY;
    int aimX;
    int aimY;
    int baseSpeed;
    int kind;
    int flags;
    int collisionMask;
    int lastAnim = -1;
    int state;
    int facing;
    int timer;
    int cooldown;
    Object[] frames;
    int animId;
    int animStep;
    int animLoop;
    int[] bounds;
    int[] params;
    private int[][] routes;

    Entity target;
    Entity partner;

    static Hero player;
    static Enemy game;

    static Entity lastSpawned;
    static Entity activeActor;

    static int eyeOffsetY = 11;

    private static int[] scratchRect = new int[4];

    private static int[] bounceOffsets = {0, -1, -2, -3, -4, -5, -4, -3, -2, -1};
    private static int spawnCount;
    private static int cachedIndex = -1;
    static int frameCounter;

    int[] scratch2;

    private static int[] hitX = new int[3];
    private static int[] hitY2 = new int[3];

    private static int activeId;
    private static int frameCount;

    private static int[] boundsA = new int[4];
    private static int[] boundsB = new int[4];
    private static int[] boundsC = new int[4];
    static boolean debugDraw = false;
    private static int cachedCount;

    private static int[][] dirOffsets = {{0, -4, 4, -2, 2}, {-4, -2, -2, 4, 4}};

    void handleAction(int action, int amount, int damageKind) {
            switch (kind) {
            case 9:
                    if (animId == 33 || animId == 34) {
                            setAnim(32);
                    }
                    break;
            case 29: {
                    cooldown = 0;
            if (animId == 26) {
                setAnim(27);
                spawnDebris();
            } else if (animId == 28) {
                setAnim(29);
                spawnDebris();
            } else if (animId == 30) {
                setAnim(31);
                spawnDebris();
            } else if (animId == 32) {
                setAnim(33);
                spawnDebris();
            }
            break;
                    }
        case 2112: {
            // After a hit gets past this check, cooldown is clamped back up to 10 below, so this
            // kind's cooldown never reaches zero here.
            if (cooldown <= 0 || animId == 23) {
                break;
            }
                        if (damageKind == 5) {
            if (state != 17 && state != 16) {
                cooldown -= 3;
                if (World.random(0, 100) < 30) {
                                        spawnSparks();
                                }
                // The weakened animation starts at a third of params[8], for example at 30 when
                // params[8] is 90, and only while params[10] is 0.
                if (cooldown <= params[8] / 3 && params[10] == 0) {
                    state = 0;
                    facing = 16;
                    setAnim(16);
                }
            }
                        } else if (damageKind == 18) {
                                cooldown -= action;
            if (cooldown <= params[8] / 3 && params[10] == 0) {
                state = 0;
                facing = 16;
                setAnim(16);
            } else {
                setAnim(15);
                state = 0;
                facing = 1;
                params[5] = 12;
            }
            if (target != null && target.animId != 2) {
                target.setAnim(4);
            }
            if (partner != null && partner.animId != 2) {
                partner.setAnim(4);
            }
            }
            if (cooldown < 10) {
                cooldown = 10;
            }
            break;
        }
        case 17219: {
            enterStunned();
            break;
        }
        case 39: {
            hitByAttack(damageKind);
            break;
        }
        case 19211:
        case 19215: {
            // Hits are ignored once cooldown is spent, in state 6, while a pending state-6 action
            // plays, and during any of the listed animations.
            if (cooldown <= 0 || state == 6) {
                break;
            }
            if (state != 0 && facing == 6) {
                break;
            }
                        if (state == 7 && (params[9] == 3 || params[9] == 4)) {
                    if (params[22] <= 0) {
                        params[22] = 12;
                    }
                break;
            }
            if (animId == 18 || animId == 14 || animId == 17
                    || animId == 15 || animId == 16 || animId == 33
                    || animId == 38) {
                break;
            }
            cooldown -= action;
            if (partner != null) {
                // With a partner present, bit 0 of flags is set to the inverse of the low bit of
                // amount.
                if ((amount & 1) == 0) {
                    flags |= 1;
                } else {
                    flags &= ~1;
                }
            }
            if (cooldown <= 0) {
                if (params[9] == 5) {
                    setActionState(64, 6);
                } else if (damageKind == 5 || damageKind == 4) {
                    setActionState(5, 6);
                } else if (damageKind == 15) {
                    // no state change for this damage kind
                } else if (damageKind == 1) {
                    setActionState(5, 6);
                } else {
                    state = 6;
                    params[10] = 0;
                }
                // 0x40000000 marks a defeated entity and keeps isDisabled able to report it.
                flags |= 0x40000000;
                break;
            }
            if (state != 0) {
                if (damageKind == 16) {
                    setAnim(66);
                } else {
                    if ((flags & 0x20000) == 0) {
                        if (partner != null && partner.kind == 7) {
                            setAnim(9);
                        } else {
                            setAnim(9);
                        }
                    } else {
                        setAnim(10);
                    }
                }
            }
            if (state != 4) {
                state = 3;
                params[6] = 1;
            } else {
                facing = 0;
                params[6] = 3;
            }
            break;
        }
        case 54: {
            if (state != 0) {
                break;
            }
            state = 1;
            params[0] = 2;
            break;
        }
        case 19212: {
            if (cooldown <= 0 || state == 6) {
                break;
            }
            // In stage 2 a small random share of hits is ignored before any damage.
            if (params[16] == 2
                    && World.random(0, 100) <= 10) {
                break;
            }
            cooldown -= action;
            if (cooldown > 0) {
                if (damageKind == 5) {
                    if (state != 0) {
                        if (params[16] == 0) {
                            // The stage-1 switch happens at a quarter of params[21], for example
                            // at 20 when params[21] is 80. The spawn branch reads partner.posY, so
                            // partner must be set.
                            if (cooldown <= params[21] >> 2) {
                                setAnim(21);
                                params[16] = 1;
                            } else {
                                spawn(31, 23, posX >> 8, partner.posY >> 8, 30, partner.flags & 1 | 0x2000000 | 0x8000 | 0x10000);
                            }
                        } else {
                            setAnim(23 + params[16]);
                        }
                    }
                    if (state != 4) {
                        state = 3;
                        params[6] = 1;
                    }
                    break;
                }
                if (damageKind != 1) {
                    break;
                }
                if (params[16] == 0) {
                    params[16] = 1;
                }
            }
            // Reached when cooldown is spent or damageKind is 1, and the animation is chosen by
            // the stage held in params[16].
            setActionState(26 + params[16], 12);
            break;
        }
        case 102: {
            activate();
            break;
        }
        case 101: {
                    // A negative params[3] blocks further hits. Each accepted hit sets it to -4,
                    // and damage kinds other than 0 to 2 still pass through with no reduction.
                    if (params[3] >= 0) {
                    if (damageKind == 0) {
                        cooldown -= 10;
                    } else if (damageKind == 1) {
                        cooldown -= 20;
                    } else if (damageKind == 2) {
                        cooldown -= 30;
                    }
                    if (cooldown <= 0) {
                        setAnim(16);
                        state = 3;
                        spawnSplash(0, posX, posY);
                    } else {
                        setAnim(21 + scratch2[8]);
                    }
                    params[3] = -4;
            }
            break;
        }
        case 42: {
            if (state != 1) {
                break;
            }
            state = 0;
            facing = 2;
            animId = 22;
            break;
        }
        case 65: {
            setAnim(4);
            // target must be non-null when action 65 arrives.
            target.handleAction(50, 0, 18);
            break;
        }
        }
    }

    private void hitByAttack(int hitKind) {
        // Hits count only while animation 0 plays. Kind 5 takes 20, and any other kind empties
        // cooldown at once.
        if (animId == 0) {
            if (hitKind == 5) {
                cooldown -= 20;
            } else {
                cooldown = 0;
            }

            if (cooldown <= 0) {
                setAnim(2);
            } else {
                setAnim(1);
            }
        }
    }

    private void enterStunned() {
        state = 0;
        facing = 6;
        setAnim(15);
    }

    /**
     * The parameter named state is not stored in the state field. The field is zeroed and the
     * value waits in facing until resumeState copies it across on the animation's last frame.
     */
    final void setActionState(int kind, int state) {
        setAnimState(kind);
        this.state = 0;
        facing = state;

        // Entering state 6 or 12 also clears cooldown and params[10].
        if (state == 6 || state == 12) {
            cooldown = 0;
            params[10] = 0;
        }
    }

    // Walks the line in half-tile steps and fails on the first blocking tile.
    static boolean isPathClear(int x1, int y1, int x2, int y2) {
        // Positions are fixed point with 8 fractional bits and tiles are 22 px, so this samples
        // about two points per tile crossed. For example, dx = 66 and dy = 10 give 3 tiles, so 6
        // steps of 11 px each. The start tile is never tested, and the last sample lands on the
        // end point.
        int dx = x2 - x1;
        int dy = y2 - y1;

        int steps = Math.max(Math.abs(dx / 22), Math.abs(dy / 22)) << 1;
        // A move shorter than one tile on both axes truncates to 0 steps, so it is forced to a
        // single sample at the end point.
        int stepCount = (steps < 1) ? 1 : steps;

        int stepX = (dx << 8) / stepCount;
        int stepY = (dy << 8) / stepCount;

        int curX = x1 << 8;
        int curY = y1 << 8;

        for (int n = 0; n < stepCount; n++) {
            curX += stepX;
            curY += stepY;
            int tileX = (curX >> 8) / 22;
            int tileY = (curY >> 8) / 22;
            if (isBlockingTile(World.tileAt(tileX, tileY))) {
                return false;
            }
        }

        return true;
    }

    public final void applyOffset() {
        if (params == null) {
            return;
        }
        if (params[0] == 0 && params[1] == 0) {
            return;
        }
        posX += params[0];
        posY += params[1];
        move();
    }

    void resumeState() {
        // facing holds the pending state and becomes the current state only once the current
        // animation has finished.
        if (isLastFrame()) {
            state = facing;
            facing = 0;
        }
    }

        final void applyCameraPull() {
                int pull = 0;

        if (kind == 19211) {
            pull = params[14];
        } else if (kind == 2112) {
            pull = 100;
        } else if (kind == 17168) {
            pull = params[8];
        } else if (kind == 19212) {
            pull = params[14];
        } else if (kind == 42) {
            pull = params[5];
        }

        if (pull == 0) {
            return;
        }

        // pull is a percentage. It is halved when the player cannot see this entity, except for
        // kind 2112, which always pulls at 100.
        if (!player.canSee(this) && kind != 2112) {
            pull /= 2;
        }

        int diffX = (player.bounds[0] + player.bounds[2]) / 2 - posX;
        int diffY = player.bounds[3] - posY;

        // Entities farther than 40960 from the player's foot point add no camera sample.
        if (World.distance((diffX > 0) ? diffX : -diffX, (diffY > 0) ? diffY : -diffY) > 40960) {
            return;
        }

        // Each sample is the player's centre moved pull percent of the way toward this entity. At
        // pull 50 it is the midpoint.
        World.cameraSumX += (player.bounds[0] + player.bounds[2]) / 2 + ((posX - (player.bounds[0] + player.bounds[2]) / 2) * pull / 100);
        World.cameraSumY += player.bounds[3] + ((posY - player.bounds[3]) * pull / 100);
        World.cameraSamples++;
    }

        final boolean hasSpriteIndex() {
                if (lastAnim != -1) {
                        return true;
                }
                return false;
        }

    /**
     * The layout is fixed: 0 lastAnim, 1-2 position, 3-4 aim, 5 flags, 6 state, 7 facing, 9-12
     * animation and timer, then params from 13 and scratch2 after them. With 24 params and 10
     * scratch values the array holds 47 ints.
     */
    final int[] saveState() {
        int paramCount = (params != null) ? params.length : 0;
        int scratchCount = (scratch2 != null) ? scratch2.length : 0;

        int[] state = new int[13 + paramCount + scratchCount];

        state[0] = lastAnim;

        state[1] = posX;
        state[2] = posY;

        state[3] = aimX;
        state[4] = aimY;

        state[5] = flags;
        state[6] = this.state;

        // Kind 35 is always saved in state 0, whatever state it is in now.
        if (kind == 35) {
            state[6] = 0;
        }

        state[7] = facing;

        state[9] = animId;
        state[10] = animStep;
        state[11] = animLoop;
        state[12] = timer;

        for (int i = 0; i < paramCount; i++) {
            state[13 + i] = params[i];
        }

        for (int i = 0; i < scratchCount; i++) {
            state[13 + paramCount + i] = scratch2[i];
        }

        return state;
    }

    /**
     * This reads the layout written by saveState. params and scratch2 must have the same lengths
     * as when saved, because the scratch2 offset depends on params.length. Slot 0 is not read
     * back.
     */
    final void loadState(int[] data) {
        posX = data[1];
        posY = data[2];

        aimX = data[3];
        aimY = data[4];

        flags = data[5];
        state = data[6];
        facing = data[7];

        animId = data[9];
        animStep = data[10];
        animLoop = data[11];

        timer = data[12];

        int paramCount = (params != null) ? params.length : 0;
        int scratchCount = (scratch2 != null) ? scratch2.length : 0;

        for (int i = 0; i < paramCount; i++) {
            params[i] = data[13 + i];
        }

        for (int i = 0; i < scratchCount; i++) {
            scratch2[i] = data[13 + paramCount + i];
        }
    }

        final boolean isDisabled() {
        // An inactive entity counts as disabled only if it carries the defeated flag and bit 0 of
        // collisionMask.
        if (!isActive()) {
            if ((flags & 0x40000000) == 0) {
                return false;
            }
        }
        if ((collisionMask & 1) != 0) {
            return true;
        }
        return false;
    }

        final Entity spawnChild(int type, int dx, int dy) {
        // Child coordinates are in whole pixels, and the constructor is given pixels rather than
        // fixed point.
        int cx = (posX >> 8) + dx;
        int cy = (posY >> 8) + dy;

        Entity ent = null;

        int childKind = 0;

        if (type == 0) {
            childKind = 0;
        } else if (type == 1) {
            childKind = 6;
        } else if (type == 2) {
            childKind = 34;
        } else if (type == 3) {
            childKind = 4;
        } else if (type == 4) {
            // The roll splits about 30 % kind 15, 40 % kind 18 and the rest kind 12.
            int roll;
            if ((roll = World.random(0, 100)) < 30) {
                childKind = 15;
            } else if (roll > 60) {
                childKind = 12;
            } else {
                childKind = 18;
            }
        } else if (type == 5) {
            // Kind 13 plus a multiple of 3, picked by World.random(0, 2).
            childKind = 13 + World.random(0, 2) * 3;
        } else if (type == 6) {
            childKind = 22;
        } else if (type == 7) {
            childKind = 26;
        } else if (type == 8) {
            childKind = 28;
                } else {
                        return null;
                }

        Object o = null;

        if (type == 5) {
            int life = World.random(30, 40);

            // Particles from kind 19212 use mode 0 with a wider horizontal speed range. All others
            // use mode 1.
            int mode = (kind == 19212) ? 0 : 1;

            // The range is negative, so the random sign picks the direction. speedY is always
            // negative.
            int speedX = ((World.random(-3, 3) > 0) ? -1 : 1 ) * World.random(-2048,-1024);
            int speedY = -World.random(4096, 5120) << 1;

            if (mode == 1) {
                speedX = ((World.random(-3, 3) > 0) ? -1 : 1 ) * World.random(-1024,-512);
            }

            int[] data = {childKind, 0, 40, -1, speedX, speedY, life, mode};

            ent = new Entity(29, 28, cx, cy, data);

            ent.flags |= 0x40000000;

            ent.setAnim(params[0]);
            ent.think();
        } else {
            int[] data = {childKind, 0, 30, -1};

            ent = new Entity(29, 28, cx, cy, data);

            ent.flags |= 0x40000000;

            ent.setAnim(params[0]);
                }

        return ent;
    }

    final void spawnSparks() {
        int count = World.random(4, 8);

        for (int i = 0; i < count; i++) {
            spawnChild(5,  World.random(-5, 5),  World.random(0, -5));
        }
    }

    private void spawnDebris() {
        int count = World.random(5, 9);

        for (int i = 0; i < count; i++) {
            spawnChild(5,  World.random(-4, 4),  World.random(2, 7));
        }
    }

    final void applyItemEffect(int item) {
        // Only items 0, 1, 2 and 4 have effects, and item 0 alone skips onItemCollected.
        if (item == 0) {
            World.score++;
            return;
        }

        if (item == 1) {
            World.onItemCollected(-1);
            player.cooldown = Hero.baseHealth;
            return;
        }

        if (item == 4) {
            World.onItemCollected(-1);

            // The score grows by 1, 2 or 3 according to the animation group, and the player's
            // params[44] is kept equal to that gain.
            if (animId == 15 || animId == 16 || animId == 17) {
                World.score++;
                ((Entity) player).params[44]++;
            } else if (animId == 18 || animId == 19 || animId == 20) {
                World.score += 2;
                ((Entity) player).params[44] += 2;
            } else if (animId == 12 || animId == 13 || animId == 14) {
                World.score += 3;
                ((Entity) player).params[44] += 3;
            }
        } else if (item == 2) {
            World.onItemCollected(-1);
            ((Entity) player).params[20] += 2;
        }
    }

    private void growFrameArray() {
        // params must have at most 8 entries, or the copy runs past the new array. routes gets
        // params[3] + 1 slots.
        int[] grown = new int[8];
        for (int i = 0; i < params.length; i++) {
            grown[i] = params[i];
        }
        params = grown;
        routes = new int[params[3] + 1][];
    }

        final void startFall() {
        params[3] -= 8;
        // params[14] stays one below params[3], the same rule initFromData sets up.
        params[14] = params[3] - 1;
        params[17] = 1;
        Entity.spawn(24, (params[15] > 0) ? 13 : 12, params[18], params[19], 10, 0);
    }

        public final void positionNear(Entity other) {
        // 2304 is 9 px in fixed point, so each unit of params[14] places the other entity 9 px
        // farther along the angle.
        int dist = params[14] * 2304;
        int angle = params[13] >> 8;

        int unitX = World.cos(angle);
        int unitY = World.sin(angle);

        int offX = (dist * unitX) >> 8;
        int offY = (dist * unitY) >> 8;

        other.posX = posX + offX;
        // 16896 puts the other entity 66 px below the computed point.
        other.posY = posY + offY + 16896;
    }

    private void initFromData(int[] data) {
        setFacing(data[1]);

        params = new int[24];
        // data may hold at most 24 values, and the rest of params stays zero.
        for (int i = 0; i < data.length; i++) {
                params[i] = data[i];
        }
        baseSpeed = data[2];
        params[14] = params[3] - 1;
            // The angle is kept with 8 fractional bits, so positionNear shifts it back down.
            params[13] = params[4] << 8;
            if (params[4] != 0) {
                    state = 0;
            } else {
                    state = 1;
            }
    }

    private static void markTiles(int kind, int[] bounds) {
        // Edges are moved half a tile (11 px) inward, so only tiles whose centre lies inside the
        // bounds are marked. For example, bounds of 10 to 60 px give tiles 0 to 2.
        int x1 = ((bounds[0] >> 8) + 11) / 22;
        int y1 = ((bounds[1] >> 8) + 11) / 22;
        int x2 = ((bounds[2] >> 8) - 11) / 22;
        int y2 = ((bounds[3] >> 8) - 11) / 22;

        if (x1 < 0) {
            x1 = 0;
        }

        if (y1 < 0) {
            y1 = 0;
        }

        if (x2 >= World.layerColumns[3]) {
            x2 = World.layerColumns[3] - 1;
        }

        if (y2 > World.layerRows[3]) {
            y2 = World.layerRows[3] - 1;
        }

        for (; x1 <= x2; x1++) {
            for (int ty = y1; ty <= y2; ty++) {
                World.setTile(x1, ty, kind);
            }
        }
    }

        private void initCompact(int[] data) {
        params = new int[4];
            for (int i = 0; i < data.length; i++) {
                params[i] = data[i];
            }
        baseSpeed = params[2];
            snapToGrid();
    }

        private void snapToGrid() {
        // 5632 is one 22 px tile in fixed point. Adding half a tile rounds to the nearest
        // boundary, so 8000 becomes 5632.
        posX = ((posX + 2816) / 5632) * 5632;
    }

    final void snapYToGrid() {
        // After rounding, the entity is lifted 2 px, which is 512, off the tile boundary.
        posY = ((posY + 2816) / 5632) * 5632 - 512;
    }

    private void alignToSide(Entity other, int unused) {
        int side;

        int dx1 = posX - other.bounds[0];
        int dx2 = posX - other.bounds[2];

        if (((dx1 > 0) ? dx1 : -dx1) < ((dx2 > 0) ? dx2 : -dx2)) {
            side = -1;
        } else {
            side = 1;
        }

        // The entity lands two tiles (44 px) from the other's centre, on the side of whichever
        // bound edge is nearer.
        posX = other.posX + side * 11264;
    }

    private static int minDistance(int a, int b, int c) {
            int dist1 = ((a - c) > 0) ? a - c : -(a - c);
            int dist2 = ((b - c) > 0) ? b - c : -(b - c);

        return Math.min(dist1, dist2);
    }

    /**
     * The result is a shared static array, and the next call overwrites it. Callers must copy it
     * if they keep it.
     */
    final int[] getBounds2() {
        scratchRect[0] = posX - 3754;
        scratchRect[2] = posX + 3754;

        scratchRect[1] = posY - 5632;
        scratchRect[3] = posY + 5632;

        return scratchRect;
    }

        public final void resetCameraFlags() {
        int flagsValue;

        // Bits 1, 4, 2 and 8 pin the left, right, top and bottom camera limits to the map edges
        // for a 240 x 320 view.
        if (((flagsValue = params[2]) & 1) != 0) {
            World.cameraMinX = 0;
        }

        if ((flagsValue & 4) != 0) {
            World.cameraMaxX = World.mapColumns * 22 - 240;
        }

        if ((flagsValue & 2) != 0) {
            World.cameraMinY = 0;
        }

        if ((flagsValue & 8) != 0) {
            World.cameraMaxY = World.mapRows * 22 - 320;
        }

        if (target != null) {
            target.state = 2;
        }

        if (partner != null) {
            partner.state = 2;
        }
    }

        public final void clampToCamera(Entity other) {
        int flagsValue;

        if (((flagsValue = params[2]) & 1) != 0) {
            // Keeps the other entity at least 33 px (8448) inside the pinned left or right view
            // edge.
            if (other.posX < (World.cameraMinX << 8) + 8448) {
                other.posX = (World.cameraMinX << 8) + 8448;
            }
        }

        if ((flagsValue & 4) != 0) {
            if (other.posX > ((World.cameraMaxX + 240) << 8) - 8448) {
                other.posX = ((World.cameraMaxX + 240) << 8) - 8448;
            }
        }
    }

    final void spawnProjectile(int x, int y, int data) {
        int[] init = {data};

        Entity ent = new Entity(40, 33, x >> 8, y >> 8, init);

        ent.flags = flags;
        ent.setAnim(ent.params[0]);
    }

    private void updateLinks() {
        // Links are resolved only when this entity first becomes the active actor.
        if (activeActor != this) {
                activeActor = this;

                if (params[3] != -1 && World.findEntity(params[3]) != null) {
                        activeActor.target = World.findEntity(params[3]);
                }

            if (params[4] != -1 && World.findEntity(params[4]) != null) {
                        activeActor.partner = World.findEntity(params[4]);
            }
        }

        // Once a cutscene has started, params[2] counts up from 20 on each call.
        if (params[2] >= 20) {
            params[2]++;
        }

        if (World.cutsceneStarting) {
            World.cutsceneCache = null;

            if (World.cutsceneActors == null) {
                World.cutsceneActors = new Entity[10];
            }

            if (params.length >= 4) {
                // Linked ids start at params[4], and the player is always appended last. The array
                // holds 10 entries, so at most 9 linked actors fit.
                for (int i = 4; i < params.length; i++) {
                    if (params[i] != -1) {
                            Entity linked = World.findEntity(params[i]);

                        if (linked != null) {
                            if (linked.kind == 48 || linked.isActive() || (linked.flags & 0x400000) != 0) {
                                World.cutsceneActors[World.cutsceneActorCount++] = linked;
                            }
                        }
                    }
                }
            }

            World.cutsceneActors[World.cutsceneActorCount++] = player;
            World.cutsceneStarting = false;
            params[2] = 20;

            if (World.cutsceneData != null) {
                ((int[]) World.cutsceneData[0])[3] = 0;
            }
        }

        if (World.cutsceneEnding) {
            // Ending the cutscene returns the world to mode 3 and sets params[2] to -1, which
            // stops the counter.
            World.mode = 3;
            params[2] = -1;

            World.cutsceneActors = null;
            World.cutsceneActorCount = 0;
            World.cutsceneCache = null;
            World.cutsceneEnding = false;
        }
    }

    private void throwTarget() {
        if (target == null && params[3] != -1) {
            target = World.findEntity(params[3]);
        }

        if (state == 0) {
            resumeState();
            return;
        }

        if (state == 1) {
            if (target != null && intersects(player.bounds, target.bounds)) {
                state = 0;
                facing = 2;
                animId = 22;
            }
        } else if (state == 2) {
            if (intersects(player.bounds, bounds)) {
                player.handleAction(999, flags & 1, 1);
            }

            for (int i = 0; i < World.entityCount; i++) {
                Entity other = World.entities[i];
                if (other.kind == 19211 || other.kind == 19212) {
                        // Each overlap test first raises the top edge of the other entity's bounds
                        // by 10 px, changing those bounds in place.
                        other.bounds[1] -= 2560;
                    if (intersects(other.bounds, bounds)) {
                        if (other.kind == 19211) {
                                other.handleAction(999, flags & 1, 1);
                        } else if (other.kind == 19212) {
                                other.handleAction(999, flags & 1, 1);
                        }
                    }
                }
            }

            if (!isAnimating()) {
                clearState();
                state = 0;
                facing = 3;
                animId = 23;
            }
        } else if (state == 3) {
            setAnim(24);

            // State 3 removes the entity once its final animation frame is reached.
            if (isLastFrame()) {
                World.removeEntity(this);
            }
        }
    }
    }
