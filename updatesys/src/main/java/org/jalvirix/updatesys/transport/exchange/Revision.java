/*
 * Holds a revision's numeric id plus an optional name, changelog and tag, stored through the
 * Storable interface with a no-argument constructor and getter/setter pairs. The
 * underscore-prefixed helpers build on the getters alone: an id of 0 or below counts as invalid,
 * display strings fall back from name to id to "-", and revisions are compared and ranked by id
 * only, never by name.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.utils.StringUtils;

public class Revision implements Storable {
    public static final TypeRef<Revision> TYPE = new TypeRef<Revision>(Revision.class) {
    };
    /**
     * Shared sentinel with id -1: _isValid() returns false for it, and with no name _getNameOrID()
     * yields "-".
     */
    public static final Revision          NO_REVISION = new Revision(-1);

    public Revision() {
    }

    public Revision(int id) {
        this.id = id;
    }

    /**
     * @param id
     * @param name
     */
    public Revision(int id, String name) {
        this(id, name, null);
    }

    public Revision(int id, String name, String changelog) {
        this.id = id;
        this.name = name;
        this.changelog = changelog;
    }

    private String changelog = null;

    public String getChangelog() {
        return changelog;
    }

    public void setChangelog(String changelog) {
        this.changelog = changelog;
    }

    /**
     * Defaults to 0, which _isValid() treats as invalid, so a revision built by the no-argument
     * constructor stays invalid until setId() is called.
     */
    private int id = 0;

    private String tag = null;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        LogV3.I().getDefaultLogger().log(new Exception("FIX ME"));

        return getId() + "";
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    private String name = null;

    /**
     * Prefers a non-empty name, then a positive id, then "-"; for example, an empty name with id 7
     * gives "7", and with id 0 it gives "-".
     */
    public String _getNameOrID() {
        final String name = getName();
        final int id = getId();

        if (StringUtils.isNotEmpty(name)) {
            return name;
        } else if (id > 0) {
            return String.valueOf(id);
        } else {
            return "-";
        }
    }

    /**
     * Compares ids only, so equal ids return false; a null argument throws NullPointerException.
     */
    public boolean _isNewerThan(Revision revision) {
        return getId() > revision.getId();
    }

    public boolean _hasName() {
        return StringUtils.isNotEmpty(getName());
    }

    /**
     * Revision <= 0 is treated as invalid
     * 
     * @return
     */
    public boolean _isValid() {
        return getId() > 0;
    }

    /**
     * Starts from this and replaces the current best only on a strictly greater id, so ties keep
     * the earlier one; for example, this=3 with arguments 5, 5, 4 returns the first 5, and no
     * arguments returns this.
     */
    public Revision _getNewest(Revision... revisions) {
        Revision ret = this;
        for (final Revision r : revisions) {
            if (r._isNewerThan(ret)) {
                ret = r;
            }
        }
        return ret;
    }

    /**
     * For example, name "beta" with id 0 gives "beta(-)", name "beta" with id 12 gives "beta(12)",
     * and no name with id 12 gives "12".
     */
    public String _getNameAndID() {
        if (_hasName()) {
            /* return "Name(id)" */
            return getName() + "(" + (getId() > 0 ? getId() : "-") + ")";
        } else {
            return String.valueOf(getId() > 0 ? getId() : "-");
        }

    }

}
