// Stand-in for the SQL console host program: starts the plug-in, opens one connection and runs statements from standard input.
package sybase.isql;

import com.sybase.logon.AbstractConnectionInfo;
import com.sybase.saisqlplugin.SAISQLPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

public class ConsoleHost implements ISQLHost, ISQLIO, ISQLConnection
{
    private final BufferedReader _input = new BufferedReader( new InputStreamReader( System.in ) );
    private AbstractConnectionInfo _connectionInfo;
    private Connection _connection;

    public static void main( String[] args ) throws SQLException, IOException
    {
        ConsoleHost host = new ConsoleHost();
        SAISQLPlugin plugin = new SAISQLPlugin();
        plugin.initialize( host );
        System.out.println( String.join( " ", plugin.processCommandLineOptions( args ) ) );
        host._connectionInfo = plugin.getConnectionInfoFromCommandLineOptions( args, ISQLPlugin.CommandLineOptionAffinity.NONE );
        if( host._connectionInfo == null )
        {
            host._connectionInfo = plugin.getConnectionInfo();
        }
        host._connection = plugin.getLogonSource().connect( host._connectionInfo );
        plugin.connectionOpened( host );
        ISQLPlugin.ConnectionPropertyID[] ids = ISQLPlugin.ConnectionPropertyID.values();
        String[] values = plugin.getConnectionProperties( host, ids );
        for( int i = 0; i < ids.length; i++ )
        {
            System.out.println( ids[i] + " = " + values[i] );
        }
        String delimiter = plugin.getPreferenceValues( host, new String[] { "commandDelimiter" } )[0];
        String text = "";
        for( String line; ( line = host._input.readLine() ) != null; )
        {
            text += line;
            if( text.endsWith( delimiter ) )
            {
                host.run( text.substring( 0, text.length() - delimiter.length() ) );
                text = "";
            }
            else
            {
                text += "\n";
            }
        }
    }

    private void run( String sql )
    {
        try( Statement statement = _connection.createStatement() )
        {
            if( statement.execute( sql ) )
            {
                ResultSet resultSet = statement.getResultSet();
                int columns = resultSet.getMetaData().getColumnCount();
                while( resultSet.next() )
                {
                    StringJoiner row = new StringJoiner( "\t" );
                    for( int i = 1; i <= columns; i++ )
                    {
                        row.add( resultSet.getString( i ) );
                    }
                    System.out.println( row );
                }
            }
        }
        catch( SQLException ex )
        {
            System.out.println( ex.getMessage() );
        }
    }

    // the file <pluginID>.properties in the working folder, or null where there is none
    private static Properties savedPreferences( String pluginID )
    {
        File file = new File( pluginID + ".properties" );
        if( !file.isFile() )
        {
            return null;
        }
        Properties saved = new Properties();
        try( Reader reader = new FileReader( file ) )
        {
            saved.load( reader );
        }
        catch( IOException ex )
        {
            throw new UncheckedIOException( ex );
        }
        return saved;
    }

    public ISQLIO getIO( ISQLConnection connection )
    {
        return this;
    }

    public ISQLPreference[] getSavedPluginPreferences( String pluginID )
    {
        final Properties saved = savedPreferences( pluginID );
        if( saved == null )
        {
            return null;
        }
        List<String> locked = Arrays.asList( lockedNames( saved ) );
        saved.remove( "locked" );
        List<ISQLPreference> preferences = new ArrayList<ISQLPreference>();
        for( final String name : saved.stringPropertyNames() )
        {
            final boolean isLocked = locked.contains( name );
            preferences.add( new ISQLPreference()
            {
                public String getName()
                {
                    return name;
                }

                public String getValue()
                {
                    return saved.getProperty( name );
                }

                public boolean isLocked()
                {
                    return isLocked;
                }
            } );
        }
        return preferences.toArray( new ISQLPreference[0] );
    }

    public String[] getLockedPluginPreferences( String pluginID )
    {
        Properties saved = savedPreferences( pluginID );
        return saved == null ? null : lockedNames( saved );
    }

    // the names that the entry "locked" lists
    private static String[] lockedNames( Properties saved )
    {
        return saved.getProperty( "locked", "" ).split( "," );
    }

    public void writeln( String text, int type )
    {
        System.out.println( text );
    }

    public boolean confirm( String question )
    {
        System.out.println( question );
        try
        {
            String answer = _input.readLine();
            return "y".equalsIgnoreCase( answer ) || "yes".equalsIgnoreCase( answer );
        }
        catch( IOException ex )
        {
            throw new UncheckedIOException( ex );
        }
    }

    public AbstractConnectionInfo getConnectionInfo()
    {
        return _connectionInfo;
    }

    public Connection getConnection()
    {
        return _connection;
    }
}
