import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

/**
 * The manager. Everything the entities share is static: the entity list, the level and its tiles,
 * the camera, the keys, the sprite sets, the score and the game state. The one instance is the
 * Canvas that turns key events into the key mask and runs the frame loop in its own thread.
 * Positions are 8.8 fixed point, a tile is 22 px, the view is 240 x 320.
 */
public class Game extends Canvas implements Runnable {
	static final int WIDTH = 240;
	static final int HEIGHT = 320;

	static Entity[] entities = new Entity[256];
	static int entityCount;
	static Entity[] startPoints = new Entity[0];

	// Tile layers; layer 3 is the collision layer that tileAt reads.
	static int[][] layers = new int[4][];
	static int mapWidth, mapHeight;
	static int[] mapWidths = new int[4], mapHeights = new int[4];
	static int[] layerColumns = new int[4], layerRows = new int[4];
	static int[] levelBounds = new int[4];
	static int level;

	static int cameraX, cameraY;
	static int cameraMinX, cameraMaxX, cameraMinY, cameraMaxY;
	static int cameraSumX, cameraSumY, cameraSamples;
	static Entity cameraLock;
	static int[] viewRect = new int[4], activeRect = new int[4];
	static int[] cameraOffset = new int[2];
	private static boolean cameraFrozen;

	// Keys: one bit per key, in the layout of Hero's masks.
	static int keyState, pressedKeys, releasedKeys, newlyPressedKeys, repeatKeys, keyMask;
	static int confirmState, moveInput;
	static boolean inputLocked;
	private static int pressedLatch, releasedLatch;

	static Object[][] animData = new Object[101][];
	static int[][] frameData = { { 12, -64, 14, -60, 15, -54, 16, -48, 15, -42, 14, -36, 14, -30 },
			{ 12, -32, 14, -29, 15, -26, 16, -23, 15, -20, 14, -17, 14, -14 } };
	static Graphics graphics;
	static boolean forceDraw;

	static int frameCounter, state, score, playerLevel, rank, focusIndex = -1, fadeMode, fadeTimer,
			worldFlags, gameMode, debugFlags, shotCount, shotCounter, driveMode, cheatMask;
	static Entity hudEntity, fxEntity, creature;
	static int[] bossBox = new int[4];

	private static int pendingLevel, lockTimer, lockMask;
	// At the last checkpoint: the hero's saved state, and each level entity's by its id.
	private static int[] savedHero, savedIds;
	private static int[][] savedStates;
	private static int[] skids = new int[6 * 64];
	private static int skidCount, wreckFrames;
	static int shakeTimer;

	static boolean cutsceneStarting, cutsceneEnding;
	static Object cutsceneCache;
	static Entity[] cutsceneActors = new Entity[10];
	static int cutsceneActorCount;
	static Object[] cutsceneData;

	static String[] modelNames = { "statue", "drone", "head" };
	// Kind 51's worlds (the primary first) and kind 52's: [0] the World, [1] its model, [3] the
	// zone that holds it.
	static Object[] primaryWorld, secondaryWorld, extraWorld;
	static int modelTimer;
	// The model view: its models by resource name, the renderer and the camera for single models.
	private static Hashtable models = new Hashtable();
	private static Graphics3D view;
	private static Camera viewCamera;

	private static Random random = new Random(1);
	private static int[] sine = new int[360];
	private static Thread thread;

	static {
		// Rounded to the nearest integer: sin 30 degrees gives 128.
		for (int i = 0; i < 360; i++)
			sine[i] = (int) Math.floor(Math.sin(i * Math.PI / 180) * 256 + 0.5);
	}

	Game() {
		setFullScreenMode(true);
	}

	/** Starts the frame loop in its own thread. */
	void start() {
		thread = new Thread(this);
		thread.start();
	}

	public void run() {
		// stop() nulls thread, and the loop ends at its next check.
		while (thread == Thread.currentThread()) {
			long begin = System.currentTimeMillis();
			update();
			repaint();
			serviceRepaints();
			// The frame aims at 50 ms. Even when it runs over, the loop sleeps 5 ms so the key
			// event thread gets a turn.
			long rest = 50 - (System.currentTimeMillis() - begin);
			try {
				Thread.sleep(rest > 5 ? rest : 5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	static void stop() {
		thread = null;
	}

	// ---------------------------------------------------------------- frame

	/** One frame: keys, then every entity's think (which advances its frame), then the camera. */
	static void update() {
		// pendingLevel is cleared before the load, so a load that asks for another level in turn
		// is not lost. The load waits for the fade to end.
		if (pendingLevel != 0 && fadeTimer == 0) {
			int n = pendingLevel;
			pendingLevel = 0;
			loadLevel(n);
		}
		frameCounter++;
		// pressedKeys are the keys down this frame, newlyPressedKeys the ones that went down since
		// the last.
		pressedKeys = (keyState | pressedLatch) & ~keyMask;
		newlyPressedKeys = pressedLatch & ~keyMask;
		releasedKeys = releasedLatch & ~keyMask;
		pressedLatch = 0;
		releasedLatch = 0;
		if (modelTimer > 0)
			modelTimer--;
		if (fadeTimer > 0)
			fadeTimer--;
		// The damage timer (red border, applyDamage's cooldown); in drive mode the car's tick counts it.
		if (Entity.damageTimer > 0 && !isDriving())
			Entity.damageTimer--;
		if (shakeTimer > 0)
			shakeTimer--;
		if (lockTimer > 0 && --lockTimer == 0)
			Hero.ignoreMask &= ~lockMask;
		// A running cutscene ends once its director has counted it through.
		if (Entity.cutsceneDirector != null && Entity.cutsceneDirector.params[2] >= 20 + CUTSCENE_FRAMES)
			endCutscene();
		// While it runs (the director's count from 20), only its actors and the director move.
		boolean cutscene = Entity.cutsceneDirector != null && Entity.cutsceneDirector.params[2] >= 20;
		cameraSumX = cameraSumY = cameraSamples = 0;
		// Think works on a copy, so entities may add or remove entities during the loop. Removed
		// ones are skipped by the indexOf check, and added ones first think next frame.
		Entity[] list = new Entity[entityCount];
		System.arraycopy(entities, 0, list, 0, entityCount);
		for (int i = 0; i < list.length; i++) {
			Entity e = list[i];
			if (indexOf(e) < 0)
				continue;
			e.updateProximity();
			// While the game state is 2 (level-up, door fade) only the hero moves. A shot (kind 7)
			// runs out of the active area too: it removes itself there.
			if (e == Entity.player || state != 2 && (cutscene ? isActor(e) : e.shouldThink() || e.kind == 7)) {
				e.think();
				e.postUpdate();
				e.applyCameraPull();
			}
		}
		updateCamera();
	}

	public void paint(Graphics g) {
		graphics = g;
		g.setClip(0, 0, WIDTH, HEIGHT);
		g.setColor(0x202838);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		// A shake (shakeScreen) jolts the picture 3 px one way and back while its timer runs.
		int jolt = shakeTimer > 0 ? shakeTimer % 2 * 6 - 3 : 0;
		g.translate(jolt, jolt);
		paintTiles(g);
		// Entities are painted in drawOrder order, which is their draw priority.
		Entity[] list = new Entity[entityCount];
		System.arraycopy(entities, 0, list, 0, entityCount);
		// Insertion sort is stable: entities with equal drawOrder keep their list order.
		for (int i = 1; i < list.length; i++)
			for (int j = i; j > 0 && list[j - 1].drawOrder > list[j].drawOrder; j--) {
				Entity t = list[j];
				list[j] = list[j - 1];
				list[j - 1] = t;
			}
		for (int i = 0; i < skidCount; i += 6) {
			g.setColor(skids[i + 5]);
			g.drawLine((skids[i] >> 8) - cameraX, (skids[i + 1] >> 8) + Entity.screenOffsetY - cameraY,
					(skids[i + 2] >> 8) - cameraX, (skids[i + 3] >> 8) + Entity.screenOffsetY - cameraY);
		}
		// The car in the air (drive mode 2) casts its shadow on the road below it.
		if (isDriving() && driveMode == 2)
			drawFrame(animData[5], g, 0, 0, (Entity.player.posX >> 8) - cameraX, (Entity.player.posY >> 8) + Entity.screenOffsetY + 8 - cameraY, 0, 0, 0);
		for (int i = 0; i < list.length; i++)
			list[i].paintSprite(g);
		if (Entity.player != null && Hero.prompt != null)
			Entity.player.paintPrompt(g);
		g.translate(-jolt, -jolt);
		paintHud(g);
		// The door fade darkens every n-th line: in state 2 it fades out, in fade mode 2 back in.
		int dark = state == 2 && fadeTimer > 0 ? 50 - fadeTimer : fadeMode == 2 ? fadeTimer : 0;
		if (dark > 0) {
			g.setColor(0);
			int step = Math.max(1, 10 - dark / 5);
			for (int y = 0; y < HEIGHT; y += step)
				g.drawLine(0, y, WIDTH, y);
		}
	}

	private static void paintTiles(Graphics g) {
		int[] map = layers[3];
		if (map == null)
			return;
		int c0 = cameraX / 22, r0 = cameraY / 22;
		// The + 1 covers the row and column that the view only partly shows.
		for (int r = r0; r <= r0 + HEIGHT / 22 + 1; r++)
			for (int c = c0; c <= c0 + WIDTH / 22 + 1; c++) {
				int t = tileAt(c, r);
				if (t <= 0)
					continue;
				int x = c * 22 - cameraX, y = r * 22 + Entity.screenOffsetY - cameraY;
				g.setColor(tileColor(t));
				if (t >= 20 && t <= 35) {
					// Slopes are drawn from their surface heights at the tile's two edges.
					int hl = Entity.slopeHeight(t, c * 5632) >> 8;
					int hr = Entity.slopeHeight(t, c * 5632 + 5631) >> 8;
					g.fillTriangle(x, y + 22, x + 22, y + 22, x, y + 22 - hl);
					g.fillTriangle(x, y + 22 - hl, x + 22, y + 22, x + 22, y + 22 - hr);
				} else if (t == 12)
					g.fillArc(x + 6, y + 6, 10, 10, 0, 360);
				else
					g.fillRect(x, y, 22, 22);
			}
	}

	private static int tileColor(int t) {
		if (t >= 1 && t <= 5)
			return 0x8a7458;
		if (t >= 7 && t <= 9)
			return 0x2860c0;
		if (t == 6 || t == 10)
			return 0xe03030;
		if (t >= 20 && t <= 35)
			return 0x9a8468;
		if (t == 12)
			return 0xf0d000;
		return 0x607080 + t * 0x010203;
	}

	private static void paintHud(Graphics g) {
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(f);
		g.setColor(0);
		g.fillRect(0, 0, WIDTH, Entity.screenOffsetY);
		if (Entity.player == null)
			return;
		g.setColor(0xffffff);
		g.drawString("HP " + Entity.player.hitPoints + "/" + Hero.baseHealth + "  SC " + score + "  LV " + playerLevel
				+ (isDriving() ? "  CARS " + Entity.player.params[45] : ""), 2, 0, Graphics.TOP | Graphics.LEFT);
		// The key panel's digit while its count runs, and at the right the pickup focusIndex points
		// at (6, health, after a hit; a pickup or a level-up clears it).
		if (hudEntity.params != null && hudEntity.params[6] >= 0)
			g.drawString("" + hudEntity.animId, WIDTH - 30, 0, Graphics.TOP | Graphics.RIGHT);
		if (focusIndex >= 0)
			drawFrame(animData[28], g, focusIndex, frameCounter, WIDTH - 8, Entity.screenOffsetY, 0, 0, 0);
	}

	// ---------------------------------------------------------------- keys

	protected void keyPressed(int keyCode) {
		press(keyBit(keyCode));
	}

	protected void keyReleased(int keyCode) {
		release(keyBit(keyCode));
	}

	/** Keys going down: they are held, and pressed for the next frame. */
	static void press(int bits) {
		// Only presses are dropped while input is locked. Releases still pass, so no key stays
		// down.
		if (inputLocked)
			return;
		keyState |= bits;
		pressedLatch |= bits;
	}

	static void release(int bits) {
		keyState &= ~bits;
		releasedLatch |= bits;
	}

	protected void keyRepeated(int keyCode) {
		// repeatKeys builds up until clearKeys.
		repeatKeys |= keyBit(keyCode);
	}

	/**
	 * Digits 0..9 are bits 0..9, the direction keys and FIRE bits 10..14, and '*' (throw) bit 18.
	 */
	int keyBit(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			return 1 << keyCode - KEY_NUM0;
		if (keyCode == KEY_STAR)
			return 0x40000;
		switch (getGameAction(keyCode)) {
		case UP:
			return 0x400;
		case DOWN:
			return 0x800;
		case LEFT:
			return 0x1000;
		case RIGHT:
			return 0x2000;
		case FIRE:
			return 0x4000;
		}
		// Other keys give bit 0, which press and release leave without effect.
		return 0;
	}

	static boolean keyPressedMask(int mask) {
		return (pressedKeys & mask) != 0;
	}

	static boolean keyNewlyPressedMask(int mask) {
		return (newlyPressedKeys & mask) != 0;
	}

	static boolean keyReleasedMask(int mask) {
		return (releasedKeys & mask) != 0;
	}

	/** Forgets this frame's new presses and releases; keys that are down stay down. */
	static void clearKeys() {
		newlyPressedKeys = releasedKeys = repeatKeys = 0;
		pressedLatch = releasedLatch = 0;
	}

	/** Forgets every key, the ones down too, until they are pressed again. */
	static void clearInput() {
		clearKeys();
		// pressedKeys is cleared too, so held keys stop counting until pressed again.
		keyState = pressedKeys = 0;
	}

	// ---------------------------------------------------------------- entities

	static void addEntity(Entity e) {
		// The list doubles when full and never shrinks.
		if (entityCount == entities.length) {
			Entity[] grown = new Entity[entityCount * 2];
			System.arraycopy(entities, 0, grown, 0, entityCount);
			entities = grown;
		}
		entities[entityCount++] = e;
	}

	static void removeEntity(Entity e) {
		int i = indexOf(e);
		if (i < 0)
			return;
		// The shift keeps the order, which is both think order and the tie order for drawing.
		System.arraycopy(entities, i + 1, entities, i, entityCount - i - 1);
		entities[--entityCount] = null;
		if (cameraLock == e)
			cameraLock = null;
	}

	static int indexOf(Entity e) {
		for (int i = 0; i < entityCount; i++)
			if (entities[i] == e)
				return i;
		return -1;
	}

	/** The entity whose level id (levelId) is id, or null. */
	static Entity findEntity(int id) {
		for (int i = 0; i < entityCount; i++)
			if (entities[i].levelId == id)
				return entities[i];
		return null;
	}

	/** Whether a platform passes its motion on: it is in the active area. */
	static boolean isInActiveArea(Entity e) {
		return (e.areaFlags & 1) != 0;
	}

	static void registerHero(Hero hero) {
		Entity.player = hero;
		// Live like an activated level entity, so the enemies' shots find him.
		hero.activate();
		if (indexOf(hero) < 0)
			addEntity(hero);
	}

	// ---------------------------------------------------------------- tiles

	/** The collision tile at a cell; -1 outside the map. */
	static int tileAt(int col, int row) {
		if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight || layers[3] == null)
			return -1;
		return layers[3][row * mapWidth + col];
	}

	/**
	 * Cells outside the map are ignored.
	 */
	static void setTile(int col, int row, int tile) {
		if (col >= 0 && row >= 0 && col < mapWidth && row < mapHeight)
			layers[3][row * mapWidth + col] = tile;
	}

	// ---------------------------------------------------------------- camera

	private static void updateCamera() {
		Hero hero = Entity.player;
		if (hero == null || cameraFrozen)
			return;
		int tx, ty;
		if (cameraSamples > 0) {
			// The enemies' pulls (applyCameraPull) are averaged with the hero himself, so he stays
			// in view.
			tx = ((cameraSumX + hero.posX) / (cameraSamples + 1)) >> 8;
			ty = ((cameraSumY + hero.posY) / (cameraSamples + 1)) >> 8;
		} else {
			tx = hero.posX >> 8;
			ty = hero.posY >> 8;
		}
		if (isDriving()) {
			// In drive mode the view looks ahead along the road by the distance the steer boxes
			// (kind 119) leave in Hero.cameraLookAhead.
			tx += Hero.cameraLookAhead * cos(256 - (hero.driveData[11] << 4)) >> 8;
			ty += Hero.cameraLookAhead * sin(256 - (hero.driveData[11] << 4)) >> 8;
		}
		tx -= WIDTH / 2;
		// The hero sits 3/5 down the view, 192 px, the same line place() measures overlay y from.
		ty -= HEIGHT * 3 / 5;
		// The camera eases a quarter of the way to its target each frame.
		setCamera(cameraX + (tx - cameraX) / 4, cameraY + (ty - cameraY) / 4);
	}

	/** Puts the camera at once where it would settle on the hero. */
	static void refreshView() {
		Hero hero = Entity.player;
		cameraFrozen = false;
		if (hero != null)
			setCamera((hero.posX >> 8) - WIDTH / 2, (hero.posY >> 8) - HEIGHT * 3 / 5);
	}

	static void setCamera(int x, int y) {
		// When the map is smaller than the view, resetCameraLimits makes the max 0, and the view
		// stays at 0.
		cameraX = Math.max(cameraMinX, Math.min(cameraMaxX, x));
		cameraY = Math.max(cameraMinY, Math.min(cameraMaxY, y));
		viewRect[0] = cameraX << 8;
		viewRect[1] = cameraY << 8;
		// The shift binds looser than +, so this is (cameraX + WIDTH) << 8.
		viewRect[2] = cameraX + WIDTH << 8;
		viewRect[3] = cameraY + HEIGHT << 8;
		// The active area is the view widened by half a view on each side, 480 x 640 px.
		activeRect[0] = cameraX - WIDTH / 2 << 8;
		activeRect[1] = cameraY - HEIGHT / 2 << 8;
		activeRect[2] = cameraX + WIDTH * 3 / 2 << 8;
		activeRect[3] = cameraY + HEIGHT * 3 / 2 << 8;
		// The 3-D overlays' origin: the world point at the top left of the view, under the HUD line.
		cameraOffset[0] = cameraX << 8;
		cameraOffset[1] = cameraY - Entity.screenOffsetY << 8;
	}

	/** Holds the camera where it is until refreshView or commitCamera. */
	static void snapCamera(int x, int y) {
		setCamera(x, y);
		cameraFrozen = true;
	}

	static void commitCamera() {
		cameraFrozen = false;
	}

	/** A camera zone lets go: the limits go back to the map's edges. */
	static void releaseCamera() {
		cameraLock = null;
		resetCameraLimits();
	}

	private static void resetCameraLimits() {
		cameraMinX = 0;
		cameraMinY = 0;
		// Example: a map 30 tiles wide is 660 px, so cameraMaxX is 420.
		cameraMaxX = Math.max(0, mapWidth * 22 - WIDTH);
		cameraMaxY = Math.max(0, mapHeight * 22 - HEIGHT);
	}

	// ---------------------------------------------------------------- numbers

	static int nextRandom() {
		return random.nextInt();
	}

	/** A random number from a to b inclusive, in either order. */
	static int random(int a, int b) {
		int lo = Math.min(a, b), hi = Math.max(a, b);
		// The mask clears the sign bit so the remainder is never negative.
		return lo + (random.nextInt() & 0x7fffffff) % (hi - lo + 1);
	}

	/** Sine of an angle in degrees, times 256. */
	static int sinOf(int deg) {
		// The double remainder maps negative angles too: -90 gives 270.
		return sine[(deg % 360 + 360) % 360];
	}

	static int cosOf(int deg) {
		return sinOf(deg + 90);
	}

	/** Sine of an angle in 256 steps per turn, times 256. */
	static int sin(int a) {
		// Only the low 8 bits count: 64 is 90 degrees, 256 wraps to 0.
		return sinOf((a & 0xff) * 360 / 256);
	}

	static int cos(int a) {
		return sinOf((a & 0xff) * 360 / 256 + 90);
	}

	static int distance(int dx, int dy) {
		// The squares are taken in double so large deltas do not overflow int.
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}

	// ---------------------------------------------------------------- sprite sets

	/*
	 * A sprite set is the Object[] the entities read: [0] int[] header (0 colour, 1 flags, where
	 * 0x4000 draws the frame filled, 2 palette, 8..11 sizes for rescaled sets), [1] boolean[],
	 * [2] short[] frame sizes (w, h per frame), [3] short[] how far each frame hangs below the
	 * position, [18] byte[] frame count per animation, [19] short[]
	 * first record per animation and [20] byte[] 5-byte records (frame, ticks, dx, dy, 0). The art
	 * is plain rectangles standing on the entity's position.
	 */
	static void loadSprites() {
		String[] lines = readLines("/sprites.txt");
		Vector anims = null;
		int set = -1, color = 0, w = 0, h = 0;
		// One pass beyond the end with a sentinel "set" line stores the last set.
		for (int i = 0; i <= lines.length; i++) {
			String[] t = i < lines.length ? tokens(lines[i]) : new String[] { "set" };
			if (t.length == 0)
				continue;
			if (t[0].equals("set")) {
				if (set >= 0)
					animData[set] = buildSet(color, w, h, anims);
				// A "set" line with fewer than five words only closes the set before it.
				if (t.length < 5)
					continue;
				set = Integer.parseInt(t[1]);
				color = Integer.parseInt(t[2], 16);
				w = Integer.parseInt(t[3]);
				h = Integer.parseInt(t[4]);
				anims = new Vector();
			} else
				anims.addElement(t);
		}
		fxEntity = new Entity();
		fxEntity.frames = animData[34];
	}

	private static Object[] buildSet(int color, int w, int h, Vector anims) {
		int count = 1;
		for (int i = 0; i < anims.size(); i++)
			count = Math.max(count, Integer.parseInt(((String[]) anims.elementAt(i))[0]) + 1);
		byte[] frames = new byte[count];
		short[] first = new short[count];
		short[] sizes = new short[count * 2];
		short[] drops = new short[count];
		Vector recs = new Vector();
		for (int a = 0; a < count; a++) {
			String[] t = null;
			for (int i = 0; i < anims.size(); i++)
				if (Integer.parseInt(((String[]) anims.elementAt(i))[0]) == a)
					t = (String[]) anims.elementAt(i);
			// An animation the set does not list is one still frame of four ticks.
			int n = t == null ? 1 : Integer.parseInt(t[1]);
			int ticks = t == null ? 4 : Integer.parseInt(t[2]);
			int slash = 3;
			sizes[a * 2] = (short) w;
			sizes[a * 2 + 1] = (short) h;
			// Line form: anim frames ticks [w h [drop]] / dx dy per frame. Example: "2 3 4 / 1 0 2
			// 0 3 0" gives anim 2 three frames of 4 ticks, with dx 1, 2 and 3.
			if (t != null && t.length > 4 && !t[3].equals("/")) {
				sizes[a * 2] = Short.parseShort(t[3]);
				sizes[a * 2 + 1] = Short.parseShort(t[4]);
				slash = 5;
				// A third number hangs the frame that many pixels below the position.
				if (t.length > 5 && !t[5].equals("/"))
					drops[a] = Short.parseShort(t[slash++]);
			}
			frames[a] = (byte) n;
			// Five bytes a record, so this is the index of the animation's first record.
			first[a] = (short) (recs.size() / 5);
			for (int s = 0; s < n; s++) {
				int o = slash + 1 + s * 2;
				// Record byte 0 is the animation number itself, so an animation's frame is its own
				// size entry in sizes and drops.
				recs.addElement(new Integer(a));
				recs.addElement(new Integer(ticks));
				// An offset pair missing from the line is 0, 0; a pair counts only when both
				// numbers are there.
				recs.addElement(new Integer(t != null && o + 1 < t.length ? Integer.parseInt(t[o]) : 0));
				recs.addElement(new Integer(t != null && o + 1 < t.length ? Integer.parseInt(t[o + 1]) : 0));
				recs.addElement(new Integer(0));
			}
		}
		byte[] data = new byte[recs.size()];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) ((Integer) recs.elementAt(i)).intValue();
		Object[] set = new Object[21];
		set[0] = new int[] { color, 0x4000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		set[1] = new boolean[3];
		set[2] = sizes;
		set[3] = drops;
		set[18] = frames;
		set[19] = first;
		set[20] = data;
		return set;
	}

	/** The frame (record byte 0) of an animation step. */
	static int frameIndex(Object[] set, int anim, int step) {
		return ((byte[]) set[20])[(((short[]) set[19])[anim] + step) * 5] & 0xff;
	}

	/** Palette 0 is the set's colour; any other palette draws it white. */
	static void setPalette(Object[] set, int pal) {
		((int[]) set[0])[2] = pal;
	}

	static void drawFrame(Object[] set, Graphics g, int anim, int step, int x, int y, int flags, int a, int b) {
		if (set == null || anim < 0 || anim >= ((byte[]) set[18]).length)
			return;
		// The step wraps by the animation's frame count; the max guards a count of 0.
		drawFrameAt(set, g, frameIndex(set, anim, step % Math.max(1, ((byte[]) set[18])[anim] & 0xff)), x, y, flags);
	}

	static void drawFrameNoFlip(Object[] set, Graphics g, int anim, int x, int y, int flags) {
		drawFrame(set, g, anim, 0, x, y, flags & ~1, 0, 0);
	}

	/** Draws a frame as a rectangle standing on (x, y), with a darker strip on its front side. */
	static void drawFrameAt(Object[] set, Graphics g, int frame, int x, int y, int flags) {
		if (set == null || g == null)
			return;
		int[] head = (int[]) set[0];
		short[] sizes = (short[]) set[2];
		int w = sizes[frame * 2], h = sizes[frame * 2 + 1];
		y += ((short[]) set[3])[frame];
		if (((boolean[]) set[1])[1] && head[10] != 0 && head[11] != 0) {
			w = w * head[8] / head[10];
			h = h * head[9] / head[11];
		}
		int color = head[2] == 0 ? head[0] : 0xffffff;
		g.setColor(color);
		if ((head[1] & 0x4000) != 0)
			g.fillRect(x - w / 2, y - h, w, h);
		else
			g.drawRect(x - w / 2, y - h, w - 1, h - 1);
		// Halving each channel; the mask stops bits from running into the next channel. Example:
		// 0xe03030 becomes 0x701818.
		g.setColor((color >> 1) & 0x7f7f7f);
		// The strip marks the front: the left edge when flags bit 1 is set, otherwise the right
		// edge.
		g.fillRect((flags & 1) != 0 ? x - w / 2 : x + w / 2 - Math.max(1, w / 4), y - h, Math.max(1, w / 4), Math.max(1, h / 3));
	}

	/** The box of an animation step, relative to (x, y) in 8.8, into out. */
	static void measureFrame(Object[] set, int[] out, int anim, int step, int x, int y, int flags, int a, int b) {
		if (set == null || anim < 0 || anim >= ((byte[]) set[18]).length)
			return;
		measureFrameAt(set, out, frameIndex(set, anim, step % Math.max(1, ((byte[]) set[18])[anim] & 0xff)), x, y, flags, a, b);
	}

	/** The collision box of an animation step; the plain art has no box of its own, so the frame's. */
	static void measureFrameBounds(Object[] set, int[] out, int anim, int step, int x, int y, int flags, int a, int b) {
		measureFrame(set, out, anim, step, x, y, flags, a, b);
	}

	static void measureFrameNoFlip(Object[] set, int[] out, int anim, int x, int y) {
		measureFrame(set, out, anim, 0, x, y, 0, 0, 0);
	}

	static void measureFrameAt(Object[] set, int[] out, int frame, int x, int y, int flags, int a, int b) {
		short[] sizes = (short[]) set[2];
		int w = sizes[frame * 2], h = sizes[frame * 2 + 1];
		// The drop in px becomes 8.8. w << 7 is half the width in 8.8.
		y += ((short[]) set[3])[frame] << 8;
		out[0] = x - (w << 7);
		out[1] = y - (h << 8);
		out[2] = x + (w << 7);
		out[3] = y;
	}

	// ---------------------------------------------------------------- level

	/**
	 * Loads level n from /levels/&lt;n&gt;.txt: its size, the tile legend, map blocks ("map col row",
	 * then rows of tile characters up to a blank line), the start points, the hero ("hero kind
	 * heading"; on foot, kind 18954, without it) and the entities.
	 */
	static void loadLevel(int n) {
		if (animData[14] == null)
			loadSprites();
		String[] lines = readLines("/levels/" + n + ".txt");
		level = n;
		// Only the count is reset; the old entries are overwritten as new ones are added.
		entityCount = 0;
		Entity.clearStatics();
		Hero.clearState();
		// The key panel (kind 53) gives the HUD entity params of its own length on first use.
		hudEntity = new Entity(14, 0, 0, 0);
		// Seeded with the level number, so a level replays the same random sequence.
		random = new Random(n);
		cameraLock = null;
		primaryWorld = secondaryWorld = extraWorld = null;
		cutsceneActorCount = 0;
		state = 3;
		// The per-level flags (the chill, 0xf00000, comes once a level) start clear.
		worldFlags = 0;
		inputLocked = false;
		clearInput();
		skidCount = wreckFrames = 0;
		Vector starts = new Vector();
		int[] legend = new int[128];
		int heroKind = 18954, heading = 0;
		int row = -1, col = 0;
		Vector spawns = new Vector();
		for (int i = 0; i < lines.length; i++) {
			String[] t = tokens(lines[i]);
			// While a map block is open, any non-empty line is a tile row, even one that starts
			// with a word or '#'. Only an empty line ends the block.
			if (row >= 0 && lines[i].length() > 0) {
				// A map block's rows run until a blank line; each character is a tile by the legend.
				for (int c = 0; c < lines[i].length(); c++)
					setTile(col + c, row, legend[lines[i].charAt(c) & 127]);
				row++;
			} else if (t.length == 0)
				row = -1;
			else if (t[0].equals("size")) {
				mapWidth = Integer.parseInt(t[1]);
				mapHeight = Integer.parseInt(t[2]);
				for (int l = 0; l < 4; l++) {
					// "size" must come before the map blocks. It makes fresh, zeroed layers, which
					// drops any tiles set earlier.
					layers[l] = new int[mapWidth * mapHeight];
					layerColumns[l] = mapWidth;
					layerRows[l] = mapHeight;
					mapWidths[l] = mapWidth * 22;
					mapHeights[l] = mapHeight * 22;
				}
			} else if (t[0].equals("tile"))
				legend[t[1].charAt(0)] = Integer.parseInt(t[2]);
			else if (t[0].equals("map")) {
				col = Integer.parseInt(t[1]);
				row = Integer.parseInt(t[2]);
			}
			else if (t[0].equals("hero")) {
				heroKind = Integer.parseInt(t[1]);
				heading = Integer.parseInt(t[2]);
			} else if (t[0].equals("start")) {
				Entity s = new Entity();
				s.posX = Integer.parseInt(t[1]) << 8;
				s.posY = Integer.parseInt(t[2]) << 8;
				starts.addElement(s);
			} else if (t[0].equals("e") || t[0].equals("i"))
				spawns.addElement(t);
		}
		startPoints = new Entity[starts.size()];
		starts.copyInto(startPoints);
		levelBounds[0] = 0;
		levelBounds[1] = 0;
		levelBounds[2] = mapWidth * 5632;
		levelBounds[3] = mapHeight * 5632;
		resetCameraLimits();
		Hero hero = new Hero();
		// The level needs at least one "start" line; the hero begins at the first.
		hero.startMove(heroKind, startPoints[0].posX >> 8, startPoints[0].posY >> 8, false, heading, Hero.baseHealth);
		// Entities are made only after the whole file is read, so their lines may stand anywhere,
		// before or after "size" and "start".
		for (int i = 0; i < spawns.size(); i++)
			spawn((String[]) spawns.elementAt(i));
		refreshView();
	}

	/**
	 * One entity line: e|i id kind set x y data... An 'e' entity starts activated, an 'i' one waits
	 * for a trigger or gate to activate it.
	 */
	private static void spawn(String[] t) {
		// Words 7 on are the data; a line needs at least the six leading words.
		int[] data = new int[t.length - 6];
		for (int k = 0; k < data.length; k++)
			data[k] = Integer.parseInt(t[6 + k]);
		int kind = Integer.parseInt(t[2]), set = Integer.parseInt(t[3]);
		int x = Integer.parseInt(t[4]), y = Integer.parseInt(t[5]);
		Entity e;
		if (kind == 19211 || kind == 19212 || kind == 2112)
			e = new Enemy(kind, set, x, y, data);
		else
			e = new Entity(kind, set, x, y, data);
		e.levelId = Integer.parseInt(t[1]);
		if (t[0].equals("e"))
			e.activate();
	}

	static String[] readLines(String name) {
		Vector v = new Vector();
		try {
			InputStream in = Game.class.getResourceAsStream(name);
			StringBuffer line = new StringBuffer();
			// Each byte is one char, with no decoding. '\r' is dropped so CRLF files read the
			// same, and the last line is kept even when empty.
			for (int c = in.read(); ; c = in.read()) {
				if (c == '\n' || c < 0) {
					v.addElement(line.toString());
					line.setLength(0);
					if (c < 0)
						break;
				} else if (c != '\r')
					line.append((char) c);
			}
			in.close();
		} catch (Exception e) {
			// A missing resource gives a null stream; its NullPointerException ends here too.
			throw new RuntimeException("cannot read " + name);
		}
		String[] lines = new String[v.size()];
		v.copyInto(lines);
		return lines;
	}

	/** The words of a line; '#' starts a comment. */
	static String[] tokens(String line) {
		Vector v = new Vector();
		int i = 0, n = line.length();
		while (i < n) {
			char c = line.charAt(i);
			if (c == '#')
				break;
			// Only spaces and tabs separate words.
			if (c == ' ' || c == '\t') {
				i++;
				continue;
			}
			int j = i;
			while (j < n && line.charAt(j) != ' ' && line.charAt(j) != '\t')
				j++;
			v.addElement(line.substring(i, j));
			i = j;
		}
		String[] t = new String[v.size()];
		v.copyInto(t);
		return t;
	}

	// ---------------------------------------------------------------- game

	static final int CUTSCENE_FRAMES = 100;

	/** Drive mode: the hero is a vehicle (Hero.startMove sets 0xf00 for kinds 100 and 123). */
	static boolean isDriving() {
		return (worldFlags & 0xf00) != 0;
	}

	static boolean isCheatOn(int n) {
		return (cheatMask & 1 << n) != 0;
	}

	/** Room for more effects and pickups in the entity list. */
	static boolean canSpawn() {
		// 200 leaves room below the 256 slots for entities the game makes outside this check.
		return entityCount < 200;
	}

	/** The hero stands on a floor tile or rides something. */
	static boolean isGrounded() {
		Hero hero = Entity.player;
		// The column is that of the hero's x + 11 px, the row the one under his feet. The floor
		// test looks at that cell and the one to its left.
		int col = (hero.posX + 2816 >> 8) / 22, row = hero.posY / 5632 + 1;
		return hero.rider != null || Entity.isBlockingTile(tileAt(col, row)) || Entity.isBlockingTile(tileAt(col - 1, row))
				|| Entity.isBridgeTile(tileAt(col, row));
	}

	/** The prompt icon animation of a key mask: the digit of its lowest key (2 up, 4 left, 5 fire, 6 right, 8 down). */
	static int keyPromptAnim(int mask) {
		for (int i = 0; i < 10; i++)
			if ((mask & 1 << i) != 0)
				return i;
		// A mask with no digit bit shows 5.
		return 5;
	}

	/** A pickup was taken: the HUD indicator shows index i. */
	static void onItemCollected(int i) {
		focusIndex = i;
		playSound(17);
	}

	/** The hero caught a rope. */
	static void onGrab() {
		playSound(16);
	}

	/** Locks the keys of mask out of the hero's input for a number of frames. */
	static void lockKeys(int mask, int frames) {
		Hero.ignoreMask |= mask;
		lockMask = mask;
		lockTimer = frames;
	}

	/** Starts cutscene id: its entity is activated and the director gathers the actors. */
	static void startScript(int id) {
		Entity e = findEntity(id);
		if (e != null)
			e.activate();
		cutsceneData = new Object[] { new int[] { id, 0, 0, 0 } };
		cutsceneStarting = true;
	}

	/** Ends the running cutscene at once; the keys the script locked come back. */
	static void endCutscene() {
		cutsceneEnding = true;
		// Every ignored key comes back, not only those a script locked.
		Hero.ignoreMask = 0;
	}

	private static boolean isActor(Entity e) {
		for (int i = 0; i < cutsceneActorCount; i++)
			if (cutsceneActors[i] == e)
				return true;
		return e == Entity.cutsceneDirector;
	}

	/** The level is done: the next one loads at the start of the next frame. */
	static void completeLevel() {
		jumpToLevel(level + 1);
	}

	static void jumpToLevel(int n) {
		// A level without a file wraps to level 1.
		if (Game.class.getResourceAsStream("/levels/" + n + ".txt") == null)
			n = 1;
		pendingLevel = n;
		// The checkpoint does not carry into the next level.
		savedHero = null;
	}

	/** Leaves through the exit: the screen fades out, then the next level loads. */
	static void triggerExit() {
		fadeMode = 0;
		fadeTimer = 50;
		state = 2;
		completeLevel();
	}

	/** A checkpoint: a life that ends starts again here, with the hero and the level's entities as they are now. */
	static void onCheckpoint() {
		savedHero = Entity.player.saveState();
		savedIds = new int[entityCount];
		savedStates = new int[entityCount][];
		for (int i = 0; i < entityCount; i++) {
			savedIds[i] = entities[i].levelId;
			savedStates[i] = entities[i].saveState();
		}
	}

	/**
	 * The life ends: the level starts again, at the last checkpoint if there was one. There the
	 * level's entities take their saved states, and those that were gone by then are removed.
	 */
	static void restartLevel() {
		loadLevel(level);
		if (savedHero == null)
			return;
		Entity.player.loadState(savedHero);
		// The loop runs backwards because removeEntity shifts the later entries down.
		for (int i = entityCount - 1; i >= 0; i--) {
			Entity e = entities[i];
			// The hero and what the game made have no level id.
			if (e.levelId == 999)
				continue;
			// The search runs from the end, so with a duplicate id the later saved entry wins.
			int k = savedIds.length - 1;
			while (k >= 0 && savedIds[k] != e.levelId)
				k--;
			if (k < 0)
				removeEntity(e);
			else
				e.loadState(savedStates[k]);
		}
		refreshView();
	}

	/**
	 * The car is destroyed (state 3; called every frame while it lasts): after 40 frames it comes
	 * back whole at its respawn point (state 2).
	 */
	static void onPlayerDestroyed() {
		// Called every frame of the wreck; the 40th call restores it.
		if (++wreckFrames < 40)
			return;
		wreckFrames = 0;
		Entity.player.hitPoints = Hero.baseHealth;
		Entity.player.setState(2);
	}

	/** Shakes the screen for a number of frames. */
	static void shakeScreen(int frames) {
		shakeTimer = frames;
	}

	/** Door exit: keys and the camera zone are let go. */
	static void clearAll() {
		clearInput();
		releaseCamera();
	}

	static void resetShot() {
		shotCounter = 0;
	}

	// ---------------------------------------------------------------- drawing helpers

	/** A skid mark from (x1, y1) to (x2, y2) in 8.8 world coordinates; the oldest give way. */
	static void addSkidMark(int x1, int y1, int x2, int y2, int mode, int rgb) {
		if (skidCount == skids.length) {
			// When full (64 marks of 6 ints), the oldest mark is shifted out.
			System.arraycopy(skids, 6, skids, 0, skids.length - 6);
			skidCount -= 6;
		}
		skids[skidCount++] = x1;
		skids[skidCount++] = y1;
		skids[skidCount++] = x2;
		skids[skidCount++] = y2;
		skids[skidCount++] = mode;
		skids[skidCount++] = rgb;
	}

	/** Dust at a point in world pixels. */
	static void spawnDust(int px, int py) {
		if (canSpawn())
			Entity.spawnEffect(34, 20, px, py, 10, 0);
	}

	/** The debug box around an entity, in world pixels, shown while debug flag 0x80 is on. */
	static void drawBox(Graphics g, int l, int t, int r, int b, int mode) {
		if ((debugFlags & 0x80) == 0)
			return;
		g.setColor(mode == 1 ? 0x00ff00 : 0xffff00);
		g.drawRect(l - cameraX, t + Entity.screenOffsetY - cameraY, r - l, b - t);
	}

	// ---------------------------------------------------------------- sound and models

	/** Plays sound id, /sounds/&lt;id&gt;.wav. Without an audio device the game goes on silently. */
	static void playSound(int id) {
		try {
			// A new Player each time: MicroEmulator's closes its clip when the sound ends.
			Player p = Manager.createPlayer(Game.class.getResourceAsStream("/sounds/" + id + ".wav"), "audio/x-wav");
			p.realize();
			p.start();
		} catch (Throwable e) {
			// No line: createPlayer throws or returns null, and the sound is passed over.
		}
	}

	/** A jolt, as on a hard landing: the sound and a short vibration. */
	static void playEffect(int id) {
		playSound(id);
		if (display != null)
			display.vibrate(200);
	}

	static Display display;

	/** Loads a model for the model view and keeps it under its name; null when it cannot be read. */
	static Object loadModel(String name) {
		Node model = readModel(name);
		if (model != null)
			models.put(name, model);
		return model;
	}

	/** The model in an .m3g resource; null when it cannot be read (its overlay then fails in paint's try). */
	private static Node readModel(String name) {
		try {
			// Loader.load returns every root object; the first is taken as the model.
			return (Node) Loader.load(name)[0];
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Gives a model its texture, a PNG image. */
	static void showModel(Object model, String texture) {
		if (model != null)
			try {
				((Mesh) model).getAppearance(0).setTexture(0, new Texture2D((Image2D) Loader.load(texture)[0]));
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	/** A world for kind 51 (n 0) or 52 (n 1): a camera and model n. */
	static Object[] createWorld(int n) {
		World world = new World();
		Camera camera = newCamera();
		world.addChild(camera);
		world.setActiveCamera(camera);
		Node model = readModel("/" + modelNames[n] + ".m3g");
		if (model != null)
			world.addChild(model);
		return new Object[] { world, model, null, null };
	}

	/** Starts the 3-D view: the renderer, and for single models (a world has its own) their camera. */
	static void startModelView(boolean world) {
		view = Graphics3D.getInstance();
		if (!world)
			viewCamera = newCamera();
	}

	/** A camera that sees the 240 x 320 view one unit a pixel, looking down -z from the origin. */
	private static Camera newCamera() {
		Camera camera = new Camera();
		// Parallel view 320 units high at aspect 0.75, so 240 wide: one unit a pixel. The far
		// plane is 640.
		camera.setParallel(HEIGHT, (float) WIDTH / HEIGHT, 1, HEIGHT * 2);
		return camera;
	}

	/** An entity shows a world this frame: the world's animations run on its clock, 50 ms a tick. */
	static void animateWorld(Object[] world, Entity e) {
		((World) world[0]).animate(-e.timer * 50);
	}

	/** Draws model n of the model view at (x, y) of the overlays. */
	static void drawModel(Graphics g, int n, int x, int y) {
		Node model = (Node) models.get("/" + modelNames[n] + ".m3g");
		place(model, x, y);
		// bindTarget and releaseTarget must pair. The finally releases the target even when render
		// throws, because binding an already bound Graphics3D throws on the next frame.
		view.bindTarget(g);
		try {
			view.setCamera(viewCamera, null);
			view.render(model, null);
		} finally {
			view.releaseTarget();
		}
	}

	/** Draws a world with its model at (x, y) of the overlays; a world holds one model, whatever n. */
	static void drawWorld(Graphics g, Object[] world, int n, int x, int y) {
		place((Node) world[1], x, y);
		view.bindTarget(g);
		try {
			view.render((World) world[0]);
		} finally {
			view.releaseTarget();
		}
	}

	/**
	 * Puts a model at (x, y) of the overlays, whose y runs up from the hero's line, 192 px down the
	 * view. While modelTimer runs the model turns in, once round in its 90 ticks.
	 */
	private static void place(Node model, int x, int y) {
		// z -320 is halfway into the camera's 1..640 depth. y + 160 - 192 puts overlay y 0 on the
		// hero's line.
		model.setTranslation(x - WIDTH / 2, y + HEIGHT / 2 - 192, -HEIGHT);
		// 4 degrees a tick: 90 ticks make a full turn.
		model.setOrientation(modelTimer * 4, 0, 1, 0);
	}
}
