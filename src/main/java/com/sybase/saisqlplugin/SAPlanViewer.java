/*
 * Runs graphical_plan on the connection, passing the statement text and the three plan preferences
 * as parameters, and answers the first column of the single row.
 */
package com.sybase.saisqlplugin;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import sybase.isql.ISQLConnection;
import sybase.isql.ISQLPlanViewer;

/**
 * Asks the server of one connection for a statement's plan.
 */
class SAPlanViewer implements ISQLPlanViewer
{
    private final BasePlugin _plugin;
    private final ISQLConnection _isqlConnection;

    SAPlanViewer( BasePlugin plugin, ISQLConnection isqlConnection )
    {
        _plugin = plugin;
        _isqlConnection = isqlConnection;
    }

    public String getPlan( String statement ) throws SQLException
    {
        // The order of these names fixes parameters 2 to 4; a preference that is missing is passed
        // as null.
        String[] options = _plugin.getPreferenceValues( _isqlConnection,
                new String[] { "planType", "planCursorSensitivity", "planCursorWritability" } );
        try( PreparedStatement select = _plugin._connectionDataTable.get( _isqlConnection ).getConnection()
                .prepareStatement( "select graphical_plan(?, ?, ?, ?)" ) )
        {
            select.setString( 1, statement );
            for( int i = 0; i < options.length; i++ )
            {
                select.setString( i + 2, options[i] );
            }
            ResultSet resultSet = select.executeQuery();
            resultSet.next();
            return resultSet.getString( 1 );
        }
    }
}
