package org.jalrenor.common;

import org.slf4j.Logger;

/**
 * Logs a failure with its stack trace only when the logger is at debug level, and with just its message otherwise.
 */
public final class ExceptionLogUtils {

    private ExceptionLogUtils() {
    }

    /**
     * Logs the message at warn level, with the stack trace of {@code t} when debug is on.
     */
    public static void debugOrWarn(Logger log, String message, Throwable t) {
        if (log.isDebugEnabled()) {
            log.warn(message, t);
        } else {
            log.warn(withCause(message, t));
        }
    }

    /**
     * Logs the message at error level, with the stack trace of {@code t} when debug is on.
     */
    public static void debugOrError(Logger log, String message, Throwable t) {
        if (log.isDebugEnabled()) {
            log.error(message, t);
        } else {
            log.error(withCause(message, t));
        }
    }

    private static String withCause(String message, Throwable t) {
        return t == null ? message : message + ": " + t.getMessage();
    }
}
