// Stand-in for the host platform's class MulBasedataProp, used to run the plug-ins here.
// Rows carry fbasedataid (the referenced object) and fbasedataid_id (its pk).
package kd.bos.entity.property;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MulBasedataProp extends DynamicProperty {
    private final String baseEntityId;
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, MulBasedataDynamicObjectCollection.class, null);
        this.baseEntityId = baseEntityId;
        itemType = new DynamicObjectType(name);
        itemType.registerProperty(new DynamicSimpleProperty("pkid", Long.class, 0L));
        itemType.registerProperty(new BasedataProp("fbasedataid", baseEntityId));
        itemType.setPrimaryKeyName("pkid");
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(itemType, owner);
    }

    /** Accepts a collection of rows, or of base data objects or pks (also an array). */
    public MulBasedataDynamicObjectCollection toCollection(DynamicObject owner, Object value) {
        if (value instanceof MulBasedataDynamicObjectCollection) {
            return (MulBasedataDynamicObjectCollection) value;
        }
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(itemType, owner);
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else if (value != null) {
            items.add(value);
        }
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).getDynamicObjectType() == itemType) {
                rows.add((DynamicObject) item);
            } else {
                rows.addNew().set("fbasedataid", item);
            }
        }
        return rows;
    }
}
