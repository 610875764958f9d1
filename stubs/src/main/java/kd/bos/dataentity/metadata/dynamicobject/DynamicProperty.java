// Stand-in for the host platform: a field of an entity, with its type (text, integer, long, decimal, boolean, date, any).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    private final String type;

    public DynamicProperty(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Object getValue(DynamicObject row) {
        return row.get(name);
    }

    /** The value a new object starts with. */
    public Object defaultValue() {
        return convert(null);
    }

    /** Converts a set value to this field's type, as the platform does on set. */
    public Object convert(Object v) {
        String text = v == null ? null : v.toString().trim();
        switch (type) {
            case "text":
                return v == null ? null : v.toString();
            case "integer":
                return text == null || text.isEmpty() ? 0 : (v instanceof Number ? ((Number) v).intValue() : new BigDecimal(text).intValue());
            case "long":
                return text == null || text.isEmpty() ? 0L : (v instanceof Number ? ((Number) v).longValue() : new BigDecimal(text).longValue());
            case "decimal":
                return text == null || text.isEmpty() ? BigDecimal.ZERO : (v instanceof BigDecimal ? v : new BigDecimal(text));
            case "boolean":
                return v instanceof Boolean ? v : Boolean.valueOf(text);
            case "date":
                return v == null || v instanceof Date ? v : toDate(text);
            default:
                return v;
        }
    }

    /** A date as yyyy-MM-dd text, or relative to today ("today", "today+10", "today-3"). */
    private static Date toDate(String text) {
        if (text.isEmpty()) {
            return null;
        }
        if (text.startsWith("today")) {
            int days = text.length() > 5 ? Integer.parseInt(text.substring(5).replace("+", "")) : 0;
            return Date.from(LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
