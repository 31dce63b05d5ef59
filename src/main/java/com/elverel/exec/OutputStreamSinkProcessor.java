package com.elverel.exec;

import com.google.common.base.Preconditions;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * An implementation of {@link ILineProcessor} that will write
 * every line of output from the external process to instance-specific {@link OutputStream}.
 *
 */
public final class OutputStreamSinkProcessor implements ILineProcessor, AutoCloseable
{
    /**
     * Set to null on close, so a second close does nothing.
     */
    private PrintWriter m_writer = null;

    /**
     * Constructs a new instance.
     *
     * @param stream stream to write every line into.
     */
    public OutputStreamSinkProcessor( OutputStream stream )
    {
        Preconditions.checkNotNull( stream );

        m_writer   = new PrintWriter( stream );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processLine( String line )
    {
        // This PrintWriter does not flush automatically, so lines may stay buffered until close.
        m_writer.println( line );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws Exception
    {
        if ( m_writer != null )
        {
            m_writer.flush();
            // Closing the writer also closes the stream given to the constructor.
            m_writer.close();
            m_writer = null;
        }
    }
}
