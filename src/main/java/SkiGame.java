import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class SkiGame extends ScoreCanvas {
  /** Command to leave a menu list. */
  static Command backCommand;
  /** Command to confirm a player name. */
  static Command okCommand;
  /** Command to leave the name entry. */
  static Command exitCommand;
  /** Layout settings of screen, tiles and fonts. */
  private TileLayout settings;
  /** True when the result sound was played. */
  private boolean medalPlayed;
  /** True when level data is loaded. */
  private boolean levelLoaded = false;
  /** True when the players of the previous game may continue. */
  private boolean canContinue = false;
  /** True when image data is loaded. */
  private boolean imagesLoaded = false;
  /** True when all players finished their runs. */
  private boolean finished = false;
  /** True when snow is falling. */
  private boolean snowing;
  /** Number of the current player. */
  private int currentPlayer;
  /** Number of players in the game. */
  private int playerCount;
  /** Animation phase of the score screen background. */
  private int tileShift = 0;
  /** Current screen. */
  private int state;
  /** True when exit was requested. */
  private boolean exitRequested = false;
  /** True when running. */
  private boolean running;
  /** Ticks spent in the transition state. */
  private int stateTicks;
  /** Screen to enter after the transition. */
  private int nextState;
  /** Pseudo random generator for effects. */
  private Random random;
  /** List of score values for players. */
  private int[] scores;
  /** Tile width in 1/16 pixels, halved. */
  private int tileWidthPx;
  /** Tile height in 1/16 pixels, halved. */
  private int tileHeightPx;
  private Image numbersImage;
  private Image tileImage;
  private Image menuNumbersImage;
  private Image snowflakeImage;
  /** Snow animation X positions. */
  private int[] snowX;
  /** Snow animation Y positions. */
  private int[] snowY;
  /** Snow animation types. */
  private int[] snowType;
  /** Snow animation drift phase. */
  private int[] snowPhase;
  /** True when the game is over for all players. */
  private boolean gameFinished;
  /** Time accumulated since last frame.  */
  private int frameAccum;
  /** Name entry text field. */
  private TextField nameField = null;
  /** Name entry screen. */
  private Form nameForm = null;
  /** Menu list screen. */
  private List levelList = null;
  /** Skier start position X. */
  private int startX;
  /** Skier start position Y. */
  private int startY;
  /** Level selected by user. */
  private int levelChoice = 0;
  /** Map for the landscape tiles. */
  private TileMap tileMap;
  /** Number of levels in the level file. */
  private int levelCount;
  /** Tile types for collision detection. */
  private byte[] tileTypes;
  private int cameraX;
  private int cameraY;
  private int minCameraX;
  private int maxCameraX;
  private int minCameraY;
  private int maxCameraY;
  /** Level to load. */
  private int levelIndex;
  private int tileWidth;
  private int tileHeight;
  /** Tile collision and range check. */
  private TileCollider collider;
  private Image[] tileImages;
  private Image snowImage;
  private int[] sprayX;
  private int[] sprayY;
  private int[] sprayTimer;
  /** List of names for the players. */
  private String[] playerNames;
  private int skierFrame;
  private Image shadowImage;
  private Image skierImage;
  /** Skier state. */
  private int skierState;
  /** Time spent in the current skier state. */
  private int stateTime;
  private int skierWidth;
  private int skierHeight;
  private int skierX;
  private int skierY;
  private int tileCol;
  private int tileRow;
  /** Points collected by jumps. */
  private int trickScore;
  /** Gliding speed. */
  private int forwardSpeed;
  /** Direction of the skier. */
  private int tilt;
  private int speedBonus;
  /** Direction change by key press. */
  private int tiltDelta;
  /** Horizontal motion speed/direction. */
  private int velX;
  /** Vertical motion speed/direction. */
  private int velY;
  /** Jump requested by key press, negative while in the air. */
  private int pendingJump;
  /** Time elapsed since the last jump key press. */
  private int inputTime;
  /** Kind of the current jump. */
  private int jumpKind;
  /** Jump kind of the held key. */
  private int pendingJumpStrength;
  /** Time left to show the jump score. */
  private int bonusTime;
  /** Position of the jump score display. */
  private int bonusX;
  /** Hidden position of the jump score display. */
  private int bonusRestX;
  /** Velocity of jump. */
  private int jumpVelocity;
  /** Maximum score for current jump. */
  private int maxTrickScore;
  /** Score recorded since jump start. */
  private int pendingScore;
  /** Height of jump. */
  private int jumpHeight;
  /** Target horizontal motion speed/direction. */
  private int targetVelX;
  /** Target vertical motion speed/direction. */
  private int targetVelY;
  private int minSkierX;
  private int minSkierY;
  private int maxSkierX;
  private int maxSkierY;
  /** Table of slope plane ratio values. */
  private int[] slopeTable;
  /** Surface under the skier. */
  private int surface;
  /** Surface of the last tile entered. */
  private int contactState;
  /** Time elapsed on current second. */
  private int countdownMs;
  /** Run time in seconds. */
  private int elapsedSeconds;
  private final int maxPlayers = 4;
  private int maxSpeed = 26 * 16;
  private final int landscapeHeight = 480;
  private final int slopeSteps = 19;
  private final int maxTiltValue = 85;
  private final int sprayCount = 20;
  private final int snowCount = 30;
  private final byte groundKind = 0;
  // Screen states.
  /** Transition screen shown while the next screen is prepared. */
  private final int stateTransition = 0;
  /** Ski run in progress. */
  private final int stateRun = 1;
  /** Player name entry. */
  private final int stateNameEntry = 2;
  /** Difficulty selection. */
  private final int stateDifficulty = 3;
  /** Result list of all players. */
  private final int stateResults = 4;
  /** Player count menu. */
  private final int statePlayerCount = 5;

  /**
   * Creates the game canvas.
   */
  public SkiGame() {
  }

  /**
   * Loads resources and initializes state.
   * @param settings the tile layout settings.
   * @throws Exception on init error looking up resources etc.
   */
  public void initialize(final Object settings) throws Exception {
    super.initialize(settings);
    this.settings = (TileLayout) settings;
    tileWidth = this.settings.getTileWidth();
    tileHeight = this.settings.getTileHeight();
    collider = new TileCollider();
    random = new Random(System.currentTimeMillis());
    skierWidth = this.settings.getSkierWidth();
    skierHeight = this.settings.getSkierHeight();
    tileMap = new TileMap();
    sprayX = new int[sprayCount];
    sprayY = new int[sprayCount];
    snowX = new int[snowCount];
    snowY = new int[snowCount];
    snowType = new int[snowCount];
    snowPhase = new int[snowCount];
    sprayTimer = new int[sprayCount];
    slopeTable = new int[slopeSteps];
    scores = new int[maxPlayers];
    playerNames = new String[maxPlayers];
    tileWidthPx = 16 * tileWidth / 8;
    tileHeightPx = 16 * tileHeight / 8;
    playerNames[0] = new String(GameMIDlet.getGameString(15) + " 1");
    for (int i = 1; i < maxPlayers; i++) {
      playerNames[i] = new String("");
    }
    // default to 1 player
    playerCount = 1;
    okCommand = new Command(GameMIDlet.getGameString(21),
        Command.OK, 1);
    backCommand = new Command(GameMIDlet.getGameString(20),
        Command.BACK, 2);
    exitCommand = new Command(GameMIDlet.getGameString(33),
        Command.BACK, 2);
  }

  /**
   * Handles the commands of the menu lists and the name form.
   * @param c The command that was invoked.
   * @param d The displayable on which the command was invoked.
   */
  public synchronized void commandAction(final Command c,
      final Displayable d) {
    super.commandAction(c, d);
    Display display = Display.getDisplay(midlet);
    if (state == statePlayerCount) {
      boolean loadNames = false;
      List menu = (List) display.getCurrent();
      if (c == backCommand) {
        exitRequested = true;
        running = false;
      } else if (canContinue) {
        switch (menu.getSelectedIndex()) {
        case 0:
          loadNames = true;
          break;
        case 1:
          playerCount = 1;
          break;
        case 2:
          playerCount = 2;
          break;
        case 3:
          playerCount = 3;
          break;
        // With the continue entry on top, the player counts shift down by one index, so index 4
        // means four players.
        case maxPlayers:
          playerCount = maxPlayers;
          break;
        default:
          break;
        }
      } else {
        switch (menu.getSelectedIndex()) {
        case 0:
          playerCount = 1;
          break;
        case 1:
          playerCount = 2;
          break;
        case 2:
          playerCount = 3;
          break;
        case 3:
          playerCount = maxPlayers;
          break;
        default:
          break;
        }
      }
      // Continuing keeps the names and goes straight to the difficulty choice.
      if (loadNames) {
        display.setCurrent(this);
        setState(-1, stateDifficulty);
      } else {
        display.setCurrent(this);
        canContinue = false;
        currentPlayer = 1;
        setState(-1, stateNameEntry);
      }
    } else if (state == stateDifficulty) {
      List menu = (List) display.getCurrent();
      levelChoice = -1;
      if (c == backCommand) {
        setState(-1, statePlayerCount);
      } else {
        switch (menu.getSelectedIndex()) {
        case 0:
          levelChoice = 0;
          break;
        case 1:
          levelChoice = 1;
          break;
        case 2:
          levelChoice = 2;
          break;
        default:
          break;
        }
      }
      display.setCurrent(this);
      if (levelChoice >= 0) {
        currentPlayer = 1;
        // Difficulty 0 is slowest at 22 * 16 and 1 fastest at 30 * 16.
        if (levelChoice == 0) {
          maxSpeed = 22 * 16;
        } else if (levelChoice == 1) {
          maxSpeed = 30 * 16;
        } else {
          maxSpeed = 26 * 16;
        }
        setState(levelChoice, stateRun);
      }
    } else if (state == stateNameEntry) {
      if (c == exitCommand) {
        exitRequested = true;
        running = false;
      } else if (c == okCommand) {
        // Empty names fall back to the default player label with the player number.
        playerNames[currentPlayer - 1] = null;
        playerNames[currentPlayer - 1] = new String(nameField.getString());
        if (playerNames[currentPlayer - 1].length() == 0) {
          playerNames[currentPlayer - 1] = null;
          playerNames[currentPlayer - 1] = new String(
              GameMIDlet.getGameString(15) + " "
              + currentPlayer);
        }
        // After the last name, continuing with the same players is allowed.
        if (currentPlayer >= playerCount) {
          canContinue = true;
          goToDifficulty();
        } else {
          currentPlayer++;
          String prompt = GameMIDlet.getGameString(15) + " " + currentPlayer
              + " " + GameMIDlet.getGameString(16);
          if (nameForm != null) {
            while (nameForm.size() > 0) {
              nameForm.delete(0);
            }
          }
          nameField.setLabel(GameMIDlet.getGameString(15) + " "
              + currentPlayer + " " + GameMIDlet.getGameString(16));
          nameField.setString("");
          nameForm.append(nameField);
        }
      }
    }
  }

  /**
   * Shows the canvas again and goes on to the difficulty selection.
   */
  private void goToDifficulty() {
    Display.getDisplay(midlet).setCurrent(this);
    setState(-1, stateDifficulty);
  }

  /**
   * Creates the name entry form.
   */
  private void createNameForm() {
    String label = GameMIDlet.getGameString(15) + " " + currentPlayer
        + " " + GameMIDlet.getGameString(16);
    nameField = null;
    nameForm = null;
    nameField = new TextField(label, "", 12, TextField.ANY);
    nameField.setMaxSize(12);
    nameForm = new Form(GameMIDlet.getGameString(17));
    nameForm.addCommand(okCommand);
    nameForm.addCommand(exitCommand);
    nameForm.setCommandListener(this);
    nameForm.append(nameField);
  }

  /**
   * Initializes the run and loads the game images.
   */
  private void resetLevel() {
    forwardSpeed = 0;
    velX = 0;
    velY = 0;
    targetVelX = 0;
    targetVelY = 0;
    pendingJump = 0;
    pendingJumpStrength = 0;
    inputTime = 0;
    jumpHeight = 0;
    elapsedSeconds = 0;
    trickScore = 0;
    tilt = 0;
    tiltDelta = 0;
    pendingScore = 0;
    bonusTime = 0;
    bonusRestX = -(2 + settings.getDigitWidth() * 2);
    bonusX = bonusRestX;
    medalPlayed = false;
    for (int i = 0; i < sprayCount; i++) {
      sprayX[i] = 0;
      sprayY[i] = 0;
      sprayTimer[i] = 0;
    }
    for (int i = 0; i < snowCount; i++) {
      // Positions are stored in 1/16 pixels; the remainder of a signed random value may be
      // negative, hence the sign flips below.
      snowX[i] = (random.nextInt() % settings.getScreenWidth()) << 4;
      snowY[i] = (random.nextInt() % settings.getScreenHeight()) << 4;
      snowType[i] = random.nextInt() % 2;
      snowPhase[i] = random.nextInt() % 24;
      if (snowX[i] < 0) {
        snowX[i] = -snowX[i];
      }
      if (snowY[i] < 0) {
        snowY[i] = -snowY[i];
      }
      if (snowType[i] < 0) {
        snowType[i] = -snowType[i];
      }
      if (snowPhase[i] < 0) {
        snowPhase[i] = -snowPhase[i];
      }
    }
    // Snow falls in about one run in three.
    if (random.nextInt() % 3 > 0) {
      snowing = false;
    } else {
      snowing = true;
    }
    skierState = 4;
    surface = 0;
    contactState = 0;
    stateTime = 0;
    // Slope ratios for angle steps 0 to 18, with 64 as the full value; updatePhysics reads a
    // sideways and a downhill part from it.
    slopeTable[0] = 0;
    slopeTable[1] = 6;
    slopeTable[2] = 11;
    slopeTable[3] = 17;
    slopeTable[4] = 22;
    slopeTable[5] = 27;
    slopeTable[6] = 32;
    slopeTable[7] = 37;
    slopeTable[8] = 41;
    slopeTable[9] = 45;
    slopeTable[10] = 49;
    slopeTable[11] = 52;
    slopeTable[12] = 55;
    slopeTable[13] = 58;
    slopeTable[14] = 60;
    slopeTable[15] = 62;
    slopeTable[16] = 63;
    slopeTable[17] = 64;
    slopeTable[18] = 64;
    skierFrame = 0;
    // Game images are loaded once and released again by releaseImages on every menu transition.
    if (!imagesLoaded) {
      imagesLoaded = true;
      try {
        tileImages = settings.loadTiles();
        numbersImage = Image.createImage("/numbers.png");
        shadowImage = Image.createImage("/shadow.png");
        snowImage = Image.createImage("/snow.png");
        snowflakeImage = Image.createImage("/snowflake.png");
        skierImage = Image.createImage("/skier.png");
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Load the score screen images from resources.
   */
  private void loadScoreImages() {
    try {
      tileImage = Image.createImage("/backgroundtile.png");
      menuNumbersImage = Image.createImage("/menunumbers.png");
    } catch (Exception ex) {}
  }

  /**
   * Shows the player count menu.
   */
  private void showPlayerCountMenu() {
    levelList = null;
    levelList = new List(GameMIDlet.getGameString(18), List.IMPLICIT);
    if (canContinue) {
      levelList.append(GameMIDlet.getGameString(19), null);
    }
    levelList.append("1 "
        + GameMIDlet.getGameString(15),
        null);
    levelList.append("2 "
        + GameMIDlet.getGameString(17),
        null);
    levelList.append("3 "
        + GameMIDlet.getGameString(17),
        null);
    levelList.append("4 "
        + GameMIDlet.getGameString(17),
        null);
    levelList.addCommand(backCommand);
    levelList.setCommandListener(this);
    Display.getDisplay(midlet).setCurrent(levelList);
  }

  /**
   * Shows the difficulty choice menu.
   */
  private void showLevelSelect() {
    levelList = null;
    levelList = new List(GameMIDlet.getGameString(24), List.IMPLICIT);
    try {
      levelList.append(GameMIDlet.getGameString(25),
          Image.createImage("/levelicon1.png"));
      levelList.append(GameMIDlet.getGameString(26),
          Image.createImage("/levelicon2.png"));
      levelList.append(GameMIDlet.getGameString(27),
          Image.createImage("/levelicon3.png"));
    } catch (Exception ex) {
    }
    levelList.addCommand(backCommand);
    levelList.setCommandListener(this);
    Display.getDisplay(midlet).setCurrent(levelList);
  }

  /**
   * Resets or releases screen controls.
   */
  private void clearScreens() {
    tileImage = null;
    menuNumbersImage = null;
    if (levelList != null) {
      while (levelList.size() > 0) {
        levelList.delete(0);
      }
    }
    levelList = null;
    if (nameForm != null) {
      while (nameForm.size() > 0) {
        nameForm.delete(0);
      }
    }
    // The name form survives only a switch to the difficulty choice.
    if (nextState != stateDifficulty) {
      nameForm = null;
      nameField = null;
    }
  }

  /**
   * Frees all game image data.
   */
  private void releaseImages() {
    numbersImage = null;
    skierImage = null;
    shadowImage = null;
    snowImage = null;
    tileImages = null;
    snowflakeImage = null;
    imagesLoaded = false;
  }

  /**
   * Gets the level number chosen by the user.
   * @return the level number of the level to start.
   */
  public int getLevelChoice() {
    return levelChoice;
  }

  /**
   * Gets the score achieved by current player.
   * @return the current player's score.
   */
  public int getScore() {
    // currentPlayer counts from 1 during play and is set to 0 once the game ends.
    return scores[currentPlayer];
  }

  /**
   * Gets the name of the current player.
   * @return the current player's name.
   */
  public String getPlayerName() {
    return playerNames[currentPlayer];
  }

  /**
   * Tells when there are other players.
   * @return true when more players follow.
   */
  public boolean hasMorePlayers() {
    // Only true after the last run has ended and a player is still left.
    if (finished && currentPlayer < playerCount) {
      return true;
    }
    return false;
  }

  /**
   * Switches to the next player.
   */
  public void nextPlayer() {
    currentPlayer++;
  }

  /**
   * Notifies the canvas when a key is pressed and action button events.
   * @param keyCode the numerical code of the pressed key.
   * @param gameAction the action enum identifier for softkeys.
   */
  public void keyDown(final int keyCode, final int gameAction) {
    if (state == stateResults) {
      running = false;
      exitRequested = true;
    } else if (state == stateRun) {
      // Results can be left with a key only after 6 s, and a crash message after 1.5 s.
      if (skierState == 6 && stateTime > 6000) {
        // go on to the next player or the results
        if (keyCode != 0) {
          nextRun();
        }
      } else if (skierState == 2) {
        if (stateTime > 1500 && keyCode != 0) {
          skierState = 3;
        }
      } else if (skierState == 4) {
        // Any key on the name screen starts the countdown.
        skierState = 5;
      } else if (skierState == 0
          || skierState == 5
          || skierState == 1) {
        if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
          // turn left
          tiltDelta = -3;
        } else if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
          // turn right
          tiltDelta = 3;
        } else if (keyCode == Canvas.KEY_NUM7) {
          // In the air a negative pendingJump queues the trick for the next ramp;
          // landJump turns it positive.
          if (skierState == 1) {
            pendingJump = -1;
            inputTime = 0;
            pendingJumpStrength = 1;
          } else {
            pendingJump = 1;
            inputTime = 0;
            pendingJumpStrength = 1;
          }
        } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN
            || gameAction == Canvas.FIRE) {
          if (skierState == 1) {
            pendingJump = -2;
            inputTime = 0;
            pendingJumpStrength = 2;
          } else {
            inputTime = 0;
            pendingJump = 2;
            pendingJumpStrength = 2;
          }
        } else if (keyCode == Canvas.KEY_NUM9) {
          if (skierState == 1) {
            pendingJump = -3;
            inputTime = 0;
            pendingJumpStrength = 3;
          } else {
            inputTime = 0;
            pendingJump = 3;
            pendingJumpStrength = 3;
          }
        }
      }
    }
  }

  /**
   * Notifies the canvas when a key is released.
   * @param keyCode the numerical code of the released key.
   * @param gameAction the action enum identifier for softkeys.
   */
  public void keyUp(final int keyCode, final int gameAction) {
    tiltDelta = 0;
    speedBonus = 0;
    pendingJumpStrength = 0;
  }

  /**
   * Loads and initializes level data.
   * @param level the level number from the selection.
   */
  private void loadLevel(final int level) {
    DataInputStream in = null;
    try {
      in = new DataInputStream(getClass().getResourceAsStream(
          "/level.bin"));
      // level.bin layout: a tile type count with one type byte per tile, a level count, a table of
      // 2-byte offsets, then the level records.
      byte tileTypeCount = in.readByte();
      // The tile type table is read once and kept while its size stays the same; otherwise its
      // bytes are skipped.
      if (tileTypes == null || tileTypes.length != tileTypeCount) {
        tileTypes = new byte[tileTypeCount];
        for (int i = 0; i < tileTypeCount; i++) {
          tileTypes[i] = in.readByte();
        }
      } else {
        in.skip(tileTypeCount);
      }
      levelCount = in.readByte();
      // For level n the stream skips n - 1 table entries and reads the offset of entry n; level 0
      // skips the whole table and reads the first record.
      if (level != 0) {
        in.skip((level - 1) * 2);
        in.skip(in.readShort());
      } else {
        in.skip((levelCount - 1) * 2);
      }
      // Start tile coordinates are turned into 1/16 pixel units, twice the tile size in 1/16
      // pixels times the half-tile step.
      skierX = in.readShort() * tileWidthPx;
      skierY = in.readShort() * tileHeightPx;
      startX = skierX;
      startY = skierY;
      int newX = skierX >> 4;
      int newY = skierY >> 4;
      tileCol = (newX + skierWidth / 2) / tileWidth;
      tileRow = (newY - skierHeight / 3) / tileHeight;
      tileMap.init(tileImages, settings.getViewColumns(),
          settings.getViewRows());
      tileMap.load(in);
      collider.setMap(tileMap.getTiles(), tileMap.getWidth(),
          tileMap.getHeight(), tileWidth,
          tileHeight, tileTypes);
      collider.setShift(4);
      cameraX = (skierX >> 4) + skierWidth / 2;
      cameraY = (skierY >> 4) - getHeight() / 2;
      minCameraY = 0;
      // The camera bounds keep the view inside the map and drop to zero when the map is smaller
      // than the screen.
      maxCameraY = tileMap.getHeight() * tileHeight
          - settings.getScreenHeight() - 1;
      if (maxCameraY < 0) {
        maxCameraY = 0;
      }
      minCameraX = 0;
      maxCameraX = tileMap.getWidth() * tileWidth - settings.getScreenWidth()
          - 1;
      if (maxCameraX < 0) {
        maxCameraX = 0;
      }
      if (cameraX < minCameraX) {
        cameraX = minCameraX;
      }
      if (cameraX > maxCameraX) {
        cameraX = maxCameraX;
      }
      if (cameraY < minCameraY) {
        cameraY = minCameraY;
      }
      if (cameraY > maxCameraY) {
        cameraY = maxCameraY;
      }
      // The skier stays a sprite height below the map top, and X leaves room for the sprite width.
      minSkierY = 16 * settings.getSkierHeight();
      maxSkierY = 16 * tileMap.getHeight() * tileHeight;
      minSkierX = 0;
      maxSkierX = 16 * (tileMap.getWidth() * tileWidth
          - settings.getSkierWidth());
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      try {
        if (in != null) {
          in.close();
        }
        in = null;
      } catch (Exception ex2) {
      }
    }
    // run the next tick right away
    frameAccum = 40;
  }

  /**
   * Starts a new game with the player count menu.
   */
  public void showTitle() {
    SoundManager.stopSound();
    exitRequested = false;
    running = true;
    finished = false;
    gameFinished = false;
    setState(-1, statePlayerCount);
    super.showTitle();
  }

  /**
   * Initiates a transition to the next screen.
   * @param nextLevel the game level to load, negative for a menu screen.
   * @param nextState the next state to enter.
   */
  private void setState(final int nextLevel, final int nextState) {
    state = stateTransition;
    stateTicks = 0;
    this.nextState = nextState;
    levelIndex = nextLevel;
  }

  /**
   * Handles the pause event to stop event processing.
   */
  public void pause() {
    super.pause();
  }

  /**
   * Handles the resume event to continue event processing.
   */
  public void resume() {
    super.resume();
  }

  /**
   * Handles stop event by releasing resources.
   */
  public void resetState() {
    SoundManager.stopSound();
    releaseImages();
    clearScreens();
    tileMap.reset();
    collider.clearMap();
    levelLoaded = false;
    super.resetState();
  }

  /**
   * Centers the camera on the skier within the level boundaries.
   */
  private void clampCamera() {
    int screenWidth = settings.getScreenWidth();
    int screenHeight = settings.getScreenHeight();
    int skierCenterX = (skierX >> 4) + skierWidth / 2;
    int skierCenterY = (skierY >> 4) - skierHeight / 2;
    cameraX = skierCenterX - screenWidth / 2;
    cameraY = skierCenterY - screenHeight / 4;
    if (cameraX < 0) {
      cameraX = 0;
    } else if (cameraX > maxCameraX) {
      cameraX = maxCameraX;
    }
    if (cameraY < minCameraY) {
      cameraY = minCameraY;
    } else if (cameraY > maxCameraY) {
      cameraY = maxCameraY;
    }
  }

  /**
   * Does nothing for this game.
   */
  public void onStart() {
  }

  /**
   * Tells whether a tile is a jump tile.
   * @param tile the tile number.
   * @return true for jump tiles.
   */
  public boolean isRampTile(final int tile) {
    if (tile == 10 * 3
        + 7
        || tile == 10 * 4
        || (tile >= 10 * 2 + 9 && tile <= 10 * 2 + 9 + 2)
        || tile == 10 * 3 + 5) {
      return true;
    }
    return false;
  }

  /**
   * Tells whether a tile is an obstacle tile.
   * @param tile the tile number.
   * @return true for obstacle tiles.
   */
  public boolean isHazardTile(final int tile) {
    if (tile > 41
        && (tile < 45 || tile > 50)
        && tile != 79
        && tile != 70
        && tile != 76
        && tile != 61
        && tile != 62) {
      return true;
    }
    return false;
  }

  /**
   * Picks the skier animation frame.
   * @param slope the direction of the skier.
   */
  private void updateAnimFrame(final int slope) {
    // Standing frames run from 0 to 14 with 7 straight ahead, two angle steps per frame.
    if (skierState == 0
        || skierState == 5
        || skierState == 4
        || (skierState == 6 && tilt > -maxTiltValue)) {
      if (slope < 0) {
        skierFrame = 7 - (-slope + 1) / 2;
      } else if (slope > 0) {
        skierFrame = 7 + (slope + 1) / 2;
      } else {
        skierFrame = 7;
      }
      if (skierFrame < 0) {
        skierFrame = 0;
      } else if (skierFrame > 14) {
        skierFrame = 14;
      }
    } else if (skierState == 6 && tilt == -maxTiltValue) {
      skierFrame = 0;
    } else if (skierState == 2) {
      skierFrame = 0 + stateTime / 300;
      if (skierFrame > 2) {
        skierFrame = 2;
      }
      skierFrame += 38;
    } else if (skierState == 1) {
      if (jumpKind == 0) {
        skierFrame = 0 + stateTime / 300;
        if (skierFrame > 2) {
          // Frames rise for 600 ms and then count back down, giving a 0-1-2-1-0 motion.
          skierFrame = 4 - skierFrame;
        }
        if (skierFrame > 2) {
          skierFrame = 2;
        } else if (skierFrame < 0) {
          skierFrame = 0;
        }
        if (slope < -2) {
          skierFrame += 15;
        } else if (slope > 2) {
          skierFrame += 21;
        } else {
          skierFrame += 18;
        }
      } else if (jumpKind == 3) {
        skierFrame = 0 + stateTime / 160;
        if (skierFrame > 8) {
          skierFrame = 8;
        }
        if (skierFrame > 2 && skierFrame < 7) {
          skierFrame = 4 - skierFrame;
        } else if (skierFrame >= 7) {
          skierFrame = skierFrame - 8;
        }
        if (slope < -2) {
          skierFrame += 24;
        } else if (slope > 2) {
          skierFrame += 24 + 2;
        } else {
          skierFrame += 24 + 1;
        }
        if (skierFrame > 31) {
          skierFrame = skierFrame - 8;
        } else if (skierFrame < 24) {
          skierFrame = skierFrame + 8;
        }
      } else if (jumpKind == 2) {
        skierFrame = 0 + stateTime / 400;
        if (skierFrame > 2) {
          skierFrame = 4 - skierFrame;
          if (skierFrame < 1) {
            if (pendingJump == 2) {
              skierFrame = 1;
            } else if (slope < -2) {
              skierFrame = 15;
            } else if (slope > 2) {
              skierFrame = 21;
            } else {
              skierFrame = 18;
            }
          }
        }
        // Values 15, 18 and 21 from the landing branch above are kept as they are; lower ones map
        // to the trick frames from 32.
        if (skierFrame < 15) {
          if (skierFrame > 1) {
            skierFrame = 1;
          } else if (skierFrame < 0) {
            skierFrame = 0;
          }
          if (slope < -2) {
            skierFrame += 32;
          } else if (slope > 2) {
            skierFrame += 32 + 4;
          } else {
            skierFrame += 32 + 2;
          }
        }
      } else {
        skierFrame = 0 + stateTime / 160;
        if (skierFrame > 8) {
          skierFrame = 8;
        }
        if (slope < -2) {
          skierFrame += 24;
        } else if (slope > 2) {
          skierFrame += 24 + 2;
        } else {
          skierFrame += 24 + 1;
        }
        if (skierFrame > 31) {
          skierFrame = skierFrame - 8;
        }
      }
    }
  }

  /**
   * Lands the skier after a jump and books the jump score.
   */
  private void landJump() {
    // The tile under the skier is sampled at the horizontal center and one third of the sprite
    // height above the feet, the same point used in updateGame.
    int newX = skierX >> 4;
    int newY = skierY >> 4;
    tileCol = (newX + skierWidth / 2) / tileWidth;
    tileRow = (newY - skierHeight / 3) / tileHeight;
    int index = tileCol + tileRow * tileMap.getWidth();
    byte tile = tileMap.getTiles()[index];
    if (isRampTile(tile)) {
      contactState = 3;
    } else {
      contactState = 0;
    }
    jumpHeight = 0;
    // A positive pendingJump means the trick key was held to the end, so the full jump score is
    // booked instead of the partial one.
    if (pendingJump > 0) {
      pendingScore = maxTrickScore;
    }
    trickScore += pendingScore;
    maxTrickScore = 0;
    // A negative pendingJump is a jump requested in the air; it is turned positive so the next
    // ramp uses it.
    if (pendingJump < 0) {
      pendingJump = -pendingJump;
    } else {
      pendingJump = 0;
    }
    inputTime = 0;
    skierState = 0;
    stateTime = 0;
  }

  /**
   * Updates snow spray and snow fall animations.
   * @param time the time elapsed since last call in milliseconds.
   */
  private void updateSnow(final int time) {
    // count down the animation timer for each spray
    for (int i = 0; i < sprayCount; i++) {
      if (sprayTimer[i] > 0) {
        sprayTimer[i]--;
        if (sprayTimer[i] == 20) {
          sprayTimer[i] = 10;
        }
        if (sprayTimer[i] == 16) {
          sprayTimer[i] = 4;
        }
        if (sprayTimer[i] < 0) {
          sprayTimer[i] = 0;
        }
      }
    }
    if (snowing) {
      for (int i = 0; i < snowCount; i++) {
        if ((snowY[i] >> 4 < settings.getScreenHeight() + 6)
            && (snowY[i] >> 4 > -6)) {
          // snowPhase cycles 0..23 and detailIndex 0..7 picks one of 8 sway steps: right, half
          // right, none, left, then left, half left, none, right.
          int detailIndex = snowPhase[i] / 3;
          if (detailIndex > 7) {
            detailIndex = 7;
          }
          snowPhase[i] = (snowPhase[i] + 1) % 24;
          // fall down and sway left and right
          snowY[i] += tileHeight * time * 16 / 60 / 12;
          if (detailIndex < 4) {
            switch (detailIndex) {
            case 0:
              snowX[i] += tileWidth * 11 / 12;
              break;
            case 1:
              snowX[i] += tileWidth * 6 / 12;
              break;
            case 2:
              break;
            case 3:
              snowX[i] += -tileWidth * 11 / 12;
              break;
            default:
              break;
            }
          } else {
            int xValue = detailIndex - 4;
            switch (xValue) {
            case 0:
              snowX[i] += -tileWidth * 11 / 12;
              break;
            case 1:
              snowX[i] += -tileWidth * 6 / 12;
              break;
            case 2:
              break;
            case 3:
              snowX[i] += tileWidth * 11 / 12;
              break;
            default:
              break;
            }
          }
          // move against the skier motion
          if (skierX > minSkierX && skierX < maxSkierX) {
            snowX[i] -= time * tileWidth * velX / 1280 / 480;
          }
          snowY[i] -= time * tileHeight * velY / 1280 / 480;
          // About one flake in 30 per tick steps its type; reaching 2 sends it to a new random
          // spot.
          if (random.nextInt() % 30 == 0) {
            snowType[i] = snowType[i] + 1;
          }
        } else {
          // Flakes that leave the screen by more than 6 pixels are marked for respawn.
          snowType[i] = 2;
        }
        // Respawn uses absolute values because Random.nextInt may be negative, and a negative
        // remainder would place the flake off screen.
        if (snowType[i] >= 2) {
          snowX[i]
                    =  (random.nextInt() % settings.getScreenWidth()) << 4;
          snowY[i]
                    =  (random.nextInt() % settings.getScreenHeight()) << 4;
          snowType[i] = random.nextInt() % 2;
          if (snowX[i] < 0) {
            snowX[i] = -snowX[i];
          }
          if (snowY[i] < 0) {
            snowY[i] = -snowY[i];
          }
          if (snowType[i] < 0) {
            snowType[i] = -snowType[i];
          }
        }
      }
    }
  }

  /**
   * Updates velocity and position of the skier.
   * @param time the time elapsed in milliseconds.
   */
  private void updatePhysics(final int time) {
    if (skierState == 6) {
      tiltDelta = -3;
    }
    if (skierState == 0
        || skierState == 6) {
      // Forward speed builds by 19 per 30 ms while skiing or finishing and is clamped to the
      // level's maxSpeed below.
      forwardSpeed += time * 19 / 30;
      tilt += time * tiltDelta / 30;
      if (tilt < -maxTiltValue) {
        tilt = -maxTiltValue;
      } else if (tilt > maxTiltValue) {
        tilt = maxTiltValue;
      }
      if (forwardSpeed < 0) {
        forwardSpeed = 0;
      } else if (forwardSpeed > maxSpeed) {
        forwardSpeed = maxSpeed;
      }
      // drop a jump request when it gets too old
      if (pendingJump > 0 && inputTime > 1000) {
        pendingJump = 0;
      }
      if ((surface == 1
          && skierState == 0)
          || (tiltDelta != 0 && tilt != maxTiltValue
              && tilt != -maxTiltValue)) {
        // trigger snow spray in a free slot
        int particle;
        // Finds the first idle spray slot, scanning no further than sprayCount - 5; the last slot
        // checked is reused only when it is idle.
        for (particle = 0;
            sprayTimer[particle] != 0 && particle < sprayCount - 5;
            particle++) {
        }
        // Half of the eligible frames spawn spray, and none while the skier is pinned at a
        // horizontal bound.
        if (((particle < sprayCount - 5) || sprayTimer[particle] == 0)
            && random.nextInt() % 2 == 0
            && skierX > minSkierX && skierX < maxSkierX) {
          int newX = skierX >> 4;
          int newY = skierY >> 4;
          sprayX[particle] = newX + skierWidth / 2
              - settings.getSprayWidth() / 2;
          sprayY[particle] = newY - skierHeight / 4;
          if (surface == 1) {
            // Timers of 25 and 20 count down per tick; updateSnow jumps 20 to 10 and 16 to 4, so
            // deep snow spray shows after a 5 tick delay and turn spray shows at once.
            sprayTimer[particle] = 25;
          } else {
            sprayTimer[particle] = 20;
          }
        }
      }
    }
    int velocity;
    // Crashed and finishing skiers get no driving velocity; in the air the speed is fixed at three
    // quarters of maxSpeed, and on surface 1 it is capped at half.
    if (skierState != 2 && skierState != 6) {
      if (skierState == 1) {
        velocity = 3 * maxSpeed / 4;
      } else if (surface == 1 && forwardSpeed > maxSpeed / 2) {
        velocity = maxSpeed / 2;
      } else {
        velocity = forwardSpeed;
      }
    } else {
      velocity = 0;
    }
    if (skierState == 1) {
      int jumpDuration;
      if (jumpKind == 1) {
        jumpDuration = 3200;
      } else if (jumpKind == 2) {
        jumpDuration = 4000;
      } else {
        jumpDuration = 1800;
      }
      // Releasing the key during a jump cancels a pending follow-up once it is older than 1000 ms
      // or not yet negative.
      if (pendingJumpStrength == 0
          && (inputTime > 1000 || pendingJump > 0)) {
        pendingJump = 0;
      }
      if (jumpKind > 0) {
        bonusTime = 1000;
      }
      jumpHeight += time * jumpVelocity / 30;
      // Jump score grows with the square of air time: maxTrickScore * (t/d) * (t/d), e.g. 40
      // points at 1600 of 3200 ms gives 40 * 1600 / 3200 * 1600 / 3200 = 10, capped at
      // maxTrickScore.
      pendingScore = maxTrickScore * stateTime / jumpDuration
        * stateTime / jumpDuration;
      if (pendingScore > maxTrickScore) {
        pendingScore = maxTrickScore;
      }
      // Gravity per 30 ms is 8 without a trick and 4 to 6 while one is held, so tricks give longer
      // air time.
      if (pendingJump <= 0) {
        jumpVelocity -= time * 8 / 30;
      } else if (pendingJump == 3) {
        jumpVelocity -= time * 6 / 30;
      } else if (pendingJump == 1) {
        jumpVelocity -= time * 5 / 30;
      } else {
        jumpVelocity -= time * 4 / 30;
      }
      // Landing happens as soon as the height drops below zero.
      if (jumpHeight < 0) {
        landJump();
      }
    }
    // Tilt runs from -85 to 85; dividing by 5 gives an angle step of -17 to 17, clamped to -16..16
    // so that slopeTable[18 - |ang|] stays at index 2 or higher.
    int ang = tilt / 5;
    if (ang < -16) {
      ang = -16;
    }
    if (ang > 16) {
      ang = 16;
    }
    // slopeTable holds 19 ratio steps from 0 to 64; the index for the downhill part is taken from
    // the other end, so sideways and downhill parts share one table, e.g. ang 4 gives 22 sideways
    // and slopeTable[14] = 60 downhill.
    int opposite;
    if (ang < 0) {
      opposite = 18 + ang;
    } else {
      opposite = 18 - ang;
    }
    updateAnimFrame(ang);
    if (ang < 0) {
      targetVelX = -velocity * slopeTable[-ang];
      targetVelY = velocity * slopeTable[opposite];
    } else if (ang > 0) {
      targetVelX = velocity * slopeTable[ang];
      targetVelY = velocity * slopeTable[opposite];
    } else {
      // Straight down uses the table maximum of 64, which matches slopeTable[18] at ang 0.
      targetVelX = 0;
      targetVelY = 64 * velocity;
    }
    // Velocity moves toward its target by at most 480 per 30 ms on each axis, so turns and stops
    // ease in instead of snapping.
    if (velX < targetVelX) {
      velX += time * 480 / 30;
      if (velX > targetVelX) {
        velX = targetVelX;
      }
    } else if (velX > targetVelX) {
      velX -= time * 480 / 30;
      if (velX < targetVelX) {
        velX = targetVelX;
      }
    }
    if (velY < targetVelY) {
      velY += time * 480 / 30;
      if (velY > targetVelY) {
        velY = targetVelY;
      }
    } else if (velY > targetVelY) {
      velY -= time * 480 / 30;
      if (velY < targetVelY) {
        velY = targetVelY;
      }
    }
    // Positions are kept in 1/16 pixels; with velX up to 64 * maxSpeed, the divisions by 1280 and
    // 480 scale the velocity down to that unit per millisecond and tile width.
    skierX += time * tileWidth * velX / 1280 / 480;
    skierY += time * tileHeight * velY / 1280 / 480;
    // The skier is held inside the level bounds set by loadLevel.
    if (skierX < minSkierX) {
      skierX = minSkierX;
    }
    if (skierX > maxSkierX) {
      skierX = maxSkierX;
    }
    if (skierY < minSkierY) {
      skierY = minSkierY;
    }
    if (skierY > maxSkierY) {
      skierY = maxSkierY;
    }
  }

  /**
   * Places the skier on free ground above the current position.
   */
  private void placeSkierOnFreeGround() {
    // The search looks upward over rows and outward over columns for a tile with three tiles below
    // it that are all plain ground of kind 0, below tile 35 and not ramps.
    int newX = skierX >> 4;
    int newY = skierY >> 4;
    int newTileCol = (newX + skierWidth / 2) / tileWidth;
    int newTileRow = (newY - skierHeight / 3) / tileHeight;
    int width = tileMap.getWidth();
    int height = tileMap.getHeight();
    int[] path = new int[3];
    int fromY = 0;
    int fromX = 0;
    boolean searching = true;
    for (int i = 0; i < width && searching; i++) {
      for (int j = 0; j < i && searching; j++) {
        fromX = newTileCol + j;
        fromY = newTileRow - i;
        int index;
        // Rows are clamped so the three look-ahead rows stay inside the map, and columns so the
        // index stays in range.
        if (fromY > height - 4) {
          fromY = height - 4;
        }
        if (fromY < 1) {
          fromY = 1;
        }
        if (fromX > width - 2) {
          fromX = width - 2;
        }
        index = fromX + width * fromY;
        byte tile = tileMap.getTiles()[index];
        path[0] = tileMap.getTiles()[index + width];
        path[1] = tileMap.getTiles()[index + width * 2];
        path[2] = tileMap.getTiles()[index + width * 3];
        if (tile < 10 * 3 + 5
            && tileTypes[tile] == groundKind
            && !isRampTile(tile)
            && path[0] < 10 * 3 + 5
            && tileTypes[path[0]] == groundKind
            && !isRampTile(path[0])
            && path[1] < 10 * 3 + 5
            && tileTypes[path[1]] == groundKind
            && !isRampTile(path[1])
            && path[2] < 10 * 3 + 5
            && tileTypes[path[2]] == groundKind
            && !isRampTile(path[2])) {
          searching = false;
        } else {
          fromX = newTileCol - j;
          if (fromX < 1) {
            fromX = 1;
          }
          index = fromX + width * fromY;
          tile = tileMap.getTiles()[index];
          path[0] = tileMap.getTiles()[index + width];
          path[1] = tileMap.getTiles()[index + width * 2];
          path[2] = tileMap.getTiles()[index + width * 3];
        }
        if (tile < 10 * 3 + 5
            && tileTypes[tile] == groundKind
            && !isRampTile(tile)
            && path[0] < 10 * 3 + 5
            && tileTypes[path[0]] == groundKind
            && !isRampTile(path[0])
            && path[1] < 10 * 3 + 5
            && tileTypes[path[1]] == groundKind
            && !isRampTile(path[1])
            && path[2] < 10 * 3 + 5
            && tileTypes[path[2]] == groundKind
            && !isRampTile(path[2])) {
          searching = false;
        }
      }
    }
    // Places the sprite centered on the found tile, in 1/16 pixels.
    skierX = fromX * tileWidth << 4;
    skierX -= ((skierWidth - tileWidth) / 2) << 4;
    skierY = (fromY + 1) * tileHeight << 4;
    skierY -= ((skierHeight - tileHeight) / 2) << 4;
    // time penalty for the crash
    elapsedSeconds += 5;
    stateTime = 0;
    velX = 0;
    velY = 0;
    targetVelX = 0;
    targetVelY = 0;
    forwardSpeed = 0;
    tilt = 0;
    contactState = 0;
    newX = skierX >> 4;
    newY = skierY >> 4;
    tileCol = (newX + skierWidth / 2) / tileWidth;
    tileRow = (newY - skierHeight / 3) / tileHeight;
    skierState = 0;
  }

  /**
   * Shows the result of the run, the time bonus and the score.
   * @param g the graphics object to paint on.
   */
  private void drawResultScreen(final Graphics g) {
    int phase = stateTime / 1000;
    int timeLimit = 240;
    // bonus points for getting down fast
    int timeBonus = (timeLimit - elapsedSeconds) * 10;
    // While the skier still slides, stateTime is held at 1999 so the first message stays until the
    // skier stops.
    if ((velX != 0 || velY != 0) && phase >= 2) {
      // keep the first message while the skier still moves
      phase = 1;
      stateTime = 1999;
    }
    if (timeBonus < 0) {
      timeBonus = 0;
    }
    int finalScore = timeBonus + trickScore;
    // scores is indexed from 0 while currentPlayer counts from 1.
    scores[currentPlayer - 1] = finalScore;
    g.setFont(settings.getBodyFont());
    int fontHeight = g.getFont().getHeight();
    g.setClip(0, 0, settings.getScreenWidth(),
        settings.getScreenHeight());
    if (phase < 2) {
      int titleId = 6;
      String title = new String(GameMIDlet.getGameString(titleId));
      drawOutlinedText(g, title,
          (settings.getScreenWidth() - g.getFont().stringWidth(title))
              / 2,
          (settings.getScreenHeight() - fontHeight) / 2,
          0,
          127,
          255);
    } else if (phase < 5) {
      int titleId;
      if (stateTime < 3500) {
        titleId = 7;
      } else {
        titleId = 11;
      }
      String title = new String(GameMIDlet.getGameString(titleId));
      drawOutlinedText(g, title,
          (settings.getScreenWidth() - g.getFont().stringWidth(title))
              / 2,
          (settings.getScreenHeight() - fontHeight) / 2
          - fontHeight - 2,
          0,
          127,
          255);
      title = new String(GameMIDlet.getGameString(8));
      drawOutlinedText(g, title,
          (settings.getScreenWidth() - g.getFont().stringWidth(title))
              / 2,
          (settings.getScreenHeight() - fontHeight) / 2,
          0,
          127,
          255);
      if (stateTime < 3500) {
        title = new String(" " + timeBonus);
      } else {
        title = new String(" " + trickScore);
      }
      drawOutlinedText(g, title,
          (settings.getScreenWidth() - g.getFont().stringWidth(title))
              / 2,
          (settings.getScreenHeight() + fontHeight) / 2
          + 2,
          0,
          127,
          255);
    } else {
      String title = new String(GameMIDlet.getGameString(9));
      // The result sound plays once per run: below 1800 points bad, below 2000 medium, else good.
      if (!medalPlayed) {
        if (finalScore < 1800) {
          SoundManager.playBad();
        } else if (finalScore < 2000) {
          SoundManager.playMed();
        } else {
          SoundManager.playGood();
        }
        medalPlayed = true;
      }
      drawOutlinedText(g, title,
          (settings.getScreenWidth() - g.getFont().stringWidth(title))
              / 2,
          (settings.getScreenHeight() - fontHeight) / 2
          - fontHeight - 2,
          0,
          127,
          255);
      title = new String(GameMIDlet.getGameString(10));
      drawOutlinedText(g, title,
          (settings.getScreenWidth() - g.getFont().stringWidth(title))
              / 2,
          (settings.getScreenHeight() - fontHeight) / 2,
          0,
          127,
          255);
      title = new String(" " + finalScore);
      drawOutlinedText(g, title,
          (settings.getScreenWidth() - g.getFont().stringWidth(title))
              / 2,
          (settings.getScreenHeight() + fontHeight) / 2
          + 2,
          0,
          127,
          255);
      title = new String(GameMIDlet.getGameString(12));
      drawOutlinedText(g, title,
          (settings.getScreenWidth() - g.getFont().stringWidth(title))
              / 2,
          settings.getScreenHeight()
          - g.getFont().getHeight() - 1 - 1,
          0,
          127,
          255);
    }
  }

  /**
   * Shows the name of the player whose run starts.
   * @param g the graphics object to paint on.
   */
  private void drawNameScreen(final Graphics g) {
    g.setFont(settings.getBodyFont());
    int fontHeight = g.getFont().getHeight();
    g.setClip(0, 0, settings.getScreenWidth(),
        settings.getScreenHeight());
    String title = new String(playerNames[currentPlayer - 1]);
    drawOutlinedText(g, title,
        (settings.getScreenWidth() - g.getFont().stringWidth(title))
            / 2,
        (settings.getScreenHeight() - fontHeight) / 2
        - fontHeight - 2,
        0,
        127,
        255);
    title = new String(GameMIDlet.getGameString(12));
    drawOutlinedText(g, title,
        (settings.getScreenWidth() - g.getFont().stringWidth(title))
            / 2,
        (settings.getScreenHeight() - fontHeight) / 2,
        0,
        127,
        255);
    title = new String(GameMIDlet.getGameString(14));
    drawOutlinedText(g, title,
        (settings.getScreenWidth() - g.getFont().stringWidth(title))
            / 2,
        (settings.getScreenHeight() + fontHeight) / 2
        + 2,
        0,
        127,
        255);
  }

  /**
   * Draws the count down for the start of the race.
   * @param g the graphics object to draw on.
   */
  private void drawCountdown(final Graphics g) {
    // Outside state 5 the first message is shown; after 3000 ms the run starts.
    int seconds = countdownMs / 1000;
    if (skierState != 5) {
      seconds = 3;
    }
    if (seconds > 0) {
      int text = seconds - 1;
      g.setFont(settings.getBodyFont());
      if (text > 2) {
        text = 2;
      }
      String title = GameMIDlet.getGameString(3 + text);
      title = new String(title);
      int textX = (settings.getScreenWidth() - g.getFont().stringWidth(title))
              / 2;
      int textY = (settings.getScreenHeight() - g.getFont().getHeight()) / 2;
      g.setClip(0, 0, settings.getScreenWidth(),
          settings.getScreenHeight());
      drawOutlinedText(g, title, textX, textY, 0, 127, 255);
      if (countdownMs > 3000) {
        // reset count down completely and start the run
        countdownMs = 0;
        skierState = 0;
      }
    }
  }

  /**
   * Updates the current game state on each tick.
   * @param time the time elapsed since last tick.
   */
  private void updateGame(final int time) {
    // A crash that was confirmed by a key press sets the skier back on free ground before this
    // tick's physics.
    if (skierState == 3) {
      // set the skier back on the slope after a crash
      placeSkierOnFreeGround();
    }
    // The countdown timer also counts run time, so it stops during a crash or the name screen.
    if (skierState != 2
        && skierState != 4) {
      if (skierState == 5) {
        // play bleep every second at start
        if (countdownMs < 1000
            && countdownMs + time >= 1000) {
          SoundManager.playPiip1();
        } else if (countdownMs < 2000
            && countdownMs + time >= 2000) {
          SoundManager.playPiip1();
        } else if (countdownMs < 3000
            && countdownMs + time >= 3000) {
          SoundManager.playPiip2();
        }
      }
      countdownMs += time;
    }
    // stateTime and inputTime saturate at 20000 ms so long idle periods cannot overflow them.
    if (stateTime < 20000) {
      stateTime += time;
    }
    if (stateTime > 20000) {
      stateTime = 20000;
    }
    if (inputTime < 20000) {
      inputTime += time;
    }
    if (inputTime > 20000) {
      inputTime = 20000;
    }
    // At most one second of run time is booked per tick; the rest carries over in countdownMs.
    // Time is capped at 599 s, the limit of the mm:ss display.
    if (skierState != 5
        && skierState != 6
        && skierState != 4
        && countdownMs >= 1000) {
      // count the run time
      elapsedSeconds++;
      countdownMs -= 1000;
      if (elapsedSeconds > 599) {
        elapsedSeconds = 599;
      }
    }
    // slide the jump score display in or out
    if (bonusTime > 0) {
      if (bonusX < 2) {
        bonusX += 2 * time / 30;
        if (bonusX > 2) {
          bonusX = 2;
        }
      }
    } else if (bonusX > bonusRestX) {
      bonusX -= 2 * time / 30;
      if (bonusX < bonusRestX) {
        bonusX = bonusRestX;
      }
    }
    if (bonusTime > 0) {
      bonusTime -= time;
      if (bonusTime <= 0) {
        bonusTime = 0;
      }
    }
    updatePhysics(time);
    updateSnow(time);
    // check end of slope
    int newX = skierX >> 4;
    int newY = skierY >> 4;
    // Reaching the last three map rows ends the run, and a jump in progress is booked at its
    // partial score.
    if (skierState != 6
        && newY > tileHeight
        * (tileMap.getHeight() - 3)) {
      if (skierState == 1) {
        trickScore += pendingScore;
      }
      skierState = 6;
      stateTime = 0;
    }
    // handle collisions while skiing
    if (skierState == 0) {
      BacklightControl.turnLightsOn();
      surface = 4;
      int newTileCol = (newX + skierWidth / 2) / tileWidth;
      int newTileRow = (newY - skierHeight / 3) / tileHeight;
      int index = newTileCol + newTileRow * tileMap.getWidth();
      byte tile = tileMap.getTiles()[index];
      // The tile type is read before the checks; obstacle tiles of kind 1 crash, and kind 0 ones
      // slow the skier.
      int kind = tileTypes[tile];
      if (!isRampTile(tile)) {
        if (isHazardTile(tile)) {
          if (kind == 1) {
            surface = 2;
          } else if (kind == 0) {
            surface = 1;
          }
        } else {
          if (kind == 1) {
            surface = 1;
          } else if (kind == 0) {
            surface = 0;
          }
        }
      }
      // check the tile edges crossed on entering a new tile
      if (surface == 4) {
        surface = 0;
        if (newTileCol != tileCol || newTileRow != tileRow) {
          int colStep = newTileCol - tileCol;
          int rowStep = newTileRow - tileRow;
          boolean blockedDown = false;
          boolean blockedUp = false;
          boolean blockedLeft = false;
          boolean blockedRight = false;
          // Bit 2 lets the skier enter from the left, bit 4 from the right, and bit 16 from below;
          // the bit-8 flag is computed but not used for a decision.
          if (kind % 4 == 2) {
            kind -= 2;
          } else {
            blockedRight = true;
          }
          if (kind % 8 == 4) {
            kind -= 4;
          } else {
            blockedLeft = true;
          }
          if (kind % 16 == 8) {
            kind -= 8;
          } else {
            blockedDown = true;
          }
          if (kind != 16) {
            blockedUp = true;
          }
          if (colStep > 0 && blockedRight) {
            surface = 2;
          } else if (colStep < 0 && blockedLeft) {
            surface = 2;
          } else if (rowStep < 0 && blockedUp) {
            surface = 2;
          }
        }
        if (isRampTile(tile)) {
          surface = 3;
        }
      }
      // contactState 3 is set when a ramp tile was entered on an earlier tile change, so jumps
      // start one tile after the ramp.
      if (contactState == 3) {
        // start a jump
        skierState = 1;
        jumpVelocity = 256;
        jumpHeight = 0;
        stateTime = 0;
        jumpKind = pendingJump;
        // The trick key held at takeoff sets the jump kind and its full score: none 0, key 7 40,
        // key 8 50, key 9 30.
        if (jumpKind == 0) {
          maxTrickScore = 0;
        } else if (jumpKind == 1) {
          maxTrickScore = 40;
        } else if (jumpKind == 2) {
          maxTrickScore = 50;
        } else if (jumpKind == 3) {
          maxTrickScore = 30;
        }
        if (pendingJumpStrength == 0) {
          pendingJump = 0;
        }
        SoundManager.playJumper();
      }
      // crash
      if (skierState == 0
          && (surface == 2)) {
        skierState = 2;
        stateTime = 0;
        SoundManager.playKaato();
      }
      // Tile position and contact state change only on entering a new tile, so a ramp triggers
      // once.
      if ((newTileCol != tileCol
          || newTileRow != tileRow)) {
        tileCol = newTileCol;
        tileRow = newTileRow;
        contactState = surface;
      }
    }
  }

  /**
   * Shows the name form for entering the name.
   * @param time the time since last call.
   */
  public void showNameForm(final int time) {
    // Setting the form again while it is shown would hide and show it on every tick.
    if (Display.getDisplay(midlet).getCurrent() != nameForm) {
      Display.getDisplay(midlet).setCurrent(nameForm);
    }
  }

  /**
   * Starts the run of the next player or shows the results.
   */
  public void nextRun() {
    if (currentPlayer < playerCount) {
      currentPlayer++;
      skierX = startX;
      skierY = startY;
      int newX = skierX >> 4;
      int newY = skierY >> 4;
      tileCol = (newX + skierWidth / 2) / tileWidth;
      tileRow = (newY - skierHeight / 3) / tileHeight;
      setState(levelChoice, stateRun);
    } else {
      gameFinished = true;
      stateTime = 0;
      currentPlayer = 0;
      finished = true;
      setState(-1, stateResults);
    }
  }

  /**
   * Animates the result list.
   * @param time the time elapsed since last call.
   */
  public void updateScoreScreen(final int time) {
    stateTime += time;
    if (stateTime >= 30000) {
      stateTime = 30000;
    } else {
      BacklightControl.turnLightsOn();
    }
    tileShift = (tileShift + 1) % 5;
  }

  /**
   * Invoked on every frame update interval.
   * @param time the time passed since last call.
   * @param level not used.
   */
  public void onUpdate(final int time, final int level) {
    // Updates run only once at least 10 ms have collected, and then with the whole collected time.
    frameAccum += time;
    if (frameAccum < 10) {
      return;
    }
    int elapsedTime = frameAccum;
    frameAccum = 0;
    switch (state) {
    case stateTransition:
      stateTicks++;
      if (stateTicks > 0) {
        SoundManager.stopSound();
        if (levelIndex >= 0) {
          clearScreens();
          resetLevel();
          // Level data is loaded only once; later runs reuse it and reset the skier to the start.
          if (!levelLoaded) {
            levelLoaded = true;
            loadLevel(levelIndex);
          }
          countdownMs = 0;
        } else {
          releaseImages();
          clearScreens();
          switch (nextState) {
          case stateNameEntry:
            createNameForm();
            break;
          case stateDifficulty:
            showLevelSelect();
            break;
          case stateResults:
            loadScoreImages();
            break;
          case statePlayerCount:
            showPlayerCountMenu();
            break;
          default:
            break;
          }
        }
        state = nextState;
      }
      break;
    case stateRun:
      updateGame(elapsedTime);
      break;
    case stateNameEntry:
      showNameForm(elapsedTime);
      break;
    case stateResults:
      updateScoreScreen(elapsedTime);
      break;
    default:
      break;
    }
    clampCamera();
  }

  /**
   * Renders the transition screen with the instructions.
   * @param g The graphics context.
   */
  private void drawTransitionScreen(final Graphics g) {
    g.setFont(settings.getBodyFont());
    String title = GameMIDlet.getGameString(0);
    int textY = settings.getScreenHeight() / 2;
    if (nextState == stateRun
        && levelChoice > 0) {
      textY -= 4;
    }
    g.setClip(0, 0, settings.getScreenWidth(),
        settings.getScreenHeight());
    // dark blue background
    g.setColor(0, 0, 96);
    g.fillRect(0, 0,
        settings.getScreenWidth(),
        settings.getScreenHeight());
    // light magenta text
    g.setColor(255, 200, 255);
    g.drawString(title,
        settings.getScreenWidth() / 2,
        textY,
        Graphics.HCENTER | Graphics.BOTTOM);
    if (nextState == stateRun) {
      g.setFont(settings.getTitleFont());
      String instructions1;
      if (levelChoice == 0) {
        instructions1 = new String(GameMIDlet.getGameString(22));
      } else {
        instructions1 = new String(GameMIDlet.getGameString(28));
      }
      g.drawString(instructions1,
          settings.getScreenWidth() / 2, textY + 6,
          Graphics.HCENTER | Graphics.TOP);
      String instructions2;
      if (levelChoice == 0) {
        instructions2 = new String(GameMIDlet.getGameString(23));
      } else {
        instructions2 = new String(GameMIDlet.getGameString(29));
      }
      g.drawString(instructions2,
          settings.getScreenWidth() / 2,
          textY + g.getFont().getHeight() + 6,
          Graphics.HCENTER | Graphics.TOP);
      if (levelChoice > 0) {
        g.drawString(new String(GameMIDlet.getGameString(30)),
            settings.getScreenWidth() / 2,
            textY + 2 * g.getFont().getHeight() + 6,
            Graphics.HCENTER | Graphics.TOP);
      }
    }
  }

  /**
   * Renders the crash messages.
   * @param g The graphics context.
   */
  private void drawCrashScreen(final Graphics g) {
    g.setFont(settings.getBodyFont());
    String text;
    String title;
    int textX;
    int textY;
    g.setClip(0, 0, settings.getScreenWidth(),
        settings.getScreenHeight());
    if (stateTime < 1500) {
      title = new String(GameMIDlet.getGameString(2));
      textX = (settings.getScreenWidth() - g.getFont().stringWidth(title))
              / 2;
      textY = (settings.getScreenHeight() - g.getFont().getHeight()) / 2;
      drawOutlinedText(g, title, textX, textY, 0, 127, 255);
    } else {
      text = new String(GameMIDlet.getGameString(12));
      title = text;
      textX = (settings.getScreenWidth() - g.getFont().stringWidth(title))
          / 2;
      textY = (settings.getScreenHeight() - g.getFont().getHeight()) / 2
          - g.getFont().getHeight() / 2 - 1;
      drawOutlinedText(g, title, textX, textY, 0, 127, 255);
      text = new String(GameMIDlet.getGameString(13));
      title = text;
      drawOutlinedText(g, title,
          (settings.getScreenWidth() - g.getFont().stringWidth(title))
              / 2,
          textY + g.getFont().getHeight() + 2,
          0, 127, 255);
    }
  }

  /**
   * Renders the skier at the current position.
   * @param g The graphics context to paint the skier to.
   */
  private void drawSkier(final Graphics g) {
    int skierScreenX = (skierX >> 4) - cameraX;
    // The sprite Y marks the skier's feet; the sprite is drawn above it.
    int skierScreenY = (skierY >> 4) - cameraY - skierHeight + 1;
    int liftOffset;
    if (skierState == 1) {
      // shadow stays on the ground while jumping
      g.setClip(0, 0, settings.getScreenWidth(),
          settings.getScreenHeight());
      g.clipRect(skierScreenX, skierScreenY, skierWidth, skierHeight);
      g.drawImage(shadowImage, skierScreenX, skierScreenY,
          Graphics.TOP | Graphics.LEFT);
      // jumpHeight is scaled down by 512 and by tile height, e.g. 6144 with 12 pixel tiles lifts
      // the skier 12 pixels.
      liftOffset = tileHeight * (jumpHeight >> 9) / 12;
    } else {
      liftOffset = 0;
    }
    // The lift is limited so at least a third of the sprite stays on screen.
    if (skierScreenY - liftOffset < -skierHeight / 3) {
      liftOffset = skierScreenY + skierHeight / 3;
    }
    skierScreenY -= liftOffset;
    g.setClip(0, 0, settings.getScreenWidth(),
        settings.getScreenHeight());
    g.clipRect(skierScreenX, skierScreenY, skierWidth, skierHeight);
    // The skier image is a strip of frames; moving it left selects frame skierFrame inside the
    // clip.
    skierScreenX -= skierFrame * skierWidth;
    g.drawImage(skierImage, skierScreenX, skierScreenY,
        Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws snow animation cells.
   * @param g the graphics context.
   * @param layer false for the spray below, true for the snow fall above the skier.
   */
  private void drawSnow(final Graphics g, final boolean layer) {
    int sprayWidth = settings.getSprayWidth();
    int sprayHeight = settings.getSprayHeight();
    int screenWidth = settings.getScreenWidth();
    int screenHeight = settings.getScreenHeight();
    if (!layer) {
      // draw all visible spray animations
      for (int i = 0; i < sprayCount; i++) {
        if (sprayTimer[i] > 0 && sprayTimer[i] <= 10) {
          int spriteX = sprayX[i] - cameraX;
          int spriteY = sprayY[i] - cameraY - sprayHeight + 1;
          int frame;
          g.setClip(0, 0, settings.getScreenWidth(),
              settings.getScreenHeight());
          g.clipRect(spriteX, spriteY, sprayWidth, sprayHeight);
          // Spray frames advance as the timer drops from 10 to 0, two ticks per frame, wrapping
          // over rows of the snow image.
          frame = (10 - sprayTimer[i]) / 2;
          if (spriteX + sprayWidth >= 0
              && spriteX < screenWidth
              && spriteY + sprayHeight >= 0
              && spriteY < screenHeight) {
            spriteX -= (frame * sprayWidth) % snowImage.getWidth();
            spriteY -= ((frame * sprayWidth) / snowImage.getWidth())
                * sprayHeight;
            g.drawImage(snowImage,
                spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
    }
    if (snowing && layer) {
      for (int i = 0; i < snowCount; i++) {
        int coordX;
        int coordY;
        int snowWidth;
        int snowHeight;
        coordX = snowX[i] >> 4;
        coordY = snowY[i] >> 4;
        int ballSize = snowType[i];
        if (ballSize == 1) {
          snowWidth = settings.getSmallFlakeSize();
          snowHeight = snowWidth;
        } else {
          snowWidth = settings.getFlakeSize();
          snowHeight = snowWidth;
        }
        // skip flakes outside the screen
        if (coordX + snowWidth >= 0
            && coordX < screenWidth
            && coordY + snowHeight >= 0
            && coordY < screenHeight) {
          g.setClip(0, 0, screenWidth, screenHeight);
          g.clipRect(coordX, coordY, snowWidth, snowHeight);
          if (ballSize == 1) {
            coordX -= settings.getFlakeSize();
          }
          g.drawImage(snowflakeImage,
              coordX, coordY,
              Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }

  /**
   * Draws text in a given color with a black shadow.
   * @param g the graphics context.
   * @param text the text to draw.
   * @param coordX the text x coordinate.
   * @param coordY the text y coordinate.
   * @param red the red component of the color.
   * @param green the green component of the color.
   * @param blue the blue component of the color.
   */
  private void drawOutlinedText(final Graphics g, final String text,
      final int coordX, final int coordY,
      final int red, final int green,
      final int blue) {
    g.setColor(0, 0, 0);
    g.drawString(text, coordX, coordY + 1, Graphics.TOP | Graphics.LEFT);
    g.setColor(red, green, blue);
    g.drawString(text, coordX + 1, coordY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Paints the heads up display.
   * @param g the graphics context.
   */
  private void drawHud(final Graphics g) {
    int seconds = elapsedSeconds % 60;
    int minutes = elapsedSeconds / 60;
    // time
    drawNumber(g, settings.getScreenWidth() - 2 - 4 * settings.getDigitWidth(), 2,
        numbersImage, settings.getDigitWidth(), 1, minutes, false);
    // seconds with ":" in front
    drawNumber(g, settings.getScreenWidth()
        - 2 - 3 * settings.getDigitWidth(), 2,
        numbersImage, settings.getDigitWidth(), 3, seconds, true);
    // points
    drawNumber(g, 2, 2,
        numbersImage, settings.getDigitWidth(), 3, trickScore, false);
    // draw the jump score only while it slides in
    if (bonusX > bonusRestX) {
      drawNumber(g, bonusX, 2 + numbersImage.getHeight() + 1,
          numbersImage, settings.getDigitWidth(), 2, pendingScore, false);
    }
  }

  /**
   * Paints the running game.
   * @param g The graphics context to paint to.
   */
  private void drawGame(final Graphics g) {
    g.setClip(0, 0, settings.getScreenWidth(),
        settings.getScreenHeight());
    tileMap.draw(g, 0, 0, settings.getScreenWidth(),
        settings.getScreenHeight(), cameraX, cameraY);
    drawSnow(g, false);
    drawSkier(g);
    drawSnow(g, true);
    drawHud(g);
    if (skierState == 2) {
      drawCrashScreen(g);
    } else if (skierState == 4) {
      drawNameScreen(g);
    } else if (skierState != 5
        && elapsedSeconds >= 1) {
      if (skierState == 6) {
        drawResultScreen(g);
      }
    } else {
      drawCountdown(g);
    }
  }

  /**
   * Draws a number with the digit images.
   * @param g the graphics context.
   * @param posX the screen position x coordinate.
   * @param posY the screen position y coordinate.
   * @param image the digit images.
   * @param width the cell image width.
   * @param digits the number of decimal digits to display.
   * @param value the number to display.
   * @param prefixColon when true puts a colon in front.
   */
  private void drawNumber(final Graphics g, final int posX, final int posY,
      final Image image, final int width, final int digits, final int value,
      final boolean prefixColon) {
    int number;
    int posXPixel = posX + (digits - 1) * width;
    number = value;
    for (int i = 0; i < digits; i++) {
      int digit = number % 10;
      number /= 10;
      // The highest digit cell shows the colon image at index 10 when requested.
      if (i == digits - 1 && prefixColon) {
        digit = 10;
      }
      g.setClip(0, 0, settings.getScreenWidth(),
          settings.getScreenHeight());
      g.clipRect(posXPixel, posY, width, image.getHeight());
      g.drawImage(image, posXPixel - digit * width, posY,
          Graphics.TOP | Graphics.LEFT);
      posXPixel -= width;
    }
  }

  /**
   * Renders the score board after a completed game.
   * @param g The graphics context.
   */
  public void drawScoreScreen(final Graphics g) {
    int[] places = {1, 1, 1, 1};
    final int xIncrement = settings.getBackgroundTileWidth();
    final int yIncrement = tileImage.getHeight();
    String title = GameMIDlet.getGameString(1);
    int columns = settings.getScreenWidth() / xIncrement;
    int rows = settings.getScreenHeight() / yIncrement;
    int phase = tileShift;
    columns++;
    rows++;
    for (int x = 0; x < columns; x++) {
      for (int y = 0; y < rows; y++) {
        int frame = phase;
        int wave = x % 9;
        int rowShift = y % 2;
        if (wave >= 5) {
          wave = 8 - wave;
        }
        frame = (frame + wave + rowShift) % 5;
        // animated background tile
        g.setClip(0, 0,
            settings.getScreenWidth(),
            settings.getScreenHeight());
        g.clipRect(x * xIncrement, y * yIncrement,
            xIncrement, yIncrement);
        g.drawImage(tileImage,
            x * xIncrement - xIncrement * frame,
            y * yIncrement,
            Graphics.TOP | Graphics.LEFT);
      }
    }
    g.setClip(0, 0,
        settings.getScreenWidth(),
        settings.getScreenHeight());
    g.setFont(settings.getTitleFont());
    drawOutlinedText(g, title,
        (settings.getScreenWidth() - g.getFont().stringWidth(title))
            / 2,
        1,
        255,
        200,
        255);
    title = new String(GameMIDlet.getGameString(12));
    drawOutlinedText(g, title,
        (settings.getScreenWidth() - g.getFont().stringWidth(title))
            / 2,
        settings.getScreenHeight()
        - g.getFont().getHeight() - 1 - 1,
        255,
        200,
        255);
    // rank the players
    for (int i = 0; i < playerCount; i++) {
      for (int j = 0; j < playerCount; j++) {
        if (scores[i] < scores[j]) {
          places[i]++;
        }
      }
    }
    int count = 0;
    // Players are listed by place; shared places appear in player order.
    for (int i = 1; i <= playerCount; i++) {
      for (int j = 0; j < playerCount; j++) {
        if (places[j] == i) {
          // draw place number
          g.setClip(0, 0,
              settings.getScreenWidth(),
              settings.getScreenHeight());
          int posY = g.getFont().getHeight() + 1
                  + (count * (settings.getScreenHeight() - 3
                  - 2 * g.getFont().getHeight())) / 4;
          int posX = 1;
          g.clipRect(posX, posY,
              settings.getPlaceWidth(),
              settings.getPlaceHeight());
          g.drawImage(menuNumbersImage,
              posX - (i - 1) * settings.getPlaceWidth(),
              posY, Graphics.TOP | Graphics.LEFT);
          g.setClip(0, 0,
              settings.getScreenWidth(),
              settings.getScreenHeight());
          // draw player score
          String text = new String(" " + scores[j]);
          int textWidth = g.getFont().stringWidth(text);
          drawOutlinedText(g, text,
              settings.getScreenWidth() - 1 - textWidth,
              posY,
              255,
              200,
              255);
          // draw player name
          posX = 2 + settings.getPlaceWidth();
          text = new String(playerNames[j]);
          g.clipRect(0, 0,
              settings.getScreenWidth() - textWidth - 1 - 2,
              settings.getScreenHeight());
          drawOutlinedText(g, text,
              posX,
              posY,
              255,
              200,
              255);
          count++;
        }
      }
    }
  }

  /**
   * Paints the current screen.
   * @param g The graphics context to paint to.
   */
  public void paintContent(final Graphics g) {
    // The play area is centered when the canvas is larger than the layout screen size.
    g.translate((getWidth() - settings.getScreenWidth()) / 2,
        (getHeight() - settings.getScreenHeight()) / 2);
    switch (state) {
    case stateTransition:
      drawTransitionScreen(g);
      break;
    case stateRun:
      drawGame(g);
      break;
    case stateResults:
      drawScoreScreen(g);
      break;
    default:
      break;
    }
  }

  /**
   * Tests if the game is running.
   * @return true when the game view is displayed and running.
   */
  public boolean isRunning() {
    return running;
  }

  /**
   * Returns the flag for manual exit requests.
   * @return true when the MIDlet shell is supposed to terminate.
   */
  public boolean isExitRequested() {
    return exitRequested;
  }

  /**
   * Tells when the game is over for all players.
   * @return true when all players finished their runs.
   */
  public boolean isFinished() {
    return gameFinished;
  }

  /**
   * Called when this Canvas is no longer visible on the display.
   */
  public void hideNotify() {
    // Leaving the screen during a run pauses the game.
    if (state == stateRun
        && super.running
        && !isPaused()) {
      pause();
      showMenu();
    }
  }
}
