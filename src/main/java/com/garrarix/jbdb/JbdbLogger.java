package com.garrarix.jbdb;

/**
 * Receives the library's error messages and the lines logged for a connection.
 */
public interface JbdbLogger {
  /**
   * ConnectionTest expects the process's standard error lines here, beginning with CONN_ID and the
   * connection id.
   */
  public void logError(String error);

  public void logConnectionLine(int connectionId, String msg);
}
