/*
 * Runs the game as a MIDlet. The constructor loads the localized string table and help text, then
 * builds the menu screen, game canvas, hall of fame and sounds, with the menu screen listening to
 * commands on both screens. startApp starts one worker thread. Its run loop updates the menu
 * (state 0) or the game (state 1) and turns their results into pendingAction: 1 starts or resumes
 * the game and 0 returns to the menu, and runPendingAction carries this out. pauseApp and
 * destroyApp only set flags that the loop polls, and destroyApp then waits for the loop to end.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
implements Runnable {
    private Display display;
    private SkiGame gameCanvas;
    private MenuScreen menuScreen;
    /**
     * Stays true until the first startGame, so the very first new game skips resetting the canvas.
     */
    private boolean firstRun = true;
    /**
     * Holds -1 until the first startApp, then 0 while the menu runs and 1 while the game runs.
     */
    private int state = -1;
    private boolean exitRequested = false;
    private boolean finished = false;
    private boolean newGame;
    private Thread thread;
    private HallOfFame hallOfFame;
    private static String[] strings;
    /**
     * Holds -1 for nothing, 0 to leave the game for the menu and 1 to start or resume it; the run
     * loop carries it out once and then clears it.
     */
    private int pendingAction = -1;
    /**
     * Set by destroyApp so that the end of the loop does not call notifyDestroyed while the
     * platform is already destroying the MIDlet.
     */
    private boolean destroying = false;
    private boolean paused = false;

    public String getString(int index) {
        return strings[index];
    }

    public static String getGameString(int index) {
        // Game strings follow the first 23 fixed entries, so game string 0 is strings[23].
        return strings[23 + index];
    }

    /**
     * Counts the entries beyond the 23 fixed ones; a table of 30 strings gives 7.
     */
    public static int getGameStringCount() {
        return strings.length - 23;
    }

    public GameMIDlet() {
        String locale = null;
        try {
            try {
                // A tag such as en-US is cut to its language, en; a null property makes length()
                // throw, which leaves locale null so that /en is used.
                locale = System.getProperty("microedition.locale");
                if (locale.length() > 2) {
                    locale = locale.substring(0, 2);
                }
            }
            catch (Exception exception) {
                // no usable locale; the English resources are used
            }
            String basePath = locale != null ? "/" + locale.toLowerCase() : "/en";
            // Each resource is tried for the locale first and then for English, so a missing /de
            // falls back to /en.
            InputStream input = this.getClass().getResourceAsStream(basePath);
            if (input == null) {
                input = this.getClass().getResourceAsStream("/en");
            }
            DataInputStream data = new DataInputStream(input);
            // The resource holds one signed count byte followed by that many UTF strings, so the
            // table holds at most 127 entries.
            GameMIDlet.strings = new String[data.readByte()];
            for (int i = 0; i < GameMIDlet.strings.length; ++i) {
                GameMIDlet.strings[i] = data.readUTF();
            }
            input.close();
            input = this.getClass().getResourceAsStream(basePath + ".hlp");
            if (input == null) {
                input = this.getClass().getResourceAsStream("/en.hlp");
            }
            data = new DataInputStream(input);
            String helpText = data.readUTF();
            input.close();
            try {
                // A hall of fame that cannot be created leaves the field null, and the score code
                // checks for that.
                this.hallOfFame = new HallOfFame("HallOfFame", "aaa", 0, 3, 4, true);
            }
            catch (Throwable throwable) {
                this.hallOfFame = null;
            }
            this.display = Display.getDisplay(this);
            this.menuScreen = new MenuScreen();
            this.menuScreen.setMidlet(this);
            this.menuScreen.setHelpText(helpText);
            this.menuScreen.setHallOfFame(this.hallOfFame);
            this.menuScreen.initialize(null);
            this.menuScreen.setCommandListener(this.menuScreen);
            TileLayout layout = new TileLayout();
            this.gameCanvas = new SkiGame();
            this.gameCanvas.setMidlet(this);
            this.gameCanvas.initialize(layout);
            // Both screens report their commands to the menu screen, so it also handles the game
            // canvas's commands.
            this.gameCanvas.setCommandListener(this.menuScreen);
            SoundManager.loadSounds(this);
            this.menuScreen.setGame(this.gameCanvas);
            BaseCanvas.setGameInProgress(this.gameCanvas.isRunning());
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            this.notifyDestroyed();
            return;
        }
    }

    public void startApp() {
        try {
            // A loop that a pause is ending is waited for before the flag is cleared, so that only
            // one loop runs.
            if (this.paused && this.thread != null) {
                this.thread.join();
                this.thread = null;
            }
            this.destroying = false;
            this.paused = false;
            this.finished = false;
            // The first start shows the title on the menu screen; later starts resume whichever
            // screen was active.
            if (this.state == -1) {
                this.menuScreen.showTitle();
                BacklightControl.turnLightsOn();
                this.display.setCurrent(this.menuScreen);
                this.pendingAction = -1;
                this.state = 0;
            } else if (this.state == 0) {
                this.menuScreen.resume();
            } else {
                this.gameCanvas.resume();
            }
            // After a pause the ended loop is cleared above, so a resume starts a fresh loop.
            if (this.thread == null) {
                this.thread = new Thread(this);
                this.thread.start();
            }
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            this.notifyDestroyed();
            return;
        }
    }

    /**
     * Only sets the flag; the run loop sees it, leaves, and pauses the active screen, and startApp
     * later joins that thread.
     */
    public void pauseApp() {
        this.paused = true;
    }

    public void destroyApp(boolean unconditional) {
        this.exitRequested = true;
        try {
            // Joining waits for a running loop to finish its exit path, and destroying keeps that
            // path from calling notifyDestroyed.
            if (this.thread != null) {
                this.destroying = true;
                this.thread.join();
            }
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Called from the menu's play and continue commands; the next pass of the run loop performs
     * startGame.
     */
    public void requestGame(boolean newGame) {
        this.newGame = newGame;
        this.pendingAction = 1;
    }

    private void exitGame() {
        if (this.state == 0) {
            return;
        }
        this.state = 0;
        // A game that asked to exit and no longer runs is reset, while one that is still active is
        // paused so that Continue can resume it.
        if (this.gameCanvas.isExitRequested() && !this.gameCanvas.isRunning()) {
            this.gameCanvas.resetState();
            BaseCanvas.setGameInProgress(this.gameCanvas.isRunning());
        } else if (!this.gameCanvas.isPaused()) {
            this.gameCanvas.pause();
            BaseCanvas.setGameInProgress(this.gameCanvas.isRunning());
        } else {
            BaseCanvas.setGameInProgress(this.gameCanvas.isRunning());
        }
        this.menuScreen.showTitle();
        this.menuScreen.restartTimer();
        // Records each remaining player's score under the chosen level and advances with
        // nextPlayer until none remain, even when there is no hall of fame.
        while (this.gameCanvas.hasMorePlayers()) {
            if (this.hallOfFame != null) {
                this.hallOfFame.add(this.gameCanvas.getLevelChoice(), this.gameCanvas.getPlayerName(), this.gameCanvas.getScore());
            }
            this.gameCanvas.nextPlayer();
        }
        try {
            this.hallOfFame.save();
        }
        catch (Exception exception) {
        }
        // A finished game goes to the high-score list instead of the menu.
        if (this.gameCanvas.isFinished()) {
            this.menuScreen.showHighScoresAfterGame();
            return;
        }
        this.display.setCurrent(this.menuScreen);
    }

    private void runPendingAction() {
        switch (this.pendingAction) {
            case 0: {
                this.exitGame();
                break;
            }
            case 1: {
                this.startGame();
                break;
            }
        }
        // Cleared after every call, so each request runs once and unknown values are dropped.
        this.pendingAction = -1;
    }

    public void requestExit() {
        this.exitRequested = true;
    }

    private void startGame() {
        BaseCanvas.setGameInProgress(true);
        this.menuScreen.resetState();
        this.state = 1;
        if (this.newGame) {
            // The reset is skipped on the first game and when the canvas has already requested
            // exit.
            if (!this.gameCanvas.isExitRequested() && !this.firstRun) {
                this.gameCanvas.resetState();
            }
            this.gameCanvas.repaint();
            if (this.hallOfFame != null) {
                // The canvas is given the score listed first in category 0, or 0 when there is no
                // hall of fame.
                this.gameCanvas.onResult(this.hallOfFame.getScore(0, 0));
            } else {
                this.gameCanvas.onResult(0);
            }
            this.gameCanvas.showTitle();
            this.display.setCurrent(this.gameCanvas);
        } else {
            // Continue shows the title of a game that requested exit and otherwise resumes it
            // where it paused.
            if (this.gameCanvas.isExitRequested()) {
                this.gameCanvas.showTitle();
            } else {
                this.gameCanvas.resume();
            }
            this.display.setCurrent(this.gameCanvas);
        }
        this.firstRun = false;
    }

    public void run() {
        // Remembers the last running state so the Continue entry changes only on a transition.
        boolean running = this.gameCanvas.isRunning();
        // Each pass updates the active screen and then carries out any pending action; the loop
        // ends on exit or on pause.
        while (!this.finished && !this.paused) {
            boolean done = false;
            if (this.state == 0) {
                this.menuScreen.update();
                done = this.menuScreen.isResultReady();
                // A menu choice becomes a start request and a game's exit request becomes a return
                // to the menu, unless an action is already queued.
                if (done && this.pendingAction == -1) {
                    this.pendingAction = 1;
                }
            } else if (this.state == 1) {
                this.gameCanvas.update();
                done = this.gameCanvas.isExitRequested();
                if (done && this.pendingAction == -1) {
                    this.pendingAction = 0;
                }
            }
            if (!done && this.pendingAction == -1) {
                if (running != this.gameCanvas.isRunning()) {
                    running = this.gameCanvas.isRunning();
                    BaseCanvas.setGameInProgress(running);
                }
            } else {
                this.runPendingAction();
            }
            // An exit request resets the active screen and ends the loop.
            if (this.exitRequested) {
                if (this.state == 0) {
                    this.menuScreen.resetState();
                } else {
                    this.gameCanvas.resetState();
                }
                this.finished = true;
            }
        }
        // Settings are saved only on exit, not on pause.
        if (this.finished) {
            this.gameCanvas.saveSettings();
            this.menuScreen.saveSettings();
            if (!this.destroying) {
                this.notifyDestroyed();
            }
        }
        // A paused loop pauses the active screen before the thread ends, so that startApp can
        // resume it.
        if (this.paused) {
            if (this.state == 0) {
                this.menuScreen.pause();
            } else {
                this.gameCanvas.pause();
            }
        }
    }
}
