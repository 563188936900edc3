/*
 * Starts the MIDlet headless, changes settings, stage records and a captured flag in one run,
 * stops it, starts it again on the same record store and reads the values back from the new
 * instance. Every game class is reached by reflection on the running canvas, because the test's
 * compiled types and each run's types come from different class loaders, as the assertNotSame
 * checks confirm.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * A new start of the MIDlet on the same record store. Each start loads the game's classes afresh,
 * as a phone does, so they are reached by name.
 */
public class RestartTest {
    /**
     * Polls for up to 10 seconds until the current displayable is a ChessCanvas, matched by class
     * name, other than before, then reads Phone.current again to return it.
     */
    private static Object startedCanvas(final Object before) throws Exception {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                Object current = Phone.current();
                return current != null && current != before && current.getClass().getName().equals("unnamed.ChessCanvas");
            }
        }, 10000);
        return Phone.current();
    }

    /**
     * Loads type through the target's own class loader so this run's copy is used, and invokes
     * method on target when target is exactly that type, otherwise statically with a null
     * receiver.
     */
    private static Object call(Object target, String type, String method, Class[] parameters, Object[] arguments) throws Exception {
        Class c = target.getClass().getClassLoader().loadClass(type);
        return c.getMethod(method, parameters).invoke(target.getClass() == c ? target : null, arguments);
    }

    @Test
    public void settingsStageRecordsAndConquestFlagsSurviveANewStart() throws Exception {
        Headless.main(new String[]{"--resizableDevice", "240", "320", "com.chess.Tmpmidlet"});
        Object canvas = startedCanvas(null);
        Class canvasClass = canvas.getClass();
        assertNotSame(ChessCanvas.class, canvasClass);
        canvasClass.getField("computerFirst").setBoolean(canvas, true);
        canvasClass.getField("handicap").setInt(canvas, 2);
        canvasClass.getField("computerLevel").setInt(canvas, 2);
        call(canvas, "unnamed.ChessCanvas", "saveState", new Class[0], new Object[0]);
        // One call with true and two with false for stage 4 are read back below from stageScores
        // as {1, 2}.
        call(canvas, "unnamed.SaveData", "recordResult", new Class[]{int.class, boolean.class}, new Object[]{4, true});
        call(canvas, "unnamed.SaveData", "recordResult", new Class[]{int.class, boolean.class}, new Object[]{4, false});
        call(canvas, "unnamed.SaveData", "recordResult", new Class[]{int.class, boolean.class}, new Object[]{4, false});
        Class gameClass = canvasClass.getClassLoader().loadClass("unnamed.ChessGame");
        ((boolean[][]) gameClass.getField("capturedFlags").get(null))[1][13] = true;
        call(canvas, "unnamed.SaveData", "saveFlags", new Class[0], new Object[0]);
        // the game's loop stops and the MIDlet is destroyed; then it starts again
        final Object midlet = MIDletBridge.getCurrentMIDlet();
        // Clearing running ends the game loop; the wait of up to 5 seconds lasts until the
        // emulator reports a different current MIDlet, and only then is a new one started.
        canvasClass.getField("running").setBoolean(canvas, false);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        }, 5000);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Object again = startedCanvas(canvas);
        Class againClass = again.getClass();
        assertNotSame(canvasClass, againClass);
        assertTrue(againClass.getField("computerFirst").getBoolean(again));
        assertEquals(2, againClass.getField("handicap").getInt(again));
        assertEquals(2, againClass.getField("computerLevel").getInt(again));
        assertArrayEquals(new int[]{1, 2}, (int[]) call(again, "unnamed.SaveData", "stageScores", new Class[]{int.class}, new Object[]{4}));
        boolean[][] flags = (boolean[][]) againClass.getClassLoader().loadClass("unnamed.ChessGame").getField("capturedFlags").get(null);
        assertTrue(flags[1][13]);
        // The unset flag in the other row stays false, so only the saved flag came back as true.
        assertEquals(false, flags[0][13]);
    }
}
