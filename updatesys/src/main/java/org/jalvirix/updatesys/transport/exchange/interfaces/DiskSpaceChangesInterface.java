package org.jalvirix.updatesys.transport.exchange.interfaces;

import java.util.Map;

import org.jalvirix.updatesys.transport.exchange.DiskSpaceChanges;

public interface DiskSpaceChangesInterface {
    /**
     * @return changes per relative folder ("" is the install root); may be null
     */
    Map<String, DiskSpaceChanges> getDiskSpaceChanges();
}
