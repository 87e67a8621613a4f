package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font drawn from a glyph sheet, with optional extra pages that share the sheet and differ
 * only in palette.
 */
public final class BitmapFont {

    // Number of spritesheet pages
    public int pageCount;

    // Currently active spritesheet page index for drawing
    private int currentPage = 0;

    /* --- Private data fields loaded from font descriptor --- */
    private byte[][] pagePixels; // palette bytes per extra page (null = single page)
    private Image[] pageImages; // Image objects for each spritesheet page
    private String charset; // ordered set of characters in this font
    private int[][] glyphParts; // per-character list of glyph parts (3 values each: rect index, dx, dy)
    private int[][] glyphRects; // per-glyph source rectangle [x, y, w, h] within page image
    private int[] glyphAdvances; // per-character horizontal advance width in pixels

    // Line height in pixels
    public int lineHeight;

    // Pixels above text baseline (used for vertical alignment)
    private int baseline;

    // Width in pixels of a space character
    private int spaceAdvance;

    // Extra pixels added between characters
    public int letterSpacing;

    // Clipping region saved before glyph drawing, restored after
    private int savedClipX, savedClipY, savedClipWidth, savedClipHeight;

    public BitmapFont() {
        this((byte[][]) null);
    }

    /**
     * Entry 0 of pngOverlays is never used. Page 0 always comes from the image file.
     */
    public BitmapFont(byte[][] pngOverlays) {
        pageCount = pngOverlays == null ? 1 : pngOverlays.length;
        pagePixels = pngOverlays;
        pageImages = new Image[pageCount];
    }

    /**
     * A page past the end, or one whose image failed to build, falls back to page 0.
     */
    public final void setPage(int page) {
        if ((page > pageCount - 1) || (pageImages[page] == null)) {
            page = 0; // fall back to base font image
        }
        currentPage = page;
    }

    public final int measureWidth(String text) {
        if ((text == null) || (text.length() == 0)) {
            return 0;
        }

        int totalW = 0;
        for (int i = 0; i < text.length(); i++) {

            // + letterSpacing after each character
            totalW += charAdvance(text.charAt(i)) + letterSpacing;
        }
        // Subtract last character spacing, add 1px
        return totalW - letterSpacing + 1;
    }

    public final int charAdvance(char c) {
        int w = 0;
        int charIdx;
        if (c == ' ') {
            w = spaceAdvance;
        } else if (-1 != (charIdx = charset.indexOf(c))) {
            w = glyphAdvances[charIdx];
        }
        return w;
    }

    /**
     * A missing horizontal anchor is treated as LEFT. TOP moves the pen down by baseline, because
     * glyph parts are placed relative to the baseline.
     */
    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        if ((text == null) || (text.length() == 0)) {
            return;
        }

        int glyphW = 0, glyphH = 0;

        int tmpY = baseline;
        // Pen position
        int curX = x;
        int curY = y;

        // Compute horizontal offset based on alignment
        if ((anchor & Graphics.LEFT) == 0) {
            if ((anchor & Graphics.HCENTER) != 0) {
                curX = curX - measureWidth(text) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                curX = curX - measureWidth(text);
            }
        }

        // Compute vertical offset based on alignment
        if ((anchor & Graphics.TOP) != 0) {
            curY = curY + tmpY;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            curY = curY + -(lineHeight - tmpY);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            curY = curY + ((lineHeight / 2) - (lineHeight - tmpY));
        }

        // If anchor had BASELINE flag, curY stays at original y (baseline already at y)
        curY = (anchor & Graphics.BASELINE) == 0 ? curY : y;

        saveClip(g);

        try {
            for (int i = 0; i < text.length(); i++) {
                char nextCh = text.charAt(i);
                int glyphIdx = charset.indexOf(nextCh);

                if (nextCh == ' ') {
                    curX += spaceAdvance + letterSpacing;
                } else if (-1 == glyphIdx || null == glyphParts[glyphIdx]) {
                    continue;
                } else {
                    // Each glyph may be assembled from multiple parts
                    for (int part = 0; part < (glyphParts[glyphIdx].length / 3); part++) {
                        // The first value of each triple indexes glyphRects. glyphW and glyphH
                        // hold the source x and y, not a size.
                        int pageIdx = glyphParts[glyphIdx][(3 * part) + 0];
                        int dx = curX + glyphParts[glyphIdx][(3 * part) + 1];
                        int dy = curY + glyphParts[glyphIdx][(3 * part) + 2];
                        glyphW = glyphRects[pageIdx][0]; // source rect x
                        glyphH = glyphRects[pageIdx][1]; // source rect y
                        int partW = glyphRects[pageIdx][2];
                        int partH = glyphRects[pageIdx][3];

                        drawGlyph(g, pageImages[currentPage], dx, dy, glyphW, glyphH, partW, partH);
                    }
                    curX += glyphAdvances[glyphIdx] + letterSpacing;
                }
            }
        } catch (Exception ignored) {
        }

        restoreClip(g);
    }

    /**
     * Draws the whole page shifted so the part lands at x,y, clipped to the part's size within the
     * saved clip.
     */
    private void drawGlyph(Graphics g, Image img, int x, int y, int srcX, int srcY, int srcW, int srcH) {
        if (clipTo(g, x, y, srcW, srcH)) {
            g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Loads the glyph sheet image and the font descriptor into this font instance.
     *
     * Descriptor format:
     * 
     * <pre>
     *   - Header int (ignored)
     *   - Charset string: readUTF(); index used for all per-char tables
     *   - Glyph parts table: count, then for each char a byte count then that many shorts
     *     (rect index, dx, dy per part); byte -1 = no glyph
     *   - Glyph rect table: count + 4 shorts per entry (source x, y, w, h)
     *   - Glyph advances: count + 1 signed byte per entry (pixel width)
     *   - Metrics: lineHeight, baseline, spaceAdvance, letterSpacing (4 bytes)
     * </pre>
     * 
     * Extra pages are built from the base image with their palette replaced by pagePixels.
     */
    public final void loadFont(String imageFileName, String fontFileName) {
        // Load spritesheet page 0 (base font image)
        try {
            byte[] rawPngBytes = readResource(imageFileName, this);
            pageImages[0] = Image.createImage(rawPngBytes, 0, rawPngBytes.length);

            // Build the other pages with their own palettes
            for (int i = 1; i < pageCount; i++) {
                pageImages[i] = buildPage(rawPngBytes, pagePixels[i]);
            }
        } catch (Exception ignored) {
        }

        // Load the font descriptor (charset, glyph tables, metrics)
        DataInputStream in = null;
        try {
            // Resources are looked up under "/a", the same as in readResource.
            in = new DataInputStream(
                    getClass().getResourceAsStream(
                            new StringBuffer(fontFileName.startsWith("/") ? "/a" : "/a/")
                                    .append(fontFileName)
                                    .toString()));

            // Header value, ignored
            in.readInt();

            // Supported characters (index used for all per-char tables)
            charset = in.readUTF();

            // Per-character glyph part data: (rect index, dx, dy) triples
            short count = in.readShort();
            glyphParts = new int[count][];
            for (int i = 0; i < count; i++) {
                // The byte counts shorts, so a glyph with n parts stores 3n.
                byte data = in.readByte();
                if (data != -1) { // -1 = no glyph
                    glyphParts[i] = new int[data];
                    for (int j = 0; j < data; j++) {
                        glyphParts[i][j] = in.readShort();
                    }
                }
            }

            // Source rectangles: [x, y, width, height] for each glyph on the spritesheet
            count = in.readShort();
            glyphRects = new int[count][];
            for (int i = 0; i < count; i++) {
                glyphRects[i] = new int[4];
                for (int j = 0; j < 4; j++) {
                    glyphRects[i][j] = in.readShort();
                }
            }

            // Horizontal advance widths in pixels
            count = in.readShort();
            glyphAdvances = new int[count];
            for (int i = 0; i < count; i++) {
                glyphAdvances[i] = in.readByte();
            }

            // Font metrics (single byte each)
            lineHeight = in.readByte();
            baseline = in.readByte();
            spaceAdvance = in.readByte();
            letterSpacing = in.readByte();

            in.close();
            // Exceptions are swallowed, so a bad descriptor leaves the tables partly loaded.
            System.gc();
        } catch (Exception ignored) {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Creates a page image by overwriting the data of the PNG's PLTE chunk with the given
     * palette bytes and recomputing the chunk CRC.
     *
     * @param rawPng source PNG file bytes
     * @param patch  palette bytes to write into the PLTE chunk
     */
    private static Image buildPage(byte[] rawPng, byte[] patch) {
        // Scan PNG for the "PLTE" chunk type (0x50 0x4C 0x54 0x45)
        int headerLength = 0;
        try {
            for (int i = 16; i < rawPng.length; i++) {
                if (rawPng[i - 3] == 80 && rawPng[i - 2] == 76
                        && rawPng[i - 1] == 84 && rawPng[i - 0] == 69) {
                    headerLength = i + 1; // first byte of chunk data
                    break;
                }
            }

            // Copy the PNG and overwrite the palette data
            byte[] combined = new byte[rawPng.length];
            System.arraycopy(rawPng, 0, combined, 0, rawPng.length);
            // patch must be exactly as long as the palette data, because the CRC is written right
            // after it, over the following bytes.
            System.arraycopy(patch, 0, combined, headerLength, patch.length);

            // CRC32 over chunk type + data, written right after the data
            int checksum = ~crc32(combined, headerLength - 4, 4 + patch.length);
            int pos = headerLength + patch.length;
            combined[pos++] = (byte) (checksum >> 24);
            combined[pos++] = (byte) (checksum >> 16);
            combined[pos++] = (byte) (checksum >> 8);
            combined[pos] = (byte) checksum;

            return Image.createImage(combined, 0, combined.length);
        } catch (Exception ignored) {
        }
        return null;
    }

    private void saveClip(Graphics g) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
    }

    private void restoreClip(Graphics g) {
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Sets the Graphics clipping region only if the requested area overlaps the saved clip.
     * Returns false (and does not set clip) if the intersection is empty.
     */
    private boolean clipTo(Graphics g, int x, int y, int w, int h) {
        // An intersection of zero width or height still counts as overlapping.
        int minX = Math.max(x, savedClipX);
        int minY = Math.max(y, savedClipY);
        int maxR = Math.min(x + w, savedClipX + savedClipWidth);
        int maxB = Math.min(y + h, savedClipY + savedClipHeight);
        int effW = maxR - minX;
        int effH = maxB - minY;

        if (effW >= 0 && effH >= 0) {
            g.setClip(minX, minY, effW, effH);
            return true;
        }
        return false;
    }

    /**
     * Reads the whole resource into memory in chunks of 2048 bytes.
     */
    private static byte[] readResource(String name, Object owner) throws IOException {
        InputStream stream = owner.getClass()
                .getResourceAsStream(
                        new StringBuffer(name.startsWith("/") ? "/a" : "/a/")
                                .append(name).toString());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[2048];
        int n;
        while ((n = stream.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        stream.close();
        return buf.toByteArray();
    }

    /* CRC-32 table (lazily initialized on first call) */
    private static int[] crcTable;

    private static int crc32(byte[] data, int offset, int length) {
        if (crcTable == null) {
            // Table for the reflected CRC-32 polynomial, built once.
            crcTable = new int[256];
            for (int i = 0; i < 256; i++) {
                int c = i;
                for (int k = 8; k > 0; k--) {
                    c = (c & 1) == 1 ? (c >>> 1) ^ 0xEDB88320 : c >>> 1;
                }
                crcTable[i] = c;
            }
        }
        int i = offset;
        int crc = 0xFFFFFFFF;
        for (int remaining = length; remaining-- != 0; crc = crcTable[(crc ^ data[i - 1]) & 0xFF] ^ (crc >>> 8)) {
            i++;
        }
        return crc;
    }

    /**
     * Replaces the first occurrence of oldStr in text with newStr.
     * Returns the original text unchanged if oldStr is not found.
     */
    public static String replaceText(String oldStr, String newStr, String text) {
        try {
            int idx = text.indexOf(oldStr);
            if (idx == -1) return text;
            String before = text.substring(0, idx);
            String after = text.substring(idx + oldStr.length(), text.length());
            return new StringBuffer().append(before).append(newStr).append(after).toString();
        } catch (Exception ignored) {
        }
        return text;
    }

    /**
     * Returns text shortened so its rendered width does not exceed maxWidth.
     * Appends "..." as the truncation indicator.
     */
    public final String truncateText(String text, int maxWidth) {
        // The width of the ellipsis is reserved first. Characters, each with its letter spacing,
        // are then kept while the running width stays within maxWidth.
        if (maxWidth < measureWidth(text)) {
            int runningW = measureWidth("...");
            int lastIdx = 0;
            for (int i = 0; i < text.length(); i++) {
                runningW += charAdvance(text.charAt(i)) + letterSpacing;
                if (maxWidth < runningW) break;
                lastIdx++;
            }
            return new StringBuffer().append(text.substring(0, lastIdx)).append("...").toString();
        }
        return text;
    }
}
