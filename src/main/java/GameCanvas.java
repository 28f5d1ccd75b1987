/*
 * Runs a MIDP game from a single canvas. run() loads fonts, images and texts behind a progress
 * screen, plays a two-message intro, shakes the title image over a prebuilt background, then
 * enters gameLoop; when that loop ends it saves and quits. The static byte state decides what
 * paintState draws and how handleInput routes the action that keyPressed stored. Key callbacks
 * raise inputActive for the loop thread to consume, and in some states they also pass keys
 * straight on. Each stage runs as a BaseScreen on its own thread started by startGame, and the
 * loop reads its gameState to bank scores, animate the results screen and advance stages.
 * Settings, progress and per-difficulty high scores persist in record stores through saveOrLoad.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas
  extends Canvas
  implements Runnable {
  /**
   * While above zero, gameLoop skips mode.tick. It is reset to 0 at start and by resetGame.
   */
  public static int idleTicks;
  /**
   * Set when keyPressed has already handed a key to the mode or menu in state 3 or 4, and cleared
   * by handleInput. keyReleased checks it so a release that arrives before the loop has handled
   * the press does not drop the press.
   */
  public static boolean keyPending;
  public static boolean releasePending;
  /**
   * Raised by keyPressed and pauseIfPlaying. The loops in gameLoop, startGame and runMenu call
   * handleInput only while it is set, so it acts as a one-slot input queue.
   */
  static boolean inputActive;
  /**
   * Holds getGameAction of the last key, or the raw code -1 or -4, which keyPressed stores without
   * mapping.
   */
  protected int gameAction;
  public int keyCode;
  static short screenHeight;
  static short screenWidth;
  static short centerX;
  static short centerY;
  public static boolean running;
  /**
   * First holds the logo. After the intro it is replaced by an offscreen image that
   * prepareBackground fills, so states 4, 8 and 9 draw that background through it.
   */
  private Image logoImage = null;
  private Graphics backBuffer = null;
  private GameMenu menu = null;
  public static BaseScreen mode;
  public static boolean restoring;
  /**
   * Selects the branch in paintState, handleInput and gameLoop. The value -1 matches no case, so
   * it is set while menus or modes are being swapped and paint draws nothing in between.
   */
  static byte state;
  public static long lastFrameTime;
  /**
   * Stage index 0..4. startGame picks the BaseScreen subclass from it, and saveProgress stores it.
   */
  public static byte stage;
  private static String loadingText;
  public static boolean[] unlocked = new boolean[3];
  /**
   * Indexed [stage][difficulty]. Finishing a stage marks every difficulty from 0 up to the current
   * one.
   */
  public static boolean[][] cleared = new boolean[5][3];
  public static long totalScore;
  /**
   * Bit n is set when stage n was finished with a star. Once bits 0..4 are all set (value 31), bit
   * 5 (32) is added after the last stage.
   */
  public static byte stars;
  public static int score;
  public static boolean loaded;
  private boolean pendingUnlock;
  public static String[] highNames = new String[5];
  public static int[] highScores = new int[5];
  public static byte[] highStars = new byte[5];
  public static int bgHeight;
  public static int bgWidth = 144;
  public static TextRenderer menuFont;
  public static TextRenderer currentFont;
  public TextRenderer commandFont;
  public MidiPlayer effects;
  private byte animStep;
  /**
   * Eight points, relative to hud, that the popup sprite steps through one per results frame. The
   * path starts and ends at (66, 48).
   */
  private byte[] offsetX = { 66, 59, 55, 41, 32, 35, 44, 66 };
  private byte[] offsetY = { 48, 35, 29, 25, 20, 26, 35, 48 };
  private Sprite2 hud;
  private boolean matched;
  private boolean bonusShown;
  private Sprite2 popup;
  protected int savedX;
  protected boolean drawing;
  private static String label1;
  private static String label2;
  /**
   * Slots in recordTimes and currentTimes: 0 score, 1 points, 2 bonus, 3 movement, 4 total.
   */
  public static byte movementIndex = 3;
  public static byte scoreIndex = 0;
  public static byte bonusIndex = 2;
  public static byte pointsIndex = 1;
  public static byte totalIndex = 4;
  /**
   * Values shown on the results screen. Each state-9 frame moves them one mergeTime step toward
   * the matching currentTimes entry.
   */
  public static int[] recordTimes = new int[5];
  public static int[] currentTimes = new int[5];
  /**
   * Key codes that checkCode must see in this order. Matching all five sets cheatUnlocked.
   */
  private int[] codeSequence = { 42, 51, 51, 48, 52 };
  public static boolean cheatUnlocked = false;
  private boolean checkingCode = true;
  private int codeIndex = 0;
  private boolean codeStarted = false;
  private int lastKey;
  private static String[] texts = null;
  /**
   * Advanced by 3 on every paint; its low bits time the blinking text.
   */
  long frameCounter;
  private String bonusText;
  private int bonusTextX;

  public GameCanvas()
  {
    try
    {
      initConstants();
    }
    catch (Exception cla) {}
  }

  /**
   * Fixed 132x176 canvas, so centerX is 66 and centerY is 88. state -1 keeps paint blank until
   * run() sets it.
   */
  private void initConstants()
  {
    idleTicks = 0;
    stage = 2;
    running = true;
    inputActive = false;
    screenWidth = 132;
    screenHeight = 176;
    centerX = (short)(screenWidth >> 1);
    centerY = (short)(screenHeight >> 1);
    state = -1;
  }

  protected void paint(Graphics paramGraphics) {
    paintState(paramGraphics);
  }

  /**
   * Counts consecutive matches in codeIndex. Wrong keys before the first match are ignored. After
   * a match, a wrong key is ignored only if it repeats the previously matched code; any other
   * wrong key clears checkingCode, and the sequence can then never complete. Reaching all five
   * matches also clears checkingCode, so this runs at most once to success.
   */
  private void checkCode()
  {
    if (!checkingCode) return;
    if (codeStarted)
    {
      if (codeSequence[codeIndex] == lastKey)
      {
        codeIndex += 1;
        if (codeIndex == codeSequence.length)
        {
          cheatUnlocked = true;
          checkingCode = false;
        }
      } else if (codeIndex > 0) {
        if (lastKey == codeSequence[(codeIndex - 1)]) {
          return;
        }
        checkingCode = false;
      }
    }
  }

  /**
   * Records the key for checkCode, stores the action for handleInput, and raises inputActive. In
   * state 4, and in state 3 outside stage 2, it also delivers the key at once, on press.
   */
  protected void keyPressed(int paramInt) {
    codeStarted = true;
    lastKey = paramInt;
    checkCode();
    this.keyCode = paramInt;
    // -1 and -4 skip getGameAction. The two switches below put the raw code into both gameAction
    // and the local copy i.
    if ((this.keyCode != -1) && (this.keyCode != -4)) {
      this.gameAction = getGameAction(this.keyCode);
    }
    int i = this.gameAction;
    switch (paramInt)
    {
    case -4:
    case -1:
      this.gameAction = paramInt;
    }
    switch (paramInt) {
    case -4:
    case -1:
      i = paramInt;
    }
    // Raised only once gameAction is this key's: a dialog's loop may take the key at once.
    inputActive = true;
    // Stage 2 is skipped here because keyReleased delivers its keys on release. The codes -1 and
    // -4 never reach the mode directly; handleInput deals with them.
    switch (state) {
    case 3:
      if ((i != -1) && (i != -4) && (stage != 2)) {
        mode.handleKey(i);
        keyPending = true;
      }
      break;
    case 4:
      menu.onKeyReleased(i);
      keyPending = true;
      break;
    }
  }

  /**
   * Outside play in stages 2 and 4, a release that comes while a delivered press is still pending
   * only sets releasePending. inputActive then stays up until handleInput has run once and cleared
   * it.
   */
  protected void keyReleased(int paramInt)
  {
    if (((stage != 2) && (stage != 4)) || (state != 3)) {
      if (keyPending) {
        releasePending = true;
        return;
      }
    }
    int i = 0;
    if ((paramInt != -1) && (paramInt != -4)) i = getGameAction(paramInt);
    switch (paramInt)
    {
    case -4:
    case -1:
      i = paramInt;
    }
    switch (state) {
    case 3:
      // The release-time twin of keyPressed: only stage 2 gets its key on release.
      if ((i != -1) && (i != -4) && (stage == 2)) {
        mode.handleKey(i);
      }
      break;
    }
    inputActive = false;
  }

  /**
   * Runs on whichever loop thread polls inputActive, with the action keyPressed stored. Afterwards
   * it clears inputActive for -1, -4 or a deferred release, and always clears both pending flags.
   */
  private void handleInput()
  {
    switch (state) {
    case 1:
      BaseScreen.setState((byte)-1);
      break;
    case 2:
    case 4:
    case 6:
    case 8:
      menu.onKeyPressed(gameAction);
      break;
    case 3:
      // -4 during play pauses the mode and opens menu screen 3. pauseIfPlaying injects the same
      // action.
      if (gameAction == -4) {
        stopMode();
        menu.setScreen((byte)3);
        state = 4;
      } else {
        mode.handleAction(gameAction);
      }
      break;
    case 9:
      // 8 is Canvas.FIRE. It is honoured only after the results animation has set bonusShown.
      if ((gameAction == 8) && (bonusShown))
      {
        if (stage < 4) {
          stage = (byte)(stage + 1);
          startGame();
        } else {
          // The table is sorted highest first, so index 4 is the lowest entry. Reaching it opens
          // name entry (screen 5), which lets addHighScore always find a slot.
          if (score >= highScores[4]) {
            menu.setScreen((byte)5);
          } else {
            menu.setScreen((byte)0);
          }
          setState((byte)4);
          mode.stop();
          mode.cleanup();
          System.gc();
        }
      }

    }

    // Clearing here stops a held -1/-4 or an already released key from being handled again on the
    // next loop pass.
    if ((gameAction == -1) || (gameAction == -4)) {
      inputActive = false;
    }
    if (releasePending) {
      inputActive = false;
    }
    keyPending = false;
    releasePending = false;
  }

  /**
   * Loader and intro thread. It finishes by running gameLoop on this same thread until running is
   * false.
   */
  public void run() {
    state = -1;
    lastFrameTime = System.currentTimeMillis();

    loadingText = null;
    keyPending = false;
    releasePending = false;

    // Allocated before loading starts. Later it becomes logoImage and backBuffer for the title
    // background.
    Image image1 = Image.createImage(screenWidth, screenHeight);
    try
    {
      this.logoImage = Image.createImage("/p_Logo.png");
      state = 0;
      repaint();
      serviceRepaints();
      repaint();
      serviceRepaints();

      menuFont = new TextRenderer("/font_MENU");
      this.commandFont = new TextRenderer("/font_COMMAND");
      currentFont = this.commandFont;

      int i = 0;
      // Progress steps: 9 + 8 + 42 images + 101 texts = 160, so a full load ends on 100%. After
      // the first nine steps it shows 9*100/160 = 5%.
      int j = 160;
      loadingText = "Loading... 0%";
      repaint();
      serviceRepaints();

      this.effects = new MidiPlayer();
      try {
        for (int n = 0; n < 9; n++) {
          loadingText = new StringBuffer("Loading... ").append(++i * 100 / j).append("%").toString();
          repaint();
          serviceRepaints();
        }
      }
      catch (Exception localException3) {
      }
      try {
        DataInputStream localInputStream = new DataInputStream(getClass().getResourceAsStream("/png.bin"));

        for (byte b = 0; b < 8; b = (byte)(b + 1)) {
          // Each Board is built only for what its constructor does; no reference is kept.
          new Board(b);
          loadingText = new StringBuffer("Loading... ").append(++i * 100 / j).append("%").toString();
          repaint();
          serviceRepaints();
        }

        // offset table: one little-endian 16-bit entry per image
        byte[] arrayOfByte1 = new byte[(localInputStream.read() + 1) * 2];
        localInputStream.readFully(arrayOfByte1);

        for (int k = 0; k < 42; k++) {
          // Entry k minus 3 is m; the length is entry k+1 minus m minus 1. For entries 16 and 50:
          // m = 13, length = 50 - 13 - 1 = 36, which is the gap plus 2. Data is read back to back,
          // so entries only set lengths. With k up to 41 the table needs at least 43 entries.
          int m = (arrayOfByte1[(k * 2)] & 0xFF) + ((arrayOfByte1[(k * 2 + 1)] & 0xFF) << 8) - 3;
          byte[] arrayOfByte2 = new byte[(arrayOfByte1[(k * 2 + 2)] & 0xFF) + ((arrayOfByte1[(k * 2 + 3)] & 0xFF) << 8) - m - 1];
          localInputStream.readFully(arrayOfByte2);
          BaseScreen.loadImage((byte)k, arrayOfByte2);
          loadingText = new StringBuffer("Loading... ").append(++i * 100 / j).append("%").toString();
          repaint();
          serviceRepaints();
        }

        localInputStream.close();
      }
      catch (Exception localException4) {
      }
      try {
        mode = new TitleMode();
      }
      catch (Exception localException5) {
      }
      texts = new String[101];
      try {
        DataInputStream localDataInputStream3 = new DataInputStream(getClass().getResourceAsStream("/text.utf"));
        // readShort counts 16-bit units of header, all skipped. Then 101 modified-UTF strings fill
        // texts in order.
        localDataInputStream3.readFully(new byte[localDataInputStream3.readShort() << 1]);
        for (int n = 0; n < texts.length; n++) {
          texts[n] = localDataInputStream3.readUTF();
          loadingText = new StringBuffer("Loading... ").append(++i * 100 / j).append("%").toString();
          repaint();
          serviceRepaints();
        }
        localDataInputStream3.close();
      }
      catch (Exception localException6) {
      }
      loadingText = null;
      this.hud = new Sprite2((byte)36, false);
      this.hud.frame = 0;
      this.hud.coordMode = 0;
      this.hud.setPosition(screenWidth - this.hud.getWidth() + 10, screenHeight - this.hud.getHeight());
      // Reads settings, progress and the high-score table for the current difficulty.
      saveOrLoad((byte)1, false);
      saveOrLoad((byte)2, false);
      saveOrLoad((byte)3, false);
    }
    catch (Exception localException1) {
    }
    ZHoleText localZHoleText = BaseScreen.dialog;
    // Half the coach's width, used to centre the coach on centerX.
    int halfIconWidth = ZHoleText.iconWidth / 2;
    byte iconHeight = ZHoleText.iconHeight;
    localZHoleText.setPosition(centerX - halfIconWidth, screenHeight - iconHeight - 25 - 9);
    localZHoleText.setBounds(5, screenHeight - 50 - 9, screenWidth - 10, 48, false);

    // In state 1, paint clears to black and draws only the dialog.
    state = 1;
    lastFrameTime = System.currentTimeMillis();
    String str = getText(0);
    localZHoleText.showMessage(str, 2000, false);
    long l = System.currentTimeMillis();
    this.effects.play(0, 1);
    MidiPlayer.reset();
    // Spins, repainting, until the dialog reports phase 5 after the first message.
    while (localZHoleText.phase != 5) {
      lastFrameTime = System.currentTimeMillis();
      localZHoleText.update();
      repaint();
      serviceRepaints();
    }
    // The second message sits 20 pixels lower than the first.
    localZHoleText.setPosition(centerX - halfIconWidth, screenHeight - iconHeight - 25 + 20 - 9);
    localZHoleText.showNextText(getText(1), 2000, true);
    localZHoleText.update();

    MidiPlayer.vibrate(2000);
    MidiPlayer.reset();
    repaint();
    serviceRepaints();

    Graphics localGraphics = null;
    try {
      // The offscreen image replaces the logo here, so every later draw of logoImage shows the
      // prepared title background.
      this.logoImage = image1;
      this.backBuffer = this.logoImage.getGraphics();
      localGraphics = prepareBackground();
    }
    catch (Exception localException2) {
    }
    while (localZHoleText.phase != 5) {
      lastFrameTime = System.currentTimeMillis();
      localZHoleText.update();
      repaint();
      serviceRepaints();
    }

    Object localObject = null;

    lastFrameTime = System.currentTimeMillis();
    try {
      Image localImage1 = Image.createImage("/p_TitulHole.png");
      setState((byte)0);

      int i1 = 10;
      long l2;
      lastFrameTime = System.currentTimeMillis();

      // Doubled sizes shrink the random range in the shake below to half the spare room on each
      // axis.
      int i2 = localImage1.getHeight() * 2;
      int i4 = localImage1.getWidth() * 2;
      this.effects.play(8, 1);
      MidiPlayer.reset();
      // Ten steps, each taken once more than 80 ms have passed, so the shake lasts about a second.
      // The background is drawn only once, so each step adds another copy of the title to it.
      while (i1 > 0) {
        l2 = System.currentTimeMillis() - lastFrameTime;
        if (l2 > 80L) {
          lastFrameTime = System.currentTimeMillis();
          i1--;

          MidiPlayer.vibrate(100);

          // nextInt() may be negative, so with r = (bgWidth - i4) / 2 the offset lies in
          // -(r-1)..r-1. For bgWidth 144 and a 50-pixel-wide title, r = 22 and x falls within
          // centerX±21. Centring vertically on 5 + bgHeight/2 matches the background drawn at y 5.
          localGraphics.drawImage(localImage1, centerX + BaseScreen.random.nextInt() % ((bgWidth - i4) / 2), 5 + bgHeight / 2 + BaseScreen.random.nextInt() % ((bgHeight - i2) / 2), 3);

          repaint();
          serviceRepaints();
        }
      }
      Image localImage2 = null;localImage1 = null;
      System.gc();
    }
    catch (Exception localException7) {
    }
    this.effects.play(4, 1);
    MidiPlayer.reset();
    this.menu = new GameMenu();
    while (!this.menu.ready);
    label1 = getText(78);
    label2 = getText(89);
    // The menu is switched to screen 1 while state is -1, then state 4 shows it.
    state = -1;
    this.menu.setScreen((byte)1);
    this.menu.lastScreenId = 0;
    state = 4;
    try
    {
      gameLoop();
    }
    catch (Exception localException8) {
    }
    try {
      // Progress and settings are written before quitting. Exceptions from gameLoop still reach
      // this save.
      saveOrLoad((byte)2, true);
      saveOrLoad((byte)1, true);
      Thread.currentThread(); Thread.sleep(500L);
    }
    catch (Exception localException9)
    {
    }
    while (!isShown());
    MidletApp.quit();
  }

  /**
   * Reloads the current difficulty's table, inserts the name at its rank, and saves.
   */
  public void addHighScore(String paramString)
  {
    state = -1;
    saveOrLoad((byte)3, false);
    int i = 0;
    while (highScores[i] > score) i++;
    int j = 4;
    while (j > i) {
      highNames[j] = highNames[(j - 1)];
      highScores[j] = highScores[(j - 1)];
      highStars[j] = highStars[(j - 1)];

      j--;
    }
    highNames[j] = paramString;
    highScores[j] = score;
    highStars[j] = stars;
    saveOrLoad((byte)3, true);
    this.menu.setScreen((byte)4);
    this.menu.lastScreenId = 0;
    state = 4;
  }

  /**
   * Replaces the running mode with a fresh one for stage and starts it on its own thread. It
   * blocks, showing the loading screen, until state turns 7, then enters play (state 3).
   */
  public void startGame() {
    MidiPlayer.stopPlayback();
    this.effects.release();

    state = -1;
    // Stays -1 before the intro has set logoImage, so the loading screen is not painted.
    if (this.logoImage != null) {
      state = 2;
    }

    this.menu.setScreen((byte)13);

    if (mode != null) {
      mode.stop();
      mode.cleanup();
    }

    switch (stage) {
    case 0:
      // A new run from stage 0 resets the totals unless restoring.
      if (!restoring) {
        totalScore = 0L;
        stars = 0;
        score = 0;
      }
      mode = new TitleMode();
      break;
    case 1:
      mode = new GameScene();
      break;
    case 2:
      mode = new BattleScene();
      break;
    case 3:
      mode = new MoleGameScreen();
      break;
    case 4:
      mode = new GameScreen();
    }

    new Thread(mode).start();
    while (state != 7)
    {
      lastFrameTime = System.currentTimeMillis();

      // When the new mode reports gameState 8 during loading, the screen switches to state 6 and
      // pending input is dropped.
      if ((state == 2) && (BaseScreen.gameState == 8)) {
        state = 6;
        inputActive = false;
      }
      if (inputActive) handleInput();

      repaint();
      serviceRepaints();
    }

    setState((byte)3);

    System.gc();
  }

  /**
   * state -1 keeps paint away from the mode while it pauses.
   */
  public void stopMode()
  {
    state = -1;

    mode.pause();
  }

  public void resumeGame() {
    state = -1;
    if (this.menu != null) this.menu.reset();
    System.gc();
    mode.resume();
    state = 3;
  }

  /**
   * Stops the mode if there is one and returns to menu screen 0.
   */
  public void resetGame() {
    state = -1;
    if (mode != null) {
      BaseScreen.setState((byte)-1);
      mode.stop();
      mode.cleanup();
    }
    idleTicks = 0;
    this.menu.setScreen((byte)0);
    state = 4;
  }

  /**
   * Returns "???" until run() has loaded texts. An index outside 0..100 throws.
   */
  public static String getText(int paramInt) {
    if (texts != null) {
      return texts[paramInt];
    }
    return "???";
  }

  /**
   * Fills the back buffer with the green-grey colour, adds dark 2-pixel-tall outlines every 4
   * rows, and draws p_TitulBg top-centred (anchor 17, HCENTER|TOP) at y 5. It records that image's
   * size in bgWidth and bgHeight for the title shake.
   */
  Graphics prepareBackground() {
    try {
      this.backBuffer.setClip(0, 0, screenWidth, screenHeight);
      this.backBuffer.setColor(4547345);
      this.backBuffer.fillRect(0, 0, screenWidth, screenHeight);
      this.backBuffer.setColor(0);

      byte b = 1;
      for (int i = 0; i < screenHeight; i += b * 4) {
        for (int j = 0; j < b; j++) {
          this.backBuffer.drawRect(-1, i + j, screenWidth + 1, b * 2);
        }
      }
      Image localImage = Image.createImage("/p_TitulBg.png");
      bgHeight = localImage.getHeight();
      bgWidth = localImage.getWidth();
      this.backBuffer.drawImage(localImage, centerX, 5, 17);
    }
    catch (Exception localException) {
    }
    System.gc();
    return this.backBuffer;
  }

  /**
   * frameCounter advances even when state draws nothing.
   */
  private void paintState(Graphics paramGraphics) {
    this.frameCounter += 3L;
    switch (state) {
    // Logo screen with the loading text centred at three quarters of the height.
    case 0:
      paramGraphics.setColor(16777215);
      paramGraphics.fillRect(0, 0, screenWidth, screenHeight);
      paramGraphics.drawImage(this.logoImage, centerX, centerY, 3);
      if (loadingText != null) {
        int i = currentFont.measureText(loadingText);
        currentFont.setPosition((screenWidth - i) / 2, centerY * 3 / 2);
        currentFont.drawText(loadingText, paramGraphics);
      }
      break;
    case 1:
      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 0, screenWidth, screenHeight);
      ZHoleText localZHoleText = BaseScreen.dialog;
      localZHoleText.paint(paramGraphics);
      break;
    case 2:
    case 6:
    case 7:
      paramGraphics.setClip(0, 0, screenWidth, screenHeight);
      paramGraphics.setColor(4547345);
      paramGraphics.fillRect(0, 0, screenWidth, screenHeight);
      this.menu.paint(paramGraphics);
      // State 2 shows label2 on the loading screen. States 6 and 7 blink label1 on paints where
      // bit 2 of frameCounter is clear; with steps of 3, the counter values 0, 3, 9 and 18 show it
      // and 6, 12 and 15 hide it.
      if (state == 2) {
        int i = 5;
        int j = 2;
        int k = centerX - centerX / 2;
        int m = screenHeight - menuFont.frameHeight;
        this.commandFont.setClip(0, 0, screenWidth, screenHeight);
        this.commandFont.setPosition(k, screenHeight - menuFont.frameHeight - 5);
        this.commandFont.drawText(label2, paramGraphics);
      } else if ((this.frameCounter & 0x4) == 0L) {
        menuFont.setClip(0, 0, screenWidth, screenHeight);
        menuFont.setPosition((screenWidth - menuFont.measureText(label1)) / 2, screenHeight - menuFont.frameHeight - 3);
        menuFont.drawText(label1, paramGraphics);
      }
      break;
    case 3:
      mode.paint(paramGraphics);
      break;
    case 4:
    case 9:
      paramGraphics.drawImage(this.logoImage, centerX, centerY, 3);
      this.menu.paint(paramGraphics);
      // Results rows from top: points, movement (dropped on stage 4), then score and bonus. The
      // bonus row is skipped when currentTimes[bonusIndex] is 0. The total row comes last.
      if (state == 9)
      {
        currentFont.setClip(0, 0, screenWidth, screenHeight);
        int i = menuFont.frameHeight * 3 / 2 + currentFont.frameHeight * 3 / 2;
        for (int j = 0; j < recordTimes.length; j++) {
          if ((j == bonusIndex) && (currentTimes[bonusIndex] == 0)) ++j;

          currentFont.setPosition(screenWidth / 4, i);
          switch (j) {
          case 0:
            currentFont.drawText("".concat(String.valueOf(String.valueOf(recordTimes[1]))), paramGraphics); break;
          case 1:
            if (stage != 4) {
              currentFont.drawText("".concat(String.valueOf(String.valueOf(recordTimes[3]))), paramGraphics);
              break;
            }
            // Undoes this row's advance so the next row takes its place.
            i -= currentFont.frameHeight * 2; break;
          case 2:
            if (currentTimes[bonusIndex] == 0) {
              currentFont.drawText("".concat(String.valueOf(String.valueOf(recordTimes[2]))), paramGraphics);
            }
            else {
              currentFont.drawText("".concat(String.valueOf(String.valueOf(recordTimes[0]))), paramGraphics);
            }
            break;
          case 3:
            if (currentTimes[bonusIndex] == 0) {
              currentFont.drawText("".concat(String.valueOf(String.valueOf(recordTimes[0]))), paramGraphics);
            }
            else {
              currentFont.drawText("".concat(String.valueOf(String.valueOf(recordTimes[2]))), paramGraphics);
            }
            break;
          case 4:
            currentFont.drawText("   ".concat(String.valueOf(String.valueOf(recordTimes[4]))), paramGraphics);
          }

          i += currentFont.frameHeight * 2;
        }

        // The same points and score test that gameLoop uses to skip the popup path.
        if ((currentTimes[pointsIndex] >= 5000) && (currentTimes[scoreIndex] > -2000)) {
          this.hud.setAnimation(0);
        }
        this.hud.paint(paramGraphics);
        if (this.popup != null) {
          this.popup.paint(paramGraphics);
        }
        // The bonus text blinks on every other paint.
        if ((this.bonusShown) && ((this.frameCounter & 1L) == 0L)) {
          menuFont.setClip(0, 0, screenWidth, screenHeight);
          menuFont.setPosition((screenWidth - this.bonusTextX) / 2, screenHeight - menuFont.frameHeight);
          menuFont.drawText(this.bonusText, paramGraphics);
        }
      }
      break;
    case 8:
      paramGraphics.drawImage(this.logoImage, centerX, centerY, 3);
      // Shows text 52 as the dialog's top text only for this paint, then restores it.
      String str = this.menu.topText;
      this.menu.topText = getText(52);
      this.menu.paint(paramGraphics);
      this.menu.topText = str;
    case 5:
    }
  }

  /**
   * Records centerX and toggles drawing around the state change, then calls System.gc().
   */
  public void setState(byte paramByte)
  {
    this.savedX = centerX;
    this.drawing = true;
    state = paramByte;
    this.drawing = false;
    System.gc();
  }

  /**
   * Main loop at roughly 8 frames per second. Each pass handles pending input, reacts to the state
   * and the mode's gameState, repaints, sleeps, and then lets the mode tick by the time spent.
   */
  private void gameLoop() throws Exception {
    while (running) {
      lastFrameTime = System.currentTimeMillis();

      if (inputActive) {
        handleInput();

        MidiPlayer.reset();
      }

      switch (state) {
      case 3:
        switch (BaseScreen.gameState) {
        // Unless restoring, adds 2500 to the score slot (or sets it to 2500 if it is 0 or less),
        // clamps score at 0, saves progress, and returns to menu screen 0.
        case 5:
          if (!restoring) {
            if (currentTimes[scoreIndex] <= 0) currentTimes[scoreIndex] = 2500; else
              currentTimes[scoreIndex] += 2500;
            if (score < 0) score = 0;
            saveOrLoad((byte)2, true);
          }
          this.menu.setScreen((byte)0);
          setState((byte)4);
          mode.stop();
          mode.cleanup();
          System.gc();

          break;
        // Stage finished. Unless restoring, this banks the mode's score, sets up the results
        // animation in state 9, and records progress. While restoring it falls through to the menu
        // return below.
        case 6:
          if (!restoring) {
            recordTimes = new int[5];
            int i = currentTimes[scoreIndex];
            currentTimes = new int[5];
            currentTimes[scoreIndex] = i;
            score += mode.getScore();
            totalScore += mode.getTotalScore();
            // Sets bit stage when a star was earned. Stage 2 with a star ORs in 4.
            stars = (byte)(stars | (mode.starEarned ? 1 : 0) << stage);
            // With a star, a still sprite 38 waits at (24,140). Without a star and without the
            // points/score condition, sprite 37 walks offsetX/offsetY. Meeting the condition
            // without a star leaves no popup.
            if (((currentTimes[pointsIndex] >= 5000) && (currentTimes[scoreIndex] > -2000)) || (mode.starEarned))
            {
              if (mode.starEarned) {
                this.popup = new Sprite2((byte)38, true);
                this.popup.frame = 0;
                this.popup.coordMode = 0;
                this.popup.setPosition(24, 140);
                this.popup.animating = false;
              } else {
                this.popup = null;
              }
            }
            else
            {
              this.animStep = 0;
              this.popup = new Sprite2((byte)37, false);
              this.popup.frame = 0;
              this.popup.coordMode = 0;
              this.popup.setPosition(this.hud.x + this.offsetX[0], this.hud.y + this.offsetY[0]);
            }
            // stage is bumped only so the saved record names the next stage, then restored.
            // handleInput's FIRE on the results screen does the real advance.
            if (stage < 4)
            {
              if (stage == 0) {
                for (int j = 0; j <= BaseScreen.difficulty; j++)
                  cleared[0][j] = true;
              }
              stage = (byte)(stage + 1);
              for (int j = 0; j <= BaseScreen.difficulty; j++)
                cleared[stage][j] = true;
              loaded = true;
              saveOrLoad((byte)2, true);
              stage = (byte)(stage - 1);
            } else {
              if (stars == 31) stars = (byte)(stars | 32);

              if (mode.bonusEarned) {
                score += 20000;
                currentTimes[bonusIndex] = 20000;
                currentTimes[pointsIndex] += 20000;
              } else {
                currentTimes[bonusIndex] = 0;
              }
              for (int j = 0; j <= BaseScreen.difficulty; j++)
                cleared[4][j] = true;
              if (BaseScreen.difficulty > 0) {
                if (!unlocked[2])
                {
                  this.pendingUnlock = true;
                  unlocked[2] = true;
                }
                else {
                  this.pendingUnlock = false;
                }
              }
              // Reading first fills default entries if the difficulty's store is empty. Writing
              // straight back then creates that record.
              loaded = false;
              saveOrLoad((byte)3, false);
              saveOrLoad((byte)3, true);
            }

            currentTimes[totalIndex] = score;

            this.menu.setScreen((byte)6);
            this.matched = false;
            this.bonusShown = false;
            setState((byte)9);
            break;
          }
          this.menu.setScreen((byte)0);
          setState((byte)4);
          mode.stop();
          mode.cleanup();
          System.gc();

          break;
        case 8:
          BaseScreen.setState((byte)9);
          break;
        }
        mode.update();

        break;
      case 4:
        // The unlock notice waits until the menu is on screen 0 or 4. It runs as a modal runMenu
        // dialog.
        if (((this.menu.screenId == 0) || (this.menu.screenId == 4)) && (this.pendingUnlock))
        {
          runMenu((byte)91, (byte)-1, (byte)84, (byte)2, false);
          this.pendingUnlock = false;
        }
        break;
      case 5:
        // Quit confirmation: result 2 ends gameLoop; anything else returns to the menu.
        if (runMenu((byte)55, (byte)85, (byte)86, (byte)0, false) == 2) {
          running = false;
        }
        else {
          state = 4;
        }
        break;
      case 9:
        // Count-up: each slot whose current magnitude exceeds its shown magnitude takes one
        // mergeTime step. The animation waits until the total slot matches.
        for (int i = 0; i < recordTimes.length; i++) {
          int j = Math.abs(currentTimes[i]); int k = Math.abs(recordTimes[i]);
          if (j > k) recordTimes[i] = mergeTime(recordTimes[i], currentTimes[i]);
        }
        if (recordTimes[totalIndex] != currentTimes[totalIndex])
        {
          break;
        }
        this.matched = true;
        // With a zero score slot, the bonus text and popup animation start at once. Otherwise the
        // popup first walks its eight points, with hud animation 1 on steps 4 to 6.
        if (currentTimes[scoreIndex] == 0)
        {
          if (!this.bonusShown) {
            this.bonusShown = true;
            this.bonusText = getText(78);
            this.bonusTextX = menuFont.measureText(this.bonusText);
            if (this.popup != null) {
              this.popup.animating = true;
              this.popup.startTime = System.currentTimeMillis();
            }
          }

        }
        else if (this.animStep < this.offsetX.length) {
          if (this.popup != null) {
            this.popup.setPosition(this.hud.x + this.offsetX[this.animStep], this.hud.y + this.offsetY[this.animStep]);
          }

          if ((this.animStep >= 4) && (this.animStep <= 6))
            this.hud.setAnimation(1);
          else this.hud.setAnimation(0);
          this.animStep = (byte)(this.animStep + 1);
        } else if (!this.bonusShown) {
          this.bonusShown = true;
          this.bonusText = getText(78);
          this.bonusTextX = menuFont.measureText(this.bonusText);
          if (this.popup != null) {
            this.popup.startTime = System.currentTimeMillis();
          }
        }
        break;
      default:
        break;
      }
      MidiPlayer.reset();
      repaint();
      serviceRepaints();

      // Sleeps out the rest of a 125 ms frame, or 20 ms if the frame ran over.
      long l1 = lastFrameTime;
      long l2;
      if ((l2 = System.currentTimeMillis() - l1) < 125L)
        Thread.sleep(125L - l2);
      else {
        Thread.sleep(20L);
      }
      if ((state == 3) && (idleTicks <= 0))
        mode.tick(System.currentTimeMillis() - lastFrameTime);
    }
  }

  /**
   * Returns the next count-up value from current paramInt1 toward target paramInt2. Target digits
   * are copied from the lowest up until one exceeds the current digit there, which becomes
   * current+1; higher digits are zero. From 500 toward 2500 this gives 1500, then 2500. From 0 it
   * gives 100, 200, 300, 400, 500, 1500, 2500. The sign follows the target.
   */
  private int mergeTime(int paramInt1, int paramInt2)
  {
    int j = Math.abs(paramInt2); int k = Math.abs(paramInt1);

    int i = 0; int m = 1;
    while (j > 0) {
      if (j % 10 > k % 10) {
        i += (k % 10 + 1) * m;
        break;
      }
      i += j % 10 * m;
      j /= 10; k /= 10; m *= 10;
    }

    if (paramInt2 < 0) i = -i;

    return i;
  }

  /**
   * Modal dialog on the calling thread. It switches to state 8, pumps paint and handleInput until
   * dialogResult leaves -1, then restores the previous state and returns the result.
   */
  public byte runMenu(byte paramByte1, byte paramByte2, byte paramByte3, byte paramByte4, boolean paramBoolean)
  {
    byte b = state;
    state = 8;
    this.menu.showDialog(paramByte1, paramByte2, paramByte3, paramByte4, paramBoolean);
    inputActive = false;
    while (this.menu.dialogResult == -1) {
      repaint();
      serviceRepaints();
      if (inputActive) handleInput();

    }
    inputActive = false;
    state = b;
    this.menu.hideDialog();
    return this.menu.dialogResult;
  }

  /**
   * 1 settings, 2 progress, 3 high scores; true writes, false reads.
   */
  public static void saveOrLoad(byte paramByte, boolean paramBoolean) {
    switch (paramByte) {
    case 1:
      saveSettings(paramBoolean);
      break;
    case 2:
      saveProgress(paramBoolean);
      break;
    case 3:
      saveHighScores(paramBoolean);
      break;
    }
  }

  /**
   * One 2-byte record (id 1) holding the music flag and the vibration flag. Reading an empty store
   * sets defaults of music on and vibration off.
   */
  private static void saveSettings(boolean paramBoolean)
  {
    try
    {
      RecordStore localRecordStore = RecordStore.openRecordStore("ArSopt", true);
      int i = localRecordStore.getNumRecords();

      if ((i == 0) && (!paramBoolean)) {
        MidiPlayer.playing = true;
        MidiPlayer.vibrationEnabled = false;
      }

      byte[] arrayOfByte = new byte[2];
      if (paramBoolean) {
        arrayOfByte[0] = (byte)(MidiPlayer.playing ? 1 : 0);
        arrayOfByte[1] = (byte)(MidiPlayer.vibrationEnabled ? 1 : 0);

        if (i == 0) localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length); else
          localRecordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
      } else {
        if (i == 0) { localRecordStore.closeRecordStore(); return; }
        arrayOfByte = localRecordStore.getRecord(1);
        MidiPlayer.playing = arrayOfByte[0] == 1;
        MidiPlayer.vibrationEnabled = arrayOfByte[1] == 1;
      }
      localRecordStore.closeRecordStore();
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * The record layout is loaded, totalScore, stars, score, stage, difficulty, then 3 unlocked and
   * 15 cleared booleans, read and written in the same order. That is 1+8+1+4+1+1+3+15 = 34 bytes.
   * Any exception leaves loaded false.
   */
  private static void saveProgress(boolean paramBoolean) {
    try {
      RecordStore localRecordStore = RecordStore.openRecordStore("ArSload", true);
      int i = localRecordStore.getNumRecords();
      // First-run defaults: two unlocked entries, and cleared set only for stages 0 and 1 at
      // difficulty 0.
      if ((i == 0) && (!paramBoolean)) {
        loaded = false;
        unlocked[0] = true;
        unlocked[1] = true;
        unlocked[2] = false;

        for (int j = 0; j < 5; j++) {
          if (j < 2) cleared[j][0] = true; else
            cleared[j][0] = false;
          cleared[j][1] = false;
          cleared[j][2] = false;
        }
      }

      ByteArrayOutputStream localByteArrayOutputStream;
      DataOutputStream localDataOutputStream;
      DataInputStream localDataInputStream;
      int j;
      int k;
      if (paramBoolean) {
        localByteArrayOutputStream = new ByteArrayOutputStream();
        localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
        localDataOutputStream.writeBoolean(loaded);
        localDataOutputStream.writeLong(totalScore);
        localDataOutputStream.writeByte(stars);
        localDataOutputStream.writeInt(score);
        localDataOutputStream.writeByte(stage);
        localDataOutputStream.writeByte(BaseScreen.difficulty);

        for (j = 0; j < unlocked.length; j++) {
          localDataOutputStream.writeBoolean(unlocked[j]);
        }
        for (j = 0; j < 5; j++) {
          for (k = 0; k < 3; k++) {
            localDataOutputStream.writeBoolean(cleared[j][k]);
          }
        }
        byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
        if (i == 0) localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length); else {
          localRecordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
        }
        loaded = true;
      } else {
        if (i == 0) { localRecordStore.closeRecordStore(); return; }
        byte[] arrayOfByte = localRecordStore.getRecord(1);
        ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
        localDataInputStream = new DataInputStream(localByteArrayInputStream);
        loaded = localDataInputStream.readBoolean();
        totalScore = localDataInputStream.readLong();
        stars = localDataInputStream.readByte();
        score = localDataInputStream.readInt();
        stage = localDataInputStream.readByte();
        BaseScreen.difficulty = localDataInputStream.readByte();

        for (j = 0; j < unlocked.length; j++)
          unlocked[j] = localDataInputStream.readBoolean();
        for (j = 0; j < 5; j++) {
          for (k = 0; k < 3; k++)
            cleared[j][k] = localDataInputStream.readBoolean();
        }
      }
      localRecordStore.closeRecordStore();
    } catch (Exception localException) {
      loaded = false;
    }
  }

  /**
   * One store per difficulty; values outside 0..2 use the store for difficulty 0. Each of the 5
   * entries is a name, a score and a star byte.
   */
  public static void saveHighScores(boolean paramBoolean) {
    try {
      String str;
      switch (BaseScreen.difficulty) {
      case 0:
        str = "ArShiE";
        break;
      case 1:
        str = "ArShiM";
        break;
      case 2:
        str = "ArShiH";
        break;
      default:
        str = "ArShiE";
      }

      RecordStore localRecordStore = RecordStore.openRecordStore(str, true);
      int i = localRecordStore.getNumRecords();
      if (paramBoolean)
      {
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
        for (int j = 0; j < 5; j++) {
          localDataOutputStream.writeUTF(highNames[j]);
          localDataOutputStream.writeInt(highScores[j]);
          localDataOutputStream.writeByte(highStars[j]);
        }

        byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
        if (i == 0) localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length); else
          localRecordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
      }
      else { byte[] arrayOfByte;
        // An empty store yields five entries named with text 87, each scoring 0.
        if (i == 0) { str = getText(87);
          for (int j = 0; j < 5; j++) {
            highNames[j] = str;
            highScores[j] = 0;
            highStars[j] = 0;
          }
        } else {
          arrayOfByte = localRecordStore.getRecord(1);
          ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
          DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
          for (int j = 0; j < 5; j++) {
            highNames[j] = localDataInputStream.readUTF();
            highScores[j] = localDataInputStream.readInt();
            highStars[j] = localDataInputStream.readByte();
          }
        }
      }
      localRecordStore.closeRecordStore();
    } catch (Exception localException) {
      loaded = false;
    }
  }

  /**
   * When the canvas is hidden during play, a synthetic -4 action is queued. The next handleInput
   * then pauses the mode and opens menu screen 3.
   */
  public void hideNotify() {
    pauseIfPlaying();
  }

  public void pauseIfPlaying() {
    if (state == 3) {
      inputActive = true;
      this.gameAction = -4;
    }
  }
}
