import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenu implements Runnable {

	private int frameCounter;
	
	/**
	 * Game canvas that owns this menu.
	 */
	private GameCanvas game;
	
	/**
	 * Sprite used for drawing star medals in menu entries.
	 */
	private Sprite2 cellSprite;
	
	/**
	 * Dot strings of increasing length, used to pad high score names.
	 */
	private static String[] indents;
	
	/**
	 * Font used to render menu titles.
	 */
	private TextRenderer titleRenderer;
	
	/**
	 * Font used to render menu items.
	 */
	private TextRenderer itemRenderer;
	
	/**
	 * Font used to render secondary menu text.
	 */
	private TextRenderer subRenderer;
	
	/**
	 * Height of the cached graphics and images in pixels.
	 */
	private int cellHeight;
	
	/**
	 * Width of the cached graphics and images in pixels.
	 */
	private int cellWidth;
	
	/**
	 * Entries shown on the current screen.
	 */
	private String[] items;
	
	/**
	 * Each entry is marked whether or not it is enabled.
	 */
	private boolean[] enabled;
	
	/**
	 * Title of the screen being shown. This is shown highlighted in a box 
	 * just above the menu items box.
	 */
	private String title;
	
	/**
	 * Lines of text drawn below the title, above the menu items box.
	 */
	private String[] subtitles;
	
	/**
	 * Cached Images used for menu items that display cached Graphics.
	 */
	private Image[] cellImages;
	
	/**
	 * Graphics used to display star medals on the score screen.
	 */
	private Graphics[] cellGraphics;
	
	/**
	 * Static labels pulled from the string table. Doesn't change after initialization.
	 */
	private String[] headers;
	
	/**
	 * Index of screen being shown, -1 while a screen is being set up.
	 */
	public byte screenId;

	/**
	 * Index of last screen visited. Used to go back to previous menu screen.
	 */
	public byte lastScreenId;
	
	/**
	 * Menu screen layout mode.
	 * 
	 * Possible values:
	 * <ul>
	 * <li>0 Standard menu</li>
	 * <li>1 Text page without back key</li>
	 * <li>2 Text page</li>
	 * <li>3 Blinking text message</li>
	 * <li>8 Text without selection box</li>
	 * </ul>
	 */
	private byte layoutMode;
	
	/**
	 * State of menu system.
	 * 
	 * Possible values:
	 * <ul>
	 * <li>0 Menu running</li>
	 * <li>1 Dialog screen shown</li>
	 * </ul>
	 */
	private byte state;
	
	/**
	 * Which direction the dialog text is aligned (horizontally).
	 * Possible values:
	 * <ul>
	 * <li>0 Left</li>
	 * <li>1 Right</li>
	 * <li>2 Center</li>
	 * </ul>
	 */
	private byte textAlign;
	
	/**
	 * Which direction the text in a list of small text items is aligned (horizontally).
	 * Possible values:
	 * <ul>	
	 * <li>0 Left</li>
	 * <li>1 Right</li>
	 * <li>2 Center</li>
	 * </ul>
	 */
	private byte itemAlign;
	
	/**
	 * Index of the selected entry in the current menu.
	 */
	private byte selectedIndex;
	
	/**
	 * Set once the menu thread has finished initializing.
	 */
	public boolean ready = false;

	/**
	 * Result for dialog message box.
	 * Possible values:
	 * <ul>
	 * <li>1 Right choice selected</li>
	 * <li>2 Left choice selected</li>
	 * <li>-1 No choice made yet</li>
	 * </ul>
	 */
	public byte dialogResult;
	
	/**
	 * Area where the menu items are drawn.
	 */
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	
	/**
	 * Number of pixels around the menu area. Used to pad text.
	 */
	private int padding;

	/**
	 * Soft key label in the lower left corner of the screen.
	 */
	public String topText = null;
	
	/**
	 * Whether the left choice of the dialog is selected.
	 */
	private boolean leftChosen;

	/**
	 * Soft key label in the lower right corner of the screen.
	 */
	private String bottomText = null;
	
	/**
	 * Inner height of the menu box.
	 */
	private int scrollRange;
	
	/**
	 * Lines of text to show in the dialog box.
	 */
	private String[] dialogLines;
	
	/**
	 * Option text to show in left position in dialog message box.
	 */
	private String leftOption;
	
	/**
	 * Option text to show in right position in dialog message box.
	 */
	private String rightOption;
	
	/**
	 * Index of the character being modified when entering high score name.
	 */
	private int caretIndex;
	
	/**
	 * Character at the caret position.
	 */
	private char caretChar;
	
	/**
	 * When you enter a high score, you're allowed to enter a name
	 * up to 4 letters long.
	 */
	private String nameBuffer;
	
	/**
	 * Last time when a key was pressed.
	 */
	private long lastKeyTime;
	
	private long lastBlinkTime;
	
	/**
	 * Used when drawing blinking messages.
	 */
	private boolean blinkOn;

	/**
	 * Total height in pixels of the menu items.
	 */
	private int itemsHeightTotal;

	/**
	 * Runs on its own thread, started by the constructor. Any exception while loading fonts,
	 * sprites or images is swallowed and ready is still set, so callers waiting on ready are never
	 * blocked, but some fields may then still be null.
	 */
	public void run() {
		try {

			state = 0;
			game = MidletApp.getInstance();

			titleRenderer = GameCanvas.menuFont;
			// This turns on small caps on the shared menu font object itself, so every other user
			// of GameCanvas.menuFont sees it too.
			titleRenderer.smallCaps = true;

			itemRenderer = game.commandFont;
			subRenderer = GameCanvas.currentFont;

			// indents[n] holds exactly n dots, for n from 0 to 39. The high score screen clamps
			// its dot count to this range.
			indents = new String[40];
			indents[0] = "";
			for (int i = 1; i < indents.length; i++)
				indents[i] = indents[i - 1] + ".";

			cellSprite = new Sprite2((byte) 17, false);
			cellSprite.coordMode = 0;

			//build cached cell graphics
			cellImages = new Image[5];
			cellGraphics = new Graphics[5];

			// Each cached image is six medal frames wide, one frame per bit of a six-bit star
			// mask.
			cellWidth = cellSprite.getWidth() * 6;
			cellHeight = cellSprite.getHeight();

			// There are five images, one per high score row. The name entry screen reuses image 0.
			// The colour is set to 0 once here, so later fillRect calls clear an image to black.
			for (int i = 0; i < 5; i++) {
				cellImages[i] = Image.createImage(cellWidth, cellHeight);
				cellGraphics[i] = cellImages[i].getGraphics();
				cellGraphics[i].setColor(0);
			}

			headers = new String[3];
			// Level labels come from text ids 40 to 42. The level select screen uses this same
			// array as its item list, and the score titles index it by BaseScreen.difficulty, which
			// must stay within 0 to 2.
			for (int i = 0; i < 3; i++)
				headers[i] = GameCanvas.getText(40 + i);

			layoutItems();
		} catch (Exception ex) {}
		// Set even after a failure, so it means "initialization attempt finished", not
		// "initialized successfully".
		ready = true;
	}

	/**
	 * Overrides only the vertical part of the menu box. boxX and boxWidth keep whatever
	 * layoutItems last set.
	 */
	public void setBounds(int y, int height) {
		boxY = y;
		boxHeight = height;
	}

	/**
	 * Default box layout. The box spans the full screen width less one pixel on each side, starts
	 * below the background strip and leaves room at the bottom for the soft key labels.
	 */
	private void layoutItems() {
		boxX = 1;
		boxY = 5 + GameCanvas.bgHeight + 7;
		boxWidth = GameCanvas.screenWidth - 2 * boxX;
		boxHeight = GameCanvas.screenHeight - boxY - (titleRenderer.frameHeight + 10) + 4;
		padding = 4;
	}
	
	GameMenu() {
		// start process
		new Thread(this).start();	
	}

	/**
	 * Switches the menu into dialog state. dialogResult is reset to -1 until a choice is confirmed
	 * in onKeyPressed. A button id of -1 hides that option. When swap is true the left option
	 * starts selected. Text wraps to the screen width less 60, the same width paint uses for the
	 * box.
	 */
	public void showDialog(byte message, byte buttonA, byte buttonB, byte textAlignment, boolean swap) {

		dialogResult = -1;

		dialogLines = itemRenderer.wrapText(GameCanvas.getText(message), GameCanvas.screenWidth - 60);
		
		if (buttonA != -1)
			leftOption = GameCanvas.getText(buttonA);
		else
			leftOption = null;
		
		if (buttonB != -1)
			rightOption = GameCanvas.getText(buttonB);
		else
			rightOption = null;
		
		textAlign = textAlignment;
		leftChosen = swap;

		state = 1;
	}

	public void hideDialog()
	{
		state = 0;
	}
	
	/**
	 * Builds the items, flags, title and soft keys for a screen, then sizes the box from its
	 * layoutMode. An id with no case returns early and leaves screenId at -1, so paint draws
	 * nothing until a valid screen is set.
	 */
	public void setScreen(byte newScreen) {
			
		// save settings when leaving the sound screen
		if (screenId == 9)
			GameCanvas.saveOrLoad((byte) 1, true);
		
		// high score pages don't become the back target
		if (screenId != 4)
			lastScreenId = screenId;
		
		// Marks the screen as "being set up", so paint skips drawing while items and enabled are
		// inconsistent.
		screenId = -1;

		// setup items for current screen
		// ******************************************
		
		itemAlign = 2;
		subtitles = null;
		
		switch (newScreen) {

		case 0:
			// Old arrays are dropped before System.gc so their memory can be reclaimed before the
			// new ones are allocated. Screens 6, 10, 12, 13 and 14 skip this step.
			items = null;
			enabled = null;
			System.gc();
			
			title = null;
			items = new String[7];
			enabled = new boolean[7];

			items[0] = GameCanvas.getText(26);
			enabled[0] = true;

			items[1] = GameCanvas.getText(27);
			// Continue is only selectable when GameCanvas.loaded is true.
			enabled[1] = GameCanvas.loaded;

			items[2] = GameCanvas.getText(28);
			enabled[2] = true;

			items[3] = GameCanvas.getText(29);
			enabled[3] = true;

			items[4] = GameCanvas.getText(30);
			enabled[4] = true;

			items[5] = GameCanvas.getText(31);
			enabled[5] = true;

			items[6] = GameCanvas.getText(32);
			enabled[6] = true;

			layoutMode = 0;

			topText = GameCanvas.getText(52);
			bottomText = GameCanvas.getText(53);

			break;

		case 1:
			items = null;
			enabled = null;
			System.gc();

			title = null;

			items = new String[1];
			enabled = new boolean[1];

			items[0] = GameCanvas.getText(25);
			enabled[0] = true;

			layoutMode = 3;
			topText = null;
			bottomText = null;
			break;
			
		// level select menu
		// ************************
		case 2:
			items = null;
			enabled = null;
			System.gc();

			title = GameCanvas.getText(39);

			// item labels
			items = headers;
			
			if (GameCanvas.restoring)
				enabled = GameCanvas.cleared[GameCanvas.stage];
			else
				enabled = GameCanvas.unlocked;

			layoutMode = 0;
			topText = GameCanvas.getText(52);
			bottomText = GameCanvas.getText(51);

			break;

		// options menu
		// *************************************************************	
		case 3:
			items = null;
			enabled = null;
			System.gc();

			title = null;
			
			items = new String[6];
			enabled = new boolean[6];

			items[0] = GameCanvas.getText(27);
			enabled[0] = true;
			
			items[1] = GameCanvas.getText(29);
			enabled[1] = true;

			items[2] = GameCanvas.getText(31);
			enabled[2] = true;
			
			items[3] = GameCanvas.getText(32);
			enabled[3] = true;

			items[4] = GameCanvas.getText(34);
			enabled[4] = true;
			
			items[5] = GameCanvas.getText(33);
			enabled[5] = true;

			layoutMode = 0;
			topText = GameCanvas.getText(52);
			bottomText = null;
			
			break;

		// hi scores menu
		// *************************************************************
		case 4: {
			GameCanvas.saveHighScores(false);
			
			items = null;
			enabled = null;
			System.gc();
		
			// BaseScreen.difficulty picks both the title label and the table loaded by saveOrLoad
			// mode 3 when the page is changed.
			title = "SCORE " + headers[BaseScreen.difficulty];
			
			items = new String[5];

			int spaceLength = itemRenderer.measureText(" ");
			
			for(int i = 0 ; i < 5 ; i++)
			{
				StringBuffer buf = new StringBuffer();

				buf.append(i + 1).append('.').append(GameCanvas.highNames[i]);
				String text = buf.toString();
				int score = GameCanvas.highScores[i];
				
				// pad the name with dots up to the score column
				int freeSpace = (boxWidth - 20 - padding * 2) - cellWidth - itemRenderer.measureText(text + score);
				int spaceCount = freeSpace / spaceLength;
				if(spaceCount >= indents.length)
					spaceCount = indents.length - 1;
				else if(spaceCount < 0)
					spaceCount = 0;
				
				items[i] = text + indents[spaceCount];

				// draw stars into graphics
				int medals = GameCanvas.highStars[i];
				Graphics g = cellGraphics[i];
				// The clip is reset because the Graphics object is reused, and the black fill
				// clears the previous stars before redrawing.
				g.setClip(0, 0, cellWidth, cellHeight);
				g.fillRect(0, 0, cellWidth, cellHeight);
				short xPosition = 0;
				cellSprite.y = 0;
				int medalSize = cellSprite.getWidth();

				for (int m = 0; m < 6; m++) {
					cellSprite.setFrame((medals & 0x01));
					cellSprite.x = xPosition;
					cellSprite.paint(g);
					medals = medals >> 1;
					xPosition += medalSize;
				}
			}
					
			layoutMode = 2;
			itemAlign = 0;
			
			topText = null;
			bottomText = GameCanvas.getText(51);

			break;
		}
			
		// enter new high score name
		case 5: {
			items = null;
			enabled = null;
			System.gc();
			
			// title
			title = "SCORE " + headers[BaseScreen.difficulty];
			subtitles = subRenderer.wrapText(GameCanvas.getText(92), boxWidth);
			
			// items
			items = itemRenderer.wrapText(GameCanvas.getText(93), boxWidth);
			
			caretIndex = 0;
			// The name always holds exactly four characters, initially spaces. The substring edits
			// in onKeyPressed depend on that length.
			nameBuffer = new String();
			for(int i = 0 ; i < 4 ; i++)
				nameBuffer += ' ';
			caretChar = nameBuffer.charAt(caretIndex);
				
			// Same six-bit star drawing as the score rows, using the current GameCanvas.stars,
			// into image 0.
			int medals = GameCanvas.stars;
			Graphics g = cellGraphics[0];
			g.setClip(0, 0, cellWidth, cellHeight);
			g.fillRect(0, 0, cellWidth, cellHeight);
			short xPosition = 0;
			cellSprite.y = 0;
			int medalSize = cellSprite.getWidth();

			for (int m = 0; m < 6; m++) {
				cellSprite.setFrame((medals & 0x01));
				cellSprite.x = xPosition;
				cellSprite.paint(g);
				medals = medals >> 1;
				xPosition += medalSize;
			}
			
			layoutMode = 8;

			bottomText = GameCanvas.getText(84);
			topText = null;

			break;
		}

		// award screen
		case 6:
			title = GameCanvas.getText(56);
			
			String movement = "";
			// The movement line is omitted on stage 4, and the bonus line while the bonus row
			// is 0. "||" joins the parts as line breaks for
			// wrapText.
			if(GameCanvas.stage != 4)
				movement = GameCanvas.getText(57) + "||";
			
			String bonusLine;
			if(GameCanvas.currentTimes[GameCanvas.bonusIndex] != 0)
				bonusLine = GameCanvas.getText(59) + "||";
			else
				bonusLine = "";
			
			items = itemRenderer.wrapText(GameCanvas.getText(60)
					+ "||" + movement + GameCanvas.getText(58)
					+ "||" + bonusLine + GameCanvas.getText(61),
					boxWidth - 2 * padding);
			
			enabled = null;
			layoutMode = 8;
			itemAlign = 0;
			topText = null;
			bottomText = null;
			
			break;
			
		// sound options
		case 9:
			items = null;
			enabled = null;
			System.gc();

			items = new String[2];
			enabled = new boolean[2];
			
			title = GameCanvas.getText(29);
			
			items[0] = GameCanvas.getText(MidiPlayer.playing ? 37 : 38);
			enabled[0] = true;
			
			items[1] = GameCanvas.getText(MidiPlayer.vibrationEnabled ? 35 : 36);
			// The second sound entry is disabled, so the selection skips it and it is drawn
			// striped.
			enabled[1] = false;
			
			layoutMode = 0;
			topText = null;
			bottomText = GameCanvas.getText(51);
			
			break;
			
		case 10:
			title = GameCanvas.getText(32);
			items = itemRenderer.wrapText(GameCanvas.getText(50), boxWidth - 2 * padding);
			enabled = null;
			layoutMode = 2;
			topText = null;
			bottomText = GameCanvas.getText(51);
			
			break;

		case 11:
			items = null;
			enabled = null;
			System.gc();

			title = GameCanvas.getText(28);

			items = new String[5];
			enabled = new boolean[5];

			// a stage is enabled when any of its acts is cleared
			for(int i = 0 ; i < 5 ; i++)
				for(int j = 0 ; j < 3 ; j++)
				{
					if(GameCanvas.cheatUnlocked)
						GameCanvas.cleared[i][j] = true;

					enabled[i] |= GameCanvas.cleared[i][j];
				}

			items[0] = GameCanvas.getText(44);
			items[1] = GameCanvas.getText(45);
			items[2] = GameCanvas.getText(46);
			items[3] = GameCanvas.getText(47);
			items[4] = GameCanvas.getText(48);

			layoutMode = 0;
			topText = GameCanvas.getText(52);
			bottomText = GameCanvas.getText(51);

			break;
			
		case 12:
			title = GameCanvas.getText(31);
			items = itemRenderer.wrapText(GameCanvas.getText(49), boxWidth - 2 * padding);			
			enabled = null;
			layoutMode = 2;
			topText = null;
			bottomText = GameCanvas.getText(51);
			
			break;

		// stage hints
		case 13:
			switch (GameCanvas.stage) {
			case 0:
				title = GameCanvas.getText(68);
				subtitles = itemRenderer.wrapText(GameCanvas.getText(69), boxWidth);
				items = itemRenderer.wrapText(GameCanvas.getText(70) + "|",
					boxWidth - padding * 4);
				break;

			case 1:
			case 3: {
				title = GameCanvas.getText(83);
				subtitles = itemRenderer.wrapText(GameCanvas.getText(81)
						+ "|" + GameCanvas.getText(44 + GameCanvas.stage), boxWidth);
				
				int subtitleIndex = 0;
				
				switch(GameCanvas.stage)
				{
				case 1:
					subtitleIndex = 71;
					break;
				case 3:
					subtitleIndex = 75;
					break;
				}
				
				items = itemRenderer.wrapText(GameCanvas.getText(88)
						+ ":|" + GameCanvas.getText(subtitleIndex)
						+ "|  ", boxWidth - padding * 4);
				break;
			}

			case 2:
				title = GameCanvas.getText(72);
				subtitles = itemRenderer.wrapText(GameCanvas.getText(73), boxWidth);
				items = itemRenderer.wrapText(GameCanvas.getText(74), boxWidth - padding * 4);
				break;

			case 4:
				title = GameCanvas.getText(83);
				subtitles = itemRenderer.wrapText(GameCanvas.getText(82)
						+ "|" + GameCanvas.getText(44 + GameCanvas.stage), boxWidth);
				
				items = itemRenderer.wrapText(GameCanvas.getText(88)
						+ ":|" + GameCanvas.getText(76)
						+ "|  ", boxWidth - padding * 4);
				break;
			}
			
			enabled = null;

			// While the game is in state 2, the hint page has no back label, and layout 1 ignores
			// the back key.
			if(GameCanvas.state == 2)
			{
				layoutMode = 1;
				bottomText = null;
			}
			else
			{
				layoutMode = 2;
				bottomText = GameCanvas.getText(51);
			}
			
			topText = null;

			break;

		case 14:
			title = GameCanvas.getText(31);
			// Text id 2 + stage gives per-stage help text, so the stage must index a valid id.
			items = itemRenderer.wrapText(GameCanvas.getText(2 + GameCanvas.stage), boxWidth
							- padding * 2 - 10);
			enabled = null;

			layoutMode = 2;
			
			bottomText = GameCanvas.getText(51);
			topText = null;

			break;

		default:
			return;
		}

		// screenId is only published after all content is assigned, which ends the "being set up"
		// period.
		screenId = newScreen;

		// Set bounds according to current layout mode
		// ******************************************
		switch(layoutMode)
		{
		case 1:
			if(subtitles == null)
				setBounds(titleRenderer.frameHeight * 2, GameCanvas.screenHeight - titleRenderer.frameHeight * 5);
			else
			{
				// Layout 1 with subtitles pushes the box below the title and subtitle lines. For
				// example, with a frame height of 10 and 2 subtitles, top is 20 + 30 - 18 = 32.
				int height = titleRenderer.frameHeight * 2 + (subtitles.length + 1 + 1) * titleRenderer.frameHeight;
				
				int top = titleRenderer.frameHeight * 2 + (subtitles.length + 1) * titleRenderer.frameHeight - 10 - 8;
				setBounds(top, GameCanvas.screenHeight - height - titleRenderer.frameHeight + 20);
			}
			
			break;

		case 2:
			setBounds(titleRenderer.frameHeight * 2, GameCanvas.screenHeight - titleRenderer.frameHeight * 2
					- (titleRenderer.frameHeight + 10));
			break;

		case 8:
			switch (screenId) {
			case 5:
				
				int bottom = titleRenderer.frameHeight * 2;
				
				setBounds(bottom, GameCanvas.screenHeight - bottom
						- titleRenderer.frameHeight * 2);
				
				break;
			case 6:
				
				// Award screen: the box starts one and a half title lines down. A frame height of
				// 12 gives a top of 18.
				bottom = titleRenderer.frameHeight * 3 / 2;
				setBounds(bottom, GameCanvas.screenHeight - bottom
						- titleRenderer.frameHeight);

				break;
			}
			break;

		default:
			layoutItems();
			break;
		}
		
		// Every screen must leave items non-null here, otherwise the height computation fails. The
		// selection always restarts at the first entry.
		scrollRange = boxHeight - padding * 2;
		itemsHeightTotal = itemRenderer.frameHeight * items.length;

		selectedIndex = 0;
		lastBlinkTime = GameCanvas.lastFrameTime;
		blinkOn = true;
		
		GameCanvas.inputActive = false;
	}
	
	/**
	 * State 0 draws the current screen, and state 1 draws the dialog over whatever is already on
	 * screen.
	 */
	public void paint(Graphics g) {
		frameCounter++;
		switch (state) {

		// menu screen
		case 0:
			// ignore during loading
			if (screenId == -1)
				return;
			
			// handle blinking messages
			if (layoutMode == 3) {
				// Blinking layouts toggle visibility every 500 ms of game time. While blinkOn is
				// false, nothing but the background stripes is drawn.
				if (GameCanvas.lastFrameTime - lastBlinkTime > 500) {
					lastBlinkTime = GameCanvas.lastFrameTime;
					blinkOn = !blinkOn;
				}
			}
			
			// darken background with stripes
			if (screenId == 13 || screenId == 6) {

				// Stripes are one-pixel black rectangles every 4 rows, which darken the scene
				// behind the hint and award screens.
				int count = 1;
				
				g.setColor(0);
				for (int i = 0; i < GameCanvas.screenHeight; i += 4 * count)
					for (int j = 0; j < count; j++)
						g.drawRect(-1, i + j, GameCanvas.screenWidth + 1, 2 * count);
			}
			
			if(blinkOn)
			{
				// y position to start drawing menu entries
				int top = boxY + padding * 2;

				boolean compressedMenu = false;
				
				if (screenId != 6) {
					// if menu items are shorter than menu box
					if (scrollRange > itemsHeightTotal) {
						// center items vertically
						top += (scrollRange - itemRenderer.frameHeight - itemsHeightTotal) / 2;
					} else {
						// shift items to make selected item visible
						compressedMenu = true;
						// When items overflow the box, the list scrolls in proportion to the
						// selection. For example, with a range of 100, a frame height of 10, 20
						// items and selection 10, the offset is 10*90/20 - 100 = -55.
						top += (selectedIndex * (scrollRange - itemRenderer.frameHeight) / items.length)
						- (selectedIndex * itemRenderer.frameHeight);
					}
				}
				
				// ******************
				titleRenderer.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				
				if (topText != null) {
					titleRenderer.posX = 5;
					titleRenderer.posY = GameCanvas.screenHeight - titleRenderer.frameHeight - 2;
					titleRenderer.drawText(topText, g);
				}
				
				if (bottomText != null && state != 1) {
					// The right soft key is right-aligned 5 pixels from the edge. The state check
					// never fails here, because this branch only runs in state 0.
					titleRenderer.posX = GameCanvas.screenWidth - titleRenderer.measureText(bottomText) - 5;
					titleRenderer.posY = GameCanvas.screenHeight - titleRenderer.frameHeight - 2;
					titleRenderer.drawText(bottomText, g);
				}
				
				// draw menu box (no box for blinking message and hints)
				if (layoutMode != 3 && screenId != 13) {

					// draw black area with yellow outline
					g.setClip(boxX, boxY, boxWidth, boxHeight);
					g.setColor(0xffce0a);
					g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 5, 5);

					g.setColor(0x000000);
					g.fillRoundRect(boxX + padding, boxY + padding, boxWidth - padding * 2, boxHeight - padding * 2, 5, 5);
					g.drawRoundRect(boxX, boxY, boxWidth - 1, boxHeight - 1, 5, 5);
				}
				
				// ******************

				// title above menu box
				if (title != null) {
					int titleWidth = titleRenderer.measureText(title);

					// center title
					titleRenderer.posX = boxX + (boxWidth - titleWidth) / 2;

					// leave room for the subtitles below the title
					if (subtitles != null && layoutMode != 8) {
						// With subtitles, the title is lifted by one item line per subtitle plus
						// one, so that they fit above the box.
						titleRenderer.posY = boxY - titleRenderer.frameHeight
								- padding / 2 - itemRenderer.frameHeight
								* (subtitles.length + 1);
					} else
						titleRenderer.posY = boxY - titleRenderer.frameHeight
								- padding / 2;
					
					// draw box around title
					if (screenId != 13){
						g.setClip(titleRenderer.posX - padding * 2, titleRenderer.posY
								- padding, titleWidth + padding * 4,
								titleRenderer.frameHeight + padding * 2);
						g.setColor(0xffce0a);
						g.fillRoundRect(titleRenderer.posX - padding * 2,
								titleRenderer.posY - padding, titleWidth + padding
										* 4, titleRenderer.frameHeight + padding * 2, 5,
								5);
	
						g.setColor(0x000000);
						g.fillRoundRect(titleRenderer.posX - padding,
								titleRenderer.posY - padding / 2, titleWidth + padding
										* 2,
								titleRenderer.frameHeight + padding, 5, 5);
						g.drawRoundRect(titleRenderer.posX - padding * 2,
								titleRenderer.posY - padding, titleWidth + padding
										* 4 - 1, titleRenderer.frameHeight + padding
										* 2 - 1, 5, 5);
					}
					
					titleRenderer.setClip(titleRenderer.posX - padding,
							titleRenderer.posY - padding / 2,
							titleWidth + padding * 2, titleRenderer.frameHeight + padding);
					
					// draw title text
					titleRenderer.drawText(title, g);

					// draw subtitles
					if (subtitles != null) {
						subRenderer.setClip(0, 0, GameCanvas.screenWidth,
								GameCanvas.screenHeight);
		
						subRenderer.posY = titleRenderer.posY + titleRenderer.frameHeight * 3 / 2;
		
						for (int i = 0; i < subtitles.length; i++) {
							int subTitleWidth = subRenderer.measureText(subtitles[i]);
							// center
							subRenderer.posX = boxX + (boxWidth - subTitleWidth) / 2;
		
							subRenderer.setClip(subRenderer.posX - padding, subRenderer.posY
									- padding / 2, subTitleWidth + padding * 2,
									subRenderer.frameHeight + padding);
		
							// draw subtitle
							subRenderer.drawText(subtitles[i], g);
		
							subRenderer.posY += subRenderer.frameHeight;
						}
		
						compressedMenu = false;
					}
				}
				
				// draw menu text
				// *******************************************************

				int leftMargin = 0;
				
				itemRenderer.setClip(boxX + padding + leftMargin, boxY + padding,
						boxWidth - padding * 2 - leftMargin, boxHeight - padding * 2);
				
				// first menu item to draw
				int drawStartIndex = (boxY + padding - top) / itemRenderer.frameHeight;
				if (drawStartIndex < 0)
					drawStartIndex = 0;
				
				// last menu item to draw
				int drawEndIndex = drawStartIndex + (boxHeight - padding * 2) / itemRenderer.frameHeight + 1;
				if (drawEndIndex >= items.length)
					drawEndIndex = items.length - 1;
				
				if (screenId == 13) {
					g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					// draw lines bounding the text area
					int arrowX = boxX + padding + leftMargin;
					int arrowY = boxY + padding - 2;
					
					int r = 0xff;
					int g2 = 0xce;
					int b = 0x0a;
					
					g.setColor(r, g2, b);
					g.drawLine(arrowX, arrowY - 1, arrowX + boxWidth - padding * 2 - leftMargin, arrowY - 1);
					g.drawLine(arrowX, arrowY + boxHeight - padding * 2 + 2, arrowX + boxWidth - padding * 2 - leftMargin, arrowY + boxHeight - padding * 2 + 2);
					
					if (drawStartIndex > 0) {
						compressedMenu = true;
					}
					
					if ((frameCounter & 1) == 0) {
						// draw scroll arrows, faded by how far there is left to scroll
						int up1 = drawStartIndex;
						// down1 is the number of items not visible. Arrow colours are the yellow
						// scaled by the fraction remaining above or below. Drawing happens only on
						// even frames, so the arrows flicker.
						int down1 = items.length - (drawEndIndex - drawStartIndex + 1);

						if (down1 > 0) {
							int w = 10;
							int x = arrowX + (boxWidth - padding * 2 - leftMargin - w) / 2;
							arrowY -= 3;
							if (up1 > 0) {
								// top arrow
								g.setColor(r * up1 / down1, g2 * up1 / down1, b * up1 / down1);
								--x;
								--arrowY;
								g.drawLine(x, arrowY, x + w, arrowY);
								g.drawLine(x, arrowY, x + w / 2, arrowY - 4);
								g.drawLine(x + w / 2, arrowY - 4, x + w, arrowY);

								++x;
								++arrowY;
								g.drawLine(x, arrowY, x + w, arrowY);
								g.drawLine(x, arrowY, x + w / 2, arrowY - 4);
								g.drawLine(x + w / 2, arrowY - 4, x + w, arrowY);
							}

							// bottom arrow
							arrowY += (boxHeight - padding * 2 + 7);
							int down2 = items.length - (drawEndIndex + 1);
							if (down2 > 0) {
								g.setColor(r * down2 / down1, g2 * down2 / down1, b * down2 / down1);
								g.drawLine(x, arrowY, x + w, arrowY);
								g.drawLine(x, arrowY, x + w / 2, arrowY + 4);
								g.drawLine(x + w / 2, arrowY + 4, x + w, arrowY);

								++x;
								++arrowY;
								g.drawLine(x, arrowY, x + w, arrowY);
								g.drawLine(x, arrowY, x + w / 2, arrowY + 4);
								g.drawLine(x + w / 2, arrowY + 4, x + w, arrowY);
							}
						}
					}
				}
				
				int itemY = top + drawStartIndex * itemRenderer.frameHeight;
				if (screenId == 13 && compressedMenu)
					itemY -= 5;
				
				// make sure subtitle text is cropped to menu box
				subRenderer.setClip(boxX + padding + leftMargin, boxY + padding,
					boxWidth - padding * 2 - leftMargin, boxHeight - padding * 2);
				
				// draw menu item text
				for (int i = drawStartIndex; i <= drawEndIndex; i++) {
					
					int itemWidth = itemRenderer.measureText(items[i]), itemX;

					switch (itemAlign) {
						case 0: itemX = 5 + boxX + leftMargin + padding; break;
						case 1: itemX = boxX + boxWidth - 5 - padding - itemWidth; break;
						// Centered items use the full screen width, not the box, so they are
						// centered on the screen.
						default: itemX = leftMargin + (GameCanvas.screenWidth - itemWidth) / 2;
					}
					
					itemRenderer.posX = itemX;
					itemRenderer.posY = itemY;
					
					itemRenderer.drawText(items[i], g);
					
					// draw selected item box
					if (i == selectedIndex && layoutMode != 2
							&& layoutMode != 3
							&& layoutMode != 1
							&& layoutMode != 8) {
						
						g.setClip(boxX + padding, boxY + padding, boxWidth - padding * 2, boxHeight
										- padding * 2);

						g.setColor(0xffce0a);
						
						g.drawRoundRect(itemX - 2, itemY,
								itemWidth + 3, itemRenderer.frameHeight, 3, 3);
						// The second, taller outline is offset one pixel up and left to make a
						// thicker box. itemY is shifted here and then advanced normally at the end
						// of the loop.
						itemX--;
						itemY--;
						g.drawRoundRect(itemX - 2, itemY,
								itemWidth + 3, itemRenderer.frameHeight + 1, 3, 3);
					}
					
					// draw medals and score for high score screen
					if(screenId == 4)
					{
						g.setClip(boxX + padding, boxY + padding, boxWidth - padding * 2, boxHeight - padding * 2);

						// Stars are right-aligned in the box, and the score is drawn 3 pixels left
						// of them, using the image built by setScreen for row i.
						g.drawImage(cellImages[i], boxX + boxWidth - 5 - padding, itemY + 3, Graphics.RIGHT | Graphics.TOP);
						
						// draw hi score
						int drawScore = GameCanvas.highScores[i];
						subRenderer.posX = boxX + boxWidth - 5 - 3 - padding - subRenderer.measureText("" + drawScore) - cellImages[i].getWidth();
					
						subRenderer.posY = itemY;
						subRenderer.drawText("" + drawScore, g);
					}
					
					// blacken disabled menu items
					if (enabled != null && !enabled[i]) {
						
						// make sure we don't draw outside menu box
						g.setClip(boxX + padding, boxY + padding, boxWidth - padding * 2, boxHeight - padding * 2);
						
						g.setColor(0x000000);
						
						// Disabled entries are crossed with black stripes every 4 pixels rather
						// than redrawn in another colour.
						int value = 1;
						for (int k = itemY + 3; k < itemY + itemRenderer.frameHeight; k += 4 * value)
							for (int n = 0; n < value; n++)
								g.drawRect(itemX - value, k + n, itemWidth + value, 2 * value);
					}
					
					itemY += itemRenderer.frameHeight;
				}
				
				// hi score screen
				if (screenId == 4) {
					int drawLeftArrow = -1;
					int drawRightArrow = -1;
					
					// Three score pages, 0 to 2. The arrows name the neighbouring page, using its
					// header label.
					switch(BaseScreen.difficulty)
					{
					case 0:
						// right arrow only
						drawRightArrow = 1;
						break;
					case 1:
						// both arrows
						drawLeftArrow = 0;
						drawRightArrow = 2;
						break;
					case 2:
						// left arrow only
						drawLeftArrow = 1;
						break;
					default:
						break;
					}
					
					String arrow = "";
					
					int lastY = boxY + boxHeight - 3 * itemRenderer.frameHeight / 2;
					int xi = 0;
					
					if(drawLeftArrow != -1){
						
						// animate with counter
						if((frameCounter & 0x02) == 0)
							arrow = "<";
						else
							xi = itemRenderer.measureText("<");
						
						arrow += headers[drawLeftArrow];
						itemRenderer.setPosition(boxX + padding + xi, lastY);
						itemRenderer.drawText(arrow, g);
					}
					
					if(drawRightArrow != -1){
						arrow = headers[drawRightArrow];

						// animate with counter
						if((frameCounter & 0x02) == 0)
						{
							arrow += '>';
							xi = 0;
						}
						else
							xi = -itemRenderer.measureText(">");
							
						itemRenderer.setPosition(
								boxX + boxWidth - padding - itemRenderer.measureText(arrow)
								+ xi, lastY);
						itemRenderer.drawText(arrow, g);
					}
				}
				
				// draw name input
				switch(screenId)
				{
				case 5: {
					
					final int spacing = 2;
					final int letters = 4;
					final int distance = titleRenderer.maxGlyphWidth + spacing;
					
					// draw name
					titleRenderer.setClip(
							boxX + padding + leftMargin,
							boxY + padding, boxWidth - padding * 2 - leftMargin, boxHeight
									- padding * 2);
					
					// The letters sit two lines below the last drawn item, so this depends on
					// itemRenderer.posY left over from the item loop.
					int letterY = itemRenderer.posY + titleRenderer.lineHeight * 2;
					
					int letterX = boxX + padding + (boxWidth - distance * letters) / 2;
					
					g.setColor(0xffce0a);
					
					for(int i = 0 ; i < letters ; i++)
					{
						// draw letter
						if(i < nameBuffer.length())
						{
							titleRenderer.setPosition(letterX, letterY);
							titleRenderer.drawText("" + nameBuffer.charAt(i) + "", g);
						}
						
						// The clip is widened so the underlines and caret outside the text clip
						// stay visible.
						g.setClip(0, 0, 1000, 1000);
						
						if(i != caretIndex) {
							// mark editable spots
							int k = 1;
							g.fillRect(letterX - k, letterY + titleRenderer.lineHeight + 2, titleRenderer.maxGlyphWidth + k, 2);
						}
						else if((frameCounter & 1) == 0) {
							// draw letter caret above
							g.drawLine(letterX - 1, letterY - 3, letterX - 1 + titleRenderer.maxGlyphWidth + 1, letterY - 3);
							g.drawLine(letterX - 1, letterY - 3, letterX + titleRenderer.maxGlyphWidth / 2, letterY - (3 + titleRenderer.lineHeight / 4));
							g.drawLine(letterX + titleRenderer.maxGlyphWidth / 2, letterY - (3 + titleRenderer.lineHeight / 4), letterX - 1 + titleRenderer.maxGlyphWidth + 1, letterY - 3);
						}
						else{
							// draw letter caret below
							g.drawLine(letterX - 1, letterY + titleRenderer.lineHeight + 3, letterX - 1 + titleRenderer.maxGlyphWidth + 1, letterY + titleRenderer.lineHeight + 3);
							g.drawLine(letterX - 1, letterY + titleRenderer.lineHeight + 3, letterX + titleRenderer.maxGlyphWidth / 2, letterY + titleRenderer.lineHeight + 3 + titleRenderer.lineHeight / 4);
							g.drawLine(letterX + titleRenderer.maxGlyphWidth / 2, letterY + titleRenderer.lineHeight + 3 + titleRenderer.lineHeight / 4, letterX - 1 + titleRenderer.maxGlyphWidth + 1, letterY + titleRenderer.lineHeight + 3);
						}
						
						letterX += distance;
					}
					
					break;
				}
				}
			}	
			
			break;

		// message box showing
		case 1:
			int dialogWidth = GameCanvas.screenWidth - 60;
			// The dialog height is one line per text line plus one for the options, plus half a
			// line of spacing. Its width matches the wrap width used in showDialog.
			int height = subRenderer.frameHeight * (dialogLines.length + 1) + subRenderer.frameHeight / 2;

			int dialogX = (GameCanvas.screenWidth - dialogWidth) / 2;
			int dialogY = (GameCanvas.screenHeight - height) / 2;

			// message area is resized based on text length
			subRenderer.setClip(dialogX, dialogY, dialogWidth, height);
			
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(0xffffff);
			g.fillRoundRect(dialogX - padding * 2, dialogY - padding, dialogWidth + padding * 4, height
					+ padding * 2, 5, 5);

			g.setColor(0x000000);
			g.fillRoundRect(dialogX - padding, dialogY - padding / 2, dialogWidth + padding * 2, height + padding, 5, 5);
			g.drawRoundRect(dialogX - padding * 2, dialogY - padding, dialogWidth + padding * 4 - 1, height + padding * 2
					- 1, 5, 5);
			
			// draw lines of text in dialog box
			int lastY = dialogY;
			for (int i = 0; i < dialogLines.length; i++) {
				
				int itemWidth = subRenderer.measureText(dialogLines[i]), itemX;
				switch (textAlign) {
					case 0: itemX = dialogX + padding; break;
					case 1: itemX = dialogX + dialogWidth - padding - itemWidth; break;
					default: itemX = dialogX + (dialogWidth - itemWidth) / 2;
				}

				subRenderer.posX = itemX;
				subRenderer.posY = lastY;
				subRenderer.drawText(dialogLines[i], g);
				lastY += subRenderer.frameHeight;
			}
			
			// options line below the text
			lastY += subRenderer.frameHeight / 2;

			// separator line above the options
			g.setClip(dialogX - padding, dialogY, dialogWidth + padding * 2, height);
			g.setColor(0xffffff);
			g.fillRect(dialogX - padding, lastY + 1, dialogWidth + padding * 2, padding / 2);

			if (leftOption != null) {
				subRenderer.posX = dialogX + 5;
				subRenderer.posY = lastY + 2;
				
				// The highlighted option gets a white box behind it. Exactly one side is
				// highlighted according to leftChosen, even when that side has no option.
				if (leftChosen) {
					int selectedWidth = subRenderer.measureText(leftOption);

					g.setClip(subRenderer.posX - 3, subRenderer.posY + 1, selectedWidth + 7, 12);

					g.setColor(0xffffff);
					g.fillRect(subRenderer.posX - 3, subRenderer.posY + 1, selectedWidth + 6, 11);
				}
				
				subRenderer.drawText(leftOption, g);
			}
			
			if (rightOption != null) {
				subRenderer.posX = dialogX + dialogWidth - 5 - subRenderer.measureText(rightOption);
				subRenderer.posY = lastY + 2;

				if (!leftChosen) {
					int selectedWidth = subRenderer.measureText(rightOption);

					g.setClip(subRenderer.posX - 3, subRenderer.posY + 1, selectedWidth + 7, 12);

					g.setColor(0xffffff);
					g.fillRect(subRenderer.posX - 3, subRenderer.posY + 1, selectedWidth + 6, 11);
				}
				
				subRenderer.drawText(rightOption, g);
			}

			if (topText != null) {
				titleRenderer.posX = 5;
				titleRenderer.posY = GameCanvas.screenHeight - titleRenderer.frameHeight - 2;
				titleRenderer.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				titleRenderer.drawText(topText, g);
			}
			
			break;
		}
	}

	/**
	 * Releasing a key clears the repeat timer, so the next press is accepted at once. In blinking
	 * layout, releasing code 8 returns to the previous screen.
	 */
	public void onKeyReleased(int code) {
		switch (state) {
			case 0:
				lastKeyTime = 0;
				
				switch (layoutMode) {
					case 3:
						switch (code) {
							case 8:
								setScreen(lastScreenId);
								return;
						}
						return;
				}
				break;
		}
	}
	
	public void onKeyPressed(int code) {
		byte previousIndex = selectedIndex;

		switch (state) {
		// main menu navigation
		// **************************************************
		case 0:
			// key repeat delay
			if (GameCanvas.lastFrameTime - lastKeyTime > 200) {
				
				lastKeyTime = GameCanvas.lastFrameTime;
				
				// handle input based on layout mode
				switch (layoutMode) {
				case 0:

					switch (code) {
					
					case -4:
						// back to previous screen
						switch (screenId) {
						case 0:
							GameCanvas.state = 5;
							break;
						case 2:
						case 9:
							setScreen(lastScreenId);
							break;
						case 11:
							setScreen((byte) 0);
							break;
						}
						
						break;
					case -1:
					case 8:
						// execute selected item (unless it's disabled)
						if (!enabled[selectedIndex])
							break;
						
						switch (screenId) {
						case 0:
							activateMainItem();
							
							break;
						case 2:
							// A new level starts with a fresh five-slot time table before
							// startGame runs.
							GameCanvas.currentTimes = new int[5];
							
							BaseScreen.difficulty = selectedIndex;
							
							// start the selected level
							game.startGame();
							
							break;
						case 3:

							activateOptionItem();

							break;
						case 9:
							
							switch(selectedIndex)
							{
							case 0: {
								
								MidiPlayer.playing = !MidiPlayer.playing;
								int menuItem;
								if(MidiPlayer.playing)
								{
									menuItem = 37;
									game.effects.play(0, 1);
								}
								else
								{
									menuItem = 38;
									MidiPlayer.stopPlayback();
								}
								
								items[0] = GameCanvas.getText(menuItem);
								
								// The music setting is saved right after each toggle, in addition
								// to the save on leaving the screen.
								GameCanvas.saveOrLoad((byte) 1, true);
								
								break;
							}
								
							case 1: {
								MidiPlayer.vibrationEnabled = !MidiPlayer.vibrationEnabled;
								int menuItem;
								if(MidiPlayer.vibrationEnabled)
								{
									menuItem = 35;
									MidiPlayer.vibrate(1000);
								}
								else
								{
									menuItem = 36;
								}
								
								items[1] = GameCanvas.getText(menuItem);
								
								GameCanvas.saveOrLoad((byte) 1, true);
								break;
							}
							}
							
							break;
							
						case 11:
							// start selected stage
							GameCanvas.stage = selectedIndex;
							setScreen((byte) 2);
							
							break;
						}
						
						break;

					case 1:
						// scroll up to the previous enabled item,
						// wrapping to the bottom from the top of the list
						if (previousIndex == 0)
							for (previousIndex = (byte) (enabled.length - 1); previousIndex > 0
									&& !enabled[previousIndex]; previousIndex--) {}
						else
							do {
								previousIndex--;
							} while (previousIndex > 0
									&& !enabled[previousIndex]);

						// previous item found
						if (previousIndex == 0 && enabled[previousIndex]
								|| previousIndex != 0)
							selectedIndex = previousIndex;
						
						break;
					case 6:
						// scroll down, wrapping around to the top if
						// no enabled item follows
						if (previousIndex == enabled.length - 1
								|| previousIndex == enabled.length - 2
								&& !enabled[previousIndex + 1]
								|| previousIndex == enabled.length - 3
								&& !enabled[previousIndex + 1]
								&& !enabled[previousIndex + 2]
								|| previousIndex == enabled.length - 4
								&& !enabled[previousIndex + 1]
								&& !enabled[previousIndex + 2]
								&& !enabled[previousIndex + 3])
							for (previousIndex = 0; previousIndex < enabled.length - 1
									&& !enabled[previousIndex]; previousIndex++) {}
						else
							do {
								// stop at last index
								previousIndex++;
							} while (previousIndex < enabled.length - 1
									&& !enabled[previousIndex]);

						// if we're not sitting on a disabled item
						// at the bottom of the list
						if (previousIndex == enabled.length - 1
								&& enabled[previousIndex]
								|| previousIndex < enabled.length - 1)
							selectedIndex = previousIndex;
						
						break;
					}
					break;
					
				case 1:
				case 2:
					
					switch (code) {
					case -4:
						if(layoutMode != 1)
						{
							// return to last screen
							switch(screenId)
							{
							case 4:
							case 10:
							case 12:
							case 13:
							case 14:
								
								setScreen(lastScreenId);
								
								break;
							}
						}
						break;
					case 1:
						if (selectedIndex > 0)
							selectedIndex--;
						break;

					case 2:
						switch (screenId) {
						case 4:
							// Left and right page through score tables 0 to 2. Each move reloads
							// via saveOrLoad mode 3 and rebuilds screen 4, which does not
							// overwrite lastScreenId.
							if (BaseScreen.difficulty > 0) {
								
								BaseScreen.difficulty--;

								GameCanvas.saveOrLoad((byte) 3, false);
								
								setScreen((byte) 4);
							}

							break;
						}
						break;
					case 5:
						switch (screenId) {
						case 4:
							if (BaseScreen.difficulty < 2) {
								
								BaseScreen.difficulty++;
								
								GameCanvas.saveOrLoad((byte) 3, false);
								
								setScreen((byte) 4);
							}
							
							break;
						}
						break;
					case 6:
						if (selectedIndex < items.length - 1)
							selectedIndex++;
						break;
					case 8:
						// Code 8 on a layout 1 page advances the game from state 6 to state 7 and
						// does nothing otherwise.
						if (layoutMode == 1 && GameCanvas.state == 6)
							GameCanvas.state = 7;
						break;
					}
					
					break;
					
				// input name
				case 8:
					switch(screenId)
					{
					case 5:
						switch(code)
						{
						case -4:
							
							// enter name
							if(nameBuffer.trim().length() != 0)
								game.addHighScore(nameBuffer);
							
							break;
							
						case 1:
							
							// Stepping down cycles Z..A, space, 9..0, '.', back to Z. Stepping up
							// runs the same cycle in reverse, so only these 38 characters can be
							// reached.
							if(caretChar == 'A')
								caretChar = ' ';
							else if(caretChar == ' ')
								caretChar = '9';
							else if(caretChar == '0')
								caretChar = '.';
							else if(caretChar == '.')
								caretChar = 'Z';
							else
								caretChar--;
									
							// Rebuilds the four-character name with caretChar at caretIndex. This
							// only works while the name length is exactly 4.
							if(caretIndex == 0)
								nameBuffer = caretChar + nameBuffer.substring(1, 4);
							else if(caretIndex == 3)
								nameBuffer = nameBuffer.substring(0, 3) + caretChar;
							else
								nameBuffer = nameBuffer.substring(0, caretIndex) + caretChar + nameBuffer.substring(caretIndex + 1, 4);
							
							break;
						case 6:

							if(caretChar == 'Z')
								caretChar = '.';
							else if(caretChar == '.')
								caretChar = '0';
							else if(caretChar == '9')
								caretChar = ' ';
							else if(caretChar == ' ')
								caretChar = 'A';
							else
								caretChar++;
									
							if(caretIndex == 0)
								nameBuffer = caretChar + nameBuffer.substring(1, 4);
							else if(caretIndex == 3)
								nameBuffer = nameBuffer.substring(0, 3) + caretChar;
							else
								nameBuffer = nameBuffer.substring(0, caretIndex) + caretChar + nameBuffer.substring(caretIndex + 1, 4);
						
							break;
						case 2:
							// The caret wraps between positions 0 and 3 and picks up the character
							// already there.
							if(caretIndex == 0)
								caretIndex = 3;
							else
								caretIndex--;
							
							caretChar = nameBuffer.charAt(caretIndex);
							break;
						case 5:
							if(caretIndex == 3)
								caretIndex = 0;
							else
								caretIndex++;
							
							caretChar = nameBuffer.charAt(caretIndex);
							break;
						}
						break;
					}
					
					break;
				}
			}
			
			break;
			
		// message box choice
		case 1:

			switch (code) {
				case -1:
				case 8:
					// Confirming sets 1 for the right option and 2 for the left, but only if that
					// option exists. Otherwise dialogResult stays -1.
					if (!leftChosen && rightOption != null)
						dialogResult = 1;
					if (leftChosen && leftOption != null)
						dialogResult = 2;
					break;
				case 2:
					if (leftOption != null)
						leftChosen = true;
					break;
				case 5:
					if (rightOption != null)
						leftChosen = false;
					break;
			}
			
			break;
		}
	}

	private void activateMainItem() {
		switch (selectedIndex) {
			case 0:
				GameCanvas.restoring = false;
				GameCanvas.stage = 0;
				setScreen((byte) 2);
				break;
			case 1:
				// Continue loads saved progress through saveOrLoad mode 2 before starting.
				GameCanvas.saveOrLoad((byte) 2, false);
				
				GameCanvas.restoring = false;
				
				game.startGame();
				break;
			case 2:
				// The stage list sets restoring, so the level screen then takes its enabled flags
				// from the cleared acts of the chosen stage.
				GameCanvas.restoring = true;
				setScreen((byte) 11);
				break;
			case 3:
				setScreen((byte) 9);
				break;
			case 4:
				setScreen((byte) 4);
				break;
			case 5:
				setScreen((byte) 12);
				break;
			case 6:
				setScreen((byte) 10);
				break;
		}
	}

	private void activateOptionItem() {
		switch (selectedIndex) {

			case 0:
				game.resumeGame();
				break;
			case 1:
				setScreen((byte) 9);
				break;
			case 2:
				setScreen((byte) 14);
				break;
			case 3:
				setScreen((byte) 10);
				break;
			case 4:

				// runMenu returning 2 means the left option was confirmed, the same value
				// showDialog uses for the left choice.
				if (game.runMenu((byte) 54, (byte) 85, (byte) 86,
						(byte) 0, false) == 2) {
					game.resetGame();
				}
				break;
			case 5:
				if (game.runMenu((byte) 55, (byte) 85, (byte) 86,
						(byte) 0, false) == 2) {
					GameCanvas.running = false;
				}
				break;
		}
	}

	/**
	 * Drops the screen content for garbage collection. Accessing screen content afterwards without
	 * a new setScreen would hit nulls.
	 */
	public void reset() {
		// force all variables to be garbage collected to free up space
		items = null;
		enabled = null;
		title = null;
		topText = null;
		bottomText = null;
		System.gc();
	}
}
