package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

/**
 * A tracking payload, created for the batch job type it is sent with. The type is no JSON property,
 * the job name carries it.
 */
public abstract class AbstractTrackDataItem {

    protected AbstractTrackDataItem(final BatchJobType type) {
    }
}
