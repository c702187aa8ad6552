// Stand-in helper for the host platform's filter fields (no class of this name on the host), used to run the plug-ins here.
package kd.bos.entity.filter;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * A field path of a condition resolved on an entity: the full property name a query selects (an
 * entry field gets its entry key in front: "amount" on entry "entryentity" is "entryentity.amount";
 * "org.number" stays) and the type of the value at the end of the path (a base data field: its pk's).
 */
public class FilterField {

    private final String fieldName;
    private final String fullPropName;
    private final Class<?> propertyType;

    public FilterField(String fieldName, String fullPropName, Class<?> propertyType) {
        this.fieldName = fieldName;
        this.fullPropName = fullPropName;
        this.propertyType = propertyType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFullPropName() {
        return fullPropName;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    /** The field on the entity, or null when the path names nothing on it. */
    public static FilterField resolve(MainEntityType mainType, String fieldName) {
        if (mainType == null || fieldName == null || fieldName.trim().isEmpty()) {
            return null;
        }
        String[] segs = fieldName.split("\\.");
        IDataEntityProperty pk = mainType.getPrimaryKey();
        if (segs.length == 1 && (pk != null && pk.getName().equals(segs[0]) || "id".equals(segs[0]))) {
            IDataEntityProperty p = mainType.getProperty(segs[0]);
            return new FilterField(fieldName, fieldName, p == null ? Long.class : p.getPropertyType());
        }
        Map<String, IDataEntityProperty> all = mainType.getAllFields();
        IDataEntityProperty first = all == null ? null : all.get(segs[0]);
        String prefix = "";
        int next = 1;
        if (first instanceof EntryProp) {
            // a path that starts with an entry key: entryentity.amount
            if (segs.length < 2) {
                return null;
            }
            first = ((EntryProp) first).getItemType().getProperty(segs[1]);
            if (first == null) {
                return null;
            }
            next = 2;
        } else if (first != null) {
            IDataEntityType parent = first.getParent();
            if (parent != null && !mainType.getName().equals(parent.getName())) {
                prefix = parent.getName() + ".";
            }
        } else {
            // a path that starts with an entry key: entryentity.amount
            DynamicObjectType entryType = entryType(mainType, segs[0]);
            if (entryType == null || segs.length < 2) {
                return null;
            }
            first = entryType.getProperty(segs[1]);
            if (first == null) {
                return null;
            }
            next = 2;
        }
        IDataEntityProperty prop = first;
        for (int i = next; i < segs.length; i++) {
            if (!(prop instanceof BasedataProp)) {
                return new FilterField(fieldName, prefix + fieldName, null);
            }
            IDataEntityProperty p = null;
            try {
                MainEntityType baseType = EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId());
                p = baseType.getProperty(segs[i]);
                if (p == null && baseType.getAllFields() != null) {
                    p = baseType.getAllFields().get(segs[i]);
                }
            } catch (RuntimeException e) {
                p = null;
            }
            if (p == null) {
                return new FilterField(fieldName, prefix + fieldName, null);
            }
            prop = p;
        }
        return new FilterField(fieldName, prefix + fieldName, valueType(prop));
    }

    // a base data field compares by its pk, so its values take the pk's type
    private static Class<?> valueType(IDataEntityProperty prop) {
        if (prop instanceof BasedataProp) {
            try {
                MainEntityType baseType = EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId());
                IDataEntityProperty pk = baseType.getPrimaryKey();
                return pk == null ? null : pk.getPropertyType();
            } catch (RuntimeException e) {
                return null;
            }
        }
        return prop.getPropertyType();
    }

    private static DynamicObjectType entryType(MainEntityType mainType, String key) {
        try {
            Object t = mainType.getEntryType(key);
            return t instanceof DynamicObjectType ? (DynamicObjectType) t : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
