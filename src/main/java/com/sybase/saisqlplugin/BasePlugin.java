/*
 * Keeps the host passed to initialize and, for each open ISQLConnection, a ConnectionData entry in
 * _connectionDataTable. Subclasses supply the preference set, the per-connection setup that
 * connectionOpened runs, the command-line options and the SQL for connection properties. The
 * preference and property lookups here, in SACustomizable, in SAPlanViewer and in the message
 * handler read the table entry for their connection. A connection that has no entry therefore
 * makes them throw NullPointerException.
 */
package com.sybase.saisqlplugin;

import com.sybase.util.CommandLineOptionMetaData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import sybase.isql.ISQLConnection;
import sybase.isql.ISQLHost;
import sybase.isql.ISQLPlugin;

/**
 * Class BasePlugin holds what a plugin keeps for the host and for each open connection.
 */
public abstract class BasePlugin implements ISQLPlugin
{
    /**
     * Set by initialize; the message handler reaches it directly to write server messages and to
     * ask the user about client files.
     */
    ISQLHost _isqlHost;

    /**
     * Keyed by the ISQLConnection object itself, so a lookup needs the same object the host passed
     * to connectionOpened.
     */
    Hashtable<ISQLConnection, ConnectionData> _connectionDataTable = new Hashtable<ISQLConnection, ConnectionData>();

    // null until the first createPreferenceSet
    Hashtable<String, Preference> _defaultPreferences;

    public void initialize( ISQLHost host )
    {
        _isqlHost = host;
    }

    public void connectionOpened( ISQLConnection isqlConnection )
    {
        initializeConnection( isqlConnection, isqlConnection.getConnection() );
    }

    public String[] getPreferenceValues( ISQLConnection isqlConnection, String[] names )
    {
        Hashtable<String, Preference> preferences = _connectionDataTable.get( isqlConnection ).getPreferences();
        String[] values = new String[names.length];
        for( int i = 0; i < names.length; i++ )
        {
            Preference preference = preferences.get( names[i] );
            // A name with no preference gives null in its slot, so the answer keeps the length and
            // order of names; with PreferencesTest's saved file, {"planType", "unknown"} gives
            // {"saved", null}.
            values[i] = preference == null ? null : preference.getValue();
        }
        return values;
    }

    String getStringPreference( ISQLConnection isqlConnection, String name )
    {
        return getPreferenceValues( isqlConnection, new String[] { name } )[0];
    }

    public String[] getConnectionProperties( ISQLConnection isqlConnection,
            ConnectionPropertyID[] properties ) throws SQLException
    {
        String[] values = new String[properties.length];
        // Closing the statement through try-with-resources also closes the result set it produced,
        // as JDBC requires.
        try( Statement statement = _connectionDataTable.get( isqlConnection ).getConnection().createStatement() )
        {
            ResultSet resultSet = statement.executeQuery( composeSQLForGetConnectionProperties( isqlConnection, properties ) );
            // Only the first row is read; column i + 1 answers properties[i], so the subclass's
            // SQL must select one column for each property, in the same order.
            resultSet.next();
            for( int i = 0; i < values.length; i++ )
            {
                values[i] = resultSet.getString( i + 1 );
            }
        }
        return values;
    }

    String formatConnectionString( ISQLConnection isqlConnection )
    {
        return isqlConnection.getConnectionInfo().toConnectionString();
    }

    protected abstract CommandLineOptionMetaData[] getCommandLineOptionMetaData();

    abstract void initializeConnection( ISQLConnection isqlConnection, Connection connection );

    abstract Hashtable<String, Preference> createPreferenceSet();

    protected abstract String composeSQLForGetConnectionProperties( ISQLConnection connection,
            ConnectionPropertyID[] properties );
}
