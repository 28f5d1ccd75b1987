import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font drawn from one PNG strip of glyphs, with per-glyph metrics read from a matching .bin
 * resource. Glyph index is the character code minus 32.
 */
public class TextRenderer extends Sprite
{
    protected short[] glyphOffsetY;
    private int rowCount;
    public int imageWidth;
    public int frameHeight;
    public int maxGlyphWidth;
    public int lineHeight;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    public boolean smallCaps;

    TextRenderer(String name)
    {
        try
        {
            // Both "<name>.png" and "<name>.png"'s sibling "<name>.bin" must exist; any failure is
            // swallowed by the empty catch, leaving the renderer partly initialised.
            image = Image.createImage(name.concat(".png"));
            InputStream stream = getClass().getResourceAsStream(name.concat(".bin"));
            // First byte of the .bin is the number of glyph rows in the image; it divides the
            // image height, so a zero here throws and is silently caught.
            rowCount = stream.read();
            readFrames(stream);
            stream.close();
            stream = null;
            clipX = 0;
            clipY = 0;
            clipWidth = GameCanvas.screenWidth;
            clipHeight = GameCanvas.screenHeight;
            // Every row has the same height, e.g. a 60-pixel-high image with 5 rows gives 12-pixel
            // frames.
            frameHeight = image.getHeight() / rowCount;
            imageWidth = image.getWidth();
            smallCaps = false;
            int glyphY = 0;
            int glyphX = 0;
            // Holds each glyph's top edge within the image, alongside the x stored in
            // frameSourceX.
            glyphOffsetY = new short[frameCount];
            int index = 0;
            lineHeight = frameHeight;
            maxGlyphWidth = 0;

            // Glyphs are laid out left to right, continuing on the next row when the image width is exceeded
            do
            {
                frameSourceX[index] = (short) glyphX;
                glyphOffsetY[index] = (short) glyphY;

                if (maxGlyphWidth < frameWidths[index])
                {
                    maxGlyphWidth = frameWidths[index];
                }

                glyphX += frameWidths[index];

                if (index < frameCount - 1 && glyphX + frameWidths[index + 1] > imageWidth)
                {
                    glyphX = 0;
                    glyphY += frameHeight;
                }

                ++index;
            }
            while (index < frameCount);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Sets the clipping region for rendering the text.
     *
     * @param x The x-coordinate of the top-left corner of the region.
     * @param y The y-coordinate of the top-left corner of the region.
     * @param width The width of the region.
     * @param height The height of the region.
     */
    public void setClip(int x, int y, int width, int height)
    {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    /**
     * Draws the specified string using the text renderer.
     *
     * @param text the string to be drawn.
     * @param graphics the graphics object used for drawing.
     */
    void drawText(String text, Graphics graphics)
    {
        int penX = posX;
        int len = text.length();

        for (int i = 0; i < len; ++i)
        {
            // Only characters from space upward map to a glyph; anything below 32 gives a negative
            // index and throws.
            int charIndex = text.charAt(i) - 32;
            // With smallCaps set, lowercase letters (index above 96, i.e. from 'a') reuse the
            // uppercase glyphs 26 slots earlier.
            if (smallCaps && charIndex > 96)
            {
                charIndex -= 26;
            }

            // Each time '@' is drawn its glyph metrics are overwritten in the shared arrays, so
            // the change persists for all later uses of this font.
            if (text.charAt(i) == '@')
            {
                frameOffsetY[charIndex] = 4;
                frameHeights[charIndex] = 9;
            }

            short frameWidth = frameWidths[charIndex];
            int glyphX = penX + frameOffsetX[charIndex];
            int glyphY = posY + frameOffsetY[charIndex];

            int drawX;
            int drawWidth;

            // Clip the glyph to the text clipping region
            if (glyphX < clipX)
            {
                drawX = clipX;
                drawWidth = frameWidth - (clipX - glyphX);
                if (drawWidth < 0)
                {
                    drawWidth = 0;
                }
            }
            else
            {
                drawX = glyphX;
                drawWidth = frameWidth;
            }

            int drawY;
            int drawHeight;

            if (glyphY < clipY)
            {
                drawY = clipY;
                drawHeight = frameHeights[charIndex] - (clipY - glyphY);
                if (drawHeight < 0)
                {
                    drawHeight = 0;
                }
            }
            else
            {
                drawY = glyphY;
                drawHeight = frameHeights[charIndex];
            }

            if (drawX + drawWidth > clipX + clipWidth)
            {
                drawWidth = clipX + clipWidth - drawX;
                if (drawWidth < 0)
                {
                    drawWidth = 0;
                }
            }

            if (drawY + drawHeight > clipY + clipHeight)
            {
                drawHeight = clipY + clipHeight - drawY;
                if (drawHeight < 0)
                {
                    drawHeight = 0;
                }
            }

            // Glyphs touching negative screen coordinates are skipped entirely rather than partly
            // drawn.
            if (drawWidth != 0 && drawHeight != 0 && drawX >= 0 && drawY >= 0)
            {
                // The graphics clip is set to just this glyph so drawing the whole font image
                // shows only the glyph. The clip is left changed after return.
                graphics.setClip(drawX, drawY, drawWidth, drawHeight);
                // The image is offset so the glyph's source position lands at glyphX, glyphY; 20
                // is TOP|LEFT anchoring.
                graphics.drawImage(image, glyphX - frameSourceX[charIndex], glyphY - glyphOffsetY[charIndex], 20);
            }

            // The pen advances by the full glyph width even when the glyph was clipped or skipped.
            penX += frameWidths[charIndex];
        }
    }

    /**
     * Measures the width of the specified string based on the widths of individual
     * frames defined in the text renderer.
     *
     * @param text The string to be measured.
     * @return The total width of the string.
     */
    int measureText(String text)
    {
        int totalWidth = 0;
        int length = text.length();
        // Must match the smallCaps remapping in drawText so measured width equals drawn width.
        int smallCapOffset = smallCaps ? 26 : 0;

        while (length > 0)
        {
            --length;
            // Characters are summed from the end; order does not affect the total.
            int glyph = text.charAt(length) - 32;
            if (glyph > 96)
            {
                glyph -= smallCapOffset;
            }

            totalWidth += frameWidths[glyph];
        }

        return totalWidth;
    }

    /**
     * Wraps the input string into lines of a specified maximum width and returns the resulting lines.
     *
     * The method processes the input text character by character, collecting characters into the
     * current word and words into the current line. The input text is being scanned for spaces,
     * tildes, and pipes, performing the following actions:
     * <ul>
     *  <li> If a space is encountered, the current word is measured for width.
     *       If adding the word to the current line would exceed the specified maximum width,
     *       the line is added to the result vector and a new line is started. </li>
     *  <li> If a tilde is encountered, a space is appended to the current word assembly. </li>
     *  <li> If a pipe is encountered, the current line and/or word assembly is added to the result vector. </li>
     * </ul>
     *
     * If an exception occurs during the wrapping process, a single-element array containing
     * the error message "ERROR!!!" is returned.
     *
     * @param textContent  The input text string to be wrapped.
     * @param maxLineWidth The maximum width allowed for each line.
     * @return An array of strings representing the wrapped lines.
     */

    public String[] wrapText(String textContent, int maxLineWidth)
    {
        String[] result;
        try
        {
            // A Stack is used only through its Vector methods, so lines come out in insertion
            // order.
            Vector lines = new Stack();
            StringBuffer text = new StringBuffer(textContent.trim());
            StringBuffer word = new StringBuffer();
            StringBuffer line = new StringBuffer();
            // evType 1 is a space (word break), 2 a word character, 3 a forced line break.
            int evType = 2;
            int wordWidth = 0;
            int lineWidth = 0;

            for (int i = 0; i < text.length(); ++i)
            {
                char c = text.charAt(i);
                evType = 2; // Any other character belongs to the current word

                switch (c)
                {
                    case ' ':
                        evType = 1; // space
                        break;
                    case '~':
                        evType = 2;
                        // A tilde is a non-breaking space: it joins the word as a space without
                        // ending it.
                        c = ' ';
                        break;
                    case '|':
                        evType = 3; // End of line
                        break;
                }

                switch (evType)
                {
                    case 2: // Word character
                        word.append(c);
                        break;

                    case 1: // Space

                        if (line.length() == 0)
                        {
                            // wordWidth is the width of the pending word, including a leading
                            // space when the line already has text.
                            wordWidth = measureText(word.toString());
                        }
                        else
                        {
                            wordWidth = measureText(" ".concat(String.valueOf(String.valueOf(word))));
                        }

                        // Does the word still fit on the current line?
                        if (lineWidth + wordWidth <= maxLineWidth)
                        {
                            if (line.length() == 0)
                            {
                                line.append(word);
                            }
                            else
                            {
                                line.append(' ').append(word);
                            }

                            word.delete(0, word.length());
                            lineWidth += wordWidth;
                        }
                        else if (line.length() == 0)
                        {
                            lines.addElement(word.toString());
                            word.delete(0, word.length());
                        }
                        else
                        {
                            // The full line is emitted and the overflowing word starts the next
                            // one, so lineWidth restarts at the word's width without a leading
                            // space.
                            lines.addElement(line.toString());
                            line.delete(0, line.length());
                            line.append(word);
                            lineWidth = measureText(word.toString());
                            word.delete(0, word.length());
                        }
                        break;

                    case 3: // End of line

                        // no current line?
                        if (line.length() == 0)
                        {
                            // yes, then just add this word
                            if (word.length() > 0)
                            {
                                lines.addElement(word.toString());
                                word.delete(0, word.length());
                            }
                            else
                            {
                                // A pipe with no pending text yields an empty line, so "a||b"
                                // gives a blank line between.
                                lines.addElement(new String());
                            }
                        }
                        else if (word.length() > 0)
                        {
                            if (lineWidth + measureText(" ".concat(String.valueOf(String.valueOf(word)))) <= maxLineWidth)
                            {
                                lines.addElement(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(line))).append(" ").append(word))));
                            }
                            else
                            {
                                lines.addElement(line.toString());
                                lines.addElement(word.toString());
                            }

                            word.delete(0, word.length());
                        }
                        else
                        {
                            lines.addElement(line.toString());
                        }

                        line.delete(0, line.length());
                        // Every pipe resets the width, whatever branch above ran.
                        lineWidth = 0;
                        break;
                }
            }

            if (word.length() > 0)
            {
                if (line.length() == 0)
                {
                    wordWidth = measureText(word.toString());
                }
                else
                {
                    wordWidth = measureText(" ".concat(String.valueOf(String.valueOf(word))));
                }

                if (lineWidth + wordWidth <= maxLineWidth)
                {
                    if (line.length() == 0)
                    {
                        lines.addElement(word.toString());
                    }
                    else
                    {
                        lines.addElement(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(line))).append(" ").append(word))));
                    }
                }
                else if (line.length() == 0)
                {
                    lines.addElement(word.toString());
                }
                else
                {
                    lines.addElement(line.toString());
                    lines.addElement(word.toString());
                }
            }

            String[] string = new String[lines.size()];
            lines.copyInto(string);
            result = string;
        }
        catch (Exception e)
        {
            // Any exception, including a character below 32 in measureText, returns this one-line
            // placeholder instead of propagating.
            result = new String[]{"ERROR!!!"};
        }

        return result;
    }

}
