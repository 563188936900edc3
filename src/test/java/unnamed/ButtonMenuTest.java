/*
 * Plays a game against the computer through the button menu on the right soft key, checking hint,
 * removal of black pieces and undo, and the messages shown when an entry can't be used. The canvas
 * and game are shared between the helpers, so remove needs a started game with red to move.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ButtonMenuTest {
    private ChessCanvas canvas;
    private ChessGame game;

    /**
     * The message is checked by its index, then dismissed with key 0 so later presses reach the
     * board.
     */
    private void assertMessage(int index) throws Exception {
        assertTrue(((Boolean) Phone.field(this.game, "showMessage")).booleanValue());
        assertEquals(index, ((Byte) Phone.field(this.game, "messageIndex")).byteValue());
        Phone.press(this.canvas, '0');
    }

    private int blackPieces() {
        int count = 0;
        for (int i = 0; i < 256; ++i) {
            // Codes above 17 are black pieces other than the king, whose code is 17.
            count += this.game.game.board.squares[i] > 17 ? 1 : 0;
        }
        return count;
    }

    /** Removes a black piece other than the king; the computer replies. */
    private void remove() throws Exception {
        int square = 0;
        // Takes the first such piece in square order; the board must still hold one.
        while (this.game.game.board.squares[square] <= 17) {
            ++square;
        }
        int ply = this.game.game.board.ply;
        int pieces = this.blackPieces();
        Phone.buttons(this.canvas, 1);
        Phone.cursorTo(this.canvas, square);
        Phone.press(this.canvas, Phone.FIRE);
        Phone.waitForTurn(this.game, ply + 1);
        assertEquals(pieces - 1, this.blackPieces());
        assertEquals(0, this.game.game.board.side);
    }

    @Test
    public void hintRemovalAndUndo() throws Exception {
        this.canvas = Phone.startAtMainMenu();
        Phone.press(this.canvas, Phone.FIRE);
        this.game = Phone.startGame(this.canvas);
        BoardGeometry board = this.game.game.board;
        Phone.buttons(this.canvas, 2);
        // Undo before any move shows message 1.
        this.assertMessage(1);
        Phone.buttons(this.canvas, 0);
        int hint = ((Integer) Phone.field(this.game, "pendingMove")).intValue();
        assertTrue(board.isLegalMove(hint));
        assertEquals(1, board.ply);
        // undo takes back the player's move and the computer's reply
        byte[] before = (byte[]) board.squares.clone();
        // Squares (4, 10) to (7, 10) are b2 to e2 in red's notation; ply 3 is the player's move
        // plus the reply.
        Phone.move(this.canvas, BoardGeometry.squareAt(4, 10), BoardGeometry.squareAt(7, 10));
        Phone.waitForTurn(this.game, 3);
        Phone.buttons(this.canvas, 2);
        assertEquals(1, board.ply);
        assertArrayEquals(before, board.squares);
        // three removals a game, kings excepted, then message 0
        Phone.buttons(this.canvas, 1);
        // (7, 3) is e9, black's king, which stays and uses none of the three removals.
        Phone.cursorTo(this.canvas, BoardGeometry.squareAt(7, 3));
        Phone.press(this.canvas, Phone.FIRE);
        assertEquals(17, board.squares[BoardGeometry.squareAt(7, 3)]);
        assertEquals(3, ChessGame.undoCount);
        // The right soft key leaves removal mode.
        Phone.press(this.canvas, Phone.SOFT_RIGHT);
        assertFalse(((Boolean) Phone.field(this.game, "deleteMode")).booleanValue());
        this.remove();
        this.remove();
        byte[] beforeLast = (byte[]) board.squares.clone();
        this.remove();
        assertEquals(0, ChessGame.undoCount);
        // A fourth removal shows message 0.
        Phone.buttons(this.canvas, 1);
        this.assertMessage(0);
        // undo after a removal takes back the reply and gives the removal back
        Phone.buttons(this.canvas, 2);
        assertArrayEquals(beforeLast, board.squares);
        assertEquals(1, ChessGame.undoCount);
        assertEquals(0, board.side);
        // after a restart no removal of the last game comes back: undo takes back move and reply
        Phone.pause(this.canvas, 5);
        Phone.waitForIntro(this.game);
        Phone.move(this.canvas, BoardGeometry.squareAt(4, 10), BoardGeometry.squareAt(7, 10));
        Phone.waitForTurn(this.game, 3);
        Phone.buttons(this.canvas, 2);
        assertEquals(1, board.ply);
        assertArrayEquals(before, board.squares);
    }
}
