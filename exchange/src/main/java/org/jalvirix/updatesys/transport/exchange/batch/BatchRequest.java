/*
 * Holds an ordered list of job requests as a Storable and serializes it to compact JSON with a
 * shared SimpleMapper that has pretty printing turned off.
 */
package org.jalvirix.updatesys.transport.exchange.batch;

import java.util.ArrayList;

import org.jalvirix.storage.CleanedJSonObject;
import org.jalvirix.storage.JSONMapper;
import org.jalvirix.storage.SimpleMapper;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableAllowProtectedAccessModifier;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.utils.net.httpconnection.HTTPConnection;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;

public class BatchRequest implements Storable {
    @StorableAllowProtectedAccessModifier
    protected BatchRequest() {
    }

    @Override
    public String toString() {
        final StringBuilder ret = new StringBuilder();
        for (final JobRequest job : getJobs()) {
            if (ret.length() > 0) {
                ret.append(",");
            }
            ret.append(job.getName());
        }
        // Joins job names with commas after the count: two jobs "a" and "b" give
        // "BatchRequest.Methods:2: a,b".
        return "BatchRequest.Methods:" + jobs.size() + ": " + ret;
    }

    public static final TypeRef<BatchRequest> TYPE      = new TypeRef<BatchRequest>(BatchRequest.class) {
                                                        };

    private ArrayList<JobRequest>             jobs      = new ArrayList<JobRequest>();

    public final static JSONMapper            MAPPER;
    static {
        final SimpleMapper mapper = new SimpleMapper();
        mapper.setPrettyPrintEnabled(false);
        MAPPER = mapper;
    }

    public ArrayList<JobRequest> getJobs() {
        return jobs;
    }

    public void setJobs(ArrayList<JobRequest> jobs) {
        this.jobs = jobs;
    }

    /**
     * Returns the same job, typed as its own class, so the caller can keep configuring it after
     * adding.
     */
    public <T extends JobRequest> T add(T job) {
        jobs.add(job);
        return job;
    }

    public byte[] toByteArray() {
        try {
            // First maps the object through CleanedJSonObject. If anything is thrown there, it
            // serializes this object directly with the same mapper.
            return MAPPER.objectToByteArray(new CleanedJSonObject(this).storableToMap());
        } catch (Throwable e) {
            return MAPPER.objectToByteArray(this);
        }
    }

    /**
     * Does nothing here; a subclass may override it to act on the proxy and connection.
     */
    public void onConnected(HTTPProxy proxy, HTTPConnection connection) {
    }
}
