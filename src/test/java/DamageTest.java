import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Damage and death: hits, hazard damage, the death and the restart at the checkpoint (level 1, columns 170-219). */
public class DamageTest {
	static final int RIGHT = 0x2000, DOWN = 0x800, FIRE = 0x4000;

	static void frames(int n) {
		for (int i = 0; i < n; i++)
			Game.update();
	}

	/** Puts the hero on the floor at a pixel x of level 1 and lets him settle. */
	static Hero heroAt(int x) {
		Game.loadLevel(1);
		Hero hero = Entity.player;
		hero.setPosition(x << 8, 527 << 8);
		Game.refreshView();
		// Two frames for the hero to settle on the floor.
		frames(2);
		return hero;
	}

	/** Runs frames until the life ends and the level is loaded again (a new hero). */
	static Hero untilRestart(Hero hero, int max) {
		// A restart replaces Entity.player, so a change of identity marks the new life. max bounds
		// the wait.
		for (int i = 0; i < max && Entity.player == hero; i++)
			Game.update();
		assertNotSame("the life ended", hero, Entity.player);
		return Entity.player;
	}

	@After
	public void reset() {
		Game.rank = 0;
		Hero.baseHealth = 100;
	}

	@Test
	public void hazardHitLowersHealthAndALethalHitRestartsTheLifeAtTheCheckpoint() {
		Hero hero = heroAt(3751);
		// Walk over three coins, health, ammo and the checkpoint (x 3993), then stop.
		Game.press(RIGHT);
		frames(70);
		Game.release(RIGHT);
		frames(10);
		assertEquals("the checkpoint is reached", 1, Game.findEntity(505).animId);
		int ammo = hero.params[20];
		assertEquals(2, ammo);

		// Source 2 costs 20, per the table in the cooldown test.
		Hero.applyDamage(2);
		assertEquals("a hazard hit lowers health", 80, hero.hitPoints);
		assertEquals("and starts the damage border", 15, Entity.damageTimer);
		frames(15);
		assertEquals("which the loop counts down", 0, Entity.damageTimer);

		// After the checkpoint: start the gem dispenser, then a lethal hit.
		hero.setPosition(4125 << 8, 527 << 8);
		frames(2);
		Game.press(FIRE);
		frames(1);
		Game.release(FIRE);
		assertEquals(10, Game.findEntity(507).animId);
		// 999 kills through any health.
		hero.handleAction(999, 0, 5);
		frames(1);
		assertEquals("dying", 2, hero.state);

		Hero next = untilRestart(hero, 100);
		// Within 20 px of the checkpoint's x.
		assertEquals("back at the checkpoint", 3993, next.posX >> 8, 20);
		assertEquals(527, next.posY >> 8);
		assertEquals("a new life has full health", 100, next.hitPoints);
		assertEquals("the hero's state as saved", ammo, next.params[20]);
		assertNull("the coins taken before it stay taken", Game.findEntity(500));
		assertEquals("the checkpoint stays reached", 1, Game.findEntity(505).animId);
		assertEquals("the dispenser is as it was at the checkpoint", 8, Game.findEntity(507).animId);
	}

	@Test
	public void spikesPitAndDrowningEachEndTheLife() {
		// The spike pit (columns 198-199): hang from its edge, let go and land on the spikes.
		Hero hero = heroAt(4378);
		frames(10);
		assertEquals("caught the edge", 10, hero.state);
		Game.press(DOWN);
		frames(3);
		Game.release(DOWN);
		untilRestart(hero, 100);

		// The pit (columns 204-205): its bottom sends the hero to state 30, falling off the screen.
		hero = heroAt(4510);
		frames(10);
		Game.press(DOWN);
		frames(3);
		Game.release(DOWN);
		boolean fell = false;
		for (int i = 0; i < 100 && Entity.player == hero; i++) {
			Game.update();
			fell |= hero.state == 30;
		}
		assertTrue(fell);
		assertNotSame(hero, Entity.player);

		// Flooded up to a ceiling, the hero is under water five frames and drowns.
		hero = heroAt(451);
		// Columns 18-23 get a ceiling (tile 1) at row 16 and water (tile 7) in rows 17-23. The
		// hero at 451, 472 px is in column 20, row 21 (22-px tiles).
		for (int c = 18; c <= 23; c++) {
			Game.setTile(c, 16, 1);
			for (int r = 17; r <= 23; r++)
				Game.setTile(c, r, 7);
		}
		hero.setPosition(451 << 8, 472 << 8);
		for (int i = 0; i < 40 && hero.state != 2; i++)
			Game.update();
		// params[18] counts his frames under water.
		assertEquals("drowned", 5, hero.params[18]);
		assertTrue("hidden", (hero.flags & 0x800000) != 0);
		untilRestart(hero, 100);
	}

	@Test
	public void invulnerabilityBlocksASecondHitBut999PassesAndDeathIsAKnockdown() {
		Hero hero = heroAt(3751);
		hero.handleAction(10, 0, 5);
		assertEquals(90, hero.hitPoints);
		assertEquals("knocked back", 3, hero.state);
		assertEquals(45, hero.animId);
		assertEquals(6, Game.focusIndex);
		// Still inside the 15 frames the first hit started.
		hero.handleAction(10, 0, 5);
		assertEquals("blocked by the 15 frames", 90, hero.hitPoints);
		frames(15);
		hero.handleAction(10, 0, 13);
		assertEquals("passes once they ran out", 80, hero.hitPoints);
		// The hit just taken starts a new cooldown, so this one is blocked.
		hero.handleAction(5, 0, 5);
		assertEquals(80, hero.hitPoints);
		hero.handleAction(999, 0, 5);
		assertTrue(hero.hitPoints <= 0);
		assertEquals(47, hero.animId);

		// Cause 17 keeps one health point and plays its own death, which ends in state 33.
		hero = heroAt(3751);
		hero.handleAction(999, 0, 17);
		assertEquals(1, hero.hitPoints);
		assertEquals(222, hero.animId);
		untilRestart(hero, 100);
	}

	@Test
	public void applyDamageAmountsPerSourceWithAFifteenFrameCooldown() {
		// Indexed by source, 0 to 4.
		int[] amounts = { 10, 10, 20, 5, 3 };
		for (int source = 0; source < amounts.length; source++) {
			Hero hero = heroAt(3751);
			Hero.applyDamage(source);
			assertEquals("source " + source, 100 - amounts[source], hero.hitPoints);
			// Frame 14 still cools down. The 15th ends it.
			frames(14);
			Hero.applyDamage(source);
			assertEquals("still cooling down", 100 - amounts[source], hero.hitPoints);
			frames(1);
			Hero.applyDamage(source);
			assertEquals(100 - 2 * amounts[source], hero.hitPoints);
		}
		Hero hero = heroAt(3751);
		Hero.applyDamage(5);
		assertEquals("source 5 kills, down to 0", 0, hero.hitPoints);
		untilRestart(hero, 100);
	}

	@Test
	public void rankHalvesOrQuartersMaxHealth() {
		Game.rank = 1;
		assertEquals(50, heroAt(3751).hitPoints);
		assertEquals(50, Hero.baseHealth);
		// baseHealth keeps the halved value, so it goes back to 100 before the rank 2 case.
		Hero.baseHealth = 100;
		Game.rank = 2;
		assertEquals(25, heroAt(3751).hitPoints);
		assertEquals(25, Hero.baseHealth);
	}

	@Test
	public void saveStateAndLoadStateRoundTrip() {
		Hero hero = heroAt(3751);
		Entity chest = Game.findEntity(506);
		chest.setAnim(24);
		chest.animStep = 3;
		chest.timer = -7;
		chest.flags |= 1;
		// The state is restored below after everything is changed. params[3] comes back as -1, not
		// the 9 set in between.
		int[] saved = chest.saveState();
		chest.setPosition(0, 0);
		chest.setAnim(22);
		chest.timer = 5;
		chest.flags &= ~1;
		chest.params[3] = 9;
		chest.loadState(saved);
		// 4059 px is the chest's place in the level.
		assertEquals(4059 << 8, chest.posX);
		assertEquals(24, chest.animId);
		assertEquals(3, chest.animStep);
		assertEquals(-7, chest.timer);
		assertEquals(1, chest.flags & 1);
		assertEquals(-1, chest.params[3]);

		hero.params[20] = 4;
		hero.state = 5;
		saved = hero.saveState();
		hero.params[20] = 0;
		hero.state = 1;
		hero.loadState(saved);
		assertEquals(4, hero.params[20]);
		assertEquals(5, hero.state);
	}
}
