package org.jalvirix.utils;

import java.io.File;

import org.jalvirix.utils.os.CrossSystem;

/**
 * File name, relative path and directory walk helpers.
 */
public class Files {
    /**
     * Callbacks of a directory walk. Each may throw E, which ends the walk.
     */
    public static interface Handler<E extends Throwable> {
        void intro(File root) throws E;

        void onFile(File file) throws E;

        void outro(File root) throws E;
    }

    /**
     * A Handler with empty intro and outro.
     */
    public static abstract class AbstractHandler<E extends Throwable> implements Handler<E> {
        @Override
        public void intro(final File root) throws E {
        }

        @Override
        public abstract void onFile(File file) throws E;

        @Override
        public void outro(final File root) throws E {
        }
    }

    /**
     * "a.tar.gz" gives "a.tar"; a name without a dot (or with only a leading one) is returned as
     * it is.
     */
    public static String getFileNameWithoutExtension(final String name) {
        final int index = name.lastIndexOf('.');
        return index > 0 ? name.substring(0, index) : name;
    }

    /**
     * The path of file below root, with "/" separators, "" for root itself and null if file is not
     * below root. Names compare ignoring case on Windows.
     */
    public static String getRelativePath(final String root, final String path) {
        final String normalizedRoot = root.replace(File.separatorChar, '/');
        final String normalizedPath = path.replace(File.separatorChar, '/');
        final boolean ignoreCase = CrossSystem.isWindows();
        if (normalizedPath.length() == normalizedRoot.length() && normalizedPath.regionMatches(ignoreCase, 0, normalizedRoot, 0, normalizedRoot.length())) {
            return "";
        }
        final String prefix = normalizedRoot.endsWith("/") ? normalizedRoot : normalizedRoot + "/";
        if (normalizedPath.regionMatches(ignoreCase, 0, prefix, 0, prefix.length())) {
            return normalizedPath.substring(prefix.length());
        }
        return null;
    }

    /**
     * Like getRelativePath(String, String) on the absolute paths.
     */
    public static String getRelativePath(final File root, final File file) {
        return getRelativePath(root.getAbsolutePath(), file.getAbsolutePath());
    }

    /**
     * Calls intro(root), walks root like internalWalkThroughStructureReverse, then calls
     * outro(root).
     */
    public static <E extends Throwable> void walkThroughStructureReverse(final Handler<E> handler, final File root) throws E {
        handler.intro(root);
        internalWalkThroughStructureReverse(handler, root);
        handler.outro(root);
    }

    /**
     * Post-order walk: onFile gets every file and folder below root and root itself, each folder
     * after all of its children, so a handler can delete as it goes. Symbolic links are reported
     * but not followed.
     */
    public static <E extends Throwable> void internalWalkThroughStructureReverse(final Handler<E> handler, final File root) throws E {
        if (root.isDirectory() && !java.nio.file.Files.isSymbolicLink(root.toPath())) {
            final File[] children = root.listFiles();
            if (children != null) {
                for (final File child : children) {
                    internalWalkThroughStructureReverse(handler, child);
                }
            }
        }
        handler.onFile(root);
    }
}
