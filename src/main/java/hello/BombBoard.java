/*
 * Tracks the bombs and flames on a grid of cells using per-cell byte tables and two fixed-size
 * lists: bombs has rows of 7 ints and flames has rows of 7 bytes, and each list's length is kept
 * in element 0 of a one-element array. markBomb appends a bomb and marks its cell in blocked.
 * explodeBomb puts a flame on the bomb's cell, hurts the player if standing there, plays a sound,
 * calls the spawner once for each of the four neighbouring directions, then removes the bomb.
 * Every removal closes the gap by shifting later rows down one place, so list order is kept and
 * later indices drop by one. No array is allocated here, so all of them must be assigned before
 * any method runs.
 */
package hello;

public class BombBoard {
     private static final int screenWidth = 176;
     private static final int screenHeight = 208;
     private static final int maxBombs = 20;
     private static final int maxFlames = 200;
     private static final byte tileWall = 1;
     private static final byte tileBrick = 2;
     private static final byte tileGrass = 3;
     private static final byte tileWater = 4;
     private static final int dirUp = 0;
     private static final int dirDown = 1;
     private static final int dirLeft = 2;
     private static final int dirRight = 3;
     private static final int dirNone = 4;
     private static final int dirSpin = 5;
     private static final int dirHold = 6;
     private static final int dirStop = 7;
     private static final int stepOne = 1;
     private static final int stepTwo = 2;
     private static final int phaseZero = 0;
     private static final int phaseOne = 1;
     private static final int phaseTwo = 2;
     private static final int phaseThree = 3;
     private static final int phaseFour = 4;
     private static final int phaseFive = 5;
     private static final int phaseSix = 6;
     private static final int phaseSeven = 7;
     private static final byte fuseMin = 1;
     private static final byte fuseMax = 1;

     EntityList entityList;
     Spawner spawner;
     Player2 player;
     
     byte turn;
     byte phase;
     int lastIndex;
     byte[][] bombCells;
     byte[][] flags;
     byte[][] solid;
     byte[][] owners;
     /**
      * A value of -1 means the cell holds no bomb entry. markBomb writes 1 for a bomb and 0 for a
      * non-bomb, and it refuses any cell already at 0 or above, so each cell has at most one
      * entry.
      */
     byte[][] blocked;
     byte[][] flamesOnCell;
     byte[][] blastPower;

     /**
      * Columns of each row: 0 x, 1 y, 2 type, 3 fuse, 4 power, 5 is 1 for a bomb, 6 is 1 for kick.
      */
     int[][] bombs;
     int[] bombCount;
     byte[][] flames;
     int[] flameCount;

    public void markBomb(int gridX, int gridY, int type, int fuse, int power, boolean isBomb, boolean kick) {
        // Skips cells that already hold an entry, and cells owned by the exit.
        if(blocked[gridX][gridY] >=0 ){
            return;
        }
        if(owners[gridX][gridY] == GameWorld.exitOwner){
            return;
        }

        // bombCells must also be -1 for that cell. When the list already holds maxBombs (20)
        // entries, the call is dropped without any signal.
        if (bombCells[gridX][gridY] == -1 && bombCount[0] < maxBombs) {
            bombs[bombCount[0]][0] = gridX;
            bombs[bombCount[0]][1] = gridY;
            bombs[bombCount[0]][2] = type;
            bombs[bombCount[0]][3] = fuse;
            bombs[bombCount[0]][4] = power;
            if(isBomb){
                // Both 1 and 0 count as occupied for the blocked check above and for shortenFuse.
                blocked[gridX][gridY] = 1;
                bombs[bombCount[0]][5] = 1;
            }else{
                blocked[gridX][gridY] = 0;
                bombs[bombCount[0]][5] = 0;
            }
            if(kick){
                bombs[bombCount[0]][6] = 1;
            }else{
                bombs[bombCount[0]][6] = 0;
            }
            bombCount[0]++;
        }
    }

    public void addFlame(int bombgridX, int bombgridY, byte phase, byte power, byte wave) {
        if (flameCount[0] >= maxFlames) {
            return;
        }
        // flamesOnCell counts overlapping flames per cell, and removeFlame decrements it, so each
        // removal must match one addFlame. blastPower keeps only the latest wave.
        flamesOnCell[bombgridX][bombgridY]++;
        blastPower[bombgridX][bombgridY] = wave;

        flames[flameCount[0]][0] = (byte) bombgridX;
        flames[flameCount[0]][1] = (byte) bombgridY;
        flames[flameCount[0]][2] = phase;
        flames[flameCount[0]][3] = power;
        flames[flameCount[0]][4] = phaseZero;
        flames[flameCount[0]][5] = phaseZero;
        flames[flameCount[0]][6] = phaseZero;

        flameCount[0]++;
    }

    /**
     * Lowers the cell's overlap count before the row is overwritten, so each call must match one
     * earlier addFlame. For example, with 5 flames and index 1, rows 2..4 move to 1..3 and the
     * count becomes 4.
     */
    public void removeFlame(int index) {
        flamesOnCell[flames[index][0]][flames[index][1]]--;
        if (index == flameCount[0] - 1) {
            flameCount[0]--;
        } else {
            for (int i = index; i < flameCount[0] - 1; i++) {
                for (int j = 0; j < 7; j++) {
                    flames[i][j] = flames[i + 1][j];
                }
            }
            flameCount[0]--;
        }
    }

    public void removeBomb(int index) {
        // Resetting the cell to -1 lets markBomb place a new entry there again.
        blocked[bombs[index][0]][bombs[index][1]] = -1;
        if (index != bombCount[0] - 1) {
            for (int i = index; i < bombCount[0] - 1; i++) {
                for (int j = 0; j < 7; j++) {
                    bombs[i][j] = bombs[i + 1][j];
                }
            }
        }
        bombCount[0]--;
    }

    /**
     * Linear search that returns the first bomb on the cell, or -1 if there is none.
     */
    public int indexOfBomb(int bombgridX, int bombgridY) {
        int i = 0;
        for (i = 0; i < bombCount[0]; i++) {
            if (bombs[i][0] == bombgridX && bombs[i][1] == bombgridY) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only ever shortens a fuse and never lengthens it. The index found is kept in lastIndex. For
     * example, fuse 10 with t 3 becomes 3 and type becomes 1, while fuse 2 with t 3 stays
     * unchanged.
     */
    public void shortenFuse(int bombgridX, int bombgridY, int t) {
        if (blocked[bombgridX][bombgridY] >= 0) {
            lastIndex = indexOfBomb(bombgridX, bombgridY);
            if (bombs[lastIndex][3] > t) {
                bombs[lastIndex][3] = t;
                bombs[lastIndex][2] = 1;
            }
        }
    }

    public void explodeBomb(int index) {
        int cx = bombs[index][0];
        int cy = bombs[index][1];
        // The centre flame gets phase 1, power 0 and wave 1.
        addFlame(cx, cy, (byte) 1, (byte) phaseZero, (byte) 1);
        // Player coordinates are in pixels, and >>4 divides by 16 to get the cell, so playerX 37
        // maps to cell 2.
        if (((player.playerX)>>4) == cx && ((player.playerY)>>4) == cy) {
            player.setState(Player2.stateHurt, 1);
        }

        SoundManager.playTrack(1);
        // Calls the spawner with the unit offsets (-1,0), (1,0), (0,-1) and (0,1), passing the
        // bomb's power (column 4) and kick flag (column 6).
        spawner.spawnAt(cx, cy,-1, 0, bombs[index][4], bombs[index][6]);
        spawner.spawnAt(cx, cy, 1, 0, bombs[index][4], bombs[index][6]);
        spawner.spawnAt(cx, cy, 0, -1, bombs[index][4], bombs[index][6]);
        spawner.spawnAt(cx, cy, 0, 1, bombs[index][4], bombs[index][6]);

        // Does the same removal as removeBomb inline. A caller looping over bombs should not
        // advance its index after an explosion, because the next bomb has shifted into this slot.
        blocked[bombs[index][0]][bombs[index][1]] = -1;
        if (index != bombCount[0] - 1) {
            for (int i = index; i < bombCount[0] - 1; i++) {
                for (int j = 0; j < 7; j++) {
                    bombs[i][j] = bombs[i + 1][j];
                }
            }
        }
        bombCount[0]--;

    }

    /**
     * Removes every matching entry through removeBomb, which shifts the list while this loop keeps
     * counting.
     */
    public void removeBombAt(byte bx, byte by) {
        int i = 0;
        for (i = 0; i < bombCount[0]; i++) {
            if (bombs[i][0] == bx && bombs[i][1] == by) {
                removeBomb(i);
            }
        }
    }

    /**
     * Returns true only when the solid value for the cell is 3.
     */
    private final boolean isSolid(int index, int bx) {
        if (solid[index][bx] == 3) {
            return true;
        }
            return false;
    }
}
