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

	interface Condition
	{
		boolean holds();
	}

	/** Starts the game and waits for the blinking "press a key" screen. */
	static synchronized GameCanvas start()
	{
		if(canvas == null)
		{
			Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--device", "device/device.xml", "MidletApp"});
			waitFor(new Condition()
			{
				public boolean holds()
				{
					return MidletApp.getInstance() != null && GameCanvas.state == 4;
				}
			}, 30000);
			canvas = MidletApp.getInstance();
		}
		return canvas;
	}

	static void waitFor(Condition condition, long timeout)
	{
		long end = System.currentTimeMillis() + timeout;
		while(!condition.holds())
		{
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			sleep(20);
		}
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

	/** Presses and releases a key the way the host does, one game frame apart. */
	static void press(int key)
	{
		canvas.keyPressed(key);
		sleep(300);
		canvas.keyReleased(key);
		sleep(150);
	}

	static void press(int key, int times)
	{
		for(int i = 0; i < times; i++)
			press(key);
	}

	static int digit(int n)
	{
		return Canvas.KEY_NUM0 + n;
	}
}
