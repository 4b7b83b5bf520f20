package org.jalvirix.utils;

public class CompareUtils {
    /**
     * Natural String order; null sorts first.
     */
    public static int compare(final String a, final String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }
}
