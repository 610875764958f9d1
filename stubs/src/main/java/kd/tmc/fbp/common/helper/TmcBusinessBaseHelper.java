// Replacement of the foundation library: an organisation's base currency and exchange rates into it (records of bd_exrate).
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcBusinessBaseHelper {

    public static DynamicObject getBaseCurrency(long orgId) {
        DynamicObject org = Store.find("bos_org", orgId);
        return org == null ? null : org.getDynamicObject("basecurrency");
    }

    /**
     * One row per currency: tarcurrency and the rate that turns an amount in it into the base
     * currency (1 for the base currency), the latest on or before the date; a currency with no
     * rate gets no row.
     */
    public static DataSet getExChangeDataSet(List<Long> currencyIds, long baseCurrencyId, long orgId, Date date, boolean flag) {
        List<Row> rows = new ArrayList<>();
        for (Long currencyId : new LinkedHashSet<>(currencyIds)) {
            BigDecimal rate = null;
            if (currencyId == baseCurrencyId) {
                rate = BigDecimal.ONE;
            } else {
                QFilter filter = new QFilter("currency", "=", currencyId).and(new QFilter("basecurrency", "=", baseCurrencyId))
                        .and(new QFilter("date", "<=", date));
                DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "rate", filter.toArray(), "date desc", 1);
                rate = rates.isEmpty() ? null : rates.get(0).getBigDecimal("rate");
            }
            if (rate != null) {
                Map<String, Object> values = new LinkedHashMap<>();
                values.put("tarcurrency", currencyId);
                values.put("rate", rate);
                rows.add(new Row(values));
            }
        }
        return new DataSet(rows);
    }
}
