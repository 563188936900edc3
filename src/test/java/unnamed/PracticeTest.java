/*
 * Drives a practice game through key presses on one canvas shared by both tests, with
 * Phone.startGame handing back the running game whose board, hints and result are checked. Each
 * test first calls setScreen with 3, so it starts from the main menu whatever the other test left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PracticeTest {
    private static ChessCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Phone.startAtMainMenu();
    }

    @Test
    public void practiceGameAtTheChosenLevelPlaysMovesAndEndsWithTheResultBanner() throws Exception {
        canvas.setScreen((byte) 3);
        Phone.press(canvas, Phone.FIRE);
        assertEquals(8, canvas.screen);
        // Three presses down and one right leave computerLevel at 1, and the started game's search
        // depth follows it as 1.
        Phone.press(canvas, Phone.DOWN, 3);
        Phone.press(canvas, Phone.RIGHT);
        assertEquals(1, canvas.computerLevel);
        ChessGame game = Phone.startGame(canvas);
        assertEquals(99, canvas.screen);
        assertEquals(1, game.game.board.depth);
        // the red cannon on file 4 is selected, its destinations marked, and moved to the middle file
        Phone.cursorTo(canvas, BoardGeometry.squareAt(4, 10));
        Phone.press(canvas, Phone.FIRE);
        // Selecting the piece fills hintGrid with 1 at its reachable squares and leaves 0
        // elsewhere.
        assertEquals(1, game.hintGrid[4][7]);
        assertEquals(1, game.hintGrid[1][4]);
        assertEquals(0, game.hintGrid[2][8]);
        Phone.cursorTo(canvas, BoardGeometry.squareAt(7, 10));
        Phone.press(canvas, Phone.FIRE);
        Phone.waitForTurn(game, 3);
        assertEquals(14, game.game.board.squares[BoardGeometry.squareAt(7, 10)]);
        assertEquals(0, game.game.board.squares[BoardGeometry.squareAt(4, 10)]);
        assertEquals(0, game.game.board.side);
        // an illegal move is refused
        Phone.move(canvas, BoardGeometry.squareAt(3, 12), BoardGeometry.squareAt(4, 11));
        assertEquals(3, game.game.board.ply);
        Phone.setUpMateInOne(game);
        Phone.move(canvas, BoardGeometry.squareAt(3, 8), BoardGeometry.squareAt(3, 3));
        Phone.waitForTurn(game, 100);
        // After the mate-in-one setup and the mating move, gameResult becomes 1, and key 7 then
        // returns to the main menu.
        assertEquals(1, game.gameResult);
        Phone.press(canvas, '7');
        assertEquals(3, canvas.screen);
    }

    @Test
    public void withComputerFirstTheComputerOpensAsRed() throws Exception {
        canvas.setScreen((byte) 3);
        Phone.press(canvas, Phone.FIRE);
        // Pressed on the first row without moving down, RIGHT turns on computerFirst; the computer
        // then moves first, the static flipBoard is set and side 1 is to move.
        Phone.press(canvas, Phone.RIGHT);
        assertTrue(canvas.computerFirst);
        ChessGame game = Phone.startGame(canvas);
        Phone.waitForTurn(game, 2);
        assertTrue(ChessGame.flipBoard);
        assertEquals(1, game.game.board.side);
    }
}
