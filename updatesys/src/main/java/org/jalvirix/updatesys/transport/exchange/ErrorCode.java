package org.jalvirix.updatesys.transport.exchange;

/**
 * Reason of an ERROR response. LOCKED: the server does not hand out updates past the revision in
 * the response; OUTDATED_REVISION: the installed revision is no longer served; PACKAGE_FAILED: the
 * package could not be built.
 */
public enum ErrorCode {
    LOCKED,
    OUTDATED_REVISION,
    PACKAGE_FAILED
}
