/*
 * Presents either an indexed array map or an indexed array set through one shared-statement
 * interface, and kind chooses which: 0 means the source is a map, and any other kind means a set.
 * A map keeps its entries interleaved in one array, with the key at 2×index and the value right
 * after it, so plain index arithmetic reaches both halves of a pair. Set-backed instances reject
 * the map-only calls with UnsupportedOperationException. The same kind also picks the SQL text
 * that createUpdateQuery returns, so one number fixes both the data view and the statement.
 */
package app.chat.storage;

import collection.BaseArrayMap;
import collection.IndexedArrayMap;
import collection.IndexedArraySet;
import persistence.Database;
import support.SharedStatement;

public final class ChatCollectionAdapter extends SharedStatement {
    /**
     * Kind 0 selects the map view and the chat delete, 1 the set view and the summary update, and
     * any other value the set view and the log purge.
     */
    public final int kind;
    public final Object source;

    public ChatCollectionAdapter(int kind, Object source) {
        super();
        this.kind = kind;
        this.source = source;
    }

    @Override
    public void clearAll() {
        switch (this.kind) {
            case 0:
                ((IndexedArrayMap) this.source).clear();
                break;
            default:
                ((IndexedArraySet) this.source).clear();
                break;
        }
    }

    @Override
    public Object entryAt(int index, int offset) {
        switch (this.kind) {
            case 0:
                Object[] objArr = ((IndexedArrayMap) this.source).array;
                // Doubling the index reaches the key slot, and a nonzero offset moves within the
                // pair: index 3 with offset 1 reads slot 7, the value, while offset 0 reads the
                // key at slot 6.
                int i3 = index << 1;
                if (offset != 0) {
                    i3 += offset;
                }
                return objArr[i3];
            default:
                Object[] objArr2 = ((IndexedArraySet) this.source).array;
                // A set stores its elements directly, so offset plays no part here.
                return objArr2[index];
        }
    }

    @Override
    public IndexedArrayMap asMap() {
        switch (this.kind) {
            case 0:
                return (IndexedArrayMap) this.source;
            default:
                throw new UnsupportedOperationException("not a map");
        }
    }

    @Override
    public int entryCount() {
        switch (this.kind) {
            case 0:
                return ((IndexedArrayMap) this.source).count;
            default:
                return ((IndexedArraySet) this.source).count;
        }
    }

    @Override
    public int indexOfKey(Object obj) {
        switch (this.kind) {
            case 0:
                return ((IndexedArrayMap) this.source).indexOfKey(obj);
            default:
                return ((IndexedArraySet) this.source).indexOf(obj);
        }
    }

    @Override
    public int indexOfValue(Object obj) {
        switch (this.kind) {
            case 0:
                return ((IndexedArrayMap) this.source).indexOfValue(obj);
            default:
                return ((IndexedArraySet) this.source).indexOf(obj);
        }
    }

    @Override
    public void putEntry(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                ((IndexedArrayMap) this.source).put(obj, obj2);
                break;
            default:
                ((IndexedArraySet) this.source).add(obj);
                break;
        }
    }

    @Override
    public void removeEntryAt(int index) {
        switch (this.kind) {
            case 0:
                ((IndexedArrayMap) this.source).removeAt(index);
                break;
            default:
                ((IndexedArraySet) this.source).removeAt(index);
                break;
        }
    }

    @Override
    public Object setValueAt(int index, Object value) {
        switch (this.kind) {
            case 0:
                BaseArrayMap map = (IndexedArrayMap) this.source;
                // This is the value slot of the pair, so index 2 writes slot 5, and the value it
                // held before is returned to the caller.
                int i2 = (index << 1) + 1;
                Object[] objArr = map.array;
                Object obj2 = objArr[i2];
                objArr[i2] = value;
                return obj2;
            default:
                throw new UnsupportedOperationException("not a map");
        }
    }

    @Override
    public String createUpdateQuery() {
        switch (this.kind) {
            case 0:
                return "DELETE FROM chats WHERE chat_id = ?";
            case 1:
                return "UPDATE chats SET summary = ? WHERE chat_id = ?";
            default:
                return "DELETE FROM logs WHERE timestamp < ?";
        }
    }

    /**
     * ScriptInterpreter builds kinds 0 and 1 through this database-backed constructor, to delete a
     * chat by id and to update its summary.
     */
    public ChatCollectionAdapter(Object source, Database database, int kind) {
        super(database);
        this.kind = kind;
        this.source = source;
    }
}
