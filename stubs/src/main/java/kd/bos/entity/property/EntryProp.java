// Stand-in for the host platform: an entry (rows of their own type) of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    private final DynamicObjectType rowType;

    public EntryProp(String name, DynamicObjectType rowType) {
        super(name, "entry");
        this.rowType = rowType;
    }

    public DynamicObjectType getRowType() {
        return rowType;
    }

    @Override
    public Object defaultValue() {
        return new DynamicObjectCollection(rowType);
    }

    @Override
    public Object convert(Object v) {
        throw new IllegalArgumentException("an entry is not set: " + getName());
    }
}
