// Stand-in for the Oracle JDBC driver: its connection cache, for the instanceof checks on Oracle-only paths.
package oracle.jdbc.pool;

import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;

public abstract class OracleConnectionCacheImpl implements DataSource, ConnectionPoolDataSource
{
    public abstract void setMinLimit(int min) throws SQLException;
}
