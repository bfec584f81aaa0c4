/**
 * A game object whose per-tick behaviour is selected by entityType. The meaning of params depends
 * on the type.
 */
public class Entity {
    int posX;
    int posY;
    int priority;
    int entityType;
    int stateFlags;
    int id = 999;
    int frameFlags;
    int tag = -1;
    int state;
    int side;
    int stateTimer;
    int health;
    Object[] frames;
    int animId;
    int animFrame;
    int frameTick;
    int[] bounds;
    int[] params;
    private int[][] particles;
    Entity target;
    Entity partner;
    static Hero player;
    static boolean enabled = false;
    static Entity nearestItem;
    static Entity activeActor;
    static int eyeOffsetY = 11;
    private Object[] altFrames;
    private static int[] bobOffsets = {0, -1, -2, -3, -4, -5, -4, -3, -2, -1};
    private static int lastIndex;
    private static int cachedIndex = -1;
    private static int activeId = -1;
    // (cos, sin) pairs in 1/256 units, 16 directions
    private static int[] angleTable = {256, 0, 236, -98, 181, -181, 98, -236, 0, -256, -98, -236, -181, -181, -236, -98, -256,
            0, -236, 98, -181, 181, -98, 236, 0, 256, 98, 236, 181, 181, 236, 98};
    int[] attributes;
    private static int[] scratchX = new int[3];
    private static int[] scratchY = new int[3];
    private static int cachedCount;
    private static int spawnCount;
    private static int allocStamp;
    private static int[] tempRect = new int[4];
    private static int[] hitRect = new int[4];
    private static int[] clipRect = new int[4];
    private static int lastHitX;
    private static int lastHitY;
    private static int[][] dirOffsets = {{0, -4, 4, -2, 2}, {-4, -2, -2, 4, 4}};

    /**
     * Per-tick update: branches on entityType, then advances the animation. Positions are in 1/256
     * px and are shifted by 8 to get pixels.
     */
    void think() {
        // Both early returns skip the timer and animation update, so the entity is fully frozen.
        if ((this.stateFlags & 0x40000) != 0) {
            return;
        }
        if (player.animId == 212) {
            return;
        }
        // The stateTimer == -1 checks below fire on the tick this counter passes from 0 to -1.
        this.stateTimer--;
        switch (this.entityType) {
            case 7:
                {
                    if (this.state == 1) {
                        Game.removeEntity(this);
                        break;
                    }
                    if (this.params[4] == 0) {
                        this.setAnim(6 + animOffsetFor(this.params[7]));
                    }
                    if (this.params[4] == 9) {
                        this.setAnim(10);
                    }
                    if (this.params[4] == 4) {
                        this.setAnim(16 + this.params[7]);
                    }
                    int oldX = this.posX;
                    int oldY = this.posY;
                    // Keeps the previous position in params[5..6] before moving.
                    this.params[5] = this.posX;
                    this.params[6] = this.posY;
                    // The entity is removed once bit 1 of frameFlags is clear.
                    if ((this.frameFlags & 1) == 0) {
                        Game.removeEntity(this);
                        break;
                    }
                    this.posX += this.params[0];
                    this.posY += this.params[1];
                    this.params[0] += this.params[2];
                    this.params[1] += this.params[3];
                    // Movement is explicit Euler: the position takes the old velocity, then the
                    // velocity takes params[2..3]. target is dereferenced here, so a type-7 entity
                    // must have it set before its first tick.
                    if (this.target.entityType == 19211 && this.target.params[19] == 1 && this.params[3] == 0) {
                        this.moveTo(this.posX + (Game.isActive(this.target.target) ? this.target.target.params[10] : 0), this.posY);
                    }
                    if (!this.hitsAt(oldX, oldY) && this.hitsAt((oldX + this.posX) / 2, (oldY + this.posY) / 2)) {}
                    break;
                }
            case 8:
                {
                    if (this.params[1] == 0 && this.isAnimDone()) {
                        // Clears the player's reference before removal so it never points at a
                        // removed entity.
                        if (player.target == this) {
                            player.target = null;
                        }
                        Game.removeEntity(this);
                    }
                    break;
                }
            case 9:
            case 102:
                {
                    if (this.stateTimer == -1) {
                        this.setAnim(this.params[0]);
                    }
                    this.moveAlong(this.params[1]);
                    // remember the item of this kind closest to the player
                    if (this.frames != null && this.frames == Game.frameTable[12] && this.animId == 17) {
                        if (nearestItem == null) {
                            nearestItem = this;
                            break;
                        }
                        if (Game.approxDistance(this.posX - player.posX, this.posY - player.posY)
                                < Game.approxDistance(nearestItem.posX - player.posX, nearestItem.posY - player.posY)) {
                            nearestItem = this;
                        }
                    }
                    break;
                }
            case 18:
                {
                    // The falling object bounces while params[3] is positive, rising faster as it
                    // counts down (-256, -512, then -1024). After that it keeps counting and is
                    // removed after 50 more ticks, or at once if params[4] is 1.
                    if (this.posY > this.params[0] && this.params[2] > 0) {
                        if (this.params[3] <= 0) {
                            this.params[3]--;
                            if (this.params[3] > -50 && this.params[4] != 1) {
                                break;
                            }
                            Game.removeEntity(this);
                            break;
                        }
                        if (this.params[3] == 3) {
                            this.params[2] = -256;
                        } else if (this.params[3] == 2) {
                            this.params[2] = -512;
                        } else {
                            this.params[2] = -1024;
                        }
                        this.params[3]--;
                        // Moves the bounce line to the midpoint of the current position and the
                        // old line, e.g. posY 5120 and params[0] 4096 give 4608.
                        this.params[0] = this.posY + this.params[0] >> 1;
                    }
                    if ((this.stateFlags & 1) == 0) {
                        this.posX -= this.params[1];
                    } else {
                        this.posX += this.params[1];
                    }
                    this.posY += this.params[2];
                    // Gravity is 512 (2 px) per tick, added after the move.
                    this.params[2] += 512;
                    break;
                }
            case 19:
                this.triggerNeighbors(false);
                break;
            case 20:
                this.triggerNeighbors(true);
                break;
            case 22:
                {
                    if (this.params[1] == 1) {
                        // Parallax: layerX runs from 0 to params[2] as the camera centre crosses
                        // the base layer. The sprite stays fixed in that scrolled layer.
                        int layerX = (Game.camX + 120) * this.params[2] / Game.layerWidths[0];
                        int layerY = (Game.camY + 160) * this.params[3] / Game.layerHeights[0];
                        // Shift binds looser than plus, so the whole pixel sum is shifted into
                        // 1/256 units. The layer scroll position is the camera centre (camX + 120)
                        // scaled by params[2] over the base layer width.
                        this.posX = Game.camX + 120 + (this.params[4] - layerX) << 8;
                        this.posY = Game.camY + 160 + (this.params[5] - layerY) << 8;
                        this.updateBounds();
                        // The sprite shows its alternate animation while the player's position, or
                        // the point 88 px (22528) above it, lies inside the bounds.
                        if (!contains(player.posX, player.posY, this.bounds) && !contains(player.posX, player.posY - 22528, this.bounds)) {
                            this.setAnim(this.params[0]);
                            break;
                        }
                        this.setAnim(this.params[0] + 1);
                        break;
                    }
                    this.setAnim(this.params[0]);
                    break;
                }
            case 24:
                this.updateType24();
                break;
            case 25:
                {
                    // One-shot: fires its area trigger on its first tick, then removes itself.
                    this.triggerInArea(this.params[2], this.bounds);
                    Game.removeEntity(this);
                    break;
                }
            case 26:
                {
                    if (this.isAnimDone()) {
                        Game.removeEntity(this);
                        // Only the effect played from frameTable[34] clears the player's effect
                        // flag.
                        if (this.frames == Game.frameTable[34]) {
                            player.effectActive = false;
                        }
                    }
                    break;
                }
            case 27:
                {
                    Entity[] watched = new Entity[3];
                    Entity[] linked = new Entity[3];
                    for (int i = 0; i < 3; i++) {
                        watched[i] = Game.findEntity(this.params[i + 1]);
                    }
                    boolean allMet = false;
                    boolean forward = this.params[0] < 10;
                    // Modes 0, 1, 2 and 6 toggle the linked entities. Modes 3, 4, 5 and 7 end the
                    // level instead.
                    boolean toggleLinked = !(this.params[0] % 10 > 2 && this.params[0] % 10 != 6);
                    int mode = this.params[0] % 10;
                    // A slot whose id is negative is skipped. If all three are negative, allMet
                    // stays false and the trigger never fires.
                    for (int k = 0; k < 3; k++) {
                        if (mode != 0 && mode != 3) {
                            if (mode != 4 && mode != 1) {
                                if (mode != 5 && mode != 2) {
                                    if ((mode == 6 || mode == 7) && this.params[k + 1] >= 0) {
                                        Entity other = watched[k];
                                        if (other == null || !other.isTriggered() || !(other.frames != null
                                                && other.frames == Game.frameTable[12] && (other.animId == 32 || other.animId == 16))) {
                                            allMet = false;
                                            break;
                                        }
                                        allMet = true;
                                    }
                                } else if (this.params[k + 1] >= 0) {
                                    if (watched[k] == null || watched[k].isTriggered()) {
                                        allMet = false;
                                        break;
                                    }
                                    allMet = true;
                                }
                            } else if (this.params[k + 1] >= 0) {
                                if (watched[k] == null || !watched[k].isTriggered()) {
                                    allMet = false;
                                    break;
                                }
                                allMet = true;
                            }
                        } else if (this.params[k + 1] >= 0) {
                            if (watched[k] != null && !watched[k].isDefeated()) {
                                allMet = false;
                                break;
                            }
                            allMet = true;
                        }
                    }
                    if (allMet) {
                        if (!toggleLinked) {
                            // Only the first non-negative target in params[4..6] is used.
                            for (int k = 0; k < 3; k++) {
                                if (this.params[k + 4] >= 0) {
                                    if (forward) {
                                        Game.jumpToLevel(this.params[k + 4]);
                                        break;
                                    }
                                    Game.completeLevel();
                                    break;
                                }
                            }
                        } else {
                            for (int k = 0; k < 3; k++) {
                                linked[k] = Game.findEntity(this.params[k + 4]);
                                if (linked[k] != null) {
                                    if (forward) {
                                        linked[k].activate();
                                    } else {
                                        linked[k].deactivate();
                                    }
                                }
                            }
                        }
                        // Once its conditions are met, this trigger acts once and removes itself.
                        Game.removeEntity(this);
                    }
                    break;
                }
            case 28:
                {
                    int duration;
                    // This value uses a fixed 24-tick duration. Otherwise the low 10 bits select
                    // the message whose length sets the duration.
                    if (this.params[2] == 12368) {
                        duration = 24;
                    } else {
                        duration = Game.messageLength(this.params[2] & 0x3ff);
                    }
                    if (intersects(this.getBounds(), player.getBounds())) {
                        // The prompt is shown once per entry. Hero.prompt.target records which
                        // trigger owns it, and leaving clears it only for the owner.
                        if (Hero.prompt.target != this) {
                            player.showMessage(0, this.params[2], duration, false, this.params[6], this.params[5], this.params[3] != 0, this.params[4] != 0);
                            Hero.prompt.target = this;
                        }
                        break;
                    }
                    if (Hero.prompt.target == this) {
                        Hero.prompt.target = null;
                        Hero.clearPrompt();
                    }
                    break;
                }
            case 29:
                {
                    if (this.stateTimer == -1) {
                        this.setAnim(this.params[0]);
                    }
                    // drift toward the player's centre when close
                    if (this.animId == 15 || this.animId == 12 || this.animId == 18) {
                        int centerX = player.bounds[0] + player.bounds[2] >> 1;
                        int centerY = player.bounds[1] + player.bounds[3] >> 1;
                        int dx = centerX - this.posX;
                        int dy = centerY - this.posY;
                        int distance;
                        // Within 80 px (20480), the item steps about 12 px per tick toward the
                        // player's centre. The divisor is kept at 1 or more to avoid dividing by
                        // zero.
                        if ((distance = Game.approxDistance(dx, dy)) < 20480) {
                            int divisor = distance <= 0 ? 1 : distance;
                            this.posX += dx * 12 / divisor << 8;
                            this.posY += dy * 12 / divisor << 8;
                        }
                    }
                    // bounce off neighbouring tiles until the timer runs out
                    if (this.animId == 16 || this.animId == 13 || this.animId == 19) {
                        this.params[6]--;
                        boolean expired = this.params[6] <= 0;
                        // Tiles are 22 px, and positions are in 1/256 px.
                        int tileX = (this.posX >> 8) / 22;
                        int tileY = (this.posY >> 8) / 22;
                        boolean below = isWallTile(tileAt(tileX, tileY + 1));
                        boolean left = isWallTile(tileAt(tileX - 1, tileY));
                        boolean right = isWallTile(tileAt(tileX + 1, tileY));
                        boolean above = isWallTile(tileAt(tileX, tileY - 1));
                        // While params[7] is non-zero, the bouncing animations 16, 13 and 19
                        // cannot be collected. It is cleared once the timer reaches 26.
                        if (this.params[6] <= 26) {
                            this.params[7] = 0;
                        }
                        // On expiry over solid ground, the item stops, snaps down and is lifted 2
                        // px (512).
                        if (expired && below) {
                            this.params[4] = 0;
                            this.params[5] = 0;
                            this.snapToGround();
                            this.posY -= 512;
                        } else {
                            // Horizontal speed is pushed toward zero by a random amount each tick.
                            // Gravity adds 2048..2560 and is capped at 10240 (40 px per tick).
                            this.params[4] += (this.params[4] > 0 ? -6 : 6) * Game.randRange(256, 768) / 100;
                            this.params[5] += Game.randRange(2048, 2560);
                            if (this.params[5] >= 10240) {
                                this.params[5] = 10240;
                            }
                        }
                        // The vertical cases come first in this chain, so a floor or ceiling
                        // bounce takes precedence over a wall bounce in the same tick.
                        if (below && !expired && !above) {
                            if (this.params[5] > 0) {
                                // Reverses downward speed and keeps 70% of it, e.g. 10240 becomes
                                // -7168.
                                this.params[5] = -this.params[5] * 7 / 10;
                            }
                        } else if (!below && !expired && above) {
                            if (this.params[5] < 0) {
                                this.params[5] = -this.params[5] * 7 / 10;
                            }
                        } else if (left && !expired) {
                            if (this.params[4] < 0) {
                                this.params[4] = -this.params[4];
                            }
                        } else if (right && !expired && this.params[4] > 0) {
                            this.params[4] = -this.params[4];
                        }
                        this.posX += this.params[4];
                        this.posY += this.params[5];
                    }
                    if (intersects(this.getBounds(), player.getBounds())) {
                        if (this.animId == 0) {
                            this.setAnim(1);
                            this.collect(0);
                        } else if (this.animId == 34) {
                            this.setAnim(35);
                            this.collect(2);
                        } else if (this.animId == 4) {
                            this.setAnim(5);
                            this.collect(3);
                        } else if (this.animId == 6) {
                            this.setAnim(7);
                            this.collect(1);
                        } else if (this.animId == 8) {
                            this.setAnim(9);
                            ((Entity) player).params[9] = this.id;
                        } else if (this.animId == 36) {
                            this.setAnim(37);
                            ((Entity) player).params[9] = this.id;
                        } else if (this.animId != 15 && this.animId != 12 && this.animId != 18 && this.animId != 17 && this.animId != 14 && this.animId != 20
                                && (this.animId != 16 && this.animId != 13 && this.animId != 19 || this.params[7] != 0)) {
                            if (this.animId == 22) {
                                this.setAnim(23);
                                ((Entity) player).params[9] = this.id;
                            }
                        } else {
                            this.collect(4);
                            this.setAnim(21);
                        }
                    } else {
                        if (this.animId == 9) {
                            // The player's claim in params[9] is cleared only if this entity still
                            // owns it, so another item's claim survives.
                            if (((Entity) player).params[9] == this.id) {
                                ((Entity) player).params[9] = -1;
                            }
                            this.setAnim(8);
                        }
                        if (this.animId == 37) {
                            if (((Entity) player).params[9] == this.id) {
                                ((Entity) player).params[9] = -1;
                            }
                            this.setAnim(36);
                        } else if (this.animId != 16 && this.animId != 13 && this.animId != 19 || this.params[6] >= -12) {
                            if (this.animId == 23) {
                                if (((Entity) player).params[9] == this.id) {
                                    ((Entity) player).params[9] = -1;
                                }
                                this.setAnim(22);
                            }
                        } else if (this.animId == 16) {
                            this.setAnim(17);
                        } else if (this.animId == 13) {
                            this.setAnim(14);
                        } else if (this.animId == 19) {
                            this.setAnim(20);
                        }
                    }
                    // Frame 0 at tick 0 happens once per animation pass, so emit runs once per
                    // loop.
                    if (this.animId == 10 && this.animFrame == 0 && this.frameTick == 0) {
                        this.emit(this.params[3], 0, 0);
                    }
                    if (this.animId == 38 && this.animFrame == 0 && this.frameTick == 0) {
                        this.emit(this.params[3], 0, 0);
                    }
                    if (this.animId == 24 && this.frameTick == 0 && this.animFrame == 8) {
                        Game.playSound(17);
                    }
                    if (this.isAnimDone()) {
                        if (this.animId == 1 || this.animId == 3 || this.animId == 5 || this.animId == 7 || this.animId == 17 || this.animId == 14 || this.animId == 20
                                || this.animId == 21 || this.animId == 35) {
                            Game.removeEntity(this);
                        }
                        if (this.animId == 24) {
                            // When animation 24 finishes, the item switches to 25 and releases its
                            // contents once.
                            this.setAnim(25);
                            this.releaseContents();
                        }
                    }
                    break;
                }
            case 30:
                {
                    // update live particles, then spawn new ones into free slots
                    boolean allGone = true;
                    for (int slot = 0; slot < this.particles.length; slot++) {
                        if (this.particles[slot] != null) {
                            allGone = false;
                        }
                        int[] particle = this.particles[slot];
                        boolean alive;
                        if (particle != null) {
                            particle[10] = particle[1];
                            particle[11] = particle[2];
                            particle[3] += this.params[3];
                            // particle[9] starts at 269, so the speed is multiplied by 269/256
                            // (about 1.05) each tick after acceleration.
                            particle[3] = particle[3] * particle[9] / 256;
                            particle[4] += this.params[4];
                            particle[4] = particle[4] * particle[9] / 256;
                            // A particle dies as soon as its x velocity points against the sign of
                            // params[5].
                            if (this.params[5] > 0 && particle[3] < 0 || this.params[5] < 0 && particle[3] > 0) {
                                particle[8] = 0;
                                alive = false;
                            } else {
                                particle[1] += particle[3];
                                particle[2] += particle[4];
                                // Life starts at 55..255 and drops 12 per tick, so a particle
                                // lasts about 5 to 22 ticks.
                                particle[7] -= 12;
                                if (particle[7] <= 0) {
                                    particle[8] = 0;
                                    alive = false;
                                } else {
                                    if (this.params[2] != 0) {
                                        // Dividing by 5632 (22 px × 256) turns a fixed-point
                                        // position into a tile index. Each axis is tested with the
                                        // other axis held at its old value, and a bounce happens
                                        // only if the old cell was open.
                                        if (!isSolid(tileAt(particle[10] / 5632, particle[11] / 5632)) && isSolid(tileAt(particle[1] / 5632, particle[11] / 5632))) {
                                            particle[1] = particle[10];
                                            particle[3] = -particle[3] * particle[9] / 256;
                                        }
                                        if (!isSolid(tileAt(particle[10] / 5632, particle[11] / 5632)) && isSolid(tileAt(particle[10] / 5632, particle[2] / 5632))) {
                                            particle[2] = particle[11];
                                            particle[4] = -particle[4] * 50 / 100;
                                        }
                                    }
                                    alive = true;
                                }
                            }
                        } else {
                            alive = true;
                        }
                        if (!alive) {
                            this.particles[slot] = null;
                        }
                    }
                    int budget = this.params[1];
                    // params[1] caps spawns per tick and params[0] caps the total. Both are
                    // counted down here.
                    for (int slot = 0; slot < this.particles.length && budget > 0 && this.params[0] > 0; slot++) {
                        if (this.particles[slot] == null) {
                            int[] particle = new int[14];
                            particle[1] = this.posX;
                            particle[2] = this.posY;
                            // A params[6] value other than 0 or 1 leaves the starting velocity at
                            // zero.
                            if (this.params[6] == 0) {
                                particle[5] = 2 * Game.randRange(1, 100) * Game.randRange(-5, 5) + 1;
                                particle[6] = 2 * Game.randRange(1, 100) * Game.randRange(-5, 5) + 1;
                            } else if (this.params[6] == 1) {
                                particle[5] = 30 * Game.randRange(20, 100) * 5 + 1;
                                particle[6] = 5 * Game.randRange(1, 100) * Game.randRange(-5, 5) + 1;
                            }
                            if (this.params[5] > 0 && particle[5] < 0) {
                                particle[5] = -particle[5];
                            }
                            if (this.params[5] < 0 && particle[5] > 0) {
                                particle[5] = -particle[5];
                            }
                            particle[7] = Game.randRange(0, 200) + 55;
                            particle[3] = particle[5];
                            particle[4] = particle[6];
                            particle[8] = 256;
                            particle[9] = 269;
                            this.particles[slot] = particle;
                            // Slot layout: [0] slot, [1..2] position, [3..4] velocity, [5..6]
                            // start velocity, [7] life, [8] 256 alive / 0 dead, [9] speed factor,
                            // [10..11] previous position.
                            this.particles[slot][0] = slot;
                            this.params[0]--;
                            budget--;
                        }
                    }
                    if (this.params[0] <= 0 && allGone) {
                        Game.removeEntity(this);
                    }
                    break;
                }
            case 32:
                {
                    this.setAnim(this.params[0]);
                    if (this.params[5] != -1 && this.target == null) {
                        this.target = Game.findEntity(this.params[5]);
                    }
                    break;
                }
            case 33:
                {
                    // swinging: params[13]/[15] angle and speed, params[22]/[23] a second sway
                    if (this.state != 0 && (this.params[15] != 0 || this.params[13] != 0 || this.params[22] != 0)) {
                        int oldSpeed = this.params[15];
                        if (this.params[8] == 2) {
                            this.params[13] += this.params[15] << 1;
                            this.params[15] -= Game.sinOf(this.params[13] >> 8) << 1;
                            this.params[22] += this.params[23] << 1;
                            this.params[23] -= Game.sinOf(this.params[22] >> 8) << 1;
                        } else {
                            this.params[13] += this.params[15];
                            this.params[15] -= Game.sinOf(this.params[13] >> 8);
                            this.params[22] += this.params[23];
                            this.params[23] -= Game.sinOf(this.params[22] >> 8);
                        }
                        // In mode 2 the rider's facing follows the swing. It is updated at the
                        // turning point, where the speed changes sign.
                        if (this.state == 2 && this.target == player && this.params[8] == 2 && oldSpeed * this.params[15] < 0) {
                            if (this.params[13] < 0) {
                                this.stateFlags |= 1;
                            } else {
                                this.stateFlags &= ~1;
                            }
                            player.refreshFacing();
                        }
                        int oldSide = this.side;
                        this.side = this.params[13] > 0 ? 1 : -1;
                        if (oldSide != this.side) {
                            // Each time the swing crosses the vertical, both speeds lose one
                            // eighth.
                            this.params[15] -= this.params[15] >> 3;
                            this.params[23] -= this.params[23] >> 3;
                        }
                    }
                    if (this.state == 2) {
                        if (this.params[16] > 0) {
                            this.params[16]--;
                        }
                        // Releases only after the countdown reaches 0 and while the swing is
                        // within 2048 (8 in sinOf units) of vertical.
                        if (this.params[16] == 0 && (this.params[13] > 0 ? this.params[13] : -this.params[13]) < 2048) {
                            player.updateType41();
                            this.releaseRider();
                            break;
                        }
                        if (this.target == player) {
                            player.updateType24();
                        }
                        if (this.state == 2) {
                            this.positionRider(this.target);
                            if (player == this.target && (((Entity) player).params[38] == 0
                                    || player.animId != 89 && player.animId != 88 && ((Entity) player).params[38] == 1)) {
                                player.updateType42();
                            }
                        }
                    } else {
                        // The release countdown is reloaded from params[7] whenever no one is
                        // riding.
                        this.params[16] = this.params[7];
                    }
                    if ((this.state == 1 && Hero.canGrab(player.animId) || this.state == 0 && player.animId == 115 && player.isAnimDone()) && player.target != this
                            && player.state != 19 && player.health > 0) {
                        Hero rider = player;
                        int grip;
                        if (rider.posY < this.posY) {
                            grip = -1;
                        } else {
                            // params[3] is the rope length in 9 px (2304) segments. Riders above
                            // the pivot, outside that reach, or more than 64 px past it cannot
                            // grab.
                            int reach = 2304 * this.params[3];
                            if (rider.posX > this.posX + reach) {
                                grip = -1;
                            } else if (rider.posX < this.posX - reach) {
                                grip = -1;
                            } else if (rider.posY > this.posY + reach + 16384) {
                                grip = -1;
                            } else {
                                int[] riderBox = rider.getBounds();
                                // The rider's test box becomes a 24 px strip on the side it faces.
                                if ((this.stateFlags & 1) != 0) {
                                    riderBox[0] = rider.posX - 6144;
                                    riderBox[2] = rider.posX;
                                } else {
                                    riderBox[0] = rider.posX;
                                    riderBox[2] = rider.posX + 6144;
                                }
                                int length = 2304 * this.params[14];
                                int angle = this.params[13] >> 8;
                                int tipX = length * Game.sinOf(angle) >> 8;
                                int tipY = length * Game.cosOf(angle) >> 8;
                                if (tipX > 0) {
                                    this.bounds[0] = this.posX - 1536;
                                    this.bounds[2] = this.posX + tipX + 1536;
                                } else {
                                    this.bounds[0] = this.posX + tipX - 1536;
                                    this.bounds[2] = this.posX + 6;
                                }
                                this.bounds[1] = this.posY;
                                this.bounds[3] = this.posY + tipY + reach - length;
                                if (!intersects(riderBox, this.bounds)) {
                                    grip = -1;
                                } else {
                                    int segment;
                                    // The grip segment is the rider's depth below the pivot minus
                                    // 24 px, counted in 9 px steps and clamped to [0, params[3] -
                                    // 2]. Masking with 0xfffe rounds it down to even, e.g. 60 px
                                    // gives (60 - 24) / 9 = 4, and 69 px gives 5, then 4.
                                    if ((segment = (rider.posY - this.posY - 6144) / 2304) < 0) {
                                        segment = 0;
                                    }
                                    if (segment > this.params[3] - 2) {
                                        segment = this.params[3] - 2;
                                    }
                                    grip = segment < 0 ? -1 : segment & 0xfffe;
                                }
                            }
                        }
                        int gripSegment = grip;
                        if (grip >= 0) {
                            Game.onGrab();
                            if (this.params[11] > 0) {
                                int duration;
                                if (this.params[11] == 12368) {
                                    duration = 24;
                                } else {
                                    duration = Game.messageLength(this.params[11] & 0x3ff);
                                }
                                player.showMessage(0, this.params[11], duration, false, 0, -1, false, false);
                            }
                            // In mode 0 the grip is always forced to segment params[3] - 6.
                            if (this.params[8] == 0 && gripSegment != this.params[3] - 7 + 1) {
                                gripSegment = this.params[3] - 7 + 1;
                            }
                            this.params[14] = gripSegment;
                            this.target = player;
                            player.target = this;
                            // Grabbing pushes the swing 256 in angle and 512 in speed toward the
                            // rider's facing. The push is tripled when grabbing from rest, or near
                            // vertical in mode 2.
                            if ((player.stateFlags & 1) != 0) {
                                this.params[13] -= 256;
                                this.params[15] -= 512;
                            } else {
                                this.params[13] += 256;
                                this.params[15] += 512;
                            }
                            if (this.state == 0) {
                                this.params[15] *= 3;
                            }
                            if (this.params[8] == 2 && (this.params[13] > 0 ? this.params[13] : -this.params[13]) <= 256) {
                                this.params[15] *= 3;
                            }
                            this.state = 2;
                            // The second sway is kicked by two thirds of the main speed, in the
                            // opposite direction.
                            this.params[23] -= (this.params[15] << 1) / 3;
                            this.positionRider(player);
                            player.state = 19;
                            player.updateType42();
                        }
                    }
                    if (this.state != 0) {
                        // params[9] limits both sways, in sinOf units shifted by 8. Hitting the
                        // limit stops that sway.
                        if (this.params[13] < -(this.params[9] << 8)) {
                            this.params[13] = -(this.params[9] << 8);
                            this.params[15] = 0;
                        }
                        if (this.params[13] > this.params[9] << 8) {
                            this.params[13] = this.params[9] << 8;
                            this.params[15] = 0;
                        }
                        if (this.params[22] < -(this.params[9] << 8)) {
                            this.params[22] = -(this.params[9] << 8);
                            this.params[23] = 0;
                        }
                        if (this.params[22] > this.params[9] << 8) {
                            this.params[22] = this.params[9] << 8;
                            this.params[23] = 0;
                        }
                        // Only values from 0 to 127 pass this mask, so small negative angles or
                        // speeds are not snapped to rest.
                        if ((this.params[13] & ~0x7f) == 0 && (this.params[15] & ~0x7f) == 0) {
                            this.params[15] = 0;
                            this.params[13] = 0;
                        }
                        if ((this.params[22] & ~0x7f) == 0 && (this.params[23] & ~0x7f) == 0) {
                            this.params[23] = 0;
                            this.params[22] = 0;
                        }
                        if (this.params[20] == 1) {
                            // Extra damping: the main swing keeps 90% per tick and the second sway
                            // keeps 80% ((x << 3) / 10).
                            this.params[15] = this.params[15] * 9 / 10;
                            this.params[13] = this.params[13] * 9 / 10;
                            this.params[23] = (this.params[23] << 3) / 10;
                            this.params[22] = (this.params[22] << 3) / 10;
                        }
                    }
                    break;
                }
            case 35:
                {
                    // camera zone: clamps the camera edges while the actor is inside
                    if (this.stateTimer == -1) {
                        this.state = 0;
                    }
                    if (this.state == 0) {
                        if (this.isNearActor()) {
                            this.state = 1;
                            // Taking the camera first releases any other owner.
                            if (Game.cameraOwner != null) {
                                Game.releaseCamera();
                            }
                            Game.cameraOwner = this;
                            int edges = this.params[2];
                            // Edge bits: 1 left, 2 top, 4 right, 8 bottom. The right and bottom
                            // limits subtract 240 and 320 so that view ends at the zone's far
                            // edge.
                            if ((edges & 1) != 0) {
                                Game.camLeft = this.posX >> 8;
                            }
                            if ((edges & 4) != 0) {
                                Game.camRight = (this.posX >> 8) + this.params[0] - 240;
                            }
                            if ((edges & 2) != 0) {
                                Game.camTop = this.posY >> 8;
                            }
                            if ((edges & 8) != 0) {
                                Game.camBottom = (this.posY >> 8) + this.params[1] - 320;
                            }
                            if (this.params[7] == 1) {
                                // Boundary walls are spawned only when params[7] is 1 and the zone
                                // edge lines up with the bounds. target holds the left wall and
                                // partner holds the right.
                                if ((edges & 1) != 0 && this.bounds[0] == this.posX) {
                                    int[] wallParams = {29, 0, 10};
                                    this.target = new Entity(46, 12, this.bounds[0] >> 8, (this.posY >> 8) + this.params[1] / 2, wallParams);
                                    this.target.stateFlags |= 0xc0000000;
                                }
                                if ((edges & 4) != 0 && this.bounds[2] == this.posX + (this.params[0] << 8)) {
                                    int[] wallParams = {29, 1, 10};
                                    this.partner = new Entity(46, 12, this.bounds[2] >> 8, (this.posY >> 8) + this.params[1] / 2, wallParams);
                                    this.partner.stateFlags |= 0xc0000000;
                                }
                            }
                        }
                        break;
                    }
                    if (this.state == 1 && !this.isNearActor()) {
                        // The camera is released only if this zone still owns it, so a zone
                        // entered later keeps control.
                        if (Game.cameraOwner == this) {
                            Game.releaseCamera();
                        }
                        this.resetCameraFlags();
                        this.state = 0;
                    }
                    break;
                }
            case 36:
                {
                    if (this.isAnimDone()) {
                        Game.removeEntity(this);
                        break;
                    }
                    // Every entity overlapping the hazard is hit on every tick until the animation
                    // ends.
                    for (int i = 0; i < Game.entityCount; i++) {
                        Entity other = Game.entities[i];
                        if (intersects(this.getBounds(), other.getBounds())) {
                            if (Game.isInstantKill()) {
                                if (other == player) {
                                    Hero.applyHazard(1);
                                } else if (other.entityType == 102 && other.state == 0) {
                                    other.state = 1;
                                    if (other.animId == 6) {
                                        spawnDebris(0, other.posX, other.posY);
                                    }
                                    other.setAnim(other.params[0] + 1);
                                } else if (other.entityType == 101) {
                                    other.handleAction(0, 0, 1);
                                }
                            } else if (other == player) {
                                // The player is knocked with the inverse of its own facing bit,
                                // while other actors receive this entity's facing bit.
                                player.handleAction(20, (player.stateFlags & 1) == 0 ? 1 : 0, 5);
                            } else if (other.entityType != 19211 && other.entityType != 19212) {
                                if (other.entityType == 102 && other.state == 0) {
                                    other.knockOut();
                                } else if (other.entityType == 17219) {
                                    other.pop();
                                } else if (other.entityType == 39) {
                                    other.onStruck(0);
                                }
                            } else {
                                other.handleAction(20, this.stateFlags & 1, 5);
                            }
                        }
                    }
                    break;
                }
            case 39:
                {
                    if (this.params[1] != -1) {
                        if (this.animId == 1) {
                            if (this.isAnimDone()) {
                                this.setAnim(0);
                            }
                            break;
                        }
                        if (this.animId == 2) {
                            this.priority = 10;
                            break;
                        }
                        if (this.target == null) {
                            // params[1] is an entity id. The linked entity is looked up lazily and
                            // its bounds are read below, so it must exist once the id is set.
                            this.target = Game.findEntity(this.params[1]);
                        }
                        // Once the player has touched the linked area, params[7] latches and
                        // firing continues without overlap. Firing stops when the ammo in
                        // params[5] runs out or after four shots (params[8]).
                        if (!intersects(player.bounds, this.target.bounds) && this.params[7] != 1 || this.params[5] <= 0 || this.params[8] > 3) {
                            break;
                        }
                        this.params[7] = 1;
                        // The check uses the value before the decrement, so a reload of N fires
                        // again after N + 2 ticks. For example, 18 counts 18, 17, …, 0 and fires
                        // on the 20th tick, at -1.
                        if (this.params[6]-- < 0) {
                            short[] shotParams = {0, 0, 30, -1, -1};
                            Entity shot = new Entity(17219, 59, this.posX >> 8, (this.posY >> 8) + Game.randRange(-5, 5), shotParams);
                            this.params[6] = 10 + Game.randRange(8, 15);
                            shot.setMode(1);
                            shot.state = 7;
                            shot.stateFlags |= 0x2018000;
                            shot.stateFlags |= this.stateFlags & 1;
                            shot.target = this;
                            shot.priority = 30;
                            this.params[5]--;
                            this.params[8]++;
                        }
                    }
                    break;
                }
            case 40:
                {
                    if (this.isAnimDone()) {
                        Game.removeEntity(this);
                    }
                    break;
                }
            case 41:
                this.updateType41();
                break;
            case 42:
                this.updateType42();
                break;
            case 43:
                this.updateType43();
                break;
            case 44:
                this.updateType44();
                break;
            case 45:
                this.updateType45();
                break;
            case 46:
                {
                    // State 0 plays 29 once, state 1 loops 30, and state 2 plays 31 and then
                    // removes the entity.
                    if (this.state == 0) {
                        this.setAnim(29);
                        if (this.isAnimDone()) {
                            this.state = 1;
                        }
                        break;
                    }
                    if (this.state == 1) {
                        this.setAnim(30);
                        break;
                    }
                    if (this.state == 2) {
                        this.setAnim(31);
                        if (this.isAnimDone()) {
                            Game.removeEntity(this);
                        }
                    }
                    break;
                }
            case 48:
                this.updateType48();
                break;
            case 50:
                {
                    if (this.stateTimer == -1) {
                        this.setAnim(this.params[0]);
                    }
                    // Even animation ids mean inactive. Moving to the odd id makes the checkpoint
                    // fire only once.
                    if (this.animId % 2 == 0 && intersects(this.getBounds(), player.bounds)) {
                        this.setAnim(this.animId + 1);
                        Game.onCheckpoint();
                    }
                    break;
                }
            case 51:
                this.updateType51();
                break;
            case 52:
                this.updateType52();
                break;
            case 53:
                this.updateType53();
                break;
            case 54:
                this.updateType54();
                break;
            case 55:
                this.updateType55();
                break;
            case 56:
                this.updateType56();
                break;
            case 57:
                this.updateType57();
                break;
            case 58:
                this.updateType58();
                break;
            case 59:
                this.updateType59();
                break;
            case 60:
                this.updateType60();
                break;
            case 62:
                this.updateType62();
                break;
            case 65:
                this.updateType65();
                break;
            case 66:
                this.updateType66();
                break;
            case 101:
                this.updateType101();
                break;
            case 103:
                this.updateType103();
                break;
            case 111:
                this.updateType111();
                break;
            case 113:
                this.updateType113();
                break;
            case 118:
                this.updateType118();
                break;
            case 119:
                this.updateType119();
                break;
            case 133:
                this.updateType133();
                break;
            case 136:
                this.updateType136();
                break;
            case 137:
                this.updateType137();
                break;
            case 17168:
                {
                    switch (this.animId) {
                        case 0:
                        case 4:
                        case 8:
                            this.params[7]--;
                            if (this.params[7] <= 0 && this.isAnimDone()) {
                                if (this.params[2] == 0) {
                                    this.setAnim(this.animId + 1);
                                    break;
                                }
                                if (this.params[2] == 1) {
                                    // The zone is params[3..4] px from the origin with size
                                    // params[5..6] px. Because of precedence, (a + b) << 8 shifts
                                    // the sum.
                                    int[] zone = {this.posX + (this.params[3] << 8), this.posY + (this.params[4] << 8),
                                            this.posX + (this.params[3] + this.params[5] << 8), this.posY + (this.params[4] + this.params[6] << 8)};
                                    if (intersects(player.getBounds(), zone)) {
                                        this.setAnim(this.animId + 1);
                                    }
                                }
                                break;
                            }
                            if (this.isAnimDone()) {
                                this.setAnim(this.animId);
                            }
                            break;
                        case 1:
                        case 5:
                            // Only frames 1 and 2 of animations 1 and 5 hurt the player. When the
                            // animation ends, the next stage starts with a 3-tick hold.
                            if (this.animFrame != 1 && this.animFrame != 2) {
                                if (this.isAnimDone()) {
                                    this.setAnim(this.animId + 1);
                                    this.params[7] = 3;
                                }
                                break;
                            }
                            if (this.animFrame == 1 && this.frameTick == 0 && (this.frameFlags & 4) != 0) {
                                Game.playSound(19);
                            }
                            if (intersects(player.getBounds(), this.getBounds())) {
                                if (1 == this.animId) {
                                    player.handleAction(999, player.posX < this.posX ? 0 : 1, 1);
                                } else {
                                    player.handleAction(35, 0, 5);
                                }
                            }
                            break;
                        case 2:
                        case 6:
                            // Counting down from 3 holds this stage for 4 ticks.
                            this.params[7]--;
                            if (this.params[7] < 0) {
                                this.setAnim(this.animId + 1);
                                this.params[7] = 0;
                            }
                            break;
                        case 3:
                        case 7:
                            if (this.isAnimDone()) {
                                this.params[7]--;
                                if (this.params[7] < 0) {
                                    this.setAnim(this.animId - 3);
                                    if (this.animId == 3) {
                                        this.params[7] = 25;
                                    } else {
                                        this.params[7] = 15;
                                    }
                                }
                            }
                            break;
                        case 9:
                            if (this.isAnimDone()) {
                                this.setAnim(this.animId - 1);
                                this.params[7] = 40;
                                int spawnY = this.posY >> 8;
                                int spawnX = (this.posX >> 8) + ((this.stateFlags & 1) != 0 ? 6 : -6);
                                if ((this.frameFlags & 4) != 0) {
                                    Game.playSound(19);
                                }
                                // params[4] = 9 makes the shot use animation 10 in its type-7
                                // update, and its target is set to this emitter. Running think()
                                // at once moves the shot on its spawn tick.
                                int[] shotParams = {(this.stateFlags & 1) != 0 ? -9216 : 9216, 0, 0, 0, 9, 0, 0, 0};
                                Entity shot = new Entity(7, 9, spawnX, spawnY, shotParams);
                                shot.stateFlags |= this.stateFlags & 1;
                                shot.target = this;
                                shot.think();
                            }
                            break;
                        case 12:
                            if (this.isAnimDone()) {
                                Game.removeEntity(this);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 17219:
                this.updateType17219();
                break;
            default:
                break;
        }
        // This runs for every type, including entities removed during this tick.
        this.updateAnimation();
    }
}
