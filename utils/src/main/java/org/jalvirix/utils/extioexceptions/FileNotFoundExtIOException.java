package org.jalvirix.utils.extioexceptions;

import java.io.File;
import java.io.FileNotFoundException;

import org.jalvirix.utils.ExtIOException;

/**
 * A local file that was not found. A null message names the file.
 */
public class FileNotFoundExtIOException extends ExtIOException {
    public FileNotFoundExtIOException(final String message, final FileNotFoundException cause, final File file) {
        super(message == null ? "File not found: " + file : message, cause, IOExceptionType.LOCAL);
    }
}
