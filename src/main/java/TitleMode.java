/*
 * Runs a timed prompt game: a state from 0 to 5 is chosen through a transition table and announced
 * through the dialog and a sprite, and the player answers with number keys 1 to 6. run sets
 * everything up with pendingAction at -1, and a confirming key in dialog state 7 starts play.
 * After that, update calls checkAutoAdvance, which either times out the open prompt or, 200 ms
 * after a correct answer, calls pickNextState. Answers and timeouts go through onEvent, which
 * counts results against per-difficulty limits, and through updateReels, whose rightward reel
 * shift makes update scroll the three boards.
 */
import javax.microedition.lcdui.Graphics;

public class TitleMode extends BaseScreen
{
    /**
     * Four reel sprites spaced 30 px apart; reel 2 also shows the state being left, and its x
     * drives board scrolling.
     */
    Sprite2[] reels;
    /**
     * Screen offset of reel 2 from boards[0].scrollX at setup; update scrolls the boards whenever
     * the offset grows past it.
     */
    int scrollThreshold;
    /**
     * Running y used to stack the boards; it ends at the bottom edge of boards[0].
     */
    protected int layoutY;
    // States that may follow each state
    private byte[][] nextStates = {{1, 4}, {0, 2, 4}, {1, 4}, {4}, {0}, {4}};
    /**
     * Current state index from 0 to 5, used as a row of nextStates, as a reel frame and as the
     * expected key code minus 49.
     */
    private int state;
    /**
     * -1 while an answer is awaited, otherwise the last code onEvent accepted: 100 for correct,
     * 666 for wrong.
     */
    private int pendingAction;
    /**
     * spinCount counts picks made from state 4, and spinPhase steps through the forced 3/5
     * sequence in pickNextState.
     */
    private byte spinCount;
    private byte spinPhase;
    private long lastActionTime;
    private long nextActionTime;
    /**
     * Prompts picked so far; the first two get a 3000 ms answer window instead of the difficulty
     * limit.
     */
    private int actionCount;
    /**
     * Number of paint calls the result message stays on screen; paint counts it down.
     */
    private int messageTimer;
    private String message;
    /**
     * Answer time in ms and correct answers needed to win, both indexed by BaseScreen.difficulty.
     */
    private int[] timeLimits = {2000, 1500, 1000};
    private int[] countLimits = {20, 30, 40};
    Sprite2 mainSprite;

    protected void initBoards()
    {
        layoutY = 0;
        boards = new Board[3];

        // Boards are stacked downward with overlaps: boards[2] at y 0, boards[1] at 48 - 8 = 40,
        // boards[0] at 40 + 48 - 16 = 72, leaving layoutY at 144.
        Board bottomBoard = new Board((byte) 2);
        bottomBoard.tileWidth = 24;
        bottomBoard.tileHeight = 24;
        bottomBoard.sheetColumns = 4;
        bottomBoard.sheetRows = 2;
        bottomBoard.viewWidth = GameCanvas.screenWidth;
        bottomBoard.viewHeight = 48;
        bottomBoard.x = 0;
        bottomBoard.y = 0;
        bottomBoard.mapColumns = 4;
        bottomBoard.mapRows = 2;
        bottomBoard.setWrapping(false, true);
        bottomBoard.fill(0);
        boards[2] = bottomBoard;

        Board middleBoard = new Board((byte) 3);
        middleBoard.tileWidth = 24;
        middleBoard.tileHeight = 24;
        middleBoard.sheetColumns = 4;
        middleBoard.sheetRows = 7;
        middleBoard.viewWidth = GameCanvas.screenWidth;
        middleBoard.viewHeight = 48;
        middleBoard.x = 0;
        layoutY = boards[2].viewHeight - 8;
        middleBoard.y = layoutY;
        middleBoard.mapColumns = 10;
        middleBoard.mapRows = 2;
        middleBoard.setWrapping(false, true);
        middleBoard.fill(1);
        boards[1] = middleBoard;
        middleBoard.scrollTo(240, 0);

        int button = 1;
        Board topBoard = new Board((byte) 4);
        topBoard.tileWidth = 24;
        topBoard.tileHeight = 24;
        topBoard.sheetColumns = 3;
        topBoard.sheetRows = 3;
        topBoard.viewWidth = GameCanvas.screenWidth;
        topBoard.viewHeight = 72;
        topBoard.x = 0;
        layoutY += boards[1].viewHeight;
        if (button == 0)
        {
            layoutY -= 4;
        }
        else
        {
            layoutY -= 16;
        }

        topBoard.y = layoutY;
        topBoard.mapColumns = 8;
        topBoard.mapRows = 3;
        topBoard.setWrapping(false, true);
        topBoard.fill(button);
        topBoard.scrollTo(132, 0);
        boards[0] = topBoard;
        layoutY += boards[0].viewHeight;
    }

    public void run()
    {
        this.resetState();
        BaseScreen.setState((byte) 0);
        this.initBoards();
        hintText = GameCanvas.getText(90);
        hintWidth = canvas.commandFont.measureText(hintText);
        spinCount = 0;
        spinPhase = 0;
        mainSprite = new Sprite2((byte) 32, true);
        mainSprite.coordMode = 0;
        // Starts hidden 18 px above the top board; pickNextState shows it with the prompt's frame.
        mainSprite.setPosition(GameCanvas.centerX, boards[0].y - 18);
        mainSprite.visible = false;
        mainSprite.setFrame(0);
        this.addSprite(mainSprite, 50);
        actionCount = 0;
        messageTimer = 0;
        message = "";
        int spacing = 30;
        reels = new Sprite2[4];
        // Centers the reel row on screen in board coordinates: on a 176 px wide screen, startX is
        // scrollX + (176 - 90) / 2 = scrollX + 43.
        int startX = boards[0].scrollX + (GameCanvas.screenWidth - (reels.length - 1) * spacing) / 2;

        for (int index = 0; index < reels.length; ++index)
        {
            reels[index] = new Sprite2((byte) 10, true);
            reels[index].setPosition(startX + spacing * index, reels[index].getHeight() / 2 - 2);
            reels[index].coordMode = 2;
            this.addSprite(reels[index], 10);
        }

        // Taken after the reels are placed, so scrolling stays idle until updateReels moves them
        // right.
        scrollThreshold = reels[2].x - boards[0].scrollX;
        timer.setTime(0L);
        this.addSprite(timer, 50);
        System.gc();
        BaseScreen.setState((byte) 8);
        BaseScreen.finished = false;
        pendingAction = -1;
        GameCanvas.inputActive = false;
    }

    public void handleKey(int key)
    {
        // Number keys 1 to 6 choose a state
        switch (canvas.keyCode)
        {
            // Key codes 49 to 54 are the characters '1' to '6', so subtracting 49 gives the state
            // index the key names.
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
                // Answers count only after play has started and while a prompt is open, so further
                // keys before the next prompt are ignored.
                if (started && pendingAction == -1)
                {
                    if (state == canvas.keyCode - 49)
                    {
                        this.onEvent(100, false);
                    }
                    else
                    {
                        this.onEvent(666, false);
                    }

                    // updateReels runs after onEvent so it sees the new pendingAction;
                    // nextActionTime starts the 200 ms pause before the next prompt.
                    this.updateReels();
                    nextActionTime = timer.timeMillis;
                    GameCanvas.inputActive = false;
                }
                break;
        }

        switch (key)
        {
            case 1:
                switch (BaseScreen.gameState)
                {
                    case 7:
                        BaseScreen.dialog.scrollUp();
                }
                break;
            case 6:
                switch (BaseScreen.gameState)
                {
                    case 7:
                        BaseScreen.dialog.scrollDown();
                }
                break;
            case 8:
                switch (BaseScreen.gameState)
                {
                    case 7:
                        // Starting play sets pendingAction to 100 with nextActionTime 200, so
                        // checkAutoAdvance picks the first prompt, a successor of state 0, once
                        // the timer passes 400 ms.
                        if (BaseScreen.dialog.duration == 3000 && BaseScreen.dialog.isOnPage((byte) -1))
                        {
                            if (!started)
                            {
                                BaseScreen.dialog.hide();
                                BaseScreen.dialog.icon.setPosition(-1 * ZHoleText.iconWidth / 6, GameCanvas.screenHeight - ZHoleText.iconHeight - 20);
                                hintText = GameCanvas.getText(77);
                                hintWidth = GameCanvas.menuFont.measureText(hintText);
                                nextActionTime = 200L;
                                state = 0;
                                pendingAction = 100;
                                started = true;

                                MidiPlayer.stopPlayback();

                                canvas.effects.play(2, 255);

                                MidiPlayer.reset();
                            }

                            GameCanvas.inputActive = false;
                        }
                }
        }
    }

    private void onEvent(int event, boolean timedOut)
    {
        // Only codes 100 and 666 reach the pendingAction assignment after the switch; any other
        // code returns first.
        switch (event)
        {
            case 100:
                // Reaching countLimits ends the round in state 3, but the success message and
                // sprite change below still run.
                correctCount++;

                if (correctCount >= countLimits[BaseScreen.difficulty])
                {
                    canvas.effects.play(6, 1);
                    BaseScreen.setState((byte) 3);
                    BaseScreen.finished = true;
                    endTime = GameCanvas.lastFrameTime;
                }

                BaseScreen.dialog.showMessage(GameCanvas.getText(84), 10, false);
                mainSprite.visible = false;
                // Moves the sprite from the prompt's even frame (state + 1) * 2 to the odd frame
                // after it.
                mainSprite.setFrame(mainSprite.frame + 1);
                messageTimer = 6;
                message = GameCanvas.getText(94);
                break;

            case 666:
                ++mistakeCount;
                // Hitting the mistake limit ends the round and skips the message, but the break
                // only leaves the switch, so pendingAction is still set to 666.
                if (mistakeCount >= mistakeLimits[BaseScreen.difficulty])
                {
                    canvas.effects.play(5, 1);
                    BaseScreen.setState((byte) 3);
                    BaseScreen.finished = true;
                    endTime = GameCanvas.lastFrameTime;
                    break;
                }

                // Math.abs of nextInt() % 16 lies between 0 and 15, so one of texts 7 to 22 is
                // shown.
                BaseScreen.dialog.showMessage(GameCanvas.getText(7 + Math.abs(BaseScreen.random.nextInt() % 16)), (int) 2500, true);

                MidiPlayer.vibrate(100);

                messageTimer = 6;
                if (timedOut)
                {
                    message = GameCanvas.getText(95);
                    break;
                }

                message = GameCanvas.getText(96);
                break;

            default:
                return;
        }

        pendingAction = event;
    }

    public void keyReleased(int key)
    {
    }

    public void paint(Graphics graphics)
    {
        ++BaseScreen.frameCounter;
        this.drawBackground(graphics);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, GameCanvas.screenHeight - 20, GameCanvas.screenWidth, 20);
        graphics.setColor(13619408);
        int stripHeight = 12;
        graphics.fillRect(0, GameCanvas.screenHeight - 20 - stripHeight, GameCanvas.screenWidth, stripHeight);
        this.drawSprites(graphics);
        BaseScreen.dialog.paint(graphics);

        TextRenderer font;
        // The hint blinks every other frame
        if (!started && (BaseScreen.frameCounter & 1L) == 0L && BaseScreen.dialog.icon.visible)
        {
            font = canvas.commandFont;
            font.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            font.setPosition(GameCanvas.screenWidth - hintWidth - 5, GameCanvas.screenHeight - font.frameHeight - 4 - 9);
            font.drawText(hintText, graphics);
        }

        if (started)
        {
            font = GameCanvas.menuFont;
            int labelX = GameCanvas.centerX - font.frameHeight / 2;
            int hintY = boards[0].y - 22;
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            font.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            // The prompt hint is centered above the top board only while an answer is awaited.
            if (pendingAction == -1)
            {
                font.setPosition((GameCanvas.screenWidth - hintWidth) / 2, hintY - font.frameHeight - 9);
                font.drawText(hintText, graphics);
            }

            // Shown for messageTimer paint calls, which onEvent sets to 6 after each answer.
            if (messageTimer > 0)
            {
                int messageWidth = font.measureText(message);
                --messageTimer;
                font.setPosition((GameCanvas.screenWidth - messageWidth) / 2, 25);
                font.drawText(message, graphics);
            }
        }
    }

    public void update()
    {
        if (BaseScreen.gameState != -1)
        {
            long now = timer.timeMillis;
            switch (BaseScreen.gameState)
            {
                case 2:
                    this.checkAutoAdvance();
                    break;
                // Waits 1000 ms after the round ended, then switches to 6 when the win count was
                // reached exactly or to 5 when the mistake limit was reached exactly; starEarned
                // requires zero mistakes.
                case 3:
                    if (GameCanvas.lastFrameTime - endTime > 1000)
                    {
                        starEarned = mistakeCount == 0;
                        if (correctCount == countLimits[BaseScreen.difficulty])
                        {
                            BaseScreen.setState((byte) 6);
                            BaseScreen.dialog.showMessage(GameCanvas.getText(79), 3000, false);
                        }
                        else if (mistakeCount == mistakeLimits[BaseScreen.difficulty])
                        {
                            BaseScreen.setState((byte) 5);
                            BaseScreen.dialog.showMessage(GameCanvas.getText(80), 3000, true);
                        }
                    }
                    break;
                case 7:
                    BaseScreen.dialog.update();
                    this.checkAutoAdvance();
                    break;
                case 9:
                    BaseScreen.setState((byte) 2);
                    BaseScreen.dialog.showMessage(GameCanvas.getText(2), 3000, false);
                    canvas.effects.play(0, 1);
            }
        }

        // Boards scroll while reel 2 sits further right of boards[0].scrollX than at setup; board
        // i moves i + 1 steps per update, so boards[2] moves three times as far as boards[0].
        if (reels[2].x - boards[0].scrollX > scrollThreshold)
        {
            for (int boardIndex = 0; boardIndex < boards.length; ++boardIndex)
            {
                // Deeper boards scroll more steps per update
                for (int step = 0; step <= boardIndex; ++step)
                {
                    boards[boardIndex].moveRight();
                }
            }
        }
    }

    private void checkAutoAdvance()
    {
        long now = timer.timeMillis;

        if (pendingAction == -1)
        {
            // After the first two prompts the limit is timeLimits for the difficulty, for example
            // 1500 ms on difficulty 1; before that it is 3000 ms. A timeout is counted as a
            // mistake.
            if (now - lastActionTime > timeLimits[BaseScreen.difficulty] && actionCount > 1
                    || now - lastActionTime > 3000 && actionCount <= 1)
            {
                nextActionTime = now;
                this.onEvent(666, true);
                this.updateReels();
            }
        }
        else if ((pendingAction == 100 || BaseScreen.gameState == 2) && now - nextActionTime > 200)
        {
            messageTimer = 0;
            this.pickNextState();
            ++actionCount;
            lastActionTime = now;
        }
    }

    private void pickNextState()
    {
        // Reel 2 shows the state being left before the new one is chosen.
        reels[2].setFrame(state);
        // Picks a successor uniformly at random: from state 1, each of 0, 2 and 4 is equally
        // likely.
        int choice = Math.abs(BaseScreen.random.nextInt() % nextStates[state].length);
        byte next = nextStates[state][choice];

        // After more than three picks from state 4, the next six picks from state 4 are forced to
        // 3, 5, 3, 5, 3, 5; since 3 and 5 lead only back to 4, state 4 alternates with 3 and 5
        // until spinPhase passes 5 and both counters reset.
        if (state == 4)
        {
            ++spinCount;
            if (spinCount > 3)
            {
                if (spinPhase > 5)
                {
                    spinCount = 0;
                    spinPhase = 0;
                }
                else
                {
                    if (spinPhase == 0)
                    {
                        next = 3;
                    }
                    else
                    {
                        switch (state)
                        {
                            case 3:
                            case 5:
                                next = 4;
                                break;
                            case 4:
                                if ((spinPhase & 1) == 0)
                                {
                                    next = 3;
                                }
                                else
                                {
                                    next = 5;
                                }
                        }
                    }

                    ++spinPhase;
                }
            }
        }

        state = next;
        // Opens the new prompt: pendingAction -1 re-enables keys and the timeout, and the sprite
        // shows frame (state + 1) * 2 with text 62 + state.
        pendingAction = -1;
        mainSprite.setFrame((state + 1) * 2);
        mainSprite.visible = true;
        BaseScreen.dialog.showNextText(GameCanvas.getText(62 + next), 3000, false);
    }

    private void updateReels()
    {
        int offsetX = 0;

        // After a correct answer in state 3 or 5, every reel shifts 6 px right, which pushes reel
        // 2 past scrollThreshold and starts board scrolling; after a wrong answer reel 2 shows
        // frame 6 and no reel moves.
        if ((state == 3 || state == 5) && pendingAction != 666)
        {
            offsetX = 6;
        }

        for (int index = 0; index < reels.length; ++index)
        {
            if (index == 2 && pendingAction == 666)
            {
                reels[index].setFrame(6);
            }
            else
            {
                reels[index].setFrame(state);
                reels[index].x += offsetX;
            }
        }
    }
}
