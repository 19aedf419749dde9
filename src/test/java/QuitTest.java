/*
 * Runs step 9 of the list script, then presses the left soft key, and checks that the MIDlet has
 * no open stores and no globals left.
 */
import static org.junit.Assert.assertNull;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Quit ends the MIDlet, so it runs alone in its JVM */
public class QuitTest extends MidletTest {

    @Test
    public void quitClosesTheStoresAndEndsTheMidlet() throws Exception {
        final AppCanvas list = start();
        run(list, RecordsTest.LIST, 9);
        final CountDownLatch done = new CountDownLatch(1);
        // Posts the key in a single callSerially round instead of using ui(), which queues a
        // second round on the display.
        Display.getDisplay(AppCanvas.midlet).callSerially(() -> {
            list.keyPressed(LEFT_SOFT);
            done.countDown();
        });
        done.await(10, TimeUnit.SECONDS);
        assertNull(DateUtil.recordStores);
        assertNull(AppCanvas.globals);
    }
}
