package org.jalvirix.updatesys.client.http;

/**
 * Proxy selection settings of an HTTP client. The dialog switches apply to the calling thread only,
 * so a silent first attempt in one thread does not affect other threads.
 */
public class ProxySelector {
    private final ThreadLocal<Boolean> dialogAskAuthRequiredAllowed = new ThreadLocal<Boolean>();
    private final ThreadLocal<Boolean> dialogAskNoConnectionAllowed = new ThreadLocal<Boolean>();

    public void setDialogAskAuthRequiredAllowedForCurrentThread(boolean allowed) {
        dialogAskAuthRequiredAllowed.set(allowed);
    }

    public void setDialogAskNoConnectionAllowedForCurrentThread(boolean allowed) {
        dialogAskNoConnectionAllowed.set(allowed);
    }
}
