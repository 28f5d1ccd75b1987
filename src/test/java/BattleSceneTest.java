import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Stage 2: fire sets the tank turning to the highlighted direction and driving; mines are
 * mistakes, the goal wins.
 */
public class BattleSceneTest
{
	/** Puts the view so that the sprite lies the given distance right of the tank, then drives right. */
	static void driveRightTo(final BattleScene stage, Sprite2 target, int distance)
	{
		GameDriver.waitFor(new GameDriver.Condition()
		{
			public boolean holds()
			{
				return BaseScreen.gameState == 2 && ((Sprite2)GameDriver.get(stage, "player")).state == 0;
			}
		}, 8000);
		// The target ends up distance pixels right of the screen centre.
		stage.map.scrollTo(target.x - GameCanvas.centerX - distance, target.y - GameCanvas.centerY);
		GameDriver.waitFor(new GameDriver.Condition()
		{
			public boolean holds()
			{
				// Fire is sent only once dirIndex reaches 6.
				return GameDriver.getInt(stage, "dirIndex") == 6;
			}
		}, 3000);
		// Press and release go straight to the canvas without tap's waits, since this stage acts
		// on release.
		GameDriver.canvas.keyPressed(GameDriver.FIRE);
		GameDriver.canvas.keyReleased(GameDriver.FIRE);
	}

	@Test
	public void losesOnMinesAndWinsAtTheGoal()
	{
		GameDriver.startUnlocked();
		GameDriver.selectStage(2, 2);
		final BattleScene stage = (BattleScene)GameCanvas.mode;
		Sprite2[] sprites = (Sprite2[])GameDriver.get(stage, "sprites");
		// A block on the way may stop the tank short of a mine: then the next mine is tried.
		for(int i = 0; stage.mistakeCount < 3; i++)
		{
			// Only sprites of type 3 still in state 0 are tried.
			if(sprites[i].type == 3 && sprites[i].state == 0)
			{
				// This is a final copy for the condition. It waits for exactly one more mistake.
				final int count = stage.mistakeCount + 1;
				driveRightTo(stage, sprites[i], 40);
				GameDriver.waitUntil(new GameDriver.Condition()
				{
					public boolean holds()
					{
						return stage.mistakeCount == count;
					}
				}, 3000);
				// Fire stops a tank that drove past.
				if(stage.mistakeCount < count && BaseScreen.gameState == 2)
					GameDriver.tap(GameDriver.FIRE);
			}
		}
		GameDriver.waitForState(4, 5000);
		assertEquals(5, GameDriver.endState());

		GameDriver.selectStage(2, 0);
		BattleScene second = (BattleScene)GameCanvas.mode;
		// The goal is placed 90 px to the right.
		driveRightTo(second, (Sprite2)GameDriver.get(second, "goalSprite"), 90);
		GameDriver.waitForState(4, 8000);
		// Winning at the goal also earns the star.
		assertEquals(6, GameDriver.endState());
		assertTrue(second.starEarned);
	}
}
