import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The level's isometric map (Game.map): its floor and wall layers, the object marks, the view
 * that scrolls over it and the drawing of the scene. Tiles are 16 px in pixel space; tile (x, y)
 * shows as a 32 x 16 diamond whose top-left corner lies at ((rows + x - y - 1) * 16, (x + y) * 8)
 * in map coordinates. The map section of a level record is a byte rows, a byte cols, then the
 * floor layer and the wall layer, each rows * cols bytes, row by row. A floor byte is the index of
 * its tile image (0 to 13, or 27 to 29 for marked ground); a wall byte is 0 for none or the wall
 * type 1 to 13, drawn with image 13 + type.
 */
public final class Iso {

	/**
	 * Height in pixels that a wall block rises above its tile.
	 */
	private static final int WALL_HEIGHT = 54;
	private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

	/**
	 * rows * 16 of the map read last: map x of pixel position (0, 0), as Unit adds it.
	 */
	public static int offsetX = 0;

	public int rows = 0, cols = 0;
	/**
	 * Layers indexed [y][x]; marks holds 127 where an object's footprint stands.
	 */
	private byte[][] floor = null, walls = null, marks = null;

	/**
	 * Wall segments {x1, y1, x2, y2} in pixels with x1 <= x2, built by postLoad; null without
	 * walls.
	 */
	public int[][] blockedRects = null;

	/**
	 * The view rectangle on the screen and the colour behind the map.
	 */
	public int originX, originY, viewWidth, viewHeight;
	public int background = 0x101018;

	/**
	 * Top-left corner of the view in map coordinates, and the largest centre it may take.
	 */
	public int scrollX = 0, scrollY = 0, maxScrollX = 0, maxScrollY = 0;
	/**
	 * Where setScroll sent the view; update moves scrollX, scrollY there step by step and locked
	 * stays true until they arrive.
	 */
	private int targetX = 0, targetY = 0;
	private long nextScrollTime = 0;
	public boolean locked = false;

	/**
	 * Cursor tile.
	 */
	public int tileX = 0, tileY = 0;

	/**
	 * While true the view stands still and only the overview (drawFull) is drawn.
	 */
	private boolean zoomed = false;

	public Iso(int screenWidth, int screenHeight) {
		originX = 0;
		originY = 0;
		viewWidth = screenWidth;
		viewHeight = screenHeight;
	}

	/**
	 * Pixel position to map coordinates less offsetX: (16, 0) gives (16, 8).
	 */
	public static int[] toScreen(int px, int py) {
		return new int[] { px - py, (px + py) / 2 };
	}

	/**
	 * Uniform 0 .. n - 1.
	 */
	public static int randomIndex(int n) {
		return MenuLayout.random.nextInt(n);
	}

	/**
	 * Reads the map section of a level record; every byte read adds one to Game.progress.
	 */
	public final void read(DataInputStream dis) throws IOException {
		rows = dis.readUnsignedByte();
		cols = dis.readUnsignedByte();
		Game.progress += 2;

		floor = readLayer(dis);
		walls = readLayer(dis);
		marks = new byte[rows][cols];

		offsetX = rows * 16;
	}

	private byte[][] readLayer(DataInputStream dis) throws IOException {
		byte[][] layer = new byte[rows][cols];
		for (int y = 0; y < rows; y++) {
			dis.readFully(layer[y]);
			Game.progress += cols;
		}
		return layer;
	}

	/**
	 * Reads past a map section as read() reads it.
	 */
	public static void readHeader(DataInputStream dis) throws IOException {
		final int r = dis.readUnsignedByte();
		final int c = dis.readUnsignedByte();
		dis.readFully(new byte[2 * r * c]);
	}

	private boolean inside(int x, int y) {
		return x >= 0 && y >= 0 && x < cols && y < rows;
	}

	public final boolean isWalkable(int x, int y) {
		return inside(x, y) && walls[y][x] == 0 && marks[y][x] == 0;
	}

	public final void setTile(int x, int y, int value) {
		if (inside(x, y)) {
			marks[y][x] = (byte) value;
		}
	}

	public final void clearTile(int x, int y) {
		setTile(x, y, 0);
	}

	public final int heightAt(int x, int y) {
		return inside(x, y) && walls[y][x] != 0 ? WALL_HEIGHT : 0;
	}

	/**
	 * Layer 0 gives the wall type, any other layer the floor image.
	 */
	public final byte tileAt(int x, int y, int layer) {
		if (!inside(x, y)) {
			return 0;
		}
		return layer == 0 ? walls[y][x] : floor[y][x];
	}

	/**
	 * Height of what stands on the tile: a wall, or an object's mark.
	 */
	public final int blockerAt(int x, int y) {
		final int h = heightAt(x, y);
		return (h > 0 || !inside(x, y)) ? h : marks[y][x];
	}

	/**
	 * Builds blockedRects: for every run of wall tiles along a row a segment through the row's
	 * centre, and likewise along each column, so every wall tile is crossed both ways.
	 */
	public final void postLoad() {
		final Vector segments = new Vector();
		int end;

		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				if (walls[y][x] == 0) {
					continue;
				}
				if (x == 0 || walls[y][x - 1] == 0) {
					for (end = x; end + 1 < cols && walls[y][end + 1] != 0; end++) {
					}
					segments.addElement(new int[] { x * 16, y * 16 + 8, end * 16 + 16, y * 16 + 8 });
				}
				if (y == 0 || walls[y - 1][x] == 0) {
					for (end = y; end + 1 < rows && walls[end + 1][x] != 0; end++) {
					}
					segments.addElement(new int[] { x * 16 + 8, y * 16, x * 16 + 8, end * 16 + 16 });
				}
			}
		}

		blockedRects = null;
		if (segments.size() > 0) {
			blockedRects = new int[segments.size()][];
			segments.copyInto(blockedRects);
		}
	}

	/**
	 * Sets the scroll limits for this map and puts the view at its corner, not zoomed. The largest
	 * centre leaves room for the 30 px command bar below the last tiles.
	 */
	public final void prepare() {
		maxScrollX = Math.max((rows + cols) * 16, viewWidth) - viewWidth / 2;
		maxScrollY = Math.max((rows + cols) * 8 + 30, viewHeight) - viewHeight / 2;
		scrollX = scrollY = targetX = targetY = 0;
		zoomed = false;
		locked = false;
	}

	/**
	 * Sends the view's top-left corner to (x, y), clamped to the map. True when the view moves.
	 */
	public final boolean setScroll(int x, int y) {
		x = Math.max(0, Math.min(x, maxScrollX - viewWidth / 2));
		y = Math.max(0, Math.min(y, maxScrollY - viewHeight / 2));

		if (x == targetX && y == targetY) {
			return false;
		}
		targetX = x;
		targetY = y;
		locked = true;
		return true;
	}

	/**
	 * Every 40 ms moves the view half of the way left to where it was sent, the last pixel whole.
	 */
	public final void update(long now) {
		if (zoomed || !locked || now < nextScrollTime) {
			return;
		}
		nextScrollTime = now + 40;

		scrollX += (targetX - scrollX) / 2 == 0 ? targetX - scrollX : (targetX - scrollX) / 2;
		scrollY += (targetY - scrollY) / 2 == 0 ? targetY - scrollY : (targetY - scrollY) / 2;
		locked = scrollX != targetX || scrollY != targetY;
	}

	/**
	 * Puts the cursor on a tile, clamped to the map; with center the view is sent there too.
	 */
	public final void focusTile(int x, int y, boolean center) {
		tileX = Math.max(0, Math.min(x, cols - 1));
		tileY = Math.max(0, Math.min(y, rows - 1));

		if (center) {
			setScroll(cellLeft(tileX, tileY) + 16 - viewWidth / 2, cellTop(tileX, tileY) + 8 - viewHeight / 2);
		}
	}

	/**
	 * True when a pixel position shows inside the view.
	 */
	public final boolean isInView(int px, int py) {
		final int x = offsetX + px - py - scrollX;
		final int y = (px + py) / 2 - scrollY;
		return x >= 0 && y >= 0 && x < viewWidth && y < viewHeight;
	}

	public final void setZoomed(boolean zoomed) {
		this.zoomed = zoomed;
	}

	/**
	 * Asks for one more paint of the overview.
	 */
	public final void redrawAll() {
		Game.instance.repaintPending = true;
	}

	/**
	 * Back to the normal view, standing where it was sent.
	 */
	public final void resetView() {
		zoomed = false;
		scrollX = targetX;
		scrollY = targetY;
		locked = false;
	}

	/**
	 * Clips to a sprite's rectangle inside the view, in the coordinates in force.
	 */
	public final void drawShadow(Graphics g, int x, int y, int w, int h) {
		final int vx = originX - g.getTranslateX();
		final int vy = originY - g.getTranslateY();
		final int left = Math.max(x, vx);
		final int top = Math.max(y, vy);

		g.setClip(left, top, Math.max(0, Math.min(x + w, vx + viewWidth) - left),
				Math.max(0, Math.min(y + h, vy + viewHeight) - top));
	}

	/**
	 * Left and top of tile (x, y)'s diamond in map coordinates.
	 */
	private int cellLeft(int x, int y) {
		return (rows + x - y - 1) * 16;
	}

	private static int cellTop(int x, int y) {
		return (x + y) * 8;
	}

	/**
	 * Whether something drawn around tile (x, y) may show in the view; sprites reach well above
	 * and beside their tile.
	 */
	private boolean cellInView(int x, int y) {
		final int sx = cellLeft(x, y);
		final int sy = cellTop(x, y);
		return sx + 80 > scrollX && sx - 48 < scrollX + viewWidth && sy + 64 > scrollY
				&& sy - 96 < scrollY + viewHeight;
	}

	/**
	 * Translates to the view, which stays set until drawOverlay, and draws the floor.
	 */
	public final void drawGrid(Graphics g) {
		g.translate(originX - scrollX, originY - scrollY);

		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				if (cellInView(x, y)) {
					final int sx = cellLeft(x, y);
					final int sy = cellTop(x, y);
					drawShadow(g, sx, sy, 32, 16);
					g.drawImage(Game.images[floor[y][x]], sx, sy, TOP_LEFT);
				}
			}
		}
	}

	/**
	 * Draws the cells back to front: in each its wall, the slices of object records and the
	 * units, with the player units' routes through it when routes is set.
	 */
	public final void drawRoute(Graphics g, boolean routes) {
		final Game game = Game.instance;

		for (int d = 0; d < rows + cols - 1; d++) {
			for (int y = 0; y < rows; y++) {
				final int x = d - y;
				if (x < 0 || x >= cols || !cellInView(x, y)) {
					continue;
				}

				if (walls[y][x] != 0) {
					final int sx = cellLeft(x, y);
					final int sy = cellTop(x, y) - WALL_HEIGHT;
					drawShadow(g, sx, sy, 32, 16 + WALL_HEIGHT);
					g.drawImage(Game.images[13 + walls[y][x]], sx, sy, TOP_LEFT);
				}

				if (game.occupancy != null && game.occupancy[y][x] >= 5120) {
					Unit.drawEntity(g, game.objects[game.occupancy[y][x] - 5120], x, y);
				}

				for (int l = 0; l < game.unitLists.length; l++) {
					final Unit[] list = game.unitLists[l];
					if (list != null) {
						for (int u = 0; u < list.length; u++) {
							list[u].drawPathSegment(g, routes, x, y, (byte) (list[u].teamIndex * 2));
						}
					}
				}

				if (game.missionType == 2 && game.targetUnit != null) {
					game.targetUnit.drawPathSegment(g, routes, x, y, (byte) 0);
				}
			}
		}
	}

	/**
	 * Ends the map layers: puts the translation back and opens the clip to the screen.
	 */
	public final void drawOverlay(Graphics g) {
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
	}

	/**
	 * The overview: the whole map seen from above in the view, one square per tile, with the
	 * units and the cursor tile.
	 */
	public final void drawFull(Graphics g) {
		final Game game = Game.instance;
		final int size = Math.max(1, Math.min(viewWidth / cols, (viewHeight - 30) / rows));
		final int left = originX + (viewWidth - size * cols) / 2;
		final int top = originY + (viewHeight - 30 - size * rows) / 2;

		g.setClip(originX, originY, viewWidth, viewHeight);
		g.setColor(background);
		g.fillRect(originX, originY, viewWidth, viewHeight);

		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				g.setColor(walls[y][x] != 0 ? 0x909090 : (marks[y][x] != 0 ? 0x806040 : 0x304838));
				g.fillRect(left + x * size, top + y * size, size, size);
			}
		}

		for (int l = 1; l < 3; l++) {
			final Unit[] list = game.unitLists[l];
			if (list != null) {
				for (int u = 0; u < list.length; u++) {
					if (l == 1 || list[u].awake || Game.cheatToggles[0]) {
						g.setColor(l == 1 ? Unit.teamColors[list[u].teamIndex] : 0xFF0000);
						g.fillRect(left + (list[u].posX / 16) * size + 1, top + (list[u].posY / 16) * size + 1,
								size - 2, size - 2);
					}
				}
			}
		}

		g.setColor(0xFFFF00);
		g.drawRect(left + tileX * size, top + tileY * size, size - 1, size - 1);
	}
}
