import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Every resource, read by the game's own readers.
 */
public class ResourcesTest
{
	// Frames each image id needs, from its callers.
	private static final int[] FRAMES = {8, 8, 8, 3, 6, 12, 1, 2, 5, 2, 7, 1, 3, 4, 1, 4, 1, 2, 1, 7, 2, 4, 6, 1, 2, 3, 1, 1, 1, 5, 2, 1, 20, 3, 3, 2, 2, 1, 2, 1, 1, 1};

	@Test
	public void imagesFontsTextsAndFieldsLoad()
	{
		GameDriver.start();
		// 42 image ids, matching FRAMES; each needs at least the frames its callers use, and every
		// frame must lie inside the image.
		for(byte id = 0; id < 42; id++)
		{
			Sprite image = new Sprite(id, null);
			assertNotNull("image " + id, image.image);
			assertTrue("frames of image " + id, image.frameCount >= FRAMES[id]);
			for(int f = 0; f < image.frameCount; f++)
				assertTrue(image.frameSourceX[f] + image.frameWidths[f] <= image.image.getWidth() && image.frameHeights[f] <= image.image.getHeight());
		}
		// Image 16 is a single 40x40 frame.
		assertEquals(40, new Sprite((byte)16, null).maxWidth);

		// Every text has a glyph for each of its characters in both fonts.
		TextRenderer[] fonts = {new TextRenderer("/font_MENU"), new TextRenderer("/font_COMMAND")};
		// Texts 0 to 100, 101 in all.
		for(int i = 0; i <= 100; i++)
		{
			String text = GameCanvas.getText(i);
			assertNotNull(text);
			for(int f = 0; f < fonts.length; f++)
				assertFalse(fonts[f].wrapText(text, 120)[0].equals("ERROR!!!"));
		}
		// Text 84 being "OK" shows the texts are read in order, not only present.
		assertEquals("OK", GameCanvas.getText(84));

		// Each level's field holds one goal, the collision table a box list per tank frame.
		for(byte level = 0; level < 3; level++)
		{
			BattleScene scene = new BattleScene();
			GameCanvas.mode = scene;
			BaseScreen.difficulty = level;
			scene.run();
			// run() loads the level before returning and leaves the stage in state 8.
			assertEquals(8, BaseScreen.gameState);
			Sprite2[] sprites = (Sprite2[])GameDriver.get(scene, "sprites");
			int goals = 0;
			for(int i = 0; i < GameDriver.getInt(scene, "spriteCount"); i++)
				goals += sprites[i].type == 7 ? 1 : 0;
			assertEquals(1, goals);
			byte[] collisions = (byte[])GameDriver.get(scene, "collisionData");
			for(int frame = 0; frame < 8; frame++)
				assertTrue(collisions[collisions[frame]] > 0);
		}
		BaseScreen.setState((byte)-1);
	}
}
