/*
 * Holds the player's position, lives, health, weapon and bomb count, and changes them through
 * pickups and states. addItem applies an item kind and hasItem searches the kept kinds. setState
 * charges damage once per hurt spell, which GameWorld ends after hurtTicks updates.
 */
package hello;

/**
 * The player: pixel position of the sprite's centre, what it carries, and the items it keeps
 * (kinds 3 and 7, once each, so that loadScore can hand them back through addItem).
 */
public class Player2 {

    static final int fullHealth = 80;
    private static final int maxLevel = 5;
    /** State set by a flame; it lasts hurtTicks ticks, with no further harm. */
    static final int stateHurt = 15;
    static final int hurtTicks = 30;

    EntityList entityList;

    int playerX;
    int playerY;
    byte lives;
    int health;
    byte weaponType;
    byte weaponLevel;
    byte bombs;
    int[] itemCounts = new int[1];
    int[][] items = new int[2][1];
    int state;
    int stateTime;

    public void addItem(int kind) {
        // Kinds 1 and 2 raise bombs or weapon level by one up to 5, kinds 5 and 6 set them to 5, 4
        // refills health and 8 adds a life. Unknown kinds do nothing.
        switch (kind) {
            case 1:
                if (bombs < maxLevel) {
                    bombs++;
                }
                break;
            case 2:
                if (weaponLevel < maxLevel) {
                    weaponLevel++;
                }
                break;
            case 4:
                health = fullHealth;
                break;
            case 5:
                weaponLevel = maxLevel;
                break;
            case 6:
                bombs = maxLevel;
                break;
            case 8:
                lives++;
                break;
            case 3:
            case 7:
                if (!hasItem(kind)) {
                    // Room for two kept items is enough, as only kinds 3 and 7 are stored, each
                    // once.
                    items[itemCounts[0]][0] = kind;
                    itemCounts[0]++;
                }
                break;
        }
    }

    public boolean hasItem(int kind) {
        for (int i = 0; i < itemCounts[0]; i++) {
            if (items[i][0] == kind) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enters a state, with its tick count starting at time. Entering stateHurt costs 20 health,
     * plays the hit sound and shows the health left; while hurt, the player takes no further harm.
     */
    public void setState(int state, int time) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        stateTime = time;
        if (state == stateHurt) {
            // Health can go below zero. From 80, four hits bring it to 0, and GameWorld takes
            // health of 0 or less as death.
            health -= 20;
            SoundManager.playTrack(2);
            entityList.addCrate(playerX >> 4, playerY >> 4, health);
        }
    }
}
