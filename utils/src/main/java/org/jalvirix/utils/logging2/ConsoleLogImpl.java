/*
 * Logs to the standard streams: info goes to System.out, warnings get a WARNING prefix on
 * System.err, and both exception methods print a stack trace to System.err.
 */
package org.jalvirix.utils.logging2;

/**
 * Writes info to System.out, and warnings and exceptions to System.err.
 */
public class ConsoleLogImpl implements LogInterface {
    @Override
    public void info(final String msg) {
        System.out.println(msg);
    }

    @Override
    public void warning(final String msg) {
        System.err.println("WARNING: " + msg);
    }

    @Override
    public void log(final Throwable e) {
        e.printStackTrace();
    }

    @Override
    public void exception(final String msg, final Throwable e) {
        System.err.println(msg);
        e.printStackTrace();
    }
}
