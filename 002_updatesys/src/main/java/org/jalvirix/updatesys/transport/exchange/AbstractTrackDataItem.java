package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

/**
 * A tracking payload; it knows the batch job type it is sent with. The type is no JSON property,
 * the job name carries it.
 */
public abstract class AbstractTrackDataItem {
    private final BatchJobType type;

    protected AbstractTrackDataItem(final BatchJobType type) {
        this.type = type;
    }

    public BatchJobType _getType() {
        return type;
    }
}
