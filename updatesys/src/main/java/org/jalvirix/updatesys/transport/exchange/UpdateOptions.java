/*
 * Holds per-update settings: an optional deduplication mode, an optional list of retry cause
 * strings, and a jar-diff flag that defaults to true. The copy constructor copies all three,
 * giving the copy its own retry list.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.util.ArrayList;
import java.util.List;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;

public class UpdateOptions implements Storable {
    public static TypeRef<UpdateOptions> TYPE_REF = new TypeRef<UpdateOptions>() {
    };

    /**
     * Null means no mode was chosen.
     */
    protected DeduplicationMode          deduplicationMode = null;
    protected List<String>               retryCauses  = null;

    public List<String> getRetryCauses() {
        return retryCauses;
    }

    public void setRetryCauses(List<String> retryCauses) {
        this.retryCauses = retryCauses;
    }

    public DeduplicationMode getDeduplicationMode() {
        return deduplicationMode;
    }

    public void setDeduplicationMode(DeduplicationMode deduplicationMode) {
        this.deduplicationMode = deduplicationMode;
    }

    public boolean isJarDiffEnabled() {
        return isJarDiffEnabled;
    }

    public void setJarDiffEnabled(boolean isJarDiffEnabled) {
        this.isJarDiffEnabled = isJarDiffEnabled;
    }

    /**
     * Initialised to true, so new instances and copies of a null source have jar diff enabled.
     */
    protected boolean isJarDiffEnabled = true;

    public UpdateOptions() {
    }

    /**
     * Creates a copy; the retry cause list is copied as well
     * 
     * @param clone
     */
    public UpdateOptions(UpdateOptions clone) {
        super();
        // A null source leaves the defaults in place: a null mode, a null retry list and jar diff
        // enabled.
        if (clone != null) {

            setDeduplicationMode(clone.getDeduplicationMode());
            setJarDiffEnabled(clone.isJarDiffEnabled());
            // An empty source list is not copied, so the copy keeps null instead of an empty list;
            // a non-empty list becomes a new ArrayList holding the same strings.
            if (clone.getRetryCauses() != null && clone.getRetryCauses().size() > 0) {
                setRetryCauses(new ArrayList<String>(clone.getRetryCauses()));
            }
        }
    }
}
