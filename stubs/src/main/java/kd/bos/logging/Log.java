/*
 * Stand-in for the host platform's logger (kd.bos.logging).
 */
package kd.bos.logging;

public interface Log {
    void info(String format, Object... args);
}
