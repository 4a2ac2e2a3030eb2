import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A game from New game to the results, as a user plays it in MicroEmulator. */
public class GameIT {
    private Object game;

    @Before
    public void start() throws Exception {
        // a key on the title goes on to the command list at once
        Phone.openList("memory", Canvas.KEY_NUM5);
        // Read once before New game; every later field read in a test goes through this object.
        game = Phone.get(Phone.midlet(), "gameCanvas");
    }

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    private int skier() throws Exception {
        return Phone.getInt(game, "skierState");
    }

    /**
     * Polls every 50 ms, so seconds × 20 polls; the assert then reports the state it ended on.
     */
    private void waitForSkier(int state, int seconds) throws Exception {
        for (int i = 0; i < seconds * 20 && skier() != state; i++) {
            Thread.sleep(50);
        }
        assertEquals("skier state", state, skier());
    }

    private void waitForRow(int row) throws Exception {
        // Up to 1000 polls of 20 ms, about 20 s.
        for (int i = 0; i < 1000 && Phone.getInt(game, "tileRow") < row; i++) {
            Thread.sleep(20);
        }
        assertTrue("skier's row", Phone.getInt(game, "tileRow") >= row);
    }

    /** Skis the current player's run straight down, through the crash, to a key on the finish text. */
    static void ski(Object game) throws Exception {
        // The key leaves state 4. The loop gives up after 1200 × 50 ms, 60 s, and reaches state 6
        // only if the crash is got over.
        Phone.key(Canvas.KEY_NUM5);
        for (int i = 0; i < 1200 && Phone.getInt(game, "skierState") != 6; i++) {
            if (Phone.getInt(game, "skierState") == 2) {
                // A key in state 2 only counts after 1.5 s, so it waits 1.6 s.
                Thread.sleep(1600);
                Phone.key(Canvas.KEY_NUM5);
            }
            Thread.sleep(50);
        }
        // Waits out the finish text before the key, as the full run test does.
        Thread.sleep(6200);
        Phone.key(Canvas.KEY_NUM5);
    }

    @Test
    public void newGameAsksForPlayersNamesAndDifficulty() throws Exception {
        Phone.choose("New game");
        Phone.waitFor("Number of players", 5);
        assertArrayEquals(new String[] {"1 Player", "2 Players", "3 Players", "4 Players"}, Phone.rows());
        Phone.choose("2 Players");
        Phone.waitFor("Players", 5);
        // keys reach the name form
        for (int i = 0; i < 10; i++) {
            Phone.key(Canvas.KEY_NUM2);
        }
        ((TextField) ((Form) Phone.current()).get(0)).setString("Ann");
        Phone.command("OK");
        Phone.waitFor("Players", 5);
        Phone.command("OK");
        List levels = (List) Phone.waitFor("Difficulty", 5);
        assertArrayEquals(new String[] {"Easy", "Hard", "Medium"}, Phone.rows());
        assertTrue(levels.getImage(0) != null);
        Phone.choose("Hard");
        Phone.waitForCanvas("gameCanvas", 5);
        // an empty name becomes "Player N"; the run begins on the first player's name screen
        assertArrayEquals(new String[] {"Ann", "Player 2", "", ""}, (String[]) Phone.get(game, "playerNames"));
        waitForSkier(4, 5);
        // Hard's top speed, 30 written in the 16-units-to-the-pixel fixed point: 480.
        assertEquals(30 * 16, Phone.getInt(game, "maxSpeed"));
    }

    @Test
    public void exitOnTheNameFormLeavesTheEntry() throws Exception {
        Phone.choose("New game");
        Phone.waitFor("Number of players", 5);
        Phone.choose("1 Player");
        Phone.waitFor("Players", 5);
        Phone.command("Exit");
        Phone.waitForCanvas("menuScreen", 5);
    }

    @Test
    public void runCountsDownJumpsSlowsCrashesAndFinishes() throws Exception {
        Phone.newGame("1 Player", new String[] {"Ann"}, "Easy");
        waitForSkier(4, 5);
        Phone.key(Canvas.KEY_NUM5);
        waitForSkier(5, 1);
        waitForSkier(0, 5);
        // straight down: the ramp of row 5, with 8 held from just before it to the landing
        waitForRow(4);
        // Pressed without a release, so that 8 stays held until the release after the landing.
        Phone.press(Canvas.KEY_NUM8);
        waitForSkier(1, 5);
        assertEquals(2, Phone.getInt(game, "jumpKind"));
        waitForSkier(0, 10);
        Phone.release(Canvas.KEY_NUM8);
        assertEquals(50, Phone.getInt(game, "trickScore"));
        // the deep snow of rows 14 and 15 slows the skier to half speed
        waitForRow(14);
        assertEquals(1, Phone.getInt(game, "surface"));
        // the obstacle of row 20 throws the skier over; after 1.5 s a key sets him back with 5 s added
        waitForSkier(2, 15);
        int seconds = Phone.getInt(game, "elapsedSeconds");
        Phone.key(Canvas.KEY_NUM5);
        // Pressed before the 1.5 s, so the skier stays in state 2.
        assertEquals(2, skier());
        Thread.sleep(1600);
        Phone.key(Canvas.KEY_NUM5);
        waitForSkier(0, 2);
        // At least, because the clock keeps running after the 5 s are added.
        assertTrue(Phone.getInt(game, "elapsedSeconds") >= seconds + 5);
        waitForSkier(6, 20);
        Thread.sleep(6200);
        Phone.key(Canvas.KEY_NUM5);
        Thread.sleep(500);
        assertEquals(true, Phone.get(game, "finished"));
    }

    @Test
    public void resultsRankThePlayersAndFillTheHallOfFame() throws Exception {
        Phone.newGame("2 Players", new String[] {"Ann", "Bob"}, "Easy");
        waitForSkier(4, 5);
        ski(game);
        waitForSkier(4, 5);
        ski(game);
        // the results stay until a key, then every score goes into the hall of fame of Easy
        Thread.sleep(500);
        assertEquals(4, Phone.getInt(game, "state"));
        int[] scores = (int[]) Phone.get(game, "scores");
        assertTrue(scores[0] > 0 && scores[1] > 0);
        Phone.key(Canvas.KEY_NUM5);
        Phone.waitFor("High scores", 5);
        // On a tie Ann goes first: her score is added first, and a tie goes below the earlier
        // entry.
        String first = scores[0] >= scores[1] ? "Ann - " + scores[0] : "Bob - " + scores[1];
        String second = scores[0] >= scores[1] ? "Bob - " + scores[1] : "Ann - " + scores[0];
        // Checks only the top rows of Easy; the rows after them are not compared.
        assertTrue(Phone.text(), Phone.text().startsWith("Easy\n1. " + first + "\n2. " + second + "\n3. aaa - 0\n"));
        Phone.command("Back");
        Phone.waitForCanvas("menuScreen", 5);
    }
}
