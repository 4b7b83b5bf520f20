package org.jalvirix.utils;

import java.io.File;

/**
 * Application paths, all under the folder the program runs in (user.dir), and JVM facts.
 */
public class Application {
    public static String getHome() {
        return new File(System.getProperty("user.dir")).getAbsolutePath();
    }

    /**
     * relPath below the home folder; "" gives the home folder itself.
     */
    public static File getResource(final String relPath) {
        return new File(getHome(), relPath);
    }

    /**
     * The folder "tmp" below the home folder.
     */
    public static File getTemp() {
        return getResource("tmp");
    }

    public static boolean is64BitJvm() {
        final String model = System.getProperty("sun.arch.data.model");
        if (model != null) {
            return "64".equals(model);
        }
        return System.getProperty("os.arch").contains("64");
    }

    /**
     * The version in the encoding of JVMVersion.
     */
    public static long getJavaVersion() {
        return JVMVersion.VERSION;
    }

    public static String getJVMVersion() {
        return System.getProperty("java.version");
    }
}
