/*
 * Runs a whack-a-mole minigame on top of BaseScreen, with nine holes mapped to keys 1 to 9 where
 * moles rise, stay up and sink. run builds the boards and sprites and allocates the arrays that
 * update, paint and handleKey use, so it must come first. update handles the end-of-round timing
 * and calls updateMoles, which spawns moles and animates each one through its states. handleKey
 * scores a press against the mole's current frame and pushes that mole into the same state
 * machine. The difficulty index selects limits from the per-difficulty arrays. moleUp, activeMoles
 * and the sprites' state fields are shared by all of these methods.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MoleGameScreen
    extends BaseScreen
{
  int[] timeLimits ={2000, 1500, 1000};
  /**
   * Indexed by difficulty; caps how many moles are out at once, counting from spawn until a hit or
   * a timeout.
   */
  byte[] maxActive =new byte[] {1, 3, 5};
  /**
   * Correct hits that win the round, checked in handleKey and again in update.
   */
  byte[] hitsToWin ={15, 20, 25};
  /**
   * Milliseconds a fully risen mole waits before it may change frame; after twice this it sinks,
   * so at difficulty 0 that is 2000 and 4000 ms.
   */
  int[] popDelays ={2000, 900, 500};

  /**
   * Running y coordinate below the board stack, built up in initBoards.
   */
  protected int yOffset = 0;

  private Sprite2 headerSprite;
  private Sprite2 cursorSprite;
  private byte activeMoles;
  private Sprite2[] moleSprites;
  private Sprite2[] hitSprites;
  /**
   * True while a hole's mole is fully up and still shows its target frame; paint draws the hole
   * number only for these.
   */
  private boolean[] moleUp;
  /**
   * Hole origins for the nine holes, indexed 0 to 8 in the same order as keys 1 to 9.
   */
  static final int[] holeX ={4, 32, 132, 9, 58, 108, 24, 45, 101};
  static final int[] holeY ={24, 24, 35, 64, 40, 84, 74, 80, 86};
  /**
   * Where paint draws each hole's number.
   */
  static final int[] labelX ={6, 32+2, 111+4, 11,78, 107+2,19+6, 40+6, 84};
  static final int[] labelY ={4, 4, 20+13, 28+16,38, 65,49+6, 61, 85};
  /**
   * For each hole, entry 0 is the frame a press must meet to score; later entries are frames the
   * mole may switch to, and hitting one of those counts as a mistake.
   */
  static final int[][] targetSteps ={
      {4, 2},{4, 2},{4, 2},
      {4, 2},{4, 2},{4, 2,0},
      {4, 2,0},{4, 2},{4, 2}};
  // direction in which each mole comes out: 2 to the right, 4 upwards, 6 to the left
  static final byte[] riseDirections ={
      4, 4, 6,
      4, 2, 4,
      4, 4, 6
  };
  /**
   * How far each mole is out of its hole, in pixels, from 0 up to its frame's width or height.
   */
  byte[] moleLevel;
  /**
   * Signed step added to moleLevel on each update: +3 while rising, flipped to -3 at the top and
   * back to +3 at the bottom.
   */
  byte[] moleDir;
  /**
   * Paint frames left for message to show; each paint lowers it by one.
   */
  private int messageTimer;
  private String message;

  private static final byte fixedCount = 3;

  public void handleRelease(int keyType)
  {
  }

  /**
   * Stacks three boards from top to bottom and leaves yOffset at the bottom of the stack.
   * boards[2] spans y 0 to 48. boards[1] starts 24 above that bottom, at y 24, and spans 96.
   * boards[0] starts one pixel higher, at 119, and spans 48, so yOffset ends at 167.
   */
  protected void initBoards()
  {
    yOffset =0;
    boards =new Board[3];
    Board bo;
    bo =new Board((byte) 2);
    bo.tileWidth =24;
    bo.tileHeight =24;
    bo.sheetColumns =4;
    bo.sheetRows =2;
    bo.viewWidth = GameCanvas.screenWidth;
    bo.viewHeight =48;
    bo.x =0;
    bo.y =0;
    bo.mapColumns =4;
    bo.mapRows =2;
    bo.setWrapping(false,  true);
    bo.fill(0);
    boards[2] =bo;
    bo =new Board((byte) 7);
    bo.tileWidth =48;
    bo.tileHeight =48;
    bo.sheetColumns =2;
    bo.sheetRows =3;
    bo.mapColumns =3;
    bo.mapRows =2;
    bo.viewWidth = GameCanvas.screenWidth;
    bo.viewHeight =bo.mapRows * bo.tileHeight;
    bo.x =0;
    yOffset =boards[2].viewHeight - 24;
    bo.y =yOffset;
    bo.setWrapping(false,  true);
    bo.fill(0);
    boards[1] =bo;
    bo =new Board((byte) 6);
    bo.tileWidth =48;
    bo.tileHeight =48;
    bo.sheetColumns =1;
    bo.sheetRows =3;
    bo.mapColumns =3;
    bo.mapRows =1;
    bo.viewWidth = GameCanvas.screenWidth;
    bo.viewHeight =bo.tileHeight * bo.mapRows;
    bo.x =0;
    yOffset += boards[1].viewHeight;
    yOffset --;
    bo.y =yOffset;
    bo.setWrapping(false,  true);
    bo.fill(0);
    boards[0] =bo;
    yOffset += boards[0].viewHeight;
  }

  public void paint(Graphics g)
  {
    // Counts paints; its lowest bit makes the start hint blink every other frame.
    frameCounter ++;
    drawBackground(g);
    TextRenderer tr;

    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    g.setColor(0x000000);
    // Dark strip 9 pixels high along the bottom edge; the hint and the dialog icon are placed
    // above it.
    g.fillRect(0, GameCanvas.screenHeight - 9, 
        GameCanvas.screenWidth, 9);
    g.setColor(0);
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    g.fillRect(0, GameCanvas.screenHeight - 9, 
        GameCanvas.screenWidth, 9);
    drawSprites(g);
    tr =canvas.commandFont;
    tr.setClip(0,0,GameCanvas.screenWidth, GameCanvas.screenHeight);
    // number the holes whose mole is up
    for (int c =0; c < moleUp.length; c ++)
    {
      if (moleUp[c])
      {
        // Labels run from 1 to 9, so each one names the key that hits that hole.
        tr.setPosition(labelX[c], labelY[c]);
        tr.drawText(c + 1 + "", g);
      }
    }

    if (messageTimer > 0)
    {
      int wdt =tr.measureText(message);
      messageTimer --;
      // Centres the message at y 63; a 40-pixel message on a 176-pixel screen, for example, starts
      // at x 68.
      tr.setPosition((GameCanvas.screenWidth - wdt) / 2, 63);
      tr.drawText(message,g);
    }
    dialog.paint(g);
    
    // The hint shows only before the round starts, on even frames, and while the dialog icon is
    // visible; it is right-aligned 5 pixels from the edge, above the bottom strip.
    if ((! started) && ((frameCounter & 0x01) == 0)
        && (dialog.icon.visible)
        )
    {
      tr.setClip(0,0,GameCanvas.screenWidth, GameCanvas.screenHeight);
      tr.setPosition(GameCanvas.screenWidth - hintWidth -5,GameCanvas.screenHeight - tr.frameHeight - 4 - 9);
      tr.drawText(hintText,g);
    }
  }

  /**
   * Sprite setup must follow initBoards, because the header is placed from boards[0].startY.
   */
  public void run()
  {
    resetState();
    setState((byte) 0);

    Sprite2 sp;

    // Measured once so that paint can right-align the hint without measuring it every frame.
    hintText =GameCanvas.getText(90);
    hintWidth =canvas.commandFont.measureText(hintText);

    initBoards();
    
    messageTimer =0;
    message ="";
    sp =new Sprite2((byte) 28, false);
    sp.coordMode = 0;
    sp.setPosition(98, 75);
    addSprite(sp, 12);
    sp =new Sprite2((byte) 28, false);
    sp.coordMode = 0;
    sp.setPosition(-30, 68);
    addSprite(sp, 12);
    
    headerSprite =new Sprite2((byte) 33, true);
    headerSprite.coordMode = 0;
    headerSprite.setFrame(0);
    // For any non-negative frame time, -300 keeps now - stateTime at 300 or more, so updateMoles
    // does not blink the cursor before the first key.
    headerSprite.stateTime = - 300;
    
    headerSprite.setPosition(GameCanvas.centerX, boards[0].y+20);

    addSprite(headerSprite, 10);
    
    cursorSprite =new Sprite2((byte) 34, true);
    cursorSprite.coordMode = 0;
    cursorSprite.setFrame(0);
    cursorSprite.visible =false;
    // Subtracting half of both heights from the header's y stacks the cursor on top of the header;
    // handleKey later shifts it left or right by key column.
    cursorSprite.setPosition(headerSprite.x, headerSprite.y - headerSprite.getHeight() / 2 - cursorSprite.getHeight() / 2);
    
    addSprite(cursorSprite, 14);

    activeMoles =0;
    moleLevel =new byte[holeX.length];
    moleDir =new byte[holeX.length];
    moleSprites =new Sprite2[holeX.length];
    hitSprites = new Sprite2[holeX.length];
    moleUp =new boolean[holeX.length];

    // Each mole starts hidden (state -1) at level 0 on its target frame, with clipping on so that
    // only the part out of the hole is drawn.
    for (int c =0; c < moleSprites.length; c ++)
    {
      moleSprites[c] =new Sprite2((byte) 29, false);
      moleSprites[c].coordMode = 0;
      moleSprites[c].setPosition(holeX[c], holeY[c]);
      moleSprites[c].setFrame(targetSteps[c][0]);
      moleSprites[c].clipToBounds =true;
      moleDir[c] =3;
      moleSprites[c].state = -1;
      moleLevel[c] = 0;
      addSprite(moleSprites[c], 10);
      moleUp[c] =false;
      
      hitSprites[c] =new Sprite2((byte) 35, true);
      hitSprites[c].coordMode = 0;
      hitSprites[c].visible =false;
      // Places the hit marker by rise direction from the frame size; for a 20 by 16 frame,
      // direction 2 gives (holeX + 30, holeY + 8) and direction 4 gives (holeX + 10, holeY - 8).
      switch (riseDirections[c])
      {
      case 2:
        hitSprites[c].setPosition((int) (holeX[c] + moleSprites[c].sprite.frameWidths[moleSprites[c].frame]*3/2),
            (int) (holeY[c] + moleSprites[c].sprite.frameHeights[moleSprites[c].frame]/2));
        break;
      case 6:
        hitSprites[c].setPosition((int) (holeX[c] - moleSprites[c].sprite.frameWidths[moleSprites[c].frame]/2),
            (int) (holeY[c] + moleSprites[c].sprite.frameHeights[moleSprites[c].frame]/2));
        break;
      case 4:
        hitSprites[c].setPosition((int) (holeX[c] + moleSprites[c].sprite.frameWidths[moleSprites[c].frame]/2),
            (int) (holeY[c] - moleSprites[c].sprite.frameHeights[moleSprites[c].frame]/2));
        break;
      }
      addSprite(hitSprites[c], 11);
    }
    frameCounter =0;
    endTime =0;

    timer.setTime(0);

    addSprite(timer, 50);
    updateLayers();
    mistakeCount =0;
    correctCount =0;
    setState((byte) 8);
    finished =false;
    GameCanvas.inputActive =false;

  }

  public void handleKey(int keyType)
  {
    long now;
    now =GameCanvas.lastFrameTime;
    // keys 1 to 9 hit the mole in the matching hole
    switch (canvas.keyCode)
    {
    case Canvas.KEY_NUM1:
    case Canvas.KEY_NUM2:
    case Canvas.KEY_NUM3:
    case Canvas.KEY_NUM4:
    case Canvas.KEY_NUM5:
    case Canvas.KEY_NUM6:
    case Canvas.KEY_NUM7:
    case Canvas.KEY_NUM8:
    case Canvas.KEY_NUM9:
      if (finished)
        break;
      // KEY_NUM1 to KEY_NUM9 are the consecutive codes '1' to '9', so KEY_NUM5 gives index 4, the
      // fifth hole.
      byte index =(byte) ((byte) canvas.keyCode - Canvas.KEY_NUM1);
      Sprite2 obj =moleSprites[index];
      // Only a fully risen mole (state 1) can be hit; keys on rising, sinking or empty holes still
      // move the header below.
      if (obj.state == 1)
      {
        // Scores only while the mole still shows its target frame; once updateMoles has swapped
        // the frame, the press is a mistake.
        if (obj.frame == targetSteps[index][0])
        {
          // Reaching hitsToWin ends the round: finished blocks further number keys, and endTime
          // starts the one-second wait in update.
          if (++ correctCount >= hitsToWin[difficulty])
          {
            canvas.effects.play(6, 1);
            finished =true;
            setState((byte) 3);
            endTime =GameCanvas.lastFrameTime;
          }
          else
          {
            messageTimer =6;
            message =GameCanvas.getText(94);
            dialog.showMessage(GameCanvas.getText(84),10,false);
          }
        }
        else
        {
          // The remainder's absolute value is 0 to 16, so this picks one of texts 7 to 23 and
          // shows it for 2500 ms.
          dialog.showMessage(GameCanvas.getText(7 +
              (Math.abs(random.nextInt() % 17))
              ),2500,true);
          messageTimer =6;
          message =GameCanvas.getText(98);
          MidiPlayer.vibrate(100);
          MidiPlayer.reset();
          // Compared with ==, so the round ends exactly when the count reaches the limit; the mole
          // is still knocked down below.
          if (++ mistakeCount == mistakeLimits[difficulty])
          {
            canvas.effects.play(5, 1);
            setState((byte) 3);
            finished =true;
            endTime =GameCanvas.lastFrameTime;
          }
        }
        // A hit mole, right or wrong, goes to state 2 and leaves the active count, freeing a slot
        // for updateMoles to spawn another; its hit marker restarts at frame 0.
        obj.state =2;
        obj.stateTime =now;
        moleUp[index] =false;
        activeMoles --;
        hitSprites[index].setFrame(0);
        hitSprites[index].visible =true;
        hitSprites[index].lastUpdate =now;
      }
      // The left column (keys 1, 4, 7) sets frame 1 with the cursor left of the header, the middle
      // column frame 0 with the cursor centred, and the right column frame 2 with the cursor on
      // the right.
      switch (index % 3)
      {
      case 0:
        headerSprite.setFrame(1);
        cursorSprite.setFrame(1);
        cursorSprite.setPosition(headerSprite.x - headerSprite.getWidth() / 2 - 3, headerSprite.y - headerSprite.getHeight() / 2 - cursorSprite.getHeight() / 2 + 2);
        break;
      case 1:
        headerSprite.setFrame(0);
        cursorSprite.setFrame(0);
        cursorSprite.setPosition(headerSprite.x, headerSprite.y - headerSprite.getHeight() / 2 - cursorSprite.getHeight() / 2);
        break;
      case 2:
        headerSprite.setFrame(2);
        cursorSprite.setFrame(2);
        cursorSprite.setPosition(headerSprite.x + headerSprite.getWidth() / 2 + 3, headerSprite.y - headerSprite.getHeight() / 2 - cursorSprite.getHeight() / 2 + 2);
        break;
      }
      // Restarting stateTime makes updateMoles blink the cursor for the next 300 ms.
      headerSprite.stateTime = now;
      break;
    }
    // Direction keys act only while the dialog runs in state 7.
    switch (keyType)
    {
      case Canvas.UP:
      switch (gameState)
      {
      case 7:
        dialog.scrollUp();
        break;
      }
      break;
      case Canvas.DOWN:
      switch (gameState)
      {
      case 7:
        dialog.scrollDown();
        break;
      }
      break;
      case Canvas.FIRE:
      switch (gameState)
      {
      case 7:
        // FIRE acts only on a 3000 ms dialog when isOnPage(-1) holds. The first such press starts
        // the round: it drops the hint and moves the dialog icon to the bottom left above the
        // strip. It also stops the music and plays effect 3 with loop count 255.
        if (dialog.duration == 3000)
        {
          if (dialog.isOnPage((byte) -1))
          {
            if (! started)
            {
              hintText =null;
              hintWidth =0;
              dialog.hide();
              dialog.icon.setPosition(- ZHoleText.iconWidth / 6, 
                  GameCanvas.screenHeight - ZHoleText.iconHeight - 9);
              MidiPlayer.stopPlayback();
              canvas.effects.play(3, 255);
              MidiPlayer.reset();
              started =true;
            }
            GameCanvas.inputActive =false;
          }
        }
        break;

      }
      break;

    }
  }

  public void update()
  {
    // State -1 skips everything, including mole animation.
    if (gameState != -1)
    {
      switch (gameState)
      {
      case 3:
        // After a round ends, this waits one second past endTime and then chooses state 6 for a
        // win or 5 for a loss; the star needs zero mistakes. setState leaves state 3, so this runs
        // once.
        if (GameCanvas.lastFrameTime - endTime > 1000)
        {
          starEarned =(mistakeCount == 0);

            if (correctCount >= hitsToWin[difficulty])
            {
              setState((byte) 6);
              dialog.showMessage(GameCanvas.getText(79),3000,false);
            }
            else
            {
              setState((byte) 5);
              dialog.showMessage(GameCanvas.getText(80),3000,true);
            }
          
        }
        
        break;
      case 7:
        dialog.update();
        break;
      // State 9 moves straight to state 2 in the same update, showing text 5 and playing effect 0.
      case 9:
        setState((byte) 2);
        dialog.showMessage(GameCanvas.getText(5),3000,false);
        canvas.effects.play(0,1);
        break;
      }
      // Runs in every state but -1; updateMoles itself waits for started.
      updateMoles();
    }
  }

  // mole states: -1 hidden, 0 rising, 1 up, 2 hit, 3 sinking
  private void updateMoles()
  {
    Sprite2 st;
    long now;
    // Nothing moves until FIRE has started the round.
    if (started)
    {
      now =GameCanvas.lastFrameTime;
      // Toggling on each update makes the cursor blink during the 300 ms after a number key, and
      // it stays hidden once the round is finished.
      if (now - headerSprite.stateTime < 300 
          && (! finished)
          )
      {
        cursorSprite.visible =(! cursorSprite.visible);
      }
      else
      {
        cursorSprite.visible =false;
      }
      // At most one mole spawns per update: one random hole is tried, and if its mole is not
      // hidden the chance is lost until the next update.
      if (activeMoles < maxActive[difficulty]
                                  && (! finished)
                                  )
      {
        // The remainder lies in -8 to 8, so its absolute value is a hole index from 0 to 8.
        byte index =(byte) Math.abs(random.nextInt() % holeX.length);
        if (moleSprites[index].state == -1)
        {
          activeMoles ++;
          moleSprites[index].setFrame(targetSteps[index][0]);
          moleDir[index] =3;
          moleSprites[index].state = 0;
        }
      }

      int c;
      // Each moving mole steps 3 pixels per update. For direction 4 with a 20-pixel-high frame,
      // levels go 3, 6 up to 18; then 21 exceeds 20, so it clamps to 20, enters state 1 and
      // reverses. Sinking goes from 17 down to 2; then -1 clamps to 0 and the mole becomes hidden
      // as state -1.
      for (c =0; c < moleSprites.length;c++)
      {
        st =moleSprites[c];
        switch (st.state)
        {
        case 0:
        case 3:
          switch (riseDirections[c])
          {
            case 2:
            {
              byte ly;
              // Levels are bytes, so this stays correct only while a frame size plus 3 stays below
              // 128.
              ly =(byte) (moleLevel[c] + moleDir[c]);
              if (ly > st.sprite.frameWidths[st.frame])
              {
                moleDir[c] =(byte) -moleDir[c];
                ly =(byte) (st.sprite.frameWidths[st.frame]);
                st.state =1;
                st.stateTime =now;
                moleUp[c] =true;
              }
              else if (ly < 0)
              {
                moleDir[c] =(byte) -moleDir[c];
                ly =0;
                st.state =-1;
              }
              moleLevel[c] =ly;
              // The sprite shifts right by the level while the bounds start at holeX plus the
              // frame width and are ly wide, so only the part out of the hole is drawn.
              st.setPosition(holeX[c] + ly, st.y);
              st.boundsX = st.x + st.sprite.frameWidths[st.frame] - ly;
              st.boundsY = st.y;
              st.boundsWidth = ly;
              st.boundsHeight = st.sprite.frameHeights[st.frame];
              break;
            }
            case 4:
            {
              byte ly =(byte) (moleLevel[c] + moleDir[c]);
              if (ly > st.sprite.frameHeights[st.frame])
              {
                moleDir[c] =(byte) -moleDir[c];
                ly =(byte) (st.sprite.frameHeights[st.frame]);
                st.state =1;
                st.stateTime =now;
                moleUp[c] =true;
              }
              else if (ly < 0)
              {
                moleDir[c] =(byte) -moleDir[c];
                ly =0;
                st.state =-1;
              }
              moleLevel[c] =ly;
              st.boundsX = st.x;
              // The bounds cover the ly pixels just above holeY while the sprite rises by ly,
              // clipping away the part still in the hole.
              st.boundsY = holeY[c] - ly;
              st.boundsHeight = ly;
              st.boundsWidth = st.sprite.frameWidths[st.frame];
              st.setPosition(st.x, holeY[c] - ly);
              break;
            }
            case 6:
            {
              byte ly =(byte) (moleLevel[c] + moleDir[c]);
              if (ly > st.sprite.frameWidths[st.frame])
              {
                moleDir[c] =(byte) -moleDir[c];
                ly =(byte) (st.sprite.frameWidths[st.frame]);
                st.state =1;
                st.stateTime =now;
                moleUp[c] =true;
              }
              else if (ly < 0)
              {
                moleDir[c] =(byte) -moleDir[c];
                ly =0;
                st.state =-1;
              }
              moleLevel[c] =ly;
              st.setPosition(holeX[c] - ly, st.y);
              // Mirrors direction 2: the sprite shifts left, and only the ly pixels left of holeX
              // are drawn.
              st.boundsX = holeX[c] - ly;
              st.boundsY = st.y;
              st.boundsWidth = ly;
              st.boundsHeight = st.sprite.frameHeights[st.frame];
              break;
            }
          }
          break;


        case 1:
          {
          // A mole left up for twice popDelays sinks on its own and frees its slot; phase 11
          // re-arms the frame swap for its next rise.
          if ((now - st.stateTime > (popDelays[difficulty] * 2)))
          {
            st.phase =11;
            st.state = 3;
            activeMoles --;
            moleUp[c] =false;
            break;
          }
          else if ((st.phase < 100)
                   && (now - st.stateTime > popDelays[difficulty])
                   )
          {
            st.phase =100;
            if (st.frame == targetSteps[c][0]
                            && random.nextInt() >= 0
                            )
            {
              st.setFrame(targetSteps[c][1+Math.abs(random.nextInt()
                                                       % (targetSteps[c].length - 1))]);
              moleUp[c] =false;
            }
          }
          }
          break;
        // A hit mole stays for 300 ms before sinking; activeMoles was already lowered in
        // handleKey.
        case 2:
          if ((now - st.stateTime > 300))
          {
            st.phase =11;
            st.state = 3;
            moleUp[c] =false;
          }
          break;
        }
        Sprite2 sr =hitSprites[c];
        // The hit marker shows frame 0 for 100 ms, then frame 1 for 100 ms, then hides.
        if (sr.visible
            && (now - sr.lastUpdate > 100))
        {
          sr.lastUpdate =now;
          if (sr.frame > 0)
          {
            sr.visible =false;
          }
          else
            sr.setFrame(1);
        }
      }
    }
  }
}
