package com.elverel.exec;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.exec.CommandLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple builder-pattern based tool for running external processes.
 *
 */
public final class TabProcessRunner
{
    private static Logger s_logger = LoggerFactory.getLogger( TabProcessRunner.class );
    private static final String SUDO = "/usr/bin/sudo";

    /**
     * Every with* call mutates this builder and executeAsync starts from its current state, so
     * settings carry over between runs on the same runner.
     */
    private final ProcessBuilder m_procBuilder;
    private CommandLine m_command;
    private ILineProcessor m_lineProcessor;
    private Process m_process;
    private Thread m_lineProcessorThread;
    /**
     * Created by each run; stays null before the first, which waitForLineProcessorToStart checks.
     */
    private CountDownLatch m_lineProcessorThreadRunningLatch;
    private boolean m_withSudo;
    private boolean m_withLightLogging;

    // ----------------------------------------- public methods

    /**
     * Constructs a new instance.
     */
    private TabProcessRunner( ProcessBuilder bld )
    {
        Preconditions.checkNotNull( bld );

        m_procBuilder = bld;
    }

    /**
     * Static helper method for creating new runner instances.
     */
    public static TabProcessRunner newInstance()
    {
        // create the 'null' builder to defer for
        // caller to setup
        ProcessBuilder bld = new ProcessBuilder();
        // Merges stderr into stdout by default so a line processor sees both; the ProcessBuilder
        // overload keeps whatever the given builder has.
        bld.redirectErrorStream( true );

        return newInstance( bld );
    }

    /**
     * Static helper method for creating new runner instances.
     */
    public static TabProcessRunner newInstance( ProcessBuilder builder )
    {
        return new TabProcessRunner( builder );
    }

    /**
     * Initializes the command to execute. Calling {@link TabProcessRunner#withCommands} or {@link TabProcessRunner#withCommand}
     * will nullify any previous calls to {@link TabProcessRunner#appendCommand}
     *
     * @param command the command to run.
     */
    public TabProcessRunner withCommandLine( String command )
    {
        // Splits the string into executable and arguments and replaces any earlier command,
        // including appended arguments.
        m_command = CommandLine.parse( command );
        return this;
    }

    /**
     * Initializes the command to execute. Calling {@link TabProcessRunner#withCommands} or {@link TabProcessRunner#withCommand}
     * will nullify any previous calls to {@link TabProcessRunner#appendCommand}
     *
     * @param command the command to run.
     * @return this
     */
    public TabProcessRunner withCommand( CommandLine command )
    {
        Preconditions.checkNotNull( command );

        m_command = command;
        return this;
    }

    /**
     * Initializes the command to execute. Calling {@link TabProcessRunner#withCommands} or {@link TabProcessRunner#withCommand}
     * will nullify any previous calls to {@link TabProcessRunner#appendCommand}
     *
     * @param commands the list of command plus arguments to run.
     * @param handleQuoting TRUE if string parsing should take quoted sub-strings under consideration. Otherwise, false.
     * @return this
     */
    public TabProcessRunner withCommands( List<String> commands, boolean handleQuoting )
    {
        Preconditions.checkNotNull( commands );

        // An empty list throws IndexOutOfBoundsException here. The first element is the
        // executable: ["ls", "-l", "/tmp"] gives ls with two arguments.
        m_command = new CommandLine( commands.get( 0 ) );

        for ( int i = 1; i < commands.size(); i++ )
        {
            // With handleQuoting true, commons-exec may quote an argument, for example one
            // containing spaces.
            m_command.addArgument( commands.get( i ), handleQuoting );
        }

        return this;
    }

    /**
     * Initializes the command to execute. Calling {@link TabProcessRunner#withCommands} or {@link TabProcessRunner#withCommand}
     * will nullify any previous calls to {@link TabProcessRunner#appendCommand}
     *
     * @param commands the list of command plus arguments to run.
     * @return this
     */
    public TabProcessRunner withCommands( List<String> commands )
    {
        return withCommands( commands, true );
    }

    /**
     * Initializes the command to execute. Calling {@link TabProcessRunner#withCommands} or {@link TabProcessRunner#withCommand}
     * will nullify any previous calls to {@link TabProcessRunner#appendCommand}
     *
     * @param commands the command plus arguments to run.
     * @return this
     */
    public TabProcessRunner withCommands( String... commands )
    {
        return withCommands( Lists.newArrayList( commands ) );
    }

    /**
     * Appends the given command argument to the end of the command to run. If the command hasn't yet been
     * defined, the given argument will be used as the name of the command to run.
     *
     * @param command the command argument to run.
     * @return this
     */
    public TabProcessRunner appendCommand( String command )
    {
        return appendCommand( command, true );
    }

    /**
     * Appends the given command argument to the end of the command to run. If the command hasn't yet been
     * defined, the given argument will be used as the name of the command to run.
     *
     * @param command the command argument to run.
     * @param handleQuoting if true adds quotes where needed
     * @return this
     */
    public TabProcessRunner appendCommand( String command, boolean handleQuoting )
    {
        Preconditions.checkNotNull( command );
        // With no command yet, the first value becomes the executable:
        // appendCommand("ls").appendCommand("-l") builds "ls -l".
        if ( m_command == null )
        {
            m_command = new CommandLine( command );
        }
        else
        {
            m_command.addArgument( command, handleQuoting );
        }
        return this;
    }

    /**
     * Causes command's stdout and stderr to be sent to the same destination.
     *
     * @return this
     */
    public TabProcessRunner withRedirectErrorToStdout()
    {
        m_procBuilder.redirectErrorStream( true );

        return this;
    }

    /**
     * Causes command's stderr to be sent to an external file.
     *
     * @param redirectFile the file to which the standard error of the process is redirected.
     * @return this
     */
    public TabProcessRunner withRedirectErrorToFile( File redirectFile )
    {
        // Merging must be turned off first; while redirectErrorStream is true, ProcessBuilder
        // ignores the stderr redirect.
        m_procBuilder.redirectErrorStream( false );
        m_procBuilder.redirectError( redirectFile );

        return this;
    }

    /**
     * Causes command's standard input to be read from the given file.
     *
     * @param file the file from which the standard input of the process is read.
     * @return this
     */
    public TabProcessRunner withRedirectInput( File file )
    {
        m_procBuilder.redirectInput( file );

        return this;
    }

    /**
     * Causes command's standard output to be written to the given file.
     *
     * @param file the file to which the standard output of the process is redirected.
     * @return this
     */
    public TabProcessRunner withRedirectOutput( File file )
    {
        // Once stdout goes to a file, the process's input stream yields nothing, so a line
        // processor receives no lines.
        m_procBuilder.redirectOutput( file );

        return this;
    }

    /**
     * Sets the working directory to be used for running the command. By default, it is inherited from
     * the current process.
     *
     * @param directory the new working directory for the process.
     * @return this
     */
    public TabProcessRunner withDirectory( Path directory )
    {
        // A null path leaves the working directory unchanged.
        if ( directory != null )
        {
            m_procBuilder.directory( directory.toFile() );
        }

        return this;
    }

    /**
     * Sets a given environment variable.
     *
     * @param variableName the name of the variable to use from the external command.
     * @param value the value to assign to this variable.
     * @return this
     */
    public TabProcessRunner withEnvironment( String variableName, String value )
    {
        // environment() starts as a copy of this process's environment; put adds or overrides one
        // entry. ProcessBuilder rejects a null name or value with NullPointerException.
        Map<String, String> currentEnvironment = m_procBuilder.environment();
        currentEnvironment.put( variableName, value );

        return this;
    }

    /**
     * Sets a given set of environment variables to be used by the external process.
     *
     * @param additionalEnvironment the mapping of environmental variables to associate with the process.
     * @return this
     */
    public TabProcessRunner withEnvironment( Map<String, String> additionalEnvironment )
    {
        Preconditions.checkNotNull( additionalEnvironment );

        Map<String, String> currentEnvironment = m_procBuilder.environment();
        // Entries override inherited variables of the same name.
        currentEnvironment.putAll( additionalEnvironment );

        return this;
    }

    /**
     * Registers the given {@link ILineProcessor} with the external process, capturing all output (both stdout and stderr)
     * and then calling the {@link ILineProcessor} instance with the output. Note that:
     *
     * 1.) {@link ILineProcessor#processLine} is called as soon as each line is read from the external process.
     * 2.) {@link ILineProcessor#processLine} is called from a background thread.
     * 3.) If both stdout and stderr are written to simultaneously, the destination attached to them should also be
     *      capable of concurrent access/processing.
     *
     * @param procesor the processor to customize what is done with each line of output from the external process.
     * @return this
     */
    public TabProcessRunner withLineProcessor( ILineProcessor procesor )
    {
        // Null is accepted; the output is then read and dropped.
        m_lineProcessor = procesor;

        return this;
    }

    /**
     * If on Linux, prepends this command with the 'sudo' command. Throws otherwise.
     * @return this
     */
    public TabProcessRunner withSudo()
    {
        // Checked when configuring, not when executing: an os.name of "Linux" passes, "Mac OS X"
        // throws.
        if ( !System.getProperty( "os.name" ).startsWith( "Linux" ) )
        {
            throw new RuntimeException( "sudo can only be used on Linux." );
        }

        m_withSudo = true;

        return this;
    }

    /**
     * Signals that internal logging of commands to the logger will be at the trace log level (instead of debug level).
     */
    public TabProcessRunner withLightLogging()
    {
        m_withLightLogging = true;

        return this;
    }

    /**
     * Executes the previously defined command line, waiting up to the given timeout for the external
     * command to complete.
     *
     * @param timeout the duration to wait for the external process to terminate.
     * @return the exit code for the previously executing commands.
     */
    public int execute( Duration timeout ) throws IOException, InterruptedException, ExecutionException, TimeoutException
    {
        // toMillis truncates: a timeout of 1500 microseconds becomes 1 ms.
        return execute( timeout.toMillis(), TimeUnit.MILLISECONDS );
    }

    /**
     * Executes the previously defined command line, waiting up to the given timeout for the external
     * command to complete.
     *
     * @param timeout the amount of time to wait for the external process to terminate.
     * @param timeUnit the unit of the timeout.
     * @return the exit code for the previously executing commands.
     */
    public int execute( long timeout, TimeUnit timeUnit ) throws IOException, InterruptedException, ExecutionException, TimeoutException
    {
        Future<Integer> future = executeAsync();

        // The timeout applies to the exit wait and again to the reader-thread join, so this can
        // block for about twice the timeout; a process still running then is destroyed before
        // TimeoutException is thrown.
        return future.get( timeout, timeUnit );
    }

    /**
     * Executes the previously defined command line, waiting indefinitely for the external
     * command to complete.
     *
     * @return the exit code for the previously executing commands.
     */
    public int execute()  throws IOException, InterruptedException, ExecutionException, TimeoutException
    {
        Future<Integer> future = executeAsync();

        // No limit: blocks until the process exits and the reader thread finishes.
        return future.get();
    }

    /**
     * Executes the previously defined command line.
     *
     * @return a {@link Future} instance from which the underlying status of the process execution
     *          can be interrogated and the exit code can be obtained.
     */
    public Future<Integer> executeAsync() throws IOException, InterruptedException
    {
        // A command must be set first; otherwise commandToRun is null and the next line throws
        // NullPointerException.
        CommandLine commandToRun = m_withSudo ? getSudoCommand(): m_command;

        // Replaces the builder's command on every call; the sudo form is never stored back into
        // m_command.
        m_procBuilder.command( commandToRun.toStrings() );
        this.log( "Executing command \"{}\"", commandToRun.toString() );

        // MUST start process before trying to obtain its output stream. Otherwise,
        // the action is not supported
        m_process = m_procBuilder.start();
        // The output is always read, and dropped when no line processor is set, so the process
        // never blocks on a full pipe and its output stream is closed at the end.
        ILineProcessor lineProcessor = m_lineProcessor != null ? m_lineProcessor : new FixedSizeQueueSinkProcessor( 0 );

        // A fresh latch per run; the reader thread counts it down once it starts.
        m_lineProcessorThreadRunningLatch = new CountDownLatch( 1 );
        m_lineProcessorThread = new ProcessInputStreamHandlerThread( m_process, lineProcessor, commandToRun );
        m_lineProcessorThread.start();

        return new ProcesExecuteFuture( m_process, m_lineProcessorThread, commandToRun );
    }

    /**
     * Obtains the most-recent process that was used to execute the previously registered command. Returned
     * process instance is only valid after the {@link #executeAsync()} method has been called at least
     * one. Users of this class should be signalled to call this method if they require to issue external
     * signals to the running commands (forcibly kill the process, obtain the output stream, obtain the
     * input stream, get the exit value).
     *
     * @return the previously used process to execute the previously provide command. Null if no command
     * has been executed.
     */
    public Process getProcess()
    {
        // Overwritten by each executeAsync; null before the first.
        return m_process;
    }

    // ------------------------------------- private implementation details

    /**
     * Waits for the line processor handler thread to be started.
     * @param timeout amount of time to wait
     * @param timeUnit unit of the amount of time to wait
     * @throws InterruptedException
     */
    @VisibleForTesting
    public void waitForLineProcessorToStart( long timeout, TimeUnit timeUnit ) throws InterruptedException
    {
        if ( m_lineProcessorThreadRunningLatch != null )
        {
            // Returns when the thread has started or the timeout passes, whichever comes first;
            // returns at once when nothing was ever executed.
            m_lineProcessorThreadRunningLatch.await( timeout, timeUnit );
        }
    }

    /**
     * Utility method to build the command line to run with sudo.
     * @return the configured command prefixed with sudo.
     */
    private CommandLine getSudoCommand()
    {
        // The absolute path avoids a PATH lookup: "ls -l" becomes "/usr/bin/sudo ls -l".
        CommandLine sudoCommand = new CommandLine( SUDO );
        // The arguments are already in their final form, so they are not quoted again.
        sudoCommand.addArgument( m_command.getExecutable(), false );
        sudoCommand.addArguments( m_command.getArguments(), false );

        return sudoCommand;
    }


    /**
     * A util to log according to the configuration of the TabProcessRunner.
     *
     * @param format the format string
     * @param arg the argument
     */
    private void log( String format, Object arg )
    {
        if ( m_withLightLogging )
        {
            s_logger.trace( format, arg );
        }
        else
        {
            s_logger.debug( format, arg );
        }
    }

    /**
     * A util to log according to the configuration of the TabProcessRunner.
     *
     * @param format the format string
     * @param arguments a list of arguments
     */
    private void log( String format, Object...arguments )
    {
        // Used when more than one argument is passed, as in the timed get.
        if ( m_withLightLogging )
        {
            s_logger.trace( format, arguments );
        }
        else
        {
            s_logger.debug( format, arguments );
        }
    }

    /**
     * Simple class that will indefinitely write the output from
     * the stdout/stderr of an external process to the destination
     * {@link ILineProcessor}.
     */
    private class ProcessInputStreamHandlerThread extends Thread
    {
        private final CommandLine m_command;
        private final Process m_process;
        private final ILineProcessor m_lineProcessor;

        /**
         * An inner class so run can reach the runner's latch and logging setting.
         */
        ProcessInputStreamHandlerThread( Process process, ILineProcessor lineProcessor, CommandLine command )
        {
            Preconditions.checkNotNull( process );
            Preconditions.checkNotNull( lineProcessor );
            Preconditions.checkNotNull( command );

            m_process       = process;
            m_lineProcessor = lineProcessor;
            m_command       = command;
        }

        @Override
        public void run()
        {
            TabProcessRunner.this.log( "Starting to process output from command \"{}\"", m_command.toString() );

            // signal that we're up and running. Tests
            // can wait on this latch upon need
            TabProcessRunner.this.m_lineProcessorThreadRunningLatch.countDown();

            // Resources close in reverse order: the line processor first, then the readers, which
            // closes the process's stdout; this happens on normal end and on failure alike.
            try ( InputStreamReader streamReader  = new InputStreamReader( m_process.getInputStream() );
                  BufferedReader bufferedReader   = new BufferedReader( streamReader );
                  ILineProcessor lineProcessor    = getLineProcessor() )
            {
                String line;
                // readLine returns null once the process closes its output. The interrupt flag is
                // only checked between lines, so an interrupt alone does not end a blocked read.
                while ( ( ( line = bufferedReader.readLine() ) != null ) && ( !this.isInterrupted() ) )
                {
                    lineProcessor.processLine( line );
                }

                TabProcessRunner.this.log( "Finished processing output from command \"{}\"", m_command.toString() );
            }
            catch ( Exception e )
            {
                // Failures from reading, processLine or close are logged, not rethrown; the future
                // still returns the exit code.
                s_logger.error( "Error capturing external process output from command \"{}\"", m_command.toString(), e );
            }
        }

        private ILineProcessor getLineProcessor()
        {
            return m_lineProcessor;
        }
    }

    /**
     * A simple class that just returns the exit code of the given process.
     */
    private class ProcesExecuteFuture implements Future<Integer>
    {
        private final Process m_process;
        private final Thread m_lineProcessingThread;
        private boolean m_wasKilled;
        private final CommandLine m_command;

        ProcesExecuteFuture( Process process, Thread lineProcessingThread, CommandLine command )
        {
            Preconditions.checkNotNull( process );
            Preconditions.checkNotNull( command );

            m_process = process;
            m_command = command;
            m_lineProcessingThread = lineProcessingThread;
        }

        @Override
        public boolean cancel( boolean mayInterruptIfRunning )
        {
            // An exited process is not cancelled: returns false and isCancelled stays false.
            if ( !m_process.isAlive() )
            {
                return false;
            }

            // A running process is never stopped without permission to interrupt.
            if ( !mayInterruptIfRunning )
            {
                return false;
            }

            s_logger.warn( "Forcefully terminating command \"{}\"", m_command.toString()  );

            // Destroying first ends the process's output, letting the reader's blocked readLine
            // return so the join below can finish.
            m_process.destroy();

            if ( m_lineProcessingThread != null )
            {
                try
                {
                    m_lineProcessingThread.interrupt();
                    m_lineProcessingThread.join();
                }
                catch ( InterruptedException e )
                {
                    // The interrupt is logged and kept for the caller; the process is already
                    // destroyed, so cancellation is still reported as successful.
                    s_logger.error( "Error while joining line processing thread.", e );
                    Thread.currentThread().interrupt();
                }
            }

            m_wasKilled = true;
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Integer get() throws InterruptedException, ExecutionException
        {
            TabProcessRunner.this.log( "Waiting for process from command \"{}\" to finish...", m_command.toString() );

            // Blocks with no limit.
            int exitValue = m_process.waitFor();

            // make sure that we wait for this thread to join as well,
            // to ensure that all data is read from the spawned proces
            waitForLineProcessingThreadToJoin();

            return exitValue;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Integer get( long timeOut, TimeUnit timeUnit )
                throws InterruptedException,
                       ExecutionException,
                       TimeoutException
        {
            TabProcessRunner.this.log( "Waiting for process from command \"{}\" to finish for {} {}"
                                           , m_command.toString()
                                           , timeOut
                                           , timeUnit.name() );

            // Returns false on timeout without stopping the process.
            boolean exited = m_process.waitFor( timeOut, timeUnit );

            // Called even after a timeout: the helper then destroys the process and marks it
            // killed, so isCancelled is true by the time TimeoutException is thrown.
            waitForLineProcessingThreadToJoin( timeOut, timeUnit );

            if ( !exited )
            {
                throw new TimeoutException( "Command '" + m_command +  "' timed out after " + timeOut + " " + timeUnit );
            }
            // Reached only after waitFor reported exit, so exitValue does not throw
            // IllegalThreadStateException.
            return m_process.exitValue();
        }

        @Override
        public boolean isCancelled()
        {
            return m_wasKilled;
        }

        @Override
        public boolean isDone()
        {
            // Tracks the process only; the reader thread may still be delivering lines.
            return !m_process.isAlive();
        }

        private void waitForLineProcessingThreadToJoin() throws InterruptedException
        {
            TabProcessRunner.this.log( "Waiting for line processing thread from command \"{}\" to finish...", m_command.toString() );

            // Only called from get() after waitFor returned, when the process has exited, so this
            // branch does not fire there.
            if ( m_process.isAlive() )
            {
                m_process.destroy();
                m_wasKilled = true;
            }

            if ( m_lineProcessingThread != null )
            {
                m_lineProcessingThread.join();
            }
        }

        private void waitForLineProcessingThreadToJoin( long timeOut, TimeUnit timeUnit ) throws InterruptedException
        {
            TabProcessRunner.this.log( "Waiting for line processing thread from command \"{}\" to finish...", m_command.toString() );

            if ( m_process.isAlive() )
            {
                m_process.destroy();
                m_wasKilled = true;
            }

            if ( m_lineProcessingThread != null )
            {
                // A timeout under 1 ms converts to 0, and join(0) waits without limit: 500
                // microseconds joins indefinitely. If the thread is still alive at the limit, join
                // returns silently.
                m_lineProcessingThread.join( timeUnit.toMillis( timeOut ) );
            }
        }
    }
}
