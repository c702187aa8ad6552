// Stand-in for the host platform's class MulBasedataProp, used to run the plug-ins here.
// Rows carry fbasedataid (the referenced object) and fbasedataid_id (its pk).
package kd.bos.entity.property;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;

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
        for (Object item : value == null ? new ArrayList<Object>() : QFilter.asList(value)) {
            if (item instanceof DynamicObject && ((DynamicObject) item).getDynamicObjectType() == itemType) {
                rows.add((DynamicObject) item);
            } else {
                rows.addNew().set("fbasedataid", item);
            }
        }
        return rows;
    }
}
