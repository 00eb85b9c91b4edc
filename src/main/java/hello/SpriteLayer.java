/*
 * Keeps up to 10 item sprites in a byte table with one row per sprite, holding the x and y cell,
 * kind and frame. All sprites are drawn from one horizontal strip image of 16×16 frames loaded in
 * the constructor. advanceFrame steps the bobbing index through yOffsets, and drawOnMap draws
 * strip frame 13 at the cell and then the kind's frame 4 pixels higher, shifted by the current bob
 * offset.
 */
package hello;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteLayer {
    
    private static final int slotX = 0;
    private static final int slotY = 1;
    private static final int slotKind = 2;
    private static final int slotFrame = 3;
    private static final int slotExtra = 4;
    
    private static final int maxSprites = 10;
    
    private static final int kindNone = 0;
    private static final int kindNormal = 1;
    private static final int kindFlash = 2;
    private static final int kindFast = 3;
    private static final int kindSlow = 4;
    private static final int kindBig = 5;
    private static final int kindSmall = 6;
    private static final int kindHidden = 7;
    private static final int kindBoss = 8;
    /**
     * The table holds 24 steps that go from 0 up to -2, back through 0 to +2, and back again, so
     * the bobbing repeats every 24 calls to advanceFrame.
     */
    private static final byte[] yOffsets = { 0, 0, -1, -1, -1, -2, -2, -2, -2, -1, -1, -1, 0, 0, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1 };
    byte[][] sprites;
    int[] spriteCount;
    
    public Image image = null;
    
    public SpriteLayer(){
       try {
            image = ImageLoader.load("item.png");
            System.gc();
        } catch(Exception e){
            System.out.println(e.toString());
        }
    }
    
    public void advanceFrame(int i) {
        sprites[i][slotFrame]++;
        if (sprites[i][slotFrame] >= yOffsets.length) {
            sprites[i][slotFrame] = 0;
        }
    }
    
    public void drawOnMap(Graphics g, int offsetX, int i) {
         // Cell coordinates are multiplied by 16 through <<4, so cell 3 becomes 48 pixels. Only x
         // has the scroll offset subtracted.
         drawFrame(g, image,
                (sprites[i][slotX] <<4) - offsetX,
                (sprites[i][slotY] <<4),
                16, 16, 13);
         drawFrame(g, image,
                (sprites[i][slotX] <<4) - offsetX,
                (sprites[i][slotY] <<4)
                    + yOffsets[sprites[i][slotFrame]] - (16 >> 2),
                16, 16, sprites[i][slotKind]);
    }

    public void drawSprite(Graphics g, int x, int y, int spriteIndex) {
        drawFrame(g, image, x, y, 16, 16, spriteIndex);
    }

    public void addSprite(int x, int y, int kind) {
        // Calls are ignored once 10 sprites exist. Values are cast to byte.
        if (spriteCount[0] >= maxSprites) {
            return;
        }
        sprites[spriteCount[0]][slotX] = (byte) x;
        sprites[spriteCount[0]][slotY] = (byte) y;
        sprites[spriteCount[0]][slotKind] = (byte) kind;
        sprites[spriteCount[0]][slotFrame] = 0;
        spriteCount[0]++;
    }

    public void removeSprite(int index) {
        if (index != spriteCount[0] - 1) {
            for (int i = index; i < spriteCount[0] - 1; i++) {
                // Copies the four columns x, y, kind and frame of each later row down by one.
                for (int j = 0; j < 4; j++) {
                    sprites[i][j] = sprites[i + 1][j];
                }
            }
        }
        spriteCount[0]--;
    }

    private void drawFrame(Graphics g, Image image, int x, int y, int width, int height, int frameIndex) {
        final int oldClipWidth = g.getClipWidth();
        final int oldClipHeight = g.getClipHeight();
        // Clips to the frame's box and draws the strip shifted left by frameIndex*width so only
        // that frame shows through. For example, frame 5 at x 32 draws the strip at -48.
        g.setClip(x, y, width, height);
        g.drawImage(image, x - (frameIndex * width), y, 0);
        // Sets the clip back to origin (0,0) with the old clip width and height.
        g.setClip(0, 0, oldClipWidth, oldClipHeight);
    }

}
