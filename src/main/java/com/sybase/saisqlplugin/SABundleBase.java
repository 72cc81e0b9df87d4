/*
 * Looks up the SABundle string bundle of this package for the default locale on each call.
 */
package com.sybase.saisqlplugin;

import java.util.ResourceBundle;

/**
 * The plugin's strings, from SABundle.properties.
 */
class SABundleBase
{
    static ResourceBundle getBundle()
    {
        return ResourceBundle.getBundle( "com.sybase.saisqlplugin.SABundle" );
    }
}
