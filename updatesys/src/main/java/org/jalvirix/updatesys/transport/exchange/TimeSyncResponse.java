package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;

/**
 * The server's view of one TIME_SYNC request: when its handler got the connection (server clock,
 * ms) and how many nanoseconds after that it had read the request payload and started to send the
 * response.
 */
public class TimeSyncResponse implements Storable {
    public static final TypeRef<TimeSyncResponse> TYPE = new TypeRef<TimeSyncResponse>(TimeSyncResponse.class) {
    };

    private long connectTime;
    private long payloadReadOffset;
    private long sendOffset;

    public TimeSyncResponse() {
    }

    public long getConnectTime() {
        return connectTime;
    }

    public void setConnectTime(final long connectTime) {
        this.connectTime = connectTime;
    }

    public long getPayloadReadOffset() {
        return payloadReadOffset;
    }

    public void setPayloadReadOffset(final long payloadReadOffset) {
        this.payloadReadOffset = payloadReadOffset;
    }

    public long getSendOffset() {
        return sendOffset;
    }

    public void setSendOffset(final long sendOffset) {
        this.sendOffset = sendOffset;
    }
}
