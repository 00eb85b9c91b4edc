/*
 * Plays the game end to end through a Phone, pressing keys as the emulator does and polling until
 * the game loop thread reaches each expected state. Each test starts a new game at stage 1, then
 * walks, lays bombs, pauses to change fields between ticks, clears stages and checks the saved
 * record store and the ranking. The first byte of record 1 is read back as the saved stage, and
 * menu fields are read once the loop has returned to the main list.
 */
package hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameTest {

    private Phone phone;
    private GameWorld game;
    private Player2 player;

    @After
    public void close() {
        phone.close();
    }

    /**
     * Each test gets its own phone and a fresh record store, and keeps references to the live
     * GameWorld and Player2 so it can assert on them while the loop runs.
     */
    private void newGame() throws Exception {
        phone = new Phone().newGame();
        game = phone.game();
        player = game.player;
    }

    /**
     * The first byte of a record, or -1 when the game loop closed the store meanwhile: the
     * emulator shares one open store between both threads and does not count opens.
     */
    private static int record(int id) throws Exception {
        try {
            RecordStore store = RecordStore.openRecordStore("manasoft", false);
            // Only the first byte is read, unsigned; the -1 from a closed store never equals the
            // values tests wait for, so waitFor simply polls again.
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUnsignedByte();
        } catch (RecordStoreNotOpenException e) {
            return -1;
        }
    }

    @Test
    public void newGameLaysOutStageOneAndTheViewFollowsThePlayer() throws Exception {
        newGame();
        assertEquals(1, game.stage.index);
        // The player starts at the centre of cell (1,1), 24 pixels on each axis.
        assertEquals(24, player.playerX);
        assertEquals(24, player.playerY);
        assertEquals(2, player.lives);
        assertEquals(80, player.health);
        assertEquals(0, game.posX[0]);
        // Walking right to 104 scrolls the view 16 pixels; pushing right for ten more ticks leaves
        // the player at 104, so the way on is closed there.
        phone.hold(Phone.right, () -> player.playerX == 104);
        assertEquals(16, game.posX[0]);
        phone.push(Phone.right);
        assertEquals(104, player.playerX);
    }

    @Test
    public void wallsAndBombsStopThePlayerAndMinesDoNot() throws Exception {
        newGame();
        // The cell above the start is closed, so y stays 24.
        phone.push(Phone.up);
        assertEquals(24, player.playerY);
        // A bomb laid at (1,1) stops the walk back: after a step right to 40 the player cannot
        // return left.
        phone.press(Canvas.KEY_NUM5);
        phone.step(Phone.right);
        phone.push(Phone.left);
        assertEquals(40, player.playerX);
        // Key zero sets weapon type 2; what is laid at (2,1) then leaves blocked[2][1] at 0, so
        // the player steps off and back onto it at 40.
        phone.press(KeyCodes.keyZero);
        assertEquals(2, player.weaponType);
        phone.press(Canvas.KEY_NUM5);
        phone.step(Phone.right);
        phone.step(Phone.left);
        assertEquals(40, player.playerX);
        assertEquals(0, game.board.blocked[2][1]);
    }

    @Test
    public void aBombBreaksTheFirstCrateLeavesFlamesThenSmoke() throws Exception {
        newGame();
        // The bomb goes at (6,1) and two steps left reach (4,1); its flame then lights (5,1) but
        // not (4,1), and breaks the crate at (7,1) for 10 points.
        phone.hold(Phone.right, () -> player.playerX == 104);
        phone.press(Canvas.KEY_NUM5);
        phone.step(Phone.left);
        phone.step(Phone.left);
        Phone.waitFor(() -> game.board.bombCount[0] == 0);
        assertEquals(-1, game.board.bombCells[7][1]);
        assertEquals(10, game.score);
        assertTrue(game.board.flamesOnCell[5][1] > 0);
        assertEquals(0, game.board.flamesOnCell[4][1]);
        Phone.waitFor(() -> game.board.flameCount[0] == 0);
        // After the flames die, findEntity locates an entity of type 3 at (6,1), the bomb's cell.
        assertTrue(game.entities.findEntity(6, 1, (byte) 3) >= 0);
    }

    @Test
    public void walkingOntoAnItemAppliesItAndShowsItsIcon() throws Exception {
        newGame();
        // The item is added while paused so no tick sees half the change; one step right picks it
        // up: the sprite list empties, the score reaches 50 and bombs go to 3.
        phone.whilePaused(() -> game.items.addSprite(2, 1, 1));
        phone.step(Phone.right);
        assertEquals(0, game.items.spriteCount[0]);
        assertEquals(50, game.score);
        assertEquals(3, player.bombs);
        assertEquals(4, game.entities.entities[0][4]);
        assertEquals(1, game.entities.entities[0][6]);
    }

    @Test
    public void flamesHurtThenALifeIsLostThenTheGameIsOverAndProgressReset() throws Exception {
        newGame();
        // Clearing stage 1 first makes record 1 read 2, which the game over at the end must reset.
        phone.clearStage();
        Phone.waitFor(() -> record(1) == 2);
        // The bomb laid at (1,1) still reaches (2,1) after one step right, costing 20 health and
        // setting the hurt state.
        phone.press(Canvas.KEY_NUM5);
        phone.step(Phone.right);
        Phone.waitFor(() -> player.health < 80);
        assertEquals(60, player.health);
        assertEquals(Player2.stateHurt, player.state);
        Phone.waitFor(() -> game.board.flameCount[0] == 0 && player.state == 0);
        assertEquals(60, player.health);

        // At 20 health the next hit costs a life: phase rises, then returns to 0 with the player
        // back at 24, 80 health and no bombs on the board.
        phone.whilePaused(() -> player.health = 20);
        phone.press(Canvas.KEY_NUM5);
        Phone.waitFor(() -> game.phase > 0);
        Phone.waitFor(() -> game.phase == 0);
        assertEquals(1, player.lives);
        assertEquals(80, player.health);
        assertEquals(24, player.playerX);
        assertEquals(0, game.board.bombCount[0]);

        // With no lives left, the last hit returns to the main list, where continue is disabled
        // and record 1 drops back to 1.
        phone.whilePaused(() -> {
            player.lives = 0;
            player.health = 20;
        });
        phone.press(Canvas.KEY_NUM5);
        Phone.waitFor(() -> phone.canvas.state == 1);
        assertFalse(phone.canvas.menu.canContinue);
        Phone.waitFor(() -> record(1) == 1);
    }

    @Test
    public void aClearedStageIsSavedAndContinueResumesIt() throws Exception {
        newGame();
        // Item 7 is taken before clearing so the test can check that continue restores it together
        // with the stage and score.
        phone.whilePaused(() -> player.addItem(7));
        phone.clearStage();
        assertEquals(2, game.stage.index);
        assertEquals(24, player.playerX);
        Phone.waitFor(() -> record(1) == 2);

        // The right soft key opens the pause menu and two downs with fire quit to the main list,
        // where continue is now enabled; one down and fire then resume stage 2.
        phone.press(KeyCodes.keyRightSoft);
        phone.press(Phone.down);
        phone.press(Phone.down);
        phone.press(KeyCodes.keyFire);
        assertEquals(1, phone.canvas.state);
        assertTrue(phone.canvas.menu.canContinue);
        phone.press(Phone.down);
        phone.press(KeyCodes.keyFire);
        assertEquals(2, phone.canvas.state);
        assertEquals(2, game.stage.index);
        assertEquals(1000, game.score);
        assertTrue(player.hasItem(7));
    }

    @Test
    public void afterTheThirdStageANameIsAskedAndStandsInTheRanking() throws Exception {
        newGame();
        // Three clears bring the name entry, screen 8; up, right and down edit the letters to
        // BZAA, and fire stores it and shows the ranking, screen 7, with 3000 lowest.
        phone.clearStage();
        phone.clearStage();
        phone.clearStage();
        MainMenu menu = phone.canvas.menu;
        Phone.waitFor(() -> menu.screen == 8);
        phone.press(Phone.up);
        phone.press(Phone.right);
        phone.press(Phone.down);
        phone.press(KeyCodes.keyFire);
        assertEquals(7, menu.screen);
        assertEquals(0, menu.lastScore);
        assertEquals("BZAA 3000", lowestRank());
        // A new GameCanvas reads the rankings back from the store, so the entry must have been
        // saved there, not just held in memory.
        new GameCanvas((Bomber) MIDletBridge.getCurrentMIDlet());
        assertEquals("BZAA 3000", lowestRank());
    }

    private static String lowestRank() {
        // loadRankings fills three names and scores, highest first, so index 2 is the lowest
        // entry.
        StringBuffer[] names = {new StringBuffer(), new StringBuffer(), new StringBuffer()};
        int[] scores = new int[3];
        GameCanvas.loadRankings(names, scores);
        return names[2] + " " + scores[2];
    }

    @Test
    public void pauseResumesTurnsSoundOffAndOnAndQuits() throws Exception {
        newGame();
        phone.press(KeyCodes.keyRightSoft);
        // frames[0] counts ticks; it must not move while the pause menu is open, across a sound
        // toggle to 0 and back to 50.
        int frame = game.frames[0];
        phone.press(Phone.down);
        phone.press(KeyCodes.keyFire);
        assertEquals(0, SoundManager.volume);
        phone.press(KeyCodes.keyFire);
        assertEquals(50, SoundManager.volume);
        assertEquals(frame, game.frames[0]);
        phone.press(Phone.up);
        phone.press(KeyCodes.keyFire);
        Phone.waitFor(() -> game.frames[0] > frame);
        // Up from the first pause entry wraps to the last one, which quits to the main list.
        phone.press(KeyCodes.keyRightSoft);
        phone.press(Phone.up);
        phone.press(KeyCodes.keyFire);
        assertEquals(1, phone.canvas.state);
        assertEquals(0, phone.canvas.menu.screen);
    }
}
