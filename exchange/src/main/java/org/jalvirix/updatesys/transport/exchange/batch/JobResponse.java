/*
 * Carries one named job result whose parameter travels as JSON text. It keeps the decoded object
 * in memory so the JSON is parsed at most once per instance, and it uses BatchResponse's shared
 * mapper for both directions.
 */
package org.jalvirix.updatesys.transport.exchange.batch;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableAllowPrivateAccessModifier;
import org.jalvirix.storage.TypeRef;

public class JobResponse implements Storable {
    private String name;
    private String json;
    private long   id;
    /**
     * Set by the two-argument constructor or by the first restoreParameter call that finds it
     * empty.
     */
    private Object deserialized;

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " " + json;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJson() {
        return json;
    }

    public long getId() {
        return id;
    }

    public JobResponse id(long id) {
        this.setId(id);
        return this;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setJson(String json) {
        this.json = json;
    }

    @StorableAllowPrivateAccessModifier
    private JobResponse() {
    }

    /**
     * Returns null when there is no JSON. Otherwise the first call parses with the given type and
     * caches the result, and later calls return that cached object whatever type they pass.
     */
    public <T> T restoreParameter(TypeRef<T> type) {
        if (getJson() == null) {
            return null;
        }
        if (deserialized == null) {
            deserialized = BatchResponse.MAPPER.stringToObject(getJson(), type);
        }
        return (T) deserialized;
    }

    public JobResponse(String name) {
        this.name = name;
    }

    /**
     * The JSON is produced right away, and the parameter itself is kept, so restoreParameter
     * returns it without parsing.
     */
    public JobResponse(String name, Object parameter) {
        this.name = name;
        deserialized = parameter;
        json = BatchResponse.MAPPER.objectToString(parameter);
    }
}
