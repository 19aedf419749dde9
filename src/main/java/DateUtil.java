import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The MIDlet: starts the program on its first page, opens pages, runs events,
 * evaluates expressions and keeps the clock used by dates and times.
 */
public class DateUtil extends MIDlet {

    static final int FIRST_PAGE = 1;

    static VersionedRecordStore[] recordStores;

    /** names of the record stores, each defined by /td/<name> */
    static String[] storeDefinitions;

    /** pages left for another, as ItemGroup entries */
    static Stack history = new Stack();

    /** an event waits for the user */
    static boolean paused;
    static boolean repaintPending;
    static final Object waitLock = new Object();
    static final Object wakeLock = new Object();

    /** dates and times count milliseconds of local time from 1970, so the calendar reads GMT */
    static final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    /** the page shown last */
    AppCanvas current;

    /** what was shown last */
    Displayable shown;

    protected void startApp() {
        if (current != null) {
            show(current);
            return;
        }
        AppCanvas.midlet = this;
        openPage(null, FIRST_PAGE, null, 0, true);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (recordStores != null) {
            for (int i = 0; i < recordStores.length; i++) {
                recordStores[i].close();
            }
        }
        recordStores = null;
        AppCanvas.globals = null;
        history.removeAllElements();
    }

    /** reads the names of the record stores, once after the globals **/
    void init() throws Exception {
        DataInputStream dis = AppCanvas.openResource("0");
        storeDefinitions = new String[dis.readInt()];
        for (int i = 0; i < storeDefinitions.length; i++) {
            storeDefinitions[i] = dis.readUTF();
        }
        AppCanvas.closeQuietly(dis);
    }

    void show(Displayable d) {
        if (d == current && shown instanceof TextBox) {
            return; // the page's text box stays until the user closes it
        }
        shown = d;
        if (d instanceof AppCanvas) {
            current = (AppCanvas) d;
        }
        Display.getDisplay(this).setCurrent(d);
    }

    /** opens a page; one that loads whole shows itself **/
    void openPage(AppCanvas from, int pageId, ItemGroup recordSet, int mode, boolean forward) {
        Object top = history.isEmpty() ? null : history.peek();
        AppCanvas page = new AppCanvas(pageId, recordSet, mode, forward, from);
        String problem = page.errorMessage;
        if (problem == null && page.lastError != null) {
            problem = AppCanvas.describeError("Cannot open the page", page.lastError);
        }
        if (problem != null) {
            if (forward && !history.isEmpty() && history.peek() != top) {
                history.pop();
            }
            if (from != null) {
                from.showDialog(problem, 0, "", 0, null, 0, false, false);
            } else {
                show(new Alert(null, problem, null, AlertType.ERROR));
            }
        } else if (page.dialogText != null) {
            show(page);
        }
    }

    void exit(boolean unconditional) {
        destroyApp(unconditional);
        notifyDestroyed();
    }

    /** runs event n on a thread of its own until it ends or waits for the user **/
    void startEvent(final int n) {
        synchronized (waitLock) {
            new Thread() {
                public void run() {
                    runEvent(n);
                }
            }.start();
            try {
                waitLock.wait();
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * An event asks its questions in turn; each answer lands in globals[0] and is
     * copied to the global the question names.
     */
    void runEvent(int n) {
        DataInputStream dis = null;
        try {
            dis = AppCanvas.openResource("" + n);
            int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                String text = dis.readUTF();
                int icon = dis.readInt();
                String posLabel = dis.readUTF();
                String negLabel = dis.readUTF();
                int target = dis.readInt();
                synchronized (wakeLock) {
                    current.showDialog(text, icon, posLabel, -5, negLabel.length() == 0 ? null : negLabel, -5, true, true);
                    paused = true;
                    synchronized (waitLock) {
                        waitLock.notifyAll();
                    }
                    wakeLock.wait();
                }
                AppCanvas.globals[target].bind(AppCanvas.globals[0]);
            }
        } catch (Throwable ignored) {
            // the event ends
        }
        AppCanvas.closeQuietly(dis);
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }

    /** shows what the event changed **/
    void finishEvent() {
        repaintPending = false;
        current.updateSelection(null);
    }

    static void sendSms(String url, String text) throws IOException {
        MessageConnection connection = (MessageConnection) Connector.open(url);
        try {
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
        } finally {
            connection.close();
        }
    }

    static void setTime(long value, int kind) {
        calendar.setTime(new Date(value));
    }

    /** now: 1 the date, 2 the time of day, 3 both, on the scale of FormItem.parseDateTime **/
    static long currentValue(int kind) {
        long now = System.currentTimeMillis();
        now += TimeZone.getDefault().getOffset(now);
        switch (kind) {
            case 1:
                return now - now % 86400000L;
            case 2:
                return now % 86400000L;
            default:
                return now;
        }
    }

    /**
     * Evaluates expression n (a resource: the count of steps, then each step's
     * opcode and operand, run on a stack) into target.
     * 0 constant, 1 record field, 2 item, 3 global, 4 statistic, 5 now,
     * 6 add, 7 subtract, 8 multiply, 9 divide.
     */
    static void evaluate(int n, BaseItem target, FormItem[] items, BaseItem[] record, long[] stats) {
        DataInputStream dis = null;
        try {
            dis = AppCanvas.openResource("" + n);
            int count = dis.readInt();
            long[] stack = new long[count];
            int sp = 0;
            for (int i = 0; i < count; i++) {
                byte op = dis.readByte();
                if (op == 0) {
                    stack[sp++] = dis.readLong();
                } else if (op < 6) {
                    int operand = dis.readInt();
                    switch (op) {
                        case 1:
                            stack[sp++] = record == null ? 0 : record[operand].value;
                            break;
                        case 2:
                            stack[sp++] = items == null ? 0 : items[operand].value;
                            break;
                        case 3:
                            stack[sp++] = AppCanvas.globals[operand].value;
                            break;
                        case 4:
                            stack[sp++] = stats == null ? 0 : stats[operand];
                            break;
                        default:
                            stack[sp++] = currentValue(operand);
                    }
                } else {
                    long b = stack[--sp];
                    long a = stack[--sp];
                    switch (op) {
                        case 6:
                            a += b;
                            break;
                        case 7:
                            a -= b;
                            break;
                        case 8:
                            a *= b;
                            break;
                        default:
                            a = b == 0 ? 0 : a / b;
                    }
                    stack[sp++] = a;
                }
            }
            target.value = stack[sp - 1];
        } catch (Throwable ignored) {
            // a broken expression leaves the value as it was
        }
        AppCanvas.closeQuietly(dis);
    }
}
