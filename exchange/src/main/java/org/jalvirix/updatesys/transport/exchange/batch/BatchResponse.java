package org.jalvirix.updatesys.transport.exchange.batch;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.jalvirix.storage.JSONMapper;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;

/**
 * The server's answer to a batch: PREFIX, directly followed by this object as JSON
 * {"srvTime":ms,"jobs":[JobResponse, ...]}.
 */
public class BatchResponse implements Storable {
    /**
     * Marks a body as a batch answer; the JSON starts right after it.
     */
    public static final byte[]                 PREFIX = "BATCH:".getBytes(Charset.forName("US-ASCII"));

    public static final TypeRef<BatchResponse> TYPE   = new TypeRef<BatchResponse>(BatchResponse.class) {
                                                      };

    /**
     * The compact mapper of BatchRequest, also used for the JSON text of job parameters and
     * results.
     */
    public final static JSONMapper             MAPPER = BatchRequest.MAPPER;

    private long                               srvTime;
    private ArrayList<JobResponse>             jobs   = new ArrayList<JobResponse>();

    public BatchResponse() {
    }

    /**
     * The server time in ms; 0 or less if the server sent none.
     */
    public long getSrvTime() {
        return srvTime;
    }

    public void setSrvTime(long srvTime) {
        this.srvTime = srvTime;
    }

    public ArrayList<JobResponse> getJobs() {
        return jobs;
    }

    public void setJobs(ArrayList<JobResponse> jobs) {
        this.jobs = jobs;
    }
}
