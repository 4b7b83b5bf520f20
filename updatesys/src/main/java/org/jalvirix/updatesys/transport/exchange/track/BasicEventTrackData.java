/*
 * Marks a tracking payload as an EVENT job and adds no fields, so its content is whatever
 * AbstractTrackDataItem holds.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

/**
 * Payload of the EVENT tracking job.
 */
public class BasicEventTrackData extends AbstractTrackDataItem implements Storable {
    public static final TypeRef<BasicEventTrackData> TYPE = new TypeRef<BasicEventTrackData>(BasicEventTrackData.class) {
    };

    public BasicEventTrackData() {
        // Being the sole constructor, it gives every instance the EVENT job type.
        super(BatchJobType.EVENT);
    }
}
