import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless emulator, in this JVM (one per test class),
 * and runs key presses on the emulator's event thread.
 */
abstract class MidletTest {

    /** starts the MIDlet, or starts it again on its initial data */
    static AppCanvas start() throws Exception {
        // The emulator starts once per JVM, so later tests in the same class restart the MIDlet in
        // place.
        if (AppCanvas.midlet == null) {
            // The MIDlet shares this class loader, so the statics the tests read, like
            // AppCanvas.midlet, are its own.
            Headless.main(new String[] {"--usesystemclassloader", "DateUtil"});
        } else {
            final DateUtil midlet = AppCanvas.midlet;
            ui(() -> {
                midlet.destroyApp(true);
                try {
                    // This runs only after destroyApp has closed the stores, because RMS will not
                    // delete a store that is open.
                    RecordStore.deleteRecordStore("orders");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // Cleared so the wait below can see startApp show a page again.
                midlet.current = null;
                midlet.startApp();
            });
        }
        // Waits at most 200 × 25 ms = 5 s, and a timeout is not reported.
        for (int i = 0; i < 200 && (AppCanvas.midlet == null || AppCanvas.midlet.current == null); i++) {
            Thread.sleep(25);
        }
        return settle();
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
        // Two rounds: callSerially keeps order, so the empty second round ends only after whatever
        // r queued has run.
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

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** runs a command of the page (a script's step, as its menu does) and returns the page shown then */
    static AppCanvas run(final AppCanvas page, int script, int step) throws Exception {
        // The script sits above the low 8 bits: script 10, step 6 gives 2566, so a step must stay
        // below 256.
        ui(() -> page.runCommand(script << 8 | step));
        return settle();
    }

    /** waits until the display shows the page the MIDlet showed last */
    static AppCanvas settle() throws Exception {
        for (int i = 0; i < 200 && current() != AppCanvas.midlet.current; i++) {
            Thread.sleep(10);
        }
        return shown();
    }

    /** focuses item i of the page, on its screen page */
    static void select(final AppCanvas page, int i) throws Exception {
        ui(() -> {
            page.selectedItem = i;
            // 220 is the screen height that paint also uses: y = 450 gives screen page 2.
            page.scrollPage = page.items[i].y / 220;
        });
    }

    /** edits a text item in its TextBox and accepts it */
    static void type(final AppCanvas page, int i, final String text) throws Exception {
        select(page, i);
        keys(page, FIRE);
        close(page.items[i], text, FormItem.acceptCommand);
    }

    /** the text box shown for item: types text and closes it with command */
    static void close(final FormItem item, final String text, final Command command) throws Exception {
        // If no TextBox shows within 2 s, the steps below fail.
        for (int k = 0; k < 200 && !(current() instanceof TextBox); k++) {
            Thread.sleep(10);
        }
        final TextBox box = (TextBox) current();
        ui(() -> {
            box.setString(text);
            item.commandAction(command, box);
        });
        settle();
    }

    /** edits a number item in place: clears it, types the digits and accepts them */
    static void enter(final AppCanvas page, int i, String digits) throws Exception {
        select(page, i);
        keys(page, FIRE);
        // Twelve RIGHT presses, then twelve '#' presses, clear at most 12 characters.
        for (int k = 0; k < 12; k++) {
            keys(page, RIGHT);
        }
        for (int k = 0; k < 12; k++) {
            keys(page, '#');
        }
        for (char c : digits.toCharArray()) {
            keys(page, c);
        }
        keys(page, LEFT_SOFT);
    }

    /** paints the page as the emulator does */
    static void paint(final AppCanvas page) throws Exception {
        final Image screen = Image.createImage(176, 220);
        ui(() -> page.paint(screen.getGraphics()));
    }

    static String customers(FormItem table) {
        StringBuilder sb = new StringBuilder();
        for (int row = 0; row < table.visibleItems; row++) {
            sb.append(row == 0 ? "" : ",").append(cell(table, row, 0));
        }
        return sb.toString();
    }

    /** the text a table or list shows in a cell: pattern 2 * column + 1 of its format */
    static String cell(FormItem table, int row, int column) {
        // Rows count from topIndex and wrap; column 2, for example, uses pattern 5.
        return FormItem.formatValue(null, table.items[table.wrapIndex(table.topIndex + row)], 0, table.format, 2 * column + 1);
    }
}
