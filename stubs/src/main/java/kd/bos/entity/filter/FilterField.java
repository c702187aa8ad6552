// Stand-in helper for the host platform's filter fields (no class of this name on the host), used to run the plug-ins here.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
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

    private final String fullPropName;
    private final Class<?> propertyType;

    private FilterField(String fullPropName, Class<?> propertyType) {
        this.fullPropName = fullPropName;
        this.propertyType = propertyType;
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
            return new FilterField(fieldName, p == null ? Long.class : p.getPropertyType());
        }
        IDataEntityProperty first = mainType.getAllFields().get(segs[0]);
        String prefix = "";
        int next = 1;
        if (first instanceof EntryProp) {
            // a path that starts with an entry key: entryentity.amount
            if (segs.length < 2) {
                return null;
            }
            first = ((EntryProp) first).getItemType().getProperty(segs[1]);
            next = 2;
        } else if (first != null) {
            IDataEntityType parent = first.getParent();
            if (parent != null && !mainType.getName().equals(parent.getName())) {
                prefix = parent.getName() + ".";
            }
        }
        if (first == null) {
            return null;
        }
        IDataEntityProperty prop = first;
        for (int i = next; i < segs.length; i++) {
            MainEntityType baseType = baseType(prop);
            IDataEntityProperty p = null;
            if (baseType != null) {
                p = baseType.getProperty(segs[i]);
                if (p == null) {
                    p = baseType.getAllFields().get(segs[i]);
                }
            }
            if (p == null) {
                return new FilterField(prefix + fieldName, null);
            }
            prop = p;
        }
        // a base data field compares by its pk, so its values take the pk's type
        MainEntityType baseType = baseType(prop);
        if (baseType == null) {
            return new FilterField(prefix + fieldName, prop instanceof BasedataProp ? null : prop.getPropertyType());
        }
        IDataEntityProperty basePk = baseType.getPrimaryKey();
        return new FilterField(prefix + fieldName, basePk == null ? null : basePk.getPropertyType());
    }

    // the entity a base data field refers to; null for other fields or an entity without metadata
    private static MainEntityType baseType(IDataEntityProperty prop) {
        if (!(prop instanceof BasedataProp)) {
            return null;
        }
        try {
            return EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
