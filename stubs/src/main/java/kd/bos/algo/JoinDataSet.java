// Stand-in for the host platform: a left join of two data sets; left rows with no match are kept, their right columns empty.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Expr;
import kd.bos.orm.query.QFilter;

public class JoinDataSet {

    private final DataSet left;

    private final DataSet right;

    private String leftField;

    private String rightField;

    private String[] fields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    public JoinDataSet select(String[] fields) {
        this.fields = fields;
        return this;
    }

    public DataSet finish() {
        List<Row> result = new ArrayList<>();
        for (Row l : left) {
            List<Row> matches = new ArrayList<>();
            for (Row r : right) {
                if (QFilter.same(l.get(leftField), r.get(rightField))) {
                    matches.add(r);
                }
            }
            if (matches.isEmpty()) {
                matches.add(new Row(new LinkedHashMap<>()));
            }
            for (Row r : matches) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (String item : fields) {
                    values.put(Expr.alias(item), Expr.eval(Expr.body(item), f -> l.toMap().containsKey(f) ? l.get(f) : r.get(f)));
                }
                result.add(new Row(values));
            }
        }
        return new DataSet(result);
    }
}
