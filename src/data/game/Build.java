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
			icon("lp__" + code, png(48, 16, 0x808080));
			icon("lps__" + code, png(48, 16, 0xFFCC00));
		}
		images();
		scripts();
		sounds();
	}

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
		String[] codes = lines.get(0).trim().split(" +");
		try (DataOutputStream out = out("lang")) {
			out.writeShort(codes.length);
			for (String code : codes)
				out.writeUTF(code);
			for (String line : lines.subList(1, lines.size())) {
				if (line.trim().isEmpty())
					continue;
				String[] pair = line.trim().split(" +", 2);
				out.writeUTF(pair[0]);
				out.writeUTF(pair[1]);
			}
		}
		return codes;
	}

	/**
	 * text__<code>.txt: sections 0 to 18, each a short count and UTF strings. In text_<code>.txt
	 * "= N" starts section N; its lines are its strings, except in section 0 where each line is
	 * "index text" and indices left out are empty. Sections left out are empty.
	 */
	static void text(String code) throws IOException {
		List<List<String>> sections = new ArrayList<>();
		for (int i = 0; i <= 18; i++)
			sections.add(new ArrayList<>());
		List<String> section = null;
		int number = -1;
		for (String line : lines("text_" + code + ".txt")) {
			if (line.startsWith("= ")) {
				number = Integer.parseInt(line.substring(2).trim());
				section = sections.get(number);
			} else if (number == 0) {
				if (line.trim().isEmpty())
					continue;
				String[] pair = line.split(" ", 2);
				int index = Integer.parseInt(pair[0]);
				while (section.size() <= index)
					section.add("");
				section.set(index, pair.length > 1 ? pair[1] : "");
			} else if (section != null) {
				section.add(line);
			}
		}
		// trailing blank lines of a section are not strings
		for (List<String> s : sections)
			while (!s.isEmpty() && s.get(s.size() - 1).isEmpty() && s != sections.get(0))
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
		// race HUD bars (Level.load): the fill or bar in one half, the empty part or marker in the other
		image("bbv", png(16, 100, 0x2060C0));
		image("bbh", png(100, 16, 0x2060C0));
		image("bb", png(64, 10, 0xC02020));
		image("sb", png(64, 10, 0x20A020));
		image("pb", png(106, 8, 0x404040));
		image("pb2", png(4, 10, 0xFFFF00));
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
				out.writeShort(tunes[id].length);
				out.write(tunes[id]);
				out.writeByte(0);
				out.writeShort(1);
				out.writeByte(id);
				out.writeShort(0);
			}
		}
	}
}
