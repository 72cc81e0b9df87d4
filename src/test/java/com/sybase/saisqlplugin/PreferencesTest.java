/*
 * Writes SQLAnywhere.properties before the first test, deletes it after the last one, and
 * initializes the shared plugin with a ConsoleHost. Each connection opened through open() gets its
 * own preference values from the saved file and the defaults. The tests check that locked names
 * refuse changes and that a change on one connection does not reach the next. They also check that
 * plans carry the plan preferences and that the console applies the saved progress and client file
 * settings.
 */
package com.sybase.saisqlplugin;

import static org.junit.Assert.*;

import com.sybase.asa.logon.ASAConnectionInfo;
import com.sybase.customization.Customizable;
import com.sybase.logon.AbstractConnectionInfo;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sybase.isql.ConsoleHost;
import sybase.isql.ISQLConnection;

/**
 * Runs with saved preferences in the working folder, as the console host reads them.
 */
public class PreferencesTest
{
    /**
     * A relative path, so the file lands in the process's working folder.
     */
    private static final File SAVED = new File( "SQLAnywhere.properties" );

    // the first plug-in, as SAISQLPlugin.getPlugin() answers
    private static final SAISQLPlugin plugin = new SAISQLPlugin();

    @BeforeClass
    public static void save() throws Exception
    {
        // planType and planCursorWritability are locked, so setProperty refuses them;
        // showProgressMessages=0 turns Progress_messages off.
        Files.write( SAVED.toPath(), ( "showProgressMessages=0\nallowReadClientFile=Always\nallowWriteClientFile=Never\n"
                + "planType=saved\nlocked=planType,planCursorWritability\n" ).getBytes() );
        plugin.initialize( new ConsoleHost() );
    }

    @AfterClass
    public static void remove()
    {
        SAVED.delete();
    }

    private static ISQLConnection open() throws Exception
    {
        final ASAConnectionInfo info = new ASAConnectionInfo();
        final Connection connection = plugin.getLogonSource().connect( info );
        ISQLConnection isqlConnection = new ISQLConnection()
        {
            public AbstractConnectionInfo getConnectionInfo()
            {
                return info;
            }

            public Connection getConnection()
            {
                return connection;
            }
        };
        // Registers the connection with the plugin so its preference lookups find an entry; each
        // call to open() gives a separate connection.
        plugin.connectionOpened( isqlConnection );
        return isqlConnection;
    }

    @Test
    public void customizesCopiesOfSavedPreferencesPerConnection() throws Exception
    {
        Customizable customizable = plugin.getCustomizableObject( open() );
        // Only the unlocked, known name is accepted; both locked names and the unknown one give
        // false.
        assertTrue( customizable.setProperty( "planCursorSensitivity", "insensitive" ) );
        assertFalse( customizable.setProperty( "planType", "other" ) );
        assertFalse( customizable.setProperty( "planCursorWritability", "readOnly" ) );
        assertFalse( customizable.setProperty( "unknown", "x" ) );
        assertEquals( "insensitive", customizable.getProperty( "planCursorSensitivity" ) );
        // A new connection shows the saved planType and the defaults for the other two, not the
        // first connection's "insensitive".
        assertArrayEquals( new String[] { "saved", "asensitive", "readWrite" }, plugin.getPreferenceValues( open(),
                new String[] { "planType", "planCursorSensitivity", "planCursorWritability" } ) );
    }

    @Test
    public void plansCarryThePreferences() throws Exception
    {
        assertEquals( "Plan of select 1 | saved | asensitive | readWrite", plugin.getPlanViewer( open() ).getPlan( "select 1" ) );
    }

    @Test
    public void savedPreferencesSetOptionsAndDecideFileTransfers() throws Exception
    {
        File read = File.createTempFile( "read", null );
        Files.write( read.toPath(), "text".getBytes() );
        // The input holds no answer lines: Always reads without asking and Never refuses the write
        // without asking.
        String printed = Console.run( "select connection_property('Progress_messages'), read_client_file('" + read + "');\n"
                + "select write_client_file('" + read + "', 'x');\n" );
        assertTrue( printed.endsWith( "\noff\ttext\nTransfer of client file " + read + " refused\n" ) );
        read.delete();
    }
}
