/*
 * Stand-in for the host platform's dataset row (kd.bos.algo): values read by field name.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {
    private final RowMeta rowMeta;
    private final Object[] values;

    Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(String name) {
        return values[rowMeta.index(name)];
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : toBigDecimal(value).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    static BigDecimal toBigDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Long || value instanceof Integer) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        return new BigDecimal(value.toString());
    }

    /** Nulls first; numbers by value whatever their class; other values by their natural order. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        return ((Comparable) a).compareTo(b);
    }
}
