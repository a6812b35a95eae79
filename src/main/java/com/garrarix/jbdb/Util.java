/*
 * Provides environment variable lookup with a process-wide cache, plus a fallback for runtimes
 * where System.getenv fails. It also has helpers that join a throwable's chain of messages and
 * wrap it into an SQLException. A static probe decides once whether Throwable.getCause exists, and
 * both message helpers branch on that result.
 */
package com.garrarix.jbdb;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Utility class for JBDB
 * 
 * This class provides functionalities for the JBDB.
 * This class should not be used as part of the JBDB API.
 */
class Util {
  
  private static final Hashtable _EnvVarCache = new Hashtable();
  private static final boolean _CauseSupported;

  static {
    // Probed once at class load: a NoSuchMethodError means an older runtime, where cause chains
    // are neither walked nor attached.
    boolean ok = true;
    try {
      (new Exception()).getCause();
    }
    catch (NoSuchMethodError e) { // method getCause not present on older jdks
      ok = false;
    }
    _CauseSupported = ok;
  }

  /**
   * The first check runs without the lock because Hashtable methods synchronize themselves; the
   * check is repeated under the lock, so each key is read from the environment at most once.
   * Missing or unreadable variables are cached as an empty string, so this never returns null.
   */
  public static String getenv(String key) throws IOException {
    // First, look up the key in the cache
    if (_EnvVarCache.containsKey(key)) {
      return (String) _EnvVarCache.get(key);
    }

    synchronized (_EnvVarCache) {
      if (_EnvVarCache.containsKey(key)) {
        return (String) _EnvVarCache.get(key);
      }
    
      // key not found in cache. Get value;
      String value = null;
      // Some older runtimes throw an Error from System.getenv; it is caught here and the value is
      // read from a shell command's output instead.
      try {
        // try the system environment
        value = System.getenv(key);
      } catch (Error e) {
        // fall back to reading the environment from a shell command
        String[] cmd = null;
        // On Windows, "set KEY" prints the matching variables; elsewhere "env" prints all of them,
        // and Properties then picks out the key.
        if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
          cmd = new String[]{"cmd.exe", "/c", new StringBuffer()
                                                  .append("set ")
                                                  .append(key)
                                                  .toString()};
        } else {
          cmd = new String[]{"env"};
        }
        try {
          final Properties props = new Properties();
          InputStream input = Runtime.getRuntime().exec(cmd).getInputStream();
          final StringBuffer buf = new StringBuffer();
          boolean done = false;
          while (!done) {
            byte[] bts = new byte[1024];
            int read = input.read(bts, 0, 1024);
            if (read > 0) {
              // escape backslashes in result of env
              String str = new String(bts, 0, read);
              // Backslashes are doubled because Properties.load treats a backslash as an escape;
              // C:\bin would otherwise load as C:bin.
              for (int i=0; i<str.length(); i++) {
                char c = str.charAt(i);
                buf.append(c);
                if (c == '\\') {
                  buf.append(c);
                }
              }
            } else {
              done = true;
            }
          }
          // Each NAME=value line becomes a property. An absent key yields an empty string, and so
          // does any failure while running or reading the command.
          props.load(new StringBufferInputStream(buf.toString()));
          value = props.getProperty(key, "");
        } catch (Exception ex) {
          value = "";
        }
      }
      value = value==null ? "" : value;
      _EnvVarCache.put(key, value);
      return value;
    }
  }

  public static String GetCompleteMessage(Throwable e) {
    if (_CauseSupported) {
      StringBuffer buffer = new StringBuffer();
      String separator = "";
      // Walks the cause chain and skips null messages: an outer "read failed" caused by "timeout"
      // gives "read failed; timeout".
      for (Throwable cause = e; cause!=null; cause=cause.getCause()) {
        String message = cause.getMessage();
        if (message!=null) {
          buffer.append(separator);
          buffer.append(message);
          separator = "; ";
        }
      }
      return buffer.toString();
    } else {
      return e.getMessage();
    }
  }

  public static SQLException ToSQLException(String message, Throwable cause) {
    String completeMessage = GetCompleteMessage(cause);
    // Extends the message only when the chain has text: message "x" with cause text "y" becomes
    // "x; y".
    if (completeMessage.length()>0) {
      message = new StringBuffer().append(message).append("; ").append(completeMessage).toString();
    }
    SQLException result = new SQLException(message);
    if (_CauseSupported) {
      // Attaches the original throwable only where the load-time probe found cause support.
      result.initCause(cause);
    }
    return result;
  }
  
}
