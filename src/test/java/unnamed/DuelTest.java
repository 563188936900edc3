/*
 * In duel mode both sides are moved by hand on one phone; checks that undo asks the opponent, that
 * a no keeps the moves and a yes takes both back, and that resigning gives the game to the other
 * side.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DuelTest {
    @Test
    public void bothSidesMoveByHandUndoNeedsTheOpponentsYesAndResignEndsTheGame() throws Exception {
        ChessCanvas canvas = Phone.startAtMainMenu();
        Phone.press(canvas, Phone.DOWN);
        Phone.press(canvas, Phone.FIRE);
        assertTrue(ChessCanvas.duelMode);
        ChessGame game = Phone.startGame(canvas);
        BoardGeometry board = game.game.board;
        Phone.move(canvas, BoardGeometry.squareAt(4, 10), BoardGeometry.squareAt(7, 10));
        Phone.waitForTurn(game, 2);
        assertEquals(1, board.side);
        // (4, 3) to (5, 5) is black's knight from b9 to c7; 20 is a black knight's code.
        Phone.move(canvas, BoardGeometry.squareAt(4, 3), BoardGeometry.squareAt(5, 5));
        Phone.waitForTurn(game, 3);
        assertEquals(20, board.squares[BoardGeometry.squareAt(5, 5)]);
        // undo: the opponent says no, then yes
        Phone.press(canvas, Phone.SOFT_RIGHT);
        Phone.press(canvas, Phone.DOWN, 2);
        Phone.press(canvas, Phone.FIRE);
        Phone.press(canvas, Phone.SOFT_RIGHT);
        assertEquals(3, board.ply);
        // The menu opens again on undo, so no DOWN presses come before fire.
        Phone.press(canvas, Phone.SOFT_RIGHT);
        Phone.press(canvas, Phone.FIRE);
        Phone.press(canvas, Phone.SOFT_LEFT);
        assertEquals(1, board.ply);
        assertEquals(0, board.side);
        assertEquals(14, board.squares[BoardGeometry.squareAt(4, 10)]);
        assertEquals(20, board.squares[BoardGeometry.squareAt(4, 3)]);
        // resign for the side to move (red): black wins
        Phone.press(canvas, Phone.SOFT_RIGHT);
        // One UP from undo reaches resign.
        Phone.press(canvas, Phone.UP);
        Phone.press(canvas, Phone.FIRE);
        assertEquals(2, game.gameResult);
        assertEquals(3, ((Integer) Phone.field(game, "phase")).intValue());
    }
}
