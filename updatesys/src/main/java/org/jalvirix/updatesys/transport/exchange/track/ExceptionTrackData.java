/*
 * Marks a tracking payload as an EXCEPTION job and adds no fields, so its content comes only from
 * AbstractTrackDataItem.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

/**
 * Payload of the EXCEPTION tracking job.
 */
public class ExceptionTrackData extends AbstractTrackDataItem implements Storable {
    public static final TypeRef<ExceptionTrackData> TYPEREF = new TypeRef<ExceptionTrackData>(ExceptionTrackData.class) {
    };

    public ExceptionTrackData() {
        // The sole constructor, so each instance carries the EXCEPTION job type.
        super(BatchJobType.EXCEPTION);
    }
}
