package org.jalvirix.loggingv3;

import org.jalvirix.utils.logging2.ConsoleLogImpl;
import org.jalvirix.utils.logging2.LogInterface;

/**
 * The global logging entry point; the default logger writes to the console.
 */
public class LogV3 {
    private static final LogV3 INSTANCE = new LogV3();

    private final LogInterface defaultLogger = new ConsoleLogImpl();

    private LogV3() {
    }

    public static LogV3 I() {
        return INSTANCE;
    }

    public static LogInterface defaultLogger() {
        return I().getDefaultLogger();
    }

    public LogInterface getDefaultLogger() {
        return defaultLogger;
    }
}
