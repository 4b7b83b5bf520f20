/*
 * Prepares installer variables and the installation directory before files are copied, drawing
 * options from installer variables or JVM system properties. install first copies optional
 * shortcut and launch flags, then builds file-association extension and launcher arrays from a
 * comma-separated list. It then picks the installation directory: an explicit preset wins
 * outright, otherwise a per-platform default for interactive runs, or a suffixed folder for
 * unattended runs. Three private helpers resolve each name by checking the installer context
 * before falling back to system properties.
 */
package org.jalvirix.install4j;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallOrUninstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.jalvirix.utils.StringUtils;

public class AutosetInstallDirAction extends AbstractInstallOrUninstallAction {

    /**
     * Subfolder name appended to the chosen base directory; when null or empty, each branch builds
     * "fullName version" from compiler variables instead.
     */
    private String folderName;

    public void setFolderName(final String folderName) {
        this.folderName = folderName;
    }

    public String getFolderName() {
        return this.folderName;
    }

    /**
     * Always returns true, whichever directory branch runs.
     */
    @Override
    public boolean install(final InstallerContext context) throws UserCanceledException {

        // Read before any other step, but only applied after the flags and associations are set,
        // so those are set even when a preset ends the method early.
        final String preset = this.getStringVariable(context, "installationDir");
        // A flag is copied only when its source exists in some form, so an explicit "false" still
        // overwrites the target variable with false, while an absent source leaves it untouched.
        if (this.hasVariable(context, "desktoplink")) {
            Util.logInfo(this, "Set createDesktopLinkAction");
            context.setVariable("createDesktopLinkAction", this.getBooleanVariable(context, "desktoplink"));
        }
        if (this.hasVariable(context, "quicklaunch")) {
            Util.logInfo(this, "Set createQuicklaunchIconAction");

            context.setVariable("createQuicklaunchIconAction", this.getBooleanVariable(context, "quicklaunch"));
        }
        if (this.hasVariable(context, "executeafter")) {
            Util.logInfo(this, "Set executeLauncherAction");

            context.setVariable("executeLauncherAction", this.getBooleanVariable(context, "executeafter"));
        }
        // Parallel lists: entry i of launchers is the launcher for extension i of container, so
        // both must always grow together.
        final ArrayList<String> launchers = new ArrayList<String>();
        final ArrayList<String> container = new ArrayList<String>();

        final String links = this.getStringVariable(context, "filelinks");
        if (links != null) {

            // One launcher id, chosen by platform, is shared by every extension.
            String launcherID = "5977";
            if (Util.isMacOS()) {
                launcherID = "60";
            }

            // Lowercasing into a set makes case and duplicates irrelevant, but entries are not
            // trimmed: "DLC,dlc, nzb" yields only dlc, because " nzb" keeps its space.
            final HashSet<String> set = new HashSet<String>();
            for (final String part : links.split(",")) {
                set.add(part.toLowerCase(Locale.ENGLISH));

            }
            // Output order follows this chain, not the input order: "nzb,ccf" gives extensions
            // [ccf, nzb].
            if (set.contains("dlc")) {
                launchers.add(launcherID);
                container.add("dlc");
            }
            if (set.contains("jdc")) {
                launchers.add(launcherID);
                container.add("jdc");
            }
            if (set.contains("ccf")) {
                launchers.add(launcherID);
                container.add("ccf");
            }
            if (set.contains("rsdf")) {
                launchers.add(launcherID);
                container.add("rsdf");
            }
            if (set.contains("metalink")) {
                launchers.add(launcherID);
                container.add("metalink");
            }
            if (set.contains("meta4")) {
                launchers.add(launcherID);
                container.add("meta4");
            }
            if (set.contains("nzb")) {
                launchers.add(launcherID);
                container.add("nzb");
            }

            Util.logInfo(this, "Set sys.fileAssociation.extensions");

            Util.logInfo(this, "Set sys.fileAssociation.launchers");

            // Set whenever filelinks exists, so a list with no recognised entries stores two empty
            // arrays.
            context.setVariable("sys.fileAssociation.extensions", container.toArray(new String[] {}));
            context.setVariable("sys.fileAssociation.launchers", launchers.toArray(new String[] {}));
        }

        // Runs on every path, including the preset one, before the directory decision.
        Helper.silent(context);
        // A non-empty preset sets both the context directory and sys.installationDir, then skips
        // all platform defaults.
        if (StringUtils.isNotEmpty(preset)) {
            context.setInstallationDirectory(new File(preset));

            Util.logInfo(this, "Set sys.installationDir");

            context.setVariable("sys.installationDir", preset);
            return true;
        }

        // Interactive runs on macOS or Windows get a per-user default; other platforms, or a null
        // base variable, keep the current directory.
        if (!context.isUnattended()) {
            if (Util.isMacOS()) {

                final String appdir = (String) context.getVariable("sys.userHome");

                if (appdir != null) {

                    File macAppDir = new File(appdir);
                    macAppDir = new File(macAppDir, "bin");
                    String fn = this.getFolderName();
                    if (StringUtils.isEmpty(fn)) {
                        fn = context.getCompilerVariable("sys.fullName") + " " + context.getCompilerVariable("sys.version");

                    }
                    final File f = new File(macAppDir, fn);
                    context.setInstallationDirectory(f);
                }
            } else if (Util.isWindows()) {
                final String appdir = (String) context.getVariable("sys.localAppdataDir");

                if (appdir != null) {

                    final File windowsAppDir = new File(appdir);
                    String fn = this.getFolderName();
                    if (StringUtils.isEmpty(fn)) {
                        fn = context.getCompilerVariable("sys.fullName") + " " + context.getCompilerVariable("sys.version");

                    }
                    final File f = new File(windowsAppDir, fn);
                    context.setInstallationDirectory(f);
                }
            }
        } else {
            // Unattended runs keep the directory if its last name segment already contains
            // fullName, ignoring case; for example, with fullName "App" and version "2",
            // "/opt/App" stays and "/opt" becomes "/opt/App 2".
            final File dir = context.getInstallationDirectory();
            if (!dir.getName().toLowerCase(Locale.ENGLISH).contains(context.getCompilerVariable("sys.fullName").toLowerCase(Locale.ENGLISH))) {

                String fn = this.getFolderName();
                if (StringUtils.isEmpty(fn)) {
                    fn = context.getCompilerVariable("sys.fullName") + " " + context.getCompilerVariable("sys.version");

                }
                final File f = new File(dir, fn);
                context.setInstallationDirectory(f);
            }
        }
        return true;
    }

    /**
     * Any non-null value counts as present, including "false"; the context is checked first, and
     * the value found is logged.
     */
    private boolean hasVariable(final InstallerContext context, final String name) {

        if (context.getVariable(name) != null) {
            Util.logInfo(this, "Variable " + name + " = " + context.getVariable(name));

            return true;
        }
        if (System.getProperty(name) != null) {
            Util.logInfo(this, "System Property " + name + " = " + System.getProperty(name));
            return true;
        }
        return false;
    }

    /**
     * A context value is used only when it is a String; otherwise the system property is returned,
     * which may be null.
     */
    private String getStringVariable(final InstallerContext context, final String name) {
        final Object ret = context.getVariable(name);
        if (ret != null && ret instanceof String) {
            return (String) ret;
        }
        return System.getProperty(name);
    }

    /**
     * Either source alone suffices: a false context variable is overridden by a system property
     * equal to "true" in any case.
     */
    private boolean getBooleanVariable(final InstallerContext context, final String name) {
        if (context.getBooleanVariable(name) || StringUtils.equalsIgnoreCase(System.getProperty(name), "true")) {
            return true;
        }
        return false;
    }

    /**
     * Nothing set during install is reversed here; it only reports success.
     */
    @Override
    public boolean uninstall(final UninstallerContext context) throws UserCanceledException {

        return true;
    }

    public void rollback(final InstallerContext context) {
    }

}
