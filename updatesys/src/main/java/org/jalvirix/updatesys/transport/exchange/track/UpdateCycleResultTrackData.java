/*
 * Tracking payload that adds no fields of its own and binds itself to the UPD_CYCLE_RESULT batch
 * job type when it is constructed.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

/**
 * Payload of the UPD_CYCLE_RESULT tracking job.
 */
public class UpdateCycleResultTrackData extends AbstractTrackDataItem implements Storable {
    /**
     * The empty anonymous subclass lets the TypeRef capture the concrete type for restoring from
     * storage.
     */
    public static final TypeRef<UpdateCycleResultTrackData> TYPE = new TypeRef<UpdateCycleResultTrackData>(UpdateCycleResultTrackData.class) {
    };

    public UpdateCycleResultTrackData() {
        super(BatchJobType.UPD_CYCLE_RESULT);
    }
}
