/*
 * Checks the static Jbdb calls against a running server: opening the API, logon, sessions, version
 * facts and how the last error is reported. After each test, restoreDatabase re-creates the
 * database singleton.
 */
package com.garrarix.jbdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class ApiTest extends JbdbTestCase
{
    /**
     * The version text the server reports; GetVersion must give it both with and without an open
     * connection.
     */
    private static final String VERSION = "jbdb6.2 stand-in on H2";

    @After
    public void restoreDatabase()
    {
        // A new process factory and database mean that a home directory set by one test does not
        // reach the next.
        JbdbDatabase.initialize(new OSProcessFactory());
    }

    @Test
    public void initStartsProcessAndShakesHands()
    {
        assertTrue(Jbdb.bdbinitapi(""));
        assertEquals("", Jbdb.GetReason());
        assertTrue(Jbdb.bdblogon("user"));
        assertTrue(Jbdb.bdblogoff());
        assertEquals(VERSION, Jbdb.GetVersion());
    }

    @Test
    public void initFailsWithoutProcessBinary() throws Exception
    {
        // An empty temporary home has no bin/jbdb6.2, so starting the server must fail, and the
        // reason must name that path.
        File home = Files.createTempDirectory("jbdbhome").toFile();
        JbdbDatabase.initialize(new OSProcessFactory());
        JbdbDatabase.getSingleton().setJbdbHome(home.getPath());
        assertFalse(Jbdb.bdbinitapi(""));
        assertTrue(Jbdb.GetReason(), Jbdb.GetReason().startsWith("could not create connection; "));
        assertTrue(Jbdb.GetReason(), Jbdb.GetReason().contains(home.getPath() + "/bin/jbdb6.2"));
    }

    @Test
    public void sessionsStartAndStop()
    {
        int plain = Jbdb.bdbstartsession("ds");
        int withOptions = Jbdb.bdbstartsessionwithoptions("ds", "opt");
        assertTrue(plain >= 0);
        assertTrue(withOptions >= 0 && withOptions != plain);
        assertTrue(Jbdb.bdbstopsession(plain));
        assertTrue(Jbdb.bdbstopsession(withOptions));
        // Stopping a session a second time throws JbdbAPIException instead of returning false, and
        // the message carries the session id.
        try
        {
            Jbdb.bdbstopsession(plain);
            throw new AssertionError("a stopped session was stopped again");
        }
        catch (JbdbAPIException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("session id " + plain + ": session does not exist"));
        }
    }

    @Test
    public void sessionWithEmptyDatasetFails()
    {
        // An empty dataset name gives -1, and the reason carries the server's refusal.
        assertEquals(-1, Jbdb.bdbstartsession(""));
        assertTrue(Jbdb.GetReason(), Jbdb.GetReason().contains("dataset name is empty"));
    }

    @Test
    public void serverFacts()
    {
        assertEquals(VERSION, Jbdb.GetVersion());
        assertEquals('2', Jbdb.GetLanguage());
        assertEquals("jbdb", Jbdb.GetPackageCombination());
        // No connection is open in a new database, so a temporary process answers.
        JbdbDatabase.initialize(new OSProcessFactory());
        assertEquals(VERSION, Jbdb.GetVersion());
        assertEquals("", Jbdb.GetReason());
    }

    @Test
    public void errorsDescribeLastCallOnly()
    {
        int session = startSession();
        int statement = Jbdb.StatementCreate();
        // A syntax error fills the reason, the SQL state and the vendor code; the StatementClose
        // that follows succeeds and clears all three.
        assertFalse(Jbdb.StatementPrepare(statement, "select from where", session));
        assertTrue(Jbdb.GetReason(), Jbdb.GetReason().startsWith("Syntax error in SQL statement"));
        assertEquals("42001", Jbdb.GetSQLState());
        assertEquals(42001, Jbdb.GetVendorCode());
        assertTrue(Jbdb.StatementClose(statement));
        assertEquals("", Jbdb.GetReason());
        assertEquals("", Jbdb.GetSQLState());
        assertEquals(0, Jbdb.GetVendorCode());
        assertTrue(Jbdb.bdbstopsession(session));
    }
}
