/*
 * Checks BoardGeometry's move rules, check detection, mate and stalemate, repetition scoring,
 * handicap setups, stage positions and make/undo. Boards are written as short strings of pieces
 * and moves in red's notation, which sq and mv turn into the board's 256-entry square index and
 * move codes. Each test builds its own board with board or setup and works on it in place.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardGeometryTest {

    /** Square in red's notation: file a..i left to right, rank 0 (red's back rank) .. 9. */
    static int sq(String s) {
        // Files a..i become file numbers 3..11 and ranks 0..9 become rank numbers 12..3, so e0 is
        // squareAt(7, 12).
        return BoardGeometry.squareAt(3 + s.charAt(0) - 'a', 12 - (s.charAt(1) - '0'));
    }

    static int mv(String s) {
        return BoardGeometry.moveOf(sq(s.substring(0, 2)), sq(s.substring(2)));
    }

    /** A board from pieces like "Ke0 Ra9 ke9": upper case red, lower case black. */
    static BoardGeometry board(String pieces, int side) {
        BoardGeometry b = new BoardGeometry();
        String[] t = pieces.split(" ");
        for (int i = 0; i < t.length; i++) {
            char c = t[i].charAt(0);
            // A code is 8 plus the type for red and 16 plus the type for black, types 1..7 in the
            // order K A B N R C P: Ke0 stores 9, ke9 stores 17, a black pawn 23.
            b.squares[sq(t[i].substring(1))] = (byte) ("KABNRCP".indexOf(Character.toUpperCase(c)) + (c < 'a' ? 9 : 17));
        }
        b.side = side;
        return b;
    }

    private static void assertMoves(BoardGeometry b, String legal, String illegal) {
        for (String m : legal.split(" ")) {
            assertTrue(m, b.isLegalMove(mv(m)));
        }
        for (String m : illegal.split(" ")) {
            assertFalse(m, b.isLegalMove(mv(m)));
        }
    }

    @Test
    public void kingAndAdvisorsStayInPalace() {
        BoardGeometry b = board("Kd0 Ae1 Af2 ke9 ad7", 0);
        // The king steps one square orthogonally inside d0..f2, so c0, the diagonal e1 and the
        // two-step d2 fail; advisors move diagonally, so e1e2 and f2f1 fail and f2g3 leaves the
        // palace.
        assertMoves(b, "d0e0 d0d1 e1f0 e1d2", "d0c0 d0e1 d0d2 e1e2 f2g3 f2f1");
        b.side = 1;
        assertMoves(b, "e9e8 e9d9 d7e8", "e9f8 d7c6 d7d6");
    }

    @Test
    public void elephantNeedsFreeEyeAndStaysHome() {
        BoardGeometry b = board("Kd0 Be2 Bc4 Nd1 ke9", 0);
        // Nd1 sits on the eye between e2 and c0, so e2c0 fails while e2g0 and e2g4 pass; from c4
        // the elephant may not cross to rank 6.
        assertMoves(b, "e2g4 e2g0 c4a2", "e2c0 c4e6 c4a6 e2f3");
    }

    @Test
    public void knightLegBlocks() {
        BoardGeometry b = board("Kd0 Ne4 Pe5 pf4 ke9 nd6", 0);
        // Pe5 blocks the leg toward d6 and f6 and black's pawn on f4 the leg toward g5 and g3;
        // clearing e5 makes the capture on d6 legal.
        assertMoves(b, "e4c5 e4c3 e4d2 e4f2", "e4d6 e4f6 e4g5 e4g3 e4e6 e4f5");
        b.squares[sq("e5")] = 0;
        assertTrue(b.isLegalMove(mv("e4d6")));
    }

    @Test
    public void rookSlidesAndCannonJumpsOneScreen() {
        BoardGeometry b = board("Kd0 Ra0 Cb2 Pb5 ke9 rb7 pa4 pf2 pg2 pi2", 0);
        // The cannon on b2 moves freely to a2..e2, can't land on f2 without a screen, takes g2
        // over f2, and can't pass g2 to h2 or i2; up the file b5 is its own pawn, so b6 fails and
        // b7 is taken over it.
        assertMoves(b, "a0a1 a0a3 a0a4 a0c0 b2a2 b2e2 b2b4 b2g2 b2b7", "a0a5 a0d0 b2f2 b2h2 b2i2 b2b5 b2b6 b2c3");
    }

    @Test
    public void pawnsForwardThenSidewaysAfterRiver() {
        BoardGeometry b = board("Kd0 Pc3 Pg5 Pi9 ke9 pe2 pa6", 0);
        // Pc3 has not crossed the river and only goes forward; Pg5 has, so it may also go
        // sideways; Pi9 on the far rank goes sideways only; black's pe2 has crossed and pa6 has
        // not.
        assertMoves(b, "c3c4 g5g6 g5f5 g5h5 i9h9", "c3b3 c3d3 c3c2 g5g4 i9i8");
        b.side = 1;
        assertMoves(b, "e2d2 e2f2 e2e1 a6a5", "e2e3 a6b6 a6a7");
    }

    @Test
    public void anyIntIsAnswered() {
        BoardGeometry b = new BoardGeometry();
        b.setup(0, 0, 0, false);
        int legal = 0;
        for (int from = 0; from < 256; from++) {
            for (int to = 0; to < 256; to++) {
                legal += b.isLegalMove(BoardGeometry.moveOf(from, to)) ? 1 : 0;
            }
        }
        // Of all 65536 from-to pairs only the 44 opening moves pass, so squares off the board are
        // refused too.
        assertEquals(44, legal);
        int[] odd = {-1, Integer.MIN_VALUE, Integer.MAX_VALUE, BoardGeometry.moveOf(sq("a0"), 300), 0};
        for (int i = 0; i < odd.length; i++) {
            assertFalse(b.isLegalMove(odd[i]));
        }
    }

    @Test
    public void checksAndFacingKings() {
        BoardGeometry b = board("Ke0 Ne3 ke9", 0);
        assertFalse(b.inCheck());
        // The knight is the only piece between the kings on file e; moving it would leave them
        // facing, which counts as check, and the refused makeMove leaves squares, side and ply
        // unchanged.
        assertFalse("the knight may not open the file between the kings", b.isLegalMove(mv("e3f5")));
        byte[] before = (byte[]) b.squares.clone();
        assertFalse(b.makeMove(mv("e3f5")));
        assertArrayEquals(before, b.squares);
        assertEquals(0, b.side);
        assertEquals(1, b.ply);
        assertTrue(b.isLegalMove(mv("e0d0")));
        b.squares[sq("e3")] = 0;
        assertTrue("facing kings", b.inCheck());
        // Facing kings check both sides, so black is in check too once passTurn hands it the move.
        b.passTurn();
        assertTrue(b.inCheck());
        assertTrue("rook", board("Kd0 rd5 ke9", 0).inCheck());
        assertTrue("cannon over one screen", board("Ke0 Pe3 ke9 ce7", 0).inCheck());
        assertFalse("cannon over two screens", board("Ke0 Pe3 Pe4 ke9 ce7", 0).inCheck());
        assertTrue("knight with a free leg", board("Kd0 ne2 ke9", 0).inCheck());
        assertFalse("knight with a blocked leg", board("Kd0 Ae1 ne2 ke9", 0).inCheck());
        assertTrue("pawn in front", board("Ke1 pe2 kd9", 0).inCheck());
        assertTrue("pawn beside", board("Ke1 pf1 kd9", 0).inCheck());
        assertFalse("pawns do not take backwards", board("Ke1 pe0 kd9", 0).inCheck());
    }

    @Test
    public void mateAndStalemateEndTheGame() {
        assertTrue(board("Kd0 Ra9 Rb8 ke9", 1).isCheckmate());
        // Nothing checks black, yet each king move lands on a square the pawns on d8 and f8
        // attack, and isCheckmate is true here as well.
        BoardGeometry b = board("Kd0 Pd8 Pf8 ke9", 1);
        assertFalse(b.inCheck());
        assertTrue("no legal move loses without check too", b.isCheckmate());
        assertFalse(board("Kd0 Ra9 Rb7 ke9", 1).isCheckmate());
        b.setup(0, 0, 0, false);
        assertFalse(b.isCheckmate());
    }

    @Test
    public void perpetualCheckLosesOtherRepetitionsDraw() {
        // Every red move of the cycle checks along rank 9 or 8; after one cycle the status is
        // still 0, after the second it is non-zero and scored from the side to move.
        BoardGeometry b = board("Kd0 Ri8 ke9", 0);
        String[] cycle = {"i8i9", "e9e8", "i9i8", "e8e9"};
        for (int n = 0; n < 2; n++) {
            assertEquals(0, b.repetitionStatus(3));
            for (int i = 0; i < 4; i++) {
                assertTrue(b.makeMove(mv(cycle[i])));
            }
        }
        int status = b.repetitionStatus(3);
        assertTrue(status != 0);
        assertTrue("red, to move, checked throughout", b.repetitionScore(status) < -900);
        b.makeMove(mv(cycle[0]));
        assertTrue("black, to move, was checked throughout", b.repetitionScore(b.repetitionStatus(3)) > 900);
        b = board("Kd0 Ra5 ke9", 0);
        String[] quiet = {"a5a6", "e9e8", "a6a5", "e8e9", "a5a6", "e9e8", "a6a5", "e8e9"};
        for (int i = 0; i < quiet.length; i++) {
            assertTrue(b.makeMove(mv(quiet[i])));
        }
        assertTrue(Math.abs(b.repetitionScore(b.repetitionStatus(3))) < 50);
        assertTrue(b.repetitionStatus(3) != 0);
    }

    private static int count(BoardGeometry b, int piece) {
        int n = 0;
        for (int i = 0; i < 256; i++) {
            n += b.squares[i] == piece ? 1 : 0;
        }
        return n;
    }

    @Test
    public void handicapsTakeOffRedPiecesLeftFirst() {
        BoardGeometry b = new BoardGeometry();
        b.setup(0, 0, 0, false);
        int[] full = {1, 2, 2, 2, 2, 2, 5};
        for (int t = 0; t < 7; t++) {
            assertEquals(full[t], count(b, 9 + t));
            assertEquals(full[t], count(b, 17 + t));
        }
        assertEquals(0, b.side);
        assertEquals(1, b.ply);
        assertEquals(17, b.squares[sq("e9")]);
        assertEquals(9, b.squares[sq("e0")]);
        // One rook, both knights and one cannon go, each from red's left first: a0 and b2 are
        // empty while i0 and h2 keep theirs.
        b.setup(1, 2, 1, false);
        assertEquals(0, b.squares[sq("a0")]);
        assertEquals(13, b.squares[sq("i0")]);
        assertEquals(0, count(b, 12));
        assertEquals(0, b.squares[sq("b2")]);
        assertEquals(14, b.squares[sq("h2")]);
        // With 2, 2, 2 and true no red rook, knight or cannon is left, red keeps 7 of its 16
        // pieces, and pawns still stand on c3 and g3.
        b.setup(2, 2, 2, true);
        assertEquals(0, count(b, 13) + count(b, 12) + count(b, 14));
        assertEquals(15, b.squares[sq("c3")]);
        assertEquals(15, b.squares[sq("g3")]);
        int red = 0;
        for (int t = 9; t <= 15; t++) {
            red += count(b, t);
        }
        assertEquals(16 - 9, red);
    }

    // Where each piece type may stand, in red's view.
    private static boolean allowedForRed(int type, int s) {
        // Turns a square back into red's notation, e.g. squareAt(7, 12) into e0.
        String name = (char) ('a' + BoardGeometry.fileOf(s) - 3) + "" + (12 - BoardGeometry.rankOf(s));
        int rank = name.charAt(1) - '0';
        switch (type) {
        case 1:
            return "d0 e0 f0 d1 e1 f1 d2 e2 f2".indexOf(name) >= 0;
        case 2:
            return "d0 f0 e1 d2 f2".indexOf(name) >= 0;
        case 3:
            return "c0 g0 a2 e2 i2 c4 g4".indexOf(name) >= 0;
        case 7:
            // Pawns may stand anywhere from rank 5 on, and on ranks 3 and 4 only on the files a,
            // c, e, g and i.
            return rank >= 5 || rank >= 3 && "acegi".indexOf(name.charAt(0)) >= 0;
        default:
            return true;
        }
    }

    @Test
    public void stagesAreLegalUnfinishedAndRedToMove() {
        int[] most = {0, 1, 2, 2, 2, 2, 2, 5};
        int[] worth = {0, 0, 2, 2, 4, 9, 4, 1};
        BoardGeometry b = new BoardGeometry();
        b.setup(0, 0, 0, false);
        b.makeMove(mv("h2e2"));
        for (int id = 0; id < 27; id++) {
            b.loadStage(id);
            int[][] n = new int[2][8];
            int material = 0;
            for (int s = 0; s < 256; s++) {
                int p = b.squares[s];
                if (p != 0) {
                    // Black pieces are flipped into red's view, so one table of allowed squares
                    // serves both sides.
                    int side = p >> 4, type = p & 7, v = side == 0 ? s : BoardGeometry.flipSquare(s);
                    assertTrue("stage " + id, BoardGeometry.isOnBoard(s) && type > 0 && (p & 24) != 24);
                    assertTrue("stage " + id + " piece " + p, allowedForRed(type, v));
                    assertTrue("stage " + id, ++n[side][type] <= most[type]);
                    // A pawn on board rank 7 or less, red's rank 5 or more past the river, counts
                    // 2; one at home counts 1.
                    int w = type == 7 && BoardGeometry.rankOf(v) <= 7 ? 2 : worth[type];
                    material += side == 0 ? w : -w;
                }
            }
            // The product of the two king counts is 1 only when each side has exactly one king.
            assertEquals("stage " + id, 1, n[0][1] * n[1][1]);
            assertTrue("stage " + id + " red ahead", material > 0);
            assertEquals(0, b.side);
            // With no history undo changes nothing, and ply 1 shows loadStage also dropped the
            // move made before the loop.
            b.undoMove();
            assertEquals("no history", 1, b.ply);
            assertFalse("stage " + id, b.inCheck());
            assertFalse("stage " + id, b.isCheckmate());
            b.passTurn();
            assertFalse("stage " + id, b.inCheck());
        }
    }

    @Test
    public void makeAndUndoRestoreEverything() {
        BoardGeometry b = new BoardGeometry();
        b.setup(0, 0, 0, false);
        byte[] start = (byte[]) b.squares.clone();
        assertTrue(b.makeMove(mv("h2e2")) && b.makeMove(mv("h9g7")) && b.makeMove(mv("e2e6")));
        assertEquals(0, b.squares[sq("h2")]);
        assertEquals(14, b.squares[sq("e6")]);
        // an advisor on e8 would screen red's cannon onto black's king
        byte[] before = (byte[]) b.squares.clone();
        assertFalse(b.isLegalMove(mv("d9e8")));
        assertFalse(b.makeMove(mv("d9e8")));
        assertArrayEquals(before, b.squares);
        assertEquals(1, b.side);
        assertEquals(4, b.ply);
        assertTrue(b.makeMove(mv("c6c5")));
        // passTurn changes only the side: ply stays 5, and the undoMove after it takes back c6c5
        // and gives the move back to black.
        b.passTurn();
        assertEquals(5, b.ply);
        b.undoMove();
        assertEquals(1, b.side);
        assertEquals(4, b.ply);
        assertArrayEquals(before, b.squares);
        // Four undos for three moves; the last finds no history and changes nothing.
        for (int i = 0; i < 4; i++) {
            b.undoMove();
        }
        assertArrayEquals(start, b.squares);
        assertEquals(0, b.side);
        assertEquals(1, b.ply);
        // ChessGame may hand the board a new array: nothing stale is kept beside it
        b.squares = board("Kd0 Ra9 Rb8 ke9", 1).squares;
        b.side = 1;
        assertTrue(b.inCheck() && b.isCheckmate());
    }
}
