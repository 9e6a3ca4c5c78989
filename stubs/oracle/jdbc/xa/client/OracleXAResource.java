// Stand-in for the Oracle JDBC driver: the XA resource of its thin (client side) driver.
package oracle.jdbc.xa.client;

public abstract class OracleXAResource extends oracle.jdbc.xa.OracleXAResource
{
}
