package org.jalvirix.updatesys.client.jardelta;

public interface UpdateNotifyInterface {
    /**
     * Called for every jar entry whose content came from the delta instead of the old jar.
     */
    void onUpdatedJarDiff(String filename);
}
