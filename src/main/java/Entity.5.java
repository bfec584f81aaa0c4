public class Entity {
	int x;
	int y;
	int extra;
	int lifetime;
	int kind;
	int flags;
	int state;
	int variant;
	int timer;
	
	int health;
	Object[] frames;
	int anim;
	int frame;
	
	int[] bounds;
	int[] data;
	
	private int[][] segments;
	
	Entity owner;
	Entity source;
	static Player player;
	
	static boolean paused = false;
	
	// vertical offset of the attack box, in pixels
	static int hitboxOffset = 11;
	
	/**
	 * Shared scratch for every entity, so a result must be used before the next call overwrites
	 * it.
	 */
	private static int[] tmpBounds = new int[4];
	private static int[] tmpBounds2 = new int[4];
	private static int[] bobOffsets = new int[] {
			 0,-1,-2,-3,-4,-5,-4,-3,-2,-1
			};
	
	private static int frameCounter;
	
	private static int lastTileX = -1;
	private static int lastTileY = -1;
	private static short[][] speedTable = {
		{2500,2800,3100,3500,3900,4400,4400},
		{-2200,0   ,1000,1500,2200,3300,3800}
	};
	private static short[][] heightTable = {
		{180,180,180,175,115,85,40},
		{-196,0 ,213,201,120,90,42}
	};
	// 16 directions as (x, y) pairs scaled by 256
	private static int[] unitCircle = new int[] {
			256,  0,
			236,-98,
			181,-181,
			 98,-236,
			  0,-256,
			-98,-236,
			-181,-181,
			-236,-98,
			-256,0,
			-236,98,
			-181,181,
			 -98,236,
			   0,256,
			  98,236,
			 181,181,
			 236,98
	};
	
	private static int cachedX;
	
	private static int cachedY;
	

	private static int cachedIndex;
	
	private static int[] tmpRect = new int[4];
	
	static boolean skipUpdate = false;
	
	static Entity spawnEffect(int subtype, int anim, int px, int py, int lifetime, int extraFlags) {
		Entity effect;
		(effect = new Entity(26, subtype, px, py, (int[]) null)).lifetime = lifetime;
		effect.flags |= 1 << 31 | 1 << 30 | extraFlags;
		effect.setAnim(anim);
		return effect;
	}
	
	// Moves down until a floor is reached, then back up out of solid tiles.
	final void snapToFloor() {
		// This kind with data[9] == 4 stands one pixel above its owner's box instead of on tiles,
		// so owner must be set.
		if ((kind & 256) != 0 && kind == 0x4B0B && data[9] == 4) {
			y = owner.bounds[1] - 256;
			return;
		}
		// Adding 22*128 (11 pixels in 8.8 fixed point) before dividing puts col on the nearest
		// tile boundary. The checks then test the two columns straddling it, col-1 and col.
		int col = (x+22*128 >> 8)/22;
		int row = (y >> 8)/22;
		int leftCol;
		int leftTile;
		int tile;
		// Descends until either column blocks, or until the next to last map row.
		do {
			leftTile = Game.getTile(leftCol = col-1, row);
			tile = Game.getTile(col, row);
			if(isBlockingTile(leftTile) || isBlockingTile(tile))
				break;
		} while(++row < Game.mapHeight - 1);
		// Climbs back out of solid tiles to the first free row, stopping at row 0.
		do {
			leftTile = Game.getTile(leftCol, row);
			tile = Game.getTile(col, row);
		} while((isBlockingTile(leftTile) || isBlockingTile(tile)) && --row > 0);
		// Places the feet on the last pixel of the row. 5376 is 21*256, so row 3 gives pixel 87,
		// which is y 22272.
		y = 256*22*row+5376;
		updatePosition();
	}
	
	static boolean isFloorAt(int col, int row) {
		return isFloorTile(Game.getTile(col, row));
	}
	
	/**
	 * The last parameter is ignored.
	 */
	static boolean canStandAt(int floorCol, int col, int row, int unused) {
		return isFloorAt(floorCol, row) && !isBlockingTile(Game.getTile(col, row+1)) && !isBlockingTile(Game.getTile(col, row+2)) && !isBlockingTile(Game.getTile(col, row+3));
	}
	
	static boolean isOpenFloorAt(int col, int row) {
		return (isFloorTile(Game.getTile(col, row)) && !(isBlockingTile(Game.getTile(col, row+1)) && isBlockingTile(Game.getTile(col, row+2))));
	}
	
	public final int findFreeX(int px, int py) {
		int col;
		int result;
		// Bit 0 of flags is the facing. Facing 0 scans right and returns the first pixel of the
		// free column. Otherwise it scans left and returns its last pixel.
		if ((flags&1) == 0) {
			col = px/22;
			while (isBlockingTile(Game.getTile(col, py / 22)))
				col++;
			result = 22*col+1;
		} else {
			col = (px+3)/22;
			while (isBlockingTile(Game.getTile(col, py / 22)))
				col--;
			result = 22*col+21;
		}
		return result;
	}

	public final int findFreeXReversed(int px, int py) {
		int col;
		int result;
		if ((flags&1) == 0) {
			col = (px + 3) / 22;
			while (isBlockingTile(Game.getTile(col, py / 22)))
				col--;
			result = 22 * col + 21;
		} else {
			col = px / 22;
			while (isBlockingTile(Game.getTile(col, py / 22)))
				col++;
			result = 22 * col + 1;
		}
		return result;
	}
	
	/**
	 * Steps of 11.25 degrees, with odd quotients rounded up. 90 gives 16/2 = 8, and 45 gives 4.
	 */
	private static int toDirectionIndex(int angle) {
		return ((angle << 4) / 90 / 2) + ((angle << 4) / 90) % 2;
	}
	
	// Sweeps the attack box from the current position towards (toX, toY) and hits the nearest target,
	// or reacts to a wall in the way.
	private boolean sweepAttack(int toX, int toY) {
		Entity hitTarget = null;
		int startX = x;
		int startY = y;
		
		int attackType = data[4];
		
		// Unless changed below, the box is 3 pixels either side of x and zero pixels high,
		// hitboxOffset pixels below y.
		bounds[0] = x - (768);
		bounds[2] = x + (768);
		bounds[1] = y + (hitboxOffset << 8);
		bounds[3] = y + (hitboxOffset << 8);
		if (attackType == 9) {
			bounds[0] = x - (2048);
			bounds[2] = x + (2048);
			bounds[1] = y + (hitboxOffset << 8) - (768);
			bounds[3] = y + (hitboxOffset << 8) + (768);
		}
		// Stretches the box over the whole path to (toX, toY) so a fast move cannot skip past a
		// target. Type 4 keeps its fixed box.
		if (attackType != 4) {
			if (startX > toX) {
				bounds[0] -= startX - toX;
			} else {
				bounds[2] += toX - startX;
			}
			if (startY > toY) {
				bounds[1] -= startY - toY;
			} else {
				bounds[3] += toY - startY;
			}
		}
		for (int idx = 0; idx < Game.entityCount; idx++) {
			Entity cand;
			if (!isCombatant(cand = Game.entities[idx])) continue;
			if (cand.kind == 0x4B0B && cand.state == 6) {
				continue;
			}
			if (cand.kind == 0x4B0C && (cand.state == 6 || cand.state == 8 || cand.anim == 38)) {
				continue;
			}
			if (!cand.isActive()) {
				continue;
			}
			boolean hit = false;
			Entity target = cand;
			Entity self = this;
			if ((target.kind != 0x4B0B && target.kind != 0x480A
					|| target.kind == 0x480A && player.health > 0 && target.anim != 206 && target.anim != 207
					|| target.kind == 0x4B0B && target.health > 0
					|| target.kind == 0x4B0C && target.health > 0)
					&& (self.owner == null || ((self.flags & 1) == 0 ? target.x > self.owner.x : target.x < self.owner.x))) {
				int[] targetBounds = target.getBounds();
				if (target.kind == 54 || target.kind == 42) {
					Game.computeBounds(target.frames, tmpBounds, target.anim, target.frame,
							0, 0, target.flags, 0, 0);
					tmpBounds[0] += target.x;
					tmpBounds[1] += target.y;
					tmpBounds[2] += target.x;
					tmpBounds[3] += target.y;
				}
				if (isCombatant(target)) {
					targetBounds[0] = target.x - (2048);
					targetBounds[2] = target.x + (2048);
				}
				if (target.kind == 54 || target.kind == 42) {
					hit = intersects(tmpBounds, self.bounds);
				} else if(target.kind == 0x840) {
					if(target.anim != 16 && target.anim != 24 && intersects(Arena.spawnFrames, self.bounds)) {
						spawnEffect(6, 31, self.x >> 8, self.y >> 8, 40, self.flags&1 | (1<<25) | (1<<15) | (1<<16));
						hit = true;
					} else {
						hit = false;
					}
					
				} else if(target.kind == 0x4B0C) {
					Game.computeBoundsAt(target.frames, tmpBounds, 0, target.x, target.y, target.flags, 0, 0);
					hit = intersects(tmpBounds, self.bounds);
					
				} else if (intersects(self.bounds, target.getBounds())) {
					hit = true;
				}
			}
			// Of several hits, keeps the one nearest the destination x.
			if(hit && (hitTarget == null || Math.abs(toX-hitTarget.x) > Math.abs(toX-cand.x))) {
				hitTarget = cand;
			}
		}
		
		if (hitTarget != null) {
			// source is only set while handleAction runs.
			hitTarget.source = this;
			if (attackType == 0)
				hitTarget.handleAction(10, flags & 1, 5);
			else if (attackType == 4)
				hitTarget.handleAction(10, flags & 1, 4);
			else if (attackType == 9)
				hitTarget.handleAction(50, flags & 1, 4);
			hitTarget.source = null;

			// Types other than 9 are used up by a hit, except against 0x480A, where they stay with
			// state 1. Type 9 goes on into the wall check.
			if (attackType != 9) {
				if (hitTarget.kind == 0x480A) {
					state = 1;
					timer = -1;
					return true;
				}
				Game.removeEntity(this);
				return true;
			} else {
				setAnim(11);
			}
		}
		if(hitTarget == null || attackType == 9 && anim == 11) {
			int firstCol = toX/(22*256);
			int endCol = x/(22*256);
			// Probes 7 pixels (1792) above the destination.
			int row = (toY-1792)/(22*256);
			int col = firstCol;
			// endCol is moved one past the current column so the walk includes it. It always ends,
			// since col steps toward endCol.
			endCol = toX > x ? endCol - 1 : endCol + 1;
			while (col != endCol) {
				if(attackType == 9 && 
						((flags&1) == 0 && isBlockingTile(Game.getTile(col + 1, row)) ||
								(flags&1) != 0 && isBlockingTile(Game.getTile(col - 2, row)))){
					// Needs owner set; the new entity gets a data array of the owner's length.
					int[] is = new int[owner.data.length];
					Entity spawned = new Entity(0x4310, 9, col*22, y >> 8, is);
					if ((flags&1) != 0)
						spawned.flags |= 1;
					else
						spawned.flags &= -2;
					spawned.setActiveFlags(1);
					spawned.setAnim(12);
					Game.removeEntity(this);
					return true;
				}
				if(isBlockingTile(Game.getTile(col, row))) {
					int spawnX = (flags & 1) != 0 ? (col+1)*22 : col*22+11;
					final int[] is = new int[] { 0x1F,0,1 };
					Entity debris = new Entity(0x8, 6, spawnX, y>>8, is);
					if ((flags&1) != 0) {
						debris.flags |= 1;
					} else {
						debris.flags &= ~1;
					}
					x = -65535;
					Game.removeEntity(this);
					spawnX = (col + ((flags&1) != 0 ? 1 : 0))*22;
					int offset = (flags & 1) != 0 ? 0 : 1;
					int spawnY = y>>8;
					int speed = 1<<8;
					Entity trail = new Entity(0x1e, -1, spawnX-offset, spawnY, new int[]{0xc,0x4,1,0,speed,0,0});
					trail.segments = new int[12][];
					trail.think();
					return true;
				}
				if (toX > x) {
					col--;
				} else {
					col++;
				}
			}
		}
		// False means nothing stopped the sweep.
		return false;
	}
	
	// Kinds of objects an attack sweep can hit.
	private static boolean isCombatant(Entity other) {
		return (other.kind == 0x4B0B && other.state != 8 && (other.state != 11 || (other.state == 11 && (other.anim != 43 && other.anim != 45)))) 
			|| (other.kind == 0x480A) 
			|| (other.kind == 0x4B0C)
			|| (other.kind == 9 && other.frames == Game.frameTable[12] && (other.anim == 33 || other.anim == 34))
			|| (other.kind == 29 && (other.anim == 26 || other.anim == 28 || other.anim == 30 || other.anim == 32))
			|| (other.kind == 42 && other.state == 1)
			|| (other.kind == 54 && other.anim == 1)
			|| (other.kind == 65 && other.anim == 0)
			|| (other.kind == 0x840)
			|| (other.kind == 39 && other.anim == 0)
			|| (other.kind == 0x4343 && (other.state == 3 || other.state == 5))
			|| (other.kind == 102);
	}

	/**
	 * Odd modes set bit 21 (active), and modes of 10 or more set bit 22. Mode 11 sets both, mode
	 * 10 only bit 22.
	 */
	final void setActiveFlags(int mode) {
		if(mode >= 10)
			flags |= (1<<22);
		else
			flags &= ~(1<<22);
		if (((1<<0)&mode)==0)
			flags &= ~(1<<21);
		else
			flags |= (1<<21);
	}
	
	final void activate() {
		flags |= (1<<21);
		getBounds();
	}

	final void deactivate() {
		flags &= ~(1<<21);
		// Frees the camera so it is never held by an inactive entity.
		if(this == Game.cameraLock) {
			Game.cameraLock = null;
			resetCameraFlags();
		}
	}
	
	final boolean isActivated() {
		return (flags&1<<21) != 0;
	}
	
	private void checkTrigger(boolean immediate) {
		Entity[] watched = new Entity[3];
		Entity[] targets = new Entity[3];
		int i;
		for (i = 0; i < 3; i++) {
			watched[i] = Game.findEntity(data[i+3]);
		}
		for (i = 0; i < 3; i++) {
			targets[i] = Game.findEntity(data[i+6]);
		}
		// Fires only if every watched entity present overlaps this one. With none present it never
		// fires.
		boolean allInside = false;
		
		for (i = 0; i < 3; i++) {
			if (watched[i] == null)
				continue;
			
			if (intersects(getBounds(), watched[i].getBounds())) {
				allInside = true;
			} else {
				allInside = false;
				break;
			}
		}
		if (allInside) {
			
			// Mode 0 activates targets and mode 1 deactivates them. In immediate mode, only the
			// first target id that is not negative is used.
			if (data[2] == 1 || data[2] == 0) {
				for (i = 0; i < 3; i++) {
					if (immediate) {
						if (data[i+6] < 0)
							continue;
						if (data[2] == 0)
							Game.triggerSwitch(data[i+6]);
						else if(data[2] == 1)
							Game.triggerLever();
						break;
					}
					if(targets[i] == null)
						continue;
					if(data[2] == 0)
						targets[i].activate();
					else 
						targets[i].deactivate();
				}
			} else {
				if (data[2] == 2) {
					for (i = 0; i < 3; i++) {
						
						// Completion waits while the watched player is airborne in state 2 or 4 or
						// has no health. The trigger stays and retries.
						if (watched[i] == player && 
								!Game.isGrounded() &&
								(player.state == 2 || player.state == 4 || player.health <= 0))
							return;
					}
					Game.removeEntity(this);
					Game.completeLevel();
					return;
				} else if (data[2] == 3) {
					
				} else if (data[2] == 4) {
					Game.triggerExit();
				}
			}
			// Triggers fire once and then remove themselves.
			Game.removeEntity(this);
		}
	}
	
	final void setFacing(int dir) {
		if(dir == 1)
			flags |= (1<<0);
		else
			flags &= ~(1<<0);
	}

	final void startAnim(int newAnim, int newVariant) {
		setAnim(newAnim);
		state = 0;
		variant = newVariant;
		if(kind == 0x840) {
			if(newVariant == 1) {
				data[5] = 12;
			}
		}
	}
	
	final boolean detectPlayer() {
		boolean playerHidden = player.anim == 35 && (kind == 0x4B0B || kind == 0x4B0C);
		if (playerHidden)
			return false;
		int maxDy = 88;
		int maxDist = 180;
		// data[9] == 5 widens the range to 220 by 270 pixels and skips the isTargetable test.
		if(data[9] == 5) {
			maxDy = 220;
			maxDist = 270;
		}
		int selfX = x >> 8;
		int selfY = y >> 8;
		if (kind == 0x4B0B)
			selfY -= 60;
		if (kind == 0x4B0C)
			selfY -= 50;
		int playerX = player.x >> 8;
		int playerY = player.y >> 8;
		if(player.state == 7 || player.state == 8)
			playerY -= 30;
		else
			playerY -= 50;
		
		if (isTargetable(player)
				|| data[9] == 5) {
			if ((data[9] != 5 && Math.abs(playerY - selfY) < maxDy)
					|| (data[9] == 5 && Math.abs(playerY - selfY) <= maxDy)) {
				if ((data[9] != 5 && Game.angleMagnitude(selfX
						- playerX, selfY - playerY) <= maxDist)
						|| (data[9] == 5 && Game
								.angleMagnitude(selfX - playerX, selfY - playerY) <= maxDist)) {
					if (isPathClear(selfX, selfY, playerX, playerY)) {
						// Detecting again does not restart an alert already in state 3 or 4.
						if (state != 3 && state != 4) {
							state = 3;
							data[6] = 2;
						}
						return true;
					}
				}
			}
		}
		return false;
	}
		
	final boolean tryMoveTo(int newX) {
		int row = (this.y >> 8)/22;
		int col = (newX + 22*128 >> 8)/22;
		// On any refusal x is left unchanged.
		if (isBlockingTile(Game.getTile(col, row)) || isBlockingTile(Game.getTile(col - 1, row)))
			return false;
		// Keeps at least one tile (5632) inside the camera bounds.
		if(data[11] == 1) {
			if(newX < Game.cameraBounds[0] + 22*256 ||
					newX > Game.cameraBounds[2] - 22*256)
				return false;
		} else if(Game.cameraLock != null) {
			if (Game.cameraLock.state == 1) {
				int lockedSides = Game.cameraLock.data[2];
				// Bits 0 and 2 of the lock's data[2] close the left and right edges, each with a
				// 33 pixel margin (8448).
				if((lockedSides & (1<<0)) != 0 && newX < (Game.leftLimit << 8) + (1056)*8)
					return false;
				if((lockedSides & (1<<2)) != 0 && newX > (Game.rightLimit+10*24 << 8) - (1056)*8)
					return false;
			}
		}
		x = newX;
		return true;
	}
	
	
	/**
	 * Returns 1 or 0. In state 8 it waits for the last frame, and kind 0x4B0C is never hit in
	 * state 8.
	 */
	final int canBeHit() {
		return player.state != 2
				&& (kind != 0x4B0B || (anim != 14 && anim != 17 && anim != 15 && anim != 16 && anim != 32))
				&& (kind != 0x4B0B || anim != 18)
				&& (kind != 0x4B0C || anim != 40)
				&& (player.anim != 15 && player.anim != 16 && player.anim != 104) && player.anim != 163 && player.anim != 165 && player.anim != 166 && player.anim != 69 && player.anim != 65 && player.anim != 68 && player.anim != 66 && player.anim != 67 && player.anim != 92 && player.anim != 93 && player.anim != 94 && player.anim != 95 && player.anim != 96 && player.anim != 97
				? ((state != 6 && state != 7) && health > 0 ? ((state == 8 && !isLastFrame() ? 0 : (kind == 0x4B0C && state == 8 ? 0 : 1)))
			: 0)
				: 0;
	}
}
