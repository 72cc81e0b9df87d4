// Stand-in for the vendor logon library's source of connections.
package com.sybase.asa.logon;

import com.sybase.logon.AbstractConnectionInfo;

import java.sql.Connection;
import java.sql.SQLException;

public interface LogonSource
{
    Connection connect( AbstractConnectionInfo info ) throws SQLException;
}
