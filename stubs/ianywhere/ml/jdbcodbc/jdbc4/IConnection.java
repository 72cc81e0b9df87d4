// Stand-in for the server's JDBC driver connection with its callbacks.
package ianywhere.ml.jdbcodbc.jdbc4;

import java.sql.Connection;
import java.sql.SQLException;

public interface IConnection extends Connection
{
    void setASAMessageHandler( ASAMessageHandler handler ) throws SQLException;

    void setSAValidateFileTransferCallback( SAValidateFileTransferCallback callback ) throws SQLException;
}
