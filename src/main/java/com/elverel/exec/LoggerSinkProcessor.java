package com.elverel.exec;

import com.google.common.base.Preconditions;

import org.slf4j.Logger;

/**
 * A simple line writer in which it captures every line of output from a running
 * process into a given {@link Logger}.
 */
public class LoggerSinkProcessor implements ILineProcessor
{
    private final Logger m_logger;
    private final String m_prefix;
    /**
     * Not final because the boolean constructor sets it after delegating; false means debug level.
     */
    private boolean m_infoLogging;

    /**
     * Constructs a new instance.
     *
     * @param logger logger to write every line into.
     */
    public LoggerSinkProcessor( Logger logger )
    {
        this( logger, "" );
    }

    /**
     * Constructs a new instance.
     *
     * @param logger logger to write every line into.
     * @param infoLogging true if info level logging.
     */
    public LoggerSinkProcessor( Logger logger, boolean infoLogging )
    {
        // Delegating first runs the null checks; the flag reset to false there is then
        // overwritten.
        this( logger, "" );
        m_infoLogging = infoLogging;
    }

    /**
     * Constructs a new instance.
     *
     * @param logger logger to write every line into.
     * @param prefix that will prepend every log output.
     */
    public LoggerSinkProcessor( Logger logger, String prefix )
    {
        Preconditions.checkNotNull( logger );
        Preconditions.checkNotNull( prefix );

        m_logger = logger;
        m_prefix = prefix;
        m_infoLogging = false;
    }

    @Override
    public void close() throws Exception
    {
    }

    @Override
    public void processLine( String line )
    {
        if ( m_infoLogging )
        {
            // The prefix is joined with no separator: prefix "[x] " and line "ok" log "[x] ok".
            m_logger.info( m_prefix + line );
        }
        else
        {
            m_logger.debug( m_prefix + line );
        }
    }
}
