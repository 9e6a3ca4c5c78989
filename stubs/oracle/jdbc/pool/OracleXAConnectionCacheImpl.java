// Stand-in for the Oracle JDBC driver: its XA connection cache, the source OracleXAPoolDataSource casts to.
package oracle.jdbc.pool;

import java.sql.SQLException;

import javax.sql.XADataSource;

public abstract class OracleXAConnectionCacheImpl extends OracleConnectionCacheImpl implements XADataSource
{
    public abstract String getURL() throws SQLException;

    public abstract void setThreadWakeUpInterval(int seconds) throws SQLException;

    public abstract void setCacheInactivityTimeout(int seconds) throws SQLException;

    public abstract void setMaxLimit(int max) throws SQLException;
}
