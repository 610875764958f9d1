// Stand-in for the host platform: the in-memory database that the platform's data services read and write.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Keeps records in memory per entity name, keyed by id in insertion order. save gives new bills
 * and entry rows ids from one counter, which reset does not rewind.
 */
public final class Store {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();

    private static long nextId = 900000L;

    private static long lastTime;

    private Store() {
    }

    public static synchronized void reset() {
        TABLES.clear();
    }

    /** Loads a data set: entity name to a list of records, entries as nested lists. */
    @SuppressWarnings("unchecked")
    public static synchronized void load(Map<String, Object> data) {
        for (Map.Entry<String, Object> table : data.entrySet()) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(table.getKey());
            for (Object rec : (List<Object>) table.getValue()) {
                DynamicObject obj = fromMap(type, (Map<String, Object>) rec);
                table(type.getName()).put((Long) obj.getPkValue(), obj);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fromMap(DynamicObjectType type, Map<String, Object> rec) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> f : rec.entrySet()) {
            DynamicProperty prop = type.getProperty(f.getKey());
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(f.getKey());
                for (Object row : (List<Object>) f.getValue()) {
                    rows.add(fromMap(((EntryProp) prop).getRowType(), (Map<String, Object>) row));
                }
            } else {
                obj.set(f.getKey(), f.getValue());
            }
        }
        return obj;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The stored record itself, or null. */
    public static synchronized DynamicObject find(String entity, Long id) {
        return id == null ? null : table(entity).get(id);
    }

    /** A copy of the stored record, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject obj = pk == null ? null : find(entity, Long.valueOf(pk.toString()));
        return obj == null ? null : obj.copy();
    }

    /** The stored records that pass every filter, in the order they were stored. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            boolean pass = true;
            for (int i = 0; filters != null && i < filters.length && pass; i++) {
                pass = filters[i] == null || filters[i].test(obj);
            }
            if (pass) {
                rows.add(obj);
            }
        }
        return rows;
    }

    /** Writes a bill: a new id when it has none, a number when it has none, and its creation time. */
    public static synchronized DynamicObject save(DynamicObject bill) {
        DynamicObjectType type = bill.getDynamicObjectType();
        if (bill.getLong("id") == 0L) {
            bill.set("id", ++nextId);
            if (type.getProperty("createtime") != null) {
                lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
                bill.set("createtime", new Date(lastTime));
            }
        }
        for (Object p : type.getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : bill.getDynamicObjectCollection(((EntryProp) p).getName())) {
                    if (row.getLong("id") == 0L) {
                        row.set("id", ++nextId);
                    }
                }
            }
        }
        if (type.getProperty("billno") != null && (bill.getString("billno") == null || bill.getString("billno").isEmpty())) {
            bill.set("billno", CodeRuleServiceHelper.getNumber(type.getName(), bill, null));
        }
        table(type.getName()).put(bill.getLong("id"), bill.copy());
        return bill;
    }
}
