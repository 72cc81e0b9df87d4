// Stand-in for the vendor logon library's debug switches; no authentication string is made or sent.
package com.sybase.asa.logon;

public class Dbg
{
    private static boolean _sendingAuthenticationString = true;

    public static void enableSendingAuthenticationString( boolean enable )
    {
        _sendingAuthenticationString = enable;
    }

    public static boolean isSendingAuthenticationString()
    {
        return _sendingAuthenticationString;
    }
}
