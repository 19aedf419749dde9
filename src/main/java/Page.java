import java.util.Vector;

/**
 * A page of the B-tree of a VersionedRecordStore: keys in inner pages, records in leaves.
 */
class Page {

    /** entries as stored: keys with the child page's record id, or records */
    Vector<byte[]> entries;

    /** entry lengths plus 4 for each */
    int byteSize;

    int cursor;
    int recordId;
    boolean root;
    boolean leaf;
    boolean dropped;

    /** journal that wrote the page last */
    long sequence;

    /** the record this page replaces, read back by recovery */
    int replacedRecord;

    /** a new root page */
    Page(boolean leaf) {
        this.leaf = leaf;
        // Only the constructor for a new root sets root; a page made by a split starts as not
        // root.
        root = true;
        entries = new Vector<>();
    }

    /** moves the upper half of full's entries into a new page of the same kind */
    Page(Page full) {
        leaf = full.leaf;
        entries = new Vector<>();
        // The new page takes entries from half to the end. With 5 entries, the full page keeps 2
        // and the new one gets 3. Removing at the same index keeps their order, and byteSize stays
        // in step on both pages.
        int half = full.entries.size() / 2;
        while (full.entries.size() > half) {
            byte[] entry = full.getEntry(half);
            full.entries.removeElementAt(half);
            full.byteSize -= entry.length + 4;
            entries.addElement(entry);
            byteSize += entry.length + 4;
        }
    }

    byte[] getEntry(int index) {
        return entries.elementAt(index);
    }
}
