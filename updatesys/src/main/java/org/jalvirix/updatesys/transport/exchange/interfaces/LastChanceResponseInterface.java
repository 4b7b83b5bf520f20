package org.jalvirix.updatesys.transport.exchange.interfaces;

import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;

/**
 * A last download the client should run instead of an update, for example a new installer.
 */
public interface LastChanceResponseInterface {
    String getLastChanceURL();

    String getHash();

    long getSize();

    DownloadUrlList getUrls();
}
