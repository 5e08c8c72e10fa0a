/*
 * Stand-in for the host platform's dataset row layout (kd.bos.algo).
 */
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {
    private final Field[] fields;

    RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    /** Index of the named field, or -1 when the layout has none. */
    int indexOf(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the named field; a name the layout lacks is an error. */
    int index(String name) {
        int i = indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + name + " in " + Arrays.toString(getFieldNames()));
        }
        return i;
    }

    Field field(String name) {
        return fields[index(name)];
    }
}
