/*
 * Stand-in for the host platform's query filter (kd.bos.orm.query), tested against entity objects
 * in memory. and/or join further conditions left to right. A dotted property walks references, and
 * a collection on the way matches when any of its elements does. A reference compares by its id (a
 * missing one as id 0), a boolean as "1" or "0", a number by value, a date by time.
 */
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
    private final String compare;
    private final Object value;
    private final List<QFilter> joined = new ArrayList<>();
    private boolean joinedByAnd;

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    public QFilter and(String property, String compare, Object value) {
        return join(true, new QFilter(property, compare, value));
    }

    public QFilter or(String property, String compare, Object value) {
        return join(false, new QFilter(property, compare, value));
    }

    private QFilter join(boolean byAnd, QFilter next) {
        next.joinedByAnd = byAnd;
        joined.add(next);
        return this;
    }

    /** Whether the object passes this condition and those joined to it, taken left to right. */
    public boolean test(DynamicObject object) {
        boolean result = matchesSelf(object);
        for (QFilter next : joined) {
            result = next.joinedByAnd ? result && next.matchesSelf(object) : result || next.matchesSelf(object);
        }
        return result;
    }

    private boolean matchesSelf(DynamicObject object) {
        List<Object> found = new ArrayList<>();
        walk(object, property.split("\\."), 0, found);
        return found.stream().anyMatch(this::matchesValue);
    }

    private static void walk(Object current, String[] path, int depth, List<Object> found) {
        if (current instanceof Collection) {
            ((Collection<?>) current).forEach(element -> walk(element, path, depth, found));
        }
        else if (depth == path.length) {
            found.add(current);
        }
        else if (current instanceof DynamicObject) {
            walk(((DynamicObject) current).get(path[depth]), path, depth + 1, found);
        }
        else {
            found.add(null);
        }
    }

    private boolean matchesValue(Object actual) {
        Integer zero = 0;
        switch (compare) {
            case "=":
                return zero.equals(compareTo(actual, value));
            case "!=":
                return !zero.equals(compareTo(actual, value));
            case "<=":
                Integer c = compareTo(actual, value);
                return c != null && c <= 0;
            case "in":
                List<?> list = value instanceof Collection ? new ArrayList<>((Collection<?>) value)
                    : value == null ? List.of() : Arrays.asList((Object[]) value);
                return list.stream().anyMatch(v -> zero.equals(compareTo(actual, v)));
            default:
                throw new IllegalArgumentException("unsupported compare " + compare);
        }
    }

    /** Sign of actual against expected, or null where the two cannot be compared. */
    private static Integer compareTo(Object actual, Object expected) {
        Object a = normalize(actual == null && expected instanceof Number ? 0L : actual);
        Object e = normalize(expected);
        if (a == null || e == null) {
            return a == e ? Integer.valueOf(0) : null;
        }
        if (a instanceof BigDecimal && e instanceof BigDecimal) {
            return Integer.signum(((BigDecimal) a).compareTo((BigDecimal) e));
        }
        return Integer.signum(a.toString().compareTo(e.toString()));
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).get("id");
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        return v instanceof Number ? new BigDecimal(v.toString()) : v;
    }
}
