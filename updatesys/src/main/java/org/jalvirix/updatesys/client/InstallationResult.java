package org.jalvirix.updatesys.client;

/**
 * Millisecond timestamps of the installation phases. A value of 0 means the phase has not been
 * reached yet.
 */
public class InstallationResult {
    /**
     * Moment the process during the installation started
     */
    private long startTime;

    /**
     * Moment the process during the installation started revert (on
     * Exceptions)
     */
    private long initRevertTime;

    /**
     * Moment packages has been installed
     */
    private long installedPackageTime;

    /**
     * Moment extensions has been installed
     */
    private long installedExtensionsTime;

    /**
     * Moment revertion has been done (on Exceptions)
     */
    private long revertedOnExceptionTime;

    /**
     * Moment the client options, filelist, revision have been updated
     */
    private long installedClientOptionsTime;

    /**
     * Moment where installation process has stopped (no looking for anymore
     * resources)
     */
    private long stopTime;

    /**
     * @return the revertedOnExceptionTime
     */
    public long getRevertedOnExceptionTime() {
        return revertedOnExceptionTime;
    }

    /**
     * Only the first call records a time. Later calls keep the original moment, so repeated
     * failures do not move it.
     */
    public void reachedRevertedOnExceptionTime() {
        if (revertedOnExceptionTime <= 0) {
            this.revertedOnExceptionTime = System.currentTimeMillis();
        }
    }

    /**
     * @return the installedPackageTime
     */
    public long getInstalledPackageTime() {
        return installedPackageTime;
    }

    /**
     * Only the first call records a time; later calls are ignored.
     */
    public void reachedInstalledPackageTime() {
        if (installedPackageTime <= 0) {
            this.installedPackageTime = System.currentTimeMillis();
        }
    }

    /**
     * @return the installedExtensionsTime
     */
    public long getInstalledExtensionsTime() {
        return installedExtensionsTime;
    }

    public void reachedInstalledExtensionsTime() {
        if (installedExtensionsTime <= 0) {
            this.installedExtensionsTime = System.currentTimeMillis();
        }
    }

    /**
     * @return the installedClientOptionsTime
     */
    public long getInstalledClientOptionsTime() {
        return installedClientOptionsTime;
    }

    public void reachedInstalledClientOptionsTime() {
        if (installedClientOptionsTime <= 0) {
            this.installedClientOptionsTime = System.currentTimeMillis();
        }
    }

    /**
     * @return the initRevertTime
     */
    public long getInitRevertTime() {
        return initRevertTime;
    }

    public void reachedInitRevertTime() {
        if (initRevertTime <= 0) {
            this.initRevertTime = System.currentTimeMillis();
        }
    }

    /**
     * @return the startTime
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Only the first call records a time. Durations can be taken against getStopTime once both are
     * set.
     */
    public void reachedStartTime() {
        if (startTime <= 0) {
            this.startTime = System.currentTimeMillis();
        }
    }

    /**
     * @return the stopTime
     */
    public long getStopTime() {
        return stopTime;
    }

    public void reachedStopTime() {
        if (stopTime <= 0) {
            this.stopTime = System.currentTimeMillis();
        }
    }

}
