/*
 * Holds the fields of the package-info file as a Storable bean. It has a no-argument constructor
 * and one getter and setter pair per field. Fields that are never set keep the Java defaults: 0
 * for the revisions, false for jarDiff and null for the references. The exceptions are size, which
 * starts at -1, so an unset size means unknown rather than zero.
 */
package org.jalvirix.updatesys.client;

import java.util.Set;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.DeduplicationMode;
import org.jalvirix.updatesys.transport.exchange.json.PackageJsonResponse;

/**
 * The "&lt;package&gt;.id" file next to a (partly) downloaded package: what the package was
 * requested for, so a download is resumed only for the same package.
 */
public class DownloadPackageInfo implements Storable {
    /**
     * A shared constant that names this class for the storage library when this type is read. The
     * empty braces make it an anonymous subclass of TypeRef.
     */
    public static final TypeRef<DownloadPackageInfo> TYPEREF = new TypeRef<DownloadPackageInfo>(DownloadPackageInfo.class) {
    };

    /**
     * Installed revision the package was requested from. It stays 0 if never set, unlike size,
     * which has -1 for unknown.
     */
    private int                 src;
    /**
     * Revision the package leads to, 0 until set.
     */
    private int                 dest;
    /**
     * DefaultUrlFactory sends this value as the resume key when it asks to continue a partial
     * download.
     */
    private String              hash;
    /**
     * -1 (unknown) skips the size check, as for the legacy "src_dest_hash" form.
     */
    private long                size = -1;
    /**
     * Absolute path of the package; null skips the path check.
     */
    private String              path;
    /**
     * Extension sets, each null until set. A null set and an empty set are kept apart.
     */
    private Set<String>         extensions;
    private Set<String>         extensionsInstall;
    private Set<String>         extensionsUninstall;
    /**
     * The package answer of the server, kept with the other request data.
     */
    private PackageJsonResponse pkg;
    private DeduplicationMode   deduplicationMode;
    /**
     * False unless set, as in a file that lacks the field.
     */
    private boolean             jarDiff;

    /**
     * The only constructor. Every field is filled through its setter.
     */
    public DownloadPackageInfo() {
    }

    public int getSrc() {
        return src;
    }

    public void setSrc(int src) {
        this.src = src;
    }

    public int getDest() {
        return dest;
    }

    public void setDest(int dest) {
        this.dest = dest;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Set<String> getExtensions() {
        return extensions;
    }

    public void setExtensions(Set<String> extensions) {
        this.extensions = extensions;
    }

    public Set<String> getExtensionsInstall() {
        return extensionsInstall;
    }

    public void setExtensionsInstall(Set<String> extensionsInstall) {
        this.extensionsInstall = extensionsInstall;
    }

    public Set<String> getExtensionsUninstall() {
        return extensionsUninstall;
    }

    public void setExtensionsUninstall(Set<String> extensionsUninstall) {
        this.extensionsUninstall = extensionsUninstall;
    }

    public PackageJsonResponse getPkg() {
        return pkg;
    }

    public void setPkg(PackageJsonResponse pkg) {
        this.pkg = pkg;
    }

    public DeduplicationMode getDeduplicationMode() {
        return deduplicationMode;
    }

    public void setDeduplicationMode(DeduplicationMode deduplicationMode) {
        this.deduplicationMode = deduplicationMode;
    }

    public boolean isJarDiff() {
        return jarDiff;
    }

    public void setJarDiff(boolean jarDiff) {
        this.jarDiff = jarDiff;
    }
}
