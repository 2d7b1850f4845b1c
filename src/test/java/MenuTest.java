import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameTestBase {

	@Test
	public void newGameReachesAMissionWithThreeArmedSoldiers() throws Exception {
		startMission(false);
		assertEquals(3, game.unitLists[1].length);
		for (int i = 0; i < 3; i++) {
			assertEquals(7, game.unitLists[1][i].getWeaponType(0));
			assertEquals(19, game.unitLists[1][i].getWeaponType(1));
			assertEquals(100, game.unitLists[1][i].getActiveWeapon() & 0x3FF);
		}
		assertEquals(MenuLayout.bannersOn, game.bannerVisible);
	}

	@Test
	public void pauseResumesAndQuits() throws Exception {
		startMission(false);
		tap(RIGHT_SOFT);
		assertEquals(1, Game.state);
		tap(FIRE);
		assertEquals(3, Game.state);

		tap(RIGHT_SOFT, DOWN, FIRE);
		assertEquals(1, Game.state);
		assertNull(Game.map);
		tap(FIRE); // New game from the main menu: the squad screen
		tap(RIGHT_SOFT, DOWN, DOWN, FIRE); // back, Options
		tap(RIGHT_SOFT); // back to the main menu
		assertEquals(1, Game.state);
	}

	@Test
	public void aWonMissionLeadsThroughResultAndSquadToTheNextLevel() throws Exception {
		startMission(false);
		type("9466477466"); // cheat 1: the mission is won
		waitForState(1);
		assertEquals(1, Game.squad[0].tier); // promoted by the 20 xp the cheat gives
		assertEquals(100, Game.squad[2].getActiveWeapon() & 0x3FF); // refilled
		tap(FIRE); // result -> squad screen
		assertEquals(1, Game.state);
		tap(FIRE); // squad screen -> level 1
		waitForState(3);
		assertEquals(1, game.missionType);
	}

	@Test
	public void optionsAreSavedAndComeBackAtTheNextStart() throws Exception {
		toMainMenu();
		tap(DOWN, DOWN, FIRE); // Options
		tap(FIRE); // sound effects off
		tap(DOWN, DOWN, LEFT); // effects volume 80 -> 70
		tap(DOWN, DOWN, RIGHT); // hints off
		tap(RIGHT_SOFT); // back: saved
		assertFalse(SoundManager.sfxEnabled);
		assertArrayEquals(new byte[] { 0, 1, 0, 0, 70, 80 }, Game.loadRecord(6));

		SoundManager.sfxEnabled = true;
		SoundManager.setVolume(true, 80);
		MenuLayout.bannersOn = true;
		new MenuLayout(); // as at the next start
		assertFalse(SoundManager.sfxEnabled);
		assertEquals(70, SoundManager.getVolume(true));
		assertFalse(MenuLayout.bannersOn);
		assertTrue(SoundManager.musicEnabled);
	}
}
