/*
 * Two choices; ClientOptions.getFailedAction returns REVERT when none is stored.
 */
package org.jalvirix.updatesys.transport.exchange;

public enum FailedAction {
    REVERT,
    IGNORE;

}
