/*
 * Static string tests that accept null: isNotEmpty negates isEmpty, and both contains checks are
 * false whenever either side is null.
 */
package org.jalvirix.utils;

/**
 * Null-safe string helpers: a null string counts as empty and equals only null.
 */
public class StringUtils {
    public static boolean isEmpty(final String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(final String value) {
        return !isEmpty(value);
    }

    public static boolean equals(final String a, final String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(final String a, final String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean contains(final String value, final String search) {
        return value != null && search != null && value.contains(search);
    }

    public static boolean containsIgnoreCase(final String value, final String search) {
        // Both sides are lowercased with the fixed English locale, so the result does not depend
        // on the default locale, for example the Turkish dotless i.
        return value != null && search != null && value.toLowerCase(java.util.Locale.ENGLISH).contains(search.toLowerCase(java.util.Locale.ENGLISH));
    }
}
