import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts UfoMIDlet once per test JVM in MicroEmulator's headless device and drives the game
 * through Game's own key handlers, as the device's keys do.
 */
public abstract class GameTestBase {

	// Key codes of MicroEmulator's default device.
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static Game game;

	@BeforeClass
	public static void startMidlet() throws Exception {
		if (Game.instance == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "UfoMIDlet" });
		}
		game = Game.instance;
		waitFor(new Condition() {
			public boolean holds() {
				return Game.state == 1 && game.menu != null;
			}
		}, 20000);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(2);
		}
	}

	/** A key pressed and released, as a tap on the device. */
	static void tap(int... keys) throws InterruptedException {
		for (int k : keys) {
			game.keyPressed(k);
			game.keyReleased(k);
			Thread.sleep(10);
		}
	}

	/** A private field of Game, read as the paint code reads it. */
	static Object field(String name) throws Exception {
		java.lang.reflect.Field f = Game.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(game);
	}

	/** Stands a unit of type 15 and up in the centre of a tile. */
	static void place(Unit u, int x, int y) {
		u.posX = x * 16 + 8;
		u.posY = y * 16 + 8;
	}

	static Unit soldier(int i) {
		return game.unitLists[1][i];
	}

	/** Digits typed on the number keys, as a cheat sequence is. */
	static void type(String digits) throws InterruptedException {
		for (int i = 0; i < digits.length(); i++) {
			tap(digits.charAt(i));
		}
	}

	static void waitForState(final int state) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return Game.state == state;
			}
		}, 20000);
	}

	/** From any screen back to the main menu, ending a mission that runs. */
	static void toMainMenu() throws InterruptedException {
		if (Game.state == 3) {
			tap(RIGHT_SOFT);
			tap(DOWN, FIRE);
		}
		for (int i = 0; i < 3; i++) {
			tap(RIGHT_SOFT);
		}
	}

	/**
	 * New game (or the tutorial), each soldier armed with weapon 7 and three frag grenades, then
	 * the first mission, with the aliens held back by cheat 4 so that tests decide what happens.
	 */
	static void startMission(boolean tutorial) throws Exception {
		startMission(tutorial, 0);
	}

	/** The same for a later campaign level, as if the earlier ones were won. */
	static void startMission(boolean tutorial, int level) throws Exception {
		toMainMenu();
		tap(DOWN, DOWN, DOWN, DOWN);
		if (tutorial) {
			tap(DOWN);
		}
		tap(FIRE);
		java.lang.reflect.Field f = MenuLayout.class.getDeclaredField("level");
		f.setAccessible(true);
		f.setInt(game.menu, level);
		// squad screen: weapon row 0 -> 7, item row: 32 -> 19
		for (int s = 0; s < 3; s++) {
			for (int i = 0; i < 7; i++) {
				tap(RIGHT);
			}
			tap(DOWN, RIGHT, RIGHT, DOWN);
		}
		tap(FIRE);
		waitForState(3);
		Game.cheatToggles[4] = true;
	}
}
