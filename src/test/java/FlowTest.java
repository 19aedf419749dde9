/*
 * Drives the MIDlet through its pages' menus and checks what it shows or stores: the lines written
 * to the SMS outbox file, the dialog an event raises and where its answer goes, the steps a
 * dialog's answer picks, page modes on an empty record set, and the history that going back uses.
 * Each test starts from the first page and hands the page each call returns to the next call, so
 * the steps only work in the order written. Static state of DateUtil and AppCanvas, such as
 * paused, history and globals, is asserted directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** SMS, events, dialogs and the flow between pages, from the pages' menus */
public class FlowTest extends MidletTest {

    /**
     * The numbers are taken from RecordsTest so that both tests address the same things; MESSAGE,
     * 27, is used only here.
     */
    static final int LIST = RecordsTest.LIST, ORDER = RecordsTest.ORDER, CUSTOMER = RecordsTest.CUSTOMER,
            MESSAGE = 27;

    /**
     * A file that was never created reads as "", so a run that sends nothing compares equal to an
     * empty outbox.
     */
    static String outbox(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void smsGoesToTheNumberInTheField() throws Exception {
        // The file is deleted so that the outbox starts absent; its path goes into the sms.outbox
        // property that the outbox text is read back from.
        File file = File.createTempFile("outbox", ".txt");
        file.delete();
        System.setProperty("sms.outbox", file.getPath());
        AppCanvas message = run(start(), LIST, 18);
        type(message, 2, "+4912345");
        type(message, 4, "Hello\nthere");
        AppCanvas list = run(message, MESSAGE, 0);
        assertEquals(1, list.pageId);
        // A tab separates the number from the text, and the typed line break comes back as a
        // space.
        assertEquals("+4912345\tHello there\n", outbox(file));

        message = run(list, LIST, 18);
        type(message, 2, "555");
        type(message, 4, "Hi");
        run(message, MESSAGE, 1);
        message = run(settle(), LIST, 18);
        type(message, 4, "To nobody");
        run(message, MESSAGE, 0);
        // The message typed without a number adds no third line.
        assertEquals("+4912345\tHello there\n555:5000\tHi\n", outbox(file));
    }

    @Test
    public void anEventAsksAndTheScriptGoesOnWithTheAnswer() throws Exception {
        AppCanvas order = run(start(), LIST, 0);
        run(order, ORDER, 6);
        // The event thread is waiting on its dialog, so startEvent has returned with paused still
        // true; the left soft key answers yes.
        assertTrue(DateUtil.paused);
        assertEquals("Wrap this order as a gift?", order.dialogText);
        keys(order, LEFT_SOFT);
        assertFalse(DateUtil.paused);
        assertEquals(1, AppCanvas.globals[2].value);
        assertEquals("Yes", order.items[16].text);

        run(order, ORDER, 6);
        keys(order, RIGHT_SOFT);
        assertEquals("No", order.items[16].text);
        // A no answer stores 0 in both the item and field 9 of the current record.
        assertEquals(0, order.recordStore.current.values[9].value);
    }

    @Test
    public void anEventThatAsksNothingEndsWithoutPausing() throws Exception {
        final AppCanvas list = start();
        // Event 99 shows no dialog, so runEvent ends by notifying waitLock and paused is never
        // set.
        ui(() -> AppCanvas.midlet.startEvent(99));
        assertFalse(DateUtil.paused);
        assertNull(list.dialogText);
    }

    @Test
    public void aDialogsAnswerChoosesTheStepsThatRun() throws Exception {
        AppCanvas list = start();
        run(list, LIST, 6);
        assertEquals("Delete this order?", list.dialogText);
        assertNotNull(list.icon);
        keys(list, RIGHT_SOFT);
        assertEquals(0, AppCanvas.globals[0].value);
        assertEquals("Alice,Bob,Carol", customers(list.items[1]));
        RecordsTest.delete(list);
        assertEquals("Bob,Carol", customers(list.items[1]));

        run(list, LIST, 9);
        assertEquals("Quit?", list.dialogText);
        keys(list, RIGHT_SOFT);
        // Declining Quit keeps the record stores, which destroyApp would have set to null.
        assertFalse(list.busy);
        assertNotNull(DateUtil.recordStores);
    }

    @Test
    public void pageModesOnAnEmptySet() throws Exception {
        AppCanvas list = start();
        AppCanvas unpaid = run(list, LIST, 16);
        assertEquals(6, unpaid.pageId);
        assertEquals("Bob,Carol", customers(unpaid.items[1]));
        list = run(unpaid, MESSAGE, 2);
        RecordsTest.delete(list);
        AppCanvas paid = run(list, LIST, 17);
        assertEquals("Alice", RecordsTest.current(paid));
        list = run(paid, ORDER, 1);
        // Saved so that the failed open below can be checked to leave history as it was.
        int pages = DateUtil.history.size();

        run(list, LIST, 2);
        RecordsTest.delete(list);
        RecordsTest.delete(list);
        assertEquals("", customers(list.items[1]));
        // Opening on an empty set returns the same page with a dialog instead of a new page.
        assertTrue(run(list, LIST, 16) == list);
        assertEquals("No records found", list.dialogText);
        assertEquals(pages, DateUtil.history.size());
        keys(list, LEFT_SOFT);
        paid = run(list, LIST, 17);
        assertEquals(2, paid.pageId);
        assertNull(paid.recordStore.current.bytes);
        assertEquals(1, paid.recordStore.current.values[7].value);
        assertEquals(-6, paid.items[14].imageId);
    }

    @Test
    public void backReturnsWithTheItemsValuesAndRecordSet() throws Exception {
        AppCanvas list = start();
        run(list, LIST, 4);
        AppCanvas bob = run(list, LIST, 7);
        type(bob, 3, "Dan");
        AppCanvas order = run(bob, CUSTOMER, 0);
        bob = run(order, ORDER, 1);
        assertEquals(3, bob.pageId);
        assertEquals("Dan", bob.items[3].text);
        assertNotNull(bob.recordSet);
        assertEquals("Bob", customers(bob.items[1]));
    }

    @Test
    public void historyKeepsTheLastFivePages() throws Exception {
        AppCanvas page = start();
        for (int i = 0; i < 6; i++) {
            page = run(page, LIST, 10);
        }
        // Six forward opens leave only five entries.
        assertEquals(5, DateUtil.history.size());
        for (int i = 0; i < 5; i++) {
            page = run(page, MESSAGE, 2);
        }
        assertEquals(4, page.pageId);
        assertTrue(DateUtil.history.isEmpty());
        // With the history empty, going back returns the same page.
        assertTrue(run(page, MESSAGE, 2) == page);
    }
}
