/*
 * Drives the order form of the first list record with simulated key presses, and checks what each
 * item kind shows and what it stores. Each test starts from the initial data through order() or
 * start(). It moves focus with select() or the arrow keys, then reads both the item's shown text
 * and the record field underneath, whose index differs from the item index. In-place edits fill
 * editBuffer and the soft keys accept or cancel them; a refused value opens a dialog and leaves
 * editing on. The last three tests call FormItem's static formatting, parsing and wrapping helpers
 * directly, without a form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** the form jobs: every item kind shows and edits its value, keys as the user presses them */
public class FormsTest extends MidletTest {

    /**
     * Item indices on the order page; DOWN steps through these in order, for example two presses
     * go from CUSTOMER to PRICE.
     */
    static final int CUSTOMER = 2, QUANTITY = 4, PRICE = 6, DUE = 8, DELIVERY = 10, CREATED = 12, PAID = 14,
            GIFT = 16, PRIORITY = 18, PRODUCT = 20, TOTAL = 22, TERMS = 23, SAVE = 24;

    /** the order page of Alice */
    static AppCanvas order() throws Exception {
        // Step 0 of the list script opens the current record, Alice, on the order page.
        return run(start(), RecordsTest.LIST, 0);
    }

    /**
     * Reads the stored field, not the item; field numbers differ from item numbers, for example
     * QUANTITY (item 4) is field 2 and DUE (item 8) is field 6.
     */
    static long field(AppCanvas page, int field) {
        return page.recordStore.current.values[field].value;
    }

    @Test
    public void upAndDownMoveOverFocusableItemsAndScreenPages() throws Exception {
        AppCanvas order = order();
        assertEquals(CUSTOMER, order.selectedItem);
        keys(order, DOWN, DOWN);
        assertEquals(PRICE, order.selectedItem);
        // Six more presses pass DUE, DELIVERY, CREATED, PAID and GIFT to reach PRIORITY, which
        // lies on the second screen page, so scrollPage becomes 1.
        keys(order, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(PRIORITY, order.selectedItem);
        assertEquals(1, order.scrollPage);
        keys(order, DOWN, DOWN);
        assertEquals("the computed total is skipped", TERMS, order.selectedItem);
        // Three UP presses go to PRODUCT, PRIORITY and then GIFT, which is back on screen page 0.
        keys(order, UP, UP, UP);
        assertEquals(GIFT, order.selectedItem);
        assertEquals(0, order.scrollPage);
    }

    @Test
    public void textFieldOpensATextBoxAndARefusedTextCanBeTypedAgain() throws Exception {
        AppCanvas order = order();
        select(order, CUSTOMER);
        keys(order, FIRE);
        assertEquals("Alice", ((TextBox) current()).getString());
        // Cancelling the text box drops the typed Zed and keeps the shown text.
        close(order.items[CUSTOMER], "Zed", FormItem.cancelCommand);
        assertEquals("Alice", order.items[CUSTOMER].text);

        // An empty name is refused; the dialog's left soft key shows the text box again, so
        // close() can type into it a second time.
        type(order, CUSTOMER, "");
        assertEquals("Enter 1 to 30 characters", order.dialogText);
        keys(order, LEFT_SOFT);
        close(order.items[CUSTOMER], "Ann", FormItem.acceptCommand);
        assertNull(order.dialogText);
        // The accepted name lands in record field 1 and marks the record as modified.
        assertEquals("Ann", order.recordStore.current.values[1].defaultText);
        assertTrue(order.recordStore.current.modified);
    }

    @Test
    public void numbersAreEditedInPlace() throws Exception {
        AppCanvas order = order();
        select(order, QUANTITY);
        keys(order, FIRE);
        // The buffer shows quantity 2 with a leading space in the sign position.
        assertEquals(" 2", order.items[QUANTITY].editBuffer.toString());
        // These keys leave -5 in the buffer, which the 0 to 9999 range refuses at accept.
        keys(order, '5', RIGHT, '#', '-');
        assertEquals("-5", order.items[QUANTITY].editBuffer.toString());
        keys(order, LEFT_SOFT);
        assertEquals("The value must be between 0 and 9999", order.dialogText);
        assertTrue(order.editing);
        // LEFT_SOFT dismisses the dialog with editing still on, and '*' then turns -5 into " 5",
        // which the next LEFT_SOFT accepts.
        keys(order, LEFT_SOFT, '*');
        assertEquals(" 5", order.items[QUANTITY].editBuffer.toString());
        keys(order, LEFT_SOFT);
        assertFalse(order.editing);
        assertEquals(5, field(order, 2));
        // Sets a negative value straight on the item, on the event thread, to check where a typed
        // digit goes.
        ui(() -> order.items[QUANTITY].value = -3);
        keys(order, FIRE, '5');
        assertEquals("a negative value keeps its sign first", "-53", order.items[QUANTITY].editBuffer.toString());
        keys(order, RIGHT_SOFT);

        // Prices keep four decimal places, so 3.5 is stored as 35000 and shown with two.
        enter(order, PRICE, "3.5");
        assertEquals(35000, field(order, 3));
        assertEquals("3.50", order.items[PRICE].text);
    }

    @Test
    public void datesAndTimesAreEditedInPlace() throws Exception {
        AppCanvas order = order();
        select(order, DUE);
        keys(order, FIRE);
        assertEquals("03.11.2024", order.items[DUE].editBuffer.toString());
        // The four digits overtype day and month, giving an impossible day that the dialog
        // refuses.
        keys(order, '3', '1', '0', '2', LEFT_SOFT);
        assertEquals("31.02.2024 is not a valid date", order.dialogText);
        // RIGHT_SOFT cancels the edit, so the due field keeps its old value of 20030 days after
        // the epoch, in milliseconds.
        keys(order, RIGHT_SOFT);
        assertFalse(order.editing);
        assertEquals(20030 * 86400000L, field(order, 6));

        // A leap day is accepted; the stored value equals what parseDateTime gives for the same
        // text in mode 0 with the date flag and the last flag set.
        keys(order, FIRE, '2', '9', '0', '2', LEFT_SOFT);
        assertEquals(FormItem.parseDateTime("29.02.2024", 0, true, false, true), field(order, 6));
        assertEquals("Thu 29 Feb 2024", order.items[DUE].text);

        select(order, DELIVERY);
        // Times are typed as 24-hour digits and shown in 12-hour form.
        keys(order, FIRE, '1', '7', '3', '0', LEFT_SOFT);
        assertEquals("5:30 PM", order.items[DELIVERY].text);

        select(order, CREATED);
        keys(order, FIRE);
        // A date-time item edits date and time together, one per buffer line, with seconds.
        assertEquals("04.10.2024\n00:00:00", order.items[CREATED].editBuffer.toString());
        // The first two digits replace the day, six RIGHT presses step over month and year, and
        // the next two digits set the hour; the shown text drops the seconds.
        keys(order, '0', '5', RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, '1', '3', LEFT_SOFT);
        assertEquals("05.10.2024 13:00", order.items[CREATED].text);
    }

    @Test
    public void yesNoCheckboxAndSliderChangeTheirValue() throws Exception {
        AppCanvas order = order();
        select(order, GIFT);
        // FIRE toggles the yes/no item, and field 9 stores the yes as 1.
        keys(order, FIRE);
        assertEquals("Yes", order.items[GIFT].text);
        assertEquals(1, field(order, 9));

        select(order, PAID);
        // The checkbox shows a different image id for each value, and FIRE clears field 7.
        assertEquals(-6, order.items[PAID].imageId);
        keys(order, FIRE);
        assertEquals(0, field(order, 7));
        assertEquals(-7, order.items[PAID].imageId);

        select(order, PRIORITY);
        // FIRE starts slider editing; three RIGHT presses move it from 2 to 5, two LEFT presses
        // bring it to 3, and LEFT_SOFT stores that.
        keys(order, FIRE, RIGHT, RIGHT, RIGHT);
        assertEquals(5, order.items[PRIORITY].sliderValue);
        keys(order, LEFT, LEFT, LEFT_SOFT);
        assertEquals(3, field(order, 10));
        // A change followed by RIGHT_SOFT is cancelled, so field 10 stays 3.
        keys(order, FIRE, LEFT, RIGHT_SOFT);
        assertEquals(3, field(order, 10));
    }

    @Test
    public void listsChooseFromAnotherStoreOrTheRecordsOfThePage() throws Exception {
        AppCanvas order = order();
        assertEquals("Apples", order.items[PRODUCT].text);
        select(order, PRODUCT);
        // The product list comes from another store; one step down picks Pears, stored as 2 in
        // field 11.
        keys(order, FIRE, DOWN, FIRE);
        assertEquals(2, field(order, 11));
        assertEquals("Pears", order.items[PRODUCT].text);

        // A fresh start resets the data; on the list page, item 3 chooses among the page's own
        // records and makes the chosen one, Carol, current.
        AppCanvas list = start();
        select(list, 3);
        keys(list, FIRE, DOWN, DOWN, FIRE);
        assertEquals("Carol", list.recordStore.current.values[1].defaultText);
        assertEquals("Carol", list.items[3].text);
        select(list, 1);
        // In the table, UP moves from Carol to Bob, and FIRE opens Bob's record on the order page,
        // page 2.
        keys(list, FIRE, UP, FIRE);
        AppCanvas bob = settle();
        assertEquals(2, bob.pageId);
        assertEquals("Bob", bob.items[CUSTOMER].text);
    }

    @Test
    public void longReadOnlyTextOpensAndScrolls() throws Exception {
        AppCanvas order = order();
        select(order, TERMS);
        // FIRE on the read-only text enters a view mode whose right soft key reads Back.
        keys(order, FIRE);
        assertTrue(order.editing);
        paint(order);
        assertEquals("Back", order.rightLabel);
        FormItem terms = order.items[TERMS];
        // The wrapped text has more lines than fit, so DOWN and UP move scrollOffset one line
        // each, and RIGHT_SOFT leaves the view.
        assertTrue(terms.wrappedLines.size > terms.visibleCount);
        keys(order, DOWN, DOWN);
        assertEquals(2, terms.scrollOffset);
        keys(order, UP);
        assertEquals(1, terms.scrollOffset);
        keys(order, RIGHT_SOFT);
        assertFalse(order.editing);
    }

    @Test
    public void buttonRunsItsCommand() throws Exception {
        AppCanvas order = order();
        // enter() sets quantity 4; the Save button's command saves and returns to the list, where
        // Alice's row shows the new quantity.
        enter(order, QUANTITY, "4");
        select(order, SAVE);
        keys(order, FIRE);
        AppCanvas list = settle();
        assertEquals(1, list.pageId);
        assertEquals("4", cell(list.items[1], 0, 1));
    }

    @Test
    public void computedItemsAndStatisticsFollowTheirValues() throws Exception {
        AppCanvas order = order();
        // The total is quantity times price: 2 × 12.50 is $25.00, and 3 × 12.50 is $37.50, stored
        // in field 8 as 375000 at four decimal places.
        assertEquals("$25.00", order.items[TOTAL].text);
        enter(order, QUANTITY, "3");
        assertEquals("$37.50", order.items[TOTAL].text);
        assertEquals(375000, field(order, 8));
        // Saves the order; step 10 of the list script then opens the statistics page over the
        // stored records.
        AppCanvas list = run(order, RecordsTest.ORDER, 0);

        AppCanvas statistics = run(list, RecordsTest.LIST, 10);
        assertEquals("3", statistics.items[3].text);
        assertEquals("9", statistics.items[5].text);
        assertEquals("2.00", statistics.items[7].text);
        assertEquals("12.50", statistics.items[9].text);
        assertEquals("57.49", statistics.items[11].text);
    }

    @Test
    public void softKeysOpenTheMenuChooseAndCancel() throws Exception {
        AppCanvas list = start();
        paint(list);
        // With no menu open, the left soft key reads Menu; opening the menu sets menuCursor to 0
        // and relabels the keys Select and Cancel.
        assertEquals("Menu", list.leftLabel);
        keys(list, LEFT_SOFT);
        assertEquals(0, list.menuCursor);
        paint(list);
        assertEquals("Select", list.leftLabel);
        assertEquals("Cancel", list.rightLabel);
        keys(list, RIGHT_SOFT);
        assertEquals(-1, list.menuCursor);
        // RIGHT_SOFT closed the menu; reopening it and choosing the fifth entry moves to Bob, as
        // step 4 of the list script does, and closes the menu again.
        keys(list, LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(-1, list.menuCursor);
        assertEquals("Bob", list.recordStore.current.values[1].defaultText);

        AppCanvas order = run(list, RecordsTest.LIST, 0);
        select(order, QUANTITY);
        keys(order, FIRE);
        paint(order);
        assertEquals("OK", order.leftLabel);
        assertEquals("Cancel", order.rightLabel);
        // The first RIGHT_SOFT cancels the number edit, and the second leaves the order page for
        // the list, page 1.
        keys(order, RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(1, settle().pageId);
    }

    @Test
    public void defaultLayoutsDrawEveryItemInEachState() throws Exception {
        AppCanvas list = start();
        AppCanvas statistics = run(list, RecordsTest.LIST, 10);
        // Step 0 of script 26 on the statistics page gives the page used as the list, so all three
        // pages are built with their items.
        list = run(statistics, 26, 0);
        AppCanvas order = run(list, RecordsTest.LIST, 0);
        Image screen = Image.createImage(176, 440);
        boolean[] drawn = new boolean[9];
        // Paints every item of the three pages in each of the three states onto one off-screen
        // image, and records each item type met, so the next loop fails if any of the nine types
        // is missing.
        for (AppCanvas page : new AppCanvas[] {list, order, statistics}) {
            for (FormItem item : page.items) {
                assertEquals(41, item.layout.length);
                for (int state = 0; state < 3; state++) {
                    item.paint(screen.getGraphics(), page, state);
                }
                drawn[item.type] = true;
            }
        }
        for (int type = 0; type < 9; type++) {
            assertTrue("type " + type, drawn[type]);
        }
        assertEquals(12, AppCanvas.menuLayout.length);
        // Shows a dialog and paints the page with it open.
        order.showDialog("A dialog in the menu layout", 0, "OK", 0, null, 0, false, false);
        paint(order);
    }

    @Test
    public void formatsShowNumbersDatesAndTexts() throws Exception {
        AppCanvas order = order();
        assertEquals("Qty 0-9999", order.items[3].text);
        assertEquals("12.50", order.items[PRICE].text);
        assertEquals("Sun 3 Nov 2024", order.items[DUE].text);
        assertEquals("9:00 AM", order.items[DELIVERY].text);
        assertEquals("No", order.items[GIFT].text);
        String money = order.items[TOTAL].format;
        // With the money format a negative amount is shown in parentheses, and 500 at four decimal
        // places is 0.05.
        assertEquals("($12.50)", FormItem.formatLong(-125000, money));
        assertEquals("$0.05", FormItem.formatLong(500, money));
        // a number with 4 stored places shown with all, or trimmed of trailing zeros, cut at 5 characters
        String trimmed = "\1\2\1\1\uffff\5\4\ufffc\1";
        // 1234567 is 123.4567 at four places and, cut to five characters, reads 123.4; 30000 loses
        // all its zeros and shows as 3.
        assertEquals("-1.25", FormItem.formatLong(-12500, trimmed));
        assertEquals("3", FormItem.formatLong(30000, trimmed));
        assertEquals("123.4", FormItem.formatLong(1234567, trimmed));
    }

    @Test
    public void parsingNumbersAndDates() {
        // The second argument is the number of decimal places, so 12.5 with 4 places is 125000 and
        // the surrounding spaces are ignored; text that is not a number, or empty text, gives -1.
        assertEquals(125000, FormItem.parseFixedPoint(" 12.5 ", 4, -1));
        assertEquals(-3, FormItem.parseFixedPoint("-3", 0, -1));
        assertEquals(-1, FormItem.parseFixedPoint("1.x", 2, -1));
        assertEquals(-1, FormItem.parseFixedPoint("", 2, -1));
        // Mode 0 reads the day first and mode 1 the month first, so both texts are the day after
        // the epoch, 86400000 ms; mode 2 reads the T-separated form, where 01:02:03 adds 3723000
        // ms.
        assertEquals(86400000L, FormItem.parseDateTime("02.01.1970", 0, true, false, false));
        assertEquals(86400000L, FormItem.parseDateTime("01/02/1970", 1, true, false, false));
        assertEquals(86400000L + 3723000L, FormItem.parseDateTime("1970-01-02T01:02:03", 2, true, true, false));
        // With the last flag set, an impossible leap day or an hour of 24 gives Long.MIN_VALUE; a
        // day before the epoch is negative.
        assertEquals(Long.MIN_VALUE, FormItem.parseDateTime("29.02.2023", 0, true, false, true));
        assertEquals(Long.MIN_VALUE, FormItem.parseDateTime("24:00:00", 0, false, true, true));
        assertEquals(-86400000L, FormItem.parseDateTime("31.12.1969", 0, true, false, false));
    }

    @Test
    public void wrappingBreaksAtSpacesNewLinesAndInLongWords() {
        Font font = Font.getDefaultFont();
        int w = font.stringWidth("one two");
        // Lines are stored as start offsets: "one two " fits the width, "three" starts at 8 and
        // the newline ends it, so "four" starts at 14.
        IntStack lines = FormItem.wrapText("one two three\nfour", font, w);
        assertEquals(3, lines.size);
        assertEquals(0, lines.data[0]);
        assertEquals(8, lines.data[1]);
        assertEquals(14, lines.data[2]);
        // A word wider than the line is broken inside it, here after four letters; null text has
        // no lines.
        lines = FormItem.wrapText("abcdefghij", font, font.stringWidth("abcd"));
        assertEquals(4, lines.data[1]);
        assertEquals(0, FormItem.wrapText(null, font, w).size);
    }
}
