// Stand-in for the vendor customization library's interface.
package com.sybase.customization;

public interface Customizable
{
    String getProperty( String name );

    boolean setProperty( String name, String value );
}
