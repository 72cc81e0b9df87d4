// Stand-in for the console host's plug-in interface.
package sybase.isql;

import com.sybase.asa.logon.LogonSource;
import com.sybase.customization.Customizable;
import com.sybase.logon.AbstractConnectionInfo;

import java.awt.Image;
import java.sql.SQLException;

public interface ISQLPlugin
{
    enum CommandLineOptionAffinity { NONE, WEAK, STRONG }

    enum ConnectionPropertyID
    {
        HOST_NAME, HOST_OPERATING_SYSTEM, HOST_TCPIP_ADDRESS, SERVER_NAME, SERVER_TCPIP_PORT,
        DATABASE_NAME, DATABASE_CHARSET, CONNECTION_STRING, CONNECTION_CHARSET
    }

    void initialize( ISQLHost host );

    void connectionOpened( ISQLConnection connection );

    String[] getPreferenceValues( ISQLConnection connection, String[] names );

    String[] getConnectionProperties( ISQLConnection connection, ConnectionPropertyID[] properties ) throws SQLException;

    String[] processCommandLineOptions( String[] commandLine );

    AbstractConnectionInfo getConnectionInfoFromCommandLineOptions( String[] commandLine, CommandLineOptionAffinity affinity );

    AbstractConnectionInfo getConnectionInfo();

    boolean supportsODBCDriver( String driver );

    boolean supportsODBCDSN( String dsn );

    String getPluginID();

    String getPluginName();

    Image getPluginImage( int type );

    LogonSource getLogonSource();

    ISQLPlanViewer getPlanViewer( ISQLConnection connection );

    String getPlanFileExtension();

    Customizable getCustomizableObject( ISQLConnection connection );
}
