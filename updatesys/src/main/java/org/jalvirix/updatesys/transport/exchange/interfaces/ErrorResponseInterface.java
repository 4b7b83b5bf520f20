package org.jalvirix.updatesys.transport.exchange.interfaces;

import org.jalvirix.updatesys.transport.exchange.ErrorCode;

public interface ErrorResponseInterface {
    ErrorCode getErrorCode();

    /**
     * @return for LOCKED, the revision the lock refers to
     */
    int getDestRevision();
}
