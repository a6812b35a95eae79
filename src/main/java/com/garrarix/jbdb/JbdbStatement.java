package com.garrarix.jbdb;

import com.garrarix.jbdb.datatypes.JbdbType;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Statement handle on a connection; each server request writes a name byte, fields and an end
 * marker, flushes, then reads a reply that must echo the same byte before the optional SQL error
 * and end of response.
 */
class JbdbStatement implements SQLCommand.EntryPoint {
  private JbdbSession _session = null;// may be null in case of 1.x connection
  private JbdbConnection _connection = null;
  private final int _id;
  private boolean _isPrepared = false;
  private int _nr;
  private int _timeOut = -1; // no timeout
  /**
   * Buffer of received rows; the head is the current row, so it is dropped on the next fetch.
   */
  private final List _fetchedRows = new LinkedList();
  private boolean _allRowsFetched = false;
  private final Map _parameterValues = new HashMap();
  /**
   * Held back so rows that arrived before the error are still returned; thrown by fetch once the
   * buffer is empty.
   */
  private SQLException _error = null; // stored until all rows are fetched
  private Metadata _metadata = null;

  public class Column {
    public final static int NULLABLE_FALSE = 0;
    public final static int NULLABLE_TRUE = 1;
    public final static int NULLABLE_UNKNOWN = 2;

    private final String _name;
    private final JbdbType _type;
    private final int _nullable;

    public Column(String name, JbdbType type, int nullable) {
      _name = name;
      _type = type;
      _nullable = nullable;
    }

    public int getDepth() {
      return _type.getDepth();
    }

    public String getName() {
      return _name;
    }

    public JbdbType getType() {
      return _type;
    }

    public int isNullable() {
      return _nullable;
    }
  } // Column

  static class Parameter {
    private final JbdbType _type;

    public Parameter(JbdbType type) {
      _type = type;
    }

    public JbdbType getType() {
      return _type;
    }
  }

  /**
   * Non-static so fill can use the enclosing statement's connection and statement number.
   */
  class Metadata { // non-static class
    private List _columns = new ArrayList();
    private List _parameters = new ArrayList();

    public Metadata() {
    }

    /**
     * Sends a describe request; columns and parameters stay empty if the server answers with an
     * SQL error.
     */
    private void fill() throws SQLException, IOException {

      checkPrepared();
      _connection.sendRequestName('D');
      _connection.sendInt(_nr);
      _connection.sendEndOfRequest();
      _connection.flush();

      // response to describe statement
      _connection.receiveCheckByte('D');

      if (_connection.receiveSQLException() == null) {
        while (_connection.receiveListPart()) {
          String name = _connection.receiveTypedString();
          _connection.receiveCheckComma();
          JbdbType type = _connection.receiveTypeName();
          _connection.receiveCheckComma();
          // Nullability is optional in the reply; without it the column is reported as unknown.
          int nullable = Column.NULLABLE_UNKNOWN;
          if (_connection.receiveOptional()) {
            nullable = _connection.receiveTypedBoolean() ? Column.NULLABLE_TRUE
                                                      : Column.NULLABLE_FALSE;
          }

          _columns.add(new Column(name, type, nullable));
        }

        // A comma separates the column list from the parameter list.
        _connection.receiveCheckComma();

        while (_connection.receiveListPart()) {
          _parameters.add(new Parameter(_connection.receiveTypeName()));
        }
      }

      _connection.receiveEndOfResponse();
    }

    /**
     * Get number of statement parameters
     * @return The number of statement parameters
     */
    public int getNumParameters() {
      return _parameters.size();
    }

    public Parameter getParameter(int nr) {
      return (Parameter) _parameters.get(nr);
    }

    public int getNumResultColumns() {
      return _columns.size();
    }

    public Column getColumn(int column) {
      return (Column) _columns.get(column);
    }

  } // Metadata

  public JbdbStatement(JbdbConnection conn, int id) {
    _connection = conn;
    _id = id;
  }

  // TODO: JBDB2: is this method needed?
  public void jbdb1SetSession(JbdbSession s) {
    _session = s;
  }

  public JbdbStatement(JbdbSession session, int id) {
    _session = session;
    _connection = session.getConnection();
    _id = id;
  }

  public void prepare(String sqlStatement) throws SQLException, IOException {
    // Releases any earlier server statement first, so re-preparing does not leave it open, and
    // drops its cached description.
    close();
    _metadata = null;
    // request prepare statement
    _connection.sendRequestName('P');
    // Uses the session number, so this throws NullPointerException for a statement built without a
    // session.
    _connection.sendInt(_session.getNr());
    _connection.sendComma();
    _connection.sendString(sqlStatement);
    _connection.sendEndOfRequest();
    _connection.flush();

    // response
    _connection.receiveCheckByte('P');

    // The statement stays unprepared when the server reports an error.
    if (_connection.receiveSQLException() == null) {
      markPrepared(_connection.receiveTypedInt()); // statement nr
    }

    _connection.receiveEndOfResponse();
  }

  public void markPrepared(int stmtNr) {
    _isPrepared = true;
    _nr = stmtNr;
  }

  public int getId() {
    return _id;
  }

  /**
   *
   * @return The statement's session, may be null
   */
  public JbdbSession getSession() {
    return _session;
  }

  /**
   * A negative maxFetch or timeout is sent as '-', meaning no value; bound values that are null
   * are sent as '-', others as '+' and the string.
   */
  public void execute(int maxFetch) throws SQLException, IOException {
    checkPrepared();
    // A new result starts, so the rows, the end and a held error of an earlier result no longer
    // count.
    _fetchedRows.clear();
    _allRowsFetched = false;
    _error = null;
    _connection.sendRequestName('E');
    _connection.sendInt(_nr);
    _connection.sendComma();

    for (Iterator iter = _parameterValues.entrySet().iterator(); iter.hasNext();) {
      Map.Entry entry = (Map.Entry) iter.next();
      int param = ((Integer) entry.getKey()).intValue();
      String value = (String) entry.getValue();
      _connection.sendListItem();
      _connection.sendInt(param);
      _connection.sendComma();
      if (value != null) {
        _connection.sendByte('+');
        _connection.sendString(value);
      }
      else {
        _connection.sendByte('-');
      }
    }
    // Ends the parameter list, which may be empty when nothing was bound.
    _connection.sendEmptyList();
    _connection.sendComma();
    if (maxFetch >= 0) {
      _connection.sendByte('+');
      _connection.sendInt(maxFetch);
    }
    else {
      _connection.sendByte('-');
    }
    _connection.sendComma();
    if (_timeOut >= 0) {
      _connection.sendByte('+');
      _connection.sendInt(_timeOut);
    }
    else {
      _connection.sendByte('-');
    }
    _connection.sendEndOfRequest();
    _connection.flush();

    // response to execute statement
    _connection.receiveCheckByte('E');

    if (_connection.receiveSQLException() == null) {
      // result values of execution
    }

    _connection.receiveEndOfResponse();
  }

  public Object getSynchronizationObject() {
    return _connection;
  }

  public void close() throws SQLException, IOException {
    // Only a prepared statement holds a server number, so nothing is sent otherwise and a second
    // close does nothing.
    if (_connection != null && _isPrepared) { // non-orphan and ready to close
      _connection.sendRequestName('C');
      _connection.sendInt(_nr);
      _connection.sendEndOfRequest();
      _connection.flush();

      _connection.receiveCheckByte('C');

      if (_connection.receiveSQLException() == null) {
      }

      _connection.receiveEndOfResponse();

      _isPrepared = false;
    }
  }

  /**
   * Unlinks before closing so the id is released even when close fails.
   */
  public void destroy() throws SQLException, IOException {
    JbdbDatabase.getSingleton().unlinkJbdbObject(_id);
    if (_session != null) // connection 1.x may have null session
      _session.unlinkStatement(_id);
    close();
  }

  public void setTimeOut(int timeOut) {
    _timeOut = timeOut;
  }

  /**
   * Advances to the next row, asking the server for more only when the buffer is empty and neither
   * the end nor an error has been reported; returns false at the end.
   */
  public boolean fetch() throws SQLException, IOException {
    if (!_fetchedRows.isEmpty())
      _fetchedRows.remove(0);

    if (_fetchedRows.isEmpty() && !_allRowsFetched && _error == null) {
      fetchToBuffer();
    }

    if (_fetchedRows.isEmpty()) {
      if (_error != null) {
        // an errors occured during fetch.
        // It is thrown now, after the end of all rows has been received
        SQLException e = _error;
        _error = null;
        throw e;
      }
      return false;
    }

    return true;
  }

  private void fetchToBuffer() throws SQLException, IOException {
    checkPrepared();
    _connection.sendRequestName('F');
    _connection.sendInt(_nr);
    _connection.sendEndOfRequest();
    _connection.flush();

    // response to fetch
    _connection.receiveCheckByte('F');
    // Rows are nested lists: the outer list holds rows, each inner list holds the column values.
    while (_connection.receiveListPart()) {
      JbdbRow row = new JbdbRow();
      while (_connection.receiveListPart()) {
        row.add(_connection.receiveAny());
      }
      _fetchedRows.add(row);
    }
    _connection.receiveCheckComma();

    if (_connection.receiveSQLException() == null) {
      _allRowsFetched = _connection.receiveTypedBoolean();
    } else {
      _allRowsFetched = false;
    }

    // A failure in the end of response is kept, not thrown, so buffered rows are delivered first.
    try {
      _connection.receiveEndOfResponse();
    } catch (SQLException e) {
      _error = e;
    }
  }

  private void checkPrepared() throws SQLException {
    if (!_isPrepared) {
      throw
        new SQLException(
          "function sequence error, statement not prepared", "HY010", 0);
    }
  }

  public JbdbRow getCurrentRow() throws SQLException {
    if (_fetchedRows.isEmpty())
      throw new SQLException("no current row");
    return (JbdbRow) _fetchedRows.get(0);
  }

  /**
   * Description of this entry point in case of failures
   */
  public String getEntryPointDescription() {
    return new StringBuffer().append ("statement id ").append (_id) .toString();
  }

  /**
   * Aborts the result: buffered rows and cached metadata are discarded before the server is told.
   */
  public void breek() throws IOException, SQLException {
    checkPrepared();
    _allRowsFetched = false;
    _fetchedRows.clear();
    _metadata = null;
    _connection.sendRequestName('B');
    _connection.sendInt(_nr);
    _connection.sendEndOfRequest();
    _connection.flush();
    _connection.receiveCheckByte('B');
    if (_connection.receiveSQLException() == null) {
      // OK
    }
    _connection.receiveEndOfResponse();
  }

  public int getNumParameters() throws IOException, SQLException {
    return getMetadata().getNumParameters();
  }

  /**
   * Described once and cached until prepare or breek clears it; a failed describe is not cached.
   */
  public Metadata getMetadata() throws IOException,SQLException {
    if (_metadata==null) {
      Metadata metadata=new Metadata();
      metadata.fill();
      _metadata=metadata;
    }
    return _metadata;
  }

  public void bindParameter(int param, String value) {
    // Values persist across executes; a later bind for the same number replaces the earlier one.
    _parameterValues.put(new Integer(param), value);
  }
}
