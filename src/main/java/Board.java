/*
 * Draws one tile repeated over a view rectangle, with its sheet loaded from /board<id>.png and
 * cached per id in a static table of eight. The scroll offsets shift the pattern. Without wrapping
 * it covers only mapColumns by mapRows tiles; with wrapping it repeats across the whole view.
 * setWrapping must run after the map and tile sizes are set, since it derives the total size from
 * them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tiled background layer drawn from the tile sheet /board<id>.png.
 */
public class Board
{
	private static Image[] sheets = new Image[8];
	private Image sheet;
	public int tileWidth, tileHeight;
	public int sheetColumns, sheetRows;
	public int viewWidth, viewHeight;
	public int x, y;
	public int mapColumns, mapRows;
	public int totalWidth, totalHeight;
	public int scrollX, scrollY;
	public boolean wrapVertical, wrapHorizontal;
	private int tile;

	public Board(byte id)
	{
		try
		{
			if(sheets[id] == null)
				sheets[id] = Image.createImage("/board" + id + ".png");
		}
		catch (Exception e)
		{
		}
		sheet = sheets[id];
	}

	public void setWrapping(boolean vertical, boolean horizontal)
	{
		wrapVertical = vertical;
		wrapHorizontal = horizontal;
		totalWidth = mapColumns * tileWidth;
		totalHeight = mapRows * tileHeight;
	}

	public void fill(int tile)
	{
		this.tile = tile;
	}

	public void scrollTo(int x, int y)
	{
		scrollX = x;
		scrollY = y;
	}

	public void moveUp()
	{
		scrollY--;
	}

	public void moveDown()
	{
		scrollY++;
	}

	public void moveLeft()
	{
		scrollX--;
	}

	public void moveRight()
	{
		scrollX++;
	}

	public void paint(Graphics g)
	{
		g.setClip(x, y, viewWidth, viewHeight);
		g.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// Tiles count across the sheet row by row: with 4 columns, tile 6 sits at column 2, row 1.
		int sourceX = tile % sheetColumns * tileWidth;
		int sourceY = tile / sheetColumns * tileHeight;
		int right = Math.min(x + viewWidth, GameCanvas.screenWidth);
		int bottom = Math.min(y + viewHeight, GameCanvas.screenHeight);
		// Without wrapping, drawing stops at the map's far edge even inside the view.
		for(int top = firstTile(y, scrollY, tileHeight, wrapVertical); top < bottom && (wrapVertical || top < y - scrollY + totalHeight); top += tileHeight)
		{
			for(int left = firstTile(x, scrollX, tileWidth, wrapHorizontal); left < right && (wrapHorizontal || left < x - scrollX + totalWidth); left += tileWidth)
				g.drawRegion(sheet, sourceX, sourceY, tileWidth, tileHeight, 0, left, top, 20);
		}
	}

	/**
	 * Screen position of the first tile edge to draw along one axis.
	 */
	private static int firstTile(int view, int scroll, int size, boolean wrap)
	{
		int start = view - scroll;
		// Skips whole tiles lying before the visible edge. With view 0, scroll 25 and size 10,
		// start -25 skips 2 tiles to -5. With wrapping, a start already on screen moves back by
		// whole tiles so the first tile begins at or before the edge. With view 10, scroll -5 and
		// size 10, start 15 becomes 5.
		int skip = (Math.max(view, 0) - start) / size;
		if(skip > 0)
			start += skip * size;
		else if(wrap)
			start -= ((start - Math.max(view, 0)) / size + 1) * size;
		return start;
	}
}
