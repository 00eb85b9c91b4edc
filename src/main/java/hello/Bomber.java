/*
 * Serves as the MIDlet entry point: the constructor starts the game loop, startApp shows the
 * canvas and requests a repaint, and both pause and destroy pause the game.
 */
package hello;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet: creates the image loader and the game canvas.
 */
public class Bomber extends MIDlet {

    private GameCanvas view;

    public Bomber() {
        new ImageLoader();
        view = new GameCanvas(this);
        view.startGameLoop();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(view);
        view.requestRepaint();
    }

    public void pauseApp() {
        view.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        view.pauseGame();
    }

    void exitGame() {
        // destroyApp runs first so the game is paused before notifyDestroyed ends the MIDlet.
        destroyApp(true);
        notifyDestroyed();
    }
}
