/*
 * Runs entries 0 to 7 of the pause menu in a game against the computer and checks their screens
 * and stored settings, then hides and shows the canvas, restarts, and leaves a stage game through
 * the confirmation. Canvas and game are shared between steps, so each step expects the screen the
 * one before it left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {
    private ChessCanvas canvas;
    private ChessGame game;

    @Test
    public void everyEntryOfThePauseMenuAndHidingTheGame() throws Exception {
        this.canvas = Phone.startAtMainMenu();
        Phone.press(this.canvas, Phone.FIRE);
        this.game = Phone.startGame(this.canvas);
        Phone.move(this.canvas, BoardGeometry.squareAt(4, 10), BoardGeometry.squareAt(7, 10));
        Phone.waitForTurn(this.game, 3);
        Phone.pause(this.canvas, 0);
        assertFalse(ChessGame.menuOpen);
        Phone.pause(this.canvas, 2);
        assertTrue(Settings.musicOn);
        // Settings slot 3 stores 0 while music is on and 1 once it is off.
        assertEquals(0, SaveData.loadSettings()[3]);
        Phone.pause(this.canvas, 2);
        assertFalse(Settings.musicOn);
        assertEquals(1, SaveData.loadSettings()[3]);
        Phone.pause(this.canvas, 3);
        assertFalse(this.canvas.animationOn);
        Phone.pause(this.canvas, 4);
        assertEquals(23, this.canvas.screen);
        // 99 is the game screen that the right soft key returns to from each sub-screen.
        Phone.press(this.canvas, Phone.SOFT_RIGHT);
        assertEquals(99, this.canvas.screen);
        Phone.pause(this.canvas, 1);
        assertTrue(((Boolean) Phone.field(this.game, "inSaveSlots")).booleanValue());
        // Leaving the save slots keeps the pause menu open.
        Phone.press(this.canvas, Phone.SOFT_RIGHT);
        assertTrue(ChessGame.menuOpen);
        Phone.pause(this.canvas, 7);
        assertEquals(100, this.canvas.screen);
        Phone.press(this.canvas, Phone.SOFT_RIGHT);
        assertEquals(99, this.canvas.screen);
        // hidden and shown again: the "press a key" overlay, then a key goes on where it was, and
        // with music off no tune starts
        this.canvas.hideNotify();
        this.canvas.showNotify();
        assertTrue(((Boolean) Phone.field(this.canvas, "hidden")).booleanValue());
        Phone.press(this.canvas, '5');
        assertFalse(((Boolean) Phone.field(this.canvas, "hidden")).booleanValue());
        // No player exists, as music was turned off above.
        assertNull(Settings.player);
        assertEquals(99, this.canvas.screen);
        assertEquals(3, this.game.game.board.ply);
        Phone.pause(this.canvas, 5);
        // Entry 5 restarts, so ply goes back to 1.
        assertEquals(1, this.game.game.board.ply);
        Phone.waitForIntro(this.game);
        Phone.pause(this.canvas, 6);
        assertEquals(22, this.canvas.screen);
        Phone.press(this.canvas, Phone.SOFT_RIGHT);
        assertEquals(99, this.canvas.screen);
        // leaving a stage game through the confirmation records it as lost
        ChessCanvas.selectedStage = 2;
        this.canvas.setScreen((byte) 12);
        // Key 3 on screen 12 starts the stage game for selectedStage 2, game id 2 here.
        Phone.press(this.canvas, '3');
        this.game = Phone.game(this.canvas);
        assertEquals(2, this.game.oldGameId);
        Phone.waitForIntro(this.game);
        Phone.pause(this.canvas, 6);
        Phone.press(this.canvas, Phone.FIRE);
        assertEquals(3, this.canvas.screen);
        // The loss is kept in slot 1 of stage 2's scores while slot 0 stays 0.
        assertEquals(1, SaveData.stageScores(2)[1]);
        assertEquals(0, SaveData.stageScores(2)[0]);
    }
}
