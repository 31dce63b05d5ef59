import com.elverel.exec.ILineProcessor;
import com.elverel.exec.TabProcessRunner;

import java.time.Duration;
import java.util.Arrays;

/**
 * Runs the command given in the arguments, prints each line of its output, then its exit code.
 */
public class RunCommand
{
    /**
     * Entry point.
     *
     * @param args the command plus its arguments.
     */
    public static void main( String[] args ) throws Exception
    {
        ILineProcessor printer = new ILineProcessor()
        {
            @Override
            public void processLine( String line )
            {
                System.out.println( line );
            }

            @Override
            public void close()
            {
            }
        };

        int exitCode = TabProcessRunner.newInstance()
                                       .withCommands( Arrays.asList( args ), false )
                                       .withLineProcessor( printer )
                                       .execute( Duration.ofMinutes( 1 ) );

        System.out.println( "exit code: " + exitCode );
    }
}
