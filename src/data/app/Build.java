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
		font("font_s", new Font("DejaVu Sans", Font.PLAIN, 11), true);
		font("font_l", new Font("DejaVu Sans", Font.BOLD, 13), false);
		packs();
		music();
		items();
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
		for (char c = 33; c < 127; c++)
			chars.append(c);
		chars.append("\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df\u00e9\u00e8\u00e0\u00e7");
		String charset = chars.toString();

		Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		FontMetrics metrics = probe.getFontMetrics(font);
		int ascent = metrics.getAscent(), height = metrics.getAscent() + metrics.getDescent();
		int sheetWidth = 256, x = 0, y = 0;
		int[][] rects = new int[charset.length()][];
		for (int i = 0; i < charset.length(); i++) {
			int w = metrics.charWidth(charset.charAt(i));
			if (x + w > sheetWidth) {
				x = 0;
				y += height;
			}
			rects[i] = new int[] { x, y, w, height };
			x += w;
		}

		BufferedImage glyphs = new BufferedImage(sheetWidth, y + height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = glyphs.createGraphics();
		g.setFont(font);
		g.setColor(java.awt.Color.WHITE);
		for (int i = 0; i < charset.length(); i++)
			g.drawString(charset.substring(i, i + 1), rects[i][0], rects[i][1] + ascent);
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
				out.writeShort(-ascent);
			}
			out.writeShort(rects.length);
			for (int[] r : rects)
				for (int v : r)
					out.writeShort(v);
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
		int w = image.getWidth(), h = image.getHeight(), rowBytes = (w + 7) / 8;
		byte[] raw = new byte[h * (rowBytes + 1)];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (image.getRGB(x, y) == 0)
					raw[y * (rowBytes + 1) + 1 + x / 8] |= 0x80 >> (x % 8);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try (java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(data)) {
			z.write(raw);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		new DataOutputStream(header).writeInt(w);
		new DataOutputStream(header).writeInt(h);
		header.write(new byte[] { 1, 3, 0, 0, 0 });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "PLTE", new byte[] { -1, -1, -1, 0, 0, 0 });
		chunk(out, "tRNS", new byte[] { -1, 0 });
		chunk(out, "IDAT", data.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return bytes.toByteArray();
	}

	static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(type.getBytes("ISO-8859-1"));
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	/** An image pack: int 0, then per image int length and a PNG; each image is {w, h, rgb}. */
	static void pack(String name, int[]... images) throws IOException {
		try (DataOutputStream out = out(name)) {
			out.writeInt(0);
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
		Sequence sequence = new Sequence(Sequence.PPQ, 4);
		Track track = sequence.createTrack();
		for (int i = 0; i < notes.length; i++) {
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 80), i * 4));
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 4 + 3));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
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
			out.writeShort(BADGES.length);
			for (int i = 0; i < BADGES.length; i++) {
				byte[] record = new byte[10];
				record[4] = (byte) (i == RIDER ? 1 : 0);
				record[9] = (byte) BADGES[i];
				out.write(record);
			}
		}
	}

	/** The item that rides the moving platform of level 1. */
	static final int RIDER = 4;
}
