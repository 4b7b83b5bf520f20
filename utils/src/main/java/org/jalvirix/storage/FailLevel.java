package org.jalvirix.storage;

/**
 * How a failed StorableValidateCondition is reported.
 */
public enum FailLevel {
    WARNING,
    ERROR
}
