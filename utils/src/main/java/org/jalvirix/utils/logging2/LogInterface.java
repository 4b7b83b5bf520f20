/*
 * Four logging calls: info or warning text, a throwable, or both.
 */
package org.jalvirix.utils.logging2;

/**
 * A logger facade.
 */
public interface LogInterface {
    void info(String msg);

    void warning(String msg);

    void log(Throwable e);

    void exception(String msg, Throwable e);
}
