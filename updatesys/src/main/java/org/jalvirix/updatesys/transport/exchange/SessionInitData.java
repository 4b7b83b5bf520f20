/*
 * Plain JSON bean for the session init payload: the no-arg constructor and getter/setter pairs let
 * JSonStorage map each property by name.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;

/**
 * Sent once per client with the SESSION_INIT batch job.
 */
public class SessionInitData implements Storable {
    /**
     * A shared type token for restoring this payload from JSON.
     */
    public static final TypeRef<SessionInitData> TYPE = new TypeRef<SessionInitData>(SessionInitData.class) {
    };

    private SyncedTime syncedDate;
    private String     operatingSystem;
    /**
     * The JVM version is kept twice, as a number and as text, and the two setters change each one
     * independently.
     */
    private long       jvmVersion;
    private String     jvmVersionString;

    public SessionInitData() {
    }

    public SyncedTime getSyncedDate() {
        return syncedDate;
    }

    public void setSyncedDate(final SyncedTime syncedDate) {
        this.syncedDate = syncedDate;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(final String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public long getJvmVersion() {
        return jvmVersion;
    }

    public void setJvmVersion(final long jvmVersion) {
        this.jvmVersion = jvmVersion;
    }

    public String getJvmVersionString() {
        return jvmVersionString;
    }

    public void setJvmVersionString(final String jvmVersionString) {
        this.jvmVersionString = jvmVersionString;
    }
}
