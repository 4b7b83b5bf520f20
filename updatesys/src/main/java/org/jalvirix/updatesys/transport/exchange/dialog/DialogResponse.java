/*
 * Carries a client's answer to a dialog as a track data item: the chosen index, free text, a close
 * reason, a request id, whether the show condition failed, and execute entries. The no-arg
 * constructor passes BatchJobType.DIALOG to AbstractTrackDataItem, and TYPE is the token that
 * BatchJobType.DIALOG names as its request parameter type. This means DIALOG jobs send these
 * objects and expect a boolean back.
 */
package org.jalvirix.updatesys.transport.exchange.dialog;

import java.util.List;
import java.util.Map;

import org.jalvirix.remoteapi.annotations.AllowNonStorableObjects;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

public class DialogResponse extends AbstractTrackDataItem implements Storable {
    /**
     * The trailing braces create an anonymous subclass of TypeRef, bound to DialogResponse.class.
     */
    public static final TypeRef<DialogResponse> TYPE = new TypeRef<DialogResponse>(DialogResponse.class) {
                                                     };
    private String closeReason;

    public String getCloseReason() {
        return this.closeReason;
    }

    public String get_id() {
        return this._id;
    }

    public void set_id(String dialogID) {
        this._id = dialogID;
    }

    /**
     * Remains -1 until setIndex is called with a value.
     */
    private int    index = -1;

    private String _id;

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    private String text;

    public void setCloseReason(String closeReason) {
        this.closeReason = closeReason;
    }

    /**
     * The job type is fixed to DIALOG for every instance; no constructor accepts a different one.
     */
    public DialogResponse() {
        super(BatchJobType.DIALOG);
    }

    /**
     * Stays 0 until setRequestID is called.
     */
    private long                 requestID = 0l;

    private List<Map<String, Object>> execute;
    private boolean showConditionFailed;

    public boolean isShowConditionFailed() {
        return this.showConditionFailed;
    }

    public void setShowConditionFailed(boolean showConditionFailed) {
        this.showConditionFailed = showConditionFailed;
    }

    @AllowNonStorableObjects
    public List<Map<String, Object>> getExecute() {
        return this.execute;
    }

    public void setExecute(List<Map<String, Object>> execute) {
        this.execute = execute;
    }

    public long getRequestID() {
        return this.requestID;
    }

    public void setRequestID(long requestID) {
        this.requestID = requestID;
    }
}
