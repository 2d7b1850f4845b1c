/*
 * Checks that the started MIDlet sits in the main menu, state 1, with its background and menu
 * texts loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends GameTestBase {

	@Test
	public void midletStartsIntoTheMainMenu() {
		assertEquals(1, Game.state);
		assertNotNull(Game.backgroundImage);
		assertNotNull(game.menu.menuTexts[0][1]);
	}
}
