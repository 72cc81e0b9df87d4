package com.sybase.saisqlplugin;

import com.sybase.asa.common.ASAComponentsImageLoader;
import com.sybase.asa.logon.ASAConnectionInfo;
import com.sybase.asa.logon.ASADatabaseSource;
import com.sybase.asa.logon.Dbg;
import com.sybase.asa.logon.LogonSource;
import com.sybase.asa.logon.ODBCDataSource;
import com.sybase.asa.logon.ODBCUtils;
import com.sybase.customization.Customizable;
import com.sybase.logon.AbstractConnectionInfo;
import com.sybase.util.CommandLineOption;
import com.sybase.util.CommandLineOptionMetaData;
import com.sybase.util.CommandLineParser;

import ianywhere.ml.jdbcodbc.jdbc4.IConnection;

import java.awt.Image;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

import sybase.isql.ISQLConnection;
import sybase.isql.ISQLPlanViewer;
import sybase.isql.ISQLPlugin;
import sybase.isql.ISQLPreference;

/**
 * Class SAISQLPlugin implements the iSQL Plugin interface for
 * SQL Anywhere.
 */
public class SAISQLPlugin extends BasePlugin
{


    // IDs of the command line options
    private static final int CONNECTION_STRING              = 0;
    private static final int COMMAND_DELIMITER              = 1;
    private static final int HOST                           = 2;
    private static final int PORT                           = 3;
    private static final int DATASOURCE                     = 4;
    private static final int DEFAULT_TO_ASA                 = 5;
    private static final int UNKNOWN_OPTION                 = 6;
    private static final int TEST_NO_AUTHENTICATION   	    = 7;
    private static final int SQLCONNECT                     = 8;

    private static SAISQLPlugin _this;

    private static String _sqlConnect = null;

    // preference names and their default values, in pairs
    private static final String [] PreferenceNamesAndDefaults =
    {
            "autoRefetch", "1",
            "nulls", "(NULL)",
            "maximumDisplayedRows", "500",
            "showMultipleResultSets", "0",
            "truncationLength", "256",
            "showResultsWithGrids", "1",
            "disableResultsEditing", "0",
            "autoReleaseLocks", "0",
            "showResultsRowNumber", "1",
            "resultSetFont", "(SYSTEM)",
            "showResultsForAllStatements", "0",
            "allowReadClientFile", "Prompt",
            "allowWriteClientFile", "Prompt",
            "autoCommit", "0",
            "commandDelimiter", ";",
            "commitOnExit", "1",
            "messages", Preference.ISQL_MESSAGES_DEFAULT,
            "planType", "graphicalOptimizer",
            "planCursorSensitivity", "asensitive",
            "planCursorWritability", "readWrite",
            "showProgressMessages", "1"
    };

    public SAISQLPlugin()
    {
        // avoid creating more then one plugin object. One however could extend SAISQLPlugin to
        // implement a new plugin
        if(_this == null && getClass() == SAISQLPlugin.class) 
        {
            _this = this;
        }
    }

    // method in base class overwritten
    protected CommandLineOptionMetaData []  getCommandLineOptionMetaData()
    {
        // UNKNOWN_OPTION has an empty switch name and catches positional arguments. The number in
        // each entry is passed to CommandLineParser as given.
        return new CommandLineOptionMetaData [] {
        // switches
            new CommandLineOptionMetaData( "d", 1, COMMAND_DELIMITER ),
            new CommandLineOptionMetaData( "c", 1, CONNECTION_STRING ),
            new CommandLineOptionMetaData( "sa", 0, DEFAULT_TO_ASA ),
            new CommandLineOptionMetaData( "datasource", 1, DATASOURCE ),
            new CommandLineOptionMetaData( "host", 1, HOST ),
            new CommandLineOptionMetaData( "port", 2, PORT ),
            new CommandLineOptionMetaData( "sqlconnect", 1, SQLCONNECT ),
            // to be used for test framework 
            new CommandLineOptionMetaData( "Test_NoAuthentication", 0, TEST_NO_AUTHENTICATION ),
        // secondary parameters
            new CommandLineOptionMetaData( "", 6, UNKNOWN_OPTION )
        };
    }

    // public implementation of iSQLPlugin interface
    public String[] processCommandLineOptions( String [] commandLine )
    {
        // Rebuilds the command line the host still needs. Connection-related switches and
        // unrecognized arguments are passed on; -d, -sa, -sqlconnect and -Test_NoAuthentication
        // are used up here and not passed on.
        ArrayList result = new ArrayList();
        try
        {
            CommandLineOption[] commandLineOptions = CommandLineParser.parse( "dbisql", commandLine,  getCommandLineOptionMetaData() );
            if(commandLineOptions != null)
            {
                  for( int i = 0; i < commandLineOptions.length; i++ )
                {
                    switch( commandLineOptions[i].getID() )
                    {
                        case CONNECTION_STRING:
                            result.add("-c");
                            result.add(commandLineOptions[i].getValue());
                            break;   
                        case DATASOURCE:
                            result.add("-datasource");
                            result.add(commandLineOptions[i].getValue());
                            break;   
                        case HOST:
                            result.add("-host");
                            result.add(commandLineOptions[i].getValue());
                            break;   
                        case PORT:
                            result.add("-port");
                            result.add(Integer.toString(commandLineOptions[i].getIntValue()));
                            break;   
                        case COMMAND_DELIMITER:
                            // The delimiter becomes a process-wide preference override and is not
                            // part of the returned arguments.
                            Preference.setCommandDelimiterOverride( commandLineOptions[i].getValue() );
                            break;   // skip
                        case DEFAULT_TO_ASA:
                            break;   // skip
                        case TEST_NO_AUTHENTICATION:
                            Dbg.enableSendingAuthenticationString( false );
                            break;   
                        case SQLCONNECT:
                        	// Kept in a static field so that getConnectionInfo can merge it into
                        	// any connection info it creates later.
                        	_sqlConnect = commandLineOptions[i].getValue();
                        	break;
                        case UNKNOWN_OPTION:
                            result.add(commandLineOptions[i].getValue());
                            break;
                    }
                }
            }
        }
        catch( IllegalArgumentException ex )
        {
            // ignore, are handled later again
        }
        String []  returnArray = new String[result.size()];
        result.toArray(returnArray);
        return returnArray;
    }

    // public implementation of ISQLPlugin interface
    public AbstractConnectionInfo getConnectionInfoFromCommandLineOptions( String [] commandLine,
            CommandLineOptionAffinity affinity )
    {
    	ASAConnectionInfo connectionInfo = null;
        boolean returnConnectionInfo;

        try
        {
            CommandLineOption[] commandLineOptions = CommandLineParser.parse( "dbisql", commandLine,  getCommandLineOptionMetaData() );
            if(commandLineOptions != null)
            {
                returnConnectionInfo = false;
                connectionInfo = new ASAConnectionInfo();
                for( int i = 0; i < commandLineOptions.length; i++ )
                {
                    switch( commandLineOptions[i].getID() )
                    {
                    case DATASOURCE:
                        connectionInfo.dsn = commandLineOptions[i].getValue();
                        break;
                    case DEFAULT_TO_ASA:
                        returnConnectionInfo = true;
                        break;
                    case HOST:
                        connectionInfo.host = commandLineOptions[i].getValue();
                        break;
                    case PORT:
                        connectionInfo.port = commandLineOptions[i].getIntValue();
                        break;
                    case CONNECTION_STRING: 
                        connectionInfo.mergeConnectionString( commandLineOptions[i].getValue() );
                        break;
                    case SQLCONNECT:
                        // A SQLCONNECT option claims the connection only for WEAK or NONE
                        // affinity. For a stronger affinity its connection string is still merged
                        // in, but some other option must claim it.
                        if( (affinity == CommandLineOptionAffinity.WEAK) ||
                                (affinity == CommandLineOptionAffinity.NONE) )
                                returnConnectionInfo = true;
                        connectionInfo.mergeConnectionString( commandLineOptions[i].getValue() );
                        break;
                    }
                }
                // With no explicit claim, a DSN whose ODBC driver type names SQL Anywhere or
                // Adaptive Server Anywhere still counts as belonging to this plugin.
                if(!returnConnectionInfo)
                {
                    if(connectionInfo.dsn != null)
                    {
                        String dsnType = ODBCUtils.getDSNType(connectionInfo.dsn);
                        if(dsnType != null)
                            returnConnectionInfo = 
                            	dsnType.contains("SQL Anywhere") || dsnType.contains("Adaptive Server Anywhere");
                    }
                }
                // For NONE affinity the collected info is returned even if no option claimed it.
                // Otherwise, unclaimed info is dropped and null is returned.
                if( !returnConnectionInfo && affinity != CommandLineOptionAffinity.NONE )
                    connectionInfo = null;
            }
        }
        catch( IllegalArgumentException ex )
        {
            // ignore, are handled later again
        }
        return connectionInfo;
    }

    // public implementation of ISQLPlugin interface
    public AbstractConnectionInfo getConnectionInfo()
    {
    	ASAConnectionInfo connectionInfo = new ASAConnectionInfo();
        if(_sqlConnect != null)
        	connectionInfo.mergeConnectionString(_sqlConnect);
        return connectionInfo;
    }

    // public implementation of ISQLPlugin interface
    public boolean supportsODBCDriver( String driver )
    {
        boolean result;
        
        // check whether this is a SQL Anywhere ODBC driver
        String[] prefixes = new String[]  { "SQL Anywhere ", "Adaptive Server Anywhere " };
        result = false;
        for( int i = 0; i < prefixes.length; i++ )
        {
            // The driver name must be longer than the prefix, and the prefix includes a trailing
            // space, so a bare "SQL Anywhere" does not match. The comparison ignores case. A null
            // driver throws NullPointerException.
            result = driver.length() > prefixes[i].length() &&
                driver.regionMatches( true, 0, prefixes[i], 0, prefixes[i].length() );
            if(result)
                break;
        }
        return result;
    }

    // public implementation of ISQLPlugin interface
    public boolean supportsODBCDSN( String dsn )
    {
        boolean result = false;
        // A user DSN is checked first and wins over a system DSN with the same name.
        ODBCDataSource dataSource = ODBCDataSource.getDataSource( ODBCDataSource.Type.USER_DSN, dsn );
        if(dataSource==null)
            dataSource = ODBCDataSource.getDataSource( ODBCDataSource.Type.SYSTEM_DSN, dsn );
        if(dataSource != null)
            result = supportsODBCDriver( dataSource.getDriverName());
        return result;
    }

    // method in base class overwritten
    void initializeConnection( ISQLConnection isqlConnection, 
    		Connection connection )
    {

        try
        {
	        // Installs the message and file-transfer callbacks only when the driver connection is
	        // an IConnection. A ClassCastException means another JDBC driver is in use, and setup
	        // goes on without these callbacks.
	        IAnywhereDriverMessageHandler messageHandler = 
	            new IAnywhereDriverMessageHandler( this, isqlConnection );
	        ((IConnection)connection).setASAMessageHandler( messageHandler );
	        ((IConnection)connection).setSAValidateFileTransferCallback( messageHandler );
        }
        catch(ClassCastException e) {
            // indicates usage of alternate JDBC driver for testing
        }
        catch(SQLException e) {
        	// ignored
        }
        // The connection data is registered before the options are set, so setOptions and later
        // lookups can find this connection's preferences.
        ConnectionData connectionData = new ConnectionData(isqlConnection, connection, createPreferenceSet(), true);
        _connectionDataTable.put(isqlConnection, connectionData);

        //
        // Set server options based on iSQL preferences, only
        // for connections to ASA engines
        //
        
        // Don't set options on connection to utility_db.
        AbstractConnectionInfo connectionInfo = isqlConnection.getConnectionInfo();
        // Options are set only for ASAConnectionInfo connections whose database name is null or is
        // not "utility_db", compared without regard to case. Other connection info types get no
        // options.
        if( connectionInfo != null 
        		&& connectionInfo instanceof ASAConnectionInfo 
        		&& (((ASAConnectionInfo)connectionInfo).databaseName == null 
        				|| ! ((ASAConnectionInfo)connectionInfo).databaseName.equalsIgnoreCase("utility_db"))) {
            setOptions( isqlConnection, connection, connectionData );
        }

        // If the connection is to a read-only database, warn
        if( _isqlHost != null && connectionData.isReadOnly() )
        {
            _isqlHost.getIO(isqlConnection).writeln(SABundleBase.getBundle().getString("WARN_READONLY_DATABASE"), 4 );
        }
    }
    
    /**
     * Set a list of server options depending on the user preferences.
     */
    private void setOptions( ISQLConnection isqlConnection, 
    		Connection connection, ConnectionData connectionData )
    {
    	Statement statement = null;

        // put together a list of options in a hashtable
        Hashtable options = new Hashtable();
        // an empty value sets the option without a value
        options.put("Date_format", "");
        options.put("Date_order", "");
        options.put("Time_format", "");
        options.put("Timestamp_format", "");

        // options set only for version 12 and later
        if(connectionData.getMajorVersion() >= 12) {
            // The value is "formatted" only when the preference is exactly "1". A null value or
            // any other string turns progress messages off.
            String [] values = getPreferenceValues(isqlConnection, new String[] { "showProgressMessages" });
            if(values[0] != null && values[0].equals("1")) {
                options.put("Progress_messages", "formatted");
            } 
            else {
                options.put("Progress_messages", "off");    // turn it off for versions >= 12
            }
        	options.put("Timestamp_with_time_zone_format", "");
        }
        // This check is separate from the version 12 check above; a server below version 10 gets
        // only the shared format options, this one, and, from version 8, the time zone adjustment.
        if(connectionData.getMajorVersion() < 10) {
            // versions before 10 return Java values as strings
        	options.put("Return_java_as_string", "on");
        }

        // set connection_property('time_zone_adjustment').  The current
        // machine's time and the time returned for CURRENT TIMESTAMP
        // could otherwise be off by some number of minutes.
        if (connectionData.getMajorVersion() >= 8) {
	    	Calendar now = Calendar.getInstance();
	    	// ZONE_OFFSET and DST_OFFSET are in milliseconds, so dividing by 60000 gives minutes
	    	// east of UTC. For example, UTC+2 with one hour of daylight saving gives (7200000 +
	    	// 3600000) / 60000 = 180.
	    	int minutes = (now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET)) / 60000;
	    	options.put("Time_zone_adjustment", Integer.toString(minutes));
        }
	    	
    	// All options are sent in one batch: for each option, set it only if connection_property
    	// for that name is not null, so an option the server does not know is skipped instead of
    	// failing the whole batch. The order follows the Hashtable's key enumeration and is not
    	// fixed.
    	try {
    		// now fill in the preference values and accumulate them in a SQL command string
	    	StringBuilder command = new StringBuilder(512);
	    	for(Enumeration iterator = options.keys(); iterator.hasMoreElements(); ) {
	    		String optionName = (String) iterator.nextElement();
	    		String value = (String) options.get(optionName);
	    		// test whether this option is available on the server
	    		command.append("if( connection_property('");
	    		command.append(optionName);
	    		command.append("') is not null ) then set temporary option ");
	    		command.append(optionName);
	    		command.append("=");
	    		// An empty value gives "set temporary option Date_format=" with nothing after it,
	    		// which sets the option without a value. A non-empty value is wrapped in single
	    		// quotes and is not escaped.
	    		if(value.length() > 0) {
		    		command.append("'");
		    		command.append(value);
		    		command.append("'");
	    		}
	    		command.append(";end if;");
	    	}
	    	// create a statement and execute this command string
	    	statement = connection.createStatement();
	    	// Any SQLException from the batch is swallowed, so the connection stays usable even if
	    	// some options could not be set.
	    	statement.execute( command.toString() );
    	}
        catch(SQLException ex )
        {
        	// just ignore
        }
        finally
        {
            if(statement != null)
            {
                try
                {
                    statement.close();
                }
                catch(SQLException ex) {}
            }
        }
    }

    static SAISQLPlugin getPlugin()
    {
        return _this;
    }

    /**
     * Convenience routine to get an integer preference from iSQL Host.
     */
    int getIntPreference( ISQLConnection conn, String prefName )
    {
        String prefValue;
        int result;

        prefValue = getStringPreference( conn, prefName );
        try
        {
            // A null, empty or non-numeric preference value gives 0.
            result = Integer.parseInt( prefValue, 10 );
        }
        catch( NumberFormatException ex )
        {
            result = 0;
        }

        return result;
    }

// the rest of the ISQLPlugin interface is implemented starting here:

    /**
     * This method should return a unique ID string to identify this plugin.
     *
     * @return The unique ID string.
     */
    public String getPluginID()
    {
        return "SQLAnywhere";
    }

    /**
     * This method should return a user-displayable name for this plugin.
     *
     * @return The plugin name.
     */
    public String getPluginName()
    {
        return SABundleBase.getBundle().getString("SA_PLUGIN_NAME");
    }

    /**
     * This method should return a workbook icon image for this database type.
     *
     * @param type Bitmap type.
     * @return The generated Image.
     */
    public Image getPluginImage(int type)
    {
        return ASAComponentsImageLoader.getImageIcon(
                "asa",
                1001 ).getImage();
    }

    /**
     * This method should return the LogonSource object which will be
     * used to obtain a Connection for this plugin.
     *
     * @return The LogonSource.
     */
    public LogonSource getLogonSource()
    {
        ASADatabaseSource src = new ASADatabaseSource();
        // use this plugin's classloader
        src.setClassLoader( getClass().getClassLoader() );
        // Set up the help folder URL. This forces the help URL to be
        // the same as iSQL.
        src.setHelpFolder( LocalHelpManager.getHelpFolder(),
                 LocalHelpManager.getHelpPrefix(),
                 LocalHelpManager.getHelpSuffix() );
        return src;
    }

    /**
     * This method should return an object that implements sybase.isql.ISQLPlanViewer interface
     * to view the contents of an execution plan or return null if plan view is not supported.
     * It may return null if no connection exists for the "type" to be uniquely identified.
     *
     * @param conn ISQLConnection object representing this dbisql connection.
     * @return The ISQLPlanViewer object or null if plan viewer is not supported.
     */
    public ISQLPlanViewer getPlanViewer(ISQLConnection conn)
    {
        return new SAPlanViewer( this, conn );
    }

    /**
     * This method should return the file extension
     * for plan files, or null if it does not support plan extensions.
     *
     * @return The file extension without a dot.
     */
    public String getPlanFileExtension()
    {
        // no dot here!
        return "saplan";
    }

    /**
     * This method should return an object that implements sybase.customization.Customizable
     * interface for customizing plugin-specific properties of the application,
     * or return null if such a property set does not exist. It may return null if
     * no connection exists for the "type" to be uniquely identified.
     *
     * @param conn The ISQLConnection object representing this dbisql connection.
     * @return The Customizable object or null if no customization is needed.
     */
    public Customizable getCustomizableObject(ISQLConnection conn)
    {
        return new SACustomizable(conn);
    }

    // method in base class overwritten to create preferences from array
    // PreferenceNamesAndDefaults
    Hashtable<String, Preference> createPreferenceSet()
    {
        Hashtable result = new Hashtable();

        // The first call builds _defaultPreferences from saved plugin preferences, or from the
        // built-in defaults plus the lock list. Later calls copy those Preference objects, so
        // every connection gets its own instances built from the same first snapshot.
        if( _defaultPreferences == null )
        {
            ISQLPreference [] savedPrefs = _isqlHost.getSavedPluginPreferences(getPluginID());
            String [] lockedPrefs = _isqlHost.getLockedPluginPreferences(getPluginID());
        	
            // PreferenceNamesAndDefaults holds name/default pairs, so it is walked in steps of two
            // and must always have an even length.
            for( int i = 0; i < PreferenceNamesAndDefaults.length; i += 2 )
            {
            	String prefName = PreferenceNamesAndDefaults[i];
            	String defaultValue = PreferenceNamesAndDefaults[i + 1];

            	// A saved preference keeps its own current value and lock flag. The separate
            	// locked-preference list is checked only for names that have no saved entry.
            	if(savedPrefs != null) { // use saved preferences
            		boolean found = false;
            		for(int j=0; j < savedPrefs.length; j++) {
            			if( savedPrefs[j].getName().equals(prefName) ) {
                        	result.put(prefName, new Preference(prefName, defaultValue, savedPrefs[j].getValue(), savedPrefs[j].isLocked()));
                        	found = true;
                        	break;
            			}
            		}
                	if(found)
                		continue;
            	}
            	// setup manually when not in saved preferences 
            	boolean isLocked = false;
            	if(lockedPrefs != null) {
            		for( int j=0; j < lockedPrefs.length; j++ ) {
            			if(lockedPrefs[j].equals(prefName)) {
            				isLocked = true;
            				break;
            			}
            		}
            	}
            	result.put(prefName, new Preference(prefName, defaultValue, defaultValue, isLocked)); 
            }
            _defaultPreferences = result;   // initialized now
            // the first connection, too, gets copies of its own
            return createPreferenceSet();
        }
        else // all preferences exist - make new objects based on them. 
        {
            for( int i = 0; i < PreferenceNamesAndDefaults.length; i += 2 )
            {
                String prefName = PreferenceNamesAndDefaults[i];

                // This only works if _defaultPreferences has an entry for every name in the array;
                // the first branch always fills one in for each name.
                result.put(prefName, new Preference(_defaultPreferences.get(prefName)));
            }
        }

        return result;
    }

// method in base class overwritten
    protected String composeSQLForGetConnectionProperties( ISQLConnection connection,
            ConnectionPropertyID [] properties )
    {
        StringBuilder result = new StringBuilder();

        for(int i = 0; i < properties.length; i++ )
        {
           switch( properties[i] )
           {
               case HOST_NAME :
                   result.append(",property('machineName')");
                   break;
               case HOST_OPERATING_SYSTEM :
                   result.append(",property('platformVer')");
                   break;
               case HOST_TCPIP_ADDRESS :
                   result.append(",null");
                   break;
               case SERVER_NAME :
                   result.append(",property('ServerName')");
                   break;
               case SERVER_TCPIP_PORT :
                   result.append(",connection_property('serverPort')");
                   break;
               case DATABASE_NAME :
                       result.append(",db_property('name')");
                   break;
               case DATABASE_CHARSET :
                   result.append(",db_property('charset')");
                   break;
               // Embeds the formatted connection string as a quoted literal; each single quote
               // inside it is doubled so that it does not end the literal early.
               case CONNECTION_STRING :
                    result.append( ",'" );
                    result.append(  formatConnectionString( connection ).replace( "'", "''" ) );
                    result.append( '\'' );
                    break;
               case CONNECTION_CHARSET :
                    result.append(",connection_property('charset')");
                    break;
               default :
                    result.append(",null");
                    break;
           }
        }

        // complete the select
        if(result.length() > 0)
        {
            // Every clause above starts with a comma, so the first one is dropped before "select "
            // goes in front. For HOST_NAME and SERVER_NAME the result is "select
            // property('machineName'),property('ServerName')". With no properties the result is an
            // empty string and no SELECT is built.
            result.deleteCharAt( 0 );
            result.insert(0, "select ");
        }

        return result.toString();
    }

    /**
     * Debug switch; always off.
     */
    private static boolean dbgEnabled()
    {
        return false;
    }
}
