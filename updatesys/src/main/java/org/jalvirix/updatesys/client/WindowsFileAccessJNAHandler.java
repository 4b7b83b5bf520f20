package org.jalvirix.updatesys.client;

/**
 * The handler chosen on Windows Vista and later. The NIO handler covers all it has to do there.
 */
public class WindowsFileAccessJNAHandler extends DefaultFileAccessNIOHandler {

    public WindowsFileAccessJNAHandler(UpdateClient client) {
        super(client);
    }
}
