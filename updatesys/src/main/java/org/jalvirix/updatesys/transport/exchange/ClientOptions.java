/*
 * Holds per-file client settings as tristate flags, an install command line, a success regex, a
 * name and a failure action, and is stored through the Storable interface with TYPE as its type
 * reference. Tristate getters pass the field through BooleanTristate.valueOf. clone copies every
 * non-null field into a fresh instance. write layers another instance over this one, taking only
 * values that are set, so repeated calls let later sources override earlier ones only where they
 * set something.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;

public class ClientOptions implements Storable {
    public static final TypeRef<ClientOptions> TYPE = new TypeRef<ClientOptions>(ClientOptions.class) {
                                                    };

    /**
     * Starts as NOTSET; write skips any value whose getter reports NOTSET, so such a value leaves
     * the target's existing setting in place.
     */
    private BooleanTristate                    executeSelfTestService = BooleanTristate.NOTSET;

    public BooleanTristate getExecuteSelfTestServiceFallback() {
        return BooleanTristate.valueOf(executeSelfTestServiceFallback);
    }

    public void setExecuteSelfTestServiceFallback(BooleanTristate executeSelfTestServiceFallback) {
        this.executeSelfTestServiceFallback = executeSelfTestServiceFallback;
    }

    private BooleanTristate executeSelfTestServiceFallback = BooleanTristate.NOTSET;

    public BooleanTristate getExecuteSelfTestService() {
        return BooleanTristate.valueOf(executeSelfTestService);
    }

    public void setExecuteSelfTestService(BooleanTristate executeSelfTestService) {
        this.executeSelfTestService = BooleanTristate.valueOf(executeSelfTestService);
    }

    private BooleanTristate executeService         = BooleanTristate.NOTSET;

    public BooleanTristate getExecuteServiceFallback() {
        return BooleanTristate.valueOf(executeServiceFallback);
    }

    public void setExecuteServiceFallback(BooleanTristate executeServiceFallback) {
        this.executeServiceFallback = executeServiceFallback;
    }

    private BooleanTristate executeServiceFallback = BooleanTristate.NOTSET;

    public BooleanTristate getExecuteService() {
        return BooleanTristate.valueOf(executeService);
    }

    public void setExecuteService(BooleanTristate executeService) {
        this.executeService = BooleanTristate.valueOf(executeService);
    }

    /**
     * null means unset: getFailedAction then reports REVERT, while clone and write still treat it
     * as unset.
     */
    private FailedAction failedAction = null;

    public FailedAction getFailedAction() {
        if (failedAction == null) {
            return FailedAction.REVERT;
        }
        return failedAction;
    }

    public void setFailedAction(FailedAction executeFailedAction) {
        this.failedAction = executeFailedAction;
    }

    private BooleanTristate executable                = BooleanTristate.NOTSET;
    /**
     * null and a zero-length array both count as unset in clone and write.
     */
    private String[]        installCMDLine            = null;
    private BooleanTristate deleteAfterClientOptions  = BooleanTristate.NOTSET;
    /**
     * Stays null unless set; write copies any non-null value, even an empty string.
     */
    private String           executionSuccessRegex;
    private String          name;

    public BooleanTristate getDeleteAfterClientOptions() {
        return BooleanTristate.valueOf(deleteAfterClientOptions);
    }

    public void setDeleteAfterClientOptions(BooleanTristate deleteAfterClientOptions) {
        this.deleteAfterClientOptions = BooleanTristate.valueOf(deleteAfterClientOptions);
    }

    public String[] getInstallCMDLine() {
        return installCMDLine;
    }

    public void setInstallCMDLine(String[] install) {
        this.installCMDLine = install;
    }

    public String getExecutionSuccessRegex() {
        return executionSuccessRegex;
    }

    public void setExecutionSuccessRegex(String installCMDSuccessRegex) {
        this.executionSuccessRegex = installCMDSuccessRegex;
    }

    public BooleanTristate getExecutable() {
        return BooleanTristate.valueOf(executable);
    }

    public void setExecutable(BooleanTristate executable) {
        this.executable = BooleanTristate.valueOf(executable);
    }

    public String getName() {

        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public ClientOptions clone() {
        // Starts from defaults, so a field that is null here keeps its default in the copy: NOTSET
        // for tristates, null for the rest; an empty installCMDLine array becomes null in the
        // copy.
        ClientOptions ret = new ClientOptions();
        if (executable != null) {
            ret.executable = executable;
        }
        if (installCMDLine != null && installCMDLine.length > 0) {
            // The array reference is shared, not copied, so element changes show in both objects.
            ret.installCMDLine = installCMDLine;
        }
        if (deleteAfterClientOptions != null) {
            ret.deleteAfterClientOptions = deleteAfterClientOptions;
        }
        if (executeService != null) {
            ret.executeService = executeService;
        }
        if (executeServiceFallback != null) {
            ret.executeServiceFallback = executeServiceFallback;
        }
        if (executeSelfTestService != null) {
            ret.executeSelfTestService = executeSelfTestService;
        }
        if (executeSelfTestServiceFallback != null) {
            ret.executeSelfTestServiceFallback = executeSelfTestServiceFallback;
        }
        if (name != null) {
            ret.name = name;
        }
        if (executionSuccessRegex != null) {
            ret.executionSuccessRegex = executionSuccessRegex;
        }
        if (failedAction != null) {
            ret.failedAction = failedAction;
        }
        return ret;

    }

    /**
     * Merges another instance into this one field by field; NOTSET tristates, null strings, a null
     * failure action and a null or empty command line leave the current value. Example: this name
     * "a", other name null, result "a"; other name "b", result "b".
     */
    public void write(ClientOptions clientOptions) {

        if (!BooleanTristate.NOTSET.equals(clientOptions.getExecutable())) {
            executable = clientOptions.executable;
        }
        if (!BooleanTristate.NOTSET.equals(clientOptions.getExecuteService())) {
            executeService = clientOptions.executeService;
        }
        if (!BooleanTristate.NOTSET.equals(clientOptions.getExecuteServiceFallback())) {
            executeServiceFallback = clientOptions.executeServiceFallback;
        }
        if (!BooleanTristate.NOTSET.equals(clientOptions.getExecuteSelfTestService())) {
            executeSelfTestService = clientOptions.executeSelfTestService;
        }
        if (!BooleanTristate.NOTSET.equals(clientOptions.getExecuteSelfTestServiceFallback())) {
            executeSelfTestServiceFallback = clientOptions.executeSelfTestServiceFallback;
        }
        if (!BooleanTristate.NOTSET.equals(clientOptions.getDeleteAfterClientOptions())) {
            deleteAfterClientOptions = clientOptions.deleteAfterClientOptions;
        }

        // A zero-length array is ignored like null, so it cannot clear a command line set earlier.
        if (clientOptions.installCMDLine != null && clientOptions.installCMDLine.length > 0) {
            this.installCMDLine = clientOptions.installCMDLine;
        }
        if (clientOptions.executionSuccessRegex != null) {
            this.executionSuccessRegex = clientOptions.executionSuccessRegex;
        }
        if (clientOptions.name != null) {
            this.name = clientOptions.name;
        }
        if (clientOptions.failedAction != null) {
            this.failedAction = clientOptions.failedAction;
        }

    }
}
