package org.jalvirix.testframework;

/**
 * A minimal test runner: a test class extends it, implements runTest() and calls AWTest.run()
 * from its main method.
 */
public abstract class AWTest {
    public abstract void runTest() throws Exception;

    /**
     * Instantiates the class whose method called run() and runs its runTest(). A failed assertion
     * or any other exception ends the run with an exception.
     */
    public static void run() {
        final String caller = new Throwable().getStackTrace()[1].getClassName();
        try {
            final Class<?> cls = Class.forName(caller, true, Thread.currentThread().getContextClassLoader());
            ((AWTest) cls.getDeclaredConstructor().newInstance()).runTest();
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw new RuntimeException(caller + " failed", e);
        }
    }

    public static void assertTrue(final boolean value) {
        if (!value) {
            throw new AssertionError("assertTrue failed");
        }
    }
}
