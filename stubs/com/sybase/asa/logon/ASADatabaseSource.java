// Stand-in for the vendor logon library's source of connections to this server: opens a session of the stand-in server.
package com.sybase.asa.logon;

import com.sybase.logon.AbstractConnectionInfo;

import java.sql.Connection;
import java.sql.SQLException;

public class ASADatabaseSource implements LogonSource
{
    private ClassLoader _classLoader;
    // where the logon dialog's help would be found
    private String _helpFolder;
    private String _helpPrefix;
    private String _helpSuffix;

    public void setClassLoader( ClassLoader classLoader )
    {
        _classLoader = classLoader;
    }

    public void setHelpFolder( String folder, String prefix, String suffix )
    {
        _helpFolder = folder;
        _helpPrefix = prefix;
        _helpSuffix = suffix;
    }

    public Connection connect( AbstractConnectionInfo info ) throws SQLException
    {
        try
        {
            return (Connection) Class.forName( "ianywhere.ml.jdbcodbc.jdbc4.StandInServer", true, _classLoader )
                    .getMethod( "connect", String.class ).invoke( null, info.toConnectionString() );
        }
        catch( ReflectiveOperationException ex )
        {
            throw new SQLException( ex );
        }
    }
}
