/*
 * Keeps records of a fixed field layout in a sorted tree of pages inside a javax.microedition.rms
 * RecordStore: record 1 holds the layout header and record 2 the root page. Lookups walk down from
 * the root through a cache of one page per level, binary-searching each page by key. Inserts,
 * replacements and removals edit a leaf, then carry changed first keys and splits back up towards
 * the root. Changes that alter a first key, split a page or advance a counter open a journal: each
 * rewritten non-root page goes to a new record, and finish either commits by rewriting the root or
 * rolls back by reloading it. A current record, and the key of the last one seen, let callers step
 * through the entries that match a filter.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class VersionedRecordStore {
	/**
	 * Shared instances thrown by search when an exact match is required but missing, or forbidden
	 * but present.
	 */
	public static final RecordStoreException notFound = new RecordStoreException("Record not found");
	public static final RecordStoreException alreadyExists = new RecordStoreException("Record already exists");
	static final byte FORMAT_HEADER = 1;
	static final byte FORMAT_PAGE = 2;
	static final int HEADER_RECORD = 1;
	static final int ROOT_RECORD = 2;
	static final byte[] scratch = new byte[100];
	int pageSize;
	/**
	 * Byte size above which update splits a page, counting each entry's 4-byte length prefix.
	 */
	int pageLimit;
	public ItemGroup current;
	byte[] baseline;
	/**
	 * One cached page per tree level, with index 0 as the root; each page's cursor keeps the path
	 * of the last descent, which search climbs back along when it steps off the end of a leaf.
	 */
	Page[] pages;
	RecordStore store;
	/**
	 * While true, applySequences leaves fields untouched so that imported rows keep their stored
	 * values.
	 */
	boolean loading;
	/**
	 * Per-field counters for type-1 fields; they are stored in the root page after the entries.
	 */
	long[] sequences;
	FieldSpec[] fields;
	int[] indexes;
	/**
	 * Zero when no journal is open; otherwise the sequence stamped on every page written until
	 * finish.
	 */
	long journalId;
	/**
	 * Written into the root at commit; if it is found set on open, recover runs.
	 */
	boolean dirty;
	String name;
	IntStack removed;
	IntStack added;
	/**
	 * Stored key of the last current record, kept after current is cleared so that callers can
	 * reposition near it.
	 */
	byte[] snapshot;
	/**
	 * Left true when the stored header differs from the bundled definition; openAll then closes
	 * the store.
	 */
	boolean recovering;

	public ItemGroup createRecord(ItemGroup group) {
		// Counters are read here but not advanced (persist false); save assigns and keeps them
		// when the record is first stored.
		ItemGroup g = new ItemGroup(this, group);
		applySequences(g, false, false);
		return g;
	}

	/**
	 * Type-1 fields on unstored records take counter plus one, type 2 is set only for unstored
	 * records, type 3 on every call. Example: counter 41 gives value 42, and with persist the
	 * counter becomes 42. Returns true only when a counter value was assigned.
	 */
	boolean applySequences(ItemGroup group, boolean existing, boolean persist) {
		if (loading) {
			return false;
		}
		boolean changed = false;
		for (int i = 0; i < fields.length; i++) {
			BaseItem item = group.values[i];
			switch (fields[i].type) {
			case 1:
				if (!existing) {
					long next = sequences[i] + 1;
					item.value = next;
					if (persist) {
						sequences[i] = next;
					}
					changed = true;
				}
				break;
			case 2:
				if (!existing) {
					item.value = DateUtil.currentValue(3);
				}
				break;
			case 3:
				item.value = DateUtil.currentValue(3);
				break;
			}
		}
		return changed;
	}

	/**
	 * Ops 0 and 3 go to the first and last match, 2 and 1 step forward and backward from current,
	 * 4 makes an unsaved new record current, 5 finds the match nearest baseline, and 6 finds a
	 * match at or after current's field values. Returns false when nothing is found or anything is
	 * thrown; op 5 has already cleared current by then.
	 */
	public boolean runOperation(int op, ItemGroup filter) {
		try {
			ItemGroup next = null;
			switch (op) {
			case 0:
			case 3:
				next = findEdge(op == 0, filter);
				break;
			case 1:
			case 2:
				next = resolveHead(op == 2, true, filter);
				break;
			case 4:
				next = createRecord(filter);
				break;
			case 5:
				if (baseline != null) {
					current = null;
					snapshot = baseline;
					next = resolveHead(true, false, filter);
				}
				break;
			case 6:
				next = seek(current, true, false, filter, false, true);
				break;
			}
			if (next == null) {
				return false;
			} else {
				setCurrent(next);
				return true;
			}
		} catch (Throwable ex) {
			return false;
		}
	}

	public ItemGroup seek(ItemGroup ref, boolean forward, boolean inclusive, ItemGroup filter, boolean useSnap, boolean fromValues) throws RecordStoreException {
		boolean useHint = true;
		byte[] search;
		// With fromValues, search serializes ref's present field values instead of its stored key,
		// so edited values choose the position.
		if (ref != null) {
			if (fromValues) {
				search = null;
			} else {
				search = ref.bytes;
			}
		} else {
			useHint = false;
			if (!useSnap || snapshot == null) {
				return findEdge(forward, filter);
			}
			search = snapshot;
		}
		while (true) {
			// The first pass may land next to a missing key; later passes step just past each
			// entry the filter rejects, using it as the hint.
			ref = search(ref, search, true, inclusive, useHint, false, false, forward);
			if (ref == null || ref.matches(filter)) {
				return ref;
			}
			inclusive = true;
			search = ref.bytes;
			useHint = true;
		}
	}

	public void remove(ItemGroup item) throws RecordStoreException {
		// Requires an exact match (notFound otherwise) and leaves the page cursors on the entry's
		// path for update.
		int level = search(item, item.bytes, false, false, false, true, false, true).level;
		// The call owns the journal only if none is open; when save calls this, save commits.
		boolean auto = (journalId == 0);
		Throwable err = null;
		try {
			boolean isCurrent = false;
			if (current != null && current.bytes != null && item.bytes != null) {
				isCurrent = (compareKeys(item.bytes, current.bytes, -1) == 0);
			}
			update(level, true, null, null);
			if (isCurrent) {
				setCurrent(null);
			}
		} catch (Throwable ex) {
			err = ex;
		}
		finish(auto, err);
	}

	/**
	 * Returns 0 for a new record or an unchanged key, otherwise 1 or -1 as the new key sorts after
	 * or before the stored one.
	 */
	public int save(ItemGroup item) throws RecordStoreException {
		boolean auto = (journalId == 0);
		boolean exists = (item.bytes != null);
		boolean replace = exists;
		boolean wasCurrent = (item == current);
		boolean updateCurrent = false;
		// Another object holding the same stored key as current must also be refreshed.
		if (replace && current != null && current != item && current.bytes != null) {
			updateCurrent = (compareKeys(item.bytes, current.bytes, -1) == 0);
		}
		Throwable err = null;
		int result = 0;
		// New counter values live in the root page, which finish writes only while a journal is
		// open.
		if (applySequences(item, exists, true)) {
			ensureJournal();
		}
		try {
			if (exists) {
				byte[] stored = item.bytes;
				result = compareKeys(item.serialize(true), stored, -1);
				if (result != 0) {
					// The key changed: remove the old entry and insert a new one
					ensureJournal();
					replace = false;
					remove(item);
				}
			}
			// A replacement requires the key to exist; an insert throws alreadyExists on a
			// duplicate key.
			ItemGroup pos = search(item, null, false, false, false, replace, !replace, true);
			// The leaf holds the serialize(false) form, while bytes keeps the key form used for
			// comparisons.
			byte[] tmp = item.serialize(false);
			update(pos.level, false, replace ? tmp : null, replace ? null : tmp);
			item.bytes = item.serialize(true);
			item.modified = false;
			// Current is null here when the nested remove cleared it because it held the old key,
			// so the saved item takes its place.
			if (current == null && (wasCurrent || updateCurrent)) {
				current = item;
				snapshot = item.bytes;
			} else if (updateCurrent) {
				for (int i = 0; i < item.values.length; i++) {
					current.values[i].bind(item.values[i]);
				}
				byte[] data = item.serialize(true);
				current.bytes = data;
				current.modified = false;
				snapshot = data;
			}
		} catch (Throwable ex) {
			err = ex;
		}
		finish(auto, err);
		return result;
	}

	Page loadPage(int recId, int level) throws RecordStoreException {
		// Level -1 bypasses the cache, as recover does when scanning records.
		Page page = (level >= 0) ? pages[level] : null;
		DataInputStream ds = null;
		try {
			if (page == null || page.recordId != recId) {
				if (level >= 0) {
					pages[level] = null;
				}
				page = new Page(true);
				ds = openStream(null, recId);
				if (ds.readByte() != FORMAT_PAGE) {
					throw new RecordStoreException("Corrupt");
				}
				page.recordId = recId;
				page.root = ds.readBoolean();
				page.leaf = ds.readBoolean();
				page.dropped = ds.readBoolean();
				page.sequence = ds.readLong();
				// Nonzero only in pages written while a journal was open; it is the record this
				// page replaced.
				page.replacedRecord = ds.readInt();
				page.byteSize = 0;
				int rows = ds.readInt();
				page.entries = new Vector<>(rows + 2);
				for (int i = 0; i < rows; i++) {
					int len = ds.readInt();
					byte[] buf = new byte[len];
					ds.read(buf);
					page.byteSize += len + 4;
					page.entries.addElement(buf);
				}
				// Reading the root replaces in-memory state with the stored state and closes any
				// journal, which finish relies on when rolling back.
				if (level == 0) {
					// The root page also carries the dirty flag and the sequence counters
					dirty = ds.readBoolean();
					for (int i = 0; i < fields.length; i++) {
						sequences[i] = ds.readLong();
					}
					journalId = 0;
				}
				if (level >= 0) {
					pages[level] = page;
				}
			}
		} catch (Throwable ex) {
			AppCanvas.closeQuietly(ds);
			rethrow(ex);
		}
		AppCanvas.closeQuietly(ds);
		return page;
	}

	/**
	 * Builds the key a parent stores for this page: the first entry in key form, copied so the
	 * page's own entry is not altered.
	 */
	byte[] firstKey(Page page) throws RecordStoreException {
		if (page.entries.size() == 0) {
			return null;
		}
		byte[] data = page.getEntry(0);
		byte[] buf;
		if (page.leaf) {
			ItemGroup tmp = new ItemGroup(this, null);
			tmp.read(openStream(data, 0), false);
			buf = tmp.serialize(true);
		} else {
			buf = new byte[data.length];
			System.arraycopy(data, 0, buf, 0, data.length);
		}
		writeInt(buf, 0, page.recordId);
		return buf;
	}

	// Keys start with a 4-byte record id that is not part of the comparison
	static int compareKeys(byte[] a, byte[] b, int limit) {
		// A non-negative limit replaces b's length. Bytes compare unsigned and a proper prefix
		// sorts first: after the 4-byte id, [1,2] against [1,2,3] runs out at index 6 and returns
		// -1.
		int lena = a.length;
		int lenb = (limit < 0) ? b.length : limit;
		int i = 4;
		int n = (lena > lenb) ? lenb : lena;
		while (i < n) {
			int ca = a[i] & 255;
			int cb = b[i] & 255;
			if (ca > cb) {
				return 1;
			}
			if (cb > ca) {
				return -1;
			}
			i++;
		}
		if (i < lena) {
			return 1;
		}
		if (i < lenb) {
			return -1;
		}
		return 0;
	}

	DataInputStream openStream(byte[] data, int recId) throws RecordStoreException {
		if (data == null) {
			data = store.getRecord(recId);
		}
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	/**
	 * Fills target from a leaf entry and records where it lies, so a later search can use it as a
	 * hint.
	 */
	void loadRevision(Page page, byte[] buf, int index, ItemGroup target, boolean serialize) throws RecordStoreException {
		if (buf == null) {
			buf = page.getEntry(index);
		}
		DataInputStream ds = openStream(buf, 0);
		try {
			target.read(ds, false);
		} catch (RecordStoreException ex) {
			AppCanvas.closeQuietly(ds);
			throw ex;
		}
		AppCanvas.closeQuietly(ds);
		target.index = index;
		target.recordId = page.recordId;
		if (serialize) {
			target.bytes = target.serialize(true);
			target.modified = false;
		}
	}

	int compareAt(byte[] key, Page page, int index, ItemGroup target) throws RecordStoreException {
		byte[] data = page.getEntry(index);
		// Leaf entries must be parsed and reserialized to key form before comparing; internal
		// entries are already keys. The parse also leaves target holding that entry.
		if (page.leaf) {
			loadRevision(page, data, index, target, false);
			return compareKeys(key, target.serialize(true), -1);
		}
		return compareKeys(key, data, -1);
	}

	/**
	 * Returns the entry at key; with inclusive it steps one entry further in the given direction,
	 * and with approx it moves to a neighbour when there is no exact match. Returns null when the
	 * step runs past either end of the tree.
	 */
	ItemGroup search(ItemGroup hint, byte[] key, boolean approx, boolean inclusive, boolean useHint, boolean expectExisting, boolean expectAbsent, boolean forward) throws RecordStoreException {
		if (key == null) {
			key = hint.serialize(true);
		}
		ItemGroup result = new ItemGroup(this, null);
		// Try the neighbour of the hint in its cached leaf page before walking down from the root
		if (useHint && hint.recordId != 0) {
			Page page = pages[hint.level];
			if (page != null && page.recordId == hint.recordId && page.leaf && !page.dropped) {
				int idx = hint.index;
				if (inclusive) {
					if (forward) {
						idx++;
					} else {
						idx--;
					}
				}
				// The hint is trusted only if its own entry still equals key.
				if (idx >= 0 && idx < page.entries.size() && compareAt(key, page, hint.index, result) == 0) {
					loadRevision(page, null, idx, result, true);
					return result;
				}
			}
		}
		int r;
		Page page;
		int level = 0;
		int recId = ROOT_RECORD;
		while (true) {
			page = loadPage(recId, level);
			r = 0;
			int hi = page.entries.size();
			// On a leaf, lo may end at -1, meaning before the first entry; inner pages start at 0
			// so that smaller keys go to the leftmost child.
			int lo = r - (page.leaf ? 1 : 0);
			hi--;
			boolean found = false;
			while (hi >= lo && hi != -1) {
				// The search finds the last entry not greater than key. Example: entries
				// [10,20,30] and key 25 probe index 1 (lo 1), then 2 (hi 1), and stop with cursor
				// 1.
				int mid = ((hi + lo) + 1) / 2;
				int cmp = compareAt(key, page, mid, result);
				if (cmp == 0) {
					lo = mid;
					found = true;
					break;
				} else if (cmp < 0) {
					hi = mid - 1;
				} else {
					lo = mid;
					if (lo >= hi) {
						break;
					}
				}
			}
			page.cursor = lo;
			boolean moved = false;
			if (page.leaf) {
				result.level = level;
				if (expectExisting && !found) {
					throw notFound;
				}
				if (expectAbsent && found) {
					throw alreadyExists;
				}
				if (inclusive || (approx && !found)) {
					int depth = level;
					if (forward) {
						// When a leaf runs out, climb through cached parents, advancing each
						// cursor, until one has a next entry.
						while (++page.cursor >= page.entries.size()) {
							if (--depth < 0) {
								return null;
							}
							page = pages[depth];
						}
					} else if (found || lo == -1) {
						while (--page.cursor < 0) {
							if (--depth < 0) {
								return null;
							}
							page = pages[depth];
						}
					}
					// Descend to the nearest leaf of the new subtree, leftmost when going forward
					// and rightmost when going backward.
					while (!page.leaf) {
						byte[] data = page.getEntry(page.cursor);
						depth++;
						recId = readInt(data, 0);
						page = loadPage(recId, depth);
						page.cursor = forward ? 0 : (page.entries.size() - 1);
					}
					moved = true;
				}
				if (moved) {
					loadRevision(page, null, page.cursor, result, true);
				} else {
					// Not moved: result already holds the entry last parsed by compareAt; only its
					// key bytes are refreshed.
					result.bytes = result.serialize(true);
					result.modified = false;
				}
				return result;
			}
			// An inner entry's first 4 bytes are the child's record id.
			byte[] data = page.entries.elementAt(lo);
			recId = readInt(data, 0);
			level++;
		}
	}

	static int readInt(byte[] buf, int off) {
		// Big-endian: bytes 00 00 01 02 give 258. writeInt stores the same order.
		return ((buf[off] & 0xff) << 24) | ((buf[off + 1] & 0xff) << 16) | ((buf[off + 2] & 0xff) << 8) | (buf[off + 3] & 0xff);
	}

	static void writeInt(byte[] buf, int off, int val) {
		buf[off] = (byte) (val >>> 24);
		buf[off + 1] = (byte) (val >>> 16);
		buf[off + 2] = (byte) (val >>> 8);
		buf[off + 3] = (byte) val;
	}

	/**
	 * A non-RecordStoreException is wrapped, keeping only its toString text.
	 */
	static void rethrow(Throwable t) throws RecordStoreException {
		if (t == null) {
			return;
		}
		if (t instanceof RecordStoreException) {
			throw (RecordStoreException) t;
		}
		throw new RecordStoreException(t.toString());
	}

	public ItemGroup findEdge(boolean forward, ItemGroup filter) throws RecordStoreException {
		Page page;
		int recId = ROOT_RECORD;
		int r;
		// The descent always takes the first or last entry, so the cursors hold an edge path for
		// later stepping.
		for (int level = 0;; level++, recId = readInt(page.getEntry(r), 0)) {
			page = loadPage(recId, level);
			if (page == null) {
				return null;
			}
			int size = page.entries.size();
			if (size == 0) {
				return null;
			}
			r = 0;
			if (!forward) {
				r = size - 1;
			}
			page.cursor = r;
			byte[] data = page.getEntry(r);
			if (page.leaf) {
				ItemGroup g = new ItemGroup(this, null);
				loadRevision(page, data, r, g, true);
				if (!g.matches(filter)) {
					// If the edge entry fails the filter, seek steps inward until a match or the
					// far end.
					g = seek(g, forward, true, filter, false, false);
				}
				return g;
			}
		}
	}

	/**
	 * Without a current record, the remembered snapshot key is sought in the given direction and
	 * then, if that fails, the other way, so a position at an end still finds the nearest match.
	 */
	ItemGroup resolveHead(boolean forward, boolean advance, ItemGroup filter) throws RecordStoreException {
		if (current != null) {
			if (advance) {
				return seek(current, forward, true, filter, false, false);
			}
			return current;
		}
		if (snapshot == null) {
			return findEdge(true, filter);
		}
		ItemGroup item = seek(null, forward, advance, filter, true, false);
		if (item != null) {
			return item;
		}
		return seek(null, !forward, advance, filter, true, false);
	}

	void setCurrent(ItemGroup item) {
		if (item != null && item.bytes != null) {
			snapshot = item.bytes;
		}
		current = item;
	}

	// Applies a removal, replacement or insertion at the cursor of the given level and
	// propagates changed first keys and page splits towards the root
	void update(int level, boolean delete, byte[] newData, byte[] sibling) throws RecordStoreException {
		while (level >= 0) {
			Page page = pages[level];
			if (delete) {
				// Removing a page's first entry changes the key its parent holds, so a journal is
				// needed.
				if (page.cursor == 0) {
					ensureJournal();
				}
				byte[] removed = page.getEntry(page.cursor);
				page.entries.removeElementAt(page.cursor);
				page.byteSize -= removed.length + 4;
				if (level == 0) {
					// A root left with one child absorbs that child's entries, and the cached
					// levels below shift up by one.
					if (!page.leaf && page.entries.size() == 1) {
						Page child = loadPage(readInt(page.getEntry(0), 0), 1);
						page.entries = child.entries;
						page.byteSize = child.byteSize;
						page.leaf = child.leaf;
						child.entries = new Vector<>(1);
						deletePage(child);
						System.arraycopy(pages, 2, pages, 1, pages.length - 2);
						pages[pages.length - 1] = null;
					}
				} else if (page.entries.size() == 0) {
					deletePage(page);
				} else {
					writePage(page);
					// With no journal, the first key is unchanged, so parents need no rewrite.
					if (journalId == 0) {
						break;
					}
					delete = false;
					// The page was written to a new record, so the parent's entry is replaced with
					// a key carrying the new id.
					newData = firstKey(page);
					sibling = null;
				}
			} else {
				boolean split = false;
				if (sibling != null) {
					if (sibling.length > pageSize) {
						throw new RecordStoreException("Record too large");
					}
					int pos = page.cursor + 1;
					// Cursor -1 means the insert goes before all entries, which changes the page's
					// first key.
					if (pos == 0) {
						split = true;
					}
					page.entries.insertElementAt(sibling, pos);
					page.byteSize += sibling.length + 4;
				}
				if (newData != null) {
					if (newData.length > pageSize) {
						throw new RecordStoreException("Record too large");
					}
					int oldLen = page.getEntry(page.cursor).length;
					if (page.cursor == 0) {
						split = true;
					}
					page.entries.setElementAt(newData, page.cursor);
					page.byteSize += newData.length - oldLen;
				}
				boolean overflow = page.byteSize > pageLimit;
				if (overflow) {
					ensureJournal();
					// Only the overflowing page and the page built from it are written; their two
					// first keys become the parent's replacement entry and inserted sibling.
					Page right = new Page(page);
					writePage(right);
					sibling = firstKey(right);
					boolean isRoot = page.root;
					if (isRoot) {
						page.root = false;
						// Record id 0 moves the old root's contents to a new record, so record 2
						// can hold the new root of two entries.
						page.recordId = 0;
					}
					writePage(page);
					newData = firstKey(page);
					if (isRoot) {
						System.arraycopy(pages, 0, pages, 1, level + 1);
						Page top = new Page(false);
						top.recordId = ROOT_RECORD;
						top.entries.addElement(newData);
						top.entries.addElement(sibling);
						top.byteSize = newData.length + sibling.length + 8;
						pages[0] = top;
						break;
					}
				} else {
					if (split) {
						ensureJournal();
					}
					// While journaling, the root is left for finish to write, since that write is
					// the commit.
					if (journalId == 0 || !page.root) {
						writePage(page);
					}
					if (journalId == 0) {
						break;
					}
					sibling = null;
					newData = firstKey(page);
				}
			}
			level--;
		}
	}

	// Starts a journal: changed pages go to new records until finish commits or rolls back
	void ensureJournal() {
		if (journalId == 0) {
			// One past the root's committed sequence, so recover can tell pages of an unfinished
			// journal by a higher sequence.
			journalId = pages[0].sequence + 1;
			added.size = 0;
			removed.size = 0;
		}
	}

	/**
	 * Acts only for the call that opened the journal. On error it drops all cached pages and
	 * reloads the root from storage, then deletes the records that the journal added; on success
	 * it writes the root, then deletes the records that were replaced.
	 */
	void finish(boolean auto, Throwable err) throws RecordStoreException {
		if (auto && journalId != 0) {
			IntStack pending = null;
			if (err != null) {
				for (int i = 0; i < pages.length; i++) {
					pages[i] = null;
				}
				journalId = 0;
				loadPage(ROOT_RECORD, 0);
				pending = added;
			} else {
				try {
					// The root is written with dirty set; a stop before the deletions below leaves
					// it set, and the next open runs recover.
					dirty = true;
					writePage(pages[0]);
					journalId = 0;
					pending = removed;
				} catch (Throwable ex) {
					// A failed commit write falls into the rollback branch, which rethrows.
					finish(true, ex);
				}
			}
			for (int i = 0; i < pending.size; i++) {
				try {
					store.deleteRecord(pending.data[i]);
				} catch (Throwable ignored) {
				}
			}
			dirty = false;
		}
		rethrow(err);
	}

	void deletePage(Page page) throws RecordStoreException {
		// Outside a journal the record goes at once; inside one, writing the dropped page creates
		// a record stamped with the journal's sequence and the old id, listed as both added and
		// removed, so recover can find the old record.
		if (journalId == 0) {
			store.deleteRecord(page.recordId);
		}
		page.dropped = true;
		page.entries.removeAllElements();
		page.byteSize = 0;
		writePage(page);
	}

	/**
	 * The record holds a format byte, the root, leaf and dropped flags, the sequence, the replaced
	 * record id, then length-prefixed entries; a live root adds dirty and the counters. While
	 * journaling, non-root pages go to new records and the root keeps record 2.
	 */
	int writePage(Page page) throws RecordStoreException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			int size = page.entries.size();
			int recId = page.recordId;
			if (journalId != 0) {
				page.sequence = journalId;
			}
			dos.writeByte(FORMAT_PAGE);
			dos.writeBoolean(page.root);
			dos.writeBoolean(page.leaf);
			dos.writeBoolean(page.dropped);
			dos.writeLong(page.sequence);
			dos.writeInt(journalId != 0 ? page.recordId : 0);
			dos.writeInt(size);
			int byteSize = 0;
			for (int i = 0; i < size; i++) {
				byte[] data = page.getEntry(i);
				int len = data.length;
				dos.writeInt(len);
				dos.write(data);
				byteSize += len + 4;
			}
			if (page.root && !page.dropped) {
				dos.writeBoolean(dirty);
				for (int i = 0; i < fields.length; i++) {
					dos.writeLong(sequences[i]);
				}
			} else if (journalId != 0) {
				recId = 0;
			}
			dos.close();
			byte[] out = bos.toByteArray();
			if (recId != 0) {
				store.setRecord(recId, out, 0, out.length);
			} else {
				int newId = store.addRecord(out, 0, out.length);
				// New records are deleted on rollback; replaced ones, and dropped pages, are
				// deleted on commit.
				added.push(newId);
				if (page.dropped) {
					removed.push(newId);
				}
				if (page.recordId != 0) {
					removed.push(page.recordId);
				}
				page.recordId = newId;
			}
		} catch (Throwable ex) {
			rethrow(ex);
		}
		return page.recordId;
	}

	static int[] readIntArray(DataInputStream ds) throws RecordStoreException {
		try {
			int count = ds.readInt();
			int[] arr = new int[count];
			for (int i = 0; i < count; i++) {
				arr[i] = ds.readInt();
			}
			return arr;
		} catch (Throwable ex) {
			rethrow(ex);
			return null;
		}
	}

	void close() {
		try {
			// A store opened with a mismatched header has no root loaded.
			if (!recovering) {
				writePage(pages[0]);
			}
		} catch (Throwable ignored) {
		}
		try {
			store.closeRecordStore();
		} catch (Throwable ignored) {
		}
	}

	// Deletes records left behind by a journal that was not completed
	void recover() throws RecordStoreException {
		IntStack stale = new IntStack();
		// The root's sequence is the last committed journal: records with a higher sequence are
		// uncommitted, and those stamped with it point to replaced records.
		long seq = pages[0].sequence;
		RecordEnumeration re = store.enumerateRecords(null, null, false);
		while (re.hasNextElement()) {
			int recId = re.nextRecordId();
			if (recId > ROOT_RECORD) {
				Page page = loadPage(recId, -1);
				if (page.sequence > seq) {
					stale.push(recId);
				} else if (page.sequence == seq && page.replacedRecord != 0) {
					stale.push(page.replacedRecord);
				}
			}
		}
		re.destroy();
		for (int i = 0; i < stale.size; i++) {
			try {
				store.deleteRecord(stale.data[i]);
			} catch (Throwable ignored) {
			}
		}
	}

	void storeRevision(ItemGroup item, IntStack keys) throws RecordStoreException {
		// Pushes the first field's value when the record is new or its key moved later, so that
		// nextMatch passes over it once when a forward walk reaches it again.
		boolean initial = item.bytes == null;
		int result = save(item);
		if (initial || result == 1) {
			keys.push((int) item.values[0].value);
		}
	}

	ItemGroup nextMatch(ItemGroup item, ItemGroup filter, IntStack keys) throws RecordStoreException {
		// key is the walk position, separate from bytes; each call resumes just after it.
		byte[] pos = item.key;
		for (;;) {
			item = search(item, pos, true, true, true, false, false, true);
			if (item == null) {
				return null;
			}
			if (item.matches(filter)) {
				int i;
				// A listed value is removed when it is skipped, so each push skips only one hit.
				for (i = keys.size - 1; i >= 0; i--) {
					if (keys.data[i] == item.values[0].value) {
						keys.removeAt(i);
						break;
					}
				}
				if (i == -1) {
					break;
				}
			}
			pos = item.bytes;
		}
		item.key = item.bytes;
		return item;
	}

	ItemGroup firstMatch(ItemGroup filter) throws RecordStoreException {
		ItemGroup ig = findEdge(true, filter);
		if (ig != null) {
			ig.key = ig.bytes;
		}
		return ig;
	}

	public static boolean openAll(String[] names, boolean fresh) throws RecordStoreException {
		// Stores are published to DateUtil.recordStores only if every one opens with a matching
		// header; otherwise all opened so far are closed.
		int count = names.length;
		VersionedRecordStore[] res = new VersionedRecordStore[names.length];
		for (int i = 0; i < count; i++) {
			VersionedRecordStore rs;
			try {
				rs = new VersionedRecordStore(names[i], fresh);
			} catch (RecordStoreException e) {
				while (--i >= 0) {
					res[i].close();
				}
				throw e;
			}
			res[i] = rs;
			if (rs.recovering) {
				for (; i >= 0; i--) {
					res[i].close();
				}
				return false;
			}
		}
		DateUtil.recordStores = res;
		return true;
	}

	void reloadCurrent() throws Exception {
		// An unsaved current is replaced by the match nearest the snapshot; a saved one is read
		// again by its key.
		if (current != null) {
			ItemGroup tmp;
			if (current.bytes == null) {
				current = null;
				tmp = resolveHead(true, false, null);
			} else {
				tmp = search(current, current.bytes, false, false, true, false, false, true);
			}
			setCurrent(tmp);
		}
	}

	public VersionedRecordStore(String name, boolean fresh) throws RecordStoreException {
		this.name = name;
		pages = new Page[10];
		added = new IntStack();
		removed = new IntStack();
		if (fresh) {
			try {
				RecordStore.deleteRecordStore(name);
			} catch (RecordStoreNotFoundException ignored) {
			}
		}
		store = RecordStore.openRecordStore(name, true);
		DataInputStream ds = null;
		try {
			ds = AppCanvas.openResource("/td/" + name);
			pageSize = ds.readInt();
			// Room for two entries of the maximum size with their length prefixes: pageSize 100
			// gives 208.
			pageLimit = (pageSize + 4) * 2;
			int count = ds.readInt();
			FieldSpec[] specs = new FieldSpec[count];
			sequences = new long[count];
			for (int i = 0; i < count; i++) {
				FieldSpec spec = new FieldSpec(ds);
				specs[i] = spec;
				if (spec.type == 1) {
					sequences[i] = spec.initialValue;
				}
			}
			int[] indexDefs = readIntArray(ds);
			boolean firstRun = false;
			if (store.getNumRecords() == 0) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				dos.writeByte(FORMAT_HEADER);
				// The second byte is checked separately from the first; on open, a mismatch there
				// sets recovering instead of throwing Corrupt.
				dos.writeByte(FORMAT_HEADER);
				dos.writeInt(pageSize);
				dos.writeInt(specs.length);
				for (int i = 0; i < specs.length; i++) {
					specs[i].write(dos);
				}
				dos.writeInt(indexDefs.length);
				for (int i = 0; i < indexDefs.length; i++) {
					dos.writeInt(indexDefs[i]);
				}
				dos.close();
				byte[] out = bos.toByteArray();
				int headId = store.addRecord(out, 0, out.length);
				fields = specs;
				indexes = indexDefs;
				int rootId = writePage(new Page(true));
				// RMS numbers records from 1 in an empty store, so the header and root must land
				// on 1 and 2.
				if (headId != HEADER_RECORD || rootId != ROOT_RECORD) {
					throw new RecordStoreException("Create failed");
				}
				firstRun = true;
			}
			DataInputStream hd = openStream(null, HEADER_RECORD);
			if (hd.readByte() != FORMAT_HEADER) {
				throw new RecordStoreException("Corrupt");
			}
			// Stays set if the stored header does not match the bundled definition
			recovering = true;
			if (hd.readByte() != FORMAT_HEADER) {
				// Each early return leaves the store open with recovering still set.
				return;
			}
			if (hd.readInt() != pageSize) {
				return;
			}
			int fieldCount = hd.readInt();
			if (fieldCount != specs.length) {
				return;
			}
			fields = new FieldSpec[fieldCount];
			for (int i = 0; i < fieldCount; i++) {
				FieldSpec spec = new FieldSpec(hd);
				fields[i] = spec;
				if (specs[i].indexed != spec.indexed) {
					return;
				}
			}
			int idxCount = hd.readInt();
			if (idxCount != indexDefs.length) {
				return;
			}
			indexes = new int[idxCount];
			for (int i = 0; i < idxCount; i++) {
				indexes[i] = hd.readInt();
				if (indexes[i] != indexDefs[i]) {
					return;
				}
			}
			recovering = false;
			loadPage(ROOT_RECORD, 0);
			// Loading the root read the stored dirty flag and counters, which replace the bundled
			// initial values.
			if (dirty) {
				recover();
			}
			if (firstRun && ds != null) {
				// On first creation, rows bundled after the header definition are imported as they
				// are, each through save.
				loading = true;
				int rows = ds.readInt();
				ItemGroup ig;
				for (int i = 0; i < rows; i++) {
					ig = new ItemGroup(this, null);
					ig.read(ds, true);
					save(ig);
				}
				loading = false;
			}
			setCurrent(findEdge(true, null));
		} catch (Throwable t) {
			store.closeRecordStore();
			rethrow(t);
		} finally {
			AppCanvas.closeQuietly(ds);
		}
	}
}
