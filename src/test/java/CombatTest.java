/*
 * Plays the level-1 combat scenes by placing the hero, pressing keys and stepping Game.update
 * frame by frame, then checks the health, states, animations and entity counts that result.
 * Enemies are picked by the number passed to Game.findEntity. Entities are picked by kind in
 * count: 7 for shots, 66 for bolts, 36 for bursts. The grab and contest tests run twice: the first
 * pass leaves the prompt unanswered and the second answers it. Hero.attackKind tells which prompt
 * is showing.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Combat and enemies in level 1, columns 100-169: soldiers 401 (patrols) and 402 (blocks), the
 * three-stage enemy 403, the mounted gun 410 and spawner 420, the turret 430 and the boss 440.
 */
public class CombatTest {
	/**
	 * FIRE, UP, DOWN and RIGHT are the bits inside 0x7c00; AIM and THROW are separate bits.
	 */
	static final int UP = 0x400, DOWN = 0x800, RIGHT = 0x2000, FIRE = 0x4000, AIM = 1, THROW = 0x40000;

	static void frames(int n) {
		for (int i = 0; i < n; i++)
			Game.update();
	}

	/** A key pressed for one frame, then let go. */
	static void tap(int key) {
		Game.press(key);
		Game.update();
		Game.release(key);
	}

	/** Loads level 1 and puts the hero at x px on the floor, facing right. */
	static Hero heroAt(int x) {
		Game.loadLevel(1);
		Hero hero = Entity.player;
		// The 8-bit shift turns pixels into fixed point. Every test puts the hero on y 527 px.
		hero.setPosition(x << 8, 527 << 8);
		Game.refreshView();
		return hero;
	}

	/**
	 * Counts the live entities of one kind by scanning the first Game.entityCount slots.
	 */
	static int count(int kind) {
		int n = 0;
		for (int i = 0; i < Game.entityCount; i++)
			if (Game.entities[i].kind == kind)
				n++;
		return n;
	}

	static boolean gone(Entity e) {
		return Game.indexOf(e) < 0;
	}

	@Test
	public void heroShotsFromCrouchAndStandTakeSoldierHealthDownAndKillIt() {
		heroAt(2330);
		Entity soldier = Game.findEntity(401);
		Game.press(DOWN);
		frames(2);
		tap(FIRE);
		assertEquals("crouched shot", 53, Entity.player.animId);
		frames(8);
		// The soldier has 30 health before a hit (see the failed grab below), so one shot takes
		// 10.
		assertEquals(20, soldier.hitPoints);
		Game.release(DOWN);
		// At most 12 shots, 9 frames apart, so the test cannot loop forever if the soldier never
		// dies.
		for (int i = 0; i < 12 && !gone(soldier); i++) {
			tap(FIRE);
			frames(9);
		}
		assertTrue("dead and gone", gone(soldier));
		assertNull(Entity.nearestRight);
		frames(40);
		assertEquals("shots that missed are gone too", 0, count(7));
	}

	@Test
	public void soldierThatSeesTheHeroTurnsClosesInAndHurtsHim() {
		Hero hero = heroAt(2560);
		// The blocking soldier is removed, so only the patrolling one reacts.
		Game.removeEntity(Game.findEntity(402));
		Entity soldier = Game.findEntity(401);
		assertEquals("faces left, away from the hero", 1, soldier.flags & 1);
		// seen is filled on the first frame the soldier leaves state 1, which records where he
		// noticed the hero.
		int seen = -1, heroX = hero.posX;
		for (int i = 0; i < 300 && hero.hitPoints == 100; i++) {
			Game.update();
			if (seen < 0 && soldier.state != 1)
				seen = soldier.posX;
		}
		assertEquals("turned to him", 0, soldier.flags & 1);
		// Measured from where the hero stood: the shot's knockback moves him.
		assertTrue("closed in", soldier.posX > seen && heroX - soldier.posX <= 100 << 8);
		assertEquals("shot him", 90, hero.hitPoints);
	}

	@Test
	public void blockingSoldierTakesNoDamageWhileHeBlocks() {
		heroAt(2530);
		Entity soldier = Game.findEntity(402);
		frames(40);
		tap(FIRE);
		assertEquals("blocks as the hero shoots", 7, soldier.state);
		frames(8);
		assertEquals(30, soldier.hitPoints);
		assertTrue("holds the block", soldier.params[22] > 0);
	}

	@Test
	public void sneakGrabThrowsTheThreeStageEnemyOrLetsItFight() {
		for (int win = 0; win < 2; win++) {
			Hero hero = heroAt(2725);
			Entity enemy = Game.findEntity(403);
			frames(3);
			assertEquals("down prompt", 2, Hero.attackKind);
			tap(DOWN);
			assertEquals(92, hero.animId);
			assertEquals(35, enemy.animId);
			// Answered on the frame the prompt shows.
			for (int i = 0; i < 8 && Hero.attackKind != 3; i++)
				frames(1);
			assertEquals("up prompt", 3, Hero.attackKind);
			if (win == 1)
				tap(UP);
			frames(32);
			if (win == 1) {
				assertEquals(93, hero.animId);
				assertEquals(36, enemy.animId);
				frames(40);
				assertTrue(gone(enemy));
			} else {
				assertEquals(94, hero.animId);
				assertEquals(37, enemy.animId);
				frames(20);
				assertTrue("fights on", enemy.state == 3 || enemy.state == 4 || enemy.state == 0 && enemy.facing == 4);
			}
		}
	}

	@Test
	public void frontGrabFinishesTheSoldierOrHeBreaksFree() {
		for (int win = 0; win < 2; win++) {
			Hero hero = heroAt(2381);
			Entity soldier = Game.findEntity(401);
			frames(2);
			tap(FIRE);
			assertEquals(65, hero.animId);
			assertEquals(14, soldier.animId);
			// The FIRE answer must also come on the first frame prompt 5 shows.
			for (int i = 0; i < 8 && Hero.attackKind != 5; i++)
				frames(1);
			assertEquals("fire prompt", 5, Hero.attackKind);
			if (win == 1)
				tap(FIRE);
			frames(27);
			if (win == 1) {
				assertTrue("finisher", hero.animId >= 66 && hero.animId <= 68);
				assertEquals(0, soldier.hitPoints);
				frames(30);
				assertTrue(gone(soldier));
			} else {
				assertEquals(30, soldier.hitPoints);
				frames(5);
				assertEquals("free again", 2, soldier.animId);
			}
		}
	}

	@Test
	public void stompContestWinsAtTwentyAndLosesBelowMinusTwenty() {
		for (int win = 0; win < 2; win++) {
			Hero hero = heroAt(2431);
			Entity soldier = Game.findEntity(401);
			// The hero is lifted 100 px, the new y is copied into params[3] and state 4 is set.
			// Updates then run until animation 163 shows that the contest has started.
			hero.posY -= 100 << 8;
			hero.params[3] = hero.posY;
			hero.state = 4;
			while (hero.animId != 163)
				Game.update();
			assertEquals("fire contest", 6, Hero.attackKind);
			assertEquals(38, soldier.animId);
			if (win == 1) {
				// Each tap gets an extra update. Three presses leave hero.timer below 20, and the
				// fourth press wins.
				for (int i = 0; i < 3; i++) {
					tap(FIRE);
					Game.update();
				}
				assertTrue("below 20 it goes on", hero.timer < 20 && hero.animId == 163);
				tap(FIRE);
				assertEquals(165, hero.animId);
				assertEquals(39, soldier.animId);
				assertEquals(0, soldier.hitPoints);
			} else {
				// With no presses the timer falls to -20, and the contest is still on at that
				// value. It is lost on the next update.
				while (hero.timer > -20)
					Game.update();
				assertEquals("at -20 it goes on", 163, hero.animId);
				Game.update();
				assertEquals(166, hero.animId);
				assertEquals(40, soldier.animId);
				assertEquals(30, soldier.hitPoints);
			}
		}
	}

	@Test
	public void aimIsClampedAtSeventyAndTheAimedShotFliesAlongIt() throws Exception {
		Hero hero = heroAt(2200);
		tap(AIM);
		assertEquals(27, hero.state);
		Game.press(DOWN);
		// Twenty frames of DOWN push the aim in params[33] to its clamp of 70. Forty frames of UP
		// then carry it to the other clamp, -70.
		frames(20);
		Game.release(DOWN);
		assertEquals(70, hero.params[33]);
		Game.press(UP);
		frames(40);
		Game.release(UP);
		assertEquals(-70, hero.params[33]);
		// Screen.install runs before paint, which draws onto a 240 x 320 image.
		Screen.install();
		// The aim line is drawn in colours that rotate each frame.
		int[] colours = (int[]) Hero.aimLineColors.clone();
		hero.paint(Image.createImage(240, 320).getGraphics());
		assertEquals(colours[0], Hero.aimLineColors[9]);
		assertEquals(colours[1], Hero.aimLineColors[0]);
		tap(FIRE);
		frames(2);
		Entity shot = null, flash = null;
		for (int i = 0; i < Game.entityCount; i++)
			if (Game.entities[i].kind == 7)
				shot = Game.entities[i];
			else if (Game.entities[i].kind == 18)
				flash = Game.entities[i];
		// A negative params[1] with a magnitude over twice params[0] means a steep upward flight.
		assertTrue("flies up steeply", shot.params[1] < 0 && -shot.params[1] > 2 * shot.params[0]);
		assertTrue("from above the 44-px hero, where its flash shows", flash.posY < hero.posY - (44 << 8));
		frames(4);
		assertEquals("aims again", 27, hero.state);
	}

	@Test
	public void boltsSpendAmmoAndBurstWhereTheyLand() {
		Hero hero = heroAt(2277);
		frames(2);
		// The two frames at x 2277 pick up the crate's bolts, so params[20] starts at 2.
		assertEquals("two bolts from the crate", 2, hero.params[20]);
		tap(THROW);
		frames(12);
		assertEquals(1, hero.params[20]);
		assertEquals(1, count(66));
		// Up to 40 frames are allowed for the bolt to land and turn into a kind-36 burst.
		for (int i = 0; i < 40 && count(36) == 0; i++)
			Game.update();
		assertEquals("bursts", 0, count(66));
		assertEquals(1, count(36));
	}

	@Test
	public void mountedGunDestroysTheSpawnerAndLetsTheHeroGo() {
		Hero hero = heroAt(2959);
		// Entity 403 is removed so it cannot interrupt the mounted gun.
		Game.removeEntity(Game.findEntity(403));
		frames(15);
		assertEquals("mounted", 29, hero.state);
		frames(30);
		assertTrue("minions come", count(17219) > 0);
		Entity spawner = Game.findEntity(420);
		for (int i = 0; i < 3; i++) {
			tap(FIRE);
			frames(9);
		}
		assertEquals("destroyed", 2, spawner.animId);
		frames(15);
		// After the spawner is destroyed, params[42] is cleared and the hero is back in state 1.
		assertEquals(0, hero.params[42]);
		assertEquals(1, hero.state);
	}

	@Test
	public void aSpawnersMinionClosesInAndStrikes() {
		Hero hero = heroAt(3040);
		for (int i = 0; i < 120 && hero.hitPoints == 100; i++)
			Game.update();
		assertEquals("struck for 4", 96, hero.hitPoints);
	}

	@Test
	public void turretShootsTheHeroInItsZone() {
		Hero hero = heroAt(3340);
		frames(12);
		assertEquals(50, hero.hitPoints);
		assertEquals(8, Game.findEntity(430).animId);
	}

	@Test
	public void turretWaits25TicksAfterItsFirstCycleAnd15AfterItsSecond() {
		heroAt(3340);
		Entity turret = Game.findEntity(430);
		// setAnim(0) restarts the turret's cycle. Each pass waits for the last animation of a
		// cycle (3, then 7) and then for its first (0, then 4), and reads the wait that params[7]
		// was given.
		turret.setAnim(0);
		for (int cycle = 0; cycle < 2; cycle++) {
			while (turret.animId != cycle * 4 + 3)
				Game.update();
			while (turret.animId != cycle * 4)
				Game.update();
			assertEquals(cycle == 0 ? 25 : 15, turret.params[7]);
			turret.setAnim(4);
		}
	}

	@Test
	public void bossTakesItsProjectileBackThenOnlyTheFinisherChainEndsIt() {
		Hero hero = heroAt(3447);
		Entity boss = Game.findEntity(440);
		tap(AIM);
		Game.press(UP);
		frames(6);
		Game.release(UP);
		for (int n = 0; n < 2; n++) {
			// Each shot waits until a kind-65 entity exists, the boss's target is at animation 0
			// and the boss is not in animation 3.
			while (count(65) == 0 || boss.target.animId != 0 || boss.animId == 3)
				Game.update();
			tap(FIRE);
			frames(6);
		}
		assertEquals("floored at 10", 10, boss.hitPoints);
		assertTrue("the camera keeps the hero in view", (hero.areaFlags & 4) != 0);
		// Twenty direct hits of 10 still leave the boss at 10, so only the finisher chain can end
		// it.
		for (int i = 0; i < 20; i++)
			boss.handleAction(10, 0, 5);
		assertEquals(10, boss.hitPoints);
		frames(20);
		assertEquals("weakened", 17, boss.state);
		tap(AIM);
		hero.setPosition(3557 << 8, 527 << 8);
		for (int i = 0; i < 120 && !gone(boss); i++) {
			// While the prompt's 0x800000 flag is clear, every other frame presses the keys the
			// prompt asks for. The mask 0x7c00 keeps only UP, DOWN, LEFT, RIGHT and FIRE, and all
			// of them are released after each update.
			if ((Hero.prompt.flags & 0x800000) == 0 && i % 2 == 0)
				Game.press(Hero.attackInput & 0x7c00);
			Game.update();
			Game.release(0x7c00);
		}
		assertTrue("finished", gone(boss));
	}
}
