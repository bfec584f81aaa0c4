import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** The hero on foot in level 1 (columns 10-99): steps, drops, falls, slides and swimming. */
public class MovesTest {
	static final int RIGHT = 0x2000, TILE = 5632;

	static Hero start(int col, int feetRow) {
		Game.loadLevel(1);
		Hero hero = Entity.player;
		hero.setPosition(col * TILE, feetRow * TILE + 5376);
		return hero;
	}

	static boolean runUntil(int max, BooleanSupplier done) {
		for (int i = 0; i < max; i++) {
			Game.update();
			if (done.getAsBoolean())
				return true;
		}
		return false;
	}

	static boolean solid(int col, int row) {
		return Entity.isBlockingTile(Game.tileAt(col, row));
	}

	@Test
	public void walkingIntoATwoTileStepEndsOnTopOfIt() {
		// On the 1-high step (columns 16-18); the 2-high one (top row 21) starts at column 19.
		Hero hero = start(17, 22);
		Game.press(RIGHT);
		assertTrue("steps up 2", runUntil(40, () -> hero.animId == 24));
		Game.release(RIGHT);
		assertTrue("the step-up ends", runUntil(20, () -> hero.state == 1));
		assertEquals("feet on top of the step", 20 * TILE + 5376, hero.posY);
		int col = (hero.posX + 2816) / TILE;
		assertTrue("both feet on the step", solid(col - 1, 21) && solid(col, 21));
	}

	@Test
	public void walkingOffAnEdgeDropsOneTwoOrThreeRowsAndHangsAboveMore() {
		// The top of the 3-high step; the ledges below it are 3, 2 and 1 rows lower.
		Hero hero = start(23, 17);
		Game.press(RIGHT);
		int[] anims = { 38, 37, 36 };
		int[] rows = { 20, 22, 23 };
		for (int i = 0; i < 3; i++) {
			int anim = anims[i];
			assertTrue("drop anim " + anim, runUntil(60, () -> hero.animId == anim));
			assertTrue(runUntil(30, () -> hero.state != 0));
			assertEquals("lands on the ledge below", rows[i] * TILE + 5376, hero.posY);
		}
		// The tower top over the pool: no floor within 4 rows, so the hero hangs from the edge.
		hero.setPosition(62 * TILE, 14 * TILE + 5376);
		assertTrue("hangs", runUntil(60, () -> hero.state == 10));
		assertEquals("hands at the ledge, feet 4 rows lower", 18, hero.posY / TILE);
		assertEquals("faces the wall", 1, hero.flags & 1);
		// Letting go falls along the wall face (not a ledge) into the pool.
		Game.release(RIGHT);
		Game.press(0x800);
		assertTrue("falls into the water", runUntil(60, () -> hero.state == 17));
	}

	@Test
	public void fallHeightsGiveALandingAHardLandingOrDamage() {
		int[] rows = { 3, 6, 10 };
		int[] anims = { 16, 126, 126 };
		int[] health = { 100, 100, 40 };
		for (int i = 0; i < rows.length; i++) {
			Hero hero = start(12, 23 - rows[i]);
			assertTrue(runUntil(60, () -> hero.state == 0));
			assertEquals(rows[i] + " rows", anims[i], hero.animId);
			assertEquals(rows[i] + " rows", health[i], hero.hitPoints);
			assertEquals(23 * TILE + 5376, hero.posY);
		}
	}

	@Test
	public void slidingDownASlopeEndsStandingAtItsFoot() {
		Hero hero = start(78, 23);
		Game.press(RIGHT);
		assertTrue("slides", runUntil(20, () -> hero.state == 16));
		Game.release(RIGHT);
		assertTrue("ends standing at the foot", runUntil(60, () -> hero.state == 1 && hero.posX >= 85 * TILE));
		assertEquals("on the valley floor", 27 * TILE + 5376, hero.posY);
	}

	@Test
	public void swimmingDriftsWithTheCurrentAndDrownsAfterFiveFramesUnder() {
		// Dropped above the pool: the part flowing right, then the part flowing left.
		Hero hero = start(65, 20);
		assertTrue("swims", runUntil(40, () -> hero.state == 17));
		int x = hero.posX;
		runUntil(4, () -> false);
		assertEquals("drifts right", x + 4 * 768, hero.posX);
		hero.setPosition(71 * TILE, hero.posY);
		runUntil(4, () -> false);
		assertEquals("drifts left", 71 * TILE - 4 * 768, hero.posX);
		// Held at the bottom, head and feet under water.
		hero.setPosition(70 * TILE, 29 * TILE + 5376);
		runUntil(4, () -> false);
		assertEquals("4 frames under", 17, hero.state);
		Game.update();
		assertEquals("drowned", 2, hero.state);
	}
}
