/*
 * Connects the JDBC driver's two callbacks for one connection to the plugin. message writes each
 * server message to the host's output for that connection. validate decides each client file read
 * or write from the allowReadClientFile or allowWriteClientFile preference. Both need the host
 * from initialize and the connection's table entry to be in place before the driver calls back.
 */
package com.sybase.saisqlplugin;

import ianywhere.ml.jdbcodbc.jdbc4.ASAMessageHandler;
import ianywhere.ml.jdbcodbc.jdbc4.SAValidateFileTransferCallback;

import java.text.MessageFormat;

import sybase.isql.ISQLConnection;

/**
 * Hands the server's messages of one connection to the host, and allows or refuses its client
 * file transfers by the connection's preferences.
 */
class IAnywhereDriverMessageHandler implements ASAMessageHandler, SAValidateFileTransferCallback
{
    private final BasePlugin _plugin;
    private final ISQLConnection _isqlConnection;

    IAnywhereDriverMessageHandler( BasePlugin plugin, ISQLConnection isqlConnection )
    {
        _plugin = plugin;
        _isqlConnection = isqlConnection;
    }

    public void message( String text )
    {
        // 0: plain information
        _plugin._isqlHost.getIO( _isqlConnection ).writeln( text, 0 );
    }

    public boolean validate( String fileName, boolean write )
    {
        // "Prompt" asks the user, "Always" allows, and any other value, null included, refuses;
        // PreferencesTest's saved Always lets reads through and Never refuses writes without
        // asking.
        String allow = _plugin.getStringPreference( _isqlConnection,
                write ? "allowWriteClientFile" : "allowReadClientFile" );
        if( "Prompt".equals( allow ) )
        {
            String question = SABundleBase.getBundle().getString(
                    write ? "CONFIRM_WRITE_CLIENT_FILE" : "CONFIRM_READ_CLIENT_FILE" );
            // MessageFormat puts fileName into the bundle text, which gives a question such as
            // "...read the client file /tmp/x. Allow it?"; the user's answer decides the transfer.
            return _plugin._isqlHost.getIO( _isqlConnection ).confirm( MessageFormat.format( question, fileName ) );
        }
        return "Always".equals( allow );
    }
}
