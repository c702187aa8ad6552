// Stand-in for the host platform's class EntryType, used to run the plug-ins here.
// An entry's row type, named by the entry's key.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {

    public EntryType(String name) {
        super(name);
    }
}
