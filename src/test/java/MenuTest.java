import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * From the start to the menus: intro, main menu, sound setting, help, about, the pause menu and
 * the exit dialog.
 */
public class MenuTest
{
	@Test
	public void playerGoesThroughTheMenusAndLeaves() throws Exception
	{
		GameDriver.start();
		// The intro has shown its texts and closed; the "press a key" screen blinks.
		assertEquals(5, BaseScreen.dialog.phase);
		// Screen 1 is the blinking title; fire on it opens the main menu, screen 0.
		assertEquals(1, GameDriver.menu().screenId);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(0, GameDriver.menu().screenId);

		// Up from the top wraps to the bottom; down skips the disabled Continue line.
		GameDriver.press(GameDriver.UP);
		assertEquals(6, GameDriver.selected());
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		assertEquals(2, GameDriver.selected());

		// Sound: music off is saved in ArSopt and read back; the vibration line stays disabled.
		boolean music = MidiPlayer.playing;
		GameDriver.choose(3);
		assertEquals(9, GameDriver.menu().screenId);
		GameDriver.press(GameDriver.DOWN);
		assertEquals(0, GameDriver.selected());
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(!music, MidiPlayer.playing);
		RecordStore store = RecordStore.openRecordStore("ArSopt", false);
		// Byte 0 of record 1 is 1 when music is on after the change and 0 when it is off.
		assertEquals(music ? 0 : 1, store.getRecord(1)[0]);
		store.closeRecordStore();
		// Putting the old value back first means the next check passes only if loading reads the
		// stored setting.
		MidiPlayer.playing = music;
		GameCanvas.saveOrLoad((byte)1, false);
		assertEquals(!music, MidiPlayer.playing);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(0, GameDriver.menu().screenId);

		GameDriver.choose(5);
		assertEquals(12, GameDriver.menu().screenId);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.choose(6);
		assertEquals(10, GameDriver.menu().screenId);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(0, GameDriver.menu().screenId);

		// In play the right soft key pauses the stage and opens the options menu.
		GameDriver.press(GameDriver.UP, 6);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.startLevel(0);
		// Pausing waits until the stage reaches state 7, the state that resuming must give back.
		GameDriver.waitFor(new GameDriver.Condition()
		{
			public boolean holds()
			{
				return BaseScreen.gameState == 7;
			}
		}, 5000);
		GameDriver.pause();
		assertEquals(-1, BaseScreen.gameState);
		GameDriver.choose(0);
		assertEquals(3, GameCanvas.state);
		assertEquals(7, BaseScreen.gameState);

		GameDriver.pause();
		GameDriver.choose(2);
		assertEquals(14, GameDriver.menu().screenId);
		assertEquals(GameCanvas.getText(2).substring(0, 8), ((String[])GameDriver.get(GameDriver.menu(), "items"))[0].substring(0, 8));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(3, GameDriver.menu().screenId);

		// Main menu asks first: No stays, Yes stops the stage.
		GameDriver.choose(4);
		// Fire alone answers No; answerYes is needed to leave.
		GameDriver.answer(GameDriver.FIRE);
		assertEquals(3, GameDriver.menu().screenId);
		// Fire on the still-selected Main menu line asks the question again.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.answerYes();
		assertEquals(0, GameDriver.menu().screenId);
		assertEquals(4, GameCanvas.state);
		assertEquals(-1, BaseScreen.gameState);

		// Exit: No returns to the menu, Yes saves and ends the MIDlet: the host shows its launcher.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.answer(GameDriver.FIRE);
		assertEquals(4, GameCanvas.state);
		assertTrue(GameCanvas.running);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.answerYes();
		assertFalse(GameCanvas.running);
		// The host replaces the current MIDlet later, so this polls for up to 5 seconds.
		GameDriver.waitFor(new GameDriver.Condition()
		{
			public boolean holds()
			{
				return !(MIDletBridge.getCurrentMIDlet() instanceof MidletApp);
			}
		}, 5000);
	}
}
