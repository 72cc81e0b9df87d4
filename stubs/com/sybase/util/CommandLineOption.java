// Stand-in for the vendor utility library's parsed command line option.
package com.sybase.util;

public class CommandLineOption
{
    private final int _id;
    private final String _value;

    CommandLineOption( int id, String value )
    {
        _id = id;
        _value = value;
    }

    public int getID()
    {
        return _id;
    }

    public String getValue()
    {
        return _value;
    }

    public int getIntValue()
    {
        return Integer.parseInt( _value );
    }
}
