import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: the orders of command mode. */
public class OrdersTest extends GameTestBase {

	static void selectOnly(Unit u) throws Exception {
		while (soldier(((Integer) field("selectedIndex")).intValue()) != u) {
			tap('*');
		}
		Thread.sleep(600); // the cursor's flags are refreshed twice a second
	}

	static void waitUntilStill() throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				for (int i = 0; i < game.unitLists[1].length; i++) {
					if (soldier(i).hasPath || soldier(i).getPathEnd() != null) {
						return false;
					}
				}
				return true;
			}
		}, 10000);
	}

	@Test
	public void movesSpreadAroundTheTileAndATileBeyondReachIsRefused() throws Exception {
		startMission(false, 3); // the 24 x 24 map
		for (int i = 0; i < 3; i++) {
			place(soldier(i), 2 + i, 2);
		}
		tap(LEFT_SOFT, RIGHT, FIRE, RIGHT, FIRE, UP); // all three picked, then the target
		assertArrayEquals(new byte[] { 0, 1 }, (byte[]) field("selectedActions"));
		tap('#');
		assertEquals(1, ((Byte) field("actionIndex")).byteValue());
		tap('#');
		assertEquals(0, ((Byte) field("actionIndex")).byteValue());

		game.setCursorTile(22, 21);
		tap(FIRE);
		String message = (String) field("message");
		assertTrue(message, message.endsWith(Game.texts[10][0]) || message.endsWith(Game.texts[10][1]));
		Thread.sleep(300);
		for (int i = 0; i < 3; i++) {
			assertNull(soldier(i).getPathEnd());
		}

		game.setCursorTile(4, 8);
		tap(FIRE, LEFT_SOFT); // the orders are carried out once command mode is left
		Thread.sleep(500);
		waitUntilStill();
		boolean[][] taken = new boolean[24][24];
		for (int i = 0; i < 3; i++) {
			int x = soldier(i).posX / 16, y = soldier(i).posY / 16;
			assertTrue(Math.abs(x - 4) <= 1 && Math.abs(y - 8) <= 1);
			assertFalse(taken[x][y]);
			taken[x][y] = true;
		}
	}

	@Test
	public void grenadesItemsAndCarrying() throws Exception {
		startMission(true);
		for (int i = 0; i < 3; i++) {
			place(soldier(i), 2 + i, 0);
		}
		Unit alien = game.unitLists[2][0];
		place(alien, 5, 5);
		tap(LEFT_SOFT, UP); // one soldier, choosing the target
		selectOnly(soldier(0));
		tap('#'); // action 1: throw a grenade
		game.setCursorTile(5, 5);
		tap(FIRE, LEFT_SOFT);
		Thread.sleep(2000);
		assertTrue(alien.health < alien.maxHealth && alien.health > 0);
		assertEquals(6000, soldier(1).health); // out of the blast

		soldier(1).setWeapon((byte) 34, (byte) 1, (byte) 3);
		soldier(1).health = 1000;
		tap(LEFT_SOFT, UP);
		selectOnly(soldier(1));
		tap('#'); // action 4: the medikit on himself
		tap(FIRE);
		assertEquals(4000, soldier(1).health);

		soldier(2).setWeapon((byte) 33, (byte) 1, (byte) 3);
		soldier(0).health = 1000;
		selectOnly(soldier(2));
		tap('#');
		game.setCursorTile(soldier(0).posX / 16, soldier(0).posY / 16);
		tap(FIRE, LEFT_SOFT); // the medikit on an ally
		Thread.sleep(300);
		assertEquals(4000, soldier(0).health);

		Unit carrier = new Unit((byte) 16, 6 * 16 + 8, 0 * 16 + 8);
		game.addUnit(carrier, 1);
		tap(LEFT_SOFT, UP);
		selectOnly(carrier);
		tap('#'); // action 2: pick up
		Game.cheatToggles[0] = true; // sleeping aliens count for the cursor
		game.setCursorTile(5, 5);
		tap(FIRE, LEFT_SOFT);
		Thread.sleep(300);
		assertTrue(alien.carried);
		assertTrue(carrier.carryingUnit);
		assertEquals(alien, game.unitLists[1][game.unitLists[1].length - 1]);

		tap(LEFT_SOFT, UP); // the group again, with the carried alien
		selectOnly(alien);
		assertNotNull(field("selectedActions"));
		tap('#'); // action 3: leave the group
		tap(FIRE, LEFT_SOFT);
		Thread.sleep(300);
		assertFalse(alien.carried);
		assertEquals(alien, game.unitLists[2][game.unitLists[2].length - 1]);
	}

	static void waitForArrival(final Unit u, final int x, final int y) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return u.posX / 16 == x && u.posY / 16 == y && !u.hasPath;
			}
		}, 20000);
	}

	/** The tutorial with soldier 0 at (x, y) and the other two out of the way in a corner. */
	static Unit loneSoldier(int x, int y) throws Exception {
		startMission(true);
		place(soldier(0), x, y);
		place(soldier(1), 0, 0);
		place(soldier(2), 1, 0);
		return soldier(0);
	}

	@Test
	public void aSoldierWalksEveryLegAndTwoMeetingHeadOnPass() throws Exception {
		Unit walker = loneSoldier(14, 2);
		tap(LEFT_SOFT, UP);
		selectOnly(walker);
		tap('#');
		game.setCursorTile(9, 2);
		tap(FIRE); // a throw first, so that both moves are sent on together
		tap('#');
		game.setCursorTile(14, 6);
		tap(FIRE);
		game.setCursorTile(14, 12);
		tap(FIRE, LEFT_SOFT);
		waitForArrival(walker, 14, 12);

		place(soldier(1), 14, 4);
		place(soldier(2), 14, 5);
		soldier(1).addWaypoint((byte) 0, 14, 10, null);
		soldier(2).addWaypoint((byte) 0, 14, 1, null);
		waitForArrival(soldier(1), 14, 10);
		waitForArrival(soldier(2), 14, 1);
	}

	@Test
	public void aGrenadeKillDuringAnAttackLeavesTheThrowerFree() throws Exception {
		Unit thrower = loneSoldier(10, 1);
		Unit shot = AliensTest.alienOfType(21);
		place(shot, 10, 4);
		shot.health = 30000;
		final Unit blasted = AliensTest.alienOfType(19);
		place(blasted, 15, 1);
		blasted.health = 100;
		Game.cheatToggles[0] = true; // sleeping aliens count for the cursor
		tap(LEFT_SOFT, UP);
		selectOnly(thrower);
		game.setCursorTile(10, 4);
		Thread.sleep(600);
		tap(FIRE); // attack
		tap('#');
		game.setCursorTile(15, 1);
		tap(FIRE); // throw
		tap('#');
		game.setCursorTile(5, 1);
		tap(FIRE, LEFT_SOFT); // then walk away
		waitFor(new Condition() {
			public boolean holds() {
				return blasted.health <= 0;
			}
		}, 5000);
		waitForArrival(thrower, 5, 1);
	}
}
