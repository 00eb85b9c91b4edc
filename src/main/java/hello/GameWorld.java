/*
 * Runs one stage of play on a cell grid built from a Stage's rows, and draws it. The constructor
 * wires the shared arrays into BombBoard, EntityList, SpriteLayer and Player2, then calls
 * loadLevel and prepareStage; prepareStage must follow every loadLevel, since only it builds the
 * board. Each tick, handleInput moves the player and places bombs, and update ages bombs, flames
 * and effects and moves phase on. Either drawTransition or draw paints the screen, and phase
 * decides which one fits and when prepareStage may move on to the next stage.
 */
package hello;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The running game: the stage's map, shared with BombBoard, the player, bombs and flames,
 * effects (EntityList) and items (SpriteLayer). Cells are 16 pixels, x first. phase 0 is play,
 * 1..60 the player's death, 61..120 game over, 150..239 the stage-clear screen, and 240 or more
 * a finished stage.
 */
public class GameWorld {
    static final byte tileWall = 1;
    static final byte tileBrick = 2;
    /** owners value of the exit cell, where no bomb may be placed. */
    static final byte exitOwner = 13;
    private static final int stageCount = 3;
    private static final int viewWidth = 176;
    private static final int fuseTicks = 60;
    private static final int flameTicks = 15;
    private static final int deathTicks = 60;
    private static final int gameOverTicks = 120;
    private static final int clearPhase = 150;
    private static final int bombType = 1;
    private static final int itemFast = 3;
    private static final int itemPierce = 7;
    // Frames of tiles.png.
    private static final int frameFloor = 0;
    private static final int frameWall = 1;
    private static final int frameCrate = 2;
    private static final int frameExit = 3;
    private static final int frameBomb = 4;
    private static final int frameMine = 5;
    private static final int frameFlame = 6;
    private static final int frameDebris = 7;
    private static final int frameSmoke = 8;
    private static final int framePlayer = 9;

    BombBoard board = new BombBoard();
    EntityList entities = new EntityList();
    SpriteLayer items = new SpriteLayer();
    Player2 player = new Player2();
    Stage stage;
    int score;
    int phase;
    /** View offset in pixels, and the animation tick. */
    short[] posX = new short[1];
    short[] posY = new short[1];
    short[] frames = new short[1];
    short lastPosX;
    short lastPosY;
    short lastFrame;

    private Image tiles;
    private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int startX;
    private int startY;
    /** Pixels per tick of the step under way, chosen on a cell's centre. */
    private int moveX;
    private int moveY;

    /**
     * Capacities are fixed here: 20 bombs, 200 flames, 10 items and 100 effects, each a row of
     * small numbers. The one-element arrays hold counts that the other classes read and write
     * through the same reference.
     */
    public GameWorld(int level) {
        board.entityList = entities;
        board.spawner = new Spawner(this);
        board.player = player;
        board.bombs = new int[20][7];
        board.bombCount = new int[1];
        board.flames = new byte[200][7];
        board.flameCount = new int[1];
        items.sprites = new byte[10][5];
        items.spriteCount = new int[1];
        entities.entities = new short[100][8];
        entities.entityCount = new int[1];
        entities.levelIndex = new byte[1];
        entities.spawnCount = new short[1];
        entities.renderer = items;
        player.entityList = entities;
        // A failed load is only printed and leaves tiles null.
        try {
            tiles = ImageLoader.load("tiles.png");
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        // loadLevel sets the stage and the player; prepareStage, called with phase 0, lays that
        // stage out without advancing.
        loadLevel(level);
        prepareStage();
    }

    /** A new run from level 0..2 with the player's starting values. */
    public void loadLevel(int level) {
        // Stage numbers are 1-based while levelIndex is 0-based, so level 0 opens stage1.txt with
        // levelIndex 0.
        setStage(level + 1);
        player.lives = 2;
        player.health = Player2.fullHealth;
        player.weaponType = bombType;
        player.weaponLevel = 1;
        player.bombs = 2;
        player.itemCounts[0] = 0;
        phase = 0;
    }

    private void setStage(int index) {
        stage = new Stage(index);
        entities.levelIndex[0] = (byte) (index - 1);
    }

    /**
     * After a stage-clear screen (phase 240 or more) moves to the next stage, or returns true when
     * the last one is done. Then lays the stage out from its rows with the player on its start.
     */
    public boolean prepareStage() {
        // phase reaches 240 only after 90 draw calls of the clear screen, so a call during play or
        // from the constructor keeps the current stage.
        if (phase >= 240) {
            if (stage.index >= stageCount) {
                return true;
            }
            setStage(stage.index + 1);
        }
        // The width comes from the first row; every row must be at least that long or charAt
        // fails.
        int width = stage.rows[0].length();
        int height = stage.rows.length;
        board.bombCells = new byte[width][height];
        board.owners = new byte[width][height];
        board.blocked = new byte[width][height];
        board.flamesOnCell = new byte[width][height];
        board.blastPower = new byte[width][height];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                char c = stage.rows[y].charAt(x);
                // Walls and crates are solid. 'E' is a crate too, with the exit mark in owners, so
                // the exit shows only once its crate breaks. Every other character, 'P' included,
                // is open floor (-1).
                board.bombCells[x][y] = c == '#' ? tileWall : (c == '+' || c == 'E' ? tileBrick : -1);
                // -1 in blocked means no bomb on the cell; Spawner treats 0 or more as a bomb to
                // set off.
                board.blocked[x][y] = -1;
                if (c == 'E') {
                    board.owners[x][y] = exitOwner;
                }
                if (c == 'P') {
                    startX = x;
                    startY = y;
                }
            }
        }
        // Emptying the lists before restart drops everything left from the last stage.
        release();
        restart();
        return false;
    }

    /** The player back on the start cell, standing, with the view on it. */
    private void restart() {
        // Converts a cell to its pixel centre: cell 3 gives 3*16+8 = 56, which handleInput
        // recognises by (56 & 15) == 8.
        player.playerX = (startX << 4) + 8;
        player.playerY = (startY << 4) + 8;
        player.state = 0;
        // Zeroing the step stops a move that was under way when the player died.
        moveX = 0;
        moveY = 0;
        phase = 0;
        scroll();
    }

    private void scroll() {
        // Clamps the view so the player sits mid-screen without showing past the map. On a 15-cell
        // map maxX is 240-176 = 64, so a player at x 200 gives 200-88 = 112, clamped to 64. A map
        // narrower than 176 pixels pins the view at 0.
        int maxX = (board.bombCells.length << 4) - viewWidth;
        posX[0] = (short) Math.max(0, Math.min(player.playerX - viewWidth / 2, maxX));
    }

    public void beginFrame() {
        // Advances the tick used for the hurt blink, then every item's animation frame.
        frames[0]++;
        for (int i = 0; i < items.spriteCount[0]; i++) {
            items.advanceFrame(i);
        }
    }

    /** Walks from cell to cell with the held direction, places a bomb or switches the weapon. */
    public void handleInput(boolean left, boolean up, boolean right, boolean down, boolean placeKey,
            boolean switchKey) {
        // No movement, bombs or switching while dying, in game over or on the clear screen.
        if (phase != 0) {
            return;
        }
        // A new step is chosen only on a cell centre. Both speeds divide 16, so from x 8 eight
        // steps of 2, or four of 4, land exactly on the next centre at 24.
        if ((player.playerX & 15) == 8 && (player.playerY & 15) == 8) {
            int speed = player.hasItem(itemFast) ? 4 : 2;
            int dx = left ? -1 : (right ? 1 : 0);
            // Horizontal keys win; up or down counts only when neither left nor right is held.
            int dy = dx != 0 ? 0 : (up ? -1 : (down ? 1 : 0));
            int x = (player.playerX >> 4) + dx;
            int y = (player.playerY >> 4) + dy;
            // A wall, a crate or a cell marked 1 in blocked keeps the player on its centre.
            if (board.bombCells[x][y] != -1 || board.blocked[x][y] == 1) {
                dx = 0;
                dy = 0;
            }
            moveX = dx * speed;
            moveY = dy * speed;
        }
        player.playerX += moveX;
        player.playerY += moveY;
        scroll();
        // Comparing bombCount with the player's bombs caps how many lie at once; the fuse is 60
        // ticks and the power is the weapon level.
        if (placeKey && board.bombCount[0] < player.bombs) {
            board.markBomb(player.playerX >> 4, player.playerY >> 4, 0, fuseTicks, player.weaponLevel,
                    player.weaponType == bombType, player.hasItem(itemPierce));
        }
        if (switchKey) {
            // 3 - weaponType swaps type 1 (bomb) and type 2.
            player.weaponType = (byte) (3 - player.weaponType);
        }
    }

    /** One tick of bombs, flames, effects, harm, items, the exit and the death count. */
    public void update() {
        // setState starts the hurt count at 1, so the state ends 30 updates later, when stateTime
        // passes 30. With health 0 or less it never ends.
        if (player.state == Player2.stateHurt && player.health > 0
                && ++player.stateTime > Player2.hurtTicks) {
            player.state = 0;
        }
        for (int i = 0; i < board.bombCount[0]; i++) {
            // Column 3 is the fuse. After explodeBomb(i) the loop steps back so that slot i is
            // checked again.
            if (--board.bombs[i][3] <= 0) {
                board.explodeBomb(i);
                i--;
            }
        }
        for (int i = 0; i < board.flameCount[0]; i++) {
            // Column 4 is the flame's age; past 15 ticks the flame goes and leaves a fuse effect
            // on its cell.
            if (++board.flames[i][4] > flameTicks) {
                int x = board.flames[i][0];
                int y = board.flames[i][1];
                board.removeFlame(i);
                entities.addFuse(x, y);
                i--;
            }
        }
        for (int i = 0; i < entities.entityCount[0]; i++) {
            entities.update(i);
            // An effect whose kind (column 4) has become 99 is finished and removed.
            if (entities.entities[i][4] == 99) {
                entities.removeEntity(i);
                i--;
            }
        }
        int x = player.playerX >> 4;
        int y = player.playerY >> 4;
        // This check runs in every phase; setState ignores a second hit while the player is
        // already hurt.
        if (board.flamesOnCell[x][y] > 0) {
            player.setState(Player2.stateHurt, 1);
        }
        if (phase == 0) {
            // Picking up an item scores 50, applies it through addItem and starts an effect for it
            // at the player.
            int item = itemAt(x, y);
            if (item >= 0) {
                int kind = items.sprites[item][2];
                items.removeSprite(item);
                score += 50;
                player.addItem(kind);
                entities.addMover(player.playerX, player.playerY, 3, kind);
            }
            // The exit counts only once its crate is gone (-1). Reaching it wins even at 0 health,
            // since this test comes first.
            if (board.owners[x][y] == exitOwner && board.bombCells[x][y] == -1) {
                score += 1000;
                phase = clearPhase;
            } else if (player.health <= 0) {
                phase = 1;
            }
        } else if (phase == deathTicks && player.lives > 0) {
            while (board.bombCount[0] > 0) {
                board.removeBomb(0);
            }
            while (board.flameCount[0] > 0) {
                board.removeFlame(0);
            }
            player.lives--;
            player.health = Player2.fullHealth;
            restart();
        } else if (phase < gameOverTicks) {
            // Clear-screen phases (150 and up) fail every test here, so only draw advances them.
            phase++;
        }
    }

    /** The index of the item lying on cell x, y, or -1. */
    int itemAt(int x, int y) {
        for (int i = 0; i < items.spriteCount[0]; i++) {
            if (items.sprites[i][0] == x && items.sprites[i][1] == y) {
                return i;
            }
        }
        return -1;
    }

    /** Draws the game in play; true once the game-over count is done. */
    public boolean drawTransition(Graphics g, int anchor) {
        int left = posX[0];
        // Only the columns touching the 176-pixel view are drawn: with left 40 that is columns 2
        // through 13.
        for (int x = left >> 4; x < board.bombCells.length && (x << 4) < left + viewWidth; x++) {
            for (int y = 0; y < board.bombCells[x].length; y++) {
                int frame = frameFloor;
                // A solid tile hides any flame or exit mark, and a flame hides the exit.
                if (board.bombCells[x][y] == tileWall) {
                    frame = frameWall;
                } else if (board.bombCells[x][y] == tileBrick) {
                    frame = frameCrate;
                } else if (board.flamesOnCell[x][y] > 0) {
                    frame = frameFlame;
                } else if (board.owners[x][y] == exitOwner) {
                    frame = frameExit;
                }
                drawTile(g, (x << 4) - left, y << 4, frame);
            }
        }
        for (int i = 0; i < board.bombCount[0]; i++) {
            // Column 5 decides the picture: 1 draws a bomb, anything else a mine.
            drawTile(g, (board.bombs[i][0] << 4) - left, board.bombs[i][1] << 4,
                    board.bombs[i][5] == 1 ? frameBomb : frameMine);
        }
        for (int i = 0; i < items.spriteCount[0]; i++) {
            items.drawOnMap(g, left, i);
        }
        g.setFont(font);
        for (int i = 0; i < entities.entityCount[0]; i++) {
            short[] e = entities.entities[i];
            // Column 4 is the effect kind. Kind 2 draws the number in column 2 in red, raised or
            // lowered by column 5. Kind 4 draws the item in column 6 only when column 7 is 1.
            switch (e[4]) {
                case 1:
                    drawTile(g, (e[0] << 4) - left, e[1] << 4, frameDebris);
                    break;
                case 2:
                    g.setColor(250, 60, 60);
                    g.drawString(String.valueOf(e[2]), (e[0] << 4) - left, (e[1] << 4) - 10 + e[5], anchor);
                    break;
                case 3:
                    drawTile(g, (e[0] << 4) - left, e[1] << 4, frameSmoke);
                    break;
                case 4:
                    if (e[7] == 1) {
                        items.drawSprite(g, e[0] - 8 - left, e[1] - 8, e[6]);
                    }
                    break;
            }
        }
        // Outside play the player is drawn as smoke. While hurt it blinks by bit 2 of frames, so
        // it is hidden two ticks in every four.
        if (phase > 0) {
            drawTile(g, player.playerX - 8 - left, player.playerY - 8, frameSmoke);
        } else if (player.state != Player2.stateHurt || (frames[0] & 2) == 0) {
            drawTile(g, player.playerX - 8 - left, player.playerY - 8, framePlayer);
        }
        g.setColor(0, 0, 0);
        // A 16-pixel black bar carries the stage, score, lives, health and the current weapon and
        // its level.
        g.fillRect(0, 0, viewWidth, 16);
        g.setColor(250, 250, 250);
        g.drawString("\u7b2c" + stage.index + "\u5173 " + score, 2, 2, anchor);
        g.drawString("\u547d" + player.lives + " \u8840" + player.health, 84, 2, anchor);
        drawTile(g, 140, 0, player.weaponType == bombType ? frameBomb : frameMine);
        g.drawString(String.valueOf(player.weaponLevel), 158, 2, anchor);
        // Kept items are drawn 16 pixels apart from x 72, along y 192.
        for (int i = 0; i < player.itemCounts[0]; i++) {
            items.drawSprite(g, 72 + (i << 4), 192, player.items[i][0]);
        }
        if (phase > deathTicks) {
            g.setColor(250, 250, 250);
            g.drawString("\u6e38\u620f\u7ed3\u675f", 88, 96, Graphics.TOP | Graphics.HCENTER);
        }
        // True from phase 120, where update stops counting.
        return phase >= gameOverTicks;
    }

    private void drawTile(Graphics g, int x, int y, int frame) {
        // Frame n is the 16-pixel square at x n*16 of tiles.png: frame 3 copies columns 48 to 63.
        MainMenu.drawImageRegion(g, tiles, x, y, frame << 4, 0, (frame + 1) << 4, 16);
    }

    /** The stage-clear screen, one call a tick. */
    public void draw(Graphics g) {
        g.setFont(font);
        g.setColor(250, 250, 250);
        g.drawString("\u7b2c" + stage.index + "\u5173 \u8fc7\u5173", 88, 80, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u5206\u6570: " + score, 88, 100, Graphics.TOP | Graphics.HCENTER);
        // Counting here is what ends the clear screen: from 150 it takes 90 calls to reach 240,
        // after which prepareStage moves on.
        phase++;
    }

    /** Empties bombs, flames, effects and items. */
    public void release() {
        // Only the counts are zeroed; old rows stay in the arrays but lie past the counts.
        board.bombCount[0] = 0;
        board.flameCount[0] = 0;
        entities.entityCount[0] = 0;
        items.spriteCount[0] = 0;
    }
}
