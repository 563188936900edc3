/*
 * Drives one game on a 9-by-10 board, drawing it each frame and turning key presses into cursor
 * moves, piece selection, moves, menus and saves. The host canvas calls render and handleKeys;
 * handleKeys checks a fixed ladder of modal states (game over, message, undo confirmation, option
 * menu, save slots, pause menu, in-game menu) before it takes board input. A confirmed move goes
 * through playerMove and then computerMove, which runs game.search on the shared GameContext and
 * plays its bestMove unless duelMode is set; handleResult sets gameResult around each reply.
 * Animations are driven by flags such as sparkActive, delActive and checkShown, which the move
 * code sets and then busy-waits on, repainting until render clears them. Several fields are static
 * (flipBoard, menuOpen, undoCount, capturedFlags), so they outlive a single instance.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChessGame {
    /**
     * Holds the board (game.board) and the search; computerMove and the hint entry call
     * game.search and then read game.bestMove.
     */
    public GameContext game;
    /**
     * Cursor position in screen terms, column 0..8 and row 0..9; squareAt(col + 3, row + 3) gives
     * the square, and flipSquare turns it into a board square when flipBoard is set.
     */
    private int cursorCol;
    private int cursorRow;
    /**
     * Board square of the piece picked for moving; 0 means nothing is picked, since render and the
     * confirm key both test for a value above 0.
     */
    private int selectedIndex;
    /**
     * Removals left in this game, shared by all instances; resetGame sets 3, removePiece spends
     * one, and the non-duel undo refunds one up to 3.
     */
    public static byte undoCount;
    /**
     * Move drawn with both end squares highlighted, encoded by BoardGeometry; 0 means none. It is
     * set by playerMove, computerMove and the hint entry.
     */
    private int pendingMove;
    /**
     * 0 while playing; the sound, portrait and recordResult code treat 1 as a win and 2 as the
     * other outcome.
     */
    public int gameResult;
    /**
     * Pixel origin of board file 3, rank 3; each file is 27 pixels wide and each rank 28 pixels
     * high.
     */
    private int boardX;
    private int boardY;
    /**
     * 0 before the computer's first reply, 1 once computerMove has played one, 3 once the game is
     * over; render and handleKeys also treat 2 as a state that blocks board input.
     */
    private int phase;
    private byte selectFrame;
    public ChessCanvas host;
    private Image boardImage = null;
    /**
     * When set, squares are mapped through flipSquare for display and the computer moves first;
     * stage games always clear it.
     */
    public static boolean flipBoard = false;
    public int computerLevel = 0;
    public static boolean menuOpen = false;
    private boolean inSaveSlots;
    public int newGameId = -1;
    public int moveCount = 0;
    public static boolean turnChanged = false;
    private boolean newGame = false;
    private int redSlot = 0;
    public int blackSlot = 0;
    private SaveData saveData;
    public Random random = new Random();
    /**
     * Indexed by screen column and row; 1 marks a legal target of the selected piece and draws the
     * tishi image. Every selection and every menu action clears it.
     */
    public int[][] hintGrid = new int[9][10];
    private boolean needsRedraw = true;
    public int oldGameId = -1;
    public Random shakeRandom;
    private boolean customNames;
    private byte bgIndex;
    private byte blinkTick;
    private boolean inGame;
    /**
     * Frames of intro left before input is taken; render counts it down to 0, and a restored board
     * starts at 0.
     */
    public int countdown = 35;
    private byte biaoFrame;
    private byte animTick;
    private boolean confirmDialog;
    private byte messageIndex;
    private String[] messages = {"已使用三次，请下局再使用", "只有您下子之后，方可悔棋"};
    private static boolean showMessage;
    private byte menuAnimFrame;
    private byte sparkFrame;
    /**
     * Frame counter for the check banner and also for drawDeleteEffect, which both advance it and
     * reset it to 0.
     */
    private byte checkFrame;
    /**
     * Per save slot, picks which mode line drawSaveSlots shows; isNewGame then picks between a
     * stage name and a new-game label.
     */
    public static boolean[] conquestFlags = new boolean[3];
    public static boolean[] isNewGame = new boolean[3];
    private int menuCursor = 0;
    private byte redHitCount;
    private byte blackHitCount;
    private byte redFlameFrame;
    private byte blackFlameFrame;
    private int shakeX;
    private int shakeY;
    private int fireTick;
    public int cursorScreenX;
    public int cursorScreenY;
    /**
     * Below 0 the option menu is hidden; resetGame sets -30 and the game-over banner raises it to
     * -28. At 0 or 1 render draws only the option menu, and the value is also that menu's cursor.
     */
    public int menuSlide = 0;
    private boolean hasTarget;
    private boolean sparkActive;
    private boolean delActive;
    /**
     * Flat list of strings in triples (ply after the removal's passTurn, square, removed piece
     * code), appended by removePiece and consumed from the end by the undo code.
     */
    private Vector moveHistory = new Vector();
    public int hoverCol = -1;
    public int hoverRow = -1;
    private boolean hintShown;
    public boolean checkShown;
    /**
     * Square whose piece blinks in drawPieceImage; it is set to the selected square while that
     * piece has legal targets and reset to 0 by every selection or menu action.
     */
    private int hintFrom = -1;
    /**
     * Won-game flags: row 0 for stage games, row 1 for new games, indexed by game id + 9 *
     * host.level, so the 27 entries cover levels 0..2.
     */
    public static boolean[][] capturedFlags = new boolean[2][27];
    private boolean inMenu;
    private byte menuIndex;
    private boolean deleteMode;
    private int savedCol;
    private int savedRow;
    private static Image[] pieceImages;
    // image keys indexed by piece code
    private static final String[] pieceNames = new String[]{
        null, null, null, null, null, null, null, null, null,
        "rk", "ra", "rb", "rn",
        "rr", "rc", "rp", null,
        "bk", "ba", "bb", "bn",
        "br", "bc", "bp"
    };

    static {
        // Loads one image per piece code into a 24-entry table; codes whose name is null get no
        // image.
        pieceImages = new Image[24];
        try {
            for (int i = 0; i < 24; i++) {
                if (pieceNames[i] == null) {
                    pieceImages[i] = null;
                } else {
                    pieceImages[i] = ResourceLoader.getImage(pieceNames[i]);
                }
            }
        } catch (Exception e) {
            // Any load failure aborts class initialisation, so no instance can be built without
            // the piece images.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Picks the two portrait slots, sets the board orientation, builds the GameContext and its
     * board at the host's search depth, then lays out the start position. A non-null savedBoard
     * replaces the squares afterwards and skips the intro.
     */
    public ChessGame(ChessCanvas canvas, int stageId, boolean newGame, byte[] savedBoard) {
        this.shakeRandom = new Random();
        this.host = canvas;
        this.oldGameId = stageId;
        this.newGame = newGame;
        // A free game (no stage and no selected stage) draws both portraits at random; otherwise
        // black takes the selected stage's slot and customNames switches the red side to the level
        // portrait.
        if (this.oldGameId == -1 && ChessCanvas.selectedStage == -1) {
            this.customNames = false;
            // nextInt() % 9 lies in -8..8, so Math.abs gives 0..8, one of nine portrait cells; on
            // a clash red is drawn once more.
            this.redSlot = Math.abs(this.random.nextInt() % 9);
            this.blackSlot = Math.abs(this.random.nextInt() % 9);
            if (redSlot == blackSlot) {
                redSlot = Math.abs(this.random.nextInt() % 9);
            }
        } else {
            blackSlot = ChessCanvas.selectedStage;
            customNames = true;
            redSlot = Math.abs(this.random.nextInt() % 9);
            if (redSlot == blackSlot) {
                redSlot = Math.abs(this.random.nextInt() % 9);
            }
        }
        if (this.oldGameId != -1) {
            flipBoard = false;
        } else {
            flipBoard = this.host.computerFirst;
        }
        this.computerLevel = this.host.computerLevel;
        game = new GameContext();
        game.board = new BoardGeometry();
        game.board.depth = this.computerLevel;
        // SaveData gets the same GameContext, so a save captures the live board.
        this.saveData = new SaveData(this.game);
        // resetGame must run after game.board exists, since it calls setup or loadStage on it.
        this.resetGame();
        // Assigning squares after resetGame overrides the fresh layout with the saved one, and
        // countdown 0 lets render skip the intro.
        if (savedBoard != null) {
            this.countdown = 0;
            game.board.squares = savedBoard;
        }
    }

    /**
     * Returns every per-game counter to its start value and lays out the pieces: handicap setup
     * for free games, loadStage for stage games. The option menu and the pause menu's restart both
     * call it, so it must leave the instance ready for a new first move.
     */
    private void resetGame() {
        this.bgIndex = 1;
        this.redHitCount = 0;
        this.blackHitCount = 0;
        undoCount = 3;
        this.moveCount = 0;
        turnChanged = false;
        if (this.oldGameId == -1) {
            game.board.setup(host.handicapRooks, host.handicapKnights, host.handicapCannons, host.nineHandicap);
        } else {
            game.board.loadStage(this.oldGameId);
        }
        // Cursor and its saved copy start at column 7, row 7, the square at pixel offset 7 * 27 =
        // 189, 7 * 28 = 196 from boardX, boardY.
        this.savedRow = 7;
        this.savedCol = 7;
        cursorRow = 7;
        cursorCol = 7;
        pendingMove = 0;
        selectedIndex = 0;
        this.moveHistory.removeAllElements();
        this.boardX = 0;
        this.boardY = 26;
        this.phase = 0;
        this.selectFrame = 0;
        needsRedraw = true;
        this.countdown = 35;
        menuOpen = false;
        this.menuCursor = 0;
        // -30 hides the option menu and arms the one-time game-over sound in render.
        this.menuSlide = -30;
        gameResult = 0;
    }

    /**
     * Draws one frame. The option menu replaces everything; otherwise the background comes first,
     * then either the intro or the board with hints, highlights, cursor, game-over banner,
     * overlays, check banner and effects, each later layer on top. render also advances every
     * animation counter, which is what ends the busy-waits in playerMove, removePiece and
     * computerMove.
     */
    public final void render(Graphics g) {
        if (this.menuSlide >= 0) {
            this.drawOptionMenu(g);
            return;
        }
        drawBackground(g);
        int markSquare;
        int i;
        byte cellPiece;
        int markX;
        int markY;
        // Intro: the pieces are drawn but inGame stays false, so handleKeys ignores input until
        // countdown reaches 0.
        if (this.countdown != 0) {
            this.inGame = false;
            drawPieces(g);
            if (this.countdown < 25 && host.panelX == -240) {
                // The st strip alternates frames every 4 ticks and slides 6 pixels per step;
                // countdown 24 gives frame 0 at x 71 + 6 * 6 = 107, countdown 20 gives frame 1 at
                // x 101.
                ResourceLoader.drawRegion(g, ResourceLoader.getImage("st"), 67 * (this.countdown / 4 % 2), 0, 67, 49, 0, 71 + this.countdown / 4 * 6, 128);
            }
            --this.countdown;
            return;
        }
        this.inGame = true;
        // When flipBoard is set and duelMode is off, the computer makes the first move as soon as
        // the intro ends.
        if (this.phase == 0 && !host.loadedFromSave) {
            this.selectFrame = 0;
            if (flipBoard && !ChessCanvas.duelMode) {
                // computerMove sets phase to 1, so this opening reply runs once; this frame ends
                // without drawing the rest.
                computerMove();
                return;
            }
        }
        drawPieces(g);
        // Hint markers use the grid indices directly as screen column and row, the way handleKeys
        // stores them.
        for (i = 0; i < 9; ++i) {
            for (int j = 0; j < 10; ++j) {
                if (hintGrid[i][j] != 1) {
                    continue;
                }
                g.drawImage(ResourceLoader.getImage("tishi"), boardX + i * 27, boardY + j * 28,
                        20);
            }
        }
        drawMenuButtons(g);
        int fromGridIdx = 0;
        int toGridIdx = 0;
        // The last move's two squares take priority over the single selection highlight.
        if (pendingMove > 0) {
            fromGridIdx = BoardGeometry.moveFrom(pendingMove);
            toGridIdx = BoardGeometry.moveTo(pendingMove);
            if (this.hintShown) {
                // blinkTick cycles 0..9 and the highlight is skipped only at 9, so a hinted move
                // flickers off one frame in ten.
                this.blinkTick = (byte) (++this.blinkTick % 10);
                if (this.blinkTick <= 8) {
                    drawPieceAt(g, this.selectFrame == 1 ? ResourceLoader.getImage("selected2") : ResourceLoader.getImage("selected"), fromGridIdx, 0, 0);
                    drawPieceAt(g, this.selectFrame == 1 ? ResourceLoader.getImage("selected2") : ResourceLoader.getImage("selected"), toGridIdx, 0, 0);
                }
            } else {
                drawPieceAt(g, this.selectFrame == 1 ? ResourceLoader.getImage("selected2") : ResourceLoader.getImage("selected"), fromGridIdx, 0, 0);
                drawPieceAt(g, this.selectFrame == 1 ? ResourceLoader.getImage("selected2") : ResourceLoader.getImage("selected"), toGridIdx, 0, 0);
            }
        } else if (this.selectedIndex > 0) {
            if (this.hintShown) {
                this.blinkTick = (byte) (++this.blinkTick % 10);
                if (this.blinkTick <= 8) {
                    drawPieceAt(g, this.selectFrame != 1 ? ResourceLoader.getImage("selected2") : ResourceLoader.getImage("selected"), this.selectedIndex, 0, 0);
                }
            } else {
                drawPieceAt(g, this.selectFrame != 1 ? ResourceLoader.getImage("selected2") : ResourceLoader.getImage("selected"), this.selectedIndex, 0, 0);
            }
        }
        // Board square under the cursor, compared with the highlighted squares below.
        int selectedIdx = BoardGeometry.squareAt(cursorCol + 3, cursorRow + 3);
        if (flipBoard) {
            selectedIdx = BoardGeometry.flipSquare(selectedIdx);
        }
        if (selectedIdx != fromGridIdx && selectedIdx != toGridIdx && selectedIdx != this.selectedIndex) {
            if (this.deleteMode) {
                // animTick cycles 0..9: ticks 0..4 show marker frame 0 and ticks 5..9 frame 1, so
                // the marker alternates every five frames.
                this.animTick = (byte) (++this.animTick % 10);
                if (this.animTick < 5) {
                    this.biaoFrame = 0;
                } else if (this.animTick < 10) {
                    this.biaoFrame = 1;
                }
                int cellIdx = BoardGeometry.squareAt(cursorCol + 3, cursorRow + 3);
                if (flipBoard) {
                    cellIdx = BoardGeometry.flipSquare(cellIdx);
                }
                cellPiece = this.game.board.squares[cellIdx];
                // enemy pieces may be removed; the marker turns red over them
                if (flipBoard) {
                    // Codes 10..15 with flipBoard and 18..23 without, the same ranges removePiece
                    // accepts; codes 9 and 17 never switch the marker to frame 2.
                    if (cellPiece != 0 && cellPiece > 9 && cellPiece <= 15) {
                        biaoFrame = 2;
                    }
                } else if (cellPiece != 0 && cellPiece > 17 && cellPiece <= 23) {
                    biaoFrame = 2;
                }
                // selectedIdx is in board terms, so flipping it again, as drawPieceAt does, yields
                // the display square for the pixel position.
                markSquare = selectedIdx;
                if (flipBoard) {
                    markSquare = BoardGeometry.flipSquare(markSquare);
                }
                markX = boardX + (BoardGeometry.fileOf(markSquare) - 3) * 27 + 4;
                markY = boardY + (BoardGeometry.rankOf(markSquare) - 3) * 28 + 2;
                // Stored so drawDeleteEffect can play 20 pixels left of and 15 above this point
                // after a removal.
                cursorScreenX = markX;
                cursorScreenY = markY;
                ResourceLoader.drawRegion(g, ResourceLoader.getImage("biao"), biaoFrame * ResourceLoader.getImage("biao").getWidth() / 3, 0, ResourceLoader.getImage("biao").getWidth() / 3, ResourceLoader.getImage("biao").getHeight(), 0, markX - 2, markY - 2);
            } else {
                drawPieceAt(g, ResourceLoader.getImage("shou"), selectedIdx, 5, 10);
            }
        } else if (this.deleteMode) {
            this.animTick = (byte) (++this.animTick % 10);
            if (this.animTick < 5) {
                this.biaoFrame = 0;
            } else if (this.animTick < 10) {
                this.biaoFrame = 1;
            }
            int cellIdx = BoardGeometry.squareAt(cursorCol + 3, cursorRow + 3);
            if (flipBoard) {
                cellIdx = BoardGeometry.flipSquare(cellIdx);
            }
            cellPiece = this.game.board.squares[cellIdx];
            if (flipBoard) {
                if (cellPiece != 0 && cellPiece > 9 && cellPiece <= 15) {
                    biaoFrame = 2;
                }
            } else if (cellPiece != 0 && cellPiece > 17 && cellPiece <= 23) {
                biaoFrame = 2;
            }
            markSquare = selectedIdx;
            if (flipBoard) {
                markSquare = BoardGeometry.flipSquare(markSquare);
            }
            markX = boardX + (BoardGeometry.fileOf(markSquare) - 3) * 27 + 4;
            markY = boardY + (BoardGeometry.rankOf(markSquare) - 3) * 28 + 2;
            cursorScreenX = markX;
            cursorScreenY = markY;
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("biao"), biaoFrame * ResourceLoader.getImage("biao").getWidth() / 3, 0, ResourceLoader.getImage("biao").getWidth() / 3, ResourceLoader.getImage("biao").getHeight(), 0, markX - 2, markY - 2);
        } else {
            drawPieceAt(g, ResourceLoader.getImage("shou"), selectedIdx, 5, 10);
        }
        if (this.phase != 2) {
            if (this.phase == 3 && !this.checkShown) {
                // The banner row is 33 * (gameResult - 1): row 0 for result 1, row 33 for result
                // 2; duelMode uses its own sheet.
                ResourceLoader.drawRegion(g, ResourceLoader.getImage(ChessCanvas.duelMode ? "RRover" : "over"), 0, 33 * (this.gameResult - 1), 127, 33, 0, 56, 127);
                // menuSlide is -30 only on the first game-over frame, since the step below raises
                // it, so the result tune starts once; duelMode always plays the win tune.
                if (this.menuSlide == -30) {
                    if (Settings.musicOn) {
                        if (this.gameResult == 1 || ChessCanvas.duelMode) {
                            this.host.sound.play("/win.mid", 1);
                        } else {
                            this.host.sound.play("/lose.mid", 1);
                        }
                    }
                }
                // It stops at -28, so this step never brings the option menu up by itself.
                if (this.menuSlide < -28) {
                    ++this.menuSlide;
                }
            }
        }
        if (menuOpen) {
            this.drawPauseMenu(g);
        }
        if (this.inSaveSlots) {
            this.drawSaveSlots(g, 0);
        }
        if (this.checkShown) {
            // Check animation, one step per frame. Frames 0..5 and 6..8 bounce the banner by ±10
            // pixels. Frames 12..20 add the three strips of jiangjun1. The display shakes up to ±2
            // pixels while animationOn. At frame 25 everything resets and checkShown is cleared, which
            // releases the wait in computerMove.
            ++this.checkFrame;
            if (this.checkFrame < 6) {
                g.drawImage(ResourceLoader.getImage("jiangjun0"), 120 - ResourceLoader.getImage("jiangjun0").getWidth() / 2, 160 - ResourceLoader.getImage("jiangjun0").getHeight() / 2 - 10, 0);
            } else if (this.checkFrame < 9) {
                g.drawImage(ResourceLoader.getImage("jiangjun0"), 120 - ResourceLoader.getImage("jiangjun0").getWidth() / 2, 160 - ResourceLoader.getImage("jiangjun0").getHeight() / 2 + 10, 0);
            } else if (this.checkFrame < 12) {
                g.drawImage(ResourceLoader.getImage("jiangjun0"), 120 - ResourceLoader.getImage("jiangjun0").getWidth() / 2, 160 - ResourceLoader.getImage("jiangjun0").getHeight() / 2, 0);
            } else if (this.checkFrame < 15) {
                g.drawImage(ResourceLoader.getImage("jiangjun0"), 120 - ResourceLoader.getImage("jiangjun0").getWidth() / 2, 160 - ResourceLoader.getImage("jiangjun0").getHeight() / 2, 0);
                ResourceLoader.drawRegion(g, ResourceLoader.getImage("jiangjun1"), 0, 0 * ResourceLoader.getImage("jiangjun1").getHeight() / 3, ResourceLoader.getImage("jiangjun1").getWidth(), ResourceLoader.getImage("jiangjun1").getHeight() / 3, 0, 120 - ResourceLoader.getImage("jiangjun1").getWidth() / 2, 160 - ResourceLoader.getImage("jiangjun1").getHeight() / 3 / 2);
                if (this.host.animationOn) {
                    // nextInt() % 3 lies in -2..2; drawBackground adds it to the board image
                    // position.
                    this.shakeX = this.shakeRandom.nextInt() % 3;
                    this.shakeY = this.shakeRandom.nextInt() % 3;
                }
            } else if (this.checkFrame < 18) {
                g.drawImage(ResourceLoader.getImage("jiangjun0"), 120 - ResourceLoader.getImage("jiangjun0").getWidth() / 2, 160 - ResourceLoader.getImage("jiangjun0").getHeight() / 2, 0);
                ResourceLoader.drawRegion(g, ResourceLoader.getImage("jiangjun1"), 0, 1 * ResourceLoader.getImage("jiangjun1").getHeight() / 3, ResourceLoader.getImage("jiangjun1").getWidth(), ResourceLoader.getImage("jiangjun1").getHeight() / 3, 0, 120 - ResourceLoader.getImage("jiangjun1").getWidth() / 2, 160 - ResourceLoader.getImage("jiangjun1").getHeight() / 3 / 2);
                if (this.host.animationOn) {
                    this.shakeX = this.shakeRandom.nextInt() % 3;
                    this.shakeY = this.shakeRandom.nextInt() % 3;
                }
            } else if (this.checkFrame < 21) {
                g.drawImage(ResourceLoader.getImage("jiangjun0"), 120 - ResourceLoader.getImage("jiangjun0").getWidth() / 2, 160 - ResourceLoader.getImage("jiangjun0").getHeight() / 2, 0);
                ResourceLoader.drawRegion(g, ResourceLoader.getImage("jiangjun1"), 0, 2 * ResourceLoader.getImage("jiangjun1").getHeight() / 3, ResourceLoader.getImage("jiangjun1").getWidth(), ResourceLoader.getImage("jiangjun1").getHeight() / 3, 0, 120 - ResourceLoader.getImage("jiangjun1").getWidth() / 2, 160 - ResourceLoader.getImage("jiangjun1").getHeight() / 3 / 2);
                if (this.host.animationOn) {
                    this.shakeX = this.shakeRandom.nextInt() % 3;
                    this.shakeY = this.shakeRandom.nextInt() % 3;
                }
            } else if (this.checkFrame < 25) {
                g.drawImage(ResourceLoader.getImage("jiangjun0"), 120 - ResourceLoader.getImage("jiangjun0").getWidth() / 2, 160 - ResourceLoader.getImage("jiangjun0").getHeight() / 2, 0);
                if (this.host.animationOn) {
                    this.shakeX = this.shakeRandom.nextInt() % 3;
                    this.shakeY = this.shakeRandom.nextInt() % 3;
                }
            } else {
                this.shakeX = 0;
                this.shakeY = 0;
                this.checkFrame = 0;
                this.checkShown = false;
            }
        }
        drawSpark(g);
        if (this.delActive) {
            // Drawn at the position render stored while the removal marker was shown.
            drawDeleteEffect(g, this.cursorScreenX - 20, this.cursorScreenY - 15);
        }
        if (showMessage) {
            // The message is centred on the 240 by 320 screen using its text width and the font
            // height.
            drawBadge(g, this.messages[this.messageIndex], 120 - ResourceLoader.font.stringWidth(this.messages[this.messageIndex]) / 2, 160 - ResourceLoader.font.getHeight() / 2);
        }
        if (this.confirmDialog) {
            // The question sits near the bottom and the two answers in the bottom corners,
            // matching the two keys handleKeys tests while confirmDialog is set.
            drawBadge(g, "是/否允许对家悔棋?", 120 - ResourceLoader.font.stringWidth("是/否允许对家悔棋?") / 2, 260 - ResourceLoader.font.getHeight() / 2);
            drawBadge(g, "是", 4, 316 - ResourceLoader.font.getHeight());
            drawBadge(g, "否", 240 - ResourceLoader.font.stringWidth("否") - 4, 316 - ResourceLoader.font.getHeight());
        }
    }

    /**
     * Draws text on a rounded black frame 2 pixels wider on each side, with a filled inner box and
     * white text on top.
     */
    private static void drawBadge(Graphics g, String message, int x, int y) {
        g.setColor(0);
        g.fillRoundRect(x - 2, y - 2, ResourceLoader.font.stringWidth(message) + 4, ResourceLoader.font.getHeight() + 4, 5, 5);
        g.setColor(4471868);
        g.fillRoundRect(x, y, ResourceLoader.font.stringWidth(message), ResourceLoader.font.getHeight(), 5, 5);
        g.setFont(ResourceLoader.font);
        g.setColor(16777215);
        g.drawString(message, x, y, 0);
    }

    /**
     * Plays the three-frame removal animation, 4 frames per picture. At frame 12 it clears
     * delActive, which ends the wait loop in removePiece.
     */
    private void drawDeleteEffect(Graphics g, int x, int y) {
        // Shares checkFrame with the check banner, so both advance it when they run in the same
        // frame.
        ++this.checkFrame;
        if (this.checkFrame < 4) {
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("delZa"), 0 * ResourceLoader.getImage("delZa").getWidth() / 3, 0, ResourceLoader.getImage("delZa").getWidth() / 3, ResourceLoader.getImage("delZa").getHeight(), 0, x, y);
        } else if (this.checkFrame < 8) {
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("delZa"), 1 * ResourceLoader.getImage("delZa").getWidth() / 3, 0, ResourceLoader.getImage("delZa").getWidth() / 3, ResourceLoader.getImage("delZa").getHeight(), 0, x, y);
        } else if (this.checkFrame < 12) {
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("delZa"), 2 * ResourceLoader.getImage("delZa").getWidth() / 3, 0, ResourceLoader.getImage("delZa").getWidth() / 3, ResourceLoader.getImage("delZa").getHeight(), 0, x, y);
        } else {
            this.checkFrame = 0;
            this.delActive = false;
        }
    }

    /**
     * Draws the in-game menu at the lower right: stacked boxes, one label each, the chosen entry
     * taken from the highlighted strips, and an animated pointer beside it.
     */
    private void drawMenuButtons(Graphics g) {
        if (!this.inMenu) {
            return;
        }
        for (int i = 0; i < 3; ++i) {
            // Stage games have no entry 0; handleKeys keeps menuIndex in 1..2 for them.
            if (this.oldGameId != -1 && i == 0) continue;
            g.drawImage(ResourceLoader.getImage("kuang"), 240 - ResourceLoader.getImage("kuang").getWidth() + host.panelX + 240, 320 - ResourceLoader.getImage("kuang").getHeight() * 3 + i * ResourceLoader.getImage("kuang").getHeight(), 0);
            if (this.menuIndex == i) {
                // In duelMode entry 1 uses its own set of strips: the highlighted strip starts at
                // y 104 instead of 65, and the normal strip at y 91 instead of 26.
                if (ChessCanvas.duelMode && i == 1) {
                    ResourceLoader.drawRegion(g, ResourceLoader.getImage("cd"), 0, 104 + i * 13, 26, 13, 0, 203 + host.panelX + 240, 261 + 21 * i);
                } else {
                    ResourceLoader.drawRegion(g, ResourceLoader.getImage("cd"), 0, 65 + i * 13, 26, 13, 0, 203 + host.panelX + 240, 261 + 21 * i);
                }
                continue;
            }
            if (ChessCanvas.duelMode && i == 1) {
                ResourceLoader.drawRegion(g, ResourceLoader.getImage("cd"), 0, 91 + i * 13, 26, 13, 0, 203 + host.panelX + 240, 261 + 21 * i);
                continue;
            }
            // Normal labels come from strip 26 + i * 13 of the cd sheet, highlighted ones 39 rows
            // lower; for i = 2 that is y 52 and y 91.
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("cd"), 0, 26 + i * 13, 26, 13, 0, 203 + host.panelX + 240, 261 + 21 * i);
        }
        // menuAnimFrame cycles 0..4 and picks one fifth of game_caozu, drawn 3 pixels above the
        // chosen label's row 261 + 21 * menuIndex.
        this.menuAnimFrame = (byte) (++this.menuAnimFrame % 5);
        ResourceLoader.drawRegion(g, ResourceLoader.getImage("game_caozu"), ResourceLoader.getImage("game_caozu").getWidth() / 5 * this.menuAnimFrame, 0, ResourceLoader.getImage("game_caozu").getWidth() / 5, ResourceLoader.getImage("game_caozu").getHeight(), 0, 240 - ResourceLoader.getImage("kuang").getWidth() + host.panelX + 240 + 5, 261 + 21 * this.menuIndex - 3);
        System.out.println(this.menuAnimFrame);
    }

    /**
     * Capture spark, drawn over frames 1..3 and 4..5, after which sparkActive is cleared. With
     * animationOn off the spark is cleared at once. Either way the busy-wait in playerMove always
     * finishes once a frame is rendered.
     */
    private void drawSpark(Graphics g) {
        if (!host.animationOn) {
            this.sparkFrame = 0;
            this.sparkActive = false;
            return;
        }
        if (this.sparkActive) {
            ++this.sparkFrame;
            if (this.sparkFrame < 4) {
                // Frames 1..3 take the first 56-pixel cell and frames 4..5 the 68-pixel cell at x
                // 62, both placed relative to the cursorScreenX, cursorScreenY point set by the
                // move code.
                ResourceLoader.drawRegion(g, ResourceLoader.getImage("za"), 0, 0, 56, ResourceLoader.getImage("za").getHeight(), 0, this.cursorScreenX - 14, this.cursorScreenY - 26);
            } else if (this.sparkFrame < 6) {
                ResourceLoader.drawRegion(g, ResourceLoader.getImage("za"), 62, 0, 68, ResourceLoader.getImage("za").getHeight(), 0, this.cursorScreenX - 20, this.cursorScreenY - 26);
            } else {
                this.sparkFrame = 0;
                this.sparkActive = false;
            }
        }
    }

    /**
     * Draws the three save slots over a full-screen fill; index picks the top or bottom half of
     * the rms title, and menuCursor places the frame around one slot.
     */
    private void drawSaveSlots(Graphics g, int index) {
        g.setColor(208, 159, 110);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(ResourceLoader.getImage("kuang2"), (240 - ResourceLoader.getImage("kuang2").getWidth()) / 2, 33, 0);
        ResourceLoader.drawRegion(g, ResourceLoader.getImage("rms"), 0, index * ResourceLoader.getImage("rms").getHeight() / 2, ResourceLoader.getImage("rms").getWidth(), ResourceLoader.getImage("rms").getHeight() / 2, 0, 107, 38);
        g.drawImage(ResourceLoader.getImage("rms_kuang"), 24, 66 + this.menuCursor * ResourceLoader.getImage("rms_kuang").getHeight(), 0);
        g.setColor(16777215);
        g.setFont(ResourceLoader.font);
        for (int i = 0; i < 3; ++i) {
            if (this.saveData.slotUsed[i]) {
                // A used slot shows its five stored time fields as a/b/c/d:e, then a mode line
                // beneath: conquest slots add a stage name or a new-game label, others show one of
                // two fixed labels chosen by slotDuelMode.
                g.drawString(this.saveData.slotTimes[i][0] + "/" + this.saveData.slotTimes[i][1] + "/" + this.saveData.slotTimes[i][2] + "/" + this.saveData.slotTimes[i][3] + ":" + this.saveData.slotTimes[i][4], 28, 68 + i * ResourceLoader.getImage("rms_kuang").getHeight(), 0);
                if (conquestFlags[i]) {
                    g.drawString("独霸天下", 28, 68 + ResourceLoader.font.getHeight() + i * ResourceLoader.getImage("rms_kuang").getHeight(), 0);
                    if (!isNewGame[i]) {
                        g.drawString("残局-" + this.host.stageNames[this.saveData.slotStageIndex[i]], 28 + ResourceLoader.font.stringWidth("独霸天下") + 4, 68 + ResourceLoader.font.getHeight() + i * ResourceLoader.getImage("rms_kuang").getHeight(), 0);
                        continue;
                    }
                    g.drawString("新局", 28 + ResourceLoader.font.stringWidth("独霸天下") + 4, 68 + ResourceLoader.font.getHeight() + i * ResourceLoader.getImage("rms_kuang").getHeight(), 0);
                    continue;
                }
                if (this.saveData.slotDuelMode[i]) {
                    g.drawString("英雄对决", 28, 68 + ResourceLoader.font.getHeight() + i * ResourceLoader.getImage("rms_kuang").getHeight(), 0);
                    continue;
                }
                g.drawString("切磋研习", 28, 68 + ResourceLoader.font.getHeight() + i * ResourceLoader.getImage("rms_kuang").getHeight(), 0);
                continue;
            }
            // An empty slot shows only a placeholder on its first line.
            g.drawString("<空>", 28, 68 + i * ResourceLoader.getImage("rms_kuang").getHeight(), 0);
        }
        // Both bottom softkey boxes are drawn here with labels from the pause sheet.
        g.drawImage(ResourceLoader.getImage("kuang"), 0, 320 - ResourceLoader.getImage("kuang").getHeight(), 0);
        ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 0, 0, 25, 13, 0, 12, 303);
        g.drawImage(ResourceLoader.getImage("kuang"), 240 - ResourceLoader.getImage("kuang").getWidth(), 320 - ResourceLoader.getImage("kuang").getHeight(), 0);
        ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 0, 13, 25, 13, 0, 203, 303);
    }

    /**
     * Draws the pause menu as eight rows 25 pixels apart from y 61, matching the eight menuCursor
     * values handleKeys cycles through.
     */
    private void drawPauseMenu(Graphics g) {
        g.setColor(208, 159, 110);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(ResourceLoader.getImage("kuang2"), (240 - ResourceLoader.getImage("kuang2").getWidth()) / 2, 33, 0);
        ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 25, 13, 25, 13, 0, 107, 38);
        ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 0, 26, ResourceLoader.getImage("pause").getWidth(), 13, 0, 101, 61);
        ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 0, 104, ResourceLoader.getImage("pause").getWidth(), 13, 0, 101, 86);
        ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 0, 39, 26, 13, 0, 101, 111);
        ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 0, 117, 26, 13, 0, 101, 136);
        ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 0, 130, ResourceLoader.getImage("pause").getWidth(), 13, 0, 101, 161);
        // Rows 5..7: 126 + 25 * i + 10 gives y 186, 211 and 236 for i = 2..4, continuing the
        // 25-pixel spacing.
        for (int i = 2; i < 5; ++i) {
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 0, 26 + 13 * i, ResourceLoader.getImage("pause").getWidth(), 13, 0, 101, 126 + 25 * i + 10);
        }
        // The on/off marks sit on rows 111 and 136, the music and animation entries toggled by
        // menu cases 2 and 3.
        if (Settings.musicOn) {
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 25, 39, 13, 13, 0, 129, 111);
        } else {
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 38, 39, 13, 13, 0, 129, 111);
        }
        if (this.host.animationOn) {
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 25, 39, 13, 13, 0, 129, 136);
        } else {
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 38, 39, 13, 13, 0, 129, 136);
        }
        g.drawImage(ResourceLoader.getImage("kuang"), 0, 320 - ResourceLoader.getImage("kuang").getHeight(), 0);
        ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 0, 0, 25, 13, 0, 12, 303);
        ResourceLoader.drawRegion(g, ResourceLoader.getImage("option"), 0, 0, 7, 13, 0, 88, 61 + this.menuCursor * 25);
    }

    /**
     * Walks all 256 squares of the padded board; isOnBoard drops the padding and codes of 0 or
     * less are left undrawn, then each piece gets its image and any check effect.
     */
    private void drawPieces(Graphics g) {
        if (this.boardImage == null) {
            this.needsRedraw = true;
        }
        if (this.needsRedraw) {
            g.setColor(16777215);
            for (int i = 0; i < 256; ++i) {
                byte cellPiece;
                if (!BoardGeometry.isOnBoard(i) || (cellPiece = game.board.squares[i]) <= 0) continue;
                this.drawPieceImage(g, ChessGame.pieceImages[cellPiece], i);
                this.drawPieceEffect(g, cellPiece, i);
            }
            this.needsRedraw = false;
        }
    }

    /**
     * Adds a marker over piece codes 9 and 17 once their check tally grows: 3 or 4 checks show the
     * overlay only, 5 or more add a four-frame flame above it.
     */
    private void drawPieceEffect(Graphics g, int piece, int gridIdx) {
        int y;
        int x;
        int drawIdx;
        if (piece == 9) {
            // The tallies come from playerMove and computerMove, each capped at 10.
            if (this.redHitCount >= 3 && this.redHitCount < 5) {
                drawIdx = gridIdx;
                if (flipBoard) {
                    drawIdx = BoardGeometry.flipSquare(drawIdx);
                }
                x = boardX + (BoardGeometry.fileOf(drawIdx) - 3) * 27 - 4;
                y = boardY + (BoardGeometry.rankOf(drawIdx) - 3) * 28 - 4;
                g.drawImage(ResourceLoader.getImage("rkj"), x, y, 0);
                return;
            }
            if (this.redHitCount >= 5) {
                drawIdx = gridIdx;
                if (flipBoard) {
                    drawIdx = BoardGeometry.flipSquare(drawIdx);
                }
                x = boardX + (BoardGeometry.fileOf(drawIdx) - 3) * 27 - 4;
                y = boardY + (BoardGeometry.rankOf(drawIdx) - 3) * 28 - 4;
                if (this.checkShown) {
                    // While the check banner runs the flame index advances at half speed, on
                    // every other check frame. The final % 4 keeps it in 0..3 either way.
                    this.redFlameFrame = (byte) ((this.redFlameFrame + this.checkFrame % 2) % 4);
                } else {
                    this.redFlameFrame = (byte) ((this.redFlameFrame + 1) % 4);
                }
                this.redFlameFrame = (byte) (this.redFlameFrame % 4);
                // A flame cell is a quarter of huo's width, so frame 2 starts at half its width;
                // it is drawn 24 pixels above the piece.
                ResourceLoader.drawRegion(g, ResourceLoader.getImage("huo"), ResourceLoader.getImage("huo").getWidth() / 4 * this.redFlameFrame, 0, ResourceLoader.getImage("huo").getWidth() / 4, ResourceLoader.getImage("huo").getHeight(), 0, x + 4, y - 24);
                g.drawImage(ResourceLoader.getImage("rkj"), x, y, 0);
            }
        } else if (piece == 17) {
            if (this.blackHitCount >= 3 && this.blackHitCount < 5) {
                drawIdx = gridIdx;
                if (flipBoard) {
                    drawIdx = BoardGeometry.flipSquare(drawIdx);
                }
                x = boardX + (BoardGeometry.fileOf(drawIdx) - 3) * 27 - 4;
                y = boardY + (BoardGeometry.rankOf(drawIdx) - 3) * 28 - 4;
                g.drawImage(ResourceLoader.getImage("bkj"), x, y, 0);
                return;
            }
            if (this.blackHitCount >= 5) {
                drawIdx = gridIdx;
                if (flipBoard) {
                    drawIdx = BoardGeometry.flipSquare(drawIdx);
                }
                x = boardX + (BoardGeometry.fileOf(drawIdx) - 3) * 27 - 4;
                y = boardY + (BoardGeometry.rankOf(drawIdx) - 3) * 28 - 4;
                if (this.checkShown) {
                    this.blackFlameFrame = (byte) ((this.blackFlameFrame + this.checkFrame % 2) % 4);
                } else {
                    this.blackFlameFrame = (byte) ((this.blackFlameFrame + 1) % 4);
                }
                this.blackFlameFrame = (byte) (this.blackFlameFrame % 4);
                ResourceLoader.drawRegion(g, ResourceLoader.getImage("huo"), ResourceLoader.getImage("huo").getWidth() / 4 * this.blackFlameFrame, 0, ResourceLoader.getImage("huo").getWidth() / 4, ResourceLoader.getImage("huo").getHeight(), 0, x + 4, y - 24);
                g.drawImage(ResourceLoader.getImage("bkj"), x, y, 0);
            }
        }
    }

    /**
     * Draws the fixed parts: board image, both portraits and names, and the bottom bar. Each x
     * includes host.panelX so the view slides with the host panel, while shakeX and shakeY jitter
     * only the board image.
     */
    private void drawBackground(Graphics g) {
        g.setColor(208, 159, 110);
        g.fillRect(0, 0, 240, 320);
        ResourceLoader.drawRegion(g, ResourceLoader.getImage("bobg" + this.bgIndex), 0, 0, ResourceLoader.getImage("bobg" + this.bgIndex).getWidth(), ResourceLoader.getImage("bobg" + this.bgIndex).getHeight(), 0, (240 - ResourceLoader.getImage("bobg" + this.bgIndex).getWidth()) / 2 + host.panelX + 240 + this.shakeX, 5 + this.shakeY);
        g.setColor(255, 255, 0);
        if (!this.customNames) {
            // Portrait cells sit 3 per row, 31 by 29 pixels apart: slot 5 maps to source x 5 % 3 *
            // 31 = 62 and y 5 / 3 * 29 = 29.
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("gametx"), this.redSlot % 3 * 31, this.redSlot / 3 * 29, 32, 30, 0, 252 + host.panelX + 6, 8);
        } else {
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("gametx02"), host.level * 31, 0, 32, 30, 0, 252 + host.panelX + 6, 8);
        }
        ResourceLoader.drawRegion(g, ResourceLoader.getImage("gametx"), this.blackSlot % 3 * 31, this.blackSlot / 3 * 29, 32, 30, 0, 423 + host.panelX + 6, 8);
        // The losing side's portrait is covered in gray: result 1 greys the black slot, result 2
        // the red one.
        if (this.gameResult == 1) {
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("gametxgray"), this.blackSlot % 3 * 31, this.blackSlot / 3 * 29, 32, 30, 0, 423 + host.panelX + 6, 8);
        } else if (this.gameResult == 2) {
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("gametxgray"), this.redSlot % 3 * 31, this.redSlot / 3 * 29, 32, 30, 0, 252 + host.panelX + 6, 8);
        }
        if (!this.customNames) {
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("name1"), 0, 0, ResourceLoader.getImage("name1").getWidth(), ResourceLoader.getImage("name1").getHeight(), 0, 295 + host.panelX + 6, 11);
        } else {
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("mingzi"), 0, ResourceLoader.getImage("mingzi").getHeight() / 3 * host.level, ResourceLoader.getImage("mingzi").getWidth(), ResourceLoader.getImage("mingzi").getHeight() / 3, 0, 295 + host.panelX + 6, 11);
        }
        if (ChessCanvas.duelMode) {
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("name1"), 0, 0, ResourceLoader.getImage("name1").getWidth(), ResourceLoader.getImage("name1").getHeight(), 0, 370 + host.panelX + 6, 11);
        } else {
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("name"), 0, 16 * this.blackSlot, 43, 16, 0, 370 + host.panelX + 6, 11);
        }
        g.drawImage(ResourceLoader.getImage("kuang"), 0 + host.panelX + 240, 320 - ResourceLoader.getImage("kuang").getHeight(), 0);
        ResourceLoader.drawRegion(g, ResourceLoader.getImage("cd"), 0, 0, 26, 13, 0, 12 + host.panelX + 240, 303);
        // While the in-game menu is open the right softkey box is left to drawMenuButtons.
        if (this.inMenu) {
            return;
        }
        g.drawImage(ResourceLoader.getImage("kuang"), 240 - ResourceLoader.getImage("kuang").getWidth() + host.panelX + 240, 320 - ResourceLoader.getImage("kuang").getHeight(), 0);
        ResourceLoader.drawRegion(g, ResourceLoader.getImage("cd"), 0, 13, 26, 13, 0, 203 + host.panelX + 240, 303);
    }

    /**
     * Draws a piece 4 pixels up and left of its square's point, shifted by host.panelX + 240;
     * gridIdx is a board square and is flipped for display.
     */
    private void drawPieceImage(Graphics g, Image image, int gridIdx) {
        int dGridIdx = gridIdx;
        if (flipBoard) {
            dGridIdx = BoardGeometry.flipSquare(dGridIdx);
        }
        int x = this.boardX + (BoardGeometry.fileOf(dGridIdx) - 3) * 27 - 4;
        int y = this.boardY + (BoardGeometry.rankOf(dGridIdx) - 3) * 28 - 4;
        if (this.hintFrom != gridIdx) {
            g.drawImage(image, x + host.panelX + 240, y, 20);
            return;
        }
        // the hinted piece blinks
        this.fireTick = ++this.fireTick % 10;
        // fireTick cycles 0..9 and the piece is skipped at 0, so it vanishes one frame in ten.
        if (this.fireTick != 0) {
            g.drawImage(image, x + host.panelX + 240, y, 20);
        }
    }

    /**
     * Draws an overlay at a board square mapped for display, shifted by offsetX and offsetY and
     * then 2 pixels up and left; unlike drawPieceImage it ignores panelX.
     */
    private void drawPieceAt(Graphics g, Image image, int gridIdx, int offsetX, int offsetY) {
        int dGridIdx = gridIdx;
        if (flipBoard) {
            dGridIdx = BoardGeometry.flipSquare(dGridIdx);
        }
        int x = this.boardX + (BoardGeometry.fileOf(dGridIdx) - 3) * 27 + offsetX;
        int y = this.boardY + (BoardGeometry.rankOf(dGridIdx) - 3) * 28 + offsetY;
        g.drawImage(image, x - 2, y - 2, 20);
    }

    /**
     * Two-entry option menu; menuSlide 0 or 1 puts the pointer at y 66 or 96, next to the two
     * labels.
     */
    private void drawOptionMenu(Graphics g) {
        g.setColor(208, 159, 110);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(ResourceLoader.getImage("kuang2"), (240 - ResourceLoader.getImage("kuang2").getWidth()) / 2, 33, 0);
        ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 25, 0, 25, 13, 0, 107, 38);
        ResourceLoader.drawRegion(g, ResourceLoader.getImage("option"), 0, 0, 7, 13, 0, 88, 66 + this.menuSlide * 30);
        ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 0, 26, 51, 13, 0, 101, 66);
        ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 0, 52, 51, 13, 0, 101, 96);
        g.drawImage(ResourceLoader.getImage("kuang"), 0, 320 - ResourceLoader.getImage("kuang").getHeight(), 0);
        ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 0, 0, 25, 13, 0, 12, 303);
    }

    /**
     * Decides whether the game is over, sets gameResult and returns true if so. checkWin is true
     * when called after the computer's reply and false before it. Mate is tested first, then
     * repetition, then the 100-ply limit.
     */
    private boolean handleResult(boolean checkWin) {
        if (game.board.isCheckmate()) {
            if (ChessCanvas.duelMode) {
                // In duelMode the result depends only on whose turn it is when mate is found.
                this.gameResult = game.board.side == 1 ? 1 : 2;
            } else {
                // Mate found before the reply means the player's move won (1); mate found after it
                // means the reply won (2).
                this.gameResult = checkWin ? 2 : 1;
            }
            if (this.gameResult == 1) {
                if (this.oldGameId != -1) {
                    // Only a win is flagged: stage games by oldGameId % 9, new games by newGameId,
                    // each plus 9 * host.level; for example level 1, stage 4 sets row 0, index 13.
                    capturedFlags[0][this.oldGameId % 9 + 9 * this.host.level] = true;
                } else if (this.oldGameId == -1 && this.newGameId != -1) {
                    capturedFlags[1][this.newGameId + 9 * this.host.level] = true;
                }
            }
            System.out.println("Can:" + (this.oldGameId + 9 * this.host.level));
            System.out.println("Xin:" + (this.newGameId + 9 * this.host.level));
            // When both flags for host.stage at this level are set, the host moves on to the next
            // of nine stages, wrapping 8 to 0, and its map flags are reset.
            if (capturedFlags[0][this.host.stage + 9 * this.host.level] && capturedFlags[1][this.host.stage + 9 * this.host.level]) {
                System.out.println("移动棋子");
                this.host.stage = (this.host.stage + 1) % 9;
                ChessCanvas.selectedStage = ++ChessCanvas.selectedStage % 9;
                this.host.moveStart = true;
                this.host.mapDirty = true;
                this.host.arrivedX = false;
                this.host.arrivedY = false;
                this.host.mapReady = false;
            }
            // Flags are saved on every mate, won or not.
            SaveData.saveFlags();
            return true;
        }
        // A repetition is judged by its score, negated when checkWin is set; a score below -900
        // gives result 1, anything else result 2.
        int repetition = game.board.repetitionStatus(3);
        if (repetition > 0) {
            int score = checkWin ? -game.board.repetitionScore(repetition) : game.board.repetitionScore(repetition);
            this.gameResult = score < -900 ? 1 : 2;
            return true;
        }
        // Reaching exactly ply 100 with no mate and no repetition ends the game as result 2.
        if (game.board.ply == 100) {
            this.gameResult = 2;
            return true;
        }
        return false;
    }

    /**
     * Applies the player's move if legal; returns true only when makeMove accepts it. On success
     * it waits out any capture animation, tallies a check, plays the quiet-move sound and leaves
     * the move highlighted.
     */
    private boolean playerMove(int move) {
        if (game.board.isLegalMove(move)) {
            // The target square is read before makeMove overwrites it; a positive code means this
            // move captures.
            byte cellPiece = game.board.squares[BoardGeometry.moveTo(move)];
            if (game.board.makeMove(move)) {
                this.hasTarget = false;
                if (cellPiece > 0) {
                    this.hasTarget = true;
                    this.sparkActive = true;
                    // The cursor column and row are already in screen terms, so the spark position
                    // needs no flipSquare.
                    int i = BoardGeometry.squareAt(cursorCol + 3, cursorRow + 3);
                    this.cursorScreenX = boardX + (BoardGeometry.fileOf(i) - 3) * 27;
                    this.cursorScreenY = boardY + (BoardGeometry.rankOf(i) - 3) * 28;
                    // wait until the capture animation has finished
                    while (this.sparkActive) {
                        try {
                            // drawSpark clears sparkActive during render, so each repaint advances
                            // the spark; with animations off it ends on the first frame.
                            this.host.repaint();
                            Thread.sleep(80L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                boolean givesCheck = false;
                // inCheck after the move tests the side now to move, so the move gave check; with
                // flipBoard the tally goes to the red count, otherwise to black, up to 10.
                if (game.board.inCheck()) {
                    givesCheck = true;
                    this.checkShown = true;
                    if (flipBoard) {
                        if (this.redHitCount < 10) {
                            this.redHitCount++;
                        }
                    } else if (this.blackHitCount < 10) {
                        this.blackHitCount++;
                    }
                }
                // Captures and checks have their own effects, so the drop sound plays only for a
                // quiet move.
                if (!givesCheck && !this.hasTarget) {
                    if (Settings.musicOn) {
                        this.host.sound.play("/down.mid", 1);
                    }
                }
                // Clearing the selection hands the highlight over to pendingMove.
                this.selectedIndex = 0;
                this.pendingMove = move;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Removes the piece under the cursor as a turn of its own, if its code is in the removable
     * range, then lets the computer reply. Any other square is ignored and deleteMode stays on.
     */
    private void removePiece() {
        int gridIdx = BoardGeometry.squareAt(cursorCol + 3, cursorRow + 3);
        if (flipBoard) {
            gridIdx = BoardGeometry.flipSquare(gridIdx);
        }
        byte cellPiece = game.board.squares[gridIdx];
        if (flipBoard) {
            if (cellPiece != 0 && cellPiece > 9 && cellPiece <= 15) {
                // passTurn runs first, so the ply stored in the triple is the one after it, which
                // the undo code compares with the board's ply.
                game.board.passTurn();
                this.moveHistory.addElement(String.valueOf(game.board.ply));
                this.moveHistory.addElement(String.valueOf(gridIdx));
                // The piece code is stored before the square is cleared so undo can put it back.
                this.moveHistory.addElement(String.valueOf(game.board.squares[gridIdx]));
                game.board.squares[gridIdx] = 0;
                if (Settings.musicOn) {
                    this.host.sound.play("/del.wav", 1);
                }
                // One removal is spent; handleKeys enters deleteMode only while undoCount is above
                // 0.
                --undoCount;
                this.deleteMode = false;
                this.delActive = true;
                // Waits for drawDeleteEffect to clear delActive, repainting every 20 ms.
                while (this.delActive) {
                    try {
                        this.host.repaint();
                        Thread.sleep(20L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // A false return means the game ended, so phase 3 shows the result and blocks
                // further moves.
                if (!this.computerMove()) {
                    selectFrame = 0;
                    phase = 3;
                    needsRedraw = true;
                }
            }
        } else if (cellPiece != 0 && cellPiece > 17 && cellPiece <= 23) {
            // Same steps for the unflipped range, codes 18..23.
            game.board.passTurn();
            this.moveHistory.addElement(String.valueOf(game.board.ply));
            this.moveHistory.addElement(String.valueOf(gridIdx));
            this.moveHistory.addElement(String.valueOf(game.board.squares[gridIdx]));
            game.board.squares[gridIdx] = 0;
            if (Settings.musicOn) {
                this.host.sound.play("/del.wav", 1);
            }
            --undoCount;
            this.deleteMode = false;
            this.delActive = true;
            while (this.delActive) {
                try {
                    this.host.repaint();
                    Thread.sleep(20L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (!this.computerMove()) {
                selectFrame = 0;
                phase = 3;
                needsRedraw = true;
            }
        }
    }

    /**
     * Plays the computer's reply. Returns false when the game ended, whether before or after the
     * reply. In duelMode no move is made: both sides are played by hand and only the result checks
     * run.
     */
    private boolean computerMove() {
        // The hint blink ends once the computer takes over.
        this.hintShown = false;
        // Waits until render finishes the check banner, which clears checkShown at frame 25.
        while (this.checkShown) {
            try {
                this.host.repaint();
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The player's move may already have ended the game; no reply is searched then.
        if (this.handleResult(false)) {
            return false;
        }
        // turnChanged enables undo; it stays off for the computer's opening move under flipBoard
        // (moveCount 0), so undo needs a player move first.
        if (this.phase != 3 && flipBoard && this.moveCount != 0) {
            turnChanged = true;
        } else if (this.phase != 3 && !flipBoard) {
            turnChanged = true;
        }
        ++this.moveCount;
        // The search runs even in duelMode; only its move is skipped below.
        this.game.search();
        if (!ChessCanvas.duelMode) {
            // The target is read before makeMove, as in playerMove, to know whether the reply
            // captures.
            byte capturedPiece = game.board.squares[BoardGeometry.moveTo(game.bestMove)];
            boolean moved = game.board.makeMove(game.bestMove);
            this.pendingMove = game.bestMove;
            int square = BoardGeometry.moveTo(this.pendingMove);
            // The cursor jumps to the reply's target in screen terms so the spark appears there;
            // it is put back from savedCol and savedRow below.
            if (flipBoard) {
                square = BoardGeometry.flipSquare(square);
            }
            this.cursorCol = BoardGeometry.fileOf(square) - 3;
            this.cursorRow = BoardGeometry.rankOf(square) - 3;
            if (moved) {
                this.hasTarget = false;
                if (capturedPiece > 0) {
                    this.hasTarget = true;
                    this.sparkActive = true;
                    // squareAt on the screen column and row gives a display square, so the pixel
                    // position needs no flip.
                    square = BoardGeometry.squareAt(cursorCol + 3, cursorRow + 3);
                    this.cursorScreenX = boardX + (BoardGeometry.fileOf(square) - 3) * 27;
                    this.cursorScreenY = boardY + (BoardGeometry.rankOf(square) - 3) * 28;
                }
            }
            // phase 1 also stops render from starting the opening reply again.
            this.phase = 1;
            this.selectFrame = 0;
            this.needsRedraw = true;
            boolean givesCheck = false;
            // A reply that gives check starts the banner and is tallied on the opposite count from
            // playerMove: black with flipBoard, red without.
            if (game.board.inCheck()) {
                this.checkShown = true;
                givesCheck = true;
                if (flipBoard) {
                    if (this.blackHitCount < 10) {
                        this.blackHitCount++;
                    }
                } else if (this.redHitCount < 10) {
                    this.redHitCount++;
                }
            }
            // A quiet capture holds the thread for 2 seconds when blackSlot is 4 and music is on.
            if (!givesCheck && this.hasTarget) {
                if (this.blackSlot == 4) {
                    if (Settings.musicOn) {
                        try {
                            Thread.sleep(2000L);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }
        }
        // One repaint and a half-second pause show the reply before the cursor returns to where
        // the player left it.
        this.host.repaint();
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.cursorCol = this.savedCol;
        this.cursorRow = this.savedRow;
        // Checks whether the reply ended the game.
        if (this.handleResult(true)) {
            return false;
        }
        return true;
    }

    /**
     * Handles one frame of input. The checks form a ladder and the first matching state takes the
     * frame: game over, message, undo confirmation, intro, option menu, save slots, pause menu,
     * in-game menu, then the board.
     */
    public final void handleKeys() {
        // After game over this mask returns to screen 3, restarts the menu music, and sets and
        // saves savedProgress if it was still 0.
        if (this.phase == 3 && host.isPressed(4194079)) {
            if (Settings.musicOn) {
                this.host.sound.stop();
                this.host.sound.play("/back.mid", -1);
            }
            if (host.fromMainMenu == 1) {
                host.loadSettings();
            }
            if (ChessCanvas.savedProgress == 0) {
                ChessCanvas.savedProgress = 1;
                ChessCanvas.saveProgress();
            }
            host.setScreen((byte) 3);
            return;
        }
        // A shown message takes the next matching key only to dismiss it.
        if (showMessage && host.isPressed(4194079)) {
            showMessage = false;
            return;
        }
        // Duel undo confirmation: one key undoes two plies, the other closes the dialog, and every
        // other key is swallowed.
        if (this.confirmDialog) {
            if (host.isPressed(1048576)) {
                // Only one removal can be restored per press: restorePending is cleared by the
                // first restore.
                boolean restorePending = true;
                for (int i = 0; i < 2; ++i) {
                    if (this.moveHistory.size() > 0) {
                        // A triple whose stored ply is one below the board's ply, such as 12 with
                        // the board at 13, is the newest removal: its piece goes back, the triple
                        // is popped and passTurn replaces undoMove for this step.
                        if (restorePending && Integer.parseInt((String) this.moveHistory.elementAt(this.moveHistory.size() - 3)) == game.board.ply - 1) {
                            game.board.squares[Integer.parseInt((String) this.moveHistory.elementAt(this.moveHistory.size() - 2))] = (byte) Integer.parseInt((String) this.moveHistory.elementAt(this.moveHistory.size() - 1));
                            for (int j = 0; j < 3; ++j) {
                                this.moveHistory.removeElementAt(this.moveHistory.size() - 1);
                            }
                            restorePending = false;
                            game.board.passTurn();
                            continue;
                        }
                        game.board.undoMove();
                        continue;
                    }
                    game.board.undoMove();
                }
                this.confirmDialog = false;
                this.inMenu = false;
                return;
            }
            if (host.isPressed(2097152)) {
                this.confirmDialog = false;
                this.inMenu = false;
            }
            return;
        }
        // Input is ignored until the intro ends.
        if (!this.inGame) {
            return;
        }
        if (this.menuSlide >= 0) {
            if (host.isPressed(66563)) {
                // menuSlide doubles as the cursor: each press flips it between 0 and 1.
                this.menuSlide = ++this.menuSlide % 2;
            }
            if (host.isPressed(1056784)) {
                // Read before resetGame, which sets gameResult back to 0.
                boolean won = this.gameResult == 1;
                // Entry 1 restarts; entry 0 leaves to screen 3 for a free game or screen 13 for a
                // stage or new game.
                if (this.menuSlide == 1) {
                    if (Settings.musicOn) {
                        this.host.sound.stop();
                    }
                    this.resetGame();
                } else if (this.oldGameId == -1 && this.newGameId == -1) {
                    if (Settings.musicOn) {
                        this.host.sound.stop();
                        this.host.sound.play("/back.mid", -1);
                    }
                    if (host.fromMainMenu == 1) {
                        host.loadSettings();
                    }
                    host.setScreen((byte) 3);
                } else {
                    if (Settings.musicOn) {
                        this.host.sound.stop();
                        this.host.sound.play("/back.mid", -1);
                    }
                    host.setScreen((byte) 13);
                }
                // Stage and new-game results are recorded by id % 9; a free game records nothing.
                if (this.oldGameId != -1) {
                    SaveData.recordResult(this.oldGameId % 9, won);
                    return;
                } else if (this.oldGameId == -1 && this.newGameId != -1) {
                    SaveData.recordResult(this.newGameId % 9, won);
                    return;
                }
            }
            return;
        }
        if (this.inSaveSlots) {
            if (host.isPressed(65538)) {
                // The slot cursor wraps over three slots; the up key adds 3 so 0 goes to 2 rather
                // than -1.
                this.menuCursor = ++this.menuCursor % 3;
                return;
            }
            if (host.isPressed(1025)) {
                this.menuCursor = (--this.menuCursor + 3) % 3;
                return;
            }
            if (host.isPressed(1056784)) {
                // Slots are numbered from 1 for saveSlot; loadSlots afterwards refreshes the
                // labels drawSaveSlots shows.
                this.saveData.saveSlot(this.menuCursor + 1, host.level, this.blackSlot);
                this.saveData.loadSlots();
                return;
            }
            // Back returns to the pause menu with its cursor on entry 1, the save entry.
            if (host.isPressed(2097152)) {
                menuOpen = true;
                this.inSaveSlots = false;
                this.menuCursor = 1;
            }
            return;
        }
        if (menuOpen) {
            if (host.isPressed(65538)) {
                // Eight pause entries, wrapping the same way as the slot cursor.
                this.menuCursor = ++this.menuCursor % 8;
                return;
            }
            if (host.isPressed(1025)) {
                this.menuCursor = (--this.menuCursor + 8) % 8;
                return;
            }
            if (host.isPressed(1056784)) {
                switch (this.menuCursor) {
                    // Resume: closes the menu and stops the music started when it opened.
                    case 0: {
                        menuOpen = false;
                        if (Settings.musicOn) {
                            this.host.sound.stop();
                        }
                        return;
                    }
                    case 1: {
                        this.saveData.loadSlots();
                        this.inSaveSlots = true;
                        menuOpen = false;
                        this.menuCursor = 0;
                        return;
                    }
                    case 2: {
                        // The music setting is saved through host.saveState; the animation toggle
                        // below is not saved here.
                        Settings.musicOn = !Settings.musicOn;
                        if (Settings.musicOn) {
                            this.host.sound.play("/back.mid", -1);
                        } else {
                            this.host.sound.stop();
                        }
                        host.saveState();
                        return;
                    }
                    case 3: {
                        this.host.animationOn = !this.host.animationOn;
                        return;
                    }
                    case 4: {
                        this.host.setScreen((byte) 23);
                        return;
                    }
                    case 5: {
                        // Restart: the result is read before resetGame clears it and recorded as
                        // the option menu does.
                        boolean won = this.gameResult == 1;
                        this.resetGame();
                        if (Settings.musicOn) {
                            this.host.sound.stop();
                        }
                        if (this.oldGameId != -1) {
                            SaveData.recordResult(this.oldGameId % 9, won);
                            return;
                        } else if (this.oldGameId == -1 && this.newGameId != -1) {
                            SaveData.recordResult(this.newGameId % 9, won);
                            return;
                        }
                        break;
                    }
                    case 6: {
                        host.setScreen((byte) 22);
                        return;
                    }
                    // Quit: records the result the same way, then switches to screen 100.
                    case 7: {
                        if (this.oldGameId != -1) {
                            SaveData.recordResult(this.oldGameId % 9, this.gameResult == 1);
                        } else if (this.oldGameId == -1 && this.newGameId != -1) {
                            SaveData.recordResult(this.newGameId % 9, this.gameResult == 1);
                        }
                        host.setScreen((byte) 100);
                    }
                }
            }
            return;
        }
        if (this.inMenu) {
            if (host.isPressed(1025)) {
                // Stage games skip entry 0: up from 1 wraps to 2 and down from 2 wraps to 1; other
                // games wrap over 0..2.
                if (this.oldGameId != -1) {
                    if (this.menuIndex > 1) {
                        --this.menuIndex;
                        return;
                    }
                    this.menuIndex = 2;
                    return;
                }
                this.menuIndex = (byte) ((--this.menuIndex + 3) % 3);
                return;
            }
            if (host.isPressed(65538)) {
                if (this.oldGameId != -1) {
                    if (this.menuIndex < 2) {
                        ++this.menuIndex;
                        return;
                    }
                    this.menuIndex = 1;
                    return;
                }
                this.menuIndex = (byte) (++this.menuIndex % 3);
                return;
            }
            if (host.isPressed(8208)) {
                switch (this.menuIndex) {
                    // Hint: searches for the side to move and shows the best move as the blinking
                    // pendingMove highlight.
                    case 0: {
                        this.inMenu = false;
                        this.hintFrom = 0;
                        for (int i = 0; i < 9; ++i) {
                            for (int j = 0; j < 10; ++j) {
                                this.hintGrid[i][j] = 0;
                            }
                        }
                        game.search();
                        this.pendingMove = game.bestMove;
                        this.hintShown = true;
                        return;
                    }
                    case 1: {
                        this.hintFrom = 0;
                        for (int i = 0; i < 9; ++i) {
                            for (int j = 0; j < 10; ++j) {
                                this.hintGrid[i][j] = 0;
                            }
                        }
                        if (ChessCanvas.duelMode) {
                            this.selectFrame = 0;
                            // In duelMode this entry resigns on behalf of the side to move.
                            // Otherwise it enters deleteMode while removals remain, and shows
                            // message 0 once they are used up.
                            this.gameResult = game.board.side == 1 ? 1 : 2;
                            this.phase = 3;
                        } else if (undoCount > 0) {
                            this.deleteMode = true;
                        } else {
                            this.messageIndex = 0;
                            showMessage = true;
                        }
                        this.inMenu = false;
                        return;
                    }
                    case 2: {
                        // Undo works only after turnChanged and before the game ends; otherwise
                        // message 1 is shown below.
                        if (turnChanged && this.phase != 3) {
                            this.hintFrom = 0;
                            for (int i = 0; i < 9; ++i) {
                                for (int j = 0; j < 10; ++j) {
                                    this.hintGrid[i][j] = 0;
                                }
                            }
                            this.inMenu = false;
                            boolean restorePending = true;
                            if (ChessCanvas.duelMode) {
                                // In duelMode undo needs more than 2 plies, and the opponent must
                                // confirm it.
                                if (game.board.ply <= 2) {
                                    this.messageIndex = 1;
                                    showMessage = true;
                                    this.confirmDialog = false;
                                    this.inMenu = false;
                                    return;
                                }
                                this.confirmDialog = true;
                            } else {
                                // take back both the player's move and the computer's reply
                                for (int step = 0; step < 2; ++step) {
                                    // With flipBoard and 2 plies or fewer, a step passes the turn
                                    // instead of undoing.
                                    if (flipBoard && game.board.ply <= 2) {
                                        game.board.passTurn();
                                        continue;
                                    }
                                    if (this.moveHistory.size() > 0) {
                                        if (flipBoard) {
                                            // Flipped board: as in the duel dialog, a removal
                                            // recorded one ply back is restored in place of an
                                            // undo, at most once; every other step is undoMove.
                                            if (restorePending && Integer.parseInt((String) this.moveHistory.elementAt(this.moveHistory.size() - 3)) == game.board.ply - 1) {
                                                game.board.squares[Integer.parseInt((String) this.moveHistory.elementAt(this.moveHistory.size() - 2))] = (byte) Integer.parseInt((String) this.moveHistory.elementAt(this.moveHistory.size() - 1));
                                                for (int j = 0; j < 3; ++j) {
                                                    this.moveHistory.removeElementAt(this.moveHistory.size() - 1);
                                                }
                                                restorePending = false;
                                                game.board.passTurn();
                                                continue;
                                            }
                                            game.board.undoMove();
                                            continue;
                                        }
                                        // Unflipped board: if the newest removal was recorded one
                                        // ply back, step 0 undoes the reply made after it and
                                        // leaves the removal pending.
                                        if (restorePending && Integer.parseInt((String) this.moveHistory.elementAt(this.moveHistory.size() - 3)) == game.board.ply - 1) {
                                            game.board.undoMove();
                                            System.out.println("还原悔棋");
                                            restorePending = false;
                                            continue;
                                        }
                                        // Step 1 then finds the removal's ply no longer one back,
                                        // puts the piece back, passes the turn and refunds one
                                        // removal up to 3.
                                        if (!restorePending && Integer.parseInt((String) this.moveHistory.elementAt(this.moveHistory.size() - 3)) != game.board.ply - 1) {
                                            System.out.println("还原清子");
                                            game.board.squares[Integer.parseInt((String) this.moveHistory.elementAt(this.moveHistory.size() - 2))] = (byte) Integer.parseInt((String) this.moveHistory.elementAt(this.moveHistory.size() - 1));
                                            for (int j = 0; j < 3; ++j) {
                                                this.moveHistory.removeElementAt(this.moveHistory.size() - 1);
                                            }
                                            game.board.passTurn();
                                            if (undoCount < 3) {
                                                ++undoCount;
                                            }
                                            continue;
                                        }
                                        System.out.println("普通悔棋");
                                    }
                                    // Plain undo, also used when there is no removal history.
                                    game.board.undoMove();
                                }
                            }
                        }
                        // Message 1 tells the player that undo needs a move of theirs first.
                        if (!turnChanged) {
                            this.messageIndex = 1;
                            showMessage = true;
                        }
                        this.inMenu = false;
                        break;
                    }
                }
                return;
            }
            if (host.isPressed(2097152)) {
                this.inMenu = false;
            }
            return;
        }
        // Outside game over, the back key either cancels deleteMode or opens the in-game menu,
        // which starts on entry 1 for stage games.
        if (host.isPressed(2097152) && this.phase != 3) {
            if (this.deleteMode) {
                this.deleteMode = false;
            } else {
                if (this.oldGameId != -1) {
                    this.menuIndex = 1;
                }
                this.inMenu = true;
            }
        }
        int offsetX = 0;
        int offsetY = 0;
        // Confirm on the board is ignored in phase 2; in deleteMode it tries a removal instead of
        // a selection.
        if (host.isPressed(8208) && this.phase != 2) {
            if (this.deleteMode) {
                this.removePiece();
                return;
            }
            // Every board confirm clears the last hint, highlight and target marks before acting.
            this.hintFrom = 0;
            this.pendingMove = 0;
            for (int i = 0; i < 9; ++i) {
                for (int n = 0; n < 10; ++n) {
                    this.hintGrid[i][n] = 0;
                }
            }
            int gridIdx = BoardGeometry.squareAt(cursorCol + 3, cursorRow + 3);
            if (flipBoard) {
                gridIdx = BoardGeometry.flipSquare(gridIdx);
            }
            byte cellPiece;
            // A square whose code shares a bit with sideTag of the side to move becomes the
            // selection; pressing another such piece just reselects.
            if (((cellPiece = game.board.squares[gridIdx]) & BoardGeometry.sideTag(game.board.side)) != 0) {
                this.selectedIndex = gridIdx;
                // mark every square the selected piece may legally move to
                for (int n = 0; n < 256; ++n) {
                    if (!game.board.isLegalMove(BoardGeometry.moveOf(this.selectedIndex, n))) continue;
                    if (!flipBoard) {
                        this.hintFrom = gridIdx;
                        this.hoverCol = BoardGeometry.fileOf(n) - 3;
                        this.hoverRow = BoardGeometry.rankOf(n) - 3;
                    } else {
                        this.hintFrom = gridIdx;
                        // With flipBoard the target is mirrored into screen terms: board file 4
                        // (column 1) shows as column 8 - 1 = 7, and row r as 9 - r.
                        this.hoverCol = 8 - (BoardGeometry.fileOf(n) - 3);
                        this.hoverRow = 9 - (BoardGeometry.rankOf(n) - 3);
                    }
                    // Results outside the 9 by 10 grid are skipped so hintGrid stays in bounds.
                    if (this.hoverCol < 0 || this.hoverCol > 8 || this.hoverRow < 0 || this.hoverRow > 9) continue;
                    this.hintGrid[this.hoverCol][this.hoverRow] = 1;
                }
                return;
            }
            // With a piece selected, the cursor square is tried as its target; a legal move is
            // followed by the computer's reply, and a false reply means the game ended.
            if (this.selectedIndex > 0 && this.playerMove(BoardGeometry.moveOf(this.selectedIndex, gridIdx)) && !this.computerMove()) {
                System.out.println("333333333333333333");
                this.selectFrame = 0;
                this.phase = 3;
                this.needsRedraw = true;
            }
            return;
        }
        // Cursor keys are ignored in phase 2, during the intro and while the check banner runs.
        if (this.phase == 2 || !this.inGame || this.checkShown) {
            return;
        }
        // pressedKeys is matched exactly, so two keys held together move nothing; each direction
        // accepts two codes.
        switch (host.pressedKeys) {
            case 1:
            case 1024: {
                offsetY = -1;
                break;
            }
            case 2:
            case 65536: {
                offsetY = 1;
                break;
            }
            case 4:
            case 4096: {
                offsetX = -1;
                break;
            }
            case 8:
            case 16384: {
                offsetX = 1;
                break;
            }
            // This code opens the pause menu with its music and leaves both offsets at 0.
            case 1048576: {
                menuOpen = true;
                if (Settings.musicOn) {
                    this.host.sound.stop();
                    this.host.sound.play("/back.mid", -1);
                }
            }
        }
        // Adding 9 or 10 before % keeps the result non-negative, so the cursor wraps: column 0
        // moving left gives (0 - 1 + 9) % 9 = 8.
        this.cursorCol = (this.cursorCol + offsetX + 9) % 9;
        this.cursorRow = (this.cursorRow + offsetY + 10) % 10;
        // Saved so computerMove can return the cursor here after moving it to its reply.
        this.savedCol = this.cursorCol;
        this.savedRow = this.cursorRow;
    }
}
