/*
 * Drives each mission type to its end in the running game and checks the outcome the menu records.
 * Each test starts a mission, then forces the winning or losing condition by removing units,
 * placing soldiers or giving orders. assertResult then waits for the game to return to state 1 and
 * reads MenuLayout's private result field by reflection. The tests expect 1 for each win and 2 for
 * the loss.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: every mission type is won, and lost when no soldier is left. */
public class MissionEndTest extends GameTestBase {

	static void assertResult(int result) throws Exception {
		waitForState(1);
		java.lang.reflect.Field f = MenuLayout.class.getDeclaredField("result");
		f.setAccessible(true);
		assertEquals(result, f.getByte(game.menu));
	}

	static void waitForSpy(final Unit u) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return u.fleeState == -2;
			}
		}, 5000);
	}

	@Test
	public void clearingAllAliensWins() throws Exception {
		startMission(false, 0);
		// Repeats until the alien list is null rather than just empty, taking the first remaining
		// alien on each pass.
		while (game.unitLists[2] != null) {
			Unit alien = game.unitLists[2][0];
			alien.takeDamage(soldier(0), alien.health * 2);
			game.removeUnit(alien);
		}
		assertResult(1);
	}

	@Test
	public void destroyingTheTargetWins() throws Exception {
		startMission(false, 1);
		place(soldier(0), 12, 9);
		soldier(0).addWaypoint((byte) 4, 16, 9, null);
		soldier(0).addWaypoint((byte) 4, 16, 9, null); // two grenades for its 6000
		assertResult(1);
	}

	@Test
	public void theRescuedSoldierInTheTriggerZoneWins() throws Exception {
		startMission(false, 2);
		Unit hostage = game.targetUnit;
		place(soldier(0), 15, 13);
		soldier(0).addWaypoint((byte) 0, 15, 16, null);
		waitForSpy(hostage); // taken along as he is reached
		assertEquals(hostage, Game.squad[3]);
		// Once the hostage has joined the squad, placing him at (3, 3) puts him in the trigger
		// zone.
		place(hostage, 3, 3);
		assertResult(1);
	}

	@Test
	public void theSpyZoneThenTheTriggerZoneWins() throws Exception {
		startMission(false, 3);
		place(soldier(0), 20, 19);
		waitForSpy(soldier(0));
		place(soldier(0), 2, 9);
		assertResult(1);
	}

	@Test
	public void losingEverySoldierFails() throws Exception {
		startMission(true);
		while (game.unitLists[1] != null) {
			Unit s = soldier(0);
			s.takeDamage(game.unitLists[2][0], s.health * 2);
			game.removeUnit(s);
		}
		assertResult(2);
	}
}
