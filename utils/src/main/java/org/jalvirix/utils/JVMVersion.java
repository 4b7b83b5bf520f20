package org.jalvirix.utils;

/**
 * The running Java version as (10 + major) * 1,000,000 + minor * 1,000 + update, so that 1.7.0
 * gives 17000000 and every later version more: 1.8.0_392 gives 18000392 and 17.0.9 gives 27000009.
 */
public class JVMVersion {
    static final long VERSION = parse(System.getProperty("java.version"));

    private static long parse(final String version) {
        final String[] parts = version.split("[^0-9]+");
        // "1.8.0_392" names the major version in its second part
        final int start = parts.length > 1 && "1".equals(parts[0]) ? 1 : 0;
        return (10 + part(parts, start)) * 1000000 + Math.min(part(parts, start + 1), 999) * 1000 + Math.min(part(parts, start + 2), 999);
    }

    private static long part(final String[] parts, final int index) {
        return index < parts.length && parts[index].length() > 0 ? Long.parseLong(parts[index]) : 0;
    }

    public static boolean isMinimum(final long version) {
        return VERSION >= version;
    }
}
