// Stand-in for the Oracle JDBC driver: its connection type, for the casts on Oracle-only paths.
// No Oracle driver is in this build, so no connection is ever of this type.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection
{
    void setStmtCacheSize(int size) throws SQLException;

    String getUserName() throws SQLException;
}
