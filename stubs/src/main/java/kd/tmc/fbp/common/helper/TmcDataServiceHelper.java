// Replacement of the foundation library: loads bills from the platform's store; each load is a copy of the stored bill.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class TmcDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.load(entityName, pk);
    }

    /** The first bill that passes the filters, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProps, QFilter[] filters) {
        List<DynamicObject> rows = Store.select(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0).copy();
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = Store.load(type.getName(), pk);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    /**
     * selectProps is ignored here as well, so each map value is the full bill.
     */
    public static Map<Long, DynamicObject> loadDataAndMapById(String entityName, String selectProps, Set<Long> ids) {
        Map<Long, DynamicObject> bills = new HashMap<>();
        for (Long id : ids) {
            DynamicObject bill = Store.load(entityName, id);
            if (bill != null) {
                bills.put(id, bill);
            }
        }
        return bills;
    }

    public static boolean exists(Object pk, String entityName) {
        return pk != null && !"0".equals(pk.toString()) && Store.find(entityName, Long.valueOf(pk.toString())) != null;
    }
}
