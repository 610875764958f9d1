// Stand-in for the host platform: a query condition, tested against the store's records.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    /** Conditions joined after this one, each with "and" or "or", applied left to right. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    /** Joins another condition to this filter and returns this filter. */
    public QFilter and(QFilter other) {
        nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        nests.add(new Object[]{"or", new QFilter(property, cp, value)});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * This stub evaluates the condition in memory against one stored record, whereas the
     * platform's QFilter is turned into a database query. Null handling, number and text matching
     * and date comparison here may therefore differ from what the database returns.
     */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        Object actual = key(row.get(property));
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> same(actual, v));
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            default:
                // Only the operators above are accepted here, so a condition such as "like" throws
                // in this stub, while the platform's QFilter accepts it.
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    private static Object key(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** Equal values; numbers compare by value whatever their boxed type. */
    public static boolean same(Object a, Object b) {
        a = key(a);
        b = key(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (number(a) != null && number(b) != null) {
            return number(a).compareTo(number(b)) == 0;
        }
        return a.equals(b) || a.toString().equals(b.toString());
    }

    /** Order of two values; an empty value is below every other. */
    public static int compare(Object a, Object b) {
        a = key(a);
        b = key(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (number(a) != null && number(b) != null) {
            return number(a).compareTo(number(b));
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
