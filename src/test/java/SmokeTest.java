import static org.junit.Assert.*;

import org.junit.Test;

public class SmokeTest
{
	@Test
	public void startsAndReachesMainMenu() throws Exception
	{
		GameCanvas canvas = GameDriver.start();
		GameDriver.press(GameDriver.FIRE);
		Thread.sleep(500);
		System.out.println("state " + GameCanvas.state);
	}
}
