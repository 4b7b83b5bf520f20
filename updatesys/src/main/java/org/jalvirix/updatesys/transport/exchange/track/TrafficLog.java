/*
 * Records one mirror connection for the TRAFFIC tracking job. It holds the mirror and download it
 * belongs to, the HTTP response seen, the mirror's answer to the signature challenge, timing, byte
 * counts and whether the download resumed. The fields are filled in step by step through the
 * setters, so a snapshot taken before finalized is set can still hold defaults. Status and
 * cdnSignature hold enum names as plain strings instead of enum fields.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableAllowPrivateAccessModifier;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.SyncedTime;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

/**
 * One connection attempt to a download mirror (payload of the TRAFFIC job). It is handed on while
 * it progresses and once more, finalized, at its end. The status is a STATUS name, the cdnSignature
 * a CDNSIGNATURE name; durations are in ms, dates on the server clock.
 */
public class TrafficLog extends AbstractTrackDataItem implements Storable {
    public static final TypeRef<TrafficLog> TYPEREF = new TypeRef<TrafficLog>(TrafficLog.class) {
    };

    public static enum STATUS {
        UNKNOWN,
        CONNECTING,
        CONNECTED,
        DOWNLOADING,
        INCOMPLETE,
        MISSMATCH,
        HASH,
        OK,
        INTERRUPTED
    }

    /**
     * Answer of the mirror to the X-CDN-SIGNATURE-CHALLENGE request header.
     */
    public static enum CDNSIGNATURE {
        MISSING,
        INVALID,
        VALID,
        FILTERED,
        OUTDATED
    }

    private String     mirrorUrl;
    private String     downloadID;
    /**
     * Null until the first setStatus call. Because the type is String, nothing ties the value to
     * STATUS; a caller must pass STATUS.name() to keep the value readable as that enum.
     */
    private String     status;
    private boolean    finalized;
    private String     host;
    /**
     * responseCode, bytesTotal and responseBytes keep -1 until they are set, which keeps them
     * apart from a real count of 0. bytesLoaded, duration and resumeFrom start at 0 instead.
     */
    private int        responseCode = -1;
    private String     contentType;
    private String     serverTag;
    private String     cdnSignature;
    /**
     * Each SyncedTime carries its own synced flag, so a reader can tell whether connectDate and
     * connectedDate are on the server clock or are plain local time taken before any sync.
     */
    private SyncedTime connectDate;
    private SyncedTime connectedDate;
    private long       duration = 0;
    private long       bytesTotal = -1;
    private long       bytesLoaded = 0;
    private long       responseBytes = -1;
    private boolean    resume;
    private long       resumeFrom = 0;

    @StorableAllowPrivateAccessModifier
    private TrafficLog() {
        // Fixes the TRAFFIC job type; the public constructor chains here, so both ways of building
        // a log get it.
        super(BatchJobType.TRAFFIC);
    }

    public TrafficLog(final String mirrorUrl, final String downloadID) {
        // Runs the private constructor first, so the job type is set before the mirror URL and
        // download ID are stored.
        this();
        this.mirrorUrl = mirrorUrl;
        this.downloadID = downloadID;
    }

    public String getMirrorUrl() {
        return mirrorUrl;
    }

    public void setMirrorUrl(final String mirrorUrl) {
        this.mirrorUrl = mirrorUrl;
    }

    public String getDownloadID() {
        return downloadID;
    }

    public void setDownloadID(final String downloadID) {
        this.downloadID = downloadID;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public boolean isFinalized() {
        return finalized;
    }

    /**
     * Stays false while the attempt is in progress; true marks the last, complete state of the
     * connection.
     */
    public void setFinalized(final boolean finalized) {
        this.finalized = finalized;
    }

    public String getHost() {
        return host;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(final int responseCode) {
        this.responseCode = responseCode;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(final String contentType) {
        this.contentType = contentType;
    }

    public String getServerTag() {
        return serverTag;
    }

    public void setServerTag(final String serverTag) {
        this.serverTag = serverTag;
    }

    public String getCdnSignature() {
        return cdnSignature;
    }

    public void setCdnSignature(final String cdnSignature) {
        this.cdnSignature = cdnSignature;
    }

    public SyncedTime getConnectDate() {
        return connectDate;
    }

    public void setConnectDate(final SyncedTime connectDate) {
        this.connectDate = connectDate;
    }

    public SyncedTime getConnectedDate() {
        return connectedDate;
    }

    public void setConnectedDate(final SyncedTime connectedDate) {
        this.connectedDate = connectedDate;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(final long duration) {
        this.duration = duration;
    }

    public long getBytesTotal() {
        return bytesTotal;
    }

    public void setBytesTotal(final long bytesTotal) {
        this.bytesTotal = bytesTotal;
    }

    public long getBytesLoaded() {
        return bytesLoaded;
    }

    public void setBytesLoaded(final long bytesLoaded) {
        this.bytesLoaded = bytesLoaded;
    }

    public long getResponseBytes() {
        return responseBytes;
    }

    public void setResponseBytes(final long responseBytes) {
        this.responseBytes = responseBytes;
    }

    public boolean isResume() {
        return resume;
    }

    public void setResume(final boolean resume) {
        this.resume = resume;
    }

    public long getResumeFrom() {
        return resumeFrom;
    }

    public void setResumeFrom(final long resumeFrom) {
        this.resumeFrom = resumeFrom;
    }
}
