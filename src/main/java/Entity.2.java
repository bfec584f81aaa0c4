import javax.microedition.lcdui.Graphics;

public class Entity {

    private static int cachedSprite;
    static Enemy scene;
    int posX;
    int posY;
    int kind;
    int flags;
    int emptyMarker = 999;
    Object[] frames;
    int animId;
    int animStep;
    int animLoop;
    int state;
    int baseSpeed;
    int collisionMask;
    int lastAnim = -1;
    int[] bounds;
    int aimX;
    int aimY;
    private static int[] storedBounds = new int[4];
    private static int[] scratchBounds = new int[4];
    private static int[] bounceOffsets = {0, -1, -2, -3, -4, -5, -4, -3, -2, -1};
    static int eyeOffsetY = 11;
    int[] params;
    int[] extraData;
    Entity target;
    private Object[] altFrames;
    private int[][] routes;
    static Hero player;
    private static Entity cachedEntity;
    private static int activeId;
    static Entity activeActor;

    final void paint(Graphics g) {
        if (kind == 48 && player.animId != 212) {
            // In mode 2 with support, the platform drops the player's riding link and is not drawn
            // at all this frame.
            if (params[3] == 2 && hasSupport()) {
                if (player.rider == this) {
                    player.rider = null;
                    ((Entity) player).params[24] = 0;
                }
                return;
            }
            // Bouncing stops once something has stood on it (params[13] set below), except in mode
            // 0, which always bounces.
            if (params[13] == 0 || params[3] == 0) {
                params[12]++;
                if (params[12] >= bounceOffsets.length) {
                    params[12] = 0;
                }
                // Offsets run 0 to -5 px and back over 10 steps, so the platform rises up to 5 px
                // above params[8] and returns.
                posY = params[8] + (bounceOffsets[params[12]] << 8);
            }
            for (int i = 0; i < game.entityCount; i++) {
                final Entity entity = game.entities[i];
                if (intersects(bounds, entity.getBounds2()) && entity.state != 6) {
                    entity.target = this;
                    entity.params[19] = 1;
                    if (params[3] == 0) {
                        // Carried entities move with the platform only when it reports a follower.
                        // Mode 0 adds the x step in params[10] and seats the entity one pixel
                        // above the platform. Mode 1 adds the y step in params[11].
                        entity.setPosition(entity.posX + (game.hasFollower(this) ? params[10] : 0), posY - 256);
                    } else if (params[3] == 1) {
                        entity.setPosition(entity.posX, entity.posY + (game.hasFollower(this) ? params[11] : 0));
                    }
                }
            }
            if (params[3] != 2 || !hasSupport()) {
                boolean standFlag = false;
                getBounds();
                int[] playerBounds = player.getBounds2();
                // The player lands on this platform only if it is not already riding one and
                // overlaps it while above its bottom edge. In mode 2 this also covers falling
                // states, but only when the direction in params[14] is strictly between 135 and
                // 270.
                if (((Entity) player).params[24] == 0 && (player.animId == 15 || player.animId == 13 || (kind == 48 && params[3] == 2 && params[14] > 135 && params[14] < 270 && (player.state == 5 || player.state == 1 || player.state == 6 || player.animId == 45 || player.state == 7 || player.state == 8) && !hasSupport())) && intersects(getBounds(), playerBounds) && player.posY < bounds[3]) {
                    if (player.state != 5 && player.state != 1 && player.state != 6 && player.animId != 45 && player.state != 7 && player.state != 8) {
                        ((Entity) player).handleCollapse();
                    }
                    // Rests the player one pixel (256) above the top edge and records this
                    // platform as its rider link. The link is cleared when mode 2 has support.
                    player.posY = bounds[1] - 256;
                    ((Entity) player).params[24] = 1;
                    player.rider = this;
                    standFlag = true;
                } else if (player.state == 5 || player.state == 6 || player.animId == 45 || player.state == 7 || player.state == 8) {
                    final int[] entityBounds = getBounds();
                    boolean xOverlap = entityBounds[0] <= playerBounds[2] && entityBounds[2] >= playerBounds[0];
                    // A falling player snaps on only within 768 (3 px) of the top edge and above
                    // the centre. If it already rides another platform, it switches only when this
                    // one is nearer. The nearness is measured from the player's x to each
                    // platform's nearest horizontal edge.
                    if (xOverlap && (bounds[1] - player.posY > 0 ? bounds[1] - player.posY : -(bounds[1] - player.posY)) < 768 && player.posY < posY && (((Entity) player).params[24] == 0 || minDistance(bounds[0], bounds[2], player.posX) < minDistance(player.rider.bounds[0], player.rider.bounds[2], player.posX))) {
                        player.posY = bounds[1] - 256;
                        ((Entity) player).params[24] = 1;
                        player.rider = this;
                        standFlag = true;
                    }
                }
                if (standFlag) {
                    params[13] = 1;
                    // Switches to the pressed animation only from animations whose id is a
                    // multiple of 4.
                    if (animId % 4 == 0) {
                        setAnim(1 + params[0]);
                    }
                }
            }
        }
        // Positions are fixed point with 8 fractional bits; shifting by 8 gives whole pixels.
        int drawX = (posX >> 8) - 1 - game.cameraX;
        int drawY = (posY >> 8) + eyeOffsetY - game.cameraY;
        if (kind == 18) {
            // Once below params[0], and while params[2] and params[3] are positive, it respawns at
            // params[0] plus up to 1023 (just under 4 px).
            if (posY > params[0] && params[2] > 0 && params[3] > 0) {
                posY = params[0] + (game.nextRandom() & 1023);
            }
            drawX--;
            final int cx = drawX;
            final int cy = drawY;
            g.setColor(15790080);
            // Negative params[3] draws a flat two-line streak, otherwise a short diagonal. Flag
            // bit 1 mirrors it to the left.
            if (params[3] < 0) {
                if ((flags & 1) == 0) {
                    g.setColor(16762493);
                    g.drawLine(cx, cy, cx + 2, cy);
                    g.setColor(16528693);
                    g.drawLine(cx, cy + 1, cx + 2, cy + 1);
                } else {
                    g.setColor(16762493);
                    g.drawLine(cx, cy, cx - 2, cy);
                    g.setColor(16528693);
                    g.drawLine(cx, cy + 1, cx - 2, cy + 1);
                }
            } else if ((flags & 1) == 0) {
                g.setColor(16762493);
                g.drawLine(cx, cy, cx + 1, cy - 1);
                g.setColor(16528693);
                g.drawLine(cx, cy + 1, cx + 1, cy - 1 + 1);
            } else {
                g.setColor(16762493);
                g.drawLine(cx, cy, cx - 1, cy - 1);
                g.setColor(16528693);
                g.drawLine(cx, cy + 1, cx - 1, cy - 1 + 1);
            }
            return;
        }

        if (kind == 30) {
            for (int i = 0; i < routes.length; i++) {
                // Empty route slots are skipped.
                if (routes[i] != null) {
                    final int[] props = routes[i];
                    final Graphics gfx = g;
                    int routeX = props[1] >> 8;
                    int offsetY = (props[2] >> 8) - game.cameraY;
                    int frameIdx = ((byte[]) game.sprites[22][18])[0] & 255;
                    // Needs 1 to 256 frames, or the divisions below fail. For example, 8 frames
                    // give a scale of 32, so props[7] of 255 shows frame 0 and props[7] of 0 shows
                    // frame 7.
                    int scale = 256 / frameIdx;
                    int frame = (255 - props[7]) / scale;
                    game.drawFrame(game.sprites[22], gfx, 0, frame, routeX - game.cameraX, offsetY, 0, 0, 0);
                }
            }
            return;
        }

        if (kind == 33) {
            final Graphics gfx = g;
            int pixelX = posX >> 8;
            int pixelY = posY >> 8;
            Entity entity = this;
            int cameraXVal = pixelX - game.cameraX;
            int cameraYVal = pixelY - game.cameraY;
            int rotX = cameraXVal << 8;
            int rotY = cameraYVal << 8;

            int angle = entity.params[13];
            // Segments are 2304 apart (9 px in 8-bit fixed point) along the head direction.
            int baseAngleX = 2304 * game.sinAt(angle >> 8) >> 8;
            int baseAngleY = 2304 * game.cosAt(angle >> 8) >> 8;
            // Rounds the angle to the nearest of 16 steps of 5760, offset by 23040. For example,
            // angle 0 gives 25920 / 5760 = 4, so the upper segment uses frame 9 - 4 = 5.
            int headFrame = (angle + 23040 + 2880) / 5760;

            int frameHead = entity.params[14];
            int tailEnd = entity.params[3] - 1;

            game.setFrameIndex(entity.frames, entity.params[10]);

            // base section
            rotY += 2304;
            if (entity.params[8] == 0) {
                game.drawFrame(entity.frames, gfx, 10, 0, cameraXVal, cameraYVal, entity.flags, 0, 0);
            } else {
                game.drawFrame(entity.frames, gfx, 23, 0, cameraXVal, cameraYVal, entity.flags, 0, 0);
            }

            // upper segments
            for (int i = 1; i <= frameHead; i++) {
                // The segment eight from the end stores its world position in params[18] and
                // params[19]. Other code can read it from there.
                if (i == entity.params[3] - 8) {
                    entity.params[18] = (rotX >> 8) + game.cameraX;
                    entity.params[19] = (rotY >> 8) + game.cameraY;
                    if (entity.state == 2 && entity.params[16] >= 0 && entity.params[16] <= 20) {
                        game.drawFrame(entity.frames, gfx, 11, game.frameCounter % (((byte[]) entity.frames[18])[11] & 255), rotX >> 8, rotY >> 8, 0, 0, 0);
                    }
                }

                if (entity.params[8] == 0) {
                    game.drawFrame(entity.frames, gfx, 9 - headFrame, 0, rotX >> 8, rotY >> 8, 0, 0, 0);
                } else {
                    game.drawFrame(entity.frames, gfx, 22 - headFrame, 0, rotX >> 8, rotY >> 8, 0, 0, 0);
                }

                rotX += baseAngleX;
                int curCosX = game.cosAt((i - 1) * 180 / frameHead);
                // Pulls each step back by a cosine of its place in the chain, so segments bunch up
                // towards the head.
                rotX -= (baseAngleX * curCosX) >> 9;
                rotY += baseAngleY;
            }

            // lower segments
            int trunkAngleX = entity.params[22];
            // The lower chain leans against the head direction at 80% of its horizontal step.
            int trunkCosX = -baseAngleX * 80 / 100;
            int trunkCosY = ((2304 * game.cosAt(trunkAngleX >> 8)) >> 8);

            for (int i = frameHead + 1; i <= tailEnd; i++) {
                int gp = entity.params[8];
                // With params[8] at 0, the last segment is left out and the keel frame drawn after
                // the loop takes its place.
                if (entity.params[8] == 0 && i == tailEnd) {
                    break;
                }

                game.drawFrame(entity.frames, gfx, 22 - headFrame, 0, rotX >> 8, rotY >> 8, 0, 0, 0);

                if (frameHead + 1 != tailEnd) {
                    int segIdx = i - (frameHead + 1);
                    int segAngleSum = segIdx * 180;
                    int segAngleDenom = tailEnd - frameHead + 1;
                    int segCos = game.cosAt(segAngleSum / segAngleDenom);
                    rotX -= (trunkCosX * segCos) >> 8;
                }

                rotY += trunkCosY;
                int ti = i - (frameHead + 1);
                int spreadAngle = (ti * 180) / (tailEnd - frameHead + 1);
                headFrame = ((spreadAngle + 23040 + 2880) / 5760);
            }

            int keelX = rotX >> 8;
            int keelY = rotY >> 8;

            if (entity.params[8] == 0 && entity.params[17] == 0) {
                game.drawFrame(entity.frames, gfx, 0, 0, keelX, keelY, entity.flags, 0, 0);
            }
            return;
        }

        if (kind == 31 || kind == 51 || kind == 52) {
            // Flag bit 262144 hides these overlay kinds. Screen y is measured up from 192, or 256
            // for kind 52.
            if ((flags & 262144) == 0) {
                try {
                    final Graphics gfx = g;
                    Entity entity2 = this;
                    if (entity2.kind == 31) {
                        game.drawNumber(gfx, entity2.params[2], (entity2.posX - game.cameraOffset[0]) >> 8, 192 - ((entity2.posY - game.cameraOffset[1] + eyeOffsetY) >> 8));
                    } else if (entity2.kind == 100) {
                        game.drawIcon(gfx, null, 4, (entity2.posX - game.cameraOffset[0]) >> 8, 192 - ((entity2.posY - game.cameraOffset[1] + eyeOffsetY) >> 8));
                    } else if (entity2.kind == 51) {
                        if (entity2.altFrames != null) {
                            game.drawIcon(gfx, entity2.altFrames, entity2.params[2], (entity2.posX - game.cameraOffset[0]) >> 8, 192 - ((entity2.posY - game.cameraOffset[1] + eyeOffsetY) >> 8));
                        }
                    } else if (entity2.kind == 52 && activeActor != null && (activeActor.params[2] >= 20 || activeActor.params[2] == -1)) {
                        game.drawIcon(gfx, game.fontImages, entity2.params[2], ((entity2.posX - game.cameraOffset[0]) >> 8) + 40, 256 - ((entity2.posY - game.cameraOffset[1] + eyeOffsetY) >> 8));
                    }
                } catch (Exception exception21) {
                    exception21.printStackTrace();
                }
            }
            return;
        }

        if (kind == 136 && target != null && target.kind == 62 && target.params[7] < 3) {
            return;
        }
        if (kind == 32 && activeActor.params[2] == 0) {
            return;
        }
        if (frames != null && kind != 53) {
            int drawX2 = drawX;
            int drawY2 = drawY;
            Entity self = this;
            // sprite sets 44 and 45 are rescaled to their measured bounds
            boolean spriteInList = false;
            if (self.frames != null) {
                for (int i = 0; i < game.sprites.length; i++) {
                    if (self.frames != null && game.sprites[i] == self.frames) {
                        if ((0x300000000000L & 1L << i) != 0L) {
                            spriteInList = true;
                        }
                        break;
                    }
                }
            }
            boolean scaleFlag = spriteInList;
            if (scaleFlag) {
                game.measureFrame(frames, storedBounds, animId, animStep, 0, 0, flags, 0, 0);
                game.measureFrameBounds(frames, bounds, animId, animStep, 0, 0, flags, 0, 0);

                final int origW = bounds[2] - bounds[0];
                final int origH = bounds[3] - bounds[1];
                final int targetW = storedBounds[2] - storedBounds[0];
                final int targetH = storedBounds[3] - storedBounds[1];

                if (origW != 0 && origH != 0) {
                    Entity self2 = this;
                    if (targetW != origW && targetH != origH) {
                        ((boolean[]) self2.frames[1])[1] = true;
                        ((boolean[]) self2.frames[1])[2] = true;
                    } else {
                        ((boolean[]) self2.frames[1])[1] = false;
                        ((boolean[]) self2.frames[1])[2] = false;
                    }
                    ((int[]) self2.frames[0])[8] = Math.abs(targetW);
                    ((int[]) self2.frames[0])[9] = Math.abs(targetH);
                    ((int[]) self2.frames[0])[10] = Math.abs(origW);
                    ((int[]) self2.frames[0])[11] = Math.abs(origH);

                    // Screen position is scaled by the same ratio as the frame, so the sprite
                    // stays aligned after resizing. The zero check above keeps these divisions
                    // defined.
                    drawX2 = drawX2 * targetW / origW;
                    drawY2 = drawY2 * targetH / origH;
                }
            }

            if (frames != null) {
                if (frames == game.sprites[15]) {
                    if (animId == 1 || animId == 2) {
                        // Sprite set 15 shows frame 1 while animation 1 or 2 overlaps the player,
                        // and frame 0 otherwise.
                        if (intersects(bounds, player.bounds)) {
                            game.setFrameIndex(frames, 1);
                        } else {
                            game.setFrameIndex(frames, 0);
                        }
                    } else {
                        game.setFrameIndex(frames, 0);
                    }
                }
            }

            if ((kind == 2112 && (animId == 3 || animId == 7)) || (kind == 65 && animId == 1)) {
                final int seedX = -1 + (params[0] >> 8) - game.cameraX;
                final int seedY = eyeOffsetY + (params[1] >> 8) - game.cameraY;
                // The second part is mirrored about the seed point. An entity 10 px right of
                // params[0] gets its second part 10 px left of the seed.
                final int dx = seedX - ((posX - params[0]) >> 8);
                final int dy = seedY - ((posY - params[1]) >> 8);
                if (animLoop >= 0) {
                    game.drawFrame(frames, g, animId + 1, animStep, seedX, seedY, flags, 0, 0);
                    game.drawFrame(frames, g, animId + 2, animStep, dx, dy, flags, 0, 0);
                } else if (animId >= 0) {
                    game.drawFrameNoFlip(frames, g, animId + 1, seedX, seedY, flags);
                    game.drawFrameNoFlip(frames, g, animId + 2, dx, dy, flags);
                }
            }
            // Animation with a step is tried first, then a single animation frame, then animStep
            // used as a raw frame index. If all are negative, nothing is drawn.
            if (animLoop >= 0) {
                game.drawFrame(frames, g, animId, animStep, drawX2, drawY2, flags, 0, 0);
            } else if (animId >= 0) {
                game.drawFrameNoFlip(frames, g, animId, drawX2, drawY2, flags);
            } else if (animStep >= 0) {
                game.drawFrameAt(frames, g, animStep, drawX2, drawY2, flags);
            }

            ((boolean[]) frames[1])[2] = false;

            if (kind == 2112 && state == 17 && (Hero.current.flags & 8388608) != 0) {
                game.drawFrame(game.sprites[14], g, 5, game.frameCounter % (((byte[]) game.sprites[14][18])[5] & 255), drawX2, drawY2 + 11, 0, 0, 0);
            }

            if (kind == 2112 && animId == 23) {
                if (game.phase != -2) {
                    game.spawnDustAt(posX >> 8, (posY >> 8) - 20);
                }
            }

            // Blinks on for 4 of every 8 frames.
            if (kind == 65 && animId == 0 && game.frameCounter % 8 < 4) {
                game.drawFrame(game.sprites[14], g, 31, game.frameCounter % (((byte[]) game.sprites[14][18])[31] & 255), drawX2, drawY2 - 50, 0, 0, 0);
            }
        }
    }

    public void paintSprite(Graphics g) {
        // Flag bit 8388608 hides the entity entirely.
        if ((flags & 8388608) != 0) {
            return;
        }
        if (!game.hideSprites && frames != null && frames == game.sprites[14] && lastAnim != -1) {
            return;
        }
        paint(g);
        if (kind == 18954) {
            game.drawBox(g, (bounds[0] >> 8) - 11, (bounds[1] >> 8) - 11, (bounds[2] >> 8) + 11, (bounds[3] >> 8) + 11, 1);
        }
    }

    /**
     * Draws a ground marker under a few kinds by scanning tile rows downward from the entity until
     * a floor is found.
     */
    final void paintHeight(Graphics g) {
        if ((flags & 8388608) != 0) {
            return;
        }
        int baseX = posX;
        int baseY = posY;
        if (kind != 18954 && kind != 19212 && (kind != 19211 || params[9] >= 5)) {
            return;
        }
        // Tiles are 5632 wide (22 px). The 2048 (8 px) shift picks the column; the column to its
        // left is checked as well.
        int deltaX = (baseX + 2048) / 5632;
        int rowY = baseY / 5632 + 1;
        while (true) {
            int tileAt = game.getTile(deltaX, rowY);
            // A missing tile or a hazard below means no marker is drawn.
            if (tileAt == -1 || isHazardTile(tileAt)) {
                return;
            }
            int leftTile = game.getTile(deltaX - 1, rowY);
            if (leftTile == -1 || isHazardTile(leftTile)) {
                return;
            }
            int upTile = game.getTile(deltaX, rowY - 1);
            int upTileLeft = game.getTile(deltaX - 1, rowY - 1);
            if (tileAt == 10 || leftTile == 10) {
                break;
            }
            if (isBlockingTile(tileAt) && isBlockingTile(leftTile)) {
                break;
            }
            // A floor edge counts only when the tile above it is open.
            if (isBlockingTile(tileAt) && !isBlockingTile(leftTile) && !isBlockingTile(upTile)) {
                break;
            }
            if (!isBlockingTile(tileAt) && isBlockingTile(leftTile) && !isBlockingTile(upTileLeft)) {
                break;
            }
            rowY++;
        }
        int tileAtX = baseX / 5632;
        int tileAtX2 = rowY - 1;
        int resolvedTile = game.getTile(tileAtX, tileAtX2);
        // Item tiles are sloped, so the marker is raised by the slope height at this x, plus one
        // pixel.
        int heightY = isItemTile(resolvedTile) ? rowY * 5632 - scaleByAngle(resolvedTile, baseX) - 256 : rowY * 5632;
        int screenX = -1 + (baseX >> 8) - game.cameraX;
        int screenY = 0 + (heightY >> 8) - game.cameraY;
        game.drawFrame(game.sprites[5], g, 18, 0, screenX, screenY - 2 + eyeOffsetY, 0, 0, 0);
    }

    static int getTile(int x, int y) {
        return game.getTile(x, y);
    }

    /**
     * Same as isBlockingTile but also counts tile 6, the spike tile.
     */
    final static boolean isWallTile(int tile) {
        if ((tile >= 1 && tile <= 6) || tile == -1 || tile == 11 || tile == 41) {
            return true;
        }
        return false;
    }

    final static boolean isBlockingTile(int tile) {
        if ((tile >= 1 && tile <= 5) || tile == -1 || tile == 11 || tile == 41) {
            return true;
        }
        return false;
    }

    private static boolean isPassable(int tile) {
        if ((tile >= 1 && tile <= 5) || tile == -1) {
            return true;
        }
        return false;
    }

    final static boolean isSlopeTile(int tile) {
        if (tile >= 3 && tile <= 5) {
            return true;
        }
        return false;
    }

    final static boolean isExitTile(int tile) {
        if (tile == 45) {
            return true;
        }
        return false;
    }

    final static boolean isSpikeTile(int tile) {
        if (tile == 6) {
            return true;
        }
        return false;
    }

    final static boolean isItemTile(int tile) {
        if (tile >= 20 && tile <= 31) {
            return true;
        }
        if (tile >= 32 && tile <= 35) {
            return true;
        }
        return false;
    }

    final static boolean isDoorTile(int tile) {
        if (tile == 25 || tile == 31) {
            return true;
        }
        if (tile >= 32 && tile <= 35) {
            return true;
        }
        return false;
    }

    final static boolean isSwitchTile(int tile) {
        if (tile == 25) {
            return true;
        }
        if (tile >= 32 && tile <= 33) {
            return true;
        }
        return false;
    }

    final static boolean isGateTile(int tile) {
        if (tile == 31) {
            return true;
        }
        if (tile >= 34 && tile <= 35) {
            return true;
        }
        return false;
    }

    final static boolean isLeverTile(int tile) {
        if (tile == 25 || tile == 31) {
            return true;
        }
        return false;
    }

    final static boolean isPipeTile(int tile) {
        if (tile >= 32 && tile <= 35) {
            return true;
        }
        return false;
    }

    final static boolean isWaterTile(int tile) {
        if (tile == 4) {
            return true;
        }
        return false;
    }

    final static boolean isHazardTile(int tile) {
        if (tile == 7 || tile == 8 || tile == 9) {
            return true;
        }
        return false;
    }

    final static boolean isBridgeTile(int tile) {
        if (tile == 40 || tile == 41) {
            return true;
        }
        return false;
    }

    /**
     * Tile 8 flows +1 and tile 9 flows -1. Other tiles, including hazard tile 7, give 0.
     */
    final static int getFlowDirection(int tile) {
        if (tile == 8) {
            return 1;
        }
        if (tile == 9) {
            return -1;
        }
        return 0;
    }

    final static boolean isDeathTile(int tile) {
        if (tile == 10 || tile == 46) {
            return true;
        }
        return false;
    }

    final static boolean isCrateTile(int tile) {
        if (tile == 46) {
            return true;
        }
        return false;
    }

    final static boolean isCoinTile(int tile) {
        if (tile == 12) {
            return true;
        }
        return false;
    }
}
