package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.client.iid.HIDProviderInterface;

/**
 * Used when no hardware id is available: the server's WAIT_HID answer is simply retried.
 */
public class DisabledHIDProvider implements HIDProviderInterface {
    private final UpdateClient client;

    public DisabledHIDProvider(UpdateClient client) {
        this.client = client;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean hasValidID() {
        return false;
    }

    @Override
    public void onServerSentAcceptedID(String id) {
        client.getLogger().info("HID disabled, ignore accepted HID " + id);
    }
}
