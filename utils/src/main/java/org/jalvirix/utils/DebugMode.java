package org.jalvirix.utils;

public class DebugMode {
    /**
     * True when this class is loaded from a class folder rather than a jar, as when the program
     * runs from an IDE.
     */
    public static final boolean TRUE_IN_IDE_ELSE_FALSE = "file".equals(DebugMode.class.getResource("DebugMode.class").getProtocol());
}
