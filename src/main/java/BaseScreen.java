/*
 * Holds what every stage shares: static state such as the stage state, difficulty and a table of
 * 42 images filled by id, and per-stage boards, clock, counters and a growable sprite list. A
 * subclass supplies update and paint. It adds sprites with a layer, calls updateLayers to order
 * them, then draws with drawBackground and drawSprites. setState remembers the state left on a
 * pause so resume can return to it. getScore writes the round's points and move count into
 * GameCanvas.currentTimes, where getTotalScore reads them back.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the five stages: the stage state, the clock, the boards, the sprite list and the
 * shared image cache.
 */
public abstract class BaseScreen implements Runnable
{
	// 0 loading, 8 loaded, 9 ready, 2 play, 7 message, 3 round over, 6 won, 5 lost, -1 paused
	public static byte gameState;
	/**
	 * Written only when the state changes into -1, so a second pause keeps the state from before
	 * the first.
	 */
	private static byte leftState;
	public static byte difficulty;
	public static boolean finished;
	public static Random random = new Random();
	public static long frameCounter;
	public static int updateTicks;
	public static int fieldWidth, fieldHeight;
	/**
	 * Indexed directly by image id, so ids run from 0 to 41.
	 */
	private static Sprite[] images = new Sprite[42];
	public static ZHoleText dialog = new ZHoleText();

	public GameCanvas canvas = MidletApp.getInstance();
	public Board[] boards;
	public TimeDisplay timer = new TimeDisplay();
	public String hintText;
	public int hintWidth;
	public boolean started;
	public long endTime;
	public int correctCount;
	public int mistakeCount;
	public int[] mistakeLimits = {5, 4, 3};
	public boolean starEarned;
	public boolean bonusEarned;
	/**
	 * Kept parallel to layers: layers[i] is the layer of items[i], and addSprite grows both
	 * together.
	 */
	private Sprite2[] items = new Sprite2[32];
	private int[] layers = new int[32];
	public int itemCount;

	public BaseScreen()
	{
		timer.coordMode = 0;
		timer.setPosition(GameCanvas.screenWidth - timer.digitSpacing - 2, 5);
	}

	public static void setState(byte state)
	{
		// Pausing keeps the state it leaves, for resume.
		if(state == -1 && gameState != -1)
			leftState = gameState;
		gameState = state;
	}

	public static void loadImage(byte id, byte[] data)
	{
		images[id] = new Sprite(id, data);
	}

	public static byte loadResource(byte id)
	{
		// Each id is created once; later calls, and images already set by loadImage, reuse the
		// cached entry.
		if(images[id] == null)
			images[id] = new Sprite(id, null);
		return id;
	}

	public static Sprite createImage(byte id)
	{
		return images[id];
	}

	public abstract void update();

	public abstract void paint(Graphics g);

	public void handleKey(int key)
	{
	}

	public void handleAction(int action)
	{
	}

	/**
	 * Advances the stage clock while the round runs.
	 */
	public void tick(long elapsed)
	{
		if(started && !finished)
			timer.setTime(timer.timeMillis + elapsed);
	}

	public void pause()
	{
		setState((byte)-1);
	}

	public void resume()
	{
		setState(leftState);
	}

	public void stop()
	{
		setState((byte)-1);
	}

	public void cleanup()
	{
		itemCount = 0;
		System.gc();
	}

	/**
	 * Points of the round: fills the points and movement rows of the results and returns the points.
	 */
	public int getScore()
	{
		// Example: 3 correct, 1 mistake and 45000 ms give 10000 + 600 - 1000 - 2250 = 7350; a long
		// or faulty round that goes below zero scores 0.
		int points = 10000 + correctCount * 200 - mistakeCount * 1000 - (int)(timer.timeMillis / 20);
		if(points < 0)
			points = 0;
		GameCanvas.currentTimes[GameCanvas.pointsIndex] = points;
		GameCanvas.currentTimes[GameCanvas.movementIndex] = correctCount + mistakeCount;
		return points;
	}

	public int getTotalScore()
	{
		return GameCanvas.currentTimes[GameCanvas.pointsIndex];
	}

	public void resetState()
	{
		setState((byte)-1);
		itemCount = 0;
		correctCount = 0;
		mistakeCount = 0;
		started = false;
		finished = false;
		starEarned = false;
		bonusEarned = false;
		frameCounter = 0;
		updateTicks = 0;
	}

	public void addSprite(Sprite2 sprite, int layer)
	{
		// A full list doubles both arrays, from 32 to 64 to 128 entries.
		if(itemCount == items.length)
		{
			Sprite2[] moreItems = new Sprite2[itemCount * 2];
			int[] moreLayers = new int[itemCount * 2];
			System.arraycopy(items, 0, moreItems, 0, itemCount);
			System.arraycopy(layers, 0, moreLayers, 0, itemCount);
			items = moreItems;
			layers = moreLayers;
		}
		items[itemCount] = sprite;
		layers[itemCount++] = layer;
	}

	public void removeSprite(Sprite2 sprite)
	{
		for(int i = 0; i < itemCount; i++)
		{
			if(items[i] == sprite)
			{
				// Shifts the later entries down by one so the rest keep their order; only the
				// first match goes, and a sprite not in the list changes nothing.
				itemCount--;
				System.arraycopy(items, i + 1, items, i, itemCount - i);
				System.arraycopy(layers, i + 1, layers, i, itemCount - i);
				return;
			}
		}
	}

	/**
	 * Orders the sprite list by layer, low first, keeping the order within a layer.
	 */
	public void updateLayers()
	{
		// Insertion sort whose strict comparison stops at equal layers, so one layer keeps the
		// order sprites were added in; layers 2a, 1, 2b become 1, 2a, 2b.
		for(int i = 1; i < itemCount; i++)
		{
			Sprite2 sprite = items[i];
			int layer = layers[i];
			int j = i;
			for(; j > 0 && layers[j - 1] > layer; j--)
			{
				items[j] = items[j - 1];
				layers[j] = layers[j - 1];
			}
			items[j] = sprite;
			layers[j] = layer;
		}
	}

	public void drawBackground(Graphics g)
	{
		// Drawn from last to first, so boards[0] is painted on top.
		for(int i = boards.length - 1; i >= 0; i--)
			boards[i].paint(g);
	}

	public void drawSprites(Graphics g)
	{
		for(int i = 0; i < itemCount; i++)
			items[i].paint(g);
	}
}
