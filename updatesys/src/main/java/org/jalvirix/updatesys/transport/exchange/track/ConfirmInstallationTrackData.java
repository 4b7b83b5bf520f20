/*
 * Marks a tracking payload as a CONFIRM_INSTALLATION job and adds no fields, so everything it
 * stores comes from AbstractTrackDataItem.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

/**
 * Payload of the CONFIRM_INSTALLATION tracking job.
 */
public class ConfirmInstallationTrackData extends AbstractTrackDataItem implements Storable {
    public static final TypeRef<ConfirmInstallationTrackData> TYPE = new TypeRef<ConfirmInstallationTrackData>(ConfirmInstallationTrackData.class) {
    };

    public ConfirmInstallationTrackData() {
        // As the only constructor, it fixes CONFIRM_INSTALLATION as the job type of every
        // instance.
        super(BatchJobType.CONFIRM_INSTALLATION);
    }
}
