// Stand-in for the host platform: the data model of an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public interface IDataModel {

    /** A header field, or an entry field at its entry's current row. */
    Object getValue(String key);

    Object getValue(String key, int row, int parentRow);

    /** Sets a field and, when the value changes, runs the plug-ins' propertyChanged at once. */
    void setValue(String key, Object value);

    void setValue(String key, Object value, int row, int parentRow);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    int getEntryRowCount(String entryKey);

    void deleteEntryData(String entryKey);

    void setDataChanged(boolean dataChanged);

    DynamicObject getDataEntity();

    DynamicObjectType getDataEntityType();

    /** The form's field of that name, or null when the form has none. */
    DynamicProperty getProperty(String key);
}
