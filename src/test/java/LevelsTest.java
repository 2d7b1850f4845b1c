/*
 * Loads every level straight from the level index without the menu. Each table row must hold its
 * spawn count, each level must load with three soldiers and an alien list, and the four levels
 * between them must use all four mission types.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelsTest extends GameTestBase {

	@Test
	public void theIndexSpansBothCampaignPartsAndEveryLevelLoads() throws Exception {
		Game.initSquad();
		game.loadLevelIndex(false);
		assertEquals(4, Game.levelTable.length);
		assertEquals(0x00, Game.levelTable[1][5]);
		assertEquals(0x01, Game.levelTable[2][5]);
		int[] spawns = { 2, 1, 1, 1 };
		boolean[] types = new boolean[4];
		for (int level = 0; level < 4; level++) {
			assertEquals(spawns[level], Game.levelTable[level][4]);
			assertTrue(game.loadLevel(false, level, Game.squad, null, false));
			assertEquals(3, game.unitLists[1].length);
			assertNotNull(game.unitLists[2]);
			types[game.missionType] = true;
			game.resetState(); // as the end of a mission does
		}
		assertEquals("every mission type", "[true, true, true, true]", java.util.Arrays.toString(types));

		// Level 0 has two spawn markers: of three enemies the first two are placed, apart.
		Unit[] enemies = { new Unit((byte) 18, -1, -1), new Unit((byte) 20, -1, -1), new Unit((byte) 19, -1, -1) };
		// Of three enemies handed in, only the first two find places on the two spawn markers; the
		// third keeps its -1 position.
		assertTrue(game.loadLevel(false, 0, Game.squad, enemies, false));
		java.util.List aliens = java.util.Arrays.asList(game.unitLists[2]);
		assertTrue(aliens.contains(enemies[0]) && aliens.contains(enemies[1]));
		assertEquals(-1, enemies[2].posX);
		assertTrue(enemies[0].posX != enemies[1].posX || enemies[0].posY != enemies[1].posY);
		game.resetState();

		// The tutorial index holds a single level.
		game.loadLevelIndex(true);
		assertEquals(1, Game.levelTable.length);
		assertTrue(game.loadLevel(true, 0, Game.squad, null, false));
		game.resetState();
	}
}
