// Stand-in for the console host's output and questions to the user.
package sybase.isql;

public interface ISQLIO
{
    void writeln( String text, int type );

    boolean confirm( String question );
}
