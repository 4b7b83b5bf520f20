/*
 * Marks a tracking payload as a HID_CHANGES job and adds no fields of its own, so all of its data
 * comes from AbstractTrackDataItem.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

/**
 * Payload of the HID_CHANGES tracking job.
 */
public class HIDChangesTrackData extends AbstractTrackDataItem implements Storable {
    public static final TypeRef<HIDChangesTrackData> TYPE = new TypeRef<HIDChangesTrackData>(HIDChangesTrackData.class) {
    };

    public HIDChangesTrackData() {
        // Only constructor, so every instance has the HID_CHANGES job type.
        super(BatchJobType.HID_CHANGES);
    }
}
