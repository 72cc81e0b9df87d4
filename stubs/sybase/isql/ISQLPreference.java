// Stand-in for the console host's saved plug-in preference.
package sybase.isql;

public interface ISQLPreference
{
    String getName();

    String getValue();

    boolean isLocked();
}
