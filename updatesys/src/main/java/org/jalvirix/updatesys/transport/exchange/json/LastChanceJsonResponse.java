/*
 * Holds a server reply that adds a last-chance URL, a hash, a size and a DownloadUrlList to the
 * fields kept by ServerJsonResponse. An instance is filled either field by field through the
 * setters, starting from the no-argument constructor, or all at once by copying another
 * LastChanceResponseInterface.
 */
package org.jalvirix.updatesys.transport.exchange.json;

import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;
import org.jalvirix.updatesys.transport.exchange.interfaces.LastChanceResponseInterface;

public class LastChanceJsonResponse extends ServerJsonResponse implements LastChanceResponseInterface {

    /**
     * The empty braces make this an anonymous subclass, so the LastChanceJsonResponse type
     * argument is kept in its generic superclass and can be read by reflection.
     */
    public static final TypeRef<LastChanceJsonResponse> TYPEREF = new TypeRef<LastChanceJsonResponse>() {
    };

    protected String            lastChanceURL = null;

    protected String            hash          = null;

    /**
     * Stays -1 until setSize or the copy constructor assigns it, so -1 can be told apart from a
     * real size of 0.
     */
    protected long              size          = -1;

    protected DownloadUrlList   urls          = null;

    public void setSize(final long size) {
        this.size = size;
    }

    public void setHash(final String hash) {
        this.hash = hash;
    }

    public void setLastChanceURL(final String lastChanceURL) {
        this.lastChanceURL = lastChanceURL;
    }

    /**
     * Passes null to the superclass, so nothing is copied and every field here keeps its default.
     */
    @SuppressWarnings("deprecation")
    public LastChanceJsonResponse() {
        super(null);
    }

    /**
     * Copies all four last-chance fields from original after the superclass copy. original must
     * not be null because its getters are called directly.
     */
    public LastChanceJsonResponse(final LastChanceResponseInterface original) {
        super(original);
        this.setLastChanceURL(original.getLastChanceURL());
        this.setHash(original.getHash());
        this.setSize(original.getSize());
        this.setUrls(original.getUrls());
    }

    @Override
    public int _getJSONRequiredProtocolVersion() {
        // Fixed at 9 for every instance, whatever fields are set.
        return 9;
    }

    @Override
    @Deprecated
    public String getLastChanceURL() {
        return lastChanceURL;
    }

    @Override
    public String getHash() {
        return hash;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public DownloadUrlList getUrls() {
        return urls;
    }

    public void setUrls(final DownloadUrlList urls) {
        this.urls = urls;
    }
}
