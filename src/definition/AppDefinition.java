import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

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
    static final int ID = 0, CUSTOMER = 1, QUANTITY = 2, PRICE = 3;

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

        // store "orders": ordered by customer, then id
        Res orders = new Res();
        orders.d.writeInt(160);                                 // page size
        orders.d.writeInt(4);
        field(orders, SEQUENCE, NUMBER, 3, "", 0, Long.MAX_VALUE);
        field(orders, PLAIN, TEXT, 0, "", 0, 0);
        field(orders, PLAIN, NUMBER, 1, "", 0, 9999);
        field(orders, PLAIN, DECIMAL, 0, "", 0, Long.MAX_VALUE);
        ints(orders, CUSTOMER, ID);
        orders.d.writeInt(3);
        row(orders, 1, "Alice", 2, 125000);
        row(orders, 2, "Bob", 1, 99900);
        row(orders, 3, "Carol", 5, 2000);
        orders.save("td/orders");

        // page 1: the list of orders
        Res list = page(ORDERS, new String[0], new int[0], "", "", 0);
        list.d.writeInt(2);
        Item title = new Item(0, 0, 0, 176, 20);
        title.text = "Orders";
        title.selectable = false;
        title.write(list);
        Item table = new Item(4, 0, 20, 176, 170);
        table.itemCount = 8;
        table.format = format(
                pattern(literal("Customer")), pattern(text(CUSTOMER)),
                pattern(literal("Qty")), pattern(number(QUANTITY, 0, 0)),
                pattern(literal("Price")), pattern(number(PRICE, 4, -2)));
        table.ints = new int[] {1, 1, -1, 0, 76, 40, 58};
        table.write(list);
        list.save(1);

        image(-6, true);
        image(-7, false);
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

    /** the head of a page (AppCanvas constructor), up to its record store number */
    static Res page(int store, String[] menu, int[] actions, String defaultLabel, String cancelLabel, int backTarget)
            throws IOException {
        Res r = new Res();
        r.d.writeInt(2);                                   // screen pages
        r.d.writeInt(1);                                   // first item to select
        layout(r, 8, -1, -1, 0, -1, 0, -1, 0, BLACK, WHITE);                     // background
        layout(r, 8, 1, DARK, 1, -1, 0, -1, 0, WHITE, DARK);                     // soft keys
        layout(r, 10, -1, GREY, 1, -1, 0, -1, 0, BLACK, 0xF0F0F0, WHITE, BLUE);  // menu
        r.d.writeInt(menu.length);
        r.d.writeInt(-1);                                  // no menu entry is the left soft key
        for (int i = 0; i < menu.length; i++) {
            r.d.writeUTF(menu[i]);
            r.d.writeInt(actions[i]);
        }
        r.d.writeUTF(defaultLabel);
        int rows = Math.min(menu.length, 6);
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
