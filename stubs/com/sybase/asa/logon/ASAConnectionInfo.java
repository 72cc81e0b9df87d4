// Stand-in for the vendor logon library's connection info of this server.
package com.sybase.asa.logon;

import com.sybase.logon.AbstractConnectionInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ASAConnectionInfo extends AbstractConnectionInfo
{
    public String dsn;
    public String host;
    public String databaseName;
    public int port;

    // the other name=value pairs as given, by their name in lower case
    private final Map<String, String> _otherPairs = new LinkedHashMap<String, String>();

    public void mergeConnectionString( String connectionString )
    {
        for( String pair : connectionString.split( ";" ) )
        {
            int equals = pair.indexOf( '=' );
            if( equals < 0 )
            {
                continue;   // no name=value pair
            }
            String name = pair.substring( 0, equals ).trim();
            String value = pair.substring( equals + 1 ).trim();
            switch( name.toLowerCase() )
            {
                case "dsn":
                case "datasourcename":
                    dsn = value;
                    break;
                case "host":
                    host = value;
                    break;
                case "port":
                    port = Integer.parseInt( value );
                    break;
                case "dbn":
                case "databasename":
                    databaseName = value;
                    break;
                default:
                    _otherPairs.put( name.toLowerCase(), pair.trim() );
            }
        }
    }

    public String toConnectionString()
    {
        List<String> pairs = new ArrayList<String>();
        if( dsn != null )
        {
            pairs.add( "DSN=" + dsn );
        }
        if( host != null )
        {
            pairs.add( "Host=" + host );
        }
        if( port != 0 )
        {
            pairs.add( "Port=" + port );
        }
        if( databaseName != null )
        {
            pairs.add( "DBN=" + databaseName );
        }
        pairs.addAll( _otherPairs.values() );
        return String.join( ";", pairs );
    }
}
