/*
 * Describes a set of server-side conditions as tristate flags (Windows, Linux, Mac, BSD, 32/64-bit
 * OS and JVM, dedupe, raw), an optional architecture string and an optional set of parent IDs.
 * Every tristate setter passes its value through BooleanTristate.valueOf, and set() also reads
 * source values that way, so stored values always come out of that normalisation. set() copies
 * another instance in one of two modes: forced, where every field is overwritten, or only-if-set,
 * where NOTSET flags, an empty arch and a null parent set are skipped. clone() uses the forced
 * mode on a fresh object, and merge() clones the parent and layers the child on top in only-if-set
 * mode, which is what lets a child's unset fields inherit the parent's values.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.util.HashSet;
import java.util.Locale;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.utils.StringUtils;

public class ServerOptions implements Storable {

    public static final TypeRef<ServerOptions> TYPE             = new TypeRef<ServerOptions>(ServerOptions.class) {
                                                                };

    protected BooleanTristate                  windows          = BooleanTristate.NOTSET;
    protected BooleanTristate                  os64Bit          = BooleanTristate.NOTSET;
    protected BooleanTristate                  os32Bit          = BooleanTristate.NOTSET;
    protected BooleanTristate                  jvm64Bit         = BooleanTristate.NOTSET;
    protected BooleanTristate                  jvm32Bit         = BooleanTristate.NOTSET;
    protected BooleanTristate                  linux            = BooleanTristate.NOTSET;
    /**
     * Null means no parent IDs; setParentIDList() stores null for an empty input, and stored
     * entries are lower-cased with Locale.ENGLISH so matching does not depend on the default
     * locale.
     */
    protected HashSet<String>                  parentIDList     = null;

    protected BooleanTristate                  mac              = BooleanTristate.NOTSET;
    protected BooleanTristate                  bsd              = BooleanTristate.NOTSET;
    /**
     * Kept null rather than empty, because setArch() maps empty input to null.
     */
    protected String                           arch             = null;
    protected BooleanTristate                  dedupe           = BooleanTristate.NOTSET;

    protected BooleanTristate                  raw              = BooleanTristate.NOTSET;

    /**
     * @return the raw
     */
    public BooleanTristate getRaw() {
        return this.raw;
    }

    /**
     * @param raw
     *            the raw to set
     */
    public void setRaw(BooleanTristate raw) {
        this.raw = BooleanTristate.valueOf(raw);
    }

    /**
     * @return the dedupe
     */
    public BooleanTristate getDedupe() {
        return this.dedupe;
    }

    /**
     * @param dedupe
     *            the dedupe to set
     */
    public void setDedupe(BooleanTristate dedupe) {
        this.dedupe = BooleanTristate.valueOf(dedupe);
    }

    /**
     * @return the arch
     */
    public String getArch() {
        return this.arch;
    }

    /**
     * @param arch
     *            the arch to set
     */
    public void setArch(String arch) {
        // Treats empty and absent alike, so an empty arch never survives as a distinct value.
        if (StringUtils.isEmpty(arch)) {
            this.arch = null;
        } else {
            this.arch = arch;
        }
    }

    /**
     * @return the bsd
     */
    public BooleanTristate getBsd() {
        return this.bsd;
    }

    /**
     * @param bsd
     *            the bsd to set
     */
    public void setBsd(BooleanTristate bsd) {
        this.bsd = BooleanTristate.valueOf(bsd);
    }

    /**
     * @return the jvm32Bit
     */
    public BooleanTristate getJvm32Bit() {
        return this.jvm32Bit;
    }

    /**
     * @return the jvm64Bit
     */
    public BooleanTristate getJvm64Bit() {
        return this.jvm64Bit;
    }

    /**
     * @return the linux
     */
    public BooleanTristate getLinux() {
        return this.linux;
    }

    /**
     * @return the mac
     */
    public BooleanTristate getMac() {
        return this.mac;
    }

    /**
     * @return the os32Bit
     */
    public BooleanTristate getOs32Bit() {
        return this.os32Bit;
    }

    /**
     * @return the os64Bit
     */
    public BooleanTristate getOs64Bit() {
        return this.os64Bit;
    }

    public HashSet<String> getParentIDList() {
        return parentIDList;
    }

    /**
     * @return the windows
     */
    public BooleanTristate getWindows() {
        return this.windows;
    }

    /**
     * @param jvm32Bit
     *            the jvm32Bit to set
     */
    public void setJvm32Bit(BooleanTristate jvm32Bit) {
        this.jvm32Bit = BooleanTristate.valueOf(jvm32Bit);
    }

    /**
     * @param jvm64Bit
     *            the jvm64Bit to set
     */
    public void setJvm64Bit(BooleanTristate jvm64Bit) {
        this.jvm64Bit = BooleanTristate.valueOf(jvm64Bit);
    }

    /**
     * @param linux
     *            the linux to set
     */
    public void setLinux(BooleanTristate linux) {
        this.linux = BooleanTristate.valueOf(linux);
    }

    /**
     * @param mac
     *            the mac to set
     */
    public void setMac(BooleanTristate mac) {
        this.mac = BooleanTristate.valueOf(mac);
    }

    /**
     * @param os32Bit
     *            the os32Bit to set
     */
    public void setOs32Bit(BooleanTristate os32Bit) {
        this.os32Bit = BooleanTristate.valueOf(os32Bit);
    }

    /**
     * @param os64Bit
     *            the os64Bit to set
     */
    public void setOs64Bit(BooleanTristate os64Bit) {
        this.os64Bit = BooleanTristate.valueOf(os64Bit);
    }

    /**
     * Does not call super.clone(); it builds a new instance and copies through set(this) in forced
     * mode, and because the empty target has no parent list, setParentIDList() builds a fresh set,
     * so the clone never shares the source's set.
     */
    @Override
    public ServerOptions clone() {
        final ServerOptions ret = new ServerOptions();
        ret.set(this);
        return ret;
    }

    /**
     * Forced copy: NOTSET flags and a null arch from the source overwrite this object's values
     * too.
     */
    public void set(ServerOptions source) {
        set(source, false);
    }

    /**
     * With setOnlyIfSet true, a field is copied only if the source has a value for it (a
     * non-NOTSET flag, a non-empty arch or a non-null parent set); a null source leaves this
     * object untouched in either mode.
     */
    public void set(ServerOptions source, boolean setOnlyIfSet) {
        if (source != null) {
            // In forced mode every condition below is true, so each field is assigned regardless
            // of the source's value.
            final boolean forceSet = !setOnlyIfSet;

            final BooleanTristate is32BitJvm = BooleanTristate.valueOf(source.getJvm32Bit());
            if (forceSet || BooleanTristate.NOTSET != is32BitJvm) {
                setJvm32Bit(is32BitJvm);
            }
            final BooleanTristate is64BitJvm = BooleanTristate.valueOf(source.getJvm64Bit());
            if (forceSet || BooleanTristate.NOTSET != is64BitJvm) {
                setJvm64Bit(is64BitJvm);
            }
            final BooleanTristate isLinux = BooleanTristate.valueOf(source.getLinux());
            if (forceSet || BooleanTristate.NOTSET != isLinux) {
                setLinux(isLinux);
            }
            final BooleanTristate isMac = BooleanTristate.valueOf(source.getMac());
            if (forceSet || BooleanTristate.NOTSET != isMac) {
                setMac(isMac);
            }

            final BooleanTristate isWindows = BooleanTristate.valueOf(source.getWindows());
            if (forceSet || BooleanTristate.NOTSET != isWindows) {
                setWindows(isWindows);
            }
            final BooleanTristate isBsd = BooleanTristate.valueOf(source.getBsd());
            if (forceSet || BooleanTristate.NOTSET != isBsd) {
                setBsd(isBsd);
            }

            final BooleanTristate is32BitOS = BooleanTristate.valueOf(source.getOs32Bit());
            if (forceSet || BooleanTristate.NOTSET != is32BitOS) {
                setOs32Bit(is32BitOS);
            }

            final BooleanTristate is64BitOS = BooleanTristate.valueOf(source.getOs64Bit());
            if (forceSet || BooleanTristate.NOTSET != is64BitOS) {
                setOs64Bit(is64BitOS);
            }

            final BooleanTristate dedupe = BooleanTristate.valueOf(source.getDedupe());
            if (forceSet || BooleanTristate.NOTSET != dedupe) {
                setDedupe(dedupe);
            }
            final BooleanTristate raw = BooleanTristate.valueOf(source.getRaw());
            if (forceSet || BooleanTristate.NOTSET != raw) {
                setRaw(raw);
            }
            final String arch = source.getArch();
            if (forceSet || StringUtils.isNotEmpty(arch)) {

                setArch(arch);
            }

            // Unlike the other fields, parent IDs are unioned into an existing set rather than
            // replaced; for example, this {a} with source {B} becomes {a, b}, and in forced mode a
            // null source set leaves an existing set unchanged.
            final HashSet<String> parentIDs = source.getParentIDList();
            if (forceSet || parentIDs != null) {
                final HashSet<String> list = getParentIDList();
                if (list == null) {
                    // Goes through the setter so the copy is a new lower-cased set, and an empty
                    // source set becomes null.
                    setParentIDList(parentIDs);
                } else {

                    if (parentIDs != null) {
                        for (final String id : parentIDs) {
                            if (id != null) {
                                // Adds to this object's own set in place, lower-casing each ID as
                                // setParentIDList() does.
                                list.add(id.toLowerCase(Locale.ENGLISH));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges the set values of child into a copy of parent
     * 
     * @param child
     * @param parent
     * @return
     */
    public static ServerOptions merge(ServerOptions child, ServerOptions parent) {
        // When one side is null, the other argument is returned as is, not copied, so the caller
        // receives the same instance.
        if (child == null) {
            return parent;
        } else if (parent == null) {
            return child;
        } else {
            // Cloning keeps the parent unmodified; for example, parent {windows FALSE, linux TRUE}
            // with child {windows TRUE} gives {windows TRUE, linux TRUE}, and parent IDs are
            // unioned.
            final ServerOptions ret = parent.clone();
            ret.set(child, true);
            return ret;
        }
    }

    /**
     * Layers the source's set values onto this object, the same as set(source, true).
     */
    public void write(ServerOptions source) {
        set(source, true);
    }

    public void setParentIDList(HashSet<String> parentIDList) {

        // The empty check runs before null entries are filtered, so an input of {null} is stored
        // as an empty set, not null.
        if (parentIDList == null || parentIDList.size() == 0) {
            this.parentIDList = null;
        } else {
            // Builds a new set, so later changes to the caller's set do not reach this object.
            final HashSet<String> ret = new HashSet<String>();
            for (final String id : parentIDList) {
                if (id != null) {
                    ret.add(id.toLowerCase(Locale.ENGLISH));
                }
            }
            this.parentIDList = ret;
        }

    }

    public void setWindows(BooleanTristate windows) {
        this.windows = BooleanTristate.valueOf(windows);

    }
}
