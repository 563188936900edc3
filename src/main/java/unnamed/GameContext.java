/*
 * Picks the computer's move by iterative deepening over the legal root moves, with alpha-beta
 * below the root and a quiescence search at the leaves. Every level calls makeMove and undoMove in
 * pairs, so the board is the same after search as before. moves and orders give each ply its own
 * move list and sort keys, so recursion allocates nothing. killers and historyTable are cleared by
 * each search, filled at alphaBeta's cutoffs and read by sort. Scores are for the side to move and
 * are negated at each level; a mated side scores -MATE + ply, so a shorter mate scores higher.
 */
package unnamed;

/**
 * The computer player: an alpha-beta search over board for the side to move. board.depth 0, 1, 2
 * searches 2, 3, 4 plies, then captures until quiet.
 */
public class GameContext {
    public BoardGeometry board;
    public int bestMove;

    private static final int MATE = 10000;
    /**
     * Bounds the recursion: alphaBeta and quiesce stop at ply MAX_PLY - 1, so moves[ply],
     * orders[ply] and killers[ply] stay within 0..47.
     */
    private static final int MAX_PLY = 48;
    // capture order of the piece types, king .. pawn
    private static final int[] ORDER_VALUE = {0, 7, 2, 2, 4, 6, 4, 1};
    private int[][] moves = new int[MAX_PLY][256];
    private int[][] orders = new int[MAX_PLY][256];
    /**
     * killers[ply] holds two quiet moves that last raised alpha at that ply, newest first.
     */
    private int[][] killers;
    /**
     * Indexed by piece byte * 256 + target square; piece codes stay below 24, so 24 * 256 entries
     * cover every piece.
     */
    private int[] historyTable;

    /** Puts the best move for the side to move in bestMove (0 when it has none). */
    public void search() {
        BoardGeometry b = this.board;
        this.killers = new int[MAX_PLY][2];
        this.historyTable = new int[24 * 256];
        this.bestMove = 0;
        // The root list uses moves[0]; alphaBeta starts at ply 1, so the deeper lists never
        // overwrite it.
        int[] mvs = this.moves[0];
        int count = b.generateMoves(mvs, false), n = 0;
        sort(mvs, count, 0);
        // Only moves that makeMove accepts are kept, in sorted order; killers and history are
        // empty here, so captures come first.
        int[] root = new int[count];
        for (int i = 0; i < count; i++) {
            if (b.makeMove(mvs[i])) {
                b.undoMove();
                root[n++] = mvs[i];
            }
        }
        // depth is clamped to 0..2, so plies is 2..4; a depth of 5 still searches 4 plies.
        int plies = 2 + Math.max(0, Math.min(2, b.depth));
        for (int d = 1; d <= plies && n > 0; d++) {
            int alpha = -MATE - 1;
            for (int i = 0; i < n; i++) {
                int mv = root[i];
                b.makeMove(mv);
                // The window is (alpha, MATE) from this side's view; at d = 1 the child gets depth
                // 0 and goes straight to quiesce.
                int score = -alphaBeta(d - 1, -MATE, -alpha, 1);
                b.undoMove();
                if (score > alpha) {
                    // the best move so far goes first in the next iteration
                    alpha = score;
                    // Shifts root[0..i-1] up one place and puts mv first; for example, root {a, b,
                    // c} with c improving at i = 2 becomes {c, a, b}.
                    System.arraycopy(root, 0, root, 1, i);
                    root[0] = mv;
                }
            }
            this.bestMove = root[0];
            // A score above MATE - MAX_PLY can only come from a found mate, so deeper iterations
            // are skipped.
            if (alpha > MATE - MAX_PLY) {
                break;
            }
        }
    }

    private int alphaBeta(int depth, int alpha, int beta, int ply) {
        BoardGeometry b = this.board;
        // With n = 2, one earlier occurrence since the last capture counts, giving 0 for a plain
        // repetition or ±9000 for a perpetual check.
        int rep = b.repetitionStatus(2);
        if (rep != 0) {
            return b.repetitionScore(rep);
        }
        if (depth <= 0 || ply >= MAX_PLY - 1) {
            return quiesce(alpha, beta, ply);
        }
        int[] mvs = this.moves[ply];
        int n = b.generateMoves(mvs, false);
        sort(mvs, n, ply);
        // Returned unchanged when no move is legal, so mate and stalemate both score as a loss at
        // this ply.
        int best = -MATE + ply, bestMv = 0;
        for (int i = 0; i < n; i++) {
            if (!b.makeMove(mvs[i])) {
                continue;
            }
            int score = -alphaBeta(depth - 1, -beta, -alpha, ply + 1);
            b.undoMove();
            if (score > best) {
                best = score;
                if (score > alpha) {
                    alpha = score;
                    bestMv = mvs[i];
                    if (score >= beta) {
                        break;
                    }
                }
            }
        }
        // After undoMove the target square is empty only for a quiet move, and the from square
        // again holds the mover, whose byte is used in the index.
        if (bestMv != 0 && b.squares[BoardGeometry.moveTo(bestMv)] == 0) {
            // Deeper cutoffs weigh more; a cutoff at depth 3 adds 9.
            this.historyTable[b.squares[BoardGeometry.moveFrom(bestMv)] * 256 + BoardGeometry.moveTo(bestMv)] += depth * depth;
            // Keeps the two killers different; a new move pushes the old first killer into the
            // second slot.
            if (this.killers[ply][0] != bestMv) {
                this.killers[ply][1] = this.killers[ply][0];
                this.killers[ply][0] = bestMv;
            }
        }
        return best;
    }

    // Captures only, or every move when in check.
    private int quiesce(int alpha, int beta, int ply) {
        BoardGeometry b = this.board;
        boolean check = b.inCheck();
        int best = -MATE + ply;
        // In check there is no stand-pat, and every move is searched; at the ply limit evaluate is
        // used even in check.
        if (!check || ply >= MAX_PLY - 1) {
            best = evaluate();
            if (best >= beta || ply >= MAX_PLY - 1) {
                return best;
            }
            if (best > alpha) {
                alpha = best;
            }
        }
        int[] mvs = this.moves[ply];
        // Out of check only captures are generated; in check every move is, to find an escape.
        int n = b.generateMoves(mvs, !check);
        sort(mvs, n, ply);
        for (int i = 0; i < n; i++) {
            if (!b.makeMove(mvs[i])) {
                continue;
            }
            int score = -quiesce(-beta, -alpha, ply + 1);
            b.undoMove();
            if (score > best) {
                best = score;
                if (score > alpha) {
                    alpha = score;
                    if (score >= beta) {
                        break;
                    }
                }
            }
        }
        return best;
    }

    // Stable sort: captures by most valuable victim then least valuable attacker, killers,
    // then the history table.
    private void sort(int[] mvs, int n, int ply) {
        int[] order = this.orders[ply];
        byte[] sq = this.board.squares;
        for (int i = 0; i < n; i++) {
            int mv = mvs[i], from = sq[BoardGeometry.moveFrom(mv)], to = sq[BoardGeometry.moveTo(mv)], v;
            // Victim value dominates attacker value; for example, a pawn taking a rook gives
            // 2000000 + 6 * 16 - 1 = 2000095, while a rook taking a pawn gives 2000000 + 16 - 6 =
            // 2000010.
            if (to != 0) {
                v = 2000000 + ORDER_VALUE[to & 7] * 16 - ORDER_VALUE[from & 7];
            } else if (mv == this.killers[ply][0]) {
                v = 1999999;
            } else if (mv == this.killers[ply][1]) {
                v = 1999998;
            } else {
                // Capped at 1999997 so history never outranks the killers or any capture.
                v = Math.min(this.historyTable[from * 256 + BoardGeometry.moveTo(mv)], 1999997);
            }
            int j = i;
            // The comparison is strict, so equal keys keep their generation order.
            for (; j > 0 && order[j - 1] < v; j--) {
                order[j] = order[j - 1];
                mvs[j] = mvs[j - 1];
            }
            order[j] = v;
            mvs[j] = mv;
        }
    }

    // Material and position for the side to move.
    private int evaluate() {
        byte[] sq = this.board.squares;
        int score = 0;
        for (int i = 51; i <= 204; i++) {
            int p = sq[i];
            if (p != 0 && BoardGeometry.isOnBoard(i)) {
                // Red bytes are below 16 and add; black pieces are valued on the flipped square,
                // so pieceValue always reads the board from red's side.
                score += p < 16 ? pieceValue(p & 7, i) : -pieceValue(p & 7, BoardGeometry.flipSquare(i));
            }
        }
        // The sum is red's view; it is negated when black (side 1) is to move.
        return this.board.side == 0 ? score : -score;
    }

    // The value of a piece of a type on sq, seen from its own side as if it were red.
    private static int pieceValue(int type, int sq) {
        // cf is the distance from the centre file 7, for example 4 on files 3 and 11.
        int r = BoardGeometry.rankOf(sq), cf = Math.abs(BoardGeometry.fileOf(sq) - 7);
        switch (type) {
        case 1:
            // The king loses 4 for each rank it leaves its back rank 12, plus cf; on rank 11, file
            // 8, the value is -4 - 1 = -5.
            return -4 * (12 - r) - cf;
        case 2:
        case 3:
            return 20;
        case 4:
            // For example, a knight on rank 5, file 7 scores 50; on rank 12, file 3 it scores 50 -
            // 8 - 7 = 35.
            return 50 - 2 * cf - Math.abs(r - 5);
        case 5:
            return r <= 7 ? 104 : 100;
        case 6:
            return cf == 0 ? 48 : 45;
        default:
            // A pawn still on ranks 8..12 counts 10; past them it gains more the farther it has
            // gone and the nearer the centre it is, so rank 6, file 7 gives 20 + 6 + 4 = 30, and
            // rank 3 gets only +2 for rank.
            if (r >= 8) {
                return 10;
            }
            return 20 + (r >= 4 ? 3 * (8 - r) : 2) + (cf < 2 ? 4 : cf == 2 ? 2 : 0);
        }
    }
}
