/*
 * Contract for finding an update client's repository files under a changeable root, and for
 * expanding relative paths through placeholder replacers.
 */
package org.jalvirix.updatesys.client;

import java.io.File;

public interface PathBuilder {

    File getBackupFile(UpdateClient updateClient);

    File getFailedCleanupsFile(UpdateClient updateClient);

    File getFilelist(UpdateClient updateClient);

    File getRevisionFile(UpdateClient updateClient);

    File getTmpFolder(UpdateClient updateClient);

    File getUIDFile(UpdateClient updateClient);

    AbsoluteFile fromRelPath(UpdateClient updateClient, String relPath);

    File getServerOptionsFilePath(UpdateClient updateClient);

    /**
     * A replacer maps a path prefix key to a folder path, computed from the given client each time
     * it is asked.
     */
    public static interface ReplacerInterface {
        public abstract String getKey();

        public abstract String getValue(UpdateClient client);

    }

    String getOptionalConfigPath(UpdateClient updateClient);

    File getRepoStorageResource(UpdateClient updateClient, String path);

    File getRoot();

    void setRoot(File root);

}
