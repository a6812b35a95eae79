/*
 * Writes driver log lines to standard output behind a fixed prefix, and errors to standard error
 * behind a separate error prefix.
 */
package com.garrarix.jbdb;

/* @TODO: Does not belong to API of Jbdb
 */
class JbdbStdLogger implements JbdbLogger {
  private static final String PREFIX = "JBDB: ";
  private static final String PREFIX_ERROR = "JBDB ERROR: ";
  private static final String CONN_ID = "ConnId '";

  public JbdbStdLogger() {
  }

  public void logConnectionLine(int connectionId, String msg) {
    // Tags the line with the quoted connection id, so id 7 and message "open" print as: JBDB:
    // ConnId '7', open.
    logLine(new StringBuffer()
                .append(CONN_ID).append(connectionId).append("', ").append(msg)
                .toString());
  }

  public void logLine(String msg) {
    System.out.println(new StringBuffer().append(PREFIX).append(msg).toString());
  }

  public void logError(String error) {
    System.err.println(new StringBuffer().append(PREFIX_ERROR).append(error).toString());
  }
}
