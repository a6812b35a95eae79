package com.garrarix.jbdb;

import java.io.IOException;

/**
 * Starts the server process behind a new connection.
 */
public interface JbdbProcessFactory {
  public JbdbConnection exec(int connId) throws IOException;

  /**
   * ApiTest expects the process to be looked for as bin/jbdb6.2 under this directory.
   */
  public void setHomeDirectory(String homeDirectory);
}
