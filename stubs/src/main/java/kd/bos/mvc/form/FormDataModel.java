// Stand-in for the host platform's data model class, used to run the plug-ins here.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A view's model over one DynamicObject of the form's entity (BusinessDataServiceHelper.newDynamicObject).
 * Head fields are read and set on that object; entry fields on
 * the given row, or on the entry's current row (DynamicObject.set converts: a base data pk, an array or
 * collection of pks for a multi base data field). Names the entity lacks are kept aside, so a form
 * without metadata still works.
 * setValue fires the view's propertyChanged once the view is shown (after afterBindData, as
 * ViewHost.open sets it); ViewHost.changeValue always fires.
 */
public class FormDataModel implements IDataModel {
    private final String entityName;
    private MainEntityType entityType;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> asideValues = new LinkedHashMap<>();
    private FormView view;

    public FormDataModel(String entityName) {
        this.entityName = entityName;
        if (entityName != null && !entityName.isEmpty()) {
            try {
                this.entityType = EntityMetadataCache.getDataEntityType(entityName);
            } catch (RuntimeException e) {
                this.entityType = null;
            }
        }
    }

    void setView(FormView view) {
        this.view = view;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    @Override
    public DynamicObject getDataEntity() {
        if (dataEntity == null) {
            createNewData();
        }
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // includeEntry is ignored in this stub, and the same object comes back either way; the
        // platform's model uses true to return the data with its entry rows filled.
        return getDataEntity();
    }

    /** Host: the data the view shows. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public Object createNewData() {
        if (entityType != null) {
            dataEntity = BusinessDataServiceHelper.newDynamicObject(entityName);
        } else {
            dataEntity = new DynamicObject(new DynamicObjectType(entityName == null ? "" : entityName));
        }
        currentRows.clear();
        asideValues.clear();
        return dataEntity;
    }

    /** The entry holding this field, or null for a head field (or a name the entity lacks). */
    String getEntryKeyOf(String name) {
        if (entityType == null || getDataEntity().containsProperty(name)) {
            return null;
        }
        IDataEntityProperty p = entityType.getAllFields().get(name);
        if (p == null || p.getParent() == null || entityType.getName().equals(p.getParent().getName())) {
            return null;
        }
        return p.getParent().getName();
    }

    /** The field's property; a simple one made up for a name the entity lacks. */
    IDataEntityProperty getProperty(String name) {
        IDataEntityProperty p = null;
        if (entityType != null) {
            p = entityType.getAllFields().get(name);
        }
        if (p == null && getDataEntity().getDynamicObjectType() != null) {
            p = getDataEntity().getDynamicObjectType().getProperty(name);
        }
        return p != null ? p : new DynamicSimpleProperty(name, Object.class, null);
    }

    @Override
    public Object getValue(String name) {
        String entryKey = getEntryKeyOf(name);
        if (entryKey != null) {
            int row = getEntryCurrentRowIndex(entryKey);
            return row < 0 ? null : getValue(name, row);
        }
        DynamicObject data = getDataEntity();
        if (data.containsProperty(name)) {
            return data.get(name);
        }
        return asideValues.get(name);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        String entryKey = getEntryKeyOf(name);
        if (entryKey == null) {
            return getValue(name);
        }
        return getEntryRowEntity(entryKey, rowIndex).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        setValue(name, value, rowIndex, view != null && view.isFireOnSetValue());
    }

    /**
     * Sets a value (row: the entry row, below 0 the entry's current row; ignored for a head field) and,
     * if fire, fires the view's propertyChanged.
     */
    public void setValue(String name, Object value, int rowIndex, boolean fire) {
        String entryKey = getEntryKeyOf(name);
        int row = 0;
        if (entryKey != null) {
            row = rowIndex < 0 ? getEntryCurrentRowIndex(entryKey) : rowIndex;
            getEntryRowEntity(entryKey, row).set(name, value);
        } else if (getDataEntity().containsProperty(name)) {
            getDataEntity().set(name, value);
        } else {
            asideValues.put(name, value);
        }
        if (fire && view != null) {
            view.firePropertyChanged(name, row);
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return getDataEntity().getDynamicObjectCollection(entryKey);
    }

    /** The row the user is on: what the host (or a click) set, else 0 (-1 when empty). */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row != null) {
            return row;
        }
        return getEntryEntity(entryKey).isEmpty() ? -1 : 0;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return getEntryEntity(entryKey).get(rowIndex);
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.remove(rowIndex);
        Integer current = currentRows.get(entryKey);
        if (current != null && current >= rows.size()) {
            currentRows.put(entryKey, rows.size() - 1);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }
}
