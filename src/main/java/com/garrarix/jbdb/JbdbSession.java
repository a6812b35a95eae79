/*
 * Represents a session on one connection: the constructor asks the process through the
 * connection's request protocol to open a dataset and keeps the number it returns, which is
 * separate from the client-side id. Statements created through it are kept in its own map and in
 * the database's registry under one shared id. stop tears down in order: destroy every statement,
 * drop the session from both registries, then send request '$' with the process number and read
 * the reply. printObjectTree prints its statement ids in ascending order.
 */
package com.garrarix.jbdb;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

class JbdbSession implements SQLCommand.EntryPoint
{
   private final JbdbConnection _connection;
   private final int _id;
   /**
    * Process-side number, sent back in the '$' request; distinct from _id.
    */
   private final int _nr;
   /**
    * Statement id (as Integer) to JbdbStatement.
    */
   private final Map _statements = new HashMap();

   public final void printObjectTree()
   {
      Iterator keys = _statements.keySet().iterator();
      SortedSet sortedKeys = new TreeSet();

      while( keys.hasNext() )
      {
         sortedKeys.add(keys.next());
      }

      keys = sortedKeys.iterator();

      while( keys.hasNext() )
      {
         Integer keyobj = (Integer)keys.next();
         JbdbStatement statement = (JbdbStatement)_statements.get(keyobj);
         System.out.println("      stmt id: " + statement.getId());
      }

   }

   /**
    * Sends request 'S' with dataset name and options and reads the reply in a fixed order: check
    * byte, optional error, number, end marker. If the process reports an error, _nr becomes -1 and
    * receiveEndOfResponse throws that error, so no session is made.
    */
   public JbdbSession(int id, JbdbConnection connection, String dataSetName, String options) throws SQLException, IOException
   {
      _id = id;
      _connection = connection;
      _connection.sendRequestName('S');
      _connection.sendString(dataSetName);
      _connection.sendComma();
      _connection.sendString(options);
      _connection.sendEndOfRequest();
      _connection.flush();
      _connection.receiveCheckByte('S');
      if( _connection.receiveSQLException() == null )
      {
         _nr = _connection.receiveTypedInt();
      }
      else
      {
         _nr = -1;
      }

      _connection.receiveEndOfResponse();
   }

   public void stop() throws SQLException, IOException
   {
      // Works on a copied array, so the loop does not depend on changes to _statements while
      // statements are destroyed; each failure is swallowed so the remaining statements and the
      // session teardown still run.
      Object[] allStatements = _statements.values().toArray();

      for( int i = 0; i < allStatements.length; ++i )
      {
         JbdbStatement statement = (JbdbStatement)allStatements[i];

         try
         {
            statement.destroy();
         }
         catch( Exception ignored )
         {
         }
      }

      // Both local registries drop the session before the process is asked, so the id is gone even
      // if the '$' exchange throws.
      JbdbDatabase.getSingleton().unlinkJbdbObject(getId());
      _connection.unlinkSession(getId());
      _connection.sendRequestName('$');
      _connection.sendInt(getNr());
      _connection.sendEndOfRequest();
      _connection.flush();
      // The reply is read in the same order as in the constructor: check byte, optional error, end
      // marker.
      _connection.receiveCheckByte('$');
      if( _connection.receiveSQLException() == null )
      {
      }

      _connection.receiveEndOfResponse();
   }

   public int createStatement() throws SQLException
   {
      // The id comes from the database's shared counter, the same one connections and other
      // statements use.
      int statementId = JbdbDatabase.getSingleton().getNextId();
      JbdbStatement statement = new JbdbStatement(this, statementId);
      _statements.put(new Integer(statementId), statement);
      JbdbDatabase.getSingleton().addJbdbObject(statementId, statement);
      return statementId;
   }

   public void unlinkStatement(int statementId)
   {
      _statements.remove(new Integer(statementId));
   }

   public JbdbConnection getConnection()
   {
      return _connection;
   }

   /**
    * Returns the connection, so all sessions of one connection report one shared object.
    */
   public Object getSynchronizationObject()
   {
      return getConnection();
   }

   public int getId()
   {
      return _id;
   }

   public int getNr()
   {
      return _nr;
   }

   public String getEntryPointDescription()
   {
      return "session id " + _id;
   }
}
