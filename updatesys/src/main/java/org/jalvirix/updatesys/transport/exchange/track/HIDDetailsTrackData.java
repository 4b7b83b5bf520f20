/*
 * Marks a tracking payload as a HID_DETAILS job and adds no fields, so everything it holds is
 * inherited from AbstractTrackDataItem.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

/**
 * Payload of the HID_DETAILS tracking job.
 */
public class HIDDetailsTrackData extends AbstractTrackDataItem implements Storable {
    public static final TypeRef<HIDDetailsTrackData> TYPE = new TypeRef<HIDDetailsTrackData>(HIDDetailsTrackData.class) {
    };

    public HIDDetailsTrackData() {
        // As the single constructor, it gives each instance the HID_DETAILS job type.
        super(BatchJobType.HID_DETAILS);
    }
}
