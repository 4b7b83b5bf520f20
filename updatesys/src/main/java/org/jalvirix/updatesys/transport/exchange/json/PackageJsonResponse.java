/*
 * Holds the package data of a URL reply next to the common reply fields inherited from
 * ServerJsonResponse, and is the base of LocalPackageJsonResponse. Code reads the data through
 * PackageResponseInterface. The copy constructor turns any implementation of that interface into
 * this class, but keeps status, tag and changelog only when the source is itself a
 * ServerJsonResponse.
 */
package org.jalvirix.updatesys.transport.exchange.json;

import java.util.Map;

import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.DiskSpaceChanges;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;
import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;

/**
 * The URL response: a package file to download from the mirrors. Also stored with a partly
 * downloaded package so the download can be resumed.
 */
public class PackageJsonResponse extends ServerJsonResponse implements PackageResponseInterface {
    public static final TypeRef<PackageJsonResponse> TYPEREF           = new TypeRef<PackageJsonResponse>() {
    };

    /**
     * size and contentSize stay -1 until set, and hash, urls, downloadID and diskSpaceChanges stay
     * null, so a reply read without them gives these values back.
     */
    protected long                                   size              = -1;
    protected String                                 hash              = null;
    protected DownloadUrlList                        urls              = null;
    protected String                                 downloadID        = null;
    protected boolean                                encrypted         = false;
    protected long                                   contentSize       = -1;
    protected Map<String, DiskSpaceChanges>          diskSpaceChanges  = null;

    /**
     * Unlike LocalPackageJsonResponse, this sets no status, so status stays null unless it is set
     * or read in.
     */
    public PackageJsonResponse() {
    }

    public PackageJsonResponse(final PackageResponseInterface original) {
        // Copies the common fields only when original is a ServerJsonResponse; any other
        // implementation leaves status, tag, srvTime, changelog, error and wait fields at their
        // defaults.
        super(original);
        // Set again through the interface so that a source which is not a ServerJsonResponse still
        // passes its revision on.
        this.setDestRevision(original.getDestRevision());
        this.setSize(original.getSize());
        this.setHash(original.getHash());
        // The objects are stored as returned; when original is a PackageJsonResponse, whose
        // getters return its fields, the copy shares the same list and map objects, and changing
        // one changes the other.
        this.setUrls(original.getUrls());
        this.setDownloadID(original.getDownloadID());
        this.setEncrypted(original.isEncrypted());
        this.setContentSize(original.getContentSize());
        this.setDiskSpaceChanges(original.getDiskSpaceChanges());
    }

    @Override
    public long getSize() {
        return size;
    }

    public void setSize(final long size) {
        this.size = size;
    }

    @Override
    public String getHash() {
        return hash;
    }

    public void setHash(final String hash) {
        this.hash = hash;
    }

    @Override
    public DownloadUrlList getUrls() {
        return urls;
    }

    public void setUrls(final DownloadUrlList urls) {
        this.urls = urls;
    }

    @Override
    public String getDownloadID() {
        return downloadID;
    }

    public void setDownloadID(final String downloadID) {
        this.downloadID = downloadID;
    }

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(final boolean encrypted) {
        this.encrypted = encrypted;
    }

    @Override
    public long getContentSize() {
        return contentSize;
    }

    public void setContentSize(final long contentSize) {
        this.contentSize = contentSize;
    }

    @Override
    public Map<String, DiskSpaceChanges> getDiskSpaceChanges() {
        return diskSpaceChanges;
    }

    public void setDiskSpaceChanges(final Map<String, DiskSpaceChanges> diskSpaceChanges) {
        this.diskSpaceChanges = diskSpaceChanges;
    }
}
