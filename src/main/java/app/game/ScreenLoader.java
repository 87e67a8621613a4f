package app.game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads a sectioned text file, found under /a like every resource, into named string lists.
 * The file is UTF-8 text. A line "[name]" starts the section "name"; every line after it, up to
 * the next such line, is one entry of that section, empty lines included, except that empty lines
 * at the end of a section are dropped. Lines before the first section are ignored, and "\r\n"
 * line ends are read like "\n". Example:
 *
 *   [lang]
 *   en,English
 *   de,Deutsch
 */
public class ScreenLoader
{
	public Hashtable entries = new Hashtable();

	// A missing or unreadable file throws, and callers catch it.
	public ScreenLoader(String file) throws Exception
	{
		InputStream in = Main.openResource(file);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];
		// The loop stops when read returns -1 at the end, and also on 0.
		for (int n; (n = in.read(buffer)) > 0; )
			bytes.write(buffer, 0, n);
		in.close();

		String text = new String(bytes.toByteArray(), "UTF-8");
		String name = null;
		Vector lines = new Vector();
		int start = 0;
		// Using <= makes the text after the last newline a final line, even when it is empty. The
		// empty line after a trailing newline is then dropped with the section's other trailing
		// blanks.
		while (start <= text.length())
		{
			int end = text.indexOf('\n', start);
			if (end == -1)
				end = text.length();
			String line = text.substring(start, end);
			if (line.endsWith("\r"))
				line = line.substring(0, line.length() - 1);
			start = end + 1;

			if (line.startsWith("[") && line.endsWith("]"))
			{
				// The first call has name null, which discards the lines before the first section.
				addSection(name, lines);
				name = line.substring(1, line.length() - 1);
				lines = new Vector();
			}
			else
			{
				lines.addElement(line);
			}
		}
		addSection(name, lines);
	}

	private void addSection(String name, Vector lines)
	{
		if (name == null)
			return;

		int count = lines.size();
		while (count > 0 && ((String)lines.elementAt(count - 1)).length() == 0)
			count--;

		String[] section = new String[count];
		for (int i = 0; i < count; i++)
			section[i] = (String)lines.elementAt(i);
		// A repeated section name replaces the earlier one.
		entries.put(name, section);
	}

	// The lines of a section, or null when the file has no such section.
	public String[] getSection(String name)
	{
		return (String[])entries.get(name);
	}
}
