// Stand-in for the vendor logon library's connection info.
package com.sybase.logon;

public abstract class AbstractConnectionInfo
{
    public abstract String toConnectionString();
}
