package org.jalvirix.updatesys.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;
import org.jalvirix.updatesys.transport.exchange.batch.BatchRequest;
import org.jalvirix.updatesys.transport.exchange.batch.JobRequest;
import org.jalvirix.updatesys.transport.exchange.setup.RepoStorable;
import org.jalvirix.utils.IO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Batch requests with their session init and time sync, the control answers, and the
 * optionals list.
 */
public class BatchTest {
    @TempDir
    File                       tmp;
    private ClientFixture      f;
    private final List<String> sent = new ArrayList<String>();
    private UpdateClient       client;

    @BeforeEach
    public void start() throws Exception {
        f = new ClientFixture(tmp);
        f.revision(1, "a.txt", "one");
        client = new UpdateClient(f.setup(), f.builder()) {
            @Override
            protected void fillBatchRequest(final BatchRequest br) {
                for (final JobRequest job : br.getJobs()) {
                    sent.add(job.getName());
                }
            }
        };
    }

    @AfterEach
    public void stop() {
        f.stop();
    }

    @Test
    public void sessionInitAndTimeSyncFirst() throws Exception {
        assertFalse(client.getServerTime().isSynced());
        final RepoStorable repo = client.batchRequest(new JobRequest(BatchJobType.REQUEST_REPO.name(), ClientFixture.APP), RepoStorable.TYPE);
        assertEquals(f.server.getPublicKey(), repo.getPublicSignatureKey());
        assertEquals(Arrays.asList("TIME_SYNC", "TIME_SYNC", "TIME_SYNC", "TIME_SYNC", "TIME_SYNC", "SESSION_INIT", "REQUEST_REPO"), sent);
        assertTrue(client.getServerTime().isSynced());
        // once per client; each answer goes to the job with its id
        sent.clear();
        final JobRequest known = new JobRequest(BatchJobType.REQUEST_REPO.name(), ClientFixture.APP).withID();
        final JobRequest unknown = new JobRequest(BatchJobType.REQUEST_REPO.name(), "nothere").withID();
        client.batchRequest(client.createBatchRequest(unknown, known));
        assertEquals(Arrays.asList("REQUEST_REPO", "REQUEST_REPO"), sent);
        assertNull(unknown._getResponse().restoreParameter(RepoStorable.TYPE));
        assertEquals(ClientFixture.APP, known._getResponse().restoreParameter(RepoStorable.TYPE).getRepoName());
    }

    @Test
    public void sentUidIsKeptAndSentBack() throws Exception {
        f.server.uid = "uid-42";
        client.batchRequest(new JobRequest(BatchJobType.EVENT.name(), null), TypeRef.BOOLEAN);
        assertEquals("uid-42", new String(IO.readFile(new File(f.storage, "cfg/uid")), ClientFixture.UTF8));
        final UpdateClient next = f.client();
        assertTrue(next.getUrlBuilder().createUrl(new Batch(next.createBatchRequest())).getQuery().contains("uid=uid-42"));
    }

    @Test
    public void busy() throws Exception {
        client.ensureSessionInit();
        f.server.controlJob = "BUSY";
        final TransportException e = assertThrows(TransportException.class, () -> client.batchRequest(new JobRequest(BatchJobType.EVENT.name(), null), TypeRef.BOOLEAN));
        assertTrue(e.getCause() instanceof ServerLockedException, String.valueOf(e.getCause()));
    }

    @Test
    public void optionalsAfterAsync() throws Exception {
        f.server.optionals = Arrays.asList("ext.a", "ext.b");
        client.ensureSessionInit();
        // the first answer asks the client to come back later
        f.server.controlJob = "ASYNC";
        assertArrayEquals(new String[] { "ext.a", "ext.b" }, client.downloadOptionalsList());
    }
}
