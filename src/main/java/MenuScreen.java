/*
 * Drives the start screen and handles every menu command for both the menu and the game canvas.
 * onUpdate advances a timer: a splash image, when present, is kept for 4000 timer units, and then
 * the title waits until the timer crosses 5000 and the menu opens. paintContent and drawTitle draw
 * the matching frame. Play and Continue queue a result with the MIDlet and set resultReady, which
 * the MIDlet's run loop polls. Instructions, About and high scores share one Form: the screen
 * shown before it is stored, so Return restores that screen and empties the form.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends BaseCanvas {
    private HallOfFame hallOfFame;
    /**
     * Requests a full repaint; paintContent clears it after drawing the title once, and onUpdate
     * keeps it set during the splash.
     */
    private boolean showTitle = true;
    private Image titleImage;
    private Form form;
    private int ticks;
    private int lastTick;
    private ScoreCanvas game;
    private String helpText;
    private boolean firstFrame = true;
    private boolean resultReady;
    private Displayable previousScreen;
    /**
     * Holds 0 for none, 1 for a new game and 2 for Continue.
     */
    private int pendingResult;
    /**
     * Times the splash and title phases; a value of 100000 sits past the 5000 crossing, so the
     * timer does not open the menu again.
     */
    private int timer = 0;
    private Image splashImage;
    private int frameIndex;
    private int frameTick;

    public void setHelpText(String string) {
        this.helpText = string;
    }

    public void setGame(ScoreCanvas scoreCanvas) {
        this.game = scoreCanvas;
    }

    private void applyResult() {
        // Result 1 (New game) starts a new game, and any other result (Continue) resumes the game.
        super.midlet.requestGame(this.pendingResult == 1);
        this.resultReady = true;
        this.pendingResult = 0;
    }

    public synchronized void commandAction(Command command, Displayable displayable) {
        super.commandAction(command, displayable);
        if (command == BaseCanvas.quitCommand) {
            super.midlet.requestExit();
            return;
        }
        if (displayable == this.form && command == BaseCanvas.returnCommand) {
            Display display = Display.getDisplay(super.midlet);
            // Returning to the menu itself restarts the timer, so the menu opens again at the 5000
            // crossing.
            if (this.previousScreen == this) {
                this.timer = 0;
            }
            display.setCurrent(this.previousScreen);
            this.previousScreen = null;
            // Emptying the form lets the next command append its text to a blank form.
            while (this.form.size() > 0) {
                this.form.delete(0);
            }
            return;
        }
        if (command == BaseCanvas.playCommand) {
            this.pendingResult = 1;
            this.applyResult();
            return;
        }
        if (command == BaseCanvas.continueCommand) {
            this.pendingResult = 2;
            this.applyResult();
            return;
        }
        if (command == BaseCanvas.instructionsCommand) {
            this.form.setTitle(super.midlet.getString(1));
            this.form.append(this.helpText);
            Display display = Display.getDisplay(super.midlet);
            this.previousScreen = display.getCurrent();
            display.setCurrent(this.form);
            return;
        }
        if (command == BaseCanvas.highScoresCommand) {
            Display display = Display.getDisplay(super.midlet);
            this.showHighScores(display.getCurrent());
            return;
        }
        if (command == BaseCanvas.aboutCommand) {
            this.form.setTitle(super.midlet.getString(11));
            this.form.append("Freestyle-X v1.0.7\nCopyright 2003 Example Studio\nwww.studio.example");
            Display display = Display.getDisplay(super.midlet);
            this.previousScreen = display.getCurrent();
            display.setCurrent(this.form);
            return;
        }
        if (command == BaseCanvas.soundOnCommand || command == BaseCanvas.soundOffCommand) {
            // Either command toggles the sound setting between 0 and 1, since (1 + 1) % 2 = 0; a
            // value of 1 means sound is on.
            BaseCanvas.settings[1] = (byte) ((BaseCanvas.settings[1] + 1)%2);
            this.updateSoftkeys();
            this.game.updateSoftkeys();
            SoundManager.setEnabled(BaseCanvas.settings[1] == 1);
            this.saveSettings();
            return;
        }
    }

    /**
     * Builds one block of text: for each category, a heading from string 20 plus its index, then
     * ranks from 1 as rank, name and score, with a blank line after each category; with no hall of
     * fame the form gets empty text.
     */
    private void showHighScores(Displayable current) {
        String buf = "";
        this.form.setTitle(super.midlet.getString(2));
        if(hallOfFame != null) {
            for(int i = 0; i < hallOfFame.getCategoryCount(); i++) {
                buf += super.midlet.getString(20 + i);
                buf += "\n";
                for(int j = 0; j < hallOfFame.getEntryCount(); j++) {
                    buf += (j + 1) + ". ";
                    buf += hallOfFame.getName(i, j);
                    buf += " - ";
                    buf += game.formatNumber(hallOfFame.getScore(i, j));
                    buf += "\n";
                }
                buf += "\n";
            }
        }
        this.form.append(buf);
        this.previousScreen = current;
        Display.getDisplay(super.midlet).setCurrent(this.form);
    }

    public void initialize(Object object) throws Exception {
        super.initialize(object);
        try {
            // Without a splash image, onUpdate skips straight to the title phase.
            this.splashImage = Image.createImage("/splash.png");
        }
        catch (Exception exception) {
            this.splashImage = null;
        }
        this.form = new Form("");
        this.form.addCommand(BaseCanvas.returnCommand);
        this.form.setCommandListener(this);
    }

    public void setHallOfFame(HallOfFame hallOfFame) {
        this.hallOfFame = hallOfFame;
    }

    /**
     * Reloads the title image, keeping the old one if loading fails, and clears any earlier result
     * so the MIDlet waits for a new choice.
     */
    public void showTitle() {
        try {
            this.titleImage = Image.createImage("/title.png");
        }
        catch (Exception exception) {
        }
        this.pendingResult = 0;
        this.resultReady = false;
        this.showTitle = true;
        super.showTitle();
    }

    public void restartTimer() {
        this.timer = 0;
    }

    public void onUpdate(int delta, int update) {
        try {
            // frameIndex rises each time the accumulated delta passes 20, for example after three
            // updates of delta 7.
            this.frameTick += delta;
            if (this.frameTick > 20) {
                this.frameTick = 0;
                ++this.frameIndex;
            }
            this.timer += delta;
            // the splash image stays for four seconds before the title
            if (this.splashImage != null) {
                this.showTitle = true;
                if (this.timer < 4000) {
                    return;
                }
                this.splashImage = null;
                this.timer = 0;
            }
            // Fires once when the timer crosses 5000: with delta 30, a step from 4980 to 5010
            // opens the menu, and later ticks start from 5000 or above.
            if (this.timer - delta < 5000 && this.timer >= 5000) {
                this.showMenu();
            }
            if (this.firstFrame) {
                this.firstFrame = false;
                SoundManager.playTitle();
            }
            // Sleeps only while no result is pending, so a chosen action is not delayed.
            switch (this.pendingResult) {
                case 1: 
                case 2: {
                    break;
                }
                default: {
                    Thread.sleep(10L);
                }
            }
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    public void paintContent(Graphics g) {
        // Clears to black on colour displays and to white on others, then draws the title once per
        // request.
        if (this.showTitle) {
            if (Display.getDisplay(super.midlet).isColor()) {
                g.setColor(0, 0, 0);
            } else {
                g.setColor(255, 255, 255);
            }
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
        if (this.showTitle) {
            this.showTitle = false;
            this.drawTitle(g);
        }
    }

    private void drawTitle(Graphics g) {
        if (this.titleImage == null) {
            return;
        }
        // The 176 by 208 design area is centred on the canvas and the image is centred in it; a
        // 176 by 220 canvas and a 120 by 80 image give x 0 and y 6, and a draw at (28, 70).
        int x = (this.getWidth() - 176) / 2;
        int y = (this.getHeight() - 208) / 2;
        // During the splash the timer picks the frame: nothing before 1000, the splash up to 2999
        // and a blank screen from 3000; the splash is drawn only when titleImage is loaded.
        if (this.splashImage != null) {
            if (this.timer >= 3000) {
                if (Display.getDisplay(super.midlet).isColor()) {
                    g.setColor(0, 0, 0);
                } else {
                    g.setColor(255, 255, 255);
                }
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
            } else if (this.timer >= 1000) {
                int paintX = (176 - this.splashImage.getWidth()) / 2;
                int paintY = (208 - this.splashImage.getHeight()) / 2;
                g.drawImage(this.splashImage, paintX + x, paintY + y, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        int paintX = (176 - this.titleImage.getWidth()) / 2;
        int paintY = (208 - this.titleImage.getHeight()) / 2;
        g.drawImage(this.titleImage, paintX + x, paintY + y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Any key opens the menu.
     */
    public void keyDown(int keyCode, int gameAction) {
        this.showMenu();
    }

    public void showNotify() {
        super.showNotify();
        this.showTitle = true;
    }

    public void resetState() {
        super.resetState();
        SoundManager.pauseSounds();
        // Parking the timer at 100000 keeps the 5000 crossing from opening the menu, and dropping
        // the images skips splash and title until showTitle reloads the title.
        this.timer = 100000;
        this.titleImage = null;
        this.splashImage = null;
    }

    public void showHighScoresAfterGame() {
        // The menu screen is stored as the previous screen, so Return restarts its timer.
        this.showHighScores(this);
        this.timer = 100000;
    }

    public boolean isResultReady() {
        return this.resultReady;
    }
}
