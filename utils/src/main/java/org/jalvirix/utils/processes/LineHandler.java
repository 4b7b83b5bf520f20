package org.jalvirix.utils.processes;

/**
 * Receives text line by line; caller is the object that read the line.
 */
public interface LineHandler {
    void handleLine(String line, Object caller);
}
