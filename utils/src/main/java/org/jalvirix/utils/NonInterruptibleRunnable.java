package org.jalvirix.utils;

import org.jalvirix.exceptions.WTFException;

/**
 * Runs run() to completion even if the calling thread is interrupted: the body runs in a helper
 * thread that nobody interrupts, the caller waits for it without giving up, and an interrupt that
 * arrived meanwhile is restored on the caller afterwards.
 */
public abstract class NonInterruptibleRunnable<T, E extends Throwable> {
    public abstract T run() throws E, InterruptedException;

    /**
     * Blocks until run() has finished and returns its result or throws what it threw.
     */
    @SuppressWarnings("unchecked")
    public T startAndWait() throws E {
        final Object[] result = new Object[1];
        final Throwable[] error = new Throwable[1];
        final Thread thread = new Thread(getClass().getName()) {
            @Override
            public void run() {
                try {
                    result[0] = NonInterruptibleRunnable.this.run();
                } catch (final Throwable e) {
                    error[0] = e;
                }
            }
        };
        thread.start();
        boolean interrupted = false;
        while (true) {
            try {
                thread.join();
                break;
            } catch (final InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        final Throwable e = error[0];
        if (e instanceof InterruptedException) {
            // nothing interrupts the helper thread
            throw new WTFException(e);
        } else if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        } else if (e instanceof Error) {
            throw (Error) e;
        } else if (e != null) {
            throw (E) e;
        }
        return (T) result[0];
    }
}
