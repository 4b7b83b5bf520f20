/*
 * Marks a tracking payload as a DOWNLOAD job and adds no fields of its own, so all of its data
 * comes from AbstractTrackDataItem.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

/**
 * Payload of the DOWNLOAD tracking job.
 */
public class BasicDownloadTrackData extends AbstractTrackDataItem implements Storable {
    public static final TypeRef<BasicDownloadTrackData> TYPE = new TypeRef<BasicDownloadTrackData>(BasicDownloadTrackData.class) {
    };

    public BasicDownloadTrackData() {
        // This is the only constructor, so every instance is built with the DOWNLOAD job type.
        super(BatchJobType.DOWNLOAD);
    }
}
