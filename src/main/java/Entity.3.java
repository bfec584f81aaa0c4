public class Entity {

  int x;
  int y;
  int kind;
  int flags;
  int collisionFlags;
  int lastAnimFrame = -1;
  int block;
  Object[] frames;
  int anim, status;
  int loop;
  int[] bounds;
  int[] params;
  Entity eTarget;
  static Hero hero;
  static Enemy enemy;
  private static int[] collRects = new int[4];
  int[] auxParams;

  // Computes this entity's bounding box in world coordinates, depending on its kind.
  final int[] getBounds() {
    // The same array is reused and overwritten on every call, so callers share it.
    if (bounds == null) {
      bounds = new int[4];
    }
    if (kind == 18) {
      if (params[2] < 0) {
        bounds[0] = x;
        bounds[1] = y - 512;
        bounds[2] = x + 768;
        bounds[3] = y;
      } else {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = x + 768;
        bounds[3] = y + 512;
      }
    } else if (kind == 61) {
      bounds[0] = x - (params[3] << 8);
      bounds[1] = y - (params[4] << 8);
      bounds[2] = x + (params[3] << 8);
      bounds[3] = y + (params[4] << 8);
    } else if (kind == 19 || kind == 20 || kind == 24 || kind == 25 || kind == 28 || kind == 37 || kind == 119 || kind == 113 || kind == 118 || kind == 58 || kind == 59 || kind == 137) {
      bounds[0] = x;
      bounds[1] = y;
      bounds[2] = x + (params[0] << 8);
      bounds[3] = y + (params[1] << 8);
    } else if (kind == 35) {
      bounds[0] = x + (params[3] << 8);
      bounds[1] = y + (params[4] << 8);
      bounds[2] = bounds[0] + (params[5] << 8);
      bounds[3] = bounds[1] + (params[6] << 8);
    } else if (kind == 27) {
      bounds[0] = x;
      bounds[1] = y;
      bounds[2] = x + 0x1600;
      bounds[3] = y + 0x1600;
    } else if (kind == 41 || kind == 51) {
      if (kind == 51) {
        // Kind 51 is centred on x; params[0] = 10 gives width 2560, left edge x - 1280.
        bounds[0] = x - (params[0] << 8) / 2;
      } else {
        bounds[0] = x;
      }
      bounds[1] = y;
      bounds[2] = bounds[0] + (params[0] << 8);
      bounds[3] = bounds[1] + (params[1] << 8);
    } else if (kind == 52) {
      // Reads the target's bounds as last computed, inset by 25600 per side horizontally and 15360
      // vertically. With no target, the old values stay.
      if (eTarget != null) {
        bounds[0] = eTarget.bounds[0] + (100 << 8);
        bounds[1] = eTarget.bounds[1] + (60 << 8);
        bounds[2] = eTarget.bounds[2] - (100 << 8);
        bounds[3] = eTarget.bounds[3] - (60 << 8);
      }
    } else if (kind == 31) {
      bounds[0] = x - (params[0] << 8) / 2;
      bounds[1] = y - (params[1] << 8) / 2;
      bounds[2] = bounds[0] + ((params[0] << 8) << 1);
      bounds[3] = bounds[1] + ((params[1] << 8) << 1);
    } else if (kind == 53) {
      bounds[0] = x;
      bounds[1] = y;
      bounds[2] = bounds[0] + (params[0] << 8);
      bounds[3] = bounds[1] + (params[1] << 8);
    } else if (frames != null && ((collisionFlags & 1) != 0 || (flags & 0x40000000) != 0)) {
      drawAtBounds();
    }
    return bounds;
  }

  // Lets the frame drawing fill in the bounds relative to the entity, then shifts them to world coordinates.
  final void drawAtBounds() {
    if ((flags & 0x2000000) != 0) {
      Game.drawFrame(frames, bounds, Game.frameIndex(frames, anim, status), 0, 0, flags, 0, 0);
    } else if (kind == 54 || kind == 42) {
      Game.drawFramePair(frames, bounds, anim, status, 0, 0, flags, 0, 0);
    } else {
      if (frames == null) {
        return;
      }
      if (loop >= 0) {
        Game.drawAnim(frames, bounds, anim, status, 0, 0, flags, 0, 0);
      } else if (anim >= 0) {
        Game.drawSprite(frames, bounds, anim, 0, 0);
      } else if (status >= 0) {
        Game.drawFrame(frames, bounds, status, 0, 0, flags, 0, 0);
      }
    }
    // The draw calls fill bounds relative to the entity, so the position is added afterwards. The
    // early return leaves bounds unchanged.
    bounds[0] += x;
    bounds[1] += y;
    bounds[2] += x;
    bounds[3] += y;
  }

  static final boolean intersects(int[] a, int[] b) {
    // Comparisons are inclusive, so rectangles with touching edges count as overlapping.
    if (a[0] > b[2] || a[2] < b[0] || a[1] > b[3] || a[3] < b[1]) {
      return false;
    }
    return true;
  }

  static final boolean rectsOverlap(int x, int y, int xSize, int ySize, int left, int right, int top, int bottom) {
    if (x > right || y < left || xSize > bottom || ySize < top) {
      return false;
    }
    return true;
  }

  private static boolean containsPoint(int x, int y, int[] r) {
    if (x < r[0] || x > r[2] || y < r[1] || y > r[3]) {
      return false;
    }
    return true;
  }

  static final boolean inRange(int myx, int myy, int hisx, int hisy, int width, int height) {
    if (myx < hisx || myx > hisy || myy < width || myy > height) {
      return false;
    }
    return true;
  }

  final boolean isNearHero() {
    return containsPoint(hero.x, hero.y, bounds);
  }

  final void updateProximity() {
    getBounds();
    // collisionFlags is rebuilt here, after getBounds, so the frame-based branch in getBounds
    // tests bit 1 from the previous call. 5 sets bits 1 and 4 for entities overlapping the view;
    // kind 43 also counts when it overlaps the active area.
    collisionFlags = 0;
    if (intersects(bounds, Game.viewRect) || kind == 43 && intersects(bounds, Game.activeRect)) {
      collisionFlags += 5;
    } else if (containsPoint(x, y, Game.activeRect)) {
      collisionFlags++;
    }
  }

  final boolean isBehind(Entity myMan) {
    if ((flags & 1) != 0) {
      if (myMan.x < x) {
        return true;
      }
    } else if (myMan.x > x) {
      return true;
    }
    return false;
  }

  final void faceTowards(Entity myMan) {
    // At equal x the entity is never behind, so the facing flips on every call.
    if (!isBehind(myMan)) {
      flags ^= 1;
    }
  }

  // Tiles are 0x1600 units wide; the horizontal probe sits half a tile to the right of x.
  private boolean isStandingOnGround() {
    int tx = (x + 0x0B00) / 0x1600;
    int ty = y / 0x1600;
    if (!isItemTile(Game.tileAt(tx, ty)) && !isItemTile(Game.tileAt(tx - 1, ty))) {
      return false;
    }
    return true;
  }

  final boolean canStep(boolean allowStepUp) {
    int tx = (x + 0x0B00) / 0x1600;
    int ty = y / 0x1600;
    if (isBlockingTile(Game.tileAt(tx, ty)) || isBlockingTile(Game.tileAt(tx - 1, ty))) {
      if (!isStandingOnGround()) {
        return false;
      }
    }
    // Stepping up also needs both probe columns two tiles above to be non-blocking.
    if (!allowStepUp || isStandingOnGround()) {
      return true;
    } else if (!isBlockingTile(Game.tileAt(tx, ty - 2)) && !isBlockingTile(Game.tileAt(tx - 1, ty - 2))) {
      return true;
    }
    return false;
  }

  // Applies the animation and restores the previous position if the new one is not allowed.
  final void tryMove(int requestedAnim) {
    int sx = x;
    int sy = y;
    setAnim(requestedAnim);
    if (!canStep((flags & 0x20000) == 0)) {
      x = sx;
      y = sy;
      // -33554433 is ~0x2000000, which clears the flag that makes drawAtBounds use
      // Game.frameIndex.
      flags &= -33554433;
    }
  }

}
