// Stand-in for the host platform's interface IDataModel, used to run the plug-ins here.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * A view's data: one DynamicObject of the form's entity. Fields are read and written by name; an entry
 * field takes a row index (without one, the entry's current row).
 */
public interface IDataModel {
    /**
     * This stub declares only part of the platform's IDataModel; methods such as createNewEntryRow
     * and getEntryRowCount are absent.
     */
    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    void deleteEntryRow(String entryKey, int rowIndex);

    void deleteEntryData(String entryKey);
}
