/*
 * Stand-in for the host platform's dataset (kd.bos.algo): rows held in memory. Every operation
 * gives a new dataset, so closing one never spoils another made from it; a closed dataset can no
 * longer be read.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.ezylang.evalex.EvaluationException;
import com.ezylang.evalex.Expression;
import com.ezylang.evalex.config.ExpressionConfiguration;
import com.ezylang.evalex.parser.ParseException;

public class DataSet implements AutoCloseable {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private boolean closed;

    DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    /**
     * Iterating here leaves the rows in place, so the same dataset can be read any number of
     * times; the platform's dataset can be iterated only once.
     */
    public Iterator<Row> iterator() {
        return data().stream().map(values -> new Row(rowMeta, values)).iterator();
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public DataSet copy() {
        return new DataSet(rowMeta, data());
    }

    /** Rows of both, in the layout of this one. */
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(data());
        all.addAll(other.data());
        return new DataSet(rowMeta, all);
    }

    public GroupBy groupBy(String[] keys) {
        return new GroupBy(this, keys);
    }

    public Join leftJoin(DataSet right) {
        return new Join(this, right);
    }

    /** Appends a BigDecimal field computed from each row by an arithmetic expression over its fields. */
    public DataSet addField(String expression, String name) {
        Field[] fields = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFields().length + 1);
        fields[fields.length - 1] = new Field(name, DataType.BigDecimalType);
        Function<Row, Object> eval = evaluator(expression);
        List<Object[]> out = new ArrayList<>();
        for (Object[] values : data()) {
            Object[] added = Arrays.copyOf(values, fields.length);
            added[fields.length - 1] = eval.apply(new Row(rowMeta, values));
            out.add(added);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    /** Replaces a field's value in each row by an arithmetic expression over its fields. */
    public DataSet updateField(String name, String expression) {
        int index = rowMeta.index(name);
        Function<Row, Object> eval = evaluator(expression);
        List<Object[]> out = new ArrayList<>();
        for (Object[] values : data()) {
            Object[] updated = values.clone();
            updated[index] = eval.apply(new Row(rowMeta, values));
            out.add(updated);
        }
        return new DataSet(rowMeta, out);
    }

    /** Ascending on each field in turn, nulls first. */
    public DataSet orderBy(String[] names) {
        int[] indexes = Arrays.stream(names).mapToInt(rowMeta::index).toArray();
        List<Object[]> sorted = new ArrayList<>(data());
        sorted.sort((a, b) -> {
            for (int i : indexes) {
                int c = Row.compare(a[i], b[i]);
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        });
        return new DataSet(rowMeta, sorted);
    }

    @Override
    public void close() {
        closed = true;
    }

    private List<Object[]> data() {
        if (closed) {
            throw new IllegalStateException("dataset is closed");
        }
        return rows;
    }

    /** Evaluates the expression in BigDecimal with EvalEx; a null field value gives null. */
    private static Function<Row, Object> evaluator(String expression) {
        Expression parsed = new Expression(expression, ExpressionConfiguration.builder().stripTrailingZeros(false).build());
        Set<String> variables;
        try {
            variables = parsed.getUsedVariables();
        }
        catch (ParseException e) {
            throw new IllegalArgumentException("bad expression " + expression, e);
        }
        return row -> {
            for (String variable : variables) {
                BigDecimal value = row.getBigDecimal(variable);
                if (value == null) {
                    return null;
                }
                parsed.with(variable, value);
            }
            try {
                return parsed.evaluate().getNumberValue();
            }
            catch (EvaluationException | ParseException e) {
                throw new IllegalArgumentException("cannot evaluate " + expression, e);
            }
        };
    }

    /** groupBy(keys), then sum and max aggregates that keep their field's name; finish() gives one row per key. */
    public static class GroupBy {
        private final DataSet source;
        private final String[] keys;
        private final List<String[]> aggregates = new ArrayList<>();

        GroupBy(DataSet source, String[] keys) {
            this.source = source;
            this.keys = keys;
        }

        public GroupBy sum(String field) {
            aggregates.add(new String[] { "sum", field });
            return this;
        }

        public GroupBy max(String field) {
            aggregates.add(new String[] { "max", field });
            return this;
        }

        public DataSet finish() {
            RowMeta in = source.rowMeta;
            Field[] fields = new Field[keys.length + aggregates.size()];
            int[] from = new int[fields.length];
            boolean[] sums = new boolean[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String[] aggregate = i < keys.length ? null : aggregates.get(i - keys.length);
                String name = aggregate == null ? keys[i] : aggregate[1];
                from[i] = in.index(name);
                sums[i] = aggregate != null && "sum".equals(aggregate[0]);
                fields[i] = sums[i] ? new Field(name, DataType.BigDecimalType) : in.field(name);
            }
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Object[] values : source.data()) {
                List<Object> key = new ArrayList<>();
                for (int i = 0; i < keys.length; i++) {
                    Object value = values[from[i]];
                    key.add(value instanceof Number ? Row.toBigDecimal(value).stripTrailingZeros() : value);
                }
                Object[] out = groups.computeIfAbsent(key, k -> new Object[fields.length]);
                for (int i = 0; i < fields.length; i++) {
                    Object value = values[from[i]];
                    if (i < keys.length) {
                        out[i] = value;
                    }
                    else if (sums[i]) {
                        if (value != null) {
                            out[i] = out[i] == null ? Row.toBigDecimal(value) : ((BigDecimal) out[i]).add(Row.toBigDecimal(value));
                        }
                    }
                    else if (Row.compare(value, out[i]) > 0) {
                        out[i] = value;
                    }
                }
            }
            return new DataSet(new RowMeta(fields), new ArrayList<>(groups.values()));
        }
    }

    /** leftJoin(right).on(leftField, rightField).select(names).finish(). */
    public static class Join {
        private final DataSet left;
        private final DataSet right;
        private String leftField;
        private String rightField;
        private String[] names;

        Join(DataSet left, DataSet right) {
            this.left = left;
            this.right = right;
        }

        public Join on(String leftField, String rightField) {
            this.leftField = leftField;
            this.rightField = rightField;
            return this;
        }

        public Join select(String[] names) {
            this.names = names;
            return this;
        }

        /** Each name from the left row if the left has it, else from the right; a left row with no match keeps nulls. */
        public DataSet finish() {
            Field[] fields = new Field[names.length];
            int[] fromLeft = new int[names.length];
            int[] fromRight = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                fromLeft[i] = left.rowMeta.indexOf(names[i]);
                fromRight[i] = fromLeft[i] >= 0 ? -1 : right.rowMeta.index(names[i]);
                fields[i] = (fromLeft[i] >= 0 ? left : right).rowMeta.field(names[i]);
            }
            int l = left.rowMeta.index(leftField);
            int r = right.rowMeta.index(rightField);
            List<Object[]> out = new ArrayList<>();
            for (Object[] leftValues : left.data()) {
                List<Object[]> matches = new ArrayList<>();
                for (Object[] rightValues : right.data()) {
                    if (leftValues[l] != null && Row.compare(leftValues[l], rightValues[r]) == 0) {
                        matches.add(rightValues);
                    }
                }
                if (matches.isEmpty()) {
                    matches.add(null);
                }
                for (Object[] rightValues : matches) {
                    Object[] values = new Object[names.length];
                    for (int i = 0; i < names.length; i++) {
                        values[i] = fromLeft[i] >= 0 ? leftValues[fromLeft[i]] : rightValues == null ? null : rightValues[fromRight[i]];
                    }
                    out.add(values);
                }
            }
            return new DataSet(new RowMeta(fields), out);
        }
    }
}
