/*
 * Runs a request/response protocol with a peer reached through three byte streams that subclasses
 * supply. Requests go out on the peer's input and replies come back on its output, while a daemon
 * thread copies each error-stream line to the logger. A request is a one-character name, then
 * typed fields separated by commas, then ';'. A reply echoes the name, then '!' or a '?' error,
 * then fields and ';'. A server error is parked in _exception and thrown by receiveEndOfResponse
 * only after the terminator is consumed, so the stream stays aligned. initialize must run before
 * any send or receive; init then performs the handshake.
 */
package com.garrarix.jbdb;

import com.garrarix.jbdb.datatypes.JbdbArray;
import com.garrarix.jbdb.datatypes.JbdbBoolean;
import com.garrarix.jbdb.datatypes.JbdbDate;
import com.garrarix.jbdb.datatypes.JbdbInteger;
import com.garrarix.jbdb.datatypes.JbdbInterval;
import com.garrarix.jbdb.datatypes.JbdbLong;
import com.garrarix.jbdb.datatypes.JbdbNull;
import com.garrarix.jbdb.datatypes.JbdbRaw;
import com.garrarix.jbdb.datatypes.JbdbReal;
import com.garrarix.jbdb.datatypes.JbdbString;
import com.garrarix.jbdb.datatypes.JbdbTimestamp;
import com.garrarix.jbdb.datatypes.JbdbType;
import com.garrarix.jbdb.datatypes.JbdbValue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class represents a connection to a server.
 */
public abstract class JbdbConnection implements SQLCommand.EntryPoint
    {
    /**
     * Counts live stderr gobbler threads across all connections; every read and write holds the
     * JbdbConnection class lock.
     */
    static int _NrGobblers = 0;

    /**
     * Test helper that blocks until every gobbler has ended, taking the class lock on each pass so
     * it sees the decrements made by the threads.
     */
    static void waitForGobblersForTest()
        {
        while (true)
            {
            // The class object is the shared lock for the gobbler count. This loop spins without
            // sleeping until every stderr gobbler thread has ended.
            synchronized (JbdbConnection.class)
                {
                if (_NrGobblers == 0)
                    {
                    break;
                    }
                }
            }
        }
    /**
     * Sent with the 'I' and 'V' requests.
     */
    private final int _protocolVersion = 3;

    /**
     * Maps an Integer session id to its JbdbSession; filled by createSession, emptied entry by
     * entry by unlinkSession, and walked by printObjectTree and exit.
     */
    private final Map _sessions = new HashMap();

    /**
     * The three streams stay null until initialize wraps the subclass streams, so any send or
     * receive before that fails with a NullPointerException.
     */
    private DataOutputStream _stdin = null;
    private DataInputStream _stdout = null;
    private DataInputStream _stderr = null;

    private char _language;
    private String _portingSetVersion = null;
    private String _applicationUserName = null;
    private String _packageCombination = null;
    /**
     * Set only after the exit exchange completes, so a second exit call does nothing while a
     * failed one can be retried.
     */
    private boolean _hasExited = false;

    /**
     * Server error read by receiveSQLException and held until receiveEndOfResponse throws it and
     * clears it.
     */
    private SQLException _exception = null;

    private final int _id;
    /**
     * Holds the exception most recently built and thrown by throwSQLException.
     */
    private SQLException _sqlException = null;

    public JbdbConnection(int id)
        {
        _id = id;
        }

    public int getId()
        {
        return _id;
        }

    /**
     * Copies the Integer keys into a TreeSet so sessions print in ascending id order, e.g. ids 7
     * and 3 print as 3 then 7.
     */
    public final  void printObjectTree()
        {
        // print sessions
        Iterator i = _sessions.keySet().iterator();
        SortedSet sortedIds = new TreeSet();
        while (i.hasNext())
            {
            sortedIds.add(i.next());
            }
        Iterator j = sortedIds.iterator();
        while (j.hasNext())
            {
            JbdbSession session = (JbdbSession)_sessions.get(j.next());
            System.out.println("    session id: "+session.getId());
            session.printObjectTree();
            }
        }

    /**
     * Returns the connection itself, so callers that lock on it serialize their whole exchanges on
     * this connection.
     */
    public Object getSynchronizationObject()
        {
        return this;
        }
    public String getEntryPointDescription()
        {
        return "connection id "+_id;
        }
    public abstract OutputStream getOutputStream() throws IOException;
    public abstract InputStream getInputStream() throws IOException;
    public abstract InputStream getErrorStream() throws IOException;
    /**
     * Returns the peer's exit value; exit logs any nonzero result.
     */
    public abstract int waitFor() throws IOException, InterruptedException;

    /**
     * Wraps the subclass streams and starts the stderr gobbler. It must run once before init or
     * any other exchange.
     */
    public void initialize() throws SQLException, IOException
        {
        _stdin = new DataOutputStream(getOutputStream());
        _stdout = new DataInputStream(getInputStream());
        _stderr = new DataInputStream(getErrorStream());

        // dump standard error to logger
        Thread gobbler = new Thread()
            {
            public void run()
                {
                try
                    {
                    try
                        {
                        try
                            {
                            // InputStreamReader without a charset decodes with the platform
                            // default.
                            BufferedReader br = new BufferedReader(new InputStreamReader(_stderr));
                            String line;
                            while ((line = br.readLine()) != null)
                                {
                                JbdbDatabase.getSingleton().getLogger().logError("CONN_ID '"+_id+"', "+line);
                                }
                            }
                        finally
                            {
                            // Closes stderr whether the read loop reached end of stream or failed.
                            _stderr.close();
                            }
                        }
                    catch (java.io.IOException e)
                        {
                        JbdbDatabase.getSingleton().getLogger().logError("I/O problem while communicating with subprocess, "+e.getMessage());
                        }
                    }
                finally
                    {
                    // The finally block makes the count drop even if logging throws, so
                    // waitForGobblersForTest cannot hang on a dead thread.
                    synchronized (JbdbConnection.class)
                        {
                        _NrGobblers--;
                        }
                    }
                }
            };

        // A daemon thread does not keep the JVM alive if the peer never closes its error stream.
        gobbler.setDaemon(true);
        // Incremented before start so waitForGobblersForTest cannot see zero before the thread has
        // run.
        synchronized (JbdbConnection.class)
            {
            _NrGobblers++;
            }
        gobbler.start();
        }

    /**
     * Handshake: sends 'I', the protocol version, a comma and the user name. On '!' it reads four
     * strings, keeping the first character of the second as the language. A server error is thrown
     * by receiveEndOfResponse, and an IOException is converted to SQLException.
     * JbdbProtocolException is unchecked and passes through.
     */
    public void init(String userName) throws SQLException
        {
        try
            {
            sendRequestName('I');
            sendInt(_protocolVersion);
            sendComma();
            sendString(userName);
            sendEndOfRequest();
            flush();
            receiveCheckByte('I');
            if (receiveSQLException() == null)
                {
                _portingSetVersion = receiveTypedString();
                receiveCheckComma();
                _language = receiveTypedString().charAt(0);
                receiveCheckComma();
                _packageCombination = receiveTypedString();
                receiveCheckComma();
                _applicationUserName = receiveTypedString();
                }
            receiveEndOfResponse();
            }
        catch (java.io.IOException e)
            {
            throw Util.ToSQLException("could not initialize connection", e);
            }
        }

    /**
     * Takes the id from the database singleton and registers the session both here and in the
     * database's global registry; unlinkSession removes it only from the local map.
     */
    public int createSession(String dataSetName, String options) throws SQLException, IOException
        {
        int sessionId = JbdbDatabase.getSingleton().getNextId();
        JbdbSession session = new JbdbSession(sessionId, this, dataSetName, options);
        _sessions.put(new Integer(sessionId), session);
        JbdbDatabase.getSingleton().addJbdbObject(sessionId, session);
        return sessionId;
        }

    public void unlinkSession(int sessionId)
        {
        _sessions.remove(new Integer(sessionId));
        }

    public void sendRequestName(char c) throws IOException
        {
        sendByte(c);
        }
    /**
     * writeByte keeps only the low 8 bits of the char, so tags must be single-byte characters.
     */
    public void sendByte(char c) throws IOException
        {
        _stdin.writeByte(c);
        }
    private void sendCharacters(String cs) throws IOException
        {
        assert(cs != null);
        // writeChars writes each char as two big-endian bytes, matching readChar in receiveString.
        _stdin.writeChars(cs);
        }
    /**
     * Wire form is 's', then the char count as a typed int, then the chars. "ab" becomes
     * 's','i',00 00 00 02,00 61 00 62, which is ten bytes.
     */
    public void sendString(String s) throws IOException
        {
        assert(s != null);
        sendByte('s');
        sendInt(s.length());
        sendCharacters(s);
        }
    /**
     * Writes tag 'i' followed by four big-endian bytes.
     */
    public void sendInt(int i) throws IOException
        {
        sendByte('i');
	_stdin.writeInt(i);
        }
    public int receiveTypedInt() throws IOException
        {
        return receiveAny().getInteger();
        }
    private long receiveTypedLong() throws IOException
        {
        return receiveAny().getLong();
        }
    /**
     * '!' means success and returns null. '?' is followed by message, SQL state and vendor code,
     * and the built exception is kept in _exception as well as returned. Any other byte is a
     * protocol error.
     */
    public SQLException receiveSQLException() throws IOException
        {
        byte b = stdoutReadByte();
        switch (b)
            {
            case '!':
                return null;
            case '?':
                String message = receiveTypedString();
                String state = receiveTypedString();
                int vendorCode = receiveTypedInt();
                _exception = new SQLException(message, state, vendorCode);
                return _exception;
            }
        throw new JbdbProtocolException("error-or-correct", b);
        }
    public String receiveTypedString() throws IOException
        {
        return receiveAny().getString();
        }
    /**
     * Compares the signed byte with the char, which matches for single-byte ASCII markers.
     */
    public void receiveCheckByte(char expected) throws IOException
        {
        byte b = stdoutReadByte();
        if (b != expected)
            {
            throw new JbdbProtocolException("check character '"+expected+"'", b);
            }
        }
    public void sendEmptyList() throws IOException
        {
        sendByte('.');
        }
    /**
     * ':' precedes each list element and '.' ends the list; receiveArray loops on this.
     */
    public boolean receiveListPart() throws IOException
        {
        byte b = stdoutReadByte();
        switch (b)
            {
            case ':':
                return true;
            case '.':
                return false;
            }
        throw new JbdbProtocolException("a list element or end-of-list", b);
        }
    public boolean receiveTypedBoolean() throws IOException
        {
        return receiveAny().getBoolean();
        }
    /**
     * The ';' is consumed first, so the whole response is read before a pending server error is
     * thrown. Clearing _exception before the throw keeps it from resurfacing on the next response.
     */
    public void receiveEndOfResponse() throws SQLException, IOException
        {
        receiveCheckByte(';');
        if (_exception != null)
            {
            SQLException e = _exception;
            _exception = null;
            throw e;
            }
        }
    public void sendEndOfRequest() throws IOException
        {
        sendByte(';');
        }
    public void sendComma() throws IOException
        {
        sendByte(',');
        }
    public void receiveCheckComma() throws IOException
        {
        receiveCheckByte(',');
        }
    public char getLanguage()
        {
        return _language;
        }
    public String getApplicationUserName()
        {
        return _applicationUserName;
        }
    public String getPackageCombination()
        {
        return _packageCombination;
        }
    public JbdbValue receiveAny() throws IOException
        {
        return receiveAnyUntraced();
        }
    /**
     * Dispatches on a one-byte type tag; '-' stands for SQL null and yields the shared JbdbNull
     * instance.
     */
    public JbdbValue receiveAnyUntraced() throws IOException
        {
        byte b = stdoutReadByte();
        switch (b)
            {
            case 's':
                return receiveString();
            case 'i':
                return receiveInteger();
            case 'l':
                return receiveLong();
            case 'd':
                return receiveDate();
            case 'r':
                return receiveReal();
            case 't':
                return receiveInterval();
            case 'u':
                return receiveTimestamp();
            case 'a':
                return receiveArray();
            case 'b':
                return receiveBoolean();
            case 'w':
                return receiveByteArray();
            case '-':
                return JbdbNull.INSTANCE;
            default:
                throw new JbdbProtocolException("start of a typed value", b);
            }
        }
    private byte stdoutReadByte() throws IOException
        {
        return _stdout.readByte();
        }
    private JbdbValue receiveBoolean() throws IOException
        {
        byte b = stdoutReadByte();
        switch (b)
            {
            case 't':
                return JbdbBoolean.TRUE;
            case 'f':
                return JbdbBoolean.FALSE;
            default:
                throw new JbdbProtocolException("boolean value", b);
            }
        }
    private JbdbValue receiveDate() throws IOException
        {
        // Java evaluates arguments left to right, so the three typed ints are read in the order
        // the constructor takes them.
        return new JbdbDate(receiveTypedInt(), receiveTypedInt(), receiveTypedInt());
        }
    private JbdbValue receiveInteger() throws IOException
        {
        return new JbdbInteger(stdoutReadInt());
        }
    private int stdoutReadInt() throws IOException
        {
        return _stdout.readInt();
        }
    /**
     * A second tag picks the unit: 'd' is followed by a typed int day count, 's' by a typed long
     * second count.
     */
    private JbdbValue receiveInterval() throws IOException
        {
        byte b = stdoutReadByte();
        switch (b)
            {
            case 'd':
                return JbdbInterval.createDays(receiveTypedInt());
            case 's':
                return JbdbInterval.createSeconds(receiveTypedLong());
            }
        throw new JbdbProtocolException("interval value", b);
        }
    private JbdbValue receiveLong() throws IOException
        {
        return new JbdbLong(stdoutReadLong());
        }
    private long stdoutReadLong() throws IOException
        {
        return _stdout.readLong();
        }
    private JbdbValue receiveByteArray() throws IOException
        {
        // Length comes as a typed int, then that many raw bytes. readFully blocks until all are
        // read or throws EOFException.
        int size = receiveTypedInt();
        byte[] bytes = new byte[size];
        stdoutRead(size, bytes);
        return new JbdbRaw(bytes);
        }
    private void stdoutRead(int size, byte[] bytes) throws IOException
        {
        _stdout.readFully(bytes, 0, size);
        }
    private JbdbValue receiveTimestamp() throws IOException
        {
        return new JbdbTimestamp(receiveTypedLong());
        }
    private JbdbValue receiveArray() throws IOException
        {
        // Elements may themselves be arrays, handled through the recursive receiveAny call.
        JbdbArray a = new JbdbArray();
        while (receiveListPart())
            {
            a.add(receiveAny());
            }
        return a;
        }
    private JbdbValue receiveReal() throws IOException
        {
        return new JbdbReal(stdoutReadDouble());
        }
    private double stdoutReadDouble() throws IOException
        {
        return _stdout.readDouble();
        }
    private JbdbValue receiveString() throws IOException
        {
        // The size counts chars, each read as two bytes, mirroring sendString.
        int size = receiveTypedInt();
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < size; i++)
            {
            result.append(stdoutReadChar());
            }
        return new JbdbString(result.toString());
        }
    private char stdoutReadChar() throws IOException
        {
        return _stdout.readChar();
        }
    /**
     * Stops every session first, ignoring their failures so one bad session cannot block shutdown.
     * It then sends 'X' and waits for the peer to end. Iterating over an array snapshot means
     * changes to _sessions during stop cannot disturb the loop.
     */
    public void exit() throws SQLException, IOException, InterruptedException
        {
        if (!_hasExited)
            {
            Object[] sessions = _sessions.values().toArray();
            for (int i = 0; i < sessions.length; i++)
                {
                JbdbSession session = (JbdbSession)sessions[i];
                try
                    {
                    session.stop();
                    }
                catch (Exception e)
                    {
                    // do nothing;
                    }
                }
            sendRequestName('X');
            sendEndOfRequest();
            flush();
            receiveCheckByte('X');
            // The call consumes the success or error marker; any error is thrown by the
            // receiveEndOfResponse that follows.
            if (receiveSQLException() == null)
                {
                }
            receiveEndOfResponse();
            _hasExited = true;
            // Blocks until the peer process ends; a nonzero exit value is written both to the
            // connection log and to stderr.
            int exitValue = waitFor();
            if (exitValue != 0)
                {
                JbdbDatabase.getSingleton().getLogger().logConnectionLine(_id, "Exit code of process was "+exitValue);
                System.err.println("Exit code of process was "+exitValue);
                }
            }
        return;
        }
    public void flush() throws IOException
        {
        _stdin.flush();
        }
    /**
     * '+' means an optional value follows and '-' means it is absent.
     */
    public boolean receiveOptional() throws IOException
        {
        byte b = stdoutReadByte();
        switch (b)
            {
            case '+':
                return true;
            case '-':
                return false;
            }
        throw new JbdbProtocolException("optional value indicator", b);
        }
    /**
     * Reads a type descriptor. String and raw types take an optional length that defaults to 0. An
     * array gives its size and then its element type recursively, so 'a','i',00 00 00 03,'i'
     * yields ArrayType(IntegerType, 3).
     */
    public JbdbType receiveTypeName() throws IOException
        {
        byte b = stdoutReadByte();
        switch (b)
            {
            case 's':
                {
                if (receiveOptional())
                    {
                    return new JbdbType.StringType(receiveTypedInt());
                    }
                else
                    {
                    return new JbdbType.StringType(0);
                    }
                }
            case 'i':
                return JbdbType.IntegerType.INSTANCE;
            case 'r':
                return JbdbType.RealType.INSTANCE;
            case 't':
                return receiveIntervalSubTypeName();
            case 'd':
                return JbdbType.DateType.INSTANCE;
            case 'u':
                return JbdbType.TimestampType.INSTANCE;
            case 'a':
                {
                int size = receiveTypedInt();
                JbdbType elementType = receiveTypeName();
                return new JbdbType.ArrayType(elementType, size);
                }
            case 'w':
                {
                if (receiveOptional())
                    {
                    return new JbdbType.RawType(receiveTypedInt());
                    }
                else
                    {
                    return new JbdbType.RawType(0);
                    }
                }
            }
        throw new JbdbProtocolException("start of a type name", b);
        }
    /**
     * 'd' selects the day interval type and 's' the seconds interval type.
     */
    private JbdbType receiveIntervalSubTypeName() throws IOException
        {
        byte b = stdoutReadByte();
        switch (b)
            {
            case 'd':
                return JbdbType.IntervalType.DAYS;
            case 's':
                return JbdbType.IntervalType.SECONDS;
            }
        throw new JbdbProtocolException("an interval type", b);
        }
    public void sendListItem() throws IOException
        {
        sendByte(':');
        }
    /**
     * Builds a new JbdbTable on each call; nothing is cached here.
     */
    public JbdbTable getTable(String qualifiedName) throws SQLException, IOException
        {
        return new JbdbTable(this, qualifiedName);
        }
    /**
     * Returns the version cached by init or by an earlier call, and sends a 'V' request only when
     * none is cached yet.
     */
    public String getPortingSetVersion() throws SQLException, IOException
        {
        if (_portingSetVersion == null)
            {
            sendRequestName('V');
            sendInt(_protocolVersion);
            sendEndOfRequest();
            flush();
            receiveCheckByte('V');
            if (receiveSQLException() == null)
                {
                _portingSetVersion = receiveTypedString();
                }
            receiveEndOfResponse();
            }
        return _portingSetVersion;
        }
    public void throwSQLException(String message) throws SQLException
        {
        _sqlException = new SQLException(message);
        throw _sqlException;
        }
    /**
     * Unchecked, so it passes through catch blocks that handle only IOException, such as the one
     * in init.
     */
    public static class JbdbProtocolException extends RuntimeException
        {
	private static final long serialVersionUID = 1L;

	public JbdbProtocolException(String expectation, byte b)
            {
            // Shows the byte as a char and in hex. Integer.toHexString sign-extends, so byte 0x80
            // (-128) prints as ffffff80.
            this("expected "+expectation+" but got byte '"+((char)b)+"' (0x"+Integer.toHexString(b)+")");
            }
        public JbdbProtocolException(String message)
            {
            this(message, null);
            }
        public JbdbProtocolException(String message, Throwable cause)
            {
            super(message, cause);
            }
        }
    }
