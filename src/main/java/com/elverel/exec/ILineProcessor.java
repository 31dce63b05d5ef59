package com.elverel.exec;

/**
 * AutoCloseable so the runner's reader thread can close the processor in try-with-resources when
 * output ends.
 */
public interface ILineProcessor extends AutoCloseable
{
    // --------------------------------- public methods

    /**
     * Process the given line from the stdout/stderr stream of the running process.
     *
     * @param line the next line read from the output of a process.
     */
    void processLine( String line );
}
