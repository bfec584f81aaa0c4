public class Entity {

  int posX;       // world x position
  int posY;       // world y position

  int kind;       // entity type/kind identifier
  int flags;

  int state;      // AI state
  int facing;

  Object[] frames;
  int animId;       // current animation ID

  int[] bounds;   // collision bounds [left, top, right, bottom]

  // general-purpose parameter slots, meaning depends on the entity kind
  int[] params;

  Entity target;
  Entity partner;

  static Hero player;
  private static int[] scratchRect = new int[4];
  private static int spawnCount;
  private static short[][] speedTable = {
      { 2500, 2800, 3100, 3500, 3900, 4400, 4400 },
      { -2200, 0, 1000, 1500, 2200, 3300, 3800 } };
  private static short[][] accelTable = {
      { 180, 180, 180, 175, 115, 85, 40 },
      { -196, 0, 213, 201, 120, 90, 42 } };
  private static int[] angleTable = { 256, 0, 236, -98, 181, -181, 98, -236, 0, -256, -98, -236, -181, -181, -236, -98, -256,
      0, -236, 98, -181, 181, -98, 236, 0, 256, 98, 236, 181, 181, 236, 98 };
  int[] scratch2;  // extended scratch buffer [22], initialized by initStats
  private static int[] hitX = new int[3];
  private static int[] hitY2 = new int[3];
  private static int cameraX2;
  private static int boxWidth;
  private static int boxHeight;
  private static int cameraY;
  private static int baseDir;
  private static int[] boundsC = new int[4];
  private int cacheX;
  private int cacheY;
  static boolean debugDraw;
  private static int pivotX;
  private static int pivotY;

  private void updateAi() {
    setAnim(animId);

    if (animId == 0) {
      if (params[1] != -1 && this.target == null) {
        this.target = Game.findById(params[1]);
      }
      if (params[2] != -1 && this.partner == null) {
        this.partner = Game.findById(params[2]);
      }
      if (this.target != null && intersects(player.bounds, this.target.getBounds())) {
        setAnim(1);
      }
    } else if (animId == 1) {
      if (this.partner != null && this.partner.animId == 3) {
        this.partner.setAnim(4);
      }
    } else if (animId == 5) {
      if (intersects(player.bounds, bounds)) {
        animId = 6;
        player.takeDamage(10, (player.posX < posX) ? 0 : 1, 16);
      }

      // Check overlap with kind-19211 entities, raising their top edge first
      for (int i = 0; i < Game.entityCount; i++) {
        final Entity entity = Game.entities[i];
        if (entity.kind == 19211) {
          // The 2560 shift is written into each kind-19211 entity's own bounds on every frame it
          // is checked. The scan stops at the first hit.
          entity.bounds[1] -= 2560;
          if (intersects(entity.bounds, bounds)) {
            animId = 6;
            entity.takeDamage(10, flags & 1, 16);
            break;
          }
        }
      }

      // Advances only if no hit above has already switched to animation 6.
      if (animId == 5) {
        if (!tryAdvance()) {
          alignToRow();
          animId = 6;
        }
      }
    }

    // Animation 6 ends in removal, while animations 1 and 4 chain into 2 and 5.
    if (isLastFrame()) {
      if (animId == 6) {
        Game.removeEntity(this);
        return;
      }
      if (animId == 1 || animId == 4) {
        setAnim(animId + 1);
      }
    }
  }

  private void updateRespawn() {
    // params[7] counts down frames. params[3] is its reload value, and params[5] and params[6] are
    // the home position.
    params[7]--;

    if (state == 0) {
      if (params[7] < 0) {
        if (!tryAdvance()) {
          spawn(15, 3, posX >> 8, (posY >> 8) + 0x3f, 30, 0);
          state = 1;
        }
        if (intersects(player.bounds, bounds)) {
          state = 1;
          player.takeDamage(10, ((player.flags & 1) == 0) ? 1 : 0, 17);
          return;
        }
      }
    } else {
      // State 1 lasts one frame: the next update moves the entity home and restarts the countdown.
      params[7] = params[3];
      posX = params[5];
      posY = params[6];
      state = 0;
    }
  }

  private void updateMovement2() {
    params[2]--;
    // params[0] and params[1] hold the position from before this frame's move.
    params[0] = posX;
    params[1] = posY;

    if (animId == 0 && params[2] < 0) {
      setAnim(1);
      // Aims past the player along the line from this entity. Starting at (0,0) with the player at
      // (2560,25600), the goal is (6400,64000).
      params[3] = player.posX + 38400 * (player.posX - posX) / (player.posY - posY);
      params[4] = player.posY + 38400;
      return;
    }

    if (animId == 1) {
      moveScaled(params[3] - posX, params[4] - posY, 0xc00);
      if (intersects(player.bounds, bounds)) {
        setAnim(4);
        player.takeDamage(20, flags & 1, 19);
        return;
      }
      if (!isWalkable(posX, posY)) {
        setAnim(4);
        return;
      }
    } else if ((animId == 4 || animId == 7) && isLastFrame()) {
      Game.removeEntity(this);
      return;
    } else if (animId == 5 && isLastFrame()) {
      // target must be set when animation 5 ends.
      target.state = 0;
      target.facing = 1;
      ((Entity) target).params[5] = 12;
      target.setAnim(21);
      setAnim(6);
      return;
    } else if (animId == 6) {
      if ((flags & 1) == 0) {
        // dy 1 gives an almost flat step, with vx 0xc00 and vy 1.
        moveScaled(0xc00, 1, 0xc00);
      } else {
        moveScaled(-0xc00, 1, 0xc00);
      }
      if (intersects(player.bounds, bounds)) {
        player.takeDamage(20, flags & 1, 19);
        return;
      }
      if (!isWalkable((bounds[0] + bounds[2]) / 2,
          (bounds[1] + bounds[3]) / 2)) {
        setAnim(7);
      }
    }
  }

  private void updateAttack() {
    params[5]--;
    flags |= 0x2018000;

    if (state == 0) {
      resumeState();
      return;
    }

    if (state == 1) {
      setAnim(8);
      if (params[3] == -1) {
        return;
      }
      if (target == null && params[3] != -1) {
        target = Game.findById(params[3]);
      }
      if (target != null && intersects(target.bounds, player.bounds)) {
        state = 0;
        facing = 2;
        setAnim(11);
        return;
      }
    } else if (state == 2) {
      setAnim(13);
      if (!tryAdvance()) {
        alignToRow();
        state = 0;
        facing = 3;
        setAnim(17);
        return;
      }
    } else if (state == 7) {
      setAnim(0);
      state = 0;
      facing = 3;
      return;
    } else if (state == 3) {
      if (animId != 3) {
        setAnim(2);
      } else if (isLastFrame()) {
        setAnim(2);
      }

      // Face the player
      if (player.posX - posX < 0) {
        flags |= 1;
      } else {
        flags &= ~1;
      }

      // Check if other 17219 entities are nearby in the facing direction
      boolean canMoveTowardPlayer = true;
      for (int i = 0; i < Game.entityCount; i++) {
        final Entity entity = Game.entities[i];
        if (entity.kind == 17219 && entity.target != null && entity.target.kind == 39) {
          // Movement is blocked when such an entity is within 0x1900 on the side this one faces.
          // Flags bit 0 set means facing toward smaller x.
          if (((posX - entity.posX) <= 0 || Math.abs(entity.posX - posX) >= 0x1900 || (flags & 1) == 0)
              && (posX - entity.posX >= 0 || Math.abs(entity.posX - posX) >= 0x1900 || (flags & 1) != 0)) {
            continue;
          }
          canMoveTowardPlayer = false;
        }
      }

      final int speed;
      // The random value doubles as the step speed, and a value of 0 plays animation 3 instead.
      if ((speed = Game.randomInt(0, 0x300)) == 0) {
        setAnim(3);
      } else if (canMoveTowardPlayer &&
          (target != null && target.kind == 24 &&
              posX <= target.bounds[2] && posX >= target.bounds[0]
          ||
          target != null && target.kind == 39 &&
              posX <= target.target.bounds[2] && posX >= target.target.bounds[0])) {
        moveScaled(player.posX - posX, 1, speed);
      }

      // Clamp position within bounds of target
      if (target != null && target.kind == 24) {
        if (posX > target.bounds[2]) {
          posX = target.bounds[2];
        } else if (posX < target.bounds[0]) {
          posX = target.bounds[0];
        }
      }
      // Kind-39 targets clamp to the bounds of their own target, so target.target must be set.
      if (target != null && target.kind == 39) {
        if (posX > target.target.bounds[2]) {
          posX = target.target.bounds[2];
        } else if (posX < target.target.bounds[0]) {
          posX = target.target.bounds[0];
        }
      }

      // Close enough to attack
      if (Math.abs(posX - player.posX) <= 0x1900) {
        state = 0;
        facing = 5;
        setAnim(3);
      }
    } else if (state == 5) {
      // Strikes at most once every 15 frames through params[5], and only while player.params[43]
      // is 0.
      if (params[5] <= 0 && player.params[43] == 0) {
        setAnim(4);
        params[5] = 15;
        if (intersects(bounds, player.bounds)) {
          player.takeDamage(4, player.flags & 1, 21);
        }
      } else {
        setAnim(3);
      }
      // This uses the same 0x1900 range as the approach check, so state 3 and state 5 switch at
      // one distance.
      if (Math.abs(posX - player.posX) >= 0x1900) {
        state = 3;
      }
    } else if (state == 6) {
      setAnim(16);
      // target must be set here, and it is still read after removal.
      Game.removeEntity(this);
      if (target.kind == 39) {
        ((Entity) target).params[8]--;
      }
    }
  }

  // Move entity toward destination proportionally, clamping to speed
  final void moveScaled(int dx, int dy, int speed) {
    int adx = Math.abs(dx);
    int ady = Math.abs(dy);
    if (ady == 0) {
      ady = 1;
    }
    if (adx == 0) {
      adx = 1;
    }

    int vx, vy;
    if (adx <= ady) {
      vx = adx * speed / ady;
      vy = speed;
    } else {
      vx = speed;
      vy = ady * speed / adx;
    }

    if (dx < 0) {
      vx *= -1;
    }
    if (dy < 0) {
      vy *= -1;
    }

    setPosition(posX + vx, posY + vy);
  }

  // Check if tile at world position is walkable (not a blocking tile)
  static boolean isWalkable(int worldX, int worldY) {
    // Positions carry 8 fractional bits and tiles are 22 wide: worldX 0x5800 shifts to 88, which
    // is tile 4.
    int tx = (worldX >> 8) / 0x16;
    int ty = (worldY >> 8) / 0x16;
    int t = Game.tileAt(tx, ty);
    return !isBlockingTile(t);
  }

  // Initialize extended stat buffer and set bit 0x4000 in flags
  final void initStats() {
    flags |= 0x4000;
    scratch2 = new int[0x16];
  }

  // Core collision/movement routine.
  // Checks 4 corners of entity's bounding box against blocking tiles.
  // Returns true if collision occurred.
  private boolean canEnter(boolean traverse) {
    // Requires scratch2 from initStats. Only cameraX2 - 1 of the three hitX/hitY2 samples are
    // scanned, so cameraX2 must not exceed 4.
    boolean collided = false;
    boolean hasOverlap = true;
    final Entity self = this;
    int slopeAdjust = 0;
    boolean hasAxis = false;
    int axisX = 0;
    int axisY = 0;
    int axisXAbs = 0;
    int axisYAbs = 0;
    boolean hit;

    scan:
    {
      for (int i = 0; i < cameraX2 - 1; i++) {
        boundsC[0] = 0;
        boundsC[1] = 0;
        boundsC[2] = 0;
        boundsC[3] = 0;

        int planeDX = hitX[i] - hitX[0];
        int planeDY = hitY2[i] - hitY2[0];

        for (int parity = 0; parity < 4; parity++) {
          // parity 0..3 visits the corners: bit 0 adds boxWidth for the right column, bit 1 adds
          // boxHeight for the bottom row.
          final int adjX = hitX[i] + parity % 2 * boxWidth;
          final int adjY = hitY2[i] + parity / 2 * boxHeight;

          int tx = adjX >> 8;

          int ty = adjY >> 8;

          int t = Game.tileAt(tx / 0x16, ty / 0x16);
          if (!isBlockingTile(t)) {
            continue;
          }

          self.flags |= 0x800;
          if (!hasOverlap) {
            hit = true;
            break scan;
          }

          int checkX = adjX;
          int checkY = adjY;
          // Adding 0x1000 is exactly 16 after the >> 8, so the remainder mod 16 is unchanged.
          // Values above -0x1000 become non-negative, so % yields 0..15.
          if (checkX < 0) {
            checkX += 0x1000;
          }
          if (checkY < 0) {
            checkY += 0x1000;
          }

          int overlapY = -((checkY >> 8) % 0x10) + 0x10 * (1 - parity / 2) - 1;
          int overlapX = -((checkX >> 8) % 0x10) + 0x10 * (1 - parity % 2) - 1;

          // A second blocked corner landing in the same slot clears it, so two blocked corners on
          // one edge cancel that slot's push.
          if (boundsC[2 + parity % 2] != 0) {
            boundsC[2 + parity % 2] = 0;
          } else {
            boundsC[2 + parity % 2] = overlapY;
          }
          if (boundsC[parity / 2] != 0) {
            boundsC[parity / 2] = 0;
          } else {
            boundsC[parity / 2] = overlapX;
          }
          collided = true;
          if (self.kind == 100) {
            pivotX = hitX[i] + boxWidth / 2;
            pivotY = hitY2[i] + boxHeight / 2;
          }
          // The slope contribution is measured from sample 0 and signed by the direction of speed
          // slot 13.
          final int heading = self.scratch2[13] >= 0 ? 1 : -1;
          if (parity / 2 == 0) {
            slopeAdjust += planeDX * heading / 2;
          } else {
            slopeAdjust -= planeDX * heading / 2;
          }
          if (parity % 2 == 0) {
            slopeAdjust -= planeDY * heading / 2;
          } else {
            slopeAdjust += planeDY * heading / 2;
          }
        }

        // Only the first sample with a blocked corner is resolved, because the loop stops there.
        if (collided) {
          hasAxis = (Math.abs(boundsC[0]) > Math.abs(boundsC[1]) ? boundsC[0] : boundsC[1]) != 0
              || (Math.abs(boundsC[2]) > Math.abs(boundsC[3]) ? boundsC[2] : boundsC[3]) != 0;
          // Each axis keeps whichever of its two slot values has the larger magnitude.
          axisX = Math.abs(boundsC[0]) > Math.abs(boundsC[1]) ? boundsC[0] : boundsC[1];
          axisY = Math.abs(boundsC[2]) > Math.abs(boundsC[3]) ? boundsC[2] : boundsC[3];
          axisXAbs = Math.abs(axisX);
          axisYAbs = Math.abs(axisY);
          break;
        }
      }

      if (!collided) {
        self.flags &= ~0x800;
        hit = false;
        break scan;
      }
      if (hasAxis) {
        if (axisX != 0) {
          // 0x200 and 0x400 mark X and Y as blocked, and pushOther treats them as pinned axes.
          self.flags |= 0x200;
        }
        if (axisY != 0) {
          // Kind 123 is shifted by axisY + 20 instead of getting the Y-blocked flag.
          if (self.kind != 123) {
            self.flags |= 0x400;
          } else {
            self.posY += (axisY + 20) << 8;
            self.posX += axisX != 0 ? 10 : 0;
          }
        }

        // Resolves along X when that push is nonzero and not larger than Y's, otherwise along Y.
        // The other axis moves by the same amount in the sign of its own push, and that axis's
        // velocity slot is zeroed. For example, axisX 3 and axisY -5 give posX +768 and posY -768.
        if (axisX != 0 && axisXAbs <= axisYAbs || axisY == 0) {
          self.posX += axisX << 8;
          self.posY +=
              (axisXAbs << 8) * (axisY > 0 ? 1 : axisY == 0 ? 0 : -1);
          self.scratch2[14] = 0;
        } else {
          self.posY += axisY << 8;
          self.posX +=
              (axisYAbs << 8) * (axisX > 0 ? 1 : axisX == 0 ? 0 : -1);
          self.scratch2[15] = 0;
        }
      }

      self.scratch2[7] = baseDir;

      if (slopeAdjust != 0) {
        self.scratch2[18] =
            self.scratch2[13] * (slopeAdjust >= 0 ? 0x1 : -0x1);
        self.scratch2[7] += self.scratch2[18];
        self.updateSprite();
        self.scratch2[18] /= 5;
      }

      // With three samples, speed slot 13 is rebuilt from slots 14 and 15 rotated by angle slot 8.
      // The final * 100 >> 8 keeps about 39 percent.
      if (cameraX2 == 3 && self.kind != 122) {
        self.scratch2[13] =
            (self.scratch2[15] * Game.sin(0x100 - (self.scratch2[8] << 4)) +
                self.scratch2[14] * Game.cos(0x100 - (self.scratch2[8] << 4))
                >> 8) *
                100 >>
                8;
      }

      if (self.kind == 100) {
        if (self.scratch2[9] > 0) {
          // Steps the speed index down until its table speed no longer exceeds the current speed.
          // A negative index is reset to 0 because it indexes speedTable.
          while (self.scratch2[9] > 0 &&
              speedTable[self.scratch2[0]][self.scratch2[9]] >
                  self.scratch2[13]) {
            self.scratch2[9]--;
          }
        } else if (self.scratch2[9] < 0) {
          self.scratch2[9] = 0;
        }
      }

      self.flags |= 0x800;
      hit = true;
    }

    // cacheX and cacheY hold the last position without a collision, and only for the player and
    // kind 101.
    if (this == player || kind == 101) {
      if (!hit) {
        cacheX = posX;
        cacheY = posY;
      } else {
        if (this == player && scratch2[12] == 1) {
          posY = cacheY;
          posX = cacheX;
        } else {
          // Heading 0 or 7 bounces back 0x1600 (22 after >> 8, one tile) vertically, 3 or 11
          // bounces back horizontally, and any other heading does not move.
          if (scratch2[11] != 0 && scratch2[11] != 0x7) {
            if (scratch2[11] == 3 || scratch2[11] == 0xb) {
              posX -= (posX - cacheX > 0 ? 0x1 : -0x1) * 0x1600;
            }
          } else {
            posY -= (posY - cacheY > 0 ? 0x1 : -0x1) * 0x1600;
          }

          setHeading(scratch2[11]);

          if (this == player) {
            Game.playSound(0x47fff, 5);
          }
        }

        if (this == player && kind != 123) {
          Hero.applyHitEffect(4);
          debugDraw = true;
        }

        if (kind == 101) {
          takeDamage(0, 0, 2);
          debugDraw = true;
        }
      }
    }

    return hit;

  }

  /**
   * Returns 0 until initStats has allocated the buffer.
   */
  private int getStat(int idx) {
    if (scratch2 == null) {
      return 0;
    }
    return scratch2[idx];
  }

  private void pushOther(Entity other, int dx, int dy, int massA, int massB) {
    // Check if other's axes are pinned
    if ((other.flags & 0x600) != 0) {
      if ((other.flags & 0x200) != 0) {
        if (this == player && (flags & 0x200) != 0) {
          other.posX += dx;
        } else {
          posX -= dx;
          flags |= 0x200;
        }
      }
      if ((other.flags & 0x400) != 0) {
        if (this == player && (flags & 0x400) != 0) {
          other.posY += dy;
        } else {
          posY -= dy;
          flags |= 0x400;
        }
      }
    }
    // Check if this's axes are pinned
    else if ((flags & 0x600) != 0) {
      if ((flags & 0x200) != 0) {
        if (other == player && (other.flags & 0x200) != 0) {
          posX -= dx;
          flags |= 0x200;
        } else {
          other.posX += dx;
        }
      }
      if ((flags & 0x400) != 0) {
        if (other == player && (other.flags & 0x400) != 0) {
          posY -= dy;
          flags |= 0x400;
        } else {
          other.posY += dy;
        }
      }
    }
    // Neither pinned: split movement by mass ratio
    else if (this == player) {
      other.posX += dx;
      other.posY += dy;
    } else if (other == player) {
      posX -= dx;
      posY -= dy;
    } else {
      // other moves by massA's share and this entity by massB's. For example, dx 300 with massA 1
      // and massB 2 moves other +100 and this -200. massA + massB must be nonzero.
      other.posX += dx * massA / (massA + massB);
      other.posY += dy * massA / (massA + massB);
      posX -= dx * massB / (massA + massB);
      posY -= dy * massB / (massA + massB);
    }
  }

  // Accelerate (positive input) or decelerate (negative input)
  final void accelerate(int dir) {
    // scratch2[0] selects the table row (0..1) and scratch2[9] the column (0..6). scratch2[10]
    // caps the column.
    int prevSpeed = scratch2[9];
    // From standstill, dir itself becomes the index, so dir must be a valid column.
    if (scratch2[9] == 0 && dir > 0) {
      scratch2[9] = dir;
    }
    // The bracket comes from the index before this call changes it. On row 0 at index 1, speed
    // gains 180 per call until it reaches 2800.
    int accel = accelTable[scratch2[0]][prevSpeed] * 100 / 100;
    // Braking always uses column 2, doubled, which is 360 per call on row 0.
    int decel = accelTable[scratch2[0]][2] * 100 / 100;
    if (dir > 0) {
      scratch2[13] += accel;
      if (scratch2[13] >= speedTable[scratch2[0]][prevSpeed]) {
        if (scratch2[9] < scratch2[10]) {
          scratch2[9]++;
        } else {
          scratch2[9] = scratch2[10];
          scratch2[13] = speedTable[scratch2[0]][prevSpeed];
        }
      }
    } else if (dir < 0) {
      if (scratch2[9] == 0) {
        return;
      }
      scratch2[13] -= decel * 2;
      if (prevSpeed >= 1 && scratch2[13] <= speedTable[scratch2[0]][prevSpeed - 1]) {
        scratch2[13] = speedTable[scratch2[0]][prevSpeed - 1];
        scratch2[9]--;
      }
    }
  }

  // Add a boosted share of the current speed to slot 18, or clear it when input is zero
  final void applyDrag(int moving) {
    if (moving == 0) {
      scratch2[18] = 0;
      return;
    }
    // Slot 13 is scaled only for this calculation and is restored at the end.
    int prevSpeed = scratch2[13];
    // Values below zero are scaled by 1.7, below column 2 by 1.5, below column 3 by 1.25, and
    // higher values are left alone. For example, 2000 on row 0 becomes 3000, and slot 18 grows by
    // 3000 while its magnitude is under 2000.
    if (scratch2[13] < 0) {
      scratch2[13] *= 17;
      scratch2[13] /= 10;
    } else if (scratch2[13] < speedTable[scratch2[0]][2]) {
      scratch2[13] *= 3;
      scratch2[13] /= 2;
    } else if (scratch2[13] < speedTable[scratch2[0]][3]) {
      scratch2[13] *= 5;
      scratch2[13] /= 4;
    }
    if (moving > 0) {
      if (Math.abs(scratch2[18]) < Math.abs((scratch2[13] << 1) / 3)) {
        scratch2[18] += scratch2[13] * 100 / 100;
      }
    } else if (Math.abs(scratch2[18]) < Math.abs((scratch2[13] << 1) / 3)) {
      scratch2[18] -= scratch2[13] * 100 / 100;
    }
    scratch2[13] = prevSpeed;
  }

}
