package com.garrarix.jbdb;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;

/**
 * Opens the Jbdb API once for all tests; the process is the stand-in that BSE_BIN points at.
 */
abstract class JbdbTestCase
{
    private static boolean sm_opened = false;

    @BeforeClass
    public static void openApi()
    {
        if (!sm_opened)
        {
            assertTrue(Jbdb.GetReason(), Jbdb.bdbinitapi(""));
            sm_opened = true;
        }
    }

    static int startSession()
    {
        int session = Jbdb.bdbstartsession("test");
        // A negative id means failure, and the reason becomes the assertion message.
        assertTrue(Jbdb.GetReason(), session >= 0);
        return session;
    }

    /** Prepares and executes sql; the statement stays open. */
    static int execute(int session, String sql)
    {
        int statement = Jbdb.StatementCreate();
        assertTrue(Jbdb.GetReason(), Jbdb.StatementPrepare(statement, sql, session));
        assertTrue(Jbdb.GetReason(), Jbdb.StatementExecute(statement, 0));
        return statement;
    }

    static void run(int session, String sql)
    {
        // execute leaves its statement open; run closes it again.
        assertTrue(Jbdb.GetReason(), Jbdb.StatementClose(execute(session, sql)));
    }
}
