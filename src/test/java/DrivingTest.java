/*
 * Drives the level-2 car by holding the key of the road's heading, read from driveData[11], and
 * steps Game.update. The tests then check speed levels (driveData[9]), speeds (driveData[13]),
 * headings, collisions, bombs and the respawn. driveData[11] goes 0 for right, 4 for up, 8 for
 * left and 12 for down. Other cars are found by kind: 133 for traffic, 101 for the enemy and 55
 * for its bomb. Entity 720 is the edge indicator.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** Level 2, the driving level: the car, the road's triggers, the other cars and their bombs. */
public class DrivingTest {
	static final int RIGHT = 0x2000, UP = 0x400, LEFT = 0x1000, DOWN = 0x800;

	static void frames(int n) {
		for (int i = 0; i < n; i++)
			Game.update();
	}

	/**
	 * Loads level 2 and runs one frame so the car is in place before the test reads it.
	 */
	static Hero car() {
		Game.loadLevel(2);
		Game.update();
		return Entity.player;
	}

	/**
	 * Returns the first live entity of the kind, or null if there is none.
	 */
	static Entity find(int kind) {
		for (int i = 0; i < Game.entityCount; i++)
			if (Game.entities[i].kind == kind)
				return Game.entities[i];
		return null;
	}

	/** Holds the key of the road's heading, as a player following the road does. */
	static void follow(Hero car) {
		int road = car.driveData[11];
		// All four keys are released first, so only one heading key is ever held.
		Game.release(RIGHT | UP | LEFT | DOWN);
		Game.press(road == 0 ? RIGHT : road == 4 ? UP : road == 8 ? LEFT : DOWN);
	}

	/** Follows the road for at most max frames until the car is there, then lets go of the keys. */
	static void followUntil(Hero car, int max, BooleanSupplier there) {
		// The condition is checked before each frame, so the keys stop as soon as it holds.
		for (int i = 0; i < max && !there.getAsBoolean(); i++) {
			follow(car);
			frames(1);
		}
		Game.release(RIGHT | UP | LEFT | DOWN);
	}

	@Test
	public void headingKeyDrivesAlongItAndATurnZoneTurnsTheRoad() {
		Game.loadLevel(1);
		// Completing level 1 loads level 2 on the next update, and a new hero takes over
		// Entity.player.
		Game.completeLevel();
		Game.update();
		assertEquals("level 1 leads to level 2", 2, Game.level);
		Hero car = Entity.player;
		assertEquals("the level's hero line", 100, car.kind);
		assertTrue("drive mode", Game.isDriving());
		assertEquals(1, Game.driveMode);
		int x = car.posX, y = car.posY, level = car.driveData[9];
		Game.press(RIGHT);
		frames(10);
		assertTrue("faster", car.driveData[9] > level);
		assertTrue("along x", car.posX > x + (100 << 8));
		assertEquals("not across", y, car.posY);
		Entity arrow = Game.findEntity(720);
		// The arrow must be within 20 px of viewRect[2]. Its 0x800000 flag, the hidden bit, must
		// be clear.
		assertTrue("the edge indicator ahead", Math.abs(arrow.posX - Game.viewRect[2]) < 20 << 8);
		assertEquals(0, arrow.flags & 0x800000);
		for (int i = 0; i < 100 && car.driveData[11] == 0; i++)
			frames(1);
		assertEquals("the corner's zone turns the road up", 4, car.driveData[11]);
		frames(1);
		// driveData[8] is the car's range: 3 just after the turn, then 4 on the second leg.
		assertEquals("and the car into its range", 3, car.driveData[8]);
		assertEquals("the indicator went", -1, Game.indexOf(arrow));
		Game.release(RIGHT);
		Game.press(UP);
		frames(5);
		y = car.posY;
		frames(10);
		assertEquals(4, car.driveData[8]);
		assertTrue("up the second leg", car.posY < y - (80 << 8));
		Game.release(UP);
	}

	@Test
	public void theCourseRunsOverTheRampAndThroughItsBoxesToTheFinish() {
		Hero car = car();
		boolean capped = false, jumped = false, shadow = false, pushed = false, lead = false, lost = false;
		for (int f = 0; f < 400 && Game.level == 2; f++) {
			follow(car);
			Game.update();
			// Each flag records an event seen in at least one frame of the run, so the order of
			// events does not matter.
			capped |= car.driveData[10] == 2 && car.driveData[9] <= 2;
			jumped |= car.state == 4;
			shadow |= Game.driveMode == 2;
			pushed |= car.state == 5;
			// Driving right, the view trails the car unless the steer boxes lead it ahead.
			lead |= car.driveData[11] == 0 && Game.cameraX + Game.WIDTH / 2 > car.posX >> 8;
			lost |= car.state == 3;
		}
		Game.release(RIGHT | UP | LEFT | DOWN);
		assertTrue("speed limit box", capped);
		assertTrue("ramp", jumped && shadow);
		assertFalse("the jump clears the water", lost);
		assertTrue("push box", pushed);
		assertTrue("steer boxes move the view ahead", lead);
		assertEquals("the finish box ends the level", 1, Game.level);
	}

	@Test
	public void speedLevelIsTheSpeedTableBracketOfTheSpeed() {
		Hero car = car();
		// Each pair is a speed and its level. 2799 and 2800 show a bracket edge. 4400 gives 6
		// because setSpeed does not cap the level, while accelerate stops at 5.
		int[][] cases = { { 2499, 0 }, { 2799, 0 }, { 2800, 1 }, { 3100, 2 }, { 3899, 3 }, { 4399, 4 }, { 4400, 6 } };
		for (int i = 0; i < cases.length; i++) {
			car.setSpeed(cases[i][0]);
			assertEquals("speed " + cases[i][0], cases[i][1], car.driveData[9]);
		}
		// Accelerating climbs to the cap (5 for the car) and holds its speed; braking steps down.
		car.setSpeed(2500);
		// Sixty accelerations reach the cap, level 5 at 4400. Two brakes then step down to level 4
		// at 3900.
		for (int i = 0; i < 60; i++)
			car.accelerate(1);
		assertEquals(5, car.driveData[9]);
		assertEquals(4400, car.driveData[13]);
		car.accelerate(-1);
		car.accelerate(-1);
		assertEquals(4, car.driveData[9]);
		assertEquals(3900, car.driveData[13]);
		// The traffic car reads row 1, where 3300 to 3799 is level 5.
		Entity traffic = find(133);
		// Setting 1000 first means the later 3500 is a real change on the traffic car's row.
		traffic.setSpeed(1000);
		traffic.setSpeed(3500);
		assertEquals(5, traffic.driveData[9]);
	}

	@Test
	public void aCarHitExchangesSpeedAndCostsHealth() {
		Hero car = car();
		Entity traffic = find(133);
		// mine is read before each frame, so after the loop it holds the speed from just before
		// the hit.
		int theirs = traffic.driveData[13], mine = 0;
		Game.press(RIGHT);
		for (int i = 0; i < 40 && car.hitPoints == 100; i++) {
			mine = car.driveData[13];
			frames(1);
		}
		assertEquals("3 damage", 97, car.hitPoints);
		assertTrue("the car slows", car.driveData[13] < mine);
		assertTrue("the traffic car speeds up", traffic.driveData[13] > theirs);
		// The enemy car loses 10 a hit; with its last 10 gone it burns out and counts in params[45],
		// also when it hits the top wall behind the car and the car drives on.
		Entity enemy = find(101);
		// With 10 health left, one hit of 10 burns the enemy out. It is placed 60 px behind the
		// car at y 686 px.
		enemy.hitPoints = 10;
		enemy.setPosition(car.posX - (60 << 8), 686 << 8);
		frames(2);
		assertEquals(3, enemy.state);
		assertEquals(16, enemy.animId);
		for (int i = 0; i < 30 && Game.indexOf(enemy) >= 0; i++)
			frames(1);
		Game.release(RIGHT);
		assertEquals("gone", -1, Game.indexOf(enemy));
		assertEquals("counted", 1, car.params[45]);
	}

	@Test
	public void aSmallSpinLeavesACarOnItsNearestHeading() {
		car();
		Entity traffic = find(133);
		int heading = traffic.driveData[8];
		// A spin of 40 is set directly. The angle in driveData[7] for heading h would be (256 - h
		// * 16) << 8, so heading 4 gives 192 << 8; the check is that the angle changed but the
		// heading did not.
		traffic.driveData[18] = 40;
		frames(1);
		assertTrue("it turned a little", traffic.driveData[7] != 256 - (heading << 4) << 8);
		assertEquals(heading, traffic.driveData[8]);
	}

	@Test
	public void theEnemyCarsBombLandsAndExplodes() {
		Hero car = car();
		Entity enemy = find(101);
		enemy.setPosition(car.posX + (100 << 8), enemy.posY);
		// A counter of 51 is one past the 50 the bomb throw needs.
		enemy.params[1] = 51;
		frames(1);
		Entity bomb = find(55);
		assertNotNull("thrown within 200 px once its counter is past 50", bomb);
		assertEquals(enemy, bomb.target);
		// The check allows 390 px rather than 400, to leave room for movement since the throw.
		assertTrue("aimed 400-500 px ahead", bomb.params[3] - car.posX >= 390 << 8);
		for (int i = 0; i < 60 && bomb.state == 0; i++)
			frames(1);
		assertEquals("landed", 1, bomb.state);
		assertTrue("on its side", bomb.animId >= 4 && bomb.animId <= 10);
		int x = bomb.posX;
		frames(5);
		assertEquals("gone", -1, Game.indexOf(bomb));
		Entity blast = find(36);
		assertEquals("the second splash", 1, blast.animId);
		assertEquals(x >> 8, blast.posX >> 8);
		assertTrue("the screen shakes", Game.shakeTimer > 0);
	}

	@Test
	public void theCarBouncesOffTheLeftWallOfTheRoadDown() {
		Hero car = car();
		// The car follows the road until it heads down (12) and reaches y 230 px, then LEFT pushes
		// it into the wall.
		followUntil(car, 300, () -> car.driveData[11] == 12 && car.posY >= 230 << 8);
		Game.press(LEFT);
		for (int i = 0; i < 20 && Hero.ignoreMask == 0; i++)
			frames(1);
		Game.release(LEFT);
		assertEquals("the wall locks the keys", 0x47fff, Hero.ignoreMask);
		Game.press(DOWN);
		frames(6);
		Game.release(DOWN);
		assertEquals("the keys are back", 0, Hero.ignoreMask);
		assertTrue("pushed back a tile, off the wall at 66", car.posX > 80 << 8);
	}

	@Test
	public void aDestroyedCarComesBackWholeAtTheLastTurnZone() {
		Hero car = car();
		followUntil(car, 100, () -> car.posY <= 520 << 8);
		car.setPosition(1067 << 8, 250 << 8);
		// Source 5 is a lethal hit. The car is wrecked (state 3) 39 frames later and starts
		// respawning (state 2) on the next frame.
		Hero.applyDamage(5);
		frames(39);
		assertEquals("wrecked", 3, car.state);
		frames(1);
		assertEquals("respawning", 2, car.state);
		assertEquals(Hero.baseHealth, car.hitPoints);
		// The second leg's zone (1012, 528, 110 x 110) set its centre as the respawn point.
		assertEquals(1067 << 8, car.posX);
		assertEquals(583 << 8, car.posY);
		assertEquals("heading up the road", 4, car.animId);
		frames(1);
		// The 0x800000 flag is sampled on two frames in a row to show that it toggles.
		int blink = car.flags & 0x800000;
		frames(1);
		assertTrue("blinks", (car.flags & 0x800000) != blink);
		frames(10);
		assertEquals("drives again", 0, car.state);
	}

	@Test
	public void kind123DrivesWithoutSpeedingUpByItself() {
		Hero car = car();
		car.startMove(123, 300, 737, false, 0, 100);
		assertTrue(Game.isDriving());
		frames(10);
		assertEquals("no key, no speed-up", 0, car.driveData[9]);
		Game.press(RIGHT);
		frames(10);
		Game.release(RIGHT);
		assertTrue(car.driveData[9] > 0);
	}

	@Test
	public void aGrenadeBouncesAndExplodesOnItsFourthBounce() {
		Game.loadLevel(1);
		Hero hero = Entity.player;
		// Spawning a spark with 60 gives a kind-66 grenade 30 px above the hero.
		Entity.spawnSpark(hero.posX, hero.posY - (30 << 8), 60);
		Entity grenade = find(66);
		int bounces = 0;
		for (int i = 0; i < 60 && Game.indexOf(grenade) >= 0; i++) {
			// The count is read before each frame, so it holds the value from the frame before the
			// grenade vanished. A count of 3 means it exploded on its fourth bounce.
			bounces = grenade.params[10];
			frames(1);
		}
		assertEquals(3, bounces);
		assertNotNull("it explodes", find(36));
	}
}
