import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Stage 3: number keys hit the raised moles; decoys are misses.
 */
public class MoleGameScreenTest
{
	/** Waits for a raised mole showing its target frame (or a decoy) and hits it. */
	static void hit(final MoleGameScreen stage, final boolean target)
	{
		// One-element array so the anonymous Condition can hand the found hole back.
		final int[] hole = new int[1];
		GameDriver.waitFor(new GameDriver.Condition()
		{
			public boolean holds()
			{
				Sprite2[] moles = (Sprite2[])GameDriver.get(stage, "moleSprites");
				for(int c = 0; c < moles.length; c++)
				{
					// State 1 is a raised mole; with target false this picks a decoy, any frame
					// other than the hole's target frame.
					if(moles[c].state == 1 && (moles[c].frame == MoleGameScreen.targetSteps[c][0]) == target)
					{
						hole[0] = c;
						return true;
					}
				}
				return false;
			}
		}, 15000);
		// Holes 0 to 8 map to keys 1 to 9.
		GameDriver.tap(GameDriver.digit(hole[0] + 1));
	}

	@Test
	public void losesOnDecoysAndWinsOnMoles()
	{
		GameDriver.startUnlocked();
		GameDriver.selectStage(3, 2);
		MoleGameScreen stage = (MoleGameScreen)GameCanvas.mode;
		assertTrue(stage.started);
		for(int i = 0; i < 3; i++)
			hit(stage, false);
		GameDriver.waitForState(4, 5000);
		// Three decoy hits are three mistakes and end the stage with end state 5.
		assertEquals(5, GameDriver.endState());
		assertEquals(3, stage.mistakeCount);

		GameDriver.selectStage(3, 0);
		stage = (MoleGameScreen)GameCanvas.mode;
		// A mole hit after its pop delay can turn into a decoy again when it next rises.
		final Sprite2[] moles = (Sprite2[])GameDriver.get(stage, "moleSprites");
		final int[] hole = new int[1];
		GameDriver.waitFor(new GameDriver.Condition()
		{
			public boolean holds()
			{
				// Only a target mole whose phase has reached 100 qualifies.
				for(hole[0] = 0; hole[0] < moles.length; hole[0]++)
					if(moles[hole[0]].state == 1 && moles[hole[0]].phase == 100 && moles[hole[0]].frame == MoleGameScreen.targetSteps[hole[0]][0])
						return true;
				return false;
			}
		}, 30000);
		GameDriver.tap(GameDriver.digit(hole[0] + 1));
		GameDriver.waitFor(new GameDriver.Condition()
		{
			public boolean holds()
			{
				return moles[hole[0]].state != 2;
			}
		}, 2000);
		// Once the hit mole has left state 2, its phase is below 100.
		assertTrue(moles[hole[0]].phase < 100);
		// Starts at 1 because the hit above already counted, making 15 correct.
		for(int i = 1; i < 15; i++)
			hit(stage, true);
		GameDriver.waitForState(4, 5000);
		assertEquals(6, GameDriver.endState());
		assertEquals(15, stage.correctCount);
	}
}
