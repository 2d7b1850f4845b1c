/*
 * Reads a hand-built map section into Iso and checks the section layout, walkability and blockers,
 * line of sight across a wall through Unit.findTargets, and the scroll limits. section() builds
 * the bytes, and read() wraps them in a fresh 176 x 220 Iso.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * The level map's own rules: its section in a level record, walkability, line of sight through
 * Unit and the scroll limits.
 */
public class MapTest extends GameTestBase {

	/** A 6 x 8 map (rows x cols) with a wall of type 3 along row 2 from column 1 to 5. */
	static byte[] section() {
		byte[] b = new byte[2 + 2 * 48 + 3];
		b[0] = 6;
		b[1] = 8;
		// Wall bytes start after the 2 size bytes and the 48 floor bytes; row 2, column x sits 2 *
		// 8 + x further on.
		for (int x = 1; x <= 5; x++) {
			b[2 + 48 + 2 * 8 + x] = 3;
		}
		b[b.length - 3] = 42; // what follows the section
		return b;
	}

	static Iso read() throws Exception {
		Iso iso = new Iso(176, 220);
		iso.read(new DataInputStream(new ByteArrayInputStream(section())));
		return iso;
	}

	@Test
	public void readHeaderSkipsWhatReadReads() throws Exception {
		Game.progress = 0;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(section()));
		Iso iso = new Iso(176, 220);
		iso.read(in);
		assertEquals(6, iso.rows);
		assertEquals(8, iso.cols);
		// Two size bytes plus two layers of 6 * 8 bytes give 2 + 48 + 48 = 98.
		assertEquals(98, Game.progress);
		assertEquals(42, in.readByte());

		in = new DataInputStream(new ByteArrayInputStream(section()));
		Iso.readHeader(in);
		assertEquals(42, in.readByte());
	}

	@Test
	public void wallsAndObjectMarksBlockWalking() throws Exception {
		Iso iso = read();
		assertTrue(iso.isWalkable(0, 2));
		assertFalse(iso.isWalkable(3, 2));
		assertTrue(iso.heightAt(3, 2) > 0);
		assertEquals(3, iso.tileAt(3, 2, 0));
		assertFalse(iso.isWalkable(-1, 0));
		assertFalse(iso.isWalkable(8, 0));

		iso.setTile(6, 4, 127);
		assertFalse(iso.isWalkable(6, 4));
		assertTrue(iso.blockerAt(6, 4) > 0);
		iso.clearTile(6, 4);
		assertTrue(iso.isWalkable(6, 4));
		assertEquals(0, iso.blockerAt(6, 4));
	}

	@Test
	public void aWallBlocksTheShotThatTheOpenLets() throws Exception {
		Game.map = read();
		Game.map.postLoad();
		assertNotNull(Game.map.blockedRects);
		Unit soldier = new Unit((byte) 15, 3 * 16 + 8, 0 * 16 + 8);
		Unit alien = new Unit((byte) 19, 3 * 16 + 8, 4 * 16 + 8);
		soldier.facing = 4;
		game.unitLists[2] = new Unit[] { alien };

		assertNull(soldier.findTargets(false));

		// Column 7 lies past the wall's end at column 5, so the line down that column is open.
		soldier.posX = alien.posX = 7 * 16 + 8;
		assertEquals(alien, soldier.findTargets(false)[0]);
	}

	@Test
	public void theViewStopsAtTheMapEdges() throws Exception {
		Iso iso = read();
		iso.prepare();
		assertTrue(iso.setScroll(5000, 5000));
		// Steps time by the 40 ms that update waits between moves, until the view arrives.
		for (int t = 0; iso.locked; t += 40) {
			iso.update(t);
		}
		// With 6 rows, 8 columns and a 176 x 220 view, maxScrollX is max(224, 176) - 88 = 136, so
		// the view stops at x 48; maxScrollY is max(142, 220) - 110 = 110, which gives y 0.
		assertEquals(iso.maxScrollX - iso.viewWidth / 2, iso.scrollX);
		assertEquals(iso.maxScrollY - iso.viewHeight / 2, iso.scrollY);
		assertTrue(iso.scrollX >= 0);

		iso.setScroll(-50, -50);
		iso.resetView();
		assertEquals(0, iso.scrollX);
		assertEquals(0, iso.scrollY);
		// The clamped call above already set the target to (0, 0), so asking for it again reports
		// no move.
		assertFalse(iso.setScroll(0, 0));
	}
}
