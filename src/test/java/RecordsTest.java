import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** the record jobs, run from the pages' menus as the user runs them */
public class RecordsTest extends MidletTest {

    static final int LIST = 10, ORDER = 20, CUSTOMER = 25;

    static String current(AppCanvas page) {
        return page.recordStore.current.values[1].defaultText;
    }

    @Test
    public void browseFirstNextPreviousLast() throws Exception {
        AppCanvas list = start();
        FormItem table = list.items[1];
        assertEquals("Alice", current(list));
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
        AppCanvas order = run(list, LIST, 1);
        assertEquals(2, order.pageId);
        ItemGroup record = order.recordStore.current;
        assertNull(record.bytes);
        type(order, 2, "Dave");
        enter(order, 4, "7");
        long before = DateUtil.currentValue(3);
        list = run(order, ORDER, 0);
        assertEquals(1, list.pageId);
        record = list.recordStore.current;
        assertEquals("Dave", record.values[1].defaultText);
        assertEquals(7, record.values[2].value);
        assertEquals(4, record.values[0].value);
        assertTrue(record.values[4].value >= before - 1000 && record.values[5].value >= before - 1000);
        assertEquals("Alice,Bob,Carol,Dave", customers(list.items[1]));
    }
}
