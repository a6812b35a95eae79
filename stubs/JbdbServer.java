/*
 * Stand-in for the jbdb6.2 server process, not the real one. It answers the requests that the jbdb
 * library (JbdbConnection and the classes that use it) writes to its standard input, and hands the
 * SQL to one private in-memory H2 database through JDBC. Run by stubs/bin/jbdb6.2.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.h2.api.Interval;

public class JbdbServer {
  static final String VERSION = "jbdb6.2 stand-in on H2";

  /** A prepared statement, the session it belongs to, and its open result. */
  static class Stmt {
    final int session;
    final PreparedStatement ps;
    ResultSet rs;
    int maxFetch;

    Stmt(int session, PreparedStatement ps) {
      this.session = session;
      this.ps = ps;
    }

    void closeResult() throws SQLException {
      if (rs != null) {
        rs.close();
        rs = null;
      }
    }
  }

  /** A table's column (keys null) or index (its key columns), numbered by position from 1. */
  record Entry(String name, List<String> keys) {
  }

  final DataInputStream in = new DataInputStream(new BufferedInputStream(System.in));
  final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  final DataOutputStream out = new DataOutputStream(buffer);
  final Connection db;
  final Set<Integer> sessions = new HashSet<>();
  final Map<Integer, Stmt> statements = new HashMap<>();
  int nextNr = 1;
  /** The length of the reply up to its last whole row; only a fetch reply grows it. */
  int fetched;

  JbdbServer() throws SQLException {
    db = DriverManager.getConnection("jdbc:h2:mem:;DATABASE_TO_LOWER=TRUE");
  }

  public static void main(String[] args) throws Exception {
    new JbdbServer().serve();
  }

  /** Answers request after request until X or the end of standard input. */
  void serve() throws IOException, SQLException {
    boolean exit = false;
    for (int c; !exit && (c = in.read()) >= 0; ) {
      String head = c == 'R' ? "R" + (char) in.readByte() : String.valueOf((char) c);
      buffer.reset();
      out.writeBytes(head);
      fetched = buffer.size();
      try {
        answer(head);
        exit = head.equals("X");
      } catch (SQLException e) {
        // A fetch sends the rows that it read before the failure, then the error.
        byte[] reply = buffer.toByteArray();
        buffer.reset();
        out.write(reply, 0, fetched);
        out.writeBytes(head.equals("F") ? ".," : "");
        out.writeByte('?');
        putString(String.valueOf(e.getMessage()));
        putString(e.getSQLState() == null ? "" : e.getSQLState());
        putInt(e.getErrorCode());
        System.err.println(String.valueOf(e.getMessage()).replaceAll("\\s*[\r\n]+\\s*", " "));
      }
      out.writeByte(';');
      buffer.writeTo(System.out);
      System.out.flush();
    }
    db.close();
  }

  /** Reads the rest of one request, up to its ';', before doing any work that may fail. */
  void answer(String head) throws IOException, SQLException {
    switch (head) {
      case "I" -> {
        readInt();
        expect(',');
        String user = readString();
        expect(';');
        ok();
        putString(VERSION);
        out.writeByte(',');
        putString(env("JBDB_LANGUAGE", "2"));
        out.writeByte(',');
        putString(env("JBDB_PACKAGE_COMBINATION", "jbdb"));
        out.writeByte(',');
        putString(user.isEmpty() ? System.getProperty("user.name") : user);
      }
      case "V" -> {
        readInt();
        expect(';');
        ok();
        putString(VERSION);
      }
      case "X" -> {
        expect(';');
        ok();
      }
      case "S" -> {
        String dataset = readString();
        expect(',');
        readString();
        expect(';');
        if (dataset.isEmpty()) {
          throw new SQLException("dataset name is empty", "HY000");
        }
        sessions.add(nextNr);
        ok();
        putInt(nextNr++);
      }
      case "$" -> {
        int session = readInt();
        expect(';');
        if (!sessions.remove(session)) {
          throw new SQLException("session " + session + " does not exist", "08003");
        }
        for (Iterator<Stmt> i = statements.values().iterator(); i.hasNext(); ) {
          Stmt st = i.next();
          if (st.session == session) {
            st.ps.close();
            i.remove();
          }
        }
        ok();
      }
      case "P" -> {
        int session = readInt();
        expect(',');
        String sql = readString();
        expect(';');
        if (!sessions.contains(session)) {
          throw new SQLException("session " + session + " does not exist", "08003");
        }
        statements.put(nextNr, new Stmt(session, db.prepareStatement(sql)));
        ok();
        putInt(nextNr++);
      }
      case "D" -> {
        Stmt st = statement(readEndingInt());
        ResultSetMetaData md = st.ps.getMetaData();
        ParameterMetaData pm = st.ps.getParameterMetaData();
        ok();
        for (int i = 1; md != null && i <= md.getColumnCount(); i++) {
          out.writeByte(':');
          putString(md.getColumnLabel(i));
          out.writeByte(',');
          putType(md.getColumnTypeName(i), md.getPrecision(i));
          out.writeByte(',');
          int nullable = md.isNullable(i);
          if (nullable == ResultSetMetaData.columnNullableUnknown) {
            out.writeByte('-');
          } else {
            out.writeByte('+');
            putBoolean(nullable == ResultSetMetaData.columnNullable);
          }
        }
        out.writeBytes(".,");
        for (int i = 1; i <= pm.getParameterCount(); i++) {
          out.writeByte(':');
          putType(pm.getParameterTypeName(i), pm.getPrecision(i));
        }
        out.writeByte('.');
      }
      case "E" -> {
        int nr = readInt();
        expect(',');
        Map<Integer, String> values = new LinkedHashMap<>();
        while (listPart()) {
          int parameter = readInt();
          expect(',');
          values.put(parameter, optional() ? readString() : null);
        }
        expect(',');
        int maxFetch = optional() ? readInt() : 0;
        expect(',');
        int timeOut = optional() ? readInt() : 0;
        expect(';');
        Stmt st = statement(nr);
        st.closeResult();
        for (Map.Entry<Integer, String> value : values.entrySet()) {
          st.ps.setString(value.getKey() + 1, value.getValue());
        }
        st.ps.setQueryTimeout(timeOut);
        st.maxFetch = maxFetch;
        if (st.ps.execute()) {
          st.rs = st.ps.getResultSet();
        }
        ok();
      }
      case "F" -> {
        Stmt st = statement(readEndingInt());
        for (int n = 0; st.rs != null && (st.maxFetch <= 0 || n++ < st.maxFetch); ) {
          if (!st.rs.next()) {
            st.closeResult();
            break;
          }
          out.writeByte(':');
          int columns = st.rs.getMetaData().getColumnCount();
          for (int i = 1; i <= columns; i++) {
            out.writeByte(':');
            putValue(st.rs.getObject(i));
          }
          out.writeByte('.');
          fetched = buffer.size();
        }
        out.writeBytes(".,");
        ok();
        putBoolean(st.rs == null);
      }
      case "B" -> {
        statement(readEndingInt()).closeResult();
        ok();
      }
      case "C" -> {
        int nr = readEndingInt();
        statement(nr).ps.close();
        statements.remove(nr);
        ok();
      }
      case "RT" -> {
        String table = readString();
        expect(';');
        List<Entry> entries = dictionary(table);
        ok();
        for (int i = 0; i < entries.size(); i++) {
          out.writeByte(':');
          putString(entries.get(i).name());
          out.writeByte(',');
          putInt(i + 1);
          out.writeByte(',');
          putBoolean(entries.get(i).keys() != null);
        }
        out.writeByte('.');
      }
      case "RC" -> {
        Entry entry = readEntry();
        ok();
        for (String key : entry.keys() == null ? List.<String>of() : entry.keys()) {
          out.writeByte(':');
          putString(key);
        }
        out.writeByte('.');
      }
      case "RR" -> {
        String table = readString();
        Entry entry = readEntry(table);
        Map<String, List<Object[]>> keys = new LinkedHashMap<>();
        try (ResultSet rs = db.getMetaData().getImportedKeys(null, db.getSchema(), table)) {
          while (rs.next()) {
            keys.computeIfAbsent(rs.getString("FK_NAME"), k -> new ArrayList<>()).add(new Object[] {
              rs.getString("PKTABLE_NAME"), rs.getString("PKCOLUMN_NAME"), rs.getString("FKCOLUMN_NAME"),
              rs.getInt("UPDATE_RULE"), rs.getInt("DELETE_RULE")});
          }
        }
        ok();
        Object[] reference = null;
        for (List<Object[]> key : keys.values()) {
          if (key.size() == 1 && key.get(0)[2].equals(entry.name())) {
            reference = key.get(0);
          }
        }
        if (reference == null) {
          out.writeByte('-');
        } else {
          out.writeByte('+');
          putString((String) reference[0]);
          out.writeByte(',');
          putString((String) reference[1]);
          out.writeByte(',');
          putInt((Integer) reference[3]);
          out.writeByte(',');
          putInt((Integer) reference[4]);
        }
      }
      default -> throw new IOException("unknown request " + head);
    }
  }

  /**
   * The table's columns in table order, then its primary key as _index1 and its other indexes,
   * in the order getIndexInfo lists them, as _index2, _index3 and on.
   */
  List<Entry> dictionary(String table) throws SQLException {
    DatabaseMetaData md = db.getMetaData();
    String schema = db.getSchema();
    String escape = md.getSearchStringEscape();
    String pattern = table.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    List<Entry> entries = new ArrayList<>();
    try (ResultSet rs = md.getColumns(null, schema, pattern, null)) {
      while (rs.next()) {
        entries.add(new Entry(rs.getString("COLUMN_NAME"), null));
      }
    }
    if (entries.isEmpty()) {
      throw new SQLException("Table \"" + table + "\" not found", "42S02", 42102);
    }
    Map<Integer, String> primary = new TreeMap<>();
    try (ResultSet rs = md.getPrimaryKeys(null, schema, table)) {
      while (rs.next()) {
        primary.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
      }
    }
    Map<String, List<String>> indexes = new LinkedHashMap<>();
    try (ResultSet rs = md.getIndexInfo(null, schema, table, false, false)) {
      while (rs.next()) {
        indexes.computeIfAbsent(rs.getString("INDEX_NAME"), k -> new ArrayList<>()).add(rs.getString("COLUMN_NAME"));
      }
    }
    List<List<String>> keys = new ArrayList<>();
    if (!primary.isEmpty()) {
      keys.add(new ArrayList<>(primary.values()));
      indexes.values().remove(keys.get(0));
    }
    keys.addAll(indexes.values());
    for (int i = 0; i < keys.size(); i++) {
      entries.add(new Entry("_index" + (i + 1), keys.get(i)));
    }
    return entries;
  }

  Entry readEntry() throws IOException, SQLException {
    return readEntry(readString());
  }

  /** Reads ',' column number ';' and finds that column or index of the table. */
  Entry readEntry(String table) throws IOException, SQLException {
    expect(',');
    int number = readEndingInt();
    List<Entry> entries = dictionary(table);
    if (number < 1 || number > entries.size()) {
      throw new SQLException("Table \"" + table + "\" has no column number " + number, "42S22");
    }
    return entries.get(number - 1);
  }

  Stmt statement(int nr) throws SQLException {
    Stmt st = statements.get(nr);
    if (st == null) {
      throw new SQLException("statement " + nr + " does not exist", "HY010");
    }
    return st;
  }

  static String env(String name, String fallback) {
    String value = System.getenv(name);
    return value == null || value.isEmpty() ? fallback : value;
  }

  /** Type names by H2's names for its data types; anything unnamed here is sent as a string. */
  void putType(String name, int precision) throws IOException {
    if (name.endsWith(" ARRAY")) {
      out.writeByte('a');
      putInt(precision);
      putType(name.substring(0, name.length() - " ARRAY".length()), 0);
    } else if (name.startsWith("INTERVAL")) {
      out.writeBytes(name.equals("INTERVAL DAY") ? "td" : "ts");
    } else if (name.contains("BINARY")) {
      out.writeBytes("w+");
      putInt(precision);
    } else {
      switch (name) {
        case "TINYINT", "SMALLINT", "INTEGER", "BIGINT", "BOOLEAN" -> out.writeByte('i');
        case "REAL", "DOUBLE PRECISION", "DECFLOAT", "DECIMAL", "NUMERIC" -> out.writeByte('r');
        case "DATE" -> out.writeByte('d');
        case "TIMESTAMP" -> out.writeByte('u');
        default -> {
          out.writeBytes("s+");
          putInt(precision);
        }
      }
    }
  }

  /** A value by the Java class that JDBC gives for it. */
  void putValue(Object value) throws IOException, SQLException {
    if (value == null) {
      out.writeByte('-');
    } else if (value instanceof Long l) {
      putLong(l);
    } else if (value instanceof Boolean b) {
      putInt(b ? 1 : 0);
    } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
      putInt(((Number) value).intValue());
    } else if (value instanceof Number n) {
      out.writeByte('r');
      out.writeDouble(n.doubleValue());
    } else if (value instanceof java.sql.Date d) {
      LocalDate date = d.toLocalDate();
      out.writeByte('d');
      putInt(date.getYear());
      putInt(date.getMonthValue());
      putInt(date.getDayOfMonth());
    } else if (value instanceof Timestamp t) {
      out.writeByte('u');
      putLong(t.toLocalDateTime().toEpochSecond(ZoneOffset.UTC));
    } else if (value instanceof Interval i) {
      if (i.getQualifier().isYearMonth()) {
        throw new SQLException("year-month intervals are not supported", "0A000");
      }
      out.writeByte('t');
      if (i.getQualifier() == org.h2.api.IntervalQualifier.DAY) {
        out.writeByte('d');
        putInt((int) i.getDays());
      } else {
        out.writeByte('s');
        putLong(((i.getDays() * 24 + i.getHours()) * 60 + i.getMinutes()) * 60 + i.getSeconds());
      }
    } else if (value instanceof byte[] || value instanceof Blob) {
      byte[] bytes = value instanceof Blob b ? b.getBytes(1, (int) b.length()) : (byte[]) value;
      out.writeByte('w');
      putInt(bytes.length);
      out.write(bytes);
    } else if (value instanceof Array a) {
      out.writeByte('a');
      for (Object element : (Object[]) a.getArray()) {
        out.writeByte(':');
        putValue(element);
      }
      out.writeByte('.');
    } else if (value instanceof Clob c) {
      putString(c.getSubString(1, (int) c.length()));
    } else {
      putString(value.toString());
    }
  }

  void ok() throws IOException {
    out.writeByte('!');
  }

  void putInt(int i) throws IOException {
    out.writeByte('i');
    out.writeInt(i);
  }

  void putLong(long l) throws IOException {
    out.writeByte('l');
    out.writeLong(l);
  }

  void putString(String s) throws IOException {
    out.writeByte('s');
    putInt(s.length());
    out.writeChars(s);
  }

  void putBoolean(boolean b) throws IOException {
    out.writeByte('b');
    out.writeByte(b ? 't' : 'f');
  }

  void expect(char c) throws IOException {
    byte b = in.readByte();
    if (b != c) {
      throw new IOException("expected '" + c + "' but got '" + (char) b + "'");
    }
  }

  int readInt() throws IOException {
    expect('i');
    return in.readInt();
  }

  int readEndingInt() throws IOException {
    int i = readInt();
    expect(';');
    return i;
  }

  String readString() throws IOException {
    expect('s');
    char[] chars = new char[readInt()];
    for (int i = 0; i < chars.length; i++) {
      chars[i] = in.readChar();
    }
    return new String(chars);
  }

  boolean optional() throws IOException {
    return in.readByte() == '+';
  }

  boolean listPart() throws IOException {
    return in.readByte() == ':';
  }
}
