package org.jalvirix.updatesys.transport.exchange;

/**
 * Status of a package response; it decides which response class carries the rest of the JSON.
 */
public enum ResponseStatus {
    /** up to date */
    OK,
    /** the update has no content; only the revision changes */
    EMPTY,
    ERROR,
    /** the package is being built, ask again later */
    WAIT,
    /** the package can be downloaded from the mirrors */
    URL,
    /** a local (offline) package */
    FILE,
    LASTCHANCE
}
