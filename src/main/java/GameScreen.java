/*
 * Runs one downhill round: run() lays out two tiled boards, the HUD gauges, a goal, randomly
 * scattered obstacles and hazards and a hidden player, and update() then advances a state machine
 * on player.state each tick while paint() draws the result. The player moves down the field with
 * rising speed and a sideways drift taken from the randomly walking segment value. scrollWorld
 * shifts the boards under it so the player stays near the screen centre. handleAction steers,
 * fires a projectile once the player is in the band near the bottom, and switches on a fivefold
 * speed. When the projectile sequence ends, the player's position against the goal sprite decides
 * the result, which update() shows one second later.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Depends on BaseScreen statics: difficulty indexes every three-entry table below and must be 0, 1
 * or 2, random drives all placement and tilt, and gameState selects what update() and
 * handleAction() do.
 */
public class GameScreen extends BaseScreen
{
    /**
     * Counts vertical scroll steps of boards[0]; boards[1] also moves whenever the counter's value
     * before the change is a multiple of three, so the back layer moves at a third of the speed.
     * It goes negative when scrolling the other way, and negative multiples of three still leave
     * remainder 0.
     */
    private short tileShiftLeft;
    /**
     * Same role as tileShiftLeft, for horizontal steps.
     */
    private short tileShiftRight;
    /**
     * Set to 1 in run(); it multiplies both the fall and the drift in states 1, 2, 5 and 6, while
     * state 3 ignores it.
     */
    private int slope; // speed multiplier, 5 in fast mode

    private static final byte DIFF_PROFILE_A = 3;
    private static final byte DIFF_PROFILE_B = 3;
    private static final byte DIFF_PROFILE_C = 7;
    private static final byte DIFF_PROFILE_D = 3;
    private static final byte PROFILE_COUNT = 3;
    /**
     * Largest distance between the player and the goal centre that the offset gauge shows;
     * updateGauge drags the goal along so it never gets further.
     */
    private static final short LEAN_OFFSET_LIMIT = 500;
    /**
     * Obstacle count is MIN plus abs(random % (RANGE - MIN + 1)), so RANGE is the inclusive
     * maximum: 5 to 8, 8 to 10 or 10 to 13 by difficulty.
     */
    private static final byte[] OBST_COUNT_MIN = new byte[]{5, 8, 10};
    private static final byte[] OBST_COUNT_RANGE = new byte[]{8, 10, 13};
    /**
     * Hazard counts follow the same rule: 5 to 9, 10 to 14 or 15 to 19.
     */
    private static final byte[] HAZ_COUNT_MIN = new byte[]{5, 10, 15};
    private static final byte[] HAZ_COUNT_RANGE = new byte[]{9, 14, 19};
    /**
     * Largest magnitude segment may reach per difficulty; leanStep is this plus one, and the tilt
     * bar is scaled by it.
     */
    private static final byte[] TILT_RANGES = new byte[]{2, 4, 7};
    /**
     * Percent of maxPositions lying above the red zone; maxPositions2 takes the remaining 30, 45
     * or 45 percent.
     */
    private static final byte[] SCROLL_TICK_RATIOS = new byte[]{70, 55, 55};
    /**
     * Pixels one steering key press moves the player sideways: 3, 5 or 8 by difficulty.
     */
    private byte leanStep;
    private byte playerSpeed; // rows the world scrolls per tick
    /**
     * Full scale of the depth gauge: boards[0].y plus its totalHeight, fixed in run().
     */
    private int maxPositions;
    /**
     * Distance to the field bottom at which state 1 turns into state 2, where firing becomes
     * possible; it lies ten gauge pixels above maxPositions2.
     */
    private int leftMaxPosition;
    /**
     * Distance to the field bottom at which state 2 turns into state 3; drawn as the top of the
     * red band.
     */
    private int maxPositions2;
    /**
     * Screen y where the yellow band starts, always SLIDE_TICKS above gaugeY.
     */
    private int gaugeFill;
    /**
     * Screen y of the top of the red band in the depth gauge.
     */
    private int gaugeY;
    /**
     * Arrow beside the tilt bar that points the way segment leans; it is hidden while segment is
     * zero.
     */
    private Sprite2 sliderArrow;
    /**
     * Height of the yellow gauge band and gap below the timer; leftMaxPosition is placed the same
     * ten gauge pixels above maxPositions2.
     */
    private static final int SLIDE_TICKS = 10;
    private Sprite2 goalSprite;
    private Sprite2 crashSprite;
    /**
     * offsetGauge is the strip on which sliderSprite marks the goal offset, depthGauge the column
     * on which depthMarker shows progress, and sliderSprite2 the image the tilt bar is cut from.
     */
    private Sprite2 offsetGauge;
    private Sprite2 depthGauge;
    private Sprite2 sliderSprite;
    private Sprite2 depthMarker;
    private Sprite2 sliderSprite2;
    /**
     * Sideways drift per two ticks, kept within plus or minus TILT_RANGES[difficulty]; random at
     * start, then changed at most once a second by updatePlayer.
     */
    private byte segment;
    /**
     * Signed tilt bar length in pixels; updateGauge moves it one pixel per call toward the length
     * segment asks for, so the bar changes smoothly.
     */
    private byte profile;
    /**
     * Clip rectangle of the tilt bar; paint shows only this part of sliderSprite2's image and
     * outlines it.
     */
    private short slider1X;
    private short slider1Y;
    private short slider1Width;
    private short slider1Height;
    /**
     * A hit obstacle pushes the player back 20 pixels; a hit hazard pushes it 10 and then drops
     * away.
     */
    private Sprite2[] obstacles;
    private Sprite2[] hazards;
    private Sprite2 player;
    /**
     * Animation id loaded from resource 25 and given to the player when it enters state 5.
     */
    private byte movePhase;
    private Sprite2 projectile;
    // horizontal offset of the projectile for each of its frames
    private static byte[] MISSILE_FRAME_SHIFT = {
            0, 0, -18, -40, -50, -55
    };
    /**
     * How far above player.y the projectile is drawn: 15 at firing, 37 once raised, then 2 less
     * each tick in state 7.
     */
    private int projectileY;
    /**
     * Vertical pixels per tick before slope: 3 at start, 1 after firing, one more each tick in
     * state 3, and 0 after a crash.
     */
    private int speed;

    /**
     * Builds the two scroll layers: boards[1], a 6 by 16 back layer at the top, and boards[0], the
     * 8 by 7 playfield, placed lower. Both wrap only vertically. run() calls this before any gauge
     * math that reads boards[0].
     */
    protected void initLanes()
    {
        int slots_ = 6;
        int cellHeight = 32;
        {
            int count_ = 16;
            boards = new Board[2];
            Board b0 = new Board((byte) 5);
            b0.tileWidth = 32;
            b0.tileHeight = cellHeight;
            b0.sheetColumns = 6;
            b0.sheetRows = 6;
            b0.x = 0;
            b0.y = 0;
            b0.mapColumns = slots_;
            b0.mapRows = count_;
            b0.viewWidth = GameCanvas.screenWidth;
            // 16 rows of 32 pixels give 512; boards[0] is placed using this height.
            b0.viewHeight = b0.tileHeight * b0.mapRows;

            b0.setWrapping(false, true);
            b0.fill(0);
            boards[1] = b0;
        }

        {
            Board b = new Board((byte) 0);
            b.tileWidth = 32;
            b.tileHeight = cellHeight;
            b.sheetColumns = 7;
            b.sheetRows = 2;
            b.viewWidth = GameCanvas.screenWidth;
            b.viewHeight = 7 * b.tileHeight;
            b.x = 0;
            // With the sizes above this is 2 * 512 = 1024, so the playfield starts well below the
            // screen and is scrolled up as the player descends.
            b.y = boards[1].viewHeight * 2;
            b.mapColumns = 8;
            b.mapRows = 7;

            b.setWrapping(false, true);
            b.fill(0);
            boards[0] = b;
            // Centres the 256-pixel-wide map horizontally; a 176-pixel screen, for example, starts
            // with a scroll of (256 - 176) / 2 = 40.
            b.scrollTo((b.mapColumns * b.tileWidth - GameCanvas.screenWidth) / 2, 0);
        }
        // Zeroed counters make the first scroll step on each axis also move boards[1].
        tileShiftLeft = 0;
        tileShiftRight = 0;
    }

    /**
     * Draw order: boards and sprites, the three gauge bands, the HUD sprites, the clipped tilt
     * bar, the dialog, the blinking start hint, the bottom strip with Menu, and the Fast label.
     */
    public void paint(Graphics g)
    {
        frameCounter++;
        drawBackground(g);

        drawSprites(g);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0x78c0f8);
        // Blue runs from the gauge top to gaugeFill, yellow fills the next SLIDE_TICKS rows, and
        // red runs from gaugeY to the gauge bottom; gaugeFill is gaugeY minus SLIDE_TICKS, so the
        // bands meet with no gap.
        g.fillRect(depthGauge.x, depthGauge.y, depthGauge.sprite.frameWidths[1], gaugeFill - depthGauge.y);
        g.setColor(0xffff00);
        g.fillRect(depthGauge.x, gaugeFill, depthGauge.sprite.frameWidths[1], SLIDE_TICKS);
        g.setColor(0xc90000);
        g.fillRect(depthGauge.x, gaugeY, depthGauge.sprite.frameWidths[1], depthGauge.getHeight() + depthGauge.y - gaugeY);
        depthGauge.paint(g);
        depthMarker.paint(g);
        offsetGauge.paint(g);
        sliderSprite.paint(g);
        g.setColor(0);

        // One extra pixel each way keeps the outline, which drawRect spans over width plus one and
        // height plus one, inside the clip; the image drawn inside shows only across the bar's
        // current width.
        g.setClip(slider1X, slider1Y, slider1Width + 1, slider1Height + 1);
        g.drawImage(sliderSprite2.sprite.image, sliderSprite2.x + 2, sliderSprite2.y, Graphics.LEFT | Graphics.TOP);
        g.drawRect(slider1X, slider1Y, slider1Width, slider1Height);

        dialog.paint(g);

        // Blinks by drawing only on even frames, and only before the round starts while the dialog
        // icon is visible.
        if (!started && (frameCounter & 1) == 0)
        {
            if (dialog.icon.visible)
            {
                TextRenderer renderer = canvas.commandFont;
                {
                    renderer.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    renderer.setPosition(GameCanvas.screenWidth - hintWidth - 5, GameCanvas.screenHeight - renderer.frameHeight - 4 - 9);
                }
                renderer.drawText(hintText, g);
            }
        }


        g.setColor(0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Black 9-pixel strip along the bottom behind the Menu and Fast labels.
        g.fillRect(0, GameCanvas.screenHeight - 9, GameCanvas.screenWidth, 9);
        TextRenderer g2 = GameCanvas.currentFont;
        int menuWidth = g2.measureText("Menu");
        {
            g2.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g2.setPosition(GameCanvas.screenWidth - menuWidth - 6, GameCanvas.screenHeight - g2.frameHeight);
        }
        g2.drawText("Menu", g);

        // Offered in state 5 until key -1 has set slope to 5.
        if (player.state == 5 && slope != 5)
        {
            TextRenderer renderer = canvas.commandFont;
            {
                renderer.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                renderer.setPosition(6, GameCanvas.screenHeight - renderer.frameHeight);
            }
            renderer.drawText("Fast", g);
        }
    }

    /**
     * Sets up a new round, ending in state 8 with slope 1 and finished cleared. initLanes must
     * come first because the depth limits read boards[0], and those limits must exist before
     * obstacles are placed with them; updateGauge needs player and goalSprite, so it runs after
     * every sprite is built.
     */
    public void run()
    {
        super.resetState();
        BaseScreen.setState((byte) 0);
        hintText = GameCanvas.getText(90);
        hintWidth = canvas.commandFont.measureText(hintText);

        initLanes();

        {
            timer.setTime(0L);
            // The timer sits six digit spacings plus 2 from the left; offsetGauge is placed 20
            // pixels to its right.
            int baseSpriteX = 6 * timer.digitSpacing + 2;
            timer.setPosition(baseSpriteX, 5);
            addSprite(timer, 50);

            depthGauge = new Sprite2((byte) 20, false);
            {
                depthGauge.setPosition(GameCanvas.screenWidth - depthGauge.getWidth() / 2 - 6, 54);
                depthGauge.setFrame(1);
                depthGauge.coordMode = 0;
            }

            offsetGauge = new Sprite2((byte) 20, false);
            {
                offsetGauge.setPosition(baseSpriteX + 20, 5);
                offsetGauge.setFrame(0);
                offsetGauge.coordMode = 0;
            }

            depthMarker = new Sprite2((byte) 24, false);
            {
                depthMarker.setPosition(depthGauge.x + (depthGauge.sprite.frameWidths[1] - depthMarker.getWidth()) / 2, 0);
                depthMarker.setFrame(0);
                depthMarker.coordMode = 0;
            }
            sliderSprite = new Sprite2((byte) 24, false);
            {
                sliderSprite.setPosition(0, offsetGauge.y + (offsetGauge.sprite.frameHeights[0] - sliderSprite.getHeight()) / 2);
                sliderSprite.setFrame(1);
                sliderSprite.coordMode = 0;
            }

            // Three pixels less than the gauge sprite; distances are mapped onto this span.
            int gaugeHeight = depthGauge.getHeight() - 3;

            maxPositions = boards[0].y + boards[0].totalHeight;
            // For example, if maxPositions were 2000 and gaugeHeight 100, difficulty 0 gives
            // maxPositions2 = 2000 * 30 / 100 = 600 and leftMaxPosition = 600 + 2000 * 10 / 100 =
            // 800, and gaugeY falls 30 pixels above the gauge bottom.
            maxPositions2 = maxPositions * (100 - SCROLL_TICK_RATIOS[BaseScreen.difficulty]) / 100;
            leftMaxPosition = maxPositions2 + maxPositions * 10 / gaugeHeight;
            gaugeY = depthGauge.y + depthGauge.getHeight() - gaugeHeight * maxPositions2 / maxPositions;
            gaugeFill = gaugeY - SLIDE_TICKS;
            sliderSprite2 = new Sprite2((byte) 23, false);
            {
                sliderSprite2.coordMode = 0;
                {
                    sliderSprite2.setPosition(GameCanvas.centerX - sliderSprite2.getWidth() / 2, timer.y + timer.getHeight() + SLIDE_TICKS);
                }
            }

            // The result of % keeps the sign of nextInt, so segment starts between -(range - 1)
            // and range - 1, for example -1, 0 or 1 at difficulty 0.
            segment = (byte) (BaseScreen.random.nextInt() % TILT_RANGES[BaseScreen.difficulty]);
            profile = 0;
            slider1Y = sliderSprite2.y;
            // Bar height is two pixels less than the image; updateGauge sets its x and width.
            slider1Height = (short) (sliderSprite2.getHeight() - 2);

            sliderArrow = new Sprite2((byte) 1, false);
            {
                sliderArrow.coordMode = 0;
                {
                    sliderArrow.setPosition(0, sliderSprite2.y + (sliderSprite2.getHeight() - sliderArrow.getHeight()) / 2);
                }
            }
            addSprite(sliderArrow, 50);

            {
                Sprite2 s = new Sprite2((byte) 39, false);
                s.coordMode = 0;
                {
                    s.setPosition(offsetGauge.x + (offsetGauge.getWidth() - s.getWidth()) / 2,
                            sliderSprite.y + sliderSprite.sprite.frameHeights[sliderSprite.frame]);
                }
                addSprite(s, 50);
            }
            {
                Sprite2 s = new Sprite2((byte) 40, false);
                s.coordMode = 0;
                {
                    s.setPosition(sliderSprite2.x + (sliderSprite2.getWidth() - s.getWidth()) / 2,
                            sliderSprite2.y + sliderSprite2.sprite.frameHeights[sliderSprite2.frame]);
                }
                addSprite(s, 50);
            }

            {
                Sprite2 s = new Sprite2((byte) 41, false);
                s.coordMode = 0;
                {
                    s.setPosition(depthMarker.x + depthMarker.sprite.frameWidths[depthMarker.frame],
                            depthGauge.y + (depthGauge.getHeight() - s.getHeight()) / 2);
                }
                addSprite(s, 50);
            }

            // add goal
            goalSprite = new Sprite2((byte) 26, false);
            {
                goalSprite.coordMode = 2;
                // Centred on the bottom row of the playfield, in field coordinates (coordMode 2).
                goalSprite.setPosition((boards[0].totalWidth - goalSprite.getWidth()) / 2, boards[0].totalHeight - goalSprite.getHeight());
            }
            addSprite(goalSprite, 6);

            // add crash indicator
            crashSprite = new Sprite2((byte) 27, false);
            {
                crashSprite.coordMode = 2;
                crashSprite.setPosition(0, boards[0].totalHeight - crashSprite.getHeight());
                // Stays hidden until the player passes the field bottom in state 3; it is then
                // moved under the player.
                crashSprite.visible = false;
            }
            addSprite(crashSprite, 7);

            // Publishes the playfield size through BaseScreen statics.
            BaseScreen.fieldWidth = boards[0].totalWidth;
            BaseScreen.fieldHeight = boards[0].totalHeight;


            // Random count between the per-difficulty bounds explained at OBST_COUNT_MIN.
            obstacles = new Sprite2[OBST_COUNT_MIN[BaseScreen.difficulty] + Math.abs(BaseScreen.random.nextInt() % (OBST_COUNT_RANGE[BaseScreen.difficulty] - OBST_COUNT_MIN[BaseScreen.difficulty] + 1))];

            // Splits the field into one column 2 * horizWidth wide per obstacle; a 256-pixel field
            // with 8 obstacles gives horizWidth 16 and columns 32 wide.
            int horizWidth = BaseScreen.fieldWidth / obstacles.length / 2;
            // vertZero is the field y shown at the screen centre at start. vertByte is the scatter
            // band height: integer division by 3 comes first, so a gap of 1200 between
            // maxPositions and leftMaxPosition gives 400 * 10 = 4000.
            int vertZero = -boards[0].y + GameCanvas.centerY;
            int vertByte = (maxPositions - leftMaxPosition) / 3 * 10;

            for (int j = 0; j < obstacles.length; j++)
            {
                obstacles[j] = new Sprite2((byte) 18, true);
                obstacles[j].coordMode = 3;
                {
                    // x is the column start plus a random value from -(horizWidth - 1) to
                    // horizWidth - 1, so neighbours may overlap near column edges; y lies within
                    // vertByte below vertZero.
                    obstacles[j].setPosition(BaseScreen.random.nextInt() % horizWidth + j * horizWidth * 2, Math.abs(BaseScreen.random.nextInt() % vertByte) + vertZero);
                }
                addSprite(obstacles[j], 8);
            }

            hazards = new Sprite2[HAZ_COUNT_MIN[BaseScreen.difficulty] + Math.abs(BaseScreen.random.nextInt() % (HAZ_COUNT_RANGE[BaseScreen.difficulty] - HAZ_COUNT_MIN[BaseScreen.difficulty] + 1))];
            // Hazards are scattered over a band of the same height directly below the obstacles'
            // band.
            int hazardTop = vertZero + vertByte;
            for (int j = 0; j < hazards.length; j++)
            {
                hazards[j] = new Sprite2((byte) 19, true);
                hazards[j].coordMode = 3;
                {
                    hazards[j].setPosition(BaseScreen.random.nextInt() % horizWidth + j * horizWidth * 2, Math.abs(BaseScreen.random.nextInt() % vertByte) + hazardTop);
                    // Random frame 0 to 4, random facing and random lastUpdate, so the hazards
                    // change frames out of step; state 1 marks a hazard as not yet hit.
                    hazards[j].setFrame(Math.abs(BaseScreen.random.nextInt() % 5));
                    hazards[j].flipped = BaseScreen.random.nextInt() > 0;
                    hazards[j].lastUpdate = Math.abs(BaseScreen.random.nextInt() % 50);
                    hazards[j].state = 1;
                }
                addSprite(hazards[j], 8);
            }

            player = new Sprite2((byte) 21, true);
            {
                // Starts hidden in the horizontal middle; subtracting boards[0].y makes its screen
                // y exactly 60.
                player.setPosition(boards[0].totalWidth / 2, -boards[0].y + 60);
                player.coordMode = 2;
                {
                    player.visible = false;
                    player.state = 1;
                    // A stateTime this far back means the 500 ms hit lockout has already expired
                    // when the timer starts at 0.
                    player.stateTime = -1000L;
                }
            }
            addSprite(player, 10);
            movePhase = BaseScreen.loadResource((byte) 25);

            projectile = new Sprite2((byte) 22, true);
            {
                projectile.coordMode = 2;
                projectile.visible = false;
            }
            addSprite(projectile, 9);

            leanStep = (byte) (TILT_RANGES[BaseScreen.difficulty] + 1);
            speed = 3;
            playerSpeed = (byte) speed;
        }

        // Lays out the gauges once before the first frame is drawn.
        updateGauge();
        updateLayers();
        System.gc();
        BaseScreen.setState((byte) 8);
        BaseScreen.finished = false;
        slope = 1;
        GameCanvas.inputActive = false;
    }

    // directions 0, 1 and 7 scroll one way vertically, 3, 4 and 5 the other;
    // 1, 2 and 3 shift one way horizontally, 5, 6 and 7 the other
    private void scrollWorld(byte b)
    {
        // Each call moves boards[0] by one pixel per axis. Vertical steps stop at two limits:
        // boards[1].y never rises above 0, and the bottom edge of boards[0] never rises above the
        // screen bottom.
        if (b == 0
                || b == 1
                || b == 7)
        {
            if (boards[1].y < 0)
            {
                boards[0].y++;

                if (tileShiftLeft++ % 3 == 0)
                {
                    boards[1].y++;
                }
            }
        }
        else if (b == 4
                || b == 3
                || b == 5)
        {
            // updatePlayer's state 4 scrolls until this check fails, which tells it the playfield
            // bottom is on screen.
            if (boards[0].y + boards[0].viewHeight > GameCanvas.screenHeight)
            {
                boards[0].y--;

                if (tileShiftLeft-- % 3 == 0)
                {
                    boards[1].y--;
                }
            }
        }

        if (b == 2
                || b == 1
                || b == 3)
        {
            // boards[1] follows every third horizontal step by the same counter rule as the
            // vertical moves.
            boards[0].moveLeft();
            if (tileShiftRight++ % 3 == 0)
            {
                boards[1].moveLeft();
            }
        }
        else if (b == 6
                || b == 5
                || b == 7)
        {
            boards[0].moveRight();
            if (tileShiftRight-- % 3 == 0)
            {
                boards[1].moveRight();
            }
        }
    }

    /**
     * Maps key codes to actions, several of them only in particular gameState values. Steering
     * keys 2 and 5 are ignored for 500 ms after a collision stamps player.stateTime.
     */
    public void handleAction(int keyCode)
    {
        switch (keyCode)
        {
            // Fast mode is only possible after firing has put the player in state 5; slope then
            // stays 5 for the rest of the round.
            case -1:
                if (player.state == 5)
                {
                    slope = 5;
                }
                break;
            case 1:
                switch (BaseScreen.gameState)
                {
                    case 7:
                        BaseScreen.dialog.scrollUp();
                        break;
                }
                break;
            case 8:
                switch (BaseScreen.gameState)
                {
                    case 2:
                        // Firing works only in state 2, the stretch between leftMaxPosition and
                        // maxPositions2; state 6 then raises the projectile in updatePlayer.
                        if (player.state == 2)
                        {
                            player.state = 6;
                            projectileY = 15;
                            projectile.setPosition(player.x, player.y - projectileY);
                            projectile.visible = true;
                            // Flipped when segment is positive, which later mirrors the sideways
                            // shifts taken from MISSILE_FRAME_SHIFT.
                            if (segment <= 0)
                            {
                                projectile.flipped = false;
                            }
                            else
                            {
                                projectile.flipped = true;
                            }
                            // The player slows to 1 pixel per tick right after firing.
                            speed = 1;
                        }
                        break;
                    case 7:
                        // Starting needs the start dialog, with duration 3000 and on page -1. The
                        // first confirmation reveals the player, removes the hint, replaces the
                        // music with effect 3 and sets started, so updatePlayer begins moving.
                        if (BaseScreen.dialog.duration == 3000
                                && BaseScreen.dialog.isOnPage((byte) -1))
                        {
                            if (!started)
                            {
                                player.visible = true;
                                hintText = null;
                                hintWidth = 0;
                                BaseScreen.dialog.hide();
                                {
                                    MidiPlayer.stopPlayback();
                                    canvas.effects.play(3, 255);
                                    MidiPlayer.reset();
                                }
                                started = true;
                            }
                            GameCanvas.inputActive = false;
                        }
                        break;
                }
                break;
            case 2:
                if (timer.timeMillis - player.stateTime > 500)
                {
                    if (player.state == 1 || player.state == 2)
                    {
                        // Only states 1 and 2 move the player; in other states the key only turns
                        // the sprite. The current frame is reapplied after the flip changes.
                        player.x -= leanStep;
                    }
                    player.flipped = true;
                    player.setFrame((int) player.frame);
                }
                break;
            case 5:
                if (timer.timeMillis - player.stateTime > 500)
                {
                    if (player.state == 1 || player.state == 2)
                    {
                        player.x += leanStep;
                    }
                    player.flipped = false;
                    player.setFrame((int) player.frame);
                }
                break;
            case 6:
                switch (BaseScreen.gameState)
                {
                    case 7:
                        BaseScreen.dialog.scrollDown();
                        break;
                }
                break;
        }
    }

    public void onStateChange(int stateId)
    {
    }

    /**
     * Per-tick dispatch on gameState: 2 and 7 move the player (7 also advances the dialog), 3
     * waits one second after endTime and then shows the result, and 9 switches to 2 with message
     * 6.
     */
    public void update()
    {
        long now = timer.timeMillis;
        BaseScreen.updateTicks++;
        switch (BaseScreen.gameState)
        {
            case 2:
                updatePlayer();
                break;
            case 3:
                if (GameCanvas.lastFrameTime - endTime > 1000)
                {
                    // State 9 means the player ended inside the goal, and starEarned copies
                    // bonusEarned from the centre-fifth test; any other ending leads to state 5
                    // and message 80.
                    if (player.state == 9)
                    {
                        if (bonusEarned)
                        {
                            starEarned = true;
                        }
                        else
                        {
                            starEarned = false;
                        }
                        BaseScreen.setState((byte) 6);
                        BaseScreen.dialog.showMessage(GameCanvas.getText(79), 3000, false);
                    }
                    else
                    {
                        starEarned = false;
                        BaseScreen.setState((byte) 5);
                        BaseScreen.dialog.showMessage(GameCanvas.getText(80), 3000, true);
                    }
                }
                break;
            case 7:
                {
                    BaseScreen.dialog.update();
                    updatePlayer();
                }
                break;
            case 9:
                BaseScreen.setState((byte) 2);
                BaseScreen.dialog.showMessage(GameCanvas.getText(6), 3000, false);
                canvas.effects.play(0, 1);
                break;
        }
    }

    private void updatePlayer()
    {

        long l = GameCanvas.lastFrameTime;

        // Nothing moves until started is set, and nothing after finished is set by a crash or by
        // the end of the projectile sequence.
        if (started)
        {
            int drift;
            // Splits segment over two ticks so that each pair moves exactly segment pixels;
            // division truncates toward zero, so 5 gives 2 then 3, and -3 gives -1 then -2.
            if ((BaseScreen.updateTicks & 1) == 0)
            {
                drift = segment / 2;
            }
            else
            {
                drift = segment - segment / 2;
            }

            if (!BaseScreen.finished)
            {
                // Distance left between the player and the field bottom; it shrinks as the player
                // moves down.
                int cameraDistance = boards[0].totalHeight - player.y;
                {
                    switch (player.state)
                    {
                        // State advances with depth: 1 turns into 2 below leftMaxPosition, 2 into
                        // 3 below maxPositions2, and 3 into 4 once past the field bottom, while
                        // speed grows by one each tick in state 3.
                        case 1:
                            if (cameraDistance < leftMaxPosition)
                            {
                                player.state = 2;
                            }
                            break;
                        case 2:
                            if (cameraDistance < maxPositions2)
                            {
                                speed++;
                                player.state = 3;
                            }
                            break;
                        case 3:
                            if (cameraDistance < 0)
                            {
                                // Crash: the player is hidden and the crash sprite, already on the
                                // bottom row, is moved across to the player.
                                player.state = 4;
                                speed = 0;
                                crashSprite.setPosition(player.x + crashSprite.getWidth() / 2, crashSprite.y);
                                crashSprite.visible = true;
                                player.visible = false;
                                BaseScreen.dialog.isOnPage((byte) -1);
                            }
                            else
                            {
                                speed++;
                            }
                            break;
                    }
                }
                {
                    switch (player.state)
                    {
                        case 1:
                        case 2:
                        case 5:
                        case 6:
                            {
                                // The camera holds (playerSpeed 0) until the player's screen y
                                // reaches centerY, then scrolls as far as the player moves,
                                // keeping it there; speed 3 with slope 5 scrolls 15 rows per tick.
                                player.y += speed * slope;
                                player.x += drift * slope;
                                if (player.y + boards[0].y < GameCanvas.centerY)
                                {
                                    playerSpeed = 0;
                                }
                                else
                                {
                                    playerSpeed = (byte) (speed * slope);
                                }
                            }
                            // Within 35 pixels of the bottom, any of these states ends the descent
                            // in state 7.
                            if (cameraDistance <= 35)
                            {
                                player.setFrame(1);
                                player.state = 7;
                            }
                            break;
                        // State 3 ignores slope and scrolls only one row per tick while speed
                        // keeps rising, so the player slides down the screen toward the bottom.
                        case 3:
                            playerSpeed = 1;
                            player.y += speed;
                            player.x += drift;
                            break;
                        case 4:
                            playerSpeed = 0;
                            // Scrolls 8 rows per tick until scrollWorld's lower limit holds
                            // boards[0] at the screen bottom, then ends the round in gameState 3
                            // with effect 5; the return skips the rest of this tick.
                            if (boards[0].y + boards[0].viewHeight > GameCanvas.screenHeight)
                            {
                                playerSpeed = 8;
                            }
                            else
                            {
                                canvas.effects.play(5, 1);
                                BaseScreen.setState((byte) 3);
                                BaseScreen.finished = true;
                                endTime = GameCanvas.lastFrameTime;
                                return;
                            }
                            break;
                        case 7:
                            // The projectile is drawn 2 pixels closer to the player each tick.
                            projectileY -= 2;
                            break;
                    }
                }

                // Each step moves boards[0] up one pixel (direction 4) until scrollWorld's lower
                // limit stops it.
                for (int j = 0; j < playerSpeed; j++)
                {
                    scrollWorld((byte) 4);
                }

                {
                    int playerX = player.getScreenX();
                    if (player.state >= 8)
                    {
                        int offset = playerX - GameCanvas.centerX / 3;
                        if (offset > GameCanvas.centerX)
                        {
                            scrollWorld((byte) 6);
                        }
                        else if (offset < GameCanvas.centerX)
                        {
                            scrollWorld((byte) 2);
                        }
                    }
                    else
                    {
                        // The camera closes half the horizontal gap per tick, rounding up: a
                        // player 7 pixels right of centre gets 4 steps of direction 6, leaving 3.
                        if (playerX > GameCanvas.centerX)
                        {
                            int offset = playerX - GameCanvas.centerX;
                            int steps = offset / 2 + (offset & 1);
                            while (steps-- > 0)
                            {
                                scrollWorld((byte) 6);
                            }
                        }
                        else if (playerX < GameCanvas.centerX)
                        {
                            int offset = -(playerX - GameCanvas.centerX);
                            int steps = offset / 2 + (offset & 1);
                            while (steps-- > 0)
                            {
                                scrollWorld((byte) 2);
                            }
                        }
                    }
                }

                switch (player.state)
                {
                    case 1:
                    case 2:
                    case 3:
                    case 6:
                        // Every 200 ms the player cycles through frames 0, 1 and 2, or shows frame
                        // 3 within 500 ms of a hit.
                        if (l - player.lastUpdate > 200)
                        {
                            player.lastUpdate = l;
                            if (timer.timeMillis - player.stateTime > 500)
                            {
                                if (player.frame >= 2)
                                {
                                    player.setFrame(0);
                                }
                                else
                                {
                                    player.setFrame(player.frame + 1);
                                }
                            }
                            else
                            {
                                player.setFrame(3);
                            }
                        }
                        // After firing, the projectile climbs 3 pixels per tick from 15 and
                        // reaches 36 after seven ticks; the player then switches to state 5 with
                        // the movePhase animation, and the projectile to frame 1 at 37.
                        if (player.state == 6)
                        {
                            if (projectileY < 36)
                            {
                                projectileY += 3;
                            }
                            else
                            {
                                player.state = 5;
                                player.setAnimation(movePhase);
                                player.setFrame(2);
                                projectileY++;
                                projectile.setFrame(1);
                            }
                        }
                        projectile.setPosition(player.x, player.y - projectileY);
                        break;
                    case 5:
                        projectile.setPosition(player.x, player.y - projectileY);
                        break;
                    case 7:
                        // Every 250 ms the projectile moves on a frame; once past frame 5 it is
                        // held there and the round ends.
                        if (l - projectile.lastUpdate > 250)
                        {
                            projectile.lastUpdate = l;
                            projectile.setFrame(projectile.frame + 1);
                            if (projectile.frame > 5)
                            {
                                projectile.setFrame(5);
                                BaseScreen.finished = true;
                                BaseScreen.setState((byte) 3);
                                endTime = GameCanvas.lastFrameTime;
                                // Success (state 9) needs the player's screen x strictly inside
                                // the goal's width; the bonus needs the middle fifth. A goal at x
                                // 100, 50 wide, succeeds for 101 to 149 and gives the bonus for
                                // 121 to 129.
                                if (player.getScreenX() < goalSprite.getScreenX() + goalSprite.getWidth()
                                        && player.getScreenX() > goalSprite.getScreenX())
                                {

                                    canvas.effects.play(6, 1);
                                    bonusEarned = false;
                                    player.setFrame(0);
                                    player.state = 9;
                                    if (player.getScreenX() < goalSprite.getScreenX() + 3 * goalSprite.getWidth() / 5
                                            && player.getScreenX() > goalSprite.getScreenX() + 2 * goalSprite.getWidth() / 5)
                                    {
                                        bonusEarned = true;
                                    }
                                }
                                else
                                {
                                    canvas.effects.play(5, 1);
                                    player.state = 10;
                                }
                            }
                        }
                        {
                            // The projectile is offset sideways by its frame's entry in
                            // MISSILE_FRAME_SHIFT, mirrored when flipped.
                            int shift;
                            if (projectile.flipped)
                            {
                                shift = -MISSILE_FRAME_SHIFT[projectile.frame];
                            }
                            else
                            {
                                shift = MISSILE_FRAME_SHIFT[projectile.frame];
                            }
                            projectile.setPosition(player.x + shift, player.y - projectileY);
                        }
                        break;
                }

                // Gauges update on even ticks; segment changes at most once a second, timed by
                // sliderSprite2.stateTime.
                if (BaseScreen.updateTicks % 2 == 0)
                {
                    updateGauge();
                    if (l - sliderSprite2.stateTime > 1000)
                    {
                        sliderSprite2.stateTime = l;
                        if (cameraDistance > leftMaxPosition)
                        {
                            // Away from the bottom, segment gains 0 or 1, undone if its magnitude
                            // would pass TILT_RANGES; nearer the bottom it eases one step toward
                            // zero but stops at -1 or 1.
                            int r = BaseScreen.random.nextInt() & 1;
                            segment += r;
                            if (Math.abs(segment) > TILT_RANGES[BaseScreen.difficulty])
                            {
                                segment -= r;
                            }
                        }
                        else
                        {
                            if (segment < -1)
                            {
                                segment++;
                            }
                            else if (segment > 1)
                            {
                                segment--;
                            }
                        }
                    }
                }
                // Objects drift sideways by the same amount as the player this tick.
                updateObstacles(drift);
            }
        }
    }

    /**
     * Moves, animates and collides the obstacles and hazards for one tick in screen coordinates,
     * with dx the player's drift. A hit pushes the player against its facing and stamps
     * player.stateTime for the 500 ms steering lockout. While the player is below state 5, a hit
     * also shows a random message from texts 7 to 22 and vibrates.
     */
    private void updateObstacles(int dx)
    {
        long now = timer.timeMillis;
        {
            boolean hit = false;

            int climb;
            // Objects rise by (climb + playerSpeed) / 2 per tick: climb is 7 in states 1 and 2, so
            // playerSpeed 3 makes them rise 5 pixels, and 1 in all other states.
            if (player.state != 1 && player.state != 2)
            {
                climb = 1;
            }
            else
            {
                climb = 7;
            }

            int playerTop = player.getScreenY();
            // The hit box covers the top two thirds of the player. It is widened on the left by an
            // object's width and narrowed by margin on both sides, then tested against each
            // object's top-left corner: a player at x 50, 30 wide, hits a 20-wide obstacle whose x
            // is 41 to 69.
            int playerBottom = player.getScreenY() + (player.getHeight() << 1) / 3;
            int margin = 10;
            int playerLeft = player.getScreenX() - obstacles[0].getWidth() + margin;
            int playerRight = player.getScreenX() + player.getWidth() - margin;

            // non-zero while the player is still in play (state below 5)
            int halfNormal = player.state < 5 ? 1 : 0;

            for (int j = 0; j < obstacles.length; j++)
            {
                Sprite2 ob = obstacles[j];
                if (ob.visible)
                {
                    int objX = ob.getScreenX();
                    int objY = ob.getScreenY();

                    // From state 5 on, objects that leave the screen, with 40 pixels of slack on
                    // the left, are hidden for good and skipped after that.
                    if (halfNormal == 0)
                    {
                        if (objX < -40 || objX > GameCanvas.screenWidth || objY > GameCanvas.screenHeight || objY < -ob.getHeight())
                        {
                            ob.visible = false;
                        }
                    }

                    if (ob.visible)
                    {
                        if (objY < playerBottom
                                && objY > playerTop
                                && objX > playerLeft
                                && objX < playerRight)
                        {
                            // The player is pushed 20 pixels against its facing and the obstacle
                            // 10 the other way; an obstacle still overlapping can hit again on a
                            // later tick.
                            player.stateTime = timer.timeMillis;
                            if (player.flipped)
                            {
                                player.x += 20;
                                ob.x -= 10;
                            }
                            else
                            {
                                player.x -= 20;
                                ob.x += 10;
                            }
                            hit = true;
                            if (halfNormal != 0)
                            {
                                player.setFrame(3);
                            }
                        }

                        ob.x += dx;
                        ob.y -= (climb + playerSpeed) / 2;
                    }
                }
            }

            {
                int playerTop2 = player.getScreenY();
                int playerBottom2 = player.getScreenY() + (player.getHeight() << 1) / 3;
                // Hazards use a margin of 3, so their hit box is wider than the obstacles' box.
                margin = 3;
                int playerLeft2 = player.getScreenX() - hazards[0].getWidth() + margin;
                int playerRight2 = player.getScreenX() + player.getWidth() - margin;

                for (int j = 0; j < hazards.length; j++)
                {
                    Sprite2 haz = hazards[j];
                    int objX = haz.getScreenX();
                    int objY = haz.getScreenY();

                    if (halfNormal == 0)
                    {
                        if (objX < -40
                                || objX > GameCanvas.screenWidth
                                || objY > GameCanvas.screenHeight
                                || objY < -haz.getHeight())
                        {
                            haz.visible = false;
                        }
                    }
                    if (haz.visible)
                    {
                        // Every 50 ms frames 0 to 4 loop; frame 5, set by a hit, becomes 6 after
                        // 100 ms, and 6 then stays.
                        if (now - haz.lastUpdate > 50)
                        {
                            haz.lastUpdate = now;
                            if (haz.frame == 4)
                            {
                                haz.setFrame(0);
                            }
                            else if (haz.frame < 5)
                            {
                                haz.setFrame(haz.frame + 1);
                            }
                            else
                            {
                                if (timer.timeMillis - haz.stateTime > 100)
                                {
                                    haz.setFrame(6);
                                }
                            }
                        }

                        if (objY < playerBottom2
                                && objY > playerTop2
                                && objX > playerLeft2
                                && objX < playerRight2)
                        {
                            // The player is pushed 10 pixels, and the hazard is knocked 5 the
                            // other way and turned to travel that way; state 0 marks it as hit.
                            player.stateTime = timer.timeMillis;
                            if (player.flipped)
                            {
                                player.x += 10;
                                haz.x -= 5;
                                haz.flipped = true;
                            }
                            else
                            {
                                player.x -= 10;
                                haz.x += 5;
                                haz.flipped = false;
                            }
                            hit = true;
                            haz.state = 0;
                            haz.setFrame(5);
                            haz.stateTime = timer.timeMillis;
                            if (halfNormal != 0)
                            {
                                player.setFrame(3);
                            }
                        }

                        // Hazards travel 3 pixels per tick along their facing, plus the player's
                        // drift.
                        if (haz.flipped)
                        {
                            haz.x -= 3;
                        }
                        else
                        {
                            haz.x += 3;
                        }
                        haz.x += dx;
                        // Unhit hazards rise like obstacles; hit ones move down by playerSpeed
                        // while on frame 5, and 4 pixels faster after that.
                        if (haz.state != 0)
                        {
                            haz.y -= (climb + playerSpeed) / 2;
                        }
                        else
                        {
                            if (haz.frame == 5)
                            {
                                haz.y += playerSpeed;
                            }
                            else
                            {
                                haz.y += playerSpeed + 4;
                            }
                        }
                    }
                }
            }

            // At most one message per tick, however many objects were hit, and none while the
            // dialog state 7 is active.
            if (hit && halfNormal != 0 && BaseScreen.gameState != 7)
            {
                BaseScreen.dialog.showMessage(GameCanvas.getText(7 + Math.abs(BaseScreen.random.nextInt() % 16)), 1250, true);
                MidiPlayer.vibrate(100);
            }
        }
    }

    /**
     * Lays out the HUD from current positions: the depth marker, the goal offset marker, the tilt
     * bar and its arrow. It runs once from run() and then on even ticks.
     */
    private void updateGauge()
    {
        // player.y - totalHeight is minus the distance left, so the marker sits at (maxPositions -
        // distance) / maxPositions of the gauge height, plus 3; it stops moving within 2 pixels of
        // the gauge bottom.
        int markerY = depthGauge.y + depthGauge.getHeight() * (maxPositions + (player.y - boards[0].totalHeight)) / maxPositions + 3;
        if (markerY < depthGauge.y + depthGauge.getHeight() - 2)
        {
            depthMarker.setPosition(depthMarker.x, -depthGauge.sprite.frameHeights[0] / 2 + markerY);
        }
        int offset = player.x - (goalSprite.x + goalSprite.getWidth() / 2);
        // Beyond 500 pixels, the goal is moved so its centre stays exactly 500 from the player:
        // player.x 900 with the goal centre at 300 drags the centre to 400.
        if (offset > LEAN_OFFSET_LIMIT)
        {
            offset = LEAN_OFFSET_LIMIT;
            goalSprite.x = (short) (-offset - goalSprite.getWidth() / 2 + player.x);
        }
        else if (offset < -LEAN_OFFSET_LIMIT)
        {
            offset = -LEAN_OFFSET_LIMIT;
            goalSprite.x = (short) (-offset - goalSprite.getWidth() / 2 + player.x);
        }
        short markerWidth = sliderSprite.sprite.frameWidths[1];
        int halfRange = (offsetGauge.getWidth() - markerWidth) / 2;
        // Maps plus or minus 500 onto the strip: with halfRange 30, an offset of 250 puts the
        // marker 15 pixels right of centre.
        offset = halfRange * offset / LEAN_OFFSET_LIMIT;
        sliderSprite.setPosition(offsetGauge.x + halfRange + offset, sliderSprite.y);
        // Target bar length is segment's share of TILT_RANGES times half the inner image width,
        // evaluated left to right: a 64-pixel image, segment 1 and range 2 give 1 * 60 / 2 / 2 =
        // 15.
        offset = segment * (sliderSprite2.getWidth() - 4) / 2 / TILT_RANGES[BaseScreen.difficulty];
        if (profile < offset)
        {
            profile++;
        }
        else if (profile > offset)
        {
            profile--;
        }

        // A negative length extends left from the bar centre and a positive one right; at zero a
        // 1-pixel bar is still drawn at the centre.
        slider1Width = (short) Math.abs(profile);
        if (profile < 0)
        {
            slider1X = (short) (sliderSprite2.x + sliderSprite2.getWidth() / 2 - slider1Width);
        }
        else if (profile > 0)
        {
            slider1X = (short) (sliderSprite2.x + sliderSprite2.getWidth() / 2);
        }
        else
        {
            slider1X = (short) (sliderSprite2.x + sliderSprite2.getWidth() / 2);
            slider1Width = 1;
        }
        sliderArrow.visible = true;
        // The arrow follows segment's sign rather than profile's, so it points the new way at once
        // while the bar catches up: frame 2 on the left, frame 6 on the right, hidden at zero.
        if (segment < 0)
        {
            sliderArrow.setFrame(2);
            sliderArrow.setPosition(slider1X - sliderArrow.getWidth() - 2, sliderArrow.y);
        }
        else if (segment > 0)
        {
            sliderArrow.setFrame(6);
            sliderArrow.setPosition(slider1X + slider1Width + 2, sliderArrow.y);
        }
        else
        {
            sliderArrow.visible = false;
        }
    }
}
