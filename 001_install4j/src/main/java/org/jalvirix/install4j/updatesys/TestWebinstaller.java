package org.jalvirix.install4j.updatesys;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import org.jalvirix.install4j.AutosetInstallDirAction;

/**
 * Runs AutosetInstallDirAction outside an installer with the fixed contexts TestWebinstaller$1 and
 * TestWebinstaller$2. Those answer every variable with null, so settings are given as system
 * properties, e.g. -DinstallationDir=/opt/app -Dfilelinks=dlc,nzb -Ddesktoplink=true.
 */
public class TestWebinstaller {

    public static void main(final String[] args) throws UserCanceledException {
        final AutosetInstallDirAction action = new AutosetInstallDirAction();

        // As the installer does: init with the context, then run the action in it.
        final InstallerContext installerContext = new TestWebinstaller$2();
        action.init(installerContext);
        System.out.println("install: " + action.install(installerContext));

        final UninstallerContext uninstallerContext = new TestWebinstaller$1();
        action.init(uninstallerContext);
        System.out.println("uninstall: " + action.uninstall(uninstallerContext));
    }
}
