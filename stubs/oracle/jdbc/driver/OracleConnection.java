// Stand-in for the Oracle JDBC driver: its physical connection type, for the cast in
// DriverManagerPooledConnection (other connections fail the cast, which the caller expects).
package oracle.jdbc.driver;

import java.sql.SQLException;

public interface OracleConnection extends oracle.jdbc.OracleConnection
{
    void cancel() throws SQLException;
}
