import javax.microedition.lcdui.Graphics;

/**
 * The message box: a coach sprite and a box of wrapped text, shown one page at a time.
 */
public class ZHoleText
{
	// Size of the coach sprite, for placing it.
	public static int iconWidth;
	/**
	 * The value is cast to byte, so heights over 127 wrap. It is static, so each new ZHoleText
	 * overwrites it.
	 */
	public static byte iconHeight;
	public Sprite2 icon;
	public int duration;
	// 5 once the box has closed
	public byte phase = 5;
	public boolean active;
	private int boxX, boxY, boxWidth, boxHeight;
	private String[] lines = new String[0];
	private int page;
	private long shownTime;
	private long openTime;

	public ZHoleText()
	{
		icon = new Sprite2((byte)9, false);
		icon.coordMode = 0;
		iconWidth = icon.getWidth();
		iconHeight = (byte)icon.getHeight();
	}

	public void setPosition(int x, int y)
	{
		icon.setPosition(x, y);
	}

	public void setBounds(int x, int y, int width, int height, boolean unused)
	{
		boxX = x;
		boxY = y;
		boxWidth = width;
		boxHeight = height;
	}

	/**
	 * Opens the box with the text; sad picks the coach's frame.
	 */
	public void showMessage(String text, int duration, boolean sad)
	{
		openTime = GameCanvas.lastFrameTime;
		showNextText(text, duration, sad);
	}

	/**
	 * Shows the text like showMessage, without opening the box anew.
	 */
	public void showNextText(String text, int duration, boolean sad)
	{
		// The wrap width keeps 4 px clear on each side, matching the text offset in paint.
		lines = GameCanvas.currentFont.wrapText(text, boxWidth - 8);
		page = 0;
		this.duration = duration;
		icon.setFrame(sad ? 1 : 0);
		shownTime = GameCanvas.lastFrameTime;
		phase = 0;
		active = true;
		// Only a playing stage (2) enters the message state 7. hide returns to 2 only from 7.
		if(BaseScreen.gameState == 2)
			BaseScreen.setState((byte)7);
	}

	/**
	 * Closes a message shorter than 3000 ms once it has been shown that long.
	 */
	public void update()
	{
		// A message of 3000 ms or more is never closed here. It stays until hide.
		if(active && duration < 3000 && GameCanvas.lastFrameTime - shownTime >= duration)
			hide();
	}

	public void hide()
	{
		phase = 5;
		active = false;
		if(BaseScreen.gameState == 7)
			BaseScreen.setState((byte)2);
	}

	private int pageLines()
	{
		// Example: a box 64 high with a font 12 high fits 5 lines. At least one line keeps
		// lastPage from dividing by zero.
		return Math.max(1, (boxHeight - 4) / GameCanvas.currentFont.frameHeight);
	}

	private int lastPage()
	{
		// With no lines this gives -1 / n, which is 0, so the last page is 0.
		return (lines.length - 1) / pageLines();
	}

	/**
	 * Whether the box shows the given page; -1 stands for the last page.
	 */
	public boolean isOnPage(byte p)
	{
		return page == (p < 0 ? lastPage() : p);
	}

	public void scrollUp()
	{
		if(page > 0)
			page--;
	}

	public void scrollDown()
	{
		if(page < lastPage())
			page++;
	}

	public void paint(Graphics g)
	{
		// The coach is drawn even while the box is closed.
		icon.paint(g);
		if(!active)
			return;
		// The box unfolds over its first 150 ms.
		int height = (int)Math.min(boxHeight, boxHeight * (GameCanvas.lastFrameTime - openTime + 10) / 150);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);
		g.fillRoundRect(boxX, boxY, boxWidth, height, 8, 8);
		g.setColor(0xffce0a);
		g.drawRoundRect(boxX, boxY, boxWidth - 1, height - 1, 8, 8);
		// Text appears only once the box is fully open.
		if(height < boxHeight)
			return;
		TextRenderer font = GameCanvas.currentFont;
		font.setClip(boxX, boxY, boxWidth, boxHeight);
		int count = pageLines();
		for(int i = 0; i < count && page * count + i < lines.length; i++)
		{
			font.setPosition(boxX + 4, boxY + 2 + i * font.frameHeight);
			font.drawText(lines[page * count + i], g);
		}
	}
}
