/*
 * Plays a short game, saves it in slot 1 from the pause menu, returns to the main menu's load
 * screen and loads it, checking the board, the slot record and static game state against what was
 * saved. A second round repeats this with the computer opening, to check that the side to move
 * survives loading. The private helper holds the key sequence both rounds share.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class SaveTest {
    @Test
    public void aGameSavedFromThePauseMenuLoadsFromTheMainMenuAsItWas() throws Exception {
        ChessCanvas canvas = Phone.startAtMainMenu();
        Phone.press(canvas, Phone.FIRE);
        Phone.press(canvas, Phone.DOWN, 3);
        // Three presses down and two right choose the level that later shows as search depth 2.
        Phone.press(canvas, Phone.RIGHT, 2);
        ChessGame game = Phone.startGame(canvas);
        Phone.move(canvas, BoardGeometry.squareAt(4, 10), BoardGeometry.squareAt(7, 10));
        Phone.waitForTurn(game, 3);
        Phone.buttons(canvas, 1);
        Phone.cursorTo(canvas, BoardGeometry.squareAt(3, 3));
        Phone.press(canvas, Phone.FIRE);
        Phone.waitForTurn(game, 4);
        saveInSlot1AndOpenTheLoadScreen(canvas);
        SaveData slots = (SaveData) Phone.field(canvas, "saveData");
        assertTrue(slots.slotUsed[0]);
        assertFalse(slots.slotUsed[1]);
        // The slot's first time field holds the current year, so saving stamps the slot with the
        // date.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), slots.slotTimes[0][0]);
        assertFalse(ChessGame.conquestFlags[0]);
        // These statics are set to other values before loading, so the asserts below show that
        // loading replaces them: undoCount becomes 2 and duelMode false.
        ChessCanvas.duelMode = true;
        ChessGame.undoCount = 3;
        Phone.press(canvas, Phone.FIRE);
        assertEquals(99, canvas.screen);
        ChessGame loaded = Phone.game(canvas);
        assertNotSame(game, loaded);
        assertArrayEquals(game.game.board.squares, loaded.game.board.squares);
        assertEquals(0, loaded.game.board.squares[BoardGeometry.squareAt(3, 3)]);
        assertEquals(game.blackSlot, loaded.blackSlot);
        assertEquals(2, ChessGame.undoCount);
        assertFalse(ChessGame.flipBoard);
        assertFalse(ChessCanvas.duelMode);
        assertEquals(2, loaded.game.board.depth);
        // a computer-first game saved at the player's turn loads with black, the player, to move
        Phone.waitForIntro(loaded);
        Phone.pause(canvas, 6);
        Phone.press(canvas, Phone.FIRE);
        Phone.press(canvas, Phone.FIRE);
        Phone.press(canvas, Phone.RIGHT);
        assertTrue(canvas.computerFirst);
        game = Phone.startGame(canvas);
        Phone.waitForTurn(game, 2);
        Phone.move(canvas, BoardGeometry.squareAt(4, 5), BoardGeometry.squareAt(7, 5));
        Phone.waitForTurn(game, 4);
        saveInSlot1AndOpenTheLoadScreen(canvas);
        Phone.press(canvas, Phone.FIRE);
        loaded = Phone.game(canvas);
        assertEquals(1, loaded.game.board.side);
        Phone.waitForIntro(loaded);
        // After the player's move the square holds 22, and once the computer has replied, side is
        // 1 again.
        Phone.move(canvas, BoardGeometry.squareAt(10, 5), BoardGeometry.squareAt(10, 4));
        assertEquals(22, loaded.game.board.squares[BoardGeometry.squareAt(10, 4)]);
        Phone.waitForTurn(loaded, 3);
        assertEquals(1, loaded.game.board.side);
    }

    /** Saves the running game in slot 1 from the pause menu, leaves it and opens the main menu's load screen. */
    private static void saveInSlot1AndOpenTheLoadScreen(ChessCanvas canvas) throws Exception {
        Phone.pause(canvas, 1);
        Phone.press(canvas, Phone.FIRE);
        Phone.press(canvas, Phone.SOFT_RIGHT);
        // Pause item 6 followed by FIRE leaves the game for the main menu, screen 3.
        Phone.pause(canvas, 6);
        Phone.press(canvas, Phone.FIRE);
        assertEquals(3, canvas.screen);
        Phone.press(canvas, Phone.DOWN, 2);
        Phone.press(canvas, Phone.FIRE);
        assertEquals(19, canvas.screen);
    }
}
