/*
 * Marks a tracking payload as a SELF_UPDATE_INSTALLATION job and adds no fields of its own, so
 * everything it holds comes from AbstractTrackDataItem.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

/**
 * Payload of the SELF_UPDATE_INSTALLATION tracking job.
 */
public class SelfUpdateInstallationTrackData extends AbstractTrackDataItem implements Storable {
    public static final TypeRef<SelfUpdateInstallationTrackData> TYPE = new TypeRef<SelfUpdateInstallationTrackData>(SelfUpdateInstallationTrackData.class) {
    };

    public SelfUpdateInstallationTrackData() {
        // Being the only constructor, it gives every instance the SELF_UPDATE_INSTALLATION job
        // type.
        super(BatchJobType.SELF_UPDATE_INSTALLATION);
    }
}
