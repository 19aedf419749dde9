/*
 * Runs the record commands of the list, order and customer pages through run(), which passes
 * script << 8 | step, then checks which records the pages show. Each test starts from the three
 * initial records: Alice, Bob and Carol. restart() closes and reopens the stores without deleting
 * them, so saved changes and the record counter must survive it. The last test changes the stored
 * header between close and reopen to reach the old-data prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** the record jobs, run from the pages' menus as the user runs them */
public class RecordsTest extends MidletTest {

    /**
     * Script numbers of the list, order and customer pages; step 0 of LIST, for example, becomes
     * command 10 << 8 | 0 = 2560.
     */
    static final int LIST = 10, ORDER = 20, CUSTOMER = 25;

    /** deletes the current record from the list's menu, and answers yes */
    static void delete(AppCanvas list) throws Exception {
        // Step 6 asks before deleting, and LEFT_SOFT answers yes.
        run(list, LIST, 6);
        keys(list, LEFT_SOFT);
    }

    static String current(AppCanvas page) {
        return page.recordStore.current.values[1].defaultText;
    }

    @Test
    public void browseFirstNextPreviousLast() throws Exception {
        AppCanvas list = start();
        FormItem table = list.items[1];
        assertEquals("Alice", current(list));
        // Steps 4, 5, 3 and 2 of the list move to the next, last, previous and first record, and
        // the table's selected row follows the current record.
        run(list, LIST, 4);
        assertEquals("Bob", current(list));
        assertTrue(table.items[table.wrapIndex(table.selectedIndex)] == list.recordStore.current);
        run(list, LIST, 5);
        assertEquals("Carol", current(list));
        run(list, LIST, 3);
        assertEquals("Bob", current(list));
        run(list, LIST, 2);
        assertEquals("Alice", current(list));
        assertEquals("Alice,Bob,Carol", customers(table));
    }

    @Test
    public void newRecordIsNumberedAndStampedWhenSaved() throws Exception {
        AppCanvas list = start();
        // Step 1 makes a new record on the order page; it has no stored bytes until it is saved.
        AppCanvas order = run(list, LIST, 1);
        assertEquals(2, order.pageId);
        ItemGroup record = order.recordStore.current;
        assertNull(record.bytes);
        type(order, 2, "Dave");
        enter(order, 4, "7");
        long before = DateUtil.currentValue(3);
        // Saving stamps fields 4 and 5 with the current time, allowing a second of slack, and
        // numbers the record 4, one past the three initial records.
        list = run(order, ORDER, 0);
        assertEquals(1, list.pageId);
        record = list.recordStore.current;
        assertEquals("Dave", record.values[1].defaultText);
        assertEquals(7, record.values[2].value);
        assertEquals(4, record.values[0].value);
        assertTrue(record.values[4].value >= before - 1000 && record.values[5].value >= before - 1000);
        assertEquals("Alice,Bob,Carol,Dave", customers(list.items[1]));
    }

    @Test
    public void savedKeyChangeMovesTheRecordAndRevertRestoresIt() throws Exception {
        AppCanvas list = start();
        AppCanvas order = run(list, LIST, 0);
        assertEquals("Alice", current(order));
        // The customer name leads the key, so renaming Alice to Zoe moves her record to the end.
        type(order, 2, "Zoe");
        list = run(order, ORDER, 0);
        assertEquals("Bob,Carol,Zoe", customers(list.items[1]));

        order = run(list, LIST, 0);
        enter(order, 4, "42");
        assertEquals(42, order.recordStore.current.values[2].value);
        // RIGHT_SOFT leaves without saving, so the quantity of 42 set in the form is dropped, and
        // row 2, Zoe, still shows 2.
        keys(order, RIGHT_SOFT);
        list = settle();
        assertEquals(2, list.recordStore.current.values[2].value);
        assertEquals("Bob,Carol,Zoe", customers(list.items[1]));
        assertEquals("2", cell(list.items[1], 2, 1));
    }

    @Test
    public void recordSetLimitsThePageAndNewRecordsJoinIt() throws Exception {
        AppCanvas list = start();
        run(list, LIST, 4);
        // Step 7 opens page 3, limited to the records of Bob, the current customer; customer step
        // 1 then makes a new record that already carries Bob.
        AppCanvas bob = run(list, LIST, 7);
        assertEquals(3, bob.pageId);
        assertEquals("Bob", customers(bob.items[1]));
        AppCanvas order = run(bob, CUSTOMER, 1);
        assertEquals("Bob", current(order));
        enter(order, 4, "3");
        bob = run(order, ORDER, 0);
        assertEquals("Bob,Bob", customers(bob.items[1]));
        // Customer step 4 returns to the full list.
        run(bob, CUSTOMER, 4);
        // back on the list, and its last record is still Carol
        list = settle();
        assertEquals(1, list.pageId);
        run(list, LIST, 5);
        assertEquals("Carol", current(list));
    }

    @Test
    public void assignToAllRecordsVisitsEachOnceAndRemoveEmptiesASet() throws Exception {
        AppCanvas list = start();
        run(list, LIST, 8);
        // quantity is part of the key: each record moves forward and is met again, but counts once
        assertEquals("3,2,6", quantities(list));

        run(list, LIST, 4);
        AppCanvas bob = run(list, LIST, 7);
        // Renaming in item 3 and running customer step 2 moves the set's record to Dan, so the Bob
        // set is left empty.
        type(bob, 3, "Dan");
        run(bob, CUSTOMER, 2);
        assertEquals("", customers(bob.items[1]));
        list = run(bob, CUSTOMER, 4);
        assertEquals("Alice,Carol,Dan", customers(list.items[1]));

        run(list, LIST, 5);
        AppCanvas dan = run(list, LIST, 7);
        // Customer step 3 removes the records of the Dan set, and the list's current record
        // becomes Carol.
        run(dan, CUSTOMER, 3);
        list = run(dan, CUSTOMER, 4);
        assertEquals("Alice,Carol", customers(list.items[1]));
        assertEquals("Carol", current(list));
        delete(list);
        assertEquals("Alice", customers(list.items[1]));
    }

    static String quantities(AppCanvas page) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Walks the whole store in key order: findEdge(true, null) gives the first record, and
        // seek moves to the next until it returns null.
        for (ItemGroup r = page.recordStore.findEdge(true, null); r != null; r = page.recordStore.seek(r, true, true, null, false, false)) {
            sb.append(sb.length() == 0 ? "" : ",").append(r.values[2].value);
        }
        return sb.toString();
    }

    /** closes the stores as the MIDlet does when it ends, runs f, and starts the MIDlet again */
    static AppCanvas restart(final Runnable f) throws Exception {
        // Unlike start(), the "orders" store is not deleted, so f sees the stored data and the new
        // start reopens it.
        final DateUtil midlet = AppCanvas.midlet;
        ui(() -> {
            midlet.destroyApp(true);
            f.run();
            midlet.current = null;
            midlet.startApp();
        });
        return settle();
    }

    @Test
    public void recordsAreKeptAcrossARestart() throws Exception {
        AppCanvas list = start();
        delete(list);
        AppCanvas order = run(settle(), LIST, 1);
        type(order, 2, "Eve");
        run(order, ORDER, 0);
        // The deleted Alice stays gone, and Eve keeps number 4, so the counter was stored.
        list = restart(() -> { });
        assertEquals("Bob,Carol,Eve", customers(list.items[1]));
        assertEquals(4, list.recordStore.findEdge(false, null).values[0].value);
    }

    @Test
    public void aChangedDefinitionAsksToDeleteTheOldData() throws Exception {
        AppCanvas list = start();
        delete(list);
        list = restart(() -> {
            try {
                // the stored header of an older version: another page size
                RecordStore rs = RecordStore.openRecordStore("orders", false);
                // Record 1 holds the store's header; changing its byte 5 makes the stored
                // definition differ from the program's.
                byte[] header = rs.getRecord(1);
                header[5]++;
                rs.setRecord(1, header, 0, header.length);
                rs.closeRecordStore();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("Old version of data files found.  Ok to delete ?", list.dialogText);
        // LEFT_SOFT agrees to the delete, and the store is built again from the three initial
        // records.
        keys(list, LEFT_SOFT);
        list = settle();
        assertEquals("Alice,Bob,Carol", customers(list.items[1]));
    }
}
