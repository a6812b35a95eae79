/*
 * Lets library calls run as small subclasses whose result type is chosen by the execute method
 * called. Each execute method passes a kind code to perform, which dispatches to the matching run
 * method under the entry point's lock and unboxes the result.
 */
package com.garrarix.jbdb;

import java.io.IOException;
import java.sql.SQLException;

/**
 * One command against an entry point. A subclass overrides the run method that matches the execute
 * method it calls; the execute method runs it while holding the entry point's synchronization
 * object, and any failure other than an SQLException is turned into one.
 */
abstract class SQLCommand
{
   /**
    * Supplies the lock that all commands on one entry point share, and the text that describes
    * their failures.
    */
   public interface EntryPoint
   {
      Object getSynchronizationObject();

      String getEntryPointDescription();
   }

   private static final int VOID = 0;
   private static final int INT = 1;
   private static final int BOOLEAN = 2;
   private static final int STRING = 3;
   private static final int OBJECT = 4;

   private final EntryPoint _entryPoint;

   public SQLCommand(EntryPoint entryPoint)
   {
      _entryPoint = entryPoint;
   }

   /**
    * Each run method throws UnsupportedOperationException unless it is overridden, so calling an
    * execute method whose run method the subclass lacks also ends in an SQLException from perform.
    */
   public void run() throws SQLException, IOException, InterruptedException
   {
      throw new UnsupportedOperationException("run");
   }

   public int runInt() throws SQLException, IOException, InterruptedException
   {
      throw new UnsupportedOperationException("runInt");
   }

   public boolean runBoolean() throws SQLException, IOException, InterruptedException
   {
      throw new UnsupportedOperationException("runBoolean");
   }

   public String runString() throws SQLException, IOException, InterruptedException
   {
      throw new UnsupportedOperationException("runString");
   }

   public Object runObject() throws SQLException, IOException, InterruptedException
   {
      throw new UnsupportedOperationException("runObject");
   }

   public final void execute() throws SQLException
   {
      perform(VOID);
   }

   public final int executeInt() throws SQLException
   {
      return ((Integer)perform(INT)).intValue();
   }

   public final boolean executeBoolean() throws SQLException
   {
      return ((Boolean)perform(BOOLEAN)).booleanValue();
   }

   public final String executeString() throws SQLException
   {
      return (String)perform(STRING);
   }

   public final Object executeObject() throws SQLException
   {
      return perform(OBJECT);
   }

   private Object perform(int kind) throws SQLException
   {
      // Java monitors are reentrant, so a command may run another command on the same entry point
      // from inside its run method without deadlock.
      synchronized( _entryPoint.getSynchronizationObject() )
      {
         try
         {
            switch( kind )
            {
               case INT:
                  return new Integer(runInt());
               case BOOLEAN:
                  return Boolean.valueOf(runBoolean());
               case STRING:
                  return runString();
               case OBJECT:
                  return runObject();
               default:
                  run();
                  return null;
            }
         }
         catch( SQLException e )
         {
            // An SQLException passes through unchanged, and an Error is caught by neither clause.
            throw e;
         }
         catch( Exception e )
         {
            String description = _entryPoint.getEntryPointDescription();
            throw Util.ToSQLException(description == null ? "command failed" : description, e);
         }
      }
   }
}
