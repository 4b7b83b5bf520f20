/*
 * Represents a file by its absolute path while remembering the root it was resolved against, an
 * optional path relative to that root and an optional key that prefixes the relative path. The
 * public constructors build the absolute path from root and relative part. Derived files
 * (children, parent, sibling, postfix variant, file below root) are rebuilt from the same root and
 * key, so the relative part follows along. The private constructor takes an already known absolute
 * path and, when given a relative part, checks it against the path rebuilt from root and relative
 * part.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.os.CrossSystem;

public class AbsoluteFile extends File {
    private static final long serialVersionUID = 8063838938903379506L;
    /***
     * path of the file relative to it's root. can be null if root is the file
     * itself
     */
    private final String      relative;
    /**
     * Stored as normalized by File.getPath; the File-root constructor stores its absolute path
     * instead.
     */
    protected final String    root;
    /**
     * Leading part of relative that buildAbsolutePath cuts off before appending the rest to root;
     * null means relative is resolved as a child of root.
     */
    protected final String    key;

    /**
     * Used where the absolute path is already known; root, key and rel are kept alongside it.
     */
    private AbsoluteFile(final String absolute, final String key, final String root, String rel) {
        super(absolute);
        if (!isAbsolute()) {
            throw new WTFException("File is not absolute: " + this + "|Absolute:" + absolute + "|Key:" + key + "|Root:" + root + "|Rel:" + rel);
        }
        this.root = root == null ? null : new File(root).getPath();
        this.key = key;
        // Relative parts may use '/' on any platform; they are converted so getRelative returns
        // platform separators.
        if (rel != null && File.separatorChar != '/') {
            rel = rel.replace('/', File.separatorChar);
        }
        relative = rel == null ? null : new File(rel).getPath();
        if (relative != null) {
            // Rebuilds the path from key, root and relative. If the strings differ, the canonical
            // forms must match or IllegalStateException is thrown; an IOException while
            // canonicalizing is only logged and the object is still created.
            if (!new AbsoluteFile(key, this.root, relative).equals(this)) {
                try {
                    if (!new AbsoluteFile(key, this.root, relative).getCanonicalFile().equals(getCanonicalFile())) {
                        throw new IllegalStateException("Unknown path error " + this + " != " + new AbsoluteFile(key, root, rel));
                    }
                } catch (final IOException e) {
                    LogV3.I().getDefaultLogger().exception("Absolute:" + absolute + "|Key:" + key + "|Root:" + root + "|Rel:" + rel, e);
                }
            }
        }
    }

    public AbsoluteFile(final String key, final String root, String rel) {
        // super() must run first, so the absolute path is computed by a static helper.
        super(buildAbsolutePath(key, root, rel));
        if (!isAbsolute()) {
            throw new WTFException("File is not absolute: " + this + "|Key:" + key + "|Root:" + root + "|Rel:" + rel);
        }
        if (rel != null && File.separatorChar != '/') {
            rel = rel.replace('/', File.separatorChar);
        }
        this.root = root == null ? null : new File(root).getPath();
        this.key = key;
        relative = rel == null ? null : new File(rel).getPath();
    }

    /**
     * Without a key, rel is resolved under root and made absolute. With a key, rel must start with
     * it: the key's length is cut off and the rest is appended to root as is, with no separator
     * inserted, e.g. key "pkg", root "/opt/app", rel "pkg/lib/a.jar" gives "/opt/app/lib/a.jar".
     */
    private static String buildAbsolutePath(final String key, final String root, final String rel) {
        try {
            if (key == null) {
                return new File(root, rel).getAbsolutePath();
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(root);
                sb.append(rel.substring(key.length()));
                return sb.toString();
            }
        } catch (Throwable e) {
            throw Exceptions.addSuppressed(new NullPointerException("Key:" + key + "|Root:" + root + "|Rel:" + rel), e);
        }
    }

    /**
     * Resolves rel under a File root; the key is null, so relative is joined to root rather than
     * stripped.
     */
    public AbsoluteFile(final File root, String rel) {
        super(root, rel);
        if (!isAbsolute()) {
            throw new WTFException("File is not absolute: " + this);
        }
        if (rel != null && File.separatorChar != '/') {
            rel = rel.replace('/', File.separatorChar);
        }
        this.root = root.getAbsolutePath();
        key = null;
        relative = rel == null ? null : new File(rel).getPath();
    }

    /**
     * Appends the postfix to the relative path under the same root, e.g. "lib/a.jar" with ".tmp"
     * gives "lib/a.jar.tmp"; a file without a relative part throws NoRelativeFileException.
     */
    public AbsoluteFile deriveWithPostFix(final String postFix) throws NoRelativeFileException {
        final String relative = getRelative();
        if (relative != null) {
            return new AbsoluteFile(this.key, this.root, relative + postFix);
        } else {
            throw new NoRelativeFileException(this);
        }
    }

    /**
     * Finds the parent of a path by text alone, using the prefix length from CrossSystem. A path
     * that is only its prefix gives null; a path whose last separator lies inside a non-empty
     * prefix gives the prefix.
     */
    public static String getParent(final String path) {
        final int index = path.lastIndexOf(File.separatorChar);
        final int prefixLength = CrossSystem.getDesktopSupport().getPrefixLength(path);
        final String name;
        if (path.length() == prefixLength) {
            return null;
        } else if (index < prefixLength && prefixLength > 0 && path.length() > prefixLength) {
            return path.substring(0, prefixLength);
        } else {
            // name is set only when the last component has exactly two characters, so ".." can be
            // detected.
            name = index < 0 || path.length() - index - 1 != 2 ? null : path.substring(index + 1);
        }
        // A path with no separator beyond its prefix, or ending in "..", gets ".." appended, e.g.
        // "a.jar" gives "a.jar/.." on a '/' platform; otherwise the text before the last separator
        // is returned, e.g. "lib/a.jar" gives "lib".
        if (index < prefixLength || "..".equals(name)) {
            return new File(path, "..").getPath();
        } else {
            return path.substring(0, index);
        }
    }

    @Override
    public AbsoluteFile[] listFiles(final FileFilter filter) {
        // Filters the children from listFiles(), so accepted entries keep their relative paths; a
        // null or empty listing or a null filter returns the listing unchanged.
        final AbsoluteFile[] files = this.listFiles();
        if (files != null && files.length != 0 && filter != null) {
            final ArrayList<AbsoluteFile> ret = new ArrayList<AbsoluteFile>();
            for (final AbsoluteFile file : files) {
                if (filter.accept(file)) {
                    ret.add(file);
                }
            }
            return ret.toArray(new AbsoluteFile[0]);
        } else {
            return files;
        }
    }

    @Override
    public AbsoluteFile[] listFiles(final FilenameFilter filter) {
        final AbsoluteFile[] files = this.listFiles();
        if (files != null && files.length != 0 && filter != null) {
            final ArrayList<AbsoluteFile> ret = new ArrayList<AbsoluteFile>();
            for (final AbsoluteFile file : files) {
                // The filter sees this directory and the bare child name.
                if (filter.accept(this, file.getName())) {
                    ret.add(file);
                }
            }
            return ret.toArray(new AbsoluteFile[0]);
        } else {
            return files;
        }
    }

    @Override
    public AbsoluteFile[] listFiles() {
        // list() gives null when this cannot be listed as a directory, and that null is passed on.
        final String[] ret = list();
        if (ret == null) {
            return null;
        } else if (ret.length == 0) {
            return new AbsoluteFile[0];
        }
        final int count = ret.length;
        final AbsoluteFile[] files = new AbsoluteFile[count];
        for (int i = 0; i < count; i++) {
            // "/" is turned into the platform separator by the constructor. Without a relative
            // path the children have none either, like the parent and siblings of such a file.
            files[i] = relative == null ? new AbsoluteFile(new File(this, ret[i]).getPath(), key, root, null) : new AbsoluteFile(this.key, this.root, this.getRelative() + "/" + ret[i]);
        }
        return files;
    }

    @Override
    public AbsoluteFile getParentFile() {
        // The absolute parent comes from File and is null at the top of the file system.
        final String absoluteParent = super.getParent();
        if (absoluteParent == null) {
            return null;
        }
        if (relative == null) {
            return new AbsoluteFile(absoluteParent, key, root, null);
        }
        // The relative parent is derived from the text; with a key, a parent not starting with the
        // key is dropped, e.g. key "pkg" and relative "pkg/lib/a.jar" give "pkg/lib".
        String relativeParent = AbsoluteFile.getParent(this.getRelative());
        if (relativeParent != null) {
            if (key != null && !relativeParent.startsWith(key)) {
                relativeParent = null;
            }
        }
        return new AbsoluteFile(absoluteParent, key, root, relativeParent);
    }

    public AbsoluteFile deriveFromChild(final File file) throws NoRelativeFileException {
        // An AbsoluteFile is returned as it is, keeping its own root and key.
        if (file instanceof AbsoluteFile) {
            return (AbsoluteFile) file;
        } else {
            final String rel = Files.getRelativePath(root, file.getAbsolutePath());
            // A null result from Files.getRelativePath means no path from root to the file.
            if (rel == null) {
                throw new NoRelativeFileException(root, file);
            }
            // With a key, the relative path starts with it, as in "pkg/lib/a.jar".
            return new AbsoluteFile(key, root, key == null ? rel : key + "/" + rel);
        }
    }

    /**
     * Without a relative part, newName is appended to the absolute parent and no relative part is
     * kept.
     */
    public AbsoluteFile deriveSibling(final String newName) {
        if (relative == null) {
            return new AbsoluteFile(getParent() + File.separator + newName, key, root, null);
        } else {
            // newName replaces the last relative component, e.g. "pkg/a.jar" and "b.jar" give
            // "pkg/b.jar" on a '/' platform; a null parent makes newName the whole relative part.
            String relativeParent = AbsoluteFile.getParent(this.getRelative());
            if (relativeParent == null) {
                relativeParent = newName;
            } else {
                relativeParent += File.separatorChar;
                relativeParent += newName;
            }
            if (key != null && !relativeParent.startsWith(key)) {
                relativeParent = null;
            }
            return new AbsoluteFile(key, root, relativeParent);
        }
    }

    /**
     * @return the relative
     */
    public String getRelative() {
        return relative;
    }
}
