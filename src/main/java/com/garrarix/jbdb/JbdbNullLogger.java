package com.garrarix.jbdb;

/**
 * Drops everything; used when the logger is set to null.
 */
class JbdbNullLogger implements JbdbLogger {
  /**
   * Both methods ignore their arguments.
   */
  public void logError(String error) {
  }

  public void logConnectionLine(int connectionId, String msg) {
  }
}
