import javax.microedition.lcdui.Graphics;

/**
 * A sprite on screen: position, frame and state, drawn with a shared Sprite image.
 */
public class Sprite2
{
	public short x, y;
	public byte frame;
	public boolean visible = true;
	// 0 screen coordinates, 2 board coordinates, 3 board coordinates wrapped around the field
	public byte coordMode = 3;
	public Sprite sprite;
	// Centred on x, y; copied into sprite.centered when drawn.
	public boolean centered;
	public byte type;
	public byte state;
	public long stateTime, lastUpdate;
	public boolean animating;
	public long startTime;
	public boolean flipped;
	public byte animStep, frameSeq;
	public byte phase;
	// Draws clipped to the box boundsX, boundsY, boundsWidth wide and boundsHeight high.
	public boolean clipToBounds;
	public int boundsX, boundsY, boundsWidth, boundsHeight;

	public Sprite2(byte id, boolean centered)
	{
		type = id;
		// Sprites of one id share a single Sprite. That is why paint copies its whole state into
		// it before every draw.
		sprite = BaseScreen.createImage(BaseScreen.loadResource(id));
		this.centered = centered;
	}

	public void setFrame(int frameIdx)
	{
		frame = (byte)frameIdx;
	}

	public void setPosition(int x, int y)
	{
		// Coordinates are cast to short, so values outside -32768..32767 wrap.
		this.x = (short)x;
		this.y = (short)y;
	}

	public int getWidth()
	{
		return sprite.frameWidths[frame];
	}

	public int getHeight()
	{
		return sprite.frameHeights[frame];
	}

	public int getScreenX()
	{
		return toScreen(x, true);
	}

	public int getScreenY()
	{
		return toScreen(y, false);
	}

	private int toScreen(int pos, boolean horizontal)
	{
		if(coordMode == 0)
			return pos;
		// Board coordinates are always measured from boards[0] of the current mode.
		Board board = GameCanvas.mode.boards[0];
		pos += horizontal ? board.x - board.scrollX : board.y - board.scrollY;
		int field = horizontal ? BaseScreen.fieldWidth : BaseScreen.fieldHeight;
		if(coordMode == 3 && field > 0 && (horizontal ? board.wrapHorizontal : board.wrapVertical))
		{
			// Into the field-sized window centred on the screen.
			int margin = (field - (horizontal ? GameCanvas.screenWidth : GameCanvas.screenHeight)) / 2;
			pos = (pos + margin) % field;
			if(pos < 0)
				pos += field;
			pos -= margin;
		}
		return pos;
	}

	/**
	 * Switches to animation n: a frame of the current image when it has one, else image n.
	 */
	public void setAnimation(int n)
	{
		// An n below frameCount is a frame. Anything else is cast to a byte image id and keeps the
		// current frame.
		if(n < sprite.frameCount)
			setFrame(n);
		else
			sprite = BaseScreen.createImage(BaseScreen.loadResource((byte)n));
	}

	public void paint(Graphics g)
	{
		if(!visible)
			return;
		if(animating)
			frame = (byte)((GameCanvas.lastFrameTime - startTime) / 100 % sprite.frameCount);
		sprite.centered = centered;
		sprite.setFrame(frame);
		sprite.setPosition(getScreenX(), getScreenY());
		sprite.clipToBounds = clipToBounds;
		sprite.boundsX = boundsX;
		sprite.boundsY = boundsY;
		sprite.boundsWidth = boundsWidth;
		sprite.boundsHeight = boundsHeight;
		if(flipped)
		{
			int w = sprite.frameWidths[frame];
			int h = sprite.frameHeights[frame];
			// The mirrored draw clips to the whole screen and ignores clipToBounds.
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			// 2 is TRANS_MIRROR
			g.drawRegion(sprite.image, sprite.frameSourceX[frame], 0, w, h, 2, sprite.posX + sprite.frameOffsetX[frame], sprite.posY + sprite.frameOffsetY[frame], 20);
		}
		else
			sprite.draw(g);
	}
}
