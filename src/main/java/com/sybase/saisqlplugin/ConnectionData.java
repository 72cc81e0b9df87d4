/*
 * Holds one connection's JDBC Connection and its preference map and, when the constructor is asked
 * to, the server's major version and read-only flag from the driver metadata. The map is kept by
 * reference, so SACustomizable's changes to its Preference objects show in every later lookup for
 * that connection.
 */
package com.sybase.saisqlplugin;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Hashtable;

import sybase.isql.ISQLConnection;

/**
 * What the plugin keeps for one open connection.
 */
class ConnectionData
{
    private final Connection _connection;
    private final Hashtable<String, Preference> _preferences;
    private int _majorVersion;
    private boolean _readOnly;

    ConnectionData( ISQLConnection isqlConnection, Connection connection,
            Hashtable<String, Preference> preferences, boolean readServerInfo )
    {
        _connection = connection;
        _preferences = preferences;
        // With readServerInfo false, or when the metadata call fails, the version stays 0 and the
        // connection counts as writable.
        if( readServerInfo )
        {
            try
            {
                DatabaseMetaData metaData = connection.getMetaData();
                _majorVersion = metaData.getDatabaseMajorVersion();
                _readOnly = metaData.isReadOnly();
            }
            catch( SQLException ex )
            {
                // server info unknown: version 0, writable
            }
        }
    }

    int getMajorVersion()
    {
        return _majorVersion;
    }

    boolean isReadOnly()
    {
        return _readOnly;
    }

    Hashtable<String, Preference> getPreferences()
    {
        return _preferences;
    }

    Connection getConnection()
    {
        return _connection;
    }
}
