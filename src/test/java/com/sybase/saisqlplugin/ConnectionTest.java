package com.sybase.saisqlplugin;

import static org.junit.Assert.*;

import com.sybase.asa.logon.ASAConnectionInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectionTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void consolePrintsPropertiesAndRows() throws Exception
    {
        // The apostrophe in PWD=it's has to survive unchanged into the printed connection string.
        String printed = Console.run( "select property('ServerName'),\ndb_property('name');\n",
                "-c", "ServerName=demo;DBN=sales;PWD=it's", "-port", "2638" );
        assertTrue( printed.contains( "\nSERVER_TCPIP_PORT = 2638\n" ) );
        // The -port value is placed ahead of the -c pairs in the connection string the plugin
        // builds.
        assertTrue( printed.contains( "\nCONNECTION_STRING = Port=2638;DBN=sales;ServerName=demo;PWD=it's\n" ) );
        assertTrue( printed.endsWith( "\ndemo\tsales\n" ) );
    }

    @Test
    public void identifiesThePlugin() throws Exception
    {
        SAISQLPlugin plugin = new SAISQLPlugin();
        assertEquals( "SQLAnywhere", plugin.getPluginID() );
        assertEquals( "Back end", plugin.getPluginName() );
        // The stub image loader makes every image a blank 16 by 16 icon.
        assertEquals( 16, plugin.getPluginImage( 0 ).getWidth( null ) );
        assertEquals( "saplan", plugin.getPlanFileExtension() );
        assertFalse( plugin.getLogonSource().connect( new ASAConnectionInfo() ).getMetaData().isReadOnly() );
    }

    @Test
    public void setsServerOptionsByVersionAndWarnsOfReadOnly() throws Exception
    {
        String select = "select connection_property('Progress_messages'), connection_property('Return_java_as_string'),"
                + " connection_property('Time_zone_adjustment');\n";
        // The expected Time_zone_adjustment is the default zone's current offset in minutes; UTC+2
        // gives 120.
        String minutes = "\t" + TimeZone.getDefault().getOffset( System.currentTimeMillis() ) / 60000 + "\n";
        // Version 17 gets Progress_messages "formatted" and leaves Return_java_as_string unset;
        // version 9 gets Return_java_as_string "on" and no progress option.
        assertTrue( Console.run( select, "-c", "Version=17" ).endsWith( "\nformatted\tnull" + minutes ) );
        String old = Console.run( select, "-c", "Version=9;ReadOnly=YES" );
        assertTrue( old.contains( "\nThe database is read-only.\n" ) );
        assertTrue( old.endsWith( "\nnull\ton" + minutes ) );
        // For utility_db none of the three options is set.
        assertTrue( Console.run( select, "-c", "DBN=utility_db" ).endsWith( "\nnull\tnull\tnull\n" ) );
    }

    @Test
    public void handsOnMessagesAndAsksForClientFiles() throws Exception
    {
        File read = folder.newFile();
        Files.write( read.toPath(), "text".getBytes() );
        File write = new File( folder.getRoot(), "written" );
        // The input lines after each select answer the prompts: "y" allows the read and "no"
        // refuses the write, so the default preferences must prompt.
        String printed = Console.run( "message 'hello' to client;\nselect read_client_file('" + read + "');\ny\n"
                + "select write_client_file('" + write + "', 'x');\nno\n" );
        assertTrue( printed.contains( "\nhello\n" ) );
        assertTrue( printed.contains( "read the client file " + read + ". Allow it?\ntext\n" ) );
        assertTrue( printed.endsWith( "write the client file " + write + ". Allow it?\nTransfer of client file " + write + " refused\n" ) );
        // The refused write must not create the file.
        assertFalse( write.exists() );
    }
}
