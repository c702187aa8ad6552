// Stand-in for the host platform's class DynamicObject, used to run the plug-ins here.
// Values by property name; dotted paths walk through base data; a base data field may hold a pk,
// which is resolved from the stand-in store when read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.MemStore;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicProperty) {
                values.put(p.getName(), ((DynamicProperty) p).createDefaultValue(this));
            }
        }
    }

    public DynamicObject(DynamicObjectType type, boolean plain) {
        this(type);
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public void beginInit() {
    }

    public void endInit() {
    }

    @Override
    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null ? values.get("id") : get(pk.getName());
    }

    /** The stored value, unresolved. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public void setRaw(String name, Object value) {
        values.put(name, value);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            return read(p);
        }
        IDataEntityProperty base = baseOfIdAlias(name);
        if (base != null) {
            return pkOf(values.get(base.getName()));
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if (head == null) {
                return null;
            }
        }
        throw new IllegalArgumentException("property " + name + " does not exist on " + type.getName());
    }

    private IDataEntityProperty baseOfIdAlias(String name) {
        if (name.endsWith("_id")) {
            IDataEntityProperty p = type.getProperty(name.substring(0, name.length() - 3));
            if (p instanceof BasedataProp) {
                return p;
            }
        }
        return null;
    }

    private Object read(IDataEntityProperty p) {
        Object raw = values.get(p.getName());
        if (p instanceof BasedataProp && raw != null && !(raw instanceof DynamicObject)) {
            DynamicObject resolved = MemStore.resolve(((BasedataProp) p).getBaseEntityId(), raw);
            if (resolved != null) {
                values.put(p.getName(), resolved);
            }
            return resolved;
        }
        if (raw == null && p instanceof DynamicProperty && Collection.class.isAssignableFrom(p.getPropertyType())) {
            raw = ((DynamicProperty) p).createDefaultValue(this);
            values.put(p.getName(), raw);
        }
        return raw;
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            IDataEntityProperty base = baseOfIdAlias(name);
            if (base == null) {
                throw new IllegalArgumentException("property " + name + " does not exist on " + type.getName());
            }
            p = base;
        }
        values.put(p.getName(), convert(p, value));
    }

    private Object convert(IDataEntityProperty p, Object value) {
        Class<?> t = p.getPropertyType();
        if (p instanceof MulBasedataProp) {
            return ((MulBasedataProp) p).toCollection(this, value);
        }
        if (value == null || p instanceof BasedataProp || t == null) {
            return value;
        }
        if (t == ILocaleString.class && !(value instanceof ILocaleString)) {
            return new LocaleString(String.valueOf(value));
        }
        if (t == String.class && value instanceof ILocaleString) {
            return value.toString();
        }
        if (t == Long.class && value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (t == Long.class && value instanceof String && !((String) value).trim().isEmpty()) {
            return Long.valueOf(((String) value).trim());
        }
        if (t == Integer.class && value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (t == BigDecimal.class && value instanceof Number && !(value instanceof BigDecimal)) {
            return new BigDecimal(value.toString());
        }
        if (t == Boolean.class && !(value instanceof Boolean)) {
            return toBoolean(value);
        }
        return value;
    }

    static Object pkOf(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String name) {
        Object v = pkOf(get(name));
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        Object v = pkOf(get(name));
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0 : Integer.parseInt(v.toString().trim());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Number ? new Date(((Number) v).longValue()) : (Date) v;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v.toString());
    }

    /** Stand-in helper: a deep copy (entries and multi base data rows copied, base data shared). */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection dst = v instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(src.getDynamicObjectType(), c)
                        : new DynamicObjectCollection(src.getDynamicObjectType(), c);
                for (DynamicObject row : src) {
                    dst.add(row.copy());
                }
                v = dst;
            } else if (v instanceof LocaleString) {
                v = new LocaleString(((LocaleString) v).getLocaleValue());
            }
            c.values.put(e.getKey(), v);
        }
        c.getDataEntityState().setFromDatabase(getDataEntityState().getFromDatabase());
        return c;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
