/*
 * Exposes the database layer as flat static calls that return strings, ints or booleans instead of
 * throwing. Each public method first resets one shared static error slot to an all-OK sentinel and
 * then asks the JbdbDatabase singleton to do the work. On SQLException it stores the exception in
 * that slot and returns a fixed failure value: -1, false, null or a fixed string. GetReason,
 * GetSQLState and GetVendorCode read that slot, so they describe only the most recent call made
 * through this class by any caller. bdbinitapi stores the connection that the table, session and
 * statement calls pass on, and until it succeeds that connection is null.
 */
package com.garrarix.jbdb;

import java.sql.SQLException;

public final class Jbdb
{
    /**
     * Separator for combined-column lists, also returned by GetSeparator; the other record strings
     * below use literal commas, so changing this does not change them.
     */
    private static final char   IN_SEPARATOR        = ',';
    /**
     * Sentinel kept in the error slot after a successful call; its vendor code is 0.
     */
    private static final SQLException
                                  sm_AllOKException = new SQLException("", "", 0);
    /**
     * Set only by bdbinitapi and passed unchanged to every database call that takes a connection.
     */
    private static JbdbConnection sm_jbdb1Connection= null;
    /**
     * Error slot holding either the sentinel or the SQLException of the most recent failing call;
     * one field shared by all callers of this class.
     */
    private static SQLException   sm_jbdb1SqlException      
                                                    = sm_AllOKException;

//-----------------------------------------------------------------------
    public static boolean bdbinitapi(String in)
    {
        // The argument is not used; success replaces the stored connection with a new one, while
        // failure keeps the previous one and returns false.
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            sm_jbdb1Connection = getDatabase().createJbdb1Connection();
            return true;
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            return false;
        }
    }
    
    public static boolean bdblogon(String in)
    {
        /*
         * There is nothing to do for a logon; this is an empty
         * implementation that always reports success.
         */
        return true;
    }
    
    public static boolean bdblogoff()
    {
        /*
         * See comment at 'bdblogon'. This is also an empty implementation.
         */
        return true;
    }
    
    public static int bdbstartsession(String in)
    {
        // Same as bdbstartsessionwithoptions with no options.
        return bdbstartsessionwithoptions(in, "");
    }
    
    public static int bdbstartsessionwithoptions(String in, String options)
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            // Returns the handle the database creates for the session, or -1 on SQLException.
            return getDatabase().createJbdb1Session(sm_jbdb1Connection,
                                                    in, options);
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            return -1;
        }
    }

    public static boolean bdbstopsession(int handle)
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            // The handle goes to the database unchecked, so a -1 from a failed start is passed
            // through as well.
            getDatabase().stopSession(handle);
            return true;
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            return false;
        }
    }
//-----------------------------------------------------------------------

    public static String rditable(String in)
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            JbdbTable jt = getDatabase().getJbdb1Table(sm_jbdb1Connection, in);
            // Record is "indexes,columns+4,-1,-1": a table with 2 indexes and 5 columns gives
            // "2,9,-1,-1".
            return "" + jt.getNumberOfIndexes() + ","
                      + (jt.getNumberOfColumns() + 4) + "," + -1 + "," 
                      + -1;
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            return null;
        }
    }

    public static String rdicolumncombined(String in)
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            // The input is "table.column" split at the first dot, so "ORDERS.ID" gives table
            // "ORDERS" and column "ID". Input without a dot makes substring throw an unchecked
            // exception, which the catch below does not take.
            int     nDot = in.indexOf('.');
            JbdbDatabase    jdb = getDatabase();
            JbdbTable       tab = jdb.getJbdb1Table(sm_jbdb1Connection, in.substring(0, nDot));
            JbdbColumn      col = tab.getColumn(in.substring(nDot + 1));
            // Runs only with assertions enabled and checks that the column's full name rebuilds
            // the input exactly.
            assert(col.getFullName().equals(in));
            // A plain column yields null while the error slot still holds the sentinel, which is
            // how a caller tells it apart from a failure.
            if (!col.isCombined())
                return null;
            
            JbdbColumn[]    children = col.getChildren();
            StringBuffer    sbOut = new StringBuffer();
            String          separator = "";
            // Puts the separator only between names: children a and b of ORDERS give
            // "ORDERS.a,ORDERS.b".
            for (int ii = 0; ii < children.length; ii++)
            {
                sbOut.append(separator).append(children[ii].getFullName());
                separator = "" + IN_SEPARATOR;
            }
            return sbOut.toString();
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            return null;
        }
    }

    public static String rdireference(String in)
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            int        nDot = in.indexOf('.');
            JbdbDatabase jdb = getDatabase();
            JbdbTable tab = jdb.getJbdb1Table(sm_jbdb1Connection, in.substring(0, nDot));
            JbdbColumn col = tab.getColumn(in.substring(nDot + 1));
            assert(col.getFullName().equals(in));
            
            // Asks the database on each call; null means the column has no reference, and it is
            // returned with the error slot still at the sentinel.
            JbdbReference jref = col.getReference();
            // Record is the referenced column's full name, fixed placeholders, then the two modes;
            // with update mode 1 and delete mode 2 it ends in ",-1,UNUSED,-1,1,2".
            return jref == null ? null 
                : ( jref.getReferenceColumn().getFullName()
                    + ",-1,UNUSED,-1,"              // condition index, unused,transaction id
                    + jref.getUpdateMode() + ","          // update mode
                    + jref.getDeleteMode());              // delete mode
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            return null;
        }
    }

    public static String rdicolumn(String in)
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            // Same "table.column" split at the first dot as in rdicolumncombined.
            int         nDot = in.indexOf('.');
            JbdbDatabase    jdb = getDatabase();
            JbdbTable       tab = jdb.getJbdb1Table(sm_jbdb1Connection, in.substring(0, nDot));
            JbdbColumn      col = tab.getColumn(in.substring(nDot + 1));
            assert(col.getFullName().equals(in));
            
            // Only the status field depends on the column: 13 for a combined column, 0 otherwise;
            // every other field is a fixed placeholder.
            return
                        "UNUSED"                           // constraint
                + "," + -1        // return index
                + "," + -1        // mask
                + "," + -1        // type
                + "," + (col.isCombined() ? 13 : 0)      // status
                + "," + -1        // code page
                + "," + "UNUSED";  // description
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            return null;
        }
    }

    public static String rditablecolumn(String in, int n)
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            JbdbTable tab = getDatabase().getJbdb1Table(sm_jbdb1Connection, in);
            // n is passed straight to getJbdb1Column, which decides how columns are numbered.
            JbdbColumn jc = tab.getJbdb1Column(n);
            
            // Full name first, then placeholders, with the same 13-or-0 status as rdicolumn.
            return                    jc.getFullName()
                    + "," + "UNUSED"           // description
                    + "," + -1        // mask
                    + "," + -1        // type
                    + "," + -1        // return index
                    + "," + (jc.isCombined() ? 13 : 0)     // status
                    + "," + -1        // collation
                    + "," + "UNUSED"; // description
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            return null;
        }
    }

    public static char GetSeparator()
    {
        return IN_SEPARATOR;
    }

//-----------------------------------------------------------------------  
    public static String GetReason()
    {
        // Reads the slot without resetting it, so after a success it reports the sentinel.
        return Util.GetCompleteMessage(sm_jbdb1SqlException);
    }
    
    public static String GetSQLState()
    {
        return sm_jbdb1SqlException.getSQLState();
    }

    public static int GetVendorCode()
    {
        // After a successful call this is the sentinel's 0.
        return sm_jbdb1SqlException.getErrorCode();
    }

    public static String GetVersion()
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            return getDatabase().getPortingSetVersion();
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            // On failure a fixed readable text is returned instead of null; only the error slot
            // shows that the call failed.
            return "<unknown: error while communicating with jbdb process>";
        }
    }

    public static String GetPackageCombination()
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            return getDatabase().getJbdb1ProcessPackageCombination(sm_jbdb1Connection);
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            // On failure an empty string is returned.
            return "";
        }
    }

    public static int GetLanguage()
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            return getDatabase().getJbdb1ProcessLanguage(sm_jbdb1Connection);
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            return -1;
        }
    }

//-----------------------------------------------------------------------  
    public static int StatementCreate()
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            // Returns the new statement handle, or -1 on failure; the Statement methods below pass
            // their handle to the database unchanged.
            return getDatabase().createJBDB1Statement(sm_jbdb1Connection);
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            return -1;
        }
    }

    public static boolean StatementClose(int hStatement)
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            getDatabase().destroyStatement(hStatement);
            return true;
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            return false;
        }
    }

    public static boolean StatementSetQueryTimeout(int hStatement, int nQueryTimeoutMillisecs)
    {
        sm_jbdb1SqlException = sm_AllOKException;
        // For example, 1500 ms becomes 2 s, 1000 stays 1, 1 becomes 1 and 0 stays 0.
        try
        {
            // The process takes whole seconds; a started second counts as a whole one.
            getDatabase().setQueryTimeOut(hStatement, (nQueryTimeoutMillisecs + 999) / 1000);
            return true;
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            return false;
        }
    }

    public static boolean StatementPrepare(int hStatement, String in, int hSession)
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            getDatabase().prepareJbdb1Statement(hStatement, in, hSession);
            return true;
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            return false;
        }
    }
    
    
    public static boolean StatementExecute(int hStatement, int nMaxFetch)
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            // nMaxFetch is passed through as given; its meaning is set by the database.
            getDatabase().executeStatement(hStatement, nMaxFetch);
            return true;
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            return false;
        }
    }
    
    
    public static boolean StatementBreak(int hStatement)
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            getDatabase().breakStatement(hStatement);
            return true;
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            return false;
        }
    }
    
    public static int StatementNumParameters(int hStatement)
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            return getDatabase().statementGetNumParameters(hStatement);
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            return -1;
        }
    }

    public static int StatementGetParameterType(int hStatement, int nParamNo)
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            return getDatabase().statementGetParameterType(hStatement, nParamNo);
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            return -1;
        }
    }

    public static boolean StatementBindParameter(int hStatement, int nParamNo, String value)
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            getDatabase().statementBindParameter(hStatement, nParamNo, value);
            return true;
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            return false;
        }
    }

   

    public static int StatementNumResultCols(int hStatement)
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            return getDatabase().statementGetNumResultCols(hStatement);
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            return -1;
        }
    }

    public static int StatementGetColumnDepth(int hStatement, int nOrdinal)
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            return getDatabase().statementGetColumnDepth(hStatement, nOrdinal);
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            return -1;
        }
    }

    public static String StatementGetColumnName(int hStatement, int nOrdinal)
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            return getDatabase().statementGetColumnName(hStatement, nOrdinal);
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            // On failure an empty string is returned.
            return "";
        }
    }

    public static int StatementGetColumnType(int hStatement, int nOrdinal)
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            return getDatabase().statementGetColumnType(hStatement, nOrdinal);
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            return -1;
        }
    }

    public static int StatementGetColumnLength(int hStatement, int nOrdinal)
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            return getDatabase().statementGetColumnLength(hStatement, nOrdinal);
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            return -1;
        }
    }

    public static int StatementGetColumnNullable(int hStatement, int nOrdinal)
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            return getDatabase().statementGetColumnNullable(hStatement, nOrdinal);
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            return -1;
        }
    }

    public static int StatementFetch(int hStatement, int nRc0, int nRc1, int nRcError)
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            // The caller picks all three return codes: true gives nRc0, false gives nRc1, and an
            // SQLException gives nRcError, so StatementFetch(h, 0, 100, -1) returns 0, 100 or -1.
            return getDatabase().fetchOnStatement(hStatement) ? nRc0 : nRc1;
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            return nRcError;
        }
    }

    public static String StatementGetValue(int hStatement, int nOrdinal)
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            return getDatabase().getColumnValue(hStatement, nOrdinal);
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            // Null here can come from a failure or from getColumnValue itself; only the error slot
            // tells these apart.
            return null;
        }
    }

    public static String StatementGetArrayValue(int hStatement, int nOrdinal, int nIndex)
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            return getDatabase().getColumnArrayValue(hStatement, nOrdinal, nIndex);
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            return null;
        }
    }

   

    public static boolean StatementValueIsNull(int hStatement, int nOrdinal)
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            return getDatabase().getColumnValueIsNull(hStatement, nOrdinal);
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            // False is also the failure value, the same as a non-null result, so only the error
            // slot shows the failure.
            return false;
        }
    }

    public static boolean StatementArrayValueIsNull(int hStatement, int nOrdinal, int nIndex)
    {
        sm_jbdb1SqlException = sm_AllOKException;
        try
        {
            return getDatabase().getColumnArrayValueIsNull(hStatement, nOrdinal, nIndex);
        }
        catch (SQLException e)
        {
            sm_jbdb1SqlException = e;
            // As in StatementValueIsNull, false on failure can be told from a non-null value only
            // through the error slot.
            return false;
        }
    }

//-----------------------------------------------------------------------  
    private static JbdbDatabase getDatabase()
    {
        // Looks the singleton up on each call; nothing is cached in this class.
        return JbdbDatabase.getSingleton();
    }
}
