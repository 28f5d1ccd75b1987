import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Sprites land where their callers place them: screen sprites stay put, board sprites move with
 * the board, the field's sprites repeat with the field and the goal does not.
 */
public class SpritesTest
{
	private static boolean drawnAt(Sprite2 sprite, int x, int y)
	{
		// A full-screen image, so any point a sprite may land on can be sampled.
		Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		sprite.paint(image.getGraphics());
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		return (pixel[0] & 0xffffff) != 0xffffff;
	}

	@Test
	public void screenBoardAndFieldSpritesInTheTankStage()
	{
		GameDriver.startUnlocked();
		GameDriver.selectStage(2, 0);
		BattleScene stage = (BattleScene)GameCanvas.mode;
		Sprite2 cursor = (Sprite2)GameDriver.get(stage, "cursor");
		Sprite2 goal = (Sprite2)GameDriver.get(stage, "goalSprite");
		Sprite2[] sprites = (Sprite2[])GameDriver.get(stage, "sprites");
		// The first two sprites are the goal and a field sprite, in either order.
		Sprite2 field = sprites[0] == goal ? sprites[1] : sprites[0];
		Board map = stage.map;
		// Scrolls so the field sprite sits at the screen centre.
		map.scrollTo(field.x - GameCanvas.centerX, field.y - GameCanvas.centerY);
		assertEquals(GameCanvas.centerX, field.getScreenX());
		assertTrue(drawnAt(field, GameCanvas.centerX, GameCanvas.centerY));
		int goalX = goal.getScreenX();

		// Board sprites shift one pixel against the scroll; the cursor is a screen sprite and
		// stays at 5.
		map.moveRight();
		map.moveDown();
		assertEquals(GameCanvas.centerX - 1, field.getScreenX());
		assertEquals(GameCanvas.centerY - 1, field.getScreenY());
		assertEquals(goalX - 1, goal.getScreenX());
		assertEquals(5, cursor.getScreenX());
		assertTrue(drawnAt(cursor, 25, 25));

		// One field further on, the field sprite is back in view; the goal is not.
		map.scrollTo(map.scrollX + BaseScreen.fieldWidth, map.scrollY - BaseScreen.fieldHeight);
		assertEquals(GameCanvas.centerX - 1, field.getScreenX());
		assertEquals(GameCanvas.centerY - 1, field.getScreenY());
		assertEquals(goalX - 1 - BaseScreen.fieldWidth, goal.getScreenX());
		assertEquals(5, cursor.getScreenY());
	}
}
