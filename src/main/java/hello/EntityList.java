/*
 * Manages up to 100 short-lived entities, each stored as a row of 8 shorts: 0 x, 1 y, 2 direction
 * or health, 4 state, 5 timer, and 6 and 7 as counters or flags. The add methods create entries in
 * different states. update advances one entry per call according to its state and marks a finished
 * entry with deadState, and removeEntity compacts the list by shifting later rows. rollDrop picks
 * items that addBomb hands to the sprite renderer, which must be assigned before any drop happens.
 * The counts are kept in element 0 of one-element arrays.
 */
package hello;

public class EntityList {
    private static final byte stateArmed = 1;
    private static final byte stateFusing = 2;
    private static final byte stateExploding = 3;
    private static final byte stateDone = 4;
    //solid cell types
    private static final int cellEmpty  = 0; 
    private static final int cellWall   = 1;  
    private static final int cellCrate  = 2;  
    private static final int cellBomb   = 3;  
    private static final int cellBlast  = 4;  
    private static final int cellItem   = 5;  
    private static final int cellDoor   = 6;  
    private static final int cellExit   = 7;   
    private static final int cellStart  = 8; 
    private static final byte moveLeft = 1;
    private static final byte moveRight = 2;
    private static final byte moveUp = 3;
    private static final byte moveDown = 4;
    private static final int maxEntities = 100;
    /**
     * Equals 99. update's switch has no case for it, so a dead entry is left unchanged by update.
     */
    private static final byte deadState = stateDone + 95;

    SpriteLayer renderer = null;
    private int lastDrop = -1;
    byte[][] tileMap;
    byte[][] tileFlags;
    byte[][] tileHeights;
    byte[][] tileLayers;
    short[][] entities;
    int[] entityCount;
    byte[] levelIndex;
    short[] spawnCount;
    /**
     * These are cumulative percent cut-offs against a roll of 0..99. Below 5 uses row 0, 5..9 uses
     * row 1, 10..29 uses row 2, and 30 or above drops nothing.
     */
    byte[] thresholds = {5,10,30};

    /**
     * Indexed as [levelIndex[0]][row][one of six columns].
     */
    byte[][][] dropTable = {{{5,3,1,5,3,1},{4,4,4,4,4,4},{2,7,2,7,2,7}},
                            {{5,3,1,6,8,5},{4,4,4,4,4,4},{2,7,2,7,2,7}},
                            {{5,3,1,6,8,5},{4,4,4,4,4,4},{2,7,2,7,2,7}}
                                          };

    // Picks a random drop, or -1 when nothing drops or it would repeat the last one.
    public int rollDrop() {
        int rng = RandomUtil.nextInt(100);
        int i = 0;
        for (i = 0; i < 3; i++) {
            // Rows are checked in order. For example, a roll of 7 fails 5 > 7 but passes 10 > 7,
            // so one of row 1's six entries is picked.
            if (thresholds[i] > rng) {
                byte result = dropTable[levelIndex[0]][i][RandomUtil.nextInt(6)];
                // A repeat of the previous drop gives nothing and leaves lastDrop unchanged, so
                // the same drop never comes twice in a row.
                if(result == lastDrop){
                    return -1;
                }else{
                    lastDrop = result;
                    return result;
                }
            }
        }
        return -1;
    }

    public void addBomb(final int x, final int y, final int power, final boolean drop) {
        // When the list is full, no sound plays and no drop is rolled.
        if(entityCount[0] >= maxEntities){
            return;
        }
        SoundManager.playTrack(1);

        if(drop == true){
            int kind = rollDrop();
            if(kind >= 0){
                renderer.addSprite(x, y, kind);
            }
        }
        // The casts through byte wrap x and y into -128..127, so 200 becomes -56.
        entities[entityCount[0]][0] = (short)(byte)x; 
        entities[entityCount[0]][1] = (short)(byte)y; 
        entities[entityCount[0]][4] = stateArmed;    
        // Power is stored as the timer that update counts down in the armed state.
        entities[entityCount[0]][5] = (short)(byte) power;
        entities[entityCount[0]][6] = 0;
        entities[entityCount[0]][7] = 0;
        entityCount[0]++;
        // spawnCount grows only here, not in the other add methods.
        spawnCount[0]++;
    }

    public void addCrate(final int x, final int y, final int health) {
        if(entityCount[0] >= maxEntities){
            return;
        }
        entities[entityCount[0]][0] = (short)(byte) x;      
        entities[entityCount[0]][1] = (short)(byte) y;      
        entities[entityCount[0]][2] = (short)(byte) health; 
        entities[entityCount[0]][4] = stateFusing;    
        // update counts this timer down from 10 to 0 and marks the entry dead on the next tick,
        // which takes 11 updates in all.
        entities[entityCount[0]][5] = 10; //timer threshold
        entities[entityCount[0]][6] = 0; 
        entityCount[0]++;
    }

    public void addFuse(final int x, final int y) {
        if (entityCount[0] >= maxEntities) {
            return;
        }
        // The full-list check above also blocks this merge when there are already 100 entries.
        int idx = findEntity(x, y, stateExploding);
        if (idx > -1) {
            // Reuses an exploding entry on the same cell by rewriting its timer from the low two
            // bits. A low value of 0 or 1 gives 4 or 5, and 2 or 3 gives 6 or 7, so 20 (low bits
            // 0) becomes 4.
            if ((entities[idx][5] & 0x03) <= stateArmed) {
                entities[idx][5] = (short) (byte) (4 + (entities[idx][5] & 0x03));
            } else {
                entities[idx][5] = (short) (byte) (6 + ((entities[idx][5] & 0x03) - 2));
            }
        } else {
            entities[entityCount[0]][0] = (short) (byte) x;
            entities[entityCount[0]][1] = (short) (byte) y;
            entities[entityCount[0]][4] = stateExploding;
            entities[entityCount[0]][5] = 20;
            entityCount[0]++;
        }
    }

    public void addMover(int x, int y, int dir, int variant) {
        if (entityCount[0] >= maxEntities) {
            return;
        }
        // Unlike the other add methods, x and y are stored without the byte wrap.
        entities[entityCount[0]][0] = (short) x;      
        entities[entityCount[0]][1] = (short) y;      
        entities[entityCount[0]][2] = (short) (byte) dir; 
        entities[entityCount[0]][4] = stateDone;    
        entities[entityCount[0]][5] = 30;

        entities[entityCount[0]][6] = (short) (byte) variant;
        // Column 7 is the visibility flag that update clears on blink ticks.
        entities[entityCount[0]][7] = 1; 
        entityCount[0]++;
    }

    public int findEntity(int x, int y, byte kind) {
        int i = 0;
        for (i = 0; i < entityCount[0]; i++) {
            if ((entities[i][4] == kind) && (entities[i][0] == x) && (entities[i][1] == y)) {
                return i;
            }
        }
        return -1;
    }
    public void update(int idx) {
        switch (entities[idx][4]) {
            case stateArmed: {
                // The timer stops falling at -100. From the first tick it is negative, every third
                // tick raises column 6, and the entry dies when column 6 reaches 8. With power p
                // the entry therefore dies on tick p+24.
                if (entities[idx][5] > -100) {
                    entities[idx][5]--;
                }
                if (entities[idx][5] < 0) {
                    entities[idx][7]++;
                    if (entities[idx][7] > 2) {
                        entities[idx][6]++;
                        entities[idx][7] = 0;
                    }
                    if (entities[idx][6] >=8){
                        entities[idx][4] = deadState;  
                    }
                }
                break;
            }
            case stateFusing: {
                if (entities[idx][5] > 0) {
                    entities[idx][5]--;
                } else {
                    entities[idx][4] = deadState;  
                }
                break;
            }
            case stateExploding: {
                entities[idx][5]--;
                if (entities[idx][5] <= 0) {
                    entities[idx][4] = deadState;  
                }
                break;
            }
            case stateDone: {
                // The position step below runs even on the tick that marks the entry dead.
                entities[idx][5]--;
                if (entities[idx][5] <= 0) {
                    entities[idx][4] = deadState;  
                }

                entities[idx][7] = 1;
                // blink: hidden on every third tick in 11..20, every second tick in 1..10
                short time = entities[idx][5];
                if(time > 10 && time  <= 20){
                    if(time % 3 == 0 ){
                        entities[idx][7] = 0;
                    }
                }
                if(time > 0 && time  <= 10){
                    if(time % 2 == 0 ){
                        entities[idx][7] = 0;
                    }
                }
                // Any other direction value does not move.
                switch (entities[idx][2]) {
                    case moveLeft: {
                        entities[idx][0]--;
                        // Moves two units per tick while time is above 20 and one unit after that.
                        // Starting from 30, that gives 9 fast ticks (29..21) and 21 slow ticks
                        // (20..0).
                        if (time > 20) {
                            entities[idx][0]--;
                        }
                        break;
                    }
                    case moveRight: {
                        entities[idx][0]++;
                        if (time > 20) {
                            entities[idx][0]++;
                        }
                        break;
                    }
                    case moveUp: {
                        entities[idx][1]--;
                        if (time > 20) {
                            entities[idx][1]--;
                        }
                        break;
                    }
                    case moveDown: {
                        entities[idx][1]++;
                        if (time > 20) {
                            entities[idx][1]++;
                        }
                        break;
                    }
                }
 break;}
        }
    }

    /**
     * Shifts all 8 columns of each later row down by one, so later indices drop by one.
     */
    public void removeEntity(int index) {
        if (index != entityCount[0] - 1) {
            for (int i = index; i < entityCount[0] - 1; i++) {
                for (int j = 0; j < 8; j++) {
                    entities[i][j] = entities[i + 1][j];
                }
            }
        }
        entityCount[0]--;
    }
}
