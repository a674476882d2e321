package de.norraren.ikr.base.appupdclient;

public interface UpdaterErrorHandler {
    /**
     * Handle an error thrown from the background installer task. The error
     * may be null if the task was cancelled, or it may be a throwable.
     * @param throwable The throwable that represents the error or null if the task was cancelled
     */
    void handleUpdaterError(Throwable throwable);
}
