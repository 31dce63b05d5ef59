package com.elverel.exec;

import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Implements {@link ILineProcessor} in which it captures every line of output
 * from the external process into a given {@link List}.
 */
public class ListSinkProcessor implements ILineProcessor
{
    private final List<String> m_output;

    // ----------------------------------------- public methods

    /**
     * Constructs a new instance.
     *
     * @param output the list to store the read lines into.
     */
    public ListSinkProcessor( List<String> output )
    {
        Preconditions.checkNotNull( output );

        // The caller's list is kept by reference; lines appear in it as they are read.
        m_output = output;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws Exception
    {
        // nothing to do here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processLine( String line )
    {
        // Runs on the runner's background thread, so a list the caller reads meanwhile is shared
        // across threads.
        m_output.add( line );
    }

}
