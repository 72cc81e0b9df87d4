// Stand-in for the vendor utility library's command line parser.
package com.sybase.util;

import java.util.ArrayList;
import java.util.List;

public class CommandLineParser
{
    // the options in command-line order; a missing or malformed value throws IllegalArgumentException
    public static CommandLineOption[] parse( String program, String[] args, CommandLineOptionMetaData[] metaData )
    {
        CommandLineOptionMetaData unclaimed = null;
        for( CommandLineOptionMetaData candidate : metaData )
        {
            if( candidate._switchName.isEmpty() )
            {
                unclaimed = candidate;
            }
        }
        List<CommandLineOption> options = new ArrayList<CommandLineOption>();
        for( int i = 0; i < args.length; i++ )
        {
            CommandLineOptionMetaData match = unclaimed;
            for( CommandLineOptionMetaData candidate : metaData )
            {
                if( args[i].startsWith( "-" ) && candidate._switchName.equalsIgnoreCase( args[i].substring( 1 ) ) )
                {
                    match = candidate;
                }
            }
            String value = args[i];
            if( match._kind == 1 || match._kind == 2 )
            {
                if( ++i == args.length )
                {
                    throw new IllegalArgumentException( program + ": " + value + " needs a value" );
                }
                if( match._kind == 2 && !args[i].matches( "-?\\d+" ) )
                {
                    throw new IllegalArgumentException( program + ": " + value + " needs a whole number" );
                }
                value = args[i];
            }
            options.add( new CommandLineOption( match._id, match._kind == 0 ? null : value ) );
        }
        return options.toArray( new CommandLineOption[0] );
    }
}
