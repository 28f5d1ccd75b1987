import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it makes the one GameCanvas, shows it and runs its thread.
 */
public class MidletApp extends MIDlet
{
	private static MidletApp instance;
	private static GameCanvas canvas;

	public MidletApp()
	{
		// quit reaches the MIDlet through this field.
		instance = this;
	}

	protected void startApp()
	{
		// A start after a pause finds the canvas already running.
		if(canvas == null)
		{
			canvas = new GameCanvas();
			canvas.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	/**
	 * This is null until the first startApp, so a screen made earlier has no canvas.
	 */
	public static GameCanvas getInstance()
	{
		return canvas;
	}

	public static void quit()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
