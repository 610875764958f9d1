// Stand-in for the host platform: groups a data set's rows and sums columns.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final DataSet source;

    private final String[] fields;

    private final List<String> sums = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    public GroupbyDataSet sum(String field) {
        sums.add(field);
        return this;
    }

    /** One row per group; a sum of only empty values stays empty. */
    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Row row : source) {
            List<Object> key = new ArrayList<>();
            for (String f : fields) {
                key.add(row.get(f));
            }
            Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                Map<String, Object> g = new LinkedHashMap<>();
                for (int i = 0; i < fields.length; i++) {
                    g.put(fields[i], k.get(i));
                }
                for (String s : sums) {
                    g.put(s, null);
                }
                return g;
            });
            for (String s : sums) {
                BigDecimal v = row.getBigDecimal(s);
                if (v != null) {
                    group.put(s, group.get(s) == null ? v : ((BigDecimal) group.get(s)).add(v));
                }
            }
        }
        List<Row> result = new ArrayList<>();
        for (Map<String, Object> g : groups.values()) {
            result.add(new Row(g));
        }
        return new DataSet(result);
    }
}
