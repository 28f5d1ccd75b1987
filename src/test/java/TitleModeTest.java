import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Stage 0: the number key of each prompted state, before its time runs out.
 */
public class TitleModeTest
{
	/** Waits for the next prompt and answers it with the right key, or a wrong one. */
	static void answer(final TitleMode stage, boolean right)
	{
		GameDriver.waitFor(new GameDriver.Condition()
		{
			public boolean holds()
			{
				// pendingAction -1 with mainSprite shown means a prompt is waiting for its key.
				return GameDriver.getInt(stage, "pendingAction") == -1 && stage.mainSprite.visible;
			}
		}, 6000);
		int state = GameDriver.getInt(stage, "state");
		// Prompt state 0 to 5 takes key 1 to 6; (state + 1) % 6 always gives a different key.
		GameDriver.press(GameDriver.digit(1 + (right ? state : (state + 1) % 6)));
	}

	@Test
	public void losesWithWrongKeysAndWinsWithTheRightOnes()
	{
		GameDriver.start();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.startLevel(0);
		TitleMode stage = (TitleMode)GameCanvas.mode;
		assertTrue(stage.started);
		for(int i = 0; i < 5; i++)
			answer(stage, false);
		GameDriver.waitForState(4, 5000);
		// Five mistakes end the stage straight back at the main menu.
		assertEquals(0, GameDriver.menu().screenId);
		assertEquals(5, stage.mistakeCount);

		GameDriver.press(GameDriver.FIRE);
		GameDriver.startLevel(0);
		stage = (TitleMode)GameCanvas.mode;
		for(int i = 0; i < 20; i++)
			answer(stage, true);
		// Twenty right answers win without a mistake, which earns the star.
		GameDriver.waitForState(9, 5000);
		assertEquals(20, stage.correctCount);
		assertTrue(stage.starEarned);
	}
}
