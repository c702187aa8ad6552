// Stand-in for the host platform's class AttachmentFieldModel, used to run the plug-ins here.
package kd.bos.mvc.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The files behind an attachment field: bd_attachment objects in the store. saveAttachments stores one
 * per map (the map's keys that bd_attachment has); rename and mark change the stored file of that uid.
 * The page's own copies of that file (in the model set by AttachmentEdit) show the change too.
 */
public class AttachmentFieldModel {
    private IDataModel model;

    /** The model of the page whose field this is (set by AttachmentEdit). */
    public void setModel(IDataModel model) {
        this.model = model;
    }

    public List<DynamicObject> saveAttachments(IDataModel model, String pageId, String entityId,
                                               List<Map<String, Object>> attachments) {
        List<DynamicObject> saved = new ArrayList<>();
        if (attachments == null || attachments.isEmpty()) {
            return saved;
        }
        for (Map<String, Object> att : attachments) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
            for (Map.Entry<String, Object> e : att.entrySet()) {
                String key = e.getKey().toLowerCase();
                if (!"id".equals(key) && obj.containsProperty(key) && e.getValue() != null) {
                    obj.set(key, e.getValue());
                }
            }
            if (obj.containsProperty("description") && att.get("description") == null && att.get("desc") != null) {
                obj.set("description", att.get("desc"));
            }
            saved.add(obj);
        }
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        return saved;
    }

    public void rename(String uid, String name) {
        update(uid, "name", name);
    }

    public void mark(String uid, LocaleString description) {
        update(uid, "description", description == null ? null : description.toString());
    }

    private void update(String uid, String field, Object value) {
        if (uid == null) {
            return;
        }
        DynamicObject att = BusinessDataServiceHelper.loadSingle("bd_attachment",
                new QFilter[]{new QFilter("uid", "=", uid)});
        if (att != null) {
            att.set(field, value);
            SaveServiceHelper.save(new DynamicObject[]{att});
        }
        if (model != null) {
            updateLoaded(model.getDataEntity(true), uid, field, value);
        }
    }

    private static void updateLoaded(DynamicObject obj, String uid, String field, Object value) {
        if ("bd_attachment".equals(obj.getDataEntityType().getName()) && uid.equals(obj.getRaw("uid"))) {
            obj.set(field, value);
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            Object raw = obj.getRaw(p.getName());
            if (raw instanceof DynamicObject) {
                updateLoaded((DynamicObject) raw, uid, field, value);
            } else if (raw instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) raw) {
                    updateLoaded(row, uid, field, value);
                }
            }
        }
    }
}
