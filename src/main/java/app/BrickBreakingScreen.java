/*
 * Runs a 3D tile-matching board. loadLayout reads a layout resource into cells and layoutIndices.
 * buildCommandLists turns each tile into blocks in three int command lists: buffer A for visible
 * geometry, buffer B for flat pick colours and buffer C for highlight frames. Later code edits
 * words in those blocks in place instead of rebuilding them. update reads pendingKey to move a
 * cursor, pan or zoom the camera, or drive the menus; the fire key draws buffer B offscreen, and
 * the pixel colour under the cursor identifies the tile. Two java.util.Timer tasks (removal and
 * hint animations) and a one-second counter change this state alongside update and render, and
 * pauseGame halts them.
 */
package app;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import core.BitmapFont;
import core.Camera;
import core.ModelInstance;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Works mostly through fields inherited from Board, such as pendingKey, nextScreen, screenWidth,
 * the grid sizes, the shared row, col and index counters, and the dialogs holder; the constructor
 * stores this instance in session.
 */
public final class BrickBreakingScreen extends Board implements Screen{
  /**
   * Indexed [layer][row][column]; a slot stays null when the layout gives no entry for it. Each
   * Palette holds the loaded flag, kind, state, pick colour and the tile's start offsets in
   * buffers A, B and C.
   */
  Palette[][][] cells;
  /**
   * Holds rowCount pairs of (kind, cell index) as read by loadLayout; the scanning loops start at
   * 1 and step by 2 so they visit only the cell indexes.
   */
  int[] layoutIndices;
  /**
   * Tile count from the layout header; pairCount starts equal to it, so the two differ only after
   * at least one pair has been removed.
   */
  byte layoutCount;

  /**
   * X angle given to the camera, starting at 90; key 0 lowers it by 30 and raises it back on the
   * next press.
   */
  int cameraAngle;

  /**
   * Set by key 3, which turns the camera's Z angle to 90; while it is true, key 0 is ignored, and
   * while horizontalFlip is true key 3 is ignored.
   */
  boolean verticalFlip;

  /**
   * True while the hit outline block in buffer A is drawn; render clears it once tickMillis have
   * passed since frameStart.
   */
  boolean hitActive;

  /**
   * Second picked tile, kept UNSET until a free tile different from the first selection is picked.
   */
  byte selLayer2;
  byte selRow2;
  byte selCol2;

  /**
   * True while moveTimer plays the removal animation; render draws both models only then.
   */
  boolean moveAnimating;

  /**
   * True while the solution frames in buffer C are drawn; together with hintShown it blocks menu
   * keys until finishCancelAnim clears both.
   */
  boolean solveShown;

  boolean hintShown;

  /**
   * Number of tiles still on the board. It drops by 2 for each removed pair and rises by 2 on
   * undo, and update treats 0 as a won game.
   */
  byte pairCount;
  Graphics offscreenGraphics;
  AffineTrans transform;
  Image backgroundImage;
  Camera camera;
  /**
   * Number of (kind, index) pairs in layoutIndices, so loops use rowCount << 1 as their bound.
   */
  byte rowCount;
  Image cursorImage;
  Image offscreenImage;
  FigureLayout layout;
  boolean horizontalFlip;
  Image brickImageB;
  Image brickImageA;
  Image clockImage;
  boolean stopped;
  ModelInstance fxModel;
  ModelInstance bgModel;
  /**
   * Half the grid width and depth, set by loadLayout; moveCursor keeps panX and panY strictly
   * inside plus or minus these.
   */
  int maxPanX;
  int maxPanY;
  /**
   * Camera depth, switched between 120 and 0 by key 1, with the cursor image, steps and model
   * scale switched along with it.
   */
  int cameraHeight;
  int panX;
  int panY;
  /**
   * Amount the camera pans per key press when the cursor is already at a screen edge: 6 at depth
   * 120 and 10 at depth 0.
   */
  int panStep;
  /**
   * Drives the hint camera animation: it rises while true, then holds, then descends after
   * idleTicks passes 250.
   */
  boolean animRising;
  int animHeight;
  int animStepX;
  int animStepY;
  int animPanX;
  int animPanY;

  /**
   * Highlight frames, 53 words per tile, drawn only while hintShown or solveShown is set.
   */
  int[] commandBufferC;
  int modelAngleX;
  /**
   * Visible tile geometry: one leading word, a block per tile, two 14-word outline blocks and a
   * terminator.
   */
  int[] commandBufferA;
  /**
   * Pick geometry: one flat-coloured 14-word quad per tile, drawn offscreen by renderPickBuffer.
   */
  int[] commandBufferB;
  /**
   * Choice in the pause menu, 0 to 3, wrapping at both ends.
   */
  int subMenuIndex;
  /**
   * Ticks spent holding the raised camera; at 10 ms per tick, 250 ticks give about 2.5 seconds.
   */
  int idleTicks;
  /**
   * Animation time passed to the models, raised by 10 on every moveTimer tick.
   */
  int moveProgress;
  /**
   * Number of undos since the last new removal; redo is allowed while it is not 0, and a new
   * removal resets it to 0.
   */
  byte undoCount;
  /**
   * Penalty added to the shown counter: 10 per hint or solution and 30 per shuffle.
   */
  int scoreBonus;
  /**
   * Value of dialogs.lastUpdateTime when the hit outline was last shown.
   */
  long frameStart;
  Image smallArrowImage;
  Image largeArrowImage;

  /**
   * First selected tile, UNSET when nothing is selected.
   */
  byte selLayer1;
  byte selRow1;
  byte selCol1;

  /**
   * True while the selection outline block in buffer A should be drawn.
   */
  boolean selectionActive;
  int cursorX;
  int cursorY;
  /**
   * Cursor movement per key press in pixels: 4 with the small arrow and 8 with the large one.
   */
  byte cursorStep;
  /**
   * Set by the hash key; while it is true the game timer is stopped and update sends keys to
   * handleMenu.
   */
  boolean menuOpen;
  /**
   * Set while the pause menu is shown; update then only steers subMenuIndex.
   */
  boolean paused;
  int menuIndex;
  /**
   * Ticks once a second to raise moveCount; startGameTimer and stopGameTimer create and cancel it.
   */
  Timer gameTimer;
  Timer animTimer;
  Timer moveTimer;
  /**
   * moveCount at the moment of each recorded removal; undo restores it, so the counter rolls back
   * too.
   */
  int[] moveHistory;
  /**
   * Two cell indexes per recorded removal, pushed first-then-second; undoMove pops them and
   * redoMove reads them forward again.
   */
  int[] undoStack;
  int undoStackPtr;
  int movePtr;
  /**
   * Raised by gameTimer each second, so it counts seconds of play; the bottom bar shows it plus
   * scoreBonus.
   */
  int moveCount;
  /**
   * Holds the result of countPairs, the number of pairs that can be removed right now.
   */
  byte unmatchedCount;
  /**
   * Time kept for the 10-second Graphics3D renewal while the menu or pause screen is open.
   */
  long lastFrameTime;

  /**
   * Every field is set to a start value; modelAngleX is taken from cameraAngle, so it must follow
   * the cameraAngle assignment and starts at -90.
   */
  BrickBreakingScreen() {
    cells = null;
    layoutIndices = null;
    camera = null;
    layout = new FigureLayout();
    cameraAngle = 90;
    cameraHeight = 120;
    panX = 0;
    panY = 0;
    maxPanX = 0;
    maxPanY = 0;
    panStep = 0;
    animStepX = 0;
    animStepY = 0;
    animPanX = 0;
    animPanY = 0;
    horizontalFlip = false;
    verticalFlip = false;
    stopped = false;
    fxModel = null;
    bgModel = null;
    cursorImage = null;
    smallArrowImage = null;
    largeArrowImage = null;
    offscreenImage = null;
    brickImageA = null;
    brickImageB = null;
    clockImage = null;
    backgroundImage = null;
    offscreenGraphics = null;
    commandBufferA = null;
    commandBufferB = null;
    modelAngleX = -cameraAngle;
    frameStart = 0L;
    commandBufferC = null;
    selectionActive = false;
    hitActive = false;
    cursorStep = 0;
    menuOpen = false;
    paused = false;
    menuIndex = 0;
    subMenuIndex = 0;
    gameTimer = null;
    animTimer = null;
    moveTimer = null;
    moveHistory = null;
    undoStack = null;
    animHeight = 0;
    idleTicks = 0;
    moveProgress = 0;
    undoStackPtr = 0;
    movePtr = 0;
    moveCount = 0;
    scoreBonus = 0;
    unmatchedCount = 0;
    selLayer1 = UNSET;
    selRow1 = UNSET;
    selCol1 = UNSET;
    selLayer2 = UNSET;
    selRow2 = UNSET;
    selCol2 = UNSET;
    undoCount = 0;
    moveAnimating = false;
    animRising = false;
    solveShown = false;
    hintShown = false;
    lastFrameTime = 0L;
    session = this;
  }

  /**
   * Loads the table background, both cursor sizes, the bottom-bar images and a screen-sized
   * offscreen image used for picking. The cursor starts small, with steps 4 and 6, matching the
   * depth-120 setup in update.
   */
  public final void loadImages() {
    try {
      backgroundImage = Image.createImage("/tablebg1 176x220.png");
      largeArrowImage = Image.createImage("/Arrow28x28.png");
      smallArrowImage = Image.createImage("/Arrow14x14.png");
      // The offscreen image must match the screen size, because pickCell indexes its pixels with
      // cursorY * screenWidth + cursorX.
      offscreenImage = Image.createImage(screenWidth, screenHeight);
      offscreenGraphics = offscreenImage.getGraphics();
      brickImageA = Image.createImage("/T_Bricks.png");
      brickImageB = Image.createImage("/O_Bricks.png");
      clockImage = Image.createImage("/Clock_n.png");
      cursorImage = smallArrowImage;
      cursorStep = 4;
      panStep = 6;
    } catch(Exception exception) {
      System.out.println("Cannot load images (Game()): " + exception);
    }
  }

  /**
   * Centres the cursor, applies the current depth and angle, and shuffles. It needs camera from
   * loadModels and the cells and buffers from loadLayout and buildCommandLists, since shuffleTiles
   * rewrites buffer A.
   */
  public final void resetView() {
    cursorX = centerX;
    cursorY = centerY;
    camera.setDepth(cameraHeight);
    camera.setAngleX(cameraAngle);
    transform = camera.getTransform();
    unmatchedCount = 0;
    shuffleTiles();
  }

  /**
   * Creates the camera and two instances of the same removal model. fxModel later sits on the
   * first tile of a removed pair and bgModel on the second.
   */
  public final void loadModels() {
    camera = new Camera(new Vector3D(0, 0, 220), new Vector3D(0, 0, -4098), new Vector3D(0, 4096, 0));
    try {
      fxModel = new ModelInstance("/brick_breaking.mbac", null, "/brick_breaking.mtra");
      bgModel = new ModelInstance("/brick_breaking.mbac", null, "/brick_breaking.mtra");
    } catch(Exception exception) {
      System.out.println("Error In Loading Model " + exception);
    }
    fxModel.setPerspective(10, 32500, 512);
    bgModel.setPerspective(10, 32500, 512);
    fxModel.setCenter(centerX, centerY);
    bgModel.setCenter(centerX, centerY);
    fxModel.setAngleX(modelAngleX);
    bgModel.setAngleX(modelAngleX);
    // 3456 and 2944 are the scales for depth 120; update switches them to 4608 and 4096 at depth
    // 0.
    fxModel.layout.setScale(3456, 2944);
    bgModel.layout.setScale(3456, 2944);
    // The shared FigureLayout gets the same perspective and centre as the models, so tiles and
    // animation line up.
    layout.setPerspective(10, 32500, 512);
    layout.setCenter(centerX, centerY);
  }


  /**
   * Handles one key per call in a fixed order: global pause, pause menu, soft-right pause, the
   * no-pairs and won checks, then the camera keys, the menu toggle or cursor movement, and finally
   * the zoom key. Each handled branch sets pendingKey to UNSET so the key is not seen twice.
   */
  public final void update() {
    if(dialogs.paused) {
      pauseGame();
      return;
    }
    if(paused) {
      // The pause menu has four entries; right and left wrap from 3 to 0 and from 0 to 3.
      if(pendingKey == cmdRight)
        subMenuIndex++;
      else
      if(pendingKey == cmdLeft)
        subMenuIndex--;
      if(subMenuIndex == -1)
        subMenuIndex = 3;
      else
      if(subMenuIndex == 4)
        subMenuIndex = 0;
      if(pendingKey == cmdFire || pendingKey == key5)
        handleSubMenu();
      pendingKey = UNSET;
      return;
    }
    // Soft right opens the pause menu and stops the timer; lastFrameTime starts the 10-second
    // Graphics3D renewal clock used by render.
    if(pendingKey == cmdSoftRight && !menuOpen) {
      pauseGame();
      paused = true;
      pendingKey = UNSET;
      lastFrameTime = System.currentTimeMillis();
      return;
    }
    // The board is stuck once no removable pair is left; moveCount > 0 keeps this from firing
    // before the first timer tick.
    if(unmatchedCount == 0 && moveCount > 0) {
      nextScreen = screenNoMoves;
      pendingKey = UNSET;
      return;
    }
    // Resources are released before the won screen is chosen, so nothing in this instance may be
    // used after this branch.
    if(pairCount == 0) {
      releaseResources();
      nextScreen = screenWon;
      pendingKey = UNSET;
      return;
    }
    // Key 0 tilts the camera by 30 each way and key 3 turns it 90 around Z; each key is ignored
    // while the other view is active, so the two are never combined.
    if(pendingKey == key0 && !menuOpen) {
      if(verticalFlip)
        return;
      horizontalFlip = !horizontalFlip;
      if(horizontalFlip)
        cameraAngle -= 30;
      else
        cameraAngle += 30;
      camera.setAngleX(cameraAngle);
      transform = camera.getTransform();
      pendingKey = UNSET;
    } else
    if(pendingKey == key3 && !menuOpen) {
      if(horizontalFlip)
        return;
      verticalFlip = !verticalFlip;
      if(verticalFlip)
        camera.setAngleZ(90);
      else
        camera.setAngleZ(0);
      transform = camera.getTransform();
      pendingKey = UNSET;
    } else
    if(pendingKey == keyHash && !hintShown && !solveShown && !paused) {
      menuOpen = !menuOpen;
      if(menuOpen) {
        stopGameTimer();
        lastFrameTime = System.currentTimeMillis();
      } else {
        startGameTimer();
      }
      pendingKey = UNSET;
    } else
    if(!menuOpen && !paused)
      moveCursor();
    // The menu takes the key here even when the branch above only moved the cursor, because
    // moveCursor runs only while the menu is closed.
    if(menuOpen) {
      handleMenu();
      pendingKey = UNSET;
      return;
    }
    // Key 1 toggles between depth 120 (small arrow, steps 4 and 6) and depth 0 (large arrow, steps
    // 8 and 10, larger model scale).
    if(!paused && pendingKey == key1) {
      if(cameraHeight == 0) {
        cameraHeight = 120;
        cursorImage = smallArrowImage;
        cursorStep = 4;
        panStep = 6;
        fxModel.layout.setScale(3456, 2944);
        bgModel.layout.setScale(3456, 2944);
      } else {
        cameraHeight = 0;
        cursorImage = largeArrowImage;
        cursorStep = 8;
        panStep = 10;
        fxModel.layout.setScale(4608, 4096);
        bgModel.layout.setScale(4608, 4096);
      }
      // The cursor is clamped again because the new image has a different size; the bottom limit
      // also leaves room for the bar, whose height is brickImageA's.
      int halfHeight = cursorImage.getHeight() / 2;
      int halfWidth = cursorImage.getWidth() / 2;
      int barHeight = brickImageA.getHeight();
      if(cursorX < halfWidth)
        cursorX = halfWidth;
      else
        if(cursorX > screenWidth - halfWidth)
          cursorX = screenWidth - halfWidth;
      if(cursorY < halfHeight)
        cursorY = halfHeight;
      else
        if(cursorY > screenHeight - (halfHeight + barHeight))
          cursorY = screenHeight - (halfHeight + barHeight);
      camera.setDepth(cameraHeight);
      transform = camera.getTransform();
      pendingKey = UNSET;
    }
  }

  public final void reset() {
  }

  /**
   * Draws the background, three 3D passes over buffer A (one texture per range of tile states),
   * optional highlight frames and models, then the 2D bottom bar and any menu text. The same
   * buffer is reused for all passes by rewriting each tile's first word before every pass.
   */
  public final void render(Graphics g) {
    if(dialogs.paused) {
      pauseGame();
      return;
    }
    g.drawImage(backgroundImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
    dialogs.graphics3D.bind(g);
    layout.setAffineTrans(transform);
    // row and col are shared fields reused as loop counters by most methods here.
    col = rowCount << 1;
    // Both 14-word outline blocks get back the first word buildCommandLists gave them; the
    // hitActive and selectionActive checks below write a different first word only while an
    // outline should be drawn.
    commandBufferA[commandBufferA.length - 15] = -2130706419;
    commandBufferA[(commandBufferA.length - 15 - 14)] = -2130706419;
    // layout entries are pairs of (kind, cell index); cell index = layer * rows * columns + row * columns + column
    row = 1;
    // First pass: a loaded tile with state below 20 gets back the first word addTileCommands
    // wrote, and every other loaded tile gets 0x81000000 with wordsPerTile - 1 in its low bits.
    // Removed tiles are not touched, so their flagsCode() word stays.
    while(row < col) {
      int cellIndex = layoutIndices[row];
      int layer = cellIndex / (gridRows * gridColumns);
      int remainder = cellIndex - layer * gridRows * gridColumns;
      int cellRow = remainder / gridColumns;
      int cellCol = remainder - cellRow * gridColumns;
      if(cells[layer][cellRow][cellCol].loaded)
        if(isBonus(cells[layer][cellRow][cellCol].kind))
          if(cells[layer][cellRow][cellCol].state < 20)
            commandBufferA[cells[layer][cellRow][cellCol].commandIndex] = 67186688;
          else
            commandBufferA[cells[layer][cellRow][cellCol].commandIndex] = 0x81000000 | (wordsPerTile - 1);
      row += 2;
    }
    dialogs.graphics3D.drawCommandList(textures[0], 0, 0, layout, dialogs.effect3D, commandBufferA);
    row = 1;
    // Second pass uses the same scheme for states 20 to 39 with textures[1].
    while(row < col) {
      int cellIndex = layoutIndices[row];
      int layer = cellIndex / (gridRows * gridColumns);
      int remainder = cellIndex - layer * gridRows * gridColumns;
      int cellRow = remainder / gridColumns;
      int cellCol = remainder - cellRow * gridColumns;
      if(cells[layer][cellRow][cellCol].loaded)
        if(isBonus(cells[layer][cellRow][cellCol].kind))
          if(cells[layer][cellRow][cellCol].state >= 20 && cells[layer][cellRow][cellCol].state <= 39)
            commandBufferA[cells[layer][cellRow][cellCol].commandIndex] = 67186688;
          else
            commandBufferA[cells[layer][cellRow][cellCol].commandIndex] = 0x81000000 | (wordsPerTile - 1);
      row += 2;
    }

    dialogs.graphics3D.drawCommandList(textures[1], 0, 0, layout, dialogs.effect3D, commandBufferA);

    row = 1;
    // Third pass uses states 40 and 41 with textures[2]; the outline blocks are drawn in the same
    // call.
    while(row < col) {
      int cellIndex = layoutIndices[row];
      int layer = cellIndex / (gridRows * gridColumns);
      int remainder = cellIndex - layer * gridRows * gridColumns;
      int cellRow = remainder / gridColumns;
      int cellCol = remainder - cellRow * gridColumns;
      if(cells[layer][cellRow][cellCol].loaded)
        if(isBonus(cells[layer][cellRow][cellCol].kind))
          if(cells[layer][cellRow][cellCol].state >= 40 && cells[layer][cellRow][cellCol].state <= 41)
            commandBufferA[cells[layer][cellRow][cellCol].commandIndex] = 67186688;
          else
            commandBufferA[cells[layer][cellRow][cellCol].commandIndex] = 0x81000000 | (wordsPerTile - 1);
      row += 2;
    }

    if(hitActive) {
      // The hit outline lasts tickMillis after frameStart; the frame that finds it expired still
      // draws it once, because the block word below is written anyway.
      if(dialogs.lastUpdateTime - frameStart >= tickMillis)
        hitActive = false;
      col = commandBufferA.length - 15 - 14;
      commandBufferA[col] = 67176480;
    }
    if(selectionActive) {
      col = commandBufferA.length - 15;
      commandBufferA[col] = 67176480;
    }
    dialogs.graphics3D.drawCommandList(textures[2], 0, 0, layout, dialogs.effect3D, commandBufferA);
    // The highlight frames are drawn after the tiles, using the third texture.
    if(solveShown || hintShown)
      dialogs.graphics3D.drawCommandList(textures[2], 0, 0, layout, dialogs.effect3D, commandBufferC);
    if(moveAnimating) {
      fxModel.render(dialogs.graphics3D, 0, 0, dialogs.effect3D);
      bgModel.render(dialogs.graphics3D, 0, 0, dialogs.effect3D);
    }
    // The 3D target is flushed and released before any 2D drawing, so the bar, cursor and text lie
    // on top.
    dialogs.graphics3D.flush();
    dialogs.graphics3D.release(g);
    // The three bar images sit side by side along the bottom, each brickImageA's width apart; the
    // numbers below are drawn at fixed x positions 25, 76 and 127, 14 pixels above the bottom.
    g.drawImage(brickImageA, 0, screenHeight - brickImageA.getHeight(), Graphics.TOP | Graphics.LEFT);
    g.drawImage(brickImageB, brickImageA.getWidth(), screenHeight - brickImageA.getHeight(), Graphics.TOP | Graphics.LEFT);
    g.drawImage(clockImage, 2 * brickImageA.getWidth(), screenHeight - brickImageA.getHeight(), Graphics.TOP | Graphics.LEFT);
    g.drawImage(cursorImage, cursorX, cursorY, Graphics.HCENTER | Graphics.VCENTER);
    BitmapFont.drawLocalizedText("" + unmatchedCount, 25, screenHeight - 14, 2, g);
    BitmapFont.drawLocalizedText("" + pairCount, 76, screenHeight - 14, 2, g);
    BitmapFont.drawLocalizedText("" + (moveCount + scoreBonus), 127, screenHeight - 14, 2, g);
    if(menuOpen) {
      // While the menu stays open, Graphics3D is replaced and a collection is requested every 10
      // seconds, counted from lastFrameTime.
      if(System.currentTimeMillis() - lastFrameTime > 10000L) {
        lastFrameTime = System.currentTimeMillis();
        dialogs.graphics3D.dispose();
        dialogs.graphics3D = null;
        dialogs.graphics3D = new Graphics3D();
        System.gc();
        Runtime.getRuntime().gc();
      }
      // menuIndex 0 to 5 picks translations 17 to 22; the label is centred over a black box 3
      // pixels wider and taller than the text.
      String s = "_  " + BitmapFont.getTranslation(17 + menuIndex) + "  ^";
      int boxX = (centerX - BitmapFont.measureWidth(s) / 2) - 3;
      int boxY = (centerY - BitmapFont.lineHeight / 2) + 3;
      int boxWidth = BitmapFont.measureWidth(s) + 3;
      int boxHeight = BitmapFont.lineHeight + 3;
      g.setColor(0, 0, 0);
      g.fillRect(boxX, boxY, boxWidth, boxHeight);
      BitmapFont.drawLocalizedText(s, centerX - BitmapFont.measureWidth(s) / 2, centerY, 2, g);
    }
    if(paused) {
      if(System.currentTimeMillis() - lastFrameTime > 10000L) {
        lastFrameTime = System.currentTimeMillis();
        dialogs.graphics3D.dispose();
        dialogs.graphics3D = null;
        dialogs.graphics3D = new Graphics3D();
        System.gc();
        Runtime.getRuntime().gc();
      }
      // Translation 48 is drawn as the title at marginY; the entry below uses the same boxed style
      // as the game menu.
      BitmapFont.drawLocalizedText(BitmapFont.getTranslation(48), centerX - BitmapFont.measureWidth(BitmapFont.getTranslation(48)) / 2, marginY, 1, g);
      String s1 = "";
      // Entries 0 to 3 show translations 17, 2, 47 and 23, the order handleSubMenu acts on.
      switch(subMenuIndex) {
      case 0:
        s1 = "_  " + BitmapFont.getTranslation(17) + "  ^";
        break;

      case 1:
        s1 = "_  " + BitmapFont.getTranslation(2) + "  ^";
        break;

      case 2:
        s1 = "_  " + BitmapFont.getTranslation(47) + "  ^";
        break;

      case 3:
        s1 = "_  " + BitmapFont.getTranslation(23) + "  ^";
        break;
      }
      int boxX = (centerX - BitmapFont.measureWidth(s1) / 2) - 3;
      int boxY = (centerY - BitmapFont.lineHeight / 2) + 3;
      int boxWidth = BitmapFont.measureWidth(s1) + 3;
      int boxHeight = BitmapFont.lineHeight + 3;
      g.setColor(0, 0, 0);
      g.fillRect(boxX, boxY, boxWidth, boxHeight);
      BitmapFont.drawLocalizedText(s1, centerX - BitmapFont.measureWidth(s1) / 2, centerY, 2, g);
    }
    // Since moveCount counts seconds, this renews Graphics3D on every frame drawn while the count
    // is a multiple of 10, including 0 before the first tick.
    if(moveCount % 10 == 0) {
      dialogs.graphics3D.dispose();
      dialogs.graphics3D = null;
      dialogs.graphics3D = new Graphics3D();
      System.gc();
      Runtime.getRuntime().gc();
    }
  }

  /**
   * Appends one tile's block to buffer A at offset and returns the offset after it. The block has
   * a top quad at y + tileSizeY with four texture corners, a second group of five side and bottom
   * quads, and five trailing values.
   */
  public final int addTileCommands(int x, int y, int z, int offset, int type) {
    // The corner x, y + tileSizeY, z written next is the first top-face vertex; pickCell,
    // addHighlightCommands and startMoveAnim all read it at commandIndex + 1 to + 3.
    commandBufferA[offset++] = 67186688;
    commandBufferA[offset++] = x;
    commandBufferA[offset++] = y + tileSizeY;
    commandBufferA[offset++] = z;
    commandBufferA[offset++] = x + tileSizeX;
    commandBufferA[offset++] = y + tileSizeY;
    commandBufferA[offset++] = z;
    commandBufferA[offset++] = x + tileSizeX;
    commandBufferA[offset++] = y + tileSizeY;
    commandBufferA[offset++] = z + tileSizeZ;
    commandBufferA[offset++] = x;
    commandBufferA[offset++] = y + tileSizeY;
    commandBufferA[offset++] = z + tileSizeZ;
    // Types 15 to 19 and 35 to 39 use a texture rectangle 3 units shorter at the bottom;
    // shuffleTiles repeats the same test when it rewrites these words.
    if(type >= 15 && type <= 19 || type >= 35 && type <= 39) {
      commandBufferA[offset++] = positions[type][0];
      commandBufferA[offset++] = positions[type][1];
      commandBufferA[offset++] = positions[type][0] + tileWidth;
      commandBufferA[offset++] = positions[type][1];
      commandBufferA[offset++] = positions[type][0] + tileWidth;
      commandBufferA[offset++] = (positions[type][1] + tileHeight) - 3;
      commandBufferA[offset++] = positions[type][0];
      commandBufferA[offset++] = (positions[type][1] + tileHeight) - 3;
    } else {
      // The texture corners start at offset + 13, which is where shuffleTiles writes new corners
      // after changing a tile's state.
      commandBufferA[offset++] = positions[type][0];
      commandBufferA[offset++] = positions[type][1];
      commandBufferA[offset++] = positions[type][0] + tileWidth;
      commandBufferA[offset++] = positions[type][1];
      commandBufferA[offset++] = positions[type][0] + tileWidth;
      commandBufferA[offset++] = positions[type][1] + tileHeight;
      commandBufferA[offset++] = positions[type][0];
      commandBufferA[offset++] = positions[type][1] + tileHeight;
    }
    // The five quads that follow are the bottom face at y, then the faces at x, x + tileSizeX, z +
    // tileSizeZ and z.
    commandBufferA[offset++] = 67438592;
    commandBufferA[offset++] = x;
    commandBufferA[offset++] = y;
    commandBufferA[offset++] = z;
    commandBufferA[offset++] = x + tileSizeX;
    commandBufferA[offset++] = y;
    commandBufferA[offset++] = z;
    commandBufferA[offset++] = x + tileSizeX;
    commandBufferA[offset++] = y;
    commandBufferA[offset++] = z + tileSizeZ;
    commandBufferA[offset++] = x;
    commandBufferA[offset++] = y;
    commandBufferA[offset++] = z + tileSizeZ;
    commandBufferA[offset++] = x;
    commandBufferA[offset++] = y;
    commandBufferA[offset++] = z;
    commandBufferA[offset++] = x;
    commandBufferA[offset++] = y;
    commandBufferA[offset++] = z + tileSizeZ;
    commandBufferA[offset++] = x;
    commandBufferA[offset++] = y + tileSizeY;
    commandBufferA[offset++] = z + tileSizeZ;
    commandBufferA[offset++] = x;
    commandBufferA[offset++] = y + tileSizeY;
    commandBufferA[offset++] = z;
    commandBufferA[offset++] = x + tileSizeX;
    commandBufferA[offset++] = y;
    commandBufferA[offset++] = z;
    commandBufferA[offset++] = x + tileSizeX;
    commandBufferA[offset++] = y;
    commandBufferA[offset++] = z + tileSizeZ;
    commandBufferA[offset++] = x + tileSizeX;
    commandBufferA[offset++] = y + tileSizeY;
    commandBufferA[offset++] = z + tileSizeZ;
    commandBufferA[offset++] = x + tileSizeX;
    commandBufferA[offset++] = y + tileSizeY;
    commandBufferA[offset++] = z;
    commandBufferA[offset++] = x;
    commandBufferA[offset++] = y;
    commandBufferA[offset++] = z + tileSizeZ;
    commandBufferA[offset++] = x + tileSizeX;
    commandBufferA[offset++] = y;
    commandBufferA[offset++] = z + tileSizeZ;
    commandBufferA[offset++] = x + tileSizeX;
    commandBufferA[offset++] = y + tileSizeY;
    commandBufferA[offset++] = z + tileSizeZ;
    commandBufferA[offset++] = x;
    commandBufferA[offset++] = y + tileSizeY;
    commandBufferA[offset++] = z + tileSizeZ;
    commandBufferA[offset++] = x;
    commandBufferA[offset++] = y;
    commandBufferA[offset++] = z;
    commandBufferA[offset++] = x + tileSizeX;
    commandBufferA[offset++] = y;
    commandBufferA[offset++] = z;
    commandBufferA[offset++] = x + tileSizeX;
    commandBufferA[offset++] = y + tileSizeY;
    commandBufferA[offset++] = z;
    commandBufferA[offset++] = x;
    commandBufferA[offset++] = y + tileSizeY;
    commandBufferA[offset++] = z;
    // Five values follow the twenty side vertices, the first three equal.
    commandBufferA[offset++] = 10849621;
    commandBufferA[offset++] = 10849621;
    commandBufferA[offset++] = 10849621;
    commandBufferA[offset++] = 5522208;
    commandBufferA[offset++] = 7495998;
    // The block is 87 words. buildCommandLists reserves wordsPerTile words per tile, so any change
    // to this layout must keep the two equal.
    return offset;
  }

  /**
   * Copies the top-face quad of a tile from buffer A into buffer B and adds a single flat colour.
   * source is the tile's commandIndex, and the pre-increment skips its opcode word.
   */
  public final int addPickCommands(int color, int source, int offset) {
    // The header differs from buffer A's; the colour written last is the value pickCell later
    // matches against the pixel under the cursor.
    commandBufferB[offset++] = 67176448;
    source++;
    commandBufferB[offset++] = commandBufferA[source++];
    commandBufferB[offset++] = commandBufferA[source++];
    commandBufferB[offset++] = commandBufferA[source++];
    commandBufferB[offset++] = commandBufferA[source++];
    commandBufferB[offset++] = commandBufferA[source++];
    commandBufferB[offset++] = commandBufferA[source++];
    commandBufferB[offset++] = commandBufferA[source++];
    commandBufferB[offset++] = commandBufferA[source++];
    commandBufferB[offset++] = commandBufferA[source++];
    commandBufferB[offset++] = commandBufferA[source++];
    commandBufferB[offset++] = commandBufferA[source++];
    commandBufferB[offset++] = commandBufferA[source];
    commandBufferB[offset++] = color;
    // Each call writes 14 words, the amount per tile that buildCommandLists reserves in buffer B.
    return offset;
  }

  /**
   * Builds a 53-word frame in buffer C around one tile. It reads the first top-face vertex from
   * buffer A at source + 1, raises it by 1, and lays four flat strips 6 units wide along the
   * tile's edges.
   */
  public final int addHighlightCommands(int offset, int source) {
    source++;
    int x = commandBufferA[source++];
    int y = commandBufferA[source++] + 1;
    int z = commandBufferA[source];
    // Frames start with the same first word that revealHint and revealSolution write to clear
    // them, so a new frame is hidden until one of them writes the other value.
    commandBufferC[offset++] = -2130706380;
    // The first strip runs along the near edge from z - 6 to z; the next two run inside the right
    // and far edges, for example x + 14 to x + 20 when tileSizeX is 20.
    commandBufferC[offset++] = x;
    commandBufferC[offset++] = y;
    commandBufferC[offset++] = z;
    commandBufferC[offset++] = x + tileSizeX;
    commandBufferC[offset++] = y;
    commandBufferC[offset++] = z;
    commandBufferC[offset++] = x + tileSizeX;
    commandBufferC[offset++] = y;
    commandBufferC[offset++] = z - 6;
    commandBufferC[offset++] = x;
    commandBufferC[offset++] = y;
    commandBufferC[offset++] = z - 6;
    commandBufferC[offset++] = x + tileSizeX;
    commandBufferC[offset++] = y;
    commandBufferC[offset++] = z;
    commandBufferC[offset++] = x + tileSizeX;
    commandBufferC[offset++] = y;
    commandBufferC[offset++] = z + tileSizeZ;
    commandBufferC[offset++] = (x + tileSizeX) - 6;
    commandBufferC[offset++] = y;
    commandBufferC[offset++] = z + tileSizeZ;
    commandBufferC[offset++] = (x + tileSizeX) - 6;
    commandBufferC[offset++] = y;
    commandBufferC[offset++] = z;
    commandBufferC[offset++] = x + tileSizeX;
    commandBufferC[offset++] = y;
    commandBufferC[offset++] = z + tileSizeZ;
    commandBufferC[offset++] = x;
    commandBufferC[offset++] = y;
    commandBufferC[offset++] = z + tileSizeZ;
    commandBufferC[offset++] = x;
    commandBufferC[offset++] = y;
    commandBufferC[offset++] = z + tileSizeZ - 6;
    commandBufferC[offset++] = x + tileSizeX;
    commandBufferC[offset++] = y;
    commandBufferC[offset++] = z + tileSizeZ - 6;
    // x + 4 - 6 places this strip from x - 2 to x + 4, so it straddles the left edge instead of
    // lying inside it.
    commandBufferC[offset++] = x + 4;
    commandBufferC[offset++] = y;
    commandBufferC[offset++] = z + tileSizeZ;
    commandBufferC[offset++] = x + 4;
    commandBufferC[offset++] = y;
    commandBufferC[offset++] = z;
    commandBufferC[offset++] = x + 4 - 6;
    commandBufferC[offset++] = y;
    commandBufferC[offset++] = z;
    commandBufferC[offset++] = x + 4 - 6;
    commandBufferC[offset++] = y;
    commandBufferC[offset++] = z + tileSizeZ;
    // the four colour slots are filled in when a highlight is shown
    offset++;
    offset++;
    offset++;
    offset++;
    // The four colour words sit at offsets 49 to 52 of the block, where revealHint and
    // revealSolution write them.
    return offset;
  }

  // renders the pick buffer, where every tile is drawn in its own colour
  public final void renderPickBuffer() {
    // The background is cleared to the last entry of pickColors, so empty screen cannot match the
    // pick colour of any tile, provided no tile gets that same entry.
    offscreenGraphics.setColor(pickColors[pickColors.length - 1]);
    offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
    // The pick list is drawn with a freshly read camera transform, so the picture matches what is
    // on screen after any pan or zoom.
    dialogs.graphics3D.bind(offscreenGraphics);
    layout.setAffineTrans(camera.getTransform());
    dialogs.graphics3D.drawCommandList(textures, 0, 0, layout, dialogs.effect3D, commandBufferB);
    dialogs.graphics3D.flush();
    dialogs.graphics3D.release(offscreenGraphics);
    // Copies the frame into pixels row by row; with a width of 176, the cursor at (10, 3) reads
    // index 3 * 176 + 10 = 538.
    offscreenImage.getRGB(pixels, 0, screenWidth, 0, 0, screenWidth, screenHeight);
  }

  /**
   * Finds the tile whose pick colour equals the pixel under the cursor and stops at the first
   * match in layout order; renderPickBuffer must run first. A blocked tile lights the hit outline,
   * and a free one becomes the first or second selection.
   */
  public final void pickCell() {
    col = rowCount << 1;
    int pickedColor = pixels[cursorY * screenWidth + cursorX];
    row = 1;
    index = 0;
    while(row < col) {
      int cellIndex = layoutIndices[row];
      int layer = cellIndex / (gridRows * gridColumns);
      int remainder = cellIndex - layer * gridRows * gridColumns;
      int cellRow = remainder / gridColumns;
      int cellCol = remainder - cellRow * gridColumns;
      if(isBonus(cells[layer][cellRow][cellCol].kind) && pickedColor == cells[layer][cellRow][cellCol].pickColor) {
        byte pickedLayer = (byte)layer;
        byte pickedRow = (byte)cellRow;
        byte pickedCol = (byte)cellCol;
        // The first top-face vertex is read from buffer A and raised by 1 so the outline lies just
        // above the face.
        int source = cells[pickedLayer][pickedRow][pickedCol].commandIndex + 1;
        int x = commandBufferA[source++];
        int y = commandBufferA[source++] + 1;
        int z = commandBufferA[source];
        // A blocked tile writes its colour at col + 13 in the hit block, the second-to-last
        // 14-word block, and starts its timer.
        if(!isFreeCell(pickedLayer, pickedRow, pickedCol)) {
          col = commandBufferA.length - 15 - 14;
          commandBufferA[col + 13] = 16711680;
          hitActive = true;
          frameStart = dialogs.lastUpdateTime;
        } else {
          col = commandBufferA.length - 15;
          // With one tile selected, a different free tile fills the second slot; picking the same
          // tile again leaves the second slot unset.
          if(selectionActive) {
            if(selLayer1 != pickedLayer || selRow1 != pickedRow || selCol1 != pickedCol) {
              selLayer2 = pickedLayer;
              selRow2 = pickedRow;
              selCol2 = pickedCol;
            }
          } else {
            selLayer1 = pickedLayer;
            selRow1 = pickedRow;
            selCol1 = pickedCol;
          }
          selectionActive = true;
          commandBufferA[col + 13] = 65280;
        }
        // Writes the block's first word and the four raised top-face corners; the colour already
        // placed at col + 13 completes the 14 words.
        commandBufferA[col++] = 67176480;
        commandBufferA[col++] = x;
        commandBufferA[col++] = y;
        commandBufferA[col++] = z;
        commandBufferA[col++] = x + tileSizeX;
        commandBufferA[col++] = y;
        commandBufferA[col++] = z;
        commandBufferA[col++] = x + tileSizeX;
        commandBufferA[col++] = y;
        commandBufferA[col++] = z + tileSizeZ;
        commandBufferA[col++] = x;
        commandBufferA[col++] = y;
        commandBufferA[col++] = z + tileSizeZ;
        return;
      }
      row += 2;
    }
  }

  /**
   * A tile is free when nothing on the layer above covers it and at least one of its left and
   * right sides is open. isSupported returns true for an empty or removed cell, so this returns
   * false there.
   */
  public final boolean isFreeCell(byte layer, byte cellRow, byte cellCol) {
    if(isSupported(layer, cellRow, cellCol))
      return false;
    else
      return !isBlockedLeft(layer, cellRow, cellCol) || !isBlockedRight(layer, cellRow, cellCol);
  }

  /**
   * Collects the states of all loaded tiles, deals them back in a random order, rewrites each
   * tile's texture corners in buffer A and recounts pairs. It calls itself again while countPairs
   * finds no pair.
   */
  public final void shuffleTiles() {
    // The array has pairCount slots, so the number of loaded isBonus tiles must equal pairCount.
    byte states[] = new byte[pairCount];
    int countA = 0;
    col = rowCount << 1;
    row = 1;
    index = 0;
    while(row < col) {
      int cellIndex = layoutIndices[row];
      int layer = cellIndex / (gridRows * gridColumns);
      int remainder = cellIndex - layer * gridRows * gridColumns;
      int cellRow = remainder / gridColumns;
      int cellCol = remainder - cellRow * gridColumns;
      if(cells[layer][cellRow][cellCol].loaded)
        if(isBonus(cells[layer][cellRow][cellCol].kind))
          states[countA++] = cells[layer][cellRow][cellCol].state;
      row += 2;
    }
    Random random = new Random();
    byte order[] = new byte[pairCount];
    row = 0;
    // UNSET marks an empty slot in order until a draw fills it.
    while(row < pairCount)
      order[row++] = UNSET;
    row = 0;
    while(row < pairCount) {
      // Draws slots until all are filled, using a draw only when it hits an empty slot. With
      // pairCount 3 and draws 1, 1, 0, 2: order[1] = 0, the second 1 is discarded, order[0] = 1
      // and order[2] = 2. The first tile then gets states[1], the second states[0] and the third
      // states[2].
      byte slot = (byte)random.nextInt(pairCount);
      if(order[slot] == UNSET)
        order[slot] = (byte)row++;
    }
    col = rowCount << 1;
    int cursor = 0;
    row = 1;
    index = 0;
    while(row < col) {
      int cellIndex = layoutIndices[row];
      int layer = cellIndex / (gridRows * gridColumns);
      int remainder = cellIndex - layer * gridRows * gridColumns;
      int cellRow = remainder / gridColumns;
      int cellCol = remainder - cellRow * gridColumns;
      if(cells[layer][cellRow][cellCol].loaded)
        if(isBonus(cells[layer][cellRow][cellCol].kind)) {
          // The new state is stored, and its texture rectangle goes to commandIndex + 13, the
          // corner words addTileCommands wrote.
          byte state = cells[layer][cellRow][cellCol].state = states[order[cursor++]];
          int flagsCode = cells[layer][cellRow][cellCol].commandIndex + 13;
          if(state >= 15 && state <= 19 || state >= 35 && state <= 39) {
            commandBufferA[flagsCode++] = positions[state][0];
            commandBufferA[flagsCode++] = positions[state][1];
            commandBufferA[flagsCode++] = positions[state][0] + tileWidth;
            commandBufferA[flagsCode++] = positions[state][1];
            commandBufferA[flagsCode++] = positions[state][0] + tileWidth;
            commandBufferA[flagsCode++] = (positions[state][1] + tileHeight) - 3;
            commandBufferA[flagsCode++] = positions[state][0];
            commandBufferA[flagsCode] = (positions[state][1] + tileHeight) - 3;
          } else {
            commandBufferA[flagsCode++] = positions[state][0];
            commandBufferA[flagsCode++] = positions[state][1];
            commandBufferA[flagsCode++] = positions[state][0] + tileWidth;
            commandBufferA[flagsCode++] = positions[state][1];
            commandBufferA[flagsCode++] = positions[state][0] + tileWidth;
            commandBufferA[flagsCode++] = positions[state][1] + tileHeight;
            commandBufferA[flagsCode++] = positions[state][0];
            commandBufferA[flagsCode] = positions[state][1] + tileHeight;
          }
        }
      row += 2;
    }
    // The shuffle repeats until at least one removable pair exists.
    unmatchedCount = countPairs();
    if(unmatchedCount == 0)
      shuffleTiles();
  }

  // counts the pairs that can be removed right now
  public final byte countPairs() {
    // Gathers the free loaded tiles, then pairs them greedily: each tile takes the first later or
    // earlier unpaired tile it matches, and both are marked UNSET. Three free tiles of one state
    // give 1; states A, A, B, B give 2.
    int freeCount = 0;
    int freeCells[] = new int[pairCount];
    col = rowCount << 1;
    row = 1;
    index = 0;
    while(row < col) {
      int cellIndex = layoutIndices[row];
      int layer = cellIndex / (gridRows * gridColumns);
      int remainder = cellIndex - layer * gridRows * gridColumns;
      int cellRow = remainder / gridColumns;
      int cellCol = remainder - cellRow * gridColumns;
      if(cells[layer][cellRow][cellCol].loaded && isBonus(cells[layer][cellRow][cellCol].kind)
          && !isSupported((byte)layer, (byte)cellRow, (byte)cellCol)
          && isFreeCell((byte)layer, (byte)cellRow, (byte)cellCol))
        freeCells[freeCount++] = layoutIndices[row];
      row += 2;
    }
    // pairs is a byte, the same width as pairCount.
    byte pairs = 0;
    row = 0;
    while(row < freeCount) {
      if(freeCells[row] != UNSET) {
        int cellIndex = freeCells[row];
        int layer = cellIndex / (gridRows * gridColumns);
        int remainder = cellIndex - layer * gridRows * gridColumns;
        int cellRow = remainder / gridColumns;
        int cellCol = remainder - cellRow * gridColumns;
        col = 0;
        while(col < freeCount) {
          if(row != col && freeCells[col] != UNSET) {
            int otherIndex = freeCells[col];
            int otherLayer = otherIndex / (gridRows * gridColumns);
            int otherRemainder = otherIndex - otherLayer * gridRows * gridColumns;
            int otherRow = otherRemainder / gridColumns;
            int otherCol = otherRemainder - otherRow * gridColumns;
            if(matches(cells[layer][cellRow][cellCol].state, cells[otherLayer][otherRow][otherCol].state)) {
              pairs++;
              freeCells[row] = UNSET;
              freeCells[col] = UNSET;
              break;
            }
          }
          col++;
        }
      }
      row++;
    }
    return pairs;
  }

  /**
   * Stops every timer and drops the board arrays and the session link; pendingKey is cleared so no
   * key is left for the next screen.
   */
  public final void releaseResources() {
    try {
      stopGameTimer();
      if(moveTimer != null)
        moveTimer.cancel();
      if(animTimer != null)
        animTimer.cancel();
      moveTimer = null;
      animTimer = null;
      camera = null;
      cells = null;
      layoutIndices = null;
      commandBufferA = null;
      commandBufferC = null;
      commandBufferB = null;
      pendingKey = UNSET;
      session = null;
      System.gc();
      Runtime.getRuntime().gc();
    } catch(Exception exception) { }
  }

  /**
   * Any running game timer is cancelled first, so only one counter ticks. menuIndex goes back to 0
   * on every restart. The first tick comes one second after the call.
   */
  public final void startGameTimer() {
    if(gameTimer != null)
      stopGameTimer();
    menuIndex = 0;
    gameTimer = new Timer();
    gameTimer.scheduleAtFixedRate(new TimerTask() {

      // The timer runs on its own thread and changes moveCount while update and render run.
      public final void run() {
        if(dialogs.paused) {
          pauseGame();
          return;
        }
        moveCount++;
        System.gc();
      }
    }
    , 1000L, 1000L);
  }

  /**
   * Starts the 10 ms camera animation used after a hint or solution: the camera rises by 2 per
   * tick and slides the pan toward 0, holds for about 2.5 seconds, then returns to cameraHeight
   * and the saved pan.
   */
  public final void startCancelAnim() {
    idleTicks = 0;
    animRising = true;
    animHeight = cameraHeight;
    // The pan moves by 2 per tick toward 0. Since panX and panY only ever change by the even steps
    // 6 or 10, they reach 0 exactly and the != 0 tests below stop them there.
    if(panX == 0)
      animStepX = 0;
    else
    if(panX > 0)
      animStepX = -2;
    else
      animStepX = 2;
    if(panY == 0)
      animStepY = 0;
    else
    if(panY > 0)
      animStepY = -2;
    else
      animStepY = 2;
    animPanX = panX;
    animPanY = panY;
    camera.setAngleX(cameraAngle);
    camera.setOffsetX(panX);
    camera.setOffsetY(panY);
    camera.setDepth(cameraHeight);
    transform = camera.getTransform();
    animTimer = new Timer();
    animTimer.scheduleAtFixedRate(new TimerTask() {

      public final void run() {
        if(stopped)
          return;
        if(dialogs.paused) {
          pauseGame();
          return;
        }
        // From depth 120 the height rises 120, 122 and so on up to 202; the tick that passes 200
        // only flips the step signs and starts the hold.
        if(animRising) {
          animHeight += 2;
          if(animHeight > 200) {
            animStepX = -animStepX;
            animStepY = -animStepY;
            animRising = false;
            return;
          }
          if(animPanX != 0)
            animPanX += animStepX;
          if(animPanY != 0)
            animPanY += animStepY;
        } else
        if(idleTicks > 250) {
          animHeight -= 2;
          if(animHeight + 2 == cameraHeight) {
            finishCancelAnim();
            return;
          }
          if(animPanX != panX)
            animPanX += animStepX;
          if(animPanY != panY)
            animPanY += animStepY;
        } else {
          idleTicks++;
        }
        // The camera is updated on every tick, even during the hold, so transform stays current
        // for render.
        camera.setOffsetY(animPanY);
        camera.setOffsetX(animPanX);
        camera.setDepth(animHeight);
        camera.setAngleX(cameraAngle);
        transform = camera.getTransform();
      }
    }
    , 0L, 10L);
  }

  public final void stopGameTimer() {
    if(gameTimer != null)
      gameTimer.cancel();
    gameTimer = null;
  }

  /**
   * Adds 10 to scoreBonus for a shown solution or hint, puts the camera back at the saved angle,
   * pan and depth, and resumes play with the menu closed.
   */
  public final void finishCancelAnim() {
    if(solveShown)
      scoreBonus += 10;
    else
    if(hintShown)
      scoreBonus += 10;
    animTimer.cancel();
    animTimer = null;
    solveShown = false;
    hintShown = false;
    camera.setAngleX(cameraAngle);
    camera.setOffsetX(panX);
    camera.setOffsetY(panY);
    camera.setDepth(cameraHeight);
    transform = camera.getTransform();
    startGameTimer();
    menuOpen = false;
  }

  /**
   * Places fxModel on the first selected tile and bgModel on the second and plays their animation
   * on a 10 ms timer. It must run before the selection fields are cleared, because it reads them.
   */
  public final void startMoveAnim() {
    moveAnimating = true;
    // The second counter stops during the animation and finishMoveAnim restarts it.
    stopGameTimer();
    // commandIndex + 1 to + 3 hold the tile's first top-face corner; half a tile is added in x and
    // z to centre the model on the tile.
    fxModel.setOffsetX(commandBufferA[cells[selLayer1][selRow1][selCol1].commandIndex + 1] + tileSizeX / 2);
    fxModel.setOffsetY(commandBufferA[cells[selLayer1][selRow1][selCol1].commandIndex + 2]);
    fxModel.setOffsetZ(commandBufferA[cells[selLayer1][selRow1][selCol1].commandIndex + 3] + tileSizeZ / 2);
    bgModel.setOffsetX(commandBufferA[cells[selLayer2][selRow2][selCol2].commandIndex + 1] + tileSizeX / 2);
    bgModel.setOffsetY(commandBufferA[cells[selLayer2][selRow2][selCol2].commandIndex + 2]);
    bgModel.setOffsetZ(commandBufferA[cells[selLayer2][selRow2][selCol2].commandIndex + 3] + tileSizeZ / 2);
    selectionActive = false;
    moveProgress = 0;
    moveTimer = new Timer();
    moveTimer.scheduleAtFixedRate(new TimerTask() {

      public final void run() {
        if(stopped)
          return;
        if(dialogs.paused) {
          pauseGame();
          return;
        }
        moveProgress += 10;
        fxModel.updatePose(transform, moveProgress);
        bgModel.updatePose(transform, moveProgress);
        // The animation ends on the tick when fxModel reaches its last frame; both models step in
        // lockstep.
        if(fxModel.frame >= fxModel.getFrameCount() - 1)
          finishMoveAnim();
      }
    }
    , 0L, 10L);
  }

  /**
   * Runs on the moveTimer thread; it resets both models to frame 0 so the next removal starts from
   * the beginning.
   */
  public final void finishMoveAnim() {
    moveAnimating = false;
    moveTimer.cancel();
    moveTimer = null;
    startGameTimer();
    fxModel.frame = 0;
    bgModel.frame = 0;
  }

  /**
   * Pops the last removed pair, in reverse order of pushing, and marks both tiles loaded again. It
   * rewrites their first words in buffers A and B and restores partner cells: the right neighbour
   * of a bonusTwo when it is bonusThree, and the cell below a flowerA.
   */
  public final void undoMove() {
    int cellIndex = undoStack[--undoStackPtr];
    int layer = cellIndex / (gridRows * gridColumns);
    int remainder = cellIndex - layer * gridRows * gridColumns;
    int cellRow = remainder / gridColumns;
    int cellCol = remainder - cellRow * gridColumns;
    cells[layer][cellRow][cellCol].loaded = true;
    commandBufferA[cells[layer][cellRow][cellCol].commandIndex] = cells[layer][cellRow][cellCol].flagsCode();
    commandBufferB[cells[layer][cellRow][cellCol].pickIndex] = cells[layer][cellRow][cellCol].flagsMask();
    if(cells[layer][cellRow][cellCol].kind == bonusTwo) {
      if(cells[layer][cellRow][cellCol + 1].kind == bonusThree)
        cells[layer][cellRow][cellCol + 1].loaded = true;
    } else
    if(cells[layer][cellRow][cellCol].kind == flowerA)
      cells[layer][cellRow + 1][cellCol].loaded = true;
    int otherIndex = undoStack[--undoStackPtr];
    layer = otherIndex / (gridRows * gridColumns);
    remainder = otherIndex - layer * gridRows * gridColumns;
    cellRow = remainder / gridColumns;
    cellCol = remainder - cellRow * gridColumns;
    cells[layer][cellRow][cellCol].loaded = true;
    commandBufferA[cells[layer][cellRow][cellCol].commandIndex] = cells[layer][cellRow][cellCol].flagsCode();
    commandBufferB[cells[layer][cellRow][cellCol].pickIndex] = cells[layer][cellRow][cellCol].flagsMask();
    if(cells[layer][cellRow][cellCol].kind == bonusTwo) {
      if(cells[layer][cellRow][cellCol + 1].kind == bonusThree)
        cells[layer][cellRow][cellCol + 1].loaded = true;
    } else
    if(cells[layer][cellRow][cellCol].kind == flowerA)
      cells[layer][cellRow + 1][cellCol].loaded = true;
    // moveCount goes back to its value at the time of the removal, and the pair count rises by 2.
    moveCount = moveHistory[--movePtr];
    pairCount += 2;
    undoCount++;
    // The count of removable pairs is rebuilt and any selection or hit outline is dropped, since
    // the board has changed under them.
    unmatchedCount = countPairs();
    selectionActive = false;
    selLayer1 = UNSET;
    selCol1 = UNSET;
    selRow1 = UNSET;
    hitActive = false;
  }

  /**
   * Reapplies the pair that the last undo restored: it reads the two indexes forward from
   * undoStackPtr, unloads the tiles and their partner cells, and rewrites their first words in
   * buffers A and B.
   */
  public final void redoMove() {
    int cellIndex = undoStack[undoStackPtr++];
    int layer = cellIndex / (gridRows * gridColumns);
    int remainder = cellIndex - layer * gridRows * gridColumns;
    int cellRow = remainder / gridColumns;
    int cellCol = remainder - cellRow * gridColumns;
    cells[layer][cellRow][cellCol].loaded = false;
    commandBufferA[cells[layer][cellRow][cellCol].commandIndex] = cells[layer][cellRow][cellCol].flagsCode();
    commandBufferB[cells[layer][cellRow][cellCol].pickIndex] = cells[layer][cellRow][cellCol].flagsMask();
    if(cells[layer][cellRow][cellCol].kind == bonusTwo) {
      if(cells[layer][cellRow][cellCol + 1].kind == bonusThree)
        cells[layer][cellRow][cellCol + 1].loaded = false;
    } else
    if(cells[layer][cellRow][cellCol].kind == flowerA)
      cells[layer][cellRow + 1][cellCol].loaded = false;
    int otherIndex = undoStack[undoStackPtr++];
    layer = otherIndex / (gridRows * gridColumns);
    remainder = otherIndex - layer * gridRows * gridColumns;
    cellRow = remainder / gridColumns;
    cellCol = remainder - cellRow * gridColumns;
    cells[layer][cellRow][cellCol].loaded = false;
    commandBufferA[cells[layer][cellRow][cellCol].commandIndex] = cells[layer][cellRow][cellCol].flagsCode();
    commandBufferB[cells[layer][cellRow][cellCol].pickIndex] = cells[layer][cellRow][cellCol].flagsMask();
    if(cells[layer][cellRow][cellCol].kind == bonusTwo) {
      if(cells[layer][cellRow][cellCol + 1].kind == bonusThree)
        cells[layer][cellRow][cellCol + 1].loaded = false;
    } else
    if(cells[layer][cellRow][cellCol].kind == flowerA)
      cells[layer][cellRow + 1][cellCol].loaded = false;
    moveCount = moveHistory[movePtr++];
    pairCount -= 2;
    undoCount--;
    unmatchedCount = countPairs();
    selectionActive = false;
    selLayer1 = UNSET;
    selCol1 = UNSET;
    selRow1 = UNSET;
    hitActive = false;
  }

  /**
   * Left and right walk menuIndex through 0 to 5 with wraparound; fire or key 5 runs the entry.
   * Entries 0, 1, 2 and 5 close the menu and restart the timer. 3 and 4 keep the menu open until
   * finishCancelAnim closes it, except 4 with nothing selected, which just closes.
   */
  public final void handleMenu() {
    if(pendingKey == cmdLeft && !hintShown && !solveShown) {
      menuIndex--;
      if(menuIndex == -1)
        menuIndex = 5;
    } else
    if(pendingKey == cmdRight && !hintShown && !solveShown) {
      menuIndex++;
      if(menuIndex == 6)
        menuIndex = 0;
    }
    if((pendingKey == cmdFire || pendingKey == key5) && !hintShown && !solveShown)
      if(menuIndex == 0) {
        menuOpen = false;
        startGameTimer();
      } else
      if(menuIndex == 1) {
        // Undo needs at least one removal, which pairCount differing from layoutCount shows.
        if(pairCount != layoutCount)
          undoMove();
        menuOpen = false;
        startGameTimer();
      } else
      if(menuIndex == 2) {
        if(undoCount != 0)
          redoMove();
        menuOpen = false;
        startGameTimer();
      } else
      if(menuIndex == 3)
        revealHint();
      else
      if(menuIndex == 4) {
        if(selectionActive) {
          revealSolution();
        } else {
          menuOpen = false;
          startGameTimer();
        }
      } else
      if(menuIndex == 5) {
        // A shuffle drops the current selection, because tile states change under it, and costs
        // 30.
        selectionActive = false;
        selLayer1 = UNSET;
        selRow1 = UNSET;
        selCol1 = UNSET;
        shuffleTiles();
        scoreBonus += 30;
        menuOpen = false;
        startGameTimer();
      }
  }

  /**
   * Hides all frames, then colours up to two removable pairs using the same greedy pairing as
   * countPairs, and starts the camera animation so the player can see them.
   */
  public final void revealHint() {
    int freeCount = 0;
    int freeCells[] = new int[pairCount];
    col = rowCount << 1;
    row = 1;
    index = 0;
    while(row < col) {
      int cellIndex = layoutIndices[row];
      int layer = cellIndex / (gridRows * gridColumns);
      int remainder = cellIndex - layer * gridRows * gridColumns;
      int cellRow = remainder / gridColumns;
      int cellCol = remainder - cellRow * gridColumns;
      // The clear word is written to every tile's frame before any new frame is shown.
      if(isBonus(cells[layer][cellRow][cellCol].kind))
        commandBufferC[cells[layer][cellRow][cellCol].highlightIndex] = -2130706380;
      if(cells[layer][cellRow][cellCol].loaded && isBonus(cells[layer][cellRow][cellCol].kind)
          && !isSupported((byte)layer, (byte)cellRow, (byte)cellCol)
          && isFreeCell((byte)layer, (byte)cellRow, (byte)cellCol))
        freeCells[freeCount++] = layoutIndices[row];
      row += 2;
    }
    int shown = 0;
    int unused = 0;
    row = 0;
    // The loop stops once two pairs are coloured, so at most two pairs are shown, with palette[0]
    // for the first pair and palette[1] for the second.
    while(row < freeCount && shown != 2) {
      if(freeCells[row] != UNSET) {
        int cellIndex = freeCells[row];
        int layer = cellIndex / (gridRows * gridColumns);
        int remainder = cellIndex - layer * gridRows * gridColumns;
        int cellRow = remainder / gridColumns;
        int cellCol = remainder - cellRow * gridColumns;
        col = 0;
        while(col < freeCount) {
          if(row != col && freeCells[col] != UNSET) {
            int otherIndex = freeCells[col];
            int otherLayer = otherIndex / (gridRows * gridColumns);
            int otherRemainder = otherIndex - otherLayer * gridRows * gridColumns;
            int otherRow = otherRemainder / gridColumns;
            int otherCol = otherRemainder - otherRow * gridColumns;
            if(matches(cells[layer][cellRow][cellCol].state, cells[otherLayer][otherRow][otherCol].state)) {
              int target = cells[otherLayer][otherRow][otherCol].highlightIndex;
              commandBufferC[target] = 67373056;
              int color;
              if(shown > 14)
                color = cells[layer][cellRow][cellCol].pickColor;
              else
                color = palette[shown++];
              // Offsets 49 to 52 are the four colour words addHighlightCommands left at the end of
              // the frame block.
              commandBufferC[target + 49] = color;
              commandBufferC[target + 50] = color;
              commandBufferC[target + 51] = color;
              commandBufferC[target + 52] = color;
              int source = cells[layer][cellRow][cellCol].highlightIndex;
              commandBufferC[source] = 67373056;
              commandBufferC[source + 49] = color;
              commandBufferC[source + 50] = color;
              commandBufferC[source + 51] = color;
              commandBufferC[source + 52] = color;
              freeCells[row] = UNSET;
              freeCells[col] = UNSET;
              break;
            }
          }
          col++;
        }
      }
      row++;
    }
    hintShown = true;
    startCancelAnim();
  }

  /**
   * Parses the resource Layout_<pendingState>.txt. Five comma-terminated header numbers come
   * first: pair entries, tile count, layers, rows and columns. The body is comma-separated numbers
   * with line breaks ignored, ending at '!'.
   */
  public final void loadLayout() {
    try {
      Class game = getClass();
      DataInputStream stream = new DataInputStream(game.getResourceAsStream("/Layout_" + pendingState + ".txt"));
      byte data[] = new byte[stream.available()];
      stream.read(data);
      String s = "";
      row = 0;
      // Each header loop leaves row just past the comma, so the next loop starts on the next
      // number.
      while((char)data[row++] != ',')
        s += (char)data[row - 1];
      rowCount = (byte)Integer.parseInt(s);
      String s1 = "";
      while((char)data[row++] != ',')
        s1 += (char)data[row - 1];
      // pairCount and layoutCount start equal, which handleMenu relies on to tell whether anything
      // can be undone.
      pairCount = layoutCount = (byte)Integer.parseInt(s1);
      String s2 = "";
      while((char)data[row++] != ',')
        s2 += (char)data[row - 1];
      gridLayers = (byte)Integer.parseInt(s2);
      String s3 = "";
      while((char)data[row++] != ',')
        s3 += (char)data[row - 1];
      gridRows = (byte)Integer.parseInt(s3);
      String s4 = "";
      while((char)data[row++] != ',')
        s4 += (char)data[row - 1];
      gridColumns = (byte)Integer.parseInt(s4);
      String s5 = "";
      // The origin centres the grid on 0. For example, 3 layers give originY = -(tileSizeY +
      // tileSizeY/2) and 4 layers give -(2 * tileSizeY).
      if(gridLayers % 2 == 0)
        originY = -(tileSizeY * (gridLayers >> 1));
      else
        originY = -(tileSizeY * (gridLayers / 2) + tileSizeY / 2);
      if(gridColumns % 2 == 0)
        originX = -(tileSizeX * (gridColumns >> 1));
      else
        originX = -(tileSizeX * (gridColumns / 2) + tileSizeX / 2);
      if(gridRows % 2 == 0)
        originZ = -(tileSizeZ * (gridRows >> 1));
      else
        originZ = -(tileSizeZ * (gridRows / 2) + tileSizeZ / 2);
      maxPanX = -originX;
      maxPanY = -originZ;
      // The last removal is never pushed, since moveCursor returns when pairCount reaches 0. For
      // 144 tiles that leaves 71 recorded removals, 71 history slots and 142 undo slots.
      moveHistory = new int[layoutCount / 2 - 1];
      undoStack = new int[layoutCount - 2];
      layoutIndices = new int[rowCount << 1];
      cells = new Palette[gridLayers][gridRows][gridColumns];
      int entry = 0;
      int layerOffset = 0;
      while(row < data.length) {
        if((char)data[row] == '!') {
          stream.close();
          return;
        }
        if((char)data[row] != '\n' && (char)data[row] != '\r') {
          if((char)data[row] != ',') {
            s5 += (char)data[row];
          } else {
            // A non-negative value is shifted into the current layer; for example, with 4 rows and
            // 5 columns, a 7 after one -100 becomes 27, that is layer 1, row 1, column 2. Other
            // negative values are stored unchanged.
            int value = Integer.parseInt(s5);
            s5 = "";
            // -100 starts the next layer
            if(value == -100)
              layerOffset += gridRows * gridColumns;
            else
            if(value <= -1)
              layoutIndices[entry++] = value;
            else
              layoutIndices[entry++] = value + layerOffset;
          }
        }
        row++;
      }
    } catch(Exception exception) {
      System.out.println("Layout Reading Error : " + exception);
    }
  }

  /**
   * Sizes the three buffers and fills them in layout order. Only isBonus entries get commands, so
   * the buffers, sized for layoutCount tiles, need the layout to hold no more isBonus entries than
   * that. Each tile's world position comes from its layer, row and column, the grid origin and the
   * kind's shifts.
   */
  public final void buildCommandLists() {
    // Buffer A holds a leading word, wordsPerTile words per tile, two 14-word overlay blocks at
    // the end (the hit outline first, then the selection outline) and a trailing terminator.
    commandBufferA = new int[1 + 1 + wordsPerTile * layoutCount + 14 + 14];
    // The three buffers share the same leading word and the 0x80000000 terminator; the running
    // offsets i, j and k start at 1, just past the leading word.
    commandBufferA[0] = -33554431;
    commandBufferA[commandBufferA.length - 15] = -2130706419;
    commandBufferA[(commandBufferA.length - 15 - 14)] = -2130706419;
    commandBufferA[commandBufferA.length - 1] = 0x80000000;
    commandBufferB = new int[1 + 1 + 14 * layoutCount];
    commandBufferB[0] = -33554431;
    commandBufferB[commandBufferB.length - 1] = 0x80000000;
    // Buffer C holds 53 words per tile, the size of one addHighlightCommands block; a block's four
    // colour words sit at highlightIndex+49 to highlightIndex+52.
    commandBufferC = new int[1 + 1 + 53 * layoutCount];
    commandBufferC[0] = -33554431;
    commandBufferC[commandBufferC.length - 1] = 0x80000000;
    int i = 1;
    int j = 1;
    int k = 1;
    col = rowCount << 1;
    int i1 = 0;
    row = 0;
    index = 0;
    while(row < col) {
      // Entries are read as pairs: the kind first, then the cell index.
      byte kind = (byte)layoutIndices[row++];
      int cellIndex = layoutIndices[row++];
      int layer = cellIndex / (gridRows * gridColumns);
      int remainder = cellIndex - layer * gridRows * gridColumns;
      int cellRow = remainder / gridColumns;
      int cellCol = remainder - cellRow * gridColumns;
      cells[layer][cellRow][cellCol] = new Palette(kind);
      if(isBonus(kind)) {
        // x follows the column, y the layer and z the row; getBonusShift and getFlowerShift move
        // some kinds off the plain grid position.
        int x = originX + cellCol * tileSizeX + getBonusShift(kind);
        int y = originY + layer * tileSizeY;
        int z = originZ + cellRow * tileSizeZ + getFlowerShift(kind);
        // commandIndex, pickIndex and highlightIndex store where this tile's commands start in
        // buffers A, B and C, so later code can rewrite the opcode word or the texture corners in
        // place without rebuilding the lists.
        cells[layer][cellRow][cellCol].commandIndex = i;
        // tileTypes gives the starting state of the i1-th placed tile, and pickColors supplies a
        // separate colour for each, counted by the shared index field.
        cells[layer][cellRow][cellCol].state = tileTypes[i1];
        i = addTileCommands(x, y, z, i, tileTypes[i1++]);
        cells[layer][cellRow][cellCol].pickColor = pickColors[index];
        cells[layer][cellRow][cellCol].pickIndex = j;
        cells[layer][cellRow][cellCol].highlightIndex = k;
        // The pick colour is also kept in the cell; pickCell matches the pixel under the cursor
        // against it, so every tile needs its own colour.
        j = addPickCommands(pickColors[index++], cells[layer][cellRow][cellCol].commandIndex, j);
        k = addHighlightCommands(k, cells[layer][cellRow][cellCol].commandIndex);
      }
    }
  }

  /**
   * Shows a frame in palette[0] on every loaded, uncovered tile whose state matches the first
   * selection. Unlike revealHint, side blocking is not checked here.
   */
  public final void revealSolution() {
    if(!selectionActive)
      return;
    byte selectedState = cells[selLayer1][selRow1][selCol1].state;
    int color = palette[0];
    col = rowCount << 1;
    row = 1;
    index = 0;
    while(row < col) {
      int cellIndex = layoutIndices[row];
      int layer = cellIndex / (gridRows * gridColumns);
      int remainder = cellIndex - layer * gridRows * gridColumns;
      int cellRow = remainder / gridColumns;
      int cellCol = remainder - cellRow * gridColumns;
      if(isBonus(cells[layer][cellRow][cellCol].kind))
        commandBufferC[cells[layer][cellRow][cellCol].highlightIndex] = -2130706380;
      if(cells[layer][cellRow][cellCol].loaded && isBonus(cells[layer][cellRow][cellCol].kind)
          && !isSupported((byte)layer, (byte)cellRow, (byte)cellCol)
          && matches(cells[layer][cellRow][cellCol].state, selectedState)) {
        int target = cells[layer][cellRow][cellCol].highlightIndex;
        commandBufferC[target] = 67373056;
        commandBufferC[target + 49] = color;
        commandBufferC[target + 50] = color;
        commandBufferC[target + 51] = color;
        commandBufferC[target + 52] = color;
      }
      row += 2;
    }
    solveShown = true;
    startCancelAnim();
  }

  /**
   * Returns true when the tile's left side is closed, and also for an empty, removed or non-bonus
   * cell. Column 0 is always open. Which neighbours count depends on the tile's kind: some kinds
   * also look at the diagonal cells in the rows above and below.
   */
  public final boolean isBlockedLeft(byte layer, byte cellRow, byte cellCol) {
    if(cells[layer][cellRow][cellCol] == null || !cells[layer][cellRow][cellCol].loaded || !isBonus(cells[layer][cellRow][cellCol].kind))
      return true;
    if(cellCol <= 0)
      return false;
    byte kind = cells[layer][cellRow][cellCol].kind;
    // A plainKind tile is blocked by a flowerA up-left, a flowerB down-left, or a plainKind,
    // flowerB or flowerA directly to its left.
    if(kind == plainKind) {
      if(cellRow - 1 >= 0 && cells[layer][cellRow - 1][cellCol - 1] != null && cells[layer][cellRow - 1][cellCol - 1].loaded
          && cells[layer][cellRow - 1][cellCol - 1].kind == flowerA)
        return true;
      if(cellRow + 1 < gridRows && cells[layer][cellRow + 1][cellCol - 1] != null && cells[layer][cellRow + 1][cellCol - 1].loaded
          && cells[layer][cellRow + 1][cellCol - 1].kind == flowerB)
        return true;
      byte neighbour;
      if(cells[layer][cellRow][cellCol - 1] != null && cells[layer][cellRow][cellCol - 1].loaded
          && ((neighbour = cells[layer][cellRow][cellCol - 1].kind) == plainKind || neighbour == flowerB || neighbour == flowerA))
        return true;
    } else
    if(kind == bonusTwo) {
      if(cells[layer][cellRow][cellCol - 1] != null && cells[layer][cellRow][cellCol - 1].loaded
          && cells[layer][cellRow][cellCol - 1].kind == shiftedKind)
        return true;
    } else
    if(kind == flowerA) {
      // A flowerA tile is blocked by a flowerB or plainKind down-left, or a plainKind or flowerA
      // directly to its left.
      byte below;
      if(cellRow < gridRows - 1 && cells[layer][cellRow + 1][cellCol - 1] != null && cells[layer][cellRow + 1][cellCol - 1].loaded
          && ((below = cells[layer][cellRow + 1][cellCol - 1].kind) == flowerB || below == plainKind))
        return true;
      byte neighbour;
      if(cells[layer][cellRow][cellCol - 1] != null && cells[layer][cellRow][cellCol - 1].loaded
          && ((neighbour = cells[layer][cellRow][cellCol - 1].kind) == plainKind || neighbour == flowerA))
        return true;
    } else
    if(kind == shiftedKind && cells[layer][cellRow][cellCol - 1] != null && cells[layer][cellRow][cellCol - 1].loaded
        && cells[layer][cellRow][cellCol - 1].kind == shiftedKind) {
      return true;
    }
    return false;
  }

  /**
   * Mirror of isBlockedLeft using column + 1; the last column is always open.
   */
  public final boolean isBlockedRight(byte layer, byte cellRow, byte cellCol) {
    if(cells[layer][cellRow][cellCol] == null || !cells[layer][cellRow][cellCol].loaded || !isBonus(cells[layer][cellRow][cellCol].kind))
      return true;
    if(cellCol >= gridColumns - 1)
      return false;
    byte kind = cells[layer][cellRow][cellCol].kind;
    if(kind == plainKind) {
      if(cellRow - 1 >= 0 && cells[layer][cellRow - 1][cellCol + 1] != null && cells[layer][cellRow - 1][cellCol + 1].loaded
          && cells[layer][cellRow - 1][cellCol + 1].kind == flowerA)
        return true;
      if(cellRow + 1 < gridRows && cells[layer][cellRow + 1][cellCol + 1] != null && cells[layer][cellRow + 1][cellCol + 1].loaded
          && cells[layer][cellRow + 1][cellCol + 1].kind == flowerB)
        return true;
      byte neighbour;
      if(cells[layer][cellRow][cellCol + 1] != null && cells[layer][cellRow][cellCol + 1].loaded
          && ((neighbour = cells[layer][cellRow][cellCol + 1].kind) == plainKind || neighbour == flowerB || neighbour == flowerA))
        return true;
    } else
    if(kind == bonusTwo) {
      if(cells[layer][cellRow][cellCol + 1] != null && cells[layer][cellRow][cellCol + 1].loaded
          && cells[layer][cellRow][cellCol + 1].kind == shiftedKind)
        return true;
    } else
    if(kind == flowerA) {
      byte below;
      if(cellRow < gridRows - 1 && cells[layer][cellRow + 1][cellCol + 1] != null && cells[layer][cellRow + 1][cellCol + 1].loaded
          && ((below = cells[layer][cellRow + 1][cellCol + 1].kind) == flowerB || below == plainKind))
        return true;
      byte neighbour;
      if(cells[layer][cellRow][cellCol + 1] != null && cells[layer][cellRow][cellCol + 1].loaded
          && ((neighbour = cells[layer][cellRow][cellCol + 1].kind) == plainKind || neighbour == flowerA))
        return true;
    } else
    if(kind == shiftedKind && cells[layer][cellRow][cellCol + 1] != null && cells[layer][cellRow][cellCol + 1].loaded
        && cells[layer][cellRow][cellCol + 1].kind == shiftedKind) {
      return true;
    }
    return false;
  }

  // true when the cell is covered by a tile on the layer above (or holds no tile)
  public final boolean isSupported(int i, int j, int k) {
    // An empty, removed or non-bonus cell counts as covered, and the top layer is never covered.
    if(cells[i][j][k] == null || !cells[i][j][k].loaded || !isBonus(cells[i][j][k].kind))
      return true;
    if(i >= gridLayers - 1)
      return false;
    byte kind = cells[i][j][k].kind;
    // Each kind checks the cells on the layer above that overlap it: its own column, plus the
    // right neighbour for bonusTwo, the cell below for flowerA, and both side neighbours for
    // shiftedKind. Each check accepts its own list of kinds.
    if(kind == plainKind) {
      byte above;
      if(cells[i + 1][j][k] != null && cells[i + 1][j][k].loaded
          && ((above = cells[i + 1][j][k].kind) == shiftedKind || above == plainKind || above == bonusTwo || above == bonusThree || above == flowerA || above == flowerB))
        return true;
    } else
    if(kind == bonusTwo) {
      byte above;
      if(cells[i + 1][j][k] != null && cells[i + 1][j][k].loaded
          && ((above = cells[i + 1][j][k].kind) == shiftedKind || above == plainKind || above == bonusTwo || above == flowerA || above == flowerB))
        return true;
      byte aboveRight;
      if(k + 1 < gridColumns && cells[i + 1][j][k + 1] != null && cells[i + 1][j][k + 1].loaded
          && ((aboveRight = cells[i + 1][j][k + 1].kind) == shiftedKind || aboveRight == plainKind || aboveRight == bonusThree || aboveRight == flowerA || aboveRight == flowerB))
        return true;
    } else
    if(kind == flowerA) {
      byte above;
      if(cells[i + 1][j][k] != null && cells[i + 1][j][k].loaded
          && ((above = cells[i + 1][j][k].kind) == shiftedKind || above == plainKind || above == bonusTwo || above == bonusThree || above == flowerA))
        return true;
      byte aboveBelow;
      if(cells[i + 1][j + 1][k] != null && cells[i + 1][j + 1][k].loaded
          && ((aboveBelow = cells[i + 1][j + 1][k].kind) == shiftedKind || aboveBelow == plainKind || aboveBelow == bonusTwo || aboveBelow == bonusThree || aboveBelow == flowerB))
        return true;
    } else
    if(kind == shiftedKind) {
      byte aboveLeft;
      if(k - 1 >= 0 && cells[i + 1][j][k - 1] != null && cells[i + 1][j][k - 1].loaded
          && ((aboveLeft = cells[i + 1][j][k - 1].kind) == shiftedKind || aboveLeft == plainKind || aboveLeft == bonusThree || aboveLeft == flowerA || aboveLeft == flowerB))
        return true;
      byte above;
      if(cells[i + 1][j][k] != null && cells[i + 1][j][k].loaded
          && ((above = cells[i + 1][j][k].kind) == shiftedKind || above == plainKind || above == bonusTwo || above == flowerA || above == flowerB))
        return true;
      byte aboveRight;
      if(k + 1 < gridColumns && cells[i + 1][j][k + 1] != null && cells[i + 1][j][k + 1].loaded
          && ((aboveRight = cells[i + 1][j][k + 1].kind) == shiftedKind || aboveRight == plainKind || aboveRight == bonusTwo || aboveRight == flowerA || aboveRight == flowerB))
        return true;
    }
    return false;
  }

  /**
   * Moves the cursor for direction keys, or pans the camera when the cursor already sits at that
   * screen edge; fire or key 5 picks and may remove a pair. The cursor is clamped to the screen
   * above the bar at the end.
   */
  public final void moveCursor() {
    int k = cursorImage.getHeight() / 2;
    int l = cursorImage.getWidth() / 2;
    int i1 = brickImageA.getHeight();
    // While running is set, a step doubles unless that would leave the screen, in which case the
    // single step is used.
    if(pendingKey == cmdUp || pendingKey == key2) {
      if(cursorY > k)
        if(!running)
          cursorY -= cursorStep;
        else
        if(cursorY - cursorStep * 2 > 0)
          cursorY -= cursorStep * 2;
        else
          cursorY -= cursorStep;
      else
      if(panY - panStep > -maxPanY) {
        // Panning is bounded strictly inside plus or minus maxPanY; with maxPanY 60 and step 6 the
        // pan stops at -54.
        panY -= panStep;
        camera.setOffsetY(panY);
        transform = camera.getTransform();
      }
    } else
    if(pendingKey == cmdDown || pendingKey == key8) {
      if(cursorY < screenHeight - (k + i1))
        if(!running)
          cursorY += cursorStep;
        else
        if(cursorY + cursorStep * 2 < screenHeight - 1)
          cursorY += cursorStep * 2;
        else
          cursorY += cursorStep;
      else
      if(panY + panStep < maxPanY) {
        panY += panStep;
        camera.setOffsetY(panY);
        transform = camera.getTransform();
      }
    } else
    if(pendingKey == cmdLeft || pendingKey == key4) {
      if(cursorX > l)
        if(!running)
          cursorX -= cursorStep;
        else
        if(cursorX - cursorStep * 2 > 0)
          cursorX -= cursorStep * 2;
        else
          cursorX -= cursorStep;
      else
      if(panX + panStep < maxPanX) {
        // At the left edge the camera offset grows, and at the right edge it shrinks; up lowers
        // panY and down raises it.
        panX += panStep;
        camera.setOffsetX(panX);
        transform = camera.getTransform();
      }
    } else
    if(pendingKey == cmdRight || pendingKey == key6) {
      if(cursorX < screenWidth - l)
        if(!running)
          cursorX += cursorStep;
        else
        if(cursorX + cursorStep * 2 < screenWidth - 1)
          cursorX += cursorStep * 2;
        else
          cursorX += cursorStep;
      else
      if(panX - panStep > -maxPanX) {
        panX -= panStep;
        camera.setOffsetX(panX);
        transform = camera.getTransform();
      }
    }
    // pendingKey is cleared before picking, so the clamp below is the last step for this key.
    if(pendingKey == cmdFire || pendingKey == key5) {
      pendingKey = UNSET;
      renderPickBuffer();
      pickCell();
      // Only when both selections are set are their states compared; matching tiles are unloaded
      // and their words in buffers A and B rewritten, along with partner cells, as undoMove does
      // in reverse.
      if(selLayer1 != UNSET && selRow1 != UNSET && selCol1 != UNSET && selLayer2 != UNSET && selRow2 != UNSET && selCol2 != UNSET)
        if(matches(cells[selLayer1][selRow1][selCol1].state, cells[selLayer2][selRow2][selCol2].state)) {
          cells[selLayer1][selRow1][selCol1].loaded = false;
          cells[selLayer2][selRow2][selCol2].loaded = false;
          commandBufferA[cells[selLayer1][selRow1][selCol1].commandIndex] = cells[selLayer1][selRow1][selCol1].flagsCode();
          commandBufferB[cells[selLayer1][selRow1][selCol1].pickIndex] = cells[selLayer1][selRow1][selCol1].flagsMask();
          if(cells[selLayer1][selRow1][selCol1].kind == bonusTwo) {
            if(cells[selLayer1][selRow1][selCol1 + 1].kind == bonusThree)
              cells[selLayer1][selRow1][selCol1 + 1].loaded = false;
          } else
          if(cells[selLayer1][selRow1][selCol1].kind == flowerA)
            cells[selLayer1][selRow1 + 1][selCol1].loaded = false;
          commandBufferA[cells[selLayer2][selRow2][selCol2].commandIndex] = cells[selLayer2][selRow2][selCol2].flagsCode();
          commandBufferB[cells[selLayer2][selRow2][selCol2].pickIndex] = cells[selLayer2][selRow2][selCol2].flagsMask();
          if(cells[selLayer2][selRow2][selCol2].kind == bonusTwo) {
            if(cells[selLayer2][selRow2][selCol2 + 1].kind == bonusThree)
              cells[selLayer2][selRow2][selCol2 + 1].loaded = false;
          } else
          if(cells[selLayer2][selRow2][selCol2].kind == flowerA)
            cells[selLayer2][selRow2 + 1][selCol2].loaded = false;
          pairCount -= 2;
          // The last pair returns early with no record or animation; update sees pairCount 0 on
          // its next call and ends the game.
          if(pairCount == 0)
            return;
          // Cell indexes use the same encoding as layoutIndices, pushed first-then-second so
          // undoMove pops the second one first.
          undoStack[undoStackPtr++] = selLayer1 * (gridRows * gridColumns) + selRow1 * gridColumns + selCol1;
          undoStack[undoStackPtr++] = selLayer2 * (gridRows * gridColumns) + selRow2 * gridColumns + selCol2;
          moveHistory[movePtr++] = moveCount;
          // The animation reads the selection fields, so it has to start before they are cleared
          // below.
          startMoveAnim();
          unmatchedCount = countPairs();
          selectionActive = false;
          selLayer1 = UNSET;
          selRow1 = UNSET;
          selCol1 = UNSET;
          selLayer2 = UNSET;
          selRow2 = UNSET;
          selCol2 = UNSET;
          // A new removal invalidates anything that redo could replay.
          undoCount = 0;
        } else {
          // the second tile becomes the new first selection
          selLayer1 = selLayer2;
          selRow1 = selRow2;
          selCol1 = selCol2;
          selLayer2 = UNSET;
          selRow2 = UNSET;
          selCol2 = UNSET;
        }
    }
    // Both the key movement and the fire branch end here, so the cursor always stays inside the
    // screen and above the bar.
    if(cursorX < l)
      cursorX = l;
    else
    if(cursorX > screenWidth - l)
      cursorX = screenWidth - l;
    if(cursorY < k)
      cursorY = k;
    else
    if(cursorY > screenHeight - (k + i1))
      cursorY = screenHeight - (k + i1);
  }

  /**
   * Sets stopped, which makes the animation timer tasks return without work. The pause menu opens
   * only when the game menu is closed. The game timer stops either way.
   */
  public final void pauseGame() {
    stopped = true;
    if(!menuOpen)
      paused = true;
    stopGameTimer();
    pendingKey = UNSET;
  }

  /**
   * Acts on the pause menu choice: 0 resumes, 1 shows the controls screen, 2 releases the board
   * and resets the main menu, 3 opens the main menu with info shown. The last three set selection
   * to screenPlay.
   */
  public final void handleSubMenu() {
    switch(subMenuIndex) {
    case 0:
      // Resuming clears stopped as well, so the animation timers continue from where they were
      // halted.
      stopped = false;
      paused = false;
      subMenuIndex = 0;
      startGameTimer();
      return;

    case 1:
      subMenuIndex = 0;
      nextScreen = screenControls;
      selection = screenPlay;
      return;

    case 2:
      subMenuIndex = 0;
      selection = screenPlay;
      nextScreen = screenMenu;
      // The board is released before the main menu is reset, so this screen cannot be resumed
      // afterwards.
      releaseResources();
      dialogs.menu.reset(dialogs.mainMenuItems, dialogs.insidePageImage, BitmapFont.getTranslation(10), "");
      dialogs.menu.scrollOffset = 0;
      dialogs.menu.selectedIndex = 0;

      return;

    case 3:
      subMenuIndex = 0;
      nextScreen = screenMenu;
      selection = screenPlay;
      ((MainMenuScreen)screens[screenMenu]).showingInfo = true;
      dialogs.menu.scrollOffset = 0;
      dialogs.menu.selectedIndex = 0;
     break;
    }
  }

}
