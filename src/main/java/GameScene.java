/*
 * Runs a timing-and-keypad mini-game over a scrolling three-layer background. run builds the
 * boards, the timing bar and a track of commands parsed from levelData, and update then drives
 * each frame. In each frame updateMarker moves the marker and enforces time limits, while
 * handleAction turns digit keys and fire presses into endRound results. endRound scores a round
 * and then either replays the entry through beginRound or moves on through advanceTrack. The new
 * actor's x is copied into actorX, which makes update scroll the boards. The state field is shared
 * by all of these: it is -1 while a round waits for input, 100 after a success and 666 after a
 * failure.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameScene extends BaseScreen
{
	protected int stripOffset;
	protected Sprite2 [] actors;
	protected int scrollBase;
	protected int actorX;
	protected byte activeIndex;
	protected byte[] track;
	protected int trackPos;
	/**
	 * Milliseconds allowed for a digit answer, indexed by difficulty.
	 */
	private int[] timeLimits = { 2000, 1500, 1000, };
	private int targetDigit;
	private int state;
	private long stateStartTime;
	private long resultTime;
	private boolean inLeftZone;
	private boolean inRightZone;
	/**
	 * Set to 0 once fire has hit inside a zone, 2 while the marker is inside a zone without a hit,
	 * and 1 otherwise; leaving a zone while it is 2 fails the round.
	 */
	private int phase;
	private boolean awaitingInput;
	private long lastMoveTime;
	/**
	 * Pixels per marker move; the sign is the direction, and it flips at the bar ends.
	 */
	private int markerStep = 4;
	private int leftZoneX;
	private int rightZoneX;
	private int markerX;
	private int barWidth;
	private int barX;
	private int barY;
	private int zoneWidth;
	private int markerWidth;
	private Sprite2 leftArrow;
	private Sprite2 rightArrow;
	private Sprite2 targetArrow;
	private int messageTimer;
	private String message;
	/**
	 * Counts parallax scroll steps; update moves a board only when this count is a multiple of
	 * that board's index plus one.
	 */
	protected byte scrollSteps;

	/**
	 * Stacks the three boards top to bottom: boards[2] at y 0, boards[1] at 48 - 8 = 40 and
	 * boards[0] at 40 + 48 - 5 = 83, so each layer overlaps the one above it; stripOffset ends at
	 * 83 + 72 = 155, the bottom of the lowest layer.
	 */
	protected void initBoards()
	{
		stripOffset = 0;
		boards = new Board[3];
		boards[2] =  new Board((byte)2);
		boards[2].tileWidth = 24;
		boards[2].tileHeight = 24;
		boards[2].sheetColumns = 4;
		boards[2].sheetRows = 2;
		boards[2].viewWidth = GameCanvas.screenWidth;
		boards[2].viewHeight = 48;
		boards[2].x = 0;
		boards[2].y = 0;
		boards[2].mapColumns = 4;
		boards[2].mapRows = 2;
		boards[2].setWrapping(false, true);
		boards[2].fill(0);

		boards[1] =  new Board((byte)3);
		boards[1].tileWidth = 24;
		boards[1].tileHeight = 24;
		boards[1].sheetColumns = 4;
		boards[1].sheetRows = 7;
		boards[1].viewWidth = GameCanvas.screenWidth;
		boards[1].viewHeight = 48;
		boards[1].x = 0;
		stripOffset = boards[2].viewHeight - 8;
		boards[1].y = stripOffset;
		boards[1].mapColumns = 10;
		boards[1].mapRows = 2;
		boards[1].setWrapping(false, true);
		boards[1].fill(0);
		boards[1].scrollTo(240, 0);

		boards[0] =  new Board((byte)4);
		boards[0].tileWidth = 24;
		boards[0].tileHeight = 24;
		boards[0].sheetColumns = 3;
		boards[0].sheetRows = 3;
		boards[0].viewWidth = GameCanvas.screenWidth;
		boards[0].viewHeight = 72;
		boards[0].x = 0;
		stripOffset += boards[1].viewHeight;
		// type is fixed at 0, so the 5-pixel overlap branch is taken and fill receives 0.
		int type = 0;
		if((type == 0))
			stripOffset -= 5;
		else
			stripOffset -= 16;

		boards[0].y = stripOffset;
		boards[0].mapColumns = 8;
		boards[0].mapRows = 3;
		boards[0].setWrapping(false, true);
		boards[0].fill(type);
		boards[0].scrollTo(132, 0);
		stripOffset += boards[0].viewHeight;
	}

	// Track layout per difficulty: the first byte is the track length; from index 2 on,
	// segments are -1, 11 or 14 followed by a count, -10 plus a repeat count opens a loop
	// and -20 closes it
	private byte[][] levelData = 
	{
		{
			25, 2, 14, 10, 11, 3, -10, 2, 14, 3, 
			-1, 1, 14, 2, -20
		},
		{
			43, 10, 14, 3, -10, 4, 
			-1, 1, 14, 3, -20, 11, 
			3, 14, 3, -10, 6, -1, 1, 14, 
			2, -20
		},
		{ 
			59, 20, 14, 1, -10, 10, -1, 1,
			14, 2, -20, 11, 3, 14, 2, -10, 10,
			-1, 1, 14, 1, -20, 14, 3
		},
	};
	/**
	 * endRound sets this to the actor's frame just before the failure pose replaces it.
	 */
	private byte lastFrameIndex;

	/**
	 * Initialize the level track and place actors before the round begins
	 */
	public void run()
	{
		resetState();
		
		BaseScreen.setState((byte)0);
		initBoards();
		hintText = GameCanvas.getText(90);
		hintWidth = canvas.commandFont.measureText(hintText);
		inLeftZone = false;
		inRightZone = false;
		
		// Prepare input and control values for the mini-game
		phase = 1;
		GameCanvas.idleTicks = 20;
		awaitingInput = false;
		messageTimer = 0;
		message = "";
		barWidth = 50;
		barX = (GameCanvas.screenWidth - barWidth) / 2;
		// The bar sits 17 pixels above the lowest board.
		barY = boards[0].y - 17;
		switch (BaseScreen.difficulty)
		{
		case 0:
			// With barWidth 50, zones are 12 pixels wide on difficulties 0 and 1 and 8 pixels on
			// difficulty 2.
			zoneWidth = 3 * barWidth / 12;
			break;
		case 1:
			zoneWidth = 3 * barWidth / 12;
			break;
		case 2:
			zoneWidth = 2 * barWidth / 12;
			break;
		}
		markerWidth = 2;
		// The zones split the rest of the bar into three equal gaps: at difficulty 0 the gap is
		// (50 - 24) / 3 = 8, so the left zone starts 8 pixels into the bar and the right zone at 8
		// + 12 + 8 = 28.
		leftZoneX = barX + (barWidth - 2 * zoneWidth) / 3;
		rightZoneX = leftZoneX + zoneWidth + (barWidth - 2 * zoneWidth) / 3;
		markerX = barX;
		
		// Initialize UI sprites used to display marker positions
		leftArrow = new Sprite2((byte)30, true);
		leftArrow.coordMode = 0;
		leftArrow.setPosition(GameCanvas.centerX, barY - 17);
		leftArrow.visible = false;
		leftArrow.setFrame(0);
		
		rightArrow = new Sprite2((byte)31, true);
		rightArrow.coordMode = 0;
		rightArrow.setPosition(GameCanvas.centerX, barY - 30);
		rightArrow.visible = false;
		rightArrow.setFrame(0);
		
		targetArrow = new Sprite2((byte)32, true);
		targetArrow.coordMode = 0;
		targetArrow.setPosition(GameCanvas.centerX, boards[0].y - 20);
		targetArrow.visible = false;
		targetArrow.setFrame(0);
		addSprite(targetArrow, 50);

		// Create player actors and place them at the start of the track
		int rightPadding = 13;
		int yOffset = -7;
		int offsetB = 35;
		// actorX starts 13 pixels left of the screen centre, in board coordinates.
		actorX = boards[0].scrollX + GameCanvas.centerX - rightPadding;
		actors = new Sprite2 [2];
		Sprite2 actorA = new Sprite2((byte)13, false);
		actorA.coordMode = 2;
		actorA.setPosition(actorX, yOffset);
		
		actorA.setFrame(1);
		actors[0] = actorA;
		addSprite(actorA, 10);
		
		activeIndex = 0;
		Sprite2 actorB = new Sprite2((byte)12, false);
		actorB.coordMode = 2;
		actorB.setPosition(actorX, yOffset + offsetB);
		// actorB plays the 11 entries and stays hidden until advanceTrack switches to it.
		actorB.visible = false;
		actors[1] = actorB;
		addSprite(actorB, 10);
		
		// Remember the initial distance between the actor and the scrolled view
		scrollBase = actorX - boards[0].scrollX;

		// Parse the level definition into a track array
		byte[] curLevel = levelData[BaseScreen.difficulty];
		// The track length comes from the first byte; the parser starts at index 2, so index 1 is
		// never read.
		track = new byte[(int)curLevel[0]];
		byte loops = 0;
		byte loopIndex = 0;
		byte pos = 0;
		byte elements = 2; 
		int stride = 20;
		int posX = actorX + 9;
		// Level 0 expands to 10 x 14, then 3 x 11, then the loop body 14,14,14,-1,14,14 twice,
		// giving 10 + 3 + 12 = 25 entries, which matches its first byte.
		for(; elements < (int)curLevel.length; elements++)
		{
			switch (curLevel[(int)elements])
			{
			case -20: // end of loop
				loops--;
				// Jumping back to the count's index lets the for-loop increment land on the first
				// body element, so a count of N plays the body N times in all.
				if(loops > 0)
				{
					elements = loopIndex;
				}
				break;

			case -10: // start of loop
				// loopIndex holds the index of the repeat count, not of the first body element.
				loopIndex = (byte)(++elements);
				loops = curLevel[(int)elements];
				break;

			case 11:
			case 14:
			case -1:
				byte elementSize = curLevel[(int)elements + 1];
				for(int index  = 0; index < (int)elementSize; index++)
				{
					track[pos++] = curLevel[elements];
				}
				// posX moves one stride per entry, plus two extra strides when a 14 segment
				// directly follows an 11 entry; it ends just past the last entry and is walked
				// back below.
				if(curLevel[elements] == 11)
				{
					posX += elementSize * stride;
				}
				else
				{
					posX += elementSize * stride;
					// pos - elementSize - 1 is the index of the entry just before this segment.
					if(((pos - elementSize - 1) >= 0) && (track[pos - elementSize - 1] == 11))
					{
						posX += 2 * stride;
					}
				}
				// Skips the count byte; the for-loop increment then reaches the next segment code.
				elements++;
				break;
			}
		}

		// Place a sprite for every 11 and 14 entry, walking the track backwards
		int commandY = 5;
		int commandOffset = 30;
		// Walking backwards, posX is lowered before each placement: one stride per entry, or two
		// strides where an 11 and a 14 meet, so each command sprite's x comes from the forward
		// total.
		int remaining = track.length;
		while (remaining > 0)
		{
			switch (track[--remaining])
			{
			case -1:
				posX -= stride;
				break;

			case 11:
			case 14:
				// The track value doubles as the sprite resource id, so 11 and 14 entries get
				// different images.
				Sprite2 command = new Sprite2(track[remaining], false);
				command.coordMode = 2;
				int spriteY;
				int layer;
				if(track[remaining] == 14)
				{
					// Commands of type 14 sit 30 pixels below the 11 commands and get layer 8
					// instead of 12.
					spriteY = commandY + commandOffset;
					if((remaining + 1 < track.length) && (track[remaining + 1] == 11))
						posX -= stride * 2;
					else
					{
						posX -= stride;
					}
					layer = 8;
				}
				else
				{
					spriteY = commandY;
					if((remaining + 1 < track.length) && (track[remaining + 1] == 14))
						posX -= stride * 2;
					else
					{
						posX -= stride;
					}
					layer = 12;
				}

				command.setPosition(posX, spriteY);
				addSprite(command, layer);
				break;
			}
		}

		// Start the level
		trackPos = 0;
		// The timer restarts at zero, so stateStartTime and resultTime, which are read from it,
		// count from the level start.
		timer.setTime(0L);
		addSprite(timer, 50);
		updateLayers();
		BaseScreen.setState((byte)8);
		BaseScreen.finished = false;

		GameCanvas.inputActive = false;
	}

	/**
	 * Handle keypad and menu actions for the current command
	 */
	public void handleAction(int action)
	{
		// Handle numeric input used for digit prompts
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
			// Digits count only during a digit round; on a 14 entry, or with any state other than
			// -1, they are ignored. KEY_NUM1 maps to 0, and targetDigit is 1 to 8, so a target of
			// 3 is answered with KEY_NUM4.
			if((track[trackPos] == 14) || (state != -1))
				break;

			if(awaitingInput)
			{
				if(targetDigit == (canvas.keyCode - Canvas.KEY_NUM1))
				{
					endRound(100, false);
				}
				else
				{
					endRound(666, false);
				}
				awaitingInput = false;
			}
			// Digit keys return here and never reach the action switch below.
			GameCanvas.inputActive = false;
			return;
		}

		switch (action)
		{
		case 1: // pause
			switch (BaseScreen.gameState)
			{
			case 7:
				BaseScreen.dialog.scrollUp();
				break;
			}
			break;

		case 6: // resume
			switch (BaseScreen.gameState)
			{
			case 7:
				BaseScreen.dialog.scrollDown();
				break;
			}
			break;

		case 8: // fire
			switch (BaseScreen.gameState)
			{
			case 2:
				// do nothing in this case
				break;

			case 7:
				// Fire starts the round only once the 3000 ms intro dialog is on page -1. The
				// first press calls beginRound and sets started; later presses only restart the
				// active actor's animation.
				if(BaseScreen.dialog.duration == 3000)
				{
					if(BaseScreen.dialog.isOnPage((byte)-1))
					{
						if(!started)
						{
							beginRound();
							BaseScreen.dialog.hide();
							hintText = GameCanvas.getText(77);
							hintWidth = GameCanvas.menuFont.measureText(hintText);
							MidiPlayer.stopPlayback();
							canvas.effects.play(2, 255);
							MidiPlayer.reset();
							started = true;
						}
						else
							if(!BaseScreen.finished)
							{
								// Restart the active actor's animation
								actors[activeIndex].setFrame((actors[activeIndex]).frameSeq);
							}
						GameCanvas.inputActive = false;
						// This break leaves only the inner switch, so the zone check below still
						// runs, but inputActive is already false and it does nothing.
						break;
					}
				}
				break;

			default:
				return;
			}
			// In gameState 2 on a 14 entry, fire is scored against the zones only once idleTicks
			// has run out, which is also when the marker starts moving.
			if((GameCanvas.inputActive) && (state == -1) && (track[trackPos] == 14))
			{
				// Fire while the marker runs decides the timing segment
				if(GameCanvas.idleTicks <= 0)
				{
					if(inLeftZone || inRightZone)
					{
						// Setting phase to 0 keeps updateMarker from failing the round when the
						// marker later leaves the zone.
						phase = 0;
						endRound(100, false);
					}
					else
					{
						endRound(666, false);
					}
				}
				GameCanvas.inputActive = false;
			}
			break;
		}
	}

	/**
	 * Move the timing marker and check the time limits
	 */
	private void updateMarker()
	{
		long nowMillis = timer.timeMillis;
		// idleTicks counts down once per call after the round has started; the marker holds still
		// until it reaches 0, which gives a pause after each reset to barX.
		if(GameCanvas.idleTicks > 0)
		{
			if(started)
			{
				GameCanvas.idleTicks--;
			}
		}

		int pause = 10;
		int limit_break = 666;
		switch (track[trackPos])
		{
		case 14:
			// Move the marker along the bar and track which zone it is in
			if((nowMillis - lastMoveTime) > pause && (state != limit_break))
			{
				lastMoveTime = nowMillis;
				// Reverses before stepping past either end: with step 4 and width 2, a marker at
				// barX + 48 would put its right edge at 54, past 50, so it turns around.
				if((markerX + markerStep < barX) || (markerX + markerWidth + markerStep > (barX + barWidth)))
				{
					markerStep = -markerStep;
				}
				if(GameCanvas.idleTicks <= 0)
				{
					markerX += markerStep;
				}
				// Each zone is widened by one step on the side the marker leaves from. With step 4
				// and the left zone at barX + 8 to barX + 20, the positions barX + 8 through barX
				// + 20 count as inside while moving right.
				if(((markerX + markerWidth - (markerStep < 0 ? markerStep : 0)) > leftZoneX) && (markerX < ((leftZoneX + zoneWidth + (markerStep > 0 ? markerStep : 0)))))
				{
					if((phase != 0))
					{
						phase = 2;
					}
					inLeftZone = true;
				}
				else
					if(((markerX + markerWidth - (markerStep < 0 ? markerStep : 0)) > rightZoneX) && (markerX < ((rightZoneX + zoneWidth + (markerStep > 0 ? markerStep : 0)))))
					{
						if((phase != 0))
						{
							phase = 2;
						}
						inRightZone = true;
					}
					else
					{
						// Leaving both zones while phase is still 2 means the marker passed a zone
						// without a fire press, which counts as a timed-out failure.
						inLeftZone = false;
						inRightZone = false;
						if(phase == 2)
						{
							endRound(limit_break, true);
						}
						phase = 1;
					}
			}

			Sprite2 player = actors[activeIndex];
			// During a timing round, the actor's frame 0 advances to 1 after 200 ms.
			if((player.frame == 0) && ((GameCanvas.lastFrameTime - player.lastUpdate) > 200))
			{
				player.lastUpdate = GameCanvas.lastFrameTime;
				player.setFrame(player.frame + 1);
			}
			break;

		case -1:
		case 11:
			// Enforce time limit when waiting for digit input
			if((state == -1) && ((nowMillis - stateStartTime) > timeLimits[(int)BaseScreen.difficulty]))
			{
				endRound(666, true);
			}
			break;
		}
	}

	/**
	 * Prepare UI and game state for the next command in the track
	 */
	private void beginRound()
	{
		// Configure the UI targets for the current command
		switch (track[trackPos])
		{
		case 11:
		case -1:
			// Set up a digit-based command
			leftArrow.visible = false;
			rightArrow.visible = false;
			targetArrow.visible = true;
			// targetDigit is 1 to 8, and the arrow frame is twice targetDigit + 1; for example,
			// digit 3 shows frame 8.
			targetDigit = (Math.abs(BaseScreen.random.nextInt()) % 8) + 1;
			targetArrow.setFrame((targetDigit + 1) * 2);
			awaitingInput = true;
			break;

		case 14:
			// Activate the left arrow for timing commands
			leftArrow.visible = true;
			targetArrow.visible = false;
			break;
		}
		// State -1 marks the round as waiting, and stateStartTime is the reference for the digit
		// time limit.
		state = -1;
		stateStartTime = timer.timeMillis;
	}

	/**
	 * Finalize the current round and apply the result
	 */
	private void endRound(int result, boolean timedOut)
	{
		state = result;
		// update reads resultTime to wait 200 ms before starting the next round.
		resultTime = timer.timeMillis;
		Sprite2 player = actors[activeIndex];
		switch (result)
		{
		// Command completed successfully
		case 100:
			messageTimer = 6;
			message = GameCanvas.getText(94);
			switch (activeIndex)
			{
			case 0:
				// After a success on a -1 entry, the marker is reset and the actor moves 20
				// pixels.
				if(track[trackPos] == -1)
				{
					markerX = barX;
					phase = 1;
					GameCanvas.idleTicks = 10;
					player.x += 20;
				}
				// Actor 0's frame counts successes on the current entry. Reaching 2 moves on when
				// the next entry is -1 or this is the last entry, and going past 2 moves on in any
				// case; otherwise beginRound plays the same entry again.
				if((++player.frame == 2) && (trackPos < (track.length - 1)) && track[trackPos + 1] == -1)
				{
					leftArrow.visible = false;
					rightArrow.visible = false;
					player.lastUpdate = GameCanvas.lastFrameTime;
					advanceTrack();
				}
				else
					if((player.frame == 2) && (trackPos == track.length - 1))
					{
						advanceTrack();
					}
					else
						if(player.frame > 2)
						{
							player.lastUpdate = GameCanvas.lastFrameTime;
							advanceTrack();
						}
						else
						{
							beginRound();
						}
				if(track[trackPos] != 14)
				{
					leftArrow.visible = false;
					rightArrow.visible = false;
				}
				player.setFrame(player.frame);
				break;

			case 1:
				// Actor 1 alternates between frames 0 and 1 and steps 6 pixels per success; after
				// its third success, counted in animStep, it moves on.
				if((++player.frame) > 1)
					player.frame = 0;
				player.x += 6;
				if((++player.animStep) == 3)
				{
					advanceTrack();
					// advanceTrack may switch activeIndex back to 0, so this reset applies when
					// the next entry belongs to actor 0, while player still refers to actor 1.
					if(activeIndex == 0)
					{
						markerX = barX;
						phase = 1;
						GameCanvas.idleTicks = 10;
					}
				}
				player.setFrame(player.frame);
				targetArrow.visible = false;
				targetArrow.setFrame(targetArrow.frame + 1);
				messageTimer = 6;
				message = GameCanvas.getText(94);
				break;
			}

			BaseScreen.dialog.showMessage(GameCanvas.getText(84), 0, false);
			// Copying the new active actor's x into actorX is what makes update scroll the boards
			// forward.
			actorX = actors[activeIndex].x;
			break;

		// Command failed or timeout
		case 666:
			lastFrameIndex = player.frame;
			if((activeIndex == 1))
				player.setFrame(2);
			else
				player.setFrame(3);

			// The game ends when the incremented mistake count equals the limit for the
			// difficulty.
			if(++mistakeCount == mistakeLimits[(int)BaseScreen.difficulty])
			{
				// Player has exhausted lives, trigger result screen
				canvas.effects.play(5, 1);
				BaseScreen.setState((byte)3);
				BaseScreen.finished = true;
				endTime = GameCanvas.lastFrameTime;
			}
			else
			{
				// Notify the player of failure and keep playing
				BaseScreen.dialog.showMessage(GameCanvas.getText(7 + Math.abs(BaseScreen.random.nextInt() % 16)), 2500, true);
				MidiPlayer.vibrate(100);
				MidiPlayer.reset();
				messageTimer = 6;
				if(timedOut)
					message = GameCanvas.getText(95);
				else
					message = GameCanvas.getText(96);
			}
			break;
		}
	}

	public void onCounter(int count)
	{
	}

	/**
	 * Render the scene, the prompts and the timing bar
	 */
	public void paint(Graphics g)
	{
		BaseScreen.frameCounter++;
		drawBackground(g);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);
		// Draws a 9-pixel black strip at the bottom, with a 12-pixel coloured band above it.
		g.fillRect(0, GameCanvas.screenHeight - 9, GameCanvas.screenWidth, 9);
		g.setColor(12624016);
		int baseLine = 12;
		g.fillRect(0, GameCanvas.screenHeight - 9 - baseLine, GameCanvas.screenWidth, baseLine);
		drawSprites(g);
		if((started) && !BaseScreen.finished)
		{
			TextRenderer  font;
			
			int width;
			
			font = GameCanvas.menuFont;
			// messageTimer counts paints, so a message set with 6 shows for six frames.
			if(messageTimer > 0)
			{
				width = font.measureText(message);
				messageTimer--;
				font.setPosition((GameCanvas.screenWidth - width) / 2, 35);
				font.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				font.drawText(message, g);
			}
			switch (track[trackPos])
			{
			case -1:
			case 11:
				font.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				if(state == -1)
				{
					font.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					font.setPosition((GameCanvas.screenWidth - hintWidth) / 2, 35);
					font.drawText(hintText, g);
				}
				break;

			case 14:
				// Draw the background bar
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.setColor(0);
				g.fillRect(barX, barY, barWidth, 1);
				g.fillRect(barX - 4, barY - 2, 4, 5);
				g.fillRect(barX + barWidth, barY - 2, 4, 5);
				g.setColor(16764426);
				g.drawRect(barX, barY - 1, barWidth, 2);
				g.drawRect(barX - 4, barY - 2, 4, 5);
				g.drawRect(barX + barWidth, barY - 2, 4, 5);
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				// While the marker is inside a zone, the left arrow alternates between frames 0
				// and 1 on each paint.
				if(inLeftZone || inRightZone)
				{
					if(!BaseScreen.finished)
					{
						if(leftArrow.frame == 1)
						{
							leftArrow.setFrame(0);
						}
						else
						{
							leftArrow.setFrame(1);
						}
					}
				}
				else
				{
					leftArrow.setFrame(0);
					
				}
				
				// Draw the two target zones
				if(inLeftZone)
				{
					g.setColor(1746179);
				}
				else
				{
					g.setColor(13172736);
				}
				int rectHeight = 10;
				int rectY = barY - 5;
				g.fillRect(leftZoneX, rectY, zoneWidth, rectHeight);
				if(inRightZone)
				{
					g.setColor(1746179);
				}
				else
				{
					g.setColor(13172736);
				}
				g.fillRect(rightZoneX, rectY, zoneWidth, rectHeight);
				if(inLeftZone)
				{
					g.setColor(16777215);
				}
				else
				{
					g.setColor(0);
				}
				g.drawRect(leftZoneX, rectY, zoneWidth, rectHeight);
				if(inRightZone)
				{
					g.setColor(16777215);
				}
				else
				{
					g.setColor(0);
				}
				g.drawRect(rightZoneX, rectY, zoneWidth, rectHeight);
				
				// Draw the marker
				g.setColor(1746179);
				g.fillRect(markerX, barY - 10, markerWidth, 20);
				g.setColor(16777215);
				g.drawRect(markerX, barY - 10, markerWidth, 20);
				break;
			}
		}
		else
		{
			targetArrow.visible = false;
			leftArrow.visible = false;
			rightArrow.visible = false;
		}
		
		BaseScreen.dialog.paint(g);
		// Before the round starts, the hint blinks on every other frame, and only while the dialog
		// icon is visible.
		if(!started && ((BaseScreen.frameCounter & 1) == 0) && ((BaseScreen.dialog.icon.visible)))
		{
			TextRenderer  font;
			font = canvas.commandFont;
			font.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			int footerOffset = 5;
			int footerHeight = 9;
			font.setPosition(GameCanvas.screenWidth - hintWidth - footerOffset, GameCanvas.screenHeight - font.frameHeight - 4 - footerHeight);
			font.drawText(hintText, g);
		}
	}

	/**
	 * Advance the level and update game-specific logic
	 */
	public void update()
	{
		if((BaseScreen.gameState != -1))
		{
			long nowMillis = timer.timeMillis;
			switch (BaseScreen.gameState)
			{
			case 2:
				updateMarker();
				// 200 ms after a result the next round begins, which also retries an entry after a
				// failure.
				if((state != -1) && (nowMillis - resultTime) > 200)
				{
					messageTimer = 0;
					beginRound();
				}
				break;
			// State 9 lasts for one update: it switches to 2 and shows the 3000 ms start message.
			case 9:
				BaseScreen.setState((byte)2);
				BaseScreen.dialog.showMessage(GameCanvas.getText(3), 3000, false);
				canvas.effects.play(0, 1);
				break;
			case 3:
				// One second after the end, starEarned requires zero mistakes, and the state
				// becomes 6 or 5 depending on whether the mistake limit was reached.
				if(((GameCanvas.lastFrameTime - endTime) > 1000))
				{
					starEarned = (mistakeCount == 0);
					if ((mistakeCount < mistakeLimits[(int)BaseScreen.difficulty]))
					{
						BaseScreen.setState((byte)6);
						BaseScreen.dialog.showMessage(GameCanvas.getText(79), 3000, false);
					}
					else
					{
						BaseScreen.setState((byte)5);
						BaseScreen.dialog.showMessage(GameCanvas.getText(80), 3000, true);
					}
				}
				break;

			case 7:
				updateMarker();
				BaseScreen.dialog.update();
				break;
			}
		}
		if(BaseScreen.gameState == 1)
		{
			markerX = barX;
			phase = 1;
			GameCanvas.idleTicks = 10;
		}
		// Each 4 pixels that actorX runs ahead of scrollBase gives one step. boards[0] moves on
		// every step, boards[1] on every second and boards[2] on every third, which creates
		// parallax.
		int goal = actorX - boards[0].scrollX;
		if(goal > scrollBase)
		{
			for (int step  = 0; step  < (int)((goal - scrollBase) / 4); step ++)
			{
				for (int index  = 0; index  < (int)boards.length; index++)
				{
					if((scrollSteps % (index + 1)) == 0)
						boards[index].moveRight();
				}
				scrollSteps++;
			}
		}
	}

	/**
	 * Move the active actor to the next command or finish the track
	 */
	protected void advanceTrack()
	{
		// On the last entry the level ends as a win, and trackPos stays where it is.
		if(trackPos == (track.length - 1))
		{
			int victorySound = 6;
			canvas.effects.play(victorySound, 1);
			BaseScreen.setState((byte)3);
			actors[activeIndex].frame = 3;
			BaseScreen.finished = true;
			endTime = GameCanvas.lastFrameTime;
			return;
		}
		actors[activeIndex].visible = false;
		// The next actor starts from the current actor's x plus an offset that depends on the
		// transition.
		short x = actors[activeIndex].x;
		if(activeIndex == 1)
		{
			// Actor 1 skips every following -1 entry and adds 20 pixels for each one.
			while(track[++trackPos] == -1)
				x += 20;
		}
		else
			trackPos++;
		switch (track[trackPos])
		{
		case -1:
			activeIndex = 0;
			actors[activeIndex].setFrame(2);
			break;

		case 11:
			switch (activeIndex)
			{
			default:
				break;

			case 0:
				// Moving from actor 0 to an 11 entry shifts x by 28.
				x += 28;
				break;

			}
			activeIndex = 0x1;
			actors[activeIndex].setFrame(0);
			break;

		case 14:
			switch (activeIndex)
			{
			case 0:
				x += 20;
				// Set up a digit-based command
				beginRound();
				break;

			case 1:
				// Coming from actor 1, no beginRound is called here; state stays 100, so update
				// starts the round 200 ms later.
				x += 38;
				targetArrow.visible = false;
				break;
			}

			activeIndex = 0;
			actors[activeIndex].setFrame(0);
			break;

		}
		actors[activeIndex].visible = true;
		actors[activeIndex].animStep = 0;
		actors[activeIndex].x = x;
	}
}
