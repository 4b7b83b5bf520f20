package org.jalvirix.updatesys.transport;

import java.io.IOException;

import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.Constants;

/**
 * Requests the ids of the optional extensions the server offers. The reply is a JSON array of
 * strings.
 */
public class Ids extends DataExchange<Ids> {
    private static final TypeRef<String[]> TYPE = new TypeRef<String[]>() {
    };

    private String[]                       list;

    public Ids(final UpdateClient client) {
        super(Constants.NAMESPACE_IDS);
    }

    @Override
    public void parseServerResponse(final byte[] body) throws IOException {
        list = restore(body, TYPE);
    }

    @Override
    public Ids getResponseObject() {
        return this;
    }

    public String[] list() {
        return list;
    }
}
