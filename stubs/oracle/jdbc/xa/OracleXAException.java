// Stand-in for the Oracle JDBC driver: an XAException built from a result of the server's XA package.
// The driver's encoding of that result is not available here, so the whole result is the primary (XA)
// error and no secondary (SQL) error is known.
package oracle.jdbc.xa;

import javax.transaction.xa.XAException;

public class OracleXAException extends XAException
{
    private int oracleError;

    public OracleXAException(int error)
    {
        super("Oracle XA error " + error);
        oracleError = error;
    }

    public int getOracleError()
    {
        return oracleError;
    }

    public int getOracleSQLError()
    {
        return 0;
    }
}
