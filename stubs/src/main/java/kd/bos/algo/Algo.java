/*
 * Stand-in for the host platform's dataset engine entry point (kd.bos.algo): datasets live in memory.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {
    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(List<Object[]> rows, RowMeta rowMeta) {
        return new DataSet(rowMeta, new ArrayList<>(rows));
    }
}
