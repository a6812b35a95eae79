/*
 * Runs a connection's peer as a local operating system process started from a given command line.
 * It hands out that process's standard streams and its exit wait to the connection logic.
 */
package com.garrarix.jbdb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class OSProcess extends JbdbConnection {
  private final Process _process;

  OSProcess(int connId, String[] commandLine) throws IOException {
    super(connId);
    // The process starts during construction, so a missing or unrunnable binary fails here with an
    // IOException and no connection object is returned.
    _process = Runtime.getRuntime().exec(commandLine);
  }
  
  public InputStream getErrorStream() throws IOException {
    return _process.getErrorStream();
  }
  
  public InputStream getInputStream() throws IOException {
    return _process.getInputStream();
  }
  
  public OutputStream getOutputStream() throws IOException {
    return _process.getOutputStream();
  }
  
  public int waitFor() throws IOException, InterruptedException {
    return _process.waitFor();
  }
}
