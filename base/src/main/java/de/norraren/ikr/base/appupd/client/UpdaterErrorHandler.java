package de.norraren.ikr.base.appupd.client;

/**
 * A simple interface to obtain updater error.
 */
public interface UpdaterErrorHandler {

  void handleUpdaterError(Throwable throwable);

}
