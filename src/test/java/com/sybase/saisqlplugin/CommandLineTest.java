/*
 * Checks SAISQLPlugin's command-line handling: which arguments go back to the host and which it
 * consumes, how -d reaches the console, how connection info is claimed by affinity, and how ODBC
 * drivers and data sources are recognised. The data source checks write ini files under a
 * temporary folder set as user.home and into the folder named by the ODBCSYSINI environment
 * variable. user.home stays changed for the rest of the JVM.
 */
package com.sybase.saisqlplugin;

import static org.junit.Assert.*;
import static sybase.isql.ISQLPlugin.CommandLineOptionAffinity.*;

import com.sybase.asa.logon.Dbg;
import com.sybase.logon.AbstractConnectionInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sybase.isql.ISQLPlugin.CommandLineOptionAffinity;

public class CommandLineTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new test instance for each test method, so each test starts with a fresh
     * plugin.
     */
    private final SAISQLPlugin plugin = new SAISQLPlugin();

    private AbstractConnectionInfo info( CommandLineOptionAffinity affinity, String... args )
    {
        return plugin.getConnectionInfoFromCommandLineOptions( args, affinity );
    }

    private static void write( File file, String text ) throws Exception
    {
        file.getParentFile().mkdirs();
        Files.write( file.toPath(), text.getBytes() );
    }

    @Test
    public void passesOnConnectionArgumentsAndTakesUpTheRest() throws Exception
    {
        // The -d, -sa, -sqlconnect and -Test_NoAuthentication switches are consumed. Everything
        // else goes back to the host, with -HOST written as -host.
        String[] passed = plugin.processCommandLineOptions( new String[] { "-c", "UID=a", "-datasource", "d",
                "-HOST", "h", "-port", "2638", "file.sql", "-x", "-d", "go", "-sa", "-sqlconnect", "UID=b", "-Test_NoAuthentication" } );
        assertEquals( Arrays.asList( "-c", "UID=a", "-datasource", "d", "-host", "h", "-port", "2638", "file.sql", "-x" ),
                Arrays.asList( passed ) );
        // The Dbg stub starts out sending, so false here shows that -Test_NoAuthentication
        // switched it off.
        assertFalse( Dbg.isSendingAuthenticationString() );
        assertEquals( "UID=b", plugin.getConnectionInfo().toConnectionString() );
        // A non-numeric -port value and a -c with no value both make the plugin pass nothing back.
        assertEquals( 0, plugin.processCommandLineOptions( new String[] { "-port", "x" } ).length );
        assertEquals( 0, plugin.processCommandLineOptions( new String[] { "-c" } ).length );
        // With -d go, "go" ends the command that spans two lines, and the console prints its
        // single row as a, tab, b.
        assertTrue( Console.run( "select 'a'\n, 'b'go\n", "-d", "go" ).endsWith( "\na\tb\n" ) );
    }

    @Test
    public void claimsConnectionInfoByAffinity() throws Exception
    {
        // With NONE, -host, -port and the -c pairs merge into one connection info, written as
        // Host, Port and DBN first, then the remaining pairs as given.
        assertEquals( "Host=h;Port=2638;DBN=x;UID=a",
                info( NONE, "-host", "h", "-port", "2638", "-c", "DBN=x;UID=a" ).toConnectionString() );
        // Under STRONG, -host alone does not claim the connection, while -sa does; -sqlconnect is
        // claimed only under WEAK.
        assertNull( info( STRONG, "-host", "h" ) );
        assertNotNull( info( STRONG, "-sa" ) );
        assertNotNull( info( WEAK, "-sqlconnect", "UID=a" ) );
        assertNull( info( STRONG, "-sqlconnect", "UID=a" ) );
        System.setProperty( "user.home", folder.getRoot().getPath() );
        write( new File( folder.getRoot(), ".odbc.ini" ), "[ours]\nDriver=SQL Anywhere 17\n[theirs]\nDriver=PostgreSQL\n" );
        // A data source is claimed only when its Driver entry is a SQL Anywhere driver; the
        // PostgreSQL one gives null.
        assertEquals( "DSN=ours", info( STRONG, "-datasource", "ours" ).toConnectionString() );
        assertNull( info( STRONG, "-datasource", "theirs" ) );
    }

    @Test
    public void supportsDriversAndDataSourcesOfThisServer() throws Exception
    {
        // Driver names match without regard to case and include older Adaptive Server Anywhere
        // names, but "SQL Anywhere " with no version number is refused.
        assertTrue( plugin.supportsODBCDriver( "sql anywhere 17" ) );
        assertTrue( plugin.supportsODBCDriver( "Adaptive Server Anywhere 9.0" ) );
        assertFalse( plugin.supportsODBCDriver( "SQL Anywhere " ) );
        assertFalse( plugin.supportsODBCDriver( "PostgreSQL" ) );
        System.setProperty( "user.home", folder.getRoot().getPath() );
        write( new File( folder.getRoot(), ".odbc.ini" ), "[both]\nDriver=PostgreSQL\n" );
        write( new File( System.getenv( "ODBCSYSINI" ), "odbc.ini" ), "[both]\nDriver=SQL Anywhere 17\n[system]\nDriver=SQL Anywhere 17\n" );
        // The user entry of the same name wins over the system one, so its PostgreSQL driver makes
        // "both" unsupported; "none" is in neither file.
        assertFalse( plugin.supportsODBCDSN( "both" ) );
        assertTrue( plugin.supportsODBCDSN( "system" ) );
        assertFalse( plugin.supportsODBCDSN( "none" ) );
    }
}
