/*
 * Drives the main menu through a Phone from the splash onward, checking the cursor, screens and
 * saved settings as keys go in. The list skips the continue entry while no game is saved and wraps
 * at both ends, and the soft keys open and leave sub-screens. The settings test builds a second
 * MainMenu to show that the chosen keys and volume were stored, then plays a game with them. The
 * ranking test writes entries through GameCanvas's static methods.
 */
package hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    private Phone phone;
    private MainMenu menu;

    @After
    public void close() {
        phone.close();
    }

    private void start() throws Exception {
        phone = new Phone();
        menu = phone.canvas.menu;
    }

    @Test
    public void splashThenTheListMovesPastTheDisabledContinueAndSelects() throws Exception {
        start();
        assertEquals(0, menu.menuLevel);
        // The splash counts down from a value above 150 ticks; skipSplash ends it early and leaves
        // introTicks at 0.
        assertTrue(menu.introTicks > 150);
        phone.skipSplash();
        assertEquals(0, menu.introTicks);
        assertFalse(menu.canContinue);
        // Down from 0 lands on 2 because the disabled continue entry, 1, is skipped; up from 0
        // wraps to 6, the last entry.
        phone.press(Phone.down);
        assertEquals(2, menu.cursor);
        phone.press(Phone.up);
        assertEquals(0, menu.cursor);
        phone.press(Phone.up);
        assertEquals(6, menu.cursor);
        // Two downs from 6 wrap to 0 and then skip to 2; the left soft key selects it like fire
        // and opens screen 3, and the right soft key returns.
        phone.press(Phone.down);
        phone.press(Phone.down);
        phone.press(KeyCodes.keyLeftSoft);
        assertEquals(3, menu.screen);
        phone.press(KeyCodes.keyRightSoft);
        assertEquals(0, menu.screen);
        // Up from 2 skips continue back to 0, and fire there starts a new game at stage 1 with
        // canvas state 2.
        phone.press(Phone.up);
        phone.press(KeyCodes.keyFire);
        assertEquals(2, phone.canvas.state);
        assertEquals(1, phone.game().stage.index);
    }

    @Test
    public void exitClosesTheMidlet() throws Exception {
        start();
        phone.skipSplash();
        // Up from 0 wraps to the last entry; the test passes once the emulator's current MIDlet is
        // no longer a Bomber.
        phone.press(Phone.up);
        phone.press(KeyCodes.keyFire);
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Bomber));
    }

    @Test
    public void settingsChooseKeysAndVolumeThatARestartReadsAndTheNextGameUses() throws Exception {
        start();
        phone.skipSplash();
        phone.press(Phone.down);
        phone.press(KeyCodes.keyFire);
        assertEquals(3, menu.screen);
        // Fire on a key row waits for the next key: 7 becomes the place key and, one row down, 9
        // the switch key; right on the volume row raises level 5 to 6, and SoundManager.volume
        // follows at ten per level.
        phone.press(KeyCodes.keyFire);
        phone.press(Canvas.KEY_NUM7);
        assertEquals(Canvas.KEY_NUM7, menu.placeKeyCode);
        phone.press(Phone.down);
        phone.press(KeyCodes.keyFire);
        phone.press(Canvas.KEY_NUM9);
        assertEquals(Canvas.KEY_NUM9, menu.switchKeyCode);
        phone.press(Phone.down);
        phone.press(Phone.right);
        assertEquals(6, MainMenu.volumeLevel);
        assertEquals(60, SoundManager.volume);
        phone.press(KeyCodes.keyRightSoft);
        assertEquals(0, menu.screen);

        // The static level goes back to 5 before a new MainMenu is built, so reading 6 shows the
        // constructor restored the saved level along with both keys.
        MainMenu.volumeLevel = 5;
        MainMenu restarted = new MainMenu();
        assertEquals(Canvas.KEY_NUM7, restarted.placeKeyCode);
        assertEquals(Canvas.KEY_NUM9, restarted.switchKeyCode);
        assertEquals(6, MainMenu.volumeLevel);

        phone.press(Phone.up);
        phone.press(KeyCodes.keyFire);
        Phone.waitFor(() -> phone.game() != null);
        // With the new keys, pressing 5 then 7 lays one bomb, and 9 switches weapon type to 2.
        phone.press(Canvas.KEY_NUM5);
        phone.press(Canvas.KEY_NUM7);
        assertEquals(1, phone.game().board.bombCount[0]);
        phone.press(Canvas.KEY_NUM9);
        assertEquals(2, phone.game().player.weaponType);
    }

    @Test
    public void helpTurnsItsPagesAndAboutAndBackReturn() throws Exception {
        start();
        phone.skipSplash();
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.down);
        }
        phone.press(KeyCodes.keyFire);
        assertEquals(4, menu.screen);
        // On the help screen, right then fire bring the page to 2, down leaves it there and left
        // turns back to 1.
        phone.press(Phone.right);
        phone.press(KeyCodes.keyFire);
        assertEquals(2, menu.page);
        phone.press(Phone.down);
        assertEquals(2, menu.page);
        phone.press(Phone.left);
        assertEquals(1, menu.page);
        phone.press(KeyCodes.keyRightSoft);
        assertEquals(0, menu.screen);
        // The cursor still rests on help, so one down reaches about, screen 5.
        phone.press(Phone.down);
        phone.press(KeyCodes.keyFire);
        assertEquals(5, menu.screen);
        phone.press(KeyCodes.keyRightSoft);
        assertEquals(0, menu.screen);
    }

    @Test
    public void rankEntriesKeepDescendingOrderAndTiesGoBelow() throws Exception {
        start();
        // ZETA already tops the table at 10000; BBBB's 6000 comes first, so DDDD's equal 6000 goes
        // below it, while CCCC at 5000 and the later EEEE fall off the three-entry table.
        GameCanvas.addRankEntry("BBBB", 6000);
        GameCanvas.addRankEntry("CCCC", 5000);
        GameCanvas.addRankEntry("DDDD", 6000);
        GameCanvas.addRankEntry("EEEE", 6000);
        StringBuffer[] names = {new StringBuffer(), new StringBuffer(), new StringBuffer()};
        int[] scores = new int[3];
        GameCanvas.loadRankings(names, scores);
        assertEquals("ZETA BBBB DDDD", names[0] + " " + names[1] + " " + names[2]);
        assertEquals(10000, scores[0]);
        assertEquals(6000, scores[2]);
    }
}
