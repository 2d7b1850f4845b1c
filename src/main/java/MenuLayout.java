import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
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
    private int contentTop;
    private int contentBottom;
    private byte itemMargin;
    private byte fontHeight;
    private static byte rowHeight;
    
    // ========== 字体 ==========
    public static Font font;
    
    // ========== 布局表 ==========
    public int[][] layoutTable;
    
    // ========== 配置 ==========
    public static boolean optionFlag = true;
    
    // ========== 辅助 ==========
    public static Random random = new Random();
    private int padding = 1;
    
    // ========== 构造函数 ==========
    public MenuLayout() {
        // 加载菜单文本
        new Vector();
        // Text groups 0 to 5 are kept; groups 9 and 10 are loaded, but the results are discarded.
        menuTexts = new String[6][];
        for (int i = 0; i < 6; i++) {
            menuTexts[i] = GameCanvas.gameCanvas.loadTexts((byte)i);
        }
        
        GameCanvas.gameCanvas.loadTexts((byte)9);
        GameCanvas.gameCanvas.loadTexts((byte)10);
        
        // 初始化字体
        font = Font.getFont(0, 1, 8);
        Font.getFont(0, 0, 8);
        fontHeight = (byte)font.getHeight();
        
        // 计算布局参数
        if (fontHeight + 2 < GameCanvas.images[76].getHeight()) {
            // Centres the text row inside image 76, e.g. image height 20 and font 14 give (20 - 14
            // - 2) / 2 = 2.
            padding = (GameCanvas.images[76].getHeight() - fontHeight - 2) / 2;
        }
        ((Displayable)GameCanvas.gameCanvas).getWidth();
        screenHeight = ((Displayable)GameCanvas.gameCanvas).getHeight();
        
        // e.g. font 14 and padding 2 give 14 + 4 + 2 = 20.
        contentTop = fontHeight + padding * 2 + 0 + 2;
        // e.g. screen height 320 and font 14 give 302.
        contentBottom = screenHeight - fontHeight - 4;
        
        rowHeight = (byte)(fontHeight * 2 + 4);
        itemMargin = 28;
        // Rows are at least itemMargin + 2 = 30 pixels high; e.g. font 12 gives 28, which is
        // raised to 30.
        if (rowHeight < itemMargin + 2) {
            rowHeight = (byte)(itemMargin + 2);
        }
        
        // 加载或初始化存档
        if (GameCanvas.loadRecord((byte)1) == null) {
            // No record 1 means a first run, so records 1 to 7 are created, each holding one zero
            // byte.
            for (int i = 1; i < 8; i++) {
                GameCanvas.saveRecord(i, new byte[]{0});
            }
        }
        
        // A one-byte record 6 is the first-run placeholder and is overwritten with the current
        // options; otherwise six bytes are read.
        if (GameCanvas.loadRecord((byte)6).length == 1) {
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
        // Record 6 layout: sfx on, music on, optionFlag, vibration, sfx volume, music volume.
        byte[] data = new byte[6];
        data[0] = (byte)(SoundManager.sfxEnabled ? 1 : 0);
        data[1] = (byte)(SoundManager.musicEnabled ? 1 : 0);
        data[2] = (byte)(optionFlag ? 1 : 0);
        data[3] = (byte)(GameCanvas.gameCanvas.vibrationOn ? 1 : 0);
        // Volumes are stored as single bytes, so values above 127 read back negative.
        data[4] = (byte)SoundManager.getVolume(true);
        data[5] = (byte)SoundManager.getVolume(false);
        GameCanvas.saveRecord(6, data);
    }
    
    private static void loadOptions() {
        byte[] data = GameCanvas.loadRecord((byte)6);
        // Only a stored value of exactly 1 means on.
        SoundManager.sfxEnabled = (data[0] == 1);
        SoundManager.musicEnabled = (data[1] == 1);
        optionFlag = (data[2] == 1);
        GameCanvas.gameCanvas.vibrationOn = (data[3] == 1);
        SoundManager.setVolume(true, data[4]);
        SoundManager.setVolume(false, data[5]);
    }
    
    // ========== 绘制边框 ==========
    public static void drawFrame(Graphics g, byte frameType, int xOffset, int yOffset, int wPx, int hPx) {
        // Width is made odd, e.g. 100 becomes 101.
        if (wPx % 2 == 0) wPx++;
        
        switch (frameType) {
            case 0: {
                // 圆角矩形
                int fillCount = (wPx - GameCanvas.images[76].getWidth() - GameCanvas.images[78].getWidth()) / GameCanvas.images[77].getWidth() + 1;
                // The clip keeps the overflowing tile inside the frame width.
                g.setClip(xOffset, yOffset, wPx, GameCanvas.images[76].getHeight());
                g.drawImage(GameCanvas.images[76], xOffset, yOffset, 20);
                for (int i = 0; i < fillCount; i++) {
                    g.drawImage(GameCanvas.images[77], xOffset + GameCanvas.images[76].getWidth() + i * GameCanvas.images[77].getWidth(), yOffset, 20);
                }
                g.drawImage(GameCanvas.images[78], xOffset + wPx - GameCanvas.images[78].getWidth(), yOffset, 20);
                g.drawImage(GameCanvas.images[79], xOffset + 43, yOffset + 15, 20);
                g.drawImage(GameCanvas.images[79], xOffset + wPx - 24, yOffset + 15, 20);
            } break;
            case 1: {
                // 多边形框
                g.setClip(xOffset, yOffset, wPx, hPx);
                g.setColor(6978202);
                for (int i = 0; i < hPx - 8; i++) {
                    // Each row ends one pixel further left, which gives the fill a slanted right
                    // edge.
                    g.drawLine(xOffset + 7, yOffset + i + 5, xOffset + wPx - i - 2, yOffset + i + 5);
                }
                // 左侧
                int leftCount = (hPx - GameCanvas.images[80].getHeight() - GameCanvas.images[82].getHeight()) / GameCanvas.images[81].getHeight() + 1;
                g.drawImage(GameCanvas.images[80], xOffset, yOffset, 20);
                for (int i = 0; i < leftCount; i++) {
                    g.drawImage(GameCanvas.images[81], xOffset, yOffset + GameCanvas.images[80].getHeight() + i * GameCanvas.images[81].getHeight(), 20);
                }
                g.drawImage(GameCanvas.images[82], xOffset, yOffset + hPx - GameCanvas.images[82].getHeight(), 20);
                if (hPx - GameCanvas.images[80].getHeight() - GameCanvas.images[82].getHeight() > GameCanvas.images[83].getHeight() + 10) {
                    g.drawImage(GameCanvas.images[83], xOffset, yOffset + hPx / 2 - GameCanvas.images[83].getHeight() / 2, 20);
                }
                // 顶部
                int topCount = (wPx - GameCanvas.images[80].getWidth() - GameCanvas.images[85].getWidth()) / GameCanvas.images[84].getWidth() + 1;
                for (int i = 0; i < topCount; i++) {
                    g.drawImage(GameCanvas.images[84], xOffset + GameCanvas.images[80].getWidth() + i * GameCanvas.images[84].getWidth(), yOffset + 4, 20);
                }
                // 底部
                int bottomCount = ((wPx - GameCanvas.images[82].getWidth() + 5) - hPx) / GameCanvas.images[86].getWidth();
                for (int i = 0; i < bottomCount; i++) {
                    g.drawImage(GameCanvas.images[86], xOffset + GameCanvas.images[82].getWidth() + i * GameCanvas.images[86].getWidth(), yOffset + hPx - 3, 20);
                }
                // 右侧
                g.drawImage(GameCanvas.images[85], xOffset + wPx - GameCanvas.images[85].getWidth(), yOffset + 4, 20);
                for (int i = 0; i < hPx - 20; i++) {
                    // Draws the right edge one pixel column per row, stepping one pixel left each
                    // row through a 1 by 2 clip.
                    g.setClip(xOffset + wPx - GameCanvas.images[85].getWidth() + 3 - i, yOffset + GameCanvas.images[85].getHeight() + 3 + i, 1, 2);
                    g.drawImage(GameCanvas.images[86], xOffset + wPx - GameCanvas.images[85].getWidth() + 3 - i, yOffset + GameCanvas.images[85].getHeight() + 3 + i, 20);
                }
            } break;
            case 2: {
                // 斜边填充框
                g.setClip(xOffset, yOffset, wPx, hPx);
                g.setColor(3688551);
                for (int i = 0; i < hPx; i++) {
                    // Odd rows start one pixel further right, and each row ends one pixel further
                    // left.
                    g.drawLine(xOffset + (i % 2 == 0 ? 0 : 1), yOffset + i, xOffset + wPx - i, yOffset + i);
                }
            } break;
        }
    }
}
