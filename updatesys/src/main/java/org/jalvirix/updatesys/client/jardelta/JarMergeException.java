/*
 * Failure of a jar merge; the two-argument form prefixes relPath with a fixed message.
 */
package org.jalvirix.updatesys.client.jardelta;

public class JarMergeException extends Exception {

    public JarMergeException(String message) {
        super(message);
    }

    public JarMergeException(String relPath, Exception cause) {
        super("Jar merge failed: " + relPath, cause);
    }
}
