import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStoreException;

/**
 * A form element drawn on an {@link AppCanvas}. Items are read from a data
 * stream and show text, images, editable values, sliders or record lists.
 */
public class FormItem extends BaseItem implements CommandListener {

    static final String[] weekdayNames =
        {"", "Sunday", "Monday", "Tuesday", "Wednesday",
         "Thursday", "Friday", "Saturday"};
    static final String[] monthNames =
        {"January", "February", "March", "April", "May", "June",
         "July", "August", "September", "October", "November", "December"};
    static final String[] amPmNames = {"AM", "PM"};
    static Hashtable imageCache = new Hashtable();

    static Command acceptCommand = new Command("OK", Command.OK, 1);
    static Command cancelCommand = new Command("Cancel", Command.BACK, 2);

    /**
     * Horizontal position of the item frame.
     */
    int x;

    /**
     * Vertical position of the item on the screen.
     */
    int y;

    /**
     * Width of the item frame.
     */
    int width;

    /**
     * Height of the item frame.
     */
    int height;

    /**
     * Kind of item; selects how it is drawn and edited.
     */
    int type;

    /**
     * Back-reference to the {@link AppCanvas} that owns this item.
     */
    AppCanvas owner;

    /**
     * Text currently shown by the item.
     */
    String text;

    /**
     * Index of the bound value in the globals or the current record; -1 if none.
     */
    int index;

    /**
     * True if the bound value is a global; false if it is a record field.
     */
    boolean fromGlobal;

    /**
     * Packed display format; empty to show the default text.
     */
    String format;

    /**
     * True if the value is only shown: opening the item expands it to scroll through the text.
     */
    boolean readOnly;

    /**
     * True if the item is drawn.
     */
    boolean visible;

    /**
     * Read from the item definition.
     */
    boolean selectable;

    /**
     * Frame layout: colors and font style per state.
     */
    int[] layout;

    /**
     * Total frame inset derived from the layout.
     */
    int padding;

    /**
     * Font used to render the item's text.
     */
    Font font;

    /**
     * Line height, derived from font.
     */
    int lineHeight;

    /**
     * Image id (0 = no image).
     */
    int imageId;

    /**
     * Flags passed on when painting the frame.
     */
    int flags;

    /**
     * True if the image is drawn on the left side of the item.
     */
    boolean imageOnLeft;

    /**
     * True if the text is wrapped over several lines.
     */
    boolean wrap;

    /**
     * Pixel gap between the image and the text.
     */
    int imageGap;

    int maxLength;

    /**
     * Command run after an edit is accepted.
     */
    int afterEditCommand;

    /**
     * Command to run once the current action has finished.
     */
    int pendingCommand;

    int prevIndex;

    int nextIndex;

    /**
     * Text box used to edit long text.
     */
    TextBox textBox;

    /**
     * Text wrapped to the item's width.
     */
    IntStack wrappedLines;

    /**
     * Index of the first displayed line.
     */
    int scrollOffset;

    /**
     * Field label shown above the item while it is edited.
     */
    String label;

    boolean hasPrevious;

    boolean hasNext;

    /**
     * Record store holding the list values (-1 to use the current store).
     */
    int recordRef;

    /**
     * Field index matched against this item's value in the referenced store.
     */
    int itemIndex;

    /**
     * Field index shown from the referenced record.
     */
    int recordIndex;

    /**
     * Record found in the referenced store.
     */
    ItemGroup loadedRecord;

    /**
     * Minimum slider value.
     */
    int minValue;

    /**
     * Maximum slider value.
     */
    int maxValue;

    /**
     * Step size used by the slider.
     */
    int step;

    /**
     * Label drawn at the minimum end of the slider.
     */
    String minLabel;

    /**
     * Label drawn at the maximum end of the slider.
     */
    String maxLabel;

    /**
     * Slider value while the slider is being moved.
     */
    long sliderValue;

    IntStack cachedLines;

    /**
     * Number of list rows (and text lines when not expanded).
     */
    int itemCount;

    /**
     * Horizontal text alignment anchor.
     */
    int alignment;

    /**
     * Height of the expanded area while the item is edited in place; 0 if not expanded.
     */
    int expandedHeight;

    /**
     * Number of visible text lines.
     */
    int visibleCount;

    /**
     * Number of decimals for numeric input; negative values select date/time input.
     */
    int cursorMode;

    /**
     * TextBox constraints.
     */
    int inputMode;

    /**
     * Cursor position in the edit buffer.
     */
    int cursorPos;

    /**
     * Text being edited in place; null when not editing.
     */
    StringBuffer editBuffer;

    int reserved;

    /**
     * Text taken from the text box, waiting to be reopened.
     */
    String pendingText;

    /**
     * Ring buffer of visible records.
     */
    ItemGroup[] items;

    /**
     * Logical index of the first visible record.
     */
    int topIndex;

    /**
     * Logical index of the selected record.
     */
    int selectedIndex;

    /**
     * Number of loaded records.
     */
    int visibleItems;

    /**
     * Table settings: header flag, grid flag, header font style, first column, then column widths.
     */
    int[] tableSettings;

    /**
     * Render this item into the supplied graphics context.
     *
     * @param g       Graphics context
     * @param canvas  owning canvas
     * @param state   frame state index into the layout table
     */
    public void paint(Graphics g, AppCanvas canvas, int state) {
        boolean inlineLabel = (type == 2 || type == 1) && state == 2;
        int right;
        if (inlineLabel) {
            if (label != null && label.length() > 0) {
                int labelHeight = lineHeight + 2 + padding * 2;
                int labelWidth = font.stringWidth(label) + lineHeight + padding * 2;
                owner.pushClip(g);
                owner.paintFrame(g, layout, 2, 0,
                        y - labelHeight + padding, labelWidth,
                        labelHeight, 0);
                g.drawString(label, lineHeight / 2, 1,
                        Graphics.LEFT | Graphics.TOP);
                owner.popClip(g);
            }
            right = owner.paintFrame(g, layout, state, 0, y,
                    176, expandedHeight, 0);
        } else {
            right = owner.paintFrame(g, layout, state, x, y,
                    width, height, flags);
        }

        int textX = 0;
        int textRight = right;
        int base = 2 + state * layout[0];
        int textColor = layout[base + 6];
        int arrowColor = layout[base + 7];

        if (type == 7) {
            // Slider: track, filled part, end marks and the range labels.
            int barY = 0;
            if (minLabel.length() + maxLabel.length() != 0) {
                barY = lineHeight;
            }
            int track;
            int fill;
            int leftEnd;
            int rightEnd;
            switch (state) {
                case 0:
                    track = 0xFFFFFF;
                    fill = 0xFFCC00;
                    leftEnd = 0xFFFFFF;
                    rightEnd = 0xFFFFFF;
                    break;
                case 1:
                    track = 0x316AC5;
                    fill = 0xFFCC00;
                    leftEnd = 0xFFFFFF;
                    rightEnd = 0xFFFFFF;
                    break;
                default:
                    track = 0xE0E0FF;
                    fill = 0xFFCC00;
                    leftEnd = 0xFFFFFF;
                    rightEnd = 0xFFFFFF;
                    break;
            }
            owner.setDimmedColor(g, track);
            g.fillRect(1, barY, right - 1 - 1, 6);
            long filled = (right - 1 - 1) * (sliderValue - minValue) / (maxValue - minValue);
            owner.setDimmedColor(g, fill);
            g.fillRect(1, barY, (int) filled, 6);
            owner.setDimmedColor(g, leftEnd);
            g.fillRect(1, barY, 1, 6);
            owner.setDimmedColor(g, rightEnd);
            g.fillRect(right - 1 - 1, barY, 1, 6);
            owner.setDimmedColor(g, textColor);
            g.drawString(minLabel, 1, 0, Graphics.TOP | Graphics.LEFT);
            g.drawString(maxLabel, right - 1, 0, Graphics.TOP | Graphics.RIGHT);
            return;
        }
        if (type == 4) {
            // Table: one column per field, rows are the loaded records.
            int columnCount = tableSettings.length - 4;
            boolean hasHeader = tableSettings[0] != 0;
            boolean hasGrid = tableSettings[1] != 0;
            int x = 0;
            int firstRow = -tableSettings[0];
            int bottom = 0;
            boolean columnsSkipped = false;
            int column = 0;
            while (column < columnCount) {
                int y = 0;
                if (column != 0 && hasGrid) {
                    owner.setDimmedColor(g, layout[base + 10]);
                    g.drawLine(x, 0, x, bottom);
                    x++;
                }
                boolean skipped = false;
                if (column == tableSettings[3]) {
                    skipped = column != value;
                    column = (int) value;
                }
                int columnWidth = tableSettings[4 + column];
                boolean lastColumn = x + columnWidth >= right - 1;
                ItemGroup entry = null;
                if (state == 2) {
                    if (skipped) {
                        columnsSkipped = true;
                    }
                }
                for (int row = firstRow; row < itemCount; row++) {
                    int background = -1;
                    int foreground = textColor;
                    int formatIndex = column * 2;
                    if (hasGrid && row != firstRow) {
                        owner.setDimmedColor(g, layout[base + 10]);
                        g.drawLine(x, y, x + columnWidth, y);
                        y++;
                    }
                    Font rowFont;
                    if (row == -1) {
                        // header row
                        rowFont = AppCanvas.getFontForStyle(tableSettings[2]);
                        foreground = layout[base + 11];
                        background = layout[base + 12];
                    } else {
                        formatIndex++;
                        rowFont = font;
                        if (topIndex + row == selectedIndex) {
                            foreground = layout[base + 8];
                            background = layout[base + 9];
                        }
                        entry = items[wrapIndex(topIndex + row)];
                        if (entry == null) {
                            break;
                        }
                    }
                    int rowHeight = rowFont.getHeight() + 2 + 2;
                    if (background >= 0) {
                        owner.setDimmedColor(g, background);
                        g.fillRect(x, y, columnWidth, rowHeight);
                    }
                    owner.setDimmedColor(g, foreground);
                    g.setFont(rowFont);
                    owner.drawTextWithCursor(g, x + 5, y + 2,
                            formatValue(null, entry, 0, format, formatIndex),
                            columnWidth - 5 - 5, -1, Graphics.LEFT);
                    y += rowHeight;
                }
                bottom = y;
                if (lastColumn) {
                    break;
                }
                x += columnWidth;
                column++;
            }
            if (state == 2) {
                owner.showScrollArrows(g, false, hasNext, hasPrevious, textColor, arrowColor);
                owner.showScrollArrows(g, true, columnsSkipped,
                        value < columnCount - 1, textColor, arrowColor);
            }
            return;
        }
        if (editBuffer != null) {
            // In-place numeric or date editing with a monospaced digit layout.
            int length = editBuffer.length();
            int x = 0;
            int y = 0;
            int charWidth = font.charWidth('0');
            if (cursorMode >= 0 && cursorPos == 0) {
                g.fillRect(x, y, 2, lineHeight);
                x += 2;
            }
            for (int i = 0; i < length; i++) {
                g.setColor(textColor);
                if (i == cursorPos && cursorMode < 0) {
                    g.setColor(layout[base + 9]);
                    g.fillRect(x, y, charWidth, lineHeight);
                    g.setColor(layout[base + 8]);
                }
                char c = editBuffer.charAt(i);
                if (c == '\n') {
                    x = 0;
                    y += lineHeight;
                } else {
                    g.drawChar(c, x + (charWidth - font.charWidth(c)) / 2, y,
                            Graphics.LEFT | Graphics.TOP);
                    x += charWidth;
                }
                if (i + 1 == cursorPos && cursorMode >= 0) {
                    g.fillRect(x, y, 2, lineHeight);
                    x += 2;
                }
            }
            return;
        }

        Image img = loadImage(imageId);
        int innerHeight = height - 2 * padding;
        if (img != null) {
            int imageWidth = img.getWidth();
            int imageX;
            if (imageOnLeft) {
                imageX = 0;
                textX = imageWidth + imageGap;
            } else {
                imageX = right - imageWidth;
                textRight = imageX - imageGap;
            }
            g.drawImage(img, imageX, Math.max(0, (innerHeight - img.getHeight()) / 2),
                    Graphics.TOP | Graphics.LEFT);
        }
        if (text != null) {
            int textWidth = textRight - textX;
            int textY = 0;
            boolean wrapped = this.wrap;
            if (expandedHeight != 0) {
                wrapped = type != 2;
                visibleCount = Math.max(g.getClipHeight() / lineHeight, 1);
            } else {
                visibleCount = itemCount;
            }
            if (wrapped) {
                boolean rewrapped = false;
                if (wrappedLines == null) {
                    wrappedLines = wrapText(text, font, textWidth);
                    rewrapped = true;
                }
                if (type == 5) {
                    textY = Math.max((innerHeight - wrappedLines.size * lineHeight) / 2, 0);
                }
                if (expandedHeight != 0 && state == 2) {
                    boolean showUp = scrollOffset > 0;
                    boolean showDown = scrollOffset + visibleCount < wrappedLines.size;
                    if (showUp || showDown) {
                        // Leave room for the scroll arrows.
                        textWidth -= 17;
                        if (rewrapped) {
                            wrappedLines = wrapText(text, font, textWidth);
                        }
                        owner.showScrollArrows(g, false, scrollOffset > 0,
                                scrollOffset + visibleCount < wrappedLines.size,
                                textColor, arrowColor);
                    }
                }
                drawWrappedText(g, textX, textY, text, textWidth,
                        wrappedLines, scrollOffset, visibleCount, -1,
                        alignment);
            } else {
                if (type == 5) {
                    textY = Math.max((innerHeight - lineHeight) / 2, 0);
                }
                canvas.drawTextWithCursor(g, textX, textY, text,
                        textWidth, -1, alignment);
            }
        }
        if (type == 2 && state == 2) {
            // Open selection list below the value.
            owner.setDimmedColor(g, layout[base + 10]);
            int offset = height - padding * 2;
            g.drawLine(0, offset, right, offset);
            offset++;
            for (int i = 0; i < visibleItems; i++) {
                int idx = topIndex + i;
                String line = formatValue(null, items[wrapIndex(idx)], 0, format, 0);
                owner.setDimmedColor(g, textColor);
                if (idx == selectedIndex) {
                    owner.setDimmedColor(g, layout[base + 9]);
                    g.fillRect(0, offset, right, lineHeight);
                    owner.setDimmedColor(g, layout[base + 8]);
                }
                canvas.drawTextWithCursor(g, 0, offset, line, right, -1,
                        Graphics.LEFT);
                offset += lineHeight;
            }
            owner.showScrollArrows(g, false, hasNext, hasPrevious, textColor, arrowColor);
        }
    }

    int wrapIndex(int i) {
        return (i % itemCount + itemCount) % itemCount;
    }

    // Handle input dialog command
    public void commandAction(Command c, Displayable d) {
        if (textBox != null &&
            (c == acceptCommand || c == cancelCommand)) {
            Display.getDisplay(AppCanvas.midlet).setCurrent(owner);
            boolean confirm = (c == acceptCommand);

            onAction(false, confirm);
        }
    }

    public void load() {
        wrappedLines = null;
        BaseItem source = this;
        BaseItem[] data = null;
        if (index >= 0) {
            if (fromGlobal) {
                data = AppCanvas.globals;
            } else {
                ItemGroup record = owner.recordStore.current;
                if (record == null) {
                    record = owner.recordStore.createRecord(owner.recordSet);
                }
                if (record != null) {
                    data = record.values;
                }
            }
            if (data != null) {
                source = data[index];
                bind(source);
            }
        } else if (spec != null && spec.active) {
            BaseItem[] currentEntries = null;
            if (owner.recordStore != null &&
                owner.recordStore.current != null) {
                currentEntries = owner.recordStore.current.values;
            }
            DateUtil.evaluate((int) spec.initialValue, this, owner.items,
                    currentEntries, owner.stats);
        }

        // Look up the shown value in another record store.
        if (recordRef >= 0) {
            try {
                VersionedRecordStore store = DateUtil.recordStores[recordRef];
                ItemGroup query = store.createRecord(null);
                query.values[itemIndex].bind(this);
                ItemGroup record = store.search(query, null, false, false, true, true, false,
                        true);
                this.loadedRecord = record;
                if (record == null) {
                    if (type == 1) {
                        FieldSpec field = store.fields[recordIndex];
                        value = field.initialValue;
                        defaultText = field.defaultText;
                    }
                    text = "";
                    return;
                }
                data = record.values;
                source = data[recordIndex];
                if (type == 1) {
                    bind(source);
                }
            } catch (RecordStoreException ex) {
                text = "";
                return;
            }
        }
        if (format != null && format.length() > 0) {
            text = formatPattern(source, data, 0, format, 0);
        } else {
            text = defaultText;
        }
        switch (type) {
            case 2:
                if (recordRef >= 0) {
                    break;
                }
            case 4:
                fillItems(owner.recordStore, owner.recordStore.current);
                break;
            case 3:
                imageId = (value != 0L ? 1 : 0) - 7;
                break;
            case 7:
                sliderValue = value;
                break;
            default:
                break;
        }
    }

    void fillItems(VersionedRecordStore store, ItemGroup current) {
        // Fill value list items by collecting a buffer of records around
        // the selected record.
        items = new ItemGroup[itemCount];
        try {
            hasPrevious = false;
            hasNext = false;
            if (current == null || !current.matches(owner.recordSet)) {
                current = store.findEdge(true, owner.recordSet);
            }
            if (current == null) {
                return;
            }
            topIndex = 0;
            selectedIndex = 0;
            ItemGroup next = current;
            visibleItems = 0;
            while (visibleItems < itemCount && next != null) {
                items[visibleItems] = next;
                next = store.seek(next, true, true, owner.recordSet, false, false);
                visibleItems++;
            }

            // Fill remaining slots with earlier records.
            while (visibleItems < itemCount &&
                   advance(store, false)) {
                visibleItems++;
            }
            hasPrevious = false;
            hasNext = false;
            int firstIndex = wrapIndex(topIndex - 1);
            int lastIndex = wrapIndex(topIndex);
            if (items[firstIndex] != null) {
                hasPrevious = store.seek(items[firstIndex], true, true,
                        owner.recordSet, true, false) != null;
                hasNext = store.seek(items[lastIndex], false, true,
                        owner.recordSet, true, false) != null;
            }
        } catch (Throwable t) {
        }
    }

    boolean advance(VersionedRecordStore store, boolean forward) {
        int top = topIndex;
        if (forward) {
            top--;
        }
        int slot = top % items.length;
        if (slot < 0) {
            slot += items.length;
        }
        if (items[slot] == null) {
            return false;
        }
        ItemGroup next = null;
        boolean more = false;
        try {
            next = store.seek(items[slot], forward, true, owner.recordSet,
                    false, false);
            more = store.seek(next, forward, true, owner.recordSet,
                    true, false) != null;
        } catch (Throwable ex) {
        }

        if (next == null) {
            return false;
        }
        int target;
        if (forward) {
            hasNext = true;
            hasPrevious = more;
            target = slot + 1;
            topIndex++;
        } else {
            hasNext = more;
            hasPrevious = true;
            target = slot + items.length - 1;
            topIndex--;
        }
        items[target % items.length] = next;
        return true;
    }

    void save() {
        if (index >= 0) {
            if (fromGlobal) {
                AppCanvas.globals[index].bind(this);
            } else {
                ItemGroup tmp = owner.recordStore.current;
                if (tmp != null) {
                    tmp.values[index].bind(this);
                    tmp.modified = true;
                }
            }
        }
    }

    boolean validate(String text, long value) {
        if (spec == null) {
            return false;
        }
        String message = spec.validate(this, text, value);
        if (message != null) {
            owner.showDialog(message, 0, "Continue", -1, "Cancel", -2, false,
                    false);
            return true;
        }

        return false;
    }

    void openTextEditor(String text) {
        try {
            textBox = new TextBox(label, text, 8000, inputMode);
            textBox.addCommand(acceptCommand);
            textBox.addCommand(cancelCommand);
            textBox.setCommandListener(this);
            AppCanvas.midlet.show(textBox);
        } catch (Exception ex) {
            // Fallback when the text box cannot be created.
            owner.showDialog(
                    "The text is too long to edit\n\n" + text, 0, "OK", 0, null,
                    0, false, false);
        }
    }

    public boolean flushPendingText() {
        if (pendingText != null) {
            String text = pendingText;
            pendingText = null;
            openTextEditor(text);
        }
        return false;
    }

    public boolean onAction(boolean opening, boolean accepted) {
        pendingCommand = 0;
        boolean consumed = onCommit(opening, accepted);
        owner.runCommand(pendingCommand);
        pendingCommand = 0;
        return consumed;
    }

    void setScrollPosition(int expandedHeight) {
        this.expandedHeight = expandedHeight;
        int top = y % 220;
        if (top + expandedHeight > owner.contentHeight) {
            int overflow = top + expandedHeight - owner.contentHeight;
            owner.scrollOffset = overflow;
            top -= overflow;
        }
        if (label != null && label.length() > 0) {
            int labelTop = top - (lineHeight + 2 + padding);
            if (labelTop < 0) {
                owner.scrollOffset += labelTop;
            }
        }
    }

    boolean onCommit(boolean opening, boolean accepted) {
        if (type == 7) {
            if (!opening && accepted) {
                if (value != sliderValue) {
                    if (validate("", sliderValue)) {
                        return true;
                    }
                    value = sliderValue;
                    save();
                    owner.updateSelection(this);
                }
                pendingCommand = afterEditCommand;
            } else {
                sliderValue = value;
            }
            return opening;
        }
        if (type != 4 && (type != 2 || recordRef != -1)) {
            if (type == 2) {
                // Selection list from another record store.
                if (opening) {
                    fillItems(DateUtil.recordStores[recordRef], loadedRecord);
                    setScrollPosition(height + lineHeight * visibleItems);
                } else {
                    if (accepted) {
                        bind(items[wrapIndex(selectedIndex)].values[itemIndex]);
                        save();
                        owner.updateSelection(null);
                        pendingCommand = afterEditCommand;
                    }
                    owner.scrollOffset = 0;
                }
                return opening;
            }
            if (type == 1) {
                owner.scrollOffset = 0;
                if (readOnly && !opening || spec == null ||
                    index >= 0 && !fromGlobal &&
                    (owner.recordStore == null || owner.recordStore.current == null)) {
                    if (readOnly && !opening) {
                        wrappedLines = null;
                        scrollOffset = 0;
                    }
                    return false;
                }
                BaseItem[] entries;
                if (index >= 0) {
                    if (fromGlobal) {
                        entries = AppCanvas.globals;
                    } else {
                        entries = owner.recordStore.current.values;
                    }
                } else {
                    entries = null;
                }
                if (!opening) {
                    if (accepted) {
                        long newValue = 0L;
                        String input;
                        if (spec.kind == 0) {
                            input = textBox.getString();
                            pendingText = input;
                            textBox = null;
                        } else {
                            input = new String(editBuffer);
                            if (cursorMode >= 0) {
                                newValue = parseFixedPoint(input, cursorMode, 0L);
                            } else {
                                boolean hasDate = cursorMode == -1 || cursorMode == -3;
                                boolean hasTime = cursorMode == -2 || cursorMode == -3;
                                newValue = parseDateTime(input, 0, hasDate, hasTime, true);
                                if (newValue == Long.MIN_VALUE) {
                                    owner.showDialog(input + " is not a valid date", 0,
                                            "Continue", -1,
                                            "Cancel", -2, false,
                                            false);
                                    return true;
                                }
                            }
                        }
                        if (validate(input, newValue)) {
                            return true;
                        }
                        save();
                        pendingCommand = afterEditCommand;
                    } else if (readOnly) {
                        wrappedLines = null;
                    }
                    pendingText = null;
                    editBuffer = null;
                    owner.updateSelection(null);
                    return false;
                }
                if (spec.kind != 1) {
                    if (spec.kind != 0) {
                        // Start in-place numeric or date editing.
                        String current = formatPattern(this, entries, 0, format, 1);
                        if (current.compareTo("0") == 0) {
                            current = "";
                        }
                        editBuffer = new StringBuffer(current);
                        wrappedLines = null;
                        cursorPos = cursorMode >= 0 ? 1 : 0;
                        if (cursorMode >= 0 &&
                            (editBuffer.length() == 0 ||
                             editBuffer.charAt(0) != '-')) {
                            editBuffer.insert(0, ' ');
                            cursorPos = 1;
                        }
                        if (spec.kind == 3) {
                            cursorPos = editBuffer.length();
                        }
                        setScrollPosition(lineHeight *
                                          ((cursorMode == -3 ? 1 : 0) + 1) +
                                          padding * 2);
                        return true;
                    }
                    if (readOnly) {
                        // Expand the item to show the whole text.
                        scrollOffset = 0;
                        wrappedLines = null;
                        int available = owner.contentHeight;
                        if (label != null && label.length() > 0) {
                            available -= lineHeight + 2 + padding;
                        }
                        setScrollPosition(available);
                        return true;
                    }
                    openTextEditor(defaultText);
                    return false;
                }
            }
            if (!opening) {
                editBuffer = null;
                return false;
            }
            if (type == 5) {
                pendingCommand = afterEditCommand;
                return false;
            }
            if (type != 3 && type != 1) {
                return false;
            }
            // Toggle the value.
            if (value == 0L) {
                value = 1L;
                imageId = -6;
            } else {
                value = 0L;
                imageId = -7;
            }
            if (type == 1) {
                imageId = 0;
            }
            save();
            owner.updateSelection(null);
            pendingCommand = afterEditCommand;
            return false;
        }

        // Lists over the current record store.
        owner.scrollOffset = 0;
        if (!opening) {
            if (accepted) {
                ItemGroup entry = items[wrapIndex(selectedIndex)];
                if (entry != owner.recordStore.current) {
                    if (owner.saveRecords()) {
                        owner.recordStore.setCurrent(entry);
                        owner.updateSelection(type == 2 ? null : this);
                    } else {
                        accepted = false;
                    }
                }
                if (accepted) {
                    pendingCommand = afterEditCommand;
                }
            }
            if (!accepted) {
                fillItems(owner.recordStore, owner.recordStore.current);
            }
        } else if (type == 2) {
            setScrollPosition(height + lineHeight * visibleItems);
        }
        return opening;
    }

    public boolean handleKeyEvent(int keyCode, int action) {
        boolean changed = action == Canvas.FIRE;
        switch (type) {
            case 1:
                if (readOnly) {
                    if (action == Canvas.UP) {
                        scrollOffset--;
                    } else if (action == Canvas.DOWN) {
                        scrollOffset++;
                    }
                    scrollOffset = Math.min(scrollOffset,
                            wrappedLines.size - visibleCount);
                    scrollOffset = Math.max(scrollOffset, 0);
                    break;
                }
                if (cursorMode >= 0) {
                    if (keyCode >= '0' && keyCode <= '9') {
                        editBuffer.insert(cursorPos, (char) keyCode);
                        cursorPos++;
                        return true;
                    }
                    if (keyCode != '*' && keyCode != '+' && keyCode != '-') {
                        if (keyCode == '.' && cursorMode > 0) {
                            // Move the decimal point to the cursor.
                            for (int i = editBuffer.length() - 1; i >= 0; i--) {
                                if (editBuffer.charAt(i) == '.') {
                                    editBuffer.deleteCharAt(i);
                                    if (i < cursorPos) {
                                        cursorPos--;
                                    }
                                    break;
                                }
                            }
                            editBuffer.insert(cursorPos, '.');
                            cursorPos++;
                            return true;
                        }
                        if (keyCode == '#' && cursorPos > 1) {
                            char previousChar = editBuffer.charAt(cursorPos - 1);
                            if (previousChar >= '0' && previousChar <= '9') {
                                editBuffer.deleteCharAt(cursorPos - 1);
                                cursorPos--;
                                return true;
                            }
                            action = Canvas.LEFT;
                        }
                        if ((action == Canvas.LEFT || action == Canvas.UP) && cursorPos > 1) {
                            cursorPos--;
                            break;
                        }
                        if ((action == Canvas.RIGHT || action == Canvas.DOWN) && cursorPos < editBuffer.length()) {
                            cursorPos++;
                        }
                        break;
                    }
                    // Sign keys.
                    char sign;
                    if (keyCode == '-') {
                        sign = '-';
                    } else if (keyCode == '+') {
                        sign = ' ';
                    } else if (editBuffer.charAt(0) == '-') {
                        sign = ' ';
                    } else {
                        sign = '-';
                    }
                    editBuffer.setCharAt(0, sign);
                    return true;
                }
                // Date/time input overwrites digits in place.
                if (keyCode >= '0' && keyCode <= '9') {
                    editBuffer.setCharAt(cursorPos, (char) keyCode);
                    action = Canvas.RIGHT;
                    changed = false;
                }
                int direction;
                if (action == Canvas.RIGHT || action == Canvas.DOWN) {
                    direction = 1;
                } else if (action == Canvas.LEFT || action == Canvas.UP) {
                    direction = -1;
                } else {
                    break;
                }
                for (int i = cursorPos + direction; i >= 0 &&
                     i < editBuffer.length(); i += direction) {
                    if (Character.isDigit(editBuffer.charAt(i))) {
                        cursorPos = i;
                        break;
                    }
                }
                break;
            case 2:
            case 4:
                VersionedRecordStore store;
                if (type != 4 && recordRef != -1) {
                    store = DateUtil.recordStores[recordRef];
                } else {
                    store = owner.recordStore;
                    if (type == 4) {
                        if (action == Canvas.LEFT && value > tableSettings[3]) {
                            value -= 1L;
                        } else if (action == Canvas.RIGHT && value < tableSettings.length - 4 - 1) {
                            value += 1L;
                        }
                    }
                }
                if (action == Canvas.UP) {
                    if (selectedIndex == topIndex) {
                        advance(store, false);
                    }
                    if (selectedIndex > topIndex) {
                        if (items[wrapIndex(selectedIndex - 1)] != null) {
                            selectedIndex--;
                        }
                    }
                    break;
                }
                if (action == Canvas.DOWN) {
                    if (selectedIndex == topIndex + itemCount - 1) {
                        advance(store, true);
                    }
                    if (selectedIndex < topIndex + itemCount - 1) {
                        if (items[wrapIndex(selectedIndex + 1)] != null) {
                            selectedIndex++;
                        }
                    }
                }
                break;
            case 7:
                if (action == Canvas.LEFT && sliderValue > minValue) {
                    sliderValue = Math.max(sliderValue - step, minValue);
                    break;
                }
                if (action == Canvas.RIGHT && sliderValue < maxValue) {
                    sliderValue = Math.min(sliderValue + step, maxValue);
                }
                break;
            default:
                break;
        }
        if (changed) {
            return onAction(false, true);
        }
        return !changed;
    }

    public static int packColor(int r, int g, int b) {
        return (r << 16) + (g << 8) + b;
    }

    /**
     * Reads an int array from the stream, or when the stream has none, from
     * a packed base-36 string in which each entry is prefixed by its length.
     */
    static int[] readLayout(DataInputStream in, String packed)
            throws Exception {
        if (in != null && in.readBoolean()) {
            return VersionedRecordStore.readIntArray(in);
        }
        int pos = 0;
        int count = 0;
        int[] values = null;
        for (int i = -1; i < count; i++) {
            char length = packed.charAt(pos);
            int number = Integer.parseInt(packed.substring(pos + 1, pos + length), 36);
            pos += length;
            if (i == -1) {
                count = number;
                values = new int[number];
            } else {
                values[i] = number;
            }
        }
        return values;
    }

    public static String formatLong(long value, String format) {
        BaseItem item = new BaseItem();
        item.value = value;
        return formatPattern(item, null, 0, format, 0);
    }

    public static String formatValue(BaseItem item, ItemGroup group, int index,
            String format, int patternIndex) {
        return formatPattern(item, group != null ? group.values : null, index,
                format, patternIndex);
    }

    public static String formatPattern(BaseItem item, BaseItem[] entries,
            int index, String format, int patternIndex) {
        if (patternIndex >= format.charAt(0)) {
            return null;
        }

        int offset = format.charAt(patternIndex + 1);
        char count = format.charAt(offset++);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < count; i++) {
            char kind = format.charAt(offset++);
            if (kind == 0) {
                // literal text
                char length = format.charAt(offset++);
                buffer.append(format.substring(offset, offset + length));
                offset += length;
            } else if (kind == 4) {
                buffer.append(index);
            } else {
                short fieldIndex = (short) format.charAt(offset++);
                char maxLength = format.charAt(offset++);
                long fieldValue;
                switch (fieldIndex) {
                    case -3:
                        fieldValue = item.spec.startValue;
                        break;
                    case -2:
                        fieldValue = item.spec.endValue;
                        break;
                    case -1:
                        fieldValue = item.value;
                        break;
                    default:
                        if (entries == null) {
                            return "";
                        }
                        fieldValue = entries[fieldIndex].value;
                        break;
                }
                String value = "";
                StringBuffer sb = new StringBuffer(30);
                switch (kind) {
                    case 3:
                        value = fieldIndex >= 0 ? entries[fieldIndex].defaultText : item.defaultText;
                        break;
                    case 6:
                        {
                            Calendar c = null;
                            if (fieldValue != Long.MIN_VALUE) {
                                DateUtil.setTime(fieldValue, 1);
                                c = DateUtil.calendar;
                            }
                            char segments = format.charAt(offset++);
                            for (int j = 0; j < segments; j++) {
                                char code = format.charAt(offset++);
                                if (code == 0) {
                                    sb.append(format.charAt(offset++));
                                } else if (c != null) {
                                    // 0x0F: calendar field
                                    // 0x10: keep the last two digits
                                    // 0x20: zero-pad numbers below 10
                                    // 0xC0: number, weekday, month or am/pm name
                                    // 0x100: abbreviate names to three letters
                                    int field = code & 0xF;
                                    int fieldNumber = c.get(field);
                                    if ((code & 0x10) != 0) {
                                        fieldNumber %= 100;
                                    }
                                    String v = null;
                                    switch (code & 0xC0) {
                                        case 0:
                                            if (field == Calendar.MONTH) {
                                                fieldNumber++;
                                            }
                                            if ((code & 0x20) != 0 && fieldNumber < 10) {
                                                sb.append('0');
                                            }
                                            v = Integer.toString(fieldNumber);
                                            break;
                                        case 0x40:
                                            v = weekdayNames[fieldNumber];
                                            break;
                                        case 0x80:
                                            v = monthNames[fieldNumber];
                                            break;
                                        case 0xC0:
                                            v = amPmNames[fieldNumber];
                                            break;
                                        default:
                                            break;
                                    }
                                    if ((code & 0x100) != 0 && v.length() > 3) {
                                        v = v.substring(0, 3);
                                    }
                                    sb.append(v);
                                }
                            }
                            if (c != null) {
                                value = sb.toString();
                            } else {
                                value = "";
                            }
                            break;
                        }
                    case 8:
                        {
                            // text for non-zero values, then text for zero
                            char trueLength = format.charAt(offset++);
                            if (fieldValue != 0L) {
                                value = format.substring(offset, offset + trueLength);
                            }
                            offset += trueLength;
                            char falseLength = format.charAt(offset++);
                            if (fieldValue == 0L) {
                                value = format.substring(offset, offset + falseLength);
                            }
                            offset += falseLength;
                            break;
                        }
                    default:
                        {
                            if (kind != 1 && kind != 7) {
                                break;
                            }
                            short scale = (short) format.charAt(offset++);
                            short decimals = (short) format.charAt(offset++);
                            boolean trimZeros = format.charAt(offset++) != 0;
                            String suffix = null;
                            int affixIndex = 0;
                            if (fieldValue < 0L) {
                                fieldValue = -fieldValue;
                                affixIndex = 2;
                                if (kind != 7) {
                                    sb.append('-');
                                }
                            }
                            if (kind == 7) {
                                // prefix and suffix for positive, then for negative values
                                for (int j = 0; j < 4; j++) {
                                    char length = format.charAt(offset++);
                                    if (length > 0) {
                                        String affix = format.substring(offset, offset + length);
                                        if (j == affixIndex) {
                                            sb.append(affix);
                                        } else if (j == affixIndex + 1) {
                                            suffix = affix;
                                        }
                                        offset += length;
                                    }
                                }
                            }
                            long divisor = 1L;
                            for (int j = 0; j < scale; j++) {
                                divisor *= 10L;
                            }
                            long fraction = fieldValue % divisor;
                            long whole = fieldValue / divisor;
                            long digits = fraction + divisor;
                            boolean showDot = scale + decimals > 0;
                            if (decimals < 0) {
                                while (++decimals <= 0) {
                                    if (trimZeros && digits % 10L != 0L) {
                                        showDot = true;
                                        break;
                                    }
                                    digits /= 10L;
                                }
                            } else {
                                while (decimals-- > 0) {
                                    digits *= 10L;
                                }
                            }
                            sb.append(whole);
                            if (showDot) {
                                sb.append('.');
                                String digitText = Long.toString(digits);
                                sb.append(digitText.substring(1, digitText.length()));
                            }
                            if (suffix != null) {
                                sb.append(suffix);
                            }
                            value = sb.toString();
                            break;
                        }
                }

                if (maxLength > 0 && value.length() > maxLength) {
                    value = value.substring(0, maxLength);
                }
                buffer.append(value);
            }
        }
        return buffer.toString();
    }

    static void drawWrappedText(Graphics graphics, int x, int y, String text,
            int width, IntStack lineOffsets, int startLine, int lineCount,
            int cursorPosition, int alignment) {
        Font font = graphics.getFont();
        int lastLine = startLine + lineCount;
        if (lastLine > lineOffsets.size) {
            lastLine = lineOffsets.size;
        }
        int anchorX = x;
        if (alignment == Graphics.RIGHT) {
            anchorX += width;
        } else if (alignment == Graphics.HCENTER) {
            anchorX += width / 2;
        }
        int startOffset = 0;
        if (lineOffsets.size != 0) {
            startOffset = lineOffsets.data[startLine];
        }

        for (int i = startLine; i < lastLine; ++i) {
            int endOffset = i == lineOffsets.size - 1 ? text.length()
                    : lineOffsets.data[i + 1];
            int rtrim = endOffset;
            while (rtrim > startOffset) {
                char trimmed = text.charAt(rtrim - 1);
                if (trimmed != '\n' && trimmed != '\r' && trimmed != '\t' &&
                    trimmed != ' ') {
                    break;
                }
                --rtrim;
            }
            if (rtrim > startOffset) {
                graphics.drawSubstring(text, startOffset, rtrim - startOffset,
                        anchorX, y, alignment | Graphics.TOP);
            }
            if (cursorPosition >= startOffset &&
                cursorPosition < endOffset) {
                int cursorX = x;
                for (int k = startOffset; k < cursorPosition; ++k) {
                    cursorX += font.charWidth(text.charAt(k));
                }
                graphics.drawLine(cursorX - 1, y, cursorX - 1,
                        y + font.getHeight());
                graphics.drawLine(cursorX, y, cursorX,
                        y + font.getHeight());
            }
            y += font.getHeight();
            startOffset = endOffset;
        }
    }

    static IntStack wrapText(String text, Font font, int maxWidth) {
        IntStack lineOffsets = new IntStack();
        lineOffsets.size = 0;
        if (text != null) {
            int length = text.length();
            int lineWidth = 0;
            int lineStart = 0;
            int lastBreak = -1;
            int wordWidth = 0;
            for (int i = 0; i < length; ++i) {
                char letter = text.charAt(i);
                int charWidth = font.charWidth(letter);
                lineWidth += charWidth;
                if (letter == ' ' || letter == '\t' ||
                    letter == '\n' ||
                    letter == '\r') {
                    wordWidth = 0;
                    lastBreak = i;
                } else {
                    wordWidth += charWidth;
                }

                if (lineWidth > maxWidth || letter == '\n' ||
                    letter == '\r') {
                    lineOffsets.push(lineStart);
                    if (lastBreak == i) {
                        if (i < length - 1 && letter == '\r' &&
                            text.charAt(i + 1) == '\n') {
                            ++i;
                        }
                        lineStart = i + 1;
                        lineWidth = 0;
                        lastBreak = -1;
                    } else if (lastBreak == -1) {
                        lineStart = i;
                        lineWidth = charWidth;
                        lastBreak = -1;
                    } else {
                        lineStart = lastBreak + 1;
                        lineWidth = wordWidth;
                        lastBreak = -1;
                    }
                    wordWidth = 0;
                }
            }

            if (lineStart < length) {
                lineOffsets.push(lineStart);
            }
            return lineOffsets;
        } else {
            return lineOffsets;
        }
    }

    static Image loadImage(int imageId) {
        if (imageId == 0) {
            return null;
        }

        // cached images
        String path = "/img/" + imageId + ".png";
        if (imageCache.containsKey(path)) {
            return (Image) imageCache.get(path);
        } else {
            Image image = null;
            try {
                image = Image.createImage(path);
                if (image != null) {
                    imageCache.put(path, image);
                }
            } catch (IOException io) {
            }
            return image;
        }
    }

    public static long parseFixedPoint(String text, int fraction,
            long defaultValue) {
        text = text.trim();
        if (text.length() == 0) {
            return defaultValue;
        }
        int dot = text.indexOf('.');
        int len = text.length();
        if (dot < 0) {
            dot = len;
        }

        String decStr = text.substring(0, dot);
        int pos = dot + 1;
        for (int i = 0; i < fraction; i++) {
            if (pos < len) {
                char digit = text.charAt(pos);
                if (digit > '9' || digit < '0') {
                    return defaultValue;
                }
                decStr += digit;
            } else {
                decStr += '0';
            }
            pos++;
        }
        try {
            return Long.parseLong(decStr);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public static long parseDateTime(String text, int format,
            boolean hasDate, boolean hasTime, boolean isInputFromUI) {
        int year = 1970;
        int month = 1;
        int day = 1;
        int hour = 0;
        int minute = 0;
        int second = 0;

        StringBuffer temp = new StringBuffer(text);
        if (hasDate) {
            int n1 = readNumber(temp);
            int n2 = readNumber(temp);
            int n3 = readNumber(temp);
            switch (format) {
                case 0:
                    day = n1;
                    month = n2;
                    year = n3;
                    break;

                case 1:
                    month = n1;
                    day = n2;
                    year = n3;
                    break;

                default:
                    year = n1;
                    month = n2;
                    day = n3;
                    break;
            }
        }
        if (hasTime) {
            hour = readNumber(temp);
            minute = readNumber(temp);
            second = readNumber(temp);
        }

        // Reject dates and times that do not exist.
        if (isInputFromUI && (hour < 0 || hour >= 24 || minute < 0 || minute >= 60 || second < 0 ||
                              second >= 60 || year < 1901 || year > 9999 || month < 1 || month > 12 ||
                              day < 1 || day > daysInMonth(year, month))) {
            return Long.MIN_VALUE;
        }

        // Gregorian date to days since 1970-01-01, then to milliseconds.
        int a = (14 - month) / 12;
        int y = year + 4800 - a;
        long value = day + (((153 * (month + 12 * a - 3) + 2) / 5) + 365 * y + (y / 4) -
                            (y / 100) + (y / 400) - 32045) -
                     2440588;
        value = value * 24 + hour;
        value = value * 60 + minute;
        value = value * 60 + second;
        value = value * 1000;
        return value;
    }

    static int readNumber(StringBuffer in) {
        int number = 0;
        int len = in.length();
        int i;
        boolean found = false;
        for (i = 0; i < len; ++i) {
            char ch = in.charAt(i);
            if (ch >= '0' && ch <= '9') {
                number = number * 10 + (ch - '0');
                found = true;
            } else if (found) {
                break;
            }
        }
        if (i > 0) {
            in.delete(0, i);
        }
        return number;
    }

    static int daysInMonth(int year, int monthOfYear) {
        switch (monthOfYear) {
            case 2:
                int days = 28;
                if (year % 4 == 0 &&
                    (year % 100 != 0 || year % 400 == 0)) {
                    ++days;
                }
                return days;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 31;
        }
    }

    public FormItem(AppCanvas owner, DataInputStream in)
            throws Exception {
        this.owner = owner;
        type = in.readInt();
        x = in.readInt();
        y = in.readInt();
        width = in.readInt();
        height = in.readInt();
        nextIndex = in.readInt();
        prevIndex = in.readInt();
        readOnly = in.readBoolean();
        selectable = in.readBoolean();
        wrap = in.readBoolean();
        visible = in.readBoolean();
        imageId = in.readInt();
        flags = in.readInt();
        imageOnLeft = in.readBoolean();
        imageGap = in.readShort();
        itemCount = in.readInt();
        alignment = in.readByte();

        index = in.readInt();
        fromGlobal = in.readBoolean();
        recordRef = in.readInt();
        itemIndex = in.readInt();
        recordIndex = in.readInt();
        label = in.readUTF();
        afterEditCommand = in.readInt();

        format = in.readUTF();
        visibleCount = itemCount;
        if (index == -1) {
            switch (type) {
                case 0:
                case 5:
                    defaultText = in.readUTF();
                    break;
                case 1:
                    spec = new FieldSpec(in);
                    defaultText = spec.defaultText;
                    value = spec.initialValue;
                    break;
                case 7:
                    value = BaseItem.readValue(in);
                    break;
                default:
                    break;
            }
        } else if (fromGlobal) {
            spec = AppCanvas.globals[index].spec;
        } else if (owner.recordStore != null) {
            spec = owner.recordStore.fields[index];
        }
        cursorMode = in.readByte();
        inputMode = in.readInt();

        String pack = null;
        switch (type) {
            case 0:
                pack = "\u000315\u0002d\u0003-1\u0003-1\u00020\u0003-1\u00020\u0003-1\u00020\u00020\u0003-1\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934\u0003-1\u00020\u0003-1\u00020\u0003-1\u00020\u00061xex1\u0003-1\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934\u0003-1\u00020\u0003-1\u00020\u0003-1\u00020\u00061xex1\u0003-1\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934";
                break;
            case 1:
                pack = "\u000315\u0002d\u0003-1\u000650i2o\u00021\u0003-1\u00020\u0003-1\u00020\u00020\u00069zldr\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934\u00061xex1\u00021\u0003-1\u00020\u0003-1\u00020\u00020\u00068npj3\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934\u00061xex1\u00021\u0003-1\u00020\u0003-1\u00020\u00020\u00069zldr\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934";
                break;
            case 2:
                pack = "\u000315\u0002d\u0003-1\u000650i2o\u00021\u0003-1\u00020\u0003-1\u00020\u00020\u00069zldr\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934\u00061xex1\u00021\u0003-1\u00020\u0003-1\u00020\u00020\u00068npj3\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934\u00061xex1\u00021\u0003-1\u00020\u0003-1\u00020\u00020\u00069zldr\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934";
                break;
            case 3:
                pack = "\u000315\u0002d\u0003-1\u000650i2o\u00021\u0003-1\u00020\u0003-1\u00020\u00020\u00069zldr\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934\u00061xex1\u00021\u0003-1\u00020\u0003-1\u00020\u00020\u00068npj3\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934\u00061xex1\u00021\u0003-1\u00020\u0003-1\u00020\u00020\u00069zldr\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934";
                break;
            case 4:
                pack = "\u000315\u0002d\u0003-1\u000650i2o\u00021\u0003-1\u00020\u0003-1\u00020\u00020\u00069zldr\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934\u00061xex1\u00021\u0003-1\u00020\u0003-1\u00020\u00020\u00068npj3\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934\u00061xex1\u00021\u0003-1\u00020\u0003-1\u00020\u00020\u00069zldr\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934";
                break;
            case 5:
                pack = "\u000315\u0002d\u0003-1\u000650i2o\u00021\u0003-1\u00020\u0003-1\u00020\u00020\u00069zldr\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934\u00061xex1\u00021\u0003-1\u00020\u0003-1\u00020\u00020\u00068npj3\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934\u00061xex1\u00021\u0003-1\u00020\u0003-1\u00020\u00020\u00069zldr\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934";
                break;
            case 6:
                pack = "\u000315\u0002d\u0003-1\u0003-1\u00020\u0003-1\u00020\u0003-1\u00020\u00020\u0003-1\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934\u0003-1\u00020\u0003-1\u00020\u0003-1\u00020\u00061xex1\u0003-1\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934\u0003-1\u00020\u0003-1\u00020\u0003-1\u00020\u00061xex1\u0003-1\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934";
                break;
            case 7:
                pack = "\u000315\u0002d\u0003-1\u000650i2o\u00021\u0003-1\u00020\u0003-1\u00020\u00020\u00069zldr\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934\u00061xex1\u00021\u0003-1\u00020\u0003-1\u00020\u00020\u00068npj3\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934\u00061xex1\u00021\u0003-1\u00020\u0003-1\u00020\u00020\u00069zldr\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934";
                break;
            case 8:
                pack = "\u000315\u0002d\u0003-1\u0003-1\u00020\u0003-1\u00020\u0003-1\u00020\u00020\u0003-1\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934\u0003-1\u00020\u0003-1\u00020\u0003-1\u00020\u00061xex1\u0003-1\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934\u0003-1\u00020\u0003-1\u00020\u0003-1\u00020\u00061xex1\u0003-1\u00069zldr\u00061xex1\u00067ir40\u00069zldr\u00062i934";
                break;
            default:
                break;
        }
        layout = readLayout(in, pack);
        if (type == 7) {
            minValue = in.readInt();
            maxValue = in.readInt();
            step = in.readInt();
            minLabel = in.readUTF();
            maxLabel = in.readUTF();
        } else if (type == 4 || type == 2 && recordRef == -1) {
            if (type == 4) {
                tableSettings = VersionedRecordStore.readIntArray(in);
                value = tableSettings[3];
            }
            fillItems(owner.recordStore,
                    owner.recordStore.current);
        }

        padding = AppCanvas.sumFrameInsets(layout);
        font = AppCanvas.getFontForStyle(layout[1]);
        lineHeight = font.getHeight();
        text = "";
    }
}
