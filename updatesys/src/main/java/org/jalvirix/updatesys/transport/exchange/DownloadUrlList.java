package org.jalvirix.updatesys.transport.exchange;

import java.util.ArrayList;

/**
 * The mirrors of a download, a JSON array of DownloadMirror. Callers drain clones, never the
 * list of the response.
 */
public class DownloadUrlList extends ArrayList<DownloadMirror> {

    @Override
    public DownloadUrlList clone() {
        return (DownloadUrlList) super.clone();
    }
}
