// Stand-in for the host platform: a reference to a record of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata");
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** Keeps an object; a primary key is kept as a Long and read through the store; 0, "" or null clear. */
    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof DynamicObject) {
            return v;
        }
        String text = v.toString().trim();
        if (text.isEmpty() || "0".equals(text)) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(text);
    }
}
