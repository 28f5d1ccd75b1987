/*
 * Runs a scene in which the player's tank stays at the screen centre while a wrapping map scrolls
 * under it through a field of mines (type 3), obstacles (type 6) and a goal (type 7). run() loads
 * per-frame collision boxes and packed field patterns from resources, tiles the field with random
 * patterns and indexes each sprite into a grid of half-tile squares. Each update gathers the grid
 * squares near the scroll position into visibleIndices, then updateEnemies tests those sprites
 * against the tank and sets the directionClear flags, which updatePlayer's state machine reads
 * through canMoveTo before scrolling the map. cullOffscreen then ages the reticles and drops trail
 * effects that have left the screen, and paint draws everything plus a minimap.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class BattleScene extends BaseScreen {
	//Player's data
	private int playerX = GameCanvas.centerX, playerY = GameCanvas.centerY;
	//Screen's data
	private int screenWidth = GameCanvas.screenWidth, screenHeight = GameCanvas.screenHeight;
	private Sprite2 player;
	/**
	 * Time of the last shake nudge; paint uses it to nudge the tank at most once every 350 ms.
	 */
	private long lastShakeTime;
	//Collisions data
	private byte[] collisionData;
	/**
	 * Set per update by updateEnemies; false when a nearby obstacle overlaps the tank, so paint
	 * draws the tank before the sprites instead of after them.
	 */
	private boolean playerOnTop;
	//Particles data
	private Sprite2[] effects;
	/**
	 * Number of live entries at the front of effects; slots past it are ignored.
	 */
	private int effectCount;
	/**
	 * World position and direction of the last trail mark, so addTrail can skip marks closer than
	 * 14 px.
	 */
	private int lastTrailX, lastTrailY, lastTrailDir;
	//Field data
	private Sprite2[] sprites;
	private short spriteCount;
	/**
	 * Maps half-tile grid squares to an index in sprites, or -1 when empty; a later sprite in the
	 * same square replaces the earlier one.
	 */
	private short[][] cellIndex;
	/**
	 * Indices into sprites for the squares near the view, refilled by collectVisibleCells each
	 * update.
	 */
	private short[] visibleIndices;
	private short visibleCount;

	/**
	 * Equals map.tileHeight; the grid, the pattern layout and the visible scan all use cellSize /
	 * 2 as their square size.
	 */
	private int cellSize;
	//Mine reveal distances
	private short[][] mineRanges = new short[][]{
			{100,70,50},
			{80,60,40},
			{70,50,30}
	};
	//Enemies data
	private Sprite2 reticleLeft, reticleRight;
	Sprite2 shotTarget;
	private Sprite2[] enemies;
	private Sprite enemyImageA, enemyImageB;
	/**
	 * Direction, 0 to 7, that the rotating pointer among the eight enemies sprites currently
	 * marks; the tank turns toward it.
	 */
	private byte dirIndex;
	/**
	 * +1 or -1; dirIndex moves this way every 100 ms, and the sign flips every 5 s.
	 */
	private int dirStep = -1;
	private long lastReverseTime;
	private long lastTurnTime;
	/**
	 * Screen offsets from the centre for the eight enemies sprites, one per direction, starting
	 * straight up (index 0) and going counter-clockwise, matching the zone numbers from getZoneOf.
	 */
	static final short[] DX_OFFSETS = {0,-21,-31,-21, 0, 21, 31, 21};
	static final short[] DY_OFFSETS = {-33,-24,-2,20,29,20,-2,-24};
	private Sprite2 goalSprite;
	private Sprite2 cursor;
	private final int gridCols =41, gridRows = 41;
	private final int gridStep = 3;

	/**
	 * One flag per direction, cleared when an obstacle overlaps the tank in that zone; reset at
	 * the start of each updateEnemies.
	 */
	private boolean[] directionClear = new boolean[8];
	//Idle hint timer
	private long lastActivityTime;
	/**
	 * The single scrolling board; its scrollX/scrollY give the world position of the screen's
	 * top-left corner.
	 */
	Board map;

	/**
	 * Builds an 8x8 board of 32-pixel tiles, all tile 0, and stores it as the only entry of
	 * boards.
	 */
	protected void initMap() {
		boards = new Board[1];
		map = new Board((byte)1);
		map.tileWidth = 32;
		map.tileHeight = 32;
		map.sheetColumns = 7;
		map.sheetRows = 2;

		// The view is 10 px larger than the screen so tiles still cover the edges while scrolling.
		map.viewWidth = GameCanvas.screenWidth + 10;
		map.viewHeight = GameCanvas.screenHeight + 10;
		map.x =  0;
		map.y = 0;

		map.mapColumns = 8;
		map.mapRows = 8;

		// Wrapping in both axes lets the map scroll forever; the field sprites wrap the same way
		// through the modulo in collectVisibleCells.
		map.setWrapping(true, true);
		map.fill(0);
		boards[0] = map;
	}

	/**
	 * Builds the whole scene: tank, collision boxes, the direction pointer, the random field and
	 * its grid, reticles and minimap, then runs one visible-cell and collision pass so the first
	 * frame is consistent before entering state 8.
	 */
	public void run() {
		resetState();
		BaseScreen.setState((byte)0);
		// Pushes the idle timer 2 s into the future so the idle hint is not shown right away.
		lastActivityTime = GameCanvas.lastFrameTime + 2000;
		hintText = GameCanvas.getText(90);
		hintWidth = canvas.commandFont.measureText(hintText);
		initMap();
		player = new Sprite2((byte)0,true);
		player.setPosition(GameCanvas.centerX, GameCanvas.centerY);
		player.setFrame(0);
		player.lastUpdate = 0;
		player.coordMode = 0;
		// Puts the last trail point 100 px away so the first addTrail call always drops a mark.
		lastTrailX = player.x + 100;
		lastTrailY = player.y + 100;
		lastTrailDir = player.frame % 4;
		//Load collision data
		try {
			// The header is 3 skipped bytes, then a little-endian 32-bit length; for example bytes
			// 0x10 0x01 0x00 0x00 give 16 + 256 = 272 data bytes.
			InputStream stream = getClass().getResourceAsStream("/tankCol.bin");
			stream.skip(3);
			collisionData = new byte[(stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8) + ((stream.read() & 0xFF) << 16) + ((stream.read() & 0xFF) << 24)];
			new DataInputStream(stream).readFully(collisionData);
			stream.close();
		} catch (Exception e) {
		}
		enemyImageA = BaseScreen.createImage(BaseScreen.loadResource((byte)1));
		enemyImageB = BaseScreen.createImage(BaseScreen.loadResource((byte)2));
		enemies = new Sprite2[8];
		for (int i = 0; i<enemies.length; i++) {
			enemies[i] = new Sprite2((byte)2,true);
			enemies[i].coordMode = 0;
			enemies[i].setFrame(i);
			enemies[i].setPosition(DX_OFFSETS[i]+GameCanvas.centerX,DY_OFFSETS[i]+GameCanvas.centerY);
			addSprite(enemies[i],15);
		}
		// Hides all eight pointer sprites until play begins.
		setEnemyMode(false, false);
		timer.setTime(0L);
		addSprite(timer,50);
		//Load field data
		BaseScreen.fieldWidth = map.totalWidth * 2;
		BaseScreen.fieldHeight = map.totalHeight * 2;
		byte[][] p1 = null, p2 = null;
		int size = 0, bytes = 0;
		try {
			InputStream stream = this.getClass().getResourceAsStream("/BattleField.bfd");
			// The first byte is the pattern size; each pattern has size rows of 2*size-1 cells,
			// e.g. size 3 gives 5 * 3 = 15 cells.
			size = stream.read();
			end: for (int section = 0; section<3; section++) {
				int cnt = stream.read(); //p1 count
				// bytes first holds the cell count per pattern; only skipped sections turn it into
				// a packed byte count.
				bytes = size*2-1;
				bytes *= size;
				// The file holds three sections, one per difficulty, each with a first-page and a
				// second-page pattern list; only the current difficulty's section is unpacked.
				if (section == BaseScreen.difficulty) {
					for (int i = 0; i<2; i++) {
						byte[][] p;
						int act;
						int bitRead = 0, bits = 0;
						if (i == 0) {
							p1 = new byte[cnt][];
							p = p1;
							act = cnt;
						} else {
							cnt = stream.read();
							p2 = new byte[cnt][];
							p = p2;
							act = cnt;
						}
						// Patterns are filled from the last slot down; each starts on a fresh byte
						// because counter is reset to 0.
						while (act>0) {
							p[act-1] = new byte[bytes];
							int counter = 0;
							//Four 2-bit cells per byte
							for (int b = 0; b<bytes; b++) {
								// Cells are read two bits at a time from the high bits down
								// (shifts 6, 4, 2, 0), so one byte yields four cells.
								if (counter == 0) {
									counter = 8;
									bits = stream.read();
									counter -= 2;
									p[act-1][b] = (byte)((bits >> counter)&3);
								} else {
									counter -= 2;
									p[act-1][b] = (byte)((bits >> counter)&3);
								}
							}
							act--;
						}
					}
					// bytes still holds the cell count here, which the placement loop below relies
					// on.
					break end;
				} else {
					// Rounds the packed size up, e.g. 15 cells take 4 bytes, so both pattern lists
					// of an unwanted section can be skipped.
					if (bytes%4 != 0) {
						bytes /= 4;
						bytes++;
					} else
						bytes /= 4;
					stream.skip(cnt * bytes);
					//p2
					cnt = stream.read(); //p2 count
					bytes = size*2-1;
					bytes *= size;
					if (bytes%4 != 0) {
						bytes /= 4;
						bytes++;
					} else
						bytes /= 4;
					stream.skip(cnt * bytes);
				}
			}
			stream.close();
		} catch (Exception e) {
		}
		// Starting capacity; it doubles when full during placement.
		sprites = new Sprite2[60];
		spriteCount = 0;
		cellSize = map.tileHeight;
		// Sized in half-tile squares, with one extra row and column.
		cellIndex = new short[(BaseScreen.fieldWidth / cellSize) * 2 + 1][(BaseScreen.fieldHeight / cellSize)*2 + 1];
		for (int n = 0; n<cellIndex.length; n++)
			for (int n2 = 0; n2<cellIndex[n].length; n2++)
				cellIndex[n][n2] = -1;
		visibleIndices = new short[30];
		visibleCount = 0;
		int sections = p1.length;
		// Patterns are placed every 2*spacing across and every spacing down, with odd rows shifted
		// by spacing; e.g. size 3 and 32-px cells give spacing 64, so blocks sit 128 px apart in
		// 64-px rows.
		int spacing = (size - 1) * cellSize;
		int i = 0;
		int j = 0;
		int lastX = -1, lastY = -1;
		for (int k = 0; k<BaseScreen.fieldHeight; k += spacing) {
			for (; i<BaseScreen.fieldWidth; i += 2 * spacing) {
				//The first block uses the second page
				byte[][] p;
				// Only the block at the origin uses the second-page list; every other block uses
				// the first page.
				if (i == 0 && k == 0)
					p = p2;
				else
					p = p1;
				// Picks one pattern from the chosen list; Math.abs keeps the remainder
				// non-negative.
				int rand = Math.abs(BaseScreen.random.nextInt() % p.length);
				for (int n = 0; n<bytes; n++) {
					//Create sprite
					int t = 0;
					int index = 0;
					// Cell value 1 makes a mine (type 3), 2 an obstacle (type 6), 3 the goal (type
					// 7); 0 places nothing.
					switch (p[rand][n]) {
						case 1:
							t = 3;
							index = 7;
							break;
						case 2:
							t = 6;
							index = 10;
							break;
						case 3:
							t = 7;
							index = 10;
							break;
						default: continue;
					}
					// s_i is the column and s_j the row inside the pattern, e.g. with size 3, n =
					// 7 gives column 2, row 1.
					int s_i = n % ((size) * 2 - 1);
					int s_j = n / ((size) * 2 - 1);
					// The last row has no odd-column cells.
					if (s_j == size -1 && s_i % 2 != 0)
						continue;
					int x = i + s_i * cellSize;
					// Odd columns sit half a row (one cellSize) lower, giving a staggered layout
					// with rows 2*cellSize apart.
					int y = k + s_j * cellSize * 2 + s_i%2 * cellSize;
					if (x > BaseScreen.fieldWidth || y > BaseScreen.fieldHeight)
						continue;
					Sprite2 e = new Sprite2((byte)t,true);
					e.setPosition(x, y);
					// Grid square of the sprite in half-tile units; for example x 80 with 32-px
					// cells is square 5.
					int _i = e.x / (cellSize / 2);
					int _j = e.y / (cellSize / 2);
					// Skips only a sprite landing in the same square as the last goal.
					if (_i == lastX && _j == lastY)
						continue;
					cellIndex[_i][_j] = spriteCount;
					switch (t) {
						case 6: e.setFrame(0); break;
						case 3: e.setFrame(0); break;
						case 7:
							lastX = _i;
							lastY = _j;
							// The view is scrolled so the goal starts centred, then the goal's
							// stored position is moved one field width and height away, with about
							// a 3 in 9 chance (remainder 6 to 8) of going positive on each axis.
							goalSprite = e;
							map.scrollTo(e.x - GameCanvas.centerX, e.y - GameCanvas.centerY);
							//Random altering
							if (Math.abs(BaseScreen.random.nextInt() % 9) > 5)
								e.y += BaseScreen.fieldHeight;
							else
								e.y -= BaseScreen.fieldHeight;
							if (Math.abs(BaseScreen.random.nextInt() % 9) > 5)
								e.x += BaseScreen.fieldWidth;
							else
								e.x -= BaseScreen.fieldWidth;
							e.coordMode = 2;
							break;
					}
					// Doubling keeps appends cheap when more than 60 sprites are placed.
					if (spriteCount == sprites.length) {
						Sprite2[] buf = new Sprite2[sprites.length * 2];
						System.arraycopy(sprites, 0, buf, 0, sprites.length);
						sprites = buf;
					}
					sprites[spriteCount++] = e;
				}
			}
			// Each new row restarts at the left, and odd rows start one spacing to the right.
			i = 0;
			j++;
			i += j %2 * spacing;
		}
		p1 = null;
		p2 = null;
		// Drops the unpacked patterns and asks for a collection, since only the placed sprites are
		// needed from here on.
		System.gc();
		reticleLeft = new Sprite2((byte)4,true);
		reticleLeft.visible = false;
		addSprite(reticleLeft,15);
		reticleRight = new Sprite2((byte)15,true);
		reticleRight.visible = false;
		addSprite(reticleRight,14);
		cursor = new Sprite2((byte)16,false);
		cursor.coordMode = 0;
		cursor.setPosition(5,5);
		addSprite(cursor,50);

		BaseScreen.loadResource((byte)8);
		effects = new Sprite2[20];
		effectCount = 0;

		// The visible scan must run before updateEnemies, because updateEnemies only looks at the
		// sprites it collects.
		resetDirectionFlags();
		updateLayers();
		//Initial visible cells
		collectVisibleCells();
		updateEnemies();
		BaseScreen.setState((byte)8);
		BaseScreen.finished = false;
		// Blocks input until the state machine allows it again.
		GameCanvas.inputActive = false;
	}

	/**
	 * Records activity so the idle hint waits, then routes keys by game state: 1 and 6 scroll the
	 * dialog, 8 starts a turn or dismisses the intro.
	 */
	public void handleKey(int keyCode) {
		lastActivityTime = GameCanvas.lastFrameTime;
		switch (keyCode) {
			case 1:
				switch (BaseScreen.gameState) {
					case 7: BaseScreen.dialog.scrollUp(); break;
				}
				break;
			case 6:
				switch (BaseScreen.gameState) {
					case 7: BaseScreen.dialog.scrollDown(); break;
				}
				break;
			case 8:
				switch (BaseScreen.gameState) {
					case 2:
						// Pressing while idle starts turning toward the pointer (state 1); in any
						// other tank state it only clears inputActive.
						if (player.state == 0) {
							player.stateTime = timer.timeMillis;
							player.state = 1;
						} else {
							GameCanvas.inputActive = false;
						}
						break;
					case 7:
						// The intro dialog closes only on its 3000 ms message, on the page with id
						// -1, and only once; then music stops, a sound plays and started is set.
						if (BaseScreen.dialog.duration != 3000 || !BaseScreen.dialog.isOnPage((byte)-1) || started)
							return;
						hintText = null;
						hintWidth = 0;
						BaseScreen.dialog.hide();
						MidiPlayer.stopPlayback();
						canvas.effects.play(2,255);
						MidiPlayer.reset();
						started = true;
						break;
				}
				break;
		}
	}

	/**
	 * During play, action code 8 ends the current turn or run through onPlayerHit, as a normal
	 * stop rather than a blocked one.
	 */
	public void handleAction(int keyCode) {
		lastActivityTime = GameCanvas.lastFrameTime;
		if (BaseScreen.gameState != 2)
			return;
		switch (keyCode) {
			case 8:
				onPlayerHit(false);
				break;
		}
	}

	/**
	 * Draws the background, trails, tank and visible sprites in depth order, then the bottom
	 * strip, base sprites, minimap, dialog and blinking hint.
	 */
	public void paint(Graphics g) {
		BaseScreen.frameCounter++;
		long current = timer.timeMillis;
		drawBackground(g);
		// Trails are drawn newest first, so older marks end up on top.
		for (int i = effectCount; i>0; ) {
			--i;
			effects[i].paint(g);
		}
		//compute shake
		if (player.state == 2 && current - player.stateTime > 1000) {
			if (current - lastShakeTime > 350) {
				lastShakeTime = current;
				player.x += BaseScreen.random.nextInt() % 2;
				player.y += BaseScreen.random.nextInt() % 2;
			}
		}
		// Draws the tank under or over the field sprites, as set by updateEnemies.
		if (!playerOnTop)
			player.paint(g);
		for (int i = visibleCount; i>0;)
			sprites[visibleIndices[--i]].paint(g);
		if (playerOnTop)
			player.paint(g);
		// Puts the tank back at the centre so the shake never builds up across frames.
		player.x = GameCanvas.centerX;
		player.y = GameCanvas.centerY;
		g.setColor(0x0);
		g.setClip(0,0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// A 9-px black strip along the bottom behind the hint text.
		g.fillRect(0, GameCanvas.screenHeight - 9, GameCanvas.screenWidth, 9);
		drawSprites(g);
		//Minimap
		if (!BaseScreen.finished && started) {
			// The minimap is a 34x34 box inside the cursor sprite, with a pulsing dot of radius 0
			// to 3 at its centre for the tank.
			g.setClip(cursor.x + 3,cursor.y + 3, 34,34);
			int cx = cursor.x + 20, cy = cursor.y + 20;
			int radius = (int)(BaseScreen.frameCounter % 4);
			g.setColor(0x15DCEE);
			g.fillArc(cx - radius, cy - radius, radius*2, radius*2, 0, 360);
			// Maps the goal's screen offset to a minimap position around 17, clamped to 3..35; for
			// example an offset of a quarter field width gives 17 + 10 = 27.
			int index_x = 17 + (goalSprite.getScreenX() * 41 / BaseScreen.fieldWidth);
			if (index_x < 3)
				index_x = 3;
			else if (index_x > 35)
				index_x = 35;
			index_x += cursor.x;
			int index_y = 17 + (goalSprite.getScreenY() * 41 / BaseScreen.fieldHeight);
			if (index_y < 3)
				index_y = 3;
			else if (index_y > 35)
				index_y = 35;
			index_y += cursor.y;
			//Draw cursor
			radius = (int)(BaseScreen.frameCounter % 15);
			int color = 0xFFFC00;
			int red = (color & 0xFF0000) >> 16;
			int green = (color & 0xFF00) >> 8;
			int blue = color & 0xFF;
			if (radius > 4) {
				red /= (radius/4);
				green /= (radius/4);
				blue /= (radius/4);
			}
			g.setColor(red, green, blue);
			g.drawArc(index_x - radius, index_y - radius, radius*2, radius*2, 0, 360);
			radius++;
			g.drawArc(index_x - radius, index_y - radius, radius*2, radius*2, 0, 360);
			g.drawRect(index_x - 1, index_y - 1, 1, 1);
		}
		BaseScreen.dialog.paint(g);
		//Blinking hint text
		if (!started && (BaseScreen.frameCounter & 1) == 0 && BaseScreen.dialog.icon.visible) {
			TextRenderer r = canvas.commandFont;
			r.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			r.setPosition(GameCanvas.screenWidth - hintWidth - 5, GameCanvas.screenHeight - r.frameHeight - 4 - 9);
			r.drawText(hintText,g);
		}
	}

	/**
	 * Runs per update after the tank logic: the idle hint, the reticle animations and removal of
	 * off-screen trail marks.
	 */
	private void cullOffscreen() {
		long current = BaseScreen.finished ? GameCanvas.lastFrameTime : timer.timeMillis;
		// The idle timer is held while the tank is not idle or a dialog is open, so the hint
		// appears only after 6.5 s of real idleness and then repeats every 6.5 s.
		if (player.state != 0 || BaseScreen.dialog.active)
			lastActivityTime = GameCanvas.lastFrameTime;
		if (GameCanvas.lastFrameTime - lastActivityTime > 6500) {
			lastActivityTime = GameCanvas.lastFrameTime;
			BaseScreen.dialog.showMessage(GameCanvas.getText(23), 2000, true);
		}
		if (reticleLeft.visible) {
			int modx = reticleLeft.getScreenX(), mody = reticleLeft.getScreenY();
			// The left reticle plays frames 0 to 5 at 100 ms each, then hides; it also hides once
			// more than 40 px off screen.
			if (modx >= -40 && modx <= 40 + screenWidth && mody >= -40 && mody <= 40 + screenHeight) {
				//Update state
				if (current - reticleLeft.lastUpdate > 100) {
					reticleLeft.lastUpdate = current;
					if (reticleLeft.frame == 5)
						reticleLeft.visible = false;
					else
						reticleLeft.setFrame(reticleLeft.frame + 1);
				}
			} else
				reticleLeft.visible = false;
		} //reticleRight
		if (reticleRight.visible) {
			//Update state
			if (current - reticleRight.lastUpdate > 100) {
				reticleRight.lastUpdate = current;
				// The right reticle loops frames 1 to 3 after its starting frame 0.
				if (reticleRight.frame == 3)
					reticleRight.setFrame(1);
				else
					reticleRight.setFrame(reticleRight.frame + 1);
			}
		}
		//EFFECTS
		int idx = 0;
		int modx, mody;
		int count = 0;
		// Stable in-place compaction: each kept mark moves down by the number removed before it,
		// e.g. removing index 1 of 4 shifts 2 and 3 to 1 and 2.
		for (int effectsLen = effectCount; idx<effectsLen; ++idx) {
			Sprite2 fx = effects[idx];
			modx = fx.getScreenX();
			mody = fx.getScreenY();
			if (modx < -40 || modx > 40 + screenWidth || mody < -40 || mody > screenHeight + 40) {
				++count;
			} else {
				effects[idx - count] = fx;
			}
		}
		effectCount -= count;
	}

	/**
	 * Per-frame logic; the order matters, because collisions must refresh directionClear before
	 * updatePlayer moves the map.
	 */
	public void update() {
		if (BaseScreen.gameState == -1) return;
		long current = timer.timeMillis;
		// Before start the idle timer is held 2 s ahead, so no hint shows during the intro.
		if (!started)
			lastActivityTime = GameCanvas.lastFrameTime + 2000;
		// Before the dialog runs.
		collectVisibleCells();
		//Update enemies
		updateEnemies();
		//Handle player state
		updatePlayer();
		//Update effects
		cullOffscreen();
		switch (BaseScreen.gameState) {
			case 3:
				// One second after the end, a run with no mistakes earns the star, and fewer
				// mistakes than the difficulty's limit leads to state 6 with a win message;
				// otherwise state 5.
				if (GameCanvas.lastFrameTime - endTime > 1000) {
					starEarned = mistakeCount == 0;
					if (mistakeCount < mistakeLimits[BaseScreen.difficulty]) {
						BaseScreen.setState((byte)6);
						BaseScreen.dialog.showMessage(GameCanvas.getText(79),3000,false);
					} else {
						BaseScreen.setState((byte)5);
						BaseScreen.dialog.showMessage(GameCanvas.getText(80),3000,true);
					}
				}
				break;
			case 2:
				// While idle or coasting, the whole pointer ring shows; while turning, only the
				// current pointer shows; while moving, none show.
				setEnemyMode((player.state == 0 || player.state == 3), (player.state == 0 || player.state == 3 || player.state == 1));
				break;
			case 7:
				setEnemyMode(false, false);
				BaseScreen.dialog.update(); break;
			// State 9 is a one-shot start: it switches to play, shows the start message and plays
			// a sound.
			case 9:
				BaseScreen.setState((byte)2);
				setEnemyMode(false, false);
				BaseScreen.dialog.showMessage(GameCanvas.getText(4),3000,false);
				canvas.effects.play(0,1);
				break;
		}
	}

	/**
	 * Tank state machine: 0 idle with the pointer rotating, 1 turning frame by frame toward
	 * dirIndex, 2 moving, 3 coasting after a normal stop.
	 */
	private void updatePlayer() {
		long current = BaseScreen.finished ? GameCanvas.lastFrameTime : timer.timeMillis;
		byte dir = player.frame;
		switch (player.state) {
			case 3:
				// Coasting keeps moving for the first 500 ms and stops when blocked; after 1000 ms
				// onPlayerHit returns the tank to idle.
				if (current - player.stateTime < 500) {
					if (!canMoveTo(dir))
						onPlayerHit(true);
				} else
					if (current - player.stateTime > 1000)
						onPlayerHit(false);
				addTrail(dir % 4);
				//Falls through to the idle turning
			case 0:
				// Reached both in state 0 and by fall-through from state 3, so the pointer keeps
				// rotating while coasting.
				if (BaseScreen.gameState == 2) {
					// The pointer steps once per 100 ms and wraps between 7 and 0.
					if (current - lastTurnTime > 100) {
						dirIndex += dirStep;
						if (dirIndex > 7)
							dirIndex = 0;
						else if (dirIndex < 0)
							dirIndex = 7;
						lastTurnTime = current;
					}
					// Every 5 s the pointer reverses its direction of rotation.
					if (current - this.lastReverseTime > 5000) {
						dirStep = -dirStep;
						lastReverseTime = current;
					}
				}
				break;
			case 1:
				// Turning advances one frame per 80 ms; when the frame matches dirIndex the tank
				// starts moving, with its first step held 100 ms.
				if (current - player.stateTime > 80) {
					player.stateTime = current;
					if (dir == dirIndex) {
						player.state = 2;
						player.lastUpdate = current + 100;
						player.stateTime = current;
						break;
					}
					// Frame 4 of the trail sprite marks turning.
					addTrail(4);
					// Each case moves the frame one step toward dirIndex, wrapping 7 to 0; e.g.
					// with dirIndex 2 and frame 6, the else branch gives 5, 4, 3 and then 2.
					switch (dirIndex) {
						case 0:
							if (dir == 7)
								dir = 0;
							else if (dir > 3)
								dir++;
							else
								dir--;
							break;
						case 1:
							if (dir == 7)
								dir = 0;
							else if (dir <= 4 && dir != 0)
								dir--;
							else
								dir++;
							break;
						case 2:
							if (dir < 2)
								dir++;
							else if (dir == 7)
								dir = 0;
							else
								dir--;
							break;
						case 3:
							if (dir < 3)
								dir++;
							else
								dir--;
							break;
						case 4:
							if (dir < 4)
								dir++;
							else if (dir > 4)
								dir--;
							break;
						case 5:
							if (dir == 0)
								dir = 7;
							else if (dir < 5)
								dir++;
							else
								dir--;
							break;
						case 6:
							if (dir == 0)
								dir = 7;
							else if (dir >= 3 && dir != 7)
								dir++;
							else
								dir--;
							break;
						case 7:
							if (dir == 0)
								dir = 7;
							else if (dir < 4)
								dir--;
							else
								dir++;
							break;
					}

					player.setFrame((int)dir);
				}
				break;
			case 2:
				// While moving, one map step is tried every 10 ms, and a blocked step stops the
				// tank through the interrupt path.
				if (current - player.lastUpdate > 10) {
					player.lastUpdate = current;
					if (!canMoveTo(dir))
						onPlayerHit(true);
					if (current - player.stateTime > 1000) {
						if (!canMoveTo(dir))
							onPlayerHit(true);
						else
							if (!canMoveTo(dir))
								onPlayerHit(true);
					}
				}
				addTrail(dir % 4);
				break;
		}
	}

	/**
	 * Moving in a direction needs that zone and both neighbours clear, e.g. direction 0 checks 7,
	 * 0 and 1; if they are clear, the map scrolls one step per axis, so diagonals such as 1 move
	 * both up and left.
	 */
	private boolean canMoveTo(final byte dir) {
		boolean canMove = true;
		//Central
		if (dir > 0 && dir < 7) {
			if (!directionClear[dir] || !directionClear[dir - 1] || !directionClear[dir + 1])
				canMove = false;
		}
		//Handle border
		else if (dir == 0) {
			if (!directionClear[7] || !directionClear[dir] || !directionClear[dir + 1])
				canMove = false;
		} else {
			if (!directionClear[0] || !directionClear[dir]  || !directionClear[dir - 1])
				canMove = false;
		}
		if (canMove) {
			if (dir == 0 || dir == 1 || dir == 7)
				map.moveUp();
			else if (dir == 4 || dir == 3 || dir == 5)
				map.moveDown();
			if (dir == 2 || dir == 1 || dir == 3)
				map.moveLeft();
			else if (dir == 6 || dir == 5 || dir == 7)
				map.moveRight();
		} else  {
			// A blocked move hides the pointer and shows one of text entries 7 to 22 for 2.5 s.
			setEnemyMode(false, false);
			BaseScreen.dialog.showMessage(GameCanvas.getText(7 + Math.abs(BaseScreen.random.nextInt() % 16)), 2500,true);
		}
		return canMove;
	}

	/**
	 * The current pointer gets image A and each of the other seven gets image B, walking from
	 * dirIndex in the dirStep direction with wrapping.
	 */
	private void setEnemyMode(final boolean othersVisible, final boolean currentVisible) {
		enemies[dirIndex].sprite = enemyImageA;
		enemies[dirIndex].visible = currentVisible;
		int count = 0;
		byte index = dirIndex;
		while (count++ < 7) {
			index += dirStep;
			if (index == 8)
				index = 0;
			else if (index < 0)
				index = 7;
			enemies[index].sprite = enemyImageB;
			enemies[index].visible = othersVisible;
		}
	}

	/**
	 * Checks each visible sprite against the tank: obstacles decide draw order and blocked zones,
	 * the goal ends the run when near, and mines are revealed by distance and counted when
	 * touched.
	 */
	private void updateEnemies() {
		final int limit = itemCount - 1;
		resetDirectionFlags();
		long current = timer.timeMillis;
		Sprite2 c;
		int index = -1, modx = -1, mody = -1;
		int dist;
		// Stays true unless an obstacle overlaps the tank this pass.
		playerOnTop = true;
		for (int i = visibleCount; i>0;) {
			c = sprites[visibleIndices[--i]];
			modx = c.getScreenX();
			mody = c.getScreenY();
			// Manhattan distance in screen pixels from the tank at the screen centre.
			dist = Math.abs(playerX - modx) + Math.abs(playerY - mody);
			switch (c.type) {
				case 6:
					// Only obstacles within 40 px are tested.
					if (dist < 40) {
						mody -= 7;
						// A 24x28 box centred 7 px above the obstacle, tested against an 18x14 box
						// around the tank, decides whether the obstacle is drawn over the tank.
						if (modx + 12 > playerX - 9 && modx - 12 < playerX + 9 && mody + 14 > playerY - 7 && mody - 14 < playerY + 7)
							playerOnTop = false;
						mody += 7;
						// Net 10 px below the sprite position, the 30x10 base box is tested
						// against the tank's boxes for its current frame, which are shifted by -16
						// to centre them on the tank.
						mody += 10;
						// The offset table gives where this frame's box list starts.
						index = collisionData[player.frame];
						byte len = collisionData[index++];
						for (int j = 0; j<len; j++) {
							byte spX = collisionData[index++], spY = collisionData[index++],
									spW = collisionData[index++], spH = collisionData[index++];
							if (modx + 15 > playerX + spX - 16 && modx - 15 < playerX + spX + spW - 16
									&& mody + 5 > playerY + spY - 16 && mody - 5 < playerY + spY + spH - 16) {
								shotTarget = player;
								// Each overlapping box blocks the zone the obstacle lies in
								// relative to the tank.
								byte zone = getZoneOf(modx, mody);
								directionClear[zone] = false;
							}
						}
					}
					break;
				case 7:
					if (current - c.lastUpdate > 200) {
						c.lastUpdate = current;
						if (c.frame == 1)
							c.setFrame(0);
						else
							c.setFrame(1);
					}
					// The goal ends the run once within 60 px during play.
					if (dist < 60 && BaseScreen.gameState == 2) {
						canvas.effects.play(6, 1);
						onPlayerHit(false);
						BaseScreen.finished = true;
						BaseScreen.setState((byte)3);
						endTime = GameCanvas.lastFrameTime;
						setEnemyMode(false, false);
					}
					break;
				case 3:
					--modx;
					// mineRanges per difficulty: beyond [0] the mine is hidden, beyond [1] it
					// shows frame 2, beyond [2] frame 1, and only closer mines show frame 0 and
					// are tested; for difficulty 0, distance 90 gives frame 2 and 45 gives frame
					// 0.
					if (dist > mineRanges[BaseScreen.difficulty][0]) {
						c.visible = false;
						continue;
					}
					c.visible = true;
					//Set enemy size
					if (dist > mineRanges[BaseScreen.difficulty][1]) {
						c.setFrame(2);
						continue;
					} else if (dist > mineRanges[BaseScreen.difficulty][2]) {
						c.setFrame(1);
						continue;
					} else
						c.setFrame(0);
					byte spX, spY;
					spX = spY = 0;
					byte spW, spH;
					spW = spH = 0;
					// A 10x8 box around the mine is tested against each of the frame's tank boxes.
					index = collisionData[player.frame];
					byte len = collisionData[index++];
					for (int j = 0; j<len; j++) {
						spX = collisionData[index++];
						spY = collisionData[index++];
						spW = collisionData[index++];
						spH = collisionData[index++];
						if (modx + 5 > playerX + spX - 16 && modx - 5 < playerX + spX + spW - 16
								&& mody + 4 > playerY + spY - 16 && mody - 4 < playerY + spY + spH - 16) {
							// A touched mine is hidden and set to state -1, so collectVisibleCells
							// never lists it again, even outside play.
							c.visible = false;
							c.state = -1;
							if (BaseScreen.gameState == 2)
								onPlayerHit(false);
							else
								continue;
							//Handle hit count
							setEnemyMode(false,false);
							mistakeCount++;
							// Reaching the mistake limit ends the run at once, with the looping
							// right reticle 22 px above the tank's world position; otherwise the
							// left reticle plays at the mine and a message and vibration follow.
							if (mistakeCount == mistakeLimits[BaseScreen.difficulty]) {
								canvas.effects.play(5,1);
								BaseScreen.setState((byte)3);
								BaseScreen.finished = true;
								endTime = GameCanvas.lastFrameTime;
								reticleRight.setPosition(map.scrollX + GameCanvas.centerX,map.scrollY + GameCanvas.centerY - 22);
								reticleRight.visible = true;
								reticleRight.lastUpdate = GameCanvas.lastFrameTime;
								reticleRight.setFrame(0);
								continue;
							}
							reticleLeft.setPosition(c.x,c.y);
							reticleLeft.lastUpdate = current;
							reticleLeft.setFrame(0);
							reticleLeft.visible = true;
							BaseScreen.dialog.showMessage(GameCanvas.getText(7 + Math.abs(BaseScreen.random.nextInt() % 16)), 2500,true);
							MidiPlayer.vibrate(100);
						}
					}
					break;
			}
		}
	}

	/**
	 * Returns the direction zone (numbered as the tank frames: 0 up, 2 left, 4 down, 6 right, odd
	 * numbers the diagonals) of a point around shotTarget, using an 8x6 dead box; points inside it
	 * count as zone 0.
	 */
	private byte getZoneOf(int cx, int cy) {
		int top = shotTarget.y - 3;
		int bot = shotTarget.y + 3;
		int left = shotTarget.x - 4;
		int right = shotTarget.x + 4;
		if (cy > bot) {
			if (cx < left)
				return 3;
			else if (cx > right)
				return 5;
			else
				return 4;
		} else if (cy < top) {
			if (cx < left)
				return 1;
			else if (cx > right)
				return 7;
			else
				return 0;
		} else {
			if (cx < left)
				return 2;
			if (cx > right)
				return 6;
		}
		return 0;
	}

	private void resetDirectionFlags() {
		for (int i = 0; i<8; i++) {
			directionClear[i] = true;
		}
	}

	/**
	 * Ends turning or coasting, returning to idle with a fresh turn timer, all pointers shown and
	 * input blocked; a move that lasted over 1 s and was not interrupted goes to coasting instead.
	 */
	private void onPlayerHit(boolean interrupt) {
		long current = timer.timeMillis;
		switch (player.state) {
			case 1:
			case 3:
				player.state = 0;
				lastTurnTime = current;
				setEnemyMode(true, true);
				GameCanvas.inputActive = false;
				break;
			case 2:
				if (current - player.stateTime > 1000 && !interrupt) {
					player.state = 3;
					player.stateTime = current;
					setEnemyMode(true, true);
				} else {
					player.state = 0;
					lastTurnTime = current;
					setEnemyMode(true, true);
					GameCanvas.inputActive = false;
				}
				break;
		}
	}

	/**
	 * Drops a trail mark at the tank's world position, removing the oldest when all 20 slots are
	 * full.
	 */
	private void addTrail(final int dir) {
		int comX = map.scrollX + player.x;
		int comY = map.scrollY + player.y;
		//Drop the oldest trail when full
		if (effectCount == effects.length) {
			// Shifts everything down one slot, dropping index 0.
			System.arraycopy(effects, 1, effects, 0, --effectCount);
		}
		// Marks closer than 14 px on both axes to the last point are skipped, except the first
		// turning mark after a non-turning one.
		if (dir != 4 || lastTrailDir == 4) {
			if (Math.abs(lastTrailX - comX) <= 14 && Math.abs(lastTrailY - comY) <= 14) {
				lastTrailDir = dir;
				return;
			}
		}
		Sprite2 c = new Sprite2((byte)8,true);
		c.setPosition(comX, comY);
		c.setFrame(dir);
		c.coordMode = 2;
		c.lastUpdate = timer.timeMillis;
		effects[effectCount++] = c;
		// Turning marks do not move the anchor, so moving marks stay spaced from the last moving
		// mark.
		if (dir != 4) {
			lastTrailX = comX;
			lastTrailY = comY;
		}
		lastTrailDir = dir;
	}

	/**
	 * Lists sprites in state 0 from the grid squares covering the view plus a 24-px margin,
	 * wrapping square indices so the field repeats.
	 */
	private void collectVisibleCells() {
		int cols = BaseScreen.fieldWidth / (cellSize / 2);
		int rows = BaseScreen.fieldHeight / (cellSize / 2);
		// Wraps the scroll into 0..fieldWidth-1 even when scrollX is negative.
		int offX = map.scrollX % BaseScreen.fieldWidth;
		if (offX < 0)
			offX += BaseScreen.fieldWidth;
		int startX = offX / (cellSize / 2);
		int offY = map.scrollY % BaseScreen.fieldHeight;
		if (offY < 0)
			offY += BaseScreen.fieldHeight;
		int startY = offY / (cellSize / 2);
		int gx;
		int gy;
		// With 16-px squares, a 176-px-wide screen scans 200 / 16 + 1 = 13 columns.
		int spanX = ((screenWidth + 24) / (cellSize / 2)) + 1;
		int spanY = ((screenHeight + 24) / (cellSize / 2)) + 1;
		visibleCount = 0;
		int sx;
		while (spanY > 0) {
			sx = spanX;
			--spanY;
			gy = (startY + spanY) % rows;
			while (sx > 0) {
				--sx;
				gx = (startX + sx) % cols;
				short s = cellIndex[gx][gy];
				if (s >= 0 && sprites[s].state == 0) {
					visibleIndices[visibleCount++] = s;
				}
			}
		}
	}

	/**
	 * Puts the game into state -1, removes the eight pointer sprites from the base sprite list and
	 * drops scene references before the base reset.
	 */
	public void resetState() {
		BaseScreen.setState((byte)-1);
		shotTarget = null;
		reticleLeft = null;
		player = null;
		// Null on the first run, before run has created them.
		if (enemies != null) {
			for (int i = 0; i<enemies.length;i++) {
				super.removeSprite(enemies[i]);
				enemies[i] = null;
			}
			enemies = null;
		}
		goalSprite = null;
		cursor = null;
		enemyImageB = null;
		enemyImageA = null;
		super.resetState();
	}

	/**
	 * Enters state -1 first, so update does nothing while paused.
	 */
	public void pause() {
		BaseScreen.setState((byte)-1);
		super.pause();
	}
}
