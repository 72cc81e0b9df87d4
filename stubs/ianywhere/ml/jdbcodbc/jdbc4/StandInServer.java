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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer implements InvocationHandler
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
    // the one statement the session runs at a time: its prepared text, parameters and row
    private String _preparedSql;
    private final Map<Integer, String> _parameters = new TreeMap<Integer, String>();
    private List<String> _row;
    private int _position;

    public static IConnection connect( String connectionString )
    {
        StandInServer session = new StandInServer();
        for( String pair : connectionString.split( ";" ) )
        {
            String[] nameAndValue = pair.split( "=", 2 );
            session._settings.put( nameAndValue[0].trim().toLowerCase(), nameAndValue.length > 1 ? nameAndValue[1].trim() : "" );
        }
        return session.proxy( IConnection.class );
    }

    private <T> T proxy( Class<T> type )
    {
        return type.cast( Proxy.newProxyInstance( StandInServer.class.getClassLoader(), new Class<?>[] { type }, this ) );
    }

    private static SQLException syntaxError( String near )
    {
        return new SQLException( "Syntax error near '" + near + "'" );
    }

    private static String unquote( String literal )
    {
        return literal.substring( 1, literal.length() - 1 ).replace( "''", "'" );
    }

    // the connection, its metadata, its statement and the statement's result set
    public Object invoke( Object self, Method method, Object[] args ) throws SQLException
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
                return proxy( method.getReturnType() );
            case "getDatabaseMajorVersion":
                return Integer.valueOf( _settings.getOrDefault( "version", "17" ) );
            case "isReadOnly":
                return "YES".equalsIgnoreCase( _settings.get( "readonly" ) );
            // Every statement proxy shares this session's single prepared text and parameters, so
            // opening a second statement replaces the first one's; a JDBC connection lets several
            // statements stay open at once.
            case "createStatement":
            case "prepareStatement":
                _preparedSql = args == null ? null : (String) args[0];
                _parameters.clear();
                return proxy( PreparedStatement.class );
            case "setString":
                _parameters.put( (Integer) args[0], (String) args[1] );
                return null;
            case "execute":
                return execute( (String) args[0] );
            // When the statement produced no row, executeQuery answers null in this stub, whereas
            // JDBC's executeQuery throws SQLException for a statement that produces no result set.
            case "executeQuery":
                execute( args == null ? _preparedSql : (String) args[0] );
                // fall through
            case "getResultSet":
                return _row == null ? null : proxy( ResultSet.class );
            case "next":
                return ++_position == 1;
            case "getString":
                return _row.get( (Integer) args[0] - 1 );
            case "getColumnCount":
                return _row.size();
            // Close does nothing in this stub, so later calls keep working, whereas JDBC makes
            // calls on a closed statement or connection throw SQLException.
            case "close":
                return null;
            // Any JDBC method not listed above throws SQLFeatureNotSupportedException in this
            // stub.
            default:
                throw new SQLFeatureNotSupportedException( method.getName() );
        }
    }

    // runs one statement; true where it answers a row
    private boolean execute( String sql ) throws SQLException
    {
        _row = null;
        _position = 0;
        Matcher matcher = SET_OPTION.matcher( sql );
        boolean optionSet = false;
        while( matcher.find() )
        {
            _options.put( matcher.group( 1 ).toLowerCase(), matcher.group( 2 ) == null ? "" : unquote( matcher.group( 2 ) ) );
            optionSet = true;
        }
        if( optionSet )
        {
            return false;
        }
        matcher = MESSAGE.matcher( sql );
        if( matcher.matches() )
        {
            _messageHandler.message( unquote( matcher.group( 1 ) ) );
            return false;
        }
        matcher = SELECT.matcher( sql );
        if( !matcher.matches() )
        {
            throw syntaxError( sql );
        }
        // each item: a call with quoted or ? arguments, a quoted literal, ? or null
        String list = matcher.group( 1 ).trim();
        Iterator<String> values = _parameters.values().iterator();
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
        _row = row;
        return true;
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
            if( function.endsWith( "_client_file" ) && !_fileTransferCallback.validate( argument, function.startsWith( "write" ) ) )
            {
                throw new SQLException( "Transfer of client file " + argument + " refused" );
            }
            switch( function )
            {
                case "connection_property":
                    return _options.get( argument.toLowerCase() );
                case "read_client_file":
                    return new String( Files.readAllBytes( Paths.get( argument ) ), StandardCharsets.UTF_8 );
                case "write_client_file":
                    Files.write( Paths.get( argument ), arguments.get( 1 ).getBytes( StandardCharsets.UTF_8 ) );
                    return Integer.toString( arguments.get( 1 ).length() );
                // SQL Anywhere's graphical_plan answers the plan as XML, but this stub answers
                // "Plan of" followed by its arguments joined with " | ".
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
}
