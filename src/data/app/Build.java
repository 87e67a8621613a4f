import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import javax.imageio.ImageIO;
import javax.sound.midi.*;

/**
 * Writes the platformer's binary resources into src/main/resources/a/ (the text files there are
 * kept by hand). Run from the project root: java src/data/app/Build.java
 * Art is blank one-colour PNGs, music short MIDI tunes, fonts are rendered from DejaVu Sans.
 * Numbers are big-endian, in the forms the game's readers take.
 */
public class Build {
	static final Path OUT = Paths.get("src/main/resources/a");

	public static void main(String[] args) throws Exception {
		Files.createDirectories(OUT);
		// The .png and the .bin of a font must come from the same Font, since the rects and
		// offsets in the .bin are measured on it.
		font("font_s", new Font("DejaVu Sans", Font.PLAIN, 11), true);
		font("font_l", new Font("DejaVu Sans", Font.BOLD, 13), false);
		packs();
		music();
		items();
		sprites();
		for (int world = 0; world < 2; world++)
			Files.write(OUT.resolve("tiles" + world + ".png"), tileSheet(world));
		for (int level = 0; level < LEVELS.length; level++)
			level(level, LEVELS[level]);
	}

	static DataOutputStream out(String name) throws IOException {
		return new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(OUT.resolve(name))));
	}

	/** A blank one-colour PNG. */
	static byte[] png(int w, int h, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.setRGB(x, y, rgb);
		return encode(image);
	}

	static byte[] encode(BufferedImage image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/**
	 * A bitmap font: the glyphs in one sheet (.png), white, and the descriptor (.bin): int 0,
	 * UTF charset, short n + per char byte 3 and one part (rect i, dx 0, dy -baseline), short n +
	 * rects (x, y, w, h), short n + advances, then line height, baseline, space advance and letter
	 * spacing. With twoColours the sheet is a 1-bit PNG whose palette is {glyph, background}, the
	 * background transparent, so the game can swap the palette for its highlight page.
	 */
	static void font(String name, Font font, boolean twoColours) throws IOException {
		StringBuilder chars = new StringBuilder();
		// Printable ASCII 33-126; space gets no glyph, only the advance written near the end of
		// the descriptor.
		for (char c = 33; c < 127; c++)
			chars.append(c);
		// A char's glyph index is its place in this string, so appending keeps the indices of
		// every earlier char.
		chars.append("\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df\u00e9\u00e8\u00e0\u00e7");
		String charset = chars.toString();

		Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		FontMetrics metrics = probe.getFontMetrics(font);
		// Every cell is one line tall, ascent plus descent, whatever the glyph's own ink.
		int ascent = metrics.getAscent(), height = metrics.getAscent() + metrics.getDescent();
		int sheetWidth = 256, x = 0, y = 0;
		int[][] rects = new int[charset.length()][];
		for (int i = 0; i < charset.length(); i++) {
			int w = metrics.charWidth(charset.charAt(i));
			// Glyphs fill 256-px rows left to right and start a new row when the next one would
			// cross the right edge.
			if (x + w > sheetWidth) {
				x = 0;
				y += height;
			}
			rects[i] = new int[] { x, y, w, height };
			x += w;
		}

		// The sheet is exactly as tall as the rows used: the last row's y plus one line.
		BufferedImage glyphs = new BufferedImage(sheetWidth, y + height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = glyphs.createGraphics();
		g.setFont(font);
		g.setColor(java.awt.Color.WHITE);
		for (int i = 0; i < charset.length(); i++)
			g.drawString(charset.substring(i, i + 1), rects[i][0], rects[i][1] + ascent);
		// Anti-aliased edges are cut at half alpha, so every pixel ends up either opaque white or
		// 0. twoColourPng tests for exactly 0.
		for (int py = 0; py < glyphs.getHeight(); py++)
			for (int px = 0; px < sheetWidth; px++)
				glyphs.setRGB(px, py, (glyphs.getRGB(px, py) >>> 24) >= 0x80 ? 0xFFFFFFFF : 0);
		Files.write(OUT.resolve(name + ".png"), twoColours ? twoColourPng(glyphs) : encode(glyphs));

		try (DataOutputStream out = out(name + ".bin")) {
			out.writeInt(0);
			out.writeUTF(charset);
			out.writeShort(charset.length());
			for (int i = 0; i < charset.length(); i++) {
				out.writeByte(3);
				out.writeShort(i);
				out.writeShort(0);
				// The rect sits ascent px above the char's origin, so the origin lies on the
				// baseline.
				out.writeShort(-ascent);
			}
			out.writeShort(rects.length);
			for (int[] r : rects)
				for (int v : r)
					out.writeShort(v);
			// Advances are the glyph widths, one byte each, so a width must stay under 256; the
			// four metrics below are single bytes too.
			out.writeShort(rects.length);
			for (int[] r : rects)
				out.writeByte(r[2]);
			out.writeByte(height);
			out.writeByte(ascent);
			out.writeByte(metrics.charWidth(' '));
			out.writeByte(0);
		}
	}

	/** A 1-bit PNG, palette {white, black}, black transparent: white pixels get index 0. */
	static byte[] twoColourPng(BufferedImage image) throws IOException {
		// Each row is a filter byte 0 (none) followed by pixels packed 8 to a byte, first pixel in
		// the high bit. A 256-px row is 1 + 32 bytes.
		int w = image.getWidth(), h = image.getHeight(), rowBytes = (w + 7) / 8;
		byte[] raw = new byte[h * (rowBytes + 1)];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (image.getRGB(x, y) == 0)
					raw[y * (rowBytes + 1) + 1 + x / 8] |= 0x80 >> (x % 8);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Closing the deflater writes its last block, so the data is complete before IDAT reads
		// it.
		try (java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(data)) {
			z.write(raw);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The fixed PNG signature.
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		new DataOutputStream(header).writeInt(w);
		new DataOutputStream(header).writeInt(h);
		// Bit depth 1, colour type 3 (indexed), then compression, filter and interlace all 0.
		header.write(new byte[] { 1, 3, 0, 0, 0 });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "PLTE", new byte[] { -1, -1, -1, 0, 0, 0 });
		// One alpha per palette entry: index 0 opaque, index 1 fully transparent.
		chunk(out, "tRNS", new byte[] { -1, 0 });
		chunk(out, "IDAT", data.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return bytes.toByteArray();
	}

	static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		// The CRC covers the type and the data, not the length.
		crc.update(type.getBytes("ISO-8859-1"));
		crc.update(data);
		out.writeInt(data.length);
		// writeBytes keeps the low byte of each char, which is enough for the ASCII chunk names.
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	/** An image pack: int 0, then per image int length and a PNG; each image is {w, h, rgb}. */
	static void pack(String name, int[]... images) throws IOException {
		try (DataOutputStream out = out(name)) {
			out.writeInt(0);
			// No image count is written and images are known only by position, so reordering a
			// pack shifts every later slot.
			for (int[] image : images) {
				byte[] png = png(image[0], image[1], image[2]);
				out.writeInt(png.length);
				out.write(png);
			}
		}
	}

	static int[] img(int w, int h, int rgb) {
		return new int[] { w, h, rgb };
	}

	/** n copies of one image. */
	static int[][] times(int n, int[] image) {
		int[][] images = new int[n][];
		for (int i = 0; i < n; i++)
			images[i] = image;
		return images;
	}

	static int[][] join(int[][]... parts) {
		java.util.List<int[]> all = new java.util.ArrayList<>();
		for (int[][] part : parts)
			all.addAll(java.util.Arrays.asList(part));
		return all.toArray(new int[0][]);
	}

	static final int BAR = 0x203a78, PANEL = 0x2a4a9a, EDGE = 0x14285a, BACK = 0x8cb4e6, GOLD = 0xd8ae32;

	/** The image packs, with the slot counts and roles the screens use. */
	static void packs() throws IOException {
		// Intro logo column: top, tiled middle, bottom (the rest unused).
		pack("com_device.bin", img(96, 40, BAR), img(96, 16, PANEL), img(96, 40, BAR),
				img(1, 1, BAR), img(1, 1, BAR), img(1, 1, BAR), img(1, 1, BAR));
		// Slot order is what the comments name; inserting an entry moves the index of everything
		// after it.
		pack("menu.bin", join(new int[][] {
				img(24, 30, BAR), img(80, 30, BAR), img(24, 30, BAR), img(12, 30, BAR), // top bar L, C, R, tile
				img(6, 145, EDGE),                                                      // side edge
				img(20, 20, GOLD), img(20, 20, PANEL), img(20, 20, GOLD),               // top icons
				img(8, 22, BAR), img(6, 22, BAR), img(6, 22, BAR),                      // soft-key strip, caps
				img(12, 8, GOLD), img(12, 8, GOLD), img(12, 8, GOLD) },                 // scroll arrows
				times(6, img(8, 8, EDGE)),                                              // title box
				times(6, img(8, 8, PANEL)),                                             // panel
				new int[][] {
				img(8, 8, GOLD),                                                        // row cursor
				img(8, 20, EDGE), img(8, 20, EDGE),                                     // name-entry frame
				img(8, 12, GOLD), img(8, 12, GOLD),                                     // left / right arrows
				img(40, 40, 0x606060), img(24, 24, GOLD), img(30, 30, 0x404040),        // locked, marker, taken
				img(48, 40, EDGE),                                                      // entitlement
				img(60, 60, 0x3c8c3c), img(60, 60, 0x8c3c3c),                           // gadget tip pictures
				img(124, 10, EDGE), img(120, 6, GOLD), img(4, 6, 0xffffff) }));         // progress bar
		pack("menu_bg.bin", join(times(3, img(10, 10, BACK)), times(8, img(10, 10, BACK))));
		int[][] icons = new int[13][];
		// Twelve hues evenly around the wheel, e.g. icon 3 has hue 0.25. The mask drops the alpha
		// byte HSBtoRGB sets.
		for (int i = 0; i < 12; i++)
			icons[i] = img(30, 30, java.awt.Color.HSBtoRGB(i / 12f, 0.7f, 0.9f) & 0xffffff);
		icons[12] = img(30, 30, 0x808080);
		pack("icons.bin", icons);
		pack("monkeybook.bin", times(5, img(30, 30, 0xa06030)));
		pack("cutscenes.bin", join(new int[][] {
				img(60, 80, 0x6080c0), img(60, 80, 0xc06080), img(60, 80, 0x80c060),   // portraits
				img(16, 16, 0xa06030), img(16, 16, GOLD) },                             // item, coin
				times(6, img(8, 8, PANEL)), times(9, img(8, 8, EDGE))));                // message, header box
		pack("worldselection.bin", join(new int[][] { img(200, 150, EDGE), img(1, 1, EDGE) },
				times(6, img(190, 140, 0x3c8c3c)), new int[][] { img(24, 24, 0x606060) }));
		pack("gadgets.bin", join(times(6, img(80, 80, GOLD)), new int[][] { img(80, 80, 0x606060) }));
		pack("game.bin", img(60, 24, BAR), img(14, 14, GOLD), img(12, 12, 0xe04040), img(30, 30, BAR),
				img(60, 60, BAR), img(28, 28, 0x3c8c3c), img(28, 28, 0x8c3c3c), img(28, 28, 0x3c3c8c),
				img(28, 28, 0x8c8c3c), img(30, 20, BAR), img(108, 27, GOLD), img(14, 14, GOLD),
				img(20, 20, 0xe04040), img(60, 24, BAR));
		pack("special.bin", img(200, 150, 0x6080c0), img(200, 150, 0xc06080));
	}

	static byte[] midi(int... notes) throws Exception {
		// 4 ticks a quarter note. Each note takes one beat, sounding for 3 ticks with a one-tick
		// rest.
		Sequence sequence = new Sequence(Sequence.PPQ, 4);
		Track track = sequence.createTrack();
		for (int i = 0; i < notes.length; i++) {
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 80), i * 4));
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 4 + 3));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Type 0, the single-track MIDI file form.
		MidiSystem.write(sequence, 0, bytes);
		return bytes.toByteArray();
	}

	/** The tracks GameMenu plays, /<name>.mid. */
	static void music() throws Exception {
		String[] names = { "title", "l1", "l2", "l3", "l4", "l5", "j1", "j2", "j3" };
		for (int i = 0; i < names.length; i++)
			Files.write(OUT.resolve(names[i] + ".mid"), midi(60 + i, 64 + i, 67 + i, 72 + i));
	}

	/** Badge icon of each item; the items' level is learned from the level files. */
	static final int[] BADGES = { 0, 1, 2, 0, 3, 1, 4, 2 };

	/** /mb.bin: short item count, then 10 bytes per item ([4] rides a map object, [9] badge). */
	static void items() throws IOException {
		try (DataOutputStream out = out("mb.bin")) {
			// Item ids are the indices 0-7 of BADGES, the same digits the maps use.
			out.writeShort(BADGES.length);
			for (int i = 0; i < BADGES.length; i++) {
				byte[] record = new byte[10];
				// Only RIDER has byte 4 set; every byte other than 4 and 9 stays 0.
				record[4] = (byte) (i == RIDER ? 1 : 0);
				record[9] = (byte) BADGES[i];
				out.write(record);
			}
		}
	}

	/** The item that rides the moving platform of level 1. */
	static final int RIDER = 4;

	/**
	 * Sprite prototypes, {subtype, width, height, rgb}; the index is the type. 0 logo, 1-10 award
	 * icons, 11 volume arrow (GameData), 12 player, 13 item (Actor), then the level objects:
	 * 14 coin, 15 hazard, 16 platform, 17 portal, 18 goal marker. Each has one image /s<type>.
	 * The feet of a level sprite lie 22 px below its origin.
	 */
	static final int[][] SPRITES = {
		{ 0, 96, 32, GOLD },
		{ 0, 24, 24, 0xe0c040 }, { 0, 24, 24, 0xe08040 }, { 0, 24, 24, 0x40c0e0 }, { 0, 24, 24, 0x40e080 },
		{ 0, 24, 24, 0xc040e0 }, { 0, 24, 24, 0xffd700 }, { 0, 24, 24, 0xff8000 }, { 0, 24, 24, 0x00c0ff },
		{ 0, 24, 24, 0x00ff80 }, { 0, 24, 24, 0xff00c0 },
		{ 0, 44, 10, GOLD },
		{ 0, 24, 42, 0xe04040 }, { 0, 20, 30, 0xa06030 }, { 3, 16, 16, GOLD }, { 6, 28, 20, 0x202020 },
		{ 9, 64, 48, 0x8a5a2a }, { 14, 36, 48, 0x9040d0 }, { 15, 24, 48, 0xffffff },
	};

	static final int PLAYER = 12, ITEM = 13, COIN = 14, HAZARD = 15, PLATFORM = 16, PORTAL = 17, GOAL = 18;
	static final int ARROW = 11;

	/**
	 * /sprites.bin as Actor.loadSprites reads it (the format is in Actor's notes), and the images
	 * /s<i>: byte 0, short length, PNG.
	 */
	static void sprites() throws IOException {
		try (DataOutputStream out = out("sprites.bin")) {
			out.writeShort(SPRITES.length);
			// parts: one per image, whole image; the arrow has six, 4 + 8v px wide for volume v
			out.writeShort(SPRITES.length + 5);
			out.writeShort(SPRITES.length);
			for (int i = 0; i < SPRITES.length; i++) {
				out.writeShort(i == ARROW ? 6 : 1);
				out.writeByte(i);
				for (int v = 0; v < (i == ARROW ? 6 : 1); v++) {
					out.writeByte(0);
					out.writeByte(0);
					// Volume 5 gives 44 px, the arrow image's full width.
					out.writeByte(i == ARROW ? 4 + 8 * v : SPRITES[i][1]);
					out.writeByte(SPRITES[i][2]);
				}
			}
			out.writeShort(SPRITES.length);
			// Parts are numbered in the order written above. The arrow takes 11-16, so every later
			// sprite is shifted by five: the player (12) draws part 17.
			int part = 0;
			for (int i = 0; i < SPRITES.length; i++) {
				int w = SPRITES[i][1], h = SPRITES[i][2];
				boolean level = i >= PLAYER;
				// origin: the body centre with the feet 22 px below for level sprites, but the
				// platform lies under the feet of what stands on its row; the left end for the
				// arrow (it grows to the right); else the centre
				int top = i == PLATFORM ? -10 : level ? 22 - h : -h / 2, left = i == ARROW ? 0 : -w / 2;
				out.writeByte(SPRITES[i][0]);
				out.writeShort(0);
				out.writeShort(0);
				out.writeLong(0);
				int frames = i == ARROW ? 6 : 1;
				out.writeShort(frames);
				for (int f = 0; f < frames; f++) {
					out.writeShort(1);
					// Frame box, e.g. the player, 24x42: left -12, top 22 - 42 = -20, right 12,
					// bottom 22. These are bytes, so each bound must lie in -128..127.
					out.write(new byte[] { 0, (byte) left, (byte) top, (byte) (left + w), (byte) (top + h) });
					out.writeByte(left);
					out.writeByte(top);
					out.writeShort(part++);
				}
				if (i == ARROW) {
					// 2v: stays at volume v; 2v+1: v to v+1; 11-15: 5 down to 0 step by step;
					// 16: 5 to 0; 17: 0 to 5
					int[][] moves = { { 5, 4 }, { 4, 3 }, { 3, 2 }, { 2, 1 }, { 1, 0 }, { 5, 0 }, { 0, 5 } };
					out.writeShort(18);
					// This order fixes the indices the game plays: still v at 2v and v to v+1 at
					// 2v+1. Volume 5 has only its still, at 10, followed by the seven moves at
					// 11-17.
					for (int v = 0; v < 6; v++) {
						sequence(out, 0, v);
						if (v < 5)
							sequence(out, 1, v, v + 1);
					}
					for (int[] move : moves)
						sequence(out, 1, move);
				} else {
					// One still animation that plays forever.
					out.writeShort(1);
					sequence(out, 0, 0);
				}
			}
		}
		for (int i = 0; i < SPRITES.length; i++)
			try (DataOutputStream out = out("s" + i)) {
				byte[] png = png(SPRITES[i][1], SPRITES[i][2], SPRITES[i][3]);
				out.writeByte(0);
				out.writeShort(png.length);
				out.write(png);
			}
	}

	/** A frames-only sequence, 4 ticks a frame; loops 0 plays forever. */
	static void sequence(DataOutputStream out, int loops, int... frames) throws IOException {
		out.writeShort(frames.length);
		out.writeByte(4);
		out.writeByte(loops);
		out.writeByte(0);
		for (int frame : frames) {
			out.writeShort(4);
			out.writeShort(frame);
		}
	}

	/** A world's tile sheet: 36-px frames floor, floor, wall, water. */
	static byte[] tileSheet(int world) throws IOException {
		int[] colours = world == 0 ? new int[] { 0x78b450, 0x6ca046, 0x6e6e6e, 0x3c64c8 }
				: new int[] { 0xb4a050, 0xa08c46, 0x785a3c, 0x3c8cc8 };
		// Four 36-px frames side by side, 144x36. The levels name the frames by position, so only
		// the colours may differ between worlds.
		BufferedImage sheet = new BufferedImage(36 * colours.length, 36, BufferedImage.TYPE_INT_RGB);
		for (int f = 0; f < colours.length; f++)
			for (int y = 0; y < 36; y++)
				for (int x = 0; x < 36; x++)
					sheet.setRGB(f * 36 + x, y, colours[f]);
		return encode(sheet);
	}

	/**
	 * The levels, by global index. Map: '#' wall, '~' water (both solid), '.' and ',' floor.
	 * An object stands on the tile below its own (its feet are 22 px below its centre), so the
	 * last floor row holds none; a player arriving through a portal stands two rows below the
	 * target level's portal, so portals keep two floor rows below them.
	 * Objects on the map: P player, 0-7 items (the digit is the item id), c coin, h hazard,
	 * g goal marker, p portal (to the level PORTALS gives), = the moving platform, which goes
	 * right to the next 'e' on its row and back (the item RIDER starts on it).
	 */
	static final String[][] LEVELS = {
		{
			"############",
			"#..........#",
			"#.P..c..c..#",
			"#..........#",
			"#.,,,,,,,,.#",
			"#.,0....c,.#",
			"#.,,,,,,,,.#",
			"#..........#",
			"#..h....p1.#",
			"#.g.c......#",
			"#..........#",
			"############",
		}, {
			"############",
			"#.....~~...#",
			"#.P...~~.2.#",
			"#..c..~~.h.#",
			"#.....~~...#",
			"#....=~~e..#",
			"#.....~~...#",
			"#..3..~~.c.#",
			"#.p...~~...#",
			"#.....~~.g.#",
			"#.....~~...#",
			"############",
		}, {
			"############",
			"#..........#",
			"#.P..5.....#",
			"#..........#",
			"#.######...#",
			"#..c...#.6.#",
			"#..c...#...#",
			"#......#..h#",
			"#.7......p.#",
			"#.g....c...#",
			"#..........#",
			"############",
		},
	};

	/** Target level of the portal in each level. */
	static final int[] PORTALS = { 1, 0, 1 };

	static void level(int n, String[] rows) throws IOException {
		// Every row must be as long as the first: the map is written char by char, and the object
		// scan reads cols chars of each row.
		int cols = rows[0].length();
		try (DataOutputStream out = out("b" + n)) {
			out.write(new byte[3]);
			out.writeShort(cols);
			out.writeShort(rows.length);
			for (String row : rows)
				for (char c : row.toCharArray())
					out.writeByte(c == '#' ? 3 : c == '~' ? 4 : c == ',' ? 2 : 1);
			// remap: ids 3 and 4 show sheet frames 2 and 3; flags: both are solid type-4 tiles
			out.writeByte(2);
			out.writeByte(1);
			out.writeShort(3);
			out.writeByte(3);
			out.writeShort(4);
			out.writeByte(4);
			out.writeByte(0);
			out.writeShort(2);
			out.write(new byte[] { 3, 4, 4, 4 });
			out.writeShort(2);
			out.write(new byte[] { 3, -1, 4, -1 });
			out.writeShort(0);
		}

		// The counts come before the records, so objects and actors are gathered in buffers and
		// written after the scan.
		ByteArrayOutputStream objects = new ByteArrayOutputStream(), actors = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(objects), a = new DataOutputStream(actors);
		int objectCount = 0, actorCount = 0;
		for (int y = 0; y < rows.length; y++)
			for (int x = 0; x < cols; x++) {
				char c = rows[y].charAt(x);
				// centre of the tile in 24-px units (x 36/24 gives 36-px level pixels)
				int px = x * 24 + 12, py = y * 24 + 12;
				if (c == '=') {
					// The end 'e' must lie to the right of '=' on the same row. Without one,
					// indexOf gives -1 and the end x becomes -12. In the second map, '=' at column
					// 5 and 'e' at column 8 end at 204.
					int end = rows[y].indexOf('e', x);
					o.writeByte(0);
					o.writeShort(px);
					o.writeShort(py);
					o.writeShort(end * 24 + 12);
					o.writeShort(py);
					objectCount++;
					actor(a, PLATFORM, px, py, -1);
					// Item ids travel as scale id + 1, so RIDER 4 becomes 5 and item 0 becomes 1.
					actor(a, ITEM, px, py, RIDER + 1);
					actorCount += 2;
				} else if (c >= '0' && c <= '7') {
					// Only digits 0-7 are items. '8', '9', 'e' and every char not handled here add
					// no actor.
					actor(a, ITEM, px, py, c - '0' + 1);
					actorCount++;
				} else if ("Pchgp".indexOf(c) >= 0) {
					int type = "Pchgp".indexOf(c);
					// The array follows the order of "Pchgp". Only the portal carries a scale,
					// which is its target level.
					actor(a, new int[] { PLAYER, COIN, HAZARD, GOAL, PORTAL }[type], px, py, c == 'p' ? PORTALS[n] : -1);
					actorCount++;
				}
			}
		try (DataOutputStream out = out("l" + n)) {
			out.writeByte(0);
			out.writeShort(0);
			out.writeShort(1);
			out.writeShort(objectCount);
			out.write(objects.toByteArray());
			out.writeShort(0);
			out.writeShort(actorCount);
			out.write(actors.toByteArray());
		}
	}

	/** A map actor: type, then its properties (6 x, 7 y, and 9 scale when given). */
	static void actor(DataOutputStream out, int type, int x, int y, int scale) throws IOException {
		out.writeByte(type);
		// A scale of 0 is still written, as for the portal of the second map, which leads to level
		// 0. Only a negative scale leaves the property out.
		out.writeShort(scale >= 0 ? 3 : 2);
		out.writeByte(6);
		out.writeShort(x);
		out.writeByte(7);
		out.writeShort(y);
		if (scale >= 0) {
			out.writeByte(9);
			out.writeByte(scale);
		}
	}
}
