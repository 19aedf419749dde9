import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The application definition, written as the resources the runtime reads:
 * /globals, the store names (resource 0), /td/<store>, pages, scripts,
 * expressions, events and web services by number next to the MIDlet class
 * (javax/microedition/midlet/<n>), and images /img/<n>.png.
 * Run by the build: java src/definition/AppDefinition.java target/classes
 */
public class AppDefinition {

    static File root;

    // colours
    static final int WHITE = 0xFFFFFF, BLACK = 0, BLUE = 0x316AC5, DARK = 0x404080, GREY = 0x808080;

    // field types (FieldSpec.type) and kinds (FieldSpec.kind)
    static final int PLAIN = 0, SEQUENCE = 1, INSERTED = 2, SAVED = 3;
    static final int TEXT = 0, YES_NO = 1, NUMBER = 2, DECIMAL = 3, DATE = 4, TIME = 5, DATE_TIME = 6;

    // script operands (AppCanvas.readEntry)
    static final int NONE = -6, FIELD = -5, EXPRESSION = -4, ITEM = -3, GLOBAL = -2, CONSTANT = -1;

    // store numbers and their fields
    static final int ORDERS = 0;
    static final int ID = 0, CUSTOMER = 1, QUANTITY = 2, PRICE = 3, CREATED = 4, CHANGED = 5, DUE = 6, PAID = 7,
            TOTAL = 8;

    // pages, scripts, expressions
    static final int LIST = 1, ORDER = 2, CUSTOMER_ORDERS = 3;
    static final int LIST_COMMANDS = 10, ORDER_COMMANDS = 20, CUSTOMER_COMMANDS = 25;
    static final int PLUS_ONE = 30, TOTAL_OF_ROW = 31;

    public static void main(String[] args) throws IOException {
        root = new File(args[0]);

        Res globals = new Res();
        globals.d.writeInt(2);
        field(globals, PLAIN, YES_NO, 0, "", 0, 1);           // 0: the answer of the last dialog
        field(globals, PLAIN, NUMBER, 0, "", 0, 1);           // 1: 1 after a web service ran well
        globals.save("globals");

        Res stores = new Res();
        stores.d.writeInt(1);
        stores.d.writeUTF("orders");
        stores.save(0);

        // store "orders": ordered by customer, quantity and id; small pages
        Res orders = new Res();
        orders.d.writeInt(160);
        orders.d.writeInt(9);
        field(orders, SEQUENCE, NUMBER, 3, "", 0, Long.MAX_VALUE);           // numbered after the rows below
        field(orders, PLAIN, TEXT, 0, "", 0, 0);
        field(orders, PLAIN, NUMBER, 1, "", 0, 9999);
        field(orders, PLAIN, DECIMAL, 0, "", 0, 100000000);                    // 4 places: up to 10000.0000
        field(orders, INSERTED, DATE_TIME, 0, "", Long.MIN_VALUE, Long.MAX_VALUE);
        field(orders, SAVED, DATE_TIME, 0, "", Long.MIN_VALUE, Long.MAX_VALUE);
        field(orders, PLAIN, DATE, 0, "", Long.MIN_VALUE, Long.MAX_VALUE);
        field(orders, PLAIN, YES_NO, 0, "", 0, 1);
        field(orders, PLAIN, DECIMAL, TOTAL_OF_ROW, "", Long.MIN_VALUE, Long.MAX_VALUE, false, true);
        ints(orders, CUSTOMER, QUANTITY, ID);
        orders.d.writeInt(3);
        long day = 86400000L;
        row(orders, 1, "Alice", 2, 125000, 0, 0, 20000 * day, 1, 0);
        row(orders, 2, "Bob", 1, 99900, 0, 0, 20100 * day, 0, 0);
        row(orders, 3, "Carol", 5, 20000, 0, 0, 20200 * day, 0, 0);
        orders.save("td/orders");

        expression(PLUS_ONE, 1, QUANTITY, 0, 1L, 6);
        expression(TOTAL_OF_ROW, 1, QUANTITY, 1, PRICE, 8);

        String table = format(
                pattern(literal("Customer")), pattern(text(CUSTOMER)),
                pattern(literal("Qty")), pattern(number(QUANTITY, 0, 0)),
                pattern(literal("Price")), pattern(number(PRICE, 4, -2)));
        int[] columns = {1, 1, -1, 0, 76, 40, 58};

        // page 1: the list of orders
        Res list = page(ORDERS, 1, "Menu", "", 0,
                "Open", command(LIST_COMMANDS, 0), "New", command(LIST_COMMANDS, 1),
                "First", command(LIST_COMMANDS, 2), "Previous", command(LIST_COMMANDS, 3),
                "Next", command(LIST_COMMANDS, 4), "Last", command(LIST_COMMANDS, 5),
                "Delete", command(LIST_COMMANDS, 6), "Same customer", command(LIST_COMMANDS, 7),
                "Quantity +1", command(LIST_COMMANDS, 8), "Quit", command(LIST_COMMANDS, 9));
        list.d.writeInt(2);
        label(list, 0, 0, 176, "Orders");
        Item orderTable = new Item(4, 0, 20, 176, 170);
        orderTable.itemCount = 8;
        orderTable.format = table;
        orderTable.ints = columns;
        orderTable.afterEdit = command(LIST_COMMANDS, 0);
        orderTable.write(list);
        list.save(LIST);

        Script s = new Script();
        open(s.step(1, 0, 0), ORDER, 1);
        open(s.step(1, 0, 0), ORDER, 3);
        plain(s.step(4, 0, 0));
        plain(s.step(6, 0, 0));
        plain(s.step(5, 0, 0));
        plain(s.step(7, 0, 0));
        Res r = s.step(12, 0, 0);
        none(r);
        none(r);
        records(r, ORDERS, true);
        r = s.step(1, 0, 0);
        term(r, CUSTOMER, FIELD, CUSTOMER);
        none(r);
        r.d.writeInt(CUSTOMER_ORDERS);
        r.d.writeByte(1);
        r = s.step(11, 0, 0);
        none(r);
        none(r);
        records(r, ORDERS, false);
        r.d.writeInt(QUANTITY);
        operand(r, EXPRESSION, PLUS_ONE);
        plain(s.step(10, 0, 0));
        s.save(LIST_COMMANDS);

        // page 2: an order
        Res order = page(ORDERS, 2, "Menu", "Back", command(ORDER_COMMANDS, 1),
                "Save", command(ORDER_COMMANDS, 0),
                "Previous", command(ORDER_COMMANDS, 2), "Next", command(ORDER_COMMANDS, 3),
                "Delete", command(ORDER_COMMANDS, 4));
        order.d.writeInt(7);
        label(order, 0, 0, 176, "Order");
        label(order, 0, 22, 70, "Customer");
        edit(order, 70, 22, CUSTOMER, "", 0, 4, 6);
        label(order, 0, 44, 70, "Quantity");
        edit(order, 70, 44, QUANTITY, format(pattern(number(-1, 0, 0)), pattern(number(-1, 0, 0))), 0, 6, 2);
        label(order, 0, 66, 70, "Price");
        edit(order, 70, 66, PRICE, format(pattern(number(-1, 4, -2)), pattern(number(-1, 4, 0))), 4, -1, 4);
        order.save(ORDER);

        s = new Script();
        plain(s.step(2, 1, 0));                            // save, back
        plain(s.step(2, 2, 0));                            // revert, back
        plain(s.step(6, 1, 0));
        plain(s.step(5, 1, 0));
        r = s.step(12, 0, 5);
        none(r);
        none(r);
        records(r, ORDERS, true);
        plain(s.step(2, 0, 0));
        s.save(ORDER_COMMANDS);

        // page 3: the orders of one customer
        Res customer = page(ORDERS, 1, "Menu", "Back", command(CUSTOMER_COMMANDS, 4),
                "Open", command(CUSTOMER_COMMANDS, 0), "New", command(CUSTOMER_COMMANDS, 1),
                "Move all", command(CUSTOMER_COMMANDS, 2), "Delete all", command(CUSTOMER_COMMANDS, 3));
        customer.d.writeInt(4);
        label(customer, 0, 0, 176, "Customer's orders");
        orderTable = new Item(4, 0, 20, 176, 120);
        orderTable.itemCount = 5;
        orderTable.format = table;
        orderTable.ints = columns;
        orderTable.afterEdit = command(CUSTOMER_COMMANDS, 0);
        orderTable.next = 3;
        orderTable.write(customer);
        label(customer, 0, 144, 70, "Move to");
        Item moveTo = new Item(1, 70, 144, 106, 20);
        moveTo.prev = 1;
        moveTo.spec = new Object[] {PLAIN, TEXT, 0L, ""};
        moveTo.write(customer);
        customer.save(CUSTOMER_ORDERS);

        s = new Script();
        r = s.step(1, 0, 0);
        term(r, CUSTOMER, FIELD, CUSTOMER);
        none(r);
        r.d.writeInt(ORDER);
        r.d.writeByte(1);
        r = s.step(1, 0, 0);
        term(r, CUSTOMER, FIELD, CUSTOMER);
        none(r);
        r.d.writeInt(ORDER);
        r.d.writeByte(3);
        r = s.step(11, 0, 0);
        term(r, CUSTOMER, FIELD, CUSTOMER);
        none(r);
        records(r, ORDERS, false);
        r.d.writeInt(CUSTOMER);
        operand(r, ITEM, 3);
        r = s.step(12, 0, 0);
        term(r, CUSTOMER, FIELD, CUSTOMER);
        none(r);
        records(r, ORDERS, false);
        plain(s.step(2, 0, 0));
        s.save(CUSTOMER_COMMANDS);

        image(-6, true);
        image(-7, false);
    }

    static int command(int script, int step) {
        return script << 8 | step;
    }

    /** a script: its steps, each as AppCanvas.executeScript reads it */
    static class Script {
        final List<Res> steps = new ArrayList<>();

        /** a step: its opcode, record status (1 save, 2 revert the current record) and the step after it (0: none) */
        Res step(int op, int status, int next) throws IOException {
            Res r = new Res();
            r.d.writeByte(op);
            r.d.writeByte(status);
            r.d.writeByte(next);
            steps.add(r);
            return r;
        }

        /** a table of offsets, one per step, then the steps */
        void save(int n) throws IOException {
            Res out = new Res();
            int at = 4 * steps.size();
            for (int i = 0; i < steps.size(); i++) {
                out.d.writeInt(at - 4 * i - 4);
                at += steps.get(i).bytes.size();
            }
            for (Res step : steps) {
                out.d.write(step.bytes.toByteArray());
            }
            out.save(n);
        }
    }

    /** no filter, or no condition */
    static void none(Res r) throws IOException {
        r.d.writeBoolean(false);
    }

    /** a step with no filter, no condition and no operands */
    static void plain(Res r) throws IOException {
        none(r);
        none(r);
    }

    /** opcode 1 with no filter: opens a page in a mode */
    static void open(Res r, int page, int mode) throws IOException {
        plain(r);
        r.d.writeInt(page);
        r.d.writeByte(mode);
    }

    /** opcodes 11 and 12: the records of a store (-1: the globals), only its current one or all of the set */
    static void records(Res r, int store, boolean current) throws IOException {
        r.d.writeInt(store);
        r.d.writeBoolean(current);
    }

    /** a filter or condition of one term: field equals the operand */
    static void term(Res r, int field, int kind, int index) throws IOException {
        r.d.writeBoolean(true);
        r.d.writeInt(1);
        r.d.writeInt(field);
        operand(r, kind, index);
    }

    /** a filter or condition of one term: field equals a constant */
    static void term(Res r, int field, long value, String text) throws IOException {
        r.d.writeBoolean(true);
        r.d.writeInt(1);
        r.d.writeInt(field);
        constant(r, value, text);
    }

    /** AppCanvas.readEntry */
    static void operand(Res r, int kind, int index) throws IOException {
        r.d.writeByte(kind);
        if (kind != NONE) {
            r.d.writeInt(index);
        }
    }

    static void constant(Res r, long value, String text) throws IOException {
        r.d.writeByte(CONSTANT);
        r.d.writeLong(value);
        r.d.writeUTF(text);
    }

    /** expression n for DateUtil.evaluate: opcodes, each with its operand (a long for 0, an int for 1 to 5) */
    static void expression(int n, Object... steps) throws IOException {
        Res r = new Res();
        int count = 0;
        for (int i = 0; i < steps.length; i++) {
            int op = (Integer) steps[i];
            count++;
            r.d.writeByte(op);
            if (op == 0) {
                r.d.writeLong((Long) steps[++i]);
            } else if (op < 6) {
                r.d.writeInt((Integer) steps[++i]);
            }
        }
        Res out = new Res();
        out.d.writeInt(count);
        out.d.write(r.bytes.toByteArray());
        out.save(n);
    }

    static void label(Res r, int x, int y, int width, String text) throws IOException {
        Item label = new Item(0, x, y, width, 20);
        label.text = text;
        label.selectable = false;
        label.write(r);
    }

    /** an edit item bound to a field of the current record; cursorMode: decimals, or -1 date, -2 time, -3 both */
    static void edit(Res r, int x, int y, int field, String format, int cursorMode, int prev, int next)
            throws IOException {
        Item edit = new Item(1, x, y, 176 - x, 20);
        edit.index = field;
        edit.format = format;
        edit.cursorMode = cursorMode;
        edit.prev = prev;
        edit.next = next;
        edit.write(r);
    }

    /** a resource: its bytes and where they go */
    static class Res {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(bytes);

        /** a numbered resource, next to the MIDlet class */
        void save(int n) throws IOException {
            save("javax/microedition/midlet/" + n);
        }

        void save(String path) throws IOException {
            File f = new File(root, path);
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(bytes.toByteArray());
            }
        }
    }

    /** FieldSpec(DataInputStream) */
    static void field(Res r, int type, int kind, long initial, String text, long start, long end) throws IOException {
        field(r, type, kind, initial, text, start, end, false, false);
    }

    static void field(Res r, int type, int kind, long initial, String text, long start, long end,
            boolean dependent, boolean active) throws IOException {
        r.d.writeByte(type);
        r.d.writeByte(kind);
        r.d.writeLong(initial);
        r.d.writeUTF(text);
        r.d.writeBoolean(false);
        r.d.writeLong(start);
        r.d.writeLong(end);
        r.d.writeBoolean(dependent);
        r.d.writeBoolean(active);
    }

    /** VersionedRecordStore.readIntArray */
    static void ints(Res r, int... values) throws IOException {
        r.d.writeInt(values.length);
        for (int v : values) {
            r.d.writeInt(v);
        }
    }

    /** a row of a /td resource (ItemGroup.read): value and text of each field; numbers given as Long, texts as String */
    static void row(Res r, Object... fields) throws IOException {
        for (Object f : fields) {
            r.d.writeLong(f instanceof String ? 0 : ((Number) f).longValue());
            r.d.writeUTF(f instanceof String ? (String) f : "");
        }
    }

    /** FormItem.readLayout: an int array carried by the stream */
    static void layout(Res r, int... values) throws IOException {
        r.d.writeBoolean(true);
        ints(r, values);
    }

    /** the head of a page (AppCanvas constructor), up to its items: menu entries are label, command pairs */
    static Res page(int store, int firstItem, String defaultLabel, String cancelLabel, int backTarget, Object... menu)
            throws IOException {
        Res r = new Res();
        r.d.writeInt(2);                                   // screen pages
        r.d.writeInt(firstItem);
        layout(r, 8, -1, -1, 0, -1, 0, -1, 0, BLACK, WHITE);                     // background
        layout(r, 8, 1, DARK, 1, -1, 0, -1, 0, WHITE, DARK);                     // soft keys
        layout(r, 10, -1, GREY, 1, -1, 0, -1, 0, BLACK, 0xF0F0F0, WHITE, BLUE);  // menu
        int entries = menu.length / 2;
        r.d.writeInt(entries);
        r.d.writeInt(-1);                                  // no menu entry is the left soft key
        for (int i = 0; i < menu.length; i += 2) {
            r.d.writeUTF((String) menu[i]);
            r.d.writeInt((Integer) menu[i + 1]);
        }
        r.d.writeUTF(defaultLabel);
        int rows = Math.min(entries, 8);
        r.d.writeShort(200 - rows * 16 - 4);                // menu top
        r.d.writeShort(rows * 16 + 4);                      // menu height
        r.d.writeShort(rows);
        r.d.writeUTF(cancelLabel);
        r.d.writeInt(backTarget);
        r.d.writeInt(store);
        r.d.writeBoolean(false);                           // no statistics
        return r;
    }

    /** a form item, written as the FormItem constructor reads it */
    static class Item {
        int type, x, y, width, height;
        int next = -1, prev = -1;
        boolean singleLine, selectable = true, wrap, enabled = true;
        int imageId, flags;
        boolean imageOnLeft;
        int imageGap, itemCount = 1, alignment = 4;
        int index = -1;
        boolean fromGlobal;
        int recordRef = -1, itemIndex, recordIndex;
        String label = "";
        int afterEdit;
        String format = "";
        String text = "";
        long value;
        /** an unbound edit item's field: type, kind, initial value, text */
        Object[] spec;
        int cursorMode, inputMode;
        int[] ints;
        int min, max = 10, step = 1;
        String minLabel = "", maxLabel = "";

        Item(int type, int x, int y, int width, int height) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        void write(Res r) throws IOException {
            DataOutputStream d = r.d;
            d.writeInt(type);
            d.writeInt(x);
            d.writeInt(y);
            d.writeInt(width);
            d.writeInt(height);
            d.writeInt(next);
            d.writeInt(prev);
            d.writeBoolean(singleLine);
            d.writeBoolean(selectable);
            d.writeBoolean(wrap);
            d.writeBoolean(enabled);
            d.writeInt(imageId);
            d.writeInt(flags);
            d.writeBoolean(imageOnLeft);
            d.writeShort(imageGap);
            d.writeInt(itemCount);
            d.writeByte(alignment);
            d.writeInt(index);
            d.writeBoolean(fromGlobal);
            d.writeInt(recordRef);
            d.writeInt(itemIndex);
            d.writeInt(recordIndex);
            d.writeUTF(label);
            d.writeInt(afterEdit);
            d.writeUTF(format);
            if (index == -1) {
                if (type == 0 || type == 5) {
                    d.writeUTF(text);
                } else if (type == 1) {
                    field(r, (Integer) spec[0], (Integer) spec[1], (Long) spec[2], (String) spec[3],
                            Long.MIN_VALUE, Long.MAX_VALUE);
                } else if (type == 7) {
                    d.writeLong(value);
                }
            }
            d.writeByte(cursorMode);
            d.writeInt(inputMode);
            d.writeBoolean(false);                         // the type's default layout
            if (type == 7) {
                d.writeInt(min);
                d.writeInt(max);
                d.writeInt(step);
                d.writeUTF(minLabel);
                d.writeUTF(maxLabel);
            } else if (type == 4) {
                ints(r, ints);
            }
        }
    }

    // ---- packed formats (FormItem.formatPattern): the count, the offset of each pattern, the patterns

    static String format(String... patterns) {
        StringBuilder head = new StringBuilder().append((char) patterns.length);
        StringBuilder body = new StringBuilder();
        for (String p : patterns) {
            head.append((char) (1 + patterns.length + body.length()));
            body.append(p);
        }
        return head.append(body).toString();
    }

    static String pattern(String... parts) {
        return (char) parts.length + String.join("", parts);
    }

    static String literal(String s) {
        return "\0" + (char) s.length() + s;
    }

    static String text(int field) {
        return "\3" + (char) field + "\0";
    }

    /** a number with scale stored decimals, shown with scale + decimals places */
    static String number(int field, int scale, int decimals) {
        return "\1" + (char) field + "\0" + (char) scale + (char) decimals + "\0";
    }

    /** checkbox images: -6 checked, -7 not */
    static void image(int n, boolean checked) throws IOException {
        BufferedImage img = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 12, 12);
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, 11, 11);
        if (checked) {
            g.drawLine(2, 6, 5, 9);
            g.drawLine(5, 9, 9, 2);
        }
        g.dispose();
        File f = new File(root, "img/" + n + ".png");
        f.getParentFile().mkdirs();
        ImageIO.write(img, "png", f);
    }
}
