package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the real MIDlet in MicroEmulator headless, with the in-memory record store, and presses its keys. */
final class Phone {
    /**
     * Key codes the canvas receives for the arrows, fire and the two soft keys.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet with its classes on the test's class path and waits for its canvas. */
    static ChessCanvas start() throws Exception {
        // The system class loader makes the MIDlet's classes the ones the tests reach into. The
        // screen is 240 by 320.
        Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "com.chess.Tmpmidlet"});
        waitFor(new Condition() {
            public boolean holds() {
                return current() instanceof ChessCanvas;
            }
        }, 10000);
        return (ChessCanvas) current();
    }

    /** Starts the MIDlet and takes it past the sound question (music off) to the main menu. */
    static ChessCanvas startAtMainMenu() throws Exception {
        final ChessCanvas canvas = start();
        waitForScreen(canvas, 31);
        press(canvas, SOFT_RIGHT);
        // Goes to the main menu (screen 3) without the opening.
        canvas.setScreen((byte) 3);
        return canvas;
    }

    /** After the sound question: the opening, the logo, and a key on it leads to the mode title. */
    static void throughOpeningToTitle(ChessCanvas canvas) throws Exception {
        waitForScreen(canvas, 17);
        waitForScreen(canvas, 1);
        Thread.sleep(1500);
        press(canvas, FIRE);
        assertEquals(10, canvas.screen);
    }

    static Object current() {
        return MIDletBridge.getCurrentMIDlet() == null ? null : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Presses and releases a key, then waits for the end of the frame that handles it. */
    static void press(final ChessCanvas canvas, int keyCode) throws Exception {
        // A pressedBuffer of 0 means the game loop has taken the key. A frame may already be under
        // way then, so two new frames are awaited before the key counts as handled.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return ((Integer) field(canvas, "pressedBuffer")).intValue() == 0;
            }
        }, 30000);
        for (int frame = 0; frame < 2; ++frame) {
            final long last = canvas.lastFrameTime;
            waitFor(new Condition() {
                public boolean holds() {
                    return canvas.lastFrameTime != last;
                }
            }, 30000);
        }
    }

    static void press(ChessCanvas canvas, int keyCode, int times) throws Exception {
        for (int i = 0; i < times; ++i) {
            press(canvas, keyCode);
        }
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            // Polls every 20 ms; past the time limit the test fails.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void waitForScreen(final ChessCanvas canvas, final int screen) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return canvas.screen == screen;
            }
        }, 30000);
    }

    /** A field of the game that it keeps to itself, read as the screen would show it. */
    static Object field(Object target, String name) throws Exception {
        // Only a field declared in the target's own class is found, not one it inherits.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static ChessGame game(ChessCanvas canvas) throws Exception {
        return (ChessGame) field(canvas, "game");
    }

    /** Starts a game from the options screen (screen 8) and waits for its intro to end. */
    static ChessGame startGame(ChessCanvas canvas) throws Exception {
        press(canvas, SOFT_LEFT);
        ChessGame game = game(canvas);
        waitForIntro(game);
        return game;
    }

    /** Waits for the intro of a new or restarted game to end, when keys reach the board. */
    static void waitForIntro(final ChessGame game) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) field(game, "inGame")).booleanValue();
            }
        }, 10000);
    }

    /** Moves the cursor to a board square, as the screen shows it. */
    static void cursorTo(ChessCanvas canvas, int square) throws Exception {
        ChessGame game = game(canvas);
        // The cursor moves over the board as shown, so on a turned board the square is turned too.
        if (ChessGame.flipBoard) {
            square = BoardGeometry.flipSquare(square);
        }
        // Cursor columns and rows start at 0 on file a and black's back rank, three in from the
        // square's column and row.
        int col = BoardGeometry.fileOf(square) - 3;
        int row = BoardGeometry.rankOf(square) - 3;
        while (((Integer) field(game, "cursorCol")).intValue() != col) {
            press(canvas, ((Integer) field(game, "cursorCol")).intValue() < col ? RIGHT : LEFT);
        }
        while (((Integer) field(game, "cursorRow")).intValue() != row) {
            press(canvas, ((Integer) field(game, "cursorRow")).intValue() < row ? DOWN : UP);
        }
    }

    /** Selects the piece on from and moves it to to, with the cursor and the fire key. */
    static void move(ChessCanvas canvas, int from, int to) throws Exception {
        cursorTo(canvas, from);
        press(canvas, FIRE);
        cursorTo(canvas, to);
        press(canvas, FIRE);
    }

    /** Waits until the game has come back to the player (the computer's reply, or the game's end). */
    static void waitForTurn(final ChessGame game, final int ply) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                // Phase 3, the end of the game, also ends the wait even if the ply is never
                // reached.
                return game.game.board.ply >= ply || ((Integer) field(game, "phase")).intValue() == 3;
            }
        }, 20000);
        Thread.sleep(700);
    }

    /** Red to move mates in one: the rook on file 3, rank 8 goes to rank 3. */
    static void setUpMateInOne(ChessGame game) {
        // A new empty array: black king d9, red rooks i8 and a4, red king e0.
        byte[] squares = new byte[256];
        squares[BoardGeometry.squareAt(6, 3)] = 17;
        squares[BoardGeometry.squareAt(11, 4)] = 13;
        squares[BoardGeometry.squareAt(3, 8)] = 13;
        squares[BoardGeometry.squareAt(7, 12)] = 9;
        game.game.board.squares = squares;
    }

    /** Opens the pause menu (left soft key) where needed and runs one of its eight entries. */
    static void pause(ChessCanvas canvas, int entry) throws Exception {
        if (!ChessGame.menuOpen) {
            press(canvas, SOFT_LEFT);
        }
        while (((Integer) field(game(canvas), "menuCursor")).intValue() != entry) {
            press(canvas, DOWN);
        }
        press(canvas, FIRE);
    }

    /** Opens the button menu (right soft key) and runs its entry: 0 hint, 1 removal, 2 undo. */
    static void buttons(ChessCanvas canvas, int entry) throws Exception {
        press(canvas, SOFT_RIGHT);
        // The button menu's cursor is a Byte field, where the pause menu's is an Integer.
        while (((Byte) field(game(canvas), "menuIndex")).byteValue() != entry) {
            press(canvas, DOWN);
        }
        press(canvas, FIRE);
    }
}
