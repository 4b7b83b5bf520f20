package org.jalvirix.utils.processes.command;

import org.jalvirix.utils.processes.LineHandler;

/**
 * Base class for the output handler of a Command.
 */
public abstract class AbstractLineHandler implements LineHandler {
}
