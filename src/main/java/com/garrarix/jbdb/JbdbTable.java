package com.garrarix.jbdb;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JbdbTable {
  private final JbdbConnection _connection;
  private final String _name;
  private final List _columnList = new ArrayList();
  private final JbdbColumn[] _columnArray;
  private int _nrIndexes; // nr of index columns in columnArray
  
  /**
   * Get the connection that can be used to execute a query.
   * @return the connection that can be used to execute a query.
   */
  JbdbConnection getConnection() {
    return _connection;
  }
  
  /**
   * Describes the table on the server; each reply entry holds name, number and a combined flag.
   */
  JbdbTable(JbdbConnection conn, String name) throws SQLException, IOException {
    _connection = conn;
    _name = name;
    
    // request describe table
    _connection.sendRequestName('R');
    _connection.sendRequestName('T');
    _connection.sendString(getName());
    _connection.sendEndOfRequest();
    _connection.flush();

    // response
    _connection.receiveCheckByte('R');
    _connection.receiveCheckByte('T');

    if (_connection.receiveSQLException() == null) {
      // fill columns
      while (_connection.receiveListPart()) {
        String column_name = _connection.receiveTypedString();
        _connection.receiveCheckComma();
        int number = _connection.receiveTypedInt();
        _connection.receiveCheckComma();
        addColumn(column_name, number, _connection.receiveTypedBoolean());
      }
      
      // reorder the columns, so columns are ordered by index.
      _columnArray = new JbdbColumn[_columnList.size()];
      _nrIndexes = 0;
      for (Iterator iterator = _columnList.iterator(); iterator.hasNext();) {
        JbdbColumn column = (JbdbColumn) iterator.next();
        int index = column.getIndexNr();
        if (index>0) {
          ++_nrIndexes;
          // Assumes index numbers run from 1 without gaps; a gap leaves a null slot and a larger
          // number throws ArrayIndexOutOfBoundsException.
          _columnArray[index-1] = column;
        }
      }
      int columnIndex = _nrIndexes;
      for (Iterator iterator = _columnList.iterator(); iterator.hasNext();) {
        JbdbColumn column = (JbdbColumn) iterator.next();
        if (!column.isIndex()) {
          assert _columnArray[columnIndex] == null;
          _columnArray[columnIndex++] = column;
        }
      }
    } else {
      // After a server error the table has no columns; receiveEndOfResponse then throws that
      // error, so no table is made.
      _columnArray = null;
    }

    _connection.receiveEndOfResponse();
  }

  public String getName() {
    return _name;
  }
  
  public JbdbColumn[] getColumns() throws SQLException {
    return _columnArray;
  }
  
  public JbdbColumn getColumn(String name) throws SQLException {
    for (int i = 0; i < _columnArray.length; i++) {
      JbdbColumn baanColumn = _columnArray[i];
      if (baanColumn.getBaseName().equals(name)) {
        return baanColumn;
      }
    }
    // Expected to throw, so the null return is not reached in normal use.
    _connection.throwSQLException(
      new StringBuffer()
        .append("Table '").append(_name)
        .append("' does not have a column named '").append(name).append("'")
        .toString());
    return null;
  }
  
  int getNumberOfColumns() {
    return _columnArray.length;
  }
  
  /**
   * Numbers 1 to 4 are not columns; number 5 maps to the first array entry, e.g. 7 to index 2.
   */
  JbdbColumn getJbdb1Column(int nr) {
    if (5 <= nr && nr <= getNumberOfColumns() + 4) {
      return _columnArray[nr-5];
    }
    JbdbDatabase.apiError(
      new StringBuffer()
        .append("incorrect column number ")
        .append(nr)
        .toString());
    return null;
  }
  
  private void addColumn(String column_name, int number, boolean isCombined) {
    _columnList.add(new JbdbColumn(this, column_name, number, isCombined));
  }

  public int getNumberOfIndexes() throws SQLException {
    return _nrIndexes;
  }
}
