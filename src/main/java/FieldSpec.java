import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Definition of a field: of a global, of a record store field or of an unbound edit item.
 */
class FieldSpec {

    /** 0 plain, 1 sequence counter, 2 set to now on insert, 3 set to now on every save */
    byte type;

    /** 0 text, 1 yes/no, others numbers, dates and times */
    byte kind;

    /** counter start or initial value; for an active item the number of its expression */
    long initialValue;

    String defaultText;

    boolean indexed;

    /** the allowed range of the value **/
    long startValue;
    long endValue;

    /** updated after the other items of a page */
    boolean dependent;

    /** computed by DateUtil.evaluate */
    boolean active;

    FieldSpec(DataInputStream dis) throws IOException {
        type = dis.readByte();
        kind = dis.readByte();
        initialValue = dis.readLong();
        defaultText = dis.readUTF();
        indexed = dis.readBoolean();
        startValue = dis.readLong();
        endValue = dis.readLong();
        dependent = dis.readBoolean();
        active = dis.readBoolean();
    }

    void write(DataOutputStream dos) throws IOException {
        dos.writeByte(type);
        dos.writeByte(kind);
        dos.writeLong(initialValue);
        dos.writeUTF(defaultText);
        dos.writeBoolean(indexed);
        dos.writeLong(startValue);
        dos.writeLong(endValue);
        dos.writeBoolean(dependent);
        dos.writeBoolean(active);
    }

    /** returns a message when the value (of a text: its length) is out of range, else stores text and value into item **/
    String validate(BaseItem item, String text, long value) {
        long checked = kind == 0 ? text.length() : value;
        if (checked < startValue || checked > endValue) {
            return kind == 0 ? "Enter " + startValue + " to " + endValue + " characters"
                    : "The value must be between " + startValue + " and " + endValue;
        }
        item.defaultText = text;
        item.value = value;
        return null;
    }
}
