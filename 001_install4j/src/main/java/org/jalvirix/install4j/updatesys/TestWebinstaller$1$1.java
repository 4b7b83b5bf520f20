package org.jalvirix.install4j.updatesys;

import com.install4j.api.context.Context;
import com.install4j.api.context.ProgressInterface;

import java.io.File;

/**
 * Progress of TestWebinstaller$1 (and, through TestWebinstaller$2$1, of TestWebinstaller$2) on the
 * console. Questions get the answer that leaves files alone and goes on unless the context is
 * cancelling.
 */
class TestWebinstaller$1$1 implements ProgressInterface {
    private final Context context;
    private int percent;

    TestWebinstaller$1$1(final Context context) {
        this.context = context;
    }

    public void setStatusMessage(String message) {
        System.out.println("Status: " + message);
    }

    public void setDetailMessage(String message) {
        System.out.println("Detail: " + message);
    }

    public void setPercentCompleted(int percent) {
        this.percent = percent;
        System.out.println("Progress: " + percent + "%");
    }

    public int getPercentCompleted() {
        return this.percent;
    }

    public void setSecondaryPercentCompleted(int percent) {
    }

    public void setIndeterminateProgress(boolean indeterminateProgress) {
    }

    public void showFailure(String message) {
        System.out.println("Failure: " + message);
    }

    public int askOverwrite(File file) {
        return OVERWRITE_NO;
    }

    public int askRetry(File file) {
        return RETRY_NO;
    }

    public boolean askContinue(File file) {
        return !this.context.isCancelling();
    }
}
