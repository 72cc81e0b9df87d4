// Stand-in for the vendor utility library's description of one command line switch.
package com.sybase.util;

public class CommandLineOptionMetaData
{
    final String _switchName;
    // 0: no value, 1: the next argument, 2: the next argument as a whole number, 6: what no switch claims
    final int _kind;
    final int _id;

    public CommandLineOptionMetaData( String switchName, int kind, int id )
    {
        _switchName = switchName;
        _kind = kind;
        _id = id;
    }
}
