// Stand-in for the host platform's business data store: one in memory per process.
// Objects are stored as copies with base data held by pk; every load returns fresh copies.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public class MemStore {
    private static final String ENTITY_OBJECT = "bos_entityobject";
    private static final String FORM_META = "bos_formmeta";
    private static final Map<String, Map<Object, DynamicObject>> DATA = new ConcurrentHashMap<>();

    /** Test entry point: forgets every stored object. */
    public static void reset() {
        DATA.clear();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String s = pk == null ? null : pk.toString().trim();
        if (s != null && s.matches("-?\\d{1,18}")) {
            return Long.valueOf(s);
        }
        return s;
    }

    private static boolean isEmptyPk(Object pk) {
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L) || "".equals(pk.toString().trim());
    }

    public static synchronized DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            String entity = obj.getDataEntityType().getName();
            assignIds(obj);
            DynamicObject stored = obj.copy();
            dehydrate(stored);
            table(entity).put(key(obj.getPkValue()), stored);
            obj.getDataEntityState().setFromDatabase(true);
        }
        return objects;
    }

    private static void assignIds(DynamicObject obj) {
        IDataEntityProperty pk = obj.getDataEntityType().getPrimaryKey();
        if (pk != null && isEmptyPk(obj.getPkValue())) {
            String alias = obj.getDataEntityType().getAlias();
            obj.set(pk.getName(), DB.genLongId(alias == null ? obj.getDataEntityType().getName() : alias));
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object v = obj.getRaw(p.getName());
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    private static void dehydrate(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object v = obj.getRaw(p.getName());
            if (p instanceof BasedataProp && v instanceof DynamicObject) {
                obj.setRaw(p.getName(), ((DynamicObject) v).getPkValue());
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    dehydrate(row);
                }
            }
        }
    }

    private static DynamicObject loaded(DynamicObject stored) {
        DynamicObject copy = stored.copy();
        markLoaded(copy);
        return copy;
    }

    private static void markLoaded(DynamicObject obj) {
        obj.getDataEntityState().setFromDatabase(true);
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object v = obj.getRaw(p.getName());
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    markLoaded(row);
                }
            }
        }
    }

    /** The stored object of that pk, as a fresh copy, or null. */
    public static synchronized DynamicObject resolve(String entity, Object pk) {
        DynamicObject stored = table(entity).get(key(pk));
        if (stored == null && ENTITY_OBJECT.equals(entity) && pk != null && EntityMetadataCache.exists(pk.toString())) {
            return metaRow(ENTITY_OBJECT, pk.toString());
        }
        return stored == null ? null : loaded(stored);
    }

    /**
     * Every entity has its bos_entityobject row and every form its bos_formmeta row on the platform;
     * here its metadata plays that row.
     */
    private static DynamicObject metaRow(String metaEntity, String number) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(metaEntity));
        obj.set("number", number);
        obj.set("name", EntityMetadataCache.getDataEntityType(number).getDisplayName());
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    /** Fresh copies of the stored objects that pass all filters, in the given order ("f desc, g"). */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            rows.add(loaded(stored));
        }
        if (FORM_META.equals(entity)) {
            for (String name : EntityMetadataCache.names()) {
                rows.add(metaRow(FORM_META, name));
            }
        }
        for (DynamicObject obj : rows) {
            if (passes(obj, filters, null, null)) {
                out.add(obj);
            }
        }
        sort(out, orderBy);
        return out;
    }

    public static boolean passes(DynamicObject obj, QFilter[] filters, String entryKey, DynamicObject entryRow) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj, entryKey, entryRow)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String path = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> c = (a, b) -> QFilter.compareValues(first(a, path), first(b, path));
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    private static Object first(DynamicObject obj, String path) {
        List<Object> values = QFilter.resolve(obj, path, null, null);
        return values.isEmpty() ? null : values.get(0);
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : select(entity, filters, null)) {
            table(entity).remove(key(obj.getPkValue()));
            count++;
        }
        return count;
    }
}
