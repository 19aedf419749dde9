/*
 * Starts the MIDlet on its initial data and checks the first page's table: three rows, with
 * customer, quantity and price in columns 0, 1 and 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends MidletTest {

    @Test
    public void theFirstPageShowsTheInitialRows() throws Exception {
        AppCanvas page = start();
        assertNotNull("first page shown", page);
        assertEquals(1, page.pageId);
        FormItem table = page.items[1];
        assertEquals(3, table.visibleItems);
        assertEquals("Alice", cell(table, 0, 0));
        assertEquals("12.50", cell(table, 0, 2));
        assertEquals("Bob", cell(table, 1, 0));
        assertEquals("Carol", cell(table, 2, 0));
        assertEquals("5", cell(table, 2, 1));
    }
}
