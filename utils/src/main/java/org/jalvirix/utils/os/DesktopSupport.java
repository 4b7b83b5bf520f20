package org.jalvirix.utils.os;

/**
 * Path and process facts that differ between operating systems.
 */
public interface DesktopSupport {
    /**
     * The length of the path's root prefix, as java.io.File sees it: 0 for a relative path, 1 for
     * "/x" (or "\x" on Windows), 3 for "c:\x".
     */
    int getPrefixLength(String path);

    String getProcessExecutablePathByPID(long pid) throws NotSupportedException;

    String getProcessCommandlineByPID(long pid) throws NotSupportedException;
}
