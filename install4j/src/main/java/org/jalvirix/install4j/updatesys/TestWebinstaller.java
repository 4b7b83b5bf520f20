/*
 * Runs one AutosetInstallDirAction by hand from the console. main first calls init and install
 * with an installer context, then init and uninstall with an uninstaller context, and prints what
 * each call returns. Both contexts are inert. Setters and actions drop their input. Queries answer
 * null or false, except getContentDirectory, which gives a fixed path, and getProgressInterface,
 * which gives a new ConsoleProgress. ConsoleProgress prints status, detail, percent and failure
 * lines to standard output and answers the installer's questions itself. The two contexts share no
 * state, and each ConsoleProgress keeps only its own last percent.
 */
package org.jalvirix.install4j.updatesys;

import com.install4j.api.actions.Action;
import com.install4j.api.beans.Bean;
import com.install4j.api.beans.ExternalFile;
import com.install4j.api.beans.LocalizedExternalFile;
import com.install4j.api.beans.ScriptProperty;
import com.install4j.api.context.Context;
import com.install4j.api.context.FileInfo;
import com.install4j.api.context.FileOptions;
import com.install4j.api.context.FileSetSetup;
import com.install4j.api.context.InstallationComponentSetup;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.LauncherSetup;
import com.install4j.api.context.NotSupportedInElevationException;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.RemoteCallable;
import com.install4j.api.context.UninstallMode;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.context.WizardContext;
import com.install4j.api.events.InstallerEventListener;
import com.install4j.api.screens.Screen;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.MissingResourceException;
import java.util.Set;

import org.jalvirix.install4j.AutosetInstallDirAction;

/**
 * Runs AutosetInstallDirAction outside an installer with the fixed contexts FixedInstallerContext
 * and FixedUninstallerContext. Those answer every variable with null, so settings are given as system
 * properties, e.g. -DinstallationDir=/opt/app -Dfilelinks=dlc,nzb -Ddesktoplink=true.
 */
public class TestWebinstaller {

    /**
     * The command-line arguments are not read. An exception from install ends main before the
     * uninstall phase, so uninstall runs only after install returns normally.
     */
    public static void main(final String[] args) throws UserCanceledException {
        // The same action object serves both phases, so any state that install leaves in it is
        // still there when it is initialized again for uninstall.
        final AutosetInstallDirAction action = new AutosetInstallDirAction();

        // As the installer does: init with the context, then run the action in it.
        final InstallerContext installerContext = new FixedInstallerContext();
        action.init(installerContext);
        // The result is joined to the label with string concatenation, so false or null is printed
        // as plain text and not treated as an error.
        System.out.println("install: " + action.install(installerContext));

        // Uninstall needs an UninstallerContext, which is a separate type from InstallerContext,
        // so the second phase needs its own fixed class.
        final UninstallerContext uninstallerContext = new FixedUninstallerContext();
        // init comes before uninstall here as well, following the same order the install phase
        // uses.
        action.init(uninstallerContext);
        System.out.println("uninstall: " + action.uninstall(uninstallerContext));
    }

    /**
     * Uninstaller side with no state. Because setVariable stores nothing, a value written and then
     * read back through getVariable comes back as null.
     */
    static class FixedUninstallerContext implements UninstallerContext {
        public void unregisterResponseFileVariable(String variableName) {
        }

        public void triggerReboot(boolean askUser) {
        }

        /**
         * The name and value are discarded. For example, Helper.silent on this context would
         * record nothing.
         */
        public void setVariable(String variableName, Object value) {
        }

        public void setErrorOccurred(boolean errorOccurred) {
        }

        /**
         * The callable is never invoked, so work the action hands off this way does not happen,
         * and its result reads as null.
         */
        public Serializable runUnelevated(RemoteCallable remoteCallable) {
            return null;
        }

        /**
         * The script is not evaluated; the caller always receives null.
         */
        public Object runScript(ScriptProperty scriptProperty, Bean bean, Object[] parameters) throws Exception {
            return null;
        }

        /**
         * As with runUnelevated, the callable is skipped, whatever alwaysExecute says.
         */
        public Serializable runElevated(RemoteCallable remoteCallable, boolean alwaysExecute) {
            return null;
        }

        public void removeInstallerEventListener(InstallerEventListener listener) throws NotSupportedInElevationException {
        }

        public void registerResponseFileVariable(String variableName) {
        }

        public void registerHiddenVariable(String variableName) {
        }

        public boolean isUnattended() {
            return false;
        }

        public boolean isRebootRequired() {
            return false;
        }

        public boolean isErrorOccurred() {
            return false;
        }

        /**
         * Both isConsole and isGui return false, so the action sees neither a console nor a GUI
         * mode.
         */
        public boolean isConsole() {
            return false;
        }

        /**
         * This stays false even after cancel, so a ConsoleProgress bound to this context always
         * lets the action continue.
         */
        public boolean isCancelling() {
            return false;
        }

        public void initializeLazilyCreatedScreens() {
        }

        public boolean hasBeenElevated() {
            return false;
        }

        public void handleCriticalException(Throwable e) {
        }

        public void gotoScreen(Screen screen) throws NotSupportedInElevationException {
        }

        public void goForward(int numberOfScreens, boolean checkCondition, boolean executeActions) throws NotSupportedInElevationException {
        }

        public void goBackInHistory(Screen targetScreen) throws NotSupportedInElevationException {
        }

        public void goBackInHistory(int numberOfScreens) throws NotSupportedInElevationException {
        }

        public void goBack(int numberOfScreens) throws NotSupportedInElevationException {
        }

        public WizardContext getWizardContext() {
            return null;
        }

        public String getVersion() {
            return null;
        }

        public Set getVariableNames() {
            return null;
        }

        /**
         * Every lookup misses, whatever the name.
         */
        public Object getVariable(String variableName) {
            return null;
        }

        public Screen[] getScreens(Class screenClass) throws NotSupportedInElevationException {
            return null;
        }

        public Screen[] getScreens() {
            return null;
        }

        public Screen getScreenById(String id) throws NotSupportedInElevationException {
            return null;
        }

        public File getResourceDirectory() {
            return null;
        }

        /**
         * Creates a new ConsoleProgress bound to this context on every call, so two calls never
         * return the same object.
         */
        public ProgressInterface getProgressInterface() {
            return new ConsoleProgress(this);
        }

        public String getMessage(String key, Object[] arguments) throws MissingResourceException {
            return null;
        }

        public String getMessage(String key) throws MissingResourceException {
            return null;
        }

        public String getMediaFileId() {
            return null;
        }

        public Collection getLaunchers() {
            return null;
        }

        public LauncherSetup getLauncherById(String id) {
            return null;
        }

        public String getLanguageId() {
            return null;
        }

        /**
         * The action gets no installation directory during uninstall.
         */
        public File getInstallationDirectory() {
            return null;
        }

        public Collection getInstallationComponents() {
            return null;
        }

        public InstallationComponentSetup getInstallationComponentById(String id) {
            return null;
        }

        public Screen getFirstScreen(Class screenClass) throws NotSupportedInElevationException {
            return null;
        }

        public Action getFirstAction(Class actionClass, Screen screen) throws NotSupportedInElevationException {
            return null;
        }

        public Collection getFileSets() {
            return null;
        }

        public FileSetSetup getFileSetByName(String name) {
            return null;
        }

        public FileSetSetup getFileSetById(String id) {
            return null;
        }

        public String[] getExtraCommandLineArguments() {
            return null;
        }

        public File getExternalFile(LocalizedExternalFile localizedExternalFile, boolean installedLocation) {
            return null;
        }

        public File getExternalFile(ExternalFile externalFile, boolean installedLocation) {
            return null;
        }

        public FileInfo getDestinationFileInfo(String archivePath) {
            return null;
        }

        public File getDestinationFile(String archivePath) {
            return null;
        }

        public File getDestinationFile(File archiveFile) {
            return null;
        }

        /**
         * A fixed Windows-style path, returned on any operating system and never checked for
         * existence. It is the only non-null File this context hands out.
         */
        public File getContentDirectory() {
            return new File("C:\\Users\\Sample\\AppData\\Local\\JDownloader 2.0_2");
        }

        public String getCompilerVariable(String variableName) {
            return null;
        }

        /**
         * Any boolean switch the action reads this way is off.
         */
        public boolean getBooleanVariable(String variableName) {
            return false;
        }

        public String getApplicationId() {
            return null;
        }

        public String getAddOnApplicationId() {
            return null;
        }

        public Action[] getActions(Class actionClass, Screen screen) throws NotSupportedInElevationException {
            return null;
        }

        public Action[] getActions(Screen screen) throws NotSupportedInElevationException {
            return null;
        }

        @Override
        public Action getActionById(final String id) throws NotSupportedInElevationException {
            return null;
        }

        /**
         * Nothing exits or stops here; the call returns, and the action and main go on.
         */
        public void finish(int exitCode) {
        }

        public void addToClassPath(File file) {
        }

        public void addInstallerEventListener(InstallerEventListener listener) throws NotSupportedInElevationException {
        }

        /**
         * The action always sees a plain uninstall, never one done for an upgrade.
         */
        public boolean isUninstallForUpgrade() {
            return false;
        }

        public File getDefaultInstallationDirectory() {
            return null;
        }

        public boolean isGui() {
            return false;
        }

        public boolean isArchive() {
            return false;
        }

        public void gotoScreen(Screen screen, boolean checkCondition, boolean executeActions) throws NotSupportedInElevationException {
        }

        public String getId(Action action) {
            return null;
        }

        public String getId(Screen screen) {
            return null;
        }

        /**
         * Has no effect on isCancelling, which keeps returning false.
         */
        public void cancel() {
        }

        /**
         * The runnable is never run.
         */
        public void runWithSuspendedActions(Runnable runnable) {
        }

        public void registerResponseFileComment(String variableName, String comment) {
        }

        public String getApplicationName() {
            return null;
        }
    }

    /**
     * Installer side with no state. It repeats the uninstaller context's answers and adds inert
     * versions of the install-only methods.
     */
    static class FixedInstallerContext implements InstallerContext {
        /**
         * The directory is dropped, so getInstallationDirectory still returns null afterwards. The
         * action's choice shows only in what it prints or returns.
         */
        public void setInstallationDirectory(File installationDirectory) {
        }

        /**
         * The action always sees a fresh installation, not an update.
         */
        public boolean isUpdateInstallation() {
            return false;
        }

        /**
         * Nothing is recorded for removal.
         */
        public void registerUninstallFile(File file) {
        }

        /**
         * No file is copied, and false is returned to report that. The same holds for the two
         * shorter overloads below.
         */
        public boolean installFile(File sourceFile, File destFile, FileOptions options, ProgressInterface progressInterface, int fromPercent, int toPercent) throws UserCanceledException {
            return false;
        }

        public boolean installFile(File sourceFile, File destFile, FileOptions options) throws UserCanceledException {
            return false;
        }

        public boolean installFile(File sourceFile, File destFile) throws UserCanceledException {
            return false;
        }

        /**
         * The directory is neither created nor registered for uninstall.
         */
        public void installDirectory(File directory, UninstallMode uninstallMode) {
        }

        public String getMediaName() {
            return null;
        }

        /**
         * There is no installer file to report.
         */
        public File getInstallerFile() {
            return null;
        }

        public void unregisterResponseFileVariable(String variableName) {
        }

        public void triggerReboot(boolean askUser) {
        }

        public void setVariable(String variableName, Object value) {
        }

        public void setErrorOccurred(boolean errorOccurred) {
        }

        public Serializable runUnelevated(RemoteCallable remoteCallable) {
            return null;
        }

        public Object runScript(ScriptProperty scriptProperty, Bean bean, Object[] parameters) throws Exception {
            return null;
        }

        public Serializable runElevated(RemoteCallable remoteCallable, boolean alwaysExecute) {
            return null;
        }

        public void removeInstallerEventListener(InstallerEventListener listener) throws NotSupportedInElevationException {
        }

        public void registerResponseFileVariable(String variableName) {
        }

        public void registerHiddenVariable(String variableName) {
        }

        /**
         * False here, so Helper.silent would try to store false, but setVariable below drops even
         * that.
         */
        public boolean isUnattended() {
            return false;
        }

        public boolean isRebootRequired() {
            return false;
        }

        public boolean isErrorOccurred() {
            return false;
        }

        public boolean isConsole() {
            return false;
        }

        /**
         * False on every call, so the action never sees a cancellation, even after cancel.
         */
        public boolean isCancelling() {
            return false;
        }

        public void initializeLazilyCreatedScreens() {
        }

        public boolean hasBeenElevated() {
            return false;
        }

        public void handleCriticalException(Throwable e) {
        }

        public void gotoScreen(Screen screen) throws NotSupportedInElevationException {
        }

        public void goForward(int numberOfScreens, boolean checkCondition, boolean executeActions) throws NotSupportedInElevationException {
        }

        public void goBackInHistory(Screen targetScreen) throws NotSupportedInElevationException {
        }

        public void goBackInHistory(int numberOfScreens) throws NotSupportedInElevationException {
        }

        public void goBack(int numberOfScreens) throws NotSupportedInElevationException {
        }

        public WizardContext getWizardContext() {
            return null;
        }

        public String getVersion() {
            return null;
        }

        public Set getVariableNames() {
            return null;
        }

        /**
         * Every lookup returns null. Together with getBooleanVariable returning false, every
         * project variable reads as unset.
         */
        public Object getVariable(String variableName) {
            return null;
        }

        public Screen[] getScreens(Class screenClass) throws NotSupportedInElevationException {
            return null;
        }

        public Screen[] getScreens() {
            return null;
        }

        public Screen getScreenById(String id) throws NotSupportedInElevationException {
            return null;
        }

        public File getResourceDirectory() {
            return null;
        }

        /**
         * Creates a new ConsoleProgress bound to this context on every call, so two calls never
         * return the same object.
         */
        public ProgressInterface getProgressInterface() {
            return new ConsoleProgress(this);
        }

        public String getMessage(String key, Object[] arguments) throws MissingResourceException {
            return null;
        }

        public String getMessage(String key) throws MissingResourceException {
            return null;
        }

        public String getMediaFileId() {
            return null;
        }

        public Collection getLaunchers() {
            return null;
        }

        public LauncherSetup getLauncherById(String id) {
            return null;
        }

        public String getLanguageId() {
            return null;
        }

        /**
         * This stays null even after setInstallationDirectory, because nothing stores the value
         * passed there.
         */
        public File getInstallationDirectory() {
            return null;
        }

        public Collection getInstallationComponents() {
            return null;
        }

        public InstallationComponentSetup getInstallationComponentById(String id) {
            return null;
        }

        public Screen getFirstScreen(Class screenClass) throws NotSupportedInElevationException {
            return null;
        }

        public Action getFirstAction(Class actionClass, Screen screen) throws NotSupportedInElevationException {
            return null;
        }

        public Collection getFileSets() {
            return null;
        }

        public FileSetSetup getFileSetByName(String name) {
            return null;
        }

        public FileSetSetup getFileSetById(String id) {
            return null;
        }

        public String[] getExtraCommandLineArguments() {
            return null;
        }

        public File getExternalFile(LocalizedExternalFile localizedExternalFile, boolean installedLocation) {
            return null;
        }

        public File getExternalFile(ExternalFile externalFile, boolean installedLocation) {
            return null;
        }

        public FileInfo getDestinationFileInfo(String archivePath) {
            return null;
        }

        public File getDestinationFile(String archivePath) {
            return null;
        }

        public File getDestinationFile(File archiveFile) {
            return null;
        }

        /**
         * The same fixed path as in the uninstaller context, so both phases see one content
         * directory.
         */
        public File getContentDirectory() {
            return new File("C:\\Users\\Sample\\AppData\\Local\\JDownloader 2.0_2");
        }

        public String getCompilerVariable(String variableName) {
            return null;
        }

        public boolean getBooleanVariable(String variableName) {
            return false;
        }

        public String getApplicationId() {
            return null;
        }

        public String getAddOnApplicationId() {
            return null;
        }

        public Action[] getActions(Class actionClass, Screen screen) throws NotSupportedInElevationException {
            return null;
        }

        public Action[] getActions(Screen screen) throws NotSupportedInElevationException {
            return null;
        }

        public Action getActionById(String id) throws NotSupportedInElevationException {
            return null;
        }

        public void finish(int exitCode) {
        }

        public void addToClassPath(File file) {
        }

        public void addInstallerEventListener(InstallerEventListener listener) throws NotSupportedInElevationException {
        }

        /**
         * There is no default for the action to fall back on.
         */
        public File getDefaultInstallationDirectory() {
            return null;
        }

        public boolean isGui() {
            return false;
        }

        public boolean isArchive() {
            return false;
        }

        public void gotoScreen(Screen screen, boolean checkCondition, boolean executeActions) throws NotSupportedInElevationException {
        }

        public String getId(Action action) {
            return null;
        }

        public String getId(Screen screen) {
            return null;
        }

        /**
         * This is a no-op, so isCancelling keeps returning false and a ConsoleProgress on this
         * context keeps answering that the action may continue.
         */
        public void cancel() {
        }

        /**
         * The runnable is never run.
         */
        public void runWithSuspendedActions(Runnable runnable) {
        }

        public void registerResponseFileComment(String variableName, String comment) {
        }

        public String getApplicationName() {
            return null;
        }
    }

    /**
     * Progress of both fixed contexts on the console. Questions get the answer that leaves files alone and goes on unless the context is
     * cancelling.
     */
    static class ConsoleProgress implements ProgressInterface {
        /**
         * Kept only so askContinue can ask isCancelling. Both fixed contexts answer false, so
         * continuing is always allowed here.
         */
        private final Context context;
        /**
         * The last value passed to setPercentCompleted; it is 0 until the first call.
         */
        private int percent;

        ConsoleProgress(final Context context) {
            this.context = context;
        }

        public void setStatusMessage(String message) {
            System.out.println("Status: " + message);
        }

        public void setDetailMessage(String message) {
            System.out.println("Detail: " + message);
        }

        /**
         * The value is not clamped. For example, 150 is printed as "Progress: 150%", and
         * getPercentCompleted then returns 150.
         */
        public void setPercentCompleted(int percent) {
            this.percent = percent;
            System.out.println("Progress: " + percent + "%");
        }

        public int getPercentCompleted() {
            return this.percent;
        }

        /**
         * Secondary progress is neither printed nor stored.
         */
        public void setSecondaryPercentCompleted(int percent) {
        }

        /**
         * The indeterminate flag is ignored, so the console shows only explicit percent values.
         */
        public void setIndeterminateProgress(boolean indeterminateProgress) {
        }

        public void showFailure(String message) {
            System.out.println("Failure: " + message);
        }

        /**
         * Always declines, so existing files are kept unchanged.
         */
        public int askOverwrite(File file) {
            return OVERWRITE_NO;
        }

        /**
         * Always declines, so a failed file is not tried again.
         */
        public int askRetry(File file) {
            return RETRY_NO;
        }

        /**
         * Answers yes unless the bound context is cancelling; with either fixed context that means
         * always yes.
         */
        public boolean askContinue(File file) {
            return !this.context.isCancelling();
        }
    }
}
