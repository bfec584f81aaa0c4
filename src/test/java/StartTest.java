import static org.junit.Assert.*;

import org.junit.Test;

/** The start: level 1 loads through Game, the frame loop runs, and the hero walks. */
public class StartTest {
	static final int RIGHT = 0x2000;

	static void frames(int n) {
		for (int i = 0; i < n; i++)
			Game.update();
	}

	@Test
	public void heroWalksRightOnTheFloorWhileRightIsHeld() {
		Game.loadLevel(1);
		Hero hero = Entity.player;
		frames(5);
		int x = hero.posX, y = hero.posY;
		Game.press(RIGHT);
		frames(30);
		Game.release(RIGHT);
		// 40 << 8 is 10240, so the hero must gain more than that in 30 held frames.
		assertTrue("moved right", hero.posX > x + (40 << 8));
		assertEquals("stays on the floor", y, hero.posY);
		frames(20);
		assertEquals("stands again", 1, hero.state);
	}

	@Test
	public void animationStepsByItsTicksAndEndsOnItsLastFrame() {
		Game.loadLevel(1);
		// Hero anim 4 (walk) has 6 frames of 2 ticks each.
		Entity e = new Entity();
		e.frames = Entity.getAnimData(1);
		e.setAnim(4);
		int ticks = 0;
		while (!e.isLastFrame()) {
			e.advanceFrame();
			ticks++;
		}
		assertEquals(5, e.animStep);
		// Six frames of two ticks make 12; the last frame is reached after 11 advances, and the
		// 12th wraps.
		assertEquals(11, ticks);
		e.advanceFrame();
		assertEquals("wraps to the first frame", 0, e.animStep);
	}
}
