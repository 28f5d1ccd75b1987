import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host and presses its keys.
 */
public class GameDriver
{
	static final int FIRE = -15, UP = -11, DOWN = -12, LEFT = -13, RIGHT = -14;
	static final int SOFT_LEFT = -1, SOFT_RIGHT = -4;
	static GameCanvas canvas;
	/** The first line of the last start message. */
	static String startMessage;

	interface Condition
	{
		boolean holds();
	}

	/** Starts the game and waits for the blinking "press a key" screen. */
	static synchronized GameCanvas start()
	{
		// The MIDlet starts only once per JVM. Later tests reuse the running game, which is why
		// the method is synchronized.
		if(canvas == null)
		{
			// Record stores are kept in memory, and the device comes from device/device.xml.
			Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--device", "device/device.xml", "MidletApp"});
			waitFor(new Condition()
			{
				public boolean holds()
				{
					// Waits for both the canvas and canvas state 4.
					return MidletApp.getInstance() != null && GameCanvas.state == 4;
				}
			}, 30000);
			canvas = MidletApp.getInstance();
		}
		return canvas;
	}

	/** Starts the game, types the code that unlocks every stage and leaves for the main menu. */
	static void startUnlocked()
	{
		start();
		int[] code = {Canvas.KEY_STAR, Canvas.KEY_NUM3, Canvas.KEY_NUM3, Canvas.KEY_NUM0, Canvas.KEY_NUM4};
		for(int i = 0; i < code.length; i++)
			press(code[i]);
		// Fails at once if the typed code did not set cheatUnlocked.
		if(!GameCanvas.cheatUnlocked)
			throw new AssertionError("the code did not unlock the stages");
		press(FIRE);
	}

	static void waitFor(Condition condition, long timeout)
	{
		if(!waitUntil(condition, timeout))
			throw new AssertionError("timed out waiting: canvas state " + GameCanvas.state + ", stage state " + BaseScreen.gameState + ", menu screen " + (canvas == null ? -1 : menu().screenId) + ", mode " + GameCanvas.mode);
	}

	static boolean waitUntil(Condition condition, long timeout)
	{
		// The condition is checked before the clock, so a condition that already holds returns
		// true even with timeout 0. Polls every 20 ms.
		long end = System.currentTimeMillis() + timeout;
		while(!condition.holds())
		{
			if(System.currentTimeMillis() > end)
				return false;
			sleep(20);
		}
		return true;
	}

	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
		}
	}

	/** Presses a key and releases it once the game has taken it, before the next frame repeats it. */
	static void press(int key)
	{
		tap(key);
		// Leaves 150 ms after the release before the next key.
		sleep(150);
	}

	/** A quick press: released once the game loop has taken it, or after one frame. */
	static void tap(int key)
	{
		canvas.keyPressed(key);
		// If the game has not taken the key yet, it is held until taken or until input goes
		// inactive. Otherwise it is held 200 ms.
		if(GameCanvas.keyPending)
		{
			waitFor(new Condition()
			{
				public boolean holds()
				{
					return !GameCanvas.keyPending || !GameCanvas.inputActive;
				}
			}, 2000);
			sleep(60);
		}
		else
			sleep(200);
		canvas.keyReleased(key);
	}

	static void press(int key, int times)
	{
		for(int i = 0; i < times; i++)
			press(key);
	}

	/** Reads a field of the game's own objects, private ones too. */
	static Object get(Object owner, String name)
	{
		try
		{
			// getDeclaredField sees only fields declared on the owner's own class, not inherited
			// ones.
			java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	static int selected()
	{
		return getInt(menu(), "selectedIndex");
	}

	static boolean[] enabled()
	{
		return (boolean[])get(menu(), "enabled");
	}

	/** Moves down the menu to the item and selects it. */
	static void choose(int item)
	{
		for(int i = 0; selected() != item; i++)
		{
			// Gives up after ten presses of down.
			if(i == 10)
				throw new AssertionError("item " + item + " is not reachable");
			press(DOWN);
		}
		press(FIRE);
	}

	static GameMenu menu()
	{
		return (GameMenu)get(canvas, "menu");
	}

	static void set(Object owner, String name, Object value)
	{
		try
		{
			java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(owner, value);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	static int getInt(Object owner, String name)
	{
		return ((Number)get(owner, name)).intValue();
	}

	/** From the main menu: picks a stage and a level in "Select stage" (see startUnlocked). */
	static void selectStage(int stage, int level)
	{
		// Set directly, so stages open even when this run typed no code.
		GameCanvas.cheatUnlocked = true;
		// Item 2 is "Select stage". The stage list is then walked down stage rows.
		choose(2);
		press(DOWN, stage);
		press(FIRE);
		startLevel(level);
	}

	/** On the results: fire goes on to the next stage; leaves its hint page and start message. */
	static void startLevelAfterResults()
	{
		press(FIRE);
		startLevel(-1);
	}

	/** From the level menu: picks the level, leaves the hint page and confirms the start message. */
	static void startLevel(int level)
	{
		if(level >= 0)
		{
			press(DOWN, level);
			press(FIRE);
		}
		waitFor(new Condition()
		{
			public boolean holds()
			{
				return GameCanvas.state == 6;
			}
		}, 10000);
		press(FIRE);
		waitFor(new Condition()
		{
			public boolean holds()
			{
				// Either play has begun, or the start message (state 7 with duration 3000) is up.
				return GameCanvas.mode.started || BaseScreen.gameState == 7 && BaseScreen.dialog.duration == 3000;
			}
		}, 10000);
		// Only the first wrapped line is kept.
		startMessage = ((String[])get(BaseScreen.dialog, "lines"))[0];
		// Stage 2 takes keys on release: the hint page's fire may have confirmed it already.
		if(!GameCanvas.mode.started)
			press(FIRE);
	}

	/** In play: the right soft key opens the options menu. */
	static void pause()
	{
		press(SOFT_RIGHT);
		waitFor(new Condition()
		{
			public boolean holds()
			{
				return GameCanvas.state == 4 && menu().screenId == 3;
			}
		}, 3000);
	}

	/**
	 * On a dialog: holds the key until the dialog has taken it (a side key until that side is
	 * chosen, fire until the dialog has closed), then lets it go as press does. The dialog sees a
	 * key only while it is held.
	 */
	static void answer(final int key)
	{
		waitForState(8, 5000);
		canvas.keyPressed(key);
		waitFor(new Condition()
		{
			public boolean holds()
			{
				if(key == FIRE)
					return GameCanvas.state != 8;
				// leftChosen must be true exactly when the key is LEFT.
				return ((Boolean)get(menu(), "leftChosen")).booleanValue() == (key == LEFT);
			}
		}, 3000);
		canvas.keyReleased(key);
		sleep(150);
	}

	/** On a Yes/No dialog: Yes, then waits for the dialog to close. */
	static void answerYes()
	{
		answer(LEFT);
		answer(FIRE);
	}

	/** In play: options menu, Main menu, Yes. */
	static void quitToMainMenu()
	{
		pause();
		// Main menu is four rows down in the options menu.
		press(DOWN, 4);
		press(FIRE);
		answerYes();
	}

	/** The state the stopped stage ended in: 6 won, 5 lost. */
	static int endState()
	{
		// GameCanvas shows the menu just before it stops the stage.
		waitFor(new Condition()
		{
			public boolean holds()
			{
				// When the stage is stopped, setState(-1) saves the state it left in leftState.
				// That saved state is read below.
				return BaseScreen.gameState == -1;
			}
		}, 2000);
		try
		{
			java.lang.reflect.Field field = BaseScreen.class.getDeclaredField("leftState");
			field.setAccessible(true);
			// The field is static, so the owner passed is null.
			return field.getByte(null);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	static void waitForState(final int state, long timeout)
	{
		waitFor(new Condition()
		{
			public boolean holds()
			{
				return GameCanvas.state == state;
			}
		}, timeout);
	}

	static int digit(int n)
	{
		// Digit keys are consecutive. Example: digit(3) is KEY_NUM3.
		return Canvas.KEY_NUM0 + n;
	}
}
