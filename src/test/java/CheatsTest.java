import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: the cheat sequences typed on the number keys. */
public class CheatsTest extends GameTestBase {

	@Test
	public void cheatSequencesToggleOrDestroy() throws Exception {
		startMission(true); // cheat 4 is on
		type("746936369");
		assertTrue(Game.cheatToggles[0]); // sleeping aliens shown
		type("7569");
		assertTrue(Game.cheatToggles[3]); // the aliens scan once in 3 s
		Thread.sleep(400);
		assertTrue(game.unitLists[2][0].nextActionTime - System.currentTimeMillis() > 2000);
		assertTrue(soldier(0).nextActionTime - System.currentTimeMillis() < 1000);
		type("6624");
		assertFalse(Game.cheatToggles[4]); // targets chosen again
		type("6624");

		final Unit seen = game.unitLists[2][0];
		Unit asleep = game.unitLists[2][1];
		place(soldier(2), 4, 3);
		soldier(2).facing = 4;
		place(seen, 4, 5);
		waitFor(new Condition() {
			public boolean holds() {
				return seen.awake;
			}
		}, 2000);
		type("545536369");
		assertEquals(1, game.unitLists[2].length);
		assertEquals(asleep, game.unitLists[2][0]);
		assertEquals(0, seen.health);

		type("9466477466");
		assertTrue(Game.cheatToggles[1]); // won at the next check
	}

	@Test
	public void cheatTwoDestroysAnArmouredAlien() throws Exception {
		startMission(false, 2); // the rescue level holds a type 18 alien, 60 % armour
		final Unit armoured = AliensTest.alienOfType(18);
		place(soldier(0), armoured.posX / 16, armoured.posY / 16 - 2);
		soldier(0).facing = 4;
		waitFor(new Condition() {
			public boolean holds() {
				return armoured.awake;
			}
		}, 2000);
		type("545536369");
		assertNull(AliensTest.alienOfType(18));
	}
}
