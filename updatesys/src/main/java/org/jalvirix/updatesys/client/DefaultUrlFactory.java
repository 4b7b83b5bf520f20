/*
 * Builds the request URLs for the update server from the live state of the client. Both public
 * createUrl methods start from a fresh createQuery(), append their own keys through add(), and
 * hand the query to createUrl(namespace, query), which puts the server address in front. The only
 * shared state is the client, read anew on each call, so a URL reflects the revision, server and
 * resume file at the moment it is built. The order of the add() calls fixes the order of the keys
 * in the query.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.jalvirix.updatesys.client.iid.UIDProviderInterface;
import org.jalvirix.updatesys.transport.DataExchange;
import org.jalvirix.updatesys.transport.Ids;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.exchange.Constants;
import org.jalvirix.updatesys.transport.exchange.batch.JobRequest;
import org.jalvirix.utils.encoding.URLEncode;

/**
 * URL = update server + "/" + namespace (pkg, ids or batch) + "?" + query. Every request carries
 * app, srev, pv, cv, st (1 in a self test process, else 0), pkh and uid (when known); pkg adds dst
 * (if forced), jdiff, dedup, eid, eip, eir, chlg, awfcxz and, with a resumable partial package,
 * resume (its hash), rPos (its length) and rHist; batch adds jobs (the job names). Lists are comma
 * separated, values are RFC 2396 encoded.
 */
public class DefaultUrlFactory implements UrlFactoryInterface {
    /**
     * Read on every call and never cached here, so a changed update server or installed revision
     * shows up in the next URL built.
     */
    protected final UpdateClient client;

    public DefaultUrlFactory(UpdateClient client) {
        this.client = client;
    }

    /**
     * Pkg requests get the common keys plus the package keys and go to the pkg namespace. Ids
     * requests get only the common keys. Any other DataExchange type, null included, ends in the
     * IllegalArgumentException below.
     */
    @Override
    public URL createUrl(DataExchange<?> request) throws IOException {
        final StringBuilder query = createQuery();
        if (request instanceof Pkg) {
            final Pkg pkg = (Pkg) request;
            // A negative forced revision means none is forced, so dst is left out. 0 is still
            // sent: a forced value of 0 gives dst=0, and -1 gives no dst key.
            if (client.getForcedDestRevision() >= 0) {
                add(query, Constants.REQUESTED_DEST_REVISION, String.valueOf(client.getForcedDestRevision()));
            }
            add(query, Constants.JAR_DIFF_ENABLED, String.valueOf(pkg.isJarDiffEnabled()));
            // With no deduplication mode, the dedup key is left out rather than sent empty.
            if (pkg.getDeduplicationMode() != null) {
                add(query, Constants.DEDUPE_MODE, pkg.getDeduplicationMode().name());
            }
            // A null list leaves its key out through add(List). An empty list joins to "", which
            // is not null, so it is still sent, as "eid=" for example.
            add(query, Constants.EXTENSIONS_INSTALLED, pkg.getEidList());
            add(query, Constants.EXTENSIONS_TO_ADD, pkg.getEipList());
            add(query, Constants.EXTENSIONS_TO_REMOVE, pkg.getEirList());
            add(query, Constants.CHANGELOG_REQUESTED, String.valueOf(client.isChangeLogEnabled()));
            add(query, Constants.AWFC_XZ_ENABLED, "true");
            // resume, rPos and rHist are added only when the client returns package info for this
            // request. rPos is the current byte length of the package file on disk, so a file of
            // 4096 bytes sends rPos=4096.
            final DownloadPackageInfo resume = client.readDownloadPackageInfo(pkg);
            if (resume != null) {
                final File file = client.getPackageFile();
                add(query, Constants.RESUME, resume.getHash());
                add(query, Constants.RESUME_POSITION, String.valueOf(file.length()));
                add(query, Constants.RESUME_HISTORY, client.getPackageInstallationHistory(file));
            }
            return createUrl(Constants.NAMESPACE_PKG, query);
        } else if (request instanceof Ids) {
            return createUrl(Constants.NAMESPACE_IDS, query);
        }
        throw new IllegalArgumentException("Unsupported request: " + request.getClass());
    }

    @Override
    public URL createUrl(Batch batch) throws IOException {
        final StringBuilder query = createQuery();
        final StringBuilder jobs = new StringBuilder();
        // Job names are joined in the order of the batch. A batch without jobs still sends the key
        // with an empty value.
        for (final JobRequest job : batch.getBatchRequest().getJobs()) {
            if (jobs.length() > 0) {
                jobs.append(",");
            }
            jobs.append(job.getName());
        }
        add(query, Constants.BATCH_JOBS, jobs.toString());
        return createUrl(Constants.NAMESPACE_BATCH, query);
    }

    /**
     * Called once per URL, so every request starts with these keys in this order. uid is left out
     * when there is no UID provider or when the provider returns null, because add() skips null
     * values.
     */
    protected StringBuilder createQuery() {
        final StringBuilder query = new StringBuilder();
        add(query, Constants.REPO_NAME, client.getAppID());
        add(query, Constants.REPO_INSTALLED_REVISION, String.valueOf(client.getCurrentRevision().getId()));
        add(query, Constants.PROTOCOL_VERSION, String.valueOf(UpdateClient.PROTOCOL_VERSION));
        add(query, Constants.CLIENT_VERSION, String.valueOf(UpdateClient.CLIENT_VERSION));
        // st is the string "1" or "0", not a boolean.
        add(query, Constants.SELFTEST, client.isSelfTestProcess() ? "1" : "0");
        add(query, Constants.PUBLIC_KEY_HASH, client.getKeyHash());
        final UIDProviderInterface uidProvider = client.getUIDProvider();
        add(query, Constants.UID, uidProvider == null ? null : uidProvider.getUID());
        return query;
    }

    protected URL createUrl(String namespace, StringBuilder query) throws IOException {
        // Throws if the client has no update server, because endsWith is called on the value.
        String server = client.getUpdateServer();
        // servers may be configured with a trailing slash, e.g. https://updates.example/jcgi/
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return new URL(server + "/" + namespace + "?" + query);
    }

    /**
     * A null value is left out.
     */
    protected void add(StringBuilder query, String key, String value) {
        // Only a null value is skipped. An empty string is still written, as "key=".
        if (value == null) {
            return;
        }
        // The first key gets no leading "&", so the query never starts with a separator.
        if (query.length() > 0) {
            query.append("&");
        }
        // Only the value is encoded, and the key is appended as it stands.
        query.append(key).append("=").append(URLEncode.encodeRFC2396(value));
    }

    protected void add(StringBuilder query, String key, List<String> values) {
        if (values == null) {
            return;
        }
        final StringBuilder joined = new StringBuilder();
        for (final String value : values) {
            if (joined.length() > 0) {
                joined.append(",");
            }
            joined.append(value);
        }
        add(query, key, joined.toString());
    }
}
