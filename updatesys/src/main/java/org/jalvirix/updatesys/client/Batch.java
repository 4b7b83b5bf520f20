package org.jalvirix.updatesys.client;

/**
 * A batch request on its way to the update server; the URL factory builds its endpoint.
 */
public class Batch {
    private final UpdateClientBatchRequest batchRequest;

    public Batch(UpdateClientBatchRequest batchRequest) {
        this.batchRequest = batchRequest;
    }

    public UpdateClientBatchRequest getBatchRequest() {
        return batchRequest;
    }
}
