import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Stage 1: digit commands want the shown number key, timing commands fire inside a zone.
 */
public class GameSceneTest
{
	/** Waits for an open round and answers it, right or wrong. */
	private static boolean inZone(GameScene stage, int markerX, String zone)
	{
		// True when the marker, starting at markerX and markerWidth wide, overlaps the zone that
		// starts at the named field and is zoneWidth wide.
		int left = GameDriver.getInt(stage, zone);
		return markerX + GameDriver.getInt(stage, "markerWidth") > left && markerX < left + GameDriver.getInt(stage, "zoneWidth");
	}

	static void answer(final GameScene stage, boolean right)
	{
		GameDriver.waitFor(new GameDriver.Condition()
		{
			public boolean holds()
			{
				// Waits for play or message state, with the stage's own state at -1.
				if(BaseScreen.gameState != 2 && BaseScreen.gameState != 7 || GameDriver.getInt(stage, "state") != -1)
					return false;
				// Any command but 14 is a digit command and is answered at once.
				if(stage.track[stage.trackPos] != 14)
					return true;
				// Fire is taken on the next frame, so the marker must still be in (or out of) a zone
				// after its next step.
				int next = GameDriver.getInt(stage, "markerX") + GameDriver.getInt(stage, "markerStep");
				boolean inZone = ((Boolean)GameDriver.get(stage, "inLeftZone")).booleanValue() || ((Boolean)GameDriver.get(stage, "inRightZone")).booleanValue();
				// The game must also be idle, so the key is not taken early.
				return GameCanvas.idleTicks <= 0 && inZone == right && (inZone(stage, next, "leftZoneX") || inZone(stage, next, "rightZoneX")) == right;
			}
		}, 8000);
		if(stage.track[stage.trackPos] == 14)
			GameDriver.tap(GameDriver.FIRE);
		else
			GameDriver.tap(GameDriver.digit(GameDriver.getInt(stage, "targetDigit") + (right ? 1 : 2)));
	}

	@Test
	public void losesOnMistakesAndWinsAtTheEndOfTheTrack()
	{
		GameDriver.startUnlocked();
		GameDriver.selectStage(1, 0);
		GameScene stage = (GameScene)GameCanvas.mode;
		// Five mistakes lose level 0.
		for(int i = 0; i < 5; i++)
			answer(stage, false);
		GameDriver.waitForState(4, 5000);
		assertEquals(5, GameDriver.endState());
		assertEquals(5, stage.mistakeCount);

		GameDriver.selectStage(1, 0);
		stage = (GameScene)GameCanvas.mode;
		// Answers until the round is over or won, and only while canvas state 3 lasts.
		while(GameCanvas.state == 3 && BaseScreen.gameState != 3 && BaseScreen.gameState != 6)
			answer(stage, true);
		// A run from "Select stage" is practice: the win goes back to the main menu.
		GameDriver.waitForState(4, 5000);
		assertEquals(6, GameDriver.endState());
		assertEquals(stage.track.length - 1, stage.trackPos);
		assertEquals(0, stage.mistakeCount);
	}
}
