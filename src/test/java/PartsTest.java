/*
 * Starts the game through GameDriver, then drives single parts directly and checks them through
 * their public fields or through pixels they paint into fresh mutable images. BaseScreen's state
 * is static and shared, so the first two tests put it back to -1 when they are done.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules the stages rest on: the message box's closing and pages, pausing, the sprite list's
 * layers, the boards' edges and the sprites' clip box.
 */
public class PartsTest
{
	/**
	 * Masks off the alpha byte so pixels compare as plain RGB; 0xffffff is the white a new mutable
	 * image starts with, so it means nothing was painted there.
	 */
	private static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void messagesCloseByThemselvesOnlyUnder3000AndPageOn()
	{
		GameDriver.start();
		ZHoleText dialog = BaseScreen.dialog;
		// State 2 is set first because showing a message moves the state to 7, and closing it, by
		// timeout or by hide, is expected to bring back 2.
		BaseScreen.setState((byte)2);
		dialog.showMessage("Short", 300, true);
		assertEquals(7, BaseScreen.gameState);
		assertEquals(1, dialog.icon.frame);
		dialog.update();
		assertTrue(dialog.active);
		GameDriver.sleep(500);
		dialog.update();
		assertFalse(dialog.active);
		assertEquals(5, dialog.phase);
		assertEquals(2, BaseScreen.gameState);

		// Nine lines with a 3000 ms time: this message is expected to stay open after 500 ms, and
		// three scrollDown calls should reach the page that isOnPage(-1) reports.
		dialog.showMessage("1|2|3|4|5|6|7|8|9", 3000, false);
		GameDriver.sleep(500);
		dialog.update();
		assertTrue(dialog.active);
		assertTrue(dialog.isOnPage((byte)0));
		assertFalse(dialog.isOnPage((byte)-1));
		dialog.scrollDown();
		dialog.scrollDown();
		dialog.scrollDown();
		assertTrue(dialog.isOnPage((byte)-1));
		dialog.scrollUp();
		assertFalse(dialog.isOnPage((byte)-1));
		dialog.hide();
		assertEquals(2, BaseScreen.gameState);
		BaseScreen.setState((byte)-1);
	}

	@Test
	public void pauseKeepsTheStateItLeavesAndLayersSortLowFirst()
	{
		GameDriver.start();
		BaseScreen stage = new TitleMode();
		BaseScreen.setState((byte)7);
		// The second pause must not replace the saved 7 with -1, or resume would bring back the
		// paused state.
		stage.pause();
		stage.pause();
		assertEquals(-1, BaseScreen.gameState);
		stage.resume();
		assertEquals(7, BaseScreen.gameState);
		BaseScreen.setState((byte)-1);

		Sprite2 top = new Sprite2((byte)17, false), middle = new Sprite2((byte)17, false), bottom = new Sprite2((byte)17, false);
		stage.addSprite(top, 50);
		stage.addSprite(bottom, 10);
		stage.addSprite(middle, 10);
		stage.updateLayers();
		stage.removeSprite(middle);
		assertEquals(2, stage.itemCount);
		top.setFrame(1);
		top.setPosition(0, 0);
		bottom.setPosition(4, 0);
		top.coordMode = bottom.coordMode = 0;
		Image image = Image.createImage(20, 20);
		stage.drawSprites(image.getGraphics());
		// The top layer is drawn last, over the other.
		assertEquals(pixel(image, 5, 4), pixel(image, 2, 4));
	}

	@Test
	public void boardsRepeatOnlyAlongAWrappedAxisAndSpritesClipToTheirBox()
	{
		GameDriver.start();
		Image image = Image.createImage(GameCanvas.screenWidth, 30);
		Board board = new Board((byte)2);
		board.tileWidth = board.tileHeight = 24;
		board.sheetColumns = 4;
		board.sheetRows = 2;
		board.viewWidth = GameCanvas.screenWidth;
		board.viewHeight = 24;
		board.mapColumns = 2;
		board.mapRows = 1;
		board.setWrapping(false, false);
		board.fill(0);
		// Two 24-pixel columns scrolled to -10 cover screen x 10 to 57, so x 5 and x 60 stay white
		// and x 15 shows a tile.
		board.scrollTo(-10, 0);
		board.paint(image.getGraphics());
		assertEquals(0xffffff, pixel(image, 5, 5));
		assertTrue(pixel(image, 15, 5) != 0xffffff);
		assertEquals(0xffffff, pixel(image, 60, 5));
		// With the second flag set, the columns should repeat out to both screen edges, while y
		// 26, below the 24-pixel view, stays white.
		board.setWrapping(false, true);
		board.paint(image.getGraphics());
		assertTrue(pixel(image, 5, 5) != 0xffffff && pixel(image, 120, 5) != 0xffffff);
		assertEquals(0xffffff, pixel(image, 5, 26));

		Sprite2 mole = new Sprite2((byte)29, false);
		mole.coordMode = 0;
		mole.clipToBounds = true;
		mole.boundsX = 0;
		mole.boundsY = 0;
		mole.boundsHeight = mole.getHeight();
		image = Image.createImage(30, 30);
		mole.paint(image.getGraphics());
		assertEquals(0xffffff, pixel(image, 5, 5));
		// An 8-pixel-wide box takes in x 5 but not x 12; before the width was set, nothing showed
		// at x 5.
		mole.boundsWidth = 8;
		mole.paint(image.getGraphics());
		assertTrue(pixel(image, 5, 5) != 0xffffff);
		assertEquals(0xffffff, pixel(image, 12, 5));
	}
}
