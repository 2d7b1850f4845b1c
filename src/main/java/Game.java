/*
 * Runs the whole game screen. A background thread (run) ticks about every 60 ms, drives either the
 * menu or the mission update, and then repaints. Key events are turned into small action codes by
 * mapKeyCode and routed to the menu or to the mission handlers. loadLevelIndex scans every packed
 * level record into levelTable, and loadLevel uses that table to parse one record into unitLists,
 * the object records and the occupancy grid. Images load lazily from pack files according to the
 * imageLoaded flags, and most shared state is static so other classes reach it directly or through
 * instance. startGame must finish before any level loads, because it creates the image arrays,
 * texts and pathfinders.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class Game extends FullCanvas implements Runnable, PlayerListener {
	
	
	/**
	 * Set by the constructor, so static code and other classes reach the single canvas through it.
	 */
	public static Game instance = null;
	
	/**
	 * Loop condition of run. loadImages sets it before starting the thread; once it turns false,
	 * run stops the sound and asks UfoMIDlet to destroy the application.
	 */
	public boolean running = false;
	/**
	 * Screen mode read by run, paint and the key handlers. 2 draws the intro background with the
	 * loading bar and gets no repaint from run, 3 is a running mission, and 1 hands drawing and
	 * keys to menu.
	 */
	public static byte state = 2;
	/**
	 * Created in startGame. It takes keys in state 1, paints the menu, and is shown again for
	 * pauses and mission ends.
	 */
	public MenuLayout menu;
	
    
	/**
	 * Feed the loading bar drawn by drawLoadingBar, which is not drawn at all while totalProgress is 0.
	 * startGame and loadLevelImages add to totalProgress, and text and image loading add to
	 * progress. loadLevel resets both so the bar counts the bytes of the level record being
	 * parsed.
	 */
	public static int progress = 0, totalProgress = 0;
	
    /* Mapa levelu */
	public static Iso map = null;
	
    /* Posun mapy */
	private int moveFlags = 0;
    /**
     * moveFlags holds the held direction keys as bits: 1 left, 2 right, 4 up, 8 down. Every press
     * pushes this expiry 200 ms ahead; once it has passed, each updateGame tick calls
     * moveCursor(-1), so holding a key gives an auto-repeat after a short delay.
     */
    private long moveFlagsExpiry = 0;
    /**
     * Target scroll position computed by centerView and updateViewport; it is handed to
     * map.setScroll only when it differs from the map's current scroll.
     */
    private int viewX = 0, viewY = 0;
	/**
	 * When false, moveCursor does nothing and the arrow keys fall through to the unit-picking
	 * branches of keyPressed.
	 */
	public boolean cursorMovable = true;
	/**
	 * Cleared by updateActionReady when the chosen action needs no target tile; while it is false the
	 * arrow keys do not move the cursor.
	 */
	private boolean actionReady = true;
    
    /* Pozice kurzoru */
    private int cursorX, cursorY, prevCursorX, prevCursorY, selectedIndex = -1;
    /**
     * Toggled by the '0' key. While true, paint skips the normal map layers and redraws the whole
     * map only when repaintPending is set, so every visible change made during zoom must also set
     * repaintPending.
     */
    public boolean zoomed = false;
    
    /**
     * Enemy under the cursor, refreshed by updateCursorInfo; sleeping enemies count only while
     * cheatToggles[0] is set.
     */
    public Unit cursorEnemy = null;
    /**
     * True when a player unit stands under the cursor, except a type 16 unit whose target is in
     * base, which the rest of the code treats as hidden.
     */
    public boolean cursorOccupiedByAlly = false;
    /**
     * The opposite case: the player unit under the cursor is such a hidden type 16 unit, and move
     * orders to this tile are skipped.
     */
    public boolean cursorOnHiddenAlly = false;
    /**
     * True when map.blockerAt reports a blocker on the cursor tile; the cursor is then drawn grey
     * and some actions are not offered.
     */
    public boolean cursorBlocked = false;
    /**
     * Selected player units in unitLists[1] order, rebuilt by refreshSelection; null when nothing
     * is selected.
     */
    private Unit[] selectedUnits = null;
    
    /* Informace pro misi */
    public Unit targetUnit = null;
    /**
     * Tile rectangle as left, top, right, bottom. checkMissionComplete converts it to pixels and
     * widens the right and bottom edges by one tile. It is read for mission types 2 and 3.
     */
    public short[] triggerZone = null;
    /**
     * Same layout as triggerZone. A player unit that enters it in a type 3 mission gets fleeState
     * -2, which the trigger-zone test then looks for.
     */
    public short[] spyZone = null;
    /**
     * missionType is the low nibble of the record's first byte. Going by checkMissionComplete, 0
     * means clear all enemies, 1 destroy the target, 2 rescue and 3 spy. leaderHitBonus is half of
     * Unit.hitBonus for the first player unit's tier, and drops to 0 when that unit is removed.
     */
    public byte missionType = 0, leaderHitBonus = 0;
    /**
     * Largest maxHealth / 100 found among player units and among enemy units while a level is
     * read; -1 until then.
     */
    public short maxPlayerHealth = -1, maxEnemyHealth = -1;
    
    
	/**
	 * Twenty slots, of which initSquad fills only the first three.
	 */
	public static Unit[] squad = null;
	
    // [level][typ, obtiznost, 0, 0, pocet spawnu nepratel, (pak << 4) + cast]
    public static byte[][] levelTable = null;
	
	/**
	 * The row is the unit type minus 18. removeUnit sets column 2 to 1 when a unit of type 18 to
	 * 22 is removed with no health left.
	 */
	public byte[][] unlockFlags;

	/**
	 * Cells moved since the current direction key was pressed. The first step moves one cell and
	 * later repeat steps move 2, or 5 while zoomed; clearFlag resets it.
	 */
	private int moveCount = 0;
	
	/**
	 * Chooses how moveCursor steps. True moves straight along the x or y index; false moves along
	 * the grid diagonals, alternating axes by cell parity.
	 */
	private boolean axisAligned = true;
	/**
	 * Set together with commandActive by selectUnit and cleared together by setMode(0); it gates
	 * the bottom bar and the unit-picking overlay in paint.
	 */
	private boolean commandMode = false;
	public boolean commandActive = false;
	/**
	 * True while choosing a target tile for the selected units; false while choosing which units
	 * to command.
	 */
	public boolean choosingTarget = false;
    /**
     * Recomputed by updateHostileScan: true when any player unit carries weapon type 38 in slot 1.
     */
    public boolean hostileScan = false;
	
	/**
	 * End of the 3 s window opened by '#' during unit picking. A second '#' inside the window
	 * cycles the selected unit's weapon, and when the window runs out updateGame resets every
	 * player unit's weapon; -1 means closed.
	 */
	private long weaponWindowExpiry = -1;
	
	
	/**
	 * Next time the auto-follow pass may pick a new unit to follow; addUnit sets it to 0 when list
	 * 3 grows, so the pick happens on the next tick.
	 */
	private long nextFollowPickTime = 0;
	/**
	 * Next time updateGame runs checkMissionComplete, every 2000 ms.
	 */
	private long nextMissionCheckTime = 0;
	/**
	 * Next time updateGame refreshes the cursor info, every 500 ms.
	 */
	private long nextRefreshTime = 0;
	
	/**
	 * -1 while the mission runs. checkMissionComplete sets it 2 s ahead together with
	 * missionEndResult (1 won, 2 all player units lost). When that time passes, updateGame shows
	 * the menu with the result and clears the unit lists.
	 */
	private long missionEndTime = -1;
	private byte missionEndResult = -1;
	/**
	 * Time the last updateGame finished; updateAwake adds the time since then to the wake
	 * timer of targeted enemies.
	 */
	private long lastFrameTime = 0L;
	
	/**
	 * The command-mode icon advances one frame every 70 ms; after a full blink it waits 1000 ms,
	 * unless the title text is scrolling.
	 */
	private long nextPulseTime = 0;
	/**
	 * The low nibble is the icon frame 0 to 4; bit 0x10 set means the frames are counting back
	 * down.
	 */
	private byte pulseFrame = 0;
	
	/**
	 * Non-zero only when labels[3] is wider than the screen less 25 px; the title then scrolls by
	 * titleScroll.
	 */
	private int titleWidth = 0; // sirka textu, pokud se musi rolovat
	private int titleScroll = 0;
	
	/**
	 * Unit the camera follows outside command mode. bestScore is that unit's actionState, so
	 * another unit takes over only with a higher value; both are cleared when the unit is removed.
	 */
	private Unit followedUnit = null;
	private byte bestScore = -1;
	/**
	 * Follow mode outside command mode. In 0 and 1 updateGame chooses the followed unit, 2 keeps
	 * the unit picked with '#' or '*', and 3 stops following so the cursor moves freely; paint
	 * draws the cursor in modes 1 and 3.
	 */
	public byte followMode = 0;
	
	/**
	 * Action codes offered to the current selection, collected by refreshSelection. actionIndex
	 * points at the current one and is -1 when there is none; '#' cycles it while targeting.
	 */
	private byte[] selectedActions = null;
	private byte actionIndex = -1;
	
    /**
     * When a message either vanishes or, if too wide, takes its next scroll step. messageScroll is
     * -1 for a message that fits, otherwise its pixel offset.
     */
    private long messageExpiry = -1;
	private String message = null;
	private short messageScroll = -1;
	/**
	 * Team colour of the unit that spoke.
	 */
	private int messageColor = 0;
	
	public boolean bannerVisible = false;
	public boolean initialized = true;

	
	/**
	 * Index into labels of the top banner. When wider than the screen it scrolls 2 px every 20 ms,
	 * starting 2 s after showBanner; an expiry of -1 keeps it still.
	 */
	private byte bannerIndex = -1;
	private short bannerWidth = -1, bannerScroll = -1;
	private long bannerExpiry = -1;
	
	
	/**
	 * Lines of text7.txt. Entry 3 is the command-mode title, entries 4 to 13 become
	 * Unit.tierNames, and showBanner indexes banners into it.
	 */
	private static String[] labels = null;
	
	
	/**
	 * When false during a mission, paint draws neither the map nor any bar.
	 */
	public boolean hudVisible = true;
    /**
     * Set whenever something visible changes while zoomed; paint consumes it with a single
     * map.drawFull call.
     */
    public boolean repaintPending = false;
  
    // 0 objekty mapy, 1 jednotky hrace, 2 nepratele, 4 odstranene jednotky
	public Unit[][] unitLists = new Unit[5][];
    
	/**
	 * One record per static map object, for units of type 0 to 11 passed to addUnit, as type, tile
	 * x, tile y, health, screen x and screen y. These are never stored in unitLists.
	 */
	public short[][] objects = null;
    
	/**
	 * Grid indexed [row][column]. A cell holds -1 when free, an index into unitLists[0] for an
	 * object unit, or 5120 plus the index into objects for a cell covered by an object record.
	 * Rebuilt by buildOccupancyGrid after each level load.
	 */
	public short[][] occupancy = null;
	
	/* Rozsahy indexu obrazku v jednotlivych balicich */
	private static final short[][] imageRanges = new short[][] {
		new short[]{ 0, 13},
		new short[]{14, 33},
		new short[]{34, 48},
		new short[]{49, 51},
		new short[]{52, 58},
		new short[]{59, 103},
	};
	
	
    /**
     * imageRanges holds inclusive index pairs, one per images_N.pnr pack. These arrays are sized
     * to the last range's end plus 13, so 116 slots. Indices 91 to 102 hold the two sprite sheets
     * per unit file from loadUnitImages, and loadLevelImages never releases anything from 91 up.
     * imageLoaded marks the images that should be resident.
     */
    public static Image[] images = null;
    public static boolean[] imageLoaded = null;

  
    /**
     * Optional splash. While it is non-null, paint shows only it, and the first key press
     * dismisses it.
     */
    private static Image logoImage = null;
    /**
     * 5 s after the logo first shows; run starts the game once this time passes.
     */
    private long logoExpiry = -1;
	

	public static Image backgroundImage = null;
	/**
	 * Drawn only on the first intro paint and released at the end of startGame.
	 */
	private static Image titleImage = null;
	/**
	 * The intro background is painted once; later state-2 paints only redraw the loading bar over
	 * it.
	 */
	private boolean firstPaint = true;
	
    /**
     * Horizontal strip of digit cells used by drawDigit.
     */
    private static Image fontImage = null;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Ticked by run on a four-tick schedule and reset for each level by resetLevelState; getPathfinder
	 * hands out one per side.
	 */
	private Pathfinder playerPathfinder = null, enemyPathfinder = null;
	
	/**
	 * Lines of text6.txt split at '|' into variants, of which getRandomText picks one at random.
	 */
	public static String[][] texts = null;
	public static String[] statusTexts = null;	
	
	/**
	 * Taken from the canvas on the first intro paint. readLevelScene builds the map view from
	 * them, so that paint must have happened before a level loads.
	 */
	public int screenWidth = -1;
	public int screenHeight = -1;
	
    /**
     * Makes startGame run only once, even though both the logo timeout in run and a key press can
     * call it.
     */
    private static boolean gameStarted = false;
	
	/* Poradi seznamu jednotek pri aktualizaci */
	private static final byte[] updateOrder = new byte[]{ 0, 1, 2, 3 };
	
	/**
	 * Loading-bar geometry, computed on the first drawLoadingBar call from the screen size.
	 */
	private int loadBarWidth = 0, loadBarHeight = 0, loadBarX = 0, loadBarY = 0;

    /**
     * throttledRepaint repaints at most once per 100 ms and not while painting is set; paint
     * clears that flag.
     */
    private long nextRepaintTime = 0;
	private static boolean painting = false;

	public boolean vibrationOn = false;

	/* Okolni pole pro rozmisteni jednotek */
	private final byte[][] directions = new byte[][]{
		{-1, 0}, {1, 0}, {0, -1}, {0, 1}, {-1, -1}, {1, -1}, {-1, 1}, {1, 1}, {-2, 0}, {2, 0},
		{0, -2}, {0, 2}, {-2, -1}, {2, -1}, {-1, -2}, {-1, 2}, {-2, 1}, {2, 1}, {1, -2}, {1, 2}, {-2, -2}, {2, -2},
		{-2, 2}, {2, 2}
	};

    /**
     * Last ten raw key codes pressed in mission state, newest at index 0; checkCheatCode shifts it
     * on every press.
     */
    private int keyHistory[] = new int[10];
	
	
	public Game(){
		super();
		instance = this;
	}
	
	/**
	 * Discards any earlier squad, then creates three type 15 units in a 20-slot array. Each gets a
	 * random nameCode value that packs an initial's index in the high byte and a name index in the low
	 * byte; for example initial 2 and name 7 give 0x0207. A value already used by an earlier unit is
	 * redrawn.
	 */
	public static void initSquad(){
		
		if( squad != null){
			for(int q = 0; q < squad.length; q ++){
				squad[q] = null;
			}
			squad = null;
			System.gc();
		}
		
		squad = new Unit[20];
		
		for(int q = 0; q < squad.length; q ++){
			squad[q] = null;
		}
		
		Unit candidate = null;
		boolean conflict = false;
		short nameCode = 0;
		int tmp = 0;
		
		for(int i = 0; i < 3; i ++){
			candidate = new Unit((byte)15, -1, -1);
		
			do{
				// nextInt % n lies between -(n-1) and n-1, so Math.abs gives a valid array index.
				// The initial is masked into bits 8 to 15 and the name into bits 0 to 7.
				nameCode = (short)(((Math.abs(MenuLayout.random.nextInt() % Unit.initials.length))<<8 & 0xFF00) + 
							(Math.abs(MenuLayout.random.nextInt() % Unit.soldierNames.length)&0xFF));
				candidate.nameCode = nameCode;
				conflict = false;
				
				// Stops at the first empty slot, so only units created earlier in this call are
				// compared.
				for(tmp = 0; tmp < squad.length && squad[tmp] != null; tmp++){
					if(i == tmp){
						continue; // porovnava se jen s ostatnimi jednotkami
					}
					if(squad[tmp].nameCode == nameCode){
						conflict = true;
						break;
					}
				}
			}while(conflict);
			
			
			squad[i] = candidate;
		}
	}
	
	
	/**
	 * Builds levelTable by reading every level record. With tutorial set only tutorials.mpk is
	 * read; otherwise pak0 to pak2, each as consecutive parts pakN_0.mpk, pakN_1.mpk and so on
	 * until a part is missing. Each file starts with a record count. The length prefix of each
	 * record is read and dropped, so the header and unit-type reads below must consume the whole
	 * record for the next one to line up.
	 */
	public final void loadLevelIndex(boolean tutorial){
		
		DataInputStream dis = null;
		int i = 0, skip = 0;
		byte spawnCount = 0;
		
		String path = null;
		
		if(levelTable != null){
			levelTable = null;
		}
		
		// Room for at most 100 levels; the table is trimmed at the end.
		levelTable = new byte[100][6];
		
		
		for(int q = 0; q < (tutorial ? 1 : 3); q ++){
			int part = 0;
			path = (tutorial) ? "tutorials.mpk" : "pak" + q + "_" + part + ".mpk";
		
            try {
                InputStream is = getClass().getResourceAsStream(path);
                if(is != null){
                    dis = new DataInputStream(is);
                }
            } catch (Exception e) {
                dis = null;
            }
			
			// One pass per existing part file. A read error ends that part, keeps the levels
			// already counted and moves on to the next part.
			while(dis != null){
				try{
					final byte cnt = dis.readByte();
					for( int t = 0; t < cnt; t ++){
						dis.readInt(); // delka
						
						
						// Name prefix: 0xFF means no name, a value below 0x80 is a one-byte name,
						// and otherwise the low seven bits count the name bytes that follow; for
						// example 0x83 means three.
						skip = dis.readByte() & 0xFF;
						byte[] levelName = null;
						if(skip == 0xFF){
							levelName = null;
						}else{
							if ((skip & 0x80) == 0){
								levelName = new byte[1];
								levelName[0] = (byte) skip;


							} else {
								levelName = new byte[skip & 0x7F];

								for (int a = 0; a < levelName.length; a++) {
									levelName[a] = dis.readByte();
								}
							}
						}
						
						// The high nibble is the level type and the low nibble the difficulty,
						// stored in column 1.
						skip = dis.readByte(); // typ levelu a obtiznost
						
						
						levelTable[i][0] = (byte) (( levelName != null) ? 6 : (skip & 0xF0) >> 4);
						levelTable[i][1] = (byte) (skip & 0xF);
						levelTable[i][2] = 0;
						levelTable[i][3] = 0;
						
						// The mission payload that readLevelScene reads stands before the map.
						dis.skip(new int[]{ 0, 2, 10, 16 }[skip & 0xF]);
						Iso.readHeader(dis);		
						
						skip = dis.readShort();
						
						spawnCount = 0;
						
						// Column 4 counts units of type 91, the enemy spawn markers later used by
						// readLevelScene.
						for( int u = 0; u < skip ; u ++){
							if(Unit.readUnitType(dis) == 91){
								spawnCount ++;
							}
						}
						
						levelTable[i][4] = spawnCount;
						
						// Records where the level lives, with the pak number in the high nibble
						// and the part in the low one; pak 1 part 2 gives 0x12, and loadLevel
						// splits it back.
						levelTable[i][5] = (byte) ((q << 4) + part);
						i++;
						
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				
				path = null;
				// The tutorial file has no further parts, so path stays null and the while loop
				// ends after this file.
				if(tutorial){
					part ++;
				}else{
					part ++;
					path = "pak" + q + "_" + part + ".mpk";
				}
				
				try{
					dis.close();
					dis = null;
					if(path != null){ // zkusime nacist dalsi cast paku
						InputStream is = getClass().getResourceAsStream(path);
						if(is != null){
							dis = new DataInputStream(is);
                        }
					}
				}catch (Exception e) {
					dis = null;
				}
			}
		}
		
		// Copies the row references of the i levels found into a table of exactly that length.
		byte[][] tmpTable = new byte[i][6];
		
		for(int q = 0; q < i; q++){
			tmpTable[q] = levelTable[q];
		}
		
		levelTable = null;
		levelTable = tmpTable;
		
	}
	
	
	
    
	/**
	 * Sets hostileScan when any player unit has weapon type 38 in slot 1; with no player units it
	 * stays false.
	 */
	public final void updateHostileScan(){
		hostileScan = false;
        
		if(unitLists[1] == null){
			return;
		}
       
		int q = 0;
		for(q = 0; q < unitLists[1].length; q ++){
			if(unitLists[1][q].getWeaponType(1) == 38){
				hostileScan = true;
				break;
			}
		}
		
	}

    /**
     * Clears per-mission state before a new level is parsed and turns every cheat toggle off. It
     * calls reset on both pathfinders, so startGame must have created them.
     */
    private void resetLevelState(){
		objects = null;
		commandActive = false;
		followMode = 0;
		choosingTarget = false;
		commandMode = false;
		hudVisible = true;
		selectedActions = null;
		actionIndex = -1;
		followedUnit = null;
		bestScore = -1;
		missionEndTime = -1;
		messageScroll = -1;
		messageExpiry = -1;
		message = null;
		zoomed = false;
		hostileScan = false;
		maxPlayerHealth = -1;
		maxEnemyHealth = -1;


		playerPathfinder.reset();
		enemyPathfinder.reset();

		for(int t = 0; t < Game.cheatToggles.length; t ++){
			cheatToggles[t] = false;
		}
	}

	/**
	 * Opens the file holding the level and parses the wanted record, skipping the others by their
	 * length prefix; for a custom level tutorials.mpk is read and levelIndex is the record
	 * position directly. On success the map, unit lists, images, cursor and occupancy grid are
	 * ready and the start banner is shown. Any exception in the parse is swallowed, and the method
	 * returns what readLevelScene last reported, false if it never finished.
	 */
	public final boolean loadLevel(boolean custom, int levelIndex, Unit[] player, Unit[] aiSelection, boolean cleanSweep) {
		int levelNumber = levelIndex;
		DataInputStream dis;

		if(!custom){

			final int pakNumber = (levelTable[levelIndex][5] & 0xF0 ) >> 4;
			final int partNumber = levelTable[levelIndex][5] & 0xF;

			// poradi levelu v ramci jeho souboru
			for(int iter = levelIndex; iter >= 0; iter --){
				// Walks back to the first earlier entry from a different file; the distance to it
				// is the record's position inside its own file. With entries 0 to 3 in pak0_0 and
				// 4 to 6 in pak0_1, index 5 stops at 3 and gives 5 - 4 = 1. If no such entry
				// exists, every earlier level is in the same file and levelIndex already is the
				// position.
				if(pakNumber != ((levelTable[iter][5] & 0xF0) >> 4 ) || partNumber != (levelTable[iter][5] & 0xF) ){
					levelNumber = (levelIndex - (iter + 1));
					break;
				}
			}

			dis = new DataInputStream(getClass().getResourceAsStream("pak" + pakNumber + "_" + partNumber + ".mpk"));
		}else{
			dis = new DataInputStream(getClass().getResourceAsStream("tutorials.mpk"));
		}
		
		boolean result = false;
		
		int namePrefix = 0;
	
		this.resetLevelState();
		
		// Reads player[0], so the first player slot must not be null.
		leaderHitBonus = (byte)( Unit.hitBonus[player[0].tier] / 2);
	
		try{
			byte count = dis.readByte();
			
			for(int i = 0; i < count; i ++){
				
				int size = dis.readInt();
				
				if( i == levelNumber ){

					// preskocit jmeno levelu
					namePrefix = dis.readByte();
					
					// Same name prefix as in loadLevelIndex. The byte is read signed here, so 0xFF
					// arrives as -1, and a one-byte name needs no further read.
					if( namePrefix != -1 && ( namePrefix & 0x80 ) > 0 ){
						for(int a = 0; a < (namePrefix & 0x7F); a ++){
							dis.readByte();
						}
					}
					
					// The loading bar now measures the bytes of this record, which readLevelScene
					// adds to progress as it reads.
					totalProgress = size;
					progress = 0;
					result = readLevelScene(dis, player, aiSelection, cleanSweep);

					// These steps depend on the parse. Images are chosen from the units just read,
					// the cursor starts on the first player unit, and the occupancy grid needs
					// both the map size and the object records.
					map.originX = 0;
					map.originY = 0;

					loadLevelImages(false);
					setCursorTile(unitLists[1][0].posX / 16, unitLists[1][0].posY / 16);

					buildOccupancyGrid();

					updateHostileScan();

					map.resetView();
				}else{
					dis.skip(size);
				}
					
			}
				
		}catch(Exception e){
			
		}
			
		try {
			dis.close();
		} catch (Exception e) {
		}
		
		if(result){
			// Banner 0 announces the mission only when the level really loaded.
			showBanner((byte)0);
		}
		
		return result;
		
	}
	
	/**
	 * Reads one level record after its name: the mission type with its target or zones, the map,
	 * then all units. Marker units become player starts (type 90) and enemy spawn points (type
	 * 91), the rescue target is kept only in targetUnit, and every other unit goes through
	 * addUnit. The player units and the supplied enemies are then placed around those markers.
	 * Returns false when the record has no player start.
	 */
	private boolean readLevelScene(DataInputStream dis, Unit[] player, Unit[] enemyList, boolean cleanSweep) throws IOException {
		
		short targetIndex = -1;
		byte missionType = dis.readByte();
		
		progress ++;
		
		// Only the low nibble is the mission type; the high nibble is the level type that
		// loadLevelIndex stores.
		this.missionType = (byte)(missionType & 0xF);
		
		
		
		// Each case reads exactly its own payload, and progress grows by 2 per short to match the
		// byte count.
		switch(this.missionType){
			case 1	:   	targetIndex = dis.readShort(); // zniceni objektu
			                progress += 2;
							break;
													
			case 2	: 		targetIndex = dis.readShort(); // zachrana jednotky
                            progress += 2;
							triggerZone = new short[4];
							for(int c = 0; c < 4; c ++){
								triggerZone[c] = dis.readShort();
								progress += 2;
							}
							break;
													
			case 3	:		spyZone = new short[4]; // spionaz
							for(int c = 0; c < 4; c ++){
								spyZone[c] = dis.readShort();
								progress += 2;
							}
							triggerZone = new short[4];
							for(int c = 0; c < 4; c ++){
								triggerZone[c] = dis.readShort();
								progress += 2;
							}
							break;
		}
		
		// Applied after the zone data is read, so the stream stays aligned while the level plays
		// as clear-all-enemies.
		if(cleanSweep){
			this.missionType = 0;
		}
		
		map = null;
		map = new Iso(screenWidth, screenHeight);
		map.read(dis);
		
		
		final short unitCount = dis.readShort();
	
		int current = 0, count = 0;
		Unit u = null;
		Vector playerStarts = null;
        
        
		playerStarts = new Vector();
		Vector enemySpawns = new Vector();
        progress += 2;
        
		// current counts every unit in file order, markers included, so targetIndex is a position
		// in that order. In a rescue mission the target is added to no list and is reachable only
		// through targetUnit.
		for(int i = 0; i < unitCount; i ++){
			u = new Unit(dis);
			
			if( u.unitType == 90 ){ // start hrace
				playerStarts.addElement(u);
			}else if(u.unitType == 91){ // spawn nepratel
				enemySpawns.addElement(u);
			}else{
			
				if(current == targetIndex){   
					targetUnit = u;
					targetUnit.initStats();
				}
				if(this.missionType != 2 || current != targetIndex){
					addUnit(u, -1);
				}
			}
			current ++;
		}
		
		if(playerStarts.size() == 0){
			return false;
		}
		
		// Places at most as many enemies as there are spawn points, each on a different random
		// point; with 5 enemies and 3 points only enemyList[0] to [2] are placed.
		if((enemyList != null) && (enemySpawns.size() > 0)){
			for(int i = 0, n = (enemyList.length > enemySpawns.size()) ? enemySpawns.size() : enemyList.length; i < n; i ++){
				
				int x = Iso.randomIndex(enemySpawns.size());
				
				Unit spawn = (Unit)enemySpawns.elementAt(x);
				
				enemyList[i].posX = spawn.posX;
				enemyList[i].posY = spawn.posY;
				
				addUnit(enemyList[i], 2);
				// Removing the used spawn point keeps two enemies from sharing one.
				enemySpawns.removeElement(spawn);				
			}			
			
		}
		
		// One start marker is chosen at random. The first player unit stands exactly on it and the
		// others go on neighbouring tiles.
		final Unit start = (Unit)playerStarts.elementAt(Iso.randomIndex(playerStarts.size()));
		final int startX = start.posX / 16;
        final int startY = start.posY / 16;
				
				
		// The offsets in directions are ordered nearest first: four orthogonal, four diagonal,
		// then a ring two tiles out. A flag starts true where an object unit covers that neighbour
		// and turns true once a unit is placed there, so no two units share a tile.
		boolean[] dirFail = new boolean[directions.length];
        
		for(int i = 0; i < dirFail.length; i ++){
			dirFail[i] = hasObjectAt(startX + directions[i][0], startY + directions[i][1]);
		}
		
		byte dir = 0;
		
		
		for(int i = 0; i < player.length; i ++){
			if(player[i] == null){
				continue;
			}
			
			player[i].resetState();
			
			if((player[i].maxHealth / 100) > maxPlayerHealth ){
				maxPlayerHealth = (short)(player[i].maxHealth / 100);
			}
			
			if(i == 0){
				player[i].posX = start.posX;
				player[i].posY = start.posY;
			}else{
				do{
					dir = (byte) Iso.randomIndex(dirFail.length);
					
					if(!dirFail[dir] && map.isWalkable(startX + directions[dir][0], startY + directions[dir][1])){
						if(map.isWalkable(startX + directions[dir][0], startY + directions[dir][1])){
							dirFail[dir] = true;
							// Converts a tile to its pixel centre; tile (3, 4) becomes (56, 72).
							player[i].posX = ((startX + directions[dir][0]) * 16) + 8; // stred dlazdice
							player[i].posY = ((startY + directions[dir][1]) * 16) + 8;
						}
						break;
					}
				}while(true);
			}
			// Facing cycles 0, 2, 4, 6 by slot order.
			player[i].facing = (byte)((i % 4) * 2);
			addUnit(player[i], 1);
		}
				
		map.postLoad();
        map.prepare();
		
		if(unitLists[2] != null){
			for(count = 0; count < unitLists[2].length; count ++){
				if( unitLists[2][count].maxHealth / 100 > maxEnemyHealth){
					maxEnemyHealth = (short)(unitLists[2][count].maxHealth / 100);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * True when any object unit in list 0 covers tile (x, y); the object records in objects are
	 * not checked.
	 */
	private boolean hasObjectAt(int x, int y){
			
		if(unitLists[0] != null){
			for(int i = 0; i < unitLists[0].length; i ++){
				if(unitLists[0][i].occupies(x, y)){
					return true;
				}
			}		
		}
		
		
		return false;
	}


	/**
	 * Loads the intro images and starts the game thread; a missing logo is simply not shown. With
	 * a logo it paints it and leaves startGame to run when the 5 s timeout passes or a key is
	 * pressed. Without one it starts at once.
	 */
	public final void loadImages(){

        try{
            logoImage = Image.createImage("/logo.png");
        }catch(Exception e){
            // logo neexistuje
        }
    
		
		// All three images are in one try, so if an earlier one fails the later ones stay null.
		try{
            backgroundImage = Image.createImage("/bg.png");
	        titleImage = Image.createImage("/bgTitle.png");
	        fontImage = Image.createImage("/font.png");

	    }catch(Exception e){
	    	System.out.println("Chybi uvodka, nebo je poskozena!");
	    }

        // running must be true before the thread starts, or run would exit at once.
        running = true;
        new Thread(this).start();

        if(logoImage != null) {
        	this.repaint();
    		this.serviceRepaints();
    		logoExpiry = System.currentTimeMillis() + 5000;
            return;
        }
        
        
        startGame();
    }

    /**
     * Loads everything the menu and missions need, in an order that matters. The image arrays are
     * allocated before loadLevelImages and loadUnitImages write into them, and the texts are
     * loaded before labels[3] is measured and the tier names copied. Only then is the menu shown.
     * It runs on the game thread after the logo timeout or on the key-event thread after a key
     * press, and gameStarted keeps it to one run.
     */
    private void startGame() {
        if(gameStarted){
        	return;
        }
        
        gameStarted = true;
        unlockFlags = new byte[5][3];

        this.repaint();
		this.serviceRepaints();

		SoundManager.preload();
		
		int total = 0;
		
		// Each text line read adds one to progress; the bar total here is the sum of the line
		// counts, less one per file.
		for(int t = 0; t < textCounts.length; t ++){
			total += textCounts[t] - 1;
		}
		
		totalProgress = total;
		
		// On this first call it only allocates images and imageLoaded, since no flag is set yet.
		loadImageBank();
		
		// With total set, it marks images 59 to 90, adds 2 to totalProgress for each and loads
		// them.
		loadLevelImages(true);
		loadUnitImages();
		
		playerPathfinder = new Pathfinder(); // pro hrace
		enemyPathfinder = new Pathfinder(); // AI
		menu = new MenuLayout();


		String[] tmp = loadTextLines(6);

		texts = new String[tmp.length][];
        
		for(int i = 0; i < texts.length; i ++){
			texts[i] = splitLines(tmp[i], '|');
		}	
	

		labels = loadTextLines(7);

		// A title wider than the screen less 25 px scrolls in the command bar; otherwise
		// titleWidth stays 0.
		if(font.stringWidth(labels[3]) > (screenWidth - 25)){
			titleWidth = font.stringWidth(labels[3]);
			titleScroll = 0;
		}

		Unit.tierNames = new String[10];
		for(int t = 0; t < Unit.tierNames.length; t ++){
			Unit.tierNames[t] = labels[t + 4];
		}

		statusTexts = loadTextLines(8);
        
		titleImage = null;
		
 
		MenuLayout.reseed();
		
		menu.show(false, (byte)0);
	}
	
	/**
	 * Splits at every delimiter, keeps empty pieces and always returns at least one entry: "a|b|"
	 * gives "a", "b" and "".
	 */
	private static String[] splitLines(String lines, char delimiter){
		String buff = "";
		final Vector lineVector = new Vector();
        
		for(int t = 0; t < lines.length(); t ++){
			if(lines.charAt(t) == delimiter){
				lineVector.addElement(buff);
				buff = "";
			}else{
				buff += lines.charAt(t);
			}
			
		}
		lineVector.addElement(buff);
		
		String[] list = new String[lineVector.size()];
		
		for(int i = 0; i < list.length; i ++){
			list[i] = (String)lineVector.elementAt(i);
		}
		
		lineVector.removeAllElements();
		
		return list;
	}
	
    /**
     * When the canvas is hidden during a mission, the menu is opened, which pauses play, and menu
     * animation stops. showNotify turns the animation back on.
     */
    public final void hideNotify() {
    	if(menu != null && state == 3 ){
    		menu.show(true, (byte)0);
            MenuLayout.animating = false;
    	}
    	
    	// While zoomed, paint draws only on repaintPending, so this forces a full refresh once the
    	// canvas is visible again.
    	if(zoomed){
    		repaintPending = true;
    	}
    	
    }
    
    
    public final void showNotify() {
    	if( menu != null){
    		MenuLayout.animating = true;
    	}
    }
    

    /**
     * Game loop. In mission state counter runs 3, 2, 1, 4 and repeats. On 4 the enemy pathfinder
     * updates, on the other ticks the player one does, and on 2 the enemy one also runs when the
     * player one returns false. Failures in a tick are swallowed so the loop keeps going. Each
     * tick is padded to 60 ms: 45 ms of work sleeps 15 ms, and work over 60 ms sleeps 2 ms.
     */
    public final void run() {
        byte counter = 4; long time = 0;
        
        
        while( running ){
            time = System.currentTimeMillis();
            
           
			if( state == 3 ){
				
				if((--counter) == 0){
					counter = 4;
				}
				
				try{
					if(!(counter % 4 == 0) ){
						if(!playerPathfinder.update()){
							if(counter % 4 == 2){
								enemyPathfinder.update();
							}
						}
					}else{
						enemyPathfinder.update();
					}
				
				}catch(Exception e){
					
				}
				
				try{
					updateGame();
				}catch(Exception e){
					
				}
				
			}else if(state == 1){
				menu.update();
			}else if(!gameStarted && logoExpiry != -1 && logoExpiry < System.currentTimeMillis()){
				// When no key skipped the logo, its timeout starts the game from this thread.
				logoExpiry = -1;
				logoImage = null;
				
				startGame();
			}  
   
            // Intro screens are left to explicit and throttled repaints, so the loading bar is not
            // redrawn every tick.
            if(state != 2){
                this.repaint();
                this.serviceRepaints();
            }
          
            time = System.currentTimeMillis() - time;
            
            
            try{
                Thread.sleep(time < 60L ? (60L - time) : 2);
            } catch(Exception ex){
                
            }
            
            Thread.yield();
        }
        
        
        // Reached only after running is cleared; shuts down sound and then the application.
        SoundManager.stop();
     
	    UfoMIDlet.instance.destroyApp(true);
	}

    /**
     * One mission tick, in a fixed order. First come the held-key cursor repeat, the mission-end
     * handover, the message, weapon-alert and banner timers, and the icon pulse. Then every unit
     * updates and enemies are woken. Last come the periodic mission check, the cursor refresh and
     * the camera follow. When a scheduled mission end has passed, it returns right after showing
     * the menu and freeing the units.
     */
    private void updateGame() {
		
		final long curTime = System.currentTimeMillis();
        
		if(moveFlagsExpiry < System.currentTimeMillis()){
            moveCursor(-1);
        }
        
		
		// Follows the followed unit's actionState downwards as it falls, so another unit with a
		// higher value can take the camera.
		if( (followedUnit != null) && (followedUnit.actionState < bestScore )){
			bestScore = followedUnit.actionState;
		}

		// skonceni mise
		if(missionEndTime != -1 && missionEndTime < curTime){
			missionEndTime = -1;
            menu.show(false, missionEndResult);
            this.resetState();
			
			return;
		}

		// odrolovani textu zpravy
		if( messageExpiry != -1 && messageExpiry < curTime){
			if( messageScroll != -1){
				// A wide message scrolls 3 px every 30 ms until it has moved its width plus 10 px,
				// then disappears; a message that fits simply disappears when its time runs out.
				messageScroll += 3;
				if(messageScroll <= (font.stringWidth(this.message) + 10)){ 
					messageExpiry = curTime + 30;
				}else{
					messageScroll = -1;
					messageExpiry = -1;
					message = null;
				}
			}else{
				messageExpiry = -1;
				message = null;
			}
			if( message != null && zoomed ){
				repaintPending  = true;
			}
		}
        
		
		// When the weapon-cycle window closes, every player unit goes back to its default weapon
		// through resetWeapon.
		if(weaponWindowExpiry != -1 && weaponWindowExpiry < curTime ){
			for(int u = 0; u < unitLists[1].length; u ++){
				unitLists[1][u].resetWeapon();
			}
			weaponWindowExpiry = -1;
			if( zoomed ){
				repaintPending = true;
			}
		}
		
		map.update(curTime);
		
        // rolovani baneru
		if(bannerVisible && bannerExpiry != -1 && curTime > bannerExpiry){
			// Wrapping to -screenWidth makes the text enter again from the right edge.
			bannerExpiry = curTime + 20;
			bannerScroll += 2;
			if(bannerScroll > bannerWidth){
				bannerScroll = (short)-screenWidth;
			}
		}

		
		// blikani ikony a rolovani textu v liste velitelskeho rezimu
		if( (commandActive) && (nextPulseTime < curTime) ){
			nextPulseTime = curTime + 70;
			// The frames go 0 up to 4, then jump to 0x14 and count back 0x13, 0x12, 0x11 to 0x10.
			// That resets to 0 and, for a title that is not scrolling, pauses 1000 ms.
			if((pulseFrame & 0x10) == 0){ // 0 -> 4
				pulseFrame ++;
				if(pulseFrame == 5){
					pulseFrame = 20;
				}
			}else{ // 4 -> 0
				pulseFrame = (byte) (0x10 + ((pulseFrame & 0xF) - 1));
				if((pulseFrame & 0xF) == 0){
					pulseFrame = 0;
					if(titleWidth == 0){
						nextPulseTime = curTime + 1000;	// delsi pauza mezi bliknutimi
					}
				}
			}
			// The title scrolls 2 px per pulse step and restarts from the right once it has fully
			// left.
			if( titleWidth > 0){
				titleScroll += 2;
				if(titleScroll > titleWidth){
					titleScroll = -titleWidth;
				}
			}
		}
		
	
		
		// Each unit gets its updateOrder position and its index. An update may remove units, so the
		// loop stops when the list it walks has become null.
		for(short l = 0; l < updateOrder.length; l ++){
			if(unitLists[updateOrder[l]] != null){
			    for(short u = 0; u < unitLists[updateOrder[l]].length; u++){
                    unitLists[updateOrder[l]][u].update(commandActive, l, u);
                    if( unitLists[updateOrder[l]] == null){
                    	break; // seznam mohl byt behem aktualizace vyprazdnen
                    }
			    }
			}
		}
       
		
		updateAwake();
		
		// kontrola konce mise
		if(nextMissionCheckTime < curTime){
			// Called with no unit and no record, so only the conditions that can be checked
			// periodically are tested.
			nextMissionCheckTime = curTime + 2000; 
			
			checkMissionComplete(null, null);
		}
		
		// aktualizace objektu pod kurzorem
		if(nextRefreshTime < curTime){
			nextRefreshTime = curTime + 500;
			
			updateCursorInfo();		
		}
	
		// automaticke sledovani jednotky mimo velitelsky rezim
		if( ( !commandActive && unitLists[1] != null && followMode != 3 ) ){
		
			// Every 1500 ms the unit with the highest actionState above bestScore takes the
			// camera. The first entry of list 3 is tried before the player units, which then need
			// a strictly higher value to win.
			if( followMode != 2 ){
				if(nextFollowPickTime < curTime){
					nextFollowPickTime = curTime + 1500;
					
					
					if(unitLists[3] != null ){
						if(unitLists[3][0].actionState > bestScore){
							followedUnit = unitLists[3][0];
							bestScore = unitLists[3][0].actionState;
						}
					}
					
					for(int i = 0; i < unitLists[1].length; i ++){
						if(unitLists[1][i].actionState > bestScore){
							followedUnit = unitLists[1][i];
							bestScore = unitLists[1][i].actionState;
						}
						
					}					
				}
			}
			
			// Keeps camera and cursor on the followed unit every tick, not only when it changes.
			if(followedUnit != null){
				centerView(followedUnit.posX, followedUnit.posY);
				map.focusTile(followedUnit.posX / 16, followedUnit.posY / 16, false);
				cursorX = map.tileX;
				cursorY = map.tileY;
			}
			
		}
		
		lastFrameTime = System.currentTimeMillis();

		
	}
	
	/**
	 * After a mission ends, drops the map and every unit list, nulling each entry first. objects
	 * and occupancy are left for resetLevelState and for buildOccupancyGrid of the next level.
	 */
	public final void resetState(){
		

        int i;
        int j;

        map = null;
		
		for (i = 0; i < unitLists.length; i++) {
			if (unitLists[i] != null) {
                for (j = 0; j < unitLists[i].length; j ++) {
                    unitLists[i][j] = null;
                }

                unitLists[i] = null;
			}
		}


        System.gc();
    }
	
	
	/**
	 * true returns the enemy pathfinder, false the player one.
	 */
	public final Pathfinder getPathfinder(boolean enemy){
		if(enemy){
			return enemyPathfinder;
		}else{
			return playerPathfinder;
		}
	}
	
	
	
	/**
	 * Returns one random variant of texts[index], passing texts[index].length to
	 * Iso.randomIndex as the range. An index out of range gives an empty string.
	 */
	public static String getRandomText(byte index){
		if(index >= 0 && index <  texts.length ){
			return texts[index][Iso.randomIndex(texts[index].length)];
        }else{
			return "";
        }
	}
	
	
	/**
	 * First object unit in list 0 that covers the tile, or null; no other list is searched.
	 */
	public final Unit unitAt(int x, int y) {
		
		if(unitLists[0] == null){
			return null;
		}
		
		for(int i = 0; i < unitLists[0].length; i ++){
			if(unitLists[0][i].occupies(x, y)){
				return unitLists[0][i];
			}
		}
		
		return null;	
		
	}
	
	
	/**
	 * With listIndex -1 every list is searched in order; otherwise only that list, giving null
	 * when it is empty. (-1, -1) returns null, so callers can pass it to mean no position.
	 */
	private Unit findUnit(byte listIndex, int x, int y) {

		if( x == -1 && y == -1){
			return null;
		}
		
		int i;
		if (listIndex == -1) { // vsechny seznamy
			for (int type = 0; type < unitLists.length; type++) {
				
				for (i = 0; i < unitLists[type].length; i++) {
					if (unitLists[type][i].occupies(x, y)) {
						return unitLists[type][i];
					}
				}
			}
		} else {
            if (unitLists[listIndex] == null) {
                return null;
            }

			for (i = 0; i < unitLists[listIndex].length; i++) {
				if (unitLists[listIndex][i].occupies(x, y)) {
					return unitLists[listIndex][i];
				}
			}
		}

		return null;
	}
	
	
	/**
	 * Detaches a unit from all game state. It drops the unit as followed unit and mission target,
	 * records the unlock for types 18 to 22 removed with no health, and clears references to it as
	 * a target. It then removes it from its list. Units leaving list 1 or 2, apart from types 21
	 * to 23, are appended to list 4, and removing the first player unit sets leaderHitBonus to 0.
	 */
	public final void removeUnit(Unit object) {
		if( object == followedUnit){
			followedUnit = null;
			bestScore = -1;
		}
		
		if( object == targetUnit){
			targetUnit = null;
		}
		
        if(object.health <= 0 && object.unitType >= 18 && object.unitType < 23){
            unlockFlags[object.unitType - 18][2] = 1;
        }
		
		
		// Friendly units not in base are searched for as targets in list 1, all others in list 2.
		// A unit that loses its target loses its next move time, and if its enemy flag is false
		// or it is in base its actionState also drops to 0.
		final int listIndex = (( object.enemy && !object.carried ) ? 1 : 2);

        if(unitLists[listIndex] != null){
            for(int i = 0; i < unitLists[listIndex].length; i ++ ){
                if(unitLists[listIndex][i].target == object){
                    unitLists[listIndex][i].target = null;
                    unitLists[listIndex][i].nextShotTime = -1;
                    
                    if((!unitLists[listIndex][i].enemy) || (unitLists[listIndex][i].carried) ){
                        unitLists[listIndex][i].actionState = 0;
                    }
                }
            }
        }
		
		// A type 16 player unit whose target was this destroyed in-base enemy unit is released.
		if( object.health <= 0 && object.enemy && (object.carried) && (unitLists[1] != null)){
			for(int i = 0; i < unitLists[1].length; i ++){
				if(unitLists[1][i].unitType == 16 && unitLists[1][i].target == object){
					unitLists[1][i].target = null;
					break;
				}
			}
		}
		
		// vyjmuti jednotky ze seznamu
        for(int listNum = 0; listNum < unitLists.length; listNum++){

        	// Only the first match is removed, then the method returns. The array is rebuilt
        	// without entry i, so removing B from A, B, C copies A, then C. Removing the only
        	// entry leaves the list null, never empty.
        	if( unitLists[listNum] != null){

				for (int i = 0; i < unitLists[listNum].length; i++) {
					if (unitLists[listNum][i] == object) {

						Unit[] tmp = null;
						if (unitLists[listNum].length > 1) {
							tmp = new Unit[unitLists[listNum].length - 1];

							for (int t = 0; t < unitLists[listNum].length - 1; t++) {
								tmp[t] = unitLists[listNum][((t < i) ? t : (t + 1))];
							}
						}

						unitLists[listNum] = null;
						unitLists[listNum] = tmp;


						if( (listNum == 1 || listNum == 2)  && (object.unitType != 21) && (object.unitType != 22) && (object.unitType != 23) ){
							addUnit(object, 4);

							if(listNum == 1 && i == 0){
								leaderHitBonus = 0;
							}
						}
						return;
					}
				}
			}

        }
        
	}
	
	
	/**
	 * Appends one six-short record to objects by copying into an array one longer. posX and posY
	 * are tile coordinates here, scaled by 16 before Iso.toScreen gives the stored screen
	 * position.
	 */
	private void addObjectRecord(Unit object){
		
		short[][] tmp = new short[ objects == null ? 1 : objects.length + 1][];
		
		if( objects != null){
			for(int i = 0; i < objects.length; i ++){
				tmp[i] = objects[i];
			}
			objects = null;
		}
		
		
		tmp[tmp.length - 1] = new short[6]; // delka zaznamu
		
		tmp[tmp.length - 1][0] = object.unitType;
		tmp[tmp.length - 1][1] = (short) object.posX;
		tmp[tmp.length - 1][2] = (short) object.posY;
		tmp[tmp.length - 1][3] = object.health;
	
		int[] pos = Iso.toScreen(object.posX * 16, object.posY * 16);
		
		tmp[tmp.length - 1][4] = (short)pos[0];
		tmp[tmp.length - 1][5] = (short)pos[1];
		
		objects = tmp;
	}

	
	/**
	 * Returns the object records of type 0 or 2 whose tile lies inside the inclusive rectangle, or
	 * null when there are none or no records at all.
	 */
	public final short[][] getObjectsInRect(int x1, int y1, int x2, int y2) {
		
		Vector buffer = new Vector();
		short[][] list = null;
		
		if( objects != null ){
		
			for( int i = 0; i < objects.length; i ++){
				if(( objects[i] != null ) &&
                    ( objects[i][0] == 0 || objects[i][0] == 2 ) && 
                    ( objects[i][1] >= x1 && objects[i][2] >= y1 && objects[i][1] <= x2 && objects[i][2] <= y2 )){
                    
					buffer.addElement(objects[i]);
				}
			}
			
			
			if(buffer.size() > 0) {
				list = new short[buffer.size()][];
				
				for( int i = 0; i < buffer.size(); i ++){
					list[i] = (short[])buffer.elementAt(i);
				}
				
				buffer.removeAllElements();
			}
			
		}
		
		return list;
	}
	
	/**
	 * Decides which enemies are awake this tick. Everything in list 2 except type 22 is put to
	 * sleep. Then every enemy in any player unit's candidates wakes, with its health shown if that
	 * player unit has weapon 38. Targeted enemies still asleep stay awake on a timer: it starts at
	 * 0, grows by the elapsed ms outside command mode, and past 6000 ms they sleep again and lose
	 * targeted.
	 */
	private void updateAwake(){

		if((unitLists[2] == null) || (unitLists[1] == null)){
			return;
		}
		
		for(int i = 0; i < unitLists[2].length; i ++ ){
			if(unitLists[2][i].unitType != 22){
				unitLists[2][i].awake = false;
				unitLists[2][i].showHealth = false;
			}
		}
		
		
		// nepratele v dosahu jednotek hrace se probudi
        for( int p = 0; p < unitLists[1].length; p++){
            // lastHitTime -1 marks an enemy woken by sight, so its targeted timer restarts from 0
            // once sight is lost.
            if(unitLists[1][p].candidates != null){
            
                for(int e = 0; e < unitLists[1][p].candidates.length; e++){
                    unitLists[1][p].candidates[e].awake = true;
                    unitLists[1][p].candidates[e].lastHitTime = -1;
                    
                    if( unitLists[1][p].getWeaponType(1) == 38 ){
                        unitLists[1][p].candidates[e].showHealth = true;
                    }
                    
                }
            
            }
        }
        
		for( int e = 0; e < unitLists[2].length; e ++){
			if(!unitLists[2][e].awake && unitLists[2][e].targeted){
				if(unitLists[2][e].lastHitTime == -1){
					unitLists[2][e].lastHitTime = 0;
					unitLists[2][e].awake = true;
				}else if(unitLists[2][e].lastHitTime > 6000){
					unitLists[2][e].lastHitTime = -1;
					unitLists[2][e].awake = false;
					unitLists[2][e].targeted = false;
				}else{
					unitLists[2][e].awake = true;
					if(!commandActive){
						unitLists[2][e].lastHitTime += (System.currentTimeMillis() - lastFrameTime);
					}
				}
			}
		}
	}
	


	/**
	 * Appends u to unitLists[listIndex] by copying into an array one longer. With -1 the list
	 * comes from the unit type: 0 to 11 become object records only, 12 to 14 go to list 0, 15 to
	 * 17 to list 1 and 18 to 23 to list 2. A player unit gets its position in list 1 as teamIndex,
	 * which selects its colour.
	 */
	public final void addUnit(Unit u, int listIndex){ // pokud je listIndex -1, seznam se urci podle typu jednotky
		
		if(listIndex == -1){
			switch(u.unitType){
				case 0	:
				case 1	:
				case 2	: 
				case 3	: 
				case 4	: 
				case 5	: 
				case 6	: 
				case 7	: 
				case 8	: 
				case 9	: 
				case 10	: 
				case 11	: 
					addObjectRecord(u);
					return;
			
				case 12	:
				case 13	:
				case 14	:
					listIndex = 0;
					break;
				case 15	:
				case 16	:
				case 17	:
					listIndex = 1;
					break;
				case 18	:
				case 19	:
				case 20	:
				case 21	:
				case 22	:
				case 23	:
					listIndex = 2;
					break;

			}
		}
		
		// A unit entering list 3 makes the auto-follow pass run on the next tick.
		if(listIndex == 3){
			nextFollowPickTime = 0;
		}
		
		Unit[] tmp = new Unit[unitLists[listIndex] == null ? 1 : unitLists[listIndex].length + 1];
		
        
		if(unitLists[listIndex] != null){
            for(int i = 0; i < unitLists[listIndex].length; i++){
                tmp[i] = unitLists[listIndex][i];
            }
		}
         
        
		if(listIndex == 1){
			u.teamIndex = (unitLists[listIndex] == null ? 0 : unitLists[listIndex].length);
		}
		
		tmp[tmp.length - 1] = u;
		
		unitLists[listIndex] = null;
		unitLists[listIndex] = tmp;
		
	}
	
	/**
	 * Rebuilds occupancy for the current map, marking list 0 units by index and object records by
	 * 5120 plus index over their footprint. Types 8 to 11 cover several cells anchored at the
	 * record's tile. A type 9 record with index 2 at tile (5, 3) marks rows and columns (5, 5),
	 * (5, 6), (4, 6) and (3, 6) with 5122. A footprint that runs off the grid is logged, and the
	 * cells already set stay set.
	 */
	private void buildOccupancyGrid(){
		if(map == null){
			return;
		}
		
		occupancy = null;
		occupancy = new short[map.rows][map.cols];
		
		for(int r = 0; r < map.rows; r++){
			for(int c = 0; c < map.cols; c++){
				occupancy[r][c] = -1;
			}
		}
	
        int i;
		if(unitLists[0] != null){
			for( i = 0; i < unitLists[0].length; i ++){
				occupancy[unitLists[0][i].posY][unitLists[0][i].posX] = (short) i;
			}
		}
		
		if(objects != null){
			for(i = 0; i < objects.length; i ++){
			    
				try{
					switch(objects[i][0]){
						case 8:
							occupancy[objects[i][2]+1][objects[i][1]] = (short) (5120 + i);
							occupancy[objects[i][2]+1][objects[i][1]+1] = (short) (5120 + i);
							occupancy[objects[i][2]+1][objects[i][1]+2] = (short) (5120 + i);
							occupancy[objects[i][2]+1][objects[i][1]+3] = (short) (5120 + i);
							occupancy[objects[i][2]][objects[i][1]+3] = (short) (5120 + i);
							break;
						case 9:
							occupancy[objects[i][2]+2][objects[i][1]] = (short) (5120 + i);
							occupancy[objects[i][2]+2][objects[i][1]+1] = (short) (5120 + i);
							occupancy[objects[i][2]+1][objects[i][1]+1] = (short) (5120 + i);
							occupancy[objects[i][2]][objects[i][1]+1] = (short) (5120 + i);
							break;
						case 10:
							occupancy[objects[i][2]+1][objects[i][1]] = (short) (5120 + i);
							occupancy[objects[i][2]+1][objects[i][1]+1] = (short) (5120 + i);
							occupancy[objects[i][2]+1][objects[i][1]+2] = (short) (5120 + i);
							occupancy[objects[i][2]][objects[i][1]+2] = (short) (5120 + i);
							break;
						case 11:
							occupancy[objects[i][2]+3][objects[i][1]] = (short) (5120 + i);
							occupancy[objects[i][2]+3][objects[i][1]+1] = (short) (5120 + i);
							occupancy[objects[i][2]+2][objects[i][1]+1] = (short) (5120 + i);
							occupancy[objects[i][2]+1][objects[i][1]+1] = (short) (5120 + i);
							occupancy[objects[i][2]][objects[i][1]+1] = (short) (5120 + i);
							break;
						default:
							occupancy[objects[i][2]][objects[i][1]] = (short) (5120 + i);
					};
				}catch(Exception e ){
					System.out.println("prepareObjectPositions error: " + objects[i][0] );
				}
			}	
		}
        
	}
	
	
	/**
	 * Returns true once the mission has ended or ends now; an end is scheduled 2 s ahead through
	 * missionEndTime. u is a unit just destroyed and destroyedObject a destroyed object record as type, x,
	 * y; the periodic call passes neither. With no player units left the mission is lost, and
	 * cheatToggles[1] wins it at once, giving each player unit 20 experience.
	 */
	public final boolean checkMissionComplete(Unit u, short[] destroyedObject){
	
		if(missionEndTime != -1){
			return true;
		}
		

		// Returns false although the loss is scheduled; later calls return true through the check
		// above.
		if(unitLists[1] == null){ // hrac prisel o vsechny jednotky
		 	missionEndTime = System.currentTimeMillis() + 2000;
		 	missionEndResult = 2;
			return false;
		}
        
		if(cheatToggles[1]){
			
			missionEndTime = System.currentTimeMillis() + 2000;
		 	missionEndResult = 1;

		 	
		 	if( unitLists[1] != null){
			 	for(int i = 0; i < unitLists[1].length; i ++){
					if(unitLists[1][i] != null ){
						unitLists[1][i].addXp((short)20);
					}
				}
		 	}
			
		 	return true;
		}
        
		
		switch(missionType){
			// Every enemy except type 22 counts towards clearing the level.
			case 0: {
					int count = 0;
					if(unitLists[2] != null){
						for(int i = 0; i < unitLists[2].length; i ++){
							if( unitLists[2][i].unitType != 22 ){
								count ++;
							}
						}
					}
					
					if(count == 0){
						System.out.println("koncime misi, jsou eliminovani vsichni nepratele!");
						missionEndTime = System.currentTimeMillis() + 2000;
						missionEndResult = 1;
						return true;
					}
					
					break;
			}
			case 1   :
				// Matches either the removed unit itself or a record with the target's type and
				// position.
				if((u != null && targetUnit != null && targetUnit == u) ||
                    (destroyedObject != null && targetUnit != null && destroyedObject[0] == targetUnit.unitType && destroyedObject[1] == targetUnit.posX && destroyedObject[2] == targetUnit.posY)){
                    
					System.out.println("koncime misi, je znicet objekt, ktery jsme chteli");
					missionEndTime = System.currentTimeMillis() + 2000;
					missionEndResult = 1;
					return true;
				}
				
				break;
				
			case 2 	   :
				if(triggerZone != null){
                    // Tile zone to pixels, widened by one tile on the right and bottom. Zone 2, 3,
                    // 4, 5 gives x 32 to 80 and y 48 to 96, inclusive.
                    final int trLeft = triggerZone[0] * 16;
                    final int trTop = triggerZone[1] * 16;
                    
                    final int trRight = (triggerZone[2] + 1) * 16;
                    final int trBottom = (triggerZone[3] + 1) * 16; 
                    
					for(int i = 0; i < unitLists[1].length; i ++){
						
						// A player unit with fleeState -2 inside the zone completes the rescue.
						if( ( unitLists[1][i].fleeState == -2 ) &&
							( unitLists[1][i].posX >= trLeft && 
								unitLists[1][i].posY >= trTop && 
								unitLists[1][i].posX <= trRight && 
								unitLists[1][i].posY <= trBottom)
							){
							
							System.out.println("koncime misi, jednotka je zachranena");
							missionEndTime = System.currentTimeMillis() + 2000;
							missionEndResult = 1;
							return true;
						}
					}
				}
				
				break;
				
			case 3	:
				
				if(spyZone != null){
                    final int spLeft = spyZone[0] * 16;
                    final int spTop = spyZone[1] * 16;
                    
                    final int spRight = (spyZone[2] + 1) * 16;
                    final int spBottom = (spyZone[3] + 1) * 16; 
					
					for(int i = 0; i < unitLists[1].length; i ++){
						// First stage: a list 1 unit whose enemy flag is false and which
						// reaches the spy zone is marked with fleeState -2.
						if( ( unitLists[1][i].enemy == false && 
								unitLists[1][i].fleeState != -2 ) &&
							( unitLists[1][i].posX >= spLeft && 
								unitLists[1][i].posY >= spTop && 
								unitLists[1][i].posX <= spRight && 
								unitLists[1][i].posY <= spBottom)
							){
							
							unitLists[1][i].fleeState = -2;
							
							System.out.println("jednotka dobehla do spy oblasti");
							
						}
					}
				
				}
					
				if(triggerZone != null){
                    final int trLeft = triggerZone[0] * 16;
                    final int trTop = triggerZone[1] * 16;
                    
                    final int trRight = (triggerZone[2] + 1) * 16;
                    final int trBottom = (triggerZone[3] + 1) * 16; 
		
					for(int i = 0; i < unitLists[1].length; i ++){
						
						// Second stage: a marked unit inside the trigger zone completes the
						// mission.
						if( ( unitLists[1][i].enemy == false && 
								unitLists[1][i].fleeState == -2 ) &&
							( unitLists[1][i].posX >= trLeft && 
								unitLists[1][i].posY >= trTop && 
								unitLists[1][i].posX <= trRight && 
								unitLists[1][i].posY <= trBottom)
							){
							
							System.out.println("koncime misi, spionaz dokoncena");
							missionEndTime = System.currentTimeMillis() + 2000;
							missionEndResult = 1;
							return true;
						}
					}
				}
				
				break;		
		};
		
		return false;
		
	}
	
	/**
	 * Tells whether u may stand on tile (newX, newY): false when another unit is already on it in
	 * the list picked by u.enemy (false picks list 1, true list 2). Hidden type 16 units are
	 * ignored, and an empty list always allows the tile.
	 */
	public final boolean canPlaceAt(Unit u, int newX, int newY){
		
        final int listIndex = ( u.enemy == false ? 1 : 2 );

		if(unitLists[listIndex] == null){
			return true;
		}
		
        int i;
		for(i = 0; i < unitLists[listIndex].length; i ++){
			final Unit unit = unitLists[listIndex][i];
			if((unit != u) && !((unit.unitType == 16 ) && 
                               ( unit.target != null ) && 
                               ( unit.target.carried )) &&
                               (unit.posX / 16) == newX && (unit.posY / 16) == newY){
				return false;
			}
		}
		return true;
	}

	/**
	 * First player unit whose pixel position falls in tile (x, y), or null.
	 */
	public final Unit findPlayerUnit(int x, int y) {
		if(unitLists[1] == null){
			return null;
		}
		
		for(int i = 0; i < unitLists[1].length; i ++){
			if(unitLists[1][i] != null ){
				if((unitLists[1][i].posX / 16) == x && (unitLists[1][i].posY / 16) == y){
					return unitLists[1][i];
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Draws the loading bar along the bottom edge, with the fill scaled to the inner width and
	 * capped there. On a 176 px screen the bar is 168 px wide and the inner width 164, so progress
	 * 50 of 200 fills 41 px.
	 */
	public final void drawLoadingBar(Graphics g){
		if(totalProgress == 0){
			return;
		}

		if(loadBarWidth == 0){
			loadBarWidth = screenWidth - (4 * 2);
			loadBarHeight = 10;
			loadBarX = (screenWidth - loadBarWidth) / 2;
			loadBarY = getHeight() - loadBarHeight - 2;

		}
		
		
		int fillWidth = progress * (loadBarWidth - 4) / totalProgress;
		
		
		
		if(fillWidth > loadBarWidth - 4){
			fillWidth = loadBarWidth - 4;
		}
		
		g.setClip(loadBarX, loadBarY, loadBarWidth, loadBarHeight);
		g.setColor(0x000000);
		g.fillRect(loadBarX, loadBarY, loadBarWidth, loadBarHeight);
		
		g.setColor(0xFFFFFF);
		g.drawRect(loadBarX, loadBarY, loadBarWidth - 1, loadBarHeight - 1);
		
		g.setColor(0xE0E0E0);
		g.fillRect(loadBarX +  2, loadBarY +  2, fillWidth, loadBarHeight - 4);
		
	}
	
	/**
	 * Repaints synchronously at most every 100 ms; loading code relies on it because run does not
	 * repaint in state 2.
	 */
	public final void throttledRepaint(){
		
		if( ( nextRepaintTime < System.currentTimeMillis()) && !painting){
			nextRepaintTime = System.currentTimeMillis() + 100;
			this.repaint();
			this.serviceRepaints();
		}
		
	}
	
	/**
	 * Draws only the logo while it is set, the intro background and loading bar in state 2, the
	 * mission in state 3 and the menu in state 1. A mission frame draws the map, occlusion
	 * markers, cursor with action icon and map overlay first. The picking overlay, bottom bar,
	 * message, command title, banner and soft-key panel follow. Exceptions are swallowed, so one
	 * failed frame does not stop painting.
	 */
	public final void paint( Graphics g ){
		painting = false;

		if(logoImage != null){
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
		
			g.drawImage(logoImage, (this.getWidth() - logoImage.getWidth()) /2, (this.getHeight() - logoImage.getHeight()) /2,  20);
			painting = false;
			return;
		}
		
        int i = 0, j = 0;
		
		try{
			
			if( state == 2 ){	
	
				if( screenWidth == -1 ){
					screenWidth = this.getWidth();
					screenHeight = this.getHeight();
				}
				
				if( firstPaint && (backgroundImage != null) ) {
					
					firstPaint = false;
					g.setColor(0x0);
					g.fillRect(0, 0, this.getWidth(), this.getHeight());
					
					if(backgroundImage != null){
						g.drawImage(backgroundImage, 0, 0,  20);
					}
					
					if(titleImage != null){
						g.drawImage(titleImage, 37, 14,  20);
					}
				}
				
				drawLoadingBar(g);
				
			
			}else if( state == 3 ){
				
				// Clears everything above the 30 px bottom bar.
				if( hudVisible &&  !zoomed){
					g.setColor(0x0);
					g.fillRect(0, 0, screenWidth, screenHeight - 30);
				}
			
				g.setFont(font);
				
				if( (map != null) && hudVisible ){
					
					
					if( !zoomed ){
						
						g.setColor(map.background);
						g.fillRect(map.originX, map.originY, map.viewWidth, map.viewHeight);
						g.setColor(0xA0A0A0);
						
						
						// A map view as wide as the screen gets only a separating line below it; a
						// narrower one gets a frame.
						if( map.viewWidth == screenWidth ){
							g.drawLine(0, map.viewHeight, screenWidth, map.viewHeight);
						}else{
							g.drawRect(map.originX - 1, map.originY - 1, map.viewWidth + 1, map.viewHeight + 1);
						}
						
						
						map.drawGrid(g);
						
						map.drawRoute(g, commandActive);
						
						boolean abort = false;
						
						// zvyrazneni jednotek hrace zakrytych prekazkou
						if(unitLists[1] != null){
							
							// Hidden type 16 units are skipped. A unit is outlined in green when
							// something stands in front of it: a blocker on one of the four
							// diagonal tiles (x+j, y+j), or an object unit on that diagonal up to
							// three tiles on.
							for( i = 0; i < unitLists[1].length; i ++){
								if(!((unitLists[1][i].unitType == 16) && 
										(unitLists[1][i].target != null) && 
											(unitLists[1][i].target.carried))){ 
								
									int x = unitLists[1][i].posX / 16;
									int y = unitLists[1][i].posY / 16;
									abort = false;


									for( j = 0; j < 4; j ++){
										if(map.blockerAt(x + j, y + j) > 0){
											drawSelectionMarker(g, x, y, 0x00FF00, true, 32, true);
											abort = true;
											break;
										}
									}
								
									
									if(unitLists[0] != null && ! abort){
										for( j = 0; j < unitLists[0].length; j ++){
											
											// Same diagonal means equal offsets in x and y; object
											// tile (7, 9) against unit tile (5, 7) gives 2 both
											// ways.
											final int offset = unitLists[0][j].posX - x;
											if((offset == (unitLists[0][j].posY - y)) && (offset >= 0) && (offset < 4)){
												drawSelectionMarker(g, x, y, 0x00FF00, true, 32, true);
												break;
											}
                                            
										}
									}
                                    
								}
								
							}
						
						}
						
						// zvyrazneni probuzenych nepratel zakrytych prekazkou
						if(unitLists[2] != null){
							
							// The same occlusion test for enemies, only for awake ones and in red.
							for(i = 0; i < unitLists[2].length; i ++){
								
								if(unitLists[2][i].awake ){  
									
									int x = unitLists[2][i].posX / 16;
								
									int y = unitLists[2][i].posY / 16;
								
									abort = false;

									for( j = 0; j < 4; j ++){
										if(map.blockerAt(x + j, y + j) > 0){
											drawSelectionMarker(g, x, y, 0xFF0000, true, 32, true);
											abort = true;
											break;
										}
									}
									
									if(unitLists[0] != null && ! abort){
										for( j = 0; j < unitLists[0].length; j ++){
										
											final int offset = unitLists[0][j].posX - x;
											if((offset == (unitLists[0][j].posY - y)) && (offset >= 0) && (offset < 4)){
												drawSelectionMarker(g, x, y, 0xFF0000, true, 32, true);
												break;
											}
								
										}
									}
									
								}
							
							}
						}
					
						
						// kurzor a ikona akce
						if( (commandActive && choosingTarget) || (followMode == 1) || (followMode == 3) ){
							
							int tx = map.tileX, ty = map.tileY;
							
							// Yellow by default, grey on a blocked tile, green over an enemy.
							int color = 0xFFFF00;

							if(cursorBlocked){
								color = 0xB0B0B0;
							}else if(cursorEnemy != null){
								color = 0x00FF00;
							}
							
							
							// For action 4 with weapon 34 the marker moves onto the first selected
							// unit, since that item is used on the unit itself.
							if( selectedUnits != null && 
									selectedActions != null &&
									actionIndex != -1 && 
										selectedActions[actionIndex] == 4 &&
										selectedUnits[0].getWeaponType(1) == 34){
								tx = selectedUnits[0].posX / 16;
								ty = selectedUnits[0].posY / 16;
								color = 0x00FF00;
							}
						
							
							// Same isometric projection as drawSelectionMarker with size 32; with
							// 20 rows, tile (3, 5) gives x 271 and y 63.
							int x = (map.rows + tx - ty - 1) * 16 - 1;
							int y = (tx + ty) * 8 - 1;
							
							drawSelectionMarker(g, tx, ty, color, false, 32, true);

							byte selActionType = -1;
							boolean actionAborted = false;
							
							Unit ally = findPlayerUnit(cursorX, cursorY);
							
							if(selectedActions != null && actionIndex != -1){
								switch(selectedActions[actionIndex]){
									case 0   :
											if( !cursorBlocked ){
												// Action 0 shows icon 0, icon 1 over an enemy, or
												// icon 5 over an unselected ally. Without an enemy,
												// any selected unit whose path end is more than 400
												// from the cursor tile centre crosses the icon out.
												selActionType = (byte)(cursorEnemy != null ? 1 : cursorOccupiedByAlly && (ally == null || !ally.selected) ? 5 : 0);
										    }
											if( cursorEnemy == null ){
												for(i = 0; i < selectedUnits.length; i ++){
													short[] lastPos =  selectedUnits[i].getPathEnd();
													
													final int unitX = lastPos == null ? selectedUnits[i].posX : lastPos[0] * 16 + 8;
													final int unitY = lastPos == null ? selectedUnits[i].posY : lastPos[1] * 16 + 8;
													
													if( Unit.distance( unitX, unitY, (cursorX * 16) + 8, (cursorY * 16) + 8 ) > 400 ){
														actionAborted = true;
														break;
													}
												}
											}
										
										break;
									case 1  :
										selActionType = 2;
										break;
									case 2  :
										// The icon is crossed out unless some selected type 16
										// unit carries no item; over an unselected ally icon 5
										// shows instead.
										if( !cursorBlocked && (selActionType = (byte)(cursorOccupiedByAlly && (ally == null || !ally.selected) ? 5 : 3)) == 3 ){
											actionAborted = true;
											
											for(i = 0; i < unitLists[1].length; i ++){
												if( unitLists[1][i].selected && 
													unitLists[1][i].unitType == 16 &&
													!unitLists[1][i].carryingUnit ){
													actionAborted = false;
													break;
												}
											}
										}
										
										break;
									case 3  :
										if( !cursorBlocked ){
									    	selActionType = 3;
									    }
										break;
									case 4    :
										// On a blocked tile no icon shows unless the unit uses
										// weapon 34. The icon is crossed out unless the unit has
										// weapon 34 or an ally is under the cursor.
										if( cursorBlocked && selectedUnits[0].getWeaponType(1) != 34 ){
											break;
										}
										selActionType = 4;
										actionAborted = !(selectedUnits[0].getWeaponType(1) == 34 || cursorOccupiedByAlly);
										break;
								}    
							}
							
							
							// With no action icon chosen, an unselected ally under the cursor
							// still gets icon 5.
							if( selActionType == -1 && cursorOccupiedByAlly ){
								ally = findPlayerUnit(cursorX, cursorY);
								if( (ally == null) || !ally.selected ){
									selActionType = 5;
								}
							}
							
							if( selActionType != -1 ){
								
								// images[75] is a vertical strip of 12 px icons. The clip shows
								// one 20 x 12 cell at the tile centre, and the image is shifted up
								// 12 px per icon index.
								g.setClip(x + 16 - 10, y + 8 - 6, 20, 12);
								g.drawImage(images[75], x + 16 - 10, (y + 8 - (6) - (selActionType * 12)),  20);
								
								if(actionAborted){
									g.setColor(0xFF0000);
									g.drawLine(x, y, x + 32, y + 16);
                                    g.drawLine(x, y + 16, x + 32, y);
                                    g.drawLine(x + 1, y, x + 32 + 1, y + 16);
                                    g.drawLine(x + 1, y + 16, x + 32 + 1, y);
                                    
								}
							}
						}
						

						
						map.drawOverlay(g);
					}else if( repaintPending ){
						// While zoomed, the whole map is drawn once per pending request and the
						// usual layers are skipped.
						repaintPending = false;
						map.drawFull(g);
                    }
					
					
					// During unit picking the map is covered with the 20 px tile images[68].
					if( commandMode && !choosingTarget ){
						
						for( int row = 0; row < ((map.viewHeight / 20) + 1); row ++){
							for( int col = 0; col < ((map.viewWidth / 20) + 1); col ++){
								g.drawImage(images[68], map.originX + (col * 20), map.originY + (row * 20), 20);
							}
						}
						
					}
					
					
					if( commandMode ){
						drawBottomBar(g);
					}
					
					
					// The message sits just above the bottom bar, or above the soft-key panel
					// outside command mode, shifted left by messageScroll.
					if( message != null){ // zprava nad spodni listou
						g.setClip(0, (map.viewHeight) - (commandMode ? 31 : (font.getHeight() + 5)) - font.getHeight() - 1, 
							screenWidth, 
							font.getHeight() );
						
						g.setColor(messageColor);
						
						g.drawString(message, 1 - messageScroll, 
							(map.viewHeight) - (commandMode ? 31 : (font.getHeight() + 5)) - font.getHeight() - 1, 20);
					}
					
					
					if( commandActive ){ // horni lista velitelskeho rezimu
                        // The command title sits below the banner when one is shown.
                        i = ((bannerVisible ) ? (font.getHeight() + 4) : 2);
						g.setClip(2, i, 20, 20);
						// images[67] is a vertical strip of 20 px frames selected by the pulse
						// frame.
						g.drawImage(images[67], 2, i - (20 * (pulseFrame & 0xF)),  20);
						
						i += (20 - font.getHeight()) / 2;
						g.setClip(24, i, screenWidth - 24, font.getHeight() + 1);
						
						g.setColor(0x0);
						g.drawString(labels[3], 24 + 1 - titleScroll, i + 1, 20 );
						
						// The title is drawn twice, a black shadow and then green text whose
						// brightness follows the pulse: frame 0 gives 0x00FF00 and frame 4 gives
						// 0x008700.
						g.setColor(30 * (5 - (pulseFrame & 0xF)) + 105 << 8 );
						g.drawString(labels[3], 24 - titleScroll, i, 20 );
						
					}
					
					
					if( bannerVisible && bannerIndex != -1){ // baner v horni casti obrazovky
						g.setClip(0, 0, screenWidth, font.getHeight() + 2);
						
						
						if( zoomed ){
							g.setColor(0x0);
							g.fillRect(0, 0, screenWidth, font.getHeight() + 1);
						}
						
						g.setColor(0xFFFFFF);
						g.drawString(labels[bannerIndex], 1 - bannerScroll, 1, 20);
					}
					
					
					// Outside command mode only texts[11][0] is shown, in a panel at the bottom
					// left.
					if( ! commandActive ){
						g.setFont(font);
						
						MenuLayout.drawFrame(g, (byte)1, 0, screenHeight - font.getHeight() - 8, font.stringWidth(texts[11][0]) + 31, font.getHeight() + 8);
                        
						g.setClip(9, screenHeight - font.getHeight() - 1, screenWidth, font.getHeight() + 1);
						
						
						g.setColor(0xFFFFFF);
						g.drawString(texts[11][0], 9, screenHeight - font.getHeight() - 1, 20);
						
					}

				}
			}else if( state == 1 ){
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				menu.drawMenu(g);
			}
		}catch(Exception e){
		}
		
		painting = false;
	}

	/**
	 * Outlines the isometric diamond of tile (x, y), size px wide and half as tall, optionally
	 * with a cross through its centre whose vertical stroke is doubled. The origin uses map.rows,
	 * so map must exist; with size 32 and 20 rows, tile (0, 0) starts at (303, -1).
	 */
	public static void drawSelectionMarker(Graphics g, int x, int y, int color, boolean line, int size, boolean resetClip){
        
		final int sx = (map.rows + x - y - 1) * (size / 2) - 1;
		final int sy = (x + y) * (size / 4) - 1;
		
		g.setColor(color);
		if( resetClip){
			g.setClip(sx, sy, size + 1, (size / 2) + 1);
		}
		
		g.drawLine(sx, sy + (size / 4), sx + (size / 2), sy);
		g.drawLine(sx + (size / 2), sy, sx + size, sy + (size / 4));
		
		g.drawLine(sx, sy + (size / 4), sx + (size / 2), sy + (size / 2));
		g.drawLine(sx + (size / 2), sy + (size / 2), sx + size, sy + (size / 4));
		
		if(line){
			g.drawLine(sx + (size / 2), sy, sx + (size / 2), sy + (size / 2));
			g.drawLine(sx + (size / 2) - 1, sy, sx + (size / 2) - 1, sy + (size / 2));
			g.drawLine(sx, sy + (size / 4), sx + (size), sy + (size / 4));
		}
	}

	/**
	 * Draws the 30 px command bar: tiled background, right-hand decorations and one 26 px portrait
	 * per visible player unit. It then shows the health and weapon count of the unit at
	 * selectedIndex, with a name line above the bar. selectedIndex must point into unitLists[1].
	 */
	private void drawBottomBar(Graphics g){
        final int barTop = screenHeight - 30;
		
		g.setFont(font);
		
		
		int i;


		g.setColor(0x5050FF);
		g.setClip(0, barTop, screenWidth - images[88].getWidth(), screenHeight - barTop);
		
        // Enough copies of images[87] are drawn to cover the width left of images[88].
        i = ((screenWidth - images[88].getWidth()) / images[87].getWidth());
		
		for(int a = i; a >= 0; a --){
			g.drawImage(images[87], (a * images[87].getWidth()) - 5, barTop,  20);
		}
		
		g.setClip(0, barTop, screenWidth, screenHeight - barTop);
		
		
		i = screenWidth - images[88].getWidth();
		g.drawImage(images[88], i, barTop,  20);
		g.drawImage(images[89], i - images[89].getWidth(), barTop,  20);
		
		
		if(unitLists[1] != null){
            int count = 0;
            int j = 0;
            
			for( j = 0; j < unitLists[1].length; j ++){
				if(unitLists[1][j].unitType == 16 && unitLists[1][j].target != null && unitLists[1][j].target.carried){
					continue;
				}
				
				g.setColor(unitLists[1][j].selected ? 0xB0B0B0 : 0x0);
				g.fillRect(count * 26, barTop + 2, 26, 26);
				
				// Portraits follow the unit type: types 15, 16 and 17 use images 69, 70 and 71.
				g.drawImage(images[69 + (unitLists[1][j].unitType - 15)], count * 26, barTop + 2,  20);
				
				// aktualne zvolena jednotka
				if(j == selectedIndex){
					g.setColor(0xFFFF00);
					g.drawRect((count * 26), barTop + 2, 25, 25);
				}
				count ++;
			}
			
			g.setColor (0xFFFFFF);
			
			// zbran
			final short weapon = unitLists[1][selectedIndex].getActiveWeapon();

			// Health is shown in hundreds. The weapon value packs a count in its low 10 bits and a
			// kind in the top 6, so 0x0C05 shows 5 and names kind 3.
			drawNumber(g, (unitLists[1][selectedIndex].health / 100), screenWidth - 19, barTop + 4, 18);
			drawNumber(g,  (weapon & 0x3FF), screenWidth - 19, barTop + 18, 18);

			String prefix = null;
            int x = 0;
            
			// The name line shows only when no message is up: normally the unit's initial and name in
			// its team colour, and during the weapon window the weapon name.
			if(message == null){
				if(weaponWindowExpiry == -1){
					
					if(map.locked){
						return;
					}
					
					// Units whose enemy flag is false use the initial and name packed in nameCode;
					// others show a fixed label.
					prefix = unitLists[1][selectedIndex].enemy ? 
												"Alien" : 
												Unit.initials[(unitLists[1][selectedIndex].nameCode & 0xFF00) >> 8] + 
												". " + Unit.soldierNames[unitLists[1][selectedIndex].nameCode & 0xFF];
									
					g.setColor(Unit.teamColors[unitLists[1][selectedIndex].teamIndex]);
					
					g.setClip(2, barTop - font.getHeight() - 2, this.screenWidth, barTop - font.getHeight() - 2); 
					x = 2;
					
				}else{
					prefix = Unit.getName((weapon & 0xFC00) >> 10);
					g.setClip(0, barTop - font.getHeight() - 2, this.screenWidth, barTop - font.getHeight() - 2); 
					x = 1;
				}
				
                g.drawString(prefix, x, barTop - font.getHeight() - 2, 20 );
            }
			
		}
		
	}
	
	// prevod kodu klavesy: 0 leva soft, 1 prava soft, 2 fire, 3 nahoru, 4 dolu, 5 doleva, 6 doprava, 7-16 cislice, 17 '#', 18 '*'
	private int mapKeyCode(int keyCode){

		// Unknown keys keep -500. Several raw codes are accepted for each soft key.
		int alias = -500;
        
		switch ( keyCode ) {
			case (-203)	:
			case (-22)	:
			case (-7)	:
			case (-4) 	:
			case (22)	:
				alias = 1;
				break;
            
			case (-202)	:
			case (-21)	:
			case (-6)	:
			case (-1)	:
			case (21)	:
				alias = 0;
				break;
				
			case('#'): 		alias = 17; 		break;
			case('*'): 		alias = 18; 		break;
			case('0'): 		alias = 7; 			break;
			case('1'): 		alias = 8; 			break;
			case('2'): 		alias = 9; 			break;
			case('3'): 		alias = 10; 		break;
			case('4'): 		alias = 11;			break;
			case('5'): 		alias = 12; 		break;
			case('6'): 		alias = 13; 		break;
			case('7'): 		alias = 14; 		break;
			case('8'): 		alias = 15; 		break;
			case('9'): 		alias = 16; 		break;
		}
		
		
		// A game action reported by the device then overrides the digit or soft-key code, except
		// in the listed cases. If '2' reports UP it becomes 3, but '1' and '*' keep their codes. A
		// code with no valid game action keeps its alias.
		int gameAction = 0;
		
		try{
			gameAction = this.getGameAction(keyCode);
		}catch(Exception e){
			return alias;
		}
		
		switch (gameAction){
			case Canvas.UP 		:    if( alias != 8 && alias != 18 )	    alias = 3; 		return alias;
			case Canvas.LEFT    :	 if( keyCode != -6 && alias != 9 )      alias = 5; 		return alias;
			case Canvas.RIGHT   :	 if( keyCode != -7 && alias != 18 )		alias = 6; 		return alias;
            case Canvas.DOWN   	:    if( alias != 10 )						alias = 4;		return alias;
			case Canvas.FIRE 	: 	 if( alias != 0 && alias != 1 && alias != 17 ) alias = 2; 	return alias;
		};
		
		return alias;
	}
	
	
	/**
	 * Switches the command interface. 0 leaves command mode, deselecting all units and clearing
	 * actions and messages. 1 enters unit picking, selecting the first player unit in view on
	 * first entry. 2 enters targeting for the current selection and centres on the cursor. Each
	 * shows its own banner.
	 */
	private void setMode(byte mode) {
		switch(mode){
			case 0				:
					showBanner((byte)0);
					followMode = 0;
					
					commandMode = false;
					commandActive = false;
					choosingTarget = false;
					
					// markWaypointsDirty is called on every player unit as command mode ends.
					for( int i = 0; i < unitLists[1].length; i++ ){
						unitLists[1][i].markWaypointsDirty();
						unitLists[1][i].selected = false;
					}
					hudVisible = true;
					
					selectedActions = null;
					actionIndex = -1;
					
					actionReady = true;
					
					message = null;
					messageScroll = -1;
					messageExpiry = -1;
					
					break;
			case 1				:
					if( commandActive == false){
						Unit chosen = null;
						
						if(unitLists[1] != null){
							int i = 0;
							// Falls back to the first unit when none is in view; hidden type 16
							// units are never chosen.
							chosen = unitLists[1][i];
							
							// prvni viditelna jednotka
							for(; i < unitLists[1].length; i ++){
								if(unitLists[1][i].unitType == 16 && unitLists[1][i].target != null && unitLists[1][i].target.carried){
									continue;
								}
								
								if(map.isInView(unitLists[1][i].posX,  unitLists[1][i].posY)){
									chosen = unitLists[1][i];
									break;
								}
							}
						}
						
						selectUnit(chosen);
						choosingTarget = false;
						nextPulseTime = System.currentTimeMillis() + 150;
						pulseFrame = 0;
						
					}else{ 
						choosingTarget = false;
						this.repaint();
						this.serviceRepaints();
						hudVisible = false;	
					}
                    
					showBanner( (byte)1);

					hudVisible = true;
					break;
			case 2				:
					choosingTarget = true;
					hudVisible = true;
					refreshSelection();
					
					showBanner((byte)2);
					
					centerView(cursorX * 16, cursorY * 16);
					
					map.focusTile(cursorX, cursorY, false);
					
					break;
		}
		
		
		if(zoomed) {
			repaintPending = true;
		}
		
	}
	
	
	/**
	 * Any key first dismisses the logo and starts the game. In the menu the alias goes to menu. In
	 * a mission the raw code first feeds the cheat check, then most keys outside command mode
	 * switch the follow mode instead of acting; the rest act by commandMode and choosingTarget.
	 */
	public final void keyPressed(int keyCode) {
		
		if(logoImage != null){
			logoImage = null;
			startGame();
			return;
		}


		Unit u = null;
		
		int alias = mapKeyCode(keyCode);

		switch(state){
			case 1:
				menu.handleKey(alias);
				break;
			case 3:
				
				if(checkCheatCode(keyCode)){
					return;
				}

				// mimo velitelsky rezim prepina stisk rezim sledovani jednotek
				if(!commandActive && alias != 0 && alias != 1 && alias != 17 && alias != 18 && alias != 7 && followMode != 3){
					
					// From follow modes 0 and 2 a key moves to 1 when there is no followed unit or
					// it has a path, otherwise to 3; the key is consumed.
					if(followMode == 0 || followMode == 2){
						if( followedUnit == null || followedUnit.hasPath){
							switch(followMode){
								case 0 : case 2 : followMode = 1; break;
								case 1 : followMode = 3; break;
							}
						}else{
							followMode = 3;
						}
						
						updateCursorInfo();
						
						return;
						
					}else if( alias == 5 || alias == 6 || alias == 3 || alias == 4){
						
						if( followedUnit == null || followedUnit.hasPath ){
							switch(followMode){
								case 0: case 2: followMode = 1; break;
								case 1 : followMode = 3; break;
							}
						}else{
							followMode = 3;
						}
						
						if(zoomed){
							map.redrawAll();
						}
						
						updateCursorInfo();
						
						return;
					}
				}
				
				// Player unit under the cursor, used by fire and '#'.
				u = findUnit((byte)1, map.tileX, map.tileY);
				
				switch(alias){
					case 0	: // leva soft
							if(!commandActive){
								setMode((byte)1);
							}else{
								setMode((byte)0);
							}
						break;
					case 1	: // prava soft
						menu.show(true, (byte)0);
						break;
				
					case 2	: // fire
						// Outside command mode, fire selects the player unit under the cursor,
						// which opens command mode.
						if( !commandActive ){
							if( u != null && 
								( u.unitType != 16 || u.target == null || !u.target.carried) ){
								selectUnit(u);
								return;
							}
							break;
						}
						
						// pridani / odebrani jednotky z vyberu
						if( commandMode && !choosingTarget && selectedIndex != -1){
							// During picking, fire toggles whether the highlighted unit belongs to
							// the selection.
							unitLists[1][selectedIndex].selected = !unitLists[1][selectedIndex].selected;
							break;
						}
						
						if( commandMode && choosingTarget ){
							
							byte actionType = -1;
							
							if( selectedActions != null && actionIndex != -1 ){
								actionType = selectedActions[actionIndex];
							}
							
							final int tx = map.tileX, ty = map.tileY;
							
							switch(actionType){
								case -1 :
								case 0 : {
										if( u != null && 
												( u.unitType != 16 || u.target == null || !u.target.carried) ){
											selectUnit(u);
											return;
										}
										
										// With no action available, fire only selects units.
										if(actionType == -1){
											return;
										}
									
                                        boolean[] used = new boolean[directions.length];
                                        
										boolean catched = false;
										int scn = 0;
                                        
										for( scn = 0; scn < used.length; scn ++){
											used[scn] = false;
										}
                                        
										// bez nepritele pod kurzorem se kontroluje maximalni vzdalenost
										if( cursorEnemy == null ){
											// Without an enemy target, the order is refused with a
											// message if any selected unit would end more than 400
											// away, measured from the end of its current path.
											for(scn = 0; scn < unitLists[1].length; scn ++){
												if(unitLists[1][scn].selected){
													short[] lastPos = unitLists[1][scn].getPathEnd();
													
													if( Unit.distance(
                                                                ( lastPos == null ? unitLists[1][scn].posX : ( lastPos[0] * 16 + 8 )),
                                                                ( lastPos == null ? unitLists[1][scn].posY : ( lastPos[1] * 16 + 8 )),
                                                                ( tx * 16 ) + 8,
                                                                ( ty * 16 ) + 8
                                                                ) > 400){
														
														appendMessage(unitLists[1][scn], getRandomText((byte)10));
														return;
													}
												}
											}
										}
                                        
										// rozmisteni vybranych jednotek kolem cile
										for(scn = 0; scn < unitLists[1].length; scn ++){
											
											// Spreads the selected units around the target tile.
											// The first unit takes the tile if it is free; after
											// that, each next unit takes the first unused walkable
											// free offset from directions. Three units ordered to
											// a free tile (10, 10) go to (10, 10), then (9, 10),
											// then (11, 10), if those are free.
											int recX = tx, recY = ty;
										
											if( !unitLists[1][scn].selected ){
												continue;
											}
											
											if( !catched && !isTileFree(unitLists[1][scn], recX, recY)){
												catched = true;
											}
                                            
											if( catched ){
												for(int iter = 0; iter < used.length; iter ++){
													if(!used[iter] && map.isWalkable(recX + directions[iter][0], recY + directions[iter][1]) &&
															isTileFree(unitLists[1][scn], recX + directions[iter][0], recY + directions[iter][1])){
														used[iter] = true;
														recX += directions[iter][0];
														recY += directions[iter][1];
														break;
													}
												}
											}
                                            
											if(map.isWalkable(recX, recY)){ 
												byte order;
												if( cursorEnemy != null ){
													order = 1;
												}else{
													// A tile holding a hidden type 16 unit takes attack
													// orders but no move orders.
													if( cursorOnHiddenAlly ){
														continue;
													}
													order = 0;
												}
															
												orderUnit(unitLists[1][scn], order, recX, recY, cursorEnemy);
												
												catched = true;
											}
										}
										
										break;
								}
								case 1	:
								case 2	:
								case 3	:
								case 4	:

										// Actions 1 to 4 become order codes 4, 5 and 8, and item
										// use, for every selected unit.
										for( int scn = 0; scn < unitLists[1].length; scn ++){
											
											if( !unitLists[1][scn].selected ){
												continue;
											}
												
											switch(actionType){
												case 1 :
													orderUnit(unitLists[1][scn], (byte)4, tx, ty, null);
													break;
													
												case 2 :
													// Order 5 needs an enemy under the cursor that is
													// not type 22 or 23, and a unit not already carrying
													// an item.
													if(cursorEnemy != null && 
															!unitLists[1][scn].carryingUnit && 
															cursorEnemy.unitType != 22 && 
															cursorEnemy.unitType != 23){
														orderUnit(unitLists[1][scn], (byte)5, tx, ty, cursorEnemy);
													}
													break;

												case 3 :
													orderUnit(unitLists[1][scn], (byte)8, -1, -1, null);
													break;
												case 4 : {
													final byte weaponType = unitLists[1][scn].getWeaponType(1);
													
													// Weapon 34 is applied by the unit to itself; weapon
													// 33 gives order 3 aimed at the ally under the
													// cursor.
													if(weaponType == 34){
														unitLists[1][scn].applyItem(unitLists[1][scn]);
													}else if(cursorOccupiedByAlly && weaponType == 33){
														orderUnit(unitLists[1][scn], (byte)3, -1, -1, findUnit((byte)1, tx, ty));
													}
													break;
												}
											}
										}
										
										break;
							}
						}
						
						break;
					case 3 : // nahoru
						// When the cursor may move, a press clears the opposite direction, sets
						// its own and steps at once; holding it repeats through updateGame. During
						// picking, up switches to targeting instead.
						if( cursorMovable && (!commandMode || choosingTarget) ){
							clearFlag(8);
							if(actionReady){
								setFlag(4);
								moveCursor(0);
							}
							break;
						}
						if( commandMode && !choosingTarget ){
							setMode((byte)2);
						}
						break;
					case 4 : // dolu
						if( cursorMovable && (!commandMode || choosingTarget) ){
							clearFlag(4);
							if(actionReady){
								setFlag(8);
								moveCursor(4);
							}
						}
						break;
					case 5 : // doleva
						if( cursorMovable && (!commandMode || choosingTarget) ){
							clearFlag(2);
							if(actionReady){
								setFlag(1);
								moveCursor(6);
							}
							break;
						}
						// During picking, left and right step through the player units.
						if( commandMode ){
							moveSelection(-1, false);
							if(zoomed){
								repaintPending = true;
							}
						}
						break;
					case 6 : // doprava
						if( cursorMovable && (!commandMode || choosingTarget) ){
							clearFlag(1);
							if(actionReady){
								setFlag(2);
								moveCursor(2);
							}
							break;
						}
						if( commandMode ){
							moveSelection(1, false);
							if(zoomed){
								repaintPending = true;
							}
						}
						break;
					case 7 : // '0' - priblizeni
						// Zooming in switches the map to zoomed drawing and forces a full redraw;
						// zooming out resets the view.
						zoomed = !zoomed;
						if(zoomed){
							map.setZoomed(true);
							map.redrawAll();
							repaintPending = true;
							break;
						}
						map.resetView();
						break;
					case 8 : // '1'
						if(commandActive){
							if( choosingTarget == false){
								setMode((byte)2);
							}else{
								setMode((byte)1);
							}
						}
						break;
					case 17 : // '#'
						if( commandMode ){
							if( choosingTarget ){
								// '#' cycles the action only when no unselected ally is under the
								// cursor; updateActionReady then re-centres if the new action needs no
								// target tile.
								if( selectedActions != null && (!cursorOccupiedByAlly || u != null && u.selected) ){
									actionIndex ++;
									
									if(actionIndex >= selectedActions.length){
										actionIndex = 0;
									}
									updateActionReady();
								}
								break;
							}
							
							// The first '#' opens the 3 s weapon window; a further press inside it
							// cycles the weapon and restarts the window.
							if(weaponWindowExpiry == -1){ 
								weaponWindowExpiry = System.currentTimeMillis() + 3000;
							}else{
								weaponWindowExpiry = System.currentTimeMillis() + 3000;
								unitLists[1][selectedIndex].nextWeapon();
							}

							hudVisible = true;
							if(zoomed){
								repaintPending = true;
							}
							break;
						}
						// Outside command mode '#' follows the next player unit and '*' the
						// previous one.
						cycleFollowedUnit(true);
						break;
					case 18 : // '*'
						if( commandMode ){
							if( choosingTarget ){
								// While targeting, '*' moves to the next unit and makes it the
								// only one selected.
								moveSelection(1, true);
								if(zoomed){
									repaintPending = true;
								}
							}
							break;
						}
						cycleFollowedUnit(false);
						break;
				};
				
				break;
		};
		
	}

	/**
	 * Queues an order on the unit, makes it the followed unit and sets its actionState by order
	 * code: 0 gives 3, 1 gives 5, 3 gives 2, 4 and 5 give 4, 8 gives 1, anything else 0. bestScore
	 * takes the same value, so the camera stays on it until a unit with a higher value appears.
	 */
	private void orderUnit(Unit unit, byte actionType, int x, int y, Unit target) {
	    unit.addWaypoint(actionType, x, y, target);

		this.followedUnit = unit;

		int tmp = 0;

        switch (actionType) {
            case 0:
                tmp = 3;
                break;
            case 1:
                tmp = 5;
                break;
            case 3:
                tmp = 2;
                break;
            case 4:
                tmp = 4;
                break;
            case 5:
                tmp = 4;
                break;
            case 8:
                tmp = 1;
                break;
        }
			
		unit.actionState = (byte) tmp;
		bestScore = unit.actionState;
		
	}

	// prepina mezi jednotkami hrace
	private void moveSelection(int direction, boolean exclusive) {
		// Steps selectedIndex by direction with wrap-around, skipping hidden type 16 units, and
		// any open weapon window is closed first. exclusive also makes the new unit the only one
		// selected. The cursor then goes to the farthest awake visible enemy of that unit when it
		// is in view, otherwise to the unit itself.
		if( weaponWindowExpiry != -1){
			weaponWindowExpiry = -1;
			unitLists[1][selectedIndex].resetWeapon();
		}
        
		if( exclusive ){
			for(int i = 0; i < unitLists[1].length; i ++){
				unitLists[1][i].selected = false;
			}
		}
		
		
		do{
			selectedIndex += direction;
			
			if( selectedIndex >= 0 && selectedIndex < unitLists[1].length && unitLists[1][selectedIndex].unitType == 16 && 
					unitLists[1][selectedIndex].target != null && unitLists[1][selectedIndex].target.carried){
				selectedIndex += direction;
			}
			
			if( direction < 0 && selectedIndex < 0 ){
				selectedIndex = unitLists[1] == null ? 0 : unitLists[1].length - 1;
			}
            
			if( direction > 0 && selectedIndex >= (unitLists[1] == null ? 0 : unitLists[1].length) ){
				selectedIndex = 0;
			}
            
		}while(unitLists[1][selectedIndex].unitType == 16 && 
				unitLists[1][selectedIndex].target != null && 
					unitLists[1][selectedIndex].target.carried);
				

        // centrovani
		if( !map.isInView(unitLists[1][selectedIndex].posX,  unitLists[1][selectedIndex].posY)){
			centerView(unitLists[1][selectedIndex].posX, unitLists[1][selectedIndex].posY);
			map.focusTile(unitLists[1][selectedIndex].posX / 16, unitLists[1][selectedIndex].posY / 16, false);
		}
            
				
		if(exclusive){
			unitLists[1][selectedIndex].selected = true;
			refreshSelection();
		}
		
		Unit[] enemies = unitLists[1][selectedIndex].findTargets(false);
		
		final int x = unitLists[1][selectedIndex].posX;
		final int y = unitLists[1][selectedIndex].posY;
		
        int j = 0;
		int reference = -1;
		
		Unit next = null;
		
		if( enemies != null ){
			for( j = 0; j < enemies.length; j ++){
				if(!enemies[j].awake && !cheatToggles[0]){
					continue;
				}
				
				// Keeps the largest distance, so the farthest enemy wins; sleeping enemies count
				// only with cheatToggles[0].
				int dist = Unit.distance(x, y, enemies[j].posX, enemies[j].posY);
				if(  (next == null) || (dist > reference)){
					next = enemies[j];
					reference = dist;
				}
			}
		}
		
		if(	next == null || !map.isInView(next.posX,  next.posY)){
			
			if( ! map.isInView(x, y)){
				centerView(x, y);
			}
			map.focusTile(x / 16, unitLists[1][selectedIndex].posY / 16, false);

		}else{
			map.focusTile(next.posX / 16, next.posY / 16, false);		
		}
		
		cursorX = map.tileX;
		cursorY = map.tileY;
	}
	
	/**
	 * Switches to follow mode 2 and moves followedUnit one step through the player units, wrapping
	 * and skipping hidden type 16 units. The first call just takes the first unit; if followedUnit
	 * is not a player unit, nothing changes.
	 */
	private void cycleFollowedUnit(boolean up) {
	
		
		if(unitLists[1] != null){
            int i = 0;
			followMode = 2;
            
			// prvni vstup
			if(followedUnit == null){
				followedUnit = unitLists[1][0];
				return;
			}
			
			for(i = 0; i < unitLists[1].length; i ++){
				if( unitLists[1][i] == followedUnit ){
					do{
						i = up ? i + 1 : i - 1;
						
						if( i < 0){
							i = unitLists[1].length - 1;
						}
						
						if( i >= unitLists[1].length ){
							i = 0;
						}
					}while((unitLists[1][i].unitType == 16 )&&
							(unitLists[1][i].target != null) &&
								(unitLists[1][i].target.carried));
					
					followedUnit = unitLists[1][i];
					
					return;
				}
			}
		}
	}

	
	/**
	 * A tile is free for a when it is walkable and no other player unit's path starts there.
	 */
	private boolean isTileFree(Unit a, int x, int y){
        boolean free = true;
		
		if( ! map.isWalkable(x, y) ){
			free = false;
		}else{
            int i = 0;
			for( i = 0; i < unitLists[1].length; i ++){
				if( unitLists[1][i] == a ){
					continue;
				}
				if( unitLists[1][i].isPathEnd(x, y) ){
					free = false;
				}
			}
		
		}
		return free;
	}
	
	/**
	 * Keeps actionReady in step with the chosen action: it is false only for action 4 when the
	 * first selected unit has weapon 34, which needs no target tile. When the value changes, the
	 * view centres on the cursor or on that unit, unless it is already in view.
	 */
	private void updateActionReady() {
		
		final boolean old = actionReady;
		
		actionReady = true;
		
		
		if(selectedUnits != null && 
				selectedActions != null &&
				actionIndex != -1 && 
				selectedActions[actionIndex] == 4){
			actionReady = ( selectedUnits[0].getWeaponType(1) != 34 );
		}
		
		
		if(actionReady != old){ 
			
			if(actionReady){
				if( map.isInView((cursorX * 16), (cursorY * 16))){
					return;
				}
				centerView((cursorX * 16), (cursorY * 16));
			}else{
				if( map.isInView(selectedUnits[0].posX, selectedUnits[0].posY  )){
					return;
				}
				centerView(selectedUnits[0].posX, selectedUnits[0].posY);
				
			}
		}
	}
	
	// sestavi seznam vybranych jednotek a jejich moznych akci
	private void refreshSelection() {
	    // Rebuilds selectedActions and selectedUnits from the units marked selected. Each unit's
	    // getAllowedKinds receives the action list built so far, and the current action starts at
	    // index 0, or -1 when there is none.
	    int counter = 0;
		selectedActions = null;
		selectedUnits = null;
		
		if( unitLists[1]  != null){
			for( int e = 0; e < unitLists[1].length; e ++){
				if(unitLists[1][e].selected){
					selectedActions = unitLists[1][e].getAllowedKinds(selectedActions);
					counter ++;
				}
			}
		}
		
		actionIndex = selectedActions == null ? (byte)-1 : 0;
		
		actionReady = true;
		
		if( counter > 0 ){
			int k = 0;
			selectedUnits = new Unit[counter];
		
			for(int i = 0; i < unitLists[1].length; i ++ ){
				if( unitLists[1][i].selected ){
					selectedUnits[k ++] = unitLists[1][i];
				}
			}
		}
	}
	
	/**
	 * Makes unit the only selected player unit and moves the cursor to it; with null it only sets
	 * selectedIndex to 0. If command mode was off, it turns it on with targeting when a unit was
	 * given and picking otherwise, and shows the matching banner.
	 */
	private void selectUnit(Unit unit){
		if(unit == null){
			
			selectedIndex = 0;
		}else{
			unit.selected = true;
			for(int i = 0; i < unitLists[1].length; i ++){
				if(unitLists[1][i] == unit){
					selectedIndex = i;
				}else{
					unitLists[1][i].selected = false;
				}
			}
			
			map.focusTile(unit.posX / 16, unit.posY / 16, false);
			cursorX = map.tileX;
			cursorY = map.tileY;
			
			updateCursorInfo();
		}
			
	
		if( ! commandActive){
			commandMode = true;
			commandActive = true;
			choosingTarget = unit != null;
			
			if(unit != null && ! map.isInView(unit.posX, unit.posY)){
				updateViewport(true);
			}
					
			this.repaint();
			this.serviceRepaints();
			
			hudVisible = choosingTarget;	
			showBanner((byte) (choosingTarget ? 2 : 1));

		}
		
		refreshSelection();
	}
	
	/**
	 * Shows text prefixed by its speaker: initial and name from nameCode when enemy is false, a
	 * fixed label otherwise. Text wider than the screen waits 1500 ms and then scrolls; text that
	 * fits stays 3000 ms. u must not be null.
	 */
	public final void showMessage(Unit u, String text){
		message = ( !u.enemy ? ( Unit.initials[(u.nameCode & 0xFF00) >> 8] + ". " + Unit.soldierNames[u.nameCode & 0xFF] + ": " ) : "controled enemy: " ) + text;
        
		final boolean wrap = (font.stringWidth(message) > screenWidth);
		messageScroll = wrap ? (short)0 : (short)-1;
		messageColor = u != null ? Unit.teamColors[ u.teamIndex] : 0xFFFFFF;
		messageExpiry = System.currentTimeMillis() + (wrap ? 1500 : 3000);
	}
	
	/**
	 * Like showMessage with a different fixed label, plus a sound. Outside command mode it also
	 * selects the speaking unit.
	 */
	public final void appendMessage(Unit u, String text){
		SoundManager.play(SoundManager.sfxLaser, 1);
		if(u.enemy){
			message = "Alien: ";
		}else{
			message = Unit.initials[(u.nameCode & 0xFF00) >> 8] + ". " + Unit.soldierNames[u.nameCode & 0xFF] + ": ";
		}
		
		message += text;
		
		
		final boolean wrap = (font.stringWidth(message) > screenWidth);
		messageScroll = wrap ? (short)0 : (short)-1;
		messageColor = u != null ? Unit.teamColors[ u.teamIndex] : 0xFFFFFF;
		messageExpiry = System.currentTimeMillis() + (wrap ? 1500 : 3000);
		
		if(!commandActive){
			selectUnit(u);
		}
		
		if( zoomed ){
			repaintPending = true;
		}
	}

	/**
	 * Clears the flag of a released direction key and passes the alias on to the menu; ignored on
	 * the intro screen.
	 */
	public final void keyReleased(int keyCode){
		if(state == 2){
			return;
		}
		
		int alias = mapKeyCode(keyCode);
		
		switch(alias){
			case 3	: clearFlag(4);	break;
			case 4	: clearFlag(8);	break;
			case 5	: clearFlag(1);	break;
			case 6	: clearFlag(2);	break;
		}
		
		menu.handleKeyRelease(alias);
	}
	
	// posunuti kurzoru po mape
	private void setFlag(int flag){
		// Every press pushes the start of the auto-repeat 200 ms ahead.
		moveFlags = moveFlags | flag;
        moveFlagsExpiry = System.currentTimeMillis() + 200;
	}
	
	private void clearFlag(int flag) {
		// The XOR can only clear the bit because it is known to be set; moveCount restarts so the
		// next press steps a single cell.
		if( (moveFlags & flag) > 0){
			moveFlags = moveFlags ^ flag;
			moveCount = 0;
		}
	}

	// direction -1 posouva podle drzenych smeru, jinak o jedno pole (0 nahoru, 2 doprava, 4 dolu, 6 doleva)
	private boolean moveCursor(int direction) {
    	// Moves the cursor by the held flags for -1, or one cell in the given direction. It then
    	// pulls the cursor onto a player or enemy unit it has moved next to, clamps it to the grid
    	// and scrolls to keep it visible. After the first move of a held key the step grows from 1
    	// to 2, or to 5 while zoomed. Returns map.setScroll's result, false when nothing scrolled.
    	if( !cursorMovable){
    		return false;
    	}
		
		if(moveFlags == 0){
			return false;
		}
		
		// The first step is always one cell, so a short tap moves exactly one.
		final int flag = (moveCount < 1 ) ? 1 : (zoomed ? 5 : 2);
		
		
		if( direction == -1){
			
			prevCursorX = (moveFlags != 0 ) ? cursorX : -1;
			prevCursorY = (moveFlags != 0 ) ? cursorY : -1;
			
    		if(((moveFlags & 1) > 0) && (
                                            ( axisAligned && cursorX > 0 ) || 
                                            ( !axisAligned && (cursorX > 0) && (cursorY < map.rows - 1) ) )){
                                            
				if(axisAligned){
					cursorX -= flag;
				}else{
					// Off the axes, cells whose x and y share parity move along x and the others
					// along y, which together trace a diagonal.
					if(cursorX % 2 == cursorY % 2){
						cursorX -= flag;
					}else{
						cursorY += flag;
					}
				}
			}
			
			if(((moveFlags & 2) > 0) && (
											( axisAligned && cursorX < map.cols - 1 ) ||
											( !axisAligned && ( cursorX < map.cols - 1 ) && (cursorY > 0)))){
				if(axisAligned){
					cursorX += flag;
				}else{
					if(cursorX % 2 == cursorY % 2){
						cursorX += flag;
					}else{
						cursorY -= flag;
					}
				}
			}
			
			if(((moveFlags & 4) > 0) && ( 
                                                ( axisAligned && cursorY > 0 ) || 
                                                ( (!axisAligned) && (cursorY > 0) && (cursorX > 0) ) ) ){
				if( axisAligned ){
					cursorY -= flag;
				}else{
					cursorY -= flag;
					cursorX -= flag;
				}
				
			}
			
			if(((moveFlags & 8) > 0) && ( ( (axisAligned && cursorY < map.rows - 1 ) || ( (!axisAligned) && (cursorY < map.rows - 1) && (cursorX < map.cols - 1) ) ))){
				
				if( axisAligned ){
					cursorY += flag;
				}else{
					cursorY += flag;
					cursorX += flag;
				}
				
			}
		
		}else{
			
			prevCursorX = cursorX;
			prevCursorY = cursorY;
			
			switch(direction){
				case 0 : 
					if(( axisAligned && cursorY > 0 ) || ((!axisAligned) && (cursorY > 0) && (cursorX > 0)) ) {
						if(axisAligned){
							cursorY--;
						}else{
							cursorY--;
							cursorX--;
						}
					}
					break;
            
				case 2 :
					if( ( axisAligned && (cursorX < map.cols - 1) ) ||
                        ( (!axisAligned) && cursorX < map.cols - 1 && cursorY > 0 ) ){
						if(axisAligned){
							cursorX++;
						}else{
							if(cursorX % 2 != cursorY % 2){
								cursorY--;
							}else{
								cursorX++;
							}
						}
					}
					break;
	            
				case 4 :
					if( ( axisAligned && (cursorY < map.rows - 1) ) ||
                        ( (!axisAligned) && (cursorY < map.rows - 1) && (cursorX < map.cols - 1) ) ){
						if( axisAligned ){
							cursorY++;
						}else{
							cursorY++;
							cursorX++;
						}   
                    }
					break;
	            
				case 6 :
					if( ( axisAligned && cursorX > 0 ) || 
                        ( (!axisAligned) && cursorX > 0 && cursorY < map.rows - 1 ) ) {
						if( axisAligned ){
							cursorX--;
						}else{
							if(cursorX % 2 != cursorY % 2){
								cursorY++;
							}else{
								cursorX--;
							}
						}
					}
					break;
                }
		    
		}
		
		// pritazeni kurzoru k blizke jednotce, ke ktere se kurzor priblizil
		for (int c = 0; c < 2; c++) {
			// Player units come first, then enemies, so an enemy match runs later and overrides.
			// Snapping happens only when the unit is within one cell and the cursor moved closer
			// to it, so moving away never snaps back.
			final int listIndex = c == 0 ? 1 : 2;
			Unit list[] = unitLists[listIndex];
			
			if(list != null){
				int dX = -1, dY = -1;
				
				for(int r = 0; r < list.length; r ++){
					if( listIndex == 1 &&
                            list[r].unitType == 16 &&
                            list[r].target != null &&
                            list[r].target.carried)
                    {
						continue;
					}

					final int recX = list[r].posX / 16;
					final int recY = list[r].posY / 16;

					if((   ((cursorX == recX) && (cursorY == (recY)))  ||
							((cursorX + 1) == recX) && (cursorY == recY) ||
							((cursorX - 1) == recX) && (cursorY == recY) ||
							(cursorX == recX) && ((cursorY + 1) == recY) ||
							(cursorX == recX) && ((cursorY - 1) == recY) ||
							((cursorX - 1) == recX) && ((cursorY - 1) == recY) ||
							((cursorX + 1) == recX) && ((cursorY + 1) == recY) ||
							((cursorX + 1) == recX) && ((cursorY - 1) == recY) ||
							((cursorX - 1) == recX) && ((cursorY + 1) == recY))
							&& Unit.distance(recX, recY, prevCursorX, prevCursorY) > Unit.distance(recX, recY, cursorX, cursorY)){
						
						final int nicePosX = (cursorX * 16) + 8;
						final int nicePosY = (cursorY * 16) + 8;
					
						// Among several candidates, the unit nearest the cursor tile centre wins.
						if((dX == -1 && dY == -1) || 
                                (Unit.distance(list[r].posX, list[r].posY, nicePosX, nicePosY) < 
                                Unit.distance(dX, dY, nicePosX, nicePosY))){
							dX = list[r].posX;
							dY = list[r].posY;
						}
					}
				}
				
				if((dX != -1 ) && ( dY != -1 ) ){
					cursorX = dX / 16;
					cursorY = dY / 16;
				}
				
			}
		}

		if(prevCursorX != cursorX || prevCursorY != cursorY ){
			
			// Larger steps can overshoot the edge; a step of 2 left from column 1 reaches -1 and
			// is clamped to 0.
			if( cursorX < 0 ){
				cursorX = 0;
			}
			if( cursorY < 0 ){
				cursorY = 0;
			}
			if( cursorX > map.cols - 1 ){
				cursorX = map.cols - 1;
			}
			if( cursorY > map.rows - 1 ){
				cursorY = map.rows - 1;
			}
			
			if(prevCursorX != cursorX || prevCursorY != cursorY){
				moveCount += flag;
				map.focusTile(cursorX, cursorY, false);
				updateCursorInfo();
			}
			
			if( zoomed ){
				repaintPending = true;
			}
		}
		
		
		return updateViewport(false);
			
	}
	
	/**
	 * Refreshes the four cursor flags from what stands on map.tileX, map.tileY.
	 */
	private void updateCursorInfo() {
		
		Unit ea = findUnit((byte)2, map.tileX, map.tileY);
		Unit ally = findUnit((byte)1, map.tileX, map.tileY);
		
		cursorEnemy = (ea == null || (!ea.awake && !cheatToggles[0])) ? null : ea ;
		cursorOccupiedByAlly = ( ally != null ) &&  (ally.unitType != 16 || (ally.target == null) || !ally.target.carried);
		cursorOnHiddenAlly = ( ally != null ) &&  (ally.unitType == 16 && (ally.target != null) && ally.target.carried);
		cursorBlocked = map.blockerAt(map.tileX,  map.tileY) > 0;
		
	}
	
	/**
	 * Centres the view on a pixel position. It projects the position with Iso.toScreen, shifts it
	 * by map.rows * 16, and clamps so the view starts no lower than 0 and its centre stays within
	 * the maximum scroll.
	 */
	private void centerView(int posX, int posY){
	    int screen[] = Iso.toScreen(posX, posY);
        int x = (map.rows * 16) + (screen[0]);
        int y = (screen[1]);
            
		viewX = x - (map.viewWidth / 2);
		viewX = viewX < 0 ? 0 : ( (viewX + (map.viewWidth  / 2) ) > map.maxScrollX ? (map.maxScrollX - (map.viewWidth  / 2) ) : viewX);
		viewY = y - (map.viewHeight / 2);
		viewY = viewY < 0 ? 0 : ( (viewY + (map.viewHeight  / 2) ) > map.maxScrollY ? (map.maxScrollY - (map.viewHeight  / 2) ) : viewY);
	
		if(viewX != map.scrollX || viewY != map.scrollY){
			map.setScroll( viewX, viewY);
		}
	}
	
	/**
	 * Puts the cursor on a tile and centres the view on it.
	 */
	public final void setCursorTile(int x, int y){
		
		map.focusTile(x, y, false);
		cursorX = map.tileX;
		cursorY = map.tileY;
		
		updateViewport(true);
		updateCursorInfo();
	}
	
	/**
	 * Projects the cursor tile centre to screen pixels. Without forcedCenter it scrolls only
	 * enough to keep a 15 px margin: with a 176 px view, scrollX 100 and tile x 290, the tile sits
	 * at 190, past 161, so viewX becomes 129. With forcedCenter it centres and clamps like
	 * centerView. Returns map.setScroll's result, false when nothing changed.
	 */
	private boolean updateViewport(boolean forcedCenter) {
		boolean refresh = false;
		
		int x = (map.rows + map.tileX - map.tileY - 1) * 16 + 16;
		int y = (map.tileX + map.tileY) * 8 + 8;
		
		if(!forcedCenter){
			if(x - map.scrollX < 15 ){
				viewX = x - 15;
				viewX = viewX < 0 ? 0 : viewX;
			}
			
			if(x - map.scrollX > map.viewWidth - 15 ){
				viewX = x + 15 - map.viewWidth;
			}
			
			if(y - map.scrollY < 15 ){
				viewY = y - 15;
				viewY = viewY < 0 ? 0 : viewY;
			}
			
			if(y - map.scrollY > map.viewHeight - 15){
				viewY = y + 15 - map.viewHeight;
			}
			
			
		}else{
			viewX = x - (map.viewWidth / 2);
			viewX = viewX < 0 ? 0 : ( (viewX + (map.viewWidth  / 2) ) > map.maxScrollX ? (map.maxScrollX - (map.viewWidth  / 2) ) : viewX);
			viewY = y - (map.viewHeight / 2);
			viewY = viewY < 0 ? 0 : ( (viewY + (map.viewHeight  / 2) ) > map.maxScrollY ? (map.maxScrollY - (map.viewHeight  / 2) ) : viewY);	
		}
	
		
		if(viewX != map.scrollX || viewY != map.scrollY){
			refresh = map.setScroll( viewX, viewY);
		}
		return refresh;
	}
	

	/**
	 * Reads unit_0.bla to unit_5.bla. Each holds frame and direction counts, two length-prefixed
	 * images stored at 91 + 2i and the next slot, then one offset pair per frame and direction.
	 * Sprite sizes come from dividing the images by those counts. A missing or short file is
	 * skipped silently.
	 */
	private void loadUnitImages() {
		
		InputStream is;

		for(int i = 0; i < 6; i ++){
		
			is = getClass().getResourceAsStream("unit_" + i + ".bla");
			
			try{
				final int frames = is.read() & 0xFF;
				final int dirs = is.read() & 0xFF;
				final int index = 91 + i * 2;
				
				// delky dat jsou ulozene v little-endian
				int b0 = is.read() & 0xFF;
				int b1 = is.read() & 0xFF;
				int b2 = is.read() & 0xFF;
				int b3 = is.read() & 0xFF;
				// Little-endian, so bytes 0x10, 0x02, 0, 0 give 528.
				int size = (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
				byte[] buffer = new byte[size];

				for(int a = 0; a < size; a ++){
					buffer[a] = (byte)is.read();
				}
				
				images[index] = Image.createImage(buffer, 0, size);
				
				b0 = is.read() & 0xFF;
				b1 = is.read() & 0xFF;
				b2 = is.read() & 0xFF;
				b3 = is.read() & 0xFF;
				size = (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
				buffer = new byte[size];

				for(int a = 0; a < size; a ++){
					buffer[a] = (byte)is.read();
				}
				
				images[index + 1] = Image.createImage(buffer, 0, size);
				
				// In the second image columns are directions and rows are frames; in the first
				// only rows are frames.
				Unit.spriteSizes[i][0] = (byte)(images[index + 1].getWidth() / dirs);
				Unit.spriteSizes[i][1] = (byte)(images[index + 1].getHeight() / frames);
				
				Unit.spriteSizes[i][2] = (byte)(images[index].getWidth());
				Unit.spriteSizes[i][3] = (byte)(images[index].getHeight() / frames);
				
				byte[][] list = new byte[frames * dirs][2];
				
				for(int a = 0; a < frames; a ++){
					for(int b = 0; b < dirs; b ++){
						list[(a * dirs) + b][0] = (byte)is.read();
						list[(a * dirs) + b][1] = (byte)is.read();
					}
				}
				
				Unit.frameOffsets[i] = list;

				is.close();
			}catch(Exception e){
				
			}
		}

	}
	
	// Nahrava obrazky z balicku, ktere jsou oznacene v poli imageLoaded a jeste nejsou nactene
	private void loadImageBank(){
		// Loads every image flagged in imageLoaded but not yet present, opening a pack only when
		// it holds at least one such image. The first call allocates the arrays with every flag
		// false, so it loads nothing.
		if(images == null){
			
			images = new Image[imageRanges[imageRanges.length - 1][1] + 1 + 12];
			imageLoaded = new boolean[imageRanges[imageRanges.length - 1][1]  + 1 + 12];
			
			for(int i = 0; i < images.length; i ++){
				imageLoaded[i] = false;
				images[i] = null;
			}
			
		}
		
		
		try{
			for(int packs = 0; packs < imageRanges.length; packs ++){
				boolean continuous = false;
				
				for(int image = imageRanges[packs][0]; image <= imageRanges[packs][1]; image ++){
					if(imageLoaded[image] && images[image] == null){
						continuous = true;
						break;
					}
				}
				
				if(continuous){
					InputStream stream = getClass().getResourceAsStream("images_" + packs + ".pnr");

					// Pack header: two bytes are skipped and the third is the entry count. Each
					// entry is a two-byte big-endian length followed by the image data, so 0x01,
					// 0x2C announces 300 bytes.
					stream.read();
					stream.read();
					final int count = stream.read();
					
					for(int index = imageRanges[packs][0]; index < imageRanges[packs][0] + count; index ++){
						final int size = (stream.read() << 8) + stream.read();
						
						// Entries that are unwanted or already loaded are skipped by their length,
						// so the stream stays aligned.
						if( imageLoaded[index] && images[index] == null){
							byte[] buffer = new byte[size];
							
							for(int t1 = 0; t1 < size; t1 ++){
								buffer[t1] = (byte) stream.read();
							}
							
							images[index] = Image.createImage(buffer, 0, size);
							
							Game.progress += 2;
							this.throttledRepaint();
						}else{
							stream.skip(size);
						}	
					}
					
					stream.close();
				}
				
			}
			
			
			System.gc(); 

			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	// oznaci obrazky potrebne pro level, ostatni uvolni a chybejici nahraje
	private void loadLevelImages(boolean total){
		
		// Marks the images a mission needs, releases the unmarked ones below 91 and loads the
		// missing ones. With total it only marks the shared range 59 to 90 and adds to
		// totalProgress for the startup bar. Otherwise it also marks 0 to 29, each unit type's
		// images from Unit.imageIndex, and one image per object record type.
		if( ! total ){
			if( images == null ){
				return;
			}
			
			if( map == null ){
				return;
			}
			
			for(int f = 0; f < 30; f ++){
				imageLoaded[f] = true;
			}
			
			final int[] unitTypeList = new int[]{ 2, 1, 0 };
            Unit unit;
            int i = 0;
            int a = 0;
			
			for(i = 0; i < unitTypeList.length; i ++){
				
				if( unitLists[unitTypeList[i]] == null){
					continue;
				}
				
				for(a = 0; a < unitLists[unitTypeList[i]].length; a ++ ){
					
					unit = unitLists[unitTypeList[i]][a];
					
					if( Unit.imageIndex.length <= unit.unitType){
						continue;
					}
					

					for(int b = 0; b < Unit.imageIndex[unit.unitType].length; b ++){
		
						if( (unit.unitType != 12) &&
                            (unit.unitType != 13) &&
                            (unit.unitType != 14)){
							imageLoaded[Unit.imageIndex[unit.unitType][b]] = true;
						}else{	
							// Types 12 to 14 have variants: the first image index is offset by
							// variant, the others by frameStyle.
							imageLoaded[Unit.imageIndex[unit.unitType][b] + ( b == 0 ? unit.variant : unit.frameStyle )] = true;
						}
					}
				}
			}
			if(objects != null){
				
                int i1 = 0;
                int a1 = 0;
                
				for(i1 = 0; i1 < objects.length; i1 ++ ){
					// Object types map to images 34 to 43, with types 0 and 1 sharing one image
					// and types 2 and 3 another.
					switch(objects[i1][0]){
						case 0 	:
						case 1 	: a1 = 34; 	break;
						case 2 	:
						case 3 	: a1 = 35; 	break;
						case 4 	: a1 = 36; 	break;
						case 5 	: a1 = 37; 	break;
						case 6 	: a1 = 38; 	break;
						case 7 	: a1 = 39; 	break;
						case 8 	: a1 = 40; 	break;
						case 9 	: a1 = 41; 	break;
						case 10 : a1 = 42; 	break;
						case 11 : a1 = 43; 	break;
						default : continue;
					}
					
					imageLoaded[a1] = true;
				}
			}
			
		}
		
		
		for (int i = 59; i < 91; ++i) {
			imageLoaded[i] = true;
			
			if(total){
				Game.totalProgress += 2;
			}
		}
		
		// Unit sprites from index 91 up are never released here.
		for(int i = 0; i < images.length; i ++){
			if(!imageLoaded[i] && i < 91 ){
				images[i] = null;
			}	
		}
		

		System.gc();
		
		loadImageBank();
	}
	
	/**
	 * Passes end, error and stop events on to SoundManager; other events are ignored.
	 */
	public final void playerUpdate(Player player, String str, Object obj) {
		if (str.endsWith("endOfMedia") || str.endsWith("error") || str.endsWith("stopped") ){
			SoundManager.onPlayerEvent(str);
		}
	}
	
	/**
	 * Shows labels[index] in the top banner; only a label wider than the screen scrolls, starting
	 * 2 s later.
	 */
	private void showBanner(byte index) {
		bannerIndex = index;
		bannerWidth = (short)font.stringWidth(labels[bannerIndex]);
		bannerScroll = 0;
		
		bannerExpiry = ( bannerWidth > screenWidth ) ? ( System.currentTimeMillis() + 2000 ) : -1;
		
	}
	
	// prevod kodu znaku z textovych souboru
	public static int[][] charMap = new int[][]{
		{193, 193}, {200, 268}, {207, 270}, {201, 201}, {204, 282}, {205, 205}, {210, 327},
		{211, 211}, {216, 344}, {138, 352}, {157, 357}, {218, 218}, {217, 366}, {221, 221}, {142, 381}, {225, 225},
		{232, 269}, {239, 271}, {233, 233}, {236, 283}, {237, 237}, {242, 328}, {243, 243}, {248, 345}, {154, 353},
		{157, 357}, {250, 250}, {249, 367}, {253, 253}, {158, 382}
	};
	
	/**
	 * Maps one text-file byte through charMap, returning the byte itself as a char when it has no
	 * entry.
	 */
	private static char mapChar(int code){
		for(int c = 0; c < charMap.length; c ++){
			if( charMap[c][0] == code ){
				return (char)(charMap[c][1]);
			}
		}
		return (char)code;
	}
	
	/**
	 * Reads text<index>.txt, maps each byte through mapChar and splits lines at CR LF pairs into
	 * an array of textCounts[index] entries; "ab\r\ncd" gives "ab" and "cd". Each completed line
	 * adds one to progress and may repaint the loading bar. An empty or unreadable file gives
	 * null.
	 */
	public final String[] loadTextLines(int index){

		byte[] bytes = readResource("text" + index + ".txt");
		
		if(bytes == null || bytes.length <= 0){
			return null;
		}
		
		String[] list = new String[textCounts[index]];
		
		int ptr = 0, lptr = 0;
		
		char p = ' ';
		
		String buff = "";
		
		do{
			if( ( p = mapChar(bytes[ptr] & 0xFF) ) == '\r' && mapChar(bytes[ptr + 1] & 0xFF) == '\n'){
				ptr += 2;
				
				list[lptr ++] = buff;						

				++Game.progress;
				this.throttledRepaint();
				
				if(ptr == bytes.length){
					return list;
				}
				
				buff = "";
			}else{
				buff += p;
				ptr ++;
			}
			
		}while( ptr != bytes.length);
		
		
		list[lptr] = buff;
		
		return list;
		
	}
	
	// pocty radku v textovych souborech
	public final static int[] textCounts = new int[]{
		124, 45, 46, 13, 7, 4, 12, 14, 24, 4, 5
	};
	
	/**
	 * Reads a whole resource into memory one byte at a time. On failure it returns what was read
	 * so far, possibly an empty array, never null.
	 */
	private byte[] readResource(String resPath){
		
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try{

			InputStream is = getClass().getResourceAsStream(resPath);
			
			int i = 0;
			while( (i = is.read()) != -1){
				bos.write( i );				
			}
			
			is.close();
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		byte[] data = bos.toByteArray();
		
		try{
			bos.close();
		}catch(Exception e){
		}
		
		System.gc();
		
		return data;
	}
	
	/**
	 * Writes into the "Ufo" record store, creating it when needed. Record IDs start at 1: with two
	 * records, index 2 overwrites record 2, while index 3 or -1 adds a new record. Errors are
	 * printed, and the store is always closed.
	 */
	public static void saveRecord(int index, byte[] data){
		
		RecordStore rs = null;
		
		try{
			
			rs = RecordStore.openRecordStore("Ufo", true);
			
			if(rs != null){
			
				if(index != -1 && rs.getNumRecords() >= index){
					rs.setRecord(index, data, 0, data.length);
				}else{
					rs.addRecord(data, 0, data.length);
				}
			}
			
			
		}catch(Exception e){
			
			e.printStackTrace();
	
		}finally{
			if(rs != null){
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}

		
	}
	
	/**
	 * Returns the record with that ID, or null when the ID exceeds the record count or reading
	 * fails; the store is always closed.
	 */
	public static byte[] loadRecord(int index){
			
		final int count;
		RecordStore rs = null;
		byte[] data = null;
		
		try{
			
			rs = RecordStore.openRecordStore("Ufo", true);
			
			if(rs != null){
				 count = rs.getNumRecords();
				
				if(count >= index){
					data = rs.getRecord(index);
				}
			}
			
		}catch(Exception e){
		}
		
		finally{
			if(rs != null){
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		
		
		return data;
	}

	
	
	/**
	 * Size of one digit cell in fontImage.
	 */
	private byte fontCharWidth = 5;
	private byte fontCharHeight = 10;
	
	/**
	 * Draws a non-negative number right-aligned within width pixels from x, one digit per 6 px.
	 * For 345 at x 100 with width 18, 5 goes at 112, 4 at 106 and 3 at 100. Numbers of seven or
	 * more digits draw nothing.
	 */
	private void drawNumber(Graphics g, int number, int x, int y, int width) {

		int totalNumbers = -1;
		int limit = 1;
		int count = 0; 
		for (count = 1; count < 7; ++count) {
			limit *= 10;
			if (number < limit) {
				totalNumbers = count;
				break;
			}	
		}

		int n = number;
		for (count = 0; count < totalNumbers; ++count) {

			drawDigit(g, n % 10, x + width - (fontCharWidth + 1) * (count + 1), y);
			n /= 10;
		}
	}
	
	/**
	 * Clips to one cell and shifts the strip left by whole cells, so digit 3 is drawn from x - 15.
	 */
	private void drawDigit(Graphics g, int digit, int x, int y){
		g.setClip(x, y, fontCharWidth, fontCharHeight);
		g.drawImage(fontImage, x - fontCharWidth  * digit, y,  20);
	}
	
	/**
	 * Finds where the lines through two segments cross, using slopes scaled by 100 and integer
	 * division, and tests whether that x lies within both x ranges, each given left to right. A
	 * vertical segment uses its height times 100 as slope, and parallel lines use x 10000.
	 * Segments (0,0)-(10,10) and (0,10)-(10,0) have slopes 100 and -100 and cross at x 5, so the
	 * result is true.
	 */
	public final static boolean segmentsCross(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        int u1 = x2 == x1 ? ((y2 - y1) * 100) : (((y2 - y1) * 100) / (x2 - x1));
        int u2 = x4 == x3 ? ((y4 - y3) * 100) : (((y4 - y3) * 100) / (x4 - x3));
        
        
        int x = u1 == u2 ? ( 10000 ) : (((y3 * 100) - (u2 * x3) - ((y1 * 100) - (u1 * x1))) / (u1 - u2));
        
        return (( x >= x1 ) && ( x <= x2 ) && ( x >= x3 ) && ( x <= x4 )); 
	}
	
    
	/**
	 * Pushes keyCode into the history and compares each sequence with the latest presses, its last
	 * element against the newest key, so sequences are stored in typed order. A match toggles the
	 * matching cheatToggles entry, except sequence 2, which destroys every awake enemy. Returning
	 * true means the key was used up.
	 */
	private boolean checkCheatCode(int keyCode) {
        
		for(int keyA = keyHistory.length-2; keyA >= 0; keyA --){
			keyHistory[keyA+1] = keyHistory[keyA];
		}
		keyHistory[0] = keyCode;
		
        int sequenceIndex, historyIndex;
		
		for(sequenceIndex = 0; sequenceIndex < cheatSequences.length; sequenceIndex ++){
			boolean usable = true;
	    
			historyIndex = 0;
			for(int index = cheatSequences[sequenceIndex].length-1; index >= 0; index --){
		    
				if(cheatSequences[sequenceIndex][index] != keyHistory[historyIndex++]){
					usable = false;
					break;
				}
			}
            
			if(usable){
				if(sequenceIndex == 2){
                	
					int u;
					if( unitLists[2] != null ){
						
						// zniceni vsech probuzenych nepratel
						for(u = unitLists[2].length - 1; u >= 0; u --){
							// Walks from the end because removeUnit rebuilds list 2 without the
							// removed entry, which leaves the lower indices valid.
							if(unitLists[2][u].awake){
								Unit unitA = unitLists[2][u];
								
								unitA.takeDamage(null, unitA.health * 2);
                                removeUnit(unitA);
                                checkMissionComplete(unitA, null);
							}
						}	
					}
				}
                else
				{
					cheatToggles[sequenceIndex] = !cheatToggles[sequenceIndex];
                }
                
				return true;
			}
		}
        
        return false;
		
	}
	
	/**
	 * Entry 0 lets sleeping enemies count for the cursor and targeting, and entry 1 wins the
	 * mission at the next check; resetLevelState clears them all.
	 */
	public final static boolean[] cheatToggles = new boolean[]{
		false,
		false,
		false,
		false,
		false,
	};
	
	/**
	 * Raw key codes, matched against keyHistory by checkCheatCode.
	 */
	private final static int[][] cheatSequences = new int[][]{
		new int[]{ 55, 52, 54, 57, 51, 54, 51, 54, 57 },
		new int[]{ 57, 52, 54, 54, 52, 55, 55, 52, 54, 54 },
		new int[]{ 53, 52, 53, 53, 51, 54, 51, 54, 57 },
		new int[]{ 55, 53, 54, 57 },
		new int[]{ 54, 54, 50, 52 }
	};
	
}
