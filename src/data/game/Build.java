import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;
import javax.sound.midi.*;

/**
 * Writes the racing game's resources into src/main/resources/b/ from the plain sources beside it
 * (lang.txt, text_<code>.txt) and from the tables below. Run from the project root:
 * java src/data/game/Build.java
 * Art is blank one-colour PNGs, sounds are short MIDI files. All files are big-endian, in the
 * forms the game's readers take.
 */
public class Build {
	static final Path SRC = Paths.get("src/data/game");
	static final Path OUT = Paths.get("src/main/resources/b");

	public static void main(String[] args) throws Exception {
		Files.createDirectories(OUT);
		String[] codes = languages();
		for (String code : codes) {
			text(code);
			// language icons: short length, PNG
			int colour = ICON_COLOURS[Arrays.asList(codes).indexOf(code) % ICON_COLOURS.length];
			icon("lp__" + code, png(48, 16, colour));
			// Setting the top bit of each channel lightens it, e.g. 0x2040A0 becomes 0xA0C0A0.
			icon("lps__" + code, png(48, 16, colour | 0x808080));
		}
		images();
		scripts();
		sounds();
		sprites();
		tables();
		levels();
	}

	/** Language icon colours, by the language's place in lang.txt (the selected icon is lighter). */
	static final int[] ICON_COLOURS = { 0x2040A0, 0xA02020, 0x20A040 };

	/** Opens a resource file for writing. */
	static DataOutputStream out(String name) throws IOException {
		return new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(OUT.resolve(name))));
	}

	/** A blank one-colour PNG. */
	static byte[] png(int w, int h, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/** One image in the form both image readers take: byte 0, short length, PNG. */
	static void image(DataOutputStream out, byte[] png) throws IOException {
		out.writeByte(0);
		out.writeShort(png.length);
		out.write(png);
	}

	static void image(String name, byte[] png) throws IOException {
		try (DataOutputStream out = out(name)) {
			image(out, png);
		}
	}

	static void icon(String name, byte[] png) throws IOException {
		try (DataOutputStream out = out(name)) {
			// Unlike image(), an icon has no leading byte 0.
			out.writeShort(png.length);
			out.write(png);
		}
	}

	static List<String> lines(String name) throws IOException {
		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(SRC.resolve(name)))
			if (!line.startsWith("#"))
				lines.add(line);
		return lines;
	}

	/**
	 * lang: short count, the language codes, then key/value pairs. lang.txt holds the codes on its
	 * first line, then one "key value" pair a line.
	 */
	static String[] languages() throws IOException {
		List<String> lines = lines("lang.txt");
		// The first non-comment line holds the codes; an empty file stops the build with an
		// exception.
		String[] codes = lines.get(0).trim().split(" +");
		try (DataOutputStream out = out("lang")) {
			out.writeShort(codes.length);
			for (String code : codes)
				out.writeUTF(code);
			for (String line : lines.subList(1, lines.size())) {
				if (line.trim().isEmpty())
					continue;
				// Split only at the first run of spaces, so values may contain spaces. A key with
				// no value throws.
				String[] pair = line.trim().split(" +", 2);
				out.writeUTF(pair[0]);
				out.writeUTF(pair[1]);
			}
		}
		return codes;
	}

	/**
	 * text__<code>.txt: sections 0 to 18, each a short count and UTF strings. In text_<code>.txt
	 * "= N" starts section N; its lines are its strings, except in sections 0 and 1 where each
	 * line is "index text" and indices left out are empty. Sections left out are empty. Section 0
	 * is the menus' strings, 1-5 GameScreen's (formats-game.md), 17 help and 18 about.
	 */
	static void text(String code) throws IOException {
		List<List<String>> sections = new ArrayList<>();
		// Always 19 sections, 0-18, written in order; "= N" with N above 18 throws.
		for (int i = 0; i <= 18; i++)
			sections.add(new ArrayList<>());
		List<String> section = null;
		int number = -1;
		for (String line : lines("text_" + code + ".txt")) {
			if (line.startsWith("= ")) {
				number = Integer.parseInt(line.substring(2).trim());
				section = sections.get(number);
			} else if (number == 0 || number == 1) {
				if (line.trim().isEmpty())
					continue;
				// Split at the first single space, so any further spaces stay in the text. A
				// repeated index keeps the later text, and a line holding only an index sets that
				// string empty.
				String[] pair = line.split(" ", 2);
				int index = Integer.parseInt(pair[0]);
				// Gaps below the index are filled with empty strings, e.g. indices 0 and 3 alone
				// give four strings.
				while (section.size() <= index)
					section.add("");
				section.set(index, pair.length > 1 ? pair[1] : "");
			} else if (section != null) {
				section.add(line);
			}
		}
		// trailing blank lines of a section are not strings
		for (List<String> s : sections.subList(2, sections.size()))
			while (!s.isEmpty() && s.get(s.size() - 1).isEmpty())
				s.remove(s.size() - 1);
		try (DataOutputStream out = out("text__" + code + ".txt")) {
			for (List<String> s : sections) {
				out.writeShort(s.size());
				for (String string : s)
					out.writeUTF(string);
			}
		}
	}

	/** Images the menus and the race HUD read, sized for a 240x320 screen. */
	static void images() throws IOException {
		// img: short count, then the slots of GMIDlet.images (formats-game.md): 0 splash
		// background, 2 logo, 3 up/down arrows, 4 left/right arrows, 6 digits 0-9; 1 and 5 empty
		byte[][] slots = { png(240, 320, 0x102040), null, png(120, 40, 0xF0A000), png(12, 16, 0xFFFFFF),
			png(24, 12, 0xFFFFFF), null, png(80, 10, 0xFFFFFF) };
		try (DataOutputStream out = out("img")) {
			out.writeShort(slots.length);
			for (byte[] slot : slots)
				image(out, slot == null ? new byte[0] : slot);
		}
		// race HUD bars (Level.load): the fill or bar in one half, the empty part or marker in the other
		// the swing bars' length (bbh's width) is the room a trick may swing: 160 px each way
		image("bbv", png(16, 160, 0x2060C0));
		image("bbh", png(160, 16, 0x2060C0));
		image("bb", png(64, 10, 0xC02020));
		image("sb", png(64, 10, 0x20A020));
		image("pb", png(106, 8, 0x404040));
		image("pb2", png(4, 10, 0xFFFF00));
	}

	/** Sprite images /b/s<i>: one blank image each (an image set of one frame). */
	static final int[][] SPRITE_IMAGES = {
		// width, height, colour
		{ 32, 20, 0x2040E0 }, // 0 player
		{ 32, 20, 0xE02020 }, // 1 opponent
		{ 32, 6, 0x303030 }, // 2 shadow
		{ 24, 16, 0xF0C000 }, // 3 place
		{ 20, 20, 0xF0F0F0 }, // 4 trick buttons
		{ 60, 20, 0x20C020 }, // 5 hint
		{ 8, 3, 0x505050 }, // 6 wheel marks
		{ 24, 16, 0xC0C0C0 }, // 7 second place
		{ 24, 16, 0xC07030 }, // 8 third place
	};

	/**
	 * Vertices: short total, short group count, then per group short count, u8 image id and per
	 * vertex u8 x, u8 y, s8 width, s8 height (a region of the image). Here one vertex a sprite
	 * image, covering all of it: vertex i is image i.
	 */
	static byte[] vertices() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Both counts equal the image count: one group per image, each holding one vertex.
		out.writeShort(SPRITE_IMAGES.length);
		out.writeShort(SPRITE_IMAGES.length);
		for (int i = 0; i < SPRITE_IMAGES.length; i++) {
			out.writeShort(1);
			out.writeByte(i);
			// Width and height are signed bytes, so an image must stay under 128 px each way; the
			// largest here is 60x20.
			out.write(new byte[] { 0, 0, (byte) SPRITE_IMAGES[i][0], (byte) SPRITE_IMAGES[i][1] });
		}
		return bytes.toByteArray();
	}

	/**
	 * One sprite template (Sprite.loadFrames): two shorts, long flags (bit 0: masks), short frame
	 * count, per frame short part count, type, left, top, right, bottom, with masks short mask
	 * count and the masks (int), and per part s8 x, s8 y, u16 vertex; then short animation count,
	 * per animation short steps, byte type, byte loops, byte end flags and per step four shorts
	 * (timer, dx, dy, frame). Frame f is the one vertex vertices[f] (or the last) drawn with its
	 * top left at (x, y); with masks, each frame has four masks that show it whole (racers pick a mask by
	 * the ground they are on). Animations are one still step of frame 0: those in loop loop
	 * forever, the others play once for ticks+1 frames and then apply end (2 hide, 8 tell the
	 * level); tricks names animations that last 24 (the time to balance a trick).
	 */
	static byte[] template(int[] vertices, int x, int y, boolean masks, int frames, int animations, int ticks, int end, int[] tricks, int... loop) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0);
		out.writeShort(0);
		out.writeLong(masks ? 1 : 0);
		out.writeShort(frames);
		for (int f = 0; f < frames; f++) {
			// Frames past the list reuse its last vertex, e.g. frame 3 of the place sprite takes
			// vertex 8.
			int vertex = vertices[Math.min(f, vertices.length - 1)];
			int w = SPRITE_IMAGES[vertex][0], h = SPRITE_IMAGES[vertex][1];
			out.writeShort(1);
			// E.g. the player at (-16, -20), 32x20: right 16, bottom 0, so its bottom edge lies on
			// the origin.
			out.write(new byte[] { 0, (byte) x, (byte) y, (byte) (x + w), (byte) (y + h) });
			if (masks) {
				out.writeShort(4);
				// All bits set, so each of the four masks shows the whole frame.
				for (int m = 0; m < 4; m++)
					out.writeInt(-1);
			}
			out.writeByte(x);
			out.writeByte(y);
			out.writeShort(vertex);
		}
		out.writeShort(animations);
		for (int a = 0; a < animations; a++) {
			boolean loops = false;
			for (int l : loop)
				loops |= l == a;
			out.writeShort(1);
			// type 16: each step sets the frame and replaces the velocity
			out.writeByte(16);
			// Looping animations play forever and carry no end flags; the others play once and
			// then apply end.
			out.writeByte(loops ? 0 : 1);
			out.writeByte(loops ? 0 : end);
			boolean trick = false;
			for (int t : tricks)
				trick |= t == a;
			// Tricks last 24 ticks whatever ticks says. The TRICKS indices must stay below the
			// animation count, 64.
			out.writeShort(trick ? 24 : ticks);
			// dx 0, dy 0 and frame 0: a still step.
			out.writeShort(0);
			out.writeShort(0);
			out.writeShort(0);
		}
		return bytes.toByteArray();
	}

	/** Racer animations of the tricks (the last short of each trick in gd). */
	static final int[] TRICKS = { 53, 54, 55, 56, 57, 58, 59, 60 };

	/** Sprite templates, by id (the ids the levels and GameScreen name). */
	static byte[][] templates() throws IOException {
		int[] none = {};
		return new byte[][] {
			// 0 player and 1 opponent: animations 0 and 1 (standing, riding) loop, the others
			// (jumps, landings, tricks, crashes) end and hand back to the level
			template(new int[] { 0 }, -16, -20, true, 1, 64, 8, 8, TRICKS, 0, 1),
			template(new int[] { 1 }, -16, -20, true, 1, 64, 8, 8, TRICKS, 0, 1),
			// 2 shadow: follows its racer's animation index
			template(new int[] { 2 }, -16, -3, false, 1, 64, 8, 0, TRICKS, 0, 1),
			// 3 place shown in the HUD: frame n is place n+1 (gold, silver, bronze, then bronze)
			template(new int[] { 3, 7, 8 }, 0, 0, false, 4, 1, 8, 0, none, 0),
			// 4 trick buttons: frames 0-7 the choices, 8-15 the same when picked
			template(new int[] { 4 }, -10, -10, false, 16, 1, 8, 0, none, 0),
			// 5 hint over the start: 0 waits, 1 (the start) shows a moment and hides
			template(new int[] { 5 }, -30, -40, false, 1, 2, 25, 2, none, 0),
			// 6 wheel marks left behind a fast racer: 60 frames (gap, distance and slope)
			template(new int[] { 6 }, 0, 0, false, 60, 1, 8, 0, none, 0),
		};
	}

	/** spr: short image count, the vertices, short template count, the templates. */
	static void sprites() throws IOException {
		for (int i = 0; i < SPRITE_IMAGES.length; i++)
			image("s" + i, png(SPRITE_IMAGES[i][0], SPRITE_IMAGES[i][1], SPRITE_IMAGES[i][2]));
		byte[][] templates = templates();
		try (DataOutputStream out = out("spr")) {
			out.writeShort(SPRITE_IMAGES.length);
			out.write(vertices());
			out.writeShort(templates.length);
			for (byte[] template : templates)
				out.write(template);
		}
	}

	/**
	 * gd (formats-game.md): the trick table (per trick: choice id, min and max angle, two unused,
	 * damping digits, alternate trick, base score, racer animation), which tricks are open, the
	 * rider skin of each save slot, the place sprite, the two replay chances, the levels offered
	 * (their ticks) and the code typed after '#' that wins a race.
	 */
	static void tables() throws IOException {
		try (DataOutputStream out = out("gd")) {
			// 8 tricks of 9 shorts each, 72 values.
			out.writeShort(8 * 9);
			for (int i = 0; i < 8; i++)
				for (int v : new int[] { i + 1, 40 + 5 * i, 110 + 5 * i, 0, 0, 9999, (i + 4) % 8, 100 * (i + 1), TRICKS[i] })
					out.writeShort(v);
			out.writeShort(8);
			out.write(new byte[] { 1, 1, 1, 1, 1, 1, 1, 1 });
			out.writeShort(3);
			out.write(new byte[] { 0, 1, 2 });
			// Template 3, the place sprite.
			out.writeByte(3);
			out.writeByte(64);
			out.writeByte(64);
			out.writeShort(2);
			// Levels 1 and 2, the two l<n> files levels() writes.
			out.write(new byte[] { 1, 2 });
			out.writeUTF("2580");
		}
	}

	// Road geometry: the screen is 320 high and the camera starts at mapHeight - 212, so a road
	// of ROWS tiles at world y MAP_HEIGHT - ROWS*16 shows from screen y 84 to 212. Racers' y is
	// relative to the road's bottom; LANE is the centre lane in that space.
	static final int MAP_HEIGHT = 320, ROWS = 8, LANE = -64;

	/**
	 * /b/b<id>, a road layer (formats-game.md): u8 tile set, bool tiled, short x, short y, short
	 * columns, short rows, the tile ids and the tile flags row by row. Every tile is tile 0 of
	 * /b/bg0, plain road.
	 */
	static void layer(int id, int columns) throws IOException {
		try (DataOutputStream out = out("b" + id)) {
			out.writeByte(0);
			out.writeBoolean(false);
			out.writeShort(0);
			// 192: the road's top row, ROWS * 16 = 128 px above the bottom of the map.
			out.writeShort(MAP_HEIGHT - ROWS * 16);
			out.writeShort(columns);
			out.writeShort(ROWS);
			// All zero: every tile is tile 0 with no flags. 150 columns give 1200 bytes for each
			// table.
			out.write(new byte[columns * ROWS]);
			out.write(new byte[columns * ROWS]);
		}
	}

	/**
	 * /b/sec<id>: byte, short trigger count, per trigger int (column | row << 12 | script << 24)
	 * and u16 (rows | columns << 6), short stride, short block count, the AI waypoints (short x,
	 * short y, u8 successor count, the successors), a short and three empty sprite lists. The
	 * trigger spans the whole road at the given column and starts the given script; the
	 * waypoints lead the opponent along the road, weaving between two lines.
	 */
	static void section(int id, int columns, int triggerColumn, int script) throws IOException {
		try (DataOutputStream out = out("sec" + id)) {
			out.writeByte(0);
			out.writeShort(1);
			// Column in bits 0-11 (so under 4096), row 0 in bits 12-23, script from bit 24. Column
			// 90 with script 1 gives 0x0100005A.
			out.writeInt(triggerColumn | 0 << 12 | script << 24);
			// << binds tighter than |, so 8 | 128 = 136: all 8 rows of the road, 2 columns wide.
			out.writeShort(ROWS | 2 << 6);
			out.writeShort(1);
			// One waypoint per 160 px of road: 150 columns are 2400 px, giving 15 waypoints. A
			// partial block at the end is dropped.
			int blocks = columns * 16 / 160;
			out.writeShort(blocks);
			for (int i = 0; i < blocks; i++) {
				out.writeShort(i * 160);
				// The weave: even waypoints at y 50, odd ones at 88.
				out.writeShort(i % 2 == 0 ? 50 : 88);
				// Each waypoint leads to the next; the last has no successor, which ends the
				// opponent's path.
				if (i == blocks - 1) {
					out.writeByte(0);
				} else {
					out.writeByte(1);
					out.writeByte(i + 1);
				}
			}
			out.writeShort(0);
			for (int list = 0; list < 3; list++)
				out.writeShort(0);
		}
	}

	/**
	 * One track record (Track.load): main and second layer index, speeds (cruise, obstacle cap,
	 * rough ground, brake, in 1/256 px a frame), AI steering limit, steering divisor, lap length
	 * in frames, then the opponent's pace: the distance (px) the player may lead or trail before
	 * it speeds up or slows down, its speed on plain, obstacle and rough ground, sped up and
	 * slowed down (percent of the track's speeds); then tagged properties. The opponent runs at
	 * 110 %, above the player's cruise but below the player holding right (300/256).
	 */
	static void track(DataOutputStream out, int layer, int columns) throws IOException {
		out.writeByte(layer);
		out.writeByte(-1);
		shorts(out, 1024, 700, 480, 400);
		out.writeShort(300);
		out.writeShort(12);
		// Lap length is a quarter of the road length in px, e.g. 150 columns give 600.
		out.writeShort(columns * 16 / 4);
		out.writeByte(60);
		out.writeByte(60);
		shorts(out, 110, 90, 110);
		out.writeShort(115);
		out.writeShort(90);
		out.writeShort(10);
		out.writeByte(3); out.writeShort(40); // start x
		out.writeByte(6); out.writeShort(90); // player steering limit * 3
		out.writeByte(8); out.writeShort(LANE + 5); // opponent's y on a later track
		out.writeByte(9); out.writeByte(layer); // layer of the final stage
		out.writeByte(13); out.writeShort(LANE); // centre lane: grid and finish line-up
		out.writeByte(21); out.writeByte(3); // times the opponent speeds up before it gives up
		out.writeByte(22); out.writeShort(50); // frames of each speed-up
		out.writeByte(24); shorts(out, columns * 16); // x in the lap of the opponent check: none before the end
		out.writeByte(31); out.writeShort(LANE); // player's y after a jump
		out.writeByte(41); out.writeShort(150); // line-up distance after the finish
	}

	static void shorts(DataOutputStream out, int... values) throws IOException {
		out.writeShort(values.length);
		for (int v : values)
			out.writeShort(v);
	}

	/**
	 * /b/l<n> (Level.load): layer ids, button, player, hint sprites, map height, backdrop /b/ls<n>,
	 * sky and ground colours, the three acceleration divisors, start layer, frames, shadow
	 * sprite, wheel mark sprites, fill colour, options, the racers (sprite, byte, short) and the
	 * tracks. Level 1 is one track ending at the finish; level 2 is two tracks, the first ending
	 * in the jump to the trick section, the second at the finish.
	 */
	static void level(int n, int[] layers) throws IOException {
		try (DataOutputStream out = out("l" + n)) {
			out.writeShort(layers.length);
			for (int id : layers)
				out.writeByte(id);
			out.writeByte(4);
			out.writeByte(0);
			out.writeShort(MAP_HEIGHT);
			out.writeByte(5);
			out.writeByte(0);
			out.writeInt(0x80C0F0);
			out.writeInt(0x50A040);
			out.write(new byte[] { 40, 30, 20 });
			out.writeByte(0);
			out.writeShort(0);
			out.writeByte(2);
			out.writeShort(1);
			out.writeByte(6);
			out.writeInt(0x50A040);
			// option 16: the opponent's pace at the start (no head start)
			out.writeShort(1);
			out.writeByte(16);
			shorts(out, 1, 1);
			// one opponent a track: passing the opponent of one track brings the next one
			out.writeShort(layers.length);
			for (int i = 0; i < layers.length; i++) {
				out.writeByte(1);
				out.writeByte(0);
				out.writeShort(0);
			}
			out.writeShort(layers.length);
			for (int i = 0; i < layers.length; i++)
				track(out, i, COLUMNS[layers[i]]);
		}
	}

	/** Road length in tiles, by layer id. */
	static final int[] COLUMNS = { 0, 150, 100, 100 };

	static void levels() throws IOException {
		// tile set 0: one 16x16 road tile; backdrop 0: a band of hills above the road
		image("bg0", png(16, 16, 0x707070));
		image("ls0", png(120, 16, 0x306030));
		layer(1, COLUMNS[1]);
		// Triggers sit near each road's end: level 1's finish at column 130 of 150, the jump on
		// layer 2 at 90 of 100, and the finish on layer 3 at 80.
		section(1, COLUMNS[1], 130, 0);
		layer(2, COLUMNS[2]);
		section(2, COLUMNS[2], 90, 1);
		layer(3, COLUMNS[3]);
		section(3, COLUMNS[3], 80, 0);
		level(1, new int[] { 1 });
		level(2, new int[] { 2, 3 });
	}

	/**
	 * scpt: short count, then per script its length in bytes and its words: loop count, command
	 * count, commands (opcode, wait, arguments). Opcode 45 takes (effect, p1, p2).
	 */
	static final short[][] SCRIPTS = {
		// 0: the finish (effect 2 lines the racers up and ends the race)
		{ 1, 1, 45, 0, 2, 0, 0 },
		// 1: the jump into the trick section between two tracks (effect 1)
		{ 1, 1, 45, 0, 1, 0, 0 },
	};

	static void scripts() throws IOException {
		try (DataOutputStream out = out("scpt")) {
			out.writeShort(SCRIPTS.length);
			for (short[] script : SCRIPTS) {
				// Length in bytes, two per word: 14 for these seven-word scripts.
				out.writeShort(script.length * 2);
				for (short word : script)
					out.writeShort(word);
			}
		}
	}

	/** A short looping tune: one note a beat over the given notes, on one channel. */
	static byte[] midi(int... notes) throws Exception {
		Sequence sequence = new Sequence(Sequence.PPQ, 4);
		Track track = sequence.createTrack();
		for (int i = 0; i < notes.length; i++) {
			// 4 ticks a beat, each note sounding for 3 ticks with a one-tick rest.
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 80), i * 4));
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 4 + 3));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MidiSystem.write(sequence, 0, bytes);
		return bytes.toByteArray();
	}

	/**
	 * Sound pack: short count, then per sound type 4, short length, the audio bytes, a byte
	 * naming the MIME type (0 = audio/midi), short id count, the ids, and a short. Id 0 is the
	 * menu music, id 1 the race music.
	 */
	static void sounds() throws Exception {
		byte[][] tunes = { midi(60, 64, 67, 72), midi(48, 55, 48, 53, 48, 55, 60, 55) };
		try (DataOutputStream out = out("snd")) {
			out.writeShort(tunes.length);
			for (int id = 0; id < tunes.length; id++) {
				out.writeByte(4);
				// The length is a short, so a tune must stay under 65536 bytes.
				out.writeShort(tunes[id].length);
				out.write(tunes[id]);
				out.writeByte(0);
				out.writeShort(1);
				// Each sound has exactly one id, its index in tunes.
				out.writeByte(id);
				out.writeShort(0);
			}
		}
	}
}
