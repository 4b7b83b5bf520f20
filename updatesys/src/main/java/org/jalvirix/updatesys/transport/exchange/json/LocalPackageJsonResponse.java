package org.jalvirix.updatesys.transport.exchange.json;

import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;

/**
 * The FILE response: an offline package, a zip (or split zip) at localFileLocation whose entry
 * "pkg.data" is the package file. It is accepted only for the application appID, signed with the
 * key whose MD5 is pubKeyHash, and by clients of at least requiredClientVersion.
 */
public class LocalPackageJsonResponse extends PackageJsonResponse {
    public static final TypeRef<LocalPackageJsonResponse> TYPEREF               = new TypeRef<LocalPackageJsonResponse>() {
    };

    protected String                                       appID                 = null;
    protected String                                       pubKeyHash            = null;
    protected long                                         requiredClientVersion = 0;
    protected String                                       localFileLocation     = null;

    public LocalPackageJsonResponse() {
        setStatus(ResponseStatus.FILE);
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(final String appID) {
        this.appID = appID;
    }

    public String getPubKeyHash() {
        return pubKeyHash;
    }

    public void setPubKeyHash(final String pubKeyHash) {
        this.pubKeyHash = pubKeyHash;
    }

    public long getRequiredClientVersion() {
        return requiredClientVersion;
    }

    public void setRequiredClientVersion(final long requiredClientVersion) {
        this.requiredClientVersion = requiredClientVersion;
    }

    public String getLocalFileLocation() {
        return localFileLocation;
    }

    public void setLocalFileLocation(final String localFileLocation) {
        this.localFileLocation = localFileLocation;
    }
}
