/*
 * Generates each resource the game reads into src/main/resources: sprite sheets and their frame
 * tables, two bitmap fonts, the text table, board tile sheets, title panels, the tank collision
 * table, the battle field patterns and nine silent MIDI files. main loads two TrueType fonts from
 * a fixed path before anything is drawn, because sprite frames and panels render text with them.
 * Every image passes through png(), and every 16-bit table value passes through u16, which stops
 * the run if the value is out of range.
 */
import java.awt.*;
import java.awt.font.FontRenderContext;
import java.awt.image.*;
import java.io.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Makes the game's resources (placeholder art, fonts, texts, data files, silent music) into
 * src/main/resources. Run from the project root: java tools/MakeResources.java
 */
public class MakeResources
{
	static final File OUT = new File("src/main/resources");
	static final String FONTS = "/usr/share/fonts/truetype/dejavu/";
	/**
	 * Set by main before any drawing; frame() and panel() use bold, so they depend on main's
	 * order.
	 */
	static Font bold, plain;

	// Frames of each sprite image id: "WxH" or "WxH*count", comma separated
	static final String[] SPRITES = {
		"32x32*8", "12x12*8", "12x12*8", "16x16,12x12,8x8", "24x24*6", "8x11*10,4x11*2", "28x28",
		"24x24*2", "8x8*5", "36x44*2", "24x28*7", "18x18", "20x28*3", "20x28*4", "18x18", "24x16*4",
		"40x40", "8x8*2", "20x20", "16x16*7", "44x8,8x80", "20x24*4", "24x16*6", "60x10", "6x6*2",
		"24x32*3", "60x12", "32x16", "36x28", "20x20*5", "16x12*2", "16x12", "24x24*20", "32x28*3",
		"10x10*3", "16x16*2", "48x48*2", "16x16", "24x24*4", "16x8", "16x8", "12x16",
	};

	// Directions of the 8 frames of images 0, 1 and 2: up, up-left, left, ... clockwise from up
	static final int[] DX = {0, -1, -1, -1, 0, 1, 1, 1}, DY = {-1, -1, 0, 1, 1, 1, 0, -1};

	/**
	 * The index is the text id the game asks for: 84 is OK, and 87 is the name an empty high-score
	 * table shows. texts() refuses to write unless there are exactly 101.
	 */
	static final String[] TEXTS = {
		"Welcome, rookie!|I am your coach.",
		"Pass my five tests and you will be a champion!",
		"Press the key I call,|1 to 6, in time. Wrong|or slow keys are|mistakes.",
		"Number shown: press|that key. Bar shown:|press fire while the|marker is in a zone.",
		"Fire: turn to the lit|arrow and drive. Fire|again: stop. Avoid|mines, find the flag!",
		"Hit a raised mole with|its key, 1 to 9, placed|like the holes. Do not|hit the decoys!",
		"Left/Right: lean to the|goal. Fire in yellow|band: open the chute.|Left soft key: fast.",
		"Oops!",
		"Not like that!",
		"Concentrate!",
		"Too bad!",
		"Try harder!",
		"Come on!",
		"Wake up!",
		"Ouch!",
		"Careful!",
		"Watch out!",
		"Missed it!",
		"Focus, rookie!",
		"No, no, no!",
		"Again? Really?",
		"You can do better!",
		"Keep your eyes open!",
		"Don't just stand there, get moving!",
		"-",
		"Press any key",
		"New game",
		"Continue",
		"Select stage",
		"Sound",
		"High scores",
		"Help",
		"About",
		"Exit",
		"Main menu",
		"Vibration: on",
		"Vibration: off",
		"Music: on",
		"Music: off",
		"Select level",
		"Easy",
		"Medium",
		"Hard",
		"-",
		"Key Test",
		"Hurdle Run",
		"Tank Drive",
		"Mole Hunt",
		"Sky Dive",
		"Play five stages in a row. Before each stage the coach tells you the rules: press fire to start.|"
			+ "Up/Down: scroll|Right soft key: pause menu|A stage with no mistakes earns a star.",
		"Five mini games in one.|Placeholder art.|Version 1.0",
		"Back",
		"Select",
		"Exit",
		"Return to the main menu?",
		"Quit the game?",
		"Results",
		"Movement:",
		"Score:",
		"Bonus:",
		"Stage points:",
		"Total:",
		"Press 1",
		"Press 2",
		"Press 3",
		"Press 4",
		"Press 5",
		"Press 6",
		"How to play",
		"Listen to the coach!",
		"Press the key he calls,|1 to 6, fast!",
		"1-9: the number shown|Fire: marker in a zone",
		"How to play",
		"Find the flag shown on the minimap!",
		"Fire: turn and drive|Fire again: stop|Avoid the mines",
		"1-9: the mole in|that hole",
		"Left/Right: lean|Fire: open the chute|Left soft key: fast",
		"Press the key!",
		"Press fire",
		"Well done!",
		"Game over!",
		"Next stage:",
		"Last stage:",
		"Hint",
		"OK",
		"Yes",
		"No",
		"----",
		"Keys",
		"Loading...",
		"Press fire",
		"Hard level unlocked!",
		"New high score!",
		"Enter your name:",
		"Good!",
		"Too slow!",
		"Wrong key!",
		"-",
		"Missed!",
		"-",
		"-",
	};

	// Battle field patterns per difficulty, 3 rows of 5 cells: m mine, b block, g goal
	static final String[][] FIELD = {
		{".....|..m..|.....", "b....|.....|.....", ".....|.....|..m..", "...m.|.....|....."},
		{".....|..g..|.....", "..g..|.....|....."},
		{".....|..m..|....b", "m....|.....|..b..", "...m.|b....|.....", ".b...|....m|....."},
		{".....|..g..|.....", "..g..|.....|....."},
		{"m....|..m..|....b", ".b...|....m|m....", "...m.|b....|..m..", "..b..|m...m|....."},
		{"....m|..g..|.....", "..g..|.....|m...."},
	};

	public static void main(String[] args) throws Exception
	{
		OUT.mkdirs();
		bold = Font.createFont(Font.TRUETYPE_FONT, new File(FONTS + "DejaVuSans-Bold.ttf"));
		plain = Font.createFont(Font.TRUETYPE_FONT, new File(FONTS + "DejaVuSans.ttf"));
		sprites();
		font("font_MENU", bold.deriveFont(10f), 0xfff0a0);
		font("font_COMMAND", plain.deriveFont(9f), 0xffffff);
		texts();
		boards();
		titles();
		tankCol();
		field();
		for (int i = 0; i < 9; i++)
			write(i + ".mid", midi());
	}

	// ---- sprites: /png.bin and /pngData.bin

	static void sprites() throws Exception
	{
		// Both files start with a count byte and then one u16 per image, each the position of that
		// image's data in its file less 2 + 2 * id. png.bin has one extra entry after the last
		// image, so with 42 images its header takes 1 + 43 * 2 = 87 bytes, and e[0] is 85.
		int n = SPRITES.length;
		ByteArrayOutputStream pngs = new ByteArrayOutputStream(), tables = new ByteArrayOutputStream();
		int[] e = new int[n + 1], d = new int[n];
		e[0] = 2 * n + 1;
		for (int id = 0; id < n; id++)
		{
			int[][] f = frames(SPRITES[id]);
			byte[] png = png(sprite(id, f));
			pngs.write(png);
			// Keeps e on the same rule: the next image starts png.length bytes later, less the 2
			// that id + 1 adds.
			e[id + 1] = e[id] + png.length - 2;
			// table of id starts at d + 2 + 2 * id
			d[id] = 1 + 2 * n + tables.size() - 2 - 2 * id;
			tables.write(frameTable(f, true));
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(n);
		for (int v : e)
			u16(b, v);
		b.write(pngs.toByteArray());
		write("png.bin", b.toByteArray());
		b = new ByteArrayOutputStream();
		b.write(n);
		for (int v : d)
			u16(b, v);
		b.write(tables.toByteArray());
		write("pngData.bin", b.toByteArray());
	}

	// Frame sizes {w, h} from a spec
	static int[][] frames(String spec)
	{
		ArrayList<int[]> l = new ArrayList<>();
		for (String p : spec.split(","))
		{
			String[] s = p.split("[x*]");
			// '32x32*8' splits on x and * into 32, 32, 8 and gives eight 32 by 32 frames;
			// '16x16,12x12,8x8' gives three frames of different sizes.
			for (int i = 0; i < (s.length > 2 ? Integer.parseInt(s[2]) : 1); i++)
				l.add(new int[] {Integer.parseInt(s[0]), Integer.parseInt(s[1])});
		}
		return l.toArray(new int[0][]);
	}

	// count, u16 x, s8 x offsets, s8 y offsets, u8 widths, u8 heights; frames in one row
	static byte[] frameTable(int[][] f, boolean row)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(f.length);
		// With row set, each x is the sum of the widths before it, so frames 16, 12 and 8 wide
		// start at x 0, 16 and 28.
		for (int i = 0, x = 0; i < f.length; x += f[i][0], i++)
			u16(b, row ? x : 0);
		// Zero x and y offsets for each frame; the three-argument write is used because a
		// ByteArrayOutputStream declares no IOException for it.
		b.write(new byte[2 * f.length], 0, 2 * f.length);
		// Widths and heights are written as single bytes, so only sizes up to 255 keep their
		// value.
		for (int[] s : f)
			b.write(s[0]);
		for (int[] s : f)
			b.write(s[1]);
		return b.toByteArray();
	}

	static BufferedImage sprite(int id, int[][] f)
	{
		int w = 0, h = 0;
		for (int[] s : f)
		{
			w += s[0];
			h = Math.max(h, s[1]);
		}
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = gfx(im);
		// Hue advances by 0.618 of the colour wheel per id, so neighbouring ids get well-separated
		// hues.
		Color base = Color.getHSBColor((id * 0.618034f) % 1, 0.6f, 0.95f);
		for (int i = 0, x = 0; i < f.length; x += f[i][0], i++)
		{
			// The clip keeps each frame's drawing out of its neighbours, and the translate lets
			// frame() draw at 0, 0.
			g.setClip(x, 0, f[i][0], f[i][1]);
			g.translate(x, 0);
			// Frames darken in a cycle of four, by 1, 0.88, 0.76 and 0.64, except in image 0,
			// whose frames all keep the base colour.
			frame(g, id, i, f[i][0], f[i][1], shade(base, id == 0 ? 1 : 1 - 0.12f * (i % 4)));
			g.translate(-x, 0);
		}
		g.dispose();
		return im;
	}

	// Draws frame i of image id: a flat box with a darker outline, plus what play needs to read
	static void frame(Graphics2D g, int id, int i, int w, int h, Color c)
	{
		switch (id)
		{
		case 1:
		case 2:
			// Frame i points in direction i, which works because images 1 and 2 have eight frames,
			// one for each DX and DY entry.
			arrow(g, w, h, i, id == 1 ? new Color(0xffe020) : new Color(0x909090));
			return;
		case 30:
		case 31:
			arrow(g, w, h, 4, i == 1 ? Color.white : c);
			return;
		case 5:
			// Frame i shows character i: ten digits on the wide frames, then ':' and '.' on the
			// two narrow ones.
			text(g, "0123456789:.".substring(i, i + 1), bold.deriveFont(11f), w, h, Color.white, true);
			return;
		case 17:
			c = i == 0 ? new Color(0x505050) : new Color(0xffd800);
			break;
		case 9:
			c = i == 0 ? new Color(0xf0a040) : new Color(0x6080c0);
			break;
		case 16:
			c = new Color(0x102838);
			break;
		case 29:
			// frame 4 is the real mole, the others decoys
			if (i != 4)
				c = new Color(0xc04040);
			break;
		case 32:
			// The twenty frames alternate yellow and green and are labelled i / 2, so each digit
			// from 0 to 9 appears twice.
			c = i % 2 == 0 ? new Color(0xffd820) : new Color(0x40c040);
			break;
		}
		box(g, w, h, c, id == 20 && i == 1);
		if (id == 0)
		{
			// barrel towards the frame's direction
			g.setColor(shade(c, 0.4f));
			g.setStroke(new BasicStroke(4));
			// The barrel runs from the centre out to the frame's edge along DX and DY; for frame
			// 2, which points left, it ends at x 0.
			g.drawLine(w / 2, h / 2, w / 2 + DX[i] * w / 2, h / 2 + DY[i] * h / 2);
		}
		else if (id == 29 && i != 4)
		{
			g.setColor(shade(c, 0.45f));
			g.drawLine(4, 4, w - 5, h - 5);
			g.drawLine(w - 5, 4, 4, h - 5);
		}
		else if (id == 32)
			text(g, "" + i / 2, bold.deriveFont(16f), w, h, Color.black, false);
	}

	static void box(Graphics2D g, int w, int h, Color c, boolean hollow)
	{
		if (!hollow)
		{
			g.setColor(c);
			g.fillRect(0, 0, w, h);
		}
		g.setColor(shade(c, 0.55f));
		// The outline goes to w - 1 and h - 1 so its right and bottom edges stay inside the frame.
		g.drawRect(0, 0, w - 1, h - 1);
	}

	// Filled triangle pointing in direction dir, with a darker outline
	static void arrow(Graphics2D g, int w, int h, int dir, Color c)
	{
		// The first vertex lies toward the direction and the others at 120-degree steps. Because y
		// grows downward, direction 4 gives an angle of pi / 2 and a vertex straight below the
		// centre.
		double a = Math.atan2(DY[dir], DX[dir]), r = Math.min(w, h) / 2.0 - 0.5;
		int[] xs = new int[3], ys = new int[3];
		for (int k = 0; k < 3; k++)
		{
			double b = a + k * 2 * Math.PI / 3;
			xs[k] = (int)Math.round(w / 2.0 - 0.5 + r * Math.cos(b));
			ys[k] = (int)Math.round(h / 2.0 - 0.5 + r * Math.sin(b));
		}
		g.setColor(c);
		g.fillPolygon(xs, ys, 3);
		g.setColor(shade(c, 0.5f));
		g.drawPolygon(xs, ys, 3);
	}

	// Text centred on its ink in a w x h box, with an optional dark shadow
	static void text(Graphics2D g, String s, Font f, int w, int h, Color c, boolean shadow)
	{
		FontRenderContext frc = g.getFontRenderContext();
		// Ink bounds relative to a pen at 0, 0; r.y is negative for ink above the baseline.
		Rectangle r = f.createGlyphVector(frc, s).getPixelBounds(frc, 0, 0);
		// Centres the ink, keeps one extra column and row free for the shadow, then subtracts the
		// ink's offset to get the pen position.
		int x = (w - r.width - (shadow ? 1 : 0)) / 2 - r.x, y = (h - r.height - (shadow ? 1 : 0)) / 2 - r.y;
		g.setFont(f);
		if (shadow)
		{
			g.setColor(Color.black);
			g.drawString(s, x + 1, y + 1);
		}
		g.setColor(c);
		g.drawString(s, x, y);
	}

	// ---- fonts: glyphs of chars 32..126 in rows, as TextRenderer lays them out

	static void font(String name, Font f, int rgb) throws Exception
	{
		int first = 32, n = 95, imageWidth = 128;
		BufferedImage t = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = gfx(t);
		g.setFont(f);
		FontMetrics fm = g.getFontMetrics();
		int[] w = new int[n], dx = new int[n];
		int top = 99, bottom = -99;
		for (int i = 0; i < n; i++)
		{
			Rectangle r = f.createGlyphVector(g.getFontRenderContext(), "" + (char)(first + i)).getPixelBounds(g.getFontRenderContext(), 0, 0);
			w[i] = fm.charWidth(first + i);
			// A glyph with no ink, such as space, keeps its advance width and does not affect the
			// common height.
			if (r.isEmpty())
				continue;
			// room for ink left of the pen and for the shadow column
			dx[i] = Math.max(0, -r.x);
			// For example, ink that starts 1 pixel left of the pen gives dx 1, and the cell
			// becomes the wider of advance + 1 and the ink's right edge + 1.
			w[i] = Math.max(w[i] + dx[i], r.x + dx[i] + r.width + 1);
			top = Math.min(top, r.y);
			bottom = Math.max(bottom, r.y + r.height);
		}
		// One height serves every glyph: it spans the highest to the lowest ink, plus a row for
		// the shadow.
		int height = bottom - top + 1;
		// rows exactly as TextRenderer wraps them
		int[] gx = new int[n], gy = new int[n];
		int rows = 1;
		for (int i = 0, x = 0; i < n; i++)
		{
			gx[i] = x;
			gy[i] = (rows - 1) * height;
			x += w[i];
			// A row breaks when the next glyph would pass 128 pixels; there is never a break after
			// the last glyph.
			if (i < n - 1 && x + w[i + 1] > imageWidth)
			{
				x = 0;
				rows++;
			}
		}
		BufferedImage im = new BufferedImage(imageWidth, rows * height, BufferedImage.TYPE_INT_ARGB);
		g = gfx(im);
		g.setFont(f);
		for (int i = 0; i < n; i++)
		{
			String s = "" + (char)(first + i);
			g.setClip(gx[i], gy[i], w[i], height);
			g.setColor(Color.black);
			// The shadow is drawn in black one pixel right and down, then the glyph in the font's
			// colour; subtracting top puts the highest ink at the top of the row.
			g.drawString(s, gx[i] + dx[i] + 1, gy[i] - top + 1);
			g.setColor(new Color(rgb));
			g.drawString(s, gx[i] + dx[i], gy[i] - top);
		}
		write(name + ".png", png(im));
		int[][] fr = new int[n][];
		for (int i = 0; i < n; i++)
			fr[i] = new int[] {w[i], height};
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(rows);
		b.write(frameTable(fr, false));
		// x positions are recomputed by TextRenderer; store them anyway
		byte[] a = b.toByteArray();
		for (int i = 0; i < n; i++)
		{
			// Byte 0 is the row count and byte 1 the frame count, so glyph i's u16 x starts at 2 +
			// 2 * i, low byte first.
			a[2 + 2 * i] = (byte)gx[i];
			a[3 + 2 * i] = (byte)(gx[i] >> 8);
		}
		write(name + ".bin", a);
		System.out.println(name + ": " + rows + " rows, glyph height " + height);
	}

	// ---- texts: u16 header count (0), then 101 writeUTF strings

	static void texts() throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeShort(0);
		for (String s : TEXTS)
			o.writeUTF(s);
		// The count is checked before writing, so a wrong count produces no new text file.
		if (TEXTS.length != 101)
			throw new Error("need 101 texts, have " + TEXTS.length);
		write("text.utf", b.toByteArray());
	}

	// ---- boards: tile sheets, flat colour with a faint grid line

	static void boards() throws Exception
	{
		// tile w, h, sheet columns, rows, colour
		int[][] spec = {
			{32, 32, 7, 2, 0x4a8a3a}, {32, 32, 7, 2, 0xb89a60}, {24, 24, 4, 2, 0x7ab8e8}, {24, 24, 4, 7, 0x5a9a4a},
			{24, 24, 3, 3, 0x9a7a4a}, {32, 32, 6, 6, 0x6aa0d0}, {48, 48, 1, 3, 0x7a5a3a}, {48, 48, 2, 3, 0x5aa04a},
		};
		for (int id = 0; id < 8; id++)
		{
			int[] s = spec[id];
			BufferedImage im = new BufferedImage(s[0] * s[2], s[1] * s[3], BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = gfx(im);
			for (int t = 0; t < s[2] * s[3]; t++)
			{
				// Tile t sits at column t % columns and row t / columns; on board 2, with 4
				// columns of 24 pixels, tile 5 is at x 24, y 24.
				int x = t % s[2] * s[0], y = t / s[2] * s[1];
				// Brightness cycles through 1, 0.95 and 0.9 from tile to tile, and the darker top
				// and left edges form a grid once tiles are laid side by side.
				Color c = shade(new Color(s[4]), 1 - 0.05f * (t % 3));
				g.setColor(c);
				g.fillRect(x, y, s[0], s[1]);
				g.setColor(shade(c, 0.88f));
				g.drawLine(x, y, x + s[0] - 1, y);
				g.drawLine(x, y, x, y + s[1] - 1);
			}
			write("board" + id + ".png", png(im));
		}
	}

	// ---- logo and title images

	static void titles() throws Exception
	{
		write("p_Logo.png", png(panel(100, 60, 0x2050a0, "GAME", 20, "5 stages")));
		write("p_TitulBg.png", png(panel(120, 56, 0x803020, null, 0, null)));
		write("p_TitulHole.png", png(panel(50, 20, 0xffd020, "5 in 1", 13, null)));
	}

	static BufferedImage panel(int w, int h, int rgb, String title, int size, String sub)
	{
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = gfx(im);
		Color c = new Color(rgb);
		g.setColor(c);
		g.fillRoundRect(0, 0, w, h, 10, 10);
		g.setColor(shade(c, 0.55f));
		g.drawRoundRect(0, 0, w - 1, h - 1, 10, 10);
		// Light backgrounds get black ink: 0xffd020 sums 255 + 208 = 463, which is over 300, while
		// 0x2050a0 sums 112 and gets white.
		Color ink = c.getRed() + c.getGreen() > 300 ? Color.black : Color.white;
		if (title != null)
			text(g, title, bold.deriveFont((float)size), w, sub == null ? h : h * 2 / 3, ink, false);
		if (sub != null)
		{
			g.translate(0, h / 2);
			text(g, sub, bold.deriveFont(10f), w, h / 2, ink, false);
		}
		return im;
	}

	// ---- /tankCol.bin: 3 bytes, u32 length, table of 8 offsets then count + boxes per frame

	static void tankCol() throws Exception
	{
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		// Frame i's offset is 8 + 5 * i, because the eight offset bytes come first and each frame
		// then takes a 5-byte entry.
		for (int i = 0; i < 8; i++)
			t.write(8 + 5 * i);
		for (int i = 0; i < 8; i++)
			t.write(new byte[] {1, 6, 6, 20, 20});
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[] {'C', 'O', 'L'});
		// After 'COL', the table's length follows as four bytes, low byte first: 8 + 8 * 5 = 48.
		for (int k = 0; k < 4; k++)
			b.write(t.size() >> (8 * k));
		b.write(t.toByteArray());
		write("tankCol.bin", b.toByteArray());
	}

	// ---- /BattleField.bfd: size, then per difficulty two lists of 2-bit patterns

	static void field() throws Exception
	{
		// s is the pattern height in rows and cols its width, 2 * 3 - 1 = 5, so each pattern has
		// 15 cells.
		int s = 3, cols = 2 * s - 1;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(s);
		for (int level = 0; level < 3; level++)
		{
			for (int list = 0; list < 2; list++)
			{
				String[] ps = FIELD[2 * level + list];
				b.write(ps.length);
				for (String p : ps)
				{
					String cells = p.replace("|", "");
					int goals = 0, acc = 0;
					for (int n = 0; n < cells.length(); n++)
					{
						int v = ".mbg".indexOf(cells.charAt(n));
						goals += v == 3 ? 1 : 0;
						// Row 2 starts at n 10, so an odd n there means column 1 or 3; only even
						// columns of the last row may hold anything.
						if (v > 0 && n / cols == s - 1 && n % 2 != 0)
							throw new Error("odd column in last row: " + p);
						acc = acc << 2 | v;
						if (n % 4 == 3 || n == cells.length() - 1)
						{
							// Four cells go in each byte, the first in the high bits; the last
							// byte holds only cells 12 to 14 and is shifted left by 2 so the
							// unused bits are the low ones.
							b.write(acc << 2 * (3 - n % 4));
							acc = 0;
						}
					}
					// Patterns in list 0 must have no goal and patterns in list 1 exactly one.
					if (goals != list)
						throw new Error("goal count " + goals + " in " + p);
				}
			}
			System.out.println("field level " + level + ": at most " + worstView(level, s) + " sprites in a view");
		}
		write("BattleField.bfd", b.toByteArray());
	}

	// Upper bound of field sprites one view collects: every block holds the union of its list's cells
	static int worstView(int level, int s)
	{
		int cell = 32, field = 512, spacing = (s - 1) * cell, cols = 2 * s - 1, grid = field / (cell / 2);
		boolean[][] used = new boolean[grid + 1][grid + 1];
		// Block rows are 64 pixels apart, odd rows are shifted by 64, and blocks within a row are
		// 128 apart; only the block at 0, 0 takes the goal list.
		for (int k = 0, j = 0; k < field; k += spacing, j++)
			for (int i = j % 2 * spacing; i < field; i += 2 * spacing)
				for (String p : FIELD[2 * level + (i == 0 && k == 0 ? 1 : 0)])
				{
					String c = p.replace("|", "");
					for (int n = 0; n < c.length(); n++)
					{
						// Odd columns sit half a cell lower: si 1, sj 0 in the block at 0, 0 lands
						// at x 32, y 32, which is half-cell 2, 2.
						int si = n % cols, sj = n / cols, x = i + si * cell, y = k + sj * 2 * cell + si % 2 * cell;
						if (c.charAt(n) != '.' && !(sj == s - 1 && si % 2 != 0) && x <= field && y <= field)
							used[x / (cell / 2)][y / (cell / 2)] = true;
					}
				}
		// the view: (132 + 24) / 16 + 1 by (176 + 24) / 16 + 1 half-cells, wrapping
		int spanX = 156 / 16 + 1, spanY = 200 / 16 + 1, worst = 0;
		// Each window of 10 by 13 half-cells, wrapping at the grid's edge, is counted, and the
		// largest count must not exceed 30.
		for (int x0 = 0; x0 < grid; x0++)
			for (int y0 = 0; y0 < grid; y0++)
			{
				int count = 0;
				for (int a = 0; a < spanX; a++)
					for (int c = 0; c < spanY; c++)
						count += used[(x0 + a) % grid][(y0 + c) % grid] ? 1 : 0;
				worst = Math.max(worst, count);
			}
		if (worst > 30)
			throw new Error("level " + level + ": " + worst + " sprites may be in view, BattleScene holds 30");
		return worst;
	}

	// ---- silent MIDI: format 0, one track: tempo, one bar of rest, end of track

	static byte[] midi()
	{
		// The division is 96 ticks per quarter note, and the tempo event sets 500000 microseconds
		// per quarter. The end-of-track event follows a variable-length delta of 0x83 0x00, which
		// is 384 ticks or four quarters.
		return new byte[] {
			'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
			'M', 'T', 'r', 'k', 0, 0, 0, 12,
			0, (byte)0xff, 0x51, 3, 0x07, (byte)0xa1, 0x20,
			(byte)0x83, 0, (byte)0xff, 0x2f, 0,
		};
	}

	// ---- helpers

	static Graphics2D gfx(BufferedImage im)
	{
		Graphics2D g = im.createGraphics();
		// With antialiasing off, each drawn pixel takes one of the colours set, which keeps colour
		// counts low for png()'s palette.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		return g;
	}

	static Color shade(Color c, float f)
	{
		// Scales each channel and clamps it at 255; the result is always opaque.
		return new Color(Math.min(255, (int)(c.getRed() * f)), Math.min(255, (int)(c.getGreen() * f)), Math.min(255, (int)(c.getBlue() * f)));
	}

	// PNG, as a palette image with binary transparency when it has 256 colours or fewer
	static byte[] png(BufferedImage im) throws IOException
	{
		int w = im.getWidth(), h = im.getHeight();
		int[] px = im.getRGB(0, 0, w, h, null, 0, w);
		LinkedHashMap<Integer, Integer> pal = new LinkedHashMap<>();
		for (int i = 0; i < px.length; i++)
		{
			// Alpha under 128 becomes fully transparent black, so all transparent pixels share one
			// palette entry; every other pixel becomes fully opaque.
			px[i] = px[i] >>> 24 < 128 ? 0 : px[i] | 0xff000000;
			pal.putIfAbsent(px[i], pal.size());
		}
		BufferedImage o = im;
		if (pal.size() <= 256)
		{
			int n = pal.size();
			byte[] r = new byte[n], gr = new byte[n], bl = new byte[n], al = new byte[n];
			for (Map.Entry<Integer, Integer> e : pal.entrySet())
			{
				int c = e.getKey(), k = e.getValue();
				r[k] = (byte)(c >> 16);
				gr[k] = (byte)(c >> 8);
				bl[k] = (byte)c;
				al[k] = (byte)(c >>> 24);
			}
			// The smallest PNG bit depth that holds n entries: 3 colours take 2 bits, and 17 take
			// 8.
			int bits = n <= 2 ? 1 : n <= 4 ? 2 : n <= 16 ? 4 : 8;
			IndexColorModel cm = new IndexColorModel(bits, n, r, gr, bl, al);
			o = new BufferedImage(w, h, bits == 8 ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_BYTE_BINARY, cm);
			WritableRaster wr = o.getRaster();
			for (int i = 0; i < px.length; i++)
				wr.setSample(i % w, i / w, 0, pal.get(px[i]));
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(o, "png", b);
		return b.toByteArray();
	}

	static void u16(ByteArrayOutputStream b, int v)
	{
		// Written low byte first; the range check stops the run instead of letting an offset wrap.
		if (v < 0 || v > 0xffff)
			throw new Error("u16 out of range: " + v);
		b.write(v);
		b.write(v >> 8);
	}

	static void write(String name, byte[] data) throws IOException
	{
		try (FileOutputStream f = new FileOutputStream(new File(OUT, name)))
		{
			f.write(data);
		}
	}
}
