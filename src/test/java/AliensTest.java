/*
 * Drives alien, door and object behaviour in a running mission. Each test starts a mission with
 * startMission, moves units by writing tile-centre positions through place, then polls public unit
 * and game fields with waitFor until the expected state shows or the timeout fails the test.
 * startMission turns cheat 4 on, so tests that need aliens to pick targets turn it off first;
 * alienOfType is shared with CheatsTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: the aliens, the doors and the objects. */
public class AliensTest extends GameTestBase {

	/**
	 * Returns the first alien of that type in unitLists[2] order, or null when the level has none.
	 */
	static Unit alienOfType(int type) {
		for (int i = 0; i < game.unitLists[2].length; i++) {
			if (game.unitLists[2][i].unitType == type) {
				return game.unitLists[2][i];
			}
		}
		return null;
	}

	/**
	 * Passes as soon as the unit has lost any health, and fails after 5 s.
	 */
	static void waitForHit(final Unit u) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return u.health < u.maxHealth;
			}
		}, 5000);
	}

	@Test
	public void aliensSleepUntilSeenThenChaseAndShoot() throws Exception {
		startMission(true);
		final Unit near = alienOfType(19);
		final Unit far = alienOfType(21);
		place(soldier(0), 14, 2);
		place(soldier(1), 14, 3);
		place(soldier(2), 4, 3);
		soldier(2).facing = 4;
		// Gives the running game time to act on the new positions before checking that the wall
		// still hides the soldiers.
		Thread.sleep(200);
		assertFalse(near.awake); // behind the wall

		place(near, 4, 5); // facing away: it turns round to the soldier behind it
		waitFor(new Condition() {
			public boolean holds() {
				return near.awake;
			}
		}, 2000);

		// With cheat 4 off, soldier 2 must be hit, the near alien must target him without taking a
		// path, and the far alien must take both a target and a path.
		Game.cheatToggles[4] = false;
		waitForHit(soldier(2));
		assertEquals(soldier(2), near.target);
		assertFalse(near.hasPath);
		waitFor(new Condition() {
			public boolean holds() {
				return far.target != null && far.hasPath;
			}
		}, 3000);
	}

	@Test
	public void loopedPathsLoopAndOthersEnd() throws Exception {
		startMission(false);
		Unit looped = game.unitLists[2][0];
		final Unit once = alienOfType(21);
		long start = System.currentTimeMillis();
		waitFor(new Condition() {
			public boolean holds() {
				return !once.hasPath;
			}
		}, 10000);
		// Tops the wait up to 9 s from start: if the one-way alien stops after 6 s this sleeps 3 s
		// more, and Math.max keeps the sleep from going negative.
		Thread.sleep(Math.max(0, 9000 - (System.currentTimeMillis() - start))); // past one round
		assertTrue(looped.hasPath);
		assertEquals(17, once.posX / 16);
		assertEquals(15, once.posY / 16);
	}

	@Test
	public void aDoorOpensForAWalkerAndAgainForOneArrivingWhileItCloses() throws Exception {
		startMission(true);
		final Unit door = game.unitAt(7, 8);
		final Unit walker = soldier(0);
		place(walker, 7, 6);
		walker.addWaypoint((byte) 0, 7, 12, null);
		waitFor(new Condition() {
			public boolean holds() {
				return door.waitingUnits != null;
			}
		}, 5000);
		assertTrue(walker.waitingAtDoor); // waits until the door has opened
		waitFor(new Condition() {
			public boolean holds() { // closing: the walker has left it and it moves again
				return walker.posY / 16 > 8 && door.waitingUnits != null && door.nextActionTime != -1;
			}
		}, 15000);
		// A second soldier starts one tile above the door while it closes; the test passes when he
		// reaches row 10 and the door's waiting list is cleared.
		final Unit late = soldier(1);
		place(late, 7, 7);
		late.addWaypoint((byte) 0, 7, 10, null);
		waitFor(new Condition() {
			public boolean holds() {
				return late.posY / 16 == 10 && door.waitingUnits == null;
			}
		}, 15000);
	}

	@Test
	public void aDestroyedObjectFreesItsCells() throws Exception {
		startMission(true);
		assertFalse(Game.map.isWalkable(3, 5));
		place(soldier(0), 3, 2);
		soldier(0).addWaypoint((byte) 4, 3, 5, null);
		waitFor(new Condition() {
			public boolean holds() {
				return Game.map.isWalkable(3, 5);
			}
		}, 5000);
		assertEquals(-1, game.occupancy[5][3]);
		assertNull(game.objects[0]);
	}

	@Test
	public void theBomberAndTypes21And23FightAtCloseRange() throws Exception {
		int[][] cases = { { 0, 21 }, { 1, 23 }, { 2, 22 } }; // level, alien type
		for (int c = 0; c < cases.length; c++) {
			startMission(false, cases[c][0]);
			Unit alien = alienOfType(cases[c][1]);
			assertNotNull(alien);
			for (int i = 0; i < 3; i++) {
				// Stands the three soldiers in the column left of the alien: an alien on tile (10,
				// 5) puts them on (9, 4), (9, 5) and (9, 6).
				place(soldier(i), alien.posX / 16 - 1, alien.posY / 16 - 1 + i);
			}
			Game.cheatToggles[4] = false;
			waitFor(new Condition() {
				public boolean holds() {
					return soldier(0).health + soldier(1).health + soldier(2).health < 18000;
				}
			}, 5000);
		}
	}

	@Test
	public void aPatrolWalksOnPastACloakedSoldierItCannotHitYet() throws Exception {
		startMission(false, 1); // the type 19 patrols (14,6) (17,6) (17,11) (14,11)
		final Unit patrol = alienOfType(19);
		final Unit cloaked = soldier(0);
		cloaked.setWeapon((byte) 36, (byte) 1, (byte) 3);
		place(cloaked, 19, 15); // at the far edge of its sight down column 17
		place(soldier(1), 0, 0);
		place(soldier(2), 1, 0);
		game.addUnit(new Unit((byte) 15, 2 * 16 + 8, 8), 1); // a fourth soldier
		place(alienOfType(23), 0, 19);
		Game.cheatToggles[4] = false;
		waitFor(new Condition() {
			public boolean holds() {
				return patrol.target == cloaked;
			}
		}, 10000);
	}
}
