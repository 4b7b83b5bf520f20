package org.jalvirix.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Searches a throwable and its chain of causes, and small helpers.
 */
public class Exceptions {
    /**
     * The first throwable in the cause chain of e (e included) that is an instance of type, or
     * null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getInstanceof(Throwable e, final Class<T> type) {
        while (e != null) {
            if (type.isInstance(e)) {
                return (T) e;
            }
            e = e.getCause();
        }
        return null;
    }

    public static boolean containsInstanceOf(final Throwable e, final Class<?>... types) {
        for (final Class<?> type : types) {
            if (getInstanceof(e, type) != null) {
                return true;
            }
        }
        return false;
    }

    public static String getStackTrace(final Throwable e) {
        final StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Returns e with suppressed attached, so it can be thrown in one statement.
     */
    public static <T extends Throwable> T addSuppressed(final T e, final Throwable suppressed) {
        e.addSuppressed(suppressed);
        return e;
    }
}
