/*
 * Walks the main menu through more games, settings, help and about, then the exit prompt, and
 * checks that leaving stops the canvas and replaces the current MIDlet. Entries are reached by
 * counting UP and DOWN presses from the first, so the test depends on the menu's order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest {
    @Test
    public void moreGamesSettingsHelpAndAboutThenTheExitPromptLeavesThroughPlatformRequest() throws Exception {
        ChessCanvas canvas = Phone.startAtMainMenu();
        final Object midlet = MIDletBridge.getCurrentMIDlet();
        // Four UPs from the first entry reach more games, screen 20.
        Phone.press(canvas, Phone.UP, 4);
        Phone.press(canvas, Phone.FIRE);
        assertEquals(20, canvas.screen);
        Phone.press(canvas, Phone.SOFT_RIGHT);
        assertEquals(3, canvas.screen);
        // settings: music and animation
        Phone.press(canvas, Phone.DOWN, 4);
        Phone.press(canvas, Phone.FIRE);
        assertEquals(16, canvas.screen);
        Phone.press(canvas, Phone.RIGHT);
        assertTrue(Settings.musicOn);
        Phone.press(canvas, Phone.DOWN);
        Phone.press(canvas, Phone.LEFT);
        // RIGHT turned music on, and LEFT on the next row turned animation off.
        assertFalse(canvas.animationOn);
        Phone.press(canvas, Phone.SOFT_LEFT);
        assertEquals(3, canvas.screen);
        // help and about: left and right go between the two pages
        Phone.press(canvas, Phone.UP, 2);
        Phone.press(canvas, Phone.FIRE);
        assertEquals(5, canvas.screen);
        Phone.press(canvas, Phone.RIGHT);
        assertEquals(1, ((Integer) Phone.field(canvas, "helpPage")).intValue());
        // Key 4 turns back to the first page.
        Phone.press(canvas, '4');
        assertEquals(0, ((Integer) Phone.field(canvas, "helpPage")).intValue());
        Phone.press(canvas, Phone.SOFT_RIGHT);
        // the exit prompt: the right soft key goes back, then fire twice leaves
        Phone.press(canvas, Phone.UP);
        Phone.press(canvas, Phone.FIRE);
        assertEquals(100, canvas.screen);
        Phone.press(canvas, Phone.SOFT_RIGHT);
        assertEquals(3, canvas.screen);
        Phone.press(canvas, Phone.UP);
        Phone.press(canvas, Phone.FIRE);
        Phone.press(canvas, Phone.FIRE);
        assertTrue(canvas.showMore);
        // Sent without press, which waits for frames; the test waits for the MIDlet to change
        // instead.
        canvas.keyPressed(Phone.FIRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        }, 5000);
        assertFalse(canvas.running);
    }
}
