import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 6: the overview of the whole map. */
public class OverviewTest extends GameTestBase {

	@Test
	public void zeroShowsTheWholeMapAndZeroAgainReturns() throws Exception {
		startMission(true);
		tap('0');
		assertTrue(game.zoomed);
		waitFor(new Condition() {
			public boolean holds() {
				return !game.repaintPending; // painted once for the change
			}
		}, 2000);

		Image screen = Image.createImage(game.screenWidth, game.screenHeight);
		Game.map.drawFull(screen.getGraphics()); // what paint draws while zoomed

		// 16 x 16 tiles of 11 px, centred above the command bar
		int size = Math.min(game.screenWidth / 16, (game.screenHeight - 30) / 16);
		int top = (game.screenHeight - 30 - size * 16) / 2;
		int left = (game.screenWidth - size * 16) / 2;
		Unit s = soldier(0);
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, left + (s.posX / 16) * size + size / 2, top + (s.posY / 16) * size + size / 2, 1, 1);
		assertEquals(Unit.teamColors[s.teamIndex], pixel[0] & 0xFFFFFF);

		tap('0');
		assertFalse(game.zoomed);
	}
}
