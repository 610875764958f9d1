// Stand-in for the host platform: a bill, basedata record, entry row or query row.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Store;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new HashMap<>();

    /** A new object with each field at its type's default. */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Object p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            values.put(prop.getName(), prop.defaultValue());
        }
        // a new bill starts saved (A)
        if (type.getProperty("billstatus") != null) {
            values.put("billstatus", "A");
        }
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** A field's value; a dotted path reads through references ("org.id"); null when absent. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            Object v = values.get(name);
            DynamicProperty prop = type.getProperty(name);
            if (v instanceof Long && prop instanceof BasedataProp) {
                return Store.find(((BasedataProp) prop).getBaseEntityId(), (Long) v);
            }
            return v;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        return null;
    }

    /** Sets a field, converted to its type; a field the object lacks throws. */
    public void set(String name, Object value) {
        DynamicProperty prop = type.getProperty(name);
        if (prop == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        values.put(name, prop.convert(value));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : (v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString());
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : (v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString()));
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null ? 0 : (v instanceof Number ? ((Number) v).intValue() : new BigDecimal(v.toString()).intValue());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The stored value of a field, a reference left as its key. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    /** A copy with its own entry rows; references are shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.values.get(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy());
                }
            } else {
                copy.values.put(e.getKey(), v);
            }
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}
