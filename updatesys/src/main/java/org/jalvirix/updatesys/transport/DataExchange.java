package org.jalvirix.updatesys.transport;

import java.io.IOException;
import java.nio.charset.Charset;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.batch.JobResponse;

/**
 * One GET request to the update server and its parsed answer. The answer comes either as the
 * plain body or, in a batch response, as the json of the job named like the request namespace.
 *
 * @param <E>
 *            type of the result
 */
public abstract class DataExchange<E> {
    protected static final Charset UTF8 = Charset.forName("UTF-8");

    private final String           namespace;

    /**
     * @param namespace
     *            the request namespace (Constants.NAMESPACE_*), also the name of the answering job
     *            in a batch response
     */
    protected DataExchange(final String namespace) {
        this.namespace = namespace;
    }

    /**
     * @return false if the job is not the answer to this request
     */
    public boolean parseJobResponse(final JobResponse job) throws IOException {
        if (!namespace.equals(job.getName())) {
            return false;
        }
        parseServerResponse(job.getJson().getBytes(UTF8));
        return true;
    }

    public abstract void parseServerResponse(byte[] body) throws IOException;

    public abstract E getResponseObject();

    /**
     * Reads a JSON body; a reply that is no JSON of this type is an IOException.
     */
    protected <T> T restore(final byte[] body, final TypeRef<T> type) throws IOException {
        final String json = new String(body, UTF8);
        try {
            return JSonStorage.restoreFromString(json, type);
        } catch (final RuntimeException e) {
            throw new IOException("Invalid " + namespace + " response:" + json, e);
        }
    }
}
