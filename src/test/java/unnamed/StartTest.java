/*
 * Starts the MIDlet once, waits for screen 31 and runs the opening path, key mapping and text
 * paging against that shared canvas. One test answers yes to sound, goes through the opening to
 * the main menu and leaves the settings screen while watching printed output; another feeds key
 * codes through keyPressed and keyReleased and checks what isPressed accepts; the last pages a
 * TextBox directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    private static ChessCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Phone.start();
        Phone.waitForScreen(canvas, 31);
    }

    @Test
    public void yesToTheSoundQuestionPlaysTheIntroTuneThenTheOpeningLogoTitleAndMainMenu() throws Exception {
        Phone.press(canvas, Phone.SOFT_LEFT);
        assertTrue(Settings.musicOn);
        assertTrue(canvas.musicPlaying);
        Phone.throughOpeningToTitle(canvas);
        Phone.press(canvas, Phone.SOFT_RIGHT);
        assertEquals(3, canvas.screen);
        // the intro tune has played to its end; leaving the settings screen starts the music
        Phone.press(canvas, Phone.DOWN, 4);
        Phone.press(canvas, Phone.FIRE);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        PrintStream err = System.err;
        // Both streams go to one buffer during the press so any printed exception text can be
        // found; the finally block restores them even if the press throws.
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printed, true));
        try {
            Phone.press(canvas, Phone.SOFT_LEFT);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertEquals(Player.STARTED, Settings.player.getState());
        assertFalse(printed.toString().indexOf("Exception") >= 0);
    }

    @Test
    public void aKeyPressedOnTheCanvasReachesIsPressedWithTheBitOfItsMask() throws Exception {
        // Each entry pairs a key code with a mask that isPressed must accept after that key.
        int[][] keys = {{Phone.UP, 1025}, {Phone.DOWN, 65538}, {Phone.LEFT, 4100}, {Phone.RIGHT, 16392}, {Phone.FIRE, 8208},
            {'3', 2048}, {'1', 512}, {'*', 1 << 18}, {'#', 1 << 19}};
        for (int i = 0; i < keys.length; ++i) {
            canvas.keyPressed(keys[i][0]);
            canvas.keyReleased(keys[i][0]);
            // The key's bits are checked only once pressedKeys turns non-zero, waiting up to 2
            // seconds.
            Phone.waitFor(new Phone.Condition() {
                public boolean holds() {
                    return canvas.pressedKeys != 0;
                }
            }, 2000);
            assertTrue(canvas.isPressed(keys[i][1]));
            assertTrue(canvas.isPressed(4194079));
            Thread.sleep(200);
        }
        // Key code -8 maps to no bits.
        assertEquals(0, ResourceLoader.keyBits(-8));
    }

    @Test
    public void textBoxPagingStaysWithinItsPages() {
        TextBox box = new TextBox();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 40; ++i) {
            text.append("\u68cb\u827a\u9ad8\u8d85\u68cb\u827a\u9ad8\u8d85\u68cb\u827a\u9ad8\u8d85\u68cb\u827a\u9ad8\u8d85\n");
        }
        box.show(text.toString(), 20, 130, 200, 110, 0);
        int lineHeight = ResourceLoader.font.getHeight();
        // Integer division gives lines per page: with a font height of 16, 110 / 16 leaves 6
        // lines.
        assertEquals(110 / lineHeight, box.linesPerPage);
        for (int i = 0; i < box.lines.size(); ++i) {
            assertTrue(ResourceLoader.font.stringWidth((String) box.lines.elementAt(i)) <= 200);
        }
        // Rounds up so a partly filled last page counts: 45 lines at 6 per page give (45 + 5) / 6
        // = 8 pages.
        int pages = (box.lines.size() + box.linesPerPage - 1) / box.linesPerPage;
        assertTrue(pages > 1);
        // Paging back from page 0 and paging forward past the end both stay in range, ending on
        // the last page.
        box.showPrev();
        assertEquals(0, box.page);
        for (int i = 0; i < pages + 3; ++i) {
            box.showNext();
        }
        assertEquals(pages - 1, box.page);
        box.reset();
        assertFalse(box.lines.size() > 0);
    }
}
