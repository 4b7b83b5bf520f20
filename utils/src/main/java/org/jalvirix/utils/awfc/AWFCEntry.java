package org.jalvirix.utils.awfc;

/**
 * One entry of an AWFC container: a path and the number of data bytes that follow it. Directory
 * paths end with "/".
 */
public class AWFCEntry {
    private final String path;
    private final long   size;

    /**
     * The reserved argument has no place in format version 1 and must be null.
     */
    public AWFCEntry(final String path, final long size, final byte[] reserved) {
        this.path = path;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public boolean isFile() {
        return !path.endsWith("/");
    }

    @Override
    public String toString() {
        return path + "|" + size;
    }
}
