// Stand-in for the server's JDBC driver callback that allows or refuses a client file transfer.
package ianywhere.ml.jdbcodbc.jdbc4;

public interface SAValidateFileTransferCallback
{
    boolean validate( String fileName, boolean write );
}
