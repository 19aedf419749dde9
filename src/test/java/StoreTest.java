/*
 * Works on the VersionedRecordStore behind the list directly, without key presses. add() creates
 * and saves records, all() lists them in key order, optionally limited by a filter record, and
 * removeAll() deletes from the front until none is left. The tests check the key order and how
 * pages split and merge as the tree grows and shrinks. They also check the last record of a
 * filtered set, rollback of a failed save, and recovery of a store that was not closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

/** the rules the record jobs rest on: key order, pages, the journal */
public class StoreTest extends MidletTest {

    static VersionedRecordStore store() throws Exception {
        start();
        // start() resets the data, so the store begins with the three initial records.
        return DateUtil.recordStores[0];
    }

    static ItemGroup add(VersionedRecordStore store, String customer, long quantity) throws Exception {
        ItemGroup r = store.createRecord(null);
        r.values[1].defaultText = customer;
        r.values[2].value = quantity;
        store.save(r);
        return r;
    }

    static String all(VersionedRecordStore store, ItemGroup filter) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (ItemGroup r = store.findEdge(true, filter); r != null; r = store.seek(r, true, true, filter, false, false)) {
            sb.append(sb.length() == 0 ? "" : ",").append(r.values[1].defaultText).append(r.values[2].value);
        }
        return sb.toString();
    }

    static void removeAll(VersionedRecordStore store) throws Exception {
        for (ItemGroup r = store.findEdge(true, null); r != null; r = store.findEdge(true, null)) {
            store.remove(r);
        }
    }

    @Test
    public void keysOrderTextsThenNumbersNegativeFirst() throws Exception {
        VersionedRecordStore store = store();
        removeAll(store);
        add(store, "b", 1);
        add(store, "a", 1);
        add(store, "B", 1);
        add(store, "", 1);
        add(store, "ab", 1);
        add(store, "\u00e9", 1);
        add(store, "x", 3);
        add(store, "x", -5);
        add(store, "x", 0);
        add(store, "x", 1000000);
        add(store, "x", -1);
        // Texts order by character code, so the empty text comes first, capitals come before small
        // letters, and é comes after x; within equal texts the quantity decides, negatives first.
        assertEquals("1,B1,a1,ab1,b1,x-5,x-1,x0,x3,x1000000,\u00e91", all(store, null));
    }

    @Test
    public void pagesSplitTheRootGrowsAndShrinksBack() throws Exception {
        VersionedRecordStore store = store();
        removeAll(store);
        assertTrue(store.pages[0].leaf);
        StringBuilder expected = new StringBuilder();
        // Sixty distinct names make the root split, until the tree has at least three levels.
        for (int i = 0; i < 60; i++) {
            add(store, "c" + (char) ('A' + i % 26) + (char) ('A' + i / 26), i);
        }
        assertFalse(store.pages[0].leaf);
        assertNotNull("three levels", store.pages[2]);
        // delete every other record, then check what is left, in order
        int k = 0;
        for (ItemGroup r = store.findEdge(true, null); r != null; k++) {
            ItemGroup next = store.seek(r, true, true, null, false, false);
            if (k % 2 == 0) {
                store.remove(r);
            } else {
                expected.append(expected.length() == 0 ? "" : ",").append(r.values[1].defaultText).append(r.values[2].value);
            }
            // After each removal, the next record is found again by its key bytes instead of
            // reusing the record found before it.
            r = next == null ? null : store.search(next, next.bytes, false, false, false, false, false, true);
        }
        assertEquals(expected.toString(), all(store, null));
        removeAll(store);
        // Once empty, the root is a leaf again, and only two store records remain: the header and
        // the root.
        assertTrue("root is a leaf again", store.pages[0].leaf);
        assertEquals(0, store.pages[0].entries.size());
        assertEquals("header and root only", 2, store.store.getNumRecords());
    }

    @Test
    public void lastOfAFilteredSetWhenTheLastRecordIsNotInIt() throws Exception {
        VersionedRecordStore store = store();
        // A filter record whose one value, for field 1, is Bob; the last record overall is Carol,
        // so the search must step back to find Bob.
        ItemGroup bob = new ItemGroup(store, null);
        bob.values = new BaseItem[] {new BaseItem()};
        bob.values[0].index = 1;
        bob.values[0].defaultText = "Bob";
        assertEquals("Bob", store.findEdge(false, bob).values[1].defaultText);
    }

    @Test
    public void aRecordLargerThanThePageRollsTheJournalBack() throws Exception {
        VersionedRecordStore store = store();
        int records = store.store.getNumRecords();
        String before = all(store, null);
        StringBuilder big = new StringBuilder();
        // A customer name of at least 200 characters makes the record larger than a page.
        while (big.length() < 200) {
            big.append("big ");
        }
        try {
            add(store, big.toString(), 1);
            fail("saved a record larger than the page");
        } catch (RecordStoreException expected) {
            assertEquals("Record too large", expected.getMessage());
        }
        // The failed save leaves the contents and the number of store records as before, and the
        // next record still gets number 4.
        assertEquals(before, all(store, null));
        assertEquals(records, store.store.getNumRecords());
        assertEquals("the counter is not used up", 4, add(store, "Dora", 1).values[0].value);
    }

    @Test
    public void aDirtyStoreIsRecoveredWhenOpened() throws Exception {
        VersionedRecordStore store = store();
        for (int i = 0; i < 8; i++) {
            add(store, "d" + i, i);
        }
        // a journal is committed (a new record: its counter), then its leaf is changed in place
        ItemGroup r;
        int i = 0;
        do {
            // Repeats until search returns a record with a nonzero index; by then the root is no
            // longer a leaf.
            r = add(store, "e", i++);
            r = store.search(r, r.bytes, false, false, false, true, false, true);
        } while (r.index == 0);
        assertFalse(store.pages[0].leaf);
        r.values[3].value = 99;
        store.save(r);
        String before = all(store, null);
        // the program ends without closing the store
        store.store.closeRecordStore();
        store = new VersionedRecordStore("orders", false);
        assertTrue("recovered", store.dirty);
        assertEquals(before, all(store, null));
        assertEquals(99, store.search(r, r.bytes, false, false, false, true, false, true).values[3].value);
    }
}
