/*
 * Drives JbdbDatabase directly by id against a live server. The tests build connections, sessions
 * and statements, read results and a table dictionary, print the object lists, format values from
 * two threads at once, send the server's error output to a logger and check the refusals for
 * unknown ids.
 */
package com.garrarix.jbdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The calls of JbdbDatabase that take connection, session and statement ids.
 */
public class ConnectionTest
{
    /**
     * JUnit makes a new instance for each test, so this field is read after the previous test's
     * restoreDatabase has run.
     */
    private final JbdbDatabase _db = JbdbDatabase.getSingleton();

    @After
    public void restoreDatabase()
    {
        JbdbDatabase.initialize(new OSProcessFactory());
    }

    @Test
    public void connectionSessionAndStatement() throws Exception
    {
        int connection = _db.createConnection("user");
        int session = _db.createSession(connection, "ds", "");
        int create = _db.createStatement(session);
        _db.prepareStatement(create, "create table cx (a integer primary key, b varchar(5))");
        _db.executeStatement(create, 0);
        // The dictionary puts the index before the plain columns: [0] is the primary key index
        // _index1 and [2] is b.
        JbdbTable table = _db.connectionGetTable(connection, "cx");
        assertEquals(1, table.getNumberOfIndexes());
        assertEquals("_index1", table.getColumns()[0].getBaseName());
        assertEquals("b", table.getColumns()[2].getBaseName());
        _db.destroyStatement(create);

        int select = _db.createStatement(session);
        // system_range(1, 2) gives the rows 1 and 2, read through the quoted column name X.
        _db.prepareStatement(select, "select \"X\" from system_range(1, 2)");
        _db.executeStatement(select, 0);
        assertTrue(_db.fetchOnStatement(select));
        assertEquals("1", _db.getColumnValue(select, 0));
        assertTrue(_db.fetchOnStatement(select));
        assertEquals("2", _db.getColumnValue(select, 0));
        // Values come back as strings; after 1 and 2, the third fetch returns false.
        assertFalse(_db.fetchOnStatement(select));

        String listed = printed(new Runnable()
        {
            public void run()
            {
                _db.printAllObjects();
                _db.printObjectTree();
            }
        });
        // printAllObjects lists each object as two spaces, its id, two spaces and its kind;
        // printObjectTree indents each level two spaces deeper, from connection to session to
        // statement.
        assertTrue(listed, listed.contains("  " + session + "  session\n"));
        assertTrue(listed, listed.contains("  " + select + "  statement\n"));
        assertTrue(listed, listed.contains("  connection id: " + connection + "\n    session id: " + session
                                           + "\n      stmt id: " + select + "\n"));

        // Stopping the session also removes its statement, which was never destroyed, from the
        // object list.
        _db.stopSession(session);
        assertFalse(printed(new Runnable()
        {
            public void run()
            {
                _db.printAllObjects();
            }
        }).contains("statement"));
        _db.connectionClose(connection);
        // Once the connection is closed, its id is refused.
        refused(connection, "connection id " + connection + ": connection does not exist");
    }

    @Test
    public void versionFromTemporaryProcessLeavesNoConnection() throws Exception
    {
        // With no connection open, the version comes from a temporary process; the tree printed
        // afterwards holds only its heading, so that process left no connection behind.
        JbdbDatabase.initialize(new OSProcessFactory());
        // Fetched again because initialize was called after this instance's field was set.
        final JbdbDatabase db = JbdbDatabase.getSingleton();
        assertEquals("jbdb6.2 stand-in on H2", db.getPortingSetVersion());
        assertEquals("Connections/sessions/statements:\n", printed(new Runnable()
        {
            public void run()
            {
                db.printObjectTree();
            }
        }));
    }

    @Test
    public void valuesFormattedOnTwoConnectionsAtOnce() throws Exception
    {
        // Each expected text is also the source of its SQL literal: substring(5, 24) of the
        // timestamp text is 2024-02-03 04:05:06, and substring(4, 14) of the date text is
        // 2024-02-03.
        final String[][] expected = { { "{ts '2024-02-03 04:05:06'}", "{d '2024-02-03'}" },
                                      { "{ts '1999-12-31 23:59:58'}", "{d '1999-12-31'}" } };
        final int[] statements = new int[2];
        int[] connections = new int[2];
        for (int i = 0; i < 2; i++)
        {
            connections[i] = _db.createConnection("");
            statements[i] = _db.createStatement(_db.createSession(connections[i], "ds", ""));
            _db.prepareStatement(statements[i], "select timestamp '" + expected[i][0].substring(5, 24) + "', date '"
                                                + expected[i][1].substring(4, 14) + "'");
            _db.executeStatement(statements[i], 0);
            assertTrue(_db.fetchOnStatement(statements[i]));
        }
        // Both threads add to it, so it is synchronized; any entry fails the test and also stops
        // both loops early.
        final List wrong = Collections.synchronizedList(new ArrayList());
        Thread[] threads = new Thread[2];
        for (int i = 0; i < 2; i++)
        {
            final int n = i;
            threads[i] = new Thread()
            {
                public void run()
                {
                    try
                    {
                        // Each thread rereads its own fetched row up to 20000 times while the
                        // other thread does the same on another connection, so any mix-up between
                        // the two connections' values shows up as a mismatch.
                        for (int k = 0; k < 20000 && wrong.isEmpty(); k++)
                        {
                            for (int column = 0; column < 2; column++)
                            {
                                String value = _db.getColumnValue(statements[n], column);
                                if (!value.equals(expected[n][column]))
                                {
                                    wrong.add(value);
                                }
                            }
                        }
                    }
                    catch (SQLException e)
                    {
                        wrong.add(e.getMessage());
                    }
                }
            };
            threads[i].start();
        }
        for (int i = 0; i < 2; i++)
        {
            // Each thread is joined before its connection is closed, so no read meets a closed
            // connection.
            threads[i].join();
            _db.connectionClose(connections[i]);
        }
        assertTrue(wrong.toString(), wrong.isEmpty());
    }

    @Test
    public void unknownIdsAreRefused()
    {
        refused(-5, "connection id -5: connection does not exist");
        try
        {
            _db.fetchOnStatement(-5);
            fail("statement -5 was found");
        }
        catch (Exception e)
        {
            // The class is compared exactly, so a subclass of JbdbAPIException would not pass.
            assertEquals(JbdbAPIException.class, e.getClass());
            assertEquals("Incorrect use of internal Jbdb API: unknown statement id -5: statement does not exist",
                         e.getMessage());
        }
    }

    @Test
    public void homeDirectoryAndServerLinesToLogger() throws Exception
    {
        File home = Files.createTempDirectory("jbdbhome").toFile();
        File bin = new File(home, "bin");
        assertTrue(bin.mkdir());
        File command = new File(bin, "jbdb6.2");
        // The script in the new home echoes its arguments to standard error and then runs the
        // server binary from BSE_BIN with the same arguments.
        Files.writeString(command.toPath(), "#!/bin/sh\necho \"started with $*\" >&2\nexec \""
                                            + System.getenv("BSE_BIN") + "/jbdb6.2\" \"$@\"\n");
        assertTrue(command.setExecutable(true));
        final List lines = new ArrayList();
        _db.setLogger(new JbdbLogger()
        {
            public void logError(String error)
            {
                lines.add(error);
            }

            public void logConnectionLine(int connectionId, String msg)
            {
                lines.add(connectionId + ": " + msg);
            }
        });
        // Set before createConnection so that the new connection's process starts from this home.
        _db.setJbdbHome(home.getPath());
        int connection = _db.createConnection("");
        _db.connectionClose(connection);
        // The line must arrive through logError, because it starts with CONN_ID and not with the
        // id and colon that logConnectionLine entries get here; it also shows that the process was
        // given the home with -h.
        String expected = "CONN_ID '" + connection + "', started with -h " + home.getPath();
        // Polls every 50 ms for up to 10 seconds, because the line may be logged after
        // connectionClose returns.
        for (long end = System.currentTimeMillis() + 10000; !lines.contains(expected); Thread.sleep(50))
        {
            assertTrue(lines.toString(), System.currentTimeMillis() < end);
        }
    }

    private void refused(int connection, String message)
    {
        try
        {
            _db.getConnection(connection);
            fail("connection " + connection + " was found");
        }
        catch (JbdbAPIException e)
        {
            assertEquals("Incorrect use of internal Jbdb API: " + message, e.getMessage());
        }
    }

    private static String printed(Runnable printing)
    {
        PrintStream stdout = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Standard output is swapped for an in-memory stream and restored in the finally block,
        // even when printing throws.
        System.setOut(new PrintStream(bytes, true));
        try
        {
            printing.run();
        }
        finally
        {
            System.setOut(stdout);
        }
        return bytes.toString();
    }
}
