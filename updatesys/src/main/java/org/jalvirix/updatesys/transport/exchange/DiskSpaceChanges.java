package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;

/**
 * Disk space an update needs below one folder (keyed by its relative path, "" is the install
 * root): required is the space needed while installing, changed the net change afterwards. Both
 * in bytes.
 */
public class DiskSpaceChanges implements Storable {
    private long required = 0;
    private long changed  = 0;

    public DiskSpaceChanges() {
    }

    public long getRequired() {
        return required;
    }

    public void setRequired(final long required) {
        this.required = required;
    }

    public long getChanged() {
        return changed;
    }

    public void setChanged(final long changed) {
        this.changed = changed;
    }

    public DiskSpaceChanges addRequired(final long bytes) {
        this.required += bytes;
        return this;
    }

    public DiskSpaceChanges addChanged(final long bytes) {
        this.changed += bytes;
        return this;
    }

    @Override
    public String toString() {
        return "required:" + required + "|changed:" + changed;
    }
}
