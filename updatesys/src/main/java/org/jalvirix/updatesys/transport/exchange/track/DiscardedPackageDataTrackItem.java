/*
 * Marks a tracking payload as a DISCARDED_DOWNLOAD job and declares no fields; the discarded
 * file's details live in the inherited AbstractTrackDataItem.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

/**
 * Payload of the DISCARDED_DOWNLOAD tracking job.
 */
public class DiscardedPackageDataTrackItem extends AbstractTrackDataItem implements Storable {
    public static final TypeRef<DiscardedPackageDataTrackItem> TYPE = new TypeRef<DiscardedPackageDataTrackItem>(DiscardedPackageDataTrackItem.class) {
    };

    public DiscardedPackageDataTrackItem() {
        // Every instance gets the DISCARDED_DOWNLOAD job type, since this is its only constructor.
        super(BatchJobType.DISCARDED_DOWNLOAD);
    }
}
