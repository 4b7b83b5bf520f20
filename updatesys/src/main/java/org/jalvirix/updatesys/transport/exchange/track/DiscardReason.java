package org.jalvirix.updatesys.transport.exchange.track;

/**
 * Why a partly downloaded package file was deleted: it belongs to an outdated response, its size
 * does not match, or its hash does not match.
 */
public enum DiscardReason {
    OUTDATED,
    MISSMATCH,
    HASH
}
