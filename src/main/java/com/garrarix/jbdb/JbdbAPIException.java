/*
 * Runtime exception whose message carries a fixed prefix and, if one was set, a description.
 */
package com.garrarix.jbdb;

class JbdbAPIException
    extends RuntimeException
{
    private static final long serialVersionUID = 0x00000001;
    private String _description = null;

    public JbdbAPIException(String string)
    {
        this(string, null);
    }

    public JbdbAPIException(String string, Throwable throwable)
    {
        super(string, throwable);
    }

    public String getMessage()
    {
        // With description "bind" and message "bad handle" this gives "Incorrect use of internal
        // Jbdb API: bind: bad handle".
        return "Incorrect use of internal Jbdb API: " +
                (_description == null ? "" : _description + ": ") +
                super.getMessage();
    }

    public void setDescription(String description)
    {
        _description = description;
    }
}
