import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

/**
 * A record of a VersionedRecordStore; also a record-set filter (the terms of a
 * script step) and a history entry (a page left for another).
 */
class ItemGroup {

    VersionedRecordStore store;

    /** the record's fields; the filter's terms (index: the field); the history's item values */
    BaseItem[] values;

    /** the key as stored */
    byte[] bytes;

    /** saved position while iterating */
    byte[] key;

    /** page, entry and level where the store found it */
    int recordId;
    int index;
    int level;

    /** changed since it was read or saved */
    boolean modified;

    // history entry
    int pageId;
    int mode;
    ItemGroup recordSet;

    /** a new record of store, holding the values of filter */
    ItemGroup(VersionedRecordStore store, ItemGroup filter) {
        this.store = store;
        values = new BaseItem[store.fields.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = new BaseItem(store.fields[i]);
        }
        if (filter != null) {
            for (int i = 0; i < filter.values.length; i++) {
                // Each filter term lands on the field its index names, so a new record created
                // under a filter already matches it.
                values[filter.values[i].index].bind(filter.values[i]);
            }
        }
        // A new record has never been saved, so it counts as changed.
        modified = true;
    }

    /** the terms of a script step, resolved when read */
    ItemGroup(AppCanvas form, DataInputStream dis) throws IOException {
        BaseItem[] record = null;
        // Terms may refer to the store's current record; with no store or no current record they
        // resolve without one.
        if (form.recordStore != null && form.recordStore.current != null) {
            record = form.recordStore.current.values;
        }
        values = new BaseItem[dis.readInt()];
        for (int i = 0; i < values.length; i++) {
            BaseItem term = new BaseItem();
            int field = dis.readInt();
            BaseItem source = form.resolveEntry(form.readEntry(dis), record);
            // A term whose entry does not resolve keeps a fresh item's value.
            if (source != null) {
                term.bind(source);
            }
            // The field read from the stream is the row index that termsMatch compares this term
            // against.
            term.index = field;
            values[i] = term;
        }
    }

    /** a history entry for form */
    ItemGroup(AppCanvas form) {
        pageId = form.pageId;
        mode = form.mode;
        recordSet = form.recordSet;
        values = new BaseItem[form.items.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = new BaseItem();
            values[i].bind(form.items[i]);
        }
    }

    /** true if every term of cond equals the field of record (no record: of the globals) **/
    static boolean evaluate(ItemGroup cond, AppCanvas form, ItemGroup record) {
        // With no record, the terms are compared against the globals instead.
        if (record == null) {
            return cond.termsMatch(AppCanvas.globals);
        }
        return record.matches(cond);
    }

    boolean matches(ItemGroup filter) {
        // A null filter matches every record.
        return filter == null || filter.termsMatch(values);
    }

    /**
     * Called on the filter. Each term's index must be a valid index into row. Text fields (kind 0)
     * compare text, and all other fields compare value.
     */
    private boolean termsMatch(BaseItem[] row) {
        for (int i = 0; i < values.length; i++) {
            BaseItem term = values[i];
            BaseItem field = row[term.index];
            if (field.spec != null && field.spec.kind == 0) {
                if (!text(field).equals(text(term))) {
                    return false;
                }
            } else if (field.value != term.value) {
                return false;
            }
        }
        return true;
    }

    private static String text(BaseItem item) {
        // A null text counts as empty, so null and "" match and serialize alike.
        return item.defaultText == null ? "" : item.defaultText;
    }

    /**
     * 4 bytes for a record id, then the indexed fields so that unsigned byte order is
     * value order; the full form adds every field.
     */
    byte[] serialize(boolean keyOnly) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // Placeholder for the record id; read skips these 4 bytes.
            dos.writeInt(0);
            for (int i = 0; i < store.indexes.length; i++) {
                int field = store.indexes[i];
                if (store.fields[field].kind == 0) {
                    String s = text(values[field]);
                    for (int j = 0; j < s.length(); j++) {
                        char c = s.charAt(j);
                        // Char 0 takes the two-byte form (0xc0 0x80), so the only zero byte in a
                        // text key is its terminator, which read scans for. For example, 'é'
                        // (0xe9) is written as 0xc3 0xa9.
                        if (c >= 1 && c < 0x80) {
                            dos.writeByte(c);
                        } else if (c < 0x800) {
                            dos.writeByte(0xc0 | (c >> 6));
                            dos.writeByte(0x80 | (c & 0x3f));
                        } else {
                            dos.writeByte(0xe0 | (c >> 12));
                            dos.writeByte(0x80 | ((c >> 6) & 0x3f));
                            dos.writeByte(0x80 | (c & 0x3f));
                        }
                    }
                    // The terminator sorts below every other byte, so "ab" orders before "abc".
                    dos.writeByte(0);
                } else {
                    // Flipping the sign bit makes unsigned byte order follow signed order: -1
                    // becomes 0x7fff...ff and 0 becomes 0x8000...00.
                    dos.writeLong(values[field].value ^ Long.MIN_VALUE);
                }
            }
            if (!keyOnly) {
                for (int i = 0; i < values.length; i++) {
                    // Written in the same order and form that read expects.
                    dos.writeLong(values[i].value);
                    dos.writeUTF(text(values[i]));
                }
            }
            dos.close();
        } catch (IOException ignored) {
            // not thrown by a ByteArrayOutputStream
        }
        return bos.toByteArray();
    }

    /** reads the full form, or a row of a /td resource **/
    void read(DataInputStream ds, boolean fromResource) throws RecordStoreException {
        try {
            // Resource rows hold only the value and text pairs, with no id or key part.
            if (!fromResource) {
                // The skips must mirror serialize exactly: 4 id bytes, each text key up to its 0,
                // and 8 bytes per number.
                ds.skipBytes(4);
                for (int i = 0; i < store.indexes.length; i++) {
                    if (store.fields[store.indexes[i]].kind == 0) {
                        while (ds.readByte() != 0) {
                        }
                    } else {
                        ds.skipBytes(8);
                    }
                }
            }
            for (int i = 0; i < values.length; i++) {
                values[i].value = ds.readLong();
                values[i].defaultText = ds.readUTF();
            }
        } catch (Throwable ex) {
            // Any failure, including a short stream, goes through VersionedRecordStore.rethrow.
            VersionedRecordStore.rethrow(ex);
        }
    }

    /** recomputes the record's active fields **/
    void recompute() {
        for (int i = 0; i < values.length; i++) {
            FieldSpec spec = store.fields[i];
            if (spec.active) {
                // Fields are recomputed in index order, so an active field sees earlier fields
                // already recomputed.
                DateUtil.evaluate((int) spec.initialValue, values[i], null, values, null);
            }
        }
    }
}
