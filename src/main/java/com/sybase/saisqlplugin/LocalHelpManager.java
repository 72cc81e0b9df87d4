package com.sybase.saisqlplugin;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The locally installed HTML help: the folder "help" beside where the plugin's classes were
 * loaded from.
 */
class LocalHelpManager
{
    static String getHelpFolder()
    {
        try
        {
            // Resolved against the code source: a jar at .../lib/x.jar gives .../lib/help, and a
            // folder .../classes/ gives .../classes/help.
            return new URL( LocalHelpManager.class.getProtectionDomain().getCodeSource().getLocation(), "help" ).toString();
        }
        catch( MalformedURLException ex )
        {
            return null;
        }
    }

    static String getHelpPrefix()
    {
        return "";
    }

    static String getHelpSuffix()
    {
        return ".html";
    }
}
