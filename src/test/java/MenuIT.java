/*
 * Drives the command list and the MIDlet's life cycle in the emulator. Each test starts its own
 * MIDlet and the @After method ends it. Game state and class fields are read by reflection through
 * Phone. The pause tests check movement by sampling the skier's y position over half a second. The
 * last test counts the threads that are inside the game loop.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

import org.microemu.MIDletBridge;

/** The command list's jobs: the title, instructions, about, sound, continue, exit, pause and resume. */
public class MenuIT {
    /**
     * The rows when no run is paused; a paused run adds Continue at the top, which moves Sound to
     * row 2.
     */
    private static final String[] COMMANDS = {"New game", "Sound on", "High scores", "Instructions", "About", "Exit"};

    /** Starts the MIDlet with the record stores in files, and opens the command list. */
    private MIDlet open() throws Exception {
        return Phone.openList("file", Phone.LEFT_SOFTKEY);
    }

    /** Starts a one-player game on Easy and waits for the skier to move. */
    private Object ski() throws Exception {
        // After the key, four seconds cover the countdown, and skier state 0 is the moving state
        // the other tests sample.
        Object game = Phone.newGame("1 Player", new String[] {""}, "Easy");
        Phone.key(Canvas.KEY_NUM5);
        Thread.sleep(4000);
        assertEquals(0, Phone.getInt(game, "skierState"));
        return game;
    }

    /**
     * True only if skierY changed within 500 ms, so a run that is paused or stopped gives false.
     */
    private static boolean moves(Object game) throws Exception {
        int y = Phone.getInt(game, "skierY");
        Thread.sleep(500);
        return Phone.getInt(game, "skierY") != y;
    }

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void titleMovesOnToTheCommandListAfterFiveSeconds() throws Exception {
        // These title tests keep the record stores in memory, as they read no saved setting.
        Phone.start("memory");
        Phone.waitForCanvas("menuScreen", 10);
        // a host pause and resume on the splash: it goes on where it was
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(300);
        MIDletBridge.getMIDletAccess().startApp();
        // the splash shows for 4 s, then the title for 5 s
        Thread.sleep(7000);
        // A timeout of 0 checks once, so the title must still be showing at this moment.
        Phone.waitForCanvas("menuScreen", 0);
        Phone.waitFor("Freestyle-X", 4);
        assertArrayEquals(COMMANDS, Phone.rows());
    }

    @Test
    public void titleMovesOnOnceTheTimerPassesFiveSecondsWithUnevenFrames() throws Exception {
        Phone.start("memory");
        Object menu = Phone.waitForCanvas("menuScreen", 10);
        // the host's pause ends the loop, so that only these frames move the timer
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(300);
        Class c = menu.getClass();
        Field splash = c.getDeclaredField("splashImage");
        Field timer = c.getDeclaredField("timer");
        splash.setAccessible(true);
        timer.setAccessible(true);
        // With no splash image and the timer at 4955, a 20 ms frame reaches 4975 and the title
        // must stay; a further 26 ms reaches 5001, and the list is expected within a second.
        splash.set(menu, null);
        timer.setInt(menu, 4955);
        // getMethod finds only public methods, so onUpdate(int, int) must be public on the canvas
        // or one of its superclasses.
        Method frame = c.getMethod("onUpdate", int.class, int.class);
        frame.invoke(menu, 20, 0);
        Phone.waitForCanvas("menuScreen", 0);
        frame.invoke(menu, 26, 0);
        Phone.waitFor("Freestyle-X", 1);
    }

    @Test
    public void instructionsAndAboutShowTheirTextsAndGoBack() throws Exception {
        open();
        Phone.choose("Instructions");
        Phone.waitFor("Instructions", 5);
        assertTrue(Phone.text(), Phone.text().startsWith("Ski down the slope as fast as you can."));
        Phone.command("Back");
        Phone.waitFor("Freestyle-X", 5);
        Phone.choose("About");
        Phone.waitFor("About", 5);
        // The whole text is compared, so any change to the about text breaks this test.
        assertEquals("Freestyle-X v1.0.7\nCopyright 2003 Example Studio\nwww.studio.example", Phone.text());
        Phone.command("Back");
        Phone.waitFor("Freestyle-X", 5);
        // the list's Back returns to the title
        Phone.command("Back");
        Phone.waitForCanvas("menuScreen", 5);
    }

    @Test
    public void soundSettingFlipsInBothListsAndIsReadAtTheNextStart() throws Exception {
        // Deleting the files first makes sound start as on, so the first choice turns it off.
        Phone.deleteStores();
        MIDlet midlet = open();
        // The class is loaded through the MIDlet's own class loader, so the static field read is
        // the one the MIDlet sets.
        Class sounds = midlet.getClass().getClassLoader().loadClass("SoundManager");
        Phone.choose("Sound on");
        assertEquals("Sound off", Phone.rows()[1]);
        assertEquals(Boolean.FALSE, Phone.get(sounds, "enabled"));
        ski();
        // The softkey pauses the run, so the list gains Continue and the sound row moves to index
        // 2.
        Phone.key(Phone.LEFT_SOFTKEY);
        Phone.waitFor("Freestyle-X", 5);
        assertEquals("Sound off", Phone.rows()[2]);
        // The second start reads the saved setting from the files.
        Phone.stop();

        midlet = open();
        sounds = midlet.getClass().getClassLoader().loadClass("SoundManager");
        assertEquals("Sound off", Phone.rows()[1]);
        assertEquals(Boolean.FALSE, Phone.get(sounds, "enabled"));
        Phone.choose("Sound off");
        assertEquals("Sound on", Phone.rows()[1]);
        assertEquals(Boolean.TRUE, Phone.get(sounds, "enabled"));
    }

    @Test
    public void softkeyPausesTheRunAndContinueOrBackResumesIt() throws Exception {
        open();
        Object game = ski();
        Phone.key(Phone.LEFT_SOFTKEY);
        Phone.waitFor("Freestyle-X", 5);
        assertEquals("Continue", Phone.rows()[0]);
        // While the list shows, the run must not move, so the pause holds the loop.
        assertFalse(moves(game));
        Phone.choose("Continue");
        Phone.waitForCanvas("gameCanvas", 5);
        assertTrue(moves(game));
        Phone.key(Phone.LEFT_SOFTKEY);
        Phone.waitFor("Freestyle-X", 5);
        assertFalse(moves(game));
        // Back on the list resumes the run, just as Continue does.
        Phone.command("Back");
        Phone.waitForCanvas("gameCanvas", 5);
        assertTrue(moves(game));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        MIDlet midlet = open();
        Phone.choose("Exit");
        // Polls for up to five seconds until the emulator no longer has a GameMIDlet as its
        // current MIDlet.
        for (int i = 0; i < 50 && Phone.midlet() != null; i++) {
            Thread.sleep(100);
        }
        assertNull(Phone.midlet());
        assertEquals(Boolean.TRUE, Phone.get(midlet, "finished"));
        // The menu canvas's running flag must be false too, so its loop has ended as well.
        assertEquals(Boolean.FALSE, Phone.get(Phone.get(midlet, "menuScreen"), "running"));
    }

    @Test
    public void hostPauseStopsTheRunAndResumeGoesOn() throws Exception {
        open();
        Object game = ski();
        // The host's pause must stop the run in the same way as the softkey.
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(300);
        assertFalse(moves(game));
        MIDletBridge.getMIDletAccess().startApp();
        Phone.waitForCanvas("gameCanvas", 5);
        assertTrue(moves(game));
        // a resume at once after the pause: the old loop ends before the new one starts
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(300);
        int loops = 0;
        // Counts the stack frames in GameMIDlet.run across all live threads; exactly one means the
        // loop that was paused ended before the resumed loop started.
        for (Iterator i = Thread.getAllStackTraces().values().iterator(); i.hasNext(); ) {
            StackTraceElement[] stack = (StackTraceElement[]) i.next();
            for (int f = 0; f < stack.length; f++) {
                if (stack[f].getClassName().equals("GameMIDlet") && stack[f].getMethodName().equals("run")) {
                    loops++;
                }
            }
        }
        assertEquals(1, loops);
        assertTrue(moves(game));
    }
}
