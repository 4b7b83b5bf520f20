/*
 * The exception message names the volumes that lack space, or one path together with the number of
 * bytes it needs.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.util.Map;

import org.jalvirix.updatesys.transport.exchange.DiskSpaceChanges;

/**
 * One or more volumes have too little usable space for the update.
 */
public class DiskSpaceException extends InstallException {

    public DiskSpaceException(UpdateClient updateClient, Map<File, DiskSpaceChanges> badRoots) {
        // Only the keys of badRoots reach the message, through Set.toString, for example "Not
        // enough disk space on [/, /data]". The DiskSpaceChanges values are not used here.
        super(updateClient, "Not enough disk space on " + badRoots.keySet());
    }

    public DiskSpaceException(UpdateClient updateClient, File path, long neededBytes) {
        super(updateClient, "Not enough disk space on " + path + ": " + neededBytes + " bytes needed");
    }
}
