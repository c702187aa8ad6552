// Stand-in for the host platform's query layer: plain rows over the stand-in store.
// One row per object, or per entry row when an entry field is selected; each column is named by its
// alias ("a.b c" / "a.b as c") or else its path; a base data field alone gives its pk.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class PlainRows {

    /** Selected columns: [path, alias]. */
    public static List<String[]> columns(String selectFields) {
        List<String[]> cols = new ArrayList<>();
        for (String part : selectFields.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String alias = words.length >= 3 && "as".equalsIgnoreCase(words[1]) ? words[2] : words.length == 2 ? words[1] : words[0];
            cols.add(new String[]{words[0], alias});
        }
        return cols;
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> cols = columns(selectFields);
        String entryKey = null;
        for (String[] col : cols) {
            IDataEntityProperty p = type.getProperty(col[0].split("\\.")[0]);
            if (p instanceof EntryProp) {
                entryKey = p.getName();
                break;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] col : cols) {
            rowType.registerSimpleProperty(new DynamicSimpleProperty(col[1], Object.class, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : MemStore.select(entity, filters, orderBy)) {
            if (entryKey == null) {
                rows.add(row(rowType, cols, obj, null, null));
            } else {
                DynamicObjectCollection entries = obj.getDynamicObjectCollection(entryKey);
                for (DynamicObject entryRow : entries) {
                    if (MemStore.passes(obj, filters, entryKey, entryRow)) {
                        rows.add(row(rowType, cols, obj, entryKey, entryRow));
                    }
                }
                if (entries.isEmpty()) {
                    rows.add(row(rowType, cols, obj, entryKey, null));
                }
            }
            // The limit is checked only after all of an object's entry rows are added, so one
            // object with several entry rows can push the result past top, unlike a database TOP.
            if (top > 0 && rows.size() >= top) {
                break;
            }
        }
        return rows;
    }

    private static DynamicObject row(DynamicObjectType rowType, List<String[]> cols, DynamicObject obj, String entryKey, DynamicObject entryRow) {
        DynamicObject row = new DynamicObject(rowType);
        for (String[] col : cols) {
            Object v = null;
            boolean inEntry = entryKey != null && (col[0].equals(entryKey) || col[0].startsWith(entryKey + "."));
            if (!inEntry || entryRow != null) {
                List<Object> values = QFilter.resolve(obj, col[0], entryKey, entryRow);
                v = values.isEmpty() ? null : values.get(0);
            }
            row.setRaw(col[1], v);
        }
        row.getDataEntityState().setFromDatabase(true);
        return row;
    }
}
