/*
 * Checks that the main menu entry three steps down from where the menu opens stops the game, and
 * that MicroEmulator then makes another MIDlet current.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameTestBase {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		toMainMenu();
		tap(DOWN, DOWN, DOWN, FIRE);
		assertFalse(game.running);
		waitFor(new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != UfoMIDlet.instance;
			}
		}, 5000);
		assertNotSame(UfoMIDlet.instance, MIDletBridge.getCurrentMIDlet());
	}
}
