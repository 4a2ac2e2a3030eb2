/*
 * Runs a full-screen game canvas with a timed frame loop. It passes keys to hooks that subclasses
 * override, and it shows its commands in its own menu list instead of on the canvas. setMidlet and
 * then initialize must run first: initialize loads or creates the shared three-byte settings
 * record in "AppData" (only while the shared commands are still null), builds those commands and
 * fills a local command vector ordered by priority. Each update call measures the time since the
 * last frame, smooths it, passes it to onUpdate and repaints. The -6 and -7 keys open menuList,
 * whose rows mirror that vector, and a chosen row goes to the listener set with
 * setCommandListener.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class BaseCanvas extends FullCanvas
  implements CommandListener
{
  /**
   * Stops timing and onUpdate inside update. It starts true, so nothing advances until showTitle
   * or resume clears it.
   */
  private boolean paused;
  protected GameMIDlet midlet;
  /**
   * Chooses between paintContent and the plain fill in paint, and gates the pause and resume done
   * by hideNotify and showNotify.
   */
  boolean running;
  /**
   * Five rolling sums for updateTiming; each collects the dt of five updates in a row before it is
   * read and zeroed.
   */
  private int[] frameSamples;
  private int avgFrameTime;
  private int sampleIndex;
  /**
   * Seed frame time in milliseconds that resetTiming spreads over the sample slots.
   */
  private int frameTime;
  /**
   * Upper bound in milliseconds for one frame's dt, so a long stall counts as at most 500 ms.
   */
  private int maxFrameDelta;
  /**
   * Sum of capped dt since the last resetTiming, passed to onUpdate as its second argument.
   */
  private int totalTime;
  static Command playCommand;
  static Command continueCommand;
  static Command instructionsCommand;
  static Command quitCommand;
  static Command returnCommand;
  static Command aboutCommand;
  static Command soundOnCommand;
  static Command soundOffCommand;
  static Command highScoresCommand;
  static Command startCommand;
  /**
   * Shared by all canvases and stored as record 1 of "AppData"; index 1 is the sound flag, 1
   * meaning on.
   */
  static byte[] settings = {1, 1, 1};
  /**
   * Value of settings[1] that the sound entry in the command list currently matches;
   * updateSoftkeys compares against it to swap soundOn and soundOff.
   */
  byte lastSetting;
  static boolean gameInProgress;
  private List menuList;

  /**
   * Commands are kept here in priority order instead of on the canvas; showMenu builds menuList
   * rows from it, index for index.
   */
  private Vector commands;

  /**
   * Back command on menuList; commandAction treats it as closing the menu.
   */
  private Command listCommand;

  /**
   * Receives the command chosen from the menu, with this canvas as the displayable.
   */
  private CommandListener listener;

  private Image softkeyImage;

  /**
   * Time of the previous frame in milliseconds, from which each dt is measured.
   */
  private long lastTime;

  public BaseCanvas()
  {
    this.paused = true;

    this.running = false;

    this.frameSamples = new int[5];

    this.avgFrameTime = 20;

    this.maxFrameDelta = 500;

    this.frameTime = 20;
  }

  public void setMidlet(GameMIDlet midlet)
  {
    this.midlet = midlet;
  }

  public void initialize(Object param)
          throws Exception
  {


    // Every label comes from midlet.getString, so setMidlet must have been called before this.
    this.listCommand = new Command(this.midlet.getString(5), Command.BACK, 2);
    // An IMPLICIT list fires SELECT_COMMAND when a row is selected.
    this.menuList = new List("Freestyle-X", List.IMPLICIT);
    this.menuList.addCommand(this.listCommand);
    this.menuList.setCommandListener(this);

    this.commands = new Vector();
    // The settings load and the shared commands are set up only while playCommand is still null,
    // so later canvases reuse them.
    if (playCommand == null)
    {
      try
      {
        // With create true the store is made if absent; an empty store gets the current settings
        // as record 1, otherwise record 1 replaces them.
        RecordStore store = RecordStore.openRecordStore("AppData", true);

        if (store.getNumRecords() == 0)
        {

          store.addRecord(settings, 0, settings.length);
        }
        else
        {
          settings = store.getRecord(1);
        }
        store.closeRecordStore();
        store = null;
      }
      catch (Exception e)
      {
        // A failing store leaves the current settings in place; the error is only printed.
        e.printStackTrace();
      }

      SoundManager.setEnabled(settings[1] == 1);
      this.lastSetting = settings[1];
      startCommand = new Command(this.midlet.getString(4), Command.OK, 1);
      returnCommand = new Command(this.midlet.getString(5), Command.BACK, 2);
      continueCommand = new Command(this.midlet.getString(0), Command.SCREEN, 1);
      playCommand = new Command(this.midlet.getString(10), Command.SCREEN, 2);
      highScoresCommand = new Command(this.midlet.getString(2), Command.SCREEN, 5);
      instructionsCommand = new Command(this.midlet.getString(1), Command.SCREEN, 6);
      soundOnCommand = new Command(this.midlet.getString(14) + this.midlet.getString(12), Command.SCREEN, 3);

      soundOffCommand = new Command(this.midlet.getString(14) + this.midlet.getString(13), Command.SCREEN, 3);

      aboutCommand = new Command(this.midlet.getString(11), Command.SCREEN, 7);

      quitCommand = new Command(this.midlet.getString(3), Command.EXIT, 8);
    }

    // These go through the overriding addCommand, so the list ends up as play 2, sound 3, high
    // scores 5, instructions 6, about 7, quit 8.
    addCommand(playCommand);
    addCommand(instructionsCommand);
    addCommand(highScoresCommand);
    if (settings[1] == 1)
    {
      addCommand(soundOnCommand);
    }
    else
    {
      addCommand(soundOffCommand);
    }
    this.lastSetting = settings[1];
    if (aboutCommand != null)
    {
      addCommand(aboutCommand);
    }
    addCommand(quitCommand);
    if (this.softkeyImage == null)
    {
      // Loaded once per canvas; if the resource cannot be read, initialize throws.
      this.softkeyImage = Image.createImage("/softkey.png");
    }
  }

  /**
   * Subclass hook for drawing while running; paint draws the softkey image after it.
   */
  public void paintContent(Graphics g)
  {
  }

  /**
   * Receives presses already translated by keyPressed, with -5 arriving as key 5 with FIRE.
   */
  public void keyDown(int keyCode, int gameAction)
  {
  }

  public void keyUp(int keyCode, int gameAction)
  {
  }

  public void keyRepeat(int keyCode, int gameAction)
  {
  }

  /**
   * Starts the loop: it updates the sound and Continue entries, zeroes the timing sums and sets
   * lastTime, so the first dt is measured from here.
   */
  public void showTitle()
  {
    updateSoftkeys();
    this.running = true;
    this.paused = false;
    resetTiming();
    this.lastTime = System.currentTimeMillis();
  }

  private void resetTiming()
  {
    this.totalTime = 0;
    this.sampleIndex = 0;
    // The slots are cleared first, so that sums left from an earlier run add nothing to the seeds.
    for (int i = 0; i < this.frameSamples.length; i++)
      this.frameSamples[i] = 0;
    // Slot j gets frameTime once for each i from j to 4, so 5 - j times in all; with 20 ms the
    // slots start at 100, 80, 60, 40 and 20 and stand in for frames before the run.
    for (int i = this.frameSamples.length - 1; i >= 0; i--)
    {
      for (int j = i; j >= 0; j--)
        this.frameSamples[j] += this.frameTime;
    }
    this.avgFrameTime = this.frameTime;
  }

  /** Smooths the frame time over the last samples, capping single spikes. */
  private void updateTiming(int dt)
  {
    if (dt > this.maxFrameDelta)
      dt = this.maxFrameDelta;
    this.totalTime += dt;
    for (int i = 0; i < this.frameSamples.length; i++)
    {
      this.frameSamples[i] += dt;
    }
    // The slot at sampleIndex was zeroed five updates ago, so it now holds the last five capped dt
    // values; for 20, 20, 20, 40 and 60 ms this gives 160 / 5 = 32.
    int avg = this.frameSamples[this.sampleIndex] / this.frameSamples.length;
    // Zeroing the slot and moving on makes it the newest sum again, and the index wraps from 4
    // back to 0.
    this.frameSamples[this.sampleIndex] = 0;
    this.sampleIndex = (++this.sampleIndex % this.frameSamples.length);
    this.avgFrameTime = avg;
  }

  public void pause()
  {
    // Only the flag changes; lastTime stays as it is and resume sets it again.
    if (!this.paused)
    {
      this.paused = true;
    }
  }

  public void resume()
  {
    this.paused = false;
    this.running = true;
    updateSoftkeys();
    // Setting lastTime here keeps the paused time out of the next dt.
    this.lastTime = System.currentTimeMillis();
  }

  /**
   * Clears both flags, so paint falls back to the plain fill and hideNotify and showNotify no
   * longer pause or resume.
   */
  public void resetState()
  {
    this.running = false;
    this.paused = false;
  }

  public void onTick()
  {
  }

  public void saveSettings()
  {
    try
    {
      // With create false, this writes only when the store already exists, as initialize makes it;
      // otherwise the exception is printed and nothing is saved.
      RecordStore store = RecordStore.openRecordStore("AppData", false);

      store.setRecord(1, settings, 0, settings.length);

      store.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void onUpdate(int dt, int totalTime)
  {
  }

  public boolean isPaused()
  {
    return this.paused;
  }

  public boolean canPause()
  {
    return true;
  }

  public void paint(Graphics g)
  {
    if (this.running)
    {
      paintContent(g);
    }
    else
    {
      // Outside the running state the screen is cleared to black on colour displays and to white
      // on others.
      if (Display.getDisplay(this.midlet).isColor())
      {
        g.setColor(0, 0, 0);
      }
      else {
        g.setColor(255, 255, 255);

      }
      g.fillRect(0, 0, getWidth(), getHeight());
    }
    // The clip is reset so a clip left by paintContent cannot cut off the softkey image.
    g.setClip(0, 0, getWidth(), getHeight());
    // Anchored by its bottom-left corner, 2 pixels from the left edge and 1 above the bottom edge.
    g.drawImage(this.softkeyImage, 2, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
  }

  protected void keyPressed(int keyCode)
  {
    // -6 and -7 open the command menu. -5 is passed on as key 5 with the FIRE action.
    if ((keyCode == -6) || (keyCode == -7))
    {
      showMenu();
    }
    else if (keyCode == -5)
    {
      keyDown(KEY_NUM5, FIRE);
    }
    else
    {
      keyDown(keyCode, getGameAction(keyCode));
    }
  }

  protected void keyReleased(int keyCode)
  {
    // Releases of -6 and -7 are dropped, so only the press that opens the menu is seen.
    if ((keyCode == -6) || (keyCode == -7))
    {
    }
    else if (keyCode == -5)
    {
      keyUp(KEY_NUM5, FIRE);
    }
    else
    {
      keyUp(keyCode, getGameAction(keyCode));
    }
  }

  protected void keyRepeated(int keyCode)
  {
    if ((keyCode == -6) || (keyCode == -7))
    {
    }
    else if (keyCode == -5)
    {
      keyRepeat(KEY_NUM5, FIRE);
    }
    else
    {
      keyRepeat(keyCode, getGameAction(keyCode));
    }
  }

  public void hideNotify()
  {
    // Pausing while hidden stops timing while another screen is current; showNotify resumes only
    // if the canvas is still running.
    if ((this.running) && (!isPaused()))
      pause();
  }

  public void showNotify()
  {
    if ((this.running) && (isPaused()))
      resume();
  }

  public void update()
  {
    try
    {
      if (!isPaused())
      {
        long currentTime = System.currentTimeMillis();
        // Each call runs one frame. dt is the wall time since the last frame, but onUpdate gets
        // the smoothed average instead of this raw value.
        int dt = (int)(currentTime - this.lastTime);
        updateTiming(dt);
        this.lastTime = currentTime;
        onUpdate(this.avgFrameTime, this.totalTime);

        // The canvas repaints only while it is the current screen; while the menu or another
        // screen is shown, the frame waits 100 ms instead.
        if (Display.getDisplay(this.midlet).getCurrent() == this)
        {
          repaint();
          serviceRepaints();
        }
        else
        {
          Thread.sleep(100L);
        }
      }
      else
      {
        Thread.sleep(100L);
      }
      // A frame takes at least 20 ms, as on a phone: the mean of frames of 0 ms is 0 and would
      // stop every timer.
      Thread.sleep(20L);
    }
    catch (Exception e)
    {
      // Any exception, an interrupted sleep included, is printed and the frame ends.
      e.printStackTrace();
    }
  }

  void updateSoftkeys()
  {
    // A changed sound setting swaps the single sound entry in place: if the list matched on (1),
    // soundOn becomes soundOff, and the reverse.
    if (this.lastSetting != settings[1])
    {
      if (this.lastSetting == 1)

        replaceCommand(soundOnCommand, soundOffCommand);

      else
      {
        replaceCommand(soundOffCommand, soundOnCommand);
      }

      this.lastSetting = settings[1];
    }
    // Removing first keeps a single Continue entry, present only while a game is in progress.
    removeCommand(continueCommand);
    if (gameInProgress)
      addCommand(continueCommand);
  }

  /**
   * Shared by all canvases; the next updateSoftkeys reads it to decide whether Continue appears.
   */
  public static void setGameInProgress(boolean flag)
  {
    gameInProgress = flag;
  }

  /** Keeps commands in a local list sorted by priority; shown through showMenu. */
  public void addCommand(Command command)
  {
    // A command already in the list is ignored, so repeated calls add no duplicates.
    if (this.commands.contains(command)) return;
    int insertIndex = -1;
    // The new command goes before the first command with a strictly larger priority, so equal
    // priorities keep the order they were added in; Continue, at priority 1, ends up first.
    for (int i = 0; i < this.commands.size(); i++)
    {
      Command tmp = (Command)this.commands.elementAt(i);
      if (tmp.getPriority() <= command.getPriority())
        continue;
      insertIndex = i;
      break;
    }

    if (insertIndex == -1)
    {
      this.commands.addElement(command); return;
    }

    this.commands.insertElementAt(command, insertIndex);
  }

  public void replaceCommand(Command oldCommand, Command newCommand)
  {
    int index = -1;
    for (int i = 0; i < this.commands.size(); i++)
    {
      Command tmp = (Command)this.commands.elementAt(i);
      if (tmp != oldCommand)
        continue;
      index = i;
      break;
    }

    // If the old command is absent, nothing changes. If menu rows exist, the row at the same index
    // gets the new label, so rows and vector stay aligned.
    if (index != -1) {
      this.commands.setElementAt(newCommand, index);
      if (this.menuList.size() > 0)
        this.menuList.set(index, newCommand.getLabel(), null);
    }
  }

  public void removeCommand(Command command)
  {
    // Removes the first matching entry and does nothing if the command is absent.
    this.commands.removeElement(command);
  }

  /**
   * The stored listener gets only the commands picked from the menu, forwarded by commandAction.
   */
  public void setCommandListener(CommandListener listener)
  {
    this.listener = listener;
  }

  public void showMenu()
  {
    Display display = Display.getDisplay(this.midlet);
    // Opening the menu while it is already shown does nothing.
    if (display.getCurrent() == this.menuList)
    {
      return;
    }
    updateSoftkeys();
    // Rows are rebuilt from scratch, so row i is always element i of commands when a selection
    // comes back.
    if (this.menuList.size() > 0)
    {
      while (this.menuList.size() > 0) {
        this.menuList.delete(0);
      }
    }
    for (int i = 0; i < this.commands.size(); i++)
    {
      Command tmp = (Command)this.commands.elementAt(i);
      this.menuList.append(tmp.getLabel(), null);
    }
    display.setCurrent(this.menuList);
  }

  public void onExit()
  {
  }

  public void commandAction(Command command, Displayable displayable)
  {
    if (((displayable == this.menuList) && (command == List.SELECT_COMMAND)) || (command == this.listCommand))
    {
      if (command == this.listCommand)
      {
        // Back runs onExit, shows the canvas again and clears the rows.
        onExit();
        Display.getDisplay(this.midlet).setCurrent(this);
        while (this.menuList.size() > 0) {
          this.menuList.delete(0);
        }
        return;
      }

      // The selected row index picks the command from the vector; setCommandListener must have
      // been called first.
      this.listener.commandAction((Command)this.commands.elementAt(this.menuList.getSelectedIndex()), this);
    }
  }
}
