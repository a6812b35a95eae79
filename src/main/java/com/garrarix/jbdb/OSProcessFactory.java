/*
 * Launches a local binary as an OSProcess for each new connection. The command line is built on
 * first use and then cached. The binary's directory comes from the home directory if one is set,
 * and otherwise from environment variables. When a home directory is set, it is also passed to the
 * binary after -h.
 */
package com.garrarix.jbdb;

import java.io.File;
import java.io.IOException;

class OSProcessFactory implements JbdbProcessFactory {
  private static final String SLASH = File.separator;

  private String _jbdbHome;
  private String[] _jbdbCommandLine;

  public OSProcessFactory() {
  }
  
  public void setHomeDirectory(String homeDirectory) {
    this._jbdbHome = homeDirectory;
  }
  
  public JbdbConnection exec(int connId) throws IOException {
    return new OSProcess(connId, getJbdbCommandLine());
  }

  private String[] getJbdbCommandLine() throws IOException {
    // Built only once, so a home directory set after the first exec no longer changes the command
    // line.
    if (_jbdbCommandLine == null) {
      String command =
        new StringBuffer()
          .append("jbdb")
          .append(SLASH.equals("\\") ? ".exe" : "6.2")
          .toString();
      String binDir = findJbdbBinDirectory();
      String fullCommand =
        new StringBuffer().append(binDir).append(SLASH).append(command).toString();
      
      _jbdbCommandLine = _jbdbHome == null ?
                           new String[] { fullCommand } :
                           new String[] { fullCommand, "-h", _jbdbHome };
    }
    return _jbdbCommandLine;
  }

  private String findJbdbBinDirectory() throws IOException {
    if (_jbdbHome != null) {
      return new StringBuffer().append(_jbdbHome).append(SLASH).append("bin").toString();
    }
    // Lookup order is home/bin, then BSE_BIN as it stands, then BSE/bin. An empty value counts as
    // unset, since Util.getenv returns an empty string for missing variables.
    String bseBin = Util.getenv("BSE_BIN");
    if (bseBin != null && bseBin.length() != 0) {
      return bseBin;
    }
    String bse = Util.getenv("BSE");
    if (bse != null && bse.length() != 0) {
      return new StringBuffer().append(bse).append(SLASH).append("bin").toString();
    }
    throw new IOException("Don't know where to find jbdb binary: BSE not set");
  }
}
