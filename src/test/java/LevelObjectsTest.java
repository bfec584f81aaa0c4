/*
 * Drives level 1's objects through Game's own frame loop on a headless device and checks where the
 * hero, the entities, the camera and the game state end up. Each test starts by loading level 1,
 * mostly through heroAt, and then moves time on only with frames or press. Positions given in
 * pixels are shifted left by 8 to match the units of posX and posY, and shifted back by 8 when
 * compared. An entity that e no longer finds has been removed, and the tests read that as used,
 * broken or fired.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The level objects, the cutscene and the level sequence of level 1 (columns 240-348), driven
 * through Game: each frame is Game.update() and then Game's paint, where platforms take riders.
 */
public class LevelObjectsTest {
	/**
	 * Key masks given to Game.press and Game.release; a key stays down until it is released.
	 */
	static final int UP = 0x400, DOWN = 0x800, LEFT = 0x1000, RIGHT = 0x2000, FIRE = 0x4000;
	static Game game;
	static Graphics g;

	/**
	 * Screen.install runs first so that the MicroEmulator device is set before Game and the image
	 * are created.
	 */
	@BeforeClass
	public static void installDevice() throws Exception {
		Screen.install();
		game = new Game();
		g = Image.createImage(Game.WIDTH, Game.HEIGHT).getGraphics();
	}

	/**
	 * Every helper that moves time on goes through here, so that paint runs after each update; an
	 * update alone would leave platforms without their riders.
	 */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			Game.update();
			game.paint(g);
		}
	}

	/**
	 * The key is down for exactly n updates and is up again afterwards, so later frames run with
	 * no input.
	 */
	static void press(int key, int n) {
		Game.press(key);
		frames(n);
		Game.release(key);
	}

	/** Level 1 with the hero standing at (x, y) px. */
	static Hero heroAt(int x, int y) {
		Game.loadLevel(1);
		Hero hero = Entity.player;
		hero.setPosition(x << 8, y << 8);
		Game.refreshView();
		frames(1);
		return hero;
	}

	static Entity e(int id) {
		return Game.findEntity(id);
	}

	@Test
	public void thePlatformCarriesTheHeroAcrossThePit() {
		Hero hero = heroAt(5720, 527);
		Entity platform = e(606);
		Game.press(RIGHT);
		// This stops on the first frame he has a rider and gives up after 12; assertSame then
		// shows which of the two happened.
		for (int i = 0; i < 12 && hero.rider == null; i++)
			frames(1);
		Game.release(RIGHT);
		assertSame("walked onto it", platform, hero.rider);
		frames(130);
		assertSame(platform, hero.rider);
		assertTrue("carried over the pit", hero.posX > (5960 << 8));
		// The expected value is one pixel (256) above the platform's top bound, with a tolerance
		// of 6 px.
		assertEquals("on its top", platform.bounds[1] - 256, hero.posY, 6 << 8);
	}

	@Test
	public void theOrbitLiftsTheHeroAndTheLiftTakesHimDown() {
		Hero hero = heroAt(6088, 527);
		frames(90);
		assertSame(e(608), hero.rider);
		assertTrue("lifted", hero.posY < (480 << 8));
		hero = heroAt(6320, 373);
		Entity lift = e(609);
		Game.press(RIGHT);
		// He walks until 6356 px or for 20 frames at most; the loop below then waits up to 150
		// frames for him to sink to the floor.
		for (int i = 0; i < 20 && hero.posX < (6356 << 8); i++)
			frames(1);
		Game.release(RIGHT);
		for (int i = 0; i < 150 && hero.posY < (526 << 8); i++)
			frames(1);
		assertSame(lift, hero.rider);
		assertEquals("down at the floor", 527, hero.posY >> 8, 1);
	}

	@Test
	public void anOrbitWhoseCentreIsMissingStaysWhereItIs() {
		// This test loads the level without a frame so that params[6] is changed before the orbit
		// first updates.
		Game.loadLevel(1);
		Entity.player.setPosition(6088 << 8, 527 << 8);
		Game.refreshView();
		Entity orbit = e(608);
		int x = orbit.posX;
		orbit.params[6] = 555 << 8;
		frames(3);
		assertEquals(x, orbit.posX);
	}

	@Test
	public void fallingHazardsHitTheHeroBelowThem() {
		Hero hero = heroAt(6754, 527);
		// heroAt's setup frame runs away from the hazards; only then is he placed under the first
		// one.
		hero.setPosition(6809 << 8, 527 << 8);
		frames(25);
		assertEquals("the trap chain's follower", 90, hero.hitPoints);
		hero = heroAt(6875, 527);
		frames(49);
		assertEquals("the periodic hazard", 90, hero.hitPoints);
		assertSame("its marker", e(618), e(619).target);
		hero = heroAt(6886, 527);
		hero.setPosition(6941 << 8, 527 << 8);
		// The camera's y is read before the block starts to fall, so a rise shows as a smaller
		// value.
		int cameraY = Game.cameraY;
		frames(20);
		assertTrue("the falling block pulls the camera up", Game.cameraY < cameraY);
		frames(5);
		assertTrue("and crushes the hero", hero.hitPoints <= 0);
	}

	@Test
	public void theArenaHoldsTheCameraUntilItsCrusherIsBroken() {
		Hero hero = heroAt(6400, 527);
		// The run's stop carries him 10 px on; he stops clear of the crusher rolling at him.
		press(RIGHT, 32);
		frames(10);
		assertSame(e(614), Game.cameraLock);
		assertTrue("clamped", Game.cameraX >= 6424 && Game.cameraX <= 6448);
		assertNull("the crusher broke the crate", e(612));
		// Two entities of kind 46 are expected once the arena has closed.
		int walls = 0;
		for (int i = 0; i < Game.entityCount; i++)
			if (Game.entities[i].kind == 46)
				walls++;
		assertEquals(2, walls);
		press(LEFT, 34);
		// This allows 2 px of slack around 6424 + 33 = 6457 px.
		assertEquals("kept 33 px inside the zone's left edge", 6424 + 33, hero.posX >> 8, 2);
		Entity crusher = e(610);
		assertEquals("rolling", 1, crusher.animId);
		// This is the same call the other tests use to land a shot's hit on an entity.
		crusher.handleAction(10, 0, 5);
		frames(15);
		assertNull("broken", e(610));
		assertNull("the all-dead gate fired", e(613));
		assertNull("released", Game.cameraLock);
		assertEquals(0, Game.cameraMinX);
		hero.setPosition(6800 << 8, 527 << 8);
		frames(30);
		assertTrue("the camera follows again", Game.cameraX > 6500);
	}

	@Test
	public void thePushBlockSlidesUpToTheWall() {
		heroAt(7200, 527);
		Entity block = e(628);
		Game.press(RIGHT);
		frames(20);
		// After 20 frames of pushing, the block must be past 7280 px; it has 60 more frames to
		// reach the wall.
		assertTrue("pushed", block.posX > (7280 << 8));
		frames(60);
		Game.release(RIGHT);
		// It stops one pixel clear of the wall (column 334 starts at 7348 px).
		assertEquals("stopped at the wall", 7347, block.bounds[2] >> 8);
	}

	@Test
	public void theBridgeTheGrabAndTheLedgeAnswerTheHero() {
		heroAt(5440, 527);
		Entity bridge = e(602);
		Game.press(RIGHT);
		frames(25);
		// The bridge shows the sag only while its anim stays in the band 3 to 18.
		assertTrue("sags under the hero", bridge.animId >= 3 && bridge.animId <= 18);
		Game.release(RIGHT);
		Hero hero = heroAt(6237, 350);
		// Bit 0 of flags is his facing, so the grab must flip it from 0 to 1 or from 1 to 0.
		int facing = hero.flags & 1;
		frames(28);
		assertEquals("the grab turned him round", 1 - facing, hero.flags & 1);
		// Off the step's edge he hangs with his feet 3 rows under it; the ledge sits below them.
		hero = heroAt(7051, 483);
		press(RIGHT, 8);
		frames(20);
		assertEquals("hangs", 10, hero.state);
		// Tile 1 must sit at column 322, row 26 while he hangs there.
		assertEquals("holds while he hangs", 1, Game.tileAt(322, 26));
		// Its anims end by giving its tiles the tile he holds (the step's), so it stays.
		frames(30);
		// DOWN held for two frames makes him let go.
		press(DOWN, 2);
		frames(4);
		assertEquals("he lets go onto it, not into the pit", 1, hero.state);
		assertEquals(571, hero.posY >> 8);
	}

	@Test
	public void theDoorOpensAndTheSignalTakesTheHeroThroughTheWall() {
		Hero hero = heroAt(5580, 527);
		// This gives the door the sign (601) as its target before he reaches it.
		e(603).params[2] = 601;
		press(RIGHT, 6);
		// Through the door (given a target, the sign) he runs on and stops (anim 102) by the
		// signal, then presses up.
		frames(32);
		assertNull("the door is used", e(603));
		press(UP, 2);
		assertEquals("fading out", 2, Game.state);
		frames(60);
		assertEquals(5720, hero.posX >> 8);
		assertEquals(3, Game.state);
		assertEquals("fading in", 2, Game.fadeMode);
	}

	@Test
	public void thePlatesLightTheSwitchesAndTheGateLaysTheBridge() {
		Hero hero = heroAt(7005, 527);
		frames(3);
		assertTrue(e(624).isActivated());
		assertNotNull("one of two is not enough", e(626));
		hero.setPosition(7051 << 8, 483 << 8);
		frames(3);
		assertNull(e(626));
		for (int c = 322; c <= 326; c++)
			assertEquals(41, Game.tileAt(c, 24));
	}

	@Test
	public void theKeyPanelPagesThroughAndLetsTheHeroGo() {
		Hero hero = heroAt(5330, 527);
		press(RIGHT, 4);
		// The run's stop (anim 102) carries him on 10 px after the panel took the keys.
		frames(6);
		// His x is read once the run's stop has carried him on; 10 frames of RIGHT must then leave
		// it unchanged.
		int x = hero.posX;
		press(RIGHT, 10);
		assertEquals("keys held", x, hero.posX);
		// Four single-frame FIRE presses, two frames apart, page through the panel until it is
		// removed.
		for (int i = 0; i < 4; i++) {
			press(FIRE, 1);
			frames(2);
		}
		assertNull(e(600));
		assertEquals(0, Hero.ignoreMask);
		press(RIGHT, 10);
		assertTrue(hero.posX > x);
	}

	@Test
	public void theSignDriftsSlowerThanTheCamera() {
		Hero hero = heroAt(5200, 527);
		Entity sign = e(601);
		frames(3);
		// The sign's posX is fixed point while cameraX is in pixels, so the sign's change is
		// shifted down by 8 before the two are compared.
		int sx = sign.posX, cx = Game.cameraX;
		hero.setPosition(5300 << 8, 527 << 8);
		frames(30);
		int moved = (sign.posX - sx) >> 8, camera = Game.cameraX - cx;
		assertTrue(moved > 0 && moved < camera);
	}

	@Test
	public void thePromptStartsACutsceneThatCountsAndEnds() {
		Hero hero = heroAt(7420, 527);
		Entity director = e(631), actor = e(632), follower = e(633), platform = e(606);
		frames(2);
		press(UP, 2);
		assertSame(director, Entity.cutsceneDirector);
		// The director counts in params[2]; after the UP press it must still be above 20, and it
		// reaches -1 once the cutscene has ended.
		assertTrue("counting from 20", director.params[2] > 20);
		assertEquals(3, Game.cutsceneActorCount);
		assertSame("the follower joins it", follower, Game.cutsceneActors[1]);
		assertNull("the prompt is used", e(630));
		int px = platform.posX;
		press(RIGHT, 10);
		assertEquals("keys locked", 7420, hero.posX >> 8);
		assertEquals("others wait", px, platform.posX);
		// CUTSCENE_FRAMES frames take the count to its end.
		frames(Game.CUTSCENE_FRAMES);
		assertEquals(-1, director.params[2]);
		assertEquals(3, Game.state);
		assertEquals(0, Hero.ignoreMask);
		assertNotNull(actor);
		press(RIGHT, 10);
		assertTrue(hero.posX > (7420 << 8));
	}

	@Test
	public void theExitFadesOutThenLoadsTheNextLevel() {
		Hero hero = heroAt(7530, 527);
		Game.press(RIGHT);
		// This waits for the fade, state 2, for up to 40 frames; the next level is loaded only
		// after the 51 frames that follow.
		for (int i = 0; i < 40 && Game.state != 2; i++)
			frames(1);
		Game.release(RIGHT);
		assertTrue("the sparks started", e(636).isActivated());
		assertEquals("fading", 2, Game.state);
		assertEquals(1, Game.level);
		frames(51);
		assertEquals("level 2", 2, Game.level);
		assertEquals("the driving level: the hero is the car", 100, Entity.player.kind);
		assertNotSame(hero, Entity.player);
		// This puts the game back on level 1; one frame later the state is 3 again.
		Game.jumpToLevel(1);
		frames(1);
		assertEquals(1, Game.level);
		assertEquals(3, Game.state);
	}
}
