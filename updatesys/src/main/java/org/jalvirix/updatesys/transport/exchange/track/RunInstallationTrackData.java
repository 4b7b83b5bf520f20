/*
 * Marks a tracking payload as an INSTALLATION job and declares no fields, so its data comes
 * entirely from AbstractTrackDataItem.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

/**
 * Payload of the INSTALLATION tracking job.
 */
public class RunInstallationTrackData extends AbstractTrackDataItem implements Storable {
    public static final TypeRef<RunInstallationTrackData> TYPE = new TypeRef<RunInstallationTrackData>(RunInstallationTrackData.class) {
    };

    public RunInstallationTrackData() {
        // This is the only constructor, so the job type of every instance is INSTALLATION.
        super(BatchJobType.INSTALLATION);
    }
}
