package org.jalvirix.utils;

/**
 * A NonInterruptibleRunnable without result that may throw E.
 */
public abstract class NonInterruptibleRunnableException<E extends Exception> extends NonInterruptibleRunnable<Void, E> {
    protected abstract void execute() throws E, InterruptedException;

    @Override
    public final Void run() throws E, InterruptedException {
        execute();
        return null;
    }
}
