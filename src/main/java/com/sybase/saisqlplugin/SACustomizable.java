/*
 * Lets the host read and change one connection's preferences through the plugin that
 * SAISQLPlugin.getPlugin() answers. Reads go through getStringPreference, and writes change the
 * Preference object in that connection's map in place.
 */
package com.sybase.saisqlplugin;

import com.sybase.customization.Customizable;

import sybase.isql.ISQLConnection;

/**
 * The preferences of one connection, for the host to read and change.
 */
class SACustomizable implements Customizable
{
    private final ISQLConnection _isqlConnection;

    SACustomizable( ISQLConnection isqlConnection )
    {
        _isqlConnection = isqlConnection;
    }

    public String getProperty( String name )
    {
        return SAISQLPlugin.getPlugin().getStringPreference( _isqlConnection, name );
    }

    public boolean setProperty( String name, String value )
    {
        Preference preference = SAISQLPlugin.getPlugin()._connectionDataTable.get( _isqlConnection )
                .getPreferences().get( name );
        // Unknown names and locked preferences give false and leave the value as it was;
        // PreferencesTest's locked planType refuses "other".
        if( preference == null || preference.isLocked() )
        {
            return false;
        }
        preference.setValue( value );
        return true;
    }
}
