package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The position, the rules and the move history. The board is a 16x16 array: files 3..11, ranks
 * 3..12, black at the top (rank 3), red at the bottom (rank 12). Nothing is cached beside
 * squares, since ChessGame writes squares directly.
 */
public class BoardGeometry {
    /**
     * Piece codes are a side tag (8 red, 16 black) plus a type: 1 king, 2 advisor, 3 bishop, 4
     * knight, 5 rook, 6 cannon, 7 pawn. 0 is empty. The three-square margin keeps every step of up
     * to 33 inside the array, and loadBoard leaves off-board cells at 0, so they read as empty.
     */
    public byte[] squares = new byte[256];
    public int side;
    public int ply = 1;
    public int depth;

    // One entry per move: the move, captured piece | mover << 8 | gave check << 9, and the key
    // of the position before the move.
    private int[] histMove = new int[128];
    private int[] histInfo = new int[128];
    private long[] histKey = new long[128];
    private int histCount;

    private static final String OPENING = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR";
    private static final String PIECES = "kabnrcp";
    private static final int[] KING_DELTA = {-16, -1, 1, 16};
    private static final int[] ADVISOR_DELTA = {-17, -15, 15, 17};
    // knight moves over the leg KING_DELTA[i], and knights that check over the leg ADVISOR_DELTA[i]
    private static final int[][] KNIGHT_DELTA = {{-33, -31}, {-18, 14}, {-14, 18}, {31, 33}};
    private static final int[][] KNIGHT_CHECK = {{-33, -18}, {-31, -14}, {14, 31}, {18, 33}};

    public static int squareAt(int file, int rank) {
        return file + 16 * rank;
    }

    public static int fileOf(int sq) {
        return sq & 15;
    }

    public static int rankOf(int sq) {
        return sq >> 4;
    }

    /**
     * Mirrors both file and rank: f + 16r becomes (14 - f) + 16(15 - r). For example, (3, 3) = 51
     * maps to (11, 12) = 203.
     */
    public static int flipSquare(int sq) {
        return 254 - sq;
    }

    /**
     * Example: from 195 to 179 gives 195 + 256 * 179. Move 0 never names a real move, since square
     * 0 is off the board.
     */
    public static int moveOf(int from, int to) {
        return from + 256 * to;
    }

    public static int moveFrom(int mv) {
        return mv & 255;
    }

    public static int moveTo(int mv) {
        return mv >> 8;
    }

    /**
     * Gives 8 for red (side 0) and 16 for black (side 1); a piece code ANDed with it tests
     * ownership.
     */
    public static int sideTag(int side) {
        return 8 << side;
    }

    public static boolean isOnBoard(int sq) {
        int f = sq & 15, r = sq >> 4;
        return f >= 3 && f <= 11 && r >= 3 && r <= 12;
    }

    private static boolean inPalace(int sq) {
        int f = sq & 15, r = sq >> 4;
        return f >= 6 && f <= 8 && (r >= 3 && r <= 5 || r >= 10 && r <= 12);
    }

    /**
     * Red's half is ranks 8..12 and black's is 3..7; side must be 0 or 1.
     */
    private static boolean ownHalf(int sq, int side) {
        return side == 0 ? sq >> 4 >= 8 : sq >> 4 <= 7;
    }

    /** The standard opening, red to move, then red's handicap. */
    public void setup(int rooks, int knights, int cannons, boolean nine) {
        loadBoard(OPENING);
        // Nine-piece handicap: both rooks, both knights and both cannons, plus the pawns on files
        // 3, 7 and 11.
        if (nine) {
            rooks = knights = cannons = 2;
            this.squares[squareAt(3, 9)] = 0;
            this.squares[squareAt(7, 9)] = 0;
            this.squares[squareAt(11, 9)] = 0;
        }
        // A count of 1 removes only the left piece and 2 removes both; 0 or less removes none.
        takeOff(rooks, squareAt(3, 12), squareAt(11, 12));
        takeOff(knights, squareAt(4, 12), squareAt(10, 12));
        takeOff(cannons, squareAt(4, 10), squareAt(10, 10));
    }

    private void takeOff(int count, int left, int right) {
        if (count > 0) {
            this.squares[left] = 0;
        }
        if (count > 1) {
            this.squares[right] = 0;
        }
    }

    /** Loads line id (stage + 9 * level) of /stages.txt, red to move. */
    public void loadStage(int id) {
        StringBuffer line = new StringBuffer();
        try {
            InputStream in = getClass().getResourceAsStream("/stages.txt");
            int c, n = 0;
            // Stops once line id is passed. n counts newlines, and spaces and control characters,
            // '\r' included, are dropped.
            while (n <= id && (c = in.read()) != -1) {
                if (c == '\n') {
                    n++;
                } else if (n == id && c > ' ') {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (IOException e) {
            // a line that could not be read leaves an empty board
        }
        loadBoard(line.toString());
    }

    // Board string: ranks top (black) first, '/' between them, digits for empty squares.
    private void loadBoard(String fen) {
        // A new array, so any reference to the old squares no longer follows the board.
        this.squares = new byte[256];
        int file = 3, rank = 3;
        for (int i = 0; i < fen.length(); i++) {
            char c = fen.charAt(i);
            if (c == '/') {
                file = 3;
                rank++;
            } else if (c >= '1' && c <= '9') {
                // A digit skips that many files. An unknown letter is skipped like one empty
                // square, and pieces landing off the board are dropped.
                file += c - '0';
            } else {
                int p = PIECES.indexOf(Character.toLowerCase(c));
                if (p >= 0 && isOnBoard(squareAt(file, rank))) {
                    // Uppercase is red: 'K' at index 0 gives 9 = 8 + king, and 'k' gives 17 = 16 +
                    // king.
                    this.squares[squareAt(file, rank)] = (byte) (p + (c < 'a' ? 9 : 17));
                }
                file++;
            }
        }
        this.side = 0;
        this.ply = 1;
        this.histCount = 0;
    }

    // Adds the pseudo-legal moves of the piece on from to mvs at n; returns the new count.
    private int pieceMoves(int from, int[] mvs, int n, boolean capturesOnly) {
        byte[] sq = this.squares;
        int self = sq[from] & 24;
        int type = sq[from] & 7;
        int to;
        switch (type) {
        case 1:
        case 2:
            for (int i = 0; i < 4; i++) {
                to = from + (type == 1 ? KING_DELTA[i] : ADVISOR_DELTA[i]);
                if (inPalace(to)) {
                    n = addMove(mvs, n, from, to, self, capturesOnly);
                }
            }
            break;
        case 3:
            for (int i = 0; i < 4; i++) {
                to = from + 2 * ADVISOR_DELTA[i];
                // Two diagonal steps, never across the river, and blocked by a piece on the eye
                // square between.
                if (isOnBoard(to) && ownHalf(to, self >> 4) && sq[from + ADVISOR_DELTA[i]] == 0) {
                    n = addMove(mvs, n, from, to, self, capturesOnly);
                }
            }
            break;
        case 4:
            for (int i = 0; i < 4; i++) {
                // A piece on the orthogonal leg blocks both landing squares KNIGHT_DELTA[i] beyond
                // it.
                if (sq[from + KING_DELTA[i]] == 0) {
                    for (int j = 0; j < 2; j++) {
                        to = from + KNIGHT_DELTA[i][j];
                        if (isOnBoard(to)) {
                            n = addMove(mvs, n, from, to, self, capturesOnly);
                        }
                    }
                }
            }
            break;
        case 5:
        case 6:
            for (int i = 0; i < 4; i++) {
                int d = KING_DELTA[i];
                // Quiet slides are left out when only captures are wanted; the first piece hit is
                // tried as a capture below.
                for (to = from + d; isOnBoard(to) && sq[to] == 0; to += d) {
                    if (!capturesOnly) {
                        mvs[n++] = moveOf(from, to);
                    }
                }
                if (type == 6) {
                    // the cannon jumps over one screen to capture
                    for (to += d; isOnBoard(to) && sq[to] == 0; to += d) {
                    }
                }
                if (isOnBoard(to) && sq[to] != 0) {
                    n = addMove(mvs, n, from, to, self, capturesOnly);
                }
            }
            break;
        case 7:
            // Red moves up toward rank 3, black moves down.
            to = from + (self == 8 ? -16 : 16);
            if (isOnBoard(to)) {
                n = addMove(mvs, n, from, to, self, capturesOnly);
            }
            // Sideways steps are allowed only after crossing the river.
            if (!ownHalf(from, self >> 4)) {
                for (int i = -1; i <= 1; i += 2) {
                    if (isOnBoard(from + i)) {
                        n = addMove(mvs, n, from, from + i, self, capturesOnly);
                    }
                }
            }
            break;
        }
        return n;
    }

    private int addMove(int[] mvs, int n, int from, int to, int self, boolean capturesOnly) {
        int p = this.squares[to];
        // Own pieces are never targets; an empty target is added only when quiet moves are wanted.
        if ((p & self) == 0 && (p != 0 || !capturesOnly)) {
            mvs[n++] = moveOf(from, to);
        }
        return n;
    }

    /** Puts the pseudo-legal moves (only captures if asked) of the side to move in mvs. */
    int generateMoves(int[] mvs, boolean capturesOnly) {
        int self = sideTag(this.side), n = 0;
        // 51 is (3, 3) and 204 is just past (11, 12); the isOnBoard test skips the margin in
        // between.
        for (int sq = 51; sq <= 204; sq++) {
            if (isOnBoard(sq) && (this.squares[sq] & self) != 0) {
                n = pieceMoves(sq, mvs, n, capturesOnly);
            }
        }
        return n;
    }

    /** True when the side to move may play mv; any int is accepted. */
    public boolean isLegalMove(int mv) {
        int from = moveFrom(mv), to = moveTo(mv);
        if (mv < 0 || !isOnBoard(from) || !isOnBoard(to) || (this.squares[from] & sideTag(this.side)) == 0) {
            return false;
        }
        // 32 is enough for one piece: a rook or cannon has at most 17 moves.
        int[] mvs = new int[32];
        int n = pieceMoves(from, mvs, 0, false);
        for (int i = 0; i < n; i++) {
            if (mvs[i] == mv && makeMove(mv)) {
                undoMove();
                return true;
            }
        }
        return false;
    }

    /** Plays mv; returns false, with nothing changed, when it leaves the mover in check. */
    public boolean makeMove(int mv) {
        byte[] sq = this.squares;
        int from = moveFrom(mv), to = moveTo(mv), mover = this.side;
        if (mv < 0 || to > 255 || (sq[from] & sideTag(mover)) == 0 || (sq[to] & sideTag(mover)) != 0) {
            return false;
        }
        // The key of the position this move leaves; repetitionStatus compares later positions with
        // it.
        long key = positionKey();
        int captured = sq[to];
        sq[to] = sq[from];
        sq[from] = 0;
        // Moves that leave the mover's king attacked, facing kings included, are taken back here,
        // so the board is unchanged on false.
        if (checked(mover)) {
            sq[from] = sq[to];
            sq[to] = (byte) captured;
            return false;
        }
        this.side = 1 - mover;
        this.ply++;
        // History doubles when full: 128, 256, 512 and so on.
        if (this.histCount == this.histMove.length) {
            int[] m = new int[this.histCount * 2];
            int[] info = new int[this.histCount * 2];
            long[] k = new long[this.histCount * 2];
            System.arraycopy(this.histMove, 0, m, 0, this.histCount);
            System.arraycopy(this.histInfo, 0, info, 0, this.histCount);
            System.arraycopy(this.histKey, 0, k, 0, this.histCount);
            this.histMove = m;
            this.histInfo = info;
            this.histKey = k;
        }
        this.histMove[this.histCount] = mv;
        // The check bit feeds the perpetual-check rule in repetitionStatus.
        this.histInfo[this.histCount] = captured | mover << 8 | (checked(this.side) ? 512 : 0);
        this.histKey[this.histCount] = key;
        this.histCount++;
        return true;
    }

    /** Takes back the last move; does nothing when there is none. */
    public void undoMove() {
        if (this.histCount == 0) {
            return;
        }
        this.histCount--;
        int mv = this.histMove[this.histCount], info = this.histInfo[this.histCount];
        this.squares[moveFrom(mv)] = this.squares[moveTo(mv)];
        this.squares[moveTo(mv)] = (byte) (info & 255);
        // The mover is restored from the entry, so a passTurn made after the move is undone too.
        this.side = info >> 8 & 1;
        this.ply--;
    }

    /** Gives the move to the other side; ply and history stay. */
    public void passTurn() {
        // No history entry is made, so repetitionStatus sees no move here.
        this.side = 1 - this.side;
    }

    public boolean inCheck() {
        return checked(this.side);
    }

    /** True when the side to move has no legal move (mate or stalemate: both lose). */
    public boolean isCheckmate() {
        int[] mvs = new int[256];
        int n = generateMoves(mvs, false);
        for (int i = 0; i < n; i++) {
            if (makeMove(mvs[i])) {
                undoMove();
                return false;
            }
        }
        return true;
    }

    /**
     * 0 unless the current position has occurred n times (this one included) since the last
     * capture; else 1 + 2 if the side to move gave check with all its moves since the first of
     * them + 4 if its opponent did.
     */
    public int repetitionStatus(int n) {
        long key = positionKey();
        boolean own = true, opp = true;
        int count = 1;
        for (int i = this.histCount - 1; i >= 0; i--) {
            int info = this.histInfo[i];
            // A capture ends the scan, since no position before it can come back. With n = 3 the
            // method returns at the second earlier match.
            if ((info & 255) != 0) {
                break;
            }
            boolean check = (info & 512) != 0;
            // Moves by the side now to move count as its own. own and opp stay true only if every
            // such move scanned gave check.
            if ((info >> 8 & 1) == this.side) {
                own &= check;
            } else {
                opp &= check;
            }
            // The key is a hash, so a collision also counts as the same position.
            if (this.histKey[i] == key && ++count >= n) {
                return 1 + (own ? 2 : 0) + (opp ? 4 : 0);
            }
        }
        return 0;
    }

    /** The side to move's score for a repetition status: perpetual check loses. */
    public int repetitionScore(int status) {
        boolean own = (status & 2) != 0, opp = (status & 4) != 0;
        if (own && !opp) {
            // 9000 stays below GameContext's mate range (above 9952), so a repetition never looks
            // like a mate.
            return -9000;
        }
        return opp && !own ? 9000 : 0;
    }

    // A hash of squares and side.
    private long positionKey() {
        // Side 0 adds nothing and side 1 adds a constant, so the same squares with the other side
        // to move hash apart.
        long h = this.side * 0x5DEECE66DL;
        for (int sq = 51; sq <= 204; sq++) {
            int p = this.squares[sq];
            if (p != 0) {
                // sq * 32 + p is unique per square and piece because codes are below 32. Terms are
                // XORed, so order does not matter.
                long x = (sq * 32 + p) * 0x9E3779B97F4A7C15L;
                x = (x ^ x >>> 31) * 0xBF58476D1CE4E5B9L;
                h ^= x ^ x >>> 29;
            }
        }
        return h;
    }

    // True when the king of side s is attacked, facing kings included.
    private boolean checked(int s) {
        byte[] sq = this.squares;
        int self = sideTag(s), opp = 24 - self, king = 0;
        // A king is only looked for in its own palace: ranks 10..12 for red, 3..5 for black.
        int top = s == 0 ? 10 : 3;
        for (int r = top; r < top + 3; r++) {
            for (int f = 6; f <= 8; f++) {
                if (sq[squareAt(f, r)] == self + 1) {
                    king = squareAt(f, r);
                }
            }
        }
        // A board without this king is never in check.
        if (king == 0) {
            return false;
        }
        // Enemy pawns attack from either side and from the square ahead: above the red king, below
        // the black one.
        if (sq[king - 1] == opp + 7 || sq[king + 1] == opp + 7 || sq[king + (s == 0 ? -16 : 16)] == opp + 7) {
            return true;
        }
        for (int i = 0; i < 4; i++) {
            // A knight checks unless the square diagonal to the king on its path is filled.
            // KNIGHT_CHECK[i] are the two knight squares behind that square.
            if (sq[king + ADVISOR_DELTA[i]] == 0
                    && (sq[king + KNIGHT_CHECK[i][0]] == opp + 4 || sq[king + KNIGHT_CHECK[i][1]] == opp + 4)) {
                return true;
            }
            int d = KING_DELTA[i], t = king + d;
            while (isOnBoard(t) && sq[t] == 0) {
                t += d;
            }
            if (!isOnBoard(t)) {
                continue;
            }
            // The first piece on an orthogonal line checks if it is a rook, or the enemy king with
            // nothing between (facing kings).
            if (sq[t] == opp + 5 || sq[t] == opp + 1) {
                return true;
            }
            // The next piece past that screen checks only if it is a cannon.
            for (t += d; isOnBoard(t) && sq[t] == 0; t += d) {
            }
            if (isOnBoard(t) && sq[t] == opp + 6) {
                return true;
            }
        }
        return false;
    }
}
