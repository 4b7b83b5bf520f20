package org.jalvirix.updatesys.transport.exchange.interfaces;

import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;

/**
 * A package that can be downloaded and installed.
 */
public interface PackageResponseInterface extends DiskSpaceChangesInterface {
    int getDestRevision();

    /**
     * @return bytes of the package file
     */
    long getSize();

    /**
     * @return SHA-256 (hex) of the package file
     */
    String getHash();

    DownloadUrlList getUrls();

    String getDownloadID();

    /**
     * @return true if the package file is AES encrypted with a key derived from the public key
     */
    boolean isEncrypted();

    /**
     * @return bytes of the decrypted and uncompressed content
     */
    long getContentSize();
}
