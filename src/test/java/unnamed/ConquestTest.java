/*
 * Follows a new player from the first screen through story, role choice and the map into a stage
 * game, wins it with a set mate in one, and checks that only that stage is marked won for side 0.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConquestTest {
    private static void waitForMap(final ChessCanvas canvas) throws Exception {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                // Waits until the map is ready and its view has arrived on both axes before the
                // next key.
                return canvas.mapReady && canvas.arrivedX && canvas.arrivedY;
            }
        }, 20000);
    }

    @Test
    public void fromTheStartToAWonStageGameAtLevelTwoMarkedOnItsOwnStage() throws Exception {
        ChessCanvas canvas = Phone.start();
        Phone.waitForScreen(canvas, 31);
        Phone.press(canvas, Phone.SOFT_RIGHT);
        Phone.throughOpeningToTitle(canvas);
        // the story, then the role: the third level
        Phone.press(canvas, Phone.FIRE);
        assertEquals(14, canvas.screen);
        Phone.press(canvas, Phone.FIRE, 3);
        assertEquals(15, canvas.screen);
        Phone.press(canvas, Phone.RIGHT, 2);
        assertEquals(2, canvas.level);
        Phone.press(canvas, Phone.FIRE);
        assertEquals(13, canvas.screen);
        // the map: left and right move between the stages
        waitForMap(canvas);
        Phone.press(canvas, Phone.LEFT);
        assertEquals(4, ChessCanvas.selectedStage);
        waitForMap(canvas);
        Phone.press(canvas, Phone.RIGHT);
        waitForMap(canvas);
        Phone.press(canvas, Phone.FIRE);
        assertEquals(12, canvas.screen);
        assertEquals(5, ChessCanvas.selectedStage);
        // key 3: the stage game, on its own end-game position
        Phone.press(canvas, '3');
        ChessGame game = Phone.game(canvas);
        // Stage 5 at level 2 opens stage game 23.
        assertEquals(23, game.oldGameId);
        BoardGeometry stage = new BoardGeometry();
        stage.loadStage(23);
        assertArrayEquals(stage.squares, game.game.board.squares);
        Phone.waitForIntro(game);
        // The stage position is swapped for a set one: the rook from (3, 8) to (3, 3), a4 to a9,
        // checks black's king on d9 along rank 9 while the rook on i8 holds rank 8.
        Phone.setUpMateInOne(game);
        Phone.move(canvas, BoardGeometry.squareAt(3, 8), BoardGeometry.squareAt(3, 3));
        // Ply 100 is never reached here; the wait ends when the phase reaches 3.
        Phone.waitForTurn(game, 100);
        assertEquals(1, game.gameResult);
        for (int i = 0; i < 27; ++i) {
            assertEquals(i == 23, ChessGame.capturedFlags[0][i]);
            assertEquals(false, ChessGame.capturedFlags[1][i]);
        }
        Phone.press(canvas, Phone.FIRE);
        assertEquals(3, canvas.screen);
    }
}
