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

		game.loadLevelIndex(true);
		assertEquals(1, Game.levelTable.length);
		assertTrue(game.loadLevel(true, 0, Game.squad, null, false));
		game.resetState();
	}
}
