package org.jalvirix.updatesys.transport.exchange.batch;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableAllowPrivateAccessModifier;
import org.jalvirix.utils.UniqueAlltimeID;

/**
 * One named job of a BatchRequest. It has the wire fields of JobResponse: the parameter travels as
 * JSON text, and the server answers with a JobResponse of the same id, which the client hands to
 * onResponse.
 */
public class JobRequest implements Storable {
    private String      name;
    private String      json;
    private long        id;
    private JobResponse response;

    @StorableAllowPrivateAccessModifier
    private JobRequest() {
    }

    public JobRequest(String name) {
        this.name = name;
    }

    public JobRequest(String name, Object parameter) {
        this.name = name;
        json = BatchResponse.MAPPER.objectToString(parameter);
    }

    /**
     * Gives this job a fresh unique id, so its response can be matched to it.
     */
    public JobRequest withID() {
        setId(UniqueAlltimeID.next());
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void onResponse(JobResponse response) {
        this.response = response;
    }

    /**
     * The response routed to this job, or null if none arrived. Not a bean getter, so it is not
     * serialized.
     */
    public JobResponse _getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return name + " " + json;
    }
}
