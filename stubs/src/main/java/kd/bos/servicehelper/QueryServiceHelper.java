// Stand-in for the host platform: queries on the in-memory store, giving flat rows keyed by the selected names.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Expr;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> records = sorted(entityName, filters, orderBy);
        String[] items = selectFields.split(",");
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (String item : items) {
            rowType.addProperty(new DynamicProperty(Expr.alias(item), "any"));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (DynamicObject record : records) {
            if (top > 0 && rows.size() == top) {
                break;
            }
            DynamicObject row = rows.addNew();
            for (Map.Entry<String, Object> v : project(record, items).entrySet()) {
                row.set(v.getKey(), v.getValue());
            }
        }
        return rows;
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * algoKey is not used in this stub. The rows come from the in-memory store, not from a
     * database query.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject record : sorted(entityName, filters, orderBy)) {
            rows.add(new Row(project(record, selectFields.split(","))));
        }
        return new DataSet(rows);
    }

    /** Each select item's value; a reference gives its id. */
    private static Map<String, Object> project(DynamicObject record, String[] items) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String item : items) {
            values.put(Expr.alias(item), Expr.eval(Expr.body(item), path -> {
                Object v = record.get(path);
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }));
        }
        return values;
    }

    private static List<DynamicObject> sorted(String entityName, QFilter[] filters, String orderBy) {
        List<DynamicObject> records = Store.select(entityName, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                // Sorting uses QFilter.compare: empty values come first in ascending order,
                // numbers compare by value and other text compares in Java string order. This need
                // not match the database's ordering on the platform.
                Comparator<DynamicObject> c = (a, b) -> QFilter.compare(a.get(parts[0]), b.get(parts[0]));
                c = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            records.sort(order);
        }
        return records;
    }
}
