/*
 * Describes one downloadable jar by its direct URL, expected byte size, SHA-256 hash and an
 * optional Condition deciding whether it runs. The StorableDoc and StorableExample annotations on
 * the getters document each property for the storage layer. The setters store values without
 * validation, and url(String) is a chaining form of setUrl.
 */
package org.jalvirix.updatesys.transport.exchange.dialog;

import org.jalvirix.moncompare.Condition;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableExample;

@StorableDoc("Execute definition. This data describes signed download and execution of a  remote jar file.")
public class Execute implements Storable {

    /**
     * Stays 0 until setBytesTotal is called; per the property's own doc, it must equal the real
     * download size.
     */
    private long      bytesTotal = 0l;
    private String    sha256;
    private String    url;
    /**
     * Stays null unless set, which the getter's doc marks as optional.
     */
    private Condition condition;

    public Execute() {
    }

    @StorableDoc("Size of the download - must match the actual download size (Range: long)")
    @StorableExample("468912901")
    public long getBytesTotal() {
        return this.bytesTotal;
    }

    @StorableDoc("An optional condition object that can be used to decide whether the jar should get executed or not. The condition is evaluated on the client. Available matcher fields: 'client' - the UpdateClient instance")
    @StorableExample("{\"client.setup.namespace\":\"my_target_namespace\"}")
    public Condition getCondition() {
        return this.condition;
    }

    @StorableDoc("The SHA256 hash of the executable file")
    @StorableExample("\"0bab7ae9034cd72aec541d8a3d94aa6497af4795f0e87ff527fe58eee116fb98\"")
    public String getSha256() {
        return this.sha256;
    }

    @StorableDoc("The direct download URL to download the executable file")
    @StorableExample("\"https://update-server.example/cdn0/myjar.jar\"")
    public String getUrl() {
        return this.url;
    }

    public void setBytesTotal(long bytesTotal) {
        this.bytesTotal = bytesTotal;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Calls setUrl and returns this, so a call like new Execute().url(u) builds and configures an
     * instance in one expression.
     */
    public Execute url(String url) {
        setUrl(url);
        return this;
    }

}
