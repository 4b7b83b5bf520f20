/*
 * Marks a tracking payload as a CONFIRM_DOWNLOAD job and declares no fields of its own; all of its
 * data is inherited from AbstractTrackDataItem.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

/**
 * Payload of the CONFIRM_DOWNLOAD tracking job.
 */
public class ConfirmDownloadTrackData extends AbstractTrackDataItem implements Storable {
    public static final TypeRef<ConfirmDownloadTrackData> TYPE = new TypeRef<ConfirmDownloadTrackData>(ConfirmDownloadTrackData.class) {
    };

    public ConfirmDownloadTrackData() {
        // No other constructor exists, so the job type is always CONFIRM_DOWNLOAD.
        super(BatchJobType.CONFIRM_DOWNLOAD);
    }
}
