/*
 * Builds the update client's user-facing error texts from the given files, through one shared
 * instance obtained by I().
 */
package org.jalvirix.updatesys.client.locale;

import java.io.File;

/**
 * The messages of the update client shown to the user.
 */
public class UpdTrans {
    private static final UpdTrans INSTANCE = new UpdTrans();

    public static UpdTrans I() {
        return INSTANCE;
    }

    public String getErrorCouldNotDeleteFILE(File file) {
        return "Could not delete " + file;
    }

    /**
     * The file to restore comes first, then the file whose absence blocked it.
     */
    public String getErrorCouldNotRestoreFILEAbecauseFILEBdoesNotExist(File restore, File missing) {
        return "Could not restore " + restore + " because " + missing + " does not exist";
    }

    public String getErrorCouldNotMoveFILEAtoFILEB(File from, File to) {
        return "Could not move " + from + " to " + to;
    }
}
