package com.elverel.exec;

import com.google.common.base.Preconditions;

/**
 * A simple line writer in which it captures every line of output from a running
 * process into a given {@link StringBuilder}.
 */
public class StringSinkProcessor implements ILineProcessor
{
    private final StringBuilder m_strBld;
    private boolean m_appendNewLine;

    /**
     * Constructs a new instance that appends a line separator after every line.
     *
     * @param strBld buffer to write every line into.
     */
    public StringSinkProcessor( StringBuilder strBld )
    {
        this( strBld, true );
    }

    /**
     * Constructs a new instance that optionally appends a line separator after every line.
     *
     * @param strBld buffer to write every line into.
     * @param appendNewLine should we append newline or not?
     */
    public StringSinkProcessor( StringBuilder strBld, boolean appendNewLine )
    {
        Preconditions.checkNotNull( strBld );

        m_strBld = strBld;
        m_appendNewLine = appendNewLine;
    }

    @Override
    public void close() throws Exception
    {
    }

    @Override
    public void processLine( String line )
    {
        // The builder is appended to from the runner's background thread and is not synchronized
        // here.
        m_strBld.append( line );
        if (m_appendNewLine)
        {
            // The separator depends on the platform, "\r\n" on Windows and "\n" elsewhere; without
            // it, lines "a" and "b" become "ab".
            m_strBld.append( System.lineSeparator() );
        }
    }
}
