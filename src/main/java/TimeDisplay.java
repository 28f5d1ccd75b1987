/*
 * Draws a time value as a row of digit frames from one sprite, working right to left from the
 * given position. setTime stores the milliseconds and, depending on showHms, either splits them
 * into hours, minutes, seconds and hundredths or counts their decimal digits. paint then reads
 * only the values for the current mode, so showHms must be set before setTime or paint draws
 * values left from an earlier call.
 */
import javax.microedition.lcdui.Graphics;

public class TimeDisplay extends Sprite2
{
    /**
     * Selects the clock layout; both setTime and paint read it, so changing it needs a fresh
     * setTime call.
     */
    public boolean showHms;
    public long timeMillis;
    /**
     * Number of decimal digits in the last plain value; zero still counts as one digit because the
     * loop body runs at least once.
     */
    private int digitCount;
    /**
     * Horizontal step in pixels between digits; separators are placed half a step away.
     */
    public int digitSpacing = 10;
    private long minutes;
    private long seconds;
    private long hundredths;
    private long hours;

    TimeDisplay()
    {
        super((byte) 5, false);
        timeMillis = 0L;
        showHms = false;
    }

    public void setTime(long millis)
    {
        timeMillis = millis;
        if (showHms)
        {
            // Example: 3725430 ms gives 1 hour with 125430 left, 2 minutes with 5430 left, 5
            // seconds and 43 hundredths.
            hours = millis / 3600000L;
            long afterHours = millis - hours * 3600000L;
            minutes = afterHours / 60000L;
            long afterMinutes = afterHours - minutes * 60000L;
            seconds = afterMinutes / 1000L;
            hundredths = (afterMinutes - seconds * 1000L) / 10L;
        }
        else
        {
            digitCount = 0;
            // Example: 12345 reaches zero after five divisions, so digitCount becomes 5.
            do
            {
                millis /= 10L;
                digitCount++;
            }
            while (millis > 0L);
        }
    }

    public void paint(Graphics g)
    {
        int x = this.x;
        short y = this.y;
        // Copies this display's centering flag onto the shared digit sprite before any digit is
        // drawn.
        sprite.centered = centered;

        if (!showHms)
        {
            int count = digitCount;
            long value = timeMillis / 10;
            // The least significant digit is drawn first at x and each later one a step to the
            // left, so x marks the rightmost digit; frames 0 to 9 are the digits.
            do
            {
                byte digit = (byte) (value % 10);
                sprite.setFrame(digit);
                sprite.setPosition(x, y);
                sprite.draw(g);
                x -= digitSpacing;
                value /= 10L;
            }
            while (--count > 0);
        }
        else
        {
            byte tens;
            byte ones;

            // Draw hundredths (2 digits)
            ones = (byte) (hundredths % 10);
            sprite.setFrame(ones);
            sprite.setPosition(x, y);
            sprite.draw(g);
            x -= digitSpacing;

            tens = (byte) (hundredths / 10);
            sprite.setFrame(tens);
            sprite.setPosition(x, y);
            sprite.draw(g);

            // Draw separator
            x -= digitSpacing / 2;
            sprite.setFrame((byte) 11);
            sprite.setPosition(x, y);
            sprite.draw(g);

            // Draw seconds (2 digits)
            x -= digitSpacing;
            ones = (byte) (seconds % 10);
            sprite.setFrame(ones);
            sprite.setPosition(x, y);
            sprite.draw(g);

            x -= digitSpacing;
            tens = (byte) (seconds / 10);
            sprite.setFrame(tens);
            sprite.setPosition(x, y);
            sprite.draw(g);

            // Draw separator
            x -= digitSpacing / 2;
            sprite.setFrame((byte) 10);
            sprite.setPosition(x, y);
            sprite.draw(g);

            // Draw minutes (2 digits)
            x -= digitSpacing;
            ones = (byte) (minutes % 10);
            sprite.setFrame(ones);
            sprite.setPosition(x, y);
            sprite.draw(g);

            x -= digitSpacing;
            tens = (byte) (minutes / 10);
            sprite.setFrame(tens);
            sprite.setPosition(x, y);
            sprite.draw(g);

            // Draw hours (up to 2 digits) if any
            x -= digitSpacing / 2;
            // Hours and their separator appear only when nonzero, so times under an hour start at
            // the minutes.
            if (hours != 0)
            {
                sprite.setFrame((byte) 10);	// separator
                sprite.setPosition(x, y);
                sprite.draw(g);

                x -= digitSpacing;
                ones = (byte) (hours % 10);
                sprite.setFrame(ones);
                sprite.setPosition(x, y);
                sprite.draw(g);

                x -= digitSpacing;
                tens = (byte) (hours / 10);
                sprite.setFrame(tens);
                sprite.setPosition(x, y);
                sprite.draw(g);
            }
        }
    }
}
