/*
 * Marks a tracking payload as a SELFTEST job and adds no fields, so all of its content is
 * inherited from AbstractTrackDataItem.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

/**
 * Payload of the SELFTEST tracking job.
 */
public class SelfTestTrackData extends AbstractTrackDataItem implements Storable {
    public static final TypeRef<SelfTestTrackData> TYPE = new TypeRef<SelfTestTrackData>(SelfTestTrackData.class) {
    };

    public SelfTestTrackData() {
        // Sole constructor, so each instance carries the SELFTEST job type.
        super(BatchJobType.SELFTEST);
    }
}
