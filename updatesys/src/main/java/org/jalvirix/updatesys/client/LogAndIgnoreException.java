/*
 * Wraps a throwable so that a log shows it as deliberately ignored.
 */
package org.jalvirix.updatesys.client;

import org.jalvirix.utils.logging2.LogInterface;

/**
 * Marks a logged throwable as deliberately ignored.
 */
public class LogAndIgnoreException extends Exception {
    public LogAndIgnoreException(Throwable cause) {
        super("Ignored", cause);
    }

    /**
     * Logs a new wrapper with e as its cause. e itself is not rethrown.
     */
    public static void logTo(Throwable e, LogInterface logger) {
        logger.log(new LogAndIgnoreException(e));
    }
}
