package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.IOException;

/**
 * A path cannot be expressed relative to the root of an AbsoluteFile.
 */
public class NoRelativeFileException extends IOException {
    public NoRelativeFileException(AbsoluteFile file) {
        super("No relative path: " + file);
    }

    public NoRelativeFileException(String root, File file) {
        super(file + " is not below " + root);
    }
}
