/*
 * Acts as the process-wide registry and command front end: a lazily made singleton starts database
 * processes through a JbdbProcessFactory, keeps open connections in one map and statements and
 * sessions in another, and hands out integer ids from one counter so callers address objects by
 * number. Most public calls look up their target by id, wrap the work in an anonymous SQLCommand
 * built with that target or the database itself as entry point, and run it with the matching
 * execute variant. Unknown ids become a JbdbAPIException through apiError, which logs through the
 * singleton's logger first. The print methods dump the maps to standard output in ascending id
 * order.
 */
package com.garrarix.jbdb;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class JbdbDatabase implements SQLCommand.EntryPoint
{
   /**
    * One do-nothing logger shared by all instances; setLogger installs it in place of null, so
    * _logger can be called without a null check.
    */
   private static final JbdbLogger NULL_LOGGER = new JbdbNullLogger();
   /**
    * Default logger, used until setLogger replaces it.
    */
   private JbdbLogger _logger = new JbdbStdLogger();
   private static volatile JbdbDatabase _Singleton = null;
   /**
    * Used by createConnection to start each process, which is handed its new id; setJbdbHome also
    * writes to it.
    */
   private final JbdbProcessFactory _processFactory;
   /**
    * Counter behind getNextId; connections and statements both draw from it, so until the int
    * wraps no two of them get the same id. The first id handed out is 0.
    */
   private int _nextId = 0;
   /**
    * Connection id (as Integer) to JbdbConnection; an entry is added only after its process has
    * started and initialized.
    */
   private final Map _connections = Collections.synchronizedMap(new HashMap());
   /**
    * Id (as Integer) to statement and session objects; getStatement and getSession read from it
    * and cast to the type they expect.
    */
   private final Map _jbdbObjects = Collections.synchronizedMap(new HashMap());

   public JbdbLogger getLogger()
   {
      return _logger;
   }

   public void setLogger(JbdbLogger logger)
   {
      _logger = logger == null ? NULL_LOGGER : logger;
   }

   /**
    * Double-checked lazy creation. The field is volatile, so the unsynchronized fast path sees
    * only a fully constructed instance; initialize replaces any existing instance outright.
    */
   public static JbdbDatabase getSingleton()
   {
      if( _Singleton != null )
      {
         return _Singleton;
      }
      else
      {
         synchronized( JbdbDatabase.class )
         {
            if( _Singleton == null )
            {
               initialize(new OSProcessFactory());
            }

            return _Singleton;
         }
      }
   }

   public static void initialize(JbdbProcessFactory processFactory)
   {
      _Singleton = new JbdbDatabase(processFactory);
   }

   /**
    * Returns the current value and then increments it, e.g. 0, 1, 2 on three calls; the class lock
    * gives concurrent callers distinct values.
    */
   public int getNextId()
   {
      synchronized( JbdbDatabase.class )
      {
         return _nextId++;
      }
   }

   public final void addJbdbObject(int id, Object jbdbObject)
   {
      // A second add with the same id replaces the earlier object.
      _jbdbObjects.put(new Integer(id), jbdbObject);
   }

   public final void unlinkJbdbObject(int id)
   {
      _jbdbObjects.remove(new Integer(id));
   }

   /**
    * Integer keys compare by value, so this removes the same entry as the int overload without
    * boxing again.
    */
   public final void unlinkJbdbObject(Integer id)
   {
      _jbdbObjects.remove(id);
   }

   /**
    * Public, so an instance can be built with any factory without touching the singleton;
    * initialize does the same and stores the result as the singleton.
    */
   public JbdbDatabase(JbdbProcessFactory processFactory)
   {
      _processFactory = processFactory;
   }

   /**
    * Takes a connection object rather than an id, and runs the table lookup as a command with the
    * database as entry point.
    */
   public JbdbTable getJbdb1Table(final JbdbConnection jbdb1Connection, final String tableName) throws SQLException
   {
      return (JbdbTable)(new SQLCommand(this)
      {
         public Object runObject() throws SQLException, IOException
         {
            return jbdb1Connection.getTable(tableName);
         }
      }).executeObject();
   }

   /**
    * Same work as createSession(int, ...) but with a connection object and the database as entry
    * point; the returned int is whatever the connection's createSession returns.
    */
   public int createJbdb1Session(final JbdbConnection jbdb1Connection, final String sessionName, final String sessionOptions) throws SQLException
   {
      return (new SQLCommand(this)
      {
         public int runInt() throws SQLException, IOException
         {
            return createSession(jbdb1Connection, sessionName, sessionOptions);
         }
      }).executeInt();
   }

   /**
    * The statement is bound straight to the connection, not to a session, and is registered only
    * in _jbdbObjects, so later calls reach it by the returned id.
    */
   public int createJBDB1Statement(final JbdbConnection jbdb1Connection) throws SQLException
   {
      return (new SQLCommand(this)
      {
         public int runInt() throws SQLException, IOException
         {
            int statementId = getNextId();
            JbdbStatement jbdbStatement = new JbdbStatement(jbdb1Connection, statementId);
            addJbdbObject(statementId, jbdbStatement);
            return statementId;
         }
      }).executeInt();
   }

   public String getJbdb1ProcessPackageCombination(final JbdbConnection jbdb1Connection) throws SQLException
   {
      return (new SQLCommand(this)
      {
         public String runString() throws SQLException, IOException
         {
            return jbdb1Connection.getPackageCombination();
         }
      }).executeString();
   }

   /**
    * Returns the language as the integer code the connection reports.
    */
   public int getJbdb1ProcessLanguage(final JbdbConnection jbdb1Connection) throws SQLException
   {
      return (new SQLCommand(this)
      {
         public int runInt() throws SQLException, IOException
         {
            return jbdb1Connection.getLanguage();
         }
      }).executeInt();
   }


   /**
    * Registration comes last: if exec or initialize fails, no entry is left in _connections,
    * though the id is already used up. IOException is wrapped into SQLException; an SQLException
    * from initialize passes through unchanged.
    */
   private JbdbConnection createConnection() throws SQLException
   {
      try
      {
         int id = getNextId();
         JbdbConnection newConnection = _processFactory.exec(id);
         newConnection.initialize();
         _connections.put(new Integer(id), newConnection);
         return newConnection;
      }
      catch(IOException e)
      {
         throw Util.ToSQLException("could not create connection", e);
      }
   }

   /**
    * apiError always throws, so this never returns null; for id 5 an unknown id throws with the
    * message "connection id 5: connection does not exist".
    */
   public JbdbConnection getConnection(int id)
   {
      JbdbConnection connection = (JbdbConnection)_connections.get(new Integer(id));

      if( connection == null )
      {
         apiError("connection id " + id + ": connection does not exist");
      }

      return connection;
   }

   /**
    * Starts a connection with empty init options outside any SQLCommand and registers a JVM
    * shutdown hook that exits its process; each call adds one more hook, which keeps the
    * connection reference until the JVM ends.
    */
   public JbdbConnection createJbdb1Connection() throws SQLException
   {
      final JbdbConnection jbdb1Connection = createConnection();
      jbdb1Connection.init("");
      Runtime.getRuntime().addShutdownHook(new Thread()
      {
         public void run()
         {
            try
            {
               // Locks the connection so the exit does not interleave with other code
               // synchronizing on the same object.
               synchronized( jbdb1Connection )
               {
                  jbdb1Connection.exit();
               }
            }
            catch( Exception e )
            {
               // Failures are reported twice, to the logger and to standard error with the stack
               // trace, and then swallowed so the hook finishes.
               _logger.logError("Could not stop process at JVM shutdown.");
               System.err.println("Could not stop process at JVM shutdown.");
               e.printStackTrace();
            }
         }
      });
      return jbdb1Connection;
   }

   /**
    * Returns only the id; callers pass it back to getConnection, connectionClose, createSession
    * and the other id-based calls.
    */
   public int createConnection(String connectOptions) throws SQLException
   {
      JbdbConnection newConnection = createConnection();
      newConnection.init(connectOptions);
      return newConnection.getId();
   }

   /**
    * getConnection runs before the command is built, so an unknown id throws without any command
    * being run.
    */
   public void connectionClose(final int connectionId) throws SQLException
   {
      final JbdbConnection connection = getConnection(connectionId);
      (new SQLCommand(connection)
      {
         public void run() throws SQLException, IOException, InterruptedException
         {
            // The map entry goes first, so even if exit fails the id no longer resolves.
            _connections.remove(new Integer(connectionId));
            connection.exit();
         }
      }).execute();
   }

   /**
    * As with getConnection, a missing id never yields null because apiError throws.
    */
   private JbdbSession getSession(int sessionId)
   {
      JbdbSession session = (JbdbSession)_jbdbObjects.get(new Integer(sessionId));

      if( session == null )
      {
         apiError("session id " + sessionId + ": session does not exist");
      }

      return session;
   }

   private int createSession(JbdbConnection connection, String sessionName, String sessionOptions) throws SQLException, IOException
   {
      return connection.createSession(sessionName, sessionOptions);
   }

   /**
    * Resolves the id first; the private overload taking the connection object does the actual
    * work.
    */
   public int createSession(int connectionId, final String sessionName, final String sessionOptions) throws SQLException
   {
      final JbdbConnection connection = getConnection(connectionId);
      return (new SQLCommand(connection)
      {
         public int runInt() throws SQLException, IOException
         {
            return createSession(connection, sessionName, sessionOptions);
         }
      }).executeInt();
   }

   /**
    * The session is its own entry point here; its stop destroys its statements and removes it from
    * both registries.
    */
   public void stopSession(int sessionId) throws SQLException
   {
      final JbdbSession session = getSession(sessionId);
      (new SQLCommand(session)
      {
         public void run() throws SQLException, IOException
         {
            session.stop();
         }
      }).execute();
   }

   /**
    * The session registers the new statement both in its own map and in _jbdbObjects, and returns
    * its id.
    */
   public int createStatement(int sessionId) throws SQLException
   {
      final JbdbSession session = getSession(sessionId);
      return (new SQLCommand(session)
      {
         public int runInt() throws SQLException, IOException
         {
            return session.createStatement();
         }
      }).executeInt();
   }

   /**
    * A missing id throws through the statement-specific apiError overload, which adds the id to
    * the message.
    */
   private JbdbStatement getStatement(int statementId)
   {
      JbdbStatement statement = (JbdbStatement)_jbdbObjects.get(new Integer(statementId));

      if( statement == null )
      {
         apiError("statement does not exist", statementId);
      }

      return statement;
   }

   /**
    * The session is looked up inside the command and attached before prepare, so a bad session id
    * fails before any text is prepared.
    */
   public void prepareJbdb1Statement(int statementId, final String statementText, final int sessionId) throws SQLException
   {
      final JbdbStatement statement = getStatement(statementId);
      (new SQLCommand(statement)
      {
         public void run() throws SQLException, IOException
         {
            statement.jbdb1SetSession(getSession(sessionId));
            statement.prepare(statementText);
         }
      }).execute();
   }

   /**
    * Prepares with whatever session the statement already has; none is attached here.
    */
   public void prepareStatement(int statementId, final String statementText) throws SQLException
   {
      final JbdbStatement statement = getStatement(statementId);
      (new SQLCommand(statement)
      {
         public void run() throws SQLException, IOException
         {
            statement.prepare(statementText);
         }
      }).execute();
   }

   /**
    * maxFetch is passed to the statement unchanged.
    */
   public void executeStatement(int statementId, final int maxFetch) throws SQLException
   {
      final JbdbStatement statement = getStatement(statementId);
      (new SQLCommand(statement)
      {
         public void run() throws SQLException, IOException
         {
            statement.execute(maxFetch);
         }
      }).execute();
   }

   public void destroyStatement(int statementId) throws SQLException
   {
      final JbdbStatement statement = getStatement(statementId);
      (new SQLCommand(statement)
      {
         public void run() throws SQLException, IOException
         {
            statement.destroy();
         }
      }).execute();
   }

   /**
    * Forwarded to the factory that createConnection uses to start processes; connections already
    * open are not touched by this method.
    */
   public void setJbdbHome(String jbdbHome)
   {
      _processFactory.setHomeDirectory(jbdbHome);
   }

   /**
    * With no open connection a temporary process is started just to ask for the version and is
    * then exited, also when the question fails. It goes through createConnection, so it is taken
    * out of _connections again. Otherwise an arbitrary existing connection answers.
    */
   public String getPortingSetVersion() throws SQLException
   {
      return (new SQLCommand(this)
      {
         public String runString() throws SQLException, IOException, InterruptedException
         {
            if( _connections.isEmpty() )
            {
               JbdbConnection connection = createConnection();
               try
               {
                  return connection.getPortingSetVersion();
               }
               finally
               {
                  _connections.remove(new Integer(connection.getId()));
                  connection.exit();
               }
            }
            else
            {
               return ((JbdbConnection)_connections.values().iterator().next()).getPortingSetVersion();
            }
         }
      }).executeString();
   }

   /**
    * timeOutSeconds is passed through unchanged; any range rules belong to the statement.
    */
   public void setQueryTimeOut(int statementId, final int timeOutSeconds) throws SQLException
   {
      final JbdbStatement statement = getStatement(statementId);
      (new SQLCommand(statement)
      {
         public void run() throws SQLException, IOException
         {
            statement.setTimeOut(timeOutSeconds);
         }
      }).execute();
   }

   /**
    * Values travel as strings; parameterNumber is forwarded as given.
    */
   public void statementBindParameter(int statementId, final int parameterNumber, final String parameterValue) throws SQLException
   {
      final JbdbStatement statement = getStatement(statementId);
      (new SQLCommand(statement)
      {
         public void run() throws SQLException, IOException
         {
            statement.bindParameter(parameterNumber, parameterValue);
         }
      }).execute();
   }

   /**
    * Returns the statement's fetch result as the command's boolean.
    */
   public boolean fetchOnStatement(int statementId) throws SQLException
   {
      final JbdbStatement statement = getStatement(statementId);
      return (new SQLCommand(statement)
      {
         public boolean runBoolean() throws SQLException, IOException
         {
            return statement.fetch();
         }
      }).executeBoolean();
   }

   /**
    * Reads from the row object getCurrentRow returns at call time; this method does no fetch of
    * its own.
    */
   public String getColumnValue(int statementId, final int column) throws SQLException
   {
      final JbdbStatement statement = getStatement(statementId);
      return (new SQLCommand(statement)
      {
         public String runString() throws SQLException, IOException
         {
            return statement.getCurrentRow().getColumnAsString(column);
         }
      }).executeString();
   }

   /**
    * Like getColumnValue, but selects one element of an array column by its index.
    */
   public String getColumnArrayValue(int statementId, final int column, final int element) throws SQLException
   {
      final JbdbStatement statement = getStatement(statementId);
      return (new SQLCommand(statement)
      {
         public String runString() throws SQLException, IOException
         {
            return statement.getCurrentRow().getColumnElementAsString(column, element);
         }
      }).executeString();
   }

   /**
    * Asks the column object whether it is null instead of reading its string value.
    */
   public boolean getColumnValueIsNull(int statementId, final int column) throws SQLException
   {
      final JbdbStatement statement = getStatement(statementId);
      return (new SQLCommand(statement)
      {
         public boolean runBoolean() throws SQLException, IOException
         {
            return statement.getCurrentRow().getColumn(column).isNull();
         }
      }).executeBoolean();
   }

   public boolean getColumnArrayValueIsNull(int statementId, final int column, final int element) throws SQLException
   {
      final JbdbStatement statement = getStatement(statementId);
      return (new SQLCommand(statement)
      {
         public boolean runBoolean() throws SQLException, IOException
         {
            return statement.getCurrentRow().getColumnElement(column, element).isNull();
         }
      }).executeBoolean();
   }

   /**
    * Delegates to the statement's breek method under a command, like the other statement calls.
    */
   public void breakStatement(int statementId) throws SQLException
   {
      final JbdbStatement statement = getStatement(statementId);
      (new SQLCommand(statement)
      {
         public void run() throws SQLException, IOException
         {
            statement.breek();
         }
      }).execute();
   }

   /**
    * Declared void but always throws; the log goes through the singleton's logger, and
    * getSingleton creates an instance if none exists yet.
    */
   public static void apiError(String description) throws JbdbAPIException
   {
      getSingleton()._logger.logError(description);
      throw new JbdbAPIException(description, null);
   }

   /**
    * The logged text and the exception description differ: for id 7 the log reads "statement does
    * not exist, unknown statement id 7", while setDescription makes the description "unknown
    * statement id 7".
    */
   public static void apiError(String description, int statementId) throws JbdbAPIException
   {
      getSingleton()._logger.logError(description + ", unknown statement id " + statementId);
      JbdbAPIException e = new JbdbAPIException(description, null);
      e.setDescription("unknown statement id " + statementId);
      throw e;
   }

   /**
    * Unlike getJbdb1Table, the id is resolved inside the command, so an unknown connection id
    * throws from within its execution.
    */
   public JbdbTable connectionGetTable(final int connectionId, final String tableName) throws SQLException
   {
      return (JbdbTable)(new SQLCommand(this)
      {
         public Object runObject() throws SQLException, IOException, InterruptedException
         {
            return getConnection(connectionId).getTable(tableName);
         }
      }).executeObject();
   }

   public int statementGetNumParameters(int statementId) throws SQLException
   {
      final JbdbStatement statement = getStatement(statementId);
      return (new SQLCommand(statement)
      {
         public int runInt() throws SQLException, IOException
         {
            return statement.getMetadata().getNumParameters();
         }
      }).executeInt();
   }

   /**
    * The parameter's type is returned as the integer code toJbdbType yields.
    */
   public int statementGetParameterType(int statementId, final int param) throws SQLException
   {
      final JbdbStatement statement = getStatement(statementId);
      return (new SQLCommand(statement)
      {
         public int runInt() throws SQLException, IOException
         {
            return statement.getMetadata().getParameter(param).getType().toJbdbType();
         }
      }).executeInt();
   }

   public int statementGetNumResultCols(int statementId) throws SQLException
   {
      final JbdbStatement statement = getStatement(statementId);
      return (new SQLCommand(statement)
      {
         public int runInt() throws SQLException, IOException
         {
            return statement.getMetadata().getNumResultColumns();
         }
      }).executeInt();
   }

   public int statementGetColumnDepth(int statementId, final int colNum) throws SQLException
   {
      final JbdbStatement statement  = getStatement(statementId);
      return (new SQLCommand(statement)
      {
         public int runInt() throws SQLException, IOException
         {
            return statement.getMetadata().getColumn(colNum).getDepth();
         }
      }).executeInt();
   }

   public String statementGetColumnName(int statementId, final int colNum) throws SQLException
   {
      final JbdbStatement statement = getStatement(statementId);
      return (new SQLCommand(statement)
      {
         public String runString() throws SQLException, IOException
         {
            return statement.getMetadata().getColumn(colNum).getName();
         }
      }).executeString();
   }

   /**
    * Same type conversion as statementGetParameterType, applied to a result column.
    */
   public int statementGetColumnType(int statementId, final int colNum) throws SQLException
   {
      final JbdbStatement statement = getStatement(statementId);
      return (new SQLCommand(statement)
      {
         public int runInt() throws SQLException, IOException
         {
            return statement.getMetadata().getColumn(colNum).getType().toJbdbType();
         }
      }).executeInt();
   }

   /**
    * The length is the maximum length held by the column's type.
    */
   public int statementGetColumnLength(int statementId, final int colNum) throws SQLException
   {
      final JbdbStatement statement = getStatement(statementId);
      return (new SQLCommand(statement)
      {
         public int runInt() throws SQLException, IOException
         {
            return statement.getMetadata().getColumn(colNum).getType().getMaxLength();
         }
      }).executeInt();
   }

   /**
    * Nullability comes back as the int the column reports, not as a boolean.
    */
   public int statementGetColumnNullable(int statementId, final int colNum) throws SQLException
   {
      final JbdbStatement statement = getStatement(statementId);
      return (new SQLCommand(statement)
      {
         public int runInt() throws SQLException, IOException
         {
            return statement.getMetadata().getColumn(colNum).isNullable();
         }
      }).executeInt();
   }

   /**
    * Commands built with the database as entry point all report this same instance.
    */
   public Object getSynchronizationObject()
   {
      return this;
   }

   /**
    * Keys are copied into a TreeSet so ids print in ascending order; each object is labelled by
    * its runtime class, and one of none of the three classes prints only its id.
    */
   public final void printAllObjects()
   {
      System.out.println("All objects:");
      Iterator keys = _jbdbObjects.keySet().iterator();
      SortedSet sortedKeys = new TreeSet();

      while( keys.hasNext() )
      {
         sortedKeys.add(keys.next());
      }



      keys = sortedKeys.iterator();

      while( keys.hasNext() )
      {
         Integer key = (Integer)keys.next();
         System.out.print("  " + key + "  ");
         Object jbdbObject = _jbdbObjects.get(key);

         if( JbdbStatement.class.isInstance(jbdbObject) )
         {
            System.out.print("statement");
         }
         else if( JbdbSession.class.isInstance(jbdbObject) )
         {
            System.out.print("session");
         }
         else if( JbdbConnection.class.isInstance(jbdbObject) )
         {
            System.out.print("connection");
         }

         System.out.println("");
      }
   }

   /**
    * Walks _connections, not _jbdbObjects, in ascending id order, and leaves each connection to
    * print its own sessions and statements.
    */
   public final void printObjectTree()
   {
      System.out.println("Connections/sessions/statements:");
      Iterator keys = _connections.keySet().iterator();
      SortedSet sortedKeys = new TreeSet();

      while( keys.hasNext() )
      {
         sortedKeys.add(keys.next());
      }

      keys = sortedKeys.iterator();

      while( keys.hasNext() )
      {
         Integer keyobj = (Integer)keys.next();
         // Goes through getConnection, so an id removed after the keys were copied makes apiError
         // throw.
         JbdbConnection connection = getConnection(keyobj.intValue());
         System.out.println("  connection id: " + connection.getId());
         connection.printObjectTree();
      }
   }

   /**
    * The database gives no description of its own as entry point, unlike a session.
    */
   public String getEntryPointDescription()
   {
      return null;
   }

}
