public class Entity
{
    private void updatePhysics()
    {
        int xMomentum = 0;
        int yMomentum = 0;
        // Clamping happens both before and after the physics, so the input and the turned heading
        // both stay within limits.
        if(type == 100 || type == 123 || type == 101)
            clampDirection();
        if(scratch2[13] != 0)
        {
            // Velocity along the heading: step scratch2[8] becomes trig input 256 - 16 * step, and
            // the product is divided by 100.
            xMomentum = scratch2[13] * Game.cosine(256 - 16 * scratch2[8]) / 100;
            yMomentum = scratch2[13] * Game.sine(256 - 16 * scratch2[8]) / 100;
            int xMomentum2 = xMomentum;
            int yMomentum2 = yMomentum;
            // With flag 0x1000 set, the pull toward the heading is a quarter as strong.
            if((flags & 0x1000) != 0)
            {
                xMomentum2 >>= 2;
                yMomentum2 >>= 2;
            }
            // Apply a step only when the target differs from the current value and either the
            // signs differ (or the current value is zero) or they share a sign and the target is
            // at least as large. The product test short-circuits the zero case, so the division
            // never divides by zero.
            if(xMomentum2 != 0 && scratch2[14] != xMomentum2 && (xMomentum2 * scratch2[14] <= 0 || xMomentum2 / scratch2[14] > 0))
                scratch2[14] += xMomentum2 * 100 >> 10;
            if(yMomentum2 != 0 && scratch2[15] != yMomentum2 && (yMomentum2 * scratch2[15] <= 0 || yMomentum2 / scratch2[15] > 0))
                scratch2[15] += yMomentum2 * 100 >> 10;
        }
        // Spin is read once before the collision pass, and the turn below uses this value.
        int ySub = scratch2[18] * 100 / 100;
        if(scratch2[14] != 0 || scratch2[15] != 0)
        {
            Entity e = this;
            // The position before any collision push. The lines drawn at 397 run from here to the
            // final position.
            cameraX = posX;
            cameraY = e.posY;
            if(e.scratch2[13] == 0 && e.scratch2[14] == 0 && e.scratch2[15] == 0 && e.scratch2[18] == 0)
            {
                e.updateCollision(true);
                e.flags &= ~0x100;
            } else
            {
                switch(e.type)
                {
                case 100: // 'd'
                case 101: // 'e'
                case 122: // 'z'
                case 123: // '{'
                case 133: // '\205'
                {
                    e.prepareCollision();
                    Entity fromE = e;
                    // previousAngle is only assigned here. The drawing step at 381 reads it for
                    // every type.
                    previousAngle = e.scratch2[7];
                    halfWidth = halfHeight = fromE.scratch2[3] / 2;
                    fromE.flags &= ~0x600;
                    // boundsX, boundsY and the box sizes are statics shared by every entity. They
                    // hold valid data only during one call, and both this loop and pushOther use
                    // them.
                    totalCycleCount = 3;
                    int nudgeX = fromE.scratch2[4] * Game.cosine(256 - (fromE.scratch2[8] << 4)) / (fromE.type == 134 ? 10 : 3) >> 8;
                    int nudgeY = fromE.scratch2[4] * Game.sine(256 - (fromE.scratch2[8] << 4)) / 3 >> 8;
                    // Headings are in 16 steps. Diagonal and near-diagonal steps shrink the probe
                    // boxes by 256 and shorten the y offset. For example, steps 4 and 12 keep 80
                    // percent of nudgeY.
                    switch(fromE.scratch2[8] % 8)
                    {
                    default:
                        break;

                    case 2: // '\002'
                    case 6: // '\006'
                        nudgeY = (nudgeY * 90) / 100;
                        halfHeight -= 256;
                        halfWidth -= 256;
                        break;

                    case 1: // '\001'
                    case 7: // '\007'
                        nudgeY = (nudgeY * 95) / 100;
                        halfHeight -= 256;
                        break;

                    case 3: // '\003'
                    case 5: // '\005'
                        nudgeY = (nudgeY * 85) / 100;
                        halfWidth -= 256;
                        break;

                    case 4: // '\004'
                        nudgeY = (nudgeY * 80) / 100;
                        break;
                    }
                    boxWidth = halfWidth << 1;
                    boxHeight = halfHeight << 1;
                    int yOffset = fromE.type == 134 ? fromE.scratch2[4] / 2 : 0;
                    // Three probe boxes: the centre and one to each side along the heading.
                    boundsX[0] = fromE.posX - halfWidth;
                    boundsY[0] = (fromE.posY + yOffset) - halfHeight;
                    // The sign of scratch2[9] decides which side of the centre probe 1 and probe 2
                    // lie on.
                    boundsX[1] = (fromE.posX + ((fromE.scratch2[9] >= 0 ? 1 : -1) * nudgeX)) - halfWidth;
                    boundsY[1] = (fromE.posY + ((fromE.scratch2[9] >= 0 ? 1 : -1) * nudgeY) + yOffset) - halfHeight;
                    boundsX[2] = (fromE.posX - ((fromE.scratch2[9] >= 0 ? 1 : -1) * nudgeX)) - halfWidth;
                    boundsY[2] = (fromE.posY - ((fromE.scratch2[9] >= 0 ? 1 : -1) * nudgeY) + yOffset) - halfHeight;
                    e.updateCollision(true);
                    for(int entityId = 0; entityId < Game.entityCount; entityId++)
                    {
                        Entity defender;
                        if(((defender = Game.entities[entityId]).collisionMask & 1) != 0)
                        {
                            Entity target = defender;
                            Entity attacker = e;
                            int hit;
                            collisionCheck:
                            {
                                if(target == null)
                                {
                                    hit = 0;
                                } else
                                if(target.type == 100 && target.state == 4)
                                {
                                    hit = 0;
                                } else
                                if(totalCycleCount == 3 && attacker.scratch2[13] == 0 && attacker.scratch2[14] == 0 && attacker.scratch2[15] == 0 && attacker.scratch2[18] == 0)
                                {
                                    hit = 0;
                                } else
                                {
                                    int hitFound = 0;
                                    if(target == attacker)
                                    {
                                        hit = 0;
                                    } else
                                    {
                                        // A cheap reach test before the box tests. Each side
                                        // contributes the smaller of its param 4 and param 5 (or
                                        // param 6 for depth), and the sum is halved.
                                        int maxWidth = (Math.min(attacker.getParam(4), attacker.getParam(5)) + Math.min(target.getParam(4), target.getParam(5))) / 2;
                                        int maxDepth = (Math.min(attacker.getParam(4), attacker.getParam(6)) + Math.min(target.getParam(4), target.getParam(6))) / 2;
                                        if(Math.abs(attacker.posX - target.posX) <= maxWidth && Math.abs(attacker.posY - target.posY) <= maxDepth)
                                        {
                                            int decodeCount;
                                            int cubeHeight;
                                            int cubeWidth;
                                            // Targets with flag 0x4000 get three boxes along their
                                            // heading, like the attacker's probes. Others get one
                                            // box. decodeCount is how many boxes the loop below
                                            // checks.
                                            if((target.flags & 0x4000) != 0)
                                            {
                                                // Ellipse collision.
                                                decodeCount = 3;
                                                int radius = target.scratch2[4];
                                                int radX = radius * Game.cosine2(256 - (target.scratch2[8] << 4)) / 3 >> 8;
                                                int radY = radius * Game.sine2(256 - (target.scratch2[8] << 4)) / 3 >> 8;
                                                int halfX;
                                                int halfY = halfX = target.scratch2[3] / 2;
                                                switch(attacker.scratch2[8] % 8)
                                                {
                                                case 2: // '\002'
                                                case 6: // '\006'
                                                    halfX--;
                                                    halfY--;
                                                    break;

                                                case 1: // '\001'
                                                case 7: // '\007'
                                                    halfX--;
                                                    break;

                                                case 3: // '\003'
                                                case 5: // '\005'
                                                    halfY--;
                                                    break;
                                                }
                                                // Size of the box placed on each of the ellipse's points.
                                                cubeHeight = halfX << 1;
                                                cubeWidth = halfY << 1;
                                                int mountHeightBonus = target.type == 123 ? ((Entity)player).scratch2[4] / 2 : 0;
                                                // Extracting the bounding boxes for these corner points.
                                                targetBoundsX[0] = target.posX - halfY;
                                                targetBoundsY[0] = (target.posY - halfX) + mountHeightBonus;
                                                targetBoundsX[1] = (target.posX + radX) - halfY;
                                                targetBoundsY[1] = (target.posY + radY - halfX) + mountHeightBonus;
                                                targetBoundsX[2] = (target.posX - radX) - halfY;
                                                targetBoundsY[2] = (target.posY - radY - halfX) + mountHeightBonus;
                                            } else
                                            {
                                                // AABB collision.
                                                int bounds[] = attacker.getBounds();
                                                targetBoundsY[0] = bounds[1];
                                                cubeHeight = bounds[3] - bounds[1];
                                                targetBoundsX[0] = bounds[0];
                                                cubeWidth = bounds[2] - bounds[0];
                                                decodeCount = 1;
                                            }
                                            for(int probe = totalCycleCount - 1; probe >= 0; probe--)
                                            {
                                                int left = boundsX[probe];
                                                int top = boundsY[probe];
                                                int right = left + boxWidth;
                                                int bottom = top + boxHeight;
                                                for(int corner = decodeCount - 1; corner >= 0; corner--)
                                                {
                                                    // Edges are inclusive, so boxes that only touch
                                                    // still count as overlapping.
                                                    if(targetBoundsX[corner] <= right && targetBoundsX[corner] + cubeWidth >= left && targetBoundsY[corner] <= bottom && targetBoundsY[corner] + cubeHeight >= top)
                                                    {
                                                        if(totalCycleCount == 3)
                                                        {
                                                            hitFound = 1;
                                                            if(attacker.type == 100 || attacker.type == 101)
                                                            {
                                                                // This stores the probe centre for drawSparkles, in
                                                                // the same units as posX and posY.
                                                                cacheCount = boundsX[probe] + boxWidth / 2;
                                                                hitH = boundsY[probe] + boxHeight / 2;
                                                            }
                                                        }
                                                        // Flag 0x800 goes to whichever side is faster; ties
                                                        // go to the attacker.
                                                        if(attacker.scratch2[13] >= target.getParam(13))
                                                            attacker.flags |= 0x800;
                                                        else
                                                            target.flags |= 0x800;
                                                        // The velocity exchange only happens against
                                                        // three-box targets, and never when the attacker is
                                                        // type 122.
                                                        if(decodeCount == 3 && attacker.type != 122)
                                                        {
                                                            int rotX = boundsX[probe] - targetBoundsX[0];
                                                            int rotY = targetBoundsY[0] - boundsY[probe];
                                                            if((targetBoundsX[corner] - boundsX[probe]) * attacker.scratch2[14] < 0)
                                                                rotX /= 4;
                                                            if((targetBoundsY[corner] - boundsY[probe]) * attacker.scratch2[15] < 0)
                                                                rotY /= 4;
                                                            int radius = (target.scratch2[4] + attacker.scratch2[4]) / 2;
                                                            int speedSum;
                                                            // The +1 keeps magnitude above zero even for an
                                                            // attacker at rest.
                                                            int magnitude = (speedSum = Math.abs(attacker.scratch2[14]) + Math.abs(attacker.scratch2[15])) + 1;
                                                            // The divisor is the average of both scratch2[4]
                                                            // values. If their sum is 0 or 1, this divides by
                                                            // zero.
                                                            int flip = (attacker.scratch2[15] * rotX + attacker.scratch2[14] * rotY) / radius;
                                                            if((target.flags & 0x200) == 0 && (attacker.flags & 0x200) == 0)
                                                                target.scratch2[18] = flip;
                                                            int defSpeed = Math.abs(target.scratch2[14]) + Math.abs(target.scratch2[15]) + 1;
                                                            // Both speeds are shifted down 16 bits and then
                                                            // clamped to at least 1, so the weights below never
                                                            // divide by zero.
                                                            int cosMag = magnitude >> 8 >> 8;
                                                            int cosDef = defSpeed >> 8 >> 8;
                                                            if(cosMag == 0)
                                                                cosMag = 1;
                                                            if(cosDef == 0)
                                                                cosDef = 1;
                                                            // The weights are inverse speed ratios. For example,
                                                            // cosMag 3 and cosDef 1 give wAtt 33 and wDef 300,
                                                            // so the slower body's velocity dominates the
                                                            // average.
                                                            int wAtt = cosDef * 100 / cosMag;
                                                            int wDef = cosMag * 100 / cosDef;
                                                            if((target.flags & 0x200) == 0 && (attacker.flags & 0x200) == 0)
                                                            {
                                                                if((targetBoundsX[0] - boundsX[0]) * attacker.scratch2[14] > 0)
                                                                {
                                                                    // The share |flip|/(speedSum+1) keeps the attacker's
                                                                    // own x velocity; the rest becomes the weighted
                                                                    // average of both. Both bodies leave with the same
                                                                    // value. This only runs when the target's first box
                                                                    // lies ahead of probe 0 in the direction of x
                                                                    // motion.
                                                                    int finalRHS = (attacker.scratch2[14] * Math.abs(flip) + (target.scratch2[14] * wAtt + attacker.scratch2[14] * wDef) / (wAtt + wDef) * (speedSum + 1 - Math.abs(flip))) / (speedSum + 1);
                                                                    target.scratch2[14] = finalRHS;
                                                                    attacker.scratch2[14] = finalRHS;
                                                                }
                                                            } else
                                                            {
                                                                // Flag 0x200 on either body zeroes both x velocities
                                                                // instead of blending them.
                                                                attacker.scratch2[14] = 0;
                                                                target.scratch2[14] = 0;
                                                            }
                                                            if((target.flags & 0x400) == 0 && (attacker.flags & 0x400) == 0)
                                                            {
                                                                if((targetBoundsY[0] - boundsY[0]) * attacker.scratch2[15] > 0)
                                                                {
                                                                    int finalRHSY = (attacker.scratch2[15] * Math.abs(flip) + (target.scratch2[15] * wAtt + attacker.scratch2[15] * wDef) / (wAtt + wDef) * (speedSum + 1 - Math.abs(flip))) / (speedSum + 1);
                                                                    target.scratch2[15] = finalRHSY;
                                                                    attacker.scratch2[15] = finalRHSY;
                                                                }
                                                            } else
                                                            {
                                                                // Flag 0x400 on either body zeroes both y velocities
                                                                // instead of blending them.
                                                                attacker.scratch2[15] = 0;
                                                                target.scratch2[15] = 0;
                                                            }
                                                            // Speed along the heading is recomputed from the new
                                                            // velocity, shifted down 16 bits and scaled by 100,
                                                            // so scratch2[13] matches the blended motion.
                                                            target.scratch2[13] = (target.scratch2[15] * Game.sine(256 - (target.scratch2[8] << 4)) + target.scratch2[14] * Game.cosine(256 - (target.scratch2[8] << 4)) >> 8 >> 8) * 100;
                                                            attacker.scratch2[13] = (attacker.scratch2[15] * Game.sine(256 - (attacker.scratch2[8] << 4)) + attacker.scratch2[14] * Game.cosine(256 - (attacker.scratch2[8] << 4)) >> 8 >> 8) * 100;
                                                            if(attacker.type == 100)
                                                                Hero.applyHitEffect(4);
                                                            if(attacker.type == 100 || attacker.type == 101)
                                                            {
                                                                if(attacker.scratch2[9] > 0)
                                                                {
                                                                    // Step scratch2[9] down until the speedTable entry
                                                                    // no longer exceeds the new speed. This requires
                                                                    // scratch2[0] to be 0 or 1 and scratch2[9] to be 0
                                                                    // to 6.
                                                                    while(attacker.scratch2[9] > 0 && speedTable[attacker.scratch2[0]][attacker.scratch2[9]] > attacker.scratch2[13])
                                                                        attacker.scratch2[9]--;
                                                                } else
                                                                if(attacker.scratch2[9] < 0)
                                                                    attacker.scratch2[9] = 0;
                                                            }
                                                            // Penetration depth on each axis, signed to push the
                                                            // two bodies apart.
                                                            int defender_Nudge_X;
                                                            if(targetBoundsX[corner] >= left)
                                                                defender_Nudge_X = -(targetBoundsX[corner] - right);
                                                            else
                                                                defender_Nudge_X = -((targetBoundsX[corner] + cubeWidth) - left);
                                                            int defender_Nudge_Y;
                                                            if(targetBoundsY[corner] >= top)
                                                                defender_Nudge_Y = -(targetBoundsY[corner] - bottom);
                                                            else
                                                                defender_Nudge_Y = -((targetBoundsY[corner] + cubeHeight) - top);
                                                            int nudgeXAbs = Math.abs(defender_Nudge_X);
                                                            int nudgeYAbs = Math.abs(defender_Nudge_Y);
                                                            // Push along the shallower axis. The other axis gets
                                                            // the same magnitude with its own sign. For example,
                                                            // depths 3 and -10 give a push of (3, -3).
                                                            if(nudgeXAbs <= nudgeYAbs)
                                                                attacker.pushOther(target, defender_Nudge_X, nudgeXAbs * (defender_Nudge_Y >= 0 ? 1 : -1), wAtt, wDef);
                                                            else
                                                                attacker.pushOther(target, nudgeYAbs * (defender_Nudge_X >= 0 ? 1 : -1), defender_Nudge_Y, wAtt, wDef);
                                                            hit = 1;
                                                            break collisionCheck;
                                                        }
                                                        // Only single-box targets of type 102 in state 0
                                                        // react here. Setting state to 1 makes this fire
                                                        // once per target.
                                                        if(totalCycleCount == 3 && (target.flags & 0x4000) == 0 && target.type == 102 && target.state == 0)
                                                        {
                                                            if(attacker.type == 100)
                                                            {
                                                                Hero.applyHitEffect(4);
                                                                if(((Entity)player).scratch2[9] > 0)
                                                                {
                                                                    ((Entity)player).scratch2[9]--;
                                                                    player.setSpeed(speedTable[0][((Entity)player).scratch2[9]] / 2);
                                                                }
                                                            }
                                                            target.state = 1;
                                                            if(target.animId == 6)
                                                                spawnSplash(0, target.posX, target.posY);
                                                            target.setAnimation(target.params[0] + 1);
                                                            if(attacker.type == 101 && (attacker.state == 0 || attacker.state == 2))
                                                                attacker.destroy(0, 0, 0);
                                                            hit = hitFound;
                                                            break collisionCheck;
                                                        }
                                                        // Stop checking the remaining probes and corners.
                                                        probe = -1;
                                                        corner = -1;
                                                    }
                                                }
                                            }
                                        }
                                        hit = hitFound;
                                    }
                                }
                            }
                            if(hit != 0)
                            {
                                if(e.type == 100 && defender.type == 133)
                                {
                                    // scratch2[19] remembers the last defender hit, so the type
                                    // 115 effect below fires once per instance.
                                    e.scratch2[19] = defender.instanceId;
                                    debugDraw = true;
                                }
                                if(e.type == 100 && defender.type == 115 && defender.animId == 27 && e.state != 4 && e.scratch2[19] != defender.instanceId)
                                {
                                    Hero.applyHitEffect(0);
                                    e.scratch2[19] = defender.instanceId;
                                    debugDraw = true;
                                }
                                if(e.type == 100 && defender.type == 101)
                                    defender.destroy(0, 0, 0);
                                if(e.type == 123 && defender.type == 126 && defender.animId == 1 && defender.subState == 1)
                                {
                                    Hero.applyHitEffect(0);
                                    e.setSpeed(2500);
                                }
                                if(e.type == 133 || e.type == 122 || (e.type == 126 && e.animId == 1))
                                    defender.changeState(1);
                            }
                        }
                    }
                    break;
                }

                default:
                    break;
                }
            }
            if(scratch2[18] != 0)
            {
                int oldDir = scratch2[8];
                scratch2[7] += ySub;
                // Keep the angle in 0..65535.
                if(scratch2[7] < 0)
                    scratch2[7] = scratch2[7] + 65536;
                else
                if(scratch2[7] >= 65536)
                    scratch2[7] = scratch2[7] - 65536;
                // For example, angle 0 gives (512 - 8) / 16 = 31, which masks to 15.
                scratch2[8] = (byte)((256 - (scratch2[7] >> 8) + 256 - 8) / 16 & 0xf);
                if(scratch2[8] != oldDir)
                    updateSprite();
                // Spin decays by a sixteenth of the snapshot per tick (an eighth without flag
                // 0x1000) until it is within 32, then stops. For example, 320 with the flag set
                // becomes 300.
                if(Math.abs(scratch2[18]) > 32)
                {
                    if((flags & 0x1000) != 0)
                        scratch2[18] -= ySub / 16;
                    else
                        scratch2[18] -= (ySub * 2) / 16;
                } else
                {
                    scratch2[18] = 0;
                }
            }
            int dX = scratch2[14] - xMomentum;
            int dY = scratch2[15] - yMomentum;
            int adX = Math.abs(dX);
            int adY = Math.abs(dY);
            if(dX != 0 || dY != 0)
            {
                // Sideways component of the velocity relative to the heading.
                int perp = ((scratch2[15] >> 8) * Game.cosine(256 - (scratch2[8] << 4)) - (scratch2[14] >> 8) * Game.sine(256 - (scratch2[8] << 4)) >> 8) * 100;
                int ratio = 10;
                if(perp != 0)
                    ratio = Math.abs(scratch2[13]) / Math.abs(perp);
                // Lines are drawn when sideways speed is large next to forward speed (ratio below
                // 4, or at most 1) but still below the limit in speedTable column 3.
                if((Math.abs(perp) > speedTable[scratch2[0]][2] / 2 && ratio < 4 || ratio <= 1) && Math.abs(perp) < speedTable[scratch2[0]][3])
                {
                    int cosI = Game.cosine(previousAngle >> 8);
                    int sinI = Game.sine(previousAngle >> 8);
                    int cosX = Game.cosine(scratch2[7] >> 8);
                    int sinX = Game.sine(scratch2[7] >> 8);
                    int x1 = ((scratch2[4] * cosI) - (scratch2[3] * sinI)) / 3 >> 8;
                    int y1 = ((scratch2[3] * cosI) + (scratch2[4] * sinI)) / 3 >> 8;
                    int x2 = ((scratch2[4] * cosX) - (scratch2[3] * sinX)) / 3 >> 8;
                    int y2 = ((scratch2[3] * cosX) + (scratch2[4] * sinX)) / 3 >> 8;
                    int x11 = ((scratch2[4] * cosI) + (scratch2[3] * sinI)) / 3 >> 8;
                    int y11 = ((-scratch2[3] * cosI) + (scratch2[4] * sinI)) / 3 >> 8;
                    int x22 = ((scratch2[4] * cosX) + (scratch2[3] * sinX)) / 3 >> 8;
                    int y22 = ((-scratch2[3] * cosX) + (scratch2[4] * sinX)) / 3 >> 8;
                    // The grey level grows with the square of sideways speed and reaches 153 at
                    // the column 3 limit. For example, half the limit gives about 38.
                    int shade = Math.abs(perp) * (Math.abs(perp) * 153 / speedTable[scratch2[0]][3]) / speedTable[scratch2[0]][3];
                    int color = shade | shade << 8 | shade << 16;
                    if(scratch2[18] == 0 || ratio == 0)
                    {
                        Game.drawSprite(cameraX + x1, cameraY + y1, posX + x2, posY + y2, 2, color);
                        Game.drawSprite(cameraX + x11, cameraY + y11, posX + x22, posY + y22, 2, color);
                    }
                    if(scratch2[18] <= 0 || ratio == 0)
                        Game.drawSprite(cameraX - x11, cameraY - y11, posX - x22, posY - y22, 3, color);
                    if(scratch2[18] >= 0 || ratio == 0)
                        Game.drawSprite(cameraX - x1, cameraY - y1, posX - x2, posY - y2, 3, color);
                }
                int x1 = accelTable[scratch2[0]][2] << 2;
                if((flags & 0x1000) != 0)
                    x1 = (x1 << 1) / 3;
                // adX + adY is positive here because dX or dY is nonzero. For example, a base step
                // of 720 with dX 3000 and dY 1000 gives 540 and 180, so scratch2[14] drops by
                // 1080.
                int y1 = (dX * x1 * 100) / (100 * (adY + adX));
                int y11 = (dY * x1 * 100) / (100 * (adY + adX));
                // A gap under 1024 snaps straight to the heading velocity, so it cannot overshoot
                // back and forth.
                if(adX < 1024)
                    scratch2[14] = xMomentum;
                else
                    scratch2[14] -= y1 * 2;
                if(adY < 1024)
                    scratch2[15] = yMomentum;
                else
                    scratch2[15] -= y11 * 2;
                // Flag 0x1000 is set when scratch2[13] is negative and the correction is large
                // next to the base step. It weakens the pull at line 16 on the next tick.
                if(scratch2[13] < 0 && (Math.abs(y1) + Math.abs(y11)) * 3 / 2 > x1)
                    flags |= 0x1000;
                else
                    flags &= ~0x1000;
            } else
            {
                scratch2[18] = 0;
                flags &= ~0x1000;
            }
        } else
        {
            flags &= ~0x1000;
        }
        // For example, angle 0 gives (256 + 7) >> 4 = 16, which masks to 0.
        int newDir = (256 - (scratch2[7] >> 8) + 7 >> 4) & 0xf;
        Entity _tmp = this;
        // The heading and sprite update only while nextTick is positive.
        if((scratch2[8] != newDir || _tmp.type == 101 && _tmp.state == 2) && nextTick > 0)
        {
            scratch2[8] = (byte)newDir;
            updateSprite();
        }
        if(type == 100 || type == 123 || type == 101)
            clampDirection();
    }

    /**
     * Keeps scratch2[8] between the limits scratch2[16] and scratch2[17] on the 16-step circle,
     * snapping to a limit when outside. It also raises scratch2[13] to at least speedTable[0][0],
     * which is 2500.
     */
    private void clampDirection()
    {
        int j = scratch2[16];
        int k = scratch2[17];
        // When the range wraps past step 15, one limit is shifted by 16 so the comparisons work.
        if(j < k)
        {
            if(scratch2[8] > j && scratch2[8] >= k)
                j += 16;
            if(scratch2[8] <= j && scratch2[8] < k)
                k -= 16;
        }
        if(scratch2[8] > j && scratch2[8] < j + 8)
            setDirection(scratch2[16]);
        else
        if(scratch2[8] < k && scratch2[8] > k - 8)
            setDirection(scratch2[17]);
        else
        if((scratch2[8] + 1) % 16 > (scratch2[16] + 1) % 16 && (scratch2[8] + 15) % 16 < (scratch2[17] + 15) % 16)
            if((scratch2[8] + 1) % 16 > (scratch2[16] + 1) % 16 && (scratch2[8] + 8) % 16 < (scratch2[17] + 8) % 16)
                setDirection(scratch2[16]);
            else
                setDirection(scratch2[17]);
        if(scratch2[13] < speedTable[0][0])
            scratch2[13] = speedTable[0][0];
    }

    /**
     * Draws five 2x2 dots around the stored hit point, spread by dirOffsets times the frame
     * counter. After two frames it clears debugDraw and resets the counter to 1.
     */
    static void drawSparkles()
    {
        // Stored positions are shifted right 8 to get pixels, then made relative to the view.
        int startX = (cacheCount >> 8) - Game.viewX;
        int startY = (hitH >> 8) - Game.viewY;
        Game.graphics.setColor(16770048);
        for (int lp = 0; lp < 5; lp++) {
            Game.graphics.fillRect(startX + (dirOffsets[0][lp] * blinkCounterRef), startY + (dirOffsets[1][lp] * blinkCounterRef), 2, 2);
        }
        blinkCounterRef++;
        if (blinkCounterRef == 3) {
            debugDraw = false;
            blinkCounterRef = 1;
        }
    }

    int posX;
    int posY;
    int type;
    int flags;
    int collisionMask;
    int instanceId = -1;
    int state;
    int nextTick;
    Object[] attachments;
    int animId;
    int subState;
    int[] params;
    static Hero player;
    private static int sharedState;
    /**
     * Rows are chosen by scratch2[0]. Columns are chosen by scratch2[9], or are fixed columns 2
     * and 3 in the drawing test.
     */
    private static short speedTable[][] = {
        {
            2500, 2800, 3100, 3500, 3900, 4400, 4400
        }, {
            -2200, 0, 1000, 1500, 2200, 3300, 3800
        }
    };
    /**
     * Column 2 of the row chosen by scratch2[0] is the base step for pulling velocity toward the
     * heading, multiplied by 4.
     */
    private static short accelTable[][] = {
        {
            180, 180, 180, 175, 115, 85, 40
        }, {
            -196, 0, 213, 201, 120, 90, 42
        }
    };
    private static int angleTable[] = {
        256, 0, 236, -98, 181, -181, 98, -236, 0, -256, 
        -98, -236, -181, -181, -236, -98, -256, 0, -236, 98, 
        -181, 181, -98, 236, 0, 256, 98, 236, 181, 181, 
        236, 98
    };
    int[] scratch2;
    private static int boundsX[] = new int[3];
    private static int boundsY[] = new int[3];
    private static int totalCycleCount;
    private static int halfWidth;
    private static int halfHeight;
    private static int boxWidth;
    private static int boxHeight;
    private static int cameraX;
    private static int cameraY;
    private static int previousAngle;
    private static int targetBoundsX[] = new int[4];
    private static int targetBoundsY[] = new int[4];
    private int auxState;
    static boolean debugDraw;
    private static int blinkCounterRef = 1;
    private static int cacheCount;
    private static int hitH;
    private static int[][] dirOffsets = {{0, -4, 4, -2, 2}, {-4, -2, -2, 4, 4}};
}
