/*
 * Keeps a vertical list of MenuItem rows with an optional header item, a second item painted below
 * it, and two soft-key items, and works out how much height is left for the rows. Text is added
 * through addTypedItem, which splits it at separators and wraps it with wrapText into single-line
 * items. reset must run after the items are added, because it picks the first selection, fills the
 * visible window and builds the soft-key labels that handleKey and paint rely on. handleKey turns
 * key codes into selection moves (through scrollPage), value cycling or actions, and passes
 * actions to the static screen shared by every list. paint draws the header, the soft keys, the
 * scroll arrows, the rows and a scroll bar, all from that shared state.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList {
    public int screenCode;

    /**
     * Bit flags read across the class: 0x20 moves the index directly, 4 maps left/right onto
     * up/down and paints only the selected row, 0x40 turns up/down off, 1 and 0x80 each stop
     * wrap-around, 0x80 also hides the arrows and turns on the scroll bar, 0x100 scrolls by
     * pixels, 0x200 skips clean repaints and 0x400 hides the arrows.
     */
    public int flags;

    /**
     * Static, so every list reports to the same receiver; it must be set before handleKey runs,
     * because handleKey calls it for repaints and actions.
     */
    public static GameCanvas screen;

    /**
     * Pixel distance of one step in 0x100 mode; reset overwrites it with the height of font 0, and
     * that value applies to every list.
     */
    public static int scrollStep = 10;

    /**
     * Set by handleKey, updateLabels and reset and cleared at the end of paint; with flag 0x200,
     * paint returns at once while it is false.
     */
    public boolean dirty;

    /**
     * Offset applied to the graphics before painting; padY is also taken out of listHeight and
     * added to the scroll-bar position.
     */
    public int padX, padY;

    /**
     * Wrapping width for text lines, set to the constructor width minus 12.
     */
    public int itemWidth;

    /**
     * Full height passed to the constructor; layout and the soft-key row in paint both measure
     * from it.
     */
    private int height;

    /**
     * Header item height plus 24 pixels (8 above it and 16 below), or 0 with no header.
     */
    public int topHeight;

    /**
     * layout computes this only while it is 0, so a nonzero value set by a caller survives layout
     * and still reserves that space in paint.
     */
    public int bottomHeight;

    /**
     * Pixels left for rows after padding, header, second item and the 25-pixel soft-key row.
     */
    public int listHeight;

    public MenuItem leftSoftKey, rightSoftKey;

    /**
     * Cached by updateLabels for paint; paint draws the icon when there is one, otherwise the
     * label.
     */
    private String leftLabel, rightLabel;

    private Image leftIcon, rightIcon;

    public MenuItem topItem, bottomItem;

    public Vector items;

    public MenuItem selectedItem;

    /**
     * Stays -1 until reset runs; the 0x20 branch of handleKey and the flag-4 branch of paint index
     * items with it directly.
     */
    public int selectedIndex = -1;

    // Set when a loading screen has been dismissed by the level.
    public boolean dismissed;

    // Page of a paged screen (8 = the last page of the start-up help).
    public int page;

    /**
     * In row mode this counts rows scrolled and sets the scroll-bar thumb; in 0x100 mode it is the
     * pixel shift of the rows.
     */
    public int scrollOffset = -1;

    /**
     * Index of the top row on screen; computeVisibleCount works out the window from here.
     */
    public int firstVisible;

    public int visibleCount;

    public int totalHeight;

    /**
     * Distance that up/down move the index in 0x20 mode; at the default 0 those keys leave the
     * selection in place.
     */
    public int step = 0;

    /**
     * Set back to 1 on every key in the non-0x20 path; scrollPage uses it as the number of rows
     * the window moves.
     */
    public int moveCount = 1;

    public boolean looping = false;

    /**
     * Anchor passed to drawSelection and to each item's paint.
     */
    public int alignment = Graphics.TOP | Graphics.HCENTER;

    /**
     * topItem and bottomItem are stored before layout runs, because layout measures them; for
     * example, width 240 gives itemWidth 228.
     */
    public MenuList(int width, int height, MenuItem topItem, MenuItem bottomItem) {
        this.topItem = topItem;
        this.bottomItem = bottomItem;

        padX = 5;
        padY = 8;
        itemWidth = width - 5 - 7;
        this.height = height;

        items = new Vector();

        layout();
    }

    /**
     * Example: height 320 with padY 8, a 20-pixel header (topHeight 44) and a 16-pixel second item
     * (bottomHeight 20) gives listHeight 320 - 8 - 44 - 20 - 25 = 223.
     */
    public final void layout() {
        if (topItem == null) {
            topHeight = 0;
        } else {
            topHeight = topItem.getHeight() + 8 + 16;
        }

        if (bottomHeight == 0) {
            if (bottomItem == null) {
                bottomHeight = 0;
            } else {
                bottomHeight = bottomItem.getHeight() + 2 + 2;
            }
        }

        listHeight = height - padY - topHeight - bottomHeight;

        // Keeps clear the 25-pixel strip at the bottom where paint draws the soft-key labels.
        listHeight -= 25;
    }

    /**
     * Scrolls so the selection is the last visible row; with selectedIndex 7 and visibleCount 5
     * this gives 3, and the result is clamped at 0.
     */
    public final void updateFirstVisible() {
        firstVisible = selectedIndex - visibleCount + 1;
        if (firstVisible < 0) {
            firstVisible = 0;
        }
    }

    public final MenuItem createItem(int type, int id, Object value) {
        MenuItem item;
        items.addElement(item = new MenuItem(type, id, value));
        return item;
    }

    public final void addPositionedItem(MenuItem item, int position) {
        // Stores the position in the item's action field before the item is appended.
        item.action = position;
        addItem(item);
    }

    public final void addItem(MenuItem item) {
        items.addElement(item);
    }

    public final MenuItem addEntry(int type, Object value, boolean fillLine) {
        return addTypedItem(0, type, value, fillLine);
    }

    // Text items (type 3) are split at newlines, and at '|' when fillLine is set, into wrapped label lines.
    public final MenuItem addTypedItem(int font, int type, Object value, boolean fillLine) {
        int i, start, j;
        // Only text (type 3) is split. This branch returns null, because it may add several line
        // items and no single item stands for them.
        if (type == 3 && value != null) {
            if (value instanceof String) {
                String string = (String) value;

                // The first break is at a newline; only when the text has no newline at all does
                // fillLine make '|' the break.
                i = string.indexOf("\n");
                if (i < 0) {
                    i = string.length();

                    if (fillLine) {
                        i = string.indexOf("|");
                        if (i < 0) {
                            i = string.length();
                        }
                    }
                }

                // A break at index 0 (empty text or a leading separator) adds the whole string as
                // one unwrapped line.
                if (i == 0) {
                    items.addElement(new MenuItem(2, null, string));
                    ((MenuItem) items.elementAt(items.size() - 1)).font = font;
                } else {
                    start = 0;
                    // For "Hi\nthere" the segments are "Hi" (0 to 2) and "there" (3 to 8); each
                    // segment is wrapped and its lines get style 3.
                    while (start < i) {
                        String[] lines = wrapText(string.substring(start, i), itemWidth, font);
                        for (int k = 0; k < lines.length; k++) {
                            MenuItem line;
                            (line = new MenuItem(2, null, lines[k])).style = 3;
                            items.addElement(line);
                            ((MenuItem) items.elementAt(items.size() - 1)).font = font;
                        }

                        // Skips over the separator character so that it never appears in a line.
                        start = i + 1;

                        i = string.indexOf("\n", start);
                        if (i < 0) {
                            i = string.length();
                            if (fillLine) {
                                i = string.indexOf("|", start);
                                if (i < 0) {
                                    i = string.length();
                                }
                            }
                        }
                    }

                }
            } else {
                // Any value that is neither a String nor a String[] fails this cast; each element
                // is passed back through addEntry as its own text.
                j = ((String[]) value).length;
                for (i = 0; i < j; i++) {
                    addEntry(3, ((String[]) value)[i], fillLine);
                    ((MenuItem) items.elementAt(items.size() - 1)).font = font;
                }
            }
            return null;
        }

        MenuItem item;
        // Every other item type becomes a single item in the given font.
        items.addElement(item = new MenuItem(type, null, value));
        ((MenuItem) items.elementAt(items.size() - 1)).font = font;
        return item;
    }

    // Splits the text into lines no wider than the given width, breaking at spaces.
    public static final String[] wrapText(String string, int maxWidth, int font) {
        String[] lines;
        // Text that fits is returned as a one-element array and is not scanned.
        if (Loader.stringWidth(font, string) > maxWidth) {
            Vector vector = new Vector();

            // pos is the end of the candidate line at the next space, and end is the previous
            // space; the line from start grows one word at a time.
            int pos = 1;
            int end = 1;
            // If widths counted one unit per character, maxWidth 10 on "aaaa bbbb cccc" lets pos
            // grow 4, 9, 14; at 14 the line is too wide, so "aaaa bbbb" is kept, start moves to 10
            // and "cccc" ends the loop as the remainder.
            for (int start = 0; start < pos; ) {
                if (Loader.stringWidth(font, string.substring(start, pos)) >= maxWidth) {
                    // Steps end back until the substring from start to end is narrower than the
                    // limit. A single word wider than the limit pushes end back toward start.
                    for (; Loader.stringWidth(font, string.substring(start, end)) >= maxWidth; end--) {
                    }

                    // A space at end ends the previous word, so it is left off; otherwise the
                    // character at end is kept in the line.
                    if (string.charAt(end) == ' ') {
                        vector.addElement(string.substring(start, end));
                    } else {
                        vector.addElement(string.substring(start, end + 1));
                    }

                    // The next line starts one character past end, which skips the breaking space.
                    start = end + 1;
                } else if (pos == string.length()) {
                    vector.addElement(string.substring(start, pos));
                    break;
                }

                end = pos;

                // When there are no more spaces, the candidate end is the end of the string.
                if ((pos = string.indexOf(' ', pos + 1)) == -1) {
                    pos = string.length();
                }
            }

            lines = new String[vector.size()];
            vector.copyInto(lines);
        } else {
            lines = (new String[]{string});
        }

        return lines;
    }

    /**
     * Keys -1 to -4 are the arrow keys, which the keypad keys 2, 8, 4 and 6 double. Keys -5, -6
     * and 5 select, and -7 is the right soft key. A soft key whose type is 10
     * switches screens, and its value must be a MenuList.
     */
    public final void handleKey(int key) {
        MenuItem action = null;
        int i = 0;

        // Every key marks the list for repainting, even one that changes nothing.
        dirty = true;

        // Direct index mode: up/down jump by step and keep the old index past either end, while
        // left/right move by one and wrap; with 10 items and step 3, down from 8 stays at 8.
        if ((flags & 0x20) != 0) {
            selectedItem = (MenuItem) items.elementAt(selectedIndex);
            if (selectedItem != null) {
                i = selectedIndex;

                if (key == -2 || key == Canvas.KEY_NUM8) {
                    selectedIndex += step;
                    if (selectedIndex >= items.size()) {
                        selectedIndex = i;
                    }
                }
                if (key == -1 || key == Canvas.KEY_NUM2) {
                    selectedIndex -= step;
                    if (selectedIndex < 0) {
                        selectedIndex = i;
                    }
                }
                if (key == -4 || key == Canvas.KEY_NUM6) {
                    selectedIndex++;
                    if (selectedIndex >= items.size()) {
                        selectedIndex = 0;
                    }
                }
                if (key == -3 || key == Canvas.KEY_NUM4) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = (items.size() - 1);
                    }
                }

                selectedItem = (MenuItem) items.elementAt(selectedIndex);
            }
        } else {
            // With flag 4, left and right act as up and down.
            if ((flags & 4) != 0) {
                if (key == -3 || key == Canvas.KEY_NUM4) {
                    key = -1;
                } else if (key == -4 || key == Canvas.KEY_NUM6) {
                    key = -2;
                }
            }

            moveCount = 1;

            // Down scrolls forward and up scrolls back, unless flag 0x40 turns both off.
            if (key == -2 || key == Canvas.KEY_NUM8) {
                if ((flags & 0x40) == 0) {
                    scrollPage(false);
                    screen.requestRepaint();
                }
            } else if (key == -1 || key == Canvas.KEY_NUM2) {
                if ((flags & 0x40) == 0) {
                    scrollPage(true);
                    screen.requestRepaint();
                }
            } else if (selectedItem != null
                    && (selectedItem.type == 0 || selectedItem.type == 1)) {
                // Key 0, left, right and the select keys act on a type 0 or type 1 row, which
                // becomes the action unless cleared below.
                if (key == -3 || key == -4 || key == 0 || key == -6 || key == -5 || key == Canvas.KEY_NUM5) {
                    action = selectedItem;

                    // Left steps the choice back and any other of these keys steps it forward,
                    // wrapping at both ends; with 3 choices, forward from index 2 goes to 0.
                    if (selectedItem.content instanceof Object[] && selectedItem.type == 0) {
                        if (key == -3) {
                            selectedItem.contentIndex--;
                            if (selectedItem.contentIndex < 0) {
                                selectedItem.contentIndex = ((Object[]) selectedItem.content).length - 1;
                            }
                        } else {
                            selectedItem.contentIndex++;
                            if (selectedItem.contentIndex == ((Object[]) selectedItem.content).length) {
                                selectedItem.contentIndex = 0;
                            }
                        }
                    } else if (selectedItem.itemIds != null && selectedItem.itemIds.length > 1 && selectedItem.type == 0) {
                        if (key == -3) {
                            selectedItem.contentIndex--;
                            if (selectedItem.contentIndex < 0) {
                                selectedItem.contentIndex = (selectedItem.itemIds.length - 1);
                            }
                        } else {
                            selectedItem.contentIndex++;
                            if (selectedItem.contentIndex >= selectedItem.itemIds.length) {
                                selectedItem.contentIndex = 0;
                            }
                        }
                    } else if (key == -3 || key == -4) {
                        action = null;
                    }
                }

                screen.requestRepaint();
            }
        }

        // A select key with no row action falls back to the left soft key.
        if (action == null && (key == -6 || key == -5 || key == Canvas.KEY_NUM5)) {
            if (leftSoftKey != null) {
                action = leftSoftKey;
            }
        }

        if (action == null && key == -7 && rightSoftKey != null) {
            // A selected row with blocksRightKey turns the right soft key off, in the same way
            // that updateLabels leaves its label empty.
            if (selectedItem == null || !selectedItem.blocksRightKey) {
                action = rightSoftKey;
            }
        }

        // A type 10 action is reported first and then switches the screen to the MenuList held in
        // its content; the pending key is cleared and the key timer restarted, and action is set
        // to null so it is not reported a second time.
        if (action != null && action.type == 10) {
            screen.onMenuAction(action, this);
            screen.onScreenChanged((MenuList) action.content);

            action = null;
            GameCanvas.instance.pendingKey = 0;
            GameCanvas.instance.resetKeyTimer();
        }

        if (action != null) {
            screen.onMenuAction(action, this);
        }
    }

    private void scrollPage(boolean up) {
        int i = 0;
        // Index of the last item, or -1 when the list is empty; the row-mode offset clamp uses it.
        int k = items.size() > 0 ? items.lastIndexOf(items.lastElement()) : -1;
        if (items.size() > 0) {
            if (up) {
                // Target row one window step up, clamped at 0.
                i = Math.max(0, firstVisible - moveCount);
                // Unless flag 1 or 0x80 is set, pressing up at the target wraps to the last item
                // and shows the last page; with 12 items and visibleCount 5, firstVisible becomes
                // 7.
                if (selectedIndex == i && (flags & 1) == 0 && (flags & 0x80) == 0) {
                    selectedIndex = items.size() - 1;
                    selectedItem = (MenuItem) items.elementAt(selectedIndex);
                    firstVisible = items.size() - visibleCount;
                    computeVisibleCount();
                    updateLabels();
                    return;
                }

                if ((flags & 0x100) == 0) {
                    scrollOffset--;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }

                    // Walks back to the nearest selectable row but stops at the target even if
                    // that row is not selectable; in 0x20 mode it always goes to the target.
                    while (selectedIndex > i) {
                        selectedIndex--;

                        if ((flags & 0x20) == 0 && ((MenuItem) items.elementAt(selectedIndex)).isSelectable()) {
                            break;
                        }
                    }

                    // Moves the window up until the selection is visible, recounting rows each
                    // time because row heights can differ.
                    while (selectedIndex < firstVisible) {
                        firstVisible--;
                        computeVisibleCount();
                    }
                } else {
                    // In pixel mode only the offset moves, so the selection stays the same.
                    scrollOffset -= scrollStep;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }
            } else {
                // The row just below the window, capped at size - moveCount; with 12 items,
                // firstVisible 3 and visibleCount 5, this is 8.
                i = Math.min(items.size() - moveCount, firstVisible + visibleCount);
                if (selectedIndex > i) {
                    return;
                }

                // When the window already shows the last row, the target is the last index, so
                // down from there wraps to the top unless flag 1 or 0x80 is set.
                if (selectedIndex == i && (flags & 1) == 0 && (flags & 0x80) == 0) {
                    selectedIndex = 0;
                    selectedItem = (MenuItem) items.elementAt(selectedIndex);
                    firstVisible = 0;
                    computeVisibleCount();
                    updateLabels();
                    return;
                }

                if ((flags & 0x100) == 0) {
                    scrollOffset++;
                    // Stops the row offset at the last index minus visibleCount.
                    if (scrollOffset > k - visibleCount) {
                        scrollOffset = (k - visibleCount);
                    }

                    while (selectedIndex < i) {
                        selectedIndex++;
                        if ((flags & 0x20) == 0
                                && ((MenuItem) items.elementAt(selectedIndex)).isSelectable()) {
                            break;
                        }
                    }
                } else {
                    scrollOffset += scrollStep;
                    // Stops the pixel offset where the bottom of the content meets the bottom of
                    // the list area.
                    if (scrollOffset > totalHeight - listHeight) {
                        scrollOffset = totalHeight - listHeight;
                    }
                }

                if ((flags & 0x100) == 0) {
                    // Scrolls the window down until the selection fits inside it.
                    while (selectedIndex >= firstVisible + visibleCount) {
                        firstVisible++;
                        computeVisibleCount();
                    }
                }
            }

            if (selectedIndex < items.size()) {
                selectedItem = (MenuItem) items.elementAt(selectedIndex);
            }
            updateLabels();
        }
    }

    /**
     * Rebuilds the soft-key icons and labels; soft keys are looked at only while a row is
     * selected, and any label still empty at the end falls back to labelOf.
     */
    public final void updateLabels() {
        leftLabel = null;
        rightLabel = null;
        leftIcon = null;
        rightIcon = null;
        dirty = true;

        if (selectedItem != null) {
            if (rightSoftKey != null) {
                // A type 4 soft key carries its Image as content and its label under labelId.
                if (rightSoftKey.type == 4) {
                    rightIcon = (Image) rightSoftKey.content;
                    rightLabel = GameCanvas.strings[rightSoftKey.labelId];
                } else if (rightSoftKey.iconIndex > -1) {
                    rightIcon = GMIDlet.images[rightSoftKey.iconIndex];
                    if (rightSoftKey.labelId >= 0) {
                        rightLabel = GameCanvas.strings[rightSoftKey.labelId];
                    } else {
                        rightLabel = GameCanvas.strings[15];
                    }
                }
            }
            if (leftSoftKey != null) {
                if (leftSoftKey.type == 4) {
                    leftLabel = GameCanvas.strings[leftSoftKey.labelId];
                    leftIcon = (Image) leftSoftKey.content;
                } else if (leftSoftKey.iconIndex > -1) {
                    leftIcon = GMIDlet.images[leftSoftKey.iconIndex];
                    if (leftSoftKey.labelId >= 0) {
                        leftLabel = GameCanvas.strings[leftSoftKey.labelId];
                    } else {
                        leftLabel = GameCanvas.strings[15];
                    }
                }
            } else {
                // With no left soft key, the left label comes from the selected row: string 16 or
                // 15 for type 0 rows, and string 15 for type 1 rows.
                if (selectedItem.type == 0) {
                    if (selectedItem.content instanceof String
                            || selectedItem.content instanceof MenuItem
                            || selectedItem.itemIds != null) {
                        if (selectedItem.labelId != -1) {
                            leftLabel = GameCanvas.strings[16];
                        } else {
                            leftLabel = GameCanvas.strings[15];
                        }
                    } else {
                        leftLabel = GameCanvas.strings[16];
                    }
                    leftIcon = selectedItem.iconIndex >= 0 ? GMIDlet.images[selectedItem.iconIndex] : null;
                } else if (selectedItem.type == 1) {
                    leftLabel = GameCanvas.strings[15];
                }
            }
        }
        if (leftLabel == null) {
            leftLabel = labelOf(leftSoftKey);
        }
        if (rightLabel == null) {
            // The right label stays empty while the selected row blocks the right key, which
            // matches the check in handleKey.
            if (selectedItem == null || !selectedItem.blocksRightKey) {
                rightLabel = labelOf(rightSoftKey);
            }
        }
    }

    /**
     * Type 0 items use String content as the label, otherwise the string of their first id; type
     * 10 items use the first id; every other type and null give null.
     */
    private static String labelOf(MenuItem item) {
        if (item != null) {
            if (item.type == 0) {
                if (item.content instanceof String) {
                    return (String) item.content;
                }
                return GameCanvas.strings[item.itemIds[0]];
            } else if (item.type == 10) {
                return GameCanvas.strings[item.itemIds[0]];
            }

        }
        return null;
    }

    /**
     * Sum of all row heights; the pixel-mode clamp and the scroll bar compare it with listHeight.
     */
    public final void computeTotalHeight() {
        totalHeight = 0;
        int count = items.size();
        for (int i = 0; i < count; i++) {
            totalHeight += ((MenuItem) items.elementAt(i)).getHeight();
        }
    }

    /**
     * Counts rows from firstVisible while their running height stays within listHeight; with
     * listHeight 60 and heights 20, 20 and 30 it counts 2, since 70 goes over; it also refreshes
     * totalHeight.
     */
    private void computeVisibleCount() {
        computeTotalHeight();

        int visibleHeight = 0;
        int count = items.size();
        int last;
        for (last = firstVisible; last < count
                && (visibleHeight += ((MenuItem) items.elementAt(last)).getHeight()) <= listHeight; ++last) {
            ;
        }
        visibleCount = last - firstVisible;
    }

    /**
     * Must run after the items are added; it looks only among the visible rows for the first
     * selectable one, and selectedItem is not cleared beforehand.
     */
    public final void reset() {
        firstVisible = 0;
        computeVisibleCount();

        int max = Math.min(visibleCount, items.size());
        for (selectedIndex = 0; selectedIndex < max; ++selectedIndex) {
            if (((MenuItem) items.elementAt(selectedIndex)).isSelectable()) {
                selectedItem = (MenuItem) items.elementAt(selectedIndex);
                break;
            }
        }

        scrollOffset = 0;
        dirty = true;

        // If nothing was found, the loop leaves selectedIndex at the end of the window, and that
        // row is taken if it exists; an empty list leaves selectedItem as it was.
        if (selectedItem == null) {
            if (selectedIndex >= 0 && selectedIndex < items.size()) {
                selectedItem = (MenuItem) items.elementAt(selectedIndex);
            }
        }

        updateLabels();

        // Sets the shared pixel step to the height of font 0.
        scrollStep = Loader.getFontHeight(0);
    }

    /**
     * True when rows are hidden above the window; paint uses it for the up arrow.
     */
    public final boolean hasPrevious() {
        if (firstVisible > 0) {
            return true;
        }
        return false;
    }

    /**
     * True when rows are hidden below the window; paint uses it for the down arrow.
     */
    public final boolean hasNext() {
        if (firstVisible + visibleCount < items.size()) {
            return true;
        }
        return false;
    }

    public final void paint(Graphics graphics) {
        int footerY;
        if ((flags & 0x200) != 0) {
            if (!dirty) {
                return;
            }
        }

        int x = GameCanvas.width >> 1;

        int originX = graphics.getTranslateX();
        int originY = graphics.getTranslateY();

        graphics.translate(padX, padY);

        // The header is centred 8 pixels down; the two translates move the origin down by
        // topHeight in total.
        if (topItem != null) {
            graphics.translate(x - padX, 8);
            topItem.paint(graphics, Graphics.TOP | Graphics.HCENTER);
            graphics.translate(-(x - padX), topHeight - 8);
        }

        // The second item is painted under the header, and the list starts bottomHeight below it.
        if (bottomItem != null) {
            graphics.translate(x - padX, 2);
            bottomItem.paint(graphics, Graphics.TOP | Graphics.HCENTER);
            graphics.translate(-(x - padX), bottomHeight - 2);
        } else if (bottomHeight != 0) {
            graphics.translate(0, bottomHeight);
        }

        if (leftLabel != null || rightLabel != null) {
            // Turns the bottom strip into coordinates under the current translation; leftX and
            // rightX likewise become the screen columns 2 and width - 2.
            footerY = height - graphics.getTranslateY() - 25 + 2;

            int leftX = -graphics.getTranslateX() + 2;
            int rightX = -graphics.getTranslateX() + GameCanvas.width - 2;
            if (leftIcon != null) {
                graphics.drawImage(leftIcon, leftX, footerY, Graphics.TOP | Graphics.LEFT);
            } else if (leftLabel != null) {
                Loader.drawString(2, leftLabel, leftX, footerY, Graphics.TOP | Graphics.LEFT);
            }
            if (rightIcon != null) {
                graphics.drawImage(rightIcon, rightX, footerY, Graphics.TOP | Graphics.RIGHT);
            } else if (rightLabel != null) {
                Loader.drawString(2, rightLabel, rightX, footerY, Graphics.TOP | Graphics.RIGHT);
            }
        }

        boolean canScrollDown = hasNext();
        boolean canScrollUp = hasPrevious();
        if ((flags & 0x400) == 0) {
            if ((flags & 0x80) == 0) {
                if (canScrollDown || canScrollUp) {
                    int tx = graphics.getTranslateX();
                    int ty = graphics.getTranslateY();
                    Image scrollImage = GMIDlet.images[3];
                    int arrowWidth = scrollImage.getWidth();
                    int arrowHeight = scrollImage.getHeight();
                    // The arrow image is split into halves by clipping: the bottom half is drawn
                    // when rows are hidden below and the top half when rows are hidden above.
                    int arrowY = listHeight + (arrowHeight >> 1);
                    if (canScrollDown) {
                        GMIDlet.graphics.setClip(-arrowWidth, arrowY + (arrowHeight >> 1), arrowWidth << 1, arrowHeight);
                        GMIDlet.drawImage(scrollImage, 0, arrowY, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (canScrollUp) {
                        GMIDlet.graphics.setClip(-arrowWidth, arrowY, arrowWidth << 1, arrowHeight >> 1);
                        GMIDlet.drawImage(scrollImage, 0, arrowY, Graphics.TOP | Graphics.HCENTER);
                    }
                    // Moves to the origin saved on entry, sets a full-screen clip there, then goes
                    // back to the list origin.
                    graphics.translate(-tx, -ty);
                    graphics.translate(originX, originY);
                    GMIDlet.graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                    graphics.translate(-originX, -originY);
                    graphics.translate(tx, ty);
                }
            }
        }
        if ((flags & 4) == 0) {
            int count = items.size();
            int usedHeight = 0;
            // Pixel mode clips to the list strip and shifts the rows up by scrollOffset, so no row
            // is cut off early.
            if ((flags & 0x100) != 0) {
                graphics.setClip(-graphics.getTranslateX(), 0,
                        GameCanvas.width, listHeight + bottomHeight);
                graphics.translate(0, -scrollOffset);
            }
            for (int i = firstVisible; i < count; ++i) {
                MenuItem item = (MenuItem) items.elementAt(i);
                boolean highlighted = selectedItem != null
                        && item == selectedItem
                        && (selectedItem.type == 0
                                || selectedItem.type == 1
                                || selectedItem.type == 7);
                // Type 0 and 1 rows use font 3 when selected and font 2 otherwise, which can
                // change their measured height.
                if (item.type == 0 || item.type == 1) {
                    if (i == selectedIndex) {
                        item.font = 3;
                    } else {
                        item.font = 2;
                    }
                }
                if (highlighted) {
                    item.selected = true;
                } else {
                    item.selected = false;
                }
                int itemHeight = item.getHeight();
                usedHeight += itemHeight;
                // In row mode, drawing stops at the first row that would go past listHeight.
                if ((flags & 0x100) == 0) {
                    if (usedHeight > listHeight) {
                        break;
                    }
                }
                if ((flags & 0x100) == 0) {
                    graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(),
                            GameCanvas.width, GameCanvas.height);
                }
                GameCanvas.instance.drawSelection(graphics, alignment, this, item,
                        highlighted);
                item.paint(graphics, alignment);
                graphics.translate(0, itemHeight);
            }
        } else {
            // Flag 4 draws only the selected row, so selectedIndex must point to an item.
            MenuItem selectedItem = (MenuItem) items.elementAt(selectedIndex);
            GameCanvas.instance.drawSelection(graphics, alignment, this, selectedItem, true);
            selectedItem.paint(graphics, alignment);
        }
        // Resets the translation to the screen origin for the scroll bar.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

        int lastIndex;
        // The bar needs flag 0x80, plus either more rows than fit in row mode or content taller
        // than the list in pixel mode.
        if ((flags & 0x80) != 0
                && ((lastIndex = items.lastIndexOf(items.lastElement())) > visibleCount
                && (flags & 0x100) == 0
                || ((totalHeight > listHeight) && ((flags & 0x100) != 0)))) {

            graphics.setColor(0xFFFFFF);
            footerY = listHeight;

            // Track: a white bar 3 pixels wide, 5 pixels from the right edge, running from the
            // list top for listHeight pixels.
            graphics.fillRect(GameCanvas.width - 5,
                    padY + topHeight + bottomHeight, 3,
                    footerY);
            int thumbHeight = 0;
            int thumbY = 0;

            if ((flags & 0x100) != 0) {
                // Example: scrollStep 10, listHeight 200 and totalHeight 600 give a thumb of 4 *
                // 10 * 200 / 400 + 1 = 21; a thumb as tall as the track is cut to three quarters
                // of it.
                thumbHeight = 4 * scrollStep * footerY / (totalHeight - footerY) + 1;
                thumbY = footerY * 3 / 4;
                if (thumbHeight >= footerY) {
                    thumbHeight = thumbY;
                }
                // The thumb travels (200 - 21) * scrollOffset / 400 pixels, so at offset 400 its
                // bottom meets the bottom of the track.
                thumbY = padY + topHeight + bottomHeight
                        + (footerY - thumbHeight) * scrollOffset / (totalHeight - listHeight);
            } else {
                // In item mode, the bar is drawn only when lastIndex is greater than
                // visibleCount.
                thumbHeight = footerY / (lastIndex - visibleCount) + 1;
                // Example: listHeight 200, lastIndex 11 and visibleCount 5 give a thumb of 200 / 6
                // + 1 = 34, and at offset 6 it sits 167 pixels down.
                thumbY = padY + topHeight + bottomHeight
                        + scrollOffset * (footerY - footerY / (lastIndex - visibleCount))
                        / (lastIndex - visibleCount);
            }
            graphics.setColor(0x797979);
            graphics.fillRect(GameCanvas.width - 5, thumbY,
                    3, thumbHeight);
        }
        // Undoes the pixel-mode clip so later drawing covers the whole screen.
        if ((flags & 0x100) != 0) {
            graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        }

        dirty = false;
    }
}
