// Stand-in for the vendor logon library's ODBC helpers.
package com.sybase.asa.logon;

public class ODBCUtils
{
    // the driver name of that data source, the user one before the system one; null where neither exists
    public static String getDSNType( String dsn )
    {
        ODBCDataSource dataSource = ODBCDataSource.getDataSource( ODBCDataSource.Type.USER_DSN, dsn );
        if( dataSource == null )
        {
            dataSource = ODBCDataSource.getDataSource( ODBCDataSource.Type.SYSTEM_DSN, dsn );
        }
        return dataSource == null ? null : dataSource.getDriverName();
    }
}
