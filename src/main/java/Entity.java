public class Entity {
	int posX, posY, aimX, aimY, baseSpeed, kind, flags, emptyMarker = 999,
			collisionMask, lastAnim = -1, state, facing, timer, cooldown;
	Object[] frames;
	int animId, animStep, animLoop;
	int[] bounds;
	int[] params;
	private int[][] routes;
	Entity target;
	Entity partner;
	static Hero player;
	static Enemy scene;
	static boolean enabled = false;
	static Enemy stageA;
	static Enemy game;
	static Entity lastSpawned;
	private static Entity cachedSprite;
	static Entity activeActor;
	static int maxSlots = 11;
	private static int[] scratch = new int[4];

	private Object[] altFrames;
	private static int[] scratchRect = new int[4];
	private static int[] bounceOffsets = { 0, -1, -2, -3, -4, -5, -4, -3, -2,
			-1 };
	private static int spawnCount;
	private static int lastIndex = -1;
	private static int cachedIndex = -1;
	static int frameCounter;
	private static short[][] speedTable = {
			{ 2500, 2800, 3100, 3500, 3900, 4400, 4400 },
			{ -2200, 0, 1000, 1500, 2200, 3300, 3800 } };
	private static short[][] accelTable = {
			{ 180, 180, 180, 175, 115, 85, 40 },
			{ -196, 0, 213, 201, 120, 90, 42 } };
	private static int[] angleTable = { 256, 0, 236, -98, 181, -181, 98, -236,
			0, -256, -98, -236, -181, -181, -236, -98, -256, 0, -236, 98, -181,
			181, -98, 236, 0, 256, 98, 236, 181, 181, 236, 98 };

	int[] scratch2;
	private static int[] hitX = new int[3];
	private static int[] hitY2 = new int[3];
	private static int cameraX2;
	private static int cameraY2;
	private static int activeId;

	private static int animTick;
	private static int frameCount;

	private static int cameraX;
	private static int cameraY;
	private static int baseDir;

	private static int[] boundsA = new int[4];
	private static int[] boundsB = new int[4];
	private static int[] boundsC = new int[4];

	private int cacheX;
	private int cacheY;
	static boolean debugDraw;
	private static int gameSpeed = 1;
	private static int cachedCount;
	private static int hitY;

	private static int[][] dirOffsets = { { 0, -4, 4, -2, 2 },
			{ -4, -2, -2, 4, 4 } };

	static void clearStatics() {
		stageA = null;
		game = null;
		player = null;
		enabled = false;
		lastIndex = -1;
		cachedIndex = -1;
		frameCounter = 0;
		cachedSprite = null;
		lastSpawned = null;
	}

	Entity() {
		bounds = new int[4];
		params = new int[4];
	}

	Entity(final int kind, final int anim, final int x, final int y,
			final int[] initData) {
		// Positions are 8.8 fixed point, so tile coordinates are shifted up by 8. A tile is 22
		// pixels, which is 5632 (22 * 256) in these units.
		this.posX = x << 8;
		this.posY = y << 8;
		this.kind = kind;
		this.frames = getAnimData(anim);
		this.bounds = new int[4];
		applyState(y, initData);
		Engine.addEntity(this);
	}

	Entity(final int kind, final int anim, final int x, final int y,
			final short[] initData) {
		this.posX = x << 8;
		this.posY = y << 8;
		this.kind = kind;
		this.frames = getAnimData(anim);
		this.bounds = new int[4];
		setupFromShorts(kind, anim, x, y, initData);
		Engine.addEntity(this);
	}

	/**
	 * This constructor uses its kind argument as the animation index, always sets this.kind to 5,
	 * leaves params null and does not call Engine.addEntity.
	 */
	Entity(final int kind, final int x, final int y, final int baseSpeed) {
		this.bounds = new int[4];
		this.posX = x << 8;
		this.posY = y << 8;
		this.baseSpeed = baseSpeed;
		this.kind = 5;
		this.frames = getAnimData(kind);
		// This equals 0x80000020.
		this.flags = -2147483616;
	}

	/**
	 * Only the lowest bit of dir counts. Flag bit 0 makes move() mirror the horizontal frame
	 * offset.
	 */
	private void setFacing(final int dir) {
		if ((dir & 1) == 0) {
			flags &= ~1;
			return;
		}
		flags |= 1;
	}

	/**
	 * Widens the shorts into a fresh int array, so applyState never holds the caller's short data.
	 * A null input stays null.
	 */
	private void setupFromShorts(final int kind, final int anim, final int x,
			final int y, final short[] initData) {
		int[] copy = null;
		if (initData != null) {
			copy = new int[initData.length];
			for (int k = 0; k < initData.length; k++)
				copy[k] = initData[k];
		}
		applyState(y, copy);
	}

	/**
	 * Most cases keep data itself as params rather than a copy. Cases 101 and 17168 then write
	 * into that shared array.
	 */
	private void applyState(final int phase, final int[] data) {
		switch (kind) {
		case 7:
			this.params = data;
			// -1073741824 is 0xC0000000, the top two flag bits.
			flags |= -1073741824;
			collisionMask = 5;
			// This reads params[4], so data needs at least five entries.
			setAnim(this.params[4]);
			timer = 2;
			if (this.params[0] < 0)
				flags |= 1;
			baseSpeed = 30;
			break;
		case 8:
			this.params = data;
			setAnim(data[0]);
			flags |= -1073741824;
			collisionMask = 5;
			baseSpeed = 10;
			break;
		case 9:
		case 43:
		case 44:
		case 46:
		case 50:
		case 102:
			this.params = data;
			setFacing2(this.params[1]);
			baseSpeed = this.params[2];
			break;
		case 18:
			this.params = new int[5];
			flags |= -1073741824;
			this.params[0] = data[0];
			// If nextRandom() is non-negative, params[1] falls in 128..255, params[2] in
			// -1279..-1024 and params[3] in 1..3.
			this.params[1] = 128 + Engine.nextRandom() % 128;
			this.params[2] = -(1024 + Engine.nextRandom() % 256);
			this.params[3] = 1 + Engine.nextRandom() % 3;
			if (player.rider != null)
				this.params[4] = 1;
			collisionMask = 5;
			baseSpeed = 30;
			break;
		case 19:
		case 20:
		case 35:
		case 37:
		case 41:
		case 58:
		case 59:
		case 113:
		case 118:
		case 119:
		case 137:
			this.params = data;
			getBounds();
			break;
		case 22:
			setFacing(data[1]);
			this.params = new int[6];
			this.params[0] = data[0];
			this.params[1] = data[2];
			this.params[2] = data[3];
			this.params[3] = data[4];
			// This rescales the position by params[2] / mapWidths[0]. For example, x = 100 gives
			// posX = 25600. With params[2] = 50 and width 200, 25600 * 50 / 200 = 6400, and 6400
			// >> 8 = 25.
			this.params[4] = this.posX * this.params[2] / Engine.mapWidths[0] >> 8;
			this.params[5] = this.posY * this.params[3] / Engine.mapHeights[0] >> 8;
			if (this.params[1] == 0)
				this.baseSpeed = 0;
			else
				this.baseSpeed = 50;
			if (this.params[1] == 1)
				this.flags |= -1073741824;
			break;
		case 24:
			this.params = data;
			break;
		case 25:
			this.params = data;
			break;
		case 27:
		case 28:
			this.params = data;
			break;
		case 29:
			cooldown = 1;
			this.params = data;
			if (this.params[1] == 1)
				this.flags |= 1;
			collisionMask = 5;
			baseSpeed = data[2];
			break;
		case 30:
			flags = -1073741824;
			this.params = data;
			baseSpeed = 40;
			break;
		case 31:
			this.params = new int[3];
			this.params[0] = data[0];
			this.params[1] = data[1];
			this.params[2] = data[2];
			if (this.params[2] == 2)
				Engine.showModel(
						Engine.loadModel(new StringBuffer()
								.append("/")
								.append(Engine.modelNames[this.params[2]])
								.append(".m3g")
								.toString()), "/face.png");
			else
				Engine.showModel(
						Engine.loadModel(new StringBuffer()
								.append("/")
								.append(Engine.modelNames[this.params[2]])
								.append(".m3g")
								.toString()),
						new StringBuffer().append("/")
								.append(Engine.modelNames[this.params[2]])
								.append(".png").toString());
			Engine.modelTimer = 90;
			Engine.startModelView(false);
			baseSpeed = 0;
			break;
		case 32:
			this.params = data;
			baseSpeed = 40;
			state = 1;
			handleCollapse();
			break;
		case 33:
			flags = -1073741824;
			initFromData(data);
			break;
		case 34:
			// 33652736 is 0x2018000. Bit 0x2000000 makes frame changes call move(), and bits
			// 0x8000 and 0x10000 enable the x and y rollback in move().
			flags = 33652736;
			initCompact(data);
			break;
		case 36:
			this.params = data;
			setAnim(this.params[0]);
			baseSpeed = 40;
			flags = -1073741824;
			break;
		case 39:
			this.params = new int[data.length + 4];
			for (int idx = 0; idx < data.length; idx++)
				this.params[idx] = data[idx];
			if (this.params[3] == 1)
				flags |= 1;
			else
				flags &= ~1;
			animId = this.params[2];
			baseSpeed = 19;
			cooldown = this.params[4];
			this.params[5] = this.params[0];
			break;
		case 40:
			this.params = data;
			baseSpeed = 10;
			break;
		case 42:
			this.params = new int[data.length + 1];
			for (int idx = 0; idx < this.params.length - 1; idx++)
				this.params[idx] = data[idx];
			baseSpeed = 30;
			setAnim(0);
			state = 1;
			break;
		case 45:
			this.params = new int[data.length + 1];
			for (int idx = 0; idx < this.params.length - 1; idx++)
				this.params[idx] = data[idx];
			setFacing2(this.params[1]);
			baseSpeed = this.params[2];
			break;
		case 47:
			this.params = data;
			baseSpeed = 30;
			break;
		case 48:
			flags = Integer.MIN_VALUE;
			// Fixed size 16, so data longer than 16 entries throws.
			this.params = new int[16];
			for (int idx = 0; idx < data.length; idx++)
				this.params[idx] = data[idx];
			// Shifted into 8.8 fixed point to match posX and posY.
			this.params[4] = this.params[4] << 8;
			this.params[6] = this.params[6] << 8;
			// params[7] and params[8] keep the spawn position.
			this.params[7] = this.posX;
			this.params[8] = this.posY;
			animId = this.params[0];
			baseSpeed = 9;
			break;
		case 51:
			this.params = new int[5];
			this.params[0] = data[0];
			this.params[1] = data[1];
			this.params[2] = data[2];
			this.params[3] = data[3];
			// The primary world is created first. A secondary world is created only once the
			// primary exists, and nothing is created when both exist.
			if (Engine.primaryWorld != null && Engine.secondaryWorld == null)
				Engine.secondaryWorld = Engine.createWorld(0);
			else if (Engine.primaryWorld == null)
				Engine.primaryWorld = Engine.createWorld(0);
			Engine.modelTimer = 90;
			Engine.startModelView(true);
			baseSpeed = 10;
			break;
		case 52:
			this.params = data;
			if (Engine.extraWorld == null)
				Engine.extraWorld = Engine.createWorld(1);
			Engine.modelTimer = 90;
			Engine.startModelView(true);
			baseSpeed = 40;
			break;
		case 53:
			this.params = new int[data.length + 2];
			for (int idx = 0; idx < data.length; idx++)
				this.params[idx] = data[idx];
			this.params[6] = this.params[3];
			animId = this.params[2];
			cooldown = 1;
			break;
		case 54:
			this.params = new int[data.length + 1];
			for (int idx = 0; idx < data.length; idx++)
				this.params[idx] = data[idx];
			this.params[5] = this.posX;
			state = 0;
			baseSpeed = 30;
			if (data[1] == 1)
				flags |= 1;
			else
				flags &= ~1;
			cooldown = 1;
			break;
		case 55:
		case 65:
			// Kind 65 ignores data and starts from zeroed params.
			if (kind == 65) {
				this.params = new int[5];
				this.params[2] = 72;
				setFast(11);
			} else
				this.params = data;
			baseSpeed = 30;
			flags = -1073741824;
			break;
		case 56:
			this.params = data;
			baseSpeed = this.params[2];
			break;
		case 57:
		case 133:
			baseSpeed = 10;
			this.params = data;
			// initStats() comes before the scratch2 writes, which need scratch2 allocated.
			initStats();
			if (kind == 133)
				scratch2[0] = 1;
			scratch2[8] = (scratch2[11] = data[0]);
			scratch2[9] = (scratch2[10] = data[1]);
			// data[1] must be 0..6 to index speedTable.
			setSpeed(speedTable[1][data[1]]);
			break;
		case 60:
			this.params = new int[data.length + 1];
			for (int idx = 0; idx < data.length; idx++)
				this.params[idx] = data[idx];
			animId = this.params[0];
			if (animId == 3)
				baseSpeed = 30;
			else
				baseSpeed = 20;
			break;
		case 61:
			setFacing(data[1]);
			this.params = new int[5];
			this.params[0] = data[0];
			this.params[1] = data[2];
			this.params[2] = data[3];
			this.params[3] = this.posX >> 8;
			this.params[4] = this.posY >> 8;
			baseSpeed = 0;
			flags |= 1073741824;
			break;
		case 62:
			this.params = new int[data.length + 4];
			for (int idx = 0; idx < data.length; idx++)
				this.params[idx] = data[idx];
			animId = this.params[0];
			baseSpeed = this.params[2];
			state = 0;
			this.params[5] = this.posX;
			this.params[6] = this.posY;
			this.params[7] = this.params[3];
			break;
		case 66:
			baseSpeed = 30;
			this.params = data;
			flags |= -1073741824;
			setAnim(this.params[0]);
			break;
		case 101:
			baseSpeed = 30;
			initStats();
			scratch2[11] = data[0];
			state = 0;
			setHeading(data[0]);
			// These are the neighbouring directions modulo 16. For example, data[0] = 0 gives 1
			// and 15.
			scratch2[16] = data[0] + 1 & 0xf;
			scratch2[17] = data[0] + 15 & 0xf;
			// Parsed as (data[2] + 10) << 8.
			setSpeed(data[2] + 10 << 8);
			scratch2[10] = 5;
			this.params = data;
			this.params[1] = 1;
			cooldown = 30;
			break;
		case 103:
			flags |= 1073741824;
			this.params = new int[8];
			System.arraycopy(data, 0, this.params, 0, 8);
			break;
		case 111:
			baseSpeed = 40;
			this.params = data;
			if (isInactive())
				this.flags |= 8388608;
			setFacing2(this.params[1]);
			break;
		case 136:
			baseSpeed = 40;
			this.params = data;
			break;
		case 17168:
			this.params = data;
			this.params[7] = 1;
			setFacing2(this.params[1]);
			setAnim(this.params[0]);
			break;
		case 17169:
			this.params = data;
			animId = this.params[0];
			baseSpeed = this.params[6];
			break;
		case 17219:
			this.params = new int[data.length + 4];
			for (int idx = 0; idx < data.length; idx++)
				this.params[idx] = data[idx];
			state = 1;
			baseSpeed = 30;
			break;
		}
	}

	final void setPosition(final int x, final int y) {
		this.posX = x;
		this.posY = y;
		getBounds();
	}

	/**
	 * Indices outside 0..100 yield null. Callers such as advanceFrame treat null frames as no
	 * animation.
	 */
	static Object[] getAnimData(final int anim) {
		if (anim < 0 || anim > 100)
			return null;
		return Engine.animData[anim];
	}
	
	/**
	 * frames[18] holds the frame count per animation, and frames[19] holds each animation's first
	 * record. frames[20] holds 5-byte records with the duration at byte 1 and the x/y offsets at
	 * bytes 2 and 3.
	 */
	void advanceFrame() {
		if (this.frames == null)
			return;
		if (this.animLoop < 0)
			return;
		// While the player plays animation 212, every entity except kind 18954 is frozen.
		if (player != null && player.animId == 212 && kind != 18954)
			return;
		if (kind == 52 || kind == 53)
			return;
		int duration;
		// A duration of 0 holds the frame indefinitely.
		if ((duration = (((byte[]) this.frames[20])[(((short[]) this.frames[19])[animId] + animStep) * 5 + 1]) & 0xFF) == 0)
			return;
		this.animLoop++;
		if (duration > this.animLoop)
			return;
		this.animLoop = 0;
		this.animStep++;
		if (animStep >= ((((byte[]) this.frames[18])[animId]) & 0xff)) {
			animStep = 0;
			// Clearing aim on wrap keeps the last frame's offset in posX/posY, because move() will
			// not subtract it.
			aimX = 0;
			aimY = 0;
		}
		if ((flags & 0x2000000) != 0) {
			move();
		}
	}

	final void setAnim(final int anim) {
		if (anim < 0)
			return;
		if (this.frames == null || (((byte[]) this.frames[18]) == null))
			return;
		if (anim >= (((byte[]) this.frames[18]).length))
			return;
		// Requesting the current animation again does not restart it.
		if (anim != animId) {
			animId = anim;
			animStep = 0;
			animLoop = 0;
			aimX = 0;
			aimY = 0;
		}
		if ((this.flags & 0x2000000) != 0)
			move();
	}

	// Height of a slope tile at the given x position, in 8.8 fixed point
	private static int scaleByAngle(final int angle, int value) {
		int result = 0;
		switch (angle) {
		case 20:
		case 26:
			// value % 5632 is the offset within the tile. Cases 21/22 and 24 add one or two tile
			// widths so the slope continues across adjacent tiles.
			result = value % 5632 * Engine.sin(18) / Engine.cos(18);
			break;
		case 21:
		case 27:
			result = (value % 5632 + 5632) * Engine.sin(18) / Engine.cos(18);
			break;
		case 22:
		case 28:
			result = (value % 5632 + 11264) * Engine.sin(18) / Engine.cos(18);
			break;
		case 23:
		case 29:
		case 32:
		case 34:
			result = value % 5632 * Engine.sin(26) / Engine.cos(26);
			break;
		case 24:
		case 30:
		case 33:
		case 35:
			result = (value % 5632 + 5632) * Engine.sin(26) / Engine.cos(26);
			break;
		case 25:
		case 31:
			result = value % 5632;
			break;
		}
		// These angles are mirrored slopes, so the height is measured from the other side of the
		// tile.
		if (angle >= 26 && angle <= 31 || angle >= 34 && angle <= 35) {
			result = 5632 - result;
		}
		return result;
	}

	final boolean snapToFloor() {
		boolean found = false;
		int col = (this.posX >> 8) / 22;
		int row = (this.posY >> 8) / 22;
		int tile = Engine.tileAt(col, row);
		// The tile below is tried first, then the tile above, so a slope one row off is still
		// found.
		if (isItemTile(Engine.tileAt(col, row + 1))) {
			tile = Engine.tileAt(col, row + 1);
			row++;
		} else if (isItemTile(Engine.tileAt(col, row - 1))) {
			tile = Engine.tileAt(col, row - 1);
			row--;
		}
		if (isItemTile(tile)) {
			found = true;
			// Sets posY to the bottom of the tile row minus the slope height, minus one more
			// pixel.
			this.posY = 5632 * (row + 1) - scaleByAngle(tile, this.posX)
					- 256;
		}
		if ((flags & 0x10000) != 0)
			snapToCeiling();
		return found;
	}

	final void snapToCeiling() {
		int col = (this.posX >> 8) / 22;
		int row = (this.posY >> 8) / 22;
		if (isWallTile(Engine.tileAt(col, row)))
			this.posY = row * 5632 - 512;
	}

	final void move() {
		if (kind == 18954 && state == 24)
			return;

		final int oldX = this.posX;
		final int oldY = this.posY;
		// The previous frame's offset is undone before the new one is applied, so offsets do not
		// accumulate between frames.
		this.posX -= this.aimX;
		this.posY -= this.aimY;
		int base = (((short[]) this.frames[19])[animId] + animStep) * 5;
		this.aimX = ((byte[]) this.frames[20])[base + 2] << 8;
		if ((this.flags & 1) != 0)
			this.aimX = -this.aimX;
		this.aimY = ((byte[]) this.frames[20])[base + 3] << 8;
		if ((this.flags & 2) != 0)
			this.aimY = -this.aimY;
		if (kind == 18954 && params[36] == 1 && params[37] == 0
				&& (state == 5 || state == 6 || state == 7 || state == 8)) {
			this.aimX /= 2;
			this.aimY /= 2;
		}
		this.posX += this.aimX;
		this.posY += this.aimY;

		// 98304 is 0x8000 | 0x10000. 0x8000 rolls back x and 0x10000 rolls back y when blocked.
		if ((this.flags & 98304) != 0) {
			int col;
			int row = (this.posY >> 8) / 22;
			if ((this.kind & 2048) != 0) {
				// 2816 is half a tile (11 px), so the test checks the column under the entity's
				// centre and the one to its left.
				col = (this.posX + 2816 >> 8) / 22;
				if (!isBlockingTile(Engine.tileAt(col, row))&& !isBlockingTile(Engine.tileAt(col - 1, row)))
					return;
				if ((this.flags & 32768) != 0)
					this.posX = oldX;
				if ((this.flags & 65536) != 0)
					this.posY = oldY;
			} else if (kind == 34) {
				int col1 = bounds[0] / 5632;
				int col2 = bounds[2] / 5632;
				if (!isPassable(Engine.tileAt(col1, row))
						&& !isPassable(Engine.tileAt(col1, row - 1))) {
					if (!isPassable(Engine.tileAt(col2, row))
							&& !isPassable(Engine.tileAt(col2, row - 1)))
						return;
					// Pushes the entity out of the blocked column back to the tile edge, one pixel
					// clear.
					this.posX -= this.bounds[2] % 5632 - 256;
					onGrabAttach();
					if (player.partner == this)
						((Entity) player).alignToSide(this, 11264);
				} else {
					this.posX += 5632 - this.bounds[0] % 5632 + 256;
					onGrabAttach();
					if (player.partner == this)
						((Entity) player).alignToSide(this, 11264);
				}
			}
		}
	}

	/**
	 * Returns true only on the final step. For a timed frame it also requires the last tick, while
	 * a duration of 0 counts immediately.
	 */
	final boolean isLastFrame() {
		if (this.frames == null
				|| animStep != ((((byte[]) this.frames[18])[animId]) & 0xff) - 1)
			return false;
		int duration;
		if ((duration = (((byte[]) this.frames[20])[(((short[]) this.frames[19])[this.animId] + this.animStep)
				* 5 + 1]) & 0xFF) == 0)
			return true;
		if (this.animLoop != duration - 1)
			return false;
		return true;
	}

}
