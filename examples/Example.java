/*
 * Runs the Jbdb API from start to end: it opens the API, starts a session, creates and fills a
 * table, reads the rows back and prints them, then prints the dictionary entry and the version and
 * stops the session. check ends the program at the first call that reports failure.
 */
import com.garrarix.jbdb.Jbdb;

/**
 * Creates a table, inserts two rows and reads them back through Jbdb. Run it as the README says.
 */
public class Example
{
    public static void main(String[] args)
    {
        check(Jbdb.bdbinitapi(""));
        int session = Jbdb.bdbstartsession("example");
        check(session >= 0);

        run(session, "create table city (id integer primary key, name varchar(40))");

        // One statement is prepared once and executed for each row, with its parameters counted
        // from 0.
        int insert = Jbdb.StatementCreate();
        check(Jbdb.StatementPrepare(insert, "insert into city values (?, ?)", session));
        String[][] rows = { { "1", "Lisbon" }, { "2", "Utrecht" } };
        for (int i = 0; i < rows.length; i++)
        {
            check(Jbdb.StatementBindParameter(insert, 0, rows[i][0]));
            check(Jbdb.StatementBindParameter(insert, 1, rows[i][1]));
            check(Jbdb.StatementExecute(insert, 0));
        }
        check(Jbdb.StatementClose(insert));

        int select = Jbdb.StatementCreate();
        check(Jbdb.StatementPrepare(select, "select id, name from city order by id", session));
        check(Jbdb.StatementExecute(select, 0));
        int columns = Jbdb.StatementNumResultCols(select);
        // The last three arguments are the codes that StatementFetch returns for a row, the end
        // and an error, so the loop stops at either of the last two.
        while (Jbdb.StatementFetch(select, 0, 1, -1) == 0)
        {
            StringBuffer line = new StringBuffer();
            for (int column = 0; column < columns; column++)
            {
                line.append(column == 0 ? "" : ", ").append(Jbdb.StatementGetValue(select, column));
            }
            System.out.println(line);
        }
        // An empty SQL state shows that the loop stopped at the end of the result and not at an
        // error.
        check(Jbdb.GetSQLState().length() == 0);
        check(Jbdb.StatementClose(select));

        System.out.println("rditable city: " + Jbdb.rditable("city"));
        System.out.println("version: " + Jbdb.GetVersion());
        check(Jbdb.bdbstopsession(session));
    }

    private static void run(int session, String sql)
    {
        int statement = Jbdb.StatementCreate();
        check(Jbdb.StatementPrepare(statement, sql, session));
        check(Jbdb.StatementExecute(statement, 0));
        check(Jbdb.StatementClose(statement));
    }

    private static void check(boolean ok)
    {
        if (!ok)
        {
            System.out.println("failed: " + Jbdb.GetReason());
            System.exit(1);
        }
    }
}
