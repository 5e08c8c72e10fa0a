/*
 * Stand-in for the host platform's logger factory (kd.bos.logging): hands on to SLF4J.
 */
package kd.bos.logging;

import org.slf4j.LoggerFactory;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return LoggerFactory.getLogger(type)::info;
    }
}
