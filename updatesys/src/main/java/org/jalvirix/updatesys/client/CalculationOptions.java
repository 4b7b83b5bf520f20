package org.jalvirix.updatesys.client;

/**
 * What computeChangesMap counts into the disk space estimate.
 */
public class CalculationOptions {
    private final boolean remainingDownloadBytes;
    private final boolean preExtractionBytes;
    private final boolean deleteCompressedFileAfterPreExtraction;

    /**
     * @param remainingDownloadBytes
     *            the part of the package still to be downloaded
     * @param preExtractionBytes
     *            the package extracted next to the compressed file before installing
     * @param deleteCompressedFileAfterPreExtraction
     *            the compressed file is deleted after that extraction, so it no longer counts
     */
    public CalculationOptions(boolean remainingDownloadBytes, boolean preExtractionBytes, boolean deleteCompressedFileAfterPreExtraction) {
        this.remainingDownloadBytes = remainingDownloadBytes;
        this.preExtractionBytes = preExtractionBytes;
        this.deleteCompressedFileAfterPreExtraction = deleteCompressedFileAfterPreExtraction;
    }

    public boolean isRemainingDownloadBytes() {
        return remainingDownloadBytes;
    }

    public boolean isPreExtractionBytes() {
        return preExtractionBytes;
    }

    public boolean isDeleteCompressedFileAfterPreExtraction() {
        return deleteCompressedFileAfterPreExtraction;
    }
}
