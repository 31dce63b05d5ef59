/*
 * Drives the runner end to end against real Unix commands and collects their output lines in a
 * list through a list sink. Tests cover the ways of setting the command, exit codes with stderr
 * merged into the lines, timeouts that destroy the child, futures and cancellation, file
 * redirects, working directory and environment, and the Linux-only sudo prefix. Every runner is
 * built by newRunner, which empties the shared list first. That lets one test run several commands
 * in turn and check each one's lines on their own.
 */
package com.elverel.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.exec.CommandLine;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs real commands of the machine through {@link TabProcessRunner}.
 */
public class TabProcessRunnerTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * One list serves every runner that a test builds, and the synchronized wrapper guards each
     * add and read.
     */
    private final List<String> m_lines = Collections.synchronizedList( new ArrayList<String>() );

    private TabProcessRunner newRunner()
    {
        // Clearing here, not once per test, lets a test run several commands in sequence and
        // assert on the latest one only.
        m_lines.clear();
        return TabProcessRunner.newInstance().withLineProcessor( new ListSinkProcessor( m_lines ) );
    }

    private TabProcessRunner shell( String script )
    {
        return newRunner().withCommands( Arrays.asList( "sh", "-c", script ), false );
    }

    @Test
    public void everyWayOfSettingTheCommandRunsIt() throws Exception
    {
        newRunner().withCommandLine( "echo line one" ).execute();
        assertEquals( Arrays.asList( "line one" ), m_lines );

        newRunner().withCommand( new CommandLine( "echo" ).addArgument( "cmd" ) ).execute();
        assertEquals( Arrays.asList( "cmd" ), m_lines );

        newRunner().withCommands( Arrays.asList( "echo", "list" ) ).execute();
        assertEquals( Arrays.asList( "list" ), m_lines );

        newRunner().withCommands( "echo", "varargs" ).execute();
        assertEquals( Arrays.asList( "varargs" ), m_lines );

        newRunner().appendCommand( "echo" ).appendCommand( "appended" ).execute();
        assertEquals( Arrays.asList( "appended" ), m_lines );

        // withCommands replaces whatever appendCommand built before it, so "lost" never runs.
        newRunner().appendCommand( "echo" ).appendCommand( "lost" ).withCommands( "echo", "replaced" ).execute();
        assertEquals( Arrays.asList( "replaced" ), m_lines );
    }

    @Test
    public void executeReturnsExitCodeAndMergesStderr() throws Exception
    {
        // Line "b" goes to stderr yet arrives in the same list right after "a", so stderr is
        // merged into the processed lines, and status 3 comes back unchanged.
        assertEquals( 3, shell( "echo a; echo b >&2; exit 3" ).execute() );
        assertEquals( Arrays.asList( "a", "b" ), m_lines );

        // Far more output than a pipe holds, with no line processor to read it.
        assertEquals( 0, TabProcessRunner.newInstance().withCommands( "seq", "100000" ).execute( Duration.ofSeconds( 10 ) ) );
    }

    @Test
    public void timeoutThrowsAndDestroysTheProcess() throws Exception
    {
        TabProcessRunner runner = newRunner().withCommands( "sleep", "30" );
        try
        {
            // A 30 s sleep against a 200 ms limit makes the timeout certain. The catch then waits
            // up to 5 s for the child to end, which happens only if the runner destroyed it.
            runner.execute( Duration.ofMillis( 200 ) );
            fail( "expected a timeout" );
        }
        catch ( TimeoutException e )
        {
            assertTrue( runner.getProcess().waitFor( 5, TimeUnit.SECONDS ) );
        }

        try
        {
            // The same runner runs again here through the long and TimeUnit overload, which shows
            // that a runner can be reused after a timeout.
            runner.execute( 200, TimeUnit.MILLISECONDS );
            fail( "expected a timeout" );
        }
        catch ( TimeoutException e )
        {
            assertTrue( runner.getProcess().waitFor( 5, TimeUnit.SECONDS ) );
        }
    }

    @Test
    public void executeAsyncGivesExitCodeAndCanBeCancelled() throws Exception
    {
        Future<Integer> exited = shell( "exit 5" ).executeAsync();
        assertEquals( Integer.valueOf( 5 ), exited.get() );
        // Calling cancel on a finished future returns false and leaves the future not cancelled.
        assertFalse( exited.cancel( true ) );
        assertFalse( exited.isCancelled() );

        TabProcessRunner runner = newRunner().withCommands( "sleep", "30" );
        Future<Integer> running = runner.executeAsync();
        // Cancelling while sleep runs returns true, and the child ends within 5 s, so cancelling
        // also destroys the process.
        assertTrue( running.cancel( true ) );
        assertTrue( running.isCancelled() );
        assertTrue( runner.getProcess().waitFor( 5, TimeUnit.SECONDS ) );
    }

    @Test
    public void redirectsUseTheGivenFiles() throws Exception
    {
        File input = m_folder.newFile();
        Files.write( input.toPath(), "x\ny\n".getBytes( StandardCharsets.UTF_8 ) );
        newRunner().withCommands( "cat" ).withRedirectInput( input ).execute();
        assertEquals( Arrays.asList( "x", "y" ), m_lines );

        File output = m_folder.newFile();
        newRunner().withCommands( "echo", "stdout" ).withRedirectOutput( output ).execute();
        assertEquals( Arrays.asList( "stdout" ), Files.readAllLines( output.toPath() ) );
        // Redirected stdout goes only to the file, so the sink receives nothing.
        assertTrue( m_lines.isEmpty() );

        File error = m_folder.newFile();
        // Redirecting only stderr splits the streams: stdout still reaches the sink and stderr
        // lands in the file, unlike the merged case above.
        shell( "echo out; echo err >&2" ).withRedirectErrorToFile( error ).execute();
        assertEquals( Arrays.asList( "out" ), m_lines );
        assertEquals( Arrays.asList( "err" ), Files.readAllLines( error.toPath() ) );
    }

    @Test
    public void childSeesDirectoryAndEnvironment() throws Exception
    {
        // toRealPath resolves any symbolic links so that the expected text matches what pwd
        // prints.
        Path directory = m_folder.getRoot().toPath().toRealPath();
        newRunner().withCommands( "pwd" ).withDirectory( directory ).execute();
        assertEquals( Arrays.asList( directory.toString() ), m_lines );

        // Both values print, so the two withEnvironment overloads add to one environment rather
        // than replacing it.
        shell( "echo \"$ONE-$TWO\"" ).withEnvironment( "ONE", "1" )
                                     .withEnvironment( Collections.singletonMap( "TWO", "2" ) )
                                     .execute();
        assertEquals( Arrays.asList( "1-2" ), m_lines );
    }

    @Test
    public void sudoPrefixesTheCommandOnLinuxOnly() throws Exception
    {
        // sudo sets SUDO_COMMAND to the command it ran, so the tail of the last line shows that
        // the whole sh command was run under sudo.
        shell( "printenv SUDO_COMMAND" ).withSudo().execute();
        assertTrue( m_lines.toString(), m_lines.get( m_lines.size() - 1 ).endsWith( "sh -c printenv SUDO_COMMAND" ) );

        String osName = System.getProperty( "os.name" );
        // withSudo checks os.name at the moment it is called, so faking the property makes the
        // refusal testable, and the finally block restores it for later tests.
        System.setProperty( "os.name", "Mac OS X" );
        try
        {
            newRunner().withSudo();
            fail( "expected sudo to be refused" );
        }
        catch ( RuntimeException e )
        {
            assertEquals( "sudo can only be used on Linux.", e.getMessage() );
        }
        finally
        {
            System.setProperty( "os.name", osName );
        }
    }
}
