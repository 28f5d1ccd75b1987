/*
 * Loads an image and its per-frame layout from bundled resource files and draws one frame at a
 * time. The two-argument constructor either decodes the given bytes or cuts the image for
 * resourceId out of /png.bin, then reads the frame table for the same id from /pngData.bin through
 * readFrames. Each frame is a horizontal slice of the image: draw clips to the frame rectangle and
 * shifts the whole image left by the frame's source x. setPosition uses the current frame's size
 * when centered, so changing the frame afterwards keeps the old centring.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
	protected Image image;
	protected short[] frameSourceX;
	protected byte[] frameOffsetX;
	protected byte[] frameOffsetY;
	protected short[] frameWidths;
	protected short[] frameHeights;
	public boolean clipToBounds;
	public int boundsWidth, boundsHeight;
	public int boundsX, boundsY;
	public byte frame;
	public int frameCount;
	public int posX;
	public int posY;
	public int maxWidth;
	public int maxHeight;
	public boolean centered;
	public byte resourceId;

	public Sprite()
	{
	}

	public Sprite(byte resourceId, byte[] data)
	{
		this.resourceId = resourceId;
		// Any exception during loading is swallowed, and fields set after the failing step keep
		// their defaults; for example, centered stays false.
		try
		{
			if(data == null)
			{
				DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/png.bin"));
				is.read();
				// Both files start with one skipped byte, followed by a table of two-byte
				// little-endian entries indexed by resourceId; each skip moves forward from the
				// bytes already read.
				is.skip(resourceId << 1);
				int start = is.read() + (is.read() << 8) - 3;
				int end = is.read() + (is.read() << 8);
				// The image length is derived from this entry and the next one.
				data = new byte[end - start - 1];
				is.skip(start);
				is.readFully(data);
				is.close();
			}
			image = Image.createImage(data, 0, data.length);
			data = null;
			System.gc();
			InputStream dataStream = getClass().getResourceAsStream("/pngData.bin");
			dataStream.read();
			dataStream.skip(resourceId << 1);
			int dataOffset = dataStream.read() + (dataStream.read() << 8) - 1;
			dataStream.skip(dataOffset);
			readFrames(dataStream);
			dataStream.close();
			dataStream = null;
			frame = 0;
			posY = 0;
			posX = 0;
			centered = true;
			clipToBounds = false;
		}
		catch (Exception e)
		{
		}
	}

	protected void readFrames(InputStream is) throws Exception
	{
		// The layout is a frame-count byte, then two-byte little-endian source x values for each
		// frame, then one signed byte per frame for x offsets and again for y offsets, then one
		// unsigned byte per frame for widths and again for heights.
		frameCount = is.read();
		frameSourceX = new short[frameCount];
		frameWidths = new short[frameCount];
		frameHeights = new short[frameCount];
		frameOffsetX = new byte[frameCount];
		frameOffsetY = new byte[frameCount];
		int index = 0;
		do
		{
			frameSourceX[index] = (short)(is.read() + (is.read() << 8));
			index++;
		}
		while(index < frameCount);

		DataInputStream offsets = new DataInputStream(is);
		offsets.readFully(frameOffsetX);
		offsets.readFully(frameOffsetY);
		int widthIndex = 0;
		do
		{
			frameWidths[widthIndex] = (short)is.read();
			widthIndex++;
		}
		while(widthIndex < frameCount);

		int heightIndex = 0;
		do
		{
			frameHeights[heightIndex] = (short)is.read();
			heightIndex++;
		}
		while(heightIndex < frameCount);

		maxWidth = frameWidths[0];
		maxHeight = frameHeights[0];
		for (int maxIndex = 1; maxIndex < frameCount; maxIndex++)
		{
			if(frameWidths[maxIndex] > maxWidth)
				maxWidth = frameWidths[maxIndex];
			if(frameHeights[maxIndex] > maxHeight)
				maxHeight = frameHeights[maxIndex];
		}
	}

	public void setFrame(byte frameIdx)
	{
		frame = frameIdx;
	}

	public void setPosition(int x, int y)
	{
		try
		{
			if(centered)
			{
				// Centring uses the current frame's size: a 24 by 16 frame set at (100, 50) gets
				// its top-left at (88, 42). If the frame arrays are missing, the exception is
				// ignored and the position is unchanged.
				posX = x - frameWidths[frame] / 2;
				posY = y - frameHeights[frame] / 2;
			}
			else
			{
				posX = x;
				posY = y;
			}
		}
		catch (Exception e)
		{
		}
	}

	public void draw(Graphics g)
	{
		try
		{
			boolean visible = false;
			int drawX = posX + frameOffsetX[frame];
			int drawY = posY + frameOffsetY[frame];
			int clipX, clipY;
			
			// A frame is drawn only if part of its rectangle, or of the fixed bounds box, lies on
			// screen.
			if(clipToBounds)
			{
				clipX = boundsX + frameOffsetX[frame];
				clipY = boundsY + frameOffsetY[frame];
				// Then the sprite clips to the fixed bounds box at boundsX/boundsY instead of
				// the frame's own size.
				if((clipX < GameCanvas.screenWidth) && (clipX > -boundsWidth) && (clipY < GameCanvas.screenHeight) && (clipY > -boundsHeight))
				{
					visible = true;
					g.setClip(clipX, clipY, boundsWidth, boundsHeight);
				}
			}
			else if((drawX < GameCanvas.screenWidth) && (drawX > -frameWidths[frame]) && (drawY < GameCanvas.screenHeight) && (drawY > -frameHeights[frame]))
			{
					visible = true;
					g.setClip(drawX, drawY, frameWidths[frame], frameHeights[frame]);
			}
			// Anchor 20 is TOP | LEFT. Drawing the image at drawX minus the frame's source x
			// places that slice at drawX inside the clip, and the clip is not restored afterwards.
			if(visible)
				g.drawImage(image, drawX - frameSourceX[frame], drawY, 20);
		}
		catch (Exception e)
		{
		}
	}
}
