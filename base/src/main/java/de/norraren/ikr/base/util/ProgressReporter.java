package de.norraren.ikr.base.util;

/**
 * Receives the progress of a long-running job, e.g. a download or a send of several files.
 */
public interface ProgressReporter {

    /**
     * @param progress units done so far
     * @param total units in all; 0 or less when unknown
     */
    void reportProgress(int progress, int total);

}
