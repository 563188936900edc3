/*
 * Starts the game: the first startApp builds one ChessCanvas, which later calls show again, and
 * destroy lets the game close itself.
 */
package com.chess;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ChessCanvas;

public final class Tmpmidlet extends MIDlet {
    private ChessCanvas canvas;

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new ChessCanvas(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Runs destroyApp(true) before notifyDestroyed, since the platform does not call destroyApp
     * when the MIDlet ends itself.
     */
    public void destroy() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
