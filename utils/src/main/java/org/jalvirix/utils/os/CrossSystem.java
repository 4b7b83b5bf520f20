/*
 * Detects the operating system and processor family once, in static initializers from system
 * properties, and answers queries from those constants; is64BitOperatingSystem also reads
 * environment variables on Windows. Each OperatingSystem value carries an OSFamily, and isMinimum
 * depends on both the family and the enum order. DESKTOP_SUPPORT is chosen from OS.family.
 */
package org.jalvirix.utils.os;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Locale;

import org.jalvirix.utils.Application;

/**
 * Facts about the running operating system, from the os.name, os.version and os.arch system
 * properties.
 */
public class CrossSystem {
    public static enum OSFamily {
        BSD,
        LINUX,
        MAC,
        OS2,
        OTHERS,
        WINDOWS
    }

    /**
     * Windows versions are in release order, so isMinimum can compare them.
     */
    public static enum OperatingSystem {
        /**
         * Windows XP or older.
         */
        WINDOWS_XP(OSFamily.WINDOWS),
        WINDOWS_VISTA(OSFamily.WINDOWS),
        WINDOWS_7(OSFamily.WINDOWS),
        /**
         * Windows 8 or 8.1.
         */
        WINDOWS_8(OSFamily.WINDOWS),
        WINDOWS_10(OSFamily.WINDOWS),
        /**
         * Declared last among the Windows values, so it passes isMinimum for every older Windows
         * value.
         */
        WINDOWS_11(OSFamily.WINDOWS),
        BSD(OSFamily.BSD),
        LINUX(OSFamily.LINUX),
        MAC(OSFamily.MAC),
        OS2(OSFamily.OS2),
        OTHERS(OSFamily.OTHERS);

        private final OSFamily family;

        private OperatingSystem(final OSFamily family) {
            this.family = family;
        }

        /**
         * True if this is the same family as os and not older.
         */
        public boolean isMinimum(final OperatingSystem os) {
            // Each non-Windows value has a family of its own, so for those this is true only when
            // os is the same value; WINDOWS_10.isMinimum(WINDOWS_7) is true,
            // MAC.isMinimum(WINDOWS_7) false.
            return family == os.family && ordinal() >= os.ordinal();
        }
    }

    public static enum ARCHFamily {
        X86,
        ARM,
        PPC,
        SPARC,
        OTHERS
    }

    /**
     * OS must stay declared above DESKTOP_SUPPORT, whose initializer reads OS.family while static
     * fields are set in declaration order.
     */
    public static final OperatingSystem OS              = detectOS(System.getProperty("os.name"), System.getProperty("os.version"));
    /**
     * Lowercased once here, so detectArch compares against lowercase names only.
     */
    private static final ARCHFamily     ARCH            = detectArch(System.getProperty("os.arch").toLowerCase(Locale.ENGLISH));
    private static final DesktopSupport DESKTOP_SUPPORT = OS.family == OSFamily.WINDOWS ? new DesktopSupportWindows() : new DesktopSupportUnix();

    private static OperatingSystem detectOS(final String name, final String version) {
        final String lower = name.toLowerCase(Locale.ENGLISH);
        if (lower.startsWith("windows")) {
            // Checked by name before the version, because the version branch below maps every
            // major version of 10 and up to WINDOWS_10.
            if (lower.startsWith("windows 11")) {
                return OperatingSystem.WINDOWS_11;
            }
            // os.version is the Windows NT version: 6.0 Vista, 6.1 7, 6.2 and 6.3 8, 10.0 10
            final String[] parts = version.split("\\.");
            final int major = Integer.parseInt(parts[0]);
            final int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            // "6.1" gives major 6 and minor 1, so WINDOWS_7; "6.3" falls to WINDOWS_8, "5.1" to
            // WINDOWS_XP.
            if (major >= 10) {
                return OperatingSystem.WINDOWS_10;
            } else if (major < 6) {
                return OperatingSystem.WINDOWS_XP;
            } else if (minor == 0) {
                return OperatingSystem.WINDOWS_VISTA;
            } else if (minor == 1) {
                return OperatingSystem.WINDOWS_7;
            } else {
                return OperatingSystem.WINDOWS_8;
            }
        } else if (lower.startsWith("mac") || lower.startsWith("darwin")) {
            // Matches "Mac OS X" and "Darwin" after lowercasing.
            return OperatingSystem.MAC;
        } else if (lower.startsWith("linux")) {
            return OperatingSystem.LINUX;
        } else if (lower.contains("bsd")) {
            // contains rather than startsWith, so names such as "FreeBSD" and "OpenBSD" match.
            return OperatingSystem.BSD;
        } else if (lower.startsWith("os/2")) {
            return OperatingSystem.OS2;
        }
        return OperatingSystem.OTHERS;
    }

    private static ARCHFamily detectArch(final String arch) {
        // Covers "x86", "i386" to "i686", "amd64" and "x86_64"; "aarch64" falls to ARM below.
        if (arch.equals("x86") || arch.matches("i[3-6]86") || arch.equals("amd64") || arch.equals("x86_64")) {
            return ARCHFamily.X86;
        } else if (arch.startsWith("arm") || arch.startsWith("aarch")) {
            return ARCHFamily.ARM;
        } else if (arch.startsWith("ppc") || arch.startsWith("powerpc")) {
            return ARCHFamily.PPC;
        } else if (arch.startsWith("sparc")) {
            return ARCHFamily.SPARC;
        }
        return ARCHFamily.OTHERS;
    }

    public static OperatingSystem getOS() {
        return OS;
    }

    public static OSFamily getOSFamily() {
        return OS.family;
    }

    public static ARCHFamily getARCHFamily() {
        return ARCH;
    }

    public static boolean isWindows() {
        return OS.family == OSFamily.WINDOWS;
    }

    public static boolean isLinux() {
        return OS.family == OSFamily.LINUX;
    }

    public static boolean isMac() {
        return OS.family == OSFamily.MAC;
    }

    public static boolean isBSD() {
        return OS.family == OSFamily.BSD;
    }

    /**
     * On Windows a 32-bit JVM still learns the OS bitness from PROCESSOR_ARCHITEW6432; elsewhere
     * the JVM's own bitness tells it.
     */
    public static boolean is64BitOperatingSystem() {
        if (isWindows()) {
            final String wow64 = System.getenv("PROCESSOR_ARCHITEW6432");
            final String arch = System.getenv("PROCESSOR_ARCHITECTURE");
            // && binds tighter than ||, so either variable mentioning 64 is enough: a 32-bit JVM
            // on 64-bit Windows sees PROCESSOR_ARCHITECTURE "x86" but PROCESSOR_ARCHITEW6432
            // "AMD64".
            return wow64 != null && wow64.contains("64") || arch != null && arch.contains("64");
        }
        // os.arch values such as "amd64" or "aarch64" contain 64.
        return Application.is64BitJvm() || System.getProperty("os.arch").contains("64");
    }

    /**
     * True if the file exists under exactly this name, also on file systems that ignore case.
     */
    public static boolean caseSensitiveFileExists(final File file) {
        if (!file.exists()) {
            return false;
        }
        // The absolute form gives a parent even for a bare relative name such as "a.txt".
        final File parent = file.getAbsoluteFile().getParentFile();
        if (parent == null) {
            // No parent means a file system root, which exists and has no entry to compare.
            return true;
        }
        final String[] names = parent.list();
        if (names != null) {
            for (final String name : names) {
                // An exact comparison: on a case-insensitive file system "README.TXT" passes
                // exists() but fails here if the directory lists "readme.txt".
                if (name.equals(file.getName())) {
                    return true;
                }
            }
        }
        // Also reached when the parent cannot be listed.
        return false;
    }

    /**
     * The java executable of the running JVM.
     */
    public static String getJavaBinary() {
        return new File(System.getProperty("java.home"), "bin" + File.separator + (isWindows() ? "java.exe" : "java")).getAbsolutePath();
    }

    /**
     * The id of this process, from the runtime name "pid@host".
     */
    public static long getPID() {
        final String name = ManagementFactory.getRuntimeMXBean().getName();
        // Takes the digits before '@': "4242@host" gives 4242.
        return Long.parseLong(name.substring(0, name.indexOf('@')));
    }

    public static DesktopSupport getDesktopSupport() {
        return DESKTOP_SUPPORT;
    }
}
