package org.jalvirix.updatesys.transport.exchange.interfaces;

import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;

/**
 * The changelog comes inline as text, or as URLs the client downloads it from (then hash and size
 * describe the UTF-8 bytes there).
 */
public interface ChangeLogResponseInterface {
    String getChangeLogText();

    void setChangeLogText(String text);

    DownloadUrlList getChangeLogUrls();

    String getChangeLogHash();

    long getChangeLogSize();
}
