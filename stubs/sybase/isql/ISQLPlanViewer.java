// Stand-in for the console host's plan viewer interface.
package sybase.isql;

import java.sql.SQLException;

public interface ISQLPlanViewer
{
    String getPlan( String statement ) throws SQLException;
}
