/*
 * Drives the level-1 hero through climbing moves and checks his state, animation and position
 * after each one. Each test places him with MovesTest.start, presses and releases key bits, and
 * calls MovesTest.runUntil, which runs frames up to a limit and reports whether its condition came
 * true. The states checked are the ones the messages name: 23 on the ladder, 10 hanging, 1
 * standing and 19 on the rope.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The hero climbing in level 1 (columns 10-99): ledges, the pit, the ladder and the rope. */
public class ClimbingTest {
	/**
	 * Positions are fixed point with 8 fraction bits, so TILE is 22 px (22 << 8 = 5632). A hero
	 * standing on row r has posY r * TILE + 5376, which adds 21 px.
	 */
	static final int UP = 0x400, DOWN = 0x800, LEFT = 0x1000, RIGHT = 0x2000, UP_RIGHT = 8, TILE = 5632;

	/**
	 * The key is released only after the update, so exactly one frame sees it down.
	 */
	static void tap(int key) {
		Game.press(key);
		Game.update();
		Game.release(key);
	}

	@Test
	public void climbingALadderThenARopeUpAndOff() {
		// The valley floor under the ladder; the platform at its top, the rope beside it.
		Hero hero = MovesTest.start(87, 27);
		Entity rope = Game.findEntity(300);
		Game.press(UP);
		assertTrue("hops onto the ladder", MovesTest.runUntil(30, () -> hero.state == 23));
		assertTrue("hangs from the platform at the top", MovesTest.runUntil(150, () -> hero.state == 10));
		assertTrue(MovesTest.runUntil(5, () -> hero.animId == 29));
		Game.release(UP);
		assertTrue("stands on the platform", MovesTest.runUntil(30, () -> hero.state == 1));
		assertEquals(18 * TILE + 5376, hero.posY);

		Game.press(UP);
		assertTrue("hops onto the rope", MovesTest.runUntil(20, () -> hero.state == 19));
		assertSame(hero, rope.target);
		// Both values are taken before the climb, so the checks below can only pass if the hero
		// moved.
		int grip = rope.params[14], y = hero.posY;
		assertTrue("climbs up", MovesTest.runUntil(80, () -> rope.params[14] < grip));
		Game.release(UP);
		// The condition is never true, so this just runs 5 frames for the hero to settle after the
		// release.
		MovesTest.runUntil(5, () -> false);
		assertTrue(hero.posY < y);

		// Swings: right held while left of the pivot, left while right of it, up to 40 degrees.
		int[] held = { 0 };
		assertTrue("swings", MovesTest.runUntil(300, () -> {
			int key = rope.params[13] <= 0 ? RIGHT : LEFT;
			if (key != held[0]) {
				Game.release(held[0]);
				Game.press(held[0] = key);
			}
			// The loop stops once params[13] passes 40 << 8 (10240) and params[15] is positive.
			return rope.params[13] > 40 << 8 && rope.params[15] > 0;
		}));
		Game.release(held[0]);
		Game.update();
		// UP_RIGHT is its own key bit (8), not UP | RIGHT.
		tap(UP_RIGHT);
		assertNull("off the rope", rope.target);
		assertTrue("lands on the far side", MovesTest.runUntil(60, () -> hero.state == 1));
		assertEquals(23 * TILE + 5376, hero.posY);
		assertTrue(hero.posX >= 96 * TILE);
	}

	@Test
	public void climbingDownALadderEndsStandingBelowIt() {
		Hero hero = MovesTest.start(87, 27);
		tap(UP);
		assertTrue(MovesTest.runUntil(30, () -> hero.state == 23));
		MovesTest.runUntil(40, () -> false);
		int y = hero.posY;
		Game.press(DOWN);
		assertTrue("climbs down", MovesTest.runUntil(10, () -> hero.posY > y));
		assertTrue("steps off at the foot", MovesTest.runUntil(60, () -> hero.state == 1));
		MovesTest.runUntil(2, () -> false);
		assertEquals(27 * TILE + 5376, hero.posY);
	}

	@Test
	public void climbingLedgesFourAndFiveHighByHangingFromThem() {
		// In front of the tower: wall A is 4 high, wall B on it 5 more.
		Hero hero = MovesTest.start(58, 23);
		// Wall A is hung from at row 23 and topped at row 19, four rows; wall B is hung from at
		// row 18 and topped at row 14, five rows.
		int[] hang = { 23, 18 }, top = { 19, 14 };
		for (int i = 0; i < 2; i++) {
			// The loop index is copied into n because the lambdas need a variable that is never
			// reassigned.
			int n = i;
			tap(UP);
			assertTrue("jumps to hang", MovesTest.runUntil(20, () -> hero.state == 10));
			assertEquals("hangs", hang[n], hero.posY / TILE);
			tap(UP);
			assertTrue("climbs up", MovesTest.runUntil(30, () -> hero.state == 1));
			assertEquals("stands on the ledge", top[n] * TILE + 5376, hero.posY);
		}
	}

	@Test
	public void hangingOverThePitTheBackKeyClimbsOutOnTheFarSide() {
		Hero hero = MovesTest.start(53, 23);
		Game.press(RIGHT);
		assertTrue("hangs from the edge", MovesTest.runUntil(40, () -> hero.state == 10));
		Game.release(RIGHT);
		assertEquals("above the pit's floor", 27, hero.posY / TILE);
		MovesTest.runUntil(3, () -> false);
		tap(RIGHT);
		assertTrue(MovesTest.runUntil(30, () -> hero.state == 1));
		assertEquals("on the far side", 23 * TILE + 5376, hero.posY);
		assertTrue(hero.posX >= 57 * TILE);
	}
}
