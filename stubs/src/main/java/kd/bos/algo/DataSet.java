// Stand-in for the host platform: an in-memory data set.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.host.Expr;

public class DataSet implements Iterable<Row> {

    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows));
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    /** A new data set with one more column, alias, holding the expression's value. */
    public DataSet addField(String expression, String alias) {
        List<Row> result = new ArrayList<>();
        for (Row row : rows) {
            Map<String, Object> values = row.toMap();
            values.put(alias, Expr.eval(expression, row::get));
            result.add(new Row(values));
        }
        return new DataSet(result);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }
}
