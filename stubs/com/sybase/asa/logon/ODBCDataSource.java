// Stand-in for the vendor logon library's ODBC data source, read from the unixODBC ini files.
package com.sybase.asa.logon;

import java.io.File;
import java.io.IOException;

import org.ini4j.Ini;

public class ODBCDataSource
{
    public enum Type { USER_DSN, SYSTEM_DSN }

    private final String _driverName;

    private ODBCDataSource( String driverName )
    {
        _driverName = driverName;
    }

    // null where there is no such data source
    public static ODBCDataSource getDataSource( Type type, String name )
    {
        String systemFolder = System.getenv( "ODBCSYSINI" ) == null ? "/etc" : System.getenv( "ODBCSYSINI" );
        File file = type == Type.USER_DSN
                ? new File( System.getProperty( "user.home" ), ".odbc.ini" )
                : new File( systemFolder, "odbc.ini" );
        try
        {
            Ini.Section section = file.isFile() ? new Ini( file ).get( name ) : null;
            return section == null ? null : new ODBCDataSource( section.get( "Driver" ) );
        }
        catch( IOException ex )
        {
            return null;
        }
    }

    public String getDriverName()
    {
        return _driverName;
    }
}
