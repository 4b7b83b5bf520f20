/*
 * Defines four trigger values: OK, CANCEL, ALWAYS and PROGRESS.
 */
package org.jalvirix.updatesys.transport.exchange.dialog;

public enum ExecuteTrigger {
    OK, CANCEL, ALWAYS, PROGRESS
}
