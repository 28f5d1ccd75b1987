import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The intro closes by itself; every stage, started by GameCanvas.startGame, loads, shows its
 * start message, starts on fire, pauses and resumes, and stops when GameCanvas stops it.
 */
public class StagesTest
{
	@Test
	public void introThenEachStageStartsPausesAndStops() throws Exception
	{
		GameDriver.start();
		// The intro's two texts closed by themselves before the menu came up.
		assertEquals(5, BaseScreen.dialog.phase);
		assertFalse(BaseScreen.dialog.active);
		GameDriver.startUnlocked();
		for(int stage = 0; stage < 5; stage++)
		{
			GameDriver.selectStage(stage, 0);
			BaseScreen mode = GameCanvas.mode;
			assertEquals(stage, GameCanvas.stage);
			assertTrue(mode.started);
			// Stage n's start message is text 2 + n.
			assertTrue(GameCanvas.getText(2 + stage).startsWith(GameDriver.startMessage));
			assertEquals(3, GameCanvas.state);
			GameDriver.waitFor(new GameDriver.Condition()
			{
				public boolean holds()
				{
					return BaseScreen.gameState == 2 || BaseScreen.gameState == 7;
				}
			}, 3000);
			final TimeDisplay timer = mode.timer;
			// Waits for more than 500 ms on the clock so a stopped clock can be told from one that
			// never started.
			GameDriver.waitFor(new GameDriver.Condition()
			{
				public boolean holds()
				{
					return timer.timeMillis > 500;
				}
			}, 5000);

			// The right soft key pauses: the clock stands still until Continue.
			GameDriver.pause();
			assertEquals(-1, BaseScreen.gameState);
			long clock = mode.timer.timeMillis;
			// 400 ms is long enough that a running clock would have moved.
			GameDriver.sleep(400);
			assertEquals(clock, mode.timer.timeMillis);
			GameDriver.press(GameDriver.FIRE);
			assertTrue(BaseScreen.gameState == 2 || BaseScreen.gameState == 7);

			GameDriver.quitToMainMenu();
			assertEquals(4, GameCanvas.state);
			assertEquals(-1, BaseScreen.gameState);
			assertEquals(0, GameDriver.menu().screenId);
		}
		// Each stage's music replaced the player before it: one player is left open in the host.
		java.lang.reflect.Field players = MIDletBridge.class.getDeclaredField("players");
		players.setAccessible(true);
		assertEquals(1, ((java.util.List)players.get(null)).size());
	}
}
