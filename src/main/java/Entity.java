/*
 * Represents the game's objects through one class whose kind number selects their behaviour: the
 * five-argument constructors store a pixel position in 1/256-pixel units, pick an animation set,
 * let initForKind lay out params for the kind, and add the entity to Game. Each tick think() runs
 * the kind's branch and then advanceFrame, paint() draws the entity, and getBounds() rebuilds the
 * world box that overlap tests read. Static tile predicates over Game.tileAt, with 22-pixel
 * (5632-unit) tiles, back the ground, slope, fall and line-of-sight code. Kinds that drive keep a
 * driveData array that setHeading, setSpeed, updatePhysics and collideWithTiles share. Static
 * fields such as player, cutsceneDirector, the probe arrays and the sparkle point are shared by
 * all instances, and clearStatics resets part of them.
 */
import javax.microedition.lcdui.Graphics;

public class Entity {
	/**
	 * posX and posY are in 1/256 pixel, as are frameOffsetX and frameOffsetY. Those two hold the
	 * offset move() last added from the current frame, so move() can take it back out before
	 * adding the next one. facing often holds the state to enter once an action animation ends,
	 * which resumeState copies into state. levelId starts at 999 and pickups and links write it
	 * into player.params[9]. lastAnim starts at -1, which paintSprite and hasSpriteIndex read as
	 * unset.
	 */
	int posX, posY, frameOffsetX, frameOffsetY, drawOrder, kind, flags, levelId = 999,
			areaFlags, lastAnim = -1, state, facing, timer, hitPoints;
	/**
	 * The animation set taken from Game.animData. As read here, slot 18 is a byte array of frame
	 * counts per animation and slot 19 a short array of each animation's first frame row. Slot 20
	 * holds five bytes per frame row, with the duration at offset 1 and the x and y offsets at 2
	 * and 3. paint also writes size values into slots 0 and 1 for rescaled sets.
	 */
	Object[] frames;
	/**
	 * animId is the animation, animStep the frame within it, and animLoop the ticks spent on that
	 * frame. A negative animLoop stops advanceFrame from stepping and makes paint and drawAtBounds
	 * use their fixed-frame calls instead.
	 */
	int animId, animStep, animLoop;
	/**
	 * The world box as left, top, right, bottom in 1/256 pixel. getBounds rebuilds it for most
	 * kinds, but some code writes into it directly, so it holds the real box only right after a
	 * getBounds call.
	 */
	int[] bounds;
	/**
	 * Per-kind data whose slot meanings differ by kind. Several init cases keep the caller's array
	 * itself, so writes here also change the array the spawner passed in. Other cases copy into a
	 * longer array to get spare slots for runtime state.
	 */
	int[] params;
	private int[][] particleSlots;
	Entity target;
	Entity partner;
	static Hero player;
	static Enemy scene;
	static boolean enabled = false;
	static Enemy nearestRight;
	static Enemy nearestLeft;
	static Entity nearestItem;
	private static Entity edgeIndicator;
	static Entity cutsceneDirector;
	static Entity focusEntity;
	static int screenOffsetY = 11;
	private static int[] scratch = new int[4];

	private Object[] modelWorld;
	private static int[] scratchRect = new int[4];
	private static int[] bounceOffsets = { 0, -1, -2, -3, -4, -5, -4, -3, -2,
			-1 };
	private static int goalHeading;
	private static int respawnX = -1;
	private static int respawnY = -1;
	static int damageTimer;
	private static short[][] speedTable = {
			{ 2500, 2800, 3100, 3500, 3900, 4400, 4400 },
			{ -2200, 0, 1000, 1500, 2200, 3300, 3800 } };
	private static short[][] accelTable = {
			{ 180, 180, 180, 175, 115, 85, 40 },
			{ -196, 0, 213, 201, 120, 90, 42 } };
	private static int[] angleTable = { 256, 0, 236, -98, 181, -181, 98, -236,
			0, -256, -98, -236, -181, -181, -236, -98, -256, 0, -236, 98, -181,
			181, -98, 236, 0, 256, 98, 236, 181, 181, 236, 98 };

	int[] driveData;
	private static int[] probeLeft = new int[3];
	private static int[] probeTop = new int[3];
	private static int probeCount;
	private static int probeHalfWidth;
	private static int probeHalfHeight;

	private static int probeWidth;
	private static int probeHeight;

	private static int moveStartX;
	private static int moveStartY;
	private static int moveStartAngle;

	private static int[] cubeLeft = new int[4];
	private static int[] cubeTop = new int[4];
	private static int[] cornerPush = new int[4];

	private int lastFreeX;
	private int lastFreeY;
	static boolean showSparkles;
	private static int sparkleStep = 1;
	private static int hitPointX;
	private static int hitPointY;

	private static int[][] dirOffsets = { { 0, -4, 4, -2, 2 },
			{ -4, -2, -2, 4, 4 } };

	static void clearStatics() {
		nearestRight = null;
		nearestLeft = null;
		player = null;
		enabled = false;
		respawnX = -1;
		respawnY = -1;
		damageTimer = 0;
		edgeIndicator = null;
		nearestItem = null;
		focusEntity = null;
		cutsceneDirector = null;
	}

	Entity() {
		bounds = new int[4];
		params = new int[4];
	}

	Entity(final int kind, final int anim, final int x, final int y,
			final int[] initData) {
		this.posX = x << 8;
		this.posY = y << 8;
		this.kind = kind;
		this.frames = getAnimData(anim);
		this.bounds = new int[4];
		initForKind(y, initData);
		Game.addEntity(this);
	}

	Entity(final int kind, final int anim, final int x, final int y,
			final short[] initData) {
		this.posX = x << 8;
		this.posY = y << 8;
		this.kind = kind;
		this.frames = getAnimData(anim);
		this.bounds = new int[4];
		setupFromShorts(kind, anim, x, y, initData);
		Game.addEntity(this);
	}

	/**
	 * This constructor uses its kind argument as the animation index, always sets this.kind to 5,
	 * leaves params null and does not call Game.addEntity.
	 */
	Entity(final int kind, final int x, final int y, final int drawOrder) {
		this.bounds = new int[4];
		this.posX = x << 8;
		this.posY = y << 8;
		this.drawOrder = drawOrder;
		this.kind = 5;
		this.frames = getAnimData(kind);
		this.flags = -2147483616;
	}

	void setFacing(final int dir) {
		if ((dir & 1) == 0) {
			flags &= ~1;
			return;
		}
		flags |= 1;
	}

	/**
	 * Widens the shorts into a fresh int array, so initForKind never holds the caller's short data.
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
		initForKind(y, copy);
	}

	private void initForKind(final int y, final int[] data) {
		switch (kind) {
		case 7:
			this.params = data;
			flags |= -1073741824;
			areaFlags = 5;
			setAnim(this.params[4]);
			timer = 2;
			if (this.params[0] < 0)
				flags |= 1;
			drawOrder = 30;
			break;
		case 8:
			this.params = data;
			setAnim(data[0]);
			flags |= -1073741824;
			areaFlags = 5;
			drawOrder = 10;
			break;
		case 9:
		case 43:
		case 44:
		case 46:
		case 50:
		case 102:
			this.params = data;
			setFacing2(this.params[1]);
			drawOrder = this.params[2];
			break;
		case 18:
			this.params = new int[5];
			flags |= -1073741824;
			this.params[0] = data[0];
			this.params[1] = 128 + Game.nextRandom() % 128;
			this.params[2] = -(1024 + Game.nextRandom() % 256);
			this.params[3] = 1 + Game.nextRandom() % 3;
			if (player.rider != null)
				this.params[4] = 1;
			areaFlags = 5;
			drawOrder = 30;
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
			this.params[4] = this.posX * this.params[2] / Game.mapWidths[0] >> 8;
			this.params[5] = this.posY * this.params[3] / Game.mapHeights[0] >> 8;
			if (this.params[1] == 0)
				this.drawOrder = 0;
			else
				this.drawOrder = 50;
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
			hitPoints = 1;
			this.params = data;
			if (this.params[1] == 1)
				this.flags |= 1;
			areaFlags = 5;
			drawOrder = data[2];
			break;
		case 30:
			flags = -1073741824;
			this.params = data;
			growParams();
			drawOrder = 40;
			break;
		case 31:
			this.params = new int[3];
			this.params[0] = data[0];
			this.params[1] = data[1];
			this.params[2] = data[2];
			if (this.params[2] == 2)
				Game.showModel(
						Game.loadModel(new StringBuffer()
								.append("/")
								.append(Game.modelNames[this.params[2]])
								.append(".m3g")
								.toString()), "/face.png");
			else
				Game.showModel(
						Game.loadModel(new StringBuffer()
								.append("/")
								.append(Game.modelNames[this.params[2]])
								.append(".m3g")
								.toString()),
						new StringBuffer().append("/")
								.append(Game.modelNames[this.params[2]])
								.append(".png").toString());
			Game.modelTimer = 90;
			Game.startModelView(false);
			drawOrder = 0;
			break;
		case 32:
			this.params = data;
			drawOrder = 40;
			state = 1;
			comeToRest();
			break;
		case 33:
			flags = -1073741824;
			initFromData(data);
			break;
		case 34:
			flags = 33652736;
			initCompact(data);
			break;
		case 36:
			this.params = data;
			setAnim(this.params[0]);
			drawOrder = 40;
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
			drawOrder = 19;
			hitPoints = this.params[4];
			this.params[5] = this.params[0];
			break;
		case 40:
			this.params = data;
			drawOrder = 10;
			break;
		case 42:
			this.params = new int[data.length + 1];
			for (int idx = 0; idx < this.params.length - 1; idx++)
				this.params[idx] = data[idx];
			drawOrder = 30;
			setAnim(0);
			state = 1;
			break;
		case 45:
			this.params = new int[data.length + 1];
			for (int idx = 0; idx < this.params.length - 1; idx++)
				this.params[idx] = data[idx];
			setFacing2(this.params[1]);
			drawOrder = this.params[2];
			break;
		case 47:
			this.params = data;
			drawOrder = 30;
			break;
		case 48:
			flags = Integer.MIN_VALUE;
			this.params = new int[16];
			for (int idx = 0; idx < data.length; idx++)
				this.params[idx] = data[idx];
			this.params[4] = this.params[4] << 8;
			this.params[6] = this.params[6] << 8;
			this.params[7] = this.posX;
			this.params[8] = this.posY;
			animId = this.params[0];
			drawOrder = 9;
			break;
		case 51:
			this.params = new int[5];
			this.params[0] = data[0];
			this.params[1] = data[1];
			this.params[2] = data[2];
			this.params[3] = data[3];
			if (Game.primaryWorld != null && Game.secondaryWorld == null)
				Game.secondaryWorld = Game.createWorld(0);
			else if (Game.primaryWorld == null)
				Game.primaryWorld = Game.createWorld(0);
			Game.modelTimer = 90;
			Game.startModelView(true);
			drawOrder = 10;
			break;
		case 52:
			this.params = data;
			if (Game.extraWorld == null)
				Game.extraWorld = Game.createWorld(1);
			Game.modelTimer = 90;
			Game.startModelView(true);
			drawOrder = 40;
			break;
		case 53:
			this.params = new int[data.length + 2];
			for (int idx = 0; idx < data.length; idx++)
				this.params[idx] = data[idx];
			this.params[6] = this.params[3];
			animId = this.params[2];
			hitPoints = 1;
			break;
		case 54:
			this.params = new int[data.length + 1];
			for (int idx = 0; idx < data.length; idx++)
				this.params[idx] = data[idx];
			this.params[5] = this.posX;
			state = 0;
			drawOrder = 30;
			if (data[1] == 1)
				flags |= 1;
			else
				flags &= ~1;
			hitPoints = 1;
			break;
		case 55:
		case 65:
			if (kind == 65) {
				this.params = new int[5];
				this.params[2] = 72;
				setActiveFlags(11);
			} else
				this.params = data;
			drawOrder = 30;
			flags |= -1073741824;
			break;
		case 56:
			this.params = data;
			drawOrder = this.params[2];
			break;
		case 57:
		case 133:
			drawOrder = 10;
			this.params = data;
			// initDriveData() comes before the driveData writes, which need driveData allocated.
			initDriveData();
			if (kind == 133)
				driveData[0] = 1;
			driveData[8] = driveData[11] = data[0];
			driveData[9] = driveData[10] = data[1];
			setSpeed(speedTable[1][data[1]]);
			break;
		case 60:
			this.params = new int[data.length + 1];
			for (int idx = 0; idx < data.length; idx++)
				this.params[idx] = data[idx];
			animId = this.params[0];
			if (animId == 3)
				drawOrder = 30;
			else
				drawOrder = 20;
			break;
		case 61:
			setFacing(data[1]);
			this.params = new int[5];
			this.params[0] = data[0];
			this.params[1] = data[2];
			this.params[2] = data[3];
			this.params[3] = this.posX >> 8;
			this.params[4] = this.posY >> 8;
			drawOrder = 0;
			flags |= 1073741824;
			break;
		case 62:
			this.params = new int[data.length + 4];
			for (int idx = 0; idx < data.length; idx++)
				this.params[idx] = data[idx];
			animId = this.params[0];
			drawOrder = this.params[2];
			state = 0;
			this.params[5] = this.posX;
			this.params[6] = this.posY;
			this.params[7] = this.params[3];
			break;
		case 66:
			drawOrder = 30;
			this.params = data;
			flags |= -1073741824;
			setAnim(this.params[0]);
			break;
		case 101:
			drawOrder = 30;
			initDriveData();
			driveData[11] = data[0];
			state = 0;
			setHeading(data[0]);
			driveData[16] = data[0] + 1 & 0xf;
			driveData[17] = data[0] + 15 & 0xf;
			setSpeed(data[2] + 10 << 8);
			driveData[10] = 5;
			this.params = data;
			this.params[1] = 1;
			hitPoints = 30;
			break;
		case 103:
			flags |= 1073741824;
			this.params = new int[8];
			System.arraycopy(data, 0, this.params, 0, 8);
			break;
		case 111:
			drawOrder = 40;
			this.params = data;
			if (isUnlinked())
				this.flags |= 8388608;
			setFacing2(this.params[1]);
			break;
		case 136:
			drawOrder = 40;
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
			drawOrder = this.params[6];
			break;
		case 17219:
			this.params = new int[data.length + 4];
			for (int idx = 0; idx < data.length; idx++)
				this.params[idx] = data[idx];
			state = 1;
			drawOrder = 30;
			break;
		}
	}

	final void setPosition(final int x, final int y) {
		this.posX = x;
		this.posY = y;
		getBounds();
	}

	/**
	 * Comes to rest: the standing state, nothing pending, the current animation from its first
	 * frame.
	 */
	final void comeToRest() {
		state = 1;
		facing = 0;
		animStep = 0;
		animLoop = 0;
	}

	static Object[] getAnimData(final int anim) {
		if (anim < 0 || anim > 100)
			return null;
		return Game.animData[anim];
	}
	
	void advanceFrame() {
		if (this.frames == null)
			return;
		if (this.animLoop < 0)
			return;
		if (player != null && player.animId == 212 && kind != 18954)
			return;
		if (kind == 52 || kind == 53)
			return;
		int duration = ((byte[]) this.frames[20])[(((short[]) this.frames[19])[animId] + animStep) * 5 + 1] & 0xFF;
		if (duration == 0)
			return;
		this.animLoop++;
		if (duration > this.animLoop)
			return;
		this.animLoop = 0;
		this.animStep++;
		if (animStep >= ((((byte[]) this.frames[18])[animId]) & 0xff)) {
			animStep = 0;
			frameOffsetX = 0;
			frameOffsetY = 0;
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
		if (anim != animId) {
			animId = anim;
			animStep = 0;
			animLoop = 0;
			frameOffsetX = 0;
			frameOffsetY = 0;
		}
		if ((this.flags & 0x2000000) != 0)
			move();
	}

	// Height of a slope tile at the given x position, in 8.8 fixed point
	static int slopeHeight(final int tile, int x) {
		int result = 0;
		switch (tile) {
		case 20:
		case 26:
			// x % 5632 is the offset within the tile. Cases 21/22 and 24 add one or two tile
			// widths so the slope continues across adjacent tiles.
			result = x % 5632 * Game.sinOf(18) / Game.cosOf(18);
			break;
		case 21:
		case 27:
			result = (x % 5632 + 5632) * Game.sinOf(18) / Game.cosOf(18);
			break;
		case 22:
		case 28:
			result = (x % 5632 + 11264) * Game.sinOf(18) / Game.cosOf(18);
			break;
		case 23:
		case 29:
		case 32:
		case 34:
			result = x % 5632 * Game.sinOf(26) / Game.cosOf(26);
			break;
		case 24:
		case 30:
		case 33:
		case 35:
			result = (x % 5632 + 5632) * Game.sinOf(26) / Game.cosOf(26);
			break;
		case 25:
		case 31:
			result = x % 5632;
			break;
		}
		if (tile >= 26 && tile <= 31 || tile >= 34 && tile <= 35) {
			result = 5632 - result;
		}
		return result;
	}

	final boolean snapToFloor() {
		boolean found = false;
		int col = (this.posX >> 8) / 22;
		int row = (this.posY >> 8) / 22;
		int tile = Game.tileAt(col, row);
		if (isRampTile(Game.tileAt(col, row + 1))) {
			tile = Game.tileAt(col, row + 1);
			row++;
		} else if (isRampTile(Game.tileAt(col, row - 1))) {
			tile = Game.tileAt(col, row - 1);
			row--;
		}
		if (isRampTile(tile)) {
			found = true;
			this.posY = 5632 * (row + 1) - slopeHeight(tile, this.posX)
					- 256;
		}
		if ((flags & 0x10000) != 0)
			snapToCeiling();
		return found;
	}

	final void snapToCeiling() {
		int col = (this.posX >> 8) / 22;
		int row = (this.posY >> 8) / 22;
		if (isBlockingTile(Game.tileAt(col, row)))
			this.posY = row * 5632 - 512;
	}

	final void move() {
		if (kind == 18954 && state == 24)
			return;

		final int oldX = this.posX;
		final int oldY = this.posY;
		this.posX -= this.frameOffsetX;
		this.posY -= this.frameOffsetY;
		int base = (((short[]) this.frames[19])[animId] + animStep) * 5;
		this.frameOffsetX = ((byte[]) this.frames[20])[base + 2] << 8;
		if ((this.flags & 1) != 0)
			this.frameOffsetX = -this.frameOffsetX;
		this.frameOffsetY = ((byte[]) this.frames[20])[base + 3] << 8;
		if ((this.flags & 2) != 0)
			this.frameOffsetY = -this.frameOffsetY;
		if (kind == 18954 && params[36] == 1 && params[37] == 0
				&& (state == 5 || state == 6 || state == 7 || state == 8)) {
			this.frameOffsetX /= 2;
			this.frameOffsetY /= 2;
		}
		this.posX += this.frameOffsetX;
		this.posY += this.frameOffsetY;

		if ((this.flags & 98304) != 0) {
			int col;
			int row = (this.posY >> 8) / 22;
			if ((this.kind & 2048) != 0) {
				// HALF_TILE is 11 px, so the test checks the column under the entity's
				// centre and the one to its left.
				col = (this.posX + HALF_TILE >> 8) / 22;
				if (!isBlockingTile(Game.tileAt(col, row))&& !isBlockingTile(Game.tileAt(col - 1, row)))
					return;
				if ((this.flags & 32768) != 0)
					this.posX = oldX;
				if ((this.flags & 65536) != 0)
					this.posY = oldY;
			} else if (kind == 34) {
				getBounds();
				int col1 = bounds[0] / 5632;
				int col2 = bounds[2] / 5632;
				if (!isSolidTile(Game.tileAt(col1, row))
						&& !isSolidTile(Game.tileAt(col1, row - 1))) {
					if (!isSolidTile(Game.tileAt(col2, row))
							&& !isSolidTile(Game.tileAt(col2, row - 1)))
						return;
					this.posX -= this.bounds[2] % 5632 + 256;
					getBounds();
					if (player.partner == this)
						((Entity) player).alignToSide(this, 11264);
				} else {
					this.posX += 5632 - this.bounds[0] % 5632 + 256;
					getBounds();
					if (player.partner == this)
						((Entity) player).alignToSide(this, 11264);
				}
			}
		}
	}

	/** After the frame's update: the bounds follow the new position. */
	void postUpdate() {
		getBounds();
	}

	final boolean isLastFrame() {
		if (this.frames == null
				|| animStep != ((((byte[]) this.frames[18])[animId]) & 0xff) - 1)
			return false;
		int duration = ((byte[]) this.frames[20])[(((short[]) this.frames[19])[this.animId] + this.animStep)
				* 5 + 1] & 0xFF;
		if (duration == 0)
			return true;
		if (this.animLoop != duration - 1)
			return false;
		return true;
	}

	void paint(Graphics g) {
		if (kind == 48 && player.animId != 212) {
			if (params[3] == 2 && isOnRamp()) {
				if (player.rider == this) {
					player.rider = null;
					player.params[24] = 0;
				}
				return;
			}
			if (params[13] == 0 || params[3] == 0) {
				params[12]++;
				if (params[12] >= bounceOffsets.length) {
					params[12] = 0;
				}
				posY = params[8] + (bounceOffsets[params[12]] << 8);
			}
			for (int i = 0; i < Game.entityCount; i++) {
				final Entity entity = Game.entities[i];
				// Only soldiers (kind 19211) ride along: they read params[19] and stand on target.
				if (entity.kind == 19211 && intersects(bounds, entity.getBodyBox()) && entity.state != 6) {
					entity.target = this;
					entity.params[19] = 1;
					if (params[3] == 0) {
						entity.setPosition(entity.posX + (Game.isInActiveArea(this) ? params[10] : 0), posY - 256);
					} else if (params[3] == 1) {
						entity.setPosition(entity.posX, entity.posY + (Game.isInActiveArea(this) ? params[11] : 0));
					}
				}
			}
			if (params[3] != 2 || !isOnRamp()) {
				boolean standFlag = false;
				getBounds();
				int[] playerBounds = player.getBodyBox();
				if (player.params[24] == 0 && (player.animId == 15 || player.animId == 13 || (params[3] == 2 && params[14] > 135 && params[14] < 270 && (player.state == 5 || player.state == 1 || player.state == 6 || player.animId == 45 || player.state == 7 || player.state == 8) && !isOnRamp())) && intersects(getBounds(), playerBounds) && player.posY < bounds[3]) {
					if (player.state != 5 && player.state != 1 && player.state != 6 && player.animId != 45 && player.state != 7 && player.state != 8) {
						player.comeToRest();
					}
					player.posY = bounds[1] - 256;
					player.params[24] = 1;
					player.rider = this;
					standFlag = true;
				} else if (player.state == 5 || player.state == 6 || player.animId == 45 || player.state == 7 || player.state == 8) {
					final int[] entityBounds = getBounds();
					boolean xOverlap = entityBounds[0] <= playerBounds[2] && entityBounds[2] >= playerBounds[0];
					if (xOverlap && (bounds[1] - player.posY > 0 ? bounds[1] - player.posY : -(bounds[1] - player.posY)) < 768 && player.posY < posY && (player.params[24] == 0 || minDistance(bounds[0], bounds[2], player.posX) < minDistance(player.rider.bounds[0], player.rider.bounds[2], player.posX))) {
						player.posY = bounds[1] - 256;
						player.params[24] = 1;
						player.rider = this;
						standFlag = true;
					}
				}
				if (standFlag) {
					params[13] = 1;
					if (animId % 4 == 0) {
						setAnim(1 + params[0]);
					}
				}
			}
		}
		int drawX = (posX >> 8) - 1 - Game.cameraX;
		int drawY = (posY >> 8) + screenOffsetY - Game.cameraY;
		if (kind == 18) {
			if (posY > params[0] && params[2] > 0 && params[3] > 0) {
				posY = params[0] + (Game.nextRandom() & 1023);
			}
			drawX--;
			final int cx = drawX;
			final int cy = drawY;
			g.setColor(15790080);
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
				g.drawLine(cx, cy + 1, cx + 1, cy);
			} else {
				g.setColor(16762493);
				g.drawLine(cx, cy, cx - 1, cy - 1);
				g.setColor(16528693);
				g.drawLine(cx, cy + 1, cx - 1, cy);
			}
			return;
		}

		if (kind == 30) {
			for (int i = 0; i < particleSlots.length; i++) {
				if (particleSlots[i] != null) {
					final int[] particle = particleSlots[i];
					int particleX = particle[1] >> 8;
					int offsetY = (particle[2] >> 8) - Game.cameraY;
					int frameTotal = ((byte[]) Game.animData[22][18])[0] & 255;
					// Needs 1 to 256 frames, or the divisions below fail. For example, 8 frames
					// give a scale of 32, so particle[7] of 255 shows frame 0 and particle[7] of 0 shows
					// frame 7.
					int scale = 256 / frameTotal;
					int frame = (255 - particle[7]) / scale;
					Game.drawFrame(Game.animData[22], g, 0, frame, particleX - Game.cameraX, offsetY, 0, 0, 0);
				}
			}
			return;
		}

		if (kind == 33) {
			int pixelX = posX >> 8;
			int pixelY = posY >> 8;
			int screenX = pixelX - Game.cameraX;
			int screenY = pixelY + screenOffsetY - Game.cameraY;
			int segX = screenX << 8;
			int segY = screenY << 8;

			int angle = this.params[13];
			int stepX = 2304 * Game.sinOf(angle >> 8) >> 8;
			int stepY = 2304 * Game.cosOf(angle >> 8) >> 8;
			int headFrame = (angle + 23040 + 2880) / 5760;

			int gripSegment = this.params[14];
			int tailEnd = this.params[3] - 1;

			Game.setPalette(this.frames, this.params[10]);

			// base section
			segY += 2304;
			if (this.params[8] == 0) {
				Game.drawFrame(this.frames, g, 10, 0, screenX, screenY, this.flags, 0, 0);
			} else {
				Game.drawFrame(this.frames, g, 23, 0, screenX, screenY, this.flags, 0, 0);
			}

			// upper segments
			for (int i = 1; i <= gripSegment; i++) {
				if (i == this.params[3] - 8) {
					this.params[18] = (segX >> 8) + Game.cameraX;
					this.params[19] = (segY >> 8) + Game.cameraY - screenOffsetY;
					if (this.state == 2 && this.params[16] >= 0 && this.params[16] <= 20) {
						Game.drawFrame(this.frames, g, 11, Game.frameCounter % (((byte[]) this.frames[18])[11] & 255), segX >> 8, segY >> 8, 0, 0, 0);
					}
				}

				if (this.params[8] == 0) {
					Game.drawFrame(this.frames, g, 9 - headFrame, 0, segX >> 8, segY >> 8, 0, 0, 0);
				} else {
					Game.drawFrame(this.frames, g, 22 - headFrame, 0, segX >> 8, segY >> 8, 0, 0, 0);
				}

				segX += stepX;
				int curCosX = Game.cosOf((i - 1) * 180 / gripSegment);
				segX -= (stepX * curCosX) >> 9;
				segY += stepY;
			}

			// lower segments
			int trunkAngle = this.params[22];
			int trunkStepX = -stepX * 80 / 100;
			int trunkStepY = ((2304 * Game.cosOf(trunkAngle >> 8)) >> 8);

			for (int i = gripSegment + 1; i <= tailEnd; i++) {
				if (this.params[8] == 0 && i == tailEnd) {
					break;
				}

				Game.drawFrame(this.frames, g, 22 - headFrame, 0, segX >> 8, segY >> 8, 0, 0, 0);

				if (gripSegment + 1 != tailEnd) {
					int segIdx = i - (gripSegment + 1);
					int segAngleSum = segIdx * 180;
					int segAngleDenom = tailEnd - gripSegment + 1;
					int segCos = Game.cosOf(segAngleSum / segAngleDenom);
					segX -= (trunkStepX * segCos) >> 8;
				}

				segY += trunkStepY;
				int ti = i - (gripSegment + 1);
				int spreadAngle = (ti * 180) / (tailEnd - gripSegment + 1);
				headFrame = ((spreadAngle + 23040 + 2880) / 5760);
			}

			int keelX = segX >> 8;
			int keelY = segY >> 8;

			if (this.params[8] == 0 && this.params[17] == 0) {
				Game.drawFrame(this.frames, g, 0, 0, keelX, keelY, this.flags, 0, 0);
			}
			return;
		}

		if (kind == 31 || kind == 51 || kind == 52) {
			if ((flags & 262144) == 0) {
				try {
					if (this.kind == 31) {
						Game.drawModel(g, this.params[2], (this.posX - Game.cameraOffset[0]) >> 8, 192 - ((this.posY - Game.cameraOffset[1] + screenOffsetY) >> 8));
					} else if (this.kind == 100) {
						Game.drawWorld(g, null, 4, (this.posX - Game.cameraOffset[0]) >> 8, 192 - ((this.posY - Game.cameraOffset[1] + screenOffsetY) >> 8));
					} else if (this.kind == 51) {
						if (this.modelWorld != null) {
							Game.drawWorld(g, this.modelWorld, this.params[2], (this.posX - Game.cameraOffset[0]) >> 8, 192 - ((this.posY - Game.cameraOffset[1] + screenOffsetY) >> 8));
						}
					} else if (this.kind == 52 && cutsceneDirector != null && (cutsceneDirector.params[2] >= 20 || cutsceneDirector.params[2] == -1)) {
						Game.drawWorld(g, Game.extraWorld, this.params[2], ((this.posX - Game.cameraOffset[0]) >> 8) + 40, 256 - ((this.posY - Game.cameraOffset[1] + screenOffsetY) >> 8));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return;
		}

		if (kind == 136 && target != null && target.kind == 62 && target.params[7] < 3) {
			return;
		}
		if (kind == 32 && (cutsceneDirector == null || cutsceneDirector.params[2] == 0)) {
			return;
		}
		if (frames != null && kind != 53) {
			int drawX2 = drawX;
			int drawY2 = drawY;
			// sprite sets 44 and 45 are rescaled to their measured bounds
			boolean spriteInList = false;
			if (this.frames != null) {
				for (int i = 0; i < Game.animData.length; i++) {
					if (this.frames != null && Game.animData[i] == this.frames) {
						if ((0x300000000000L & 1L << i) != 0L) {
							spriteInList = true;
						}
						break;
					}
				}
			}
			if (spriteInList) {
				Game.measureFrame(frames, scratch, animId, animStep, 0, 0, flags, 0, 0);
				Game.measureFrameBounds(frames, bounds, animId, animStep, 0, 0, flags, 0, 0);

				final int origW = bounds[2] - bounds[0];
				final int origH = bounds[3] - bounds[1];
				final int targetW = scratch[2] - scratch[0];
				final int targetH = scratch[3] - scratch[1];

				if (origW != 0 && origH != 0) {
					if (targetW != origW && targetH != origH) {
						((boolean[]) this.frames[1])[1] = true;
						((boolean[]) this.frames[1])[2] = true;
					} else {
						((boolean[]) this.frames[1])[1] = false;
						((boolean[]) this.frames[1])[2] = false;
					}
					((int[]) this.frames[0])[8] = Math.abs(targetW);
					((int[]) this.frames[0])[9] = Math.abs(targetH);
					((int[]) this.frames[0])[10] = Math.abs(origW);
					((int[]) this.frames[0])[11] = Math.abs(origH);

					drawX2 = drawX2 * targetW / origW;
					drawY2 = drawY2 * targetH / origH;
				}
			}

			if (frames != null) {
				if (frames == Game.animData[15]) {
					if (animId == 1 || animId == 2) {
						if (intersects(bounds, player.bounds)) {
							Game.setPalette(frames, 1);
						} else {
							Game.setPalette(frames, 0);
						}
					} else {
						Game.setPalette(frames, 0);
					}
				}
			}

			if ((kind == 2112 && (animId == 3 || animId == 7)) || (kind == 65 && animId == 1)) {
				final int seedX = -1 + (params[0] >> 8) - Game.cameraX;
				final int seedY = screenOffsetY + (params[1] >> 8) - Game.cameraY;
				final int mirrorX = seedX - ((posX - params[0]) >> 8);
				final int mirrorY = seedY - ((posY - params[1]) >> 8);
				if (animLoop >= 0) {
					Game.drawFrame(frames, g, animId + 1, animStep, seedX, seedY, flags, 0, 0);
					Game.drawFrame(frames, g, animId + 2, animStep, mirrorX, mirrorY, flags, 0, 0);
				} else if (animId >= 0) {
					Game.drawFrameNoFlip(frames, g, animId + 1, seedX, seedY, flags);
					Game.drawFrameNoFlip(frames, g, animId + 2, mirrorX, mirrorY, flags);
				}
			}
			if (animLoop >= 0) {
				Game.drawFrame(frames, g, animId, animStep, drawX2, drawY2, flags, 0, 0);
			} else if (animId >= 0) {
				Game.drawFrameNoFlip(frames, g, animId, drawX2, drawY2, flags);
			} else if (animStep >= 0) {
				Game.drawFrameAt(frames, g, animStep, drawX2, drawY2, flags);
			}

			((boolean[]) frames[1])[2] = false;

			if (kind == 2112 && state == 17 && (Hero.prompt.flags & 8388608) != 0) {
				Game.drawFrame(Game.animData[14], g, 5, Game.frameCounter % (((byte[]) Game.animData[14][18])[5] & 255), drawX2, drawY2 + 11, 0, 0, 0);
			}

			if (kind == 2112 && animId == 23) {
				if (Game.shotCount != -2) {
					Game.spawnDust(posX >> 8, (posY >> 8) - 20);
				}
			}

			if (kind == 65 && animId == 0 && Game.frameCounter % 8 < 4) {
				Game.drawFrame(Game.animData[14], g, 31, Game.frameCounter % (((byte[]) Game.animData[14][18])[31] & 255), drawX2, drawY2 - 50, 0, 0, 0);
			}
		}
	}

	public void paintSprite(Graphics g) {
		if ((flags & 8388608) != 0) {
			return;
		}
		if (!Game.forceDraw && frames != null && frames == Game.animData[14] && lastAnim != -1) {
			return;
		}
		paint(g);
		if (kind == 18954) {
			Game.drawBox(g, (bounds[0] >> 8) - 11, (bounds[1] >> 8) - 11, (bounds[2] >> 8) + 11, (bounds[3] >> 8) + 11, 1);
		}
	}

	final void paintShadow(Graphics g) {
		if ((flags & 8388608) != 0) {
			return;
		}
		int baseX = posX;
		int baseY = posY;
		if (kind != 18954 && kind != 19212 && (kind != 19211 || params[9] >= 5)) {
			return;
		}
		int probeCol = (baseX + 2048) / 5632;
		int rowY = baseY / 5632 + 1;
		while (true) {
			int tileAt = Game.tileAt(probeCol, rowY);
			if (tileAt == -1 || isSwimTile(tileAt)) {
				return;
			}
			int leftTile = Game.tileAt(probeCol - 1, rowY);
			if (leftTile == -1 || isSwimTile(leftTile)) {
				return;
			}
			int upTile = Game.tileAt(probeCol, rowY - 1);
			int upTileLeft = Game.tileAt(probeCol - 1, rowY - 1);
			if (tileAt == 10 || leftTile == 10) {
				break;
			}
			if (isBlockingTile(tileAt) && isBlockingTile(leftTile)) {
				break;
			}
			if (isBlockingTile(tileAt) && !isBlockingTile(leftTile) && !isBlockingTile(upTile)) {
				break;
			}
			if (!isBlockingTile(tileAt) && isBlockingTile(leftTile) && !isBlockingTile(upTileLeft)) {
				break;
			}
			rowY++;
		}
		int col = baseX / 5632;
		int upRow = rowY - 1;
		int resolvedTile = Game.tileAt(col, upRow);
		int heightY = isRampTile(resolvedTile) ? rowY * 5632 - slopeHeight(resolvedTile, baseX) - 256 : rowY * 5632;
		int screenX = -1 + (baseX >> 8) - Game.cameraX;
		int screenY = (heightY >> 8) - Game.cameraY;
		Game.drawFrame(Game.animData[5], g, 18, 0, screenX, screenY - 2 + screenOffsetY, 0, 0, 0);
	}

	static int tileAt(int x, int y) {
		return Game.tileAt(x, y);
	}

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

	private static boolean isSolidTile(int tile) {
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

	final static boolean isRampTile(int tile) {
		if (tile >= 20 && tile <= 31) {
			return true;
		}
		if (tile >= 32 && tile <= 35) {
			return true;
		}
		return false;
	}

	final static boolean isSlideTile(int tile) {
		if (tile == 25 || tile == 31) {
			return true;
		}
		if (tile >= 32 && tile <= 35) {
			return true;
		}
		return false;
	}

	final static boolean isSlideLeftTile(int tile) {
		if (tile == 25) {
			return true;
		}
		if (tile >= 32 && tile <= 33) {
			return true;
		}
		return false;
	}

	final static boolean isSlideRightTile(int tile) {
		if (tile == 31) {
			return true;
		}
		if (tile >= 34 && tile <= 35) {
			return true;
		}
		return false;
	}

	final static boolean isSteepSlideTile(int tile) {
		if (tile == 25 || tile == 31) {
			return true;
		}
		return false;
	}

	final static boolean isShallowSlideTile(int tile) {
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

	final static boolean isSwimTile(int tile) {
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

	/** Tile 13 is a ladder. */
	final static boolean isLadder(int tile) {
		if (tile == 13) {
			return true;
		}
		return false;
	}

	/** Tile 11, a blocking tile, is the low beam the hero crawls under. */
	final static boolean isLowBeam(int tile) {
		if (tile == 11) {
			return true;
		}
		return false;
	}

	/** A ledge top: a blocking tile, or the one-way bridge 40. */
	final static boolean isFloorTile(int tile) {
		if (isBlockingTile(tile) || tile == 40) {
			return true;
		}
		return false;
	}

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

	// Computes this entity's bounding box in world coordinates, depending on its kind.
	final int[] getBounds() {
		if (bounds == null) {
			bounds = new int[4];
		}
		if (kind == 18) {
			if (params[2] < 0) {
				bounds[0] = posX;
				bounds[1] = posY - 512;
				bounds[2] = posX + 768;
				bounds[3] = posY;
			} else {
				bounds[0] = posX;
				bounds[1] = posY;
				bounds[2] = posX + 768;
				bounds[3] = posY + 512;
			}
		} else if (kind == 61) {
			bounds[0] = posX - (params[3] << 8);
			bounds[1] = posY - (params[4] << 8);
			bounds[2] = posX + (params[3] << 8);
			bounds[3] = posY + (params[4] << 8);
		} else if (kind == 19 || kind == 20 || kind == 24 || kind == 25 || kind == 28 || kind == 37 || kind == 119 || kind == 113 || kind == 118 || kind == 58 || kind == 59 || kind == 137) {
			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = posX + (params[0] << 8);
			bounds[3] = posY + (params[1] << 8);
		} else if (kind == 35) {
			bounds[0] = posX + (params[3] << 8);
			bounds[1] = posY + (params[4] << 8);
			bounds[2] = bounds[0] + (params[5] << 8);
			bounds[3] = bounds[1] + (params[6] << 8);
		} else if (kind == 27) {
			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = posX + 0x1600;
			bounds[3] = posY + 0x1600;
		} else if (kind == 41 || kind == 51) {
			if (kind == 51) {
				// Kind 51 is centred on posX; params[0] = 10 gives width 2560, left edge posX - 1280.
				bounds[0] = posX - (params[0] << 8) / 2;
			} else {
				bounds[0] = posX;
			}
			bounds[1] = posY;
			bounds[2] = bounds[0] + (params[0] << 8);
			bounds[3] = bounds[1] + (params[1] << 8);
		} else if (kind == 52) {
			if (target != null) {
				bounds[0] = target.bounds[0] + (100 << 8);
				bounds[1] = target.bounds[1] + (60 << 8);
				bounds[2] = target.bounds[2] - (100 << 8);
				bounds[3] = target.bounds[3] - (60 << 8);
			}
		} else if (kind == 31) {
			bounds[0] = posX - (params[0] << 8) / 2;
			bounds[1] = posY - (params[1] << 8) / 2;
			bounds[2] = bounds[0] + ((params[0] << 8) << 1);
			bounds[3] = bounds[1] + ((params[1] << 8) << 1);
		} else if (kind == 53) {
			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = bounds[0] + (params[0] << 8);
			bounds[3] = bounds[1] + (params[1] << 8);
		} else if (frames != null && ((areaFlags & 1) != 0 || (flags & 0x40000000) != 0)) {
			drawAtBounds();
		}
		return bounds;
	}

	// Lets the frame drawing fill in the bounds relative to the entity, then shifts them to world coordinates.
	final void drawAtBounds() {
		if ((flags & 0x2000000) != 0) {
			Game.measureFrameAt(frames, bounds, Game.frameIndex(frames, animId, animStep), 0, 0, flags, 0, 0);
		} else if (kind == 54 || kind == 42) {
			Game.measureFrameBounds(frames, bounds, animId, animStep, 0, 0, flags, 0, 0);
		} else {
			if (frames == null) {
				return;
			}
			if (animLoop >= 0) {
				Game.measureFrame(frames, bounds, animId, animStep, 0, 0, flags, 0, 0);
			} else if (animId >= 0) {
				Game.measureFrameNoFlip(frames, bounds, animId, 0, 0);
			} else if (animStep >= 0) {
				Game.measureFrameAt(frames, bounds, animStep, 0, 0, flags, 0, 0);
			}
		}
		bounds[0] += posX;
		bounds[1] += posY;
		bounds[2] += posX;
		bounds[3] += posY;
	}

	static final boolean intersects(int[] a, int[] b) {
		if (a[0] > b[2] || a[2] < b[0] || a[1] > b[3] || a[3] < b[1]) {
			return false;
		}
		return true;
	}

	static final boolean rectsOverlap(int aLeft, int aRight, int aTop, int aBottom, int bLeft, int bRight, int bTop, int bBottom) {
		if (aLeft > bRight || aRight < bLeft || aTop > bBottom || aBottom < bTop) {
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

	static final boolean inRange(int x, int y, int minX, int maxX, int minY, int maxY) {
		if (x < minX || x > maxX || y < minY || y > maxY) {
			return false;
		}
		return true;
	}

	final boolean isNearHero() {
		return containsPoint(player.posX, player.posY, bounds);
	}

	final void updateProximity() {
		getBounds();
		// areaFlags is rebuilt here, after getBounds, so the frame-based branch in getBounds
		// tests bit 1 from the previous call. 5 sets bits 1 and 4 for entities overlapping the view;
		// kind 43 also counts when it overlaps the active area.
		areaFlags = 0;
		if (intersects(bounds, Game.viewRect) || kind == 43 && intersects(bounds, Game.activeRect)) {
			areaFlags += 5;
		} else if (containsPoint(posX, posY, Game.activeRect)) {
			areaFlags++;
		}
	}

	final boolean isFacing(Entity other) {
		if ((flags & 1) != 0) {
			if (other.posX < posX) {
				return true;
			}
		} else if (other.posX > posX) {
			return true;
		}
		return false;
	}

	final void faceTowards(Entity other) {
		// At equal posX the entity is never behind, so the facing flips on every call.
		if (!isFacing(other)) {
			flags ^= 1;
		}
	}

	// Tiles are 0x1600 units wide; the horizontal probe sits half a tile to the right of posX.
	final boolean canStep(boolean allowStepUp) {
		int tx = (posX + HALF_TILE) / 0x1600;
		int ty = posY / 0x1600;
		if (isBlockingTile(Game.tileAt(tx, ty)) || isBlockingTile(Game.tileAt(tx - 1, ty))) {
			if (!isOnRamp()) {
				return false;
			}
		}
		if (!allowStepUp || isOnRamp()) {
			return true;
		} else if (!isBlockingTile(Game.tileAt(tx, ty - 2)) && !isBlockingTile(Game.tileAt(tx - 1, ty - 2))) {
			return true;
		}
		return false;
	}

	// Applies the animation and restores the previous position if the new one is not allowed.
	final void tryMove(int requestedAnim) {
		int sx = posX;
		int sy = posY;
		setAnim(requestedAnim);
		if (!canStep((flags & 0x20000) == 0)) {
			posX = sx;
			posY = sy;
			flags &= -33554433;
		}
	}

	/**
	 * Per-tick update: branches on kind, then advances the animation. Positions are in 1/256
	 * px and are shifted by 8 to get pixels.
	 */
	void think() {
		if ((this.flags & 0x40000) != 0) {
			return;
		}
		if (player.animId == 212) {
			return;
		}
		// The timer == -1 checks below fire on the tick this counter passes from 0 to -1.
		this.timer--;
		switch (this.kind) {
			case 7:
				{
					if (this.state == 1) {
						Game.removeEntity(this);
						break;
					}
					if (this.params[4] == 0) {
						this.setAnim(6 + toDirectionIndex(this.params[7]));
					}
					if (this.params[4] == 9) {
						this.setAnim(10);
					}
					if (this.params[4] == 4) {
						this.setAnim(16 + this.params[7]);
					}
					int oldX = this.posX;
					int oldY = this.posY;
					this.params[5] = this.posX;
					this.params[6] = this.posY;
					// The entity is removed once bit 1 of areaFlags is clear.
					if ((this.areaFlags & 1) == 0) {
						Game.removeEntity(this);
						break;
					}
					this.posX += this.params[0];
					this.posY += this.params[1];
					this.params[0] += this.params[2];
					this.params[1] += this.params[3];
					if (this.target.kind == 19211 && this.target.params[19] == 1 && this.params[3] == 0) {
						this.setPosition(this.posX + (Game.isInActiveArea(this.target.target) ? this.target.target.params[10] : 0), this.posY);
					}
					if (!this.sweepAttack(oldX, oldY))
						this.sweepAttack((oldX + this.posX) / 2, (oldY + this.posY) / 2);
					break;
				}
			case 8:
				{
					if (this.params[1] == 0 && this.isLastFrame()) {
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
					if (this.timer == -1) {
						this.setAnim(this.params[0]);
					}
					this.setFacing2(this.params[1]);
					// remember the item of this kind closest to the player
					if (this.frames != null && this.frames == Game.animData[12] && this.animId == 17) {
						if (nearestItem == null) {
							nearestItem = this;
							break;
						}
						if (Game.distance(this.posX - player.posX, this.posY - player.posY)
								< Game.distance(nearestItem.posX - player.posX, nearestItem.posY - player.posY)) {
							nearestItem = this;
						}
					}
					break;
				}
			case 18:
				{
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
						this.params[0] = this.posY + this.params[0] >> 1;
					}
					if ((this.flags & 1) == 0) {
						this.posX -= this.params[1];
					} else {
						this.posX += this.params[1];
					}
					this.posY += this.params[2];
					this.params[2] += 512;
					break;
				}
			case 19:
				this.checkTrigger(false);
				break;
			case 20:
				this.checkTrigger(true);
				break;
			case 22:
				{
					if (this.params[1] == 1) {
						int layerX = (Game.cameraX + 120) * this.params[2] / Game.mapWidths[0];
						int layerY = (Game.cameraY + 160) * this.params[3] / Game.mapHeights[0];
						// Shift binds looser than plus, so the whole pixel sum is shifted into
						// 1/256 units. The layer scroll position is the camera centre (cameraX + 120)
						// scaled by params[2] over the base layer width.
						this.posX = Game.cameraX + 120 + (this.params[4] - layerX) << 8;
						this.posY = Game.cameraY + 160 + (this.params[5] - layerY) << 8;
						this.updateProximity();
						if (!containsPoint(player.posX, player.posY, this.bounds) && !containsPoint(player.posX, player.posY - 22528, this.bounds)) {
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
				this.updateHeroLink();
				break;
			case 25:
				{
					this.markTiles(this.params[2], this.bounds);
					Game.removeEntity(this);
					break;
				}
			case 26:
				{
					if (this.isLastFrame()) {
						Game.removeEntity(this);
						// Only the effect played from animData[34] clears the player's effect
						// flag.
						if (this.frames == Game.animData[34]) {
							player.stepDustSuppressed = false;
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
					boolean toggleLinked = !(this.params[0] % 10 > 2 && this.params[0] % 10 != 6);
					int mode = this.params[0] % 10;
					for (int k = 0; k < 3; k++) {
						if (mode != 0 && mode != 3) {
							if (mode != 4 && mode != 1) {
								if (mode != 5 && mode != 2) {
									if ((mode == 6 || mode == 7) && this.params[k + 1] >= 0) {
										Entity other = watched[k];
										if (other == null || !other.isActivated() || !(other.frames != null
												&& other.frames == Game.animData[12] && (other.animId == 32 || other.animId == 16))) {
											allMet = false;
											break;
										}
										allMet = true;
									}
								} else if (this.params[k + 1] >= 0) {
									if (watched[k] == null || watched[k].isActivated()) {
										allMet = false;
										break;
									}
									allMet = true;
								}
							} else if (this.params[k + 1] >= 0) {
								if (watched[k] == null || !watched[k].isActivated()) {
									allMet = false;
									break;
								}
								allMet = true;
							}
						} else if (this.params[k + 1] >= 0) {
							if (watched[k] != null && !watched[k].isDead()) {
								allMet = false;
								break;
							}
							allMet = true;
						}
					}
					if (allMet) {
						if (!toggleLinked) {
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
						Game.removeEntity(this);
					}
					break;
				}
			case 28:
				{
					int promptAnim;
					// This value uses a fixed prompt anim, 24. Otherwise the low 10 bits select
					// the key whose digit sets the prompt anim.
					if (this.params[2] == 12368) {
						promptAnim = 24;
					} else {
						promptAnim = Game.keyPromptAnim(this.params[2] & 0x3ff);
					}
					if (intersects(this.getBounds(), player.getBounds())) {
						if (Hero.prompt.target != this) {
							player.startAttack(0, this.params[2], promptAnim, false, this.params[6], this.params[5], this.params[3] != 0, this.params[4] != 0);
							Hero.prompt.target = this;
						}
						break;
					}
					if (Hero.prompt.target == this) {
						Hero.prompt.target = null;
						Hero.finishAttack();
					}
					break;
				}
			case 29:
				{
					if (this.timer == -1) {
						this.setAnim(this.params[0]);
					}
					// drift toward the player's centre when close
					if (this.animId == 15 || this.animId == 12 || this.animId == 18) {
						int centerX = player.bounds[0] + player.bounds[2] >> 1;
						int centerY = player.bounds[1] + player.bounds[3] >> 1;
						int dx = centerX - this.posX;
						int dy = centerY - this.posY;
						int distance = Game.distance(dx, dy);
						if (distance < 20480) {
							int divisor = distance <= 0 ? 1 : distance;
							this.posX += dx * 12 / divisor << 8;
							this.posY += dy * 12 / divisor << 8;
						}
					}
					// bounce off neighbouring tiles until the timer runs out
					if (this.animId == 16 || this.animId == 13 || this.animId == 19) {
						this.params[6]--;
						boolean expired = this.params[6] <= 0;
						int tileX = (this.posX >> 8) / 22;
						int tileY = (this.posY >> 8) / 22;
						boolean below = isWallTile(tileAt(tileX, tileY + 1));
						boolean left = isWallTile(tileAt(tileX - 1, tileY));
						boolean right = isWallTile(tileAt(tileX + 1, tileY));
						boolean above = isWallTile(tileAt(tileX, tileY - 1));
						if (this.params[6] <= 26) {
							this.params[7] = 0;
						}
						if (expired && below) {
							this.params[4] = 0;
							this.params[5] = 0;
							this.snapToGround();
							this.posY -= 512;
						} else {
							this.params[4] += (this.params[4] > 0 ? -6 : 6) * Game.random(256, 768) / 100;
							this.params[5] += Game.random(2048, 2560);
							if (this.params[5] >= 10240) {
								this.params[5] = 10240;
							}
						}
						if (below && !expired && !above) {
							if (this.params[5] > 0) {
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
							this.applyItemEffect(0);
						} else if (this.animId == 34) {
							this.setAnim(35);
							this.applyItemEffect(2);
						} else if (this.animId == 4) {
							this.setAnim(5);
							this.applyItemEffect(3);
						} else if (this.animId == 6) {
							this.setAnim(7);
							this.applyItemEffect(1);
						} else if (this.animId == 8) {
							this.setAnim(9);
							player.params[9] = this.levelId;
						} else if (this.animId == 36) {
							this.setAnim(37);
							player.params[9] = this.levelId;
						} else if (this.animId != 15 && this.animId != 12 && this.animId != 18 && this.animId != 17 && this.animId != 14 && this.animId != 20
								&& (this.animId != 16 && this.animId != 13 && this.animId != 19 || this.params[7] != 0)) {
							if (this.animId == 22) {
								this.setAnim(23);
								player.params[9] = this.levelId;
							}
						} else {
							this.applyItemEffect(4);
							this.setAnim(21);
						}
					} else {
						if (this.animId == 9) {
							if (player.params[9] == this.levelId) {
								player.params[9] = -1;
							}
							this.setAnim(8);
						}
						if (this.animId == 37) {
							if (player.params[9] == this.levelId) {
								player.params[9] = -1;
							}
							this.setAnim(36);
						} else if (this.animId != 16 && this.animId != 13 && this.animId != 19 || this.params[6] >= -12) {
							if (this.animId == 23) {
								if (player.params[9] == this.levelId) {
									player.params[9] = -1;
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
					// Frame 0 at tick 0 happens once per animation pass, so spawnChild runs once per
					// loop.
					if (this.animId == 10 && this.animStep == 0 && this.animLoop == 0) {
						this.spawnChild(this.params[3], 0, 0);
					}
					if (this.animId == 38 && this.animStep == 0 && this.animLoop == 0) {
						this.spawnChild(this.params[3], 0, 0);
					}
					if (this.animId == 24 && this.animLoop == 0 && this.animStep == 8) {
						Game.playSound(17);
					}
					if (this.isLastFrame()) {
						if (this.animId == 1 || this.animId == 3 || this.animId == 5 || this.animId == 7 || this.animId == 17 || this.animId == 14 || this.animId == 20
								|| this.animId == 21 || this.animId == 35) {
							Game.removeEntity(this);
						}
						if (this.animId == 24) {
							this.setAnim(25);
							this.spawnDebris();
						}
					}
					break;
				}
			case 30:
				{
					// update live particles, then spawn new ones into free slots
					boolean allGone = true;
					for (int slot = 0; slot < this.particleSlots.length; slot++) {
						if (this.particleSlots[slot] != null) {
							allGone = false;
						}
						int[] particle = this.particleSlots[slot];
						boolean alive;
						if (particle != null) {
							particle[10] = particle[1];
							particle[11] = particle[2];
							particle[3] += this.params[3];
							particle[3] = particle[3] * particle[9] / 256;
							particle[4] += this.params[4];
							particle[4] = particle[4] * particle[9] / 256;
							if (this.params[5] > 0 && particle[3] < 0 || this.params[5] < 0 && particle[3] > 0) {
								particle[8] = 0;
								alive = false;
							} else {
								particle[1] += particle[3];
								particle[2] += particle[4];
								particle[7] -= 12;
								if (particle[7] <= 0) {
									particle[8] = 0;
									alive = false;
								} else {
									if (this.params[2] != 0) {
										if (!isBlockingTile(tileAt(particle[10] / 5632, particle[11] / 5632)) && isBlockingTile(tileAt(particle[1] / 5632, particle[11] / 5632))) {
											particle[1] = particle[10];
											particle[3] = -particle[3] * particle[9] / 256;
										}
										if (!isBlockingTile(tileAt(particle[10] / 5632, particle[11] / 5632)) && isBlockingTile(tileAt(particle[10] / 5632, particle[2] / 5632))) {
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
							this.particleSlots[slot] = null;
						}
					}
					int budget = this.params[1];
					for (int slot = 0; slot < this.particleSlots.length && budget > 0 && this.params[0] > 0; slot++) {
						if (this.particleSlots[slot] == null) {
							int[] particle = new int[14];
							particle[1] = this.posX;
							particle[2] = this.posY;
							if (this.params[6] == 0) {
								particle[5] = 2 * Game.random(1, 100) * Game.random(-5, 5) + 1;
								particle[6] = 2 * Game.random(1, 100) * Game.random(-5, 5) + 1;
							} else if (this.params[6] == 1) {
								particle[5] = 30 * Game.random(20, 100) * 5 + 1;
								particle[6] = 5 * Game.random(1, 100) * Game.random(-5, 5) + 1;
							}
							if (this.params[5] > 0 && particle[5] < 0) {
								particle[5] = -particle[5];
							}
							if (this.params[5] < 0 && particle[5] > 0) {
								particle[5] = -particle[5];
							}
							particle[7] = Game.random(0, 200) + 55;
							particle[3] = particle[5];
							particle[4] = particle[6];
							particle[8] = 256;
							particle[9] = 269;
							this.particleSlots[slot] = particle;
							this.particleSlots[slot][0] = slot;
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
						if (this.state == 2 && this.target == player && this.params[8] == 2 && oldSpeed * this.params[15] < 0) {
							if (this.params[13] < 0) {
								this.flags |= 1;
							} else {
								this.flags &= ~1;
							}
							player.refreshFacing();
						}
						int oldSide = this.facing;
						this.facing = this.params[13] > 0 ? 1 : -1;
						if (oldSide != this.facing) {
							this.params[15] -= this.params[15] >> 3;
							this.params[23] -= this.params[23] >> 3;
						}
					}
					if (this.state == 2) {
						if (this.params[16] > 0) {
							this.params[16]--;
						}
						if (this.params[16] == 0 && (this.params[13] > 0 ? this.params[13] : -this.params[13]) < 2048) {
							player.dropFromRope();
							this.startFall();
							break;
						}
						if (this.target == player) {
							player.updateRope();
						}
						if (this.state == 2) {
							this.positionNear(this.target);
							if (player == this.target && (player.params[38] == 0
									|| player.animId != 89 && player.animId != 88 && player.params[38] == 1)) {
								player.updateRopeAnim();
							}
						}
					} else {
						this.params[16] = this.params[7];
					}
					if ((this.state == 1 && Hero.isClimbAnim(player.animId) || this.state == 0 && player.animId == 115 && player.isLastFrame()) && player.target != this
							&& player.state != 19 && player.hitPoints > 0) {
						Hero rider = player;
						int grip;
						if (rider.posY < this.posY) {
							grip = -1;
						} else {
							int reach = 2304 * this.params[3];
							if (rider.posX > this.posX + reach) {
								grip = -1;
							} else if (rider.posX < this.posX - reach) {
								grip = -1;
							} else if (rider.posY > this.posY + reach + 16384) {
								grip = -1;
							} else {
								int[] riderBox = rider.getBounds();
								if ((this.flags & 1) != 0) {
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
									this.bounds[2] = this.posX + 1536;
								}
								this.bounds[1] = this.posY;
								this.bounds[3] = this.posY + tipY + reach - length;
								if (!intersects(riderBox, this.bounds)) {
									grip = -1;
								} else {
									int segment = (rider.posY - this.posY - 6144) / 2304;
									if (segment < 0) {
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
								int promptAnim;
								if (this.params[11] == 12368) {
									promptAnim = 24;
								} else {
									promptAnim = Game.keyPromptAnim(this.params[11] & 0x3ff);
								}
								player.startAttack(0, this.params[11], promptAnim, false, 0, -1, false, false);
							}
							if (this.params[8] == 0 && gripSegment != this.params[3] - 6) {
								gripSegment = this.params[3] - 6;
							}
							this.params[14] = gripSegment;
							this.target = player;
							player.target = this;
							if ((player.flags & 1) != 0) {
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
							this.params[23] -= (this.params[15] << 1) / 3;
							this.positionNear(player);
							player.state = 19;
							player.updateRopeAnim();
						}
					}
					if (this.state != 0) {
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
						if ((this.params[13] & ~0x7f) == 0 && (this.params[15] & ~0x7f) == 0) {
							this.params[15] = 0;
							this.params[13] = 0;
						}
						if ((this.params[22] & ~0x7f) == 0 && (this.params[23] & ~0x7f) == 0) {
							this.params[23] = 0;
							this.params[22] = 0;
						}
						if (this.params[20] == 1) {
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
					if (this.timer == -1) {
						this.state = 0;
					}
					if (this.state == 0) {
						if (this.isNearHero()) {
							this.state = 1;
							if (Game.cameraLock != null) {
								Game.releaseCamera();
							}
							Game.cameraLock = this;
							int edges = this.params[2];
							// Edge bits: 1 left, 2 top, 4 right, 8 bottom. The right and bottom
							// limits subtract Game.WIDTH and Game.HEIGHT so that view ends at the zone's far
							// edge.
							if ((edges & 1) != 0) {
								Game.cameraMinX = this.posX >> 8;
							}
							if ((edges & 4) != 0) {
								Game.cameraMaxX = (this.posX >> 8) + this.params[0] - Game.WIDTH;
							}
							if ((edges & 2) != 0) {
								Game.cameraMinY = this.posY >> 8;
							}
							if ((edges & 8) != 0) {
								Game.cameraMaxY = (this.posY >> 8) + this.params[1] - Game.HEIGHT;
							}
							if (this.params[7] == 1) {
								if ((edges & 1) != 0 && this.bounds[0] == this.posX) {
									int[] wallParams = {29, 0, 10};
									this.target = new Entity(46, 12, this.bounds[0] >> 8, (this.posY >> 8) + this.params[1] / 2, wallParams);
									this.target.flags |= 0xc0000000;
								}
								if ((edges & 4) != 0 && this.bounds[2] == this.posX + (this.params[0] << 8)) {
									int[] wallParams = {29, 1, 10};
									this.partner = new Entity(46, 12, this.bounds[2] >> 8, (this.posY >> 8) + this.params[1] / 2, wallParams);
									this.partner.flags |= 0xc0000000;
								}
							}
						}
						break;
					}
					if (this.state == 1 && !this.isNearHero()) {
						if (Game.cameraLock == this) {
							Game.releaseCamera();
						}
						this.resetCameraFlags();
						this.state = 0;
					}
					break;
				}
			case 36:
				{
					if (this.isLastFrame()) {
						Game.removeEntity(this);
						break;
					}
					for (int i = 0; i < Game.entityCount; i++) {
						Entity other = Game.entities[i];
						if (intersects(this.getBounds(), other.getBounds())) {
							if (Game.isDriving()) {
								if (other == player) {
									Hero.applyDamage(1);
								} else if (other.kind == 102 && other.state == 0) {
									other.state = 1;
									if (other.animId == 6) {
										spawnSplash(0, other.posX, other.posY);
									}
									other.setAnim(other.params[0] + 1);
								} else if (other.kind == 101) {
									other.handleAction(0, 0, 1);
								}
							} else if (other == player) {
								player.handleAction(20, (player.flags & 1) == 0 ? 1 : 0, 5);
							} else if (other.kind != 19211 && other.kind != 19212) {
								if (other.kind == 102 && other.state == 0) {
									other.knockOut();
								} else if (other.kind == 17219) {
									other.enterStunned();
								} else if (other.kind == 39) {
									other.hitByAttack(0);
								}
							} else {
								other.handleAction(20, this.flags & 1, 5);
							}
						}
					}
					break;
				}
			case 39:
				{
					if (this.params[1] != -1) {
						if (this.animId == 1) {
							if (this.isLastFrame()) {
								this.setAnim(0);
							}
							break;
						}
						if (this.animId == 2) {
							this.drawOrder = 10;
							break;
						}
						if (this.target == null) {
							this.target = Game.findEntity(this.params[1]);
						}
						if (!intersects(player.bounds, this.target.bounds) && this.params[7] != 1 || this.params[5] <= 0 || this.params[8] > 3) {
							break;
						}
						this.params[7] = 1;
						if (this.params[6]-- < 0) {
							short[] shotParams = {0, 0, 30, -1, -1};
							Entity shot = new Entity(17219, 59, this.posX >> 8, (this.posY >> 8) + Game.random(-5, 5), shotParams);
							this.params[6] = 10 + Game.random(8, 15);
							shot.setActiveFlags(1);
							shot.state = 7;
							shot.flags |= 0x2018000;
							shot.flags |= this.flags & 1;
							shot.target = this;
							shot.drawOrder = 30;
							this.params[5]--;
							this.params[8]++;
						}
					}
					break;
				}
			case 40:
				{
					if (this.isLastFrame()) {
						Game.removeEntity(this);
					}
					break;
				}
			case 41:
				this.updateLinks();
				break;
			case 42:
				this.updateFallingBlock();
				break;
			case 43:
				this.updateGrab();
				break;
			case 44:
				this.updateBridge();
				break;
			case 45:
				this.updateJump();
				break;
			case 46:
				{
					if (this.state == 0) {
						this.setAnim(29);
						if (this.isLastFrame()) {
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
						if (this.isLastFrame()) {
							Game.removeEntity(this);
						}
					}
					break;
				}
			case 48:
				this.updatePath();
				break;
			case 50:
				{
					if (this.timer == -1) {
						this.setAnim(this.params[0]);
					}
					if (this.animId % 2 == 0 && intersects(this.getBounds(), player.bounds)) {
						this.setAnim(this.animId + 1);
						Game.onCheckpoint();
					}
					break;
				}
			case 51:
				this.updateZone();
				break;
			case 52:
				this.updateLink();
				break;
			case 53:
				this.updateCountdown();
				break;
			case 54:
				this.updateMovement();
				break;
			case 55:
				this.updateBomb();
				break;
			case 56:
				this.updateSignal();
				break;
			case 57:
				this.updateTraffic();
				break;
			case 58:
				this.updateTrafficGate();
				break;
			case 59:
				this.updateHold();
				break;
			case 60:
				this.updateTrapChain();
				break;
			case 62:
				this.updatePeriodicHazard();
				break;
			case 65:
				this.updateBossShot();
				break;
			case 66:
				this.updateGrenade();
				break;
			case 101:
				this.updateEnemyCar();
				break;
			case 103:
				this.updateTurnZone();
				break;
			case 111:
				this.updateEdgeIndicator();
				break;
			case 113:
				this.updateForcedTurn();
				break;
			case 118:
				this.updateSpeedLimit();
				break;
			case 119:
				this.updateLookAhead();
				break;
			case 133:
				this.updateDriving();
				break;
			case 136:
				this.resolveTarget();
				break;
			case 137:
				this.updateRamp();
				break;
			case 17168:
				{
					switch (this.animId) {
						case 0:
						case 4:
						case 8:
							this.params[7]--;
							if (this.params[7] <= 0 && this.isLastFrame()) {
								if (this.params[2] == 0) {
									this.setAnim(this.animId + 1);
									break;
								}
								if (this.params[2] == 1) {
									int[] zone = {this.posX + (this.params[3] << 8), this.posY + (this.params[4] << 8),
											this.posX + (this.params[3] + this.params[5] << 8), this.posY + (this.params[4] + this.params[6] << 8)};
									if (intersects(player.getBounds(), zone)) {
										this.setAnim(this.animId + 1);
									}
								}
								break;
							}
							if (this.isLastFrame()) {
								this.setAnim(this.animId);
							}
							break;
						case 1:
						case 5:
							if (this.animStep != 1 && this.animStep != 2) {
								if (this.isLastFrame()) {
									this.setAnim(this.animId + 1);
									this.params[7] = 3;
								}
								break;
							}
							if (this.animStep == 1 && this.animLoop == 0 && (this.areaFlags & 4) != 0) {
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
							this.params[7]--;
							if (this.params[7] < 0) {
								this.setAnim(this.animId + 1);
								this.params[7] = 0;
							}
							break;
						case 3:
						case 7:
							if (this.isLastFrame()) {
								this.params[7]--;
								if (this.params[7] < 0) {
									this.setAnim(this.animId - 3);
									if (this.animId == 0) {
										this.params[7] = 25;
									} else {
										this.params[7] = 15;
									}
								}
							}
							break;
						case 9:
							if (this.isLastFrame()) {
								this.setAnim(this.animId - 1);
								this.params[7] = 40;
								int spawnY = this.posY >> 8;
								int spawnX = (this.posX >> 8) + ((this.flags & 1) != 0 ? 6 : -6);
								if ((this.areaFlags & 4) != 0) {
									Game.playSound(19);
								}
								int[] shotParams = {(this.flags & 1) != 0 ? -9216 : 9216, 0, 0, 0, 9, 0, 0, 0};
								Entity shot = new Entity(7, 9, spawnX, spawnY, shotParams);
								shot.flags |= this.flags & 1;
								shot.target = this;
								shot.think();
							}
							break;
						case 12:
							if (this.isLastFrame()) {
								Game.removeEntity(this);
							}
							break;
						default:
							break;
					}
					break;
				}
			case 17219:
				this.updateMinion();
				break;
			default:
				break;
		}
		this.advanceFrame();
	}

	static Entity spawnEffect(int spriteSet, int anim, int px, int py, int drawOrder, int extraFlags) {
		Entity effect = new Entity(26, spriteSet, px, py, (int[]) null);
		effect.drawOrder = drawOrder;
		effect.flags |= 1 << 31 | 1 << 30 | extraFlags;
		effect.setAnim(anim);
		return effect;
	}

	// Moves down until a floor is reached, then back up out of solid tiles.
	final void snapToGround() {
		// This kind with params[9] == 4 stands one pixel above its target's box instead of on tiles,
		// so target must be set.
		if (kind == KIND_SOLDIER && params[9] == 4) {
			posY = target.bounds[1] - 256;
			return;
		}
		// Adding HALF_TILE (11 pixels in 8.8 fixed point) before dividing puts col on the nearest
		// tile boundary. The checks then test the two columns straddling it, col-1 and col.
		int col = (posX+HALF_TILE >> 8)/22;
		int row = (posY >> 8)/22;
		int leftCol;
		int leftTile;
		int tile;
		do {
			leftTile = Game.tileAt(leftCol = col-1, row);
			tile = Game.tileAt(col, row);
			if(isBlockingTile(leftTile) || isBlockingTile(tile))
				break;
		} while(++row < Game.mapHeight - 1);
		do {
			leftTile = Game.tileAt(leftCol, row);
			tile = Game.tileAt(col, row);
		} while((isBlockingTile(leftTile) || isBlockingTile(tile)) && --row > 0);
		// Places the feet on the last pixel of the row. 5376 is 21*256, so row 3 gives pixel 87,
		// which is posY 22272.
		posY = 256*22*row+5376;
		updateProximity();
	}

	static boolean isFloorAt(int col, int row) {
		return isFloorTile(Game.tileAt(col, row));
	}

	/**
	 * A ledge: floor at (floorCol, row) with the tile above it (aboveRow) open, and col open for
	 * the three rows below the floor, where the hanging hero is.
	 */
	static boolean canStandAt(int floorCol, int col, int row, int aboveRow) {
		return isFloorAt(floorCol, row) && !isBlockingTile(Game.tileAt(floorCol, aboveRow)) && !isBlockingTile(Game.tileAt(col, row+1)) && !isBlockingTile(Game.tileAt(col, row+2)) && !isBlockingTile(Game.tileAt(col, row+3));
	}

	static boolean isOpenFloorAt(int col, int row) {
		return (isFloorTile(Game.tileAt(col, row)) && !(isBlockingTile(Game.tileAt(col, row+1)) && isBlockingTile(Game.tileAt(col, row+2))));
	}

	public final int findFreeX(int px, int py) {
		int col;
		int result;
		if ((flags&1) == 0) {
			col = px/22;
			while (isBlockingTile(Game.tileAt(col, py / 22)))
				col++;
			result = 22*col+1;
		} else {
			col = (px+3)/22;
			while (isBlockingTile(Game.tileAt(col, py / 22)))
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
			while (isBlockingTile(Game.tileAt(col, py / 22)))
				col--;
			result = 22 * col + 21;
		} else {
			col = px / 22;
			while (isBlockingTile(Game.tileAt(col, py / 22)))
				col++;
			result = 22 * col + 1;
		}
		return result;
	}

	private static int toDirectionIndex(int angle) {
		return ((angle << 4) / 90 / 2) + ((angle << 4) / 90) % 2;
	}

	// Sweeps the attack box from the current position towards (toX, toY) and hits the nearest target,
	// or reacts to a wall in the way.
	private boolean sweepAttack(int toX, int toY) {
		Entity hitTarget = null;
		int startX = posX;
		int startY = posY;

		int attackType = params[4];

		// Unless changed below, the box is 3 pixels either side of posX and zero pixels high,
		// screenOffsetY pixels below posY.
		bounds[0] = posX - (768);
		bounds[2] = posX + (768);
		bounds[1] = posY + (screenOffsetY << 8);
		bounds[3] = posY + (screenOffsetY << 8);
		if (attackType == 9) {
			bounds[0] = posX - (2048);
			bounds[2] = posX + (2048);
			bounds[1] = posY + (screenOffsetY << 8) - (768);
			bounds[3] = posY + (screenOffsetY << 8) + (768);
		}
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
			Entity cand = Game.entities[idx];
			if (!isCombatant(cand)) continue;
			if (cand.kind == KIND_SOLDIER && cand.state == 6) {
				continue;
			}
			if (cand.kind == 0x4B0C && (cand.state == 6 || cand.state == 8 || cand.animId == 38)) {
				continue;
			}
			if (!cand.isActive()) {
				continue;
			}
			boolean hit = false;
			if ((cand.kind != KIND_SOLDIER && cand.kind != 0x4A0A
					|| cand.kind == 0x4A0A && player.hitPoints > 0 && cand.animId != 206 && cand.animId != 207
					|| cand.kind == KIND_SOLDIER && cand.hitPoints > 0
					|| cand.kind == 0x4B0C && cand.hitPoints > 0)
					&& (this.target == null || ((this.flags & 1) == 0 ? cand.posX > this.target.posX : cand.posX < this.target.posX))) {
				int[] targetBounds = cand.getBounds();
				if (cand.kind == 54 || cand.kind == 42) {
					Game.measureFrameBounds(cand.frames, scratch, cand.animId, cand.animStep,
							0, 0, cand.flags, 0, 0);
					scratch[0] += cand.posX;
					scratch[1] += cand.posY;
					scratch[2] += cand.posX;
					scratch[3] += cand.posY;
				}
				if (isCombatant(cand)) {
					targetBounds[0] = cand.posX - (2048);
					targetBounds[2] = cand.posX + (2048);
				}
				if (cand.kind == 54 || cand.kind == 42) {
					hit = intersects(scratch, this.bounds);
				} else if(cand.kind == 0x840) {
					if(cand.animId != 16 && cand.animId != 24 && intersects(Game.bossBox, this.bounds)) {
						spawnEffect(6, 31, this.posX >> 8, this.posY >> 8, 40, this.flags&1 | (1<<25) | (1<<15) | (1<<16));
						hit = true;
					} else {
						hit = false;
					}

				} else if(cand.kind == 0x4B0C) {
					Game.measureFrameAt(cand.frames, scratch, 0, cand.posX, cand.posY, cand.flags, 0, 0);
					hit = intersects(scratch, this.bounds);

				} else if (intersects(this.bounds, cand.getBounds())) {
					hit = true;
				}
			}
			if(hit && (hitTarget == null || Math.abs(toX-hitTarget.posX) > Math.abs(toX-cand.posX))) {
				hitTarget = cand;
			}
		}

		if (hitTarget != null) {
			// partner is only set while handleAction runs.
			hitTarget.partner = this;
			if (attackType == 0)
				hitTarget.handleAction(10, flags & 1, 5);
			else if (attackType == 4)
				hitTarget.handleAction(10, flags & 1, 4);
			else if (attackType == 9)
				hitTarget.handleAction(50, flags & 1, 4);
			hitTarget.partner = null;

			// Types other than 9 are used up by a hit, except against 0x4A0A, where they stay with
			// state 1. Type 9 goes on into the wall check.
			if (attackType != 9) {
				if (hitTarget.kind == 0x4A0A) {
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
		if(hitTarget == null || attackType == 9 && animId == 11) {
			int firstCol = toX/(22*256);
			int endCol = posX/(22*256);
			int row = (toY-1792)/(22*256);
			int col = firstCol;
			endCol = toX > posX ? endCol - 1 : endCol + 1;
			while (col != endCol) {
				if(attackType == 9 && 
						((flags&1) == 0 && isBlockingTile(Game.tileAt(col + 1, row)) ||
								(flags&1) != 0 && isBlockingTile(Game.tileAt(col - 2, row)))){
					// Needs target set; the new entity gets a data array as long as the target's params.
					Entity spawned = new Entity(0x4310, 9, col*22, posY >> 8, new int[target.params.length]);
					if ((flags&1) != 0)
						spawned.flags |= 1;
					else
						spawned.flags &= -2;
					spawned.setActiveFlags(1);
					spawned.setAnim(12);
					Game.removeEntity(this);
					return true;
				}
				if(isBlockingTile(Game.tileAt(col, row))) {
					int spawnX = (flags & 1) != 0 ? (col+1)*22 : col*22+11;
					Entity debris = new Entity(0x8, 6, spawnX, posY>>8, new int[] { 0x1F,0,1 });
					if ((flags&1) != 0) {
						debris.flags |= 1;
					} else {
						debris.flags &= ~1;
					}
					posX = -65535;
					Game.removeEntity(this);
					spawnX = (col + ((flags&1) != 0 ? 1 : 0))*22;
					int offset = (flags & 1) != 0 ? 0 : 1;
					int spawnY = posY>>8;
					int speed = 1<<8;
					Entity trail = new Entity(0x1e, -1, spawnX-offset, spawnY, new int[]{0xc,0x4,1,0,speed,0,0});
					trail.particleSlots = new int[12][];
					trail.think();
					return true;
				}
				if (toX > posX) {
					col--;
				} else {
					col++;
				}
			}
		}
		return false;
	}

	// Kinds of objects an attack sweep can hit.
	private static boolean isCombatant(Entity other) {
		return (other.kind == KIND_SOLDIER && other.state != 8 && (other.state != 11 || (other.animId != 43 && other.animId != 45))) 
			|| (other.kind == 0x4A0A) 
			|| (other.kind == 0x4B0C)
			|| (other.kind == 9 && other.frames == Game.animData[12] && (other.animId == 33 || other.animId == 34))
			|| (other.kind == 29 && (other.animId == 26 || other.animId == 28 || other.animId == 30 || other.animId == 32))
			|| (other.kind == 42 && other.state == 1)
			|| (other.kind == 54 && other.animId == 1)
			|| (other.kind == 65 && other.animId == 0)
			|| (other.kind == 0x840)
			|| (other.kind == 39 && other.animId == 0)
			|| (other.kind == 0x4343 && (other.state == 3 || other.state == 5))
			|| (other.kind == 102);
	}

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
		if(this == Game.cameraLock) {
			Game.cameraLock = null;
			resetCameraFlags();
		}
	}

	final boolean isActivated() {
		return (flags&1<<21) != 0;
	}

	/** Live: activated and still in the world. */
	final boolean isActive() {
		return isActivated() && Game.indexOf(this) >= 0;
	}

	private void checkTrigger(boolean immediate) {
		Entity[] watched = new Entity[3];
		Entity[] targets = new Entity[3];
		int i;
		for (i = 0; i < 3; i++) {
			watched[i] = Game.findEntity(params[i+3]);
		}
		for (i = 0; i < 3; i++) {
			targets[i] = Game.findEntity(params[i+6]);
		}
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

			if (params[2] == 1 || params[2] == 0) {
				for (i = 0; i < 3; i++) {
					if (immediate) {
						if (params[i+6] < 0)
							continue;
						if (params[2] == 0)
							Game.startScript(params[i+6]);
						else if(params[2] == 1)
							Game.endCutscene();
						break;
					}
					if(targets[i] == null)
						continue;
					if(params[2] == 0)
						targets[i].activate();
					else 
						targets[i].deactivate();
				}
			} else {
				if (params[2] == 2) {
					for (i = 0; i < 3; i++) {

						if (watched[i] == player && 
								!Game.isGrounded() &&
								(player.state == 2 || player.state == 4 || player.hitPoints <= 0))
							return;
					}
					Game.removeEntity(this);
					Game.completeLevel();
					return;
				} else if (params[2] == 3) {

				} else if (params[2] == 4) {
					Game.triggerExit();
				}
			}
			Game.removeEntity(this);
		}
	}

	final void setFacing2(int dir) {
		if(dir == 1)
			flags |= (1<<0);
		else
			flags &= ~(1<<0);
	}

	final void startAnim(int newAnim, int nextState) {
		setAnim(newAnim);
		state = 0;
		facing = nextState;
		if(kind == 0x840) {
			if(nextState == 1) {
				params[5] = 12;
			}
		}
	}

	final boolean detectPlayer() {
		boolean playerHidden = player.animId == 35 && (kind == KIND_SOLDIER || kind == 0x4B0C);
		if (playerHidden)
			return false;
		int maxDy = 88;
		int maxDist = 180;
		// params[9] == 5 widens the range to 220 by 270 pixels and skips the isFacing test.
		if(params[9] == 5) {
			maxDy = 220;
			maxDist = 270;
		}
		int selfX = posX >> 8;
		int selfY = posY >> 8;
		if (kind == KIND_SOLDIER)
			selfY -= 60;
		if (kind == 0x4B0C)
			selfY -= 50;
		int playerX = player.posX >> 8;
		int playerY = player.posY >> 8;
		if(player.state == 7 || player.state == 8)
			playerY -= 30;
		else
			playerY -= 50;

		if (isFacing(player)
				|| params[9] == 5) {
			if ((params[9] != 5 && Math.abs(playerY - selfY) < maxDy)
					|| (params[9] == 5 && Math.abs(playerY - selfY) <= maxDy)) {
				if ((params[9] != 5 && Game.distance(selfX
						- playerX, selfY - playerY) <= maxDist)
						|| (params[9] == 5 && Game
								.distance(selfX - playerX, selfY - playerY) <= maxDist)) {
					if (isPathClear(selfX, selfY, playerX, playerY)) {
						if (state != 3 && state != 4) {
							state = 3;
							params[6] = 2;
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	final boolean tryMoveTo(int newX) {
		int row = (this.posY >> 8)/22;
		int col = (newX + HALF_TILE >> 8)/22;
		// On any refusal posX is left unchanged.
		if (isBlockingTile(Game.tileAt(col, row)) || isBlockingTile(Game.tileAt(col - 1, row)))
			return false;
		if(params[11] == 1) {
			if(newX < Game.levelBounds[0] + 22*256 ||
					newX > Game.levelBounds[2] - 22*256)
				return false;
		} else if(Game.cameraLock != null) {
			if (Game.cameraLock.state == 1) {
				int lockedSides = Game.cameraLock.params[2];
				// Bits 0 and 2 of the lock's params[2] close the left and right edges, each with a
				// 33 pixel margin (8448).
				if((lockedSides & (1<<0)) != 0 && newX < (Game.cameraMinX << 8) + (1056)*8)
					return false;
				if((lockedSides & (1<<2)) != 0 && newX > (Game.cameraMaxX+10*24 << 8) - (1056)*8)
					return false;
			}
		}
		posX = newX;
		return true;
	}

	final int canBeHit() {
		return player.state != 2
				&& (kind != KIND_SOLDIER || (animId != 14 && animId != 17 && animId != 15 && animId != 16 && animId != 32))
				&& (kind != KIND_SOLDIER || animId != 18)
				&& (kind != 0x4B0C || animId != 40)
				&& (player.animId != 15 && player.animId != 16 && player.animId != 104) && player.animId != 163 && player.animId != 165 && player.animId != 166 && player.animId != 69 && player.animId != 65 && player.animId != 68 && player.animId != 66 && player.animId != 67 && player.animId != 92 && player.animId != 93 && player.animId != 94 && player.animId != 95 && player.animId != 96 && player.animId != 97
				? ((state != 6 && state != 7) && hitPoints > 0 ? ((state == 8 && !isLastFrame() ? 0 : (kind == 0x4B0C && state == 8 ? 0 : 1)))
			: 0)
				: 0;
	}

	/** Whether the hero can stomp this now; only enemies can be. */
	boolean isVulnerable() {
		return false;
	}

	void handleAction(int damage, int fromSide, int damageKind) {
			switch (kind) {
			case 9:
					if (animId == 33 || animId == 34) {
							setAnim(32);
					}
					break;
			case 29: {
					hitPoints = 0;
			if (animId == 26) {
				setAnim(27);
				spawnDebris();
			} else if (animId == 28) {
				setAnim(29);
				spawnDebris();
			} else if (animId == 30) {
				setAnim(31);
				spawnDebris();
			} else if (animId == 32) {
				setAnim(33);
				spawnDebris();
			}
			break;
					}
		case 2112: {
			// After a hit gets past this check, hitPoints is clamped back up to 10 below, so this
			// kind's hitPoints never reaches zero here.
			if (hitPoints <= 0 || animId == 23) {
				break;
			}
						if (damageKind == 5) {
			if (state != 17 && state != 16) {
				hitPoints -= 3;
				if (Game.random(0, 100) < 30) {
										spawnSparks();
								}
				if (hitPoints <= params[8] / 3 && params[10] == 0) {
					state = 0;
					facing = 16;
					setAnim(16);
				}
			}
						} else if (damageKind == 18) {
								hitPoints -= damage;
			if (hitPoints <= params[8] / 3 && params[10] == 0) {
				state = 0;
				facing = 16;
				setAnim(16);
			} else {
				setAnim(15);
				state = 0;
				facing = 1;
				params[5] = 12;
			}
			if (target != null && target.animId != 2) {
				target.setAnim(4);
			}
			if (partner != null && partner.animId != 2) {
				partner.setAnim(4);
			}
			}
			if (hitPoints < 10) {
				hitPoints = 10;
			}
			break;
		}
		case 17219: {
			enterStunned();
			break;
		}
		case 39: {
			hitByAttack(damageKind);
			break;
		}
		case KIND_SOLDIER:
		case 19215: {
			// Hits are ignored once hitPoints is spent, in state 6, while a pending state-6 action
			// plays, and during any of the listed animations.
			if (hitPoints <= 0 || state == 6) {
				break;
			}
			if (state != 0 && facing == 6) {
				break;
			}
						if (state == 7 && (params[9] == 3 || params[9] == 4)) {
					if (params[22] <= 0) {
						params[22] = 12;
					}
				break;
			}
			if (animId == 18 || animId == 14 || animId == 17
					|| animId == 15 || animId == 16 || animId == 33
					|| animId == 38) {
				break;
			}
			hitPoints -= damage;
			if (partner != null) {
				// With a partner present, bit 0 of flags is set to the inverse of the low bit of
				// fromSide.
				if ((fromSide & 1) == 0) {
					flags |= 1;
				} else {
					flags &= ~1;
				}
			}
			if (hitPoints <= 0) {
				if (params[9] == 5) {
					setActionState(64, 6);
				} else if (damageKind == 5 || damageKind == 4) {
					setActionState(5, 6);
				} else if (damageKind == 15) {
					// no state change for this damage kind
				} else if (damageKind == 1) {
					setActionState(5, 6);
				} else {
					state = 6;
					params[10] = 0;
				}
				// 0x40000000 marks a defeated entity and keeps shouldThink able to report it.
				flags |= 0x40000000;
				break;
			}
			if (state != 0) {
				if (damageKind == 16) {
					setAnim(66);
				} else {
					if ((flags & 0x20000) == 0) {
						setAnim(9);
					} else {
						setAnim(10);
					}
				}
			}
			if (state != 4) {
				state = 3;
				params[6] = 1;
			} else {
				facing = 0;
				params[6] = 3;
			}
			break;
		}
		case 54: {
			if (state != 0) {
				break;
			}
			state = 1;
			params[0] = 2;
			break;
		}
		case 19212: {
			if (hitPoints <= 0 || state == 6) {
				break;
			}
			if (params[16] == 2
					&& Game.random(0, 100) <= 10) {
				break;
			}
			hitPoints -= damage;
			if (hitPoints > 0) {
				if (damageKind == 5) {
					if (state != 0) {
						if (params[16] == 0) {
							if (hitPoints <= params[21] >> 2) {
								setAnim(21);
								params[16] = 1;
							} else {
								spawnEffect(31, 23, posX >> 8, partner.posY >> 8, 30, partner.flags & 1 | 0x2000000 | 0x8000 | 0x10000);
							}
						} else {
							setAnim(23 + params[16]);
						}
					}
					if (state != 4) {
						state = 3;
						params[6] = 1;
					}
					break;
				}
				if (damageKind != 1) {
					break;
				}
				if (params[16] == 0) {
					params[16] = 1;
				}
			}
			// Reached when hitPoints is spent or damageKind is 1, and the animation is chosen by
			// the stage held in params[16].
			setActionState(26 + params[16], 12);
			break;
		}
		case 102: {
			knockOut();
			break;
		}
		case 101: {
					if (params[3] >= 0) {
					if (damageKind == 0) {
						hitPoints -= 10;
					} else if (damageKind == 1) {
						hitPoints -= 20;
					} else if (damageKind == 2) {
						hitPoints -= 30;
					}
					if (hitPoints <= 0) {
						setAnim(16);
						state = 3;
						spawnSplash(0, posX, posY);
					} else {
						setAnim(21 + driveData[8]);
					}
					params[3] = -4;
			}
			break;
		}
		case 42: {
			if (state != 1) {
				break;
			}
			state = 0;
			facing = 2;
			animId = 22;
			break;
		}
		case 65: {
			setAnim(4);
			target.handleAction(50, 0, 18);
			break;
		}
		}
	}

	private void hitByAttack(int hitKind) {
		// Hits count only while animation 0 plays. Kind 5 takes 20, and any other kind empties
		// hitPoints at once.
		if (animId == 0) {
			if (hitKind == 5) {
				hitPoints -= 20;
			} else {
				hitPoints = 0;
			}

			if (hitPoints <= 0) {
				setAnim(2);
			} else {
				setAnim(1);
			}
		}
	}

	private void enterStunned() {
		state = 0;
		facing = 6;
		setAnim(15);
	}

	final void setActionState(int anim, int nextState) {
		setAnim(anim);
		this.state = 0;
		facing = nextState;

		// Entering state 6 or 12 also clears hitPoints and params[10].
		if (nextState == 6 || nextState == 12) {
			hitPoints = 0;
			params[10] = 0;
		}
	}

	// Walks the line in half-tile steps and fails on the first blocking tile.
	static boolean isPathClear(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;

		int steps = Math.max(Math.abs(dx / 22), Math.abs(dy / 22)) << 1;
		int stepCount = (steps < 1) ? 1 : steps;

		int stepX = (dx << 8) / stepCount;
		int stepY = (dy << 8) / stepCount;

		int curX = x1 << 8;
		int curY = y1 << 8;

		for (int n = 0; n < stepCount; n++) {
			curX += stepX;
			curY += stepY;
			int tileX = (curX >> 8) / 22;
			int tileY = (curY >> 8) / 22;
			if (isBlockingTile(Game.tileAt(tileX, tileY))) {
				return false;
			}
		}

		return true;
	}

	/** Whether other is on screen with nothing solid between this and it. */
	final boolean canSee(Entity other) {
		return (other.areaFlags & 4) != 0 && isPathClear(posX >> 8, posY >> 8, other.posX >> 8, other.posY >> 8);
	}

	public final void applyOffset() {
		if (params == null) {
			return;
		}
		if (params[0] == 0 && params[1] == 0) {
			return;
		}
		posX += params[0];
		posY += params[1];
		move();
	}

	void resumeState() {
		if (isLastFrame()) {
			state = facing;
			facing = 0;
		}
	}

		final void applyCameraPull() {
				int pull = 0;

		if (kind == KIND_SOLDIER) {
			pull = params[14];
		} else if (kind == 2112) {
			pull = 100;
		} else if (kind == 17168) {
			pull = params[8];
		} else if (kind == 19212) {
			pull = params[14];
		} else if (kind == 42) {
			pull = params[5];
		}

		if (pull == 0) {
			return;
		}

		if (!player.canSee(this) && kind != 2112) {
			pull /= 2;
		}

		int diffX = (player.bounds[0] + player.bounds[2]) / 2 - posX;
		int diffY = player.bounds[3] - posY;

		if (Game.distance((diffX > 0) ? diffX : -diffX, (diffY > 0) ? diffY : -diffY) > 40960) {
			return;
		}

		Game.cameraSumX += (player.bounds[0] + player.bounds[2]) / 2 + ((posX - (player.bounds[0] + player.bounds[2]) / 2) * pull / 100);
		Game.cameraSumY += player.bounds[3] + ((posY - player.bounds[3]) * pull / 100);
		Game.cameraSamples++;
	}

		final boolean hasSpriteIndex() {
				if (lastAnim != -1) {
						return true;
				}
				return false;
		}

	/**
	 * The layout is fixed: 0 lastAnim, 1-2 position, 3-4 aim, 5 flags, 6 state, 7 facing, 9-12
	 * animation and timer, then params from 13 and driveData after them. With 24 params and 10
	 * scratch values the array holds 47 ints.
	 */
	final int[] saveState() {
		int paramCount = (params != null) ? params.length : 0;
		int scratchCount = (driveData != null) ? driveData.length : 0;

		int[] saved = new int[13 + paramCount + scratchCount];

		saved[0] = lastAnim;

		saved[1] = posX;
		saved[2] = posY;

		saved[3] = frameOffsetX;
		saved[4] = frameOffsetY;

		saved[5] = flags;
		saved[6] = this.state;

		if (kind == 35) {
			saved[6] = 0;
		}

		saved[7] = facing;

		saved[9] = animId;
		saved[10] = animStep;
		saved[11] = animLoop;
		saved[12] = timer;

		for (int i = 0; i < paramCount; i++) {
			saved[13 + i] = params[i];
		}

		for (int i = 0; i < scratchCount; i++) {
			saved[13 + paramCount + i] = driveData[i];
		}

		return saved;
	}

	/**
	 * This reads the layout written by saveState. params and driveData must have the same lengths
	 * as when saved, because the driveData offset depends on params.length. Slot 0 is not read
	 * back.
	 */
	final void loadState(int[] data) {
		posX = data[1];
		posY = data[2];

		frameOffsetX = data[3];
		frameOffsetY = data[4];

		flags = data[5];
		state = data[6];
		facing = data[7];

		animId = data[9];
		animStep = data[10];
		animLoop = data[11];

		timer = data[12];

		int paramCount = (params != null) ? params.length : 0;
		int scratchCount = (driveData != null) ? driveData.length : 0;

		for (int i = 0; i < paramCount; i++) {
			params[i] = data[13 + i];
		}

		for (int i = 0; i < scratchCount; i++) {
			driveData[i] = data[13 + paramCount + i];
		}
	}

		final boolean shouldThink() {
		// An inactive entity counts as disabled only if it carries the defeated flag and bit 0 of
		// areaFlags.
		if (!isActive()) {
			if ((flags & 0x40000000) == 0) {
				return false;
			}
		}
		if ((areaFlags & 1) != 0) {
			return true;
		}
		return false;
	}

		final Entity spawnChild(int type, int dx, int dy) {
		int cx = (posX >> 8) + dx;
		int cy = (posY >> 8) + dy;

		Entity ent = null;

		int childAnim = 0;

		if (type == 0) {
			childAnim = 0;
		} else if (type == 1) {
			childAnim = 6;
		} else if (type == 2) {
			childAnim = 34;
		} else if (type == 3) {
			childAnim = 4;
		} else if (type == 4) {
			int roll = Game.random(0, 100);
			if (roll < 30) {
				childAnim = 15;
			} else if (roll > 60) {
				childAnim = 12;
			} else {
				childAnim = 18;
			}
		} else if (type == 5) {
			// Kind 13 plus a multiple of 3, picked by Game.random(0, 2).
			childAnim = 13 + Game.random(0, 2) * 3;
		} else if (type == 6) {
			childAnim = 22;
		} else if (type == 7) {
			childAnim = 26;
		} else if (type == 8) {
			childAnim = 28;
				} else {
						return null;
				}

		if (type == 5) {
			int life = Game.random(30, 40);

			int mode = (kind == 19212) ? 0 : 1;

			int speedX = ((Game.random(-3, 3) > 0) ? -1 : 1 ) * Game.random(-2048,-1024);
			int speedY = -Game.random(4096, 5120) << 1;

			if (mode == 1) {
				speedX = ((Game.random(-3, 3) > 0) ? -1 : 1 ) * Game.random(-1024,-512);
			}

			int[] data = {childAnim, 0, 40, -1, speedX, speedY, life, mode};

			ent = new Entity(29, 28, cx, cy, data);

			ent.flags |= 0x40000000;

			ent.setAnim(params[0]);
			ent.think();
		} else {
			int[] data = {childAnim, 0, 30, -1};

			ent = new Entity(29, 28, cx, cy, data);

			ent.flags |= 0x40000000;

			ent.setAnim(params[0]);
				}

		return ent;
	}

	final void spawnSparks() {
		int count = Game.random(4, 8);

		for (int i = 0; i < count; i++) {
			spawnChild(5,  Game.random(-5, 5),  Game.random(0, -5));
		}
	}

	private void spawnDebris() {
		int count = Game.random(5, 9);

		for (int i = 0; i < count; i++) {
			spawnChild(5,  Game.random(-4, 4),  Game.random(2, 7));
		}
	}

	final void applyItemEffect(int item) {
		if (item == 0) {
			Game.score++;
			return;
		}

		if (item == 1) {
			Game.onItemCollected(-1);
			player.hitPoints = Hero.baseHealth;
			return;
		}

		if (item == 4) {
			Game.onItemCollected(-1);

			if (animId == 15 || animId == 16 || animId == 17) {
				Game.score++;
				player.params[44]++;
			} else if (animId == 18 || animId == 19 || animId == 20) {
				Game.score += 2;
				player.params[44] += 2;
			} else if (animId == 12 || animId == 13 || animId == 14) {
				Game.score += 3;
				player.params[44] += 3;
			}
		} else if (item == 2) {
			Game.onItemCollected(-1);
			player.params[20] += 2;
		}
	}

	private void growParams() {
		// params must have at most 8 entries, or the copy runs past the new array. particleSlots gets
		// params[3] + 1 slots.
		int[] grown = new int[8];
		for (int i = 0; i < params.length; i++) {
			grown[i] = params[i];
		}
		params = grown;
		particleSlots = new int[params[3] + 1][];
	}

		final void startFall() {
		params[3] -= 8;
		params[14] = params[3] - 1;
		params[17] = 1;
		Entity.spawnEffect(24, (params[15] > 0) ? 13 : 12, params[18], params[19], 10, 0);
	}

		public final void positionNear(Entity other) {
		int dist = params[14] * 2304;
		int angle = params[13] >> 8;

		// The angle is measured from the vertical, as the rope is drawn: sine across, cosine down.
		int unitX = Game.sinOf(angle);
		int unitY = Game.cosOf(angle);

		int offX = (dist * unitX) >> 8;
		int offY = (dist * unitY) >> 8;

		other.posX = posX + offX;
		other.posY = posY + offY + 16896;
	}

	private void initFromData(int[] data) {
		setFacing(data[1]);

		params = new int[24];
		for (int i = 0; i < data.length; i++) {
				params[i] = data[i];
		}
		drawOrder = data[2];
		params[14] = params[3] - 1;
			params[13] = params[4] << 8;
			if (params[4] != 0) {
					state = 0;
			} else {
					state = 1;
			}
	}

	private static void markTiles(int tile, int[] bounds) {
		int x1 = ((bounds[0] >> 8) + 11) / 22;
		int y1 = ((bounds[1] >> 8) + 11) / 22;
		int x2 = ((bounds[2] >> 8) - 11) / 22;
		int y2 = ((bounds[3] >> 8) - 11) / 22;

		if (x1 < 0) {
			x1 = 0;
		}

		if (y1 < 0) {
			y1 = 0;
		}

		if (x2 >= Game.layerColumns[3]) {
			x2 = Game.layerColumns[3] - 1;
		}

		if (y2 >= Game.layerRows[3]) {
			y2 = Game.layerRows[3] - 1;
		}

		for (; x1 <= x2; x1++) {
			for (int ty = y1; ty <= y2; ty++) {
				Game.setTile(x1, ty, tile);
			}
		}
	}

		private void initCompact(int[] data) {
		params = new int[4];
			for (int i = 0; i < data.length; i++) {
				params[i] = data[i];
			}
		drawOrder = params[2];
			snapToGrid();
	}

		private void snapToGrid() {
		posX = ((posX + HALF_TILE) / 5632) * 5632;
	}

	final void snapYToGrid() {
		posY = ((posY + HALF_TILE) / 5632) * 5632 - 512;
	}

	private void alignToSide(Entity other, int unused) {
		int side;

		int dx1 = posX - other.bounds[0];
		int dx2 = posX - other.bounds[2];

		if (((dx1 > 0) ? dx1 : -dx1) < ((dx2 > 0) ? dx2 : -dx2)) {
			side = -1;
		} else {
			side = 1;
		}

		posX = other.posX + side * 11264;
	}

	/** This is taken hold of by holder, and follows it as its target. */
	void grab(Entity holder) {
		target = holder;
	}

	private static int minDistance(int a, int b, int c) {
			int dist1 = ((a - c) > 0) ? a - c : -(a - c);
			int dist2 = ((b - c) > 0) ? b - c : -(b - c);

		return Math.min(dist1, dist2);
	}

	final int[] getBodyBox() {
		scratchRect[0] = posX - 3754;
		scratchRect[2] = posX + 3754;

		scratchRect[1] = posY - 5632;
		scratchRect[3] = posY + 5632;

		return scratchRect;
	}

		public final void resetCameraFlags() {
		int flagsValue = params[2];

		if ((flagsValue & 1) != 0) {
			Game.cameraMinX = 0;
		}

		if ((flagsValue & 4) != 0) {
			Game.cameraMaxX = Game.mapWidth * 22 - 240;
		}

		if ((flagsValue & 2) != 0) {
			Game.cameraMinY = 0;
		}

		if ((flagsValue & 8) != 0) {
			Game.cameraMaxY = Game.mapHeight * 22 - 320;
		}

		if (target != null) {
			target.state = 2;
		}

		if (partner != null) {
			partner.state = 2;
		}
	}

		public final void clampToCamera(Entity other) {
		int flagsValue = params[2];

		if ((flagsValue & 1) != 0) {
			if (other.posX < (Game.cameraMinX << 8) + 8448) {
				other.posX = (Game.cameraMinX << 8) + 8448;
			}
		}

		if ((flagsValue & 4) != 0) {
			if (other.posX > ((Game.cameraMaxX + 240) << 8) - 8448) {
				other.posX = ((Game.cameraMaxX + 240) << 8) - 8448;
			}
		}
	}

	final void spawnProjectile(int x, int y, int anim) {
		int[] init = {anim};

		Entity ent = new Entity(40, 33, x >> 8, y >> 8, init);

		ent.flags = flags;
		ent.setAnim(ent.params[0]);
	}

	private void updateLinks() {
		if (cutsceneDirector != this) {
				cutsceneDirector = this;

				if (params[3] != -1 && Game.findEntity(params[3]) != null) {
						cutsceneDirector.target = Game.findEntity(params[3]);
				}

			if (params[4] != -1 && Game.findEntity(params[4]) != null) {
						cutsceneDirector.partner = Game.findEntity(params[4]);
			}
		}

		if (params[2] >= 20) {
			params[2]++;
		}

		if (Game.cutsceneStarting) {
			Game.cutsceneCache = null;

			if (Game.cutsceneActors == null) {
				Game.cutsceneActors = new Entity[10];
			}

			if (params.length >= 4) {
				for (int i = 4; i < params.length; i++) {
					if (params[i] != -1) {
							Entity linked = Game.findEntity(params[i]);

						if (linked != null) {
							if (linked.kind == 48 || linked.isActive() || (linked.flags & 0x400000) != 0) {
								Game.cutsceneActors[Game.cutsceneActorCount++] = linked;
							}
						}
					}
				}
			}

			Game.cutsceneActors[Game.cutsceneActorCount++] = player;
			Game.cutsceneStarting = false;
			params[2] = 20;

			if (Game.cutsceneData != null) {
				((int[]) Game.cutsceneData[0])[3] = 0;
			}
		}

		if (Game.cutsceneEnding) {
			// Ending the cutscene returns Game.state to 3 and sets params[2] to -1, which
			// stops the counter.
			Game.state = 3;
			params[2] = -1;

			Game.cutsceneActors = null;
			Game.cutsceneActorCount = 0;
			Game.cutsceneCache = null;
			Game.cutsceneEnding = false;
		}
	}

	private void updateFallingBlock() {
		if (target == null && params[3] != -1) {
			target = Game.findEntity(params[3]);
		}

		if (state == 0) {
			resumeState();
			return;
		}

		if (state == 1) {
			if (target != null && intersects(player.bounds, target.bounds)) {
				state = 0;
				facing = 2;
				animId = 22;
			}
		} else if (state == 2) {
			if (intersects(player.bounds, bounds)) {
				player.handleAction(999, flags & 1, 1);
			}

			for (int i = 0; i < Game.entityCount; i++) {
				Entity other = Game.entities[i];
				if (other.kind == KIND_SOLDIER || other.kind == 19212) {
						other.bounds[1] -= 2560;
					if (intersects(other.bounds, bounds)) {
						other.handleAction(999, flags & 1, 1);
					}
				}
			}

			if (!tryFall()) {
				snapToGround();
				state = 0;
				facing = 3;
				animId = 23;
			}
		} else if (state == 3) {
			setAnim(24);

			if (isLastFrame()) {
				Game.removeEntity(this);
			}
		}
	}

	private static final int HALF_TILE = 2816;
	private static final int FALL_MIN_DROP = 512;
	private static final int FALL_ACCEL = 1024;
	private static final int FALL_MAX_SPEED = 4096;
	private static final int KIND_SOLDIER = 19211;
	private static final int KIND_TRAP = 60;
	private static final int KIND_PERIODIC_HAZARD = 62;
	private static final int KIND_MINION = 17219;
	private static final int KIND_FALLING_BLOCK = 42;

	final boolean updateSlide() {
		// Adding half a tile before dividing picks the pair col-1 and col around posX; e.g. posX
		// at 30 px gives (30 + 11) / 22 = 1, so tiles 0 and 1 are tested.
		int col = ((this.posX + HALF_TILE) >> 8) / 22;
		int row = ((this.posY >> 8)) / 22;
		boolean rightSolid = isBlockingTile(Game.tileAt(col, row + 1));
		boolean leftSolid = isBlockingTile(Game.tileAt(col - 1, row + 1));
		if (rightSolid && !leftSolid) {
			this.posX -= 2048;
			this.posY += this.params[2] + FALL_MIN_DROP;
			this.params[2] += FALL_ACCEL;
			if (this.params[2] > FALL_MAX_SPEED) {
				this.params[2] = FALL_MAX_SPEED;
			}
			return true;
		} else if (!rightSolid && leftSolid) {
			this.posX += 2048;
			this.posY += this.params[2] + FALL_MIN_DROP;
			this.params[2] += FALL_ACCEL;
			if (this.params[2] > FALL_MAX_SPEED) {
				this.params[2] = FALL_MAX_SPEED;
			}
			return true;
		} else if (!rightSolid && !leftSolid) {
			this.posY += this.params[2] + FALL_MIN_DROP;
			this.params[2] += FALL_ACCEL;
			if (this.params[2] > FALL_MAX_SPEED) {
				this.params[2] = FALL_MAX_SPEED;
			}
			return true;
		}
		return false;
	}

	final boolean tryFall() {
		int col = ((this.posX + HALF_TILE) >> 8) / 22;
		// Tests the row 70 px below posY, unlike isOnRamp, which uses the row of posY itself.
		int feetRow = (((this.posY >> 8) + 70) / 22);
		boolean rightBlocked = isBlockingTile(Game.tileAt(col, feetRow)) || isBridgeTile(Game.tileAt(col, feetRow));
		boolean leftBlocked = isBlockingTile(Game.tileAt(col - 1, feetRow)) || isBridgeTile(Game.tileAt(col - 1, feetRow));
		// A soldier whose params[9] is 4 ignores the tiles and falls unless its target is of kind
		// 48.
		if ((kind != KIND_SOLDIER && !rightBlocked && !leftBlocked)
				|| (kind == KIND_SOLDIER && ((params[9] != 4 && !rightBlocked && !leftBlocked)
				|| (params[9] == 4 && (target == null || target.kind != 48))))) {
			// Each kind keeps its fall speed in a different params slot, and the falling block and
			// the minion share params[6]. Any other kind starts from 0 and saves nothing, so it
			// always drops 2 px per call.
			int step = 0;
			if (kind == KIND_SOLDIER) {
				step = params[2];
			} else if (kind == KIND_FALLING_BLOCK) {
				step = params[6];
			} else if (kind == KIND_TRAP) {
				step = params[3];
			} else if (kind == KIND_PERIODIC_HAZARD) {
				step = params[4];
			} else if (kind == KIND_MINION) {
				step = params[6];
			}
			this.posY += step + FALL_MIN_DROP;
			step += FALL_ACCEL;
			if (step > FALL_MAX_SPEED) {
				step = FALL_MAX_SPEED;
			}
			if (kind == KIND_SOLDIER) {
				params[2] = step;
			} else if (kind == KIND_FALLING_BLOCK) {
				params[6] = step;
			} else if (kind == KIND_TRAP) {
				params[3] = step;
			} else if (kind == KIND_PERIODIC_HAZARD) {
				params[4] = step;
			} else if (kind == KIND_MINION) {
				params[6] = step;
			}
			return true;
		}
		return false;
	}

	private void updateHeroLink() {
		if (this.params[3] == 1) {
			if (intersects(getBounds(), player.getBounds())) {
				player.params[9] = levelId;
			} else if (player.params[9] == levelId) {
				player.params[9] = -1;
			}
		}
		if (this.params[2] == -1 || this.target != null) {
			if (this.target != null && this.target.kind == KIND_SOLDIER && intersects(getBounds(), player.getBounds())) {
				this.target.state = 0;
				this.target.facing = 3;
				this.target.drawOrder = 20;
				this.target.setAnim(this.target.animId + 1);
				this.params[2] = -1;
				this.target = null;
			}
			return;
		}
		this.target = Game.findEntity(this.params[2]);
	}

	static void copyCellPosition(int pointIndex) {
		// pointIndex must be a valid index into Game.startPoints.
		player.posX = Game.startPoints[pointIndex].posX;
		player.posY = Game.startPoints[pointIndex].posY;
	}

	private static final int GRAB_STATE_IDLE = 0;
	private static final int GRAB_STATE_PULLING = 1;
	private static final int GRAB_STATE_PULLED = 2;

	private void updateGrab() {
		getBounds();
		if (state == GRAB_STATE_IDLE) {
			setAnim(11);
			if (isNearHero() && Hero.isClimbAnim(player.animId)) {
				state = GRAB_STATE_PULLING;
				if (isFacing(player)) {
					flags ^= 1;
				}
				player.target = this;
				player.freeze();
			}
		} else if (state == GRAB_STATE_PULLING) {
			setAnim(12);
			if (isLastFrame()) {
				state = GRAB_STATE_PULLED;
			}
		} else if (state == GRAB_STATE_PULLED) {
			setAnim(13);
			if (animStep == 5) {
				if (player.target == this) {
					player.flags ^= 1;
					player.snapYToGrid();
					player.unfreeze();
				}
			}
			if (isLastFrame()) {
				if (player.target == this) {
					player.target = null;
				}
				state = GRAB_STATE_IDLE;
			}
		}
	}

	private void updateBridge() {
		if (timer == -1) {
			setAnim(params[0]);
		}
		getBounds();
		if (animId == 0 || (animId >= 3 && animId <= 18)) {
			if (isNearHero() && !Hero.isClimbAnim(player.animId)) {
				player.stepDustSuppressed = true;
				int ratio = Math.abs(player.posX - bounds[0]) * 30 / Math.abs(bounds[2] - bounds[0]);
				ratio = ratio / 2 + ratio % 2;
				int newAnim = 3 + ratio;
				if ((flags & 1) != 0) {
					newAnim = 3 + (15 - ratio);
				}
				if (newAnim != animId) {
					if (animId == 0 || newAnim == 0) {
						setAnim(newAnim);
					} else {
						setAnim(animId < newAnim ? animId + 1 : animId - 1);
					}
					spawnEffect(34, 20 + Game.random(0, 1), player.posX >> 8, (player.posY >> 8) + 22, 10, 0);
				}
			} else {
				setAnim(0);
			}
		}
	}

	private static final int JUMP_IDLE = 0;
	private static final int JUMP_LAND_0 = 1;
	private static final int JUMP_LAND_1 = 2;
	private static final int JUMP_LAND_2 = 3;

	private void updateJump() {
		if (state == JUMP_IDLE) {
			setAnim(params[0]);
			if (player.state == 10 && intersects(getBounds(), player.getBodyBox())) {
				state = JUMP_LAND_0;
				// The hero's front tile is kept in params[3] and applied to bounds only after
				// the last landing anim. Bounds state 1 is applied in between.
				params[3] = player.frontTile();
			}
		} else if (state == JUMP_LAND_0) {
			setAnim(params[0] + 1);
			if (isLastFrame()) {
				state = JUMP_LAND_1;
				markTiles(1, bounds);
			}
		} else if (state == JUMP_LAND_1) {
			setAnim(params[0] + 2);
			if (isLastFrame()) {
				state = JUMP_LAND_2;
			}
		} else if (state == JUMP_LAND_2) {
			setAnim(params[0] + 3);
			if (isLastFrame()) {
				state = JUMP_IDLE;
				markTiles(params[3], bounds);
			}
		}
	}

	private boolean isOnRamp() {
		int row = (this.posY >> 8) / 22;
		int pixelX = (this.posX + HALF_TILE) >> 8;
		int col = pixelX / 22;
		if (isRampTile(Game.tileAt(col, row))) {
			return true;
		}
		if (isRampTile(Game.tileAt(col - 1, row))) {
			return true;
		}
		return false;
	}

	private static final int PUSH_MODE_NORMAL = 0;
	private static final int PUSH_MODE_ALIGN = 1;

	final void carryRider() {
		if (player.rider == this) {
			if (isActive() && !intersects(getBounds(), player.getBodyBox())) {
				player.params[24] = 0;
				player.rider = null;
				return;
			}
			if (this.params[3] == PUSH_MODE_NORMAL) {
				int dx = Game.isInActiveArea(this) && isActive() ? params[10] : 0;
				player.setPosition(player.posX + dx, player.rider.bounds[1] - 256);
				player.checkStepAhead();
				// The facing sign comes from flag bit 0, where a set bit counts as -1. Only
				// movement against the facing triggers probeStepAhead.
				if (dx * (((player.flags & 1) == 0) ? 1 : -1) < 0) {
					player.probeStepAhead();
				}
			} else if (this.params[3] == PUSH_MODE_ALIGN) {
				player.setPosition(player.posX, player.rider.bounds[1] - 256);
			} else if (isOnRamp()) {
				player.rider = null;
				player.params[24] = 0;
			} else {
				player.setPosition(player.posX + this.params[10], player.rider.bounds[1] - 256);
				if (((Entity) player).isOnRamp()) {
					player.snapToFloor();
				}
				player.checkStepAhead();
				if (this.params[10] * (((player.flags & 1) == 0) ? 1 : -1) < 0) {
					player.probeStepAhead();
				}
			}
		}
	}

	private static final int PATH_MODE_HORIZONTAL = 0;
	private static final int PATH_MODE_VERTICAL = 1;

	private void updatePath() {
		if (timer == -1) {
			setAnim(this.params[0]);
			if (this.params[3] == 2) {
				this.params[13] = 1;
				this.params[4] = this.params[4] >> 8;
				this.params[6] = this.params[6] >> 8;
				this.params[14] = this.params[5];
				this.target = Game.findEntity(this.params[6]);
				if (this.target != null)
					setPosition(this.target.posX + 95 * Game.cosOf(this.params[5]), this.target.posY + 95 * Game.sinOf(this.params[5]));
			}
		}
		if (isLastFrame()) {
			if ((animId % 4 == 0) || (animId % 4 == 3)) {
				setAnim(this.params[0]);
			} else if (animId % 4 == 1) {
				setAnim(this.params[0] + 2);
			} else if (animId % 4 == 2) {
				setAnim(this.params[0] + 3);
			}
		}
		if (state == 0) {
			params[9]++;
			if (params[9] > params[5] || params[3] == 2) {
				state = 1;
				params[9] = 0;
			}
			// Displacement is zero while paused, so riders in carryRider are not carried.
			params[10] = params[11] = 0;
		} else if (state == 1) {
			if (this.params[3] == PATH_MODE_HORIZONTAL) {
				this.params[11] = 0;
				int oldX = this.posX;
				if ((Math.abs(this.posX - this.params[7]) - Math.abs(this.params[6])) > 0) {
					if ((Math.abs(this.posX - this.params[7]) - Math.abs(this.params[6]))
							<= this.params[4]) {
						state = 0;
						// Snap to the destination
						this.posX = this.params[7] + this.params[6];
						this.params[7] = this.posX;
						// Reverse the travel direction
						this.params[6] = -this.params[6];
					} else {
						this.posX += this.params[6] > 0 ? this.params[4] : -this.params[4];
					}
				} else {
					if (-(Math.abs(this.posX - this.params[7]) - Math.abs(this.params[6]))
							<= this.params[4]) {
						state = 0;
						this.posX = this.params[7] + this.params[6];
						this.params[7] = this.posX;
						this.params[6] = -this.params[6];
					} else {
						this.posX += this.params[6] > 0 ? this.params[4] : -this.params[4];
					}
				}
				// The actual displacement is recorded so carryRider can carry the hero by the same
				// amount.
				this.params[10] = this.posX - oldX;
			} else if (this.params[3] == PATH_MODE_VERTICAL) {
				this.params[10] = 0;
				int oldY = this.posY;
				if ((Math.abs(this.posY - this.params[8]) - Math.abs(this.params[6])) > 0) {
					if ((Math.abs(this.posY - this.params[8]) - Math.abs(this.params[6]))
							<= this.params[4]) {
						state = 0;
						this.posY = this.params[8] + this.params[6];
						this.params[8] = this.posY;
						this.params[6] = -this.params[6];
					} else {
						this.posY += this.params[6] > 0 ? this.params[4] : -this.params[4];
					}
				} else {
					if (-(Math.abs(this.posY - this.params[8]) - Math.abs(this.params[6]))
							<= this.params[4]) {
						state = 0;
						this.posY = this.params[8] + this.params[6];
						this.params[8] = this.posY;
						this.params[6] = -this.params[6];
					} else {
						this.posY += this.params[6] > 0 ? this.params[4] : -this.params[4];
					}
				}
				this.params[11] = this.posY - oldY;
			} else if (this.params[3] == 2 && this.target != null) {
				this.params[14] += this.params[4];
				while (this.params[14] > 360) {
					this.params[14] -= 360;
					this.params[15]++;
				}
				if (this.params[5] == 0) {
					if ((this.params[14] == 90) && ((this.params[15] % 3) == 0)) {
						if (partner == null) {
							partner = spawnChild(1, 0, 2816);
							if (partner != null) {
								partner.target = this;
							}
						}
					} else if ((this.params[14] == 90) && ((this.params[15] % 3) == 1)) {
						if (partner != null) {
							Game.removeEntity(partner);
							partner = null;
						}
					}
				}
				int px = this.target.posX + 95 * Game.cosOf(this.params[14]);
				int py = this.target.posY + 95 * Game.sinOf(this.params[14]);
				this.params[10] = px - this.posX;
				this.params[11] = py - this.posY;
				if (partner != null) {
					if ((partner.flags & 1 << 18) != 0) {
						partner = null;
					} else {
						partner.setPosition(px, py + 2816);
						if (isOnRamp()) {
							partner.flags |= 1 << 23;
						} else {
							partner.flags &= ~(1 << 23);
						}
					}
				}
				setPosition(px, py);
			}
		}
	}

	private static final int ZONE_TRIGGERED = 1;

	private void updateZone() {
		if (params[3] != -1) {
			if (target == null) {
				target = Game.findEntity(params[3]);
			}
			if (target != null && intersects(player.bounds, target.bounds)) {
				params[4] = ZONE_TRIGGERED;
			}
			if (params[4] == ZONE_TRIGGERED) {
				// Slot 3 of the primary world is taken first, then the secondary. If others hold
				// both, the secondary is taken when the primary's holder is within 1 unit in x;
				// otherwise the primary is overwritten.
				if (Game.primaryWorld[3] == null) {
					Game.primaryWorld[3] = this;
					modelWorld = Game.primaryWorld;
				} else if (Game.primaryWorld[3] != this && Game.secondaryWorld[3] == null) {
					Game.secondaryWorld[3] = this;
					modelWorld = Game.secondaryWorld;
				}
				if (Game.secondaryWorld[3] != this && Game.primaryWorld[3] != this) {
					if (Math.abs(((Entity) Game.primaryWorld[3]).posX - posX) <= 1) {
						Game.secondaryWorld[3] = this;
						modelWorld = Game.secondaryWorld;
					} else {
						Game.primaryWorld[3] = this;
						modelWorld = Game.primaryWorld;
					}
				}
				if (modelWorld != null) {
					Game.animateWorld(modelWorld, this);
				}
			}
		}
	}

	private void updateLink() {
		if (params[1] != -1 && target == null) {
			target = Game.findEntity(this.params[1]);
		}
		if (params[2] == 1) {
			setPosition(posX + (player.posX - player.params[1]),
					posY + (player.posY - player.params[2]));
		}
		if (cutsceneDirector != null && (cutsceneDirector.params[2] >= 20 || cutsceneDirector.params[2] == -1)) {
			Game.animateWorld(Game.extraWorld, this);
		}
	}

	private void updateCountdown() {
		if (intersects(player.bounds, bounds) || params[7] == 1) {
			if (params[6] >= 0) {
				Hero.ignoreMask = 0x48000 - 1;
				Game.keyMask |= 0xf0;
				params[7] = 1;
				if (Game.hudEntity.params == null) {
					Game.hudEntity.params = new int[params.length];
				}
				if (Game.keyPressedMask(16416)) {
					if (Game.confirmState == 0) {
						Game.confirmState = 1;
					} else {
						params[6]++;
						params[5] /= 5;
						animId = params[5] % 5;
						if (params[6] > params[4]) {
							params[6] = -1;
							Hero.ignoreMask = 0;
							Game.keyMask &= ~0xf0;
							Game.hudEntity.animId = 0;
							Game.removeEntity(this);
						}
						Game.pressedKeys = 0;
						Game.releasedKeys = 0;
						Game.newlyPressedKeys = 0;
						Game.repeatKeys = 0;
						Game.confirmState = -1;
					}
					Game.clearInput();
				}
				Game.hudEntity.params[6] = params[6];
				Game.hudEntity.animId = animId;
			}
		}
	}

	private static final int MOVE_IDLE = 0;
	private static final int MOVE_HIT = 1;

	private void updateMovement() {
		setAnim(params[0]);
		if (params[0] == 2 && isLastFrame()) {
			params[0] = 3;
		}
		if (target == null && params[4] != -1) {
			target = Game.findEntity(params[4]);
		}
		if (state == MOVE_IDLE) {
			if (target != null) {
				if (animId == 0 || animId == 6) {
					if (intersects(target.bounds, player.bounds)) {
						if (animId == 0) {
							this.params[0] = 1;
						} else {
							this.params[0] = 7;
						}
					}
					if (intersects(getBounds(), player.bounds)) {
						player.handleAction(999, player.posX < posX ? 0 : 1, 1);
					}
				} else {
					if (!intersects(bounds, Game.viewRect)) {
						if (posX > Game.viewRect[2]) {
							posX = Game.viewRect[2] + 50 * 256;
						} else {
							posX = Game.viewRect[0] - 50 * 256;
						}
					}
					int speed = params[2];
					int range = params[3];
					if ((state == MOVE_IDLE && params[1] == 0)
							|| (state == MOVE_HIT && params[1] == 1)) {
						posX -= speed << 8;
						if (posX <= params[5] - (range << 8)) {
							posX = params[5] - (range << 8);
							if (animId == 1) {
								params[0] = 0;
							} else if (animId == 7) {
								params[0] = 6;
							}
							if (state == MOVE_HIT) {
								hitPoints = 0;
							}
						}
					} else if ((state == MOVE_IDLE && params[1] == 1)
							|| (state == MOVE_HIT && params[1] == 0)) {
						posX += speed << 8;
						if (posX >= params[5] + (range << 8)) {
							posX = params[5] + (range << 8);
							if (animId == 1) {
								params[0] = 0;
							} else if (animId == 7) {
								params[0] = 6;
							}
							if (state == MOVE_HIT) {
								hitPoints = 0;
							}
						}
					}
					if (intersects(getBounds(), player.bounds)) {
						player.handleAction(999, player.posX < posX ? 0 : 1, 1);
					}
					for (int n = 0; n < Game.entityCount; n++) {
						Entity entity = Game.entities[n];
						if ((entity.kind == KIND_SOLDIER || entity.kind == 19212)
								&& intersects(entity.bounds, bounds)) {
							entity.handleAction(999, flags & 1, 1);
						}
					}
					for (int t = 0; t < Game.entityCount; t++) {
						Entity entity = Game.entities[t];
						if (entity.frames != null
								&& entity.frames == Game.animData[27]
								&& entity.kind == 9
								&& entity.animId == 26
								&& intersects(getBounds(), entity.getBounds())) {
							spawnEffect(27, 34, entity.posX >> 8, entity.posY >> 8, entity.drawOrder, entity.flags);
							Game.removeEntity(entity);
						}
					}
				}
			}
		} else if (isLastFrame()) {
			hitPoints = 0;
			Game.removeEntity(this);
		}
	}

	private void resolveTarget() {
		setAnim(params[0]);
		if (target == null) {
			target = Game.findEntity(this.params[2]);
		}
	}

	private void updateSignal() {
		if (timer == -1) {
			setAnim(params[0]);
		}
		if (params[3] >= 0 && player.params[39] == 0) {
			if (isNearHero()) {
				player.params[39] = 1;
				player.params[40] = params[3];
				player.params[41] = params[4];
			}
		}
	}

	private static final int TRAFFIC_STOPPED = 0;
	private static final int TRAFFIC_DRIVING = 1;

	private void updateTraffic() {
		if (state == TRAFFIC_STOPPED) {
			setAnim(0);
		} else if (state == TRAFFIC_DRIVING) {
			setAnim(1);
			accelerate(1);
			computeDisplacement();
			posY += (Game.frameCounter % 4 < 2) ? 256 : -256;
			getBounds();
			for (int i = 0; i < Game.entityCount; i++) {
				Entity other = Game.entities[i];
				// Touching kind 19211 hits this entity itself with action 15, while touching kind
				// 102 knocks the other entity over (knockOut).
				if (intersects(other.getBounds(), bounds)) {
					if (other.kind == KIND_SOLDIER) {
						handleAction(999, flags & 1, 15);
					} else if (other.kind == 102) {
						other.knockOut();
					}
				}
			}
			if (target != null) {
				target.setPosition(posX, posY);
			}
		}
	}

	boolean isDead() {
		// A negative hitPoints also counts as dead.
		return hitPoints <= 0;
	}

	private void knockOut() {
		if (state != 1) {
			state = 1;
			if (animId == 18 || animId == 6) {
				spawnSplash(0, posX, posY);
			}
			setAnim(params[0] + 1);
		}
	}

	private void updateTrafficGate() {
		if (timer == -1) {
			target = Game.findEntity(this.params[3]);
		}
		if (target != null && containsPoint(target.posX, target.posY, getBounds())) {
			if (this.params[2] >= 0) {
				// params[2] caps target driveData[10]. A higher driveData[9] drops to the cap, and
				// driveData[13] takes speedTable[driveData[0]][cap], so driveData[0] must be 0 or 1
				// and the cap 0..6.
				target.driveData[10] = this.params[2];
				if (target.driveData[9] > target.driveData[10]) {
					target.driveData[9] = target.driveData[10];
					target.driveData[13] = speedTable[target.driveData[0]][target.driveData[10]];
				}
				target.state = TRAFFIC_DRIVING;
			} else {
				target.state = TRAFFIC_STOPPED;
			}
			Game.removeEntity(this);
		}
	}

	private void updateHold() {
		this.target = Game.findEntity(this.params[3]);
		if (this.target != null && isNearHero()) {
			if (this.params[2] == 0) {
				if (this.params[4] == 1) {
					player.attach(this.target);
					player.setPosition(this.target.posX, this.target.posY);
				} else {
					player.mount(this.target);
				}
			} else if (this.params[2] == 1) {
				player.dismount(this.target);
			}
			Game.removeEntity(this);
		}
	}

	private void updateTrapChain() {
		setAnim(animId);

		if (animId == 0) {
			if (params[1] != -1 && this.target == null) {
				this.target = Game.findEntity(params[1]);
			}
			if (params[2] != -1 && this.partner == null) {
				this.partner = Game.findEntity(params[2]);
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
				player.handleAction(10, (player.posX < posX) ? 0 : 1, 16);
			}

			// Check overlap with kind-19211 entities, raising their top edge first
			for (int i = 0; i < Game.entityCount; i++) {
				final Entity entity = Game.entities[i];
				if (entity.kind == KIND_SOLDIER) {
					entity.bounds[1] -= 2560;
					if (intersects(entity.bounds, bounds)) {
						animId = 6;
						entity.handleAction(10, flags & 1, 16);
						break;
					}
				}
			}

			if (animId == 5) {
				if (!tryFall()) {
					snapToGround();
					animId = 6;
				}
			}
		}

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

	private void updatePeriodicHazard() {
		params[7]--;

		if (state == 0) {
			if (params[7] < 0) {
				if (!tryFall()) {
					spawnEffect(15, 3, posX >> 8, (posY >> 8) + 0x3f, 30, 0);
					state = 1;
				}
				if (intersects(player.bounds, bounds)) {
					state = 1;
					player.handleAction(10, ((player.flags & 1) == 0) ? 1 : 0, 17);
					return;
				}
			}
		} else {
			params[7] = params[3];
			posX = params[5];
			posY = params[6];
			state = 0;
		}
	}

	private void updateBossShot() {
		params[2]--;
		params[0] = posX;
		params[1] = posY;

		if (animId == 0 && params[2] < 0) {
			setAnim(1);
			params[3] = player.posX + 38400 * (player.posX - posX) / (player.posY - posY);
			params[4] = player.posY + 38400;
			return;
		}

		if (animId == 1) {
			moveScaled(params[3] - posX, params[4] - posY, 0xc00);
			if (intersects(player.bounds, bounds)) {
				setAnim(4);
				player.handleAction(20, flags & 1, 19);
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
			target.state = 0;
			target.facing = 1;
			target.params[5] = 12;
			target.setAnim(21);
			setAnim(6);
			return;
		} else if (animId == 6) {
			if ((flags & 1) == 0) {
				moveScaled(0xc00, 1, 0xc00);
			} else {
				moveScaled(-0xc00, 1, 0xc00);
			}
			if (intersects(player.bounds, bounds)) {
				player.handleAction(20, flags & 1, 19);
				return;
			}
			if (!isWalkable((bounds[0] + bounds[2]) / 2,
					(bounds[1] + bounds[3]) / 2)) {
				setAnim(7);
			}
		}
	}

	private void updateMinion() {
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
				target = Game.findEntity(params[3]);
			}
			if (target != null && intersects(target.bounds, player.bounds)) {
				state = 0;
				facing = 2;
				setAnim(11);
				return;
			}
		} else if (state == 2) {
			setAnim(13);
			if (!tryFall()) {
				snapToGround();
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
					if (((posX - entity.posX) <= 0 || Math.abs(entity.posX - posX) >= 0x1900 || (flags & 1) == 0)
							&& (posX - entity.posX >= 0 || Math.abs(entity.posX - posX) >= 0x1900 || (flags & 1) != 0)) {
						continue;
					}
					canMoveTowardPlayer = false;
				}
			}

			final int speed = Game.random(0, 0x300);
			if (speed == 0) {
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
			if (params[5] <= 0 && player.params[43] == 0) {
				setAnim(4);
				params[5] = 15;
				if (intersects(bounds, player.bounds)) {
					player.handleAction(4, player.flags & 1, 21);
				}
			} else {
				setAnim(3);
			}
			if (Math.abs(posX - player.posX) >= 0x1900) {
				state = 3;
			}
		} else if (state == 6) {
			setAnim(16);
			Game.removeEntity(this);
			if (target.kind == 39) {
				target.params[8]--;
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
		int tx = (worldX >> 8) / 0x16;
		int ty = (worldY >> 8) / 0x16;
		int t = Game.tileAt(tx, ty);
		return !isBlockingTile(t);
	}

	// Initialize extended stat buffer and set bit 0x4000 in flags
	final void initDriveData() {
		flags |= 0x4000;
		driveData = new int[0x16];
	}

	// Core collision/movement routine.
	// Checks 4 corners of entity's bounding box against blocking tiles.
	// Returns true if collision occurred.
	private boolean collideWithTiles(boolean traverse) {
		// Requires driveData from initDriveData. Only probeCount - 1 of the three probeLeft/probeTop samples are
		// scanned, so probeCount must not exceed 4.
		boolean collided = false;
		boolean hasOverlap = true;
		int slopeAdjust = 0;
		boolean hasAxis = false;
		int axisX = 0;
		int axisY = 0;
		int axisXAbs = 0;
		int axisYAbs = 0;
		boolean hit;

		scan:
		{
			for (int i = 0; i < probeCount - 1; i++) {
				cornerPush[0] = 0;
				cornerPush[1] = 0;
				cornerPush[2] = 0;
				cornerPush[3] = 0;

				int probeDX = probeLeft[i] - probeLeft[0];
				int probeDY = probeTop[i] - probeTop[0];

				for (int corner = 0; corner < 4; corner++) {
					// corner 0..3 visits the corners: bit 0 adds probeWidth for the right column, bit 1 adds
					// probeHeight for the bottom row.
					final int cornerX = probeLeft[i] + corner % 2 * probeWidth;
					final int cornerY = probeTop[i] + corner / 2 * probeHeight;

					int tx = cornerX >> 8;

					int ty = cornerY >> 8;

					int t = Game.tileAt(tx / 0x16, ty / 0x16);
					if (!isBlockingTile(t)) {
						continue;
					}

					this.flags |= 0x800;
					if (!hasOverlap) {
						hit = true;
						break scan;
					}

					int checkX = cornerX;
					int checkY = cornerY;
					if (checkX < 0) {
						checkX += 0x1000;
					}
					if (checkY < 0) {
						checkY += 0x1000;
					}

					int overlapY = -((checkY >> 8) % 0x10) + 0x10 * (1 - corner / 2) - 1;
					int overlapX = -((checkX >> 8) % 0x10) + 0x10 * (1 - corner % 2) - 1;

					if (cornerPush[2 + corner % 2] != 0) {
						cornerPush[2 + corner % 2] = 0;
					} else {
						cornerPush[2 + corner % 2] = overlapY;
					}
					if (cornerPush[corner / 2] != 0) {
						cornerPush[corner / 2] = 0;
					} else {
						cornerPush[corner / 2] = overlapX;
					}
					collided = true;
					if (this.kind == 100) {
						hitPointX = probeLeft[i] + probeWidth / 2;
						hitPointY = probeTop[i] + probeHeight / 2;
					}
					final int speedSign = this.driveData[13] >= 0 ? 1 : -1;
					if (corner / 2 == 0) {
						slopeAdjust += probeDX * speedSign / 2;
					} else {
						slopeAdjust -= probeDX * speedSign / 2;
					}
					if (corner % 2 == 0) {
						slopeAdjust -= probeDY * speedSign / 2;
					} else {
						slopeAdjust += probeDY * speedSign / 2;
					}
				}

				if (collided) {
					hasAxis = (Math.abs(cornerPush[0]) > Math.abs(cornerPush[1]) ? cornerPush[0] : cornerPush[1]) != 0
							|| (Math.abs(cornerPush[2]) > Math.abs(cornerPush[3]) ? cornerPush[2] : cornerPush[3]) != 0;
					axisX = Math.abs(cornerPush[0]) > Math.abs(cornerPush[1]) ? cornerPush[0] : cornerPush[1];
					axisY = Math.abs(cornerPush[2]) > Math.abs(cornerPush[3]) ? cornerPush[2] : cornerPush[3];
					axisXAbs = Math.abs(axisX);
					axisYAbs = Math.abs(axisY);
					break;
				}
			}

			if (!collided) {
				this.flags &= ~0x800;
				hit = false;
				break scan;
			}
			if (hasAxis) {
				if (axisX != 0) {
					this.flags |= 0x200;
				}
				if (axisY != 0) {
					if (this.kind != 123) {
						this.flags |= 0x400;
					} else {
						this.posY += (axisY + 20) << 8;
						this.posX += axisX != 0 ? 10 : 0;
					}
				}

				if (axisX != 0 && axisXAbs <= axisYAbs || axisY == 0) {
					this.posX += axisX << 8;
					this.posY +=
							(axisXAbs << 8) * (axisY > 0 ? 1 : axisY == 0 ? 0 : -1);
					this.driveData[14] = 0;
				} else {
					this.posY += axisY << 8;
					this.posX +=
							(axisYAbs << 8) * (axisX > 0 ? 1 : axisX == 0 ? 0 : -1);
					this.driveData[15] = 0;
				}
			}

			this.driveData[7] = moveStartAngle;

			if (slopeAdjust != 0) {
				this.driveData[18] =
						this.driveData[13] * (slopeAdjust >= 0 ? 0x1 : -0x1);
				this.driveData[7] += this.driveData[18];
				this.updateSprite();
				this.driveData[18] /= 5;
			}

			if (probeCount == 3 && this.kind != 122) {
				this.driveData[13] =
						(this.driveData[15] * Game.sin(0x100 - (this.driveData[8] << 4)) +
								this.driveData[14] * Game.cos(0x100 - (this.driveData[8] << 4))
								>> 8) *
								100 >>
								8;
			}

			if (this.kind == 100) {
				if (this.driveData[9] > 0) {
					while (this.driveData[9] > 0 &&
							speedTable[this.driveData[0]][this.driveData[9]] >
									this.driveData[13]) {
						this.driveData[9]--;
					}
				} else if (this.driveData[9] < 0) {
					this.driveData[9] = 0;
				}
			}

			this.flags |= 0x800;
			hit = true;
		}

		// lastFreeX and lastFreeY hold the last position without a collision, and only for the player and
		// kind 101.
		if (this == player || kind == 101) {
			if (!hit) {
				lastFreeX = posX;
				lastFreeY = posY;
			} else {
				if (this == player && driveData[12] == 1) {
					posY = lastFreeY;
					posX = lastFreeX;
				} else {
					// Heading 0 or 8 bounces back 0x1600 (22 after >> 8, one tile) vertically, 4 or 12
					// bounces back horizontally, and any other heading does not move.
					if (driveData[11] != 0 && driveData[11] != 0x8) {
						if (driveData[11] == 4 || driveData[11] == 0xc) {
							posX -= (posX - lastFreeX > 0 ? 0x1 : -0x1) * 0x1600;
						}
					} else {
						posY -= (posY - lastFreeY > 0 ? 0x1 : -0x1) * 0x1600;
					}

					setHeading(driveData[11]);

					if (this == player) {
						Game.lockKeys(0x47fff, 5);
					}
				}

				if (this == player && kind != 123) {
					Hero.applyDamage(4);
					showSparkles = true;
				}

				if (kind == 101) {
					handleAction(0, 0, 2);
					showSparkles = true;
				}
			}
		}

		return hit;

	}

	/**
	 * Returns 0 until initDriveData has allocated the buffer.
	 */
	private int getStat(int idx) {
		if (driveData == null) {
			return 0;
		}
		return driveData[idx];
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
			other.posX += dx * massA / (massA + massB);
			other.posY += dy * massA / (massA + massB);
			posX -= dx * massB / (massA + massB);
			posY -= dy * massB / (massA + massB);
		}
	}

	// Accelerate (positive input) or decelerate (negative input)
	final void accelerate(int dir) {
		// driveData[0] selects the table row (0..1) and driveData[9] the column (0..6). driveData[10]
		// caps the column.
		int prevLevel = driveData[9];
		if (driveData[9] == 0 && dir > 0) {
			driveData[9] = dir;
		}
		int accel = accelTable[driveData[0]][prevLevel];
		int decel = accelTable[driveData[0]][2];
		if (dir > 0) {
			driveData[13] += accel;
			if (driveData[13] >= speedTable[driveData[0]][prevLevel]) {
				if (driveData[9] < driveData[10]) {
					driveData[9]++;
				} else {
					driveData[9] = driveData[10];
					driveData[13] = speedTable[driveData[0]][prevLevel];
				}
			}
		} else if (dir < 0) {
			if (driveData[9] == 0) {
				return;
			}
			driveData[13] -= decel * 2;
			if (prevLevel >= 1 && driveData[13] <= speedTable[driveData[0]][prevLevel - 1]) {
				driveData[13] = speedTable[driveData[0]][prevLevel - 1];
				driveData[9]--;
			}
		}
	}

	// Add a boosted share of the current speed to slot 18, or clear it when input is zero
	final void applyDrag(int turnDir) {
		if (turnDir == 0) {
			driveData[18] = 0;
			return;
		}
		int prevSpeed = driveData[13];
		if (driveData[13] < 0) {
			driveData[13] *= 17;
			driveData[13] /= 10;
		} else if (driveData[13] < speedTable[driveData[0]][2]) {
			driveData[13] *= 3;
			driveData[13] /= 2;
		} else if (driveData[13] < speedTable[driveData[0]][3]) {
			driveData[13] *= 5;
			driveData[13] /= 4;
		}
		if (turnDir > 0) {
			if (Math.abs(driveData[18]) < Math.abs((driveData[13] << 1) / 3)) {
				driveData[18] += driveData[13] * 100 / 100;
			}
		} else if (Math.abs(driveData[18]) < Math.abs((driveData[13] << 1) / 3)) {
			driveData[18] -= driveData[13] * 100 / 100;
		}
		driveData[13] = prevSpeed;
	}

	private void updatePhysics()
	{
		int xMomentum = 0;
		int yMomentum = 0;
		if(kind == 100 || kind == 123 || kind == 101)
			clampDirection();
		if(driveData[13] != 0)
		{
			// Velocity along the heading: step driveData[8] becomes trig input 256 - 16 * step, and
			// the product is divided by 100.
			xMomentum = driveData[13] * Game.cos(256 - 16 * driveData[8]) / 100;
			yMomentum = driveData[13] * Game.sin(256 - 16 * driveData[8]) / 100;
			int xMomentum2 = xMomentum;
			int yMomentum2 = yMomentum;
			if((flags & 0x1000) != 0)
			{
				xMomentum2 >>= 2;
				yMomentum2 >>= 2;
			}
			if(xMomentum2 != 0 && driveData[14] != xMomentum2 && (xMomentum2 * driveData[14] <= 0 || xMomentum2 / driveData[14] > 0))
				driveData[14] += xMomentum2 * 100 >> 10;
			if(yMomentum2 != 0 && driveData[15] != yMomentum2 && (yMomentum2 * driveData[15] <= 0 || yMomentum2 / driveData[15] > 0))
				driveData[15] += yMomentum2 * 100 >> 10;
		}
		int spinAtStart = driveData[18] * 100 / 100;
		if(driveData[14] != 0 || driveData[15] != 0)
		{
			moveStartX = posX;
			moveStartY = this.posY;
			if(this.driveData[13] == 0 && this.driveData[14] == 0 && this.driveData[15] == 0 && this.driveData[18] == 0)
			{
				this.collideWithTiles(true);
				this.flags &= ~0x100;
			} else
			{
				switch(this.kind)
				{
				case 100:
				case 101:
				case 122:
				case 123:
				case 133:
				{
					this.computeDisplacement();
					// moveStartAngle is only assigned here. The drawing step at 381 reads it for
					// every kind.
					moveStartAngle = this.driveData[7];
					probeHalfWidth = probeHalfHeight = this.driveData[3] / 2;
					this.flags &= ~0x600;
					// probeLeft, probeTop and the box sizes are statics shared by every entity. They
					// hold valid data only during one call, and both this loop and pushOther use
					// them.
					probeCount = 3;
					int nudgeX = this.driveData[4] * Game.cos(256 - (this.driveData[8] << 4)) / (this.kind == 134 ? 10 : 3) >> 8;
					int nudgeY = this.driveData[4] * Game.sin(256 - (this.driveData[8] << 4)) / 3 >> 8;
					switch(this.driveData[8] % 8)
					{
					default:
						break;

					case 2:
					case 6:
						nudgeY = (nudgeY * 90) / 100;
						probeHalfHeight -= 256;
						probeHalfWidth -= 256;
						break;

					case 1:
					case 7:
						nudgeY = (nudgeY * 95) / 100;
						probeHalfHeight -= 256;
						break;

					case 3:
					case 5:
						nudgeY = (nudgeY * 85) / 100;
						probeHalfWidth -= 256;
						break;

					case 4:
						nudgeY = (nudgeY * 80) / 100;
						break;
					}
					probeWidth = probeHalfWidth << 1;
					probeHeight = probeHalfHeight << 1;
					int yOffset = this.kind == 134 ? this.driveData[4] / 2 : 0;
					// Three probe boxes: the centre and one to each side along the heading.
					probeLeft[0] = this.posX - probeHalfWidth;
					probeTop[0] = (this.posY + yOffset) - probeHalfHeight;
					// The sign of driveData[9] decides which side of the centre probe 1 and probe 2
					// lie on.
					probeLeft[1] = (this.posX + ((this.driveData[9] >= 0 ? 1 : -1) * nudgeX)) - probeHalfWidth;
					probeTop[1] = (this.posY + ((this.driveData[9] >= 0 ? 1 : -1) * nudgeY) + yOffset) - probeHalfHeight;
					probeLeft[2] = (this.posX - ((this.driveData[9] >= 0 ? 1 : -1) * nudgeX)) - probeHalfWidth;
					probeTop[2] = (this.posY - ((this.driveData[9] >= 0 ? 1 : -1) * nudgeY) + yOffset) - probeHalfHeight;
					this.collideWithTiles(true);
					for(int entityId = 0; entityId < Game.entityCount; entityId++)
					{
						Entity defender = Game.entities[entityId];
						if((defender.areaFlags & 1) != 0)
						{
							int hit;
							collisionCheck:
							{
								if(defender.kind == 100 && defender.state == 4)
								{
									hit = 0;
								} else
								if(probeCount == 3 && this.driveData[13] == 0 && this.driveData[14] == 0 && this.driveData[15] == 0 && this.driveData[18] == 0)
								{
									hit = 0;
								} else
								{
									int hitFound = 0;
									if(defender == this)
									{
										hit = 0;
									} else
									{
										int maxWidth = (Math.min(this.getStat(4), this.getStat(5)) + Math.min(defender.getStat(4), defender.getStat(5))) / 2;
										int maxDepth = (Math.min(this.getStat(4), this.getStat(6)) + Math.min(defender.getStat(4), defender.getStat(6))) / 2;
										if(Math.abs(this.posX - defender.posX) <= maxWidth && Math.abs(this.posY - defender.posY) <= maxDepth)
										{
											int boxCount;
											int cubeHeight;
											int cubeWidth;
											// Targets with flag 0x4000 get three boxes along their
											// heading, like the attacker's probes. Others get one
											// box. boxCount is how many boxes the loop below
											// checks.
											if((defender.flags & 0x4000) != 0)
											{
												// Ellipse collision.
												boxCount = 3;
												int radius = defender.driveData[4];
												int radX = radius * Game.cos(256 - (defender.driveData[8] << 4)) / 3 >> 8;
												int radY = radius * Game.sin(256 - (defender.driveData[8] << 4)) / 3 >> 8;
												int halfHeight = defender.driveData[3] / 2;
												int halfWidth = halfHeight;
												switch(this.driveData[8] % 8)
												{
												case 2:
												case 6:
													halfHeight--;
													halfWidth--;
													break;

												case 1:
												case 7:
													halfHeight--;
													break;

												case 3:
												case 5:
													halfWidth--;
													break;
												}
												// Size of the box placed on each of the ellipse's points.
												cubeHeight = halfHeight << 1;
												cubeWidth = halfWidth << 1;
												int mountHeightBonus = defender.kind == 123 ? player.driveData[4] / 2 : 0;
												// Extracting the bounding boxes for these corner points.
												cubeLeft[0] = defender.posX - halfWidth;
												cubeTop[0] = (defender.posY - halfHeight) + mountHeightBonus;
												cubeLeft[1] = (defender.posX + radX) - halfWidth;
												cubeTop[1] = (defender.posY + radY - halfHeight) + mountHeightBonus;
												cubeLeft[2] = (defender.posX - radX) - halfWidth;
												cubeTop[2] = (defender.posY - radY - halfHeight) + mountHeightBonus;
											} else
											{
												// AABB collision.
												int[] targetBounds = defender.getBounds();
												cubeTop[0] = targetBounds[1];
												cubeHeight = targetBounds[3] - targetBounds[1];
												cubeLeft[0] = targetBounds[0];
												cubeWidth = targetBounds[2] - targetBounds[0];
												boxCount = 1;
											}
											for(int probe = probeCount - 1; probe >= 0; probe--)
											{
												int left = probeLeft[probe];
												int top = probeTop[probe];
												int right = left + probeWidth;
												int bottom = top + probeHeight;
												for(int corner = boxCount - 1; corner >= 0; corner--)
												{
													if(cubeLeft[corner] <= right && cubeLeft[corner] + cubeWidth >= left && cubeTop[corner] <= bottom && cubeTop[corner] + cubeHeight >= top)
													{
														if(probeCount == 3)
														{
															hitFound = 1;
															if(this.kind == 100 || this.kind == 101)
															{
																hitPointX = probeLeft[probe] + probeWidth / 2;
																hitPointY = probeTop[probe] + probeHeight / 2;
															}
														}
														if(this.driveData[13] >= defender.getStat(13))
															this.flags |= 0x800;
														else
															defender.flags |= 0x800;
														// The velocity exchange only happens against
														// three-box targets, and never when the attacker is
														// kind 122.
														if(boxCount == 3 && this.kind != 122)
														{
															int rotX = probeLeft[probe] - cubeLeft[0];
															int rotY = cubeTop[0] - probeTop[probe];
															if((cubeLeft[corner] - probeLeft[probe]) * this.driveData[14] < 0)
																rotX /= 4;
															if((cubeTop[corner] - probeTop[probe]) * this.driveData[15] < 0)
																rotY /= 4;
															int radius = (defender.driveData[4] + this.driveData[4]) / 2;
															int speedSum = Math.abs(this.driveData[14]) + Math.abs(this.driveData[15]);
															int magnitude = speedSum + 1;
															// The divisor is the average of both driveData[4]
															// values. If their sum is 0 or 1, this divides by
															// zero.
															int spinImpulse = (this.driveData[15] * rotX + this.driveData[14] * rotY) / radius;
															if((defender.flags & 0x200) == 0 && (this.flags & 0x200) == 0)
																defender.driveData[18] = spinImpulse;
															int defSpeed = Math.abs(defender.driveData[14]) + Math.abs(defender.driveData[15]) + 1;
															int attSpeedCoarse = magnitude >> 8 >> 8;
															int defSpeedCoarse = defSpeed >> 8 >> 8;
															if(attSpeedCoarse == 0)
																attSpeedCoarse = 1;
															if(defSpeedCoarse == 0)
																defSpeedCoarse = 1;
															// The weights are inverse speed ratios. For example,
															// attSpeedCoarse 3 and defSpeedCoarse 1 give wAtt 33 and wDef 300,
															// so the slower body's velocity dominates the
															// average.
															int wAtt = defSpeedCoarse * 100 / attSpeedCoarse;
															int wDef = attSpeedCoarse * 100 / defSpeedCoarse;
															if((defender.flags & 0x200) == 0 && (this.flags & 0x200) == 0)
															{
																if((cubeLeft[0] - probeLeft[0]) * this.driveData[14] > 0)
																{
																	// The share |spinImpulse|/(speedSum+1) keeps the attacker's
																	// own x velocity; the rest becomes the weighted
																	// average of both. Both bodies leave with the same
																	// value. This only runs when the target's first box
																	// lies ahead of probe 0 in the direction of x
																	// motion.
																	int blendedVX = (this.driveData[14] * Math.abs(spinImpulse) + (defender.driveData[14] * wAtt + this.driveData[14] * wDef) / (wAtt + wDef) * (speedSum + 1 - Math.abs(spinImpulse))) / (speedSum + 1);
																	defender.driveData[14] = blendedVX;
																	this.driveData[14] = blendedVX;
																}
															} else
															{
																this.driveData[14] = 0;
																defender.driveData[14] = 0;
															}
															if((defender.flags & 0x400) == 0 && (this.flags & 0x400) == 0)
															{
																if((cubeTop[0] - probeTop[0]) * this.driveData[15] > 0)
																{
																	int blendedVY = (this.driveData[15] * Math.abs(spinImpulse) + (defender.driveData[15] * wAtt + this.driveData[15] * wDef) / (wAtt + wDef) * (speedSum + 1 - Math.abs(spinImpulse))) / (speedSum + 1);
																	defender.driveData[15] = blendedVY;
																	this.driveData[15] = blendedVY;
																}
															} else
															{
																this.driveData[15] = 0;
																defender.driveData[15] = 0;
															}
															// Speed along the heading is recomputed from the new
															// velocity, shifted down 16 bits and scaled by 100,
															// so driveData[13] matches the blended motion.
															defender.driveData[13] = (defender.driveData[15] * Game.sin(256 - (defender.driveData[8] << 4)) + defender.driveData[14] * Game.cos(256 - (defender.driveData[8] << 4)) >> 8 >> 8) * 100;
															this.driveData[13] = (this.driveData[15] * Game.sin(256 - (this.driveData[8] << 4)) + this.driveData[14] * Game.cos(256 - (this.driveData[8] << 4)) >> 8 >> 8) * 100;
															if(this.kind == 100)
																Hero.applyDamage(4);
															if(this.kind == 100 || this.kind == 101)
															{
																if(this.driveData[9] > 0)
																{
																	// Step driveData[9] down until the speedTable entry
																	// no longer exceeds the new speed. This requires
																	// driveData[0] to be 0 or 1 and driveData[9] to be 0
																	// to 6.
																	while(this.driveData[9] > 0 && speedTable[this.driveData[0]][this.driveData[9]] > this.driveData[13])
																		this.driveData[9]--;
																} else
																if(this.driveData[9] < 0)
																	this.driveData[9] = 0;
															}
															int depthX;
															if(cubeLeft[corner] >= left)
																depthX = -(cubeLeft[corner] - right);
															else
																depthX = -((cubeLeft[corner] + cubeWidth) - left);
															int depthY;
															if(cubeTop[corner] >= top)
																depthY = -(cubeTop[corner] - bottom);
															else
																depthY = -((cubeTop[corner] + cubeHeight) - top);
															int depthXAbs = Math.abs(depthX);
															int depthYAbs = Math.abs(depthY);
															if(depthXAbs <= depthYAbs)
																this.pushOther(defender, depthX, depthXAbs * (depthY >= 0 ? 1 : -1), wAtt, wDef);
															else
																this.pushOther(defender, depthYAbs * (depthX >= 0 ? 1 : -1), depthY, wAtt, wDef);
															hit = 1;
															break collisionCheck;
														}
														// Only single-box targets of kind 102 in state 0
														// react here. Setting state to 1 makes this fire
														// once per target.
														if(probeCount == 3 && (defender.flags & 0x4000) == 0 && defender.kind == 102 && defender.state == 0)
														{
															if(this.kind == 100)
															{
																Hero.applyDamage(4);
																if(player.driveData[9] > 0)
																{
																	player.driveData[9]--;
																	player.setSpeed(speedTable[0][player.driveData[9]] / 2);
																}
															}
															defender.state = 1;
															if(defender.animId == 6)
																spawnSplash(0, defender.posX, defender.posY);
															defender.setAnim(defender.params[0] + 1);
															if(this.kind == 101 && (this.state == 0 || this.state == 2))
																this.handleAction(0, 0, 0);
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
								if(this.kind == 100 && defender.kind == 133)
								{
									// driveData[19] remembers the last defender hit, so the kind
									// 115 effect below fires once per instance.
									this.driveData[19] = defender.lastAnim;
									showSparkles = true;
								}
								if(this.kind == 100 && defender.kind == 115 && defender.animId == 27 && this.state != 4 && this.driveData[19] != defender.lastAnim)
								{
									Hero.applyDamage(0);
									this.driveData[19] = defender.lastAnim;
									showSparkles = true;
								}
								if(this.kind == 100 && defender.kind == 101)
									defender.handleAction(0, 0, 0);
								if(this.kind == 123 && defender.kind == 126 && defender.animId == 1 && defender.animStep == 1)
								{
									Hero.applyDamage(0);
									this.setSpeed(2500);
								}
								if(this.kind == 133 || this.kind == 122 || (this.kind == 126 && this.animId == 1))
									defender.setState(1);
							}
						}
					}
					break;
				}

				default:
					break;
				}
			}
			if(driveData[18] != 0)
			{
				int oldDir = driveData[8];
				driveData[7] += spinAtStart;
				if(driveData[7] < 0)
					driveData[7] = driveData[7] + 65536;
				else
				if(driveData[7] >= 65536)
					driveData[7] = driveData[7] - 65536;
				// Rounds to the nearest heading, as setHeading encodes it: angle 0 gives (512 + 8) / 16
				// = 32, which masks to 0.
				driveData[8] = (256 - (driveData[7] >> 8) + 256 + 8) / 16 & 0xf;
				if(driveData[8] != oldDir)
					updateSprite();
				if(Math.abs(driveData[18]) > 32)
				{
					if((flags & 0x1000) != 0)
						driveData[18] -= spinAtStart / 16;
					else
						driveData[18] -= (spinAtStart * 2) / 16;
				} else
				{
					driveData[18] = 0;
				}
			}
			int dX = driveData[14] - xMomentum;
			int dY = driveData[15] - yMomentum;
			int adX = Math.abs(dX);
			int adY = Math.abs(dY);
			if(dX != 0 || dY != 0)
			{
				// Sideways component of the velocity relative to the heading.
				int perp = ((driveData[15] >> 8) * Game.cos(256 - (driveData[8] << 4)) - (driveData[14] >> 8) * Game.sin(256 - (driveData[8] << 4)) >> 8) * 100;
				int ratio = 10;
				if(perp != 0)
					ratio = Math.abs(driveData[13]) / Math.abs(perp);
				if((Math.abs(perp) > speedTable[driveData[0]][2] / 2 && ratio < 4 || ratio <= 1) && Math.abs(perp) < speedTable[driveData[0]][3])
				{
					int cosStart = Game.cos(moveStartAngle >> 8);
					int sinStart = Game.sin(moveStartAngle >> 8);
					int cosNow = Game.cos(driveData[7] >> 8);
					int sinNow = Game.sin(driveData[7] >> 8);
					int x1 = ((driveData[4] * cosStart) - (driveData[3] * sinStart)) / 3 >> 8;
					int y1 = ((driveData[3] * cosStart) + (driveData[4] * sinStart)) / 3 >> 8;
					int x2 = ((driveData[4] * cosNow) - (driveData[3] * sinNow)) / 3 >> 8;
					int y2 = ((driveData[3] * cosNow) + (driveData[4] * sinNow)) / 3 >> 8;
					int x11 = ((driveData[4] * cosStart) + (driveData[3] * sinStart)) / 3 >> 8;
					int y11 = ((-driveData[3] * cosStart) + (driveData[4] * sinStart)) / 3 >> 8;
					int x22 = ((driveData[4] * cosNow) + (driveData[3] * sinNow)) / 3 >> 8;
					int y22 = ((-driveData[3] * cosNow) + (driveData[4] * sinNow)) / 3 >> 8;
					int shade = Math.abs(perp) * (Math.abs(perp) * 153 / speedTable[driveData[0]][3]) / speedTable[driveData[0]][3];
					int color = shade | shade << 8 | shade << 16;
					if(driveData[18] == 0 || ratio == 0)
					{
						Game.addSkidMark(moveStartX + x1, moveStartY + y1, posX + x2, posY + y2, 2, color);
						Game.addSkidMark(moveStartX + x11, moveStartY + y11, posX + x22, posY + y22, 2, color);
					}
					if(driveData[18] <= 0 || ratio == 0)
						Game.addSkidMark(moveStartX - x11, moveStartY - y11, posX - x22, posY - y22, 3, color);
					if(driveData[18] >= 0 || ratio == 0)
						Game.addSkidMark(moveStartX - x1, moveStartY - y1, posX - x2, posY - y2, 3, color);
				}
				int baseStep = accelTable[driveData[0]][2] << 2;
				if((flags & 0x1000) != 0)
					baseStep = (baseStep << 1) / 3;
				// adX + adY is positive here because dX or dY is nonzero. For example, a base step
				// of 720 with dX 3000 and dY 1000 gives 540 and 180, so driveData[14] drops by
				// 1080.
				int correctionX = (dX * baseStep * 100) / (100 * (adY + adX));
				int correctionY = (dY * baseStep * 100) / (100 * (adY + adX));
				if(adX < 1024)
					driveData[14] = xMomentum;
				else
					driveData[14] -= correctionX * 2;
				if(adY < 1024)
					driveData[15] = yMomentum;
				else
					driveData[15] -= correctionY * 2;
				// Flag 0x1000 is set when driveData[13] is negative and the correction is large
				// next to the base step. It weakens the pull at line 16 on the next tick.
				if(driveData[13] < 0 && (Math.abs(correctionX) + Math.abs(correctionY)) * 3 / 2 > baseStep)
					flags |= 0x1000;
				else
					flags &= ~0x1000;
			} else
			{
				driveData[18] = 0;
				flags &= ~0x1000;
			}
		} else
		{
			flags &= ~0x1000;
		}
		int newDir = (256 - (driveData[7] >> 8) + 7 >> 4) & 0xf;
		// The heading and sprite update only while hitPoints is positive.
		if((driveData[8] != newDir || this.kind == 101 && this.state == 2) && hitPoints > 0)
		{
			driveData[8] = newDir;
			updateSprite();
		}
		if(kind == 100 || kind == 123 || kind == 101)
			clampDirection();
	}

	/**
	 * Keeps driveData[8] between the limits driveData[16] and driveData[17] on the 16-step circle,
	 * snapping to a limit when outside. It also raises driveData[13] to at least speedTable[0][0],
	 * which is 2500.
	 */
	private void clampDirection()
	{
		int j = driveData[16];
		int k = driveData[17];
		if(j < k)
		{
			if(driveData[8] > j && driveData[8] >= k)
				j += 16;
			if(driveData[8] <= j && driveData[8] < k)
				k -= 16;
		}
		if(driveData[8] > j && driveData[8] < j + 8)
			setHeading(driveData[16]);
		else
		if(driveData[8] < k && driveData[8] > k - 8)
			setHeading(driveData[17]);
		else
		if((driveData[8] + 1) % 16 > (driveData[16] + 1) % 16 && (driveData[8] + 15) % 16 < (driveData[17] + 15) % 16)
			if((driveData[8] + 1) % 16 > (driveData[16] + 1) % 16 && (driveData[8] + 8) % 16 < (driveData[17] + 8) % 16)
				setHeading(driveData[16]);
			else
				setHeading(driveData[17]);
		if(driveData[13] < speedTable[0][0])
			driveData[13] = speedTable[0][0];
	}

	/**
	 * Draws five 2x2 dots around the stored hit point, spread by dirOffsets times the frame
	 * counter. After two frames it clears showSparkles and resets the counter to 1.
	 */
	static void drawSparkles()
	{
		int startX = (hitPointX >> 8) - Game.cameraX;
		int startY = (hitPointY >> 8) - Game.cameraY;
		Game.graphics.setColor(16770048);
		for (int lp = 0; lp < 5; lp++) {
			Game.graphics.fillRect(startX + (dirOffsets[0][lp] * sparkleStep), startY + (dirOffsets[1][lp] * sparkleStep), 2, 2);
		}
		sparkleStep++;
		if (sparkleStep == 3) {
			showSparkles = false;
			sparkleStep = 1;
		}
	}

	private void computeDisplacement()
	{
		int vx = this.driveData[14];
		int vy = this.driveData[15];
		if (this.driveData[12] == 0) {
			if (this.driveData[8] == 7 || this.driveData[8] == 9 ||
				this.driveData[8] == 1 || this.driveData[8] == 15) {
				vy <<= 1;
			}
			if (this.driveData[8] == 3 || this.driveData[8] == 5 ||
				this.driveData[8] == 11 || this.driveData[8] == 13) {
				vx <<= 1;
			}
		}
		else {
			if ((this.driveData[8] >= 7 && this.driveData[8] <= 9)
					|| this.driveData[8] == 1 || this.driveData[8] == 0 || this.driveData[8] == 15) {
				vy = (vy << 1) / 3;
			}
			if ((this.driveData[8] >= 3 && this.driveData[8] <= 5) || (this.driveData[8] >= 11 && this.driveData[8] <= 13)) {
				vx = (vx << 1) / 3;
			}
		}
		this.driveData[20] = vx * 100 >> 8;
		this.driveData[21] = vy * 100 >> 8;
		this.posX += this.driveData[20];
		this.posY += this.driveData[21];
	}

	final void setHeading(final int heading) {
		this.driveData[8] = (byte) heading;
		this.driveData[7] = 256 - (this.driveData[8] << 4) << 8;
		this.driveData[18] = 0;
		this.updateVelocity();
		this.updateSprite();
	}

	final void setSpeed(final int speed) {
		this.driveData[13] = speed;
		this.updateVelocity();
		if (this.kind == 100 || this.kind == 101 || this.kind == 123 || this.kind == 133) {
			if (this.driveData[13] >= Entity.speedTable[this.driveData[0]][6]) {
				this.driveData[9] = 6;
				return;
			}
			if (this.driveData[13] < Entity.speedTable[this.driveData[0]][0]) {
				this.driveData[9] = 0;
				return;
			}
			// At or above column 6 the level is 6, and below column 0 it is 0. Otherwise it is the
			// first i in 0..5 with column i <= speed < column i + 1.
			for (int i = 0; i < 6; ++i) {
				if (this.driveData[13] >= Entity.speedTable[this.driveData[0]][i] && this.driveData[13] < Entity.speedTable[this.driveData[0]][i + 1]) {
					this.driveData[9] = i;
					return;
				}
			}
		}
	}

	private void updateVelocity() {
		this.driveData[14] = Entity.angleTable[this.driveData[8] << 1] * (this.driveData[13] / 100);
		this.driveData[15] = Entity.angleTable[(this.driveData[8] << 1) + 1] * (this.driveData[13] / 100);
	}

	final void updateSprite() {
		int frame = this.driveData[8];
		if (this.kind == 101 && this.state == 2) {
			// Kind 101 in state 2 uses one frame per quarter of headings, 17..20.
			this.setAnim(this.driveData[8] / 4 + 17);
		}
		else if (this.kind == 100 && Entity.damageTimer > 0) {
			this.setAnim(frame + 16);
		}
		else {
			this.setAnim(frame);
		}
		this.updateOffsets();
	}

	final void updateOffsets() {
		int[] rect;
		if (this.bounds == null) {
			rect = this.getBounds();
		}
		else {
			rect = this.bounds;
		}
		this.driveData[1] = this.posX - rect[0];
		this.driveData[2] = this.posY - rect[1];
		this.driveData[5] = rect[2] - rect[0];
		this.driveData[6] = rect[3] - rect[1];
	}

	final void setState(final int newState) {
		this.state = newState;
		this.facing = 0;
		// Only kinds 100 and 123 get side effects; others just take the new state and facing 0.
		if (this.kind == 100 || this.kind == 123) {
			if (this.state == 0) {
				Game.driveMode = 1;
				this.drawOrder = 30;
				this.flags &= 0xDFFFFFFF;
				this.frames = getAnimData(41);
				this.updateVelocity();
				this.updateSprite();
			}
			else if (this.state == 2) {
				this.frames = getAnimData(15);
				// Position is restored from the statics respawnX and respawnY.
				this.posX = Entity.respawnX;
				this.posY = Entity.respawnY;
				this.timer = 10;
				this.setHeading(this.driveData[11]);
			}
			else if (this.state == 4) {
				Game.driveMode = 2;
				this.drawOrder = 40;
				this.setHeading(this.driveData[11]);
				this.setSpeed((Entity.speedTable[this.driveData[0]][6] << 1) / 3);
				this.setAnim(32);
			}
			else if (this.state == 3) {
				Game.onPlayerDestroyed();
			}
			this.flags &= ~0x800000;
		}
	}

	final void tick() {
		// Counted down every tick, even in state 6, so the kind-100 alternate frames in
		// updateSprite last only while this stays positive.
		--Entity.damageTimer;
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
			int vx = 0;
			int vy = 0;
			if (Entity.goalHeading == 0 || Entity.goalHeading == 8) {
				vx = Entity.angleTable[this.driveData[8] << 1]
				* (this.driveData[13] / 100);
				vy = (this.driveData[15] > 0) ? -512 : 512;
			}
			else if (Entity.goalHeading == 4 || Entity.goalHeading == 12) {
				vx = (this.driveData[14] > 0) ? -512 : 512;
				vy = Entity.angleTable[(this.driveData[8] << 1) + 1]
				* (this.driveData[13] / 100);
			}
			else {
				vx = Entity.angleTable[this.driveData[8] << 1]
				* (this.driveData[13] / 100);
				vy = Entity.angleTable[(this.driveData[8] << 1) + 1]
				* (this.driveData[13] / 100);
			}
			this.posX += vx * 100 >> 8;
			this.posY += vy * 100 >> 8;
			// Turns one step per tick toward the heading in goalHeading, by the shorter way round;
			// adding 15 and masking steps back one. From 14 toward 1 the path is 15, 0, 1. Only on
			// arrival does the state return to 0.
			if (Entity.goalHeading != this.driveData[8]) {
				if (Entity.goalHeading > this.driveData[8]) {
					if (Entity.goalHeading - this.driveData[8] > 8) {
						this.driveData[8] = this.driveData[8] + 15 & 0xF;
					}
					else {
						this.driveData[8] = this.driveData[8] + 1 & 0xF;
					}
				}
				else if (this.driveData[8] - Entity.goalHeading > 8) {
					this.driveData[8] = this.driveData[8] + 1 & 0xF;
				}
				else {
					this.driveData[8] = this.driveData[8] + 15 & 0xF;
				}
				this.driveData[7] = 256 - (this.driveData[8] << 4) << 8;
				return;
			}
			this.setState(0);
		}
		else if (this.state == 2) {
			if (this.timer < 0) {
				this.setState(0);
				return;
			}
			if (this.timer % 2 == 0) {
				this.flags |= 0x800000;
				return;
			}
			this.flags &= ~0x800000;
		}
	}

	private void updateEnemyCar() {
		if (this.state == 0 || this.state == 2) {
			if (this.timer == -1) {
				Game.measureFrame(this.frames, this.bounds, 4, 0, 0, 0, this.flags,
						0, 0);
				this.driveData[3] = this.bounds[2] - this.bounds[0];
				this.driveData[4] = this.bounds[3] - this.bounds[1] << 2;
				this.driveData[4] /= 5;
				this.driveData[5] = this.driveData[3];
				this.driveData[6] = this.bounds[3] - this.bounds[1];
			}
			if (this.params[3] < 0) {
				++this.params[3];
			}
			if ((Entity.player.driveData[8] & 0x11) == 0x0) {
				this.setSpeed(Entity.player.driveData[13] + (Game.random(-3, 3) << 8));
				if (this.driveData[14] == 0) {
					if (this.posY < Entity.player.posY + 12800) {
						if (this.driveData[8] == 12) {
							this.setSpeed(Entity.player.driveData[13] + 768);
						}
						else if (this.driveData[8] == 4) {
							this.setSpeed(Entity.player.driveData[13] - 768);
						}
					}
					else if (this.posY > Entity.player.posY - 12800) {
						if (this.driveData[8] == 12) {
							this.setSpeed(Entity.player.driveData[13] - 1024);
						}
						else {
							this.setSpeed(Entity.player.driveData[13] + 1024);
						}
					}
				}
				else if (this.driveData[15] == 0) {
					if (this.posX < Entity.player.posX + 23040) {
						if (this.driveData[8] != 0) {
							this.setSpeed(Entity.player.driveData[13] - 1024);
						}
						else {
							this.setSpeed(Entity.player.driveData[13] + 1024);
						}
					}
					else if (this.posX > Entity.player.posX - 23040) {
						if (this.driveData[8] == 0) {
							this.setSpeed(Entity.player.driveData[13] - 1024);
						}
						else {
							this.setSpeed(Entity.player.driveData[13] + 1024);
						}
					}
				}
			}
			this.updateDriving();
			if (this.state == 2) {
				if (this.isLastFrame()) {
					this.state = 0;
					this.setAnim(this.driveData[8]);
				}
			}
			if (this.params[1]++ > 50) {
				int dx = this.posX - Entity.player.posX;
				int dy = this.posY - Entity.player.posY;
				if (Game.distance(dx, dy) < 51200) {
					dx = 0;
					dy = 0;
					if (Entity.player.driveData[8] < 4) {
						dx = Game.random(400, 500);
						dy = Game.random(-20, 20);
					}
					else if (Entity.player.driveData[8] < 8) {
						dx = Game.random(-20, 20);
						dy = Game.random(-400, -500);
					}
					else if (Entity.player.driveData[8] < 12) {
						dx = Game.random(-400, -500);
						dy = Game.random(-20, 20);
					}
					else if (Entity.player.driveData[8] < 16) {
						dx = Game.random(-20, 20);
						dy = Game.random(400, 500);
					}
					this.params[1] = 0;
					this.state = 2;
					final int[] data = { (this.posX <= Entity.player.posX + (dx << 8)) ? 0 : 1, this.posX, this.posY, Entity.player.posX + (dx << 8), Entity.player.posY + (dy << 8), 0 };
					Entity shot = new Entity(55, 45, this.posX >> 8, this.posY >> 8, data);
					shot.target = this;
					shot.state = 0;
					shot.think();
				}
			}
		}
		else if (this.state == 4) {
			if (this.isLastFrame()) {
				this.state = 0;
				this.setAnim(this.driveData[8]);
			}
		}
		else if (this.state == 3 && this.isLastFrame()) {
			Entity.player.params[45]++;
			Game.removeEntity(this);
		}
	}

	private void updateDriving() {
		if (this.timer == -1) {
			Game.measureFrame(this.frames, this.bounds, 0, 0, 0, 0, this.flags,
					0, 0);
			this.driveData[3] = this.bounds[3] - this.bounds[1];
			this.driveData[4] = this.bounds[2] - this.bounds[0] << 2;
			this.driveData[4] /= 5;
			if (this.kind != 101) {
				this.setHeading(this.driveData[11]);
			}
			this.setState(0);
		}
		if (this.driveData[12] == 1) {
			if (this.driveData[11] > this.driveData[8]) {
				if (this.driveData[11] - this.driveData[8] <= 8) {
					this.applyDrag(-1);
				}
				else {
					this.applyDrag(1);
				}
			}
			else if (this.driveData[11] < this.driveData[8]) {
				if (this.driveData[8] - this.driveData[11] <= 8) {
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
		else if (this.kind == 101 || this.state == 6) {
			if (this.facing == 1) {
				// driveData[3] >> 9 is half that size at the scale of posX >> 8. The entity is
				// steered back into that band around 0, then snapped onto 0 with the goal heading.
				if (this.posX >> 8 < 0 - (this.driveData[3] >> 9)) {
					this.applyDrag((this.driveData[11] == 4) ? 1 : -1);
				}
				else if (this.posX >> 8 > 0 + (this.driveData[3] >> 9)) {
					this.applyDrag((this.driveData[11] == 4) ? -1 : 1);
				}
				else {
					this.setHeading(this.driveData[11]);
					this.posX = 0;
					this.facing = 0;
				}
			}
			else if (this.facing == 2) {
				if (this.posY >> 8 < 0 - (this.driveData[3] >> 9)) {
					// No correction while the heading matches either value that updateTurnZone copied
					// from a trigger.
					if (this.driveData[8] != this.driveData[16] && this.driveData[8] != this.driveData[17]) {
						this.applyDrag((this.driveData[11] == 0) ? 1 : -1);
					}
				}
				else if (this.posY >> 8 > 0 + (this.driveData[3] >> 9)) {
					if (this.driveData[8] != this.driveData[16] && this.driveData[8] != this.driveData[17]) {
						this.applyDrag((this.driveData[11] == 0) ? -1 : 1);
					}
				}
				else {
					this.setHeading(this.driveData[11]);
					this.posY = 0;
					this.facing = 0;
				}
			}
			int newSpeed = 0;
			if (Entity.player.driveData[11] == 0) {
				if (this.posX > Game.viewRect[2]) {
					newSpeed = (Entity.player.driveData[13] << 2) / 5;
				}
				else if (this.posX < Game.viewRect[0]) {
					newSpeed = Entity.player.driveData[13] * 5 / 4;
				}
			}
			else if (Entity.player.driveData[11] == 8) {
				if (this.posX < Game.viewRect[0]) {
					newSpeed = (Entity.player.driveData[13] << 2) / 5;
				}
				else if (this.posX > Game.viewRect[2]) {
					newSpeed = Entity.player.driveData[13] * 5 / 4;
				}
			}
			else if (Entity.player.driveData[11] == 4) {
				if (this.posY > Game.viewRect[3]) {
					newSpeed = Entity.player.driveData[13] * 5 / 4;
				}
				else if (this.posY < Game.viewRect[1]) {
					newSpeed = (Entity.player.driveData[13] << 2) / 5;
				}
			}
			else if (Entity.player.driveData[11] == 12) {
				if (this.posY < Game.viewRect[1]) {
					newSpeed = Entity.player.driveData[13] * 5 / 4;
				}
				else if (this.posY > Game.viewRect[3]) {
					newSpeed = (Entity.player.driveData[13] << 2) / 5;
				}
			}
			if (newSpeed != 0) {
				this.driveData[13] = newSpeed;
			}
			else {
				this.accelerate(1);
			}
		}
		this.updatePhysics();
		// Only a slower entity on the same heading is moved. It is pushed clear across its line of
		// travel, past the combined half extents plus 2560 (10 << 8).
		if (intersects(this.getBounds(), Entity.player.getBounds()) && this.driveData[8] == Entity.player.driveData[8] && this.driveData[13] < Entity.speedTable[this.driveData[0]][0]) {
			final int halfWidth = (this.bounds[2] - this.bounds[0]) / 2;
			final int playerHalfWidth = (Entity.player.bounds[2] - Entity.player.bounds[0]) / 2;
			final int halfHeight = (this.bounds[3] - this.bounds[1]) / 2;
			final int playerHalfHeight = (Entity.player.bounds[3] - Entity.player.bounds[1]) / 2;
			if (this.driveData[8] == 0 || this.driveData[8] == 8) {
				if (this.posY > Entity.player.posY) {
					this.posY = Entity.player.posY + halfHeight + playerHalfHeight + 2560;
				}
				else {
					this.posY = Entity.player.posY - halfHeight - playerHalfHeight - 2560;
				}
			}
			else if (this.driveData[8] == 4 || this.driveData[8] == 12) {
				if (this.posX > Entity.player.posX) {
					this.posX = Entity.player.posX + halfWidth + playerHalfWidth + 2560;
				}
				else {
					this.posX = Entity.player.posX - halfWidth - playerHalfWidth - 2560;
				}
			}
		}
	}
	private void updateTurnZone() {
		if (inRange(Entity.player.posX, Entity.player.posY, this.posX, this.posX + (this.params[3] << 8), this.posY, this.posY + (this.params[4] << 8))) {
			Entity.player.driveData[16] = this.params[1];
			Entity.player.driveData[17] = this.params[2];
			Entity.player.driveData[11] = this.params[2] + 1 & 0xF;
			// The zone's centre is where a destroyed car comes back (state 2).
			Entity.respawnX = this.posX + (this.params[3] << 7);
			Entity.respawnY = this.posY + (this.params[4] << 7);
			if (Entity.edgeIndicator != null && Entity.edgeIndicator.levelId == this.params[5]) {
				Game.removeEntity(Entity.edgeIndicator);
				Entity.edgeIndicator = null;
			}
			if (this.params[0] == 4 || this.params[0] == 0) {
				Entity.player.driveData[12] = 1;
				if (Entity.edgeIndicator != null && Entity.edgeIndicator.levelId == this.params[5]) {
					Game.removeEntity(Entity.edgeIndicator);
					Entity.edgeIndicator = null;
				}
			}
			else {
				Entity.player.driveData[12] = 0;
			}
		}
		for (int i = 0; i < Game.entityCount; ++i) {
			final Entity car = Game.entities[i];
			// Kind-101 entities inside the area take the same turn at once, with the heading
			// snapped rather than turned.
			if (car.kind == 101 && inRange(car.posX, car.posY, this.posX, this.posX + (this.params[3] << 8), this.posY, this.posY + (this.params[4] << 8))) {
				car.driveData[16] = this.params[1];
				car.driveData[17] = this.params[2];
				car.driveData[11] = this.params[2] + 1 & 0xF;
				car.setHeading(car.driveData[11]);
				car.driveData[12] = 1;
			}
		}
	}

	private void updateForcedTurn() {
		if (intersects(this.getBounds(), Entity.player.getBounds())) {
			// goalHeading carries the goal heading into the player's state 5.
			Entity.goalHeading = this.params[2];
			Entity.player.setState(5);
		}
	}

	private void updateSpeedLimit() {
		if (intersects(this.getBounds(), Entity.player.getBounds())) {
			Entity.player.driveData[10] = this.params[2];
			if (Entity.player.driveData[9] > Entity.player.driveData[10]) {
				Entity.player.driveData[9] = Entity.player.driveData[10];
				Entity.player.driveData[13] = Entity.speedTable[Entity.player.driveData[0]][Entity.player.driveData[10]];
			}
			Game.removeEntity(this);
		}
	}

	private void updateLookAhead() {
		if (containsPoint(Entity.player.posX, Entity.player.posY, this.getBounds())) {
			if (this.params[2] == 0) {
				Hero.cameraLookAhead = this.params[3] + (this.params[4] - this.params[3]) * (this.bounds[3] - Entity.player.posY) / (this.bounds[3] - this.bounds[1]);
			}
			else if (this.params[2] == 1) {
				Hero.cameraLookAhead = this.params[3] + (this.params[4] - this.params[3]) * (Entity.player.posY - this.bounds[1]) / (this.bounds[3] - this.bounds[1]);
			}
			else if (this.params[2] == 2) {
				Hero.cameraLookAhead = this.params[3] + (this.params[4] - this.params[3]) * (Entity.player.posX - this.bounds[0]) / (this.bounds[2] - this.bounds[0]);
			}
			else if (this.params[2] == 3) {
				Hero.cameraLookAhead = this.params[3] + (this.params[4] - this.params[3]) * (this.bounds[2] - Entity.player.posX) / (this.bounds[2] - this.bounds[0]);
			}
		}
	}

	private void updateRamp() {
		if (intersects(this.getBounds(), Entity.player.getBounds())) {
			Entity.player.setState(4);
			Game.removeEntity(this);
		}
	}

	private void updateBomb() {
		if (this.state == 0) {
			this.params[5] += 10;
			this.posX = this.params[1] + (this.params[3] - this.params[1]) * this.params[5] / 200;
			this.posY = this.params[2] + (this.params[4] - this.params[2]) * this.params[5] / 200;
			if (this.target != null) {
				this.posX += this.target.driveData[20] << 1;
				this.posY += this.target.driveData[21] << 1;
			}
			this.posY -= 10000 - (100 - this.params[5]) * (100 - this.params[5]);
			if (this.params[5] >= 200) {
				this.state = 1;
				this.params[5] = 0;
				this.drawOrder = 10;
				if (intersects(this.bounds, Entity.player.bounds)) {
					spawnSplash(0, this.posX, this.posY);
					Game.removeEntity(this);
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
			this.params[5] += 10;
			if (this.params[5] >= 50) {
				this.params[5] = 0;
				spawnSplash(1, this.posX, this.posY);
				Game.removeEntity(this);
			}
		}
	}

	private static void spawnSplash(final int type, final int x, final int y) {
		final int[] data = { type, 0, 40, -1 };
		new Entity(36, 26, x >> 8, y >> 8, data).setAnim(type);
		Game.playSound(14);
		Game.shakeScreen(15);
	}

	static void spawnSpark(final int x, final int y, final int heading) {
		int anim;
		if (heading >= 90 && heading <= 270) {
			anim = 12;
		}
		else {
			anim = 13;
		}
		// Slot layout matches updateGrenade: [1],[2] velocity, [3],[4] per-tick acceleration (640
		// downward), [6] 256 for no damping, [7],[8] previous position, [10] bounce count. Y is
		// negated because screen y grows downward.
		final int[] sdata = { anim, 12 * Game.cosOf(heading), -12 * Game.sinOf(heading), 0, 640, 4, 256, x, y, 0, 0, 0 };
		new Entity(66, 45, x >> 8, y >> 8, sdata).think();
	}

	private void updateGrenade() {
		this.params[7] = this.posX;
		this.params[8] = this.posY;
		this.params[1] += this.params[3];
		this.params[1] = this.params[1] * this.params[6] / 256;
		this.params[2] += this.params[4];
		this.params[2] = this.params[2] * this.params[6] / 256;
		this.posX += this.params[1];
		this.posY += this.params[2];
		if (!isBlockingTile(Game.tileAt(this.params[7] / 5632, this.params[8] / 5632)) && isBlockingTile(Game.tileAt(this.posX / 5632, this.params[8] / 5632))) {
			this.posX = this.params[7];
			this.params[1] = -this.params[1] * 40 / 100;
			++this.params[10];
		}
		if (!isBlockingTile(Game.tileAt(this.params[7] / 5632, this.params[8] / 5632)) && isBlockingTile(Game.tileAt(this.params[7] / 5632, this.posY / 5632))) {
			this.posY = this.params[8];
			this.params[2] = -this.params[2] * 10 / 100;
			this.params[1] = this.params[1] * 40 / 100;
			++this.params[10];
		}
		if (this.params[10] >= 4) {
			spawnSplash(0, this.posX, this.posY);
			Game.removeEntity(this);
		}
	}

	private boolean isUnlinked() {
		return this.params[2] == -1;
	}

	private void updateEdgeIndicator() {
		if (this.timer == -1) {
			this.setAnim(this.params[0]);
		}
		if (this.isUnlinked()) {
			if (this.timer == -1) {
				return;
			}
			// Only one inactive entity is held in edgeIndicator; a newer one removes the old.
			if (Entity.edgeIndicator != null && Entity.edgeIndicator != this) {
				Game.removeEntity(Entity.edgeIndicator);
			}
			Entity.edgeIndicator = this;
			if ((this.params[0] == 2 || this.params[0] == 3) && (Entity.player.driveData[11] == 0 || Entity.player.driveData[11] == 8)) {
				this.flags &= ~0x800000;
				this.posY = Entity.player.posY;
				this.posX = ((Entity.player.driveData[11] == 0) ? Game.viewRect[2] : Game.viewRect[0]);
			}
			else if ((this.params[0] == 0 || this.params[0] == 1) && (Entity.player.driveData[11] == 4 || Entity.player.driveData[11] == 12)) {
				this.flags &= ~0x800000;
				this.posX = Entity.player.posX;
				this.posY = ((Entity.player.driveData[11] == 12) ? (Game.viewRect[3] - 11264) : Game.viewRect[1]);
			}
			else {
				this.flags |= 0x800000;
			}
		}
		else {
			if (Entity.player.driveData[11] == 0 || Entity.player.driveData[11] == 8) {
				this.posX = ((Entity.player.driveData[11] == 0) ? Game.viewRect[2] : Game.viewRect[0]);
			}
			else {
				this.posY = ((Entity.player.driveData[11] == 12) ? Game.viewRect[3] : Game.viewRect[1]);
			}
			for (int i = 0; i < Game.entityCount; ++i) {
				// Removed as soon as any entity whose levelId equals params[2] has areaFlags
				// bit 4 set.
				if (Game.entities[i].levelId == this.params[2] && (Game.entities[i].areaFlags & 4) != 0x0) {
					Game.removeEntity(this);
					break;
				}
			}
		}
	}

	static void addEnergy(final Entity holder) {
		if (holder != null) {
			holder.hitPoints += 50;
			if (holder.hitPoints > holder.params[8]) {
				holder.hitPoints = holder.params[8];
			}
		}
	}

}
