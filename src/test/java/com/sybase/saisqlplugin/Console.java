package com.sybase.saisqlplugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import sybase.isql.ConsoleHost;

/**
 * Runs the console host on a test's own input and arguments, and answers what it printed.
 */
class Console
{
    static String run( String input, String... args ) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.in is never restored; each run replaces it.
        System.setIn( new ByteArrayInputStream( input.getBytes() ) );
        // Autoflush sends every line into the buffer before it is read.
        System.setOut( new PrintStream( printed, true ) );
        try
        {
            ConsoleHost.main( args );
        }
        finally
        {
            // Restored even when main throws.
            System.setOut( out );
        }
        return printed.toString();
    }
}
