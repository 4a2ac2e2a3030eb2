import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The high-score form, and its scores kept in the emulator's record store files between starts. */
public class HighScoresIT {
    private static final String DEFAULTS = "1. aaa - 0\n2. aaa - 0\n3. aaa - 0\n4. aaa - 0\n\n";

    private static void open() throws Exception {
        Phone.start("file");
        Phone.waitForCanvas("menuScreen", 10);
        Phone.key(Canvas.KEY_NUM5);
        Phone.waitFor("Freestyle-X", 5);
        Phone.choose("High scores");
        Phone.waitFor("High scores", 5);
    }

    @Test
    public void scoresAreKeptAfterTheEmulatorStartsAgain() throws Exception {
        Phone.deleteStores();
        open();
        assertEquals("Easy\n" + DEFAULTS + "Hard\n" + DEFAULTS + "Medium\n" + DEFAULTS, Phone.text());
        Phone.command("Back");
        Phone.waitFor("Freestyle-X", 5);
        Phone.choose("New game");
        Phone.waitFor("Number of players", 5);
        Phone.choose("1 Player");
        ((TextField) ((Form) Phone.waitFor("Players", 5)).get(0)).setString("Ann");
        Phone.command("OK");
        Phone.waitFor("Difficulty", 5);
        Phone.choose("Medium");
        Object game = Phone.waitForCanvas("gameCanvas", 5);
        Thread.sleep(500);
        GameIT.ski(game);
        Thread.sleep(500);
        Phone.key(Canvas.KEY_NUM5);
        Phone.waitFor("High scores", 5);
        String entry = "Medium\n1. Ann - " + ((int[]) Phone.get(game, "scores"))[0] + "\n";
        assertTrue(Phone.text(), Phone.text().indexOf(entry) > 0);
        Phone.stop();

        open();
        assertTrue(Phone.text(), Phone.text().indexOf(entry) > 0);
        Phone.stop();
    }
}
