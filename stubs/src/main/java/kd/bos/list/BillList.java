// Stand-in for the host platform: the list control of a bill list.
package kd.bos.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private final DynamicObjectType entityType;

    public BillList(String key, IFormView view, DynamicObjectType entityType) {
        super(key, view);
        this.entityType = entityType;
    }

    public DynamicObjectType getEntityType() {
        return entityType;
    }
}
