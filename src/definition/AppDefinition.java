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
    static final int ORDERS = 0, PRODUCTS = 1;
    static final int ID = 0, CUSTOMER = 1, QUANTITY = 2, PRICE = 3, CREATED = 4, CHANGED = 5, DUE = 6, PAID = 7,
            TOTAL = 8, GIFT = 9, PRIORITY = 10, PRODUCT = 11, DELIVERY = 12;
    static final int CODE = 0, NAME = 1;

    // pages, scripts, expressions
    static final int LIST = 1, ORDER = 2, CUSTOMER_ORDERS = 3, STATISTICS = 4, MESSAGE = 5, SELECTED = 6;
    static final int LIST_COMMANDS = 10, ORDER_COMMANDS = 20, CUSTOMER_COMMANDS = 25, STATISTICS_COMMANDS = 26,
            MESSAGE_COMMANDS = 27;
    static final int GIFT_EVENT = 40;
    static final int PRICE_CHECK = 50, CATALOG = 51;
    static final int PLUS_ONE = 30, TOTAL_OF_ROW = 31, TOTAL_OF_ITEMS = 32, COUNT = 33, QUANTITIES = 34,
            LOWEST_PRICE = 35, HIGHEST_PRICE = 36, TOTALS = 37;

    // date format codes (FormItem.formatPattern): a Calendar field and how it is shown
    static final int YEAR = 1, MONTH = 2, DAY = 5, WEEKDAY = 7, AM_PM = 9, HOUR = 10, HOUR_OF_DAY = 11, MINUTE = 12,
            SECOND = 13;
    /**
     * AM_PM_NAME has both the DAY_NAME and MONTH_NAME bits set, so setting those two together
     * gives AM_PM_NAME.
     */
    static final int PAD = 0x20, DAY_NAME = 0x40, MONTH_NAME = 0x80, AM_PM_NAME = 0xC0, SHORT = 0x100;

    public static void main(String[] args) throws IOException {
        // The output folder is the only argument. Without it this throws before anything is
        // written.
        root = new File(args[0]);

        Res globals = new Res();
        // The count must equal the field() calls below, and a global's number is its place among
        // them.
        globals.d.writeInt(3);
        field(globals, PLAIN, YES_NO, 0, "", 0, 1);           // 0: the answer of the last dialog
        field(globals, PLAIN, NUMBER, 0, "", 0, 1);           // 1: 1 after a web service ran well
        field(globals, PLAIN, YES_NO, 0, "", 0, 1);           // 2: the answer to the event "gift"
        globals.save("globals");

        Res stores = new Res();
        stores.d.writeInt(2);
        // A store's number is its place in this list, and its name also names its /td resource.
        stores.d.writeUTF("orders");
        stores.d.writeUTF("products");
        stores.save(0);

        // store "orders": ordered by customer, quantity and id; small pages
        Res orders = new Res();
        orders.d.writeInt(240);
        // The field count must equal the field() calls below and the number of values in each row.
        orders.d.writeInt(13);
        // The initial value equals the highest id among the rows below, so a fourth row needs 4
        // here.
        field(orders, SEQUENCE, NUMBER, 3, "", 0, Long.MAX_VALUE);           // numbered after the rows below
        field(orders, PLAIN, TEXT, 0, "", 1, 30);                              // 1 to 30 characters
        field(orders, PLAIN, NUMBER, 1, "", 0, 9999);
        field(orders, PLAIN, DECIMAL, 0, "", 0, 100000000);                    // 4 places: up to 10000.0000
        field(orders, INSERTED, DATE_TIME, 0, "", Long.MIN_VALUE, Long.MAX_VALUE);
        field(orders, SAVED, DATE_TIME, 0, "", Long.MIN_VALUE, Long.MAX_VALUE);
        field(orders, PLAIN, DATE, 0, "", Long.MIN_VALUE, Long.MAX_VALUE);
        field(orders, PLAIN, YES_NO, 0, "", 0, 1);
        // As the field is active, its initial value is the number of its expression, TOTAL_OF_ROW.
        field(orders, PLAIN, DECIMAL, TOTAL_OF_ROW, "", Long.MIN_VALUE, Long.MAX_VALUE, false, true);
        field(orders, PLAIN, YES_NO, 0, "", 0, 1);
        field(orders, PLAIN, NUMBER, 0, "", 0, 5);
        field(orders, PLAIN, NUMBER, 1, "", 0, Long.MAX_VALUE);
        // The initial value is noon in milliseconds. The range covers one day less 1 ms.
        field(orders, PLAIN, TIME, 12 * 3600000L, "", 0, 86399999);
        ints(orders, CUSTOMER, QUANTITY, ID);
        // The row count must equal the row() calls below.
        orders.d.writeInt(3);
        long day = 86400000L, hour = 3600000L;
        // Prices have four decimal places and TOTAL is QUANTITY times PRICE: 2 × 12.5000 is
        // 25.0000, stored as 250000. Dates are whole days in milliseconds since the epoch, and
        // DELIVERY is milliseconds since midnight.
        row(orders, 1, "Alice", 2, 125000, 20000 * day, 0, 20030 * day, 1, 250000, 0, 3, 1, 9 * hour);
        row(orders, 2, "Bob", 1, 99900, 20010 * day, 0, 20100 * day, 0, 99900, 1, 0, 2, 14 * hour);
        row(orders, 3, "Carol", 5, 20000, 20020 * day, 0, 20200 * day, 0, 100000, 0, 5, 3, 17 * hour);
        orders.save("td/orders");

        // store "products": the choices of an order's product
        Res products = new Res();
        products.d.writeInt(100);
        products.d.writeInt(2);
        field(products, PLAIN, NUMBER, 0, "", 0, Long.MAX_VALUE);
        field(products, PLAIN, TEXT, 0, "", 1, 30);
        ints(products, CODE);
        products.d.writeInt(3);
        row(products, 1, "Apples");
        row(products, 2, "Pears");
        row(products, 3, "Plums");
        products.save("td/products");

        expression(PLUS_ONE, 1, QUANTITY, 0, 1L, 6);
        expression(TOTAL_OF_ROW, 1, QUANTITY, 1, PRICE, 8);
        expression(TOTAL_OF_ITEMS, 2, 4, 2, 6, 8);
        expression(COUNT, 4, 0);
        // Aggregate operands are ints derived from field numbers. With QUANTITY 2, PRICE 3 and
        // TOTAL 8 they are 9, 10, 11 and 27, so renumbering a field of "orders" changes them.
        expression(QUANTITIES, 4, 3 + 3 * QUANTITY);
        expression(LOWEST_PRICE, 4, 1 + 3 * PRICE);
        expression(HIGHEST_PRICE, 4, 2 + 3 * PRICE);
        expression(TOTALS, 4, 3 + 3 * TOTAL);

        // page 1: the list of orders
        Res list = page(ORDERS, false, 1, "Menu", "", 0,
                "Open", command(LIST_COMMANDS, 0), "New", command(LIST_COMMANDS, 1),
                "First", command(LIST_COMMANDS, 2), "Previous", command(LIST_COMMANDS, 3),
                "Next", command(LIST_COMMANDS, 4), "Last", command(LIST_COMMANDS, 5),
                "Delete", command(LIST_COMMANDS, 6), "Same customer", command(LIST_COMMANDS, 7),
                "Quantity +1", command(LIST_COMMANDS, 8), "Quit", command(LIST_COMMANDS, 9),
                "Statistics", command(LIST_COMMANDS, 10), "Price check", command(LIST_COMMANDS, 11),
                "Catalog", command(LIST_COMMANDS, 12), "Unpaid orders", command(LIST_COMMANDS, 16),
                "Paid orders", command(LIST_COMMANDS, 17), "Message", command(LIST_COMMANDS, 18));
        // The count must equal the items written below. An item's number is its place in that
        // order, labels included, and prev, next, firstItem and ITEM operands use these numbers.
        list.d.writeInt(4);
        label(list, 0, 0, 176, "Orders");
        orderTable(list, 130, 6, command(LIST_COMMANDS, 0), 3);
        label(list, 0, 154, 60, "Go to");
        Item goTo = new Item(2, 60, 154, 116, 20);          // a list over the page's own store
        goTo.index = CUSTOMER;
        goTo.itemCount = 3;
        goTo.format = format(pattern(text(CUSTOMER)));
        goTo.prev = 1;
        goTo.write(list);
        list.save(LIST);

        Script s = new Script();
        open(s.step(1, 0, 0), ORDER, 1);
        open(s.step(1, 0, 0), ORDER, 3);
        plain(s.step(4, 0, 0));
        plain(s.step(6, 0, 0));
        plain(s.step(5, 0, 0));
        plain(s.step(7, 0, 0));
        // Steps 13, 14 and 15 are reached only through the next byte of the steps at 6 and 9 and
        // of step 14 itself. They sit after every menu step, so inserting a step earlier shifts
        // them and the menu commands alike, and both the literal 13, 14, 15 and the command(...)
        // numbers must be renumbered.
        dialog(s.step(8, 0, 13), "Delete this order?", "Yes", "No");
        Res r = s.step(1, 0, 0);
        term(r, CUSTOMER, FIELD, CUSTOMER);
        none(r);
        r.d.writeInt(CUSTOMER_ORDERS);
        r.d.writeByte(1);
        r = s.step(11, 0, 0);
        none(r);
        none(r);
        // current is false, so this changes every record of the set, not only the current order.
        records(r, ORDERS, false);
        r.d.writeInt(QUANTITY);
        operand(r, EXPRESSION, PLUS_ONE);
        dialog(s.step(8, 0, 14), "Quit?", "Yes", "No");
        open(s.step(1, 0, 0), STATISTICS, 0);
        service(s.step(9, 0, 0), PRICE_CHECK);
        service(s.step(9, 0, 0), CATALOG);
        r = s.step(12, 0, 0);                              // 13: delete, if the answer was yes
        none(r);
        term(r, 0, 1, "");
        records(r, ORDERS, true);
        r = s.step(13, 0, 15);                             // 14: stop, if the answer was no
        none(r);
        term(r, 0, 0, "");
        plain(s.step(10, 0, 0));                           // 15: quit
        r = s.step(1, 0, 0);                               // 16: the unpaid orders, if there are any
        term(r, PAID, 0, "");
        none(r);
        r.d.writeInt(SELECTED);
        r.d.writeByte(1);
        r = s.step(1, 0, 0);                               // 17: the paid orders; a new one if there are none
        term(r, PAID, 1, "");
        none(r);
        r.d.writeInt(ORDER);
        r.d.writeByte(2);
        open(s.step(1, 0, 0), MESSAGE, 0);                 // 18
        s.save(LIST_COMMANDS);

        // page 5: a text message
        Res message = page(-1, false, 2, "Menu", "Back", command(MESSAGE_COMMANDS, 2),
                "Send", command(MESSAGE_COMMANDS, 0), "Send to port 5000", command(MESSAGE_COMMANDS, 1));
        // Here the "To" field is item 2 and the text item 4, as used by to.next, text.prev and the
        // message script's ITEM operands.
        message.d.writeInt(5);
        label(message, 0, 0, 176, "Message");
        label(message, 0, 22, 50, "To");
        Item to = new Item(1, 50, 22, 126, 20);
        to.spec = new Object[] {PLAIN, TEXT, 0L, ""};
        to.inputMode = 3;                                  // TextField.PHONENUMBER
        to.next = 4;
        to.write(message);
        label(message, 0, 44, 50, "Text");
        Item text = new Item(1, 0, 66, 176, 60);
        text.spec = new Object[] {PLAIN, TEXT, 0L, ""};
        text.wrap = true;
        text.itemCount = 4;
        text.prev = 2;
        text.write(message);
        message.save(MESSAGE);
        s = new Script();
        sms(s.step(15, 0, 2), false);
        sms(s.step(15, 0, 2), true);
        plain(s.step(2, 0, 0));
        s.save(MESSAGE_COMMANDS);

        // page 6: orders of a record set
        Res selected = page(ORDERS, false, 1, "", "Back", command(MESSAGE_COMMANDS, 2));
        selected.d.writeInt(2);
        label(selected, 0, 0, 176, "Selected orders");
        orderTable(selected, 130, 6, 0, -1);
        selected.save(SELECTED);

        // event "gift": one question, its answer kept in global 2
        Res gift = new Res();
        gift.d.writeInt(1);
        gift.d.writeUTF("Wrap this order as a gift?");
        gift.d.writeInt(2);
        gift.d.writeUTF("Yes");
        gift.d.writeUTF("No");
        // Global 2 takes the answer, and the order script's last step reads it back.
        gift.d.writeInt(2);
        gift.save(GIFT_EVENT);

        // page 2: an order, on two screen pages
        Res order = page(ORDERS, false, 2, "Menu", "Back", command(ORDER_COMMANDS, 1),
                "Save", command(ORDER_COMMANDS, 0),
                "Previous", command(ORDER_COMMANDS, 2), "Next", command(ORDER_COMMANDS, 3),
                "Delete", command(ORDER_COMMANDS, 4), "Gift?", command(ORDER_COMMANDS, 6));
        // Items run 0 to 24, and the customer edit, item 2, is the page's first item. The
        // product's next (23) and the terms' prev (20) pass over the total, item 22, which is not
        // selectable.
        order.d.writeInt(25);
        label(order, 0, 0, 176, "Order");
        label(order, 0, 22, 70, "Customer");
        edit(order, 70, 22, CUSTOMER, "", 0, -1, 4);
        Item range = new Item(0, 0, 44, 70, 20);               // shows the field's range
        range.index = QUANTITY;
        range.selectable = false;
        range.format = format(pattern(literal("Qty "), number(-3, 0, 0), literal("-"), number(-2, 0, 0)));
        range.write(order);
        edit(order, 70, 44, QUANTITY, format(pattern(number(-1, 0, 0)), pattern(number(-1, 0, 0))), 0, 2, 6);
        label(order, 0, 66, 70, "Price");
        edit(order, 70, 66, PRICE, format(pattern(number(-1, 4, -2)), pattern(number(-1, 4, 0))), 4, 4, 8);
        label(order, 0, 88, 70, "Due");
        edit(order, 70, 88, DUE, format(
                pattern(date(-1, WEEKDAY | DAY_NAME | SHORT, " ", DAY, " ", MONTH | MONTH_NAME | SHORT, " ", YEAR)),
                pattern(date(-1, DAY | PAD, ".", MONTH | PAD, ".", YEAR))), -1, 6, 10);
        label(order, 0, 110, 70, "Delivery");
        edit(order, 70, 110, DELIVERY, format(
                pattern(date(-1, HOUR, ":", MINUTE | PAD, " ", AM_PM | AM_PM_NAME)),
                pattern(date(-1, HOUR_OF_DAY | PAD, ":", MINUTE | PAD, ":", SECOND | PAD))), -2, 8, 12);
        label(order, 0, 132, 70, "Created");
        edit(order, 70, 132, CREATED, format(
                pattern(date(-1, DAY | PAD, ".", MONTH | PAD, ".", YEAR, " ", HOUR_OF_DAY | PAD, ":", MINUTE | PAD)),
                pattern(date(-1, DAY | PAD, ".", MONTH | PAD, ".", YEAR, "\n", HOUR_OF_DAY | PAD, ":", MINUTE | PAD,
                        ":", SECOND | PAD))), -3, 10, 14);
        label(order, 0, 154, 70, "Paid");
        Item paid = new Item(3, 70, 154, 20, 20);              // a checkbox
        paid.index = PAID;
        paid.prev = 12;
        paid.next = 16;
        paid.write(order);
        label(order, 0, 176, 70, "Gift");
        edit(order, 70, 176, GIFT, format(pattern(yesNo(-1, "Yes", "No"))), 0, 14, 18);
        label(order, 0, 220, 70, "Priority");
        Item priority = new Item(7, 70, 220, 106, 30);         // a slider
        priority.index = PRIORITY;
        priority.max = 5;
        priority.minLabel = "Low";
        priority.maxLabel = "High";
        priority.prev = 16;
        priority.next = 20;
        priority.write(order);
        label(order, 0, 252, 70, "Product");
        Item product = new Item(2, 70, 252, 106, 20);          // a list of another store's records
        product.index = PRODUCT;
        product.recordRef = PRODUCTS;
        product.itemIndex = CODE;
        product.recordIndex = NAME;
        product.itemCount = 3;
        product.format = format(pattern(text(NAME)));
        product.prev = 18;
        product.next = 23;
        product.write(order);
        label(order, 0, 274, 70, "Total");
        Item total = new Item(1, 70, 274, 106, 20);            // computed after the items it reads
        total.selectable = false;
        // The (long) cast boxes the expression number as a Long, which Item.write casts to. A
        // plain int would throw ClassCastException there.
        total.spec = new Object[] {PLAIN, DECIMAL, (long) TOTAL_OF_ITEMS, "", true};
        total.format = format(pattern(money(-1, 4, -2, "$", "", "($", ")")));
        total.write(order);
        Item terms = new Item(1, 0, 296, 176, 40);             // read-only long text
        terms.readOnly = true;
        terms.wrap = true;
        terms.itemCount = 2;
        terms.spec = new Object[] {PLAIN, TEXT, 0L, "Terms: orders are delivered within five working days. "
                + "Prices include tax. Orders paid in advance are delivered first. Gift wrapping is free. "
                + "Returns are accepted within thirty days of delivery. Goods that are returned must be unused and "
                + "in their original packing. Refunds are paid to the account the order was paid from, within ten "
                + "working days of the return. Orders can be changed or cancelled until they are sent. Questions "
                + "about an order are answered by the shop, by phone or by letter, on working days."};
        terms.prev = 20;
        terms.next = 24;
        terms.write(order);
        Item save = new Item(5, 40, 340, 96, 22);               // a button
        save.text = "Save";
        save.alignment = 1;
        save.afterEdit = command(ORDER_COMMANDS, 0);
        save.prev = 23;
        save.write(order);
        order.save(ORDER);

        s = new Script();
        plain(s.step(2, 1, 0));                            // save, back
        plain(s.step(2, 2, 0));                            // revert, back
        // Status 1 saves the current order before moving to the previous or next one, unlike the
        // list page's steps of the same opcodes.
        plain(s.step(6, 1, 0));
        plain(s.step(5, 1, 0));
        r = s.step(12, 0, 5);
        none(r);
        none(r);
        records(r, ORDERS, true);
        plain(s.step(2, 0, 0));
        r = s.step(14, 0, 7);                              // 6: the event "gift", then its answer to the order
        plain(r);
        r.d.writeInt(GIFT_EVENT);
        r = s.step(11, 0, 0);
        plain(r);
        records(r, ORDERS, true);
        // Copies global 2, the event's answer, into GIFT of the current order.
        r.d.writeInt(GIFT);
        operand(r, GLOBAL, 2);
        s.save(ORDER_COMMANDS);

        // page 3: the orders of one customer
        Res customer = page(ORDERS, false, 1, "Menu", "Back", command(CUSTOMER_COMMANDS, 4),
                "Open", command(CUSTOMER_COMMANDS, 0), "New", command(CUSTOMER_COMMANDS, 1),
                "Move all", command(CUSTOMER_COMMANDS, 2), "Delete all", command(CUSTOMER_COMMANDS, 3));
        customer.d.writeInt(4);
        label(customer, 0, 0, 176, "Customer's orders");
        orderTable(customer, 120, 5, command(CUSTOMER_COMMANDS, 0), 3);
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
        // Item 3 is the "Move to" field of the customer page.
        operand(r, ITEM, 3);
        r = s.step(12, 0, 0);
        term(r, CUSTOMER, FIELD, CUSTOMER);
        none(r);
        records(r, ORDERS, false);
        plain(s.step(2, 0, 0));
        s.save(CUSTOMER_COMMANDS);

        // page 4: statistics of the orders
        Res statistics = page(ORDERS, true, -1, "", "Back", command(STATISTICS_COMMANDS, 0));
        statistics.d.writeInt(12);
        Item logo = new Item(6, 0, 114, 40, 40);               // an image
        logo.imageId = 1;
        logo.selectable = false;
        logo.write(statistics);
        Item note = new Item(8, 40, 114, 136, 40);             // a note
        note.format = format(pattern(literal("Counted over all orders")));
        note.wrap = true;
        note.itemCount = 2;
        note.selectable = false;
        note.write(statistics);
        String count = format(pattern(number(-1, 0, 0)));
        String money = format(pattern(number(-1, 4, -2)));
        statistic(statistics, 0, "Orders", COUNT, count);
        statistic(statistics, 22, "Quantities", QUANTITIES, count);
        statistic(statistics, 44, "Lowest price", LOWEST_PRICE, money);
        statistic(statistics, 66, "Highest price", HIGHEST_PRICE, money);
        statistic(statistics, 88, "Total", TOTALS, money);
        statistics.save(STATISTICS);
        s = new Script();
        plain(s.step(2, 0, 0));
        s.save(STATISTICS_COMMANDS);

        // web service "priceCheck": sends each order; the answer changes the same order
        Service price = new Service("urn:orders#priceCheck", ORDERS, ORDERS,
                new String[] {"Envelope", "Body", "*", "priceCheck", "order", "id", "customer", "quantity", "price",
                        "due", "paid", "status", "currency", "priceCheckResponse", "total", "delivery", "created",
                        "pieces", "euros"},
                "EUR");
        // Namespace and tag arguments index the two URIs and the tags array written in save(), so
        // (2, 4) is urn:orders' "order". Every open or tag needs a close with the same pair.
        // element(2, 12, 0, 0) writes constant 0, "EUR", and element(2, 11, -1, 2) writes global
        // 1.
        price.open(1, 0).open(1, 1).open(2, 3).tag(2, 4).attribute(0, 5, ID, 2).end()
                .element(2, 6, CUSTOMER, 1).element(2, 7, QUANTITY, 2).element(2, 8, PRICE, 5)
                .element(2, 9, DUE, 6).element(2, 10, PAID, 9).element(2, 15, DELIVERY, 7)
                .element(2, 16, CREATED, 8).element(2, 17, QUANTITY, 3).element(2, 18, PRICE, 4).close(2, 4)
                .element(2, 11, -1, 2).element(2, 12, 0, 0).close(2, 3).close(1, 1).close(1, 0);
        // The answer template needs one stop() per start(), while text() closes itself. Its fields
        // go to answerStore, here ORDERS, the same store the request reads.
        price.start(1, 0).start(1, 1).start(2, 13)
                .text(2, 6, CUSTOMER, 1).text(2, 8, PRICE, 5).text(2, 14, TOTAL, 5).text(2, 9, DUE, 6)
                .stop().stop().stop();
        price.save(PRICE_CHECK);

        // web service "catalog": sends the names of the products; the answer, SOAP-encoded,
        // updates the products, or adds those that are missing
        Service catalog = new Service("urn:orders#catalog", -1, PRODUCTS,
                new String[] {"Envelope", "Body", "*", "catalog", "names", "catalogResponse", "product", "code",
                        "name"},
                "apples;pears;plums;figs");
        catalog.open(1, 0).open(1, 1).open(2, 3).element(2, 4, 0, 0).close(2, 3).close(1, 1).close(1, 0);
        catalog.start(1, 0).start(1, 1).start(2, 5).start(2, 6)
                .text(0, 7, CODE, 2).text(0, 8, NAME, 1).stop().stop().stop().stop();
        // The path is (namespace, tag) pairs, here catalogResponse then product.
        catalog.path = new int[] {2, 5, 2, 6};
        catalog.save(CATALOG);

        image(-6, true);
        image(-7, false);
        image(1, true);
        image(2, false);
    }

    static int command(int script, int step) {
        // The step takes the low 8 bits, so it must be 0 to 255. command(LIST_COMMANDS, 12) is 10
        // * 256 + 12 = 2572.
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
            // The next step is given by index. The byte cuts it to 8 bits, and 0 means none, so
            // step 0 can never follow another step.
            r.d.writeByte(next);
            // A step's index is its place among the step() calls. command(script, n) and the next
            // byte both refer to it.
            steps.add(r);
            return r;
        }

        /** a table of offsets, one per step, then the steps */
        void save(int n) throws IOException {
            Res out = new Res();
            int at = 4 * steps.size();
            for (int i = 0; i < steps.size(); i++) {
                // Each offset counts from the end of its own table entry, not from the start of
                // the table. With three steps of 5, 7 and 9 bytes the table is 12 bytes and holds
                // 8, 9 and 12 (12 - 4, 17 - 8, 24 - 12).
                out.d.writeInt(at - 4 * i - 4);
                at += steps.get(i).bytes.size();
            }
            for (Res step : steps) {
                out.d.write(step.bytes.toByteArray());
            }
            out.save(n);
        }
    }

    /** opcode 8 with no filter or condition: a dialog whose answer goes to global 0 */
    static void dialog(Res r, String text, String yes, String no) throws IOException {
        plain(r);
        r.d.writeUTF(text);
        r.d.writeInt(2);                                   // the question mark
        r.d.writeUTF(yes);
        r.d.writeUTF(no);
    }

    /** opcode 15: a text message from the message page's items, to its number */
    static void sms(Res r, boolean port) throws IOException {
        plain(r);
        // Items 2 and 4 are the message page's number and text fields. The middle operand is the
        // port, or NONE.
        operand(r, ITEM, 2);
        if (port) {
            constant(r, 5000, "");
        } else {
            operand(r, NONE, 0);
        }
        operand(r, ITEM, 4);
    }

    /** opcode 9 with no filter: runs a web service on all records */
    static void service(Res r, int n) throws IOException {
        plain(r);
        r.d.writeInt(n);
        r.d.writeBoolean(false);
    }

    /**
     * A web service, as WebServiceThread reads it: the request it writes and the template
     * by which it stores the answer. Namespace 1 is SOAP's envelope, 2 the orders'; tag 2 is "*".
     */
    static class Service {
        static final String ENDPOINT = "http://localhost:8089/orders";
        final String action;
        final int requestStore, answerStore;
        final String[] tags, constants;
        final Res request = new Res(), answer = new Res();
        int[] path = {};

        Service(String action, int requestStore, int answerStore, String[] tags, String... constants) {
            this.action = action;
            this.requestStore = requestStore;
            this.answerStore = answerStore;
            this.tags = tags;
            this.constants = constants;
        }

        /**
         * Each value is cut to one byte, so tag, namespace and field numbers must fit a byte;
         * global -1 is written as 0xFF.
         */
        Service bytes(Res r, int... values) throws IOException {
            for (int v : values) {
                r.d.writeByte(v);
            }
            return this;
        }

        /** the request: a start tag with its attributes to come */
        Service tag(int ns, int name) throws IOException {
            return bytes(request, 0, ns, name);
        }

        /** the end of a start tag */
        Service end() throws IOException {
            return bytes(request, 4);
        }

        Service open(int ns, int name) throws IOException {
            return tag(ns, name).end();
        }

        Service close(int ns, int name) throws IOException {
            return bytes(request, 1, ns, name);
        }

        /**
         * an attribute or element holding a value: of a field (a global: -n), or constant n (kind 0);
         * kinds 1 text, 2 integer, 5 decimal, 6 date, 7 time, 8 date and time, 9 boolean
         */
        Service attribute(int ns, int name, int field, int kind) throws IOException {
            return bytes(request, 2, ns, name, field, kind);
        }

        Service element(int ns, int name, int field, int kind) throws IOException {
            open(ns, name);
            bytes(request, 3, field, kind);
            return close(ns, name);
        }

        /** the answer's template: an element to match, and the field its text goes to */
        Service start(int ns, int name) throws IOException {
            return bytes(answer, 0, ns, name);
        }

        Service stop() throws IOException {
            return bytes(answer, 1);
        }

        Service text(int ns, int name, int field, int kind) throws IOException {
            start(ns, name);
            bytes(answer, 3, field, kind);
            return stop();
        }

        void save(int n) throws IOException {
            Res r = new Res();
            r.d.writeUTF(action);
            r.d.writeUTF(ENDPOINT);
            r.d.writeByte(0);                              // ignore namespaces: no
            r.d.writeByte(1);                              // white space collapsed
            r.d.writeShort(requestStore);
            // The request and the answer template are each written with their byte length first.
            r.d.writeInt(request.bytes.size());
            r.d.write(request.bytes.toByteArray());
            r.d.writeInt(2);                               // namespaces declared by the request
            r.d.writeShort(answerStore);
            r.d.writeInt(answer.bytes.size());
            r.d.write(answer.bytes.toByteArray());
            r.d.writeByte(1);                              // update a record that is there
            r.d.writeByte(0);                              // add one that is missing
            r.d.writeShort(1000);                          // records an answer may hold
            // Halving counts pairs, so path must have an even length. The price check leaves it
            // empty.
            r.d.writeByte(path.length / 2);
            for (int v : path) {
                r.d.writeByte(v);
            }
            // The order of these two URIs fixes namespace numbers 1 and 2 used in both templates.
            strings(r, "http://schemas.xmlsoap.org/soap/envelope/", "urn:orders");
            strings(r, tags);
            strings(r, constants);
            r.save(n);
        }
    }

    static void strings(Res r, String... values) throws IOException {
        r.d.writeInt(values.length);
        for (String v : values) {
            r.d.writeUTF(v);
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
        // NONE carries no index. A CONSTANT must go through constant(), which writes a long and a
        // text instead of an int.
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
            // Opcodes and int operands must be Integers, and the operand of opcode 0 must be a
            // Long (hence 1L in PLUS_ONE). Anything else throws ClassCastException.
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
        // The count is of opcodes, not of arguments. PLUS_ONE's five arguments make three opcodes
        // and 1 + 4 + 1 + 8 + 1 = 15 bytes.
        out.d.writeInt(count);
        out.d.write(r.bytes.toByteArray());
        out.save(n);
    }

    /** a table of orders: customer, quantity and price, a header and a grid */
    static void orderTable(Res r, int height, int rows, int afterEdit, int next) throws IOException {
        Item table = new Item(4, 0, 20, 176, height);
        table.itemCount = rows;
        table.format = format(
                pattern(literal("Customer")), pattern(text(CUSTOMER)),
                pattern(literal("Qty")), pattern(number(QUANTITY, 0, 0)),
                pattern(literal("Price")), pattern(number(PRICE, 4, -2)));
        table.ints = new int[] {1, 1, -1, 0, 76, 40, 58};
        table.afterEdit = afterEdit;
        table.next = next;
        table.write(r);
    }

    /** a label and an item computed from the page's statistics */
    static void statistic(Res r, int y, String label, int expression, String format) throws IOException {
        label(r, 0, y, 100, label);
        Item value = new Item(1, 100, y, 76, 20);
        value.selectable = false;
        value.spec = new Object[] {PLAIN, NUMBER, (long) expression, "", true};
        value.format = format;
        value.write(r);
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
        // The width runs to x + width = 176, the right edge every full-width item here uses.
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
            // Parent folders are created first, and an existing file is overwritten.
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
            // Any Number works, since it goes through longValue. A text gets value 0 and a number
            // gets text "". Each row must give one value per field, in field order: 13 for
            // "orders", 2 for "products".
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
    static Res page(int store, boolean stats, int firstItem, String defaultLabel, String cancelLabel, int backTarget,
            Object... menu)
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
        // menu must alternate a label String and a command Integer. An odd length fails here,
        // after the count is written.
        for (int i = 0; i < menu.length; i += 2) {
            r.d.writeUTF((String) menu[i]);
            r.d.writeInt((Integer) menu[i + 1]);
        }
        r.d.writeUTF(defaultLabel);
        int rows = Math.min(entries, 8);
        // The menu has at most 8 rows of 16 pixels plus 4, and it always ends at y 200. With 16
        // entries that is 8 rows, top 68, height 132. With two entries it is top 164, height 36,
        // and with none, top 196, height 4.
        r.d.writeShort(200 - rows * 16 - 4);                // menu top
        r.d.writeShort(rows * 16 + 4);                      // menu height
        r.d.writeShort(rows);
        r.d.writeUTF(cancelLabel);
        r.d.writeInt(backTarget);
        r.d.writeInt(store);
        r.d.writeBoolean(stats);
        return r;
    }

    /** a form item, written as the FormItem constructor reads it */
    static class Item {
        int type, x, y, width, height;
        int next = -1, prev = -1;
        boolean readOnly, selectable = true, wrap, visible = true;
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
        /** an unbound edit item's field: type, kind, initial value (an active one's expression), text, active */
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
            d.writeBoolean(readOnly);
            d.writeBoolean(selectable);
            d.writeBoolean(wrap);
            d.writeBoolean(visible);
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
            // Only an unbound item (index -1) writes this block: text for types 0 and 5, a field
            // spec for 1, a value for 7. Bound items write none of it.
            if (index == -1) {
                if (type == 0 || type == 5) {
                    d.writeUTF(text);

                } else if (type == 1) {
                    // A fifth element only marks the field active, and its value is never read. An
                    // active field is also written as dependent. spec must be set for an unbound
                    // type 1 item, and its third element must be a Long.
                    boolean active = spec.length > 4;
                    field(r, (Integer) spec[0], (Integer) spec[1], (Long) spec[2], (String) spec[3],
                            Long.MIN_VALUE, Long.MAX_VALUE, active, active);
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
                // A table (type 4) must have ints set.
                ints(r, ints);
            }
        }
    }

    // ---- packed formats (FormItem.formatPattern): the count, the offset of each pattern, the patterns

    static String format(String... patterns) {
        StringBuilder head = new StringBuilder().append((char) patterns.length);
        StringBuilder body = new StringBuilder();
        for (String p : patterns) {
            // Offsets are char positions from the start of the whole string, so the count char and
            // one offset char per pattern come first. Two patterns of 4 and 6 chars get offsets 3
            // and 7.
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
        // A negative field is stored as its 16-bit two's complement, so -1 becomes 0xFFFF.
        // number(PRICE, 4, -2) shows 125000 as 12.50, and number(-1, 4, 0) shows it as 12.5000.
        return "\1" + (char) field + "\0" + (char) scale + (char) decimals + "\0";
    }

    /** kind 7: a number with a prefix and suffix for positive, then for negative values */
    static String money(int field, int scale, int decimals, String prefix, String suffix, String negativePrefix,
            String negativeSuffix) {
        // With "$", "", "($" and ")", a value of 250000 reads $25.00 and -250000 reads ($25.00).
        return "\7" + (char) field + "\0" + (char) scale + (char) decimals + "\0"
                + (char) prefix.length() + prefix + (char) suffix.length() + suffix
                + (char) negativePrefix.length() + negativePrefix + (char) negativeSuffix.length() + negativeSuffix;
    }

    /** kind 8: a text for non-zero values, then one for zero */
    static String yesNo(int field, String yes, String no) {
        // "\10" is octal, so this is kind 8.
        return "\10" + (char) field + "\0" + (char) yes.length() + yes + (char) no.length() + no;
    }

    /** kind 6: a date or time; each segment a date code (Integer) or literal text (String) */
    static String date(int field, Object... segments) {
        StringBuilder codes = new StringBuilder();
        int count = 0;
        for (Object segment : segments) {
            if (segment instanceof Integer) {
                codes.append((char) (int) (Integer) segment);
                count++;
            } else {
                for (char c : ((String) segment).toCharArray()) {
                    // Each literal char is its own segment, a 0 code followed by the char, and
                    // counts once. DAY|PAD, ".", MONTH|PAD, ".", YEAR gives 5 segments, and the
                    // "\n" of the created pattern counts as one.
                    codes.append('\0').append(c);
                    count++;
                }
            }
        }
        return "\6" + (char) field + "\0" + (char) count + codes;
    }

    /** checkbox images: -6 checked, -7 not; 1 the logo, 2 a dialog's icon */
    static void image(int n, boolean checked) throws IOException {
        BufferedImage img = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 12, 12);
        g.setColor(Color.BLACK);
        // drawRect with 11 spans 12 pixels, so the border sits on the outermost pixels of the 12 ×
        // 12 image.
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
