/*
 * Stand-in for the host platform's query service (kd.bos.servicehelper): selects from the rows in
 * EntityStore. A select item is a path, "path as alias", "'text' alias" or "0.0 AS alias"; a path
 * that ends on a reference gives its id.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Answers queries from the rows held in EntityStore in memory, unlike the platform service, which
 * runs them against its database: query builds one plain object per matching row, and queryDataSet
 * turns those into rows whose column types are guessed from each column's first non-null value, or
 * string when none is found.
 */
public class QueryServiceHelper {
    /** Plain objects keyed by the selected names. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        List<String[]> columns = columns(selectFields);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : EntityStore.find(entity, filters)) {
            DynamicObject plain = new DynamicObject();
            for (String[] column : columns) {
                plain.set(column[1], value(row, column[0]));
            }
            result.add(plain);
        }
        return result;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        String[] names = columns(selectFields).stream().map(column -> column[1]).toArray(String[]::new);
        List<Object[]> rows = query(entity, selectFields, filters).stream()
            .map(object -> Arrays.stream(names).map(object::get).toArray()).collect(Collectors.toList());
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < names.length; i++) {
            int column = i;
            types[i] = rows.stream().map(r -> r[column]).filter(v -> v != null).findFirst().map(QueryServiceHelper::typeOf)
                .orElse(DataType.StringType);
        }
        DataSet dataSet = Algo.create(algoKey).createDataSet(rows, RowMetaFactory.createRowMeta(names, types));
        return orderBy == null ? dataSet : dataSet.orderBy(orderBy.split(","));
    }

    /** Each select item as { expression, name }. */
    private static List<String[]> columns(String selectFields) {
        List<String[]> columns = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            columns.add(new String[] { words[0], words[words.length - 1] });
        }
        return columns;
    }

    private static Object value(DynamicObject row, String expression) {
        if (expression.startsWith("'")) {
            return expression.substring(1, expression.length() - 1);
        }
        if (Character.isDigit(expression.charAt(0)) || expression.startsWith("-")) {
            return new BigDecimal(expression);
        }
        Object value = row.get(expression);
        return value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
    }

    private static DataType typeOf(Object value) {
        if (value instanceof Long) {
            return DataType.LongType;
        }
        if (value instanceof BigDecimal) {
            return DataType.BigDecimalType;
        }
        return value instanceof Date ? DataType.DateType : DataType.StringType;
    }
}
