import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: what the soldiers say, and the experience they gain. */
public class SpeechTest extends GameTestBase {

	static Condition says(final int event) {
		return new Condition() {
			public boolean holds() {
				try {
					String message = (String) field("message");
					for (int i = 0; message != null && i < Game.texts[event].length; i++) {
						if (message.endsWith(": " + Game.texts[event][i])) {
							return true;
						}
					}
					return false;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
	}

	@Test
	public void soldiersSpeakWhenHitEmptyOrBlockedAndLongMessagesScroll() throws Exception {
		startMission(true);
		Unit alien = game.unitLists[2][0];
		soldier(0).takeDamage(alien, 100); // the alien's shot
		assertTrue(says(0).holds());
		// before any order, so that no other message takes its place
		game.showMessage(soldier(1), "a message far wider than the small screen of this phone");
		assertEquals(0, ((Short) field("messageScroll")).shortValue());
		waitFor(new Condition() {
			public boolean holds() {
				try {
					return ((Short) field("messageScroll")).shortValue() > 0; // after 1500 ms
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, 3000);

		Unit empty = soldier(1);
		empty.weaponSlots[0] = (short) (7 << 10); // weapon 7, no rounds left
		place(empty, 4, 3);
		place(alien, 4, 5);
		empty.addWaypoint((byte) 1, 4, 5, alien);
		waitFor(says(3), 3000);

		place(alien, 4, 15); // beyond the fire area: no clear shot
		soldier(2).addWaypoint((byte) 1, 4, 15, alien);
		waitFor(says(1), 3000);
	}

	@Test
	public void aKillIsReportedAndEarnsExperience() throws Exception {
		startMission(true);
		Unit alien = game.unitLists[2][0]; // type 19
		Unit shooter = soldier(0);
		place(shooter, 4, 3);
		place(alien, 4, 5);
		alien.health = 100;
		shooter.addWaypoint((byte) 1, 4, 5, alien);
		waitFor(says(8), 5000);
		assertEquals(0, alien.health);
		Thread.sleep(100); // the game thread adds the experience just after the message
		assertEquals(Unit.rewards[19 - 18], shooter.xp);
	}
}
