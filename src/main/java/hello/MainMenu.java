/*
 * Runs the menu as a small state machine. handleInput, called once a tick with that tick's keys,
 * moves between screens and returns a code to the caller, and draw paints the current screen from
 * the same fields. Settings persist as three ints in record 6, read by the constructor and written
 * by saveKeys in the same order. Rankings come from GameCanvas through showRanking; a positive
 * lastScore makes the ranking screen offer name entry when it beats third place.
 */
package hello;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The menu screens: 0 the main list, 3 settings, 4 help, 5 about, 7 ranking, 8 name entry. A new
 * menu starts with the splash (menuLevel 0) and reads the keys and volume from record 6 of
 * "manasoft" when the store already holds six records.
 */
public class MainMenu {
    private static final int screenMain = 0;
    private static final int screenSettings = 3;
    private static final int screenHelp = 4;
    private static final int screenAbout = 5;
    private static final int screenRanking = 7;
    private static final int screenName = 8;
    private static final int introEnd = 150;
    /**
     * A keyCode of this value means no key was pressed this tick.
     */
    private static final int noKey = 999;
    private static final int itemContinue = 1;
    private static final int maxVolume = 10;
    private static final int lastPage = 2;
    private static final String[] mainItems = {"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f",
            "\u6e38\u620f\u8bbe\u7f6e", "\u6392\u884c\u699c", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e",
            "\u9000\u51fa\u6e38\u620f"};
    private static final String[] settingItems = {"\u653e\u7f6e\u952e", "\u5207\u6362\u952e", "\u97f3\u91cf"};

    /** What plays now; 0 is muted. */
    public static int volume = 5;
    /** The level chosen in settings, 0..10. */
    public static int volumeLevel = 5;

    int placeKeyCode = Canvas.KEY_NUM5;
    int switchKeyCode = KeyCodes.keyZero;
    boolean canContinue = false;
    int screen = screenMain;
    int page;
    int cursor;
    /**
     * Splash ticks count down from 300, and the splash ends at 150.
     */
    int introTicks = 300;
    int menuLevel = 0;
    int lastScore = 0;
    /** Set by GameCanvas when the menu comes back; draw paints the whole background every time. */
    boolean redraw = true;

    private int setting;
    private boolean waitingKey;
    private final char[] name = new char[4];
    private int namePos;
    private final int[] rankScores = new int[3];
    private final StringBuffer[] rankNames = {new StringBuffer(), new StringBuffer(), new StringBuffer()};
    private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public MainMenu() {
        reset();
        try {
            // Only a store of exactly six records is read; otherwise the defaults above stay. Any
            // failure is printed and also leaves them.
            RecordStore recordstore = RecordStore.openRecordStore("manasoft", true);
            if (recordstore.getNumRecords() == 6) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(6)));
                placeKeyCode = in.readInt();
                switchKeyCode = in.readInt();
                volume = in.readInt();
                volumeLevel = volume;
                // SoundManager gets the 0..10 level scaled by 10.
                SoundManager.setVolume(volume * 10);
            }
            recordstore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Load RMS error!");
        }
    }

    public void reset() {
        // Returns to the first entry of each list and a name of AAAA; screen and menuLevel are
        // left as they are.
        cursor = 0;
        page = 0;
        setting = 0;
        waitingKey = false;
        namePos = 0;
        for (int i = 0; i < name.length; i++) {
            name[i] = 'A';
        }
    }

    /**
     * One tick of the menu with this tick's key presses: returns 1 for a new game, 2 to continue,
     * 6 to exit and 0 otherwise.
     */
    public int handleInput(int keyCode, boolean left, boolean up, boolean right, boolean down,
            boolean fire, boolean action, boolean menu) {
        // fire and action both select.
        boolean select = fire || action;
        if (menuLevel == 0) {
            introTicks--;
            // A key press or 150 ticks end the splash and start track 0; that press is spent here
            // and does not reach the menu.
            if (introTicks <= introEnd || keyCode != noKey) {
                introTicks = 0;
                menuLevel = 1;
                SoundManager.playTrack(0);
            }
            return 0;
        }
        switch (screen) {
            case screenMain:
                if (up || down) {
                    // Adding length-1 steps up with wrap-around, so 0 goes to 6. The loop skips
                    // Continue while it is disabled, so 0 down goes to 2.
                    do {
                        cursor = (cursor + (down ? 1 : mainItems.length - 1)) % mainItems.length;
                    } while (cursor == itemContinue && !canContinue);
                }
                if (select) {
                    // Codes 1, 2 and 6 hand control back to the caller; the other entries switch
                    // screens here.
                    switch (cursor) {
                        case 0:
                            return 1;
                        case itemContinue:
                            return 2;
                        case 2:
                            screen = screenSettings;
                            break;
                        case 3:
                            showRanking();
                            break;
                        case 4:
                            screen = screenHelp;
                            break;
                        case 5:
                            screen = screenAbout;
                            break;
                        case 6:
                            return 6;
                    }
                }
                break;
            case screenSettings:
                // While waiting, the first tick with a key press stores its code as the place key
                // (setting 0) or the switch key (setting 1).
                if (waitingKey) {
                    if (keyCode != noKey) {
                        if (setting == 0) {
                            placeKeyCode = keyCode;
                        } else {
                            switchKeyCode = keyCode;
                        }
                        waitingKey = false;
                    }
                } else if (menu) {
                    // Leaving settings is the only place the keys and volume are saved.
                    saveKeys();
                    screen = screenMain;
                } else {
                    if (up || down) {
                        setting = (setting + (down ? 1 : settingItems.length - 1)) % settingItems.length;
                    }
                    if (setting == 2 && (left || right)) {
                        // Volume steps by one inside 0..10, so right at 10 changes nothing.
                        volumeLevel = Math.max(0, Math.min(maxVolume, volumeLevel + (right ? 1 : -1)));
                        volume = volumeLevel;
                        SoundManager.setVolume(volume * 10);
                    } else if (select && setting < 2) {
                        waitingKey = true;
                    }
                }
                break;
            case screenHelp:
                if (menu) {
                    screen = screenMain;
                    page = 0;
                } else if ((right || down || fire) && page < lastPage) {
                    page++;
                } else if ((left || up) && page > 0) {
                    page--;
                }
                break;
            case screenAbout:
                if (menu) {
                    screen = screenMain;
                }
                break;
            case screenRanking:
                // A positive lastScore means a finished game's score is waiting. The table is
                // reloaded and compared with third place, and a score that does not beat it is
                // dropped.
                if (lastScore > 0) {
                    showRanking();
                    if (lastScore > rankScores[2]) {
                        screen = screenName;
                    } else {
                        lastScore = 0;
                    }
                } else if (menu) {
                    screen = screenMain;
                }
                break;
            case screenName:
                if (up || down) {
                    // Letters wrap A..Z: up on 'Z' gives (25+1)%26 = 0, that is 'A'. Adding 25
                    // steps down, so down on 'A' gives 'Z'.
                    name[namePos] = (char) ('A' + (name[namePos] - 'A' + (up ? 1 : 25)) % 26);
                }
                if (left && namePos > 0) {
                    namePos--;
                }
                if (right && namePos < name.length - 1) {
                    namePos++;
                }
                // Select stores the four letters with the score, while menu leaves without
                // storing. Both clear lastScore so the ranking screen does not prompt again.
                if (select) {
                    GameCanvas.addRankEntry(new String(name), lastScore);
                }
                if (select || menu) {
                    lastScore = 0;
                    showRanking();
                }
                break;
        }
        return 0;
    }

    private void showRanking() {
        // Fresh buffers are made because loadRankings fills them in place; the method then
        // switches to the ranking screen.
        for (int i = 0; i < 3; i++) {
            rankNames[i] = new StringBuffer(10);
        }
        GameCanvas.loadRankings(rankNames, rankScores);
        screen = screenRanking;
    }

    /** Writes record 6 as initRecordStore does: the place key, the switch key and the volume. */
    private void saveKeys() {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("manasoft", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(placeKeyCode);
            out.writeInt(switchKeyCode);
            out.writeInt(volume);
            byte[] data = bytes.toByteArray();
            // setRecord overwrites record 6 and throws when that record does not exist; any
            // failure is only printed.
            recordstore.setRecord(6, data, 0, data.length);
            recordstore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Save RMS error!");
        }
    }

    public void draw(Graphics g) {
        // The title art shows on the splash and the main list; every other screen gets the plain
        // background.
        drawBackground(g, menuLevel > 0 && screen != screenMain);
        g.setFont(font);
        // Rows are spaced one font height plus 4 pixels apart.
        int line = font.getHeight() + 4;
        if (menuLevel == 0) {
            g.setColor(250, 250, 250);
            drawCentred(g, "\u6309\u4efb\u610f\u952e", 150);
            return;
        }
        switch (screen) {
            case screenMain:
                for (int i = 0; i < mainItems.length; i++) {
                    if (i == cursor) {
                        // The cursor entry is yellow, a disabled Continue is grey and the rest are
                        // white.
                        g.setColor(250, 220, 60);
                    } else if (i == itemContinue && !canContinue) {
                        g.setColor(110, 110, 110);
                    } else {
                        g.setColor(250, 250, 250);
                    }
                    drawCentred(g, mainItems[i], 78 + i * line);
                }
                break;
            case screenSettings:
                drawHeading(g, mainItems[2]);
                String[] values = {keyName(placeKeyCode), keyName(switchKeyCode), String.valueOf(volumeLevel)};
                for (int i = 0; i < settingItems.length; i++) {
                    // The selected setting is yellow and the others light grey. While a key is
                    // awaited, its value shows a prompt instead.
                    g.setColor(i == setting ? 250 : 200, i == setting ? 220 : 200, i == setting ? 60 : 200);
                    String value = waitingKey && i == setting ? "\u8bf7\u6309\u952e" : values[i];
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    g.drawString(settingItems[i] + ": " + value, 20, 50 + i * line, 20);
                }
                g.setColor(250, 250, 250);
                // The volume bar is 100 pixels wide, 10 per level, below the third setting row.
                g.drawRect(20, 52 + 3 * line, maxVolume * 10, 8);
                g.fillRect(20, 52 + 3 * line, volumeLevel * 10, 8);
                break;
            case screenHelp:
                // Only page 0 draws anything here beyond the background.
                if (page == 0) {
                    drawHeading(g, "\u5e2e\u52a9");
                }
                break;
            case screenRanking:
                drawHeading(g, mainItems[3]);
                g.setColor(250, 250, 250);
                for (int i = 0; i < 3; i++) {
                    g.drawString((i + 1) + ". " + rankNames[i], 30, 60 + i * line, 20);
                    g.drawString(String.valueOf(rankScores[i]), 146, 60 + i * line, Graphics.TOP | Graphics.RIGHT);
                }
                break;
            case screenName:
                drawHeading(g, "\u8bf7\u8f93\u5165\u59d3\u540d");
                g.setColor(250, 250, 250);
                drawCentred(g, "\u5206\u6570: " + lastScore, 60);
                for (int i = 0; i < name.length; i++) {
                    g.drawChar(name[i], 60 + i * 16, 90, 20);
                    if (i == namePos) {
                        // The underline marks the letter being edited; letters sit 16 pixels apart
                        // from x 60.
                        g.drawLine(60 + i * 16, 92 + font.getHeight(), 70 + i * 16, 92 + font.getHeight());
                    }
                }
                break;
        }
    }

    private String keyName(int keyCode) {
        // The number keys' codes are the character codes of '0' to '9', so they show as digits;
        // any other key shows as its number.
        return keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 ? String.valueOf((char) keyCode)
                : String.valueOf(keyCode);
    }

    private void drawHeading(Graphics g, String text) {
        g.setColor(250, 220, 60);
        drawCentred(g, text, 20);
    }

    private void drawCentred(Graphics g, String text, int y) {
        // x 88 is the middle of the 176-pixel-wide screen that drawBackground fills.
        g.drawString(text, 88, y, Graphics.TOP | Graphics.HCENTER);
    }

    /** The menu background; plain leaves out the title. */
    public static void drawBackground(Graphics g, boolean plain) {
        // Fills the whole 176 by 220 screen, so nothing of the last frame shows through.
        g.setColor(0, 0, 80);
        g.fillRect(0, 0, 176, 220);
        if (!plain) {
            g.setColor(20, 20, 20);
            g.fillArc(64, 16, 48, 48, 0, 360);
            g.setColor(240, 150, 30);
            g.drawLine(104, 22, 114, 10);
        }
    }

    /** Fills the box in the current colour and frames it. */
    public static void drawPanel(Graphics g, int left, int top, int right, int bottom) {
        // Leaves the colour set to white afterwards.
        g.fillRect(left, top, right - left, bottom - top);
        g.setColor(250, 250, 250);
        g.drawRect(left, top, right - left, bottom - top);
    }

    /**
     * Draws the part srcLeft..srcRight, srcTop..srcBottom of the image at x, y by clipping to it
     * and shifting the image, then resets the clip to origin 0,0 with the old width and height.
     */
    public static void drawImageRegion(Graphics g, Image image, int x, int y, int srcLeft, int srcTop,
            int srcRight, int srcBottom) {
        final int oldClipWidth = g.getClipWidth();
        final int oldClipHeight = g.getClipHeight();
        // For example, srcLeft 48 and srcRight 64 clip a 16-pixel square at x and draw the image
        // 48 pixels further left, so only its columns 48 to 63 show.
        g.setClip(x, y, srcRight - srcLeft, srcBottom - srcTop);
        g.drawImage(image, x - srcLeft, y - srcTop, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, oldClipWidth, oldClipHeight);
    }
}
