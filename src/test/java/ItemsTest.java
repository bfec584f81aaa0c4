import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Pickups, chests, dispensers, gems, the score and the level-up, and the HUD, painted on a headless device. */
public class ItemsTest {
	static final int RIGHT = 0x2000, FIRE = 0x4000;
	static Image screen;
	static Graphics g;
	static Game game;

	@BeforeClass
	public static void device() throws Exception {
		Screen.install();
		game = new Game();
		screen = Image.createImage(Game.WIDTH, Game.HEIGHT);
		g = screen.getGraphics();
	}

	@After
	public void reset() {
		Game.score = Game.playerLevel = 0;
		Hero.baseHealth = 100;
	}

	/** Frames as the game runs them: update, then paint. */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			Game.update();
			game.paint(g);
		}
	}

	static void fire() {
		Game.press(FIRE);
		frames(1);
		Game.release(FIRE);
	}

	static int pixel(int x, int y) {
		int[] p = new int[1];
		screen.getRGB(p, 0, 1, x, y, 1, 1);
		return p[0] & 0xffffff;
	}

	/** The lit pixels of the HUD line between x0 and x1. */
	static int lit(int x0, int x1) {
		int n = 0;
		for (int x = x0; x < x1; x++)
			for (int y = 0; y < Entity.screenOffsetY; y++)
				if (pixel(x, y) != 0)
					n++;
		return n;
	}

	@Test
	public void coinsToHundredRaiseTheLevelAndMaxHealthAndRefillHealth() {
		// Three coins, health and ammo lie on the way; then the coin dispenser runs until 100.
		Hero hero = DamageTest.heroAt(3751);
		hero.hitPoints = 40;
		Game.press(RIGHT);
		frames(45);
		Game.release(RIGHT);
		frames(15);
		assertEquals(3, Game.score);
		assertEquals("health refilled", 100, hero.hitPoints);
		assertEquals("ammo", 2, hero.params[20]);
		hero.hitPoints = 40;
		hero.setPosition(4191 << 8, 527 << 8);
		frames(2);
		fire();
		int i = 0;
		while (Game.playerLevel == 0 && i++ < 2000)
			frames(1);
		assertEquals(1, Game.playerLevel);
		assertEquals("max health up a third", 133, Hero.baseHealth);
		assertEquals("and refilled", 133, hero.hitPoints);
		assertEquals("the cost is paid", 0, Game.score);
		assertEquals(212, hero.animId);
		assertEquals("the world waits", 2, Game.state);
		int coins = CombatTest.count(29);
		frames(20);
		assertEquals("nothing is given meanwhile", coins, CombatTest.count(29));
		frames(15);
		assertEquals(3, Game.state);
		assertEquals(-1, Game.focusIndex);
	}

	@Test
	public void theChestAndABrokenContainerGiveGemsThatScore() {
		// He walks up to the chest, stops and opens it: he steps back to 22 px from it first.
		Hero hero = DamageTest.heroAt(3990);
		Game.press(RIGHT);
		for (int i = 0; i < 30 && hero.params[9] != 506; i++)
			frames(1);
		Game.release(RIGHT);
		assertEquals("the chest is claimed", 506, hero.params[9]);
		for (int i = 0; i < 30 && hero.state != 1; i++)
			frames(1);
		fire();
		int i = 0;
		while (Game.findEntity(506).animId != 25 && i++ < 60)
			frames(1);
		assertEquals("opened", 25, Game.findEntity(506).animId);
		assertTrue("gems sprang out", CombatTest.count(29) >= 9 + 5);

		// A shot's hit breaks the crate into gems.
		hero = DamageTest.heroAt(4257);
		Entity crate = Game.findEntity(509);
		crate.handleAction(10, 0, 5);
		assertEquals(27, crate.animId);
		int gems = CombatTest.count(29) - 9;
		assertTrue(gems >= 5 && gems <= 9);
		i = 0;
		while (Game.score == 0 && i++ < 60)
			frames(1);
		assertTrue("a gem was caught", Game.score > 0);
		assertEquals(Game.score, hero.params[44]);
	}

	@Test
	public void gemsScoreByTheirColour() {
		Hero hero = DamageTest.heroAt(3751);
		Entity item = Game.findEntity(500);
		int[] gems = { 15, 18, 12 };
		for (int k = 0; k < 3; k++) {
			item.setAnim(gems[k]);
			item.applyItemEffect(4);
			assertEquals("gem " + gems[k], (k + 1) * (k + 2) / 2, Game.score);
		}
		assertEquals(6, hero.params[44]);
	}

	@Test
	public void theHudShowsHealthScoreFocusTheKeyDigitAndTheDamageBorder() {
		Hero hero = DamageTest.heroAt(3751);
		Game.focusIndex = -1;
		frames(1);
		assertEquals("nothing in the corner", 0, pixel(Game.WIDTH - 8, 5));
		hero.handleAction(10, 0, 5);
		Hero.applyDamage(3);
		boolean red = false, plain = false;
		for (int i = 0; i < 15; i++) {
			frames(1);
			red |= pixel(1, 160) == 0xff0000;
			plain |= pixel(1, 160) != 0xff0000;
		}
		assertTrue("the border blinks", red && plain);
		frames(2);
		assertTrue(pixel(1, 160) != 0xff0000);
		assertEquals("the focus icon: health", 0xf0d000, pixel(Game.WIDTH - 8, 5));
		assertTrue("the text line", lit(0, 100) > 20);

		// The key panel writes its digit into the HUD entity.
		assertEquals(0, lit(Game.WIDTH - 50, Game.WIDTH - 28));
		Game.hudEntity.params = new int[8];
		Game.hudEntity.animId = 3;
		frames(1);
		assertTrue(lit(Game.WIDTH - 50, Game.WIDTH - 28) > 0);
	}
}
