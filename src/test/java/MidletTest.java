import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless emulator, in this JVM (one per test class),
 * and runs key presses on the emulator's event thread.
 */
abstract class MidletTest {

    static AppCanvas start() throws Exception {
        if (AppCanvas.midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", "DateUtil"});
        }
        for (int i = 0; i < 200 && shown() == null; i++) {
            Thread.sleep(25);
        }
        return shown();
    }

    static Displayable current() {
        return Display.getDisplay(AppCanvas.midlet).getCurrent();
    }

    static AppCanvas shown() {
        if (AppCanvas.midlet == null) {
            return null;
        }
        Displayable d = current();
        return d instanceof AppCanvas ? (AppCanvas) d : null;
    }

    /** runs r on the event thread and waits until it and what it queued have run */
    static void ui(Runnable r) throws Exception {
        for (int i = 0; i < 2; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            final Runnable step = i == 0 ? r : null;
            Display.getDisplay(AppCanvas.midlet).callSerially(() -> {
                if (step != null) {
                    step.run();
                }
                done.countDown();
            });
            done.await(10, TimeUnit.SECONDS);
        }
    }

    static void keys(final AppCanvas page, final int... codes) throws Exception {
        for (final int code : codes) {
            ui(() -> page.keyPressed(code));
        }
    }

    /** the text a table or list shows in a cell: pattern 2 * column + 1 of its format */
    static String cell(FormItem table, int row, int column) {
        return FormItem.formatValue(null, table.items[table.wrapIndex(table.topIndex + row)], 0, table.format, 2 * column + 1);
    }
}
