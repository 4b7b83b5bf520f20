/*
 * Configures an update client from the command line, prints the current revision, and then either
 * uninstalls or runs one update check. The update path is check, then package request, and only on
 * a URL answer download, extraction, installation and revision file, each step taking the previous
 * step's file. The revision is printed again at the end.
 */
package org.jalvirix.example;

import java.io.File;

import org.jalvirix.updatesys.client.DefaultImplBuilder;
import org.jalvirix.updatesys.client.UninstallStatusInterface;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.uninstall.UninstallOptions;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.setup.RepoStorable;

/**
 * The library's example: one update cycle of an application folder against an update server, or its
 * uninstallation.
 *
 * Arguments: updateServerUrl publicKey application installFolder storageFolder [uninstall]
 */
public class UpdateExample {

    public static void main(final String[] args) throws Exception {
        // With fewer than five arguments only the usage line is printed; nothing is configured or
        // touched.
        if (args.length < 5) {
            System.out.println("Usage: UpdateExample updateServerUrl publicKey application installFolder storageFolder [uninstall]");
            return;
        }
        final RepoStorable setup = new RepoStorable();
        setup.setUpdateServers(new String[] { args[0] });
        setup.setPublicSignatureKey(args[1]);
        setup.setRepoName(args[2]);
        // The application argument serves as both repository name and namespace.
        setup.setNamespace(args[2]);
        setup.setRootPath(new File(args[3]).getAbsolutePath());
        final UpdateClient client = new UpdateClient(setup, new DefaultImplBuilder(null, new File(args[4]).getAbsoluteFile())) {
        };
        System.out.println("Revision before: " + client.getCurrentRevision()._getNameAndID());
        // Only an exact, case-sensitive "uninstall" as the sixth argument takes this path; any
        // other sixth argument runs the update.
        if (args.length > 5 && "uninstall".equals(args[5])) {
            client.runUninstallation(new UninstallOptions(), new UninstallStatusInterface() {
            });
            System.out.println("Uninstalled");
            return;
        }
        client.runUpdateCheck();
        // a WAIT answer (package still being built) is waited out and asked again
        if (client.createPackage().getResponseStatus() == ResponseStatus.URL) {
            final File file = client.runPackageDownload();
            final File awf = client.runPackageExtraction(file);
            client.runPackageInstallation(awf, true);
            client.writeRevisionFile();
        }
        System.out.println("Revision after: " + client.getCurrentRevision()._getNameAndID());
    }
}
