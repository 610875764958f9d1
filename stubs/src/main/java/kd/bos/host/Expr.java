// Stand-in for the host platform: evaluates the select expressions of queries and data sets
// (field paths, 'text', numbers, a*b, case when … is [not] null and … = … then … else … end).
package kd.bos.host;

import java.math.BigDecimal;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;

public final class Expr {

    private Expr() {
    }

    /** The alias of a select item ("a*b as c" gives c), else the item itself. */
    public static String alias(String item) {
        String[] parts = item.trim().split("(?i)\\s+as\\s+");
        return parts[parts.length - 1].trim();
    }

    /** The expression of a select item, without its alias. */
    public static String body(String item) {
        return item.trim().split("(?i)\\s+as\\s+")[0].trim();
    }

    public static Object eval(String expr, Function<String, Object> lookup) {
        String e = expr.trim();
        String lower = e.toLowerCase();
        if (lower.startsWith("case when ") && lower.endsWith(" end")) {
            int then = lower.indexOf(" then ");
            int els = lower.lastIndexOf(" else ");
            String cond = e.substring("case when ".length(), then);
            boolean ok = true;
            for (String term : cond.split("(?i)\\s+and\\s+")) {
                ok = ok && test(term, lookup);
            }
            return ok ? eval(e.substring(then + 6, els), lookup) : eval(e.substring(els + 6, e.length() - 4), lookup);
        }
        if (e.startsWith("'") && e.endsWith("'")) {
            return e.substring(1, e.length() - 1);
        }
        if (e.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(e);
        }
        int star = e.indexOf('*');
        if (star > 0) {
            Object a = eval(e.substring(0, star), lookup);
            Object b = eval(e.substring(star + 1), lookup);
            return a == null || b == null ? null : new BigDecimal(a.toString()).multiply(new BigDecimal(b.toString()));
        }
        return lookup.apply(e);
    }

    private static boolean test(String term, Function<String, Object> lookup) {
        String t = term.trim();
        String lower = t.toLowerCase();
        if (lower.endsWith(" is not null")) {
            return eval(t.substring(0, t.length() - 12), lookup) != null;
        }
        if (lower.endsWith(" is null")) {
            return eval(t.substring(0, t.length() - 8), lookup) == null;
        }
        int eq = t.indexOf('=');
        return QFilter.same(eval(t.substring(0, eq), lookup), eval(t.substring(eq + 1), lookup));
    }
}
