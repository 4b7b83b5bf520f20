package org.jalvirix.updatesys.transport.exchange;

/**
 * How far the server may replace file content by .dedupSignature entries that point to files the
 * client already has. Declared from the weakest to the strongest mode (the order get() relies
 * on); a failed deduplication is retried one level lower.
 */
public enum DeduplicationMode {
    NONE,
    INTRA,
    INTER;

    /**
     * @return the requested mode, or this mode if the request is stronger than this maximum
     */
    public DeduplicationMode get(final DeduplicationMode requested) {
        return requested.ordinal() < ordinal() ? requested : this;
    }
}
