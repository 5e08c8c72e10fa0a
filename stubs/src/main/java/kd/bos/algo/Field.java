/*
 * Stand-in for the host platform's dataset column (kd.bos.algo): a name and its type.
 */
package kd.bos.algo;

public class Field {
    private final String name;
    final DataType dataType;

    Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }
}
