/*
 * Describes a reference from a column to another table's column: table and column names plus
 * update and delete modes are fixed at construction, and getReferenceColumn resolves the target
 * column on every call by asking the connection for the table, run as a SQLCommand with the
 * connection as entry point.
 */
package com.garrarix.jbdb;

import java.io.IOException;
import java.sql.SQLException;

public class JbdbReference {
	private final JbdbConnection _connection;
	private final String _tableName;
	private final String _columnName;
	private final int _updateMode;
	private final int _deleteMode;

	JbdbReference(JbdbConnection connection, String tableName,
			String columnName, int updateMode, int deleteMode) {
		_connection = connection;
		_tableName = tableName;
		_columnName = columnName;
		_updateMode = updateMode;
		_deleteMode = deleteMode;
	}

	public JbdbColumn getReferenceColumn() throws SQLException {
		return (JbdbColumn) new SQLCommand(_connection) {
			public Object runObject() throws SQLException, IOException {
				return _connection.getTable(_tableName).getColumn(_columnName);
			}
		}.executeObject();
	}

	public int getUpdateMode() throws SQLException {
		return _updateMode;
	}

	public int getDeleteMode() throws SQLException {
		return _deleteMode;
	}
}
