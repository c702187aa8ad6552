// Stand-in for the host platform's class MainEntityType, used to run the plug-ins here.
// Built by EntityMetadataCache from metadata/<name>.json.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
    private String mainOrg;
    private String appId;
    private String kind = "bill";
    private final Map<String, String> controls = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** Stand-in: "bill", "base" or "form". */
    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    /** Stand-in: a form's control keys and their types, as the metadata lists them. */
    public Map<String, String> getControls() {
        return controls;
    }

    /** Head and entry fields by name (entries themselves included). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getItemType(), all);
            }
            all.putIfAbsent(p.getName(), p);
        }
    }

    public EntryType getEntryType(String entryKey) {
        IDataEntityProperty p = getAllFields().get(entryKey);
        return p instanceof EntryProp ? ((EntryProp) p).getItemType() : null;
    }
}
