package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;

/**
 * One download location. The priority is the weight of the mirror in the random pick; values
 * below 0 count as 0.
 */
public class DownloadMirror implements Storable {
    private String url;
    private int    priority = 1;

    public DownloadMirror() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(final int priority) {
        this.priority = priority;
    }

    @Override
    public String toString() {
        return url + "(" + priority + ")";
    }
}
