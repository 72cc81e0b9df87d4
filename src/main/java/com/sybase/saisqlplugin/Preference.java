package com.sybase.saisqlplugin;

/**
 * One preference of one connection.
 */
class Preference
{
    // the default of the "messages" preference; only the host reads it
    static final String ISQL_MESSAGES_DEFAULT = "pane";

    // set by the -d command line option; answers for every "commandDelimiter" preference
    private static String _commandDelimiterOverride;

    private final String _name;
    private final String _defaultValue;
    private String _value;
    private final boolean _locked;

    Preference( String name, String defaultValue, String value, boolean locked )
    {
        _name = name;
        _defaultValue = defaultValue;
        _value = value;
        _locked = locked;
    }

    Preference( Preference preference )
    {
        // The copy starts from the current value, not the default, and a later setValue on either
        // one leaves the other alone.
        this( preference._name, preference._defaultValue, preference._value, preference._locked );
    }

    static void setCommandDelimiterOverride( String delimiter )
    {
        _commandDelimiterOverride = delimiter;
    }

    String getName()
    {
        return _name;
    }

    String getValue()
    {
        // The override beats any value, locked or set, of every commandDelimiter preference in
        // every connection.
        if( _commandDelimiterOverride != null && _name.equals( "commandDelimiter" ) )
        {
            return _commandDelimiterOverride;
        }
        return _value;
    }

    boolean isLocked()
    {
        return _locked;
    }

    void setValue( String value )
    {
        // Does not check the lock; the callers must.
        _value = value;
    }
}
