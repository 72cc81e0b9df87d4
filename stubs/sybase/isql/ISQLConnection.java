// Stand-in for the console host's view of one open connection.
package sybase.isql;

import com.sybase.logon.AbstractConnectionInfo;

import java.sql.Connection;

public interface ISQLConnection
{
    AbstractConnectionInfo getConnectionInfo();

    Connection getConnection();
}
