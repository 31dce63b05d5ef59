/*
 * Checks each line processor by running a small shell script through the runner and then asserting
 * what the processor collected. The processors covered are a bounded queue that keeps the newest
 * lines and empties when read, a string builder sink with and without separators, an output stream
 * sink that must end up closed, and a logger sink checked through mocks.
 */
package com.elverel.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.slf4j.Logger;

/**
 * Feeds the lines "a", "b" and "c" of a real process to each line processor through the runner.
 */
public class LineProcessorsTest
{
    /**
     * Blocks until the script has exited, so each assertion after a call sees all three lines.
     */
    private static void runWith( ILineProcessor processor ) throws Exception
    {
        TabProcessRunner.newInstance()
                        .withCommands( Arrays.asList( "sh", "-c", "echo a; echo b; echo c" ), false )
                        .withLineProcessor( processor )
                        .execute();
    }

    @Test
    public void fixedSizeQueueKeepsTheLastLinesAndDrains() throws Exception
    {
        // Capacity 2 with three lines: "a" is pushed out, which leaves "b" and "c".
        FixedSizeQueueSinkProcessor processor = new FixedSizeQueueSinkProcessor( 2 );
        runWith( processor );

        assertEquals( "b\nc\n", processor.toString() );
        // The second read is empty, which shows that toString removes the lines it returns.
        assertEquals( "", processor.toString() );
    }

    @Test
    public void stringSinkAppendsWithOrWithoutSeparator() throws Exception
    {
        StringBuilder separated = new StringBuilder();
        runWith( new StringSinkProcessor( separated ) );
        // The one-argument constructor appends the platform separator after each line, while
        // passing false below appends the lines bare, giving "abc".
        String separator = System.lineSeparator();
        assertEquals( "a" + separator + "b" + separator + "c" + separator, separated.toString() );

        StringBuilder joined = new StringBuilder();
        runWith( new StringSinkProcessor( joined, false ) );
        assertEquals( "abc", joined.toString() );
    }

    @Test
    public void outputStreamSinkWritesEveryLineAndClosesTheStream() throws Exception
    {
        // A one-element array lets the anonymous subclass record the call, because a local it
        // captures must be effectively final.
        final boolean[] closed = { false };
        ByteArrayOutputStream stream = new ByteArrayOutputStream()
        {
            @Override
            public void close()
            {
                closed[0] = true;
            }
        };
        runWith( new OutputStreamSinkProcessor( stream ) );

        String separator = System.lineSeparator();
        assertEquals( "a" + separator + "b" + separator + "c" + separator, stream.toString( "UTF-8" ) );
        // The stream has been closed by the time execute returns, so closing the processor reaches
        // the wrapped stream.
        assertTrue( closed[0] );
    }

    @Test
    public void loggerSinkLogsPrefixedLinesAtDebugOrInfo() throws Exception
    {
        Logger debugLogger = mock( Logger.class );
        runWith( new LoggerSinkProcessor( debugLogger, "[x] " ) );
        // Only the last line is verified: the prefix is put in front of the line, and the level is
        // debug when no flag is given.
        verify( debugLogger ).debug( "[x] c" );

        Logger infoLogger = mock( Logger.class );
        // The true flag moves logging to info, and with no prefix the bare line is logged.
        runWith( new LoggerSinkProcessor( infoLogger, true ) );
        verify( infoLogger ).info( "c" );
    }
}
