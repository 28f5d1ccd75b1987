import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Stage 4: lean onto the goal, open in the yellow band, land; not opening crashes.
 */
public class GameScreenTest
{
	/** Falls with the wind calmed, leaning to offset from the goal's centre; opens when asked, in the yellow band. */
	static void dive(final GameScreen stage, int offset, boolean open)
	{
		Sprite2 player = (Sprite2)GameDriver.get(stage, "player");
		Sprite2 goal = (Sprite2)GameDriver.get(stage, "goalSprite");
		while(BaseScreen.gameState == 2 || BaseScreen.gameState == 7)
		{
			// Segment 0 on every pass keeps the wind calm.
			GameDriver.set(stage, "segment", new Byte((byte)0));
			// This is the distance left to the bottom of the first board.
			int distance = stage.boards[0].totalHeight - player.y;
			// off is how far the diver sits right of the goal centre plus offset. A positive off
			// steers left.
			int off = player.x - (goal.x + goal.getWidth() / 2) - offset;
			// Opens when within 2 px of the aim, or when closer than maxPositions2 + 30 to the
			// bottom.
			if(player.state == 2 && open && (Math.abs(off) <= 2 || distance < GameDriver.getInt(stage, "maxPositions2") + 30))
			{
				GameDriver.tap(GameDriver.FIRE);
				GameDriver.waitFor(new GameDriver.Condition()
				{
					public boolean holds()
					{
						// State 5 shows the fire was taken.
						return ((Sprite2)GameDriver.get(stage, "player")).state == 5;
					}
				}, 5000);
				GameDriver.tap(GameDriver.SOFT_LEFT);
				// Calm air under the canopy: nothing knocks the diver aside any more.
				Sprite2[][] objects = {(Sprite2[])GameDriver.get(stage, "obstacles"), (Sprite2[])GameDriver.get(stage, "hazards")};
				for(int i = 0; i < objects.length; i++)
					for(int j = 0; j < objects[i].length; j++)
						objects[i][j].visible = false;
			}
			else if(player.state < 3 && Math.abs(off) > 1)
				GameDriver.tap(off > 0 ? GameDriver.LEFT : GameDriver.RIGHT);
			else
				GameDriver.sleep(50);
		}
	}

	@Test
	public void crashesWithoutOpeningAndWinsOnTheGoal()
	{
		GameDriver.startUnlocked();
		GameDriver.selectStage(4, 0);
		GameScreen stage = (GameScreen)GameCanvas.mode;
		// A tilt of -1 drifts the diver left, a pixel every other tick.
		Sprite2 player = (Sprite2)GameDriver.get(stage, "player");
		int x = player.x;
		for(int i = 0; i < 20; i++)
		{
			// The tilt is set again each step, with obstacles and hazards hidden, so only the tilt
			// moves the diver.
			GameDriver.set(stage, "segment", new Byte((byte)-1));
			Sprite2[][] objects = {(Sprite2[])GameDriver.get(stage, "obstacles"), (Sprite2[])GameDriver.get(stage, "hazards")};
			for(int j = 0; j < objects.length; j++)
				for(int k = 0; k < objects[j].length; k++)
					objects[j][k].visible = false;
			GameDriver.sleep(50);
		}
		assertTrue(player.x < x);
		dive(stage, 0, false);
		GameDriver.waitForState(4, 10000);
		assertEquals(5, GameDriver.endState());

		GameDriver.selectStage(4, 0);
		stage = (GameScreen)GameCanvas.mode;
		dive(stage, 0, true);
		GameDriver.waitForState(4, 5000);
		assertEquals(6, GameDriver.endState());
		// A landing at the goal's centre earns the bonus.
		assertTrue(stage.bonusEarned);

		GameDriver.selectStage(4, 0);
		stage = (GameScreen)GameCanvas.mode;
		dive(stage, 20, true);
		GameDriver.waitForState(4, 5000);
		assertEquals(6, GameDriver.endState());
		// A landing 20 px off centre still wins but earns no bonus.
		assertFalse(stage.bonusEarned);
	}
}
