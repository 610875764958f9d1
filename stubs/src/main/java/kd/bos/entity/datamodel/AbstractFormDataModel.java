// Stand-in for the host platform: the data model of an open form over one bill.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public abstract class AbstractFormDataModel implements IDataModel {

    private final DynamicObject dataEntity;

    private final Map<String, Integer> currentRows = new HashMap<>();

    private final Consumer<PropertyChangedArgs> changeListener;

    private boolean dataChanged;

    private int initDepth;

    protected AbstractFormDataModel(DynamicObject dataEntity, Consumer<PropertyChangedArgs> changeListener) {
        this.dataEntity = dataEntity;
        this.changeListener = changeListener;
    }

    /** Until endInit, changed values run no change events. */
    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth--;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return dataEntity.getDataEntityType();
    }

    /** Where a field lives: the header (empty), an entry, or an entry and its sub-entry; null when nowhere. */
    private String[] path(String key) {
        DynamicObjectType type = getDataEntityType();
        if (type.getProperty(key) != null) {
            return new String[0];
        }
        for (Object p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) p).getRowType();
                String entry = ((EntryProp) p).getName();
                if (rowType.getProperty(key) != null) {
                    return new String[]{entry};
                }
                for (Object s : rowType.getProperties()) {
                    if (s instanceof EntryProp && ((EntryProp) s).getRowType().getProperty(key) != null) {
                        return new String[]{entry, ((EntryProp) s).getName()};
                    }
                }
            }
        }
        return null;
    }

    /** The bill or row holding a field; a negative row means the entry's current row. */
    private DynamicObject owner(String key, int row, int parentRow) {
        String[] path = path(key);
        if (path == null) {
            throw new IllegalArgumentException(getDataEntityType().getName() + " has no field " + key);
        }
        if (path.length == 0) {
            return dataEntity;
        }
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(path[0]);
        int index = path.length == 1 ? row : parentRow;
        index = index < 0 ? getEntryCurrentRowIndex(path[0]) : index;
        if (index >= rows.size()) {
            return null;
        }
        if (path.length == 1) {
            return rows.get(index);
        }
        DynamicObjectCollection subRows = rows.get(index).getDynamicObjectCollection(path[1]);
        int subIndex = row < 0 ? getEntryCurrentRowIndex(path[1]) : row;
        return subIndex < subRows.size() ? subRows.get(subIndex) : null;
    }

    @Override
    public DynamicProperty getProperty(String key) {
        String[] path = path(key);
        if (path == null) {
            return null;
        }
        DynamicObjectType type = getDataEntityType();
        for (String entry : path) {
            type = ((EntryProp) type.getProperty(entry)).getRowType();
        }
        return type.getProperty(key);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1, -1);
    }

    @Override
    public Object getValue(String key, int row, int parentRow) {
        DynamicObject owner = owner(key, row, parentRow);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        DynamicObject owner = owner(key, row, parentRow);
        if (owner == null) {
            return;
        }
        Object oldValue = owner.get(key);
        owner.set(key, value);
        Object newValue = owner.get(key);
        if (QFilter.same(oldValue, newValue)) {
            return;
        }
        // fields that follow the chosen record are filled, or cleared, before the change event
        for (Map.Entry<String, String> f : owner.getDataEntityType().getFollows().entrySet()) {
            if (f.getValue().startsWith(key + ".")) {
                owner.set(f.getKey(), owner.get(f.getValue()));
            }
        }
        dataChanged = true;
        if (initDepth == 0) {
            changeListener.accept(new PropertyChangedArgs(getProperty(key), new ChangeData[]{new ChangeData(oldValue, newValue, row)}));
        }
    }

    /** An entry's live rows; a sub-entry's are those under its parent's current row. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObject owner = owner(entryKey, -1, -1);
        return owner == null ? null : owner.getDynamicObjectCollection(entryKey);
    }

    /** Makes the row a user edits the current row of its entry, and its parent row the current one of the parent entry. */
    public void setCurrentRow(String key, int row, int parentRow) {
        String[] path = path(key);
        if (path != null && path.length > 0) {
            setEntryCurrentRowIndex(path[0], Math.max(path.length == 1 ? row : parentRow, 0));
        }
        if (path != null && path.length == 2) {
            setEntryCurrentRowIndex(path[1], Math.max(row, 0));
        }
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        dataChanged = true;
    }

    /** Appends one row per row of the setter. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (Object[] row : values.getRows()) {
            DynamicObject newRow = rows.addNew();
            for (int i = 0; i < values.getFields().size(); i++) {
                newRow.set(values.getFields().get(i), row[i]);
            }
        }
        dataChanged = true;
    }
}
