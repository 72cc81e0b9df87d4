// Stand-in for the database server and its JDBC driver: one session a connection, answering the few statements the plug-in and the console send.
package ianywhere.ml.jdbcodbc.jdbc4;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer
{
    private static final String LITERAL = "'(?:[^']|'')*'";
    private static final Pattern SET_OPTION = Pattern.compile( "set temporary option (\\w+)=(" + LITERAL + ")?", Pattern.CASE_INSENSITIVE );
    private static final Pattern MESSAGE = Pattern.compile( "\\s*message (" + LITERAL + ") to client\\s*", Pattern.CASE_INSENSITIVE );
    private static final Pattern SELECT = Pattern.compile( "\\s*select\\s(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
    private static final Pattern ARGUMENT = Pattern.compile( LITERAL + "|\\?|null", Pattern.CASE_INSENSITIVE );
    private static final Pattern ITEM = Pattern.compile(
            "(?:(\\w+)\\(((?:" + LITERAL + "|[^')])*)\\)|(" + ARGUMENT + "))\\s*(?:,\\s*|$)", Pattern.CASE_INSENSITIVE );

    // the connection string's settings and the session's options, by their name in lower case
    private final Map<String, String> _settings = new HashMap<String, String>();
    private final Map<String, String> _options = new HashMap<String, String>();
    private ASAMessageHandler _messageHandler;
    private SAValidateFileTransferCallback _fileTransferCallback;

    public static IConnection connect( String connectionString )
    {
        StandInServer session = new StandInServer();
        for( String pair : connectionString.split( ";" ) )
        {
            String[] nameAndValue = pair.split( "=", 2 );
            session._settings.put( nameAndValue[0].trim().toLowerCase(), nameAndValue.length > 1 ? nameAndValue[1].trim() : "" );
        }
        return (IConnection) proxy( session::connection, IConnection.class, DatabaseMetaData.class );
    }

    private static Object proxy( InvocationHandler handler, Class<?>... types )
    {
        return Proxy.newProxyInstance( StandInServer.class.getClassLoader(), types, handler );
    }

    private static Object unsupported( Method method ) throws SQLException
    {
        throw new SQLFeatureNotSupportedException( method.getName() );
    }

    private static SQLException syntaxError( String near )
    {
        return new SQLException( "Syntax error near '" + near + "'" );
    }

    private static String unquote( String literal )
    {
        return literal.substring( 1, literal.length() - 1 ).replace( "''", "'" );
    }

    // the connection is its own DatabaseMetaData
    private Object connection( Object self, Method method, Object[] args ) throws SQLException
    {
        switch( method.getName() )
        {
            case "setASAMessageHandler":
                _messageHandler = (ASAMessageHandler) args[0];
                return null;
            case "setSAValidateFileTransferCallback":
                _fileTransferCallback = (SAValidateFileTransferCallback) args[0];
                return null;
            case "getMetaData":
                return self;
            case "getDatabaseMajorVersion":
                return Integer.valueOf( _settings.getOrDefault( "version", "17" ) );
            case "isReadOnly":
                return "YES".equalsIgnoreCase( _settings.get( "readonly" ) );
            case "createStatement":
            case "prepareStatement":
                return statement( args == null ? null : (String) args[0] );
            case "close":
                return null;
            default:
                return unsupported( method );
        }
    }

    // a plain statement where preparedSql is null, else a prepared one
    private PreparedStatement statement( String preparedSql )
    {
        List<String> parameters = new ArrayList<String>();
        ResultSet[] current = new ResultSet[1];
        return (PreparedStatement) proxy( ( self, method, args ) -> {
            switch( method.getName() )
            {
                case "setString":
                    while( parameters.size() < (Integer) args[0] )
                    {
                        parameters.add( null );
                    }
                    parameters.set( (Integer) args[0] - 1, (String) args[1] );
                    return null;
                case "execute":
                    current[0] = execute( (String) args[0], parameters );
                    return current[0] != null;
                case "executeQuery":
                    return execute( args == null ? preparedSql : (String) args[0], parameters );
                case "getResultSet":
                    return current[0];
                case "close":
                    return null;
                default:
                    return unsupported( method );
            }
        }, PreparedStatement.class );
    }

    // the one row of a select, or null for a statement with no result
    private ResultSet execute( String sql, List<String> parameters ) throws SQLException
    {
        Matcher matcher = SET_OPTION.matcher( sql );
        boolean optionSet = false;
        while( matcher.find() )
        {
            _options.put( matcher.group( 1 ).toLowerCase(), matcher.group( 2 ) == null ? "" : unquote( matcher.group( 2 ) ) );
            optionSet = true;
        }
        if( optionSet )
        {
            return null;
        }
        matcher = MESSAGE.matcher( sql );
        if( matcher.matches() )
        {
            _messageHandler.message( unquote( matcher.group( 1 ) ) );
            return null;
        }
        matcher = SELECT.matcher( sql );
        if( !matcher.matches() )
        {
            throw syntaxError( sql );
        }
        // each item: a call with quoted or ? arguments, a quoted literal, ? or null
        String list = matcher.group( 1 ).trim();
        Iterator<String> values = parameters.iterator();
        List<String> row = new ArrayList<String>();
        for( Matcher item = ITEM.matcher( list ); item.regionStart() < list.length(); item.region( item.end(), list.length() ) )
        {
            if( !item.lookingAt() )
            {
                throw syntaxError( list.substring( item.regionStart() ) );
            }
            List<String> arguments = new ArrayList<String>();
            for( Matcher argument = ARGUMENT.matcher( item.group( item.group( 1 ) == null ? 3 : 2 ) ); argument.find(); )
            {
                arguments.add( argument( argument.group(), values ) );
            }
            row.add( item.group( 1 ) == null ? arguments.get( 0 ) : call( item.group( 1 ).toLowerCase(), arguments ) );
        }
        int[] position = { 0 };
        // the result set is its own ResultSetMetaData
        return (ResultSet) proxy( ( self, method, args ) -> {
            switch( method.getName() )
            {
                case "next":
                    return ++position[0] == 1;
                case "getString":
                    return row.get( (Integer) args[0] - 1 );
                case "getMetaData":
                    return self;
                case "getColumnCount":
                    return row.size();
                case "close":
                    return null;
                default:
                    return unsupported( method );
            }
        }, ResultSet.class, ResultSetMetaData.class );
    }

    private static String argument( String token, Iterator<String> values ) throws SQLException
    {
        if( !token.equals( "?" ) )
        {
            return token.equalsIgnoreCase( "null" ) ? null : unquote( token );
        }
        if( !values.hasNext() )
        {
            throw new SQLException( "No value for parameter" );
        }
        return values.next();
    }

    private String call( String function, List<String> arguments ) throws SQLException
    {
        String argument = arguments.isEmpty() ? "" : arguments.get( 0 );
        try
        {
            switch( function + ":" + argument.toLowerCase() )
            {
                case "property:machinename":
                    return InetAddress.getLocalHost().getHostName();
                case "property:platformver":
                    return System.getProperty( "os.name" ) + " " + System.getProperty( "os.version" );
                case "property:servername":
                    return _settings.get( "servername" );
                case "connection_property:serverport":
                    return _settings.get( "port" );
                case "connection_property:charset":
                case "db_property:charset":
                    return "UTF-8";
                case "db_property:name":
                    return _settings.get( "dbn" );
            }
            switch( function )
            {
                case "connection_property":
                    return _options.get( argument.toLowerCase() );
                case "read_client_file":
                    allowFileTransfer( argument, false );
                    return new String( Files.readAllBytes( Paths.get( argument ) ), StandardCharsets.UTF_8 );
                case "write_client_file":
                    allowFileTransfer( argument, true );
                    Files.write( Paths.get( argument ), arguments.get( 1 ).getBytes( StandardCharsets.UTF_8 ) );
                    return Integer.toString( arguments.get( 1 ).length() );
                case "graphical_plan":
                    return "Plan of " + String.join( " | ", arguments );
                default:
                    throw syntaxError( function );
            }
        }
        catch( IOException ex )
        {
            throw new SQLException( ex.toString(), ex );
        }
    }

    private void allowFileTransfer( String fileName, boolean write ) throws SQLException
    {
        if( !_fileTransferCallback.validate( fileName, write ) )
        {
            throw new SQLException( "Transfer of client file " + fileName + " refused" );
        }
    }
}
