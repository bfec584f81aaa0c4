/**
 * The enemies: soldier 19211, the three-stage enemy 19212 and the boss 2112. The level loader
 * creates these kinds as Enemy. The level line's data are its params: [1] facing (1 = left),
 * [3] patrol reach in px either side of the start, [9] soldier type (3 and 4 block the hero's
 * shots, 5 sees farther), [11] 1 keeps it a tile inside the level, [14] camera pull in percent and
 * [21] health (the boss: [8]). params[4] keeps the start x and params[7] counts down to the next
 * attack.
 */
class Enemy extends Entity {
	Enemy(int kind, int anim, int x, int y, int[] data) {
		super(kind, anim, x, y, data);
		// params is widened to 24 so indices such as [16] and [22] exist even when the level line
		// gives fewer data; a line with more than 24 data makes this copy throw.
		params = new int[24];
		System.arraycopy(data, 0, params, 0, data.length);
		setFacing2(params[1]);
		params[4] = posX;
		// The boss keeps its health in params[8], the others in params[21].
		hitPoints = params[kind == 2112 ? 8 : 21];
		state = 1;
	}

	final boolean isAlive() {
		return !isDead() && state != 6;
	}

	/** The hero can stomp any enemy but the boss, whose health only his finisher ends. */
	boolean isVulnerable() {
		return kind != 2112;
	}

	/** Dazed after a failed finisher: it stands still for 40 frames. */
	final void stunSelf() {
		timer = 40;
	}

	/**
	 * Per tick: the state machine, then the hero's nearest-enemy links (Game's loop adds the camera
	 * pull). States: 0 plays a locked anim, then the pending one; 1 patrols; 3 closes in; 4
	 * attacks; 7 blocks; 13 is held by the hero's front grab; 16 and 17 are the weakened boss; 6
	 * and 12 are dead.
	 */
	void think() {
		if ((flags & 0x40000) == 0 && player.animId != 212) {
			// The boss is hit through this box (sweepAttack).
			if (kind == 2112)
				System.arraycopy(getBounds(), 0, Game.bossBox, 0, 4);
			act();
			linkNearest();
		}
		super.think();
	}

	private void act() {
		// Whole pixels: posX is 8.8.
		int dist = Math.abs(player.posX - posX) >> 8;
		// A soldier shoots from 100 px; the three-stage enemy strikes from 30 px.
		int reach = kind == 19211 ? 100 : 30;
		// The three-stage enemy's last stage comes at an eighth of its health, as the second at a
		// quarter (handleAction).
		if (kind == 19212 && params[16] == 1 && hitPoints <= params[21] >> 3 && state != 0) {
			// The third stage starts once, since params[16] goes from 1 to 2. It waits while state
			// is 0, so a locked anim first plays out. Example: health 80 gives the third stage at
			// 10 or less.
			params[16] = 2;
			startAnim(22, 3);
		}
		if (state == 0) {
			resumeState();
		} else if (state == 6 || state == 12) {
			Game.removeEntity(this);
		} else if (state == 13) {
			// It breaks free once the hero's grab ends without a finisher.
			if (player.animId != 65)
				startAnim(2, 3);
		} else if (state == 16) {
			state = 17;
		} else if (state == 17) {
			// Weakened, it waits for the hero's finisher.
			setAnim(17);
		} else if (timer > 0) {
			setAnim(0);
		} else if (kind == 2112) {
			faceTowards(player);
			setAnim(0);
			if (params[5] > 0) {
				params[5]--;
			} else if (--params[7] <= 0 && dist < 200 && (target == null || Game.indexOf(target) < 0) && canBeHit() != 0) {
				// It conjures a projectile above, in front: the throw anim draws its parts there.
				params[7] = 60;
				startAnim(3, 1);
				// 10240 and 25600 are 40 px ahead and 100 px up in 8.8.
				params[0] = posX + ((flags & 1) != 0 ? -10240 : 10240);
				params[1] = posY - 25600;
				// Only one projectile at a time: a new one is made only after the last one has
				// left the entity list.
				target = new Entity(65, 68, params[0] >> 8, params[1] >> 8, (int[]) null);
				target.target = this;
			}
		} else if (state == 1) {
			if (detectPlayer())
				return;
			if (params[3] == 0) {
				setAnim(0);
				return;
			}
			setAnim(1);
			int step = (flags & 1) != 0 ? -256 : 256;
			// It turns when the next step would take it beyond the reach from params[4], or when
			// the move is blocked. Example: params[3] = 40 gives 10240 in 8.8, so it walks between
			// start - 40 px and start + 40 px.
			if (Math.abs(posX + step - params[4]) > params[3] << 8 || !tryMoveTo(posX + step))
				flags ^= 1;
		} else if (state == 3 || state == 4) {
			faceTowards(player);
			if (params[6] != 0) {
				// Alerted or hurt: a hurt anim plays out, or else the alert anim, then it goes on.
				params[6] = 0;
				// An anim above 1 is left to play out; anims 0 and 1 (stand, walk) give way to
				// anim 2.
				startAnim(animId > 1 ? animId : 2, state);
			} else if (!detectPlayer()) {
				state = 1;
			} else if (state == 3) {
				if (dist <= reach) {
					state = 4;
				} else {
					setAnim(1);
					if (!tryMoveTo(posX + ((flags & 1) != 0 ? -384 : 384)))
						setAnim(0);
				}
			} else if (dist > reach + 40) {
				// Attacking starts within reach, but chasing resumes only past reach + 40 px, so
				// an enemy at the edge does not flip between the two states every frame.
				state = 3;
			} else if ((params[9] == 3 || params[9] == 4) && player.state == 15) {
				state = 7;
				setAnim(12);
			} else if (--params[7] > 0 || canBeHit() == 0) {
				// canBeHit: whether it may strike now (not while either side is busy or down).
				setAnim(0);
			} else {
				// 30 frames between attacks, at least 1.5 s with the 50 ms frame.
				params[7] = 30;
				startAnim(11, 4);
				if (kind == 19211) {
					int[] shotData = { (flags & 1) != 0 ? -2048 : 2048, 0, 0, 0, 0, 0, 0, 0 };
					Entity shot = new Entity(7, 6, (posX >> 8) + ((flags & 1) != 0 ? -10 : 10), (posY >> 8) - 50, shotData);
					shot.flags |= flags & 1;
					shot.target = this;
					shot.think();
				} else if (dist <= reach && player.params[43] == 0) {
					player.handleAction(15, flags & 1, 3);
				}
			}
		} else if (state == 7) {
			// Blocks while the hero shoots, and 12 frames on after each blocked hit.
			if (params[22] > 0)
				params[22]--;
			else if (player.state != 15)
				state = 4;
		}
	}

	/** Hero's grabs and finishers take the nearest live enemy in view on his right (nearestRight) or left. */
	private void linkNearest() {
		boolean live = isAlive() && isActivated() && (areaFlags & 4) != 0;
		boolean right = posX >= player.posX;
		// A dead enemy, or one that crossed to the hero's other side, drops its own link before
		// any other enemy claims the slot.
		if (nearestRight == this && (!live || !right))
			nearestRight = null;
		if (nearestLeft == this && (!live || right))
			nearestLeft = null;
		if (!live)
			return;
		if (right) {
			// The comparison is strict, so on equal distance the enemy already linked keeps the
			// slot.
			if (nearestRight == null || Math.abs(posX - player.posX) < Math.abs(nearestRight.posX - player.posX))
				nearestRight = this;
		} else if (nearestLeft == null || Math.abs(posX - player.posX) < Math.abs(nearestLeft.posX - player.posX)) {
			nearestLeft = this;
		}
	}
}
