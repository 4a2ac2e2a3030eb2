import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the packed MIDlet in MicroEmulator's headless mode and works it as a user would: keys, list
 * rows and commands go through the emulator's display. What a canvas draws is read from its fields.
 */
public class Phone {
    public static final int LEFT_SOFTKEY = -6;

    /** Starts the MIDlet; "memory" keeps the record stores in this JVM, "file" under user.home. */
    public static MIDlet start(String rms) throws Exception {
        // midlet.jar names the packed jar. Waits up to 100 × 100 ms, 10 s, for the MIDlet and its
        // first screen.
        Headless.main(new String[] {"--rms", rms, System.getProperty("midlet.jar")});
        for (int i = 0; i < 100 && (midlet() == null || current() == null); i++) {
            Thread.sleep(100);
        }
        return midlet();
    }

    /** Deletes the record store files that "file" keeps under user.home. */
    public static void deleteStores() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        // Children first, because File.delete does not remove a directory that still has entries;
        // listFiles is null for a plain file or a missing path, which ends the recursion.
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        // The result is not checked, so a missing directory is no error.
        file.delete();
    }

    /** Starts the MIDlet and opens the command list from the title with the given key. */
    public static MIDlet openList(String rms, int keyCode) throws Exception {
        MIDlet midlet = start(rms);
        waitForCanvas("menuScreen", 10);
        key(keyCode);
        waitFor("Freestyle-X", 5);
        return midlet;
    }

    /** From the command list: New game, the players, their names and the difficulty; returns the game canvas. */
    public static Object newGame(String players, String[] names, String difficulty) throws Exception {
        choose("New game");
        waitFor("Number of players", 5);
        choose(players);
        for (int i = 0; i < names.length; i++) {
            Form form = (Form) waitFor("Players", 5);
            TextField field = (TextField) form.get(0);
            // Every player's form has the title "Players", so the label shows which player it is
            // for.
            if (!field.getLabel().equals("Player " + (i + 1) + " name")) {
                throw new AssertionError("name form of player " + (i + 1) + ": " + field.getLabel());
            }
            field.setString(names[i]);
            command("OK");
        }
        waitFor("Difficulty", 5);
        choose(difficulty);
        Object game = waitForCanvas("gameCanvas", 5);
        // Gives the canvas 300 ms after it shows.
        Thread.sleep(300);
        return game;
    }

    public static MIDlet midlet() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Any other current MIDlet counts as none.
        return midlet != null && midlet.getClass().getName().equals("GameMIDlet") ? midlet : null;
    }

    /** Ends the MIDlet as the host does, so that its loop stops before the next start. */
    public static void stop() throws Exception {
        if (midlet() != null) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    public static void key(int keyCode) throws Exception {
        // A press and its release, then 100 ms for the MIDlet to handle them.
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        Thread.sleep(100);
    }

    public static void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Waits up to the given seconds for a screen of that title to show, and returns it. */
    public static Displayable waitFor(String title, int seconds) throws Exception {
        // Polls every 50 ms, so seconds × 20 polls.
        for (int i = 0; i < seconds * 20; i++) {
            Displayable d = current();
            if (d != null && title.equals(d.getTitle())) {
                return d;
            }
            Thread.sleep(50);
        }
        Displayable d = current();
        throw new AssertionError("no screen \"" + title + "\" in " + seconds + " s; showing "
            + (d == null ? null : d.getClass().getName() + " \"" + d.getTitle() + "\""));
    }

    /** Waits up to the given seconds for the canvas that the midlet keeps in that field to show. */
    public static Object waitForCanvas(String field, int seconds) throws Exception {
        // Read once and compared by identity, so the midlet must keep that same object in the
        // field.
        Object canvas = get(midlet(), field);
        for (int i = 0; i < seconds * 20 && current() != canvas; i++) {
            Thread.sleep(50);
        }
        if (current() != canvas) {
            throw new AssertionError(field + " not shown; showing \"" + current().getTitle() + "\"");
        }
        return canvas;
    }

    /** The rows of the list now showing. */
    public static String[] rows() {
        List list = (List) current();
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getString(i);
        }
        return rows;
    }

    /** Selects the row of the list now showing, as the fire key does. */
    public static void choose(String row) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) {
                // Selects the row and then sends SELECT_COMMAND, as the fire key does on an
                // implicit list.
                list.setSelectedIndex(i, true);
                display().commandAction(List.SELECT_COMMAND, list);
                Thread.sleep(200);
                return;
            }
        }
        throw new AssertionError("no row \"" + row + "\" in " + java.util.Arrays.asList(rows()));
    }

    /** Invokes the command of that label on the screen now showing. */
    public static void command(String label) throws Exception {
        Displayable d = current();
        // Displayable has no public way to list its commands, so its declared getCommands is
        // called by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector list = (Vector) commands.invoke(d);
        for (int i = 0; i < list.size(); i++) {
            Command c = (Command) list.elementAt(i);
            if (c.getLabel().equals(label)) {
                display().commandAction(c, d);
                Thread.sleep(200);
                return;
            }
        }
        throw new AssertionError("no command \"" + label + "\" on \"" + d.getTitle() + "\"");
    }

    /** The text of the form now showing. */
    public static String text() {
        Form form = (Form) current();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            Object item = form.get(i);
            // Any item other than a StringItem is cast to TextField, so a form with other items
            // throws ClassCastException.
            text.append(item instanceof StringItem ? ((StringItem) item).getText() : ((TextField) item).getString());
        }
        return text.toString();
    }

    /** A field of the object, or a static one where the object is a Class. */
    public static Object get(Object object, String name) throws Exception {
        // For a Class the field is static and is read with a null object.
        Class c = object instanceof Class ? (Class) object : object.getClass();
        // getDeclaredField sees only the class's own fields, so the superclasses are searched in
        // turn.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object instanceof Class ? null : object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static int getInt(Object object, String name) throws Exception {
        // Throws ClassCastException when the field is not an int.
        return ((Integer) get(object, name)).intValue();
    }
}
