/*
 * Carries a bomb's blast one arm at a time across the GameWorld board, changing its cells, score,
 * effects, flames and items directly.
 */
package hello;

/**
 * Spreads one arm of an explosion over the map of the GameWorld it belongs to.
 */
public class Spawner {

    private final GameWorld world;

    public Spawner(GameWorld world) {
        this.world = world;
    }

    /**
     * Walks power cells from (x, y) in the direction (dx, dy). A wall or the map edge stops the
     * arm; a crate breaks and stops it unless kick is 1; a bomb or mine is set off and stops it.
     * A flame on the player's cell hurts it in GameWorld.update, in the same tick.
     */
    public void spawnAt(int x, int y, int dx, int dy, int power, int kick) {
        BombBoard board = world.board;
        // step is the distance from the bomb and is passed on to the crate effect and the flame.
        for (int step = 1; step <= power; step++) {
            x += dx;
            y += dy;
            if (x < 0 || y < 0 || x >= board.bombCells.length || y >= board.bombCells[x].length
                    || board.bombCells[x][y] == GameWorld.tileWall) {
                return;
            }
            if (board.bombCells[x][y] == GameWorld.tileBrick) {
                board.bombCells[x][y] = -1;
                world.score += 10;
                // Each crate scores 10; the last argument is false only for the exit's crate.
                world.entities.addBomb(x, y, step, board.owners[x][y] != GameWorld.exitOwner);
                if (kick != 1) {
                    return;
                }
                continue;
            }
            // A value of 0 or more in blocked marks a bomb here.
            if (board.blocked[x][y] >= 0) {
                board.shortenFuse(x, y, 1);
                return;
            }
            board.addFlame(x, y, (byte) 1, (byte) step, (byte) 1);
            // A flame burns any item lying on its cell.
            int item = world.itemAt(x, y);
            if (item >= 0) {
                world.items.removeSprite(item);
            }
        }
    }
}
