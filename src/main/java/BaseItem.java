import java.io.DataInputStream;
import java.io.IOException;

/**
 * One value cell: a global, a record field, a form item's value or a script operand.
 */
class BaseItem {

    /** definition of the cell; null for script operands */
    FieldSpec spec;

    /** numbers, dates (ms) and yes/no (0 or 1) */
    long value;

    /** the cell's text */
    String defaultText;

    /** script operands: -6 none, -5 record field, -4 expression, -3 item, -2 global, -1 constant */
    byte kind;

    /** script operands: field, expression, item or global number */
    int index;

    BaseItem() {
    }

    BaseItem(FieldSpec spec) {
        this.spec = spec;
        value = spec.initialValue;
        defaultText = spec.defaultText;
    }

    static long readValue(DataInputStream dis) throws IOException {
        return dis.readLong();
    }

    /** copies value and text from other **/
    void bind(BaseItem other) {
        value = other.value;
        defaultText = other.defaultText;
    }
}
