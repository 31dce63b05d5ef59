package com.elverel.exec;

import com.google.common.collect.EvictingQueue;

/**
 * Implements {@link ILineProcessor} in which it captures every line of output
 * from the external process, storing lines in a limited capacity queue
 * of strings.
 */
public class FixedSizeQueueSinkProcessor implements ILineProcessor
{
    private final EvictingQueue<String> m_content;

    // --------------------------------- public methods

    /**
     * Constructs a new instance.
     *
     * @param size the maximum number of lines to hold in memory.
     */
    public FixedSizeQueueSinkProcessor(int size)
    {
        // Guava rejects a negative size with IllegalArgumentException; with size 0 every added
        // line is dropped.
        m_content = EvictingQueue.create(size);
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
    public void processLine(String line)
    {
        // Once full, adding evicts the oldest line: with size 2, lines a, b, c leave only b and c.
        m_content.add(line);
    }

    /**
     * Returns a string containing every line processed by this queue line processor.
     * The queue is drained in the process.
     *
     * For more information see {@link Object#toString()}.
     *
     * @return a string containing every line processed by this queue line processor, separated by newlines.
     */
    @Override
    public String toString()
    {
        StringBuffer output = new StringBuffer();
        String content;

        // Polling empties the queue, so a second call returns an empty string unless new lines
        // arrived in between.
        while ( ( content = m_content.poll() ) != null )
        {
            output.append( content );
            output.append( "\n" );
        }

        return output.toString();
    }

}
