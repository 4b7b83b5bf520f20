package org.jalvirix.updatesys.transport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.Constants;
import org.jalvirix.updatesys.transport.exchange.DeduplicationMode;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.Revision;
import org.jalvirix.updatesys.transport.exchange.UpdateOptions;
import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.WaitResponseInterface;
import org.jalvirix.updatesys.transport.exchange.json.LastChanceJsonResponse;
import org.jalvirix.updatesys.transport.exchange.json.LocalPackageJsonResponse;
import org.jalvirix.updatesys.transport.exchange.json.PackageJsonResponse;
import org.jalvirix.updatesys.transport.exchange.json.ServerJsonResponse;

/**
 * The update package request and its parsed answer. The request parameters (deduplication mode,
 * jar diff, extension ids) are fixed at construction; the answer is a JSON object whose "status"
 * selects the response class (see ServerJsonResponse).
 */
public class Pkg extends DataExchange<Pkg> {
    private final DeduplicationMode deduplicationMode;
    private final boolean           jarDiffEnabled;
    /**
     * Installed (eid), requested (eip) and to be removed (eir) extension ids, as the client's
     * extension manager knows them when the request is made.
     */
    protected List<String>          eidList = new ArrayList<String>();
    protected List<String>          eipList = new ArrayList<String>();
    protected List<String>          eirList = new ArrayList<String>();

    private ServerJsonResponse      response;
    private Revision                destRevision;

    public Pkg(final UpdateClient client) {
        this(client, client.getUpdateOptions());
    }

    /**
     * @param options
     *            null (e.g. for a Pkg that only reads a stored local package) uses the defaults
     */
    public Pkg(final UpdateClient client, final UpdateOptions options) {
        super(Constants.NAMESPACE_PKG);
        final UpdateOptions requestOptions = new UpdateOptions(options);
        this.deduplicationMode = client.getSupportedDeduplicationMode(requestOptions.getDeduplicationMode());
        this.jarDiffEnabled = requestOptions.isJarDiffEnabled();
        eidList.addAll(client.getExtensionManager().getInstalled());
        eipList.addAll(client.getExtensionManager().getRequestedInstalls());
        eirList.addAll(client.getExtensionManager().getRequestedUninstalls());
    }

    @Override
    public void parseServerResponse(final byte[] body) throws IOException {
        final ServerJsonResponse base = restore(body, ServerJsonResponse.TYPEREF);
        if (base == null || base.getStatus() == null) {
            throw new IOException("No status in pkg response:" + new String(body, UTF8));
        }
        switch (base.getStatus()) {
        case URL:
            response = restore(body, PackageJsonResponse.TYPEREF);
            break;
        case FILE:
            response = restore(body, LocalPackageJsonResponse.TYPEREF);
            break;
        case LASTCHANCE:
            response = restore(body, LastChanceJsonResponse.TYPEREF);
            break;
        default:
            response = base;
        }
        destRevision = null;
    }

    @Override
    public Pkg getResponseObject() {
        return this;
    }

    public ResponseStatus getResponseStatus() {
        return response == null ? null : response.getStatus();
    }

    /**
     * @return the response if it is a c, else null
     */
    public <T> T getInterface(final Class<T> c) {
        return c.isInstance(response) ? c.cast(response) : null;
    }

    public PackageResponseInterface getPackageResponse() {
        return getInterface(PackageResponseInterface.class);
    }

    public WaitResponseInterface getWaitResponse() {
        return getInterface(WaitResponseInterface.class);
    }

    public LocalPackageJsonResponse getLocalPackageResponse() {
        return getInterface(LocalPackageJsonResponse.class);
    }

    /**
     * The same instance on every call, so callers may complete it (e.g. with a stored changelog)
     * before it is written. Null if the response names no destination revision.
     */
    public Revision getDestRevision() {
        if (destRevision == null && response != null && response.getDestRevision() >= 0) {
            destRevision = new Revision(response.getDestRevision(), response.getDestRevisionName());
            destRevision.setTag(response.getTag());
        }
        // the changelog may be downloaded after the first call
        if (destRevision != null && destRevision.getChangelog() == null) {
            destRevision.setChangelog(response.getChangeLogText());
        }
        return destRevision;
    }

    /**
     * @return server time (ms) of the reply, 0 or less if none
     */
    public long getServerTimeStamp() {
        return response == null ? -1 : response.getSrvTime();
    }

    public DeduplicationMode getDeduplicationMode() {
        return deduplicationMode;
    }

    public boolean isJarDiffEnabled() {
        return jarDiffEnabled;
    }

    public List<String> getEidList() {
        return eidList;
    }

    public List<String> getEipList() {
        return eipList;
    }

    public List<String> getEirList() {
        return eirList;
    }
}
