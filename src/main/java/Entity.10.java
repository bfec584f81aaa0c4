/**
 * Game object whose behaviour depends on sprite and state. Positions carry 8 fraction bits, and x
 * >> 8 is what gets handed on as a whole coordinate.
 */
public class Entity
{
    int posX, posY, frameDelay, sprite, flags;
    /**
     * Default marker 999. checkHit and updateWreck find entities by matching this value.
     */
    int emptyMarker = 999;
    int typeFlags;
    int state, facing, timer;
    int energy;
    Object[] frames;
    int[] col, params;
    private int[][] routes;
    Entity target;
    static Hero player;
    private static Entity cachedSprite;
    private static int[] scratchRect = new int[4];
    private static int[] bounceOffsets = { 0, -1, -2, -3, -4, -5, -4, -3, -2, -1 };
    private static int spawnCount;
    private static int lastIndex = -1, cachedIndex = -1;
    static int frameCounter;
    // speed level thresholds, one row per scratch2[0]
    private static short[][] speedTable = { { 2500, 2800, 3100, 3500, 3900, 4400, 4400},
    { -2200, 0, 1000, 1500, 2200, 3300, 3800 } };
    // (x, y) direction vectors for the 16 headings, scaled by 256
    private static int[] angleTable = { 256, 0, 236, -98, 181, -181, 98, -236, 0, -256, -98, -236, -181, -181, -236, -98, -256, 0, -236, 98, -181, 181, -98, 236, 0, 256, 98, 236, 181, 181, 236, 98, };
    /**
     * Slots used here: [0] speedTable row, [8] heading 0..15, [9] speed level, [11] goal heading,
     * [12] turn mode, [13] speed, [14],[15] velocity, [20],[21] last step.
     */
    int[] scratch2;
    private int cacheX, cacheY;
    private static int gameSpeed = 1;
    
    private void computeDisplacement()
    {
        int vx = this.scratch2[14];
        int vy = this.scratch2[15];
        if (this.scratch2[12] == 0) {
            // Without turn mode, the two headings either side of each axis get their minor
            // component doubled. In turn mode the matching ranges are cut to two thirds instead.
            if (this.scratch2[8] == 7 || this.scratch2[8] == 9 ||
                this.scratch2[8] == 1 || this.scratch2[8] == 15) {
                vy <<= 1;
            }
            if (this.scratch2[8] == 3 || this.scratch2[8] == 5 ||
                this.scratch2[8] == 11 || this.scratch2[8] == 13) {
                vx <<= 1;
            }
        }
        else {
            if ((this.scratch2[8] >= 7 && this.scratch2[8] <= 9)
                    || this.scratch2[8] == 1 || this.scratch2[8] == 0 || this.scratch2[8] == 15) {
                vy = (vy << 1) / 3;
            }
            if ((this.scratch2[8] >= 3 && this.scratch2[8] <= 5) || (this.scratch2[8] >= 11 && this.scratch2[8] <= 13)) {
                vx = (vx << 1) / 3;
            }
        }
        // The factor 100 >> 8 undoes the divide in updateVelocity: heading 0 at speed 2500 gives
        // 6400 and moves 2500 units per tick. The step is kept in [20] and [21] so entities riding
        // along can read it.
        this.scratch2[20] = vx * 100 >> 8;
        this.scratch2[21] = vy * 100 >> 8;
        this.posX += this.scratch2[20];
        this.posY += this.scratch2[21];
    }

    final void setHeading(final int heading) {
        this.scratch2[8] = (byte) heading;
        // Shift binds looser than subtraction, so this is (256 - heading * 16) << 8; heading 4
        // gives 192 << 8 = 49152. The byte cast wraps headings above 127 to negatives.
        this.scratch2[7] = 256 - (this.scratch2[8] << 4) << 8;
        this.scratch2[18] = 0;
        this.updateVelocity();
        this.updateSprite();
    }
    
    final void setSpeed(final int speed) {
        this.scratch2[13] = speed;
        this.updateVelocity();
        if (this.sprite == 100 || this.sprite == 101 || this.sprite == 123 || this.sprite == 133) {
            final Entity self = this;
            if (self.scratch2[13] >= Entity.speedTable[self.scratch2[0]][6]) {
                self.scratch2[9] = 6;
                return;
            }
            if (self.scratch2[13] < Entity.speedTable[self.scratch2[0]][0]) {
                self.scratch2[9] = 0;
                return;
            }
            // At or above column 6 the level is 6, and below column 0 it is 0. Otherwise it is the
            // first i in 0..4 with column i <= speed < column i + 1.
            for (int i = 0; i < 5; ++i) {
                if (self.scratch2[13] >= Entity.speedTable[self.scratch2[0]][i] && self.scratch2[13] < Entity.speedTable[self.scratch2[0]][i + 1]) {
                    self.scratch2[9] = i;
                    return;
                }
            }
        }
    }
    
    private void updateVelocity() {
        // Speed is divided by 100 before scaling, so anything under 100 gives no motion and the
        // remainder is dropped. Heading 0 at speed 2550 gives 256 * 25 = 6400.
        this.scratch2[14] = Entity.angleTable[this.scratch2[8] << 1] * (this.scratch2[13] / 100);
        this.scratch2[15] = Entity.angleTable[(this.scratch2[8] << 1) + 1] * (this.scratch2[13] / 100);
    }
    
    final void updateSprite() {
        int frame = 0;
        frame = this.scratch2[8];
        if (this.sprite == 101 && this.state == 2) {
            // Sprite 101 in state 2 uses one frame per quarter of headings, 17..20.
            this.setAnim(this.scratch2[8] / 4 + 17);
        }
        else if (this.sprite == 100 && Entity.frameCounter > 0) {
            this.setAnim(frame + 16);
        }
        else {
            this.setAnim(frame);
        }
        this.updateOffsets();
    }

    final void updateOffsets() {
        int[] rect;
        if (this.col == null) {
            rect = this.getBounds();
        }
        else {
            rect = this.col;
        }
        // [1],[2] hold the position relative to the box's top-left corner; [5],[6] hold the box
        // width and height.
        this.scratch2[1] = this.posX - rect[0];
        this.scratch2[2] = this.posY - rect[1];
        this.scratch2[5] = rect[2] - rect[0];
        this.scratch2[6] = rect[3] - rect[1];
    }
    
    final void setState(final int newState) {
        this.state = newState;
        this.facing = 0;
        // Only sprites 100 and 123 get side effects; others just take the new state and facing 0.
        if (this.sprite == 100 || this.sprite == 123) {
            if (this.state == 0) {
                GameCanvas.driveMode = 1;
                this.frameDelay = 30;
                this.flags &= 0xDFFFFFFF;
                this.frames = getAnimData(41);
                this.updateVelocity();
                this.updateSprite();
            }
            else if (this.state == 2) {
                this.frames = getAnimData(15);
                // Position is restored from the statics lastIndex and cachedIndex.
                this.posX = Entity.lastIndex;
                this.posY = Entity.cachedIndex;
                this.timer = 10;
                this.setHeading(this.scratch2[11]);
            }
            else if (this.state == 4) {
                GameCanvas.driveMode = 2;
                this.frameDelay = 40;
                this.setHeading(this.scratch2[11]);
                // Two thirds of the row's top threshold: 4400 gives 2933.
                this.setSpeed((Entity.speedTable[this.scratch2[0]][6] << 1) / 3);
                this.setAnim(32);
            }
            else if (this.state == 3) {
                GameCanvas.onPlayerDestroyed();
            }
            this.flags &= ~0x800000;
        }
    }

    final void tick() {
        // Counted down every tick, even in state 6, so the sprite-100 alternate frames in
        // updateSprite last only while this stays positive.
        --Entity.frameCounter;
        if (this.state == 6) {
            return;
        }
        if (this.state == 0 || this.state == 1) {
            this.updatePhysics();
        }
        else if (this.state == 4) {
            this.computeDisplacement();
            if (this.isLastFrame()) {
                this.setState(0);
                return;
            }
        }
        else if (this.state == 5) {
            int hx = 0;
            int hy = 0;
            int vx = 0;
            int vy = 0;
            // While the goal is an axis heading, the cross component is a fixed 512 set against
            // the current velocity. Other goals use the plain heading vector.
            if (Entity.spawnCount == 0 || Entity.spawnCount == 8) {
                vx = Entity.angleTable[this.scratch2[8] << 1]
                * (this.scratch2[13] / 100);
                vy = (this.scratch2[15] > 0) ? (512 * -1) : 512;
            }
            else if (Entity.spawnCount == 4 || Entity.spawnCount == 12) {
                vx = (this.scratch2[14] > 0) ? (512 * -1) : 512;
                vy = Entity.angleTable[(this.scratch2[8] << 1) + 1]
                * (this.scratch2[13] / 100);
            }
            else {
                vx = Entity.angleTable[this.scratch2[8] << 1]
                * (this.scratch2[13] / 100);
                vy = Entity.angleTable[(this.scratch2[8] << 1) + 1]
                * (this.scratch2[13] / 100);
            }
            this.posX += vx * 100 >> 8;
            this.posY += vy * 100 >> 8;
            // Turns one step per tick toward the heading in spawnCount, by the shorter way round;
            // adding 15 and masking steps back one. From 14 toward 1 the path is 15, 0, 1. Only on
            // arrival does the state return to 0.
            if (Entity.spawnCount != this.scratch2[8]) {
                if (Entity.spawnCount > this.scratch2[8]) {
                    if (Entity.spawnCount - this.scratch2[8] > 8) {
                        this.scratch2[8] = this.scratch2[8] + 15 & 0xF;
                    }
                    else {
                        this.scratch2[8] = this.scratch2[8] + 1 & 0xF;
                    }
                }
                else if (this.scratch2[8] - Entity.spawnCount > 8) {
                    this.scratch2[8] = this.scratch2[8] + 1 & 0xF;
                }
                else {
                    this.scratch2[8] = this.scratch2[8] + 15 & 0xF;
                }
                // The heading changes here without setHeading, so velocity and frame stay as they
                // were until the turn ends.
                this.scratch2[7] = 256 - (this.scratch2[8] << 4) << 8;
                return;
            }
            this.setState(0);
        }
        else if (this.state == 2) {
            if (this.timer < 0) {
                this.setState(0);
                return;
            }
            // Flag 0x800000 is set on even timer values and cleared on odd ones; setState clears
            // it on the way out.
            if (this.timer % 2 == 0) {
                this.flags |= 0x800000;
                return;
            }
            this.flags &= ~0x800000;
        }
    }

    private void updateAiState() {
        if (this.state == 0 || this.state == 2) {
            if (this.timer == -1) {
                GameCanvas.measureFrame(this.frames, this.col, 4, 0, 0, 0, this.flags,
                        0, 0);
                // Keeps four fifths of the measured height in [4]; a height of 50 gives 40.
                this.scratch2[3] = this.col[2] - this.col[0];
                this.scratch2[4] = this.col[3] - this.col[1] << 2;
                this.scratch2[4] /= 5;
                this.scratch2[5] = this.scratch2[3];
                this.scratch2[6] = this.col[3] - this.col[1];
            }
            if (this.params[3] < 0) {
                final int[] params = this.params;
                final int n = 3;
                ++params[n];
            }
            Entity self = this;
            // Masking a 0..15 heading with 0x11 tests only bit 0, so this runs while the player
            // holds an even heading.
            if ((((Entity) Entity.player).scratch2[8] & 0x11) == 0x0) {
                // Matches the player's speed, with a jitter of up to 3 << 8 = 768 either way.
                self.setSpeed(((Entity) Entity.player).scratch2[13] + (GameCanvas.random(-3, 3) << 8));
                if (self.scratch2[14] == 0) {
                    // 12800 is 50 << 8 and 23040 is 90 << 8, in the same fixed point as the
                    // positions.
                    if (self.posY < Entity.player.posY + 12800) {
                        if (self.scratch2[8] == 12) {
                            self.setSpeed(((Entity) Entity.player).scratch2[13] + 768);
                        }
                        else if (self.scratch2[8] == 4) {
                            self.setSpeed(((Entity) Entity.player).scratch2[13] - 768);
                        }
                    }
                    else if (self.posY > Entity.player.posY - 12800) {
                        if (self.scratch2[8] == 12) {
                            self.setSpeed(((Entity) Entity.player).scratch2[13] - 1024);
                        }
                        else {
                            self.setSpeed(((Entity) Entity.player).scratch2[13] + 1024);
                        }
                    }
                }
                else if (self.scratch2[15] == 0) {
                    if (self.posX < Entity.player.posX + 23040) {
                        if (self.scratch2[8] != 0) {
                            self.setSpeed(((Entity) Entity.player).scratch2[13] - 1024);
                        }
                        else {
                            self.setSpeed(((Entity) Entity.player).scratch2[13] + 1024);
                        }
                    }
                    else if (self.posX > Entity.player.posX - 23040) {
                        if (self.scratch2[8] == 0) {
                            self.setSpeed(((Entity) Entity.player).scratch2[13] - 1024);
                        }
                        else {
                            self.setSpeed(((Entity) Entity.player).scratch2[13] + 1024);
                        }
                    }
                }
            }
            this.updateDriving();
            if (this.state == 2) {
                if (this.isLastFrame()) {
                    this.state = 0;
                    this.setAnim(this.scratch2[8]);
                }
            }
            // Post-increment: a shot fires only once the counter has passed 50. It resets only
            // when a shot goes out, so past that point every call retries.
            final int[] params3 = this.params;
            final int n3 = 1;
            final int n4 = params3[n3];
            params3[n3] = n4 + 1;
            if (n4 > 50) {
                int dx = this.posX - Entity.player.posX;
                int dy = this.posY - Entity.player.posY;
                // 51200 is 200 << 8.
                if (GameCanvas.distance(dx, dy) < 51200) {
                    dx = 0;
                    dy = 0;
                    // Aims 400 to 500 whole units ahead of the player by its heading quarter: 0..3
                    // along +x, 4..7 along -y, 8..11 along -x, 12..15 along +y. A small sideways
                    // spread is added.
                    if (((Entity) Entity.player).scratch2[8] < 4) {
                        dx = GameCanvas.random(400, 500);
                        dy = GameCanvas.random(-20, 20);
                    }
                    else if (((Entity) Entity.player).scratch2[8] < 8) {
                        dx = GameCanvas.random(-20, 20);
                        dy = GameCanvas.random(-400, -500);
                    }
                    else if (((Entity) Entity.player).scratch2[8] < 12) {
                        dx = GameCanvas.random(-400, -500);
                        dy = GameCanvas.random(-20, 20);
                    }
                    else if (((Entity) Entity.player).scratch2[8] < 16) {
                        dx = GameCanvas.random(-20, 20);
                        dy = GameCanvas.random(400, 500);
                    }
                    this.params[1] = 0;
                    this.state = 2;
                    // Slot 0 is 0 when the aim point is at or right of the thrower, else 1. Slots
                    // 1..4 hold the start and aim points.
                    final int[] data = { (this.posX <= Entity.player.posX + (dx << 8)) ? 0 : 1, this.posX, this.posY, Entity.player.posX + (dx << 8), Entity.player.posY + (dy << 8), 0 };
                    Entity shot;
                    (shot = new Entity(55, 45, this.posX >> 8, this.posY >> 8, data)).target = this;
                    shot.state = 0;
                    shot.think();
                }
            }
        }
        else if (this.state == 4) {
            if (this.isLastFrame()) {
                this.state = 0;
                this.setAnim(this.scratch2[8]);
            }
        }
        else if (this.state == 3 && this.isLastFrame()) {
            ((Entity) Entity.player).params[45]++;
            GameCanvas.removeEntity(this);
        }
    }
    
    private void updateDriving() {
        if (this.timer == -1) {
            GameCanvas.measureFrame(this.frames, this.col, 0, 0, 0, 0, this.flags,
                    0, 0);
            // Here [3] takes the height and [4] four fifths of the width. setState(0) then resets
            // facing.
            this.scratch2[3] = this.col[3] - this.col[1];
            this.scratch2[4] = this.col[2] - this.col[0] << 2;
            this.scratch2[4] /= 5;
            if (this.sprite != 101) {
                this.setHeading(this.scratch2[11]);
            }
            this.setState(0);
        }
        // In turn mode the sign passed to applyDrag follows the shorter way round the 16 headings
        // to [11]. Equal headings pass 0.
        if (this.scratch2[12] == 1) {
            if (this.scratch2[11] > this.scratch2[8]) {
                if (this.scratch2[11] - this.scratch2[8] <= 8) {
                    this.applyDrag(-1);
                }
                else {
                    this.applyDrag(1);
                }
            }
            else if (this.scratch2[11] < this.scratch2[8]) {
                if (this.scratch2[8] - this.scratch2[11] <= 8) {
                    this.applyDrag(1);
                }
                else {
                    this.applyDrag(-1);
                }
            }
            else {
                this.applyDrag(0);
            }
        }
        else if (this.sprite == 101 || this.state == 6) {
            if (this.facing == 1) {
                // scratch2[3] >> 9 is half that size at the scale of posX >> 8. The entity is
                // steered back into that band around 0, then snapped onto 0 with the goal heading.
                if (this.posX >> 8 < 0 - (this.scratch2[3] >> 9)) {
                    this.applyDrag((this.scratch2[11] == 4) ? 1 : -1);
                }
                else if (this.posX >> 8 > 0 + (this.scratch2[3] >> 9)) {
                    this.applyDrag((this.scratch2[11] == 4) ? -1 : 1);
                }
                else {
                    this.setHeading(this.scratch2[11]);
                    this.posX = 0;
                    this.facing = 0;
                }
            }
            else if (this.facing == 2) {
                if (this.posY >> 8 < 0 - (this.scratch2[3] >> 9)) {
                    // No correction while the heading matches either value that checkHit copied
                    // from a trigger.
                    if (this.scratch2[8] != this.scratch2[16] && this.scratch2[8] != this.scratch2[17]) {
                        this.applyDrag((this.scratch2[11] == 0) ? 1 : -1);
                    }
                }
                else if (this.posY >> 8 > 0 + (this.scratch2[3] >> 9)) {
                    if (this.scratch2[8] != this.scratch2[16] && this.scratch2[8] != this.scratch2[17]) {
                        this.applyDrag((this.scratch2[11] == 0) ? -1 : 1);
                    }
                }
                else {
                    this.setHeading(this.scratch2[11]);
                    this.posY = 0;
                    this.facing = 0;
                }
            }
            int newSpeed = 0;
            // Holds this entity near the view. Past the far edge in the player's direction it runs
            // at 4/5 of the player's speed, and behind the near edge at 5/4; at 3000 that is 2400
            // or 3750. A result of 0, including from a stopped player, falls back to
            // accelerate(1).
            if (((Entity) Entity.player).scratch2[11] == 0) {
                if (this.posX > GameCanvas.viewBounds[2]) {
                    newSpeed = (((Entity) Entity.player).scratch2[13] << 2) / 5;
                }
                else if (this.posX < GameCanvas.viewBounds[0]) {
                    newSpeed = ((Entity) Entity.player).scratch2[13] * 5 / 4;
                }
            }
            else if (((Entity) Entity.player).scratch2[11] == 8) {
                if (this.posX < GameCanvas.viewBounds[0]) {
                    newSpeed = (((Entity) Entity.player).scratch2[13] << 2) / 5;
                }
                else if (this.posX > GameCanvas.viewBounds[2]) {
                    newSpeed = ((Entity) Entity.player).scratch2[13] * 5 / 4;
                }
            }
            else if (((Entity) Entity.player).scratch2[11] == 4) {
                if (this.posY > GameCanvas.viewBounds[3]) {
                    newSpeed = ((Entity) Entity.player).scratch2[13] * 5 / 4;
                }
                else if (this.posY < GameCanvas.viewBounds[1]) {
                    newSpeed = (((Entity) Entity.player).scratch2[13] << 2) / 5;
                }
            }
            else if (((Entity) Entity.player).scratch2[11] == 12) {
                if (this.posY < GameCanvas.viewBounds[1]) {
                    newSpeed = ((Entity) Entity.player).scratch2[13] * 5 / 4;
                }
                else if (this.posY > GameCanvas.viewBounds[3]) {
                    newSpeed = (((Entity) Entity.player).scratch2[13] << 2) / 5;
                }
            }
            if (newSpeed != 0) {
                this.scratch2[13] = newSpeed;
            }
            else {
                this.accelerate(1);
            }
        }
        this.updatePhysics();
        // Only a slower entity on the same heading is moved. It is pushed clear across its line of
        // travel, past the combined extents plus 2560 (10 << 8).
        if (intersects(this.getBounds(), Entity.player.getBounds()) && this.scratch2[8] == ((Entity) Entity.player).scratch2[8] && this.scratch2[13] < Entity.speedTable[this.scratch2[0]][0]) {
            final int wdth = (this.col[2] - this.col[0]) / 2;
            final int pwdth = Entity.player.col[2] - Entity.player.col[0];
            final int hgt = (this.col[3] - this.col[1]) / 2;
            final int phgt = (Entity.player.col[3] - Entity.player.col[1]) / 2;
            if (this.scratch2[8] == 0 || this.scratch2[8] == 8) {
                if (this.posY > Entity.player.posY) {
                    this.posY = Entity.player.posY + hgt + phgt + 2560;
                }
                else {
                    this.posY = Entity.player.posY - hgt - phgt - 2560;
                }
            }
            else if (this.scratch2[8] == 4 || this.scratch2[8] == 12) {
                if (this.posX > Entity.player.posX) {
                    this.posX = Entity.player.posX + wdth + pwdth + 2560;
                }
                else {
                    this.posX = Entity.player.posX - wdth - pwdth - 2560;
                }
            }
        }
    }
    private void checkHit() {
        // The trigger area spans params[3] by params[4] whole units from this entity's position.
        if (inRange(Entity.player.posX, Entity.player.posY, this.posX, this.posX + (this.params[3] << 8), this.posY, this.posY + (this.params[4] << 8))) {
            ((Entity) Entity.player).scratch2[16] = this.params[1];
            ((Entity) Entity.player).scratch2[17] = this.params[2];
            ((Entity) Entity.player).scratch2[11] = this.params[2] + 1 & 0xF;
            // Drops the held entity when its marker matches this trigger's params[5].
            if (Entity.cachedSprite != null && Entity.cachedSprite.emptyMarker == this.params[5]) {
                GameCanvas.removeEntity(Entity.cachedSprite);
                Entity.cachedSprite = null;
            }
            // Values 4 and 0 in params[0] put the player into turn mode; any other value clears
            // it.
            if (this.params[0] == 4 || this.params[0] == 0) {
                ((Entity) Entity.player).scratch2[12] = 1;
                if (Entity.cachedSprite != null && Entity.cachedSprite.emptyMarker == this.params[5]) {
                    GameCanvas.removeEntity(Entity.cachedSprite);
                    Entity.cachedSprite = null;
                }
            }
            else {
                ((Entity) Entity.player).scratch2[12] = 0;
            }
        }
        for (int i = 0; i < GameCanvas.entityCount; ++i) {
            final Entity sprite = GameCanvas.entities[i];
            // Sprite-101 entities inside the area take the same turn at once, with the heading
            // snapped rather than turned.
            if (sprite.sprite == 101 && inRange(sprite.posX, sprite.posY, this.posX, this.posX + (this.params[3] << 8), this.posY, this.posY + (this.params[4] << 8))) {
                sprite.scratch2[16] = this.params[1];
                sprite.scratch2[17] = this.params[2];
                sprite.scratch2[11] = this.params[2] + 1 & 0xF;
                if (sprite.sprite == 101) {
                    sprite.setHeading(sprite.scratch2[11]);
                }
                sprite.scratch2[12] = 1;
            }
        }
    }
    
    private void pushBack() {
        if (intersects(this.getBounds(), Entity.player.getBounds())) {
            // spawnCount carries the goal heading into the player's state 5.
            Entity.spawnCount = this.params[2];
            Entity.player.setState(5);
        }
    }
    
    private void applyDamage() {
        if (intersects(this.getBounds(), Entity.player.getBounds())) {
            ((Entity) Entity.player).scratch2[10] = this.params[2];
            // Caps the player's speed level at params[2] and drops speed to that level's lowest
            // threshold, so params[2] must be 0..6. The entity is removed after one contact.
            if (((Entity) Entity.player).scratch2[9] > ((Entity) Entity.player).scratch2[10]) {
                ((Entity) Entity.player).scratch2[9] = ((Entity) Entity.player).scratch2[10];
                ((Entity) Entity.player).scratch2[13] = Entity.speedTable[((Entity) Entity.player).scratch2[0]][((Entity) Entity.player).scratch2[10]];
            }
            GameCanvas.removeEntity(this);
        }
    }
    
    private void updateSteer() {
        if (containsPoint(Entity.player.posX, Entity.player.posY, this.getBounds())) {
            if (this.params[2] == 0) {
                // Maps the player's place linearly from params[3] to params[4]. Mode 0 runs bottom
                // to top, 1 top to bottom, 2 left to right, 3 right to left. With 0 and 100, a
                // player halfway across gives 50.
                Hero.pendingAction = this.params[3] + (this.params[4] - this.params[3]) * (this.col[3] - Entity.player.posY) / (this.col[3] - this.col[1]);
            }
            else if (this.params[2] == 1) {
                Hero.pendingAction = this.params[3] + (this.params[4] - this.params[3]) * (Entity.player.posY - this.col[1]) / (this.col[3] - this.col[1]);
            }
            else if (this.params[2] == 2) {
                Hero.pendingAction = this.params[3] + (this.params[4] - this.params[3]) * (Entity.player.posX - this.col[0]) / (this.col[2] - this.col[0]);
            }
            else if (this.params[2] == 3) {
                Hero.pendingAction = this.params[3] + (this.params[4] - this.params[3]) * (this.col[2] - Entity.player.posX) / (this.col[2] - this.col[0]);
            }
        }
    }
    
    private void celebrate() {
        if (intersects(this.getBounds(), Entity.player.getBounds())) {
            Entity.player.setState(4);
            GameCanvas.removeEntity(this);
        }
    }
    
    private void updateIntro() {
        if (this.state == 0) {
            final int[] params = this.params;
            final int n = 5;
            params[n] += 10;
            // params[5] climbs 10 per tick to 200, so the flight takes 20 ticks. The target's last
            // step is added doubled each tick, not accumulated.
            this.posX = this.params[1] + (this.params[3] - this.params[1]) * this.params[5] / 200;
            this.posY = this.params[2] + (this.params[4] - this.params[2]) * this.params[5] / 200;
            if (this.target != null) {
                this.posX += this.target.scratch2[20] << 1;
                this.posY += this.target.scratch2[21] << 1;
            }
            // Parabolic lift: 0 at both ends and 10000 at the midpoint, where params[5] is 100.
            this.posY -= 10000 - (100 - this.params[5]) * (100 - this.params[5]);
            if (this.params[5] >= 200) {
                this.state = 1;
                this.params[5] = 0;
                this.frameDelay = 10;
                // Landing on the player's box splashes at once. Otherwise the frame is picked by
                // the flight's direction on each axis.
                if (intersects(this.col, Entity.player.col)) {
                    spawnSplash(0, this.posX, this.posY);
                    GameCanvas.removeEntity(this);
                }
                else if (this.params[1] < this.params[3]) {
                    if (this.params[2] < this.params[4]) {
                        this.setAnim(6);
                    }
                    else {
                        this.setAnim(4);
                    }
                }
                else if (this.params[2] < this.params[4]) {
                    this.setAnim(8);
                }
                else {
                    this.setAnim(10);
                }
            }
        }
        else if (this.state == 1) {
            final int[] params2 = this.params;
            final int n2 = 5;
            params2[n2] += 10;
            // Stays five ticks on the ground before the second splash.
            if (this.params[5] >= 50) {
                this.params[5] = 0;
                spawnSplash(1, this.posX, this.posY);
                GameCanvas.removeEntity(this);
            }
        }
    }

    private static void spawnSplash(final int type, final int x, final int y) {
        final int[] data = { type, 0, 40, -1 };
        Entity splash;
        (splash = new Entity(36, 26, x >> 8, y >> 8, data)).setAnim(type);
        GameCanvas.playSound(14);
        GameCanvas.shakeScreen(15);
    }

    static void spawnSpark(final int x, final int y, final int heading) {
        final int offset = 0;
        int anim;
        // Heading is in degrees; 90 to 270 use frame 12.
        if (heading >= 90 && heading <= 270) {
            anim = 12;
        }
        else {
            anim = 13;
        }
        // Slot layout matches updatePhysics2: [1],[2] velocity, [3],[4] per-tick acceleration (640
        // downward), [6] 256 for no damping, [7],[8] previous position, [10] bounce count. Y is
        // negated because screen y grows downward.
        final int[] sdata = { anim, 12 * GameCanvas.cos(heading), -12 * GameCanvas.sin(heading), 0, 640, 4, 256, x, y, 0, 0, 0 };
        Entity spark;
        (spark = new Entity(66, 45, x >> 8, y >> 8, sdata)).think();
    }

    private void updatePhysics2() {
        this.params[7] = this.posX;
        this.params[8] = this.posY;
        final int[] params = this.params;
        final int n = 1;
        params[n] += this.params[3];
        final int[] params2 = this.params;
        final int n2 = 1;
        // Velocity is scaled by params[6] / 256 after acceleration; 256 leaves it unchanged.
        params2[n2] = params2[n2] * this.params[6] / 256;
        final int[] params3 = this.params;
        final int n3 = 2;
        params3[n3] += this.params[4];
        final int[] params4 = this.params;
        final int n4 = 2;
        params4[n4] = params4[n4] * this.params[6] / 256;
        this.posX += this.params[1];
        this.posY += this.params[2];
        // Tiles are 5632 (22 << 8) wide. A step from an open tile into a solid one on x alone is
        // undone and rebounds at 40 percent, so 1000 becomes -400. Starting inside a solid tile
        // skips both checks.
        if (!isSolid(GameCanvas.tileAt(this.params[7] / 5632, this.params[8] / 5632)) && isSolid(GameCanvas.tileAt(this.posX / 5632, this.params[8] / 5632))) {
            this.posX = this.params[7];
            this.params[1] = -this.params[1] * 40 / 100;
            final int[] params5 = this.params;
            final int n5 = 10;
            ++params5[n5];
        }
        if (!isSolid(GameCanvas.tileAt(this.params[7] / 5632, this.params[8] / 5632)) && isSolid(GameCanvas.tileAt(this.params[7] / 5632, this.posY / 5632))) {
            this.posY = this.params[8];
            // A hit on y keeps 10 percent of vertical speed, reversed, and 40 percent of
            // horizontal speed.
            this.params[2] = -this.params[2] * 10 / 100;
            this.params[1] = this.params[1] * 40 / 100;
            final int[] params6 = this.params;
            final int n6 = 10;
            ++params6[n6];
        }
        // The fourth bounce ends the entity with a splash.
        if (this.params[10] >= 4) {
            spawnSplash(0, this.posX, this.posY);
            GameCanvas.removeEntity(this);
        }
    }
    
    private boolean isInactive() {
        return this.params[2] == -1;
    }
    
    private void updateWreck() {
        if (this.timer == -1) {
            this.setAnim(this.params[0]);
        }
        if (this.isInactive()) {
            if (this.timer == -1) {
                return;
            }
            // Only one inactive entity is held in cachedSprite; a newer one removes the old.
            if (Entity.cachedSprite != null && Entity.cachedSprite != this) {
                GameCanvas.removeEntity(Entity.cachedSprite);
            }
            Entity.cachedSprite = this;
            final Entity self = this;
            if (self == this) {
                // Types 2 and 3 appear at the edge ahead only while the player runs horizontally,
                // and 0 and 1 only while it runs vertically. Otherwise flag 0x800000 is set.
                // Heading 12 places it 11264 (44 << 8) above the bottom edge.
                if ((self.params[0] == 2 || self.params[0] == 3) && (((Entity) Entity.player).scratch2[11] == 0 || ((Entity) Entity.player).scratch2[11] == 8)) {
                    this.flags &= ~0x800000;
                    this.posY = Entity.player.posY;
                    this.posX = ((((Entity) Entity.player).scratch2[11] == 0) ? GameCanvas.viewBounds[2] : GameCanvas.viewBounds[0]);
                }
                else if ((self.params[0] == 0 || self.params[0] == 1) && (((Entity) Entity.player).scratch2[11] == 4 || ((Entity) Entity.player).scratch2[11] == 12)) {
                    this.flags &= ~0x800000;
                    this.posX = Entity.player.posX;
                    this.posY = ((((Entity) Entity.player).scratch2[11] == 12) ? (GameCanvas.viewBounds[3] - 11264) : GameCanvas.viewBounds[1]);
                }
                else {
                    this.flags |= 0x800000;
                }
            }
        }
        else {
            final Entity self = this;
            if (((Entity) Entity.player).scratch2[11] == 0 || ((Entity) Entity.player).scratch2[11] == 8) {
                self.posX = ((((Entity) Entity.player).scratch2[11] == 0) ? GameCanvas.viewBounds[2] : GameCanvas.viewBounds[0]);
            }
            else {
                self.posY = ((((Entity) Entity.player).scratch2[11] == 12) ? GameCanvas.viewBounds[3] : GameCanvas.viewBounds[1]);
            }
            for (int i = 0; i < GameCanvas.entityCount; ++i) {
                // Removed as soon as any entity whose emptyMarker equals params[2] has typeFlags
                // bit 4 set.
                if (GameCanvas.entities[i].emptyMarker == self.params[2] && (GameCanvas.entities[i].typeFlags & 4) != 0x0) {
                    GameCanvas.removeEntity(self);
                    break;
                }
            }
        }
    }

    static void addEnergy(final Entity holder) {
        if (holder != null) {
            int current = holder.energy;
            holder.energy = current + 50;
            // Adds 50, capped at params[8]; a null holder is ignored.
            if (holder.energy > holder.params[8]) {
                holder.energy = holder.params[8];
            }
        }
    }

}
