/*
 * Carries the fields every JSON package reply has: the status, the destination revision and its
 * name, a tag, the server time, the changelog (inline or by URL) and the error and wait data.
 * Subclasses add the package data and reuse the Object-taking constructor to copy these fields
 * from an earlier reply of this hierarchy. The three interfaces let code that handles changelogs,
 * errors or waiting work on a reply without knowing its class.
 */
package org.jalvirix.updatesys.transport.exchange.json;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;
import org.jalvirix.updatesys.transport.exchange.ErrorCode;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.interfaces.ChangeLogResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.ErrorResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.WaitResponseInterface;

/**
 * Base of the JSON package responses. The status decides the class the reply is read into: URL
 * gives PackageJsonResponse, FILE LocalPackageJsonResponse, LASTCHANCE LastChanceJsonResponse; OK,
 * EMPTY, ERROR and WAIT are read into this class, which therefore also carries the error and wait
 * fields (left at their defaults by the other statuses). destRevision -1 means none.
 */
public class ServerJsonResponse implements Storable, ChangeLogResponseInterface, ErrorResponseInterface, WaitResponseInterface {
    public static final TypeRef<ServerJsonResponse> TYPEREF          = new TypeRef<ServerJsonResponse>() {
    };

    /**
     * Stays null until set or read in, so a reply built with the default constructor matches none
     * of the statuses.
     */
    protected ResponseStatus                        status           = null;
    protected int                                   destRevision     = -1;
    protected String                                destRevisionName = null;
    protected String                                tag              = null;
    /**
     * Server time in ms when the reply was sent; 0 or less if the server sends none.
     */
    protected long                                  srvTime          = -1;

    /**
     * Inline text and the three URL fields are the two alternative ways to deliver the changelog;
     * changeLogSize stays -1 until set.
     */
    protected String                                changeLogText    = null;
    protected DownloadUrlList                       changeLogUrls    = null;
    protected String                                changeLogHash    = null;
    protected long                                  changeLogSize    = -1;

    protected ErrorCode                             errorCode        = null;
    /**
     * eta and checkInterval start at -1. WaitResponseInterface reads a negative eta as still
     * queued, so a WAIT reply that leaves eta out looks queued.
     */
    protected long                                  eta              = -1;
    protected long                                  checkInterval    = -1;

    public ServerJsonResponse() {
    }

    /**
     * Copies the common fields if original is a ServerJsonResponse; null or any other response
     * copies nothing.
     */
    public ServerJsonResponse(final Object original) {
        // A subclass instance also passes this test, so copying from a PackageJsonResponse takes
        // only the fields declared here. Its package fields are copied by the subclass
        // constructor.
        if (original instanceof ServerJsonResponse) {
            final ServerJsonResponse org = (ServerJsonResponse) original;
            this.status = org.status;
            this.destRevision = org.destRevision;
            this.destRevisionName = org.destRevisionName;
            this.tag = org.tag;
            this.srvTime = org.srvTime;
            this.changeLogText = org.changeLogText;
            // changeLogUrls is assigned, not copied, so both replies share the same list object.
            this.changeLogUrls = org.changeLogUrls;
            this.changeLogHash = org.changeLogHash;
            this.changeLogSize = org.changeLogSize;
            this.errorCode = org.errorCode;
            this.eta = org.eta;
            this.checkInterval = org.checkInterval;
        }
    }

    /**
     * The lowest protocol version that knows this response.
     */
    public int _getJSONRequiredProtocolVersion() {
        // PackageJsonResponse and LocalPackageJsonResponse do not override this, so they report 0
        // as well.
        return 0;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    /**
     * LocalPackageJsonResponse calls this from its constructor to fix its status to FILE.
     */
    public void setStatus(final ResponseStatus status) {
        this.status = status;
    }

    @Override
    public int getDestRevision() {
        return destRevision;
    }

    public void setDestRevision(final int destRevision) {
        this.destRevision = destRevision;
    }

    public String getDestRevisionName() {
        return destRevisionName;
    }

    public void setDestRevisionName(final String destRevisionName) {
        this.destRevisionName = destRevisionName;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(final String tag) {
        this.tag = tag;
    }

    public long getSrvTime() {
        return srvTime;
    }

    public void setSrvTime(final long srvTime) {
        this.srvTime = srvTime;
    }

    @Override
    public String getChangeLogText() {
        return changeLogText;
    }

    /**
     * This is the only setter in ChangeLogResponseInterface, so code holding just the interface
     * can still replace the inline text.
     */
    @Override
    public void setChangeLogText(final String changeLogText) {
        this.changeLogText = changeLogText;
    }

    @Override
    public DownloadUrlList getChangeLogUrls() {
        return changeLogUrls;
    }

    public void setChangeLogUrls(final DownloadUrlList changeLogUrls) {
        this.changeLogUrls = changeLogUrls;
    }

    @Override
    public String getChangeLogHash() {
        return changeLogHash;
    }

    public void setChangeLogHash(final String changeLogHash) {
        this.changeLogHash = changeLogHash;
    }

    @Override
    public long getChangeLogSize() {
        return changeLogSize;
    }

    public void setChangeLogSize(final long changeLogSize) {
        this.changeLogSize = changeLogSize;
    }

    @Override
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(final ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public long getEta() {
        return eta;
    }

    public void setEta(final long eta) {
        this.eta = eta;
    }

    @Override
    public long getCheckInterval() {
        return checkInterval;
    }

    public void setCheckInterval(final long checkInterval) {
        this.checkInterval = checkInterval;
    }
}
