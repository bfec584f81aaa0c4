/**
 * The enemies: soldier 19211, the three-stage enemy 19212 and the boss 2112. The level loader
 * creates these kinds as Enemy.
 */
class Enemy extends Entity {
	Enemy(int kind, int anim, int x, int y, int[] data) {
		super(kind, anim, x, y, data);
	}

	final boolean isAlive() {
		return !isIdle() && state != 6;
	}

	boolean isVulnerable() {
		return canBeHit() != 0;
	}

	/** Dazed after a failed finisher: it stands still for 40 frames. */
	final void stunSelf() {
		timer = 40;
	}
}
