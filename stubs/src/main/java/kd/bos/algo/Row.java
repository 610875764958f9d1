// Stand-in for the host platform: a row of a data set.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = new LinkedHashMap<>(values);
    }

    public Object get(String field) {
        return values.get(field);
    }

    public Long getLong(String field) {
        Object v = values.get(field);
        return v == null ? null : Long.valueOf(new BigDecimal(v.toString()).longValue());
    }

    public String getString(String field) {
        Object v = values.get(field);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = values.get(field);
        return v == null ? null : new BigDecimal(v.toString());
    }

    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(values);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
