import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * A whole run on medium: the five stages in a row with their results, saved progress and
 * Continue, the high score name entry, the hard level unlocked, the score tables and the stage
 * list.
 */
public class RunTest
{
	/**
	 * Plays the current stage to a win, whatever its kind, then waits through the results
	 * count-up.
	 */
	private static void winStage()
	{
		BaseScreen mode = GameCanvas.mode;
		if(mode instanceof TitleMode)
			while(BaseScreen.gameState == 2 || BaseScreen.gameState == 7)
				TitleModeTest.answer((TitleMode)mode, true);
		else if(mode instanceof GameScene)
			while(BaseScreen.gameState == 2 || BaseScreen.gameState == 7)
				GameSceneTest.answer((GameScene)mode, true);
		else if(mode instanceof BattleScene)
			BattleSceneTest.driveRightTo((BattleScene)mode, (Sprite2)GameDriver.get(mode, "goalSprite"), 90);
		else if(mode instanceof MoleGameScreen)
			while(BaseScreen.gameState == 2 || BaseScreen.gameState == 7)
				MoleGameScreenTest.hit((MoleGameScreen)mode, true);
		else
			GameScreenTest.dive((GameScreen)mode, 0, true);
		// State 9 is the results screen.
		GameDriver.waitForState(9, 15000);
		// The rows count up to their values; fire goes on once the total is reached.
		GameDriver.waitFor(new GameDriver.Condition()
		{
			public boolean holds()
			{
				return ((Boolean)GameDriver.get(GameDriver.canvas, "bonusShown")).booleanValue();
			}
		}, 20000);
		// Once the count-up is done, the total row equals the run's score.
		assertEquals(GameCanvas.score, GameCanvas.recordTimes[GameCanvas.totalIndex]);
		// A round without mistakes earns the star popup.
		if(GameCanvas.mode.starEarned)
			assertEquals(38, ((Sprite2)GameDriver.get(GameDriver.canvas, "popup")).type);
		assertTrue(GameCanvas.currentTimes[GameCanvas.pointsIndex] > 0);
	}

	private static byte[] record(String name) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore(name, false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	@Test
	public void playsAWholeRunOnMedium() throws Exception
	{
		GameDriver.start();
		GameDriver.press(GameDriver.FIRE);
		assertFalse(GameDriver.enabled()[1]);
		GameDriver.choose(0);
		assertEquals(2, GameDriver.menu().screenId);
		// Level list: easy and medium are open, and hard stays locked until medium is finished.
		assertTrue(GameDriver.enabled()[0] && GameDriver.enabled()[1]);
		assertFalse(GameDriver.enabled()[2]);
		GameDriver.startLevel(1);
		assertEquals(1, BaseScreen.difficulty);
		winStage();
		// A won stage saves the next one as the point to continue from.
		DataInputStream progress = new DataInputStream(new ByteArrayInputStream(record("ArSload")));
		assertTrue(progress.readBoolean());
		progress.readLong();
		progress.readByte();
		int savedScore = progress.readInt();
		assertEquals(GameCanvas.score, savedScore);
		assertEquals(1, progress.readByte());
		assertEquals(1, progress.readByte());

		// Fire on the results goes on to stage 1; leaving it for the main menu enables Continue.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForState(6, 10000);
		assertTrue(GameCanvas.mode instanceof GameScene);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForState(3, 5000);
		GameDriver.quitToMainMenu();
		assertEquals(0, GameDriver.menu().screenId);
		assertTrue(GameDriver.enabled()[1]);
		// Clearing score and level first shows that Continue restores both from the save.
		GameCanvas.score = 0;
		BaseScreen.difficulty = 0;
		GameDriver.choose(1);
		GameDriver.waitForState(6, 10000);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForState(3, 5000);
		assertTrue(GameCanvas.mode instanceof GameScene);
		assertEquals(1, BaseScreen.difficulty);
		assertEquals(savedScore, GameCanvas.score);
		GameDriver.press(GameDriver.FIRE);
		// Stages 1 to 4; after the last one there is no next stage to start.
		for(int stage = 1; stage < 5; stage++)
		{
			winStage();
			assertEquals(stage, GameCanvas.stage);
			if(stage < 4)
				GameDriver.startLevelAfterResults();
		}

		// The run's score enters the table: an empty name is refused.
		GameDriver.press(GameDriver.FIRE);
		assertEquals(5, GameDriver.menu().screenId);
		// The name is still empty, so the right soft key is refused.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(5, GameDriver.menu().screenId);
		// Two steps down on the first letter and one on the second give "BA", padded to four
		// characters.
		GameDriver.press(GameDriver.DOWN, 2);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(4, GameDriver.menu().screenId);
		assertEquals("BA  ", GameCanvas.highNames[0]);
		assertEquals(GameCanvas.score, GameCanvas.highScores[0]);

		// Finishing on medium unlocks hard, announced by a dialog.
		GameDriver.answer(GameDriver.FIRE);
		assertTrue(GameCanvas.unlocked[2]);

		// The tables page left and right between the levels.
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(2, BaseScreen.difficulty);
		// The hard table has no entries yet, so each name shows text 87.
		assertEquals(GameCanvas.getText(87), GameCanvas.highNames[0]);
		GameDriver.press(GameDriver.LEFT);
		assertEquals("BA  ", GameCanvas.highNames[0]);
		// ArShiM record 1 begins with the first entry: its name by writeUTF, then its score as an
		// int.
		DataInputStream table = new DataInputStream(new ByteArrayInputStream(record("ArShiM")));
		assertEquals("BA  ", table.readUTF());
		assertEquals(GameCanvas.score, table.readInt());
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(0, GameDriver.menu().screenId);

		// Select stage lists the stages cleared, then the levels cleared for the chosen one.
		GameDriver.choose(2);
		assertEquals(11, GameDriver.menu().screenId);
		boolean[] stages = GameDriver.enabled();
		for(int i = 0; i < 5; i++)
			assertTrue(stages[i]);
		// For stage 4, easy and medium are offered but hard is not, though it is unlocked.
		GameDriver.choose(4);
		assertTrue(GameDriver.enabled()[0] && GameDriver.enabled()[1]);
		assertFalse(GameDriver.enabled()[2]);
	}
}
