import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: pausing with the right soft key or by hiding the canvas. */
public class PauseTest extends GameTestBase {

	@Test
	public void aPauseStopsTheMissionAndResumeContinuesIt() throws Exception {
		startMission(true);
		Unit walker = soldier(0);
		place(walker, 14, 2);
		walker.addWaypoint((byte) 0, 14, 12, null);
		Thread.sleep(1000);
		tap(RIGHT_SOFT);
		assertEquals(1, Game.state);
		int y = walker.posY;
		Thread.sleep(500);
		assertEquals(y, walker.posY);

		tap(FIRE); // Resume
		assertEquals(3, Game.state);
		Thread.sleep(500);
		assertTrue(walker.posY > y);

		game.hideNotify();
		assertEquals(1, Game.state);
		assertFalse(MenuLayout.animating);
		game.showNotify();
		assertTrue(MenuLayout.animating);
		tap(FIRE);
		assertEquals(3, Game.state);

		UfoMIDlet.instance.pauseApp(); // the device pauses the MIDlet and resumes it
		UfoMIDlet.instance.startApp();
		assertSame(game, Game.instance);
		assertEquals(3, Game.state);
	}
}
