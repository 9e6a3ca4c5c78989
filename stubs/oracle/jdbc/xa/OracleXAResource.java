// Stand-in for the Oracle JDBC driver: its XA resource, which carries the database link a branch runs over.
package oracle.jdbc.xa;

import java.sql.Connection;
import java.sql.SQLException;

import javax.transaction.xa.XAResource;

public abstract class OracleXAResource implements XAResource
{
    protected String dblink;

    public String getDBLink()
    {
        return dblink;
    }

    public void setDBLink(String dblink)
    {
        this.dblink = dblink;
    }

    public abstract Connection getConnection() throws SQLException;
}
