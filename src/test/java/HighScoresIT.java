/*
 * Checks that the high-score form starts with the defaults for all three difficulties, then shows
 * a Medium score after one game. It also checks that the score is still there after the emulator
 * stops and starts again, with the record stores kept in files.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The high-score form, and its scores kept in the emulator's record store files between starts. */
public class HighScoresIT {
    private static final String DEFAULTS = "1. aaa - 0\n2. aaa - 0\n3. aaa - 0\n4. aaa - 0\n\n";

    private static void open() throws Exception {
        Phone.openList("file", Phone.LEFT_SOFTKEY);
        Phone.choose("High scores");
        Phone.waitFor("High scores", 5);
    }

    @Test
    public void scoresAreKeptAfterTheEmulatorStartsAgain() throws Exception {
        // Removing the files first makes the defaults hold whatever an earlier run saved.
        Phone.deleteStores();
        open();
        assertEquals("Easy\n" + DEFAULTS + "Hard\n" + DEFAULTS + "Medium\n" + DEFAULTS, Phone.text());
        Phone.command("Back");
        Phone.waitFor("Freestyle-X", 5);
        Object game = Phone.newGame("1 Player", new String[] {"Ann"}, "Medium");
        GameIT.ski(game);
        Thread.sleep(500);
        Phone.key(Canvas.KEY_NUM5);
        Phone.waitFor("High scores", 5);
        String entry = "Medium\n1. Ann - " + ((int[]) Phone.get(game, "scores"))[0] + "\n";
        // The Medium block follows the Easy block, so a match must lie past index 0.
        assertTrue(Phone.text(), Phone.text().indexOf(entry) > 0);
        // Stopping ends the MIDlet, so the next open starts a new one that can only read the score
        // from the files.
        Phone.stop();

        open();
        assertTrue(Phone.text(), Phone.text().indexOf(entry) > 0);
        Phone.stop();
    }
}
