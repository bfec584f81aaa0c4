/*
 * Tests the 3-D model view of level 1 on a headless device and records everything written to
 * System.err while levels load and frames paint. An empty string means that no fault was printed,
 * and faults counts the NullPointerExceptions that paint caught. heroAt and frames both put
 * System.err back in a finally block, so a throw cannot leave it redirected. After each test,
 * RIGHT is released and modelNames is restored from a copy, because one test swaps in names of
 * models that do not exist.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The 3-D model view in level 1, columns 220-239: the head (kind 31, id 800), the two statue zones
 * (kind 51, 801 and 802) and the drone (kind 52, 806) that joins in the cutscene, painted headless.
 */
public class ModelViewTest {
	static final int RIGHT = 0x2000;
	/**
	 * This copy is taken when the class loads, before any test replaces the names.
	 */
	static final String[] NAMES = Game.modelNames.clone();
	static Game game;
	static Image screen;

	@BeforeClass
	public static void installDevice() throws Exception {
		Screen.install();
		game = new Game();
		screen = Image.createImage(Game.WIDTH, Game.HEIGHT);
	}

	@After
	public void restore() {
		Game.release(RIGHT);
		Game.modelNames = NAMES.clone();
	}

	/** Loads level 1 with the hero at x on the floor; returns what it printed to System.err. */
	static String heroAt(int x) {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on, so each line printed reaches the buffer before toString reads it.
		System.setErr(new PrintStream(out, true));
		try {
			Game.loadLevel(1);
			// His y stays where it is; only x is set, in pixels shifted up by 8.
			Entity.player.setPosition(x << 8, Entity.player.posY);
			Game.refreshView();
		} finally {
			System.setErr(err);
		}
		return out.toString();
	}

	/** Runs n frames, painting each; returns what the paint's overlay catch printed. */
	static String frames(int n) {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			for (int i = 0; i < n; i++) {
				Game.update();
				game.paint(screen.getGraphics());
			}
		} finally {
			System.setErr(err);
		}
		return out.toString();
	}

	static int faults(String printed) {
		// The limit of -1 keeps trailing empty pieces, so the number of pieces minus one is the
		// number of times the name appears. For example, "x NullPointerException" gives 2 pieces
		// and a count of 1.
		return printed.split("NullPointerException", -1).length - 1;
	}

	@Test
	public void theHeadLoadsAndItsViewTurnsInWhileTheTimerCountsDownFrom90() {
		assertEquals("", heroAt(4860));
		assertEquals(31, Game.findEntity(800).kind);
		assertEquals(90, Game.modelTimer);
		assertEquals("the head, the zones and the renderer draw without a fault", "", frames(1));
		// One frame takes the timer from 90 to 89 and 88 more take it to 1; after three more it
		// stays at 0.
		assertEquals(89, Game.modelTimer);
		frames(88);
		assertEquals(1, Game.modelTimer);
		frames(3);
		assertEquals("stops at 0", 0, Game.modelTimer);
	}

	@Test
	public void eachZoneTheHeroWalksIntoTakesAWorldOfItsOwn() {
		heroAt(4900);
		Entity first = Game.findEntity(801), second = Game.findEntity(802);
		assertNotSame(Game.primaryWorld, Game.secondaryWorld);
		Game.press(RIGHT);
		String printed = "";
		// This stops once the second zone is in secondaryWorld[3], or after 150 frames.
		for (int i = 0; i < 150 && Game.secondaryWorld[3] != second; i++)
			printed += frames(1);
		assertSame(first, Game.primaryWorld[3]);
		assertSame(second, Game.secondaryWorld[3]);
		assertEquals("", printed);
	}

	@Test
	public void theDroneJoinsInTheCutsceneFollowsTheHeroAndStays() {
		heroAt(5100);
		Hero hero = Entity.player;
		Entity drone = Game.findEntity(806);
		assertFalse(drone.isActive());
		Game.press(RIGHT);
		for (int i = 0; i < 60 && Entity.cutsceneDirector == null; i++)
			frames(1);
		assertTrue("the trigger started the cutscene", Entity.cutsceneDirector.params[2] >= 20);
		assertTrue(drone.isActive());
		int x = hero.posX, dx = drone.posX - x;
		assertEquals("", frames(8));
		assertTrue("the hero walked on", hero.posX > x + (8 << 8));
		// The offset must match exactly, so the drone moved by the hero's own amount in each of
		// the 8 frames.
		assertEquals("keeps its place by the hero", dx, drone.posX - hero.posX);
		Game.release(RIGHT);
		assertEquals("", frames(Game.CUTSCENE_FRAMES + 10));
		assertEquals("the cutscene is over", -1, Entity.cutsceneDirector.params[2]);
	}

	@Test
	public void aMissingModelFailsOnlyItsOwnOverlayInsidePaintAndTheGameGoesOn() {
		try {
			// This checks first that M3G's Loader throws an IOException for a missing resource,
			// which is the case the overlays must survive.
			Loader.load("/nothing.m3g");
			fail("M3G's loader fails on a missing resource");
		} catch (IOException e) {
		}
		Game.modelNames = new String[] { "statue", "nothing", "nothing" };
		assertTrue("the level loads", heroAt(5100).indexOf("cannot read /nothing.m3g") >= 0);
		Hero hero = Entity.player;
		String printed = frames(1);
		assertEquals("the head's overlay fails inside paint's try: " + printed, 1, faults(printed));
		// Screen coordinates are world pixels minus the camera, plus the HUD's offset in y; the
		// sampled pixel is 20 px above his feet.
		int x = (hero.posX >> 8) - Game.cameraX, y = (hero.posY >> 8) + Entity.screenOffsetY - Game.cameraY;
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y - 20, 1, 1);
		assertEquals("the hero, painted after the head", 0x3070e0, rgb[0] & 0xffffff);
		Game.press(RIGHT);
		for (int i = 0; i < 60 && Entity.cutsceneDirector == null; i++)
			frames(1);
		// Level 1 holds two drones: 806 here and the follower 633 of the cutscene at columns 240-348.
		assertEquals("the drones' too, once the cutscene shows them", 3, faults(frames(1)));
		Graphics g = screen.getGraphics();
		// Binding and then releasing the target must not throw, which shows that the faulting
		// paints did not leave Graphics3D bound.
		Graphics3D.getInstance().bindTarget(g);
		Graphics3D.getInstance().releaseTarget();
	}
}
