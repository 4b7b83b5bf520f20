package org.jalvirix.utils;

public class BinaryUtils {
    /**
     * True if length bytes of pattern from patternOffset equal those of data from dataOffset;
     * false if either array is too short.
     */
    public static boolean matches(final byte[] pattern, final byte[] data, final int patternOffset, final int dataOffset, final int length) {
        if (patternOffset + length > pattern.length || dataOffset + length > data.length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (pattern[patternOffset + i] != data[dataOffset + i]) {
                return false;
            }
        }
        return true;
    }
}
