/*
 * Runs the game's menu state (Game.state 1). It covers the main, pause, options, squad and result
 * screens, and saves the options in record 6. Key aliases from handleKey move the highlight or
 * change values; select and back are only recorded on press and carried out by handleKeyRelease.
 * update runs a mission load queued by the squad screen, or eases the highlight frame towards its
 * row. drawMenu paints the title bar, the rows that fit and the soft-key footer. open resets the
 * highlight each time the screen changes, and rows() rebuilds the row texts from the current state
 * on every key press and paint.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 菜单布局 - 管理菜单文本和屏幕布局
 */
public final class MenuLayout {
    
    // ========== 菜单文本数据 ==========
    public String[][] menuTexts;
    
    // ========== 布局参数 ==========
    private int screenHeight;
    /**
     * Y where the first row starts, just below the title bar; the constructor sets it to
     * fontHeight + 2 * padding + 2.
     */
    private int contentTop;
    /**
     * Top of the footer strip, one font height plus 4 pixels above the screen bottom.
     */
    private int contentBottom;
    /**
     * Sets a floor on row height: the constructor never lets a row be shorter than itemMargin + 2
     * pixels.
     */
    private byte itemMargin;
    private byte fontHeight;
    /**
     * Room for two text lines plus 4 pixels, or the itemMargin floor if that is larger.
     */
    private static byte rowHeight;
    
    // ========== 字体 ==========
    public static Font font;
    
    // ========== 布局表 ==========
    public int[][] layoutTable;
    
    // ========== 配置 ==========
    public static boolean bannersOn = true;
    
    // ========== 辅助 ==========
    public static Random random = new Random();
    /**
     * Gap above the title text; it stays 1 unless title image 76 is taller than the font plus 2,
     * in which case the text is centred in that image.
     */
    private int padding = 1;
    
    // ========== Menu state ==========
    /**
     * Cleared by Game while the canvas is hidden; the highlight frame only moves while it is set.
     */
    public static boolean animating = true;
    /**
     * Screens, numbered as the text groups that hold their titles.
     */
    private static final byte MAIN = 0, PAUSE = 1, OPTIONS = 2, SQUAD = 3, RESULT = 4;
    /**
     * Item ids the squad screen's item slot steps through, in this order, wrapping at both ends.
     */
    private static final byte[] itemIds = {32, 18, 19, 20, 33, 34, 35, 36, 37, 38};
    private byte screen = MAIN;
    /**
     * Index into rows() of the screen shown.
     */
    private int highlight = 0;
    /**
     * Top of the highlight frame, which update moves towards the highlighted row.
     */
    private int frameY = 0;
    /**
     * The select or back alias pressed last; handleKeyRelease carries it out on its release.
     */
    private int pressedKey = -1;
    /**
     * Set when the squad screen is confirmed so that the load runs in update, after the key
     * handler has returned.
     */
    private boolean loadQueued = false;
    /**
     * Set by main menu row 1; level indexes Game.levelTable and goes up after each won mission.
     */
    private boolean tutorial = false;
    private int level = 0;
    /**
     * 1 won, 2 failed, 0 otherwise; the result title is menuTexts[4][result - 1].
     */
    private byte result = 0;
    /**
     * Weapon and item ids chosen on the squad screen, one pair per soldier in Game.squad.
     */
    private byte[][] choices = null;
    /**
     * Result screen rows: each survivor and his tier, or his promotion.
     */
    private String[][] survivors = null;
    
    // ========== 构造函数 ==========
    public MenuLayout() {
        // 加载菜单文本
        new Vector();
        // Groups 0 to 4 belong to the screens, with element 0 as the title and the rest as rows;
        // group 5 holds the footer labels.
        menuTexts = new String[6][];
        for (int i = 0; i < 6; i++) {
            menuTexts[i] = Game.instance.loadTextLines(i);
        }
        
        Game.instance.loadTextLines(9);
        Game.instance.loadTextLines(10);
        
        // 初始化字体
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = (byte)font.getHeight();
        
        // 计算布局参数
        if (fontHeight + 2 < Game.images[76].getHeight()) {
            // Example: image height 20 and fontHeight 12 give padding (20 - 12 - 2) / 2 = 3.
            padding = (Game.images[76].getHeight() - fontHeight - 2) / 2;
        }
        Game.instance.getWidth();
        screenHeight = Game.instance.getHeight();
        
        // Example: fontHeight 12 and padding 3 give 12 + 6 + 2 = 20, the height of that title
        // image.
        contentTop = fontHeight + padding * 2 + 2;
        contentBottom = screenHeight - fontHeight - 4;
        
        // Example: fontHeight 12 gives 28, which is under 30 and so is raised to 30.
        rowHeight = (byte)(fontHeight * 2 + 4);
        itemMargin = 28;
        if (rowHeight < itemMargin + 2) {
            rowHeight = (byte)(itemMargin + 2);
        }
        
        // 加载或初始化存档
        if (Game.loadRecord(1) == null) {
            // A missing record 1 means a first run, so records 1 to 7 are created as one-byte
            // placeholders.
            for (int i = 1; i < 8; i++) {
                Game.saveRecord(i, new byte[]{0});
            }
        }
        
        // A one-byte record 6 is still a placeholder, so the current defaults are written;
        // otherwise the saved options are applied.
        if (Game.loadRecord(6).length == 1) {
            saveOptions();
        } else {
            loadOptions();
        }
        
        // 布局表
        layoutTable = new int[][] {
            {128, 128, 144, 18, 18},
            {0, 0, 36, 72, 8},
            {0, 0, 0, 1, 0}
        };
    }
    
    // ========== 存档 ==========
    private static void saveOptions() {
        // Record 6 layout: sfx on, music on, bannersOn, vibration, sfx volume, music volume.
        byte[] data = new byte[6];
        // loadOptions reads these bytes back at the same indices, so the order must match on both
        // sides.
        data[0] = (byte)(SoundManager.sfxEnabled ? 1 : 0);
        data[1] = (byte)(SoundManager.musicEnabled ? 1 : 0);
        data[2] = (byte)(bannersOn ? 1 : 0);
        data[3] = (byte)(Game.instance.vibrationOn ? 1 : 0);
        data[4] = (byte)SoundManager.getVolume(true);
        data[5] = (byte)SoundManager.getVolume(false);
        Game.saveRecord(6, data);
    }
    
    private static void loadOptions() {
        byte[] data = Game.loadRecord(6);
        // Any byte other than 1 reads as off; the volumes are handed back exactly as stored.
        SoundManager.sfxEnabled = (data[0] == 1);
        SoundManager.musicEnabled = (data[1] == 1);
        bannersOn = (data[2] == 1);
        Game.instance.vibrationOn = (data[3] == 1);
        SoundManager.setVolume(true, data[4]);
        SoundManager.setVolume(false, data[5]);
    }
    
    public static void reseed() {
        // Seeds the shared Random from the clock.
        random.setSeed(System.currentTimeMillis());
    }
    
    // ========== Screens ==========
    /**
     * Takes keys and paint from the mission: the pause menu, the result of a mission (1 won, 2
     * failed) or the main menu, with the menu music.
     */
    public void show(boolean pause, byte result) {
        // State 1 is the only state in which handleKeyRelease acts.
        Game.state = 1;
        // Drops a press made before the menu opened, so releasing that key here does nothing.
        pressedKey = -1;
        this.result = result;
        if (pause) {
            open(PAUSE);
        } else if (result == 1 || result == 2) {
            // Must run before open(RESULT), because that screen's rows are the survivors array;
            // after a failed mission it is left empty and only the title shows.
            keepSurvivors();
            open(RESULT);
        } else {
            open(MAIN);
        }
        // Same call that change uses when music is switched back on.
        SoundManager.play(SoundManager.sfxCount, -1);
    }
    
    private void open(byte screen) {
        this.screen = screen;
        highlight = 0;
        // Snaps the frame to the first row so it does not slide over from the last screen's
        // position.
        frameY = rowTop(0);
        if (screen == SQUAD) {
            choices = new byte[Game.squad.length][];
            // Stops at the first null because the squad is packed from slot 0; choices are edited
            // copies, so back discards them.
            for (int i = 0; i < Game.squad.length && Game.squad[i] != null; i++) {
                choices[i] = new byte[]{Game.squad[i].getWeaponType(0), Game.squad[i].getWeaponType(1)};
            }
        }
    }
    
    /**
     * Packs the soldiers with health left from slot 0 of Game.squad; after a won mission each
     * may rise a tier and gets his ammunition back.
     */
    private void keepSurvivors() {
        Unit[] squad = Game.squad;
        Vector rows = new Vector();
        int kept = 0;
        for (int i = 0; i < squad.length; i++) {
            Unit u = squad[i];
            // Each slot is cleared before any survivor is written to index kept, which never
            // exceeds i. Example: [dead A, B, null, C] becomes [B, C, null, null].
            squad[i] = null;
            if (u != null && u.health > 0) {
                squad[kept++] = u;
                // Rows are built only for a won mission, showing the promotion text plus the new
                // tier when tryTierUp succeeded, otherwise just the tier.
                if (result == 1) {
                    boolean promoted = u.tryTierUp();
                    u.refreshWeapons();
                    rows.addElement(new String[]{soldierName(u),
                            promoted ? Game.statusTexts[2] + " " + Unit.tierNames[u.tier] : Unit.tierNames[u.tier]});
                }
            }
        }
        survivors = new String[rows.size()][];
        rows.copyInto(survivors);
    }
    
    private static String soldierName(Unit u) {
        // High byte picks the initial and low byte the name. Example: 0x0203 gives initials[2] +
        // ". " + soldierNames[3].
        return Unit.initials[(u.nameCode & 0xFF00) >> 8] + ". " + Unit.soldierNames[u.nameCode & 0xFF];
    }
    
    private static String onOff(boolean on) {
        // statusTexts[0] is the off label and [1] the on label.
        return Game.statusTexts[on ? 1 : 0];
    }
    
    /**
     * The rows of the screen shown, each a label and a second line or null.
     */
    private String[][] rows() {
        String[][] rows = null;
        int i;
        switch (screen) {
            case MAIN:
            case PAUSE:
                // Rows are the text lines after the title, up to the first null; trim drops the
                // unused slots.
                rows = new String[menuTexts[screen].length - 1][];
                for (i = 0; i < rows.length && menuTexts[screen][i + 1] != null; i++) {
                    rows[i] = new String[]{menuTexts[screen][i + 1], null};
                }
                rows = trim(rows, i);
                break;
            case OPTIONS:
                // Row order matches the cases in change: 0 sfx, 1 music, 2 sfx volume, 3 music
                // volume, 4 banners.
                rows = new String[][]{
                    {menuTexts[2][1], onOff(SoundManager.sfxEnabled)},
                    {menuTexts[2][2], onOff(SoundManager.musicEnabled)},
                    {menuTexts[2][3], String.valueOf(SoundManager.getVolume(true))},
                    {menuTexts[2][4], String.valueOf(SoundManager.getVolume(false))},
                    {menuTexts[2][5], onOff(bannersOn)}};
                break;
            case SQUAD:
                // Two rows per soldier: the even row holds name, tier and weapon, the odd row the
                // item; change uses highlight / 2 and highlight % 2 to find them.
                rows = new String[Game.squad.length * 2][];
                for (i = 0; i < Game.squad.length && Game.squad[i] != null; i++) {
                    Unit u = Game.squad[i];
                    rows[i * 2] = new String[]{soldierName(u) + " " + Unit.tierNames[u.tier], Unit.getName(choices[i][0])};
                    rows[i * 2 + 1] = new String[]{menuTexts[3][1], Unit.getName(choices[i][1])};
                }
                rows = trim(rows, i * 2);
                break;
            case RESULT:
                rows = survivors;
                break;
        }
        return rows;
    }
    
    /**
     * Copies the first count references; count must not exceed rows.length.
     */
    private static String[][] trim(String[][] rows, int count) {
        String[][] trimmed = new String[count][];
        System.arraycopy(rows, 0, trimmed, 0, count);
        return trimmed;
    }
    
    // ========== Keys ==========
    public void handleKey(int alias) {
        // Counted afresh on each key because the rows depend on the screen and state.
        int count = rows().length;
        switch (alias) {
            case 3:
            case 4:
                if (count > 0) {
                    // Up adds count - 1, which is one step back with no negative modulo. Example:
                    // count 4 and highlight 0 give 3.
                    highlight = (highlight + (alias == 3 ? count - 1 : 1)) % count;
                }
                break;
            case 5:
            case 6:
                // Alias 6 steps right (+1) and 5 steps left (-1).
                change(alias == 6 ? 1 : -1);
                break;
            case 0:
            case 1:
            case 2:
                // Only recorded here; handleKeyRelease acts when the same key comes up.
                pressedKey = alias;
                break;
        }
    }
    
    /**
     * Carries out the select or back key pressed in the menu when that same key is released.
     */
    public void handleKeyRelease(int alias) {
        if (Game.state != 1 || alias != pressedKey) {
            return;
        }
        pressedKey = -1;
        // Alias 1 is back; aliases 0 and 2 both select.
        if (alias == 1) {
            back();
        } else {
            select();
        }
    }
    
    private void select() {
        switch (screen) {
            case MAIN:
                // Row 0 starts the campaign and row 1 the tutorial, both opening the squad screen
                // at level 0; row 2 opens options; any other row clears running.
                if (highlight == 0 || highlight == 1) {
                    tutorial = highlight == 1;
                    Game.initSquad();
                    Game.instance.loadLevelIndex(tutorial);
                    level = 0;
                    open(SQUAD);
                } else if (highlight == 2) {
                    open(OPTIONS);
                } else {
                    Game.instance.running = false;
                }
                break;
            case PAUSE:
                // Row 0 resumes the same way back does; any other row resets the game state and
                // returns to the main menu.
                if (highlight == 0) {
                    back();
                } else {
                    Game.instance.resetState();
                    open(MAIN);
                }
                break;
            case OPTIONS:
                // Selecting an option works like pressing right.
                change(1);
                break;
            case SQUAD:
                // Writes back only the slots whose type has changed, so untouched weapons are not
                // replaced.
                for (int i = 0; i < Game.squad.length && Game.squad[i] != null; i++) {
                    for (byte slot = 0; slot < 2; slot++) {
                        if (Game.squad[i].getWeaponType(slot) != choices[i][slot]) {
                            Game.squad[i].setWeapon(choices[i][slot], slot, (byte)3);
                        }
                    }
                }
                loadQueued = true;
                break;
            case RESULT:
                back();
                break;
        }
    }
    
    private void back() {
        switch (screen) {
            case PAUSE:
                // Stops the menu music and sets state 3, the same state update sets after a
                // mission loads.
                SoundManager.stop();
                Game.state = 3;
                break;
            case OPTIONS:
                // Options are saved only when leaving their screen.
                saveOptions();
                open(MAIN);
                break;
            case SQUAD:
                open(MAIN);
                break;
            case RESULT:
                // The campaign goes on only after a win with slot 0 filled (the squad is packed,
                // so empty means nobody survived) and a next level in levelTable; otherwise it
                // returns to the main menu.
                if (result == 1 && Game.squad[0] != null && level + 1 < Game.levelTable.length) {
                    level++;
                    open(SQUAD);
                } else {
                    open(MAIN);
                }
                break;
        }
    }
    
    /**
     * Left and right: an option's value, or the highlighted soldier's weapon (1 to 17) or item.
     */
    private void change(int step) {
        if (screen == OPTIONS) {
            switch (highlight) {
                case 0:
                    SoundManager.sfxEnabled = !SoundManager.sfxEnabled;
                    break;
                case 1:
                    SoundManager.musicEnabled = !SoundManager.musicEnabled;
                    if (SoundManager.musicEnabled) {
                        SoundManager.play(SoundManager.sfxCount, -1);
                    } else {
                        SoundManager.stop();
                    }
                    break;
                case 2:
                case 3:
                    // Volume moves in steps of 10; row 2 is sfx and row 3 music.
                    if (step > 0) {
                        SoundManager.increaseVolume(highlight == 2, 10);
                    } else {
                        SoundManager.decreaseVolume(highlight == 2, 10);
                    }
                    break;
                case 4:
                    bannersOn = !bannersOn;
                    break;
            }
        } else if (screen == SQUAD) {
            byte[] choice = choices[highlight / 2];
            if (highlight % 2 == 0) {
                // Weapon ids wrap within 1 to 17: 17 + 1 gives 1, and 1 - 1 gives 17.
                choice[0] = (byte)(choice[0] + step < 1 ? 17 : (choice[0] + step > 17 ? 1 : choice[0] + step));
            } else {
                int i = 0;
                // If the current item is not in the list, i stops at the last index, so a step of
                // +1 lands on itemIds[0].
                while (i < itemIds.length - 1 && itemIds[i] != choice[1]) {
                    i++;
                }
                // Adding the length keeps the sum non-negative before the modulo. Example: item 20
                // is at index 3, and a step of -1 gives (3 - 1 + 10) % 10 = 2, which is item 19.
                choice[1] = itemIds[(i + step + itemIds.length) % itemIds.length];
            }
        }
    }
    
    /**
     * Runs each tick in state 1: a queued mission load, on this thread, then the highlight frame.
     */
    public void update() {
        if (loadQueued) {
            loadQueued = false;
            SoundManager.stop();
            // State 2 holds while the load runs.
            Game.state = 2;
            // On success the mission runs in state 3 with the banner setting applied; on failure
            // the main menu is shown again.
            if (Game.instance.loadLevel(tutorial, level, Game.squad, null, false)) {
                Game.state = 3;
                Game.instance.bannerVisible = bannersOn;
            } else {
                show(false, (byte)0);
            }
            // The frame does not move on the tick that loads.
            return;
        }
        if (animating) {
            int target = rowTop(highlight);
            // Moves half the remaining gap each tick, and the whole gap once half of it rounds to
            // 0. Example: from 20 to 80 it goes 50, 65, 72, 76, 78, 79, 80.
            frameY += (target - frameY) / 2 == 0 ? target - frameY : (target - frameY) / 2;
        }
    }
    
    // ========== Drawing ==========
    private int visibleRows() {
        // Example: contentTop 20, contentBottom 304 and rowHeight 30 give 9 rows.
        return (contentBottom - contentTop) / rowHeight;
    }
    
    private int firstRow() {
        // Scrolls just far enough to keep the highlighted row as the last visible one. Example: 9
        // visible and highlight 11 give first row 3.
        return Math.max(0, highlight - visibleRows() + 1);
    }
    
    private int rowTop(int row) {
        // Measured from the first visible row, so rows scrolled above it get tops above
        // contentTop.
        return contentTop + (row - firstRow()) * rowHeight;
    }
    
    public void drawMenu(Graphics g) {
        int width = Game.instance.screenWidth;
        // Example: result 1 uses menuTexts[4][0] and result 2 uses menuTexts[4][1].
        String title = screen == RESULT ? menuTexts[RESULT][result - 1] : menuTexts[screen][0];
        String[][] rows = rows();
        
        g.setFont(font);
        if (Game.backgroundImage != null) {
            g.drawImage(Game.backgroundImage, 0, 0, 20);
        }
        // Title bar across the full width; the clip set next keeps the title text inside it.
        drawFrame(g, (byte)0, 0, 0, width, contentTop);
        g.setClip(0, 0, width, contentTop);
        g.setColor(0xFFFFFF);
        g.drawString(title, width / 2, padding + 1, Graphics.TOP | Graphics.HCENTER);
        
        int first = firstRow();
        for (int i = first; i < rows.length && i < first + visibleRows(); i++) {
            int y = rowTop(i);
            if (i == highlight) {
                // Drawn at the eased frameY instead of y so that it slides, and before the text so
                // the text stays on top.
                drawFrame(g, (byte)1, 2, frameY, width - 4, rowHeight);
            }
            // Each row is clipped to its own band, so a long second line cannot spill into the
            // next row.
            g.setClip(0, y, width, rowHeight);
            g.setColor(i == highlight ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(rows[i][0], 10, y + 2, 20);
            if (rows[i][1] != null) {
                g.drawString(rows[i][1], 18, y + fontHeight + 2, 20);
            }
        }
        
        // The left footer label always shows; the right one, menuTexts[5][1], shows on every
        // screen except the main menu.
        g.setClip(0, contentBottom, width, screenHeight - contentBottom);
        g.setColor(0xFFFFFF);
        g.drawString(menuTexts[5][0], 2, contentBottom + 2, 20);
        if (screen != MAIN) {
            g.drawString(menuTexts[5][1], width - 2, contentBottom + 2, Graphics.TOP | Graphics.RIGHT);
        }
    }
    
    // ========== 绘制边框 ==========
    public static void drawFrame(Graphics g, byte frameType, int xOffset, int yOffset, int wPx, int hPx) {
        // Width is made odd. Example: 240 becomes 241.
        if (wPx % 2 == 0) wPx++;
        
        switch (frameType) {
            case 0: {
                // 圆角矩形
                int fillCount = (wPx - Game.images[76].getWidth() - Game.images[78].getWidth()) / Game.images[77].getWidth() + 1;
                g.setClip(xOffset, yOffset, wPx, Game.images[76].getHeight());
                g.drawImage(Game.images[76], xOffset, yOffset, 20);
                for (int i = 0; i < fillCount; i++) {
                    g.drawImage(Game.images[77], xOffset + Game.images[76].getWidth() + i * Game.images[77].getWidth(), yOffset, 20);
                }
                g.drawImage(Game.images[78], xOffset + wPx - Game.images[78].getWidth(), yOffset, 20);
                g.drawImage(Game.images[79], xOffset + 43, yOffset + 15, 20);
                g.drawImage(Game.images[79], xOffset + wPx - 24, yOffset + 15, 20);
            } break;
            case 1: {
                // 多边形框
                g.setClip(xOffset, yOffset, wPx, hPx);
                g.setColor(6978202);
                // Each line ends one pixel further left than the one above, which slants the right
                // edge. Example: hPx 30 draws 22 lines from yOffset + 5.
                for (int i = 0; i < hPx - 8; i++) {
                    g.drawLine(xOffset + 7, yOffset + i + 5, xOffset + wPx - i - 2, yOffset + i + 5);
                }
                // 左侧
                int leftCount = (hPx - Game.images[80].getHeight() - Game.images[82].getHeight()) / Game.images[81].getHeight() + 1;
                g.drawImage(Game.images[80], xOffset, yOffset, 20);
                for (int i = 0; i < leftCount; i++) {
                    g.drawImage(Game.images[81], xOffset, yOffset + Game.images[80].getHeight() + i * Game.images[81].getHeight(), 20);
                }
                g.drawImage(Game.images[82], xOffset, yOffset + hPx - Game.images[82].getHeight(), 20);
                if (hPx - Game.images[80].getHeight() - Game.images[82].getHeight() > Game.images[83].getHeight() + 10) {
                    g.drawImage(Game.images[83], xOffset, yOffset + hPx / 2 - Game.images[83].getHeight() / 2, 20);
                }
                // 顶部
                int topCount = (wPx - Game.images[80].getWidth() - Game.images[85].getWidth()) / Game.images[84].getWidth() + 1;
                for (int i = 0; i < topCount; i++) {
                    g.drawImage(Game.images[84], xOffset + Game.images[80].getWidth() + i * Game.images[84].getWidth(), yOffset + 4, 20);
                }
                // 底部
                int bottomCount = ((wPx - Game.images[82].getWidth() + 5) - hPx) / Game.images[86].getWidth();
                for (int i = 0; i < bottomCount; i++) {
                    g.drawImage(Game.images[86], xOffset + Game.images[82].getWidth() + i * Game.images[86].getWidth(), yOffset + hPx - 3, 20);
                }
                // 右侧
                g.drawImage(Game.images[85], xOffset + wPx - Game.images[85].getWidth(), yOffset + 4, 20);
                // The right slant is built one step at a time, each a tile 86 clipped to a 1 by 2
                // pixel strip that moves one pixel left for every pixel down, starting below cap
                // 85.
                for (int i = 0; i < hPx - 20; i++) {
                    g.setClip(xOffset + wPx - Game.images[85].getWidth() + 3 - i, yOffset + Game.images[85].getHeight() + 3 + i, 1, 2);
                    g.drawImage(Game.images[86], xOffset + wPx - Game.images[85].getWidth() + 3 - i, yOffset + Game.images[85].getHeight() + 3 + i, 20);
                }
            } break;
            case 2: {
                // 斜边填充框
                g.setClip(xOffset, yOffset, wPx, hPx);
                g.setColor(3688551);
                for (int i = 0; i < hPx; i++) {
                    // Each line is one pixel shorter on the right than the line above it, and odd
                    // lines start one pixel further right.
                    g.drawLine(xOffset + (i % 2 == 0 ? 0 : 1), yOffset + i, xOffset + wPx - i, yOffset + i);
                }
            } break;
        }
    }
}
