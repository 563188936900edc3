/*
 * Runs the computer's search on small boards and checks that it finds mates and free captures,
 * repeats its choice, reports 0 when no move exists, and leaves the board, side and ply as it
 * found them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameContextTest {

    private static GameContext player(BoardGeometry b, int level) {
        GameContext g = new GameContext();
        g.board = b;
        // The level is set as the board's depth.
        b.depth = level;
        return g;
    }

    @Test
    public void findsMateInOneAtLevelZeroAndLeavesTheBoardAsFound() {
        BoardGeometry b = BoardGeometryTest.board("Kd0 Ra8 Rb7 ke9 pa4", 1);
        // a black move first, so that the search has history to leave alone
        assertTrue(b.makeMove(BoardGeometryTest.mv("a4a3")));
        byte[] before = (byte[]) b.squares.clone();
        GameContext g = player(b, 0);
        g.search();
        assertArrayEquals(before, b.squares);
        assertEquals(0, b.side);
        assertEquals(2, b.ply);
        int best = g.bestMove;
        assertTrue(b.makeMove(best));
        assertTrue(b.isCheckmate());
        b.undoMove();
        b.undoMove();
        // Two undos take back the mate and black's a4a3, so the black pawn, code 23, is back on
        // a4.
        assertEquals(17 + 6, b.squares[BoardGeometryTest.sq("a4")]);
        assertEquals(1, b.side);
    }

    @Test
    public void levelTwoAnswersTheOpeningQuicklyAndTheSameEachTime() {
        BoardGeometry b = new BoardGeometry();
        b.setup(0, 0, 0, false);
        GameContext g = player(b, 2);
        long t = System.currentTimeMillis();
        g.search();
        // Level 2 must answer the opening within 3 seconds, and a second search must pick the same
        // move.
        assertTrue(System.currentTimeMillis() - t < 3000);
        int best = g.bestMove;
        assertTrue(b.isLegalMove(best));
        g.search();
        assertEquals(best, g.bestMove);
    }

    @Test
    public void blackTakesAFreeRook() {
        BoardGeometry b = BoardGeometryTest.board("Kd0 Ra5 Pc6 ke9 ra9 ae8", 1);
        GameContext g = player(b, 0);
        g.search();
        // The rook on a9 takes the rook on a5 down a file with a8 to a6 empty.
        assertEquals(BoardGeometryTest.mv("a9a5"), g.bestMove);
    }

    @Test
    public void noMoveLeavesBestMoveZero() {
        BoardGeometry b = BoardGeometryTest.board("Kd0 Ra9 Rb8 ke9", 1);
        GameContext g = player(b, 1);
        g.bestMove = 1234;
        g.search();
        assertEquals(0, g.bestMove);
    }
}
