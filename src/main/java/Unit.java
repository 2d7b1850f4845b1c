/*
 * Holds one game piece's state and behaviour, together with the shared tables that size, draw and
 * arm every kind of piece: static map objects (types 0-14), mobile units (15-23) and thrown
 * grenades (100). The game calls update once per tick. It hands queued orders to the pathfinder,
 * steps the beam and flash timers, opens and closes silos, and makes mobile units pick targets,
 * fire and walk the route that setPath stores. Movement runs moveAlongPath, then tryStep, then
 * advancePath, with extendPath inserting a detour when units block each other. Combat runs
 * fireWeapon, computeHitChance, takeDamage and onKill, and drawSelf and drawPathSegment render the
 * result through Iso and Game.map, with unit groups, pathfinders and messages shared through
 * Game.instance.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Health is kept at 100 times the shown figure, so a tier-0 type-15 unit holds 6000 for 60.
 * Positions are tile cells for types below 15 and pixels for 15 and up. A cell is pixel/16, and a
 * cell centre is cell*16+8.
 */
public final class Unit {
	/**
	 * Game.images indices per unit type 0-23. drawSelf reads entry 0 for most types. For the
	 * three-entry rows (types 15-20), entry 1 is the body strip, entry 0 the turret and entry 2
	 * the wreck.
	 */
	public static final byte[][] imageIndex = {
			{ 34 },
			{ 34 },
			{ 35 },
			{ 35 },
			{ 36 },
			{ 37 },
			{ 38 },
			{ 39 },
			{ 40 },
			{ 41 },
			{ 42 },
			{ 43 },
			{ 44, 30 },
			{ 44, 30 },
			{ 44, 30 },
			{ 91, 92, 49 },
			{ 93, 94, 50 },
			{ 95, 96, 51 },
			{ 97, 98, 52 },
			{ 99, 100, 53 },
			{ 101, 102, 54 },
			{ 55 },
			{ 56 },
			{ 58, 57 }
	};
	/**
	 * Indexed by teamIndex for route lines and the selection line of static objects.
	 */
	public static final int[] teamColors = { 0xa0ff, 0xe8e414, 0xfa18, 0xe60013, 0xbbbbbb };
	public static String[] tierNames = null;
	/**
	 * XP thresholds for tiers 0-9. read() derives the tier from them and tryTierUp compares
	 * against the next one.
	 */
	public static final short[] tierXp = { 0, 10, 30, 55, 90, 140, 210, 300, 400, 550 };
	/**
	 * Shown maximum health per tier, one row each for types 15, 16 and 17. Every use multiplies by
	 * 100.
	 */
	public static final short[][] tierMaxHealth = { { 60, 70, 80, 95, 110, 125, 140, 155, 170, 200 },
			{ 60, 65, 70, 80, 90, 100, 110, 120, 130, 150 }, { 100, 115, 130, 145, 160, 175, 190, 205, 225, 250 } };
	/**
	 * Per-tier bonus added to the base 100 before computeHitChance scales by distance.
	 */
	public static final byte[] hitBonus = { 0, 2, 5, 7, 10, 13, 15, 18, 20, 25 };
	private static final short[] itemScanCost = {10,15,20,25,40,55,70,85,100,125};
	/**
	 * XP for killing types 18 to 22, indexed by type minus 18.
	 */
	public static final byte[] rewards = { 25, 7, 15, 3, 2 };

	public static byte	firstSide = 0;
	public static byte	secondSide = (byte)(firstSide+1);
	public static byte	thirdSide = (byte)(secondSide+1);

	/**
	 * The row is the weapon id stored in bits 10-15 of a slot. Delay is in milliseconds and is
	 * added to currentTimeMillis for nextShotTime. The hit bonus is added straight to the
	 * percentage, and 1000 or more lets handleWaypoint arm a shot without the target being in the
	 * fire area. Column 4 picks the effectParams row for the beam.
	 */
	public static final short[][] weaponStats = {
			// damage, ammo, delay, hit bonus, beam effect, sfx(id)
			{ 0, 0,    0, 0,   0, -1 },
			{ 3, 250,  100, 0,   0, SoundManager.sfxShot },
			{ 4, 300,  100, 0,   0, SoundManager.sfxShot },
			{ 5, 150,  100, 0,   1, SoundManager.sfxHit },
			{ 5, 30,  1000, -20,   0, SoundManager.sfxShot },
			{ 6, 100,  100, 20,   0, SoundManager.sfxShot },
			{ 7, 100,  100, -20,   2, SoundManager.sfxHit },
			{ 8, 100,  100, 30,   1, SoundManager.sfxHit },
			{ 20, 50, 1000, 0,   1, SoundManager.sfxPickup },
			{ 50,  5, 4000, 1000,   0, SoundManager.sfxPickup },
			{ 50,  30, 1000, 0,   2, SoundManager.sfxPickup },
			{ 70,  30, 2000, -40,   0, SoundManager.sfxShot },
			{ 70,  10, 4000, 1000,   1, SoundManager.sfxPickup },
			{ 80,  50,  500, -40,   0, SoundManager.sfxPickup },
			{ 130,  15, 2000, -40,   2, SoundManager.sfxPickup },
			{ 200,  5, 5000, -30,   0, SoundManager.sfxPickup },
			{ 200,  20, 500, -30,   0, SoundManager.sfxPickup },
			{ 200,  15, 4000, -30,   2, SoundManager.sfxPickup },
			{ 50, 5, 3000, 0 },
			{ 80, 5, 3000, 0 },
			{ 150, 5, 3000, 0}
	};
	/**
	 * Indexed by item id minus 32. Ids 33 and 34 heal 30 shown health, 35 adds 40 to the armor cut
	 * and 36 adds 20 against the attacker's hit chance.
	 */
	public static final short[] itemBonus = {0,30,30,40,20,100,100};
	public static String[] soldierNames = {
			"Jones",
			"Williams",
			"Morgan",
			"Vaughan",
			"Fischer",
			"Heinitz",
			"Wolff",
			"Aoki",
			"Ishikawa",
			"Honda",
			"Kato",
			"Yao",
			"Lee",
			"Li",
			"Novak",
			"Ortega",
			"Gasset",
			"Rodriguez",
			"Sanchez",
			"Santos",
			"Mukhtar",
			"Wilson",
			"Singh",
			"Tretyakov",
			"Golovkin",
			"Molotov",
			"Panin",
			"Fox",
			"McLaren",
			"Wilson",
			"Persson",
			"Gray",
			"Ramsay",
			"Said",
			"LeBlanc",
			"Chretien",
			"Perry",
			"Taylor",
			"Dixon",
			"Buttler",
			"Russell",
			"Manley",
			"Ramirez",
			"Santos",
			"Campbell",
			"Omar",
			"Carter",
			"Howard",
			"Lipponen",
			"Kurri",
			"Crowe",
			"Hicks",
			"Horn",
			"Robinson",
			"Frick",
			"al-Aziz",
			"Diaz",
			"Montes",
			"Brown",
			"Heine"
	};

	public static String[] initials = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","R","S","T","V","Z"};

	/**
	 * Indexed directly by weapon id. getName uses it for ids below 32.
	 */
	public static final String[] weaponNames = { 
		"No weapon",	//0
		"HK 33",		//1
		"M4 Carabine",	//2
		"Laser AK74",	//3
		"9mm Colt",		//4
		"M60 E3",		//5
		"Plasma AK74",	//6
		"Laser M60",	//7
		"Laser Pistol",	//8
		"PSG1",			//9
		"Plasma Pistol",//10
		"Shotgun",		//11
		"Laser PSG1",	//12
		"Sonic pistol",	//13
		"Plasma shotgun",//14
		"RPG",			//15
		"Sonic destroyer",//16
		"Plasma M60",	//17
		"Granade",		//18
		"Frag. gr.",	//19
		"Plas. gr."		//20
	};
	
	/**
	 * Indexed by item id minus 32, as getName does. The trailing numbers give the item id of each
	 * entry.
	 */
	public static final String[] itemNames = { 
		"No item",		//32
		"Medikit",		//33
		"P. medikit",	//34
		"P. shield",	//35
		"P. cloak",	//36
		"Add. ammo",	//37
		"Hostile Scan"	//38
	};
	
	private static String[] armorNames = {
		"No Armor",
		"Light Armor",
		"Medium Armor",
		"Heavy Armor"
	};
	
	/**
	 * Damage cut in percent, indexed by the armorIndex field.
	 */
	public static final byte[] armorValues = {
		0,30,60
	};
	
	/**
	 * Milliseconds between scans for types 15-23, indexed by type minus 15.
	 */
	private static final short[] scanIntervals = {
		130,80,180,180,90,
		200,140,500,300
	};
	
	// Filled elsewhere: per unit type, per frame turret offset
	public static byte[][][] frameOffsets = new byte[6][][];

	/**
	 * Pixel shift for types 0-23, added to the projected screen point in drawSelf and drawEntity.
	 * Type 100 has no row and is drawn unshifted.
	 */
	private static final byte[][] drawOffsets = {
		{ 6, -17 },
		{ 6, -17 },
		{ 2, -15 },
		{ 2, -15 },
		{ 2, -1 },
		{ 3, -2 },
		{ 10, -50 },
		{ -5, -52 },
		{ -10, -6 },
		{ -22, -8 },
		{ -14, -19 },
		{ -48, -27 },
		{ 0, -54 },
		{ 0, -54 },
		{ 0, -54 },
		{ 16, 0 },
		{ 16, 0 },
		{ 16, 0 },
		{ 16, 0 },
		{ 16, 0 },
		{ 16, 0 },
		{ 16, 0 },
		{ 16, 0 },
		{ 16, 0 }
	};

	/**
	 * Pixels moved per update, with the row chosen by type minus 15 and the column by animStep.
	 * For types 15-21 and 23 the row length equals the type's stepCount.
	 */
	private static final byte[][] moveSteps = {
		{0,0,3,3,3,3,3,3},
		{0,0,3,3,3,3,3,3},
		{0,3,3,3,3,3,3},
		{0,3,3,3,3,3,3},
		{0,3,3,3,3,3,3},
		{0,3,3,3,3,3,3},
		{2},
		{0},
		{5,5}
	};

	// Four directions per unit type
	private static final byte[][] shotOffsets = {
		{ 25,00 },
		{ 22,17 },
		{ 00,15 },
		{ 03,00 },
		{ 19,07 },
		{ 11,16 },
		{ -1,12 },
		{ 11,06 },
		{ 31,03 },
		{ 23,19 },
		{ -1,17 },
		{ 05,02 },
		{ 27,06 },
		{ 20,20 },
		{ 00,15 },
		{ 06,03 },
		{ 15,10 },
		{ 8,16 },
		{ 01,13 },
		{ 05,8 },
		{ 32,12 },
		{ 16,23 },
		{ 01,17 },
		{ 18,06 }
	};
	
	// Pulse, directional, beamWidth, beamHeight, beamOffsetX, beamOffsetY
	private static final byte[][] effectParams = {
		{	3,1, 12,12, -6,-7	},
		{	4,1, 12,9, -6,-6	},
		{	4,0, 12,12, -5,-7	}
	};	

	/**
	 * Row type minus 15 holds the body width and height, then the second part's width and height
	 * (turret or top). Types 21 and 22 have no second part.
	 */
	public static byte[][] spriteSizes = {
		{ -1,-1, -1,-1 },
		{ -1,-1, -1,-1 },
		{ -1,-1, -1,-1 },
		{ -1,-1, -1,-1 },
		{ -1,-1, -1,-1 },
		{ -1,-1, -1,-1 },
		{ 23,14, 00,00 },
		{ 23,17, 00,00 },
		{ 46,37, 40,39 }
	};

	/**
	 * Wreck offset per unitType-15 (types 15-20); wreckSizes below holds the matching wreck size.
	 */
	private static final byte [][] wreckOffsets = {
		{ -15,-10 },
		{ -15,-9 },
		{ -15,-10 },
		{ -15,-10 },
		{ -13,-9 },
		{ -13,-9 }
	};

	/**
	 * Width and height of the wreck image, used for its shadow.
	 */
	private static final byte[][] wreckSizes = {
		{ 34,18 },
		{ 34,18 },
		{ 34,19 },
		{ 33,18 },
		{ 18,16 },
		{ 36,25 }
	};

	/**
	 * Rows for entity arrays drawn by drawEntity: image index, footprint in tiles (matching what
	 * initStats blocks for types 8-11), then shadow width and height.
	 */
	public static final byte[][] unitSpriteInfo = {
		{ 34, 1, 1, 19, 28 },
		{ 34, 1, 1, 19, 28 },
		{ 35, 1, 1, 28, 29 },
		{ 35, 1, 1, 28, 29 },
		{ 36, 1, 1, 28, 15 },
		{ 37, 1, 1, 25, 15 },
		{ 38, 1, 1, 12, 60 },
		{ 39, 1, 1, 42, 71 },
		{ 40, 4, 2, 82, 46 },
		{ 41, 2, 3, 61, 43 },
		{ 42, 3, 2, 71, 55},
		{ 43, 2, 4, 96, 70  }
	};

	// unitType
	public byte unitType = -1;

	// x/y
	public int posX;
	/**
	 * Tile cell for types below 15. Pixels for types 15 and up and for grenades, which
	 * readFromStream and fireWeapon place in pixel space.
	 */
	public int posY;

	// size in tiles
	public int widthTiles;
	/**
	 * For types 15-23 this is set to 12 and acts as a pixel extent in tryStep and overlapsRect,
	 * not as a tile count.
	 */
	public int heightTiles;

	// sprite size in pixels
	public int spriteWidth;
	public int spriteHeight;

	// enemy or not?
	public boolean enemy = false;
	/**
	 * Stays 0 for static objects. takeDamage clamps health at 0.
	 */
	public short maxHealth = 0;
	public short health = 0;
	public short xp = 0;
	public boolean carryingUnit = false;
	public byte tier = 0;

	// Animation stage
	private byte animStep = 0;
	/**
	 * Frame count. moveAlongPath wraps animStep with it, and a silo treats it as the fully open
	 * frame.
	 */
	private byte stepCount = 0;
	
	// beam animation frame
	private byte pulse = 0;

	// Time stamp for action
	public long nextActionTime = 0;
	/**
	 * -1 means no shot is pending. 0 means fire at the next due update, because 0 is below any
	 * current time. Any other value is the time after which the next shot may leave.
	 */
	public long nextShotTime = -1;

	// Beam animation timer
	private long beamTime = -1;
	
	// Flash time
	private long flashTime = -1;
	private byte flashFrame = -1;
	private boolean beamRepeat = false;

	// Silo open/close phase
	private byte phase = 0;
	
	// Currently attacked target
	public Unit target = null;
	/**
	 * Cached result of computeHitChance. chooseTarget decides with this value, which update
	 * refreshes whenever a scan is due.
	 */
	private int hitChance = 0;
	public short nameCode = 0;

	// Direction
	public byte facing = 0;

	// Path cells, walked from the last index down
	private short[][] path = null;
	/**
	 * The route loaded from the stream. Enemy units loop it when closed, and walk back to its end
	 * cell initialPath[0] after a chase.
	 */
	private short[][] initialPath = null;

	// Next move point
	private short pathIndex = 0;
	/**
	 * Set by queueMove and kept while the pathfinder still holds a request of this unit. reset
	 * clears it, and setPath ignores answers while it is false.
	 */
	private boolean pathRequested = false;
	// Next target point
	private short targetX = 0;
	/**
	 * Pixel centre of the cell currently walked toward. moveAlongPath takes the next cell once the
	 * unit passes it.
	 */
	private short targetY = 0;
	public boolean hasPath = false;
	public boolean selected = false;
	public boolean awake = true;
	public boolean showHealth = false;
	/**
	 * Set on group-2 units when a group-1 scan first sees them, so each is announced once. Also
	 * set on an attacker when a unit of type 15-17 is first hit.
	 */
	public boolean targeted = false;

	public long lastHitTime = -1;

	public int teamIndex = 0;
	
	// Used for alternative unit models
	public byte variant = 0;
	public byte frameStyle = 0;

	// Weapon slots
	public short[] weaponSlots = null;
	public byte activeWeaponIndex = 0;
	public byte armorIndex = 0;

	/**
	 * Extra percentage added to the armor cut in takeDamage. setWeapon with item 35 adds 40 per
	 * call.
	 */
	private byte bonusShield = 0;
	public byte bonusCloak = 0;

	/**
	 * Values set in this code: 0 idle, 1 walking, 2 or 3 enemies in range while standing or
	 * walking, 4 firing, 5 under fire, -1 exploding grenade, 30 grenade in flight.
	 */
	public byte actionState = 0;
	/**
	 * True from an extendPath detour until advancePath takes the next cell. It refuses a second
	 * detour and holds back order processing in update.
	 */
	private boolean sidestepped = false;
	public boolean blockedByAlly = false;

	/**
	 * -3 marks a carried enemy unit that has fired, which nearestTarget may then pick. -2 marks
	 * the unit taken in a rescue mission.
	 */
	public byte fleeState = 0;
	public Unit[] waitingUnits = null;
	/**
	 * While set, moveAlongPath does not move. It is cleared when the unit waited at opens, or
	 * during the silo's idle check while it is open.
	 */
	public boolean waitingAtDoor = false;
	public boolean engaged = false;
	public boolean carried = false;
	
	// interpolated move step
	public int moveDeltaX;
	public int moveDeltaY;
	public int moveStartX;
	public int moveStartY;
	/**
	 * Flight progress of a grenade from 0 to 100 in steps of 10. Divided by 10, it also indexes
	 * bounceOffsets.
	 */
	public int moveProgress;
	
	/**
	 * Ten bomb drop points of a type-22 run, each axis 20 plus Iso.randomIndex(48), drawn while
	 * animStep is above 0.
	 */
	private byte[][] particlePositions = null;

	// relative to target origin, see getTargetArea
	private final int[][] targetSlots = { { 48, 32 }, { 112, 48 }, { 176, 64 } };
	public Unit[] candidates = null;
	
	// waypointKinds 0 - move, 1 - attack target, 2 - stop,
	// 3 - use item, 4 - throw grenade, 5 - pick up,
	// 8 - leave group, 9 - unreachable
	private short[][] waypoints = null;
	/**
	 * The four waypoint arrays run in parallel and are always the same length. addWaypoint grows
	 * all of them by one and reset nulls all of them.
	 */
	private byte[] waypointKinds = null;
	private Unit[] waypointTargets = null;
	private boolean[] waypointDone = null;
	/**
	 * Set by markWaypointsDirty. The next addWaypoint then calls reset first, so a new order
	 * starts a fresh list instead of appending.
	 */
	private boolean waypointsDirty = false;
	/**
	 * -1 when no throw delay is running. Otherwise the time before which handleWaypoint returns at
	 * once.
	 */
	private long blockUntil = -1;

	/**
	 * Lift in pixels for each tenth of a grenade's flight. The 11 entries cover moveProgress 0 to
	 * 100.
	 */
	private byte[] bounceOffsets = new byte[]{20,34,40,44,45,44,40,34,20,11,0};

	/**
	 * Indexed [|dY|][|dX|] after angleOf scales both to a sum of at most 8. Entries are degrees
	 * within one quadrant, which angleOf then places by sign.
	 */
	private static final byte[][] angleTable = {
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{90,45,27,18,14,11, 9, 8, 7},
			{90,63,45,34,27,22,18,16,14},
			{90,72,56,45,37,31,27,23,21},
			{90,76,63,53,45,39,34,30,27},
			{90,79,68,59,51,45,40,36,32},
			{90,81,72,63,56,50,45,41,37},
			{90,82,74,67,60,54,49,45,41},
			{90,83,76,69,63,58,53,49,45}
	};


	/**
	 * Type -1 builds a blank unit and skips initStats, which read() runs once the type is known.
	 * Any other type calls initStats, which writes map tiles for blocking objects, so Game.map
	 * must exist first.
	 */
	public Unit(byte unitType, int x, int y) {
		this.unitType = unitType;
		this.posX = x;
		this.posY = y;

		if (unitType != -1) {
			initStats();
		}
	}

	/**
	 * Loads a map record through readFromStream. Types 90 and 91 skip initStats.
	 */
	public Unit(DataInputStream is) {
		readFromStream(is);

		if (unitType != 90 && unitType != 91) {
			initStats();
		}
	}

	/**
	 * The deltas are stored times 10 so interpolateMove, which divides by 1000, can take progress
	 * 0 to 100. From x 40 to 140 the delta is 1000, and progress 50 gives (40000 + 50000) / 1000 =
	 * 90.
	 */
	private void startMove(int destX, int destY) {
		moveDeltaX = (destX - posX) * 10;
		moveDeltaY = (destY - posY) * 10;
		moveStartX = posX;
		moveStartY = posY;
		moveProgress = 0;
	}
	
	/**
	 * Sets health, footprint, sprite size, frames and loadout from unitType, and for blocking
	 * objects marks the covered cells on Game.map from posX/posY. For types 15-17, maxHealth comes
	 * from tierMaxHealth at the current tier, so tier must be set first; read() recomputes it
	 * afterwards from xp. Types without a case keep their field values.
	 */
	public final void initStats() {
		int actx = posX;
		int acty = posY;

		// Because health is zeroed first and never set again for them, types 4, 5 and 12-14 end
		// with health 0.
		health = 0;
		stepCount = 0;

		switch (unitType) {
		case 2:
		case 3:
			health = (short) ((unitType == 2 ? 30 : 60) * 100);

			widthTiles = 1;
			heightTiles = 1;
			spriteWidth = 28;
			spriteHeight = 29;

			Game.map.setTile(actx, acty, 127);
			break;
		case 0:
		case 1:
			health = (short) ((unitType == 0 ? 20 : 40) * 100);

			widthTiles = 1;
			heightTiles = 1;
			spriteWidth = 19;
			spriteHeight = 28;

			Game.map.setTile(actx, acty, 127);
			break;
		case 4:
			widthTiles = 1;
			heightTiles = 1;
			spriteWidth = 28;
			spriteHeight = 15;

			break;
		case 5:
			widthTiles = 1;
			heightTiles = 1;
			spriteWidth = 25;
			spriteHeight = 15;

			break;
		case 6:
			health = 9000;
			widthTiles = 1;
			heightTiles = 1;
			spriteWidth = 12;
			spriteHeight = 60;

			Game.map.setTile(actx, acty, 127);
			break;
		case 7:
			health = 12000;
			widthTiles = 1;
			heightTiles = 1;
			spriteWidth = 42;
			spriteHeight = 71;

			Game.map.setTile(actx, acty, 127);
			break;
		case 8:
			health = 14000;
			widthTiles = 4;
			heightTiles = 2;
			spriteWidth = 82;
			spriteHeight = 46;

			// Multi-cell objects write the tile into every cell of their widthTiles x heightTiles
			// footprint, with posX/posY as the top-left cell. explode clears the same rectangle
			// when such an object is destroyed.
			for (int dpy = 0; dpy < heightTiles; dpy++) {
				for (int dpx = 0; dpx < widthTiles; dpx++) {
					Game.map.setTile(actx + dpx, acty + dpy, 127);
				}
			}

			break;
		case 9:
			health = 15000;
			widthTiles = 2;
			heightTiles = 3;
			spriteWidth = 61;
			spriteHeight = 43;

			for (int dpy = 0; dpy < heightTiles; dpy++) {
				for (int dpx = 0; dpx < widthTiles; dpx++) {
					Game.map.setTile(actx + dpx, acty + dpy, 127);
				}
			}

			break;
		case 10:
			health = 19000;
			widthTiles = 3;
			heightTiles = 2;
			spriteWidth = 71;
			spriteHeight = 55;

			for (int dpy = 0; dpy < heightTiles; dpy++) {
				for (int dpx = 0; dpx < widthTiles; dpx++) {
					Game.map.setTile(actx + dpx, acty + dpy, 127);
				}
			}

			break;
		case 11:
			health = 25000;
			widthTiles = 2;
			heightTiles = 4;
			spriteWidth = 96;
			spriteHeight = 70;

			for (int dpy = 0; dpy < heightTiles; dpy++) {
				for (int dpx = 0; dpx < widthTiles; dpx++) {
					Game.map.setTile(actx + dpx, acty + dpy, 127);
				}
			}

			break;
		// Orientation comes from the neighbours. Raised tiles left and right give facing 2 and
		// take the left tile's kind; raised tiles above and below give facing 0 and take the upper
		// tile's kind. With neither, colType stays -1 and no case matches, so frameStyle, variant
		// and the sprite size keep their earlier values.
		case 12: {
			nextActionTime = -1;
			widthTiles = 1;
			heightTiles = 1;
			
			byte colType = -1;
			
			if (Game.map.heightAt(actx-1, acty)>0 && Game.map.heightAt(actx+1, acty)>0) {
				facing = 2;
				colType = Game.map.tileAt(actx-1,acty, 0);
			} else if (Game.map.heightAt(actx, acty-1)>0 && Game.map.heightAt(actx, acty+1)>0) {
				facing = 0;
				colType = Game.map.tileAt(actx,acty-1, 0);
			}
			
			// Kinds 6 and 7 take frameStyle 1, kinds 0-5 and 11 take frameStyle 0, kinds 8-10 take
			// frameStyle 2 with variant 1, and kind 12 takes frameStyle 3 with variant 2. drawSelf
			// adds frameStyle to 30 and variant to 44 to pick images.
			switch(colType-1) {
				case 0: 
				case 1: 
				case 2: 
				case 3: 
				case 4: 
				case 5:
				case 6: 
				case 7: 
				case 11: frameStyle = (byte) ((colType-1!=6 && colType-1!=7) ? 0 : 1); variant = 0; stepCount = 5; spriteWidth=9; spriteHeight=38; break;
				case 8: 
				case 9: 
				case 10: frameStyle = 2; variant = 1; stepCount = 6; spriteWidth=14; spriteHeight=43; break;
				case 12: frameStyle = 3; variant = 2; stepCount = 6; spriteWidth=15; spriteHeight=47; break;
			}
		}
			break;
		case 13:
		case 14: {
			nextActionTime = -1;
			stepCount = 9;
			variant = 3;
			
			byte colType = 0;
			
			// Type 13 spans two cells along x and reads its left neighbour; type 14 spans two
			// along y and reads the one above. An unmatched kind keeps variant 3 and leaves
			// frameStyle and spriteHeight as they were.
			if (unitType==13) {
				colType = Game.map.tileAt(actx-1,acty, 0);
				widthTiles = 2;
				heightTiles = 1;
				facing = 2;
			} else {
				colType = Game.map.tileAt(actx,acty-1, 0);
				widthTiles = 1;
				heightTiles = 2;
				facing = 0;
			}
			
			switch(colType-1) {
				case 0: 
				case 1: 
				case 2: 
				case 3: 
				case 4: 
				case 5:
				case 6: 
				case 7: 
				case 11: frameStyle = (byte) ((colType-1!=6 && colType-1!=7) ? 0 : 1); variant = 3; spriteHeight=45; break;
				case 8: 
				case 9: 
				case 10: 
				case 12: frameStyle = (byte) ((colType-1==12) ? 3 : 2); variant = 4; spriteHeight=46; break;
			}
			spriteWidth = 19;
		}
			break;
		case 15:
			enemy = false;
			// Tier 0 gives 60*100 = 6000 health and tier 9 gives 200*100 = 20000.
			maxHealth = (short) (tierMaxHealth[unitType-15][tier]*100);
			health = maxHealth;			
			widthTiles = 12;
			heightTiles = 12;
			stepCount = 8;
			animStep = 1;
			spriteWidth = 36;
			spriteHeight = 43;
			facing = 2;
			// Mobile units get two slots: slot 0 for a weapon and slot 1 for an item. Here they
			// are weapon 0 and item 32 with count 1, packed as setWeapon describes.
			weaponSlots = new short[2];
			setWeapon((byte)0,(byte)0,(byte)-1);
			setWeapon((byte)32,(byte)1,(byte)1);
			activeWeaponIndex = 0;
			break;
		case 16:
			enemy = false;
			maxHealth = (short) (tierMaxHealth[unitType-15][tier]*100);
			health = maxHealth;
			widthTiles = 12;
			heightTiles = 12;
			stepCount = 8;
			animStep = 1;
			spriteWidth = 36;
			spriteHeight = 43;
			facing = 0;
			weaponSlots = new short[2];
			setWeapon((byte)0,(byte)0,(byte)-1);
			setWeapon((byte)32,(byte)1,(byte)1);
			activeWeaponIndex = 0;
			break;
		case 17:
			enemy = false;
			maxHealth = (short) (tierMaxHealth[unitType-15][tier]*100);
			health = maxHealth;
			widthTiles = 12;
			heightTiles = 12;
			stepCount = 7;
			animStep = 0;
			spriteWidth = 36;
			spriteHeight = 43;
			facing = 2;
			weaponSlots = new short[2];
			setWeapon((byte)0,(byte)0,(byte)-1);
			setWeapon((byte)32,(byte)1,(byte)1);
			activeWeaponIndex = 0;
			break;
		case 18:
			enemy = true;
			maxHealth = 10000;
			health = maxHealth;
			widthTiles = 12;
			heightTiles = 12;
			stepCount = 7;
			animStep = 0;
			spriteWidth = 35;
			spriteHeight = 43;
			// The default facing applies only when no route was loaded. The stream constructor
			// runs readFromStream first, and its advancePath call already turned the unit toward
			// its first cell.
			if (path==null) {
				facing = 2;
			}
			weaponSlots = new short[2];
			setWeapon((byte)3,(byte)0,(byte)-1);
			setWeapon((byte)0,(byte)1,(byte)-1);
			activeWeaponIndex = 0;
			// 2 means a 60% damage cut.
			armorIndex = 2;
			awake = false;
			break;
		case 20:
			enemy = true;
			maxHealth = 10000;
			health = maxHealth;
			widthTiles = 12;
			heightTiles = 12;
			stepCount = 7;
			animStep = 0;
			spriteWidth = 21;
			spriteHeight = 43;
			if (path==null) {
				facing = 2;
			}
			weaponSlots = new short[2];
			setWeapon((byte)1,(byte)0,(byte)-1);
			setWeapon((byte)0,(byte)1,(byte)-1);
			activeWeaponIndex = 0;
			armorIndex = 1;
			awake = false;
			break;
		case 19:
			enemy = true;
			maxHealth = 6000;
			health = maxHealth;
			widthTiles = 12;
			heightTiles = 12;
			stepCount = 7;
			animStep = 0;
			spriteWidth = 21;
			spriteHeight = 43;
			if (path==null) {
				facing = 2;
			}
			weaponSlots = new short[2];
			setWeapon((byte)1,(byte)0,(byte)-1);
			setWeapon((byte)0,(byte)1,(byte)-1);
			activeWeaponIndex = 0;
			armorIndex = 1;
			awake = false;
			break;
		case 21:
			enemy = true;
			maxHealth = 6000;
			health = maxHealth;
			widthTiles = 12;
			heightTiles = 12;
			stepCount = 1;
			animStep = 0;
			spriteWidth = 21;
			spriteHeight = 20;
			if (path==null) {
				facing = 2;
			}
			weaponSlots = new short[2];
			setWeapon((byte)0,(byte)0,(byte)-1);
			setWeapon((byte)0,(byte)1,(byte)-1);
			activeWeaponIndex = 0;
			armorIndex = 0;
			awake = false;
			break;
		case 22:
			enemy = true;
			maxHealth = 4000;
			health = maxHealth;
			widthTiles = 12;
			heightTiles = 12;
			stepCount = 3;
			animStep = 0;
			spriteWidth = 21;
			spriteHeight = 20;
			facing = 2;
			weaponSlots = new short[2];
			setWeapon((byte)0,(byte)0,(byte)-1);
			setWeapon((byte)0,(byte)1,(byte)-1);
			activeWeaponIndex = 0;
			armorIndex = 0;
			awake = false;
			break;
		case 23:
			enemy = true;
			maxHealth = 30000;
			health = maxHealth;
			widthTiles = 12;
			heightTiles = 12;
			stepCount = 2;
			animStep = 0;
			spriteWidth = 21;
			spriteHeight = 43;
			facing = 2;
			weaponSlots = new short[2];
			setWeapon((byte)0,(byte)0,(byte)-1);
			setWeapon((byte)0,(byte)1,(byte)-1);
			activeWeaponIndex = 0;
			armorIndex = 0;
			awake = false;
			break;			
						
		case 100: // Shot
			widthTiles = 1;
			heightTiles = 1;
			spriteWidth = 9;
			spriteHeight = 9;
			stepCount = 4;
			animStep = 0;
			// Health 100 marks the grenade as still flying. explode sets it to 0, and update then
			// plays the blast frames.
			health = 100;
			break;
		}
	}

	/**
	 * Draws this unit if it stands in the cell, comparing pixel positions /16 for types 15 and up
	 * and tile positions otherwise. Otherwise, for non-enemy or carried units, draws the
	 * unwalked path through the cell. The lines are half segments from the cell centre towards the
	 * previous (i+1) and next (i-1) points, shifted by laneOffset so overlapping routes stay
	 * apart. Returns true when anything was drawn.
	 */
	public final boolean drawPathSegment(Graphics g, boolean showRoutes, int cellX, int cellY, byte laneOffset) {
		// Units with pixel positions (types 15-23 and 100) are matched by pixel/16; the rest store
		// tile cells and are compared directly.
		if ((unitType==15 || unitType==16 || unitType==17 || unitType==18 || unitType==19
			|| unitType==20 || unitType==21 || unitType==22 || unitType==23 || unitType==100)
				&& posX/16 == cellX && posY/16==cellY
			|| (unitType!=15 && unitType!=16 && unitType!=17 && unitType!=18 && unitType!=19
			&& unitType!=20 && unitType!=21 && unitType!=22 && unitType!=23 && unitType!=100) && posX == cellX && posY==cellY) {
			drawSelf(g);
		} else if (showRoutes && (!enemy || carried) && path!=null) {
			for (int i = pathIndex; i >= 0; i--) {
				if (path[i][0] == cellX && path[i][1] == cellY) {
					// The top entry has no earlier point to draw from, so it is skipped and the
					// search goes on to lower indices.
					if (path.length <= i + 1) {
						continue;
					}

					int cx = cellX * 16 + 8;
					int cy = cellY * 16 + 8;

					// The end point stops halfway toward the neighbouring cell, 8 px being half a
					// 16 px cell, so segments of consecutive cells meet at the shared edge.
					int tx = cx
							+ (path[i + 1][0] - (cellX)) * 8;
					int ty = cy
							+ (path[i + 1][1] - (cellY)) * 8;

					byte shiftX = 0;
					byte shiftY = 0;

					// A segment along y is shifted in x and any other segment in y, so routes
					// drawn with different laneOffset values run side by side.
					if (cx == tx) {
						shiftX = laneOffset;
					} else {
						shiftY = laneOffset;
					}

					g.setColor(teamColors[teamIndex]);
	
					int[] coord = Iso.toScreen(cx + shiftX, cy + shiftY);
					int[] coord2 = Iso.toScreen(tx + shiftX, ty + shiftY);
					// Drawing is clipped to a 32 x 16 box centred horizontally on the cell's
					// projected point. The clip is left in place after the method returns.
					g.setClip(Game.map.rows * 16 + coord[0] - 16, coord[1] - 8, 32, 16);
					g.drawLine(Game.map.rows * 16 + coord[0], coord[1], Game.map.rows * 16 + coord2[0], coord2[1]);

					if (i > 0) {
						coord2 = Iso.toScreen(
								cx
										+ (path[i - 1][0] - (cellX)) * 8
										+ shiftX,
								cy
										+ (path[i - 1][1] - (cellY)) * 8
										+ shiftY);
						g.drawLine(Game.map.rows * 16 + coord[0], coord[1], Game.map.rows * 16 + coord2[0], coord2[1]);
					}
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Draws a map entity held as a short array: e[0] is its unitSpriteInfo row, and e[4] and e[5]
	 * are screen x and y before drawOffsets apply. A null entry draws nothing. Rows 1 and 3 are
	 * drawn twice, the copy 20 or 16 px higher. Rows 8-11 get a 32 px wide shadow at the cell's
	 * projected x that starts one shadow height above e[5] and spans twice that height.
	 */
	public static void drawEntity(Graphics graphics, short[] e, int cellX, int cellY) {
		if (e == null) {
			return;
		}
				
		int shadowWidth = unitSpriteInfo[e[0]][3];
		int shadowHeight = unitSpriteInfo[e[0]][4];

		int sx = e[4];
		int sy = e[5];

		int x = sx + (Iso.offsetX + drawOffsets[e[0]][0] - 16);
		int y = sy + drawOffsets[e[0]][1];
		
		switch(e[0]) {
		case 1: 
			Game.map.drawShadow(graphics, x, y, shadowWidth, shadowHeight);
			// Anchor 0x0014 is Graphics.TOP | Graphics.LEFT, so x and y are the image's top-left
			// corner, as in every drawImage call here.
			graphics.drawImage(Game.images[unitSpriteInfo[e[0]][0]], x, y, 0x0014);
			Game.map.drawShadow(graphics, x, y - 20, shadowWidth, shadowHeight);
			graphics.drawImage(Game.images[unitSpriteInfo[e[0]][0]], x, y - 20, 0x0014);
			break;
		case 3: 
			Game.map.drawShadow(graphics, x, y, shadowWidth, shadowHeight);
			graphics.drawImage(Game.images[unitSpriteInfo[e[0]][0]], x, y, 0x0014);
			Game.map.drawShadow(graphics, x, y - 16, shadowWidth, shadowHeight);
			graphics.drawImage(Game.images[unitSpriteInfo[e[0]][0]], x, y - 16, 0x0014);
			break;
		case 8: 
		case 9: 
		case 10: 
		case 11: {
			int[] coord = Iso.toScreen(cellX*16, cellY*16);
			Game.map.drawShadow(graphics, Iso.offsetX + coord[0] - 16, e[5] - shadowHeight, 32, 2 * shadowHeight);
			graphics.drawImage(Game.images[unitSpriteInfo[e[0]][0]], x, y, 0x0014);
			break;
		}
		default: 
			Game.map.drawShadow(graphics, x, y, shadowWidth, shadowHeight);
			graphics.drawImage(Game.images[unitSpriteInfo[e[0]][0]], x, y, 0x0014);
			break;

		}
	}

	/**
	 * Draws a black box with a coloured fill inset by 1 px, where fill = value*(width-2)/max.
	 * Width 25, max 60 and value 30 give 30*23/60 = 11 px. A max of 0 draws nothing and so avoids
	 * the division.
	 */
	private static void drawBar(Graphics g, int x, int y, int width, int height, int max, int value, int color) {
		if (max == 0) {
			return;
		}
		int fill = value * (width - 2) / max;
		g.setColor(0);
		g.fillRect(x, y, width, height);
		g.setColor(color);
		g.fillRect(x + 1, y + 1, fill, height - 2);
	}

	/**
	 * Draws this unit at its projected point, choosing sprites by type. Asleep units are hidden
	 * unless cheat toggle 0 is on. Living mobile units of types 15-22 draw body, beam, turret, hit
	 * flash, health bar, selection mark and carry mark; at health 0 they draw a wreck instead.
	 */
	private void drawSelf(Graphics g) {
		if (!awake && !Game.cheatToggles[0]) {
			return;
		}

		int x;
		int y;
		// Tile types are scaled by 16, so Iso.toScreen always receives pixels.
		if (unitType >= 15) {
			x = posX;
			y = posY;
		} else {
			x = posX * 16;
			y = posY * 16;
		}

		int[] coord = Iso.toScreen(x, y);
		coord[0] -= 16;
		if (unitType < 100) {
			coord[0] += drawOffsets[unitType][0];
			coord[1] += drawOffsets[unitType][1];
		}

		int sx = Iso.offsetX + coord[0];
		int sy = coord[1];

		switch (unitType) {
		case 1:
			Game.map.drawShadow(g, sx, sy, spriteWidth, spriteHeight);
			g.drawImage(Game.images[imageIndex[unitType][0]], sx, sy, 0x0014);
			Game.map.drawShadow(g, sx, sy - 20, spriteWidth, spriteHeight);
			g.drawImage(Game.images[imageIndex[unitType][0]], sx, sy - 20, 0x0014);
			return;
		case 3:
			Game.map.drawShadow(g, sx, sy, spriteWidth, spriteHeight);
			g.drawImage(Game.images[imageIndex[unitType][0]], sx, sy, 0x0014);
			Game.map.drawShadow(g, sx, sy - 16, spriteWidth, spriteHeight);
			g.drawImage(Game.images[imageIndex[unitType][0]], sx, sy - 16, 0x0014);
			return;
		case 12:
			switch (variant) {
			case 0:
				// The moving image slides 2 px in x and 1 px in y per animStep, in the direction
				// set by facing. The frame image drawn last covers it.
				Game.map.drawShadow(g, sx + (facing == 2 ? 8 + 2 * animStep : 15 - 2 * animStep), sy + 24 + animStep,
						spriteWidth, spriteHeight);
				g.drawImage(Game.images[44 + variant], sx + (facing == 2 ? 8 + 2 * animStep : 6 - 2 * animStep),
						sy + 24 + animStep, 0x0014);
				break;
			case 1:
				Game.map.drawShadow(g, sx + (facing == 2 ? 4 + 2 * animStep : 15 - 2 * animStep), sy + 23 + animStep,
						spriteWidth, spriteHeight);
				g.drawImage(Game.images[44 + variant], sx + (facing == 2 ? 4 + 2 * animStep : -2 * animStep),
						sy + 23 + animStep, 0x0014);
				break;
			case 2:
				Game.map.drawShadow(g, sx + (facing == 2 ? 2 + 2 * animStep : 16 - 2 * animStep), sy + 21 + animStep,
						spriteWidth, spriteHeight);
				g.drawImage(Game.images[44 + variant], sx + (facing == 2 ? 2 + 2 * animStep : -2 * animStep),
						sy + 21 + animStep, 0x0014);
				break;
			}
			Game.map.drawShadow(g, sx, sy, 32, 30);
			g.drawImage(Game.images[30 + frameStyle], sx, sy, 0x0014);
			return;
		case 13:
		case 14: {
			int shift = variant == 3 ? 2 : 0;
			// The two moving images part by 2 px in x and 1 px in y per animStep. The frame image
			// is then drawn twice over them, 16 px and 8 px apart.
			if (unitType == 13) {
				Game.map.drawShadow(g, sx + 2 + 2 * shift, sy + 16 + 8 - 1 - shift - animStep, spriteWidth - 2 * animStep,
						spriteHeight);
				g.drawImage(Game.images[44 + variant], sx + 2 + 2 * shift - 2 * animStep, sy + 16 + 8 - 1 - shift - animStep,
						0x0014);
				Game.map.drawShadow(g, sx + 20 + 2 * shift, sy + 16 + 16 - shift + animStep, spriteWidth - 2 * animStep,
						spriteHeight);
				g.drawImage(Game.images[44 + variant], sx + 20 + 2 * shift + 2 * animStep, sy + 32 - shift + animStep,
						0x0014);
				Game.map.drawShadow(g, sx, sy, 48, 78);
				g.drawImage(Game.images[30 + frameStyle], sx, sy, 0x0014);
				g.drawImage(Game.images[30 + frameStyle], sx + 16, sy + 8, 0x0014);
				return;
			}
			Game.map.drawShadow(g, sx + 11 - 2 * shift + animStep * 2, sy + 16 + 8 - 1 - shift - animStep,
					spriteWidth - animStep * 2, spriteHeight);
			g.drawImage(Game.images[44 + variant], sx + 11 - spriteWidth - 2 * shift + 2 * animStep,
					sy + 16 + 8 - 1 - shift - animStep, 0x0014);
			Game.map.drawShadow(g, sx - 7 - 2 * shift, sy + 16 + 16 - shift + animStep, spriteWidth - animStep * 2,
					spriteHeight);
			g.drawImage(Game.images[44 + variant], sx - 7 - spriteWidth - 2 * shift - 2 * animStep,
					sy + 16 + 16 - shift + animStep, 0x0014);
			Game.map.drawShadow(g, sx - 16, sy, 48, 78);
			g.drawImage(Game.images[30 + frameStyle], sx, sy, 0x0014);
			g.drawImage(Game.images[30 + frameStyle], sx - 16, sy + 8, 0x0014);
			return;
		}
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22: {
			// dir = facing / 2 gives 0-3, the row in each sprite sheet. row = unitType - 15
			// selects the per-type table entries.
			int dir = facing / 2;
			int row = unitType - 15;
			if (health > 0) {
				int bodyX = sx - spriteSizes[row][0] / 2;
				int bodyY = sy - spriteSizes[row][1] + 8 - 2;
				if (unitType != 21 && unitType != 22) {
					// frameOffsets is indexed by dir times the frame count (8 for types 15-16, 7
					// for 17-20) plus animStep, giving the turret's offset on the body for that
					// exact frame.
					int frame = dir * (unitType <= 16 ? 8 : 7) + animStep;
					int turretX = bodyX + frameOffsets[row][frame][0];
					int turretY = bodyY + frameOffsets[row][frame][1];
					Game.map.drawShadow(g, bodyX, bodyY, spriteSizes[row][0], spriteSizes[row][1]);
					// The whole sheet is shifted left by animStep frame widths and up by dir frame
					// heights, so the wanted frame lands at bodyX, bodyY.
					g.drawImage(Game.images[imageIndex[unitType][1]], bodyX - animStep * spriteSizes[row][0],
							bodyY - dir * spriteSizes[row][1], 0x0014);
					// Beam drawn behind the turret
					if (beamTime != -1 && (dir == 0 || dir == 3)) {
						// The effect follows the weapon in slot 0. Column 4 of weaponStats picks
						// the effectParams row, shotOffsets[row*4+dir] places it at the muzzle,
						// and pulse steps across its frames. Directional effects also pick a sheet
						// row by dir.
						int effect = weaponStats[(weaponSlots[0] & 0xfc00) >> 10][4];
						int beamX = turretX + shotOffsets[row * 4 + dir][0] + effectParams[effect][4];
						int beamY = turretY + shotOffsets[row * 4 + dir][1] + effectParams[effect][5];
						Game.map.drawShadow(g, beamX, beamY, effectParams[effect][2], effectParams[effect][3]);
						g.drawImage(Game.images[59 + effect], beamX - pulse * effectParams[effect][2],
								beamY - (effectParams[effect][1] > 0 ? dir * effectParams[effect][3] : 0), 0x0014);
					}
					Game.map.drawShadow(g, turretX, turretY, spriteSizes[row][2], spriteSizes[row][3]);
					g.drawImage(Game.images[imageIndex[unitType][0]], turretX, turretY - dir * spriteSizes[row][3], 0x0014);
					// Beam drawn in front of the turret
					if (beamTime != -1 && (dir == 1 || dir == 2)) {
						int effect = weaponStats[(weaponSlots[0] & 0xfc00) >> 10][4];
						int beamX = turretX + shotOffsets[row * 4 + dir][0] + effectParams[effect][4];
						int beamY = turretY + shotOffsets[row * 4 + dir][1] + effectParams[effect][5];
						Game.map.drawShadow(g, beamX, beamY, effectParams[effect][2], effectParams[effect][3]);
						g.drawImage(Game.images[59 + effect], beamX - pulse * effectParams[effect][2],
								beamY - (effectParams[effect][1] > 0 ? dir * effectParams[effect][3] : 0), 0x0014);
					}
				} else {
					Game.map.drawShadow(g, bodyX, bodyY, spriteSizes[row][0], spriteSizes[row][1]);
					if (unitType != 21) {
						g.drawImage(Game.images[imageIndex[unitType][0]], bodyX, bodyY, 0x0014);
						if (animStep > 0 && particlePositions != null) {
							Image particle = Game.images[63 + animStep - 1];
							for (int i = 0; i < particlePositions.length; i++) {
								int[] p = Iso.toScreen(particlePositions[i][0], particlePositions[i][1]);
								Game.map.drawShadow(g, bodyX + 3 + p[0], bodyY - 9 + p[1], particle.getWidth(),
										particle.getHeight());
								g.drawImage(particle, bodyX + 3 + p[0], bodyY - 9 + p[1], 0x0014);
							}
						}
					} else {
						g.drawImage(Game.images[imageIndex[unitType][0]], bodyX, bodyY - dir * spriteSizes[row][1], 0x0014);
					}
				}
				// The hit flash started by takeDamage shows the frame update has reached, taken
				// from an 8 px wide strip.
				if (flashTime != -1) {
					int flashY = bodyY - spriteSizes[row][3] / 3;
					Game.map.drawShadow(g, sx - 4, flashY, 8, 8);
					g.drawImage(Game.images[62], sx - flashFrame * 8 - 4, flashY, 0x0014);
				}
				int barY = sy - spriteHeight - 5;
				if (!enemy || showHealth) {
					// The bar width scales 25 px by this unit's maxHealth/100 against the side's
					// maximum held by Game.instance. Health and maximum are both divided by 100
					// before drawBar.
					int barWidth = maxHealth / 100 * 25
							/ (enemy ? Game.instance.maxEnemyHealth : Game.instance.maxPlayerHealth);
					g.setClip(sx - barWidth / 2, barY, barWidth, 3);
					drawBar(g, sx - barWidth / 2, barY, barWidth, 3, maxHealth / 100, health / 100, 0xff8080);
				}
				if (!enemy && selected) {
					barY -= 11;
					Game.map.drawShadow(g, sx - 8, barY, 17, 9);
					// The mark image is shifted up by teamIndex*9 px to show that team's row.
					g.drawImage(Game.images[90], sx - 7, barY - teamIndex * 9, 0x0014);
				}
				if (enemy && carried) {
					int markX = sx - spriteWidth / 2 + 2;
					barY -= 14;
					Game.map.drawShadow(g, markX, barY, 20, 12);
					g.drawImage(Game.images[75], markX, barY - 36, 0x0014);
					return;
				}
				break;
			}
			// Wreck
			Game.map.drawShadow(g, sx + wreckOffsets[row][0], sy + wreckOffsets[row][1], wreckSizes[row][0], wreckSizes[row][1]);
			g.drawImage(Game.images[imageIndex[unitType][2]], sx + wreckOffsets[row][0], sy + wreckOffsets[row][1], 0x0014);
			return;
		}
		case 23: {
			int row = unitType - 15;
			int bodyX = sx - spriteSizes[row][0] / 2;
			int bodyY = sy - spriteSizes[row][1] + 8 - 2;
			Game.map.drawShadow(g, bodyX, bodyY, spriteSizes[row][0], spriteSizes[row][1]);
			g.drawImage(Game.images[imageIndex[unitType][0]], bodyX - animStep * spriteSizes[row][0], bodyY, 0x0014);
			Game.map.drawShadow(g, bodyX, bodyY - 26, spriteSizes[row][2], spriteSizes[row][3]);
			g.drawImage(Game.images[imageIndex[unitType][1]], bodyX, bodyY - 26, 0x0014);
			return;
		}
		case 100:
			if (health > 0) {
				// In flight the grenade is lifted by bounceOffsets for its tenth of the flight and
				// cycles animStep rows. After the blast, at health 0, the explosion strip steps in
				// x instead.
				Game.map.drawShadow(g, sx - spriteWidth / 2, sy - spriteHeight / 2 - bounceOffsets[moveProgress / 10],
						spriteWidth, spriteHeight);
				g.drawImage(Game.images[65], sx - spriteWidth / 2,
						sy - spriteHeight / 2 - bounceOffsets[moveProgress / 10] - animStep * spriteHeight, 0x0014);
				return;
			}
			Game.map.drawShadow(g, sx - spriteWidth / 2, sy - spriteHeight / 2, spriteWidth, spriteHeight);
			g.drawImage(Game.images[66], sx - spriteWidth / 2 - animStep * spriteWidth, sy - spriteHeight / 2, 0x0014);
			return;
		default:
			// Static objects draw one image from imageIndex. A selected one gets a team-coloured
			// line along its top edge.
			Game.map.drawShadow(g, sx, sy, spriteWidth, spriteHeight);
			g.drawImage(Game.images[imageIndex[unitType][0]], sx, sy, 0x0014);
			if (selected) {
				g.setColor(teamColors[teamIndex]);
				g.drawLine(sx, sy, sx + spriteWidth, sy);
				g.drawLine(sx, sy, sx + spriteWidth, sy);
			}
			break;
		}
	}

	/**
	 * Layout: byte type, short health, short xp, short nameCode, one short per weapon slot, byte
	 * armor index. It must stay in step with write.
	 */
	public static Unit read(DataInputStream is) {
		// The unit is built with type -1 so the constructor skips initStats. initStats then runs
		// with the real type and creates weaponSlots before the stored values overwrite health and
		// slots. A read error returns the unit as filled so far.
		Unit ret = new Unit((byte) -1, -1, -1);

		try {
			ret.unitType = is.readByte();

			ret.initStats();

			ret.health = is.readShort();

			ret.xp = is.readShort();
			// The tier is the highest index whose tierXp threshold is met. xp 100 fails 140 at
			// index 5 and passes 90 at index 4, giving tier 4.
			for (int i = tierXp.length-1; i >= 0; i--) {
				if (tierXp[i]<=ret.xp) {
					ret.tier = (byte) i;
					break;
				}
			}	
			// tierMaxHealth has rows only for types 15-17. Type 15 at tier 4 gets 110*100 = 11000.
			ret.maxHealth = (short) (tierMaxHealth[ret.unitType-15][ret.tier]*100);
			ret.nameCode = is.readShort();

			for (int i = 0; i < ret.weaponSlots.length; i++) {
				ret.weaponSlots[i] = is.readShort();
			}
			
			ret.armorIndex = is.readByte();
			
			
		} catch (Exception e) {
			
		}

		return ret;

	}

	/**
	 * Errors are swallowed; a unit without weaponSlots writes only type, health, xp and nameCode.
	 */
	public final void write(DataOutputStream os) {
		try {
			os.writeByte(unitType);

			os.writeShort(health);

			os.writeShort(xp);

			os.writeShort(nameCode);

			// One short per slot in slot order. read() only reads them back correctly when
			// initStats builds the same slot count for the type.
			for (int i = 0; i < weaponSlots.length; i++) {
				os.writeShort(weaponSlots[i]);
			}
			
			os.writeByte(armorIndex);
			
		} catch (Exception e) {

		}
	}

	/**
	 * Reads the type of the next map record and skips the rest, leaving the stream at the
	 * following record. It follows the layout readFromStream reads: type byte with bit 7 masked
	 * off, 4 bytes of position, a flag, then a short count and 4 bytes per cell when the flag is
	 * set. Game.progress is not advanced here.
	 */
	public static byte readUnitType(DataInputStream is) {

		byte id = -1;

		try {
			id = (byte) (is.read() & 127);
			is.skip(4);
	
			if (is.readBoolean()) {
				// Skip path
				is.skip(is.readShort() * 4);
			}
		} catch (Exception e) {

		}

		return id;
	}

	private void readFromStream(DataInputStream is) {
		try {

			// Record layout: one byte (bit 7 enemy, bits 0-6 type), short x, short y, then a
			// boolean. If the boolean is true, a short count follows with that many (x, y) short
			// pairs. Game.progress counts the bytes consumed.
			byte data = (byte) is.read();
			Game.progress++;
			unitType = (byte) (data & 127);
			enemy = (data & 128) > 0;

			posX = is.readShort();
			posY = is.readShort();
			Game.progress += 4;
			// Types 15 and up store a cell but keep pixels, so the position moves to that cell's
			// centre: cell 3 becomes 56.
			if (unitType>=15) {
				posX = posX * 16 + 8;
				posY = posY * 16 + 8;
			}

			Game.progress++;
			if (is.readBoolean()) {
				short len = is.readShort();
				Game.progress += 2;
				path = new short[len][2];		
				for (int i = 0; i < len; i++) {
					// Cells are stored reversed, so the first cell read lands at the top index,
					// which advancePath walks first.
					path[len - i - 1][0] = is.readShort();
					path[len - i - 1][1] = is.readShort();
					Game.progress += 4;
				}
				initialPath = path;
				hasPath = true;
				pathIndex = (short) (path.length - 1);
				// advancePath takes the first cell as walk target at once and turns the unit
				// toward it.
				advancePath();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * True when the cell is the final cell of the route. That is path[0], because routes are
	 * walked from the top index down.
	 */
	public final boolean isPathEnd(int cellX, int cellY) {
		if (path==null || path[0][0] != cellX || path[0][1] != cellY) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Cells, not pixels. The answer arrives later through setPath, from the pathfinder chosen by
	 * this unit's enemy flag.
	 */
	private void queueMove(int fromX, int fromY, int toX, int toY) {
		pathRequested = true;
		Game.instance.getPathfinder(enemy).request(this, fromX, fromY, toX, toY);
	}
	
	/**
	 * Answers are dropped unless a request is pending, so a reply that arrives after reset() does
	 * nothing. A request stays pending while another leg of this unit waits in the queue.
	 */
	public final void setPath(short[][] pathCells) {
		if (!pathRequested) {
			return;
		}
		// The request stays pending while more legs of this unit wait in the pathfinder, so their
		// answers are still accepted.
		pathRequested = Game.instance.getPathfinder(enemy).hasRequest(this);
		if (!enemy || carried) {
			if (pathCells == null) {
				hasPath = false;
				Game.instance.showMessage(this, Game.getRandomText((byte) 7));
				
				if (waypointDone!=null) {
					// Mark the last reached move waypoint as unreachable
					int stopIdx = -1;
					// The scan stops at the first waypoint not yet handed out, so stopIdx ends as
					// the newest move leg already requested.
					for (int i=0;i<waypointDone.length && waypointDone[i];i++) {
						if (waypointKinds[i]==0) {
							stopIdx = i;
						}
					}
					if (stopIdx!=-1) {
						waypointKinds[stopIdx] = 9;
					}
				}
				
			} else {
				// A new leg is appended after the current route. Its cells take the low indices,
				// which are walked last, and the old cells shift up by pathCells.length, which
				// pathIndex follows. An old route of 4 with pathIndex 2 plus a leg of 3 gives 7
				// cells with pathIndex 5, still on the same cell.
				short[][] tp = new short[(path==null?0:path.length) + pathCells.length][];
				if (path!=null) {
					int i;
					for (i = 0; i < pathCells.length; i++) {
						tp[i] = pathCells[i];
					}
					for (int j = 0; j < path.length; j++) {
						tp[i+j] = path[j];
					}
					path = null;
					path = tp;
					pathIndex += pathCells.length;
				} else {
					path = pathCells;
					pathIndex = (short) (path.length - 1);
					advancePath();
				}
				hasPath = true;
			}
		} else {
			// Enemy units outside a base replace their route instead of appending. A null answer
			// leaves them without a path.
			path = pathCells;
			if (path != null) {
				pathIndex = (short) (path.length - 1);
				advancePath();
			}
			hasPath = (path != null);
		}
	}

	/**
	 * Takes path[pathIndex] as the next pixel target (the cell centre), turns towards it and moves
	 * pathIndex down. Past the end, non-enemy or carried units stop. Other units either loop a
	 * closed patrol route, switch back to it when the current path ended at its start, or stop and
	 * keep their target only while findTargets still lists it.
	 */
	private void advancePath() {
		if (path == null) {
			return;
		}
		if (pathIndex < 0) {
			if (!enemy || carried) {
				clearPath();
				return;
			} else {
				// looped path
				if (initialPath != null && path==initialPath) {
					// A route whose first and last cells match loops, with pathIndex jumping back
					// to the top. A route A, B, C, A starts over once it is back at A.
					if (path[0][0] == path[path.length-1][0] && path[0][1] == path[path.length-1][1]) {
						pathIndex = (short) (path.length-1);
					} else {
						clearPath();
						return;
					}
				} else if (initialPath != null && path[0][0] == initialPath[0][0] && path[0][1] == initialPath[0][1]) {
					// A chase route that ended on the patrol route's end cell, initialPath[0],
					// switches back onto the patrol route from its top.
					path = null;
					path = initialPath;
					pathIndex = (short) (path.length-1);
				} else {
					clearPath();
					
					boolean lostTarget = true;

					// Keep the last target if it is still in range
					if (target != null) {
						Unit[] u = findTargets(false);
						if (u != null) {
							for (int i = 0; i < u.length; i++) {
								if (u[i] == target) {
									lostTarget = false;
									break;
								}
							}
						}
					}

					if (lostTarget) {
						target = null;
					}
					return;
				}
			}
		}
		sidestepped = false;
		// Cell 5 gives the target pixel 88, the cell centre.
		targetX = (short) (path[pathIndex][0] * 16 + 8);
		targetY = (short) (path[pathIndex][1] * 16 + 8);
		pathIndex--;

		facing = directionOf(posX, posY, targetX, targetY);

		Unit u = null;

		// The unit standing on the next cell gets this mover as a waiting unit; addWaitingUnit holds the
		// mover there until that unit has opened.
		if ((u = Game.instance.unitAt(targetX / 16, targetY / 16)) != null) {
			u.addWaitingUnit(this);
		}

		// A refresh is requested only for awake units (or with cheat 0), and only when
		// the overview is zoomed in.
		if ((awake || Game.cheatToggles[0]) && Game.instance.zoomed) {
			Game.instance.repaintPending = true;
		}
	}

	private void clearPath() {
		path = null;
		hasPath = false;
		// 8-frame types (15, 16) rest on frame 1, so stopping does not put them on frame 0, which
		// canAttack and computeHitChance treat specially.
		animStep = (stepCount == 8 ? (byte) 1 : 0);
		actionState = 0;
	}

	/**
	 * Moves one step along facing and returns true when the position changed. Type 22, units
	 * without a path and units held at a door do not move. Once the unit passes targetX/targetY it
	 * takes the next cell. Enemy units outside a base then re-check their target, and a unit left
	 * without a path turns to face its target.
	 */
	private boolean moveAlongPath() {
		if (unitType==22 || !hasPath || waitingAtDoor) {
			return false;
		}

		boolean moved = false;
		
		int cx = posX;
		int cy = posY;

		// Step sizes come from moveSteps. Types 15-16 move 0 px on frames 0-1 and 3 px on frames
		// 2-7, type 21 always moves 2 px, and type 23 moves 5 px.
		int deltaMove = moveSteps[unitType-15][animStep];

		switch (facing) {
		case 0:
			cy -= deltaMove;
			break;
		case 2:
			cx += deltaMove;
			break;
		case 4:
			cy += deltaMove;
			break;
		case 6:
			cx -= deltaMove;
			break;
		}

		if (tryStep(cx, cy)) {
			posX = cx;
			posY = cy;

			if (stepCount > 1) {
				animStep++;
				if (animStep >= stepCount) {
					// Walking frames wrap to 2 for 8-frame types, to 1 for types with 3 to 7
					// frames, and to 0 otherwise, so the frames before the first walking frame are
					// not replayed.
					animStep = (stepCount == 8 ? (byte) 2 : (stepCount > 2 ? (byte) 1 : 0));
				}
			}
			moved = true;
		}

		// The test is for having passed the cell centre, not reaching it, so the unit may end up
		// to one step beyond it before the next cell is taken.
		if ((facing == 0 && posY < targetY)
				|| (facing == 2 && posX > targetX)
				|| (facing == 4 && posY > targetY)
				|| (facing == 6 && posX < targetX)) {
			
			advancePath();
			
			if (enemy && !carried) {
				chooseTarget(true);
			} 
			if (!hasPath && target != null) {
				facing = directionOf(posX, posY,
						target.posX, target.posY);
			}
		}

		return moved;
	}

	/**
	 * Decides whether the unit may step to (toX, toY), looking at the cell its leading edge would
	 * enter: half the pixel extent plus 3 px ahead of posX or posY. Moving +x from posX 40 checks
	 * cell (40 + 6 + 3) / 16 = 3 while the unit still stands in cell 2.
	 */
	private boolean tryStep(int toX, int toY) {
		Unit blockingUnit = null;

		int fromCellX = posX / 16;
		int fromCellY = posY / 16;
		int toCellX = -1;
		int toCellY = -1;

		int deltaX = toX - posX;
		int deltaY = toY - posY;

		if (deltaX != 0) {
			deltaX /= Math.abs(deltaX);
		}
		if (deltaY != 0) {
			deltaY /= Math.abs(deltaY);
		}

		if (deltaX == -1) {
			toCellX = (posX - widthTiles / 2 - 3) / 16;
			toCellY = fromCellY;
		} else if (deltaX == 1) {
			toCellX = (posX + widthTiles / 2 + 3) / 16;
			toCellY = fromCellY;
		} else if (deltaY == -1) {
			toCellX = fromCellX;
			toCellY = (posY - heightTiles / 2 - 3) / 16;
		} else if (deltaY == 1) {
			toCellX = fromCellX;
			toCellY = (posY + heightTiles / 2 + 3) / 16;
		}

		// The step is allowed while the edge stays in the current cell, when Game.instance lets
		// this unit stand on the new cell, or when findPlayerUnit finds no unit there.
		if (fromCellX == toCellX && fromCellY == toCellY
				|| Game.instance.canPlaceAt(this, toCellX, toCellY)
				|| (blockingUnit = Game.instance.findPlayerUnit(toCellX, toCellY)) == null) {
			blockedByAlly = false;
			return true;
		}

		// If the blocker is walking and not itself blocked, this unit only marks itself
		// blockedByAlly and retries next tick. If both are blocked, this unit makes the detour. If
		// the blocker stands still, the blocker is asked to step out of this unit's line.
		if (blockingUnit.hasPath && !blockingUnit.blockedByAlly) {
			// We're blocked by a moving unit
			blockedByAlly = true;
		} else if (blockingUnit.hasPath && blockingUnit.blockedByAlly) {
			if (pathIndex != -1) {
				this.extendPath(posX/16, posY/16, path[pathIndex][0], path[pathIndex][1]);
			}
		} else if (!blockingUnit.hasPath && pathIndex != -1) {
			blockingUnit.extendPath(posX/16, posY/16, path[pathIndex][0], path[pathIndex][1]);
		}

		return false;
	}

	/**
	 * The arriving unit u is frozen (waitingAtDoor) until this unit has opened. Any arriving unit starts
	 * opening (phase 3) unless the unit is already open (2) or opening (3), so one arriving while
	 * it closes (1) opens it again.
	 */
	private void addWaitingUnit(Unit u) {
		u.waitingAtDoor = true;
		if (waitingUnits == null) {
			waitingUnits = new Unit[1];
		} else {
			Unit[] grown = new Unit[waitingUnits.length + 1];
			for (int i = 0; i < waitingUnits.length; i++) {
				grown[i] = waitingUnits[i];
			}
			waitingUnits = grown;
		}
		waitingUnits[waitingUnits.length - 1] = u;

		if (!(phase==2 || phase==3)) {
			phase = 3;
			nextActionTime = 0;
		}
	}
	
	public final void resetWeapon() {
		activeWeaponIndex = 0;
	}
	
	// Adds a sidestep to the current path - can refuse and return false
	private boolean extendPath(int ux, int uy, int dx, int dy) {		
		// Only one detour is allowed per path cell, because advancePath clears sidestepped when it
		// takes the next cell.
		if (sidestepped) {
			return false;
		}
		
		int px = posX / 16;
		int py = posY / 16;
		int pa = -1;
		int pb = -1;
		
		// tx and ty give the unit direction from (ux, uy) toward (dx, dy). The detour cell lies
		// perpendicular to it.
		int tx = dx > ux ? 1 : (dx < ux ? -1 : 0);
		int ty = dy > uy ? 1 : (dy < uy ? -1 : 0);

		// Movement along y puts the detour ty cells away in x, and movement along x puts it tx
		// cells away in y. If that cell is off the map, taken or not walkable, the opposite side
		// is used without checks. Diagonal or zero directions set no cell, and the detour is
		// refused.
		if (tx==0) {
			pb = py;
			pa = px+ty;
			if (pa<0 || pa>=Game.map.cols || !Game.instance.canPlaceAt(this, pa, pb) || !Game.map.isWalkable(pa, pb)) {
				pa = px-ty;
			}
		} else if (ty==0) {
			pa = px;
			pb = py+tx;
			if (pb<0 || pb>=Game.map.rows || !Game.instance.canPlaceAt(this, pa, pb) || !Game.map.isWalkable(pa, pb)) {
				pb = py-tx;
			}
			
		} 
		
		if (pa==-1 || pb==-1) {
			return false;
		}
		
		// Avoid resetting waypoints while creating the extension
		boolean r = waypointsDirty;
		waypointsDirty = false;
		
		// A unit resting on frame 0 gets a stop waypoint (kind 2) appended to its orders.
		if (animStep==0) {
			addWaypoint((byte) 2, -1, -1, null);
		}
		
		waypointsDirty = r;
		
		if (path == null) {
			path = new short[2][2];
			path[1][0] = (short)pa; path[1][1] = (short)pb;
			path[0][0] = (short)px; path[0][1] = (short)py;
			
			pathIndex = (short) (path.length - 1);
		} else {
			// Two cells go in above pathIndex: the detour cell, walked first, then the current
			// cell, after which the unit takes the cell it was heading to again. 5 cells with
			// pathIndex 2 become 7: cells 0-3 unchanged, current cell at 4, detour at 5, old cell
			// 4 at 6, and pathIndex 5.
			short[][] nPath = new short[path.length + 2][2];

			if (pathIndex<path.length-1) {
				pathIndex += 2;
			}
			
			nPath[pathIndex + 1][0] = (short) pa;
			nPath[pathIndex + 1][1] = (short) pb;
			
			nPath[pathIndex][0] = (short) px;
			nPath[pathIndex][1] = (short) py;
			
			for (int i = (path.length - 1); i >= 0; i--) {
				nPath[i>=pathIndex?i+2:i] = path[i];
			}
			
			pathIndex++;
			path = null;
			path = nPath;
		}
		
		hasPath = true;
		// advancePath makes the detour cell the walk target at once.
		advancePath();
		sidestepped = true;
		return true;
	}
	
	/**
	 * Returns the direction of (dX, dY) in degrees with y growing downward, turned so that up is
	 * 0, right 90, down 180 and left 270.
	 */
	private static int angleOf(int dX, int dY) {
		// Halving keeps the ratio roughly while fitting the table: (30, -40) becomes (15, -20),
		// then (7, -10), then (3, -5), whose sum is 8.
		while (Math.abs(dX) + Math.abs(dY) > 8) {
			dX /= 2;
			dY /= 2;
		}

		int angle = angleTable[Math.abs(dY)][Math.abs(dX)];

		if (dX < 0 && dY >= 0) {
			angle = 180 - angle;
		} else if (dX < 0 && dY < 0) {
			angle = 180 + angle;
		} else if (dX >= 0 && dY < 0) {
			angle = 360 - angle;
		}
		angle += 90;
		
		if (angle >= 360) {
			angle -= 360;
		}
		
		return angle;
	}

	private static byte directionOf(int fromX, int fromY, int toX, int toY) {
		int angle = angleOf((toX - fromX), (toY - fromY));

		// Each 90-degree sector centred on an axis maps to 0 (up), 2 (right), 4 (down) or 6
		// (left). Angles from 315 up reach i = 4, and i % 4 turns that back into 0. Equal points
		// give 90 and so facing 2.
		for (byte i = 0; i < 8; i++) {
			if (angle < 90 * i + 45) {
				return (byte) (2 * (i % 4));
			}
		}

		return 0;
	}

	/**
	 * Returns pixel rectangles {x, y, w, h}. aroundUnit gives an 8x8 cell square around the unit,
	 * type 22 a 6x6 square and type 23 a 20x20 square. Otherwise there are three bands ahead of
	 * the facing edge.
	 */
	private int[][] getTargetArea(boolean aroundUnit) {		
		int[][] coverage = null;

		if (aroundUnit) {
			coverage = new int[1][4];

			int cx = posX / 16;
			int cy = posY / 16;

			cx = cx * 16 + 8;
			cy = cy * 16 + 8;
			
			coverage[0][0] = cx - 8 * 16 / 2;
			coverage[0][1] = cy - 8 * 16 / 2;
			coverage[0][2] = 8 * 16;
			coverage[0][3] = 8 * 16;
			
		} else if (unitType==22) {
			coverage = new int[1][4];
			int cx = posX / 16;
			int cy = posY / 16;
			cx = cx * 16 + 8;
			cy = cy * 16 + 8;

			coverage[0][0] = cx - 3 * 16;
			coverage[0][1] = cy - 3 * 16;
			coverage[0][2] = 6 * 16;
			coverage[0][3] = 6 * 16;			
		} else if (unitType==23) {
			coverage = new int[1][4];
			int cx = posX / 16;
			int cy = posY / 16;
			cx = cx * 16 + 8;
			cy = cy * 16 + 8;

			coverage[0][0] = cx - 20 * 16/2;
			coverage[0][1] = cy - 20 * 16/2;
			coverage[0][2] = 20*16;
			coverage[0][3] = 20*16;
		} else {
			// Three bands are stacked outward from the edge the unit faces. Facing 0 from cell (5,
			// 10), the edge point is (88, 160) and the bands are 48x32 at (64, 128), 112x48 at
			// (32, 80) and 176x64 at (0, 16), reaching 144 px, the same 16*9 range
			// computeHitChance scales by. Facing 2 or 6 swaps width and height.
			coverage = new int[targetSlots.length][4];
			int cx;
			int cy;
			switch (facing) {
			case 0:
			case 4:
				if (facing == 0) {
					cx = (posX / 16) * 16 + 8;
					cy = (posY / 16) * 16;
				} else {
					cx = (posX / 16) * 16 + 8;
					cy = (posY / 16) * 16 + 16;
				}

				for (int i = 0; i < targetSlots.length; i++) {
					coverage[i][0] = cx - targetSlots[i][0] / 2;
					
					if (facing == 0) {
						coverage[i][1] = cy - targetSlots[i][1];
						cy = coverage[i][1];
					} else {
						coverage[i][1] = cy;
						cy += targetSlots[i][1]; 
					}
					coverage[i][2] = targetSlots[i][0];
					coverage[i][3] = targetSlots[i][1];
				}
				break;
			case 2:
			case 6:
				if (facing == 2) {
					cx = (posX / 16) * 16 + 16;
					cy = (posY / 16) * 16 + 8;
				} else {
					cx = (posX / 16) * 16;
					cy = (posY / 16) * 16 + 8;
				}

				for (int i = 0; i < targetSlots.length; i++) {
					if (facing == 2) {
						coverage[i][0] = cx;
						cx += targetSlots[i][1];
					} else {
						coverage[i][0] = cx - targetSlots[i][1];
						cx = coverage[i][0];
					}
					coverage[i][1] = cy
							- targetSlots[i][0] / 2;
					coverage[i][2] = targetSlots[i][1];
					coverage[i][3] = targetSlots[i][0];
				}
				break;
			}
		}

		return coverage;
	}

	/**
	 * Ids below 32 name weapons. Ids from 32 up name items at id minus 32.
	 */
	public static String getName(int w) {
		if (w < 32) {
			return weaponNames[w];
		} else {
			return itemNames[w-32];
		}
	}
	
	public final short getActiveWeapon() {
		return weaponSlots[activeWeaponIndex];
	}

	/**
	 * A slot packs the id in bits 10-15 (mask 64512 = 0xFC00) and the count in bits 0-9 (mask
	 * 1023). Ids from 32 up set the short's sign bit, but the mask works on the sign-extended int
	 * and still yields the id: -32768 reads as item 32 with count 0.
	 */
	public final byte getWeaponType(int i) {
		return (byte) ((weaponSlots[i]&64512)>>10);
	}

	/**
	 * Returns the final cell, path[0], or null without a route.
	 */
	public final short[] getPathEnd() {
		return path==null?null:path[0];
	}

	/**
	 * Kinds for the type: always 0, 1 with a grenade in slot 1, 4 with a medikit, 2 for type 16, 3
	 * for types 18-21. Kinds not listed in allowed are dropped, and null comes back when none
	 * remain.
	 */
	public final byte[] getAllowedKinds(byte[] allowed) {
		byte[] kinds = null;
		
		// Slot 1 holds one thing, so a grenade (18-20) and a medikit (33-34) exclude each other
		// and kinds[1] is set at most once.
		int i = (weaponSlots[1] & 64512) >> 10;
		boolean hasGrenade = i==18 || i==19 || i==20;
		boolean hasMedikit = i==33 || i==34;

		switch(unitType) {
		case 15:
		case 17: 
			kinds = new byte[1+(!(hasGrenade || hasMedikit ) ? 0 : 1)];
			kinds[0] = 0;
			
			if (hasGrenade) {
				kinds[1] = 1;
			}
			
			if (hasMedikit) {
				kinds[1] = 4;
			}
			break;
		case 16:
			kinds = new byte[2+(!(hasGrenade || hasMedikit) ? 0 : 1)];
			kinds[0] = 0;
			
			if (hasGrenade) {
				kinds[1] = 1;
			}

			if (hasMedikit) {
				kinds[1] = 4;
			}

			kinds[hasGrenade || hasMedikit ? 2 : 1] = 2;
			break;
		case 18:
		case 20:
		case 21:
		case 19:
			kinds = new byte[2];
			kinds[0] = 0;
			kinds[1] = 3;
			break;
		}
		
		// Type 16 holding a medikit builds {0, 4, 2}; with allowed {0, 2} the 4 is marked -1 and
		// the result is {0, 2}.
		if (allowed!=null) {
			int removed = 0;		
			for (i=0;i<kinds.length;i++) {
				boolean remove= true;
				for (int j=0;j<allowed.length;j++) {

					if (kinds[i] == allowed[j]) {
						remove = false;
						break;
					}
				}
				if (remove) {
					removed++;
					kinds[i]=-1;
				}
			}
			
			if (removed>0) {
				byte[] oldKinds = kinds;
				kinds = null;

				if (oldKinds.length - removed > 0) {
					kinds = new byte[oldKinds.length-removed];
					int j=0;
					for (i=0;i<oldKinds.length;i++) {
						if (oldKinds[i]!=-1) {
							kinds[j++] = oldKinds[i];
						}
					}
				}
			}
		}
		
		return kinds;		
	}

	private static int computeHitChance(Unit u, byte tier, Unit against) {
		if (u!=null && against!=null) {
			// distanceFactor is 100 at 16 px and falls linearly to 0 at 160 px. Beyond that it
			// turns negative, so distant targets can end at or below 0, and chooseTarget drops
			// them.
			int distanceFactor = ((16*9) - (distance(u.posX, u.posY, against.posX, against.posY)-16)) * 100 / (16*9);
			int scoutBonus = (u.unitType == 15 || u.unitType == 16) && u.animStep == 0 ? 25 : 0;
			// Example: tier 0, not scouting, leaderHitBonus 0,
			// at 88 px gives 50. Weapon 5 adds 20 for 70, and a target with bonusCloak 20 brings
			// it back to 50.
			int r = ((100 + hitBonus[tier] + scoutBonus + Game.instance.leaderHitBonus) * distanceFactor) / 100;

			// The bonus is column 3 of the shooter's slot-0 weapon, and the target's cloak is
			// subtracted.
			r += weaponStats[u.getWeaponType(0)][3] - against.bonusCloak;
			
			// The chance is capped at 100 but has no lower bound. A 1000 bonus (weapons 9 and 12)
			// keeps it at 100 until distanceFactor falls below -900 at tier 0, about 1450 px away.
			if (r>100) {
				r = 100;
			}
						
			return r;
		}
		
		return -1;
	}
	
	public final void addXp(short xp) {
		this.xp += xp;
	}
	
	/**
	 * tierNames must be set first, and its length bounds the top tier. At most one tier is gained
	 * per call. maxHealth is reset from tierMaxHealth; health is left as is.
	 */
	public final boolean tryTierUp() {
		// At tier 1, xp 30 meets tierXp[2] = 30 and rises to tier 2. At tier 0, xp 100 still rises
		// only to tier 1 per call.
		if (tier >= tierNames.length-1 || xp<tierXp[tier+1]) {
			return false;
		}
		tier++;
		maxHealth = (short) (tierMaxHealth[unitType-15][tier]*100);
		return true;
	}

	private void fireWeapon(long time, int wpX, int wpY, byte weaponSlot) {
		// Fires only ids below 32. It also needs either time -1 (a throw from a waypoint, with no
		// timing) or an armed shot timer nextShotTime that is already past time.
		if (!((time != -1 && (nextShotTime == -1 || nextShotTime >= time)) 
			|| ((weaponSlots[weaponSlot]&64512)>>10)>=32)) {
			
			if (time != -1) {
				// The delay counts from this shot: weapon 4 fired at time t may fire again after t
				// + 1000.
				nextShotTime = time + weaponStats[(weaponSlots[weaponSlot] & 64512) >> 10][2];
			}
			
			if (enemy && carried && fleeState==0) {
				// A carried enemy unit that starts shooting gets fleeState -3, which lets
				// nearestTarget pick it.
				fleeState = -3;
			}

			// Only non-enemy units spend ammo.
			if (!enemy && (weaponSlots[weaponSlot]&1023) == 0) {
				// With no ammo and item 37 in slot 1, the weapon is refilled to its full ammo
				// column and slot 1 is emptied to -32768. Otherwise the shot is cancelled with
				// message 3.
				if (((weaponSlots[1]&64512)>>10)!=37) {
					actionState = 0;
					
					Game.instance.showMessage(this, Game.getRandomText((byte) 3));
					nextShotTime = -1;
	
					return;
				} else {
					// Reload from additional ammo
					weaponSlots[weaponSlot] = (short) ((weaponSlots[weaponSlot]&64512)+weaponStats[(weaponSlots[weaponSlot]&64512)>>10][1]);
					weaponSlots[1] = -32768;					
				}
			}

			if (((weaponSlots[weaponSlot]&64512)>>10)!=18 && ((weaponSlots[weaponSlot]&64512)>>10)!=19
				&& ((weaponSlots[weaponSlot]&64512)>>10)!=20) {

				// Grenade rows 18-20 of weaponStats have no sfx column, which is why grenades branch
				// off before this read.
				byte sfx = (byte) weaponStats[(weaponSlots[weaponSlot] & 64512) >> 10][5];
				if (sfx != -1) {
					SoundManager.play(sfx, 1);
				}
				
				if (!canAttack(target)) {
					if (!enemy) { 
						if (!hasPath) {
							target = null;
							
							nextShotTime = -1;
							
							Game.instance.showMessage(this, Game.getRandomText((byte) 2));						
						}
					} else {
						target = null;
						nextShotTime = -1;
						
						chooseTarget(false);
					}
					return;
				}
				
				actionState = 4;
				
				// The first shot shows a beam from 50 ms on. A shot while a beam is showing sets
				// beamRepeat, so update runs one more pulse cycle.
				if (beamTime==-1) {
					beamTime = time + 50;
				} else {
					// Prolong further
					beamRepeat = true;
				}
				
				hitChance = computeHitChance(this, tier, target);
				
				if (!enemy) {
					weaponSlots[weaponSlot] = (short) ((weaponSlots[weaponSlot]&64512)+((weaponSlots[weaponSlot]&1023)-1));
				}
				
				// A hit needs hitChance >= Iso.randomIndex(100), and its damage is column 0 times
				// 100, matching the scaled health. Only a killing hit cuts the beam off at once.
				if (hitChance>=Iso.randomIndex(100) && target.takeDamage(this, weaponStats[(weaponSlots[weaponSlot]&64512)>>10][0]*100)) {
					beamTime = -1;

					onKill(target);
					
					if (!enemy && stepCount == 8 && animStep == 0) {
						animStep = 1;
					}
					// We killed the target and can re-select
					nextShotTime = -1;
				}
			} else {			
				// Throw a grenade projectile
				Unit u = new Unit((byte) 100, posX + 5, posY - 8);
				// The grenade starts 5 px right of and 8 px above the thrower and flies to the
				// same offset from the target point. Its target field holds the thrower, so
				// explode credits kills to it.
				u.startMove(wpX + 5, wpY - 8);
				u.target = this;
				u.actionState = 30;
				Game.instance.addUnit(u, 3);
				
				if (!enemy) {
					weaponSlots[weaponSlot] = (short) ((weaponSlots[weaponSlot]&64512)+((weaponSlots[weaponSlot]&1023)-1));
					// Once the throw count reaches 0, slot 1 becomes -32768.
					if ((weaponSlots[1]&1023)==0) {
						weaponSlots[1] = -32768;
					}
				}
			}
		}
	}
	
	/**
	 * After a kill by an enemy unit outside a base, the first other group-1 unit gets event 9.
	 * Otherwise, if this unit survives, event 8 is sent, and kills of types 18-22 give XP from
	 * rewards (25 for type 18, 2 for type 22). The XP goes to this unit, or, when this unit is
	 * enemy, to the first group-1 unit targeting it.
	 */
	private void onKill(Unit target) {
		Game.instance.removeUnit(target);
		
		if (enemy && !carried) {
			if (Game.instance.unitLists[1]!=null) {
				for (int i=0;i<Game.instance.unitLists[1].length;i++) {
					if (Game.instance.unitLists[1][i]!=this) {
						Game.instance.appendMessage(Game.instance.unitLists[1][i], Game.getRandomText((byte) 9));
						break;
					}
				}
				Game.instance.updateHostileScan();
			}
		} else if (health > 0) {
			Game.instance.showMessage(this, Game.getRandomText((byte) 8));
			switch(target.unitType) {
			case 21:
			case 22:
			case 20:
			case 19:
			case 18:
				if (!enemy) {
					addXp(rewards[target.unitType-18]);
					// nextInt() % 100 lies in -99..99, so its absolute value is below 33 for about
					// a third of draws.
					if (Math.abs(MenuLayout.random.nextInt()%100) < 33) {
						SoundManager.play(SoundManager.sfxOver, 1);
					}
				} else {
					// Credit the unit that was targeting us
					for (int i = 0; i < Game.instance.unitLists[1].length; i++) {
						if (Game.instance.unitLists[1][i].target == this) {
							Game.instance.unitLists[1][i].addXp(rewards[target.unitType-18]);
							break;
						}
					}
				}
			}
		}	

		this.target = null;
		actionState = 0;

		// Every kill by either side goes to checkMissionComplete.
		Game.instance.checkMissionComplete(target, null);
	}
	
	public final boolean takeDamage(Unit from, int damage) {
		// A running flash is not restarted, so rapid hits share one 4-frame flash.
		if (flashTime==-1) {
			flashTime = System.currentTimeMillis() + 80;
			flashFrame = 0;
		}
		// Armor from armorValues[armorIndex] plus bonusShield is a percentage cut: 300 against
		// armor 30 leaves 210.
		damage = damage * (100 - (armorValues[armorIndex] + bonusShield)) / 100;
		
		health -= damage;

		if (health <= 0) {
			health = 0;

			if (hasPath) {
				clearPath();
			}

			if (enemy) {
				if (target!=null) {
					target.engaged = false;
				}
			}

			byte sfx = -1;
			
			switch (unitType) {
			case 22:
			case 21:
				sfx = SoundManager.sfxCrash;
				break;
			case 18:
				sfx = SoundManager.sfxBonus;
				break;
			case 17:
			case 16:
			case 15:
				sfx = SoundManager.sfxAlarm;
				break;
			case 19:
				sfx = SoundManager.sfxWarp;
				break;
			case 20:
				sfx = SoundManager.sfxBonus;
				break;
			case 23:
				sfx = SoundManager.sfxBonus;
				break;
			}
			
			if (sfx != -1) {
				SoundManager.play(sfx, 1);
			}
		}

		if (enemy && !carried) {
			// A hit enemy unit outside a base turns on its attacker and walks at it.
			if (enemy && health > 0) {
				target = from;
				
				clearPath();

				// Without an attacker the unit ends with a cleared path and a null target, and
				// does not turn or move.
				if (from!=null) {
					facing = directionOf(posX, posY, from.posX, from.posY);
					queueMove(posX/16, posY/16, target.posX/16, target.posY/16);
				}
			}
		} else if (unitType>=15 && unitType<=17) {
			actionState = 5;
			
			// Only the first hit while not engaged shows message 0, marks the attacker targeted
			// and moves the cursor to it. Later hits only turn a standing unit toward the
			// attacker.
			if (!engaged) {
				Game.instance.showMessage(this, Game.getRandomText((byte) 0));
				engaged = true;
				
				if (from!=null) {
					from.targeted = true;
					Game.instance.setCursorTile(from.posX/16, from.posY/16);
				}

			} else if (!hasPath) {
				// Rotate towards enemy
				facing = directionOf(posX, posY, from.posX, from.posY);				
			}
			
			// A type-16 unit whose target is carried releases it when hit, through joinBase. If
			// the carrier died, the carried unit takes 100 times its remaining health, which kills
			// it whenever its combined armor cut is below 100%.
			if (unitType==16 && target!=null && target.carried) {
				target.joinBase(this, false);
				
				if (health<=0) {
					takeDamage(target, target.health*100);
				} 
				
				target = null;
			}
		}
		
		// True when the unit is dead after this hit, so callers run onKill.
		if (health == 0) {
			return true;
		}

		return false;
	}
	
	private void explode() {
		// Group numbers whose units the blast can hit.
		byte[] targetGroups = new byte[] { 1, 2 };
		
		health = 0;
		spriteWidth = 63;
		spriteHeight = 59;
		stepCount = 6;
		animStep = 0;
		
		SoundManager.play(SoundManager.sfxExplosion, 1);
		actionState = -1;

		int damage = 0;
		
		for (int f = 0; f < targetGroups.length; f++) {
			if (Game.instance.unitLists[targetGroups[f]]!=null) {
				for (int b = 0; b < Game.instance.unitLists[targetGroups[f]].length; b++) {
					Unit bd = Game.instance.unitLists[targetGroups[f]][b];

					// Units of groups 1 and 2 are tested against a 120 x 120 px square centred on
					// the grenade, and only those canAttack reaches are damaged.
					if (bd.overlapsRect(posX-60, posY-60, 60*2, 60*2) && canAttack(bd)) { 
						int distance = Unit.distance(posX, posY, bd.posX, bd.posY);					
						// Under 15 px the blast does 4000, under 40 px 3000, under 80 px 1500, and
						// otherwise 500, all already scaled by 100. A unit 30 px away loses 30
						// shown health.
						damage = (distance < 15 ? 40 : (distance < 40 ? 30 : (distance < 80 ? 15 : 5)))*100;
						
						if (bd.takeDamage(this, damage)) {
							// target is the thrower set in fireWeapon, so its onKill removes the
							// victim and credits the kill.
							target.onKill(bd);
						}						
					}
				}
			}
		}

		// Check items/stones
		if (Game.instance.objects != null) {
			for (int i = 0; i < Game.instance.objects.length; i++) {
				short[] pk = Game.instance.objects[i];				
				if (pk!=null) { 
					// The object kinds listed take blast damage in pk[3] at any range, using
					// distance only to pick the amount. pk[1] and pk[2] hold the object's cell.
					if (pk[0] == 0 || pk[0] == 1 || pk[0] == 2 || pk[0] == 3 || pk[0] == 8 || pk[0] == 9 || pk[0] == 10 || pk[0] == 11 || pk[0] == 6 || pk[0] == 7) {
					int distance = Unit.distance(posX, posY, pk[1]*16, pk[2]*16);
					damage = (distance < 15 ? 40 : (distance < 40 ? 30 : (distance < 80 ? 15 : 5)))*100;
					
					if (pk[3] > damage) {
						pk[3] -= damage;
					} else {
						pk[3] = 0;
						Game.instance.checkMissionComplete(null, Game.instance.objects[i]);						
						Game.instance.objects[i] = null;
						// occupancy is indexed [y][x].
						Game.instance.occupancy[pk[2]][pk[1]] = -1;	
						
						int sx = 1;
						int sy = 1;
						
						// The sizes for kinds 8-11 match the footprints initStats blocks for those
						// types, so every covered tile is cleared.
						switch(pk[0]) {
						case 8: sx = 4; sy = 2; break;
						case 9: sx = 2; sy = 3; break;
						case 10: sx = 3; sy = 2; break;
						case 11: sx = 2; sy = 4; break;
						}
						
						if (sx==1 && sy==1) {
							Game.map.clearTile(pk[1], pk[2]);
						} else {
							for (int sy1 = 0; sy1 < sy; sy1++) {
								for (int sx1 = 0; sx1 < sx; sx1++) {
									Game.map.clearTile(pk[1] + sx1, pk[2] + sy1);
								}
							}
						}
					}
					}
				}
			}
		}
	}

	/**
	 * Runs one tick and returns true only when a mobile unit moved in it. It hands out queued
	 * orders first, then steps the beam and flash timers, then does either the idle work (closing
	 * a silo) or the type's timed work. Exceptions are swallowed, and a failing tick returns
	 * false.
	 */
	public final boolean update(boolean paused, short dX, short dY) {
		try {
			
			int waypointIdx = -1;
		
			// Orders are handed out only while no path answer is pending and no detour runs. The
			// last entry's done flag tells whether any remain.
			if ((!enemy || carried) && waypointDone!=null && !waypointDone[waypointDone.length-1]) {
				if (!pathRequested && !sidestepped) {
					for (int i = 0; i < waypointDone.length; i++) {
						if (!waypointDone[i]) {
							if (waypointKinds[i]!=0) {
								waypointIdx = i;
								break;
							}
							// Each move leg starts at the previous move waypoint, or at the unit's
							// cell for the first, so legs chain and setPath appends them in order.
							// The loop stops at the first action waypoint, which handleWaypoint
							// runs once walking is over.
							int px = posX/16;
							int py = posY/16;
							if (i>0) {
								for (int j = i-1; j >= 0 ; j--) {
									if (waypointKinds[j] == 0) {
										px = waypoints[j][0];
										py = waypoints[j][1];
										break;
									}
								}
							}
							queueMove(px, py, waypoints[i][0], waypoints[i][1]);
							waypointDone[i] = true;
						}
					}
				}
			}
			
			long now = System.currentTimeMillis();
			// Beam pulses advance every 50 ms. At the effect's pulse count of 3 or 4 the beam
			// ends, unless beamRepeat asked for one more cycle.
			if (beamTime!=-1 && beamTime < now) {
				beamTime = now + 50;
				pulse++;
				
				// beam end
				int i = (weaponSlots[0] & 64512) >> 10;

				if (pulse == effectParams[Unit.weaponStats[i][4]][0]) {
					pulse = 0;
					if (beamRepeat) {
						beamRepeat = false;
					} else {
						beamTime = -1;
					}
				}
			}
			
			// The flash shows frames 0-3 at 80 ms each and then turns off.
			if (flashTime!=-1 && flashTime < now) {
				flashFrame ++;
				
				if (flashFrame>3) {
					flashTime = -1;
					flashFrame = -1;
				} else {
					flashTime = now + 80;
				}
			}
			
			// paused skips all timed work; a unit with both timers at -1 is idle.
			if (paused || (nextActionTime==-1 && nextShotTime==-1)) {
				// Close an open silo once every unit has left it
				if (!paused && (unitType == 12 || unitType == 13 || unitType == 14) && phase == 2 && waitingUnits != null) {
					// An open silo releases its waiting units and starts closing once none of them
					// stands in a cell coversCell counts as part of it.
					boolean allLeft = true;
					for (int i = 0; i < waitingUnits.length; i++) {
						if (coversCell(waitingUnits[i].posX / 16, waitingUnits[i].posY / 16)) {
							allLeft = false;
						}
						if (phase == 2 && waitingUnits[i].waitingAtDoor) {
							waitingUnits[i].waitingAtDoor = false;
						}
					}
					if (allLeft) {
						phase = 1;
						nextActionTime = 0;
					}
				}
			} else {
				switch(unitType) {
				case 12:
				case 13:
				case 14:
					// nextActionTime 0 is always in the past, so a silo moves one frame per update
					// until fully open (animStep equals stepCount) or closed (0).
					if (nextActionTime < now) {
						nextActionTime = 0;
						switch (phase) {
						case 1: // Closing 
							if (animStep>0)  {
								animStep--;
								break;
							}
							phase = 0;
							nextActionTime = -1;
							waitingUnits = null;
							break;
						case 3: // Opening silo 
							if (animStep<stepCount)  {
								animStep++;
								break;
							}
							phase = 2;
							nextActionTime = -1;
							if (waitingUnits!=null) {
								for (int i=0;i<waitingUnits.length;i++) {
									waitingUnits[i].waitingAtDoor = false;
								}
							}
							
							break;
						}
					}
					
					break;
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
					if (unitType==16) {
						if (target!=null && target.carried) {
							break;
						}
					}
					// hitChance is refreshed only when a scan is due. chooseTarget then works from
					// this cached value.
					if (nextActionTime!=-1 && nextActionTime < now && target != null) {
						hitChance = computeHitChance(this, tier, target);
					}
					
					if (enemy && !carried) {
						if (nextShotTime!=-1 && nextShotTime < now) {
							// The bomber's run already dealt its damage in chooseTarget. This only
							// steps the drop frames at 100 ms each and clears the particles at the
							// end.
							if (unitType==22) {
								// Drop bomb
								nextShotTime = now+100;
								animStep++;
								if (animStep >= stepCount) {
									animStep = 0;
									nextShotTime = -1;
									particlePositions = null;
								}
							} else {
								// If firing lost the target and no other is found, the unit heads
								// back to its patrol end or stops, and falls asleep so drawSelf
								// hides it.
								fireWeapon(System.currentTimeMillis(), -1, -1, (byte)0);
								if (target==null) {
									chooseTarget(false);
									
									if (target==null) {
										// Reset
										if (initialPath!=null) {
											queueMove(posX/16, posY/16, initialPath[0][0], initialPath[0][1]);
										} else {
											clearPath();
										}
										selected = false;
										awake = false;
									}							
								}
							}
						}
						
						if (nextActionTime!=-1 && nextActionTime < now) {
							// Scan and move cadence per type comes from
							// scanIntervals[unitType-15]; cheat 3 slows it to one scan every 3 s.
							nextActionTime = now+(Game.cheatToggles[3] ? 3000 : scanIntervals[unitType-15]);
							
							chooseTarget(false);
									
							return moveAlongPath();
						} else {
							return false;
						}
					} else {
						// Units of group 1 drop a target that some unit now carries instead of
						// firing at it.
						if (nextShotTime!=-1 && nextShotTime < now) {						
							if (target == null || target.carried) {
								target = null;
								nextShotTime = -1;
							} else {
								fireWeapon(System.currentTimeMillis (), -1, -1, (byte)0);
							}
						}
						
						if (nextActionTime!=-1 && nextActionTime < now) {				
							nextActionTime = now+scanIntervals[unitType-15];
	
							boolean r = false;
		
							// Every candidate not yet marked is marked targeted now. Only the
							// nearest newly marked one is woken and announced, so a scan announces
							// at most one unit.
							candidates = findTargets(false);
							Unit pick = null;
							
							if (candidates!=null) {
								for (int i=0;i<candidates.length;i++) {
									if (!candidates[i].targeted) {
										candidates[i].targeted = true;
										
										if (pick==null || Unit.distance(pick.posX, pick.posY, posX, posY)>Unit.distance(candidates[i].posX, candidates[i].posY, posX, posY)) {
											pick = candidates[i];
										}
									}
								}
								// 2 while standing and 3 while walking, whenever anything is in
								// range.
								actionState = hasPath ? (byte) 3 : (byte) 2;
							}
							
							if (pick!=null) {
								pick.awake = true;
								
								Game.instance.showMessage(this, Game.getRandomText((byte) 5));
	
								Game.instance.setCursorTile(pick.posX / 16, pick.posY / 16);
							}
							
							// moved holds whether a path existed before this step, so actionState
							// goes back to 0 only on the tick the path ends.
							boolean moved = hasPath;
							r = moveAlongPath();
							
							// In a rescue mission (type 2), a moving unit within 40 px of the locked unit,
							// with it inside its fire area, takes it. The locked unit gets
							// fleeState -2, is passed to addUnit with group -1, goes into the
							// first free reserve slot, and event 6 is sent.
							if (Game.instance.missionType==2 
								&& Game.instance.targetUnit!=null
								&& r
								&& overlapsAny(getTargetArea(false), Game.instance.targetUnit) 
								&& distance(posX, posY, Game.instance.targetUnit.posX, Game.instance.targetUnit.posY)<40) {
								Game.instance.targetUnit.fleeState = -2;
								Game.instance.addUnit(Game.instance.targetUnit, -1);
								
								for (int i=0;i<Game.squad.length;i++) {
									if (Game.squad[i]==null) {
										Game.squad[i]=Game.instance.targetUnit;
										break;
									}
								}
								Game.instance.targetUnit = null;
								Game.instance.showMessage(this, Game.getRandomText((byte) 6));
							}

							// A pending action waypoint runs only once the unit has no path left.
							if (!hasPath && waypointIdx!=-1 && !waypointDone[waypointIdx]) {
								handleWaypoint(waypointIdx);
							}
							if (hasPath) {
								if (actionState==0) {
									actionState = 1;
								}
							} else if (hasPath!=moved) {
								actionState = 0;
							}
							
							return r;
						} else {
							return false;
						}
					}
				case 100: // Particle
					if (nextActionTime < now) {
						// The flight takes 10 steps of 90 ms. At 100 the grenade explodes, then
						// plays 6 blast frames at 110 ms each and removes itself.
						if (moveProgress>=100) {
							if (health==0) {
								nextActionTime = now + 11*10;
								animStep++;
								if (animStep == stepCount) {
									nextActionTime = -1;
									Game.instance.removeUnit(this);
								}
							} else {
								explode();
								nextActionTime = now + 11*10;
							}
						} else {
							// Move by 10 every 90ms
							nextActionTime = now + 9*10;
							moveProgress += 10;

							animStep++;
							if (animStep >= stepCount) {
								animStep = 0;
							}
							
							interpolateMove(moveProgress);				
						}
					}
				default:
					
					break;
				}
			} 
		} catch (Exception e) {
			
		}
		
		return false;
	}
			
	public final void applyItem(Unit u) {
		if (u.health >= u.maxHealth) {
			return;
		}

		boolean use = false;
		
		byte kind = getWeaponType(1);
		// Item 33 heals this unit or another by 30 shown health (3000). Item 34 heals only this
		// unit. Full-health targets were already turned away, and every heal is capped at
		// maxHealth.
		switch (kind) {		
		case 33:
		case 34:
			if (u == this) {
				use = true;
				health += itemBonus[2] * 100;
				if (health > maxHealth) {
					health = maxHealth;
				}
			} else if (kind == 33) {
				use = true;
				u.health += itemBonus[1] * 100;
				if (u.health > u.maxHealth) {
					u.health = u.maxHealth;
				}
			}

			if (use) {
				// Each use lowers the count. At 0 the slot becomes -32768, item 32 with count 0.
				weaponSlots[1] = (short) ((weaponSlots[1]&64512)+((weaponSlots[1]&1023)-1));
				if ((weaponSlots[1]&1023)==0) {
					weaponSlots[1] = -32768;
				}
			}
			break;
		}
	}

	/**
	 * blockUntil holds further waypoints back for a thrown grenade's delay (weaponStats column 2).
	 */
	private void handleWaypoint(int idx) {
		if (blockUntil!=-1) {
			if (System.currentTimeMillis() < blockUntil) {
				return;
			} else {
				blockUntil = -1;
			}
		}
		
		int weaponId = 0;

		switch (waypointKinds[idx]) {
		case 4:
			// A throw needs a grenade (18-20) in slot 1 and aims at the waypoint cell's centre.
			// The waypoint counts as done either way.
			if (((weaponSlots[1]&64512)>>10)==18 || ((weaponSlots[1]&64512)>>10)==19 || ((weaponSlots[1]&64512)>>10)==20) {
				blockUntil = System.currentTimeMillis() + weaponStats[(weaponSlots[1] & 64512) >> 10][2];
				// Throw
				fireWeapon(-1, waypoints[idx][0] * 16 + 8, waypoints[idx][1] * 16 + 8, (byte) 1);
			}
			waypointDone[idx] = true;
			break;
		case 1:
			waypointDone[idx] = true;
			if (waypointTargets[idx].health<=0) {
				return;
			}
			
			facing = directionOf(posX, posY, waypointTargets[idx].posX, waypointTargets[idx].posY);
			
			// More than 48 px (3 cells) away, the unit is put on frame 0 before the shot is set
			// up.
			if (distance(posX, posY, waypointTargets[idx].posX, waypointTargets[idx].posY)>16*3) {
				animStep = 0;
			}
			
			weaponId = (weaponSlots[0] & 64512) >> 10;

			// The shot is armed with nextShotTime 0 if the slot-0 weapon has a hit bonus of 1000
			// or more and the target is awake (or cheat 0 is on), or if the target lies in the
			// fire area. Otherwise message 1 is shown and no shot is set.
			if (weaponId < 32 && 
				((weaponStats[weaponId][3]>=1000 && (waypointTargets[idx].awake || Game.cheatToggles[0])) || overlapsAny(getTargetArea(false), waypointTargets[idx]))) {
				target = waypointTargets[idx];
				
				nextShotTime = 0;
			} else {
				Game.instance.showMessage(this, Game.getRandomText((byte) 1));
				nextShotTime = -1;			
			}
			break;
		case 2: // Stay
			animStep = 0;
			waypointDone[idx] = true;
			break;
		case 8:
			waypointDone[idx] = true;
			joinBase(null, false);
			break;
		case 3: // Use item
			applyItem(waypointTargets[idx]);
			waypointDone[idx] = true;
			break;
		case 5: // Pick up
			waypointDone[idx] = true;
			
			if (carryingUnit) {
				Game.instance.showMessage(this, Game.getRandomText((byte) 4));
			} else {
				carryingUnit = true;
				
				// The picked-up unit joins group 1 as carried and stays this unit's target. update
				// then skips type 16's combat while that target is carried.
				waypointTargets[idx].joinBase(this, true);
				target = waypointTargets[idx];
				nextShotTime = -1;
				
				actionState = 0;
			}
			break;
		}
	}
	
	/**
	 * Moves a unit between groups. With add, it becomes carried by from, joins group 1 and takes
	 * from's team. Without add, it leaves for group 2: group-1 units other than type 16 stop
	 * aiming at it, reset clears its orders and path request, and it looks for a target or walks
	 * back to its patrol end.
	 */
	private void joinBase(Unit from, boolean add) {
		if (add) {
			Game.instance.removeUnit(this);
			carried = true;
			target = null;
			nextShotTime = -1;
			
			clearPath();
			
			Game.instance.addUnit(this, 1);
			teamIndex = from.teamIndex;
		} else {
			for (int i=0;i<Game.instance.unitLists[1].length;i++) {
				Unit u = Game.instance.unitLists[1][i];
				if (u.target==this && u.unitType!=16) {
					u.target = null;
				}
			}
			
			Game.instance.removeUnit(this);
			
			carried = false;
			clearPath();
			
			reset();
			
			// Switch groups
			Game.instance.addUnit(this, 2);

			chooseTarget(false);
			
			if (target==null && initialPath != null) {
				queueMove(posX/16, posY/16, initialPath[0][0], initialPath[0][1]);
			}
		}
	}

	/**
	 * Picks or keeps a target for an enemy unit outside a base and decides whether to walk or
	 * shoot. Cheat toggle 4 turns it off. A bomber only starts runs; types 21 and 23 strike
	 * directly; other types shoot through nextShotTime.
	 */
	private void chooseTarget(boolean retarget) {
		if (Game.cheatToggles[4]) {
			return;
		}
		
		// A bomber starts a run only when no run is active (nextShotTime -1). Every target in its
		// 6x6 cell square takes 300 at once, and update plays the drop at 100 ms per frame.
		if (unitType==22 && nextShotTime==-1) { // Bomber
			 Unit[] u = findTargets(false);
			 
			 if (u!=null) {
				 particlePositions = new byte[10][2];
				 
				 for (int i=0;i<particlePositions.length;i++) {
					 particlePositions[i][0] = (byte) (20 + Iso.randomIndex(16*3));
					 particlePositions[i][1] = (byte) (20 + Iso.randomIndex(16*3));
				 }
				 nextShotTime = System.currentTimeMillis() + 100;
				 
				 for (int i=0;i<u.length;i++) {
					 if (u[i].takeDamage(this, 300)) {
						 onKill(u[i]);
					 }
				 }
			 }
			 return;
		}
		
		// Without a target, the fire area is searched first, then the 8x8-cell square around the
		// unit, turning toward the first unit found there. If both fail and group 1 has fewer than
		// 4 units, the unit chases the first group-1 unit that no group-2 unit targets.
		if (target==null) {
			Unit[] u = findTargets(false);
						
			if (u!=null) {
				target = nearestTarget(u);
				if (target!=null) {
					if (unitType==21) {
						int d = distance(posX, posY, target.posX, target.posY)-16;
	
						if (d>30) {
							// Move to shoot
							queueMove(posX/16, posY/16, target.posX/16, target.posY/16);
						}
					} else if (unitType==23) {
						queueMove(posX/16, posY/16, target.posX/16, target.posY/16);
					} else {				
						// Other types decide by hit chance. 70 or more fires at the next update,
						// 1-69 walks toward the target, and 0 or less drops it with engaged
						// cleared.
						hitChance = computeHitChance(this, tier, target);
						
						if (hitChance > 0) {
							if (hitChance < 70) {
								if (target!=null) {
									clearPath();
									queueMove(posX / 16, posY / 16, target.posX / 16, target.posY / 16);
								}
							} else {
								nextShotTime = 0;
							}
						} else {
							if (Game.instance.unitLists[1] != null && Game.instance.unitLists[1].length > 3) {
								target.engaged = false;
								target = null;
							} else {
								target.engaged = false;
								target = null;
							}
						}
					}
				}
			} else {
				Unit[] s = findTargets(true);

				if (s!=null) {
					// Rotate
					facing = directionOf(posX, posY,  s[0].posX, s[0].posY);
					target = nearestTarget(s);
				}
			}
			
			// Go after a unit of group 1 that nobody chases yet
			if (target==null && Game.instance.unitLists[1]!=null && Game.instance.unitLists[1].length<4) {
				for (int i=0;i<Game.instance.unitLists[1].length;i++) {
					boolean found = false;
					
					for (int j=0;j<Game.instance.unitLists[2].length;j++) {
						if (Game.instance.unitLists[2][j].target==Game.instance.unitLists[1][i]) {
							found = true;
							break;
						}
					}
					
					if (!found) {
						target = Game.instance.unitLists[1][i];
						queueMove(posX/16, posY/16, target.posX/16, target.posY/16);
						break;
					}
				}
			}
		} else {
			// With a target, nothing changes while a path request is pending. With retarget, the
			// nearest unit in the fire area takes over, and a change of target clears the path.
			if (pathRequested) {
				return;
			} else if (retarget) {
				Unit[] u = findTargets(false);
				if (u!=null) {
					Unit pick = nearestTarget(u);
					if (pick!=null && pick!=target) {
						clearPath();
					}
					target = pick;
				}
			}
			
			// Type 23 walks in until the distance less 16 px is 30 or under. From there it strikes
			// for 700 per call and keeps closing while more than 5 px away.
			if (unitType==23) {
				int d = distance(posX, posY, target.posX, target.posY)-16;

				if (d>30) {
					// Move to shoot
					if (!hasPath) {
						queueMove(posX/16, posY/16, target.posX/16, target.posY/16);
					}
				} else {	
					if (!hasPath && d>5) {
						// Move to shoot
						queueMove(posX/16, posY/16, target.posX/16, target.posY/16);
					}
					// Destroy target
					if (target.takeDamage(this, 700)) {
						clearPath();
						
						onKill(target);
						
						target = null;
					}
					return;
					
				}		
				return;
			}
			
			// Type 21 gives up beyond 150 px when group 1 has 4 or more units. Otherwise it walks
			// to within 30 px and strikes for 100 per call if canAttack allows, stopping once
			// within 15 px.
			if (unitType==21) {
				int d = distance(posX, posY, target.posX, target.posY)-16;
				if (d>150 && Game.instance.unitLists[1] != null && Game.instance.unitLists[1].length >= 4) {
					target.engaged = false;
					target = null;
					clearPath();
					if (initialPath != null) {
						queueMove(posX/16, posY/16, initialPath[0][0], initialPath[0][1]);
					}
				} else {
					if (d>30) {
						// Move to shoot
						if (!hasPath) {
							queueMove(posX/16, posY/16, target.posX/16, target.posY/16);
						}
					} else if (canAttack(target)) {
						if (d<15 && hasPath) {
							clearPath();
						}
						
						// Destroy target
						if (target.takeDamage(this, 100)) {
							onKill(target);
							target = null;
						}						
					}
				}
				return;
			}

			// While walking, a chance of 0 or less gives up only with more than 3 group-1 units.
			// Under 40 the unit keeps walking without firing, from 40 to 69 it fires only while
			// already facing the target's direction, and at 70 or more it stops and fires.
			if (hasPath) {
				if (hitChance<=0) {
					if (Game.instance.unitLists[1] != null && Game.instance.unitLists[1].length > 3) {
						target.engaged = false;
						target = null;
						
						clearPath();
						
						if (initialPath != null) {
							queueMove(posX/16, posY/16, initialPath[0][0], initialPath[0][1]);
						}

						nextShotTime = -1;
					}
					return;
				} else {
					if (hitChance<40) {
						nextShotTime = -1;
					} else if (hitChance<70) {
						byte dir = directionOf(posX, posY, target.posX, target.posY);

						if (facing != dir) {
							if (nextShotTime == 0) {
								nextShotTime = -1;
							}
						} else {
							if (nextShotTime==-1) {
								nextShotTime = 0;
							}
						}
					} else {
						clearPath();
						nextShotTime = 0;						
					}
				}
			} else {
				// Set new direction and move closer
				facing = directionOf(posX, posY,  target.posX, target.posY);
				// Standing still, walk closer when the chance is under 40, and otherwise fire.
				if (hitChance<40) {
					queueMove(posX/16, posY/16, target.posX/16, target.posY/16);
				} else if (nextShotTime==-1) {
					nextShotTime = 0;
				}
			}
		}
	}
	
	private Unit nearestTarget(Unit[] u) {
		int minDist = 10000;
		Unit min = null;
		int dist;
		
		for (int i=0;i<u.length;i++) {
			// Enemy units are skipped unless fleeState is -3. Starting from 10000, only strictly
			// nearer units win, so ties keep the earlier one.
			if (u[i].enemy && u[i].fleeState!=-3) {
				continue;
			}
			dist = distance(posX, posY, u[i].posX, u[i].posY);
			if (dist<minDist) {
				minDist = dist;
				min = u[i];
			}
		}
		// The current target, even one absent from u, is kept when it is strictly nearer than the
		// best found.
		if (target!=null && (dist = distance(posX, posY, target.posX, target.posY))<minDist) {
			min = target;
		}
		
		return min;
	}

	private static boolean overlapsAny(int[][] area, Unit u) {
		for (int i = 0; i < area.length; i++) {
			if (u.overlapsRect(area[i][0], area[i][1], area[i][2], area[i][3])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Opponents are group 1 for an enemy unit outside a base, and group 2 otherwise. Returns
	 * null rather than an empty array. filterOff skips the canAttack check.
	 */
	public final Unit[] findTargets(boolean aroundUnit) {
		Unit[] l = enemy && !carried ? Game.instance.unitLists[1]
				: Game.instance.unitLists[2];
		if (l == null) {
			return null;
		}
		
		int[][] coverage = getTargetArea(aroundUnit);

		Unit[] u = null;
		for (int i = 0; i < l.length; i++) {
			Unit b = l[i];
			
			if (overlapsAny(coverage, b)) {
				// The result array grows by one per match.
				Unit[] u2 = new Unit[u == null ? 1 : u.length + 1];
				if (u != null) {
					for (int k = 0; k < u.length; k++) {
						u2[k] = u[k];
					}
				}
				u2[u2.length - 1] = b;
				u = u2;
			}
		}
		
		// The canAttack filter runs only while Game.instance.hostileScan is off. With it on, units
		// behind blocking lines are listed too.
		if (u != null
			&& !Game.instance.hostileScan
			) {
			int c = u.length;
			for (int i = 0; i < u.length; i++) {
				if (!canAttack(u[i])) {
					u[i] = null;
					c--;
				}
			}

			if (c > 0) {
				Unit[] u2 = new Unit[c];
				c = 0;
				for (int i = 0; i < u.length; i++) {
					if (u[i] != null) {
						u2[c++] = u[i];
					}
				}
				u = u2;
			} else {
				u = null;
			}
		}

		return u;
	}

	private static boolean lineClear(int fromX, int fromY, int toX, int toY) {
		if (Game.map.blockedRects==null) {
			return true;
		}
		int tmp, tmp2;

		// The endpoints are ordered by x before testing, so both directions between two points
		// give the same result. Each blockedRects entry's four values are passed to
		// Game.segmentsCross as the second segment.
		if (toX < fromX) {
			tmp = fromX;
			tmp2 = fromY;

			fromX = toX;
			fromY = toY;

			toX = tmp;
			toY = tmp2;
		}
		
		if (Game.map.blockedRects != null) {
			for (int i = 0; i < Game.map.blockedRects.length; i++) {
				if (Game.segmentsCross(fromX, fromY, toX, toY, Game.map.blockedRects[i][0],
						Game.map.blockedRects[i][1], Game.map.blockedRects[i][2],
						Game.map.blockedRects[i][3])) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	private boolean canAttack(Unit u) {
		// Without blocking lines every target can be hit, except a type 15 or 16 target on frame
		// 0, which is checked for cover.
		if (Game.map.blockedRects==null && (!((u.unitType==15 || u.unitType==16) && u.animStep == 0))) {
			return true;
		}
		
		if (!lineClear(posX, posY, u.posX, u.posY)) {
			return false;
		}
		
		// Scout in scout mode
		if ((u.unitType==15 || u.unitType==16) && u.animStep == 0) {
    
			int cx = u.posX / 16;
			int cy = u.posY / 16;
	
			short[][] pos = Game.instance.getObjectsInRect(cx - 1, cy - 1, cx + 1, cy + 1);
	
			if (pos != null) {
				int tx;
				int ty;
				int tx2;
				int ty2;
	
				if (u.posX < posX) {
					tx = u.posX;
					ty = u.posY;
	
					tx2 = posX;
					ty2 = posY;
				} else {
					tx = posX;
					ty = posY;
	
					tx2 = u.posX;
					ty2 = u.posY;
				}
	
				for (int i = 0; i < pos.length; i++) {
					// Each object within the 3x3 cells around the target counts as a cross through
					// its cell centre. An object at cell (4, 5) gives x = 72 from y 80 to 96 and y
					// = 88 from x 64 to 80, and a firing line crossing either hides the target.
					if ((Game.segmentsCross(tx, ty, tx2, ty2, (pos[i][1]) * 16 + 8, pos[i][2] * 16, (pos[i][1]) * 16 + 8, (pos[i][2] + 1) * 16))
							|| Game.segmentsCross(tx, ty, tx2, ty2, (pos[i][1]) * 16, (pos[i][2]) * 16 + 8, (pos[i][1] + 1) * 16, (pos[i][2]) * 16
									+ 8)) {
						return false;
					}
				}
			}
		}
		
		return true;
	}
	
	public final void addWaypoint(byte kind, int wpX, int wpY, Unit u) {
		// After markWaypointsDirty, the next order starts a fresh list through reset.
		if (waypointsDirty) {
			reset();
		}
		
		// Don't allow duplicates
		if (kind==0 && (
				(waypoints!=null && waypoints[waypoints.length-1][0]==wpX && waypoints[waypoints.length-1][1]==wpY)
					|| (waypoints==null && posX/16==wpX && posY/16==wpY))) {
			return;
		}
		
		// Do not allow more throws than grenades
		if (kind==4) {
			if (waypointKinds!=null) {
				int count = 0;
				for (int i=0;i<waypointKinds.length;i++) {
					if (waypointKinds[i]==4) {
						count++;
					}
				}
				// Queued throws may not reach slot 1's count. With no list yet the count check is
				// skipped, but the line check below still applies.
				if (count >= (weaponSlots[1]&1023)) {
					Game.instance.showMessage(this, Game.getRandomText((byte) 3));
					return;
				}
			}
			
			if (!lineClear(posX, posY, wpX*16+8, wpY*16+8)) {
				Game.instance.showMessage(this, Game.getRandomText((byte) 1));
				return;
			}
		}


		// All four arrays are rebuilt one longer. Existing rows are shared, not copied, and the
		// new entry starts undone.
		short[][] newPath = new short[waypoints == null ? 1 : waypoints.length + 1][2];
		byte[] newKinds = new byte[newPath.length];
		Unit[] newTargets = new Unit[newPath.length];
		boolean[] newDone = new boolean[newPath.length];
		
		if (waypoints!=null) {
			for (int i=0;i<waypoints.length;i++) {
				newPath[i] = waypoints[i];
				newKinds[i] = waypointKinds[i];
				newTargets[i] = waypointTargets[i];
				newDone[i] = waypointDone[i];
			}
		}

		newPath[newPath.length-1][0] = (short) wpX;
		newPath[newPath.length-1][1] = (short) wpY;

		newKinds[newKinds.length-1] = kind;
		newTargets[newTargets.length-1] = u;
		newDone[newDone.length-1] = false;

		waypoints = null;
		waypointKinds = null;
		waypointTargets = null;
		waypointDone = null;

		waypoints = newPath;
		waypointKinds = newKinds;
		waypointTargets = newTargets;
		waypointDone = newDone;
		
		SoundManager.play(Iso.randomIndex(100) > 50 ? SoundManager.sfxLanding : SoundManager.sfxMenu, 1);
	}

	public final void markWaypointsDirty() {
		if (waypoints!=null) {
			waypointsDirty = true;
		}
	}

	/**
	 * Drops all orders, the target, the route and the shot timer, and withdraws a pending
	 * pathfinder request through removeOwner.
	 */
	private void reset() {
		sidestepped = false;
		target = null;
		waypoints = null;
		waypointKinds = null;
		waypointTargets = null;
		waypointDone = null;
		waypointsDirty = false;
		
		nextShotTime = -1;
		
		// A walking unit is put on frame 1 before hasPath is cleared.
		if (hasPath) {
			animStep = 1;
		}

		if (pathRequested) {
			Game.instance.getPathfinder(enemy).removeOwner(this);			
		}
		pathRequested = false;
		hasPath = false;
		path = null;
		
		actionState = 0;
	}
	
	/**
	 * Weapon 5 stores (5 << 10) + 100 = 5220. Item 33 with count 2 stores (33 << 10) + 2 = 33794,
	 * which the short cast turns negative without harming the mask. A unit without slots, or a
	 * slot past the array, is ignored.
	 */
	public final void setWeapon(byte wpId, byte slot, byte count) {
		if (weaponSlots!=null && weaponSlots.length>slot) {
			if (wpId<32) {
				// Weapons start with full ammo from column 1 of weaponStats. The largest value
				// there, 300, fits the 10-bit count. Ids from 32 up are items and store the given
				// count instead.
				weaponSlots[slot] = (short) ((wpId<<10)+(weaponStats[wpId][1]));
			} else {
				switch(wpId) {
				// Shield and cloak take effect at once through bonusShield and bonusCloak, so
				// their stored count is 0.
				case 35:
					bonusShield += itemBonus[wpId-32];	
					count = 0;
					break;
				case 36:
					bonusCloak += itemBonus[wpId-32];	
					count = 0;
					break;
				}
				
				weaponSlots[slot] = (short) ((wpId<<10)+count);
			}
		}
	}

	public final void refreshWeapons() {
		if (weaponSlots==null) {
			return;
		}
		
		for (int i=0;i<weaponSlots.length;i++) {
			// Weapons (ids 1-31) go back to full ammo from column 1. Items above 32 get count 3.
			// Id 0 and empty item 32 stay as they are.
			if ((weaponSlots[i]&64512)>>10 >= 32 || (weaponSlots[i]&64512)>>10 == 0) {
				if ((weaponSlots[i]&64512)>>10>32) {
					weaponSlots[i] = (short) ((weaponSlots[i]&64512)+3);
				}
			} else {
				weaponSlots[i] = (short) ((weaponSlots[i]&64512)+(weaponStats[(weaponSlots[i]&64512)>>10][1]));
			}
		}		
	}
	
	/**
	 * Clears movement, carry and combat flags and the route, but leaves orders and slots alone,
	 * unlike reset.
	 */
	public final void resetState() {
		hasPath = false;
		pathRequested = false;
		waitingAtDoor = false;
		blockedByAlly = false;
		path = null;
		engaged = false;
		carried = false;
		carryingUnit = false;
		actionState = 0;
		target = null;
	}

	/**
	 * Cycles through the slots and wraps to 0.
	 */
	public final void nextWeapon() {
		activeWeaponIndex++;
		if (activeWeaponIndex>=weaponSlots.length) {
			activeWeaponIndex=0;
		}
	}
	
	private boolean overlapsRect(int x, int y, int w, int h) {
		int checkX = 0;
		int checkY = 0;
		
		switch (unitType) {
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
			// Mobile units test a box whose left edge is widthTiles/2 px left of posX and whose
			// top is posY. Other types use posX/posY as the corner.
			checkX = posX - widthTiles / 2;
			checkY = posY;
			break;
		default:					
			checkX = posX;
			checkY = posY;
			break;
		}

		checkX -= x;
		checkY -= y;

		// Per axis, the box either starts at or before the rectangle and reaches into it, or
		// starts inside its extent. A unit edge at 94 against a rectangle at x 60, width 120,
		// gives 94 - 60 = 34, which is above 0 and below 120, so x overlaps.
		return ((checkX <= 0 && checkX + widthTiles > 0) || (checkX > 0 && checkX - w < 0))
				&& ((checkY <= 0 && checkY + heightTiles > 0) || (checkY > 0 && checkY - h < 0));		
	}
	
	/**
	 * Counts the cells that keep an opening open. Type 14 covers columns posX-1 to posX+1 along
	 * its height, type 13 covers rows posY-1 to posY+1 along its width, and type 12 covers the
	 * three cells across it on the axis set by facing. Other types cover nothing.
	 */
	private boolean coversCell(int x, int y) {
		switch (unitType) {
		case 14:
			if (x >= posX - 1 && x <= posX + 1) {
				if (y >= posY && y < posY + heightTiles) {
					return true;
				}
			}
			return false;
		case 13:
			if (y >= posY - 1 && y <= posY + 1) {
				if (x >= posX && x < posX + widthTiles) {
					return true;
				}
			}
			return false;
		case 12:
			if (facing == 0) {
				if (posY == y) {
					if (x >= posX - 1 && x <= posX + 1) {
						return true;
					}
				}
			} else {
				if (posX == x) {
					if (y >= posY - 1 && y <= posY + 1) {
						return true;
					}
				}
			}
			return false;
		}

		return false;
	}

	/**
	 * Openings test their tile footprint from posX/posY, mobile units test the cell under their
	 * pixel position, and other types never occupy a cell.
	 */
	public final boolean occupies(int x, int y) {
		switch (unitType) {
		case 12:
		case 13:
		case 14:
			for (int dy = 0; dy < heightTiles; dy++) {
				for (int dx = 0; dx < widthTiles; dx++) {
					if (posX + dx == x && posY + dy == y) {
						return true;
					}
				}
			}
			return false;
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
			return (x == posX / 16 && y == posY / 16);
		default:
			break;
		}

		return false;
	}

	public static int distance(int x1, int y1, int x2, int y2) {
		int dx = Math.abs(x1 - x2);
		int dy = Math.abs(y1 - y2);
		
		if (dx > dy) {
			// Integer approximation of straight-line distance: 964/1024 of the larger axis plus
			// 420/1024 of the smaller. (30, 40) gives (964*40 + 420*30) >> 10 = 51160 >> 10 = 49,
			// against the exact 50.
			return (964 * dx + 420 * dy) >> 10;
		} else {
			return (964 * dy + 420 * dx) >> 10;
		}
	}
	
	/**
	 * progress runs 0..100; see startMove for the scaling.
	 */
	private void interpolateMove(int progress) {
		posX = (moveStartX * 1000 + moveDeltaX * progress) / 1000;
		posY = (moveStartY * 1000 + moveDeltaY * progress) / 1000;	
	}
}
