/*
 * Enumerates the kinds of jobs a batch exchange can carry, pairing each kind with a TypeRef for
 * its request parameter and one for its response parameter. Every constant except REQUEST_REPO
 * sends a structured data object and expects a boolean back; REQUEST_REPO instead sends a string
 * and gets a RepoStorable in return. The two public final fields are set once by the private
 * constructor, so code holding a constant can look up the types needed to write or read that job's
 * payloads without a separate table.
 */
package org.jalvirix.updatesys.transport.exchange.batch;

import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.SessionInitData;
import org.jalvirix.updatesys.transport.exchange.TimeSyncResponse;
import org.jalvirix.updatesys.transport.exchange.dialog.DialogResponse;
import org.jalvirix.updatesys.transport.exchange.setup.RepoStorable;
import org.jalvirix.updatesys.transport.exchange.track.BasicDownloadTrackData;
import org.jalvirix.updatesys.transport.exchange.track.BasicEventTrackData;
import org.jalvirix.updatesys.transport.exchange.track.ConfirmDownloadTrackData;
import org.jalvirix.updatesys.transport.exchange.track.ConfirmInstallationTrackData;
import org.jalvirix.updatesys.transport.exchange.track.DiscardedPackageDataTrackItem;
import org.jalvirix.updatesys.transport.exchange.track.ExceptionTrackData;
import org.jalvirix.updatesys.transport.exchange.track.HIDChangesTrackData;
import org.jalvirix.updatesys.transport.exchange.track.HIDDetailsTrackData;
import org.jalvirix.updatesys.transport.exchange.track.RunInstallationTrackData;
import org.jalvirix.updatesys.transport.exchange.track.SelfTestTrackData;
import org.jalvirix.updatesys.transport.exchange.track.SelfUpdateInstallationTrackData;
import org.jalvirix.updatesys.transport.exchange.track.TrafficLog;
import org.jalvirix.updatesys.transport.exchange.track.UpdateCycleResultTrackData;

public enum BatchJobType {
    /**
     * Each constant lists the request type first and the response type second. DIALOG names
     * DialogResponse.TYPE, and DialogResponse's constructor passes DIALOG back to its superclass.
     * Reordering or inserting constants changes their ordinal values.
     */
    EXCEPTION(ExceptionTrackData.TYPEREF, TypeRef.BOOLEAN), INSTALLATION(RunInstallationTrackData.TYPE, TypeRef.BOOLEAN), CONFIRM_INSTALLATION(
            ConfirmInstallationTrackData.TYPE, TypeRef.BOOLEAN), CONFIRM_DOWNLOAD(
            ConfirmDownloadTrackData.TYPE, TypeRef.BOOLEAN), DOWNLOAD(BasicDownloadTrackData.TYPE,
            TypeRef.BOOLEAN), SELF_UPDATE_INSTALLATION(SelfUpdateInstallationTrackData.TYPE,
            TypeRef.BOOLEAN), HID_CHANGES(HIDChangesTrackData.TYPE, TypeRef.BOOLEAN), HID_DETAILS(
            HIDDetailsTrackData.TYPE, TypeRef.BOOLEAN), UPD_CYCLE_RESULT(UpdateCycleResultTrackData.TYPE,
            TypeRef.BOOLEAN), TRAFFIC(TrafficLog.TYPEREF, TypeRef.BOOLEAN), DISCARDED_DOWNLOAD(
            DiscardedPackageDataTrackItem.TYPE, TypeRef.BOOLEAN), SELFTEST(SelfTestTrackData.TYPE,
            TypeRef.BOOLEAN), EVENT(BasicEventTrackData.TYPE, TypeRef.BOOLEAN), DIALOG(DialogResponse.TYPE, TypeRef.BOOLEAN), REQUEST_REPO(
            TypeRef.STRING, RepoStorable.TYPE), TIME_SYNC(TimeSyncResponse.TYPE, TypeRef.BOOLEAN), SESSION_INIT(
            SessionInitData.TYPE, TypeRef.BOOLEAN);
    /**
     * Type of the value sent with a job of this kind, such as ExceptionTrackData for EXCEPTION or
     * a plain string for REQUEST_REPO.
     */
    public final TypeRef<?> requestParameterType;
    /**
     * Type of the value returned for a job of this kind; TypeRef.BOOLEAN for every constant except
     * REQUEST_REPO.
     */
    public final TypeRef<?> responseParameterType;

    /**
     * Enum constructors are implicitly private, and both fields are final, so each constant's pair
     * cannot change after class initialization.
     */
    private BatchJobType(TypeRef<?> requestParameterType, TypeRef<?> responseParameterType) {
        this.requestParameterType = requestParameterType;
        this.responseParameterType = responseParameterType;
    }
}
