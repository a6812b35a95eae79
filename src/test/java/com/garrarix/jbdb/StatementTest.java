/*
 * Exercises prepared statements through the static Jbdb calls on one session shared by the class:
 * binding and reading each value type, nulls, fetch batches, break, errors after fetched rows,
 * query time-outs and metadata. The tables vals and nums are made once, and only valuesOfEachType
 * inserts into vals.
 */
package com.garrarix.jbdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class StatementTest extends JbdbTestCase
{
    /**
     * Any three distinct numbers work; StatementFetch returns whichever of them matches a row, the
     * end or an error.
     */
    private static final int ROW = 10;
    private static final int END = 11;
    private static final int ERROR = 12;

    private static int sm_session;

    @BeforeClass
    public static void createTables()
    {
        sm_session = startSession();
        // Eleven columns, one for each kind of value the tests read back; n is kept for a null and
        // a is a three-element array.
        run(sm_session, "create table vals (c varchar(10) not null, i integer, b bigint, d double precision, dt date,"
                        + " ts timestamp, iv interval day, sv interval hour to second, r varbinary(4), n integer,"
                        + " a integer array[3])");
        run(sm_session, "create table nums (x integer)");
        run(sm_session, "insert into nums values (1), (2), (3), (4), (5)");
    }

    @AfterClass
    public static void stopSession()
    {
        assertTrue(Jbdb.bdbstopsession(sm_session));
    }

    @Test
    public void valuesOfEachType()
    {
        int insert = Jbdb.StatementCreate();
        // Seven placeholders, bound from index 0 to c, i, b, d, dt, ts and n; the interval, raw
        // and array values are written as literals.
        assertTrue(Jbdb.StatementPrepare(insert, "insert into vals values (?, ?, ?, ?, ?, ?, interval '3' day,"
                                                 + " interval '1:02:03' hour to second, X'01ff', ?, array[7, null, 9])", sm_session));
        String[] values = { "abc", "42", "5000000000", "1.5", "2024-02-03", "2024-02-03 04:05:06", null };
        for (int i = 0; i < values.length; i++)
        {
            assertTrue(Jbdb.StatementBindParameter(insert, i, values[i]));
        }
        assertTrue(Jbdb.GetReason(), Jbdb.StatementExecute(insert, 0));
        assertTrue(Jbdb.StatementClose(insert));

        int select = execute(sm_session, "select * from vals");
        assertEquals(ROW, Jbdb.StatementFetch(select, ROW, END, ERROR));
        // Worked through: the date and the timestamp come back in escape form, interval '3' day
        // gives 3, and 1:02:03 hour to second gives 3723 seconds (3600 + 120 + 3); X'01ff' prints
        // as hex.
        String[] expected = { "abc", "42", "5000000000", "1.5", "{d '2024-02-03'}", "{ts '2024-02-03 04:05:06'}", "3",
                              "3723", "01ff" };
        for (int i = 0; i < expected.length; i++)
        {
            assertEquals(expected[i], Jbdb.StatementGetValue(select, i));
            assertFalse(Jbdb.StatementValueIsNull(select, i));
        }
        assertTrue(Jbdb.StatementValueIsNull(select, 9));
        // Array elements count from 0; element 1 is the null inside array[7, null, 9].
        assertEquals("7", Jbdb.StatementGetArrayValue(select, 10, 0));
        assertFalse(Jbdb.StatementArrayValueIsNull(select, 10, 0));
        assertTrue(Jbdb.StatementArrayValueIsNull(select, 10, 1));
        assertEquals("9", Jbdb.StatementGetArrayValue(select, 10, 2));
        assertEquals(END, Jbdb.StatementFetch(select, ROW, END, ERROR));
        assertTrue(Jbdb.StatementClose(select));
    }

    @Test
    public void readingNullValueFails()
    {
        int select = execute(sm_session, "select cast(null as integer)");
        assertEquals(ROW, Jbdb.StatementFetch(select, ROW, END, ERROR));
        // Reading a null value through StatementGetValue fails: it gives null, and the reason
        // names the statement, unlike StatementValueIsNull.
        assertNull(Jbdb.StatementGetValue(select, 0));
        assertTrue(Jbdb.GetReason(), Jbdb.GetReason().startsWith("statement id " + select + "; "));
        assertTrue(Jbdb.GetReason(), Jbdb.GetReason().endsWith("Incorrect use of internal Jbdb API: null value"));
        assertTrue(Jbdb.StatementClose(select));
    }

    @Test
    public void unpreparedStatementIsRefused()
    {
        int statement = Jbdb.StatementCreate();
        // Without a prepare, both execute and fetch fail with state HY010, and the fetch returns
        // the error code.
        assertFalse(Jbdb.StatementExecute(statement, 0));
        assertEquals("HY010", Jbdb.GetSQLState());
        assertEquals(ERROR, Jbdb.StatementFetch(statement, ROW, END, ERROR));
        assertEquals("HY010", Jbdb.GetSQLState());
        assertTrue(Jbdb.StatementClose(statement));
    }

    @Test
    public void maxFetchBelowRowCountDeliversEveryRow()
    {
        int select = Jbdb.StatementCreate();
        assertTrue(Jbdb.StatementPrepare(select, "select x from nums where x > ? order by x", sm_session));
        assertTrue(Jbdb.StatementBindParameter(select, 0, "1"));
        // A maximum of 2 rows per fetch is below the four rows that x > 1 gives, yet fetchAll
        // still reads 2, 3, 4 and 5, one row per call.
        assertTrue(Jbdb.StatementExecute(select, 2));
        assertEquals("2,3,4,5", fetchAll(select));
        // The bound value stays, and executing again starts a new result.
        assertTrue(Jbdb.StatementExecute(select, 2));
        assertEquals("2,3,4,5", fetchAll(select));
        assertTrue(Jbdb.StatementClose(select));
    }

    @Test
    public void breakEndsResult()
    {
        int select = execute(sm_session, "select x from nums order by x");
        assertEquals(ROW, Jbdb.StatementFetch(select, ROW, END, ERROR));
        // After one row, a break drops the rest of the result, so the next fetch reports the end;
        // executing again restarts at 1.
        assertTrue(Jbdb.StatementBreak(select));
        assertEquals(END, Jbdb.StatementFetch(select, ROW, END, ERROR));
        assertTrue(Jbdb.StatementExecute(select, 0));
        assertEquals("1,2,3,4,5", fetchAll(select));
        assertTrue(Jbdb.StatementClose(select));
    }

    @Test
    public void errorInFetchReplyComesAfterItsRows()
    {
        // Lazily executed, the select fails at its third row, after the first two were read.
        run(sm_session, "set lazy_query_execution true");
        // Worked through: x = 1 gives 10 / 2 = 5, x = 2 gives 10 / 1 = 10, and x = 3 divides by
        // zero, which gives state 22012.
        int select = execute(sm_session, "select 10 / (3 - x) from nums");
        // Switched off again at once, so that later statements in the shared session do not run
        // lazily.
        run(sm_session, "set lazy_query_execution false");
        assertEquals(ROW, Jbdb.StatementFetch(select, ROW, END, ERROR));
        assertEquals("5", Jbdb.StatementGetValue(select, 0));
        assertEquals(ROW, Jbdb.StatementFetch(select, ROW, END, ERROR));
        assertEquals("10", Jbdb.StatementGetValue(select, 0));
        assertEquals(ERROR, Jbdb.StatementFetch(select, ROW, END, ERROR));
        assertEquals("22012", Jbdb.GetSQLState());
        assertTrue(Jbdb.StatementClose(select));
    }

    @Test(timeout = 30000)
    public void queryTimeOutInMilliseconds()
    {
        int select = Jbdb.StatementCreate();
        // The sum runs over ten billion rows, far longer than the 500 ms time-out.
        assertTrue(Jbdb.StatementPrepare(select, "select sum(\"X\") from system_range(1, 10000000000)", sm_session));
        assertTrue(Jbdb.StatementSetQueryTimeout(select, 500));
        long start = System.currentTimeMillis();
        // The execute must fail with state 57014 well within 10 seconds, and the whole test is
        // limited to 30 seconds.
        assertFalse(Jbdb.StatementExecute(select, 0));
        assertEquals("57014", Jbdb.GetSQLState());
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertTrue(Jbdb.StatementClose(select));
    }

    @Test
    public void metadata()
    {
        int select = Jbdb.StatementCreate();
        assertTrue(Jbdb.StatementPrepare(select, "select c, i, r, a from vals where i = ? and c = ?", sm_session));
        assertEquals(2, Jbdb.StatementNumParameters(select));
        // Parameter 0 is compared with i and parameter 1 with c, so their types match those
        // columns' types, 1 and 7.
        assertEquals(1, Jbdb.StatementGetParameterType(select, 0));
        assertEquals(7, Jbdb.StatementGetParameterType(select, 1));
        assertEquals(4, Jbdb.StatementNumResultCols(select));
        String[] names = { "c", "i", "r", "a" };
        // From the table: c varchar(10) has length 10 and r varbinary(4) has length 4; the integer
        // array a reports its element type 1 with depth 3, its declared size, and the other
        // columns have depth 1.
        int[] types = { 7, 1, 8, 1 };
        int[] lengths = { 10, 0, 4, 0 };
        int[] depths = { 1, 1, 1, 3 };
        for (int i = 0; i < names.length; i++)
        {
            assertEquals(names[i], Jbdb.StatementGetColumnName(select, i));
            assertEquals(types[i], Jbdb.StatementGetColumnType(select, i));
            assertEquals(lengths[i], Jbdb.StatementGetColumnLength(select, i));
            assertEquals(depths[i], Jbdb.StatementGetColumnDepth(select, i));
        }
        assertEquals(0, Jbdb.StatementGetColumnNullable(select, 0));
        assertEquals(1, Jbdb.StatementGetColumnNullable(select, 1));
        // Prepared again, the statement is described anew.
        assertTrue(Jbdb.StatementPrepare(select, "select d from vals", sm_session));
        assertEquals(0, Jbdb.StatementNumParameters(select));
        assertEquals(1, Jbdb.StatementNumResultCols(select));
        assertEquals("d", Jbdb.StatementGetColumnName(select, 0));
        assertTrue(Jbdb.StatementClose(select));
    }

    private static String fetchAll(int statement)
    {
        StringBuffer values = new StringBuffer();
        // Joins column 0 of each row with commas until a fetch returns END or ERROR; the
        // empty-reason check afterwards makes an ERROR ending fail the test.
        while (Jbdb.StatementFetch(statement, ROW, END, ERROR) == ROW)
        {
            values.append(values.length() == 0 ? "" : ",").append(Jbdb.StatementGetValue(statement, 0));
        }
        assertEquals("", Jbdb.GetReason());
        return values.toString();
    }
}
