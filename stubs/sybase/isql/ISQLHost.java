// Stand-in for the console host's interface to its plug-ins.
package sybase.isql;

public interface ISQLHost
{
    ISQLIO getIO( ISQLConnection connection );

    ISQLPreference[] getSavedPluginPreferences( String pluginID );

    String[] getLockedPluginPreferences( String pluginID );
}
