package org.jalvirix.utils;

/**
 * A NonInterruptibleRunnable with a result and no checked exception.
 */
public abstract class NonInterruptibleRunnableReturn<T> extends NonInterruptibleRunnable<T, RuntimeException> {
    protected abstract T execute() throws InterruptedException;

    @Override
    public final T run() throws InterruptedException {
        return execute();
    }
}
