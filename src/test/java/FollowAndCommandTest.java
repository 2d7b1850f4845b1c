/*
 * Drives the camera, the cursor and command mode on a running mission through keys sent by tap,
 * reading Game's private state with field where no public field shows it. The cursor must come to
 * a busy soldier, move one tile per arrow and snap onto a soldier beside it, and # and * must step
 * the followed soldier. Command mode must pick and drop soldiers and cycle the weapon.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 1 and 2: following and the cursor outside command mode, and picking soldiers in command
 * mode (tutorial level).
 */
public class FollowAndCommandTest extends GameTestBase {

	@Test
	public void theCameraFollowsAndTheCursorMovesAndSnaps() throws Exception {
		startMission(true);
		final Unit busy = soldier(2);
		// The test expects a soldier in action state 5 to bring the cursor onto his tile.
		busy.actionState = 5;
		waitFor(new Condition() {
			public boolean holds() {
				return Game.map.tileX == busy.posX / 16 && Game.map.tileY == busy.posY / 16;
			}
		}, 3000);

		tap(LEFT); // the first arrow switches the follow mode
		assertTrue(game.followMode == 1 || game.followMode == 3);
		// Which follow mode the first arrow picks is not fixed, so a second tap may be needed to
		// reach mode 3.
		if (game.followMode == 1) {
			tap(LEFT);
		}
		assertEquals(3, game.followMode);
		for (int i = 0; i < 3; i++) {
			place(soldier(i), 2 + i, 14); // out of the cursor's way
		}
		int x = Game.map.tileX;
		tap(DOWN);
		assertEquals(x, Game.map.tileX);
		int y = Game.map.tileY;
		tap(DOWN);
		assertEquals(y + 1, Game.map.tileY); // one cell per tap

		place(soldier(1), Game.map.tileX + 2, Game.map.tileY + 1);
		tap(RIGHT); // next to the soldier: the cursor snaps onto him
		assertEquals(soldier(1).posX / 16, Game.map.tileX);
		assertEquals(soldier(1).posY / 16, Game.map.tileY);

		tap('#');
		assertEquals(2, game.followMode);
		Unit first = (Unit) field("followedUnit");
		tap('#');
		assertEquals(soldier(1), field("followedUnit"));
		assertEquals(soldier(0), first);
		tap('*', '*');
		assertEquals(soldier(2), field("followedUnit"));
	}

	@Test
	public void theCameraFollowsInASecondMission() throws Exception {
		startMission(true);
		soldier(0).actionState = 5; // as a hit soldier
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				// Waits until the private bestScore holds 5 before leaving this mission for the
				// next.
				return ((Byte) field("bestScore")).byteValue() == 5;
			}
		}, 3000);
		startMission(false);
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return field("followedUnit") != null;
			}
		}, 3500);
	}

	@Test
	public void commandModePicksSoldiersAndCyclesTheWeapon() throws Exception {
		startMission(true);
		tap(LEFT_SOFT);
		assertTrue(game.commandActive);
		assertFalse(game.choosingTarget);
		int first = ((Integer) field("selectedIndex")).intValue();
		assertTrue(soldier(first).selected);

		tap(RIGHT);
		int next = ((Integer) field("selectedIndex")).intValue();
		// RIGHT moves the pick to the next soldier and wraps after the third, so index 2 goes to
		// 0.
		assertEquals((first + 1) % 3, next);
		tap(FIRE);
		assertTrue(soldier(next).selected);
		tap(FIRE);
		assertFalse(soldier(next).selected);

		tap('#', '#');
		assertEquals(1, soldier(next).activeWeaponIndex);
		// The two # taps set weapon index 1; once the window closes the index is back at 0.
		Thread.sleep(3300); // the weapon window closes
		assertEquals(0, soldier(next).activeWeaponIndex);

		tap(UP);
		assertTrue(game.choosingTarget);
		tap('1');
		assertFalse(game.choosingTarget);
		tap('1');
		assertTrue(game.choosingTarget);
		assertNotNull(field("selectedActions"));
		tap(LEFT_SOFT);
		assertFalse(game.commandActive);
		assertFalse(soldier(first).selected);
	}
}
