/*
 * Adapts NonInterruptibleRunnable to bodies with no result and no checked exception: run()
 * delegates to execute() and yields null.
 */
package org.jalvirix.utils;

/**
 * A NonInterruptibleRunnable without result or checked exception.
 */
public abstract class NonInterruptibleRunnableSimple extends NonInterruptibleRunnable<Void, RuntimeException> {
    protected abstract void execute() throws InterruptedException;

    @Override
    public final Void run() throws InterruptedException {
        execute();
        // Void has no instances, so startAndWait() always returns null for these tasks.
        return null;
    }
}
