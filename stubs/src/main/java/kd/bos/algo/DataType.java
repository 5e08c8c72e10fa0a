/*
 * Stand-in for the host platform's column type of the in-memory dataset engine (kd.bos.algo).
 */
package kd.bos.algo;

public enum DataType {
    StringType, LongType, BigDecimalType, DateType
}
