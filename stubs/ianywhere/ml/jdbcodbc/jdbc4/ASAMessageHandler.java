// Stand-in for the server's JDBC driver callback that takes the server's messages.
package ianywhere.ml.jdbcodbc.jdbc4;

public interface ASAMessageHandler
{
    void message( String text );
}
