// Stand-in for the Oracle JDBC driver: the arguments of a multi-branch commit for the server's XA package.
// Their wire encoding belongs to the Oracle driver and is not available here, so toByteArray() answers null,
// which OracleTwoPhaseCommitDriver treats as "not committed".
package oracle.jdbc.xa;

import java.util.Vector;

public class OracleMultiPhaseArgs
{
    private int action;
    private int version;
    private Vector xids;
    private Vector dblinks;

    public OracleMultiPhaseArgs(int action, int version, Vector xids, Vector dblinks)
    {
        this.action = action;
        this.version = version;
        this.xids = xids;
        this.dblinks = dblinks;
    }

    public byte[] toByteArray()
    {
        return null;
    }
}
