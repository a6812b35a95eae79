/*
 * Describes one column of a JbdbTable by name, number and combined flag, and fetches its children
 * and reference from the table's connection on demand. getChildren and getReference each send a
 * request built from the table name and column number, then flush it. They check that the reply
 * echoes the two request letters and read the payload only when no SQL exception was received.
 * They then read the end of the response, all inside an SQLCommand run through executeObject.
 * Columns whose names start with "_index" are index columns, with the index number after the
 * prefix.
 */
package com.garrarix.jbdb;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class JbdbColumn
{
    private final JbdbTable _table;
    private final String    _name;
    private final int       _number;
    private final boolean   _isCombined;

    JbdbColumn(JbdbTable _table, String _name, int _number, boolean _isCombined)
    {
        this._table      = _table     ;
        this._name       = _name      ;
        this._number     = _number    ;
        this._isCombined = _isCombined;  

        try
        {
            // isIndex and isCombined declare SQLException although their bodies here cannot throw,
            // so the try is needed to compile; the assertion requires every index column to be
            // combined.
            assert(!isIndex() || isCombined());
        }
        catch (SQLException e) 
        {
            assert(false);
        }
    }

    public String getBaseName()
    {
        return _name;
    }

    public JbdbTable getTable()
    {
        return _table;
    }

    public boolean isCombined()
    throws SQLException
    {                       
        return _isCombined;
    }

    public boolean isIndex()
    throws SQLException
    {
        // Any name with this prefix counts, e.g. "_index2".
        return _name.startsWith("_index");
    }

    public boolean isPrimaryIndex()
    throws SQLException
    {
        return _name.equals("_index1");
    }

    public JbdbColumn[] getChildren()
    throws SQLException
    {
		// A plain column returns itself as its only child, and no request is sent.
		if (!isCombined())
			return new JbdbColumn[] { this };

		final JbdbConnection connection = _table.getConnection();
		return (JbdbColumn[]) new SQLCommand(connection)
		{
			public Object runObject()
			throws SQLException, IOException
			{
				connection.sendRequestName('R');
				connection.sendRequestName('C');
				connection.sendString(_table.getName());
				connection.sendComma();
				connection.sendInt(_number);
				connection.sendEndOfRequest();

				// Flushes so the request is sent before the blocking reads of the reply.
				connection.flush();

				connection.receiveCheckByte('R');
				connection.receiveCheckByte('C');

				List list = new ArrayList();
				// List parts are read only when no SQL exception arrived, and each name is
				// resolved through this column's table, so children belong to the same table.
				if (connection.receiveSQLException() == null)
					while (connection.receiveListPart())
					{
						String name = connection.receiveTypedString();
						list.add(_table.getColumn(name));
					}

				// Read in both cases, whether or not an SQL exception came first.
				connection.receiveEndOfResponse();

				JbdbColumn columns[] = new JbdbColumn[list.size()];
				list.toArray(columns);
                return columns;
			}
		}.executeObject();
    }

    public JbdbReference getReference()
    throws SQLException
    {
		final JbdbConnection connection = _table.getConnection();
		return (JbdbReference) new SQLCommand(connection)
		{
			public Object runObject()
			throws SQLException, IOException
			{
				connection.sendRequestName('R');
				connection.sendRequestName('R');
				connection.sendString(_table.getName());
                connection.sendComma();
				connection.sendInt(_number);
                connection.sendEndOfRequest();

                connection.flush();

                connection.receiveCheckByte('R');
                connection.receiveCheckByte('R');             

				JbdbReference reference = null;
				if (connection.receiveSQLException() == null)
					if (connection.receiveOptional())
					{
                        String referenceTableName = connection.receiveTypedString();
						connection.receiveCheckComma();
                        String referenceColumnName = connection.receiveTypedString();                    
                        connection.receiveCheckComma();
						int updateMode = connection.receiveTypedInt();
                        connection.receiveCheckComma();
						int deleteMode = connection.receiveTypedInt();
						reference = new JbdbReference(connection, referenceTableName, referenceColumnName, updateMode, deleteMode);
					}
				connection.receiveEndOfResponse();
                return reference;
			}
		}.executeObject();
    }

    int getIndexNr()
    throws SQLException
    {
        // "_index3" gives 3 and a non-index column gives 0; a suffix that is not a number makes
        // parseInt throw NumberFormatException.
        return isIndex() ? Integer.parseInt(_name.substring("_index".length())) : 0;
    }

   

    String getFullName()
    {
        // Table "ORDERS" and base name "ID" give "ORDERS.ID", the form Jbdb splits at the first
        // dot.
        return getTable().getName() + "." + getBaseName();
    }
}
