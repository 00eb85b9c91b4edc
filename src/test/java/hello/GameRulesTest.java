/*
 * Builds a fresh GameWorld before each test and drives it directly, calling update once per tick
 * and handleInput with a set of key flags. One phone shared by the class keeps the emulator
 * running. Bombs are laid straight on the BombBoard with markBomb, so each bomb gets its own fuse,
 * power and piercing rather than the player's. The assertions then read the board arrays, the
 * score and the Player2 fields.
 */
package hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of play, on a GameWorld at stage 1 driven tick by tick. */
public class GameRulesTest {

    private static Phone phone;
    private GameWorld game;
    private BombBoard board;
    private Player2 player;

    /**
     * A single phone started before all tests keeps the emulator up; only statics carry over
     * between tests, which is why the sound test restores the players it clears.
     */
    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone();
    }

    @AfterClass
    public static void close() {
        phone.close();
    }

    @Before
    public void newGame() {
        game = new GameWorld(0);
        board = game.board;
        player = game.player;
    }

    /**
     * Every bomb here passes the same 0 and true; a fuse of 1 goes off within one update, which
     * the tests rely on.
     */
    private void bomb(int x, int y, int fuse, int power, boolean pierce) {
        board.markBomb(x, y, 0, fuse, power, true, pierce);
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            game.update();
        }
    }

    @Test
    public void flameArmsStopAtWallsAndTheFirstCrateUnlessTheyPierce() {
        // Power 3 from column 5 reaches column 8, but the crate at 7 breaks for 10 points and
        // stops the arm, so column 8 stays unlit and the brick at 9 survives.
        bomb(5, 1, 1, 3, false);
        ticks(1);
        assertTrue(board.flamesOnCell[6][1] > 0);
        assertEquals(-1, board.bombCells[7][1]);
        assertEquals(0, board.flamesOnCell[8][1]);
        assertEquals(GameWorld.tileBrick, board.bombCells[9][1]);
        assertEquals(10, game.score);
        // From (2,1) the downward arm meets the wall at (2,2), so (2,3) stays free floor with no
        // flame.
        bomb(2, 1, 1, 3, false);
        ticks(1);
        assertEquals(GameWorld.tileWall, board.bombCells[2][2]);
        assertEquals(-1, board.bombCells[2][3]);
        assertEquals(0, board.flamesOnCell[2][3]);

        // A fresh world resets the board and score before the piercing case.
        newGame();
        // Piercing with power 4 passes through the crate at 7 and reaches 9, breaking both for 10
        // points each, 20 in all.
        bomb(5, 1, 1, 4, true);
        ticks(1);
        assertTrue(board.flamesOnCell[8][1] > 0);
        assertEquals(-1, board.bombCells[9][1]);
        assertEquals(20, game.score);
    }

    @Test
    public void aFlameSetsOffAnotherBombInReach() {
        // The power-2 bomb at 3 reaches column 5, where the 60-tick bomb goes off in the same
        // update: no bombs remain, its own flame lights column 6, and blocked reads -1 at its cell
        // again.
        bomb(3, 1, 1, 2, false);
        bomb(5, 1, 60, 1, false);
        ticks(1);
        assertEquals(0, board.bombCount[0]);
        assertTrue(board.flamesOnCell[6][1] > 0);
        assertEquals(-1, board.blocked[5][1]);
    }

    @Test
    public void bombsGoOnlyOnFreeFloorAndUpToThePlayersLimit() {
        // Only the first of four attempts counts: the second repeats a cell, column 7 holds a
        // crate, and (17,9) is refused although its cell was set to -1 just before.
        bomb(2, 1, 60, 1, false);
        bomb(2, 1, 60, 1, false);
        bomb(7, 1, 60, 1, false);
        board.bombCells[17][9] = -1;
        bomb(17, 9, 60, 1, false);
        assertEquals(1, board.bombCount[0]);

        // Fire at columns 3, 4 and 5 adds just one bomb, so the count stops at 2 until addItem(1)
        // lets a third be laid.
        for (int x = 3; x <= 5; x++) {
            // (x << 4) + 8 is the pixel centre of cell x in 16-pixel cells: cell 3 gives 56, cell
            // 1 gives the start value 24.
            player.playerX = (x << 4) + 8;
            game.handleInput(false, false, false, false, true, false);
        }
        assertEquals(2, board.bombCount[0]);
        player.addItem(1);
        game.handleInput(false, false, false, false, true, false);
        assertEquals(3, board.bombCount[0]);
    }

    @Test
    public void harmCostsHealthOnceABlinkThenLivesThenTheGame() throws Exception {
        // The power-1 bomb at (2,1) reaches the player at (1,1) and takes health from 80 to 60;
        // the second blast comes while the player still blinks, so it costs nothing.
        bomb(2, 1, 1, 1, false);
        ticks(2);
        assertEquals(60, player.health);
        bomb(3, 1, 1, 2, false);
        ticks(1);
        assertEquals(60, player.health);

        // Once the hurt ticks have passed, a hit at 20 health starts phase 1; 60 ticks later play
        // resumes with one life fewer, health back at 80 and no flames left.
        ticks(Player2.hurtTicks);
        player.health = 20;
        bomb(2, 1, 1, 1, false);
        ticks(1);
        assertEquals(1, game.phase);
        ticks(60);
        assertEquals(0, game.phase);
        assertEquals(1, player.lives);
        assertEquals(80, player.health);
        assertEquals(0, board.flameCount[0]);

        // With no lives and no health, the transition drawn at 20 is not finished after 119 more
        // ticks but is after the 120th.
        Graphics g = Image.createImage(176, 220).getGraphics();
        player.lives = 0;
        player.health = 0;
        ticks(119);
        assertFalse(game.drawTransition(g, 20));
        ticks(1);
        assertTrue(game.drawTransition(g, 20));
    }

    @Test
    public void soundsThatFailedToLoadLeaveTheGameSilentButRunning() {
        Player[] players = {SoundManager.introPlayer, SoundManager.tankPlayer, SoundManager.hitPlayer};
        // With all three players null a hit must still cost health as usual; the finally block
        // restores the static players, which outlive this test.
        SoundManager.introPlayer = SoundManager.tankPlayer = SoundManager.hitPlayer = null;
        try {
            bomb(2, 1, 1, 1, false);
            ticks(2);
            assertEquals(60, player.health);
        } finally {
            SoundManager.introPlayer = players[0];
            SoundManager.tankPlayer = players[1];
            SoundManager.hitPlayer = players[2];
        }
    }

    @Test
    public void itemsChangeThePlayerWithinTheirLimits() {
        // Four weapon items stop at level 5, extra bomb items stop at 5 bombs, item 4 lifts health
        // from 20 to 80, and item 8 brings lives to 3.
        for (int i = 0; i < 4; i++) {
            player.addItem(2);
        }
        assertEquals(5, player.weaponLevel);
        player.addItem(6);
        player.addItem(1);
        assertEquals(5, player.bombs);
        player.health = 20;
        player.addItem(4);
        assertEquals(80, player.health);
        player.addItem(8);
        assertEquals(3, player.lives);
        player.addItem(7);
        player.addItem(7);
        player.addItem(3);
        assertEquals(2, player.itemCounts[0]);

        // With these items, a single call with the third flag set moves the player from 24 to 28.
        game.handleInput(false, false, true, false, false, false);
        assertEquals(28, player.playerX);
    }
}
