/*
 * Commits several XA branches in one step by sending them to a coordinator Oracle database as a
 * single PL/SQL call. commit() first groups the branch Xids by the database link of each Oracle
 * resource (gatherAllResources, kept in allResources). It then looks up the configured data source
 * in the default application's JNDI context and marks the transaction as committing. Finally it
 * packs the grouped Xids into OracleMultiPhaseArgs and sends the bytes through thinTwoPhase.
 * commit reads txn, jndiName and the credentials, so setTransactionHandle and setProperties must
 * come first.
 */
package com.dorbevel.server;

import com.dorbevel.sql.OracleXAPoolConnection;
import com.dorbevel.sql.OrionCMTDataSource;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import oracle.jdbc.xa.OracleMultiPhaseArgs;
import oracle.jdbc.xa.OracleXAException;
import oracle.jdbc.xa.OracleXAResource;

public class OracleTwoPhaseCommitDriver
    implements TwoPhaseCommitProvider
{
    private String     jndiName;
    private String     username;
    private String     password;
    /**
     * Maps each DBLink string to a Vector of the Xids whose resources share that link. It is
     * rebuilt on every gatherAllResources call and read by getMultiPhaseArgs.
     */
    private Hashtable  allResources;
    /**
     * True only when the transaction.debug system property equals "true", ignoring case. It gates
     * all console tracing in this class.
     */
    private boolean    JTAdebug = false;

    private ApplicationServerTransaction txn;

    public OracleTwoPhaseCommitDriver()
    {
        JTAdebug = System.getProperty("transaction.debug","false").equalsIgnoreCase("true");
    }

    /**
     * Reads the datasource, username and password keys; any of them may be absent and stay null.
     * The debug trace prints the user but not the password.
     */
    public void setProperties(Properties properties)
    {
        jndiName = properties.getProperty("datasource");
        username = properties.getProperty("username");
        password = properties.getProperty("password");
        if(JTAdebug)
        {
            System.out.println( "datasourceJNDIname = "+ jndiName +
                            " user = "+username);
        }
    }

    public void setTransactionHandle(ApplicationServerTransaction t)
    {
        txn = t;
    }

    /**
     * Works in two passes. The first turns each entry into an OracleXAResource, unwrapping an
     * OracleXAPoolConnection, and throws IllegalStateException for any other type or a null
     * result. The second groups Xids by link, taking xid[j] for resources[j], so both arrays must
     * be index-aligned. Example: links A, B, A with xids x0, x1, x2 give A -> [x0, x2] and B ->
     * [x1].
     */
    void gatherAllResources(XAResource resources[],Xid xid[]) throws IllegalStateException,SQLException,XAException
    {
        if ( JTAdebug == true )
        {
            System.out.println("OracleTwoPhaseCommitDriver:gatherAllResources, resources.length = "
                        + resources.length + " :begin");
        }
        this.allResources = new Hashtable() ;

        // Parallel to resources, so index j still matches xid[j] in the grouping pass.
        OracleXAResource[] oresources = new OracleXAResource[resources.length];

        for(int i=0 ; i<resources.length ; i++)
        {
            if(resources[i] instanceof OracleXAPoolConnection)
            {
               oresources[i] = (OracleXAResource) ((OracleXAPoolConnection)resources[i]).getXAResource();
            }
            else if(resources[i] instanceof OracleXAResource)
            {
                oresources[i] = (OracleXAResource)resources[i];
            }
            else
            {
                if ( JTAdebug == true )
                    System.out.println("Into OracleTwoPhaseCommitDriver.gatherAllResources: oresources[i] is not an instance of OracleXAResource " ) ;
                throw new IllegalStateException("Not all resources are OracleXAResource");
            }

            if( oresources[i] == null)
            {
                if ( JTAdebug == true )
                    System.out.println("Into OracleTwoPhaseCommitDriver.gatherAllResources: oresources[i] is null " ) ;
                throw new IllegalStateException("Resource in twoPhaseCommit is null");
            }
        }

        OracleXAResource oResource;
        for(int i=0 ; i<oresources.length ; i++)
        {
            oResource = oresources[i];

            // A null link cannot be a Hashtable key, so it is rejected before the lookup below.
            if( oResource.getDBLink() == null)
            {
                throw new IllegalStateException("DBLink in twoPhaseCommit is null");
            }

            Vector v;
            // Only a link not yet seen is scanned, so a link shared by several resources is
            // grouped once and its Xids are not added twice.
            if( (v = (Vector)allResources.get(oResource.getDBLink())) == null )
            {
                v = new Vector();

                for(int j=0;j<resources.length;j++)
                {
                    if ( JTAdebug == true )
                        System.out.println("dblink = "+oResource.getDBLink()) ;
                    if( oResource.getDBLink().equals( oresources[j].getDBLink() ))
                    {
                        v.addElement(xid[j]);
                        if ( JTAdebug == true )
                            System.out.println("Added resource"+oResource.getDBLink()) ;
                    }
                }
                allResources.put(oResource.getDBLink(),v);
            }
        }
        if ( JTAdebug == true )
            System.out.println("Into OracleTwoPhaseCommitDriver:gatherAllResources:end") ;
    }


    /**
     * Returns true only when the database call returns 0. It returns false for an empty array, a
     * null connection, null arguments or bytes, or an SQLException (ret stays -1). XAException and
     * IllegalStateException are rethrown as RollbackException, and a SystemException from
     * thinTwoPhase propagates.
     */
    public boolean commit(XAResource resources[],Xid xids[]) throws RollbackException ,
    HeuristicMixedException, HeuristicRollbackException, SystemException
    {
        if ( JTAdebug == true )
            System.out.println("Into OracleTwoPhaseCommitDriver:commit: begin") ;
        boolean retValue = false;
        int ret = -1;
        // An empty array returns false before any grouping, lookup or status change.
        if(resources.length == 0)
            return retValue;

        Connection conn = null;
        try
        {
            gatherAllResources(resources,xids);
            if ( JTAdebug == true )
                System.out.println("trying to get the connection:"+jndiName+" , "+username);
            if (jndiName == null)
                throw new RollbackException("JNDI name for datasource in commit co-ordinator properties is null");
            OrionCMTDataSource dataSource = null;
            Object dataSourceObject = null;
            // If the default application has no context, dataSourceObject stays null and the check
            // below throws RollbackException.
            if(txn.manager.server.getDefaultApplication().getContext() != null)
            {
                try {
                    dataSourceObject = txn.manager.server.getDefaultApplication().getContext().lookup(jndiName);
                } catch (NameNotFoundException ne ) {
                    System.out.println("No datasource found "+ jndiName);
                    throw new RollbackException("No datasource found for OracleTwoPhaseCommitDriver "+ jndiName);
                } catch (NamingException e) {
                    System.out.println("No datasource found "+ jndiName);
                    throw new RollbackException("No datasource jndi name found for OracleTwoPhaseCommitDriver "+ jndiName);
                }
            }

            if(dataSourceObject == null)
            {
                throw new RollbackException("internal error: defaultContext is null");
            }
            else
            {
                // Only an OrionCMTDataSource is accepted; any other bound object aborts the commit
                // with RollbackException.
                if(dataSourceObject instanceof OrionCMTDataSource)
                {
                    dataSource = (OrionCMTDataSource)dataSourceObject;
                    if ( JTAdebug == true )
                    {
                        System.out.println("Looked up datasource in OracleTwoPhaseCommitDriver and Got hold of Object "+
                            dataSourceObject );
                    }
                }
                else
                {
                    throw new RollbackException("dataSource for CommitCoOrdinator should be of type OrionCMTDataSource");
                }
            }

                // Set the status to committing
            txn.threadState.transaction.getStatus();
            // The shared transaction is marked as committing before the connection is opened and
            // the coordinator call is made.
            txn.threadState.transaction.setStatus(Status.STATUS_COMMITTING);

            // Explicit credentials are used only when both are set; otherwise the data source's
            // default getConnection is used.
            if (username == null || password == null)
                conn = dataSource.getConnection();
            else
                conn = dataSource.getConnection(username,password);
            if(conn == null)
            {
                return retValue;
            }


            // Built from the allResources that gatherAllResources filled above.
            OracleMultiPhaseArgs multiPhaseArgs = getMultiPhaseArgs(1);

            if(multiPhaseArgs == null)
            {
                return retValue;
            }
            byte toServer[] = multiPhaseArgs.toByteArray();
            if(toServer == null)
            {
                return retValue;
            }
            ret = thinTwoPhase(conn,toServer);

        }
        catch(SQLException e)
        {
            e.printStackTrace();
            ret =-1;
        }
        catch(XAException e)
        {
            System.out.println("XAException while ending resources");
            throw new RollbackException("XAException while ending resources");
        }
        catch(IllegalStateException e)
        {
            System.out.println("IllegalState in gather resources");
            throw new RollbackException(e.getMessage());
        }
        finally
        {
            // Runs on every path, including the early false returns and the rethrown exceptions. A
            // failure to close is printed and does not change the result.
            try
            {
                if(conn != null)
                    conn.close();
            }
            catch(SQLException e)
            {
                e.printStackTrace();
            }
        }

        // ret starts at -1 and becomes 0 only from a successful thinTwoPhase, so any other value
        // leaves retValue false.
        if (ret == 0)
            retValue = true;
        if ( JTAdebug == true )
            System.out.println("Into OracleTwoPhaseCommitDriver:commit:end retvalue = "+ret) ;
        return retValue;
    }

    /**
     * Flattens allResources into two parallel Vectors. xids gets three entries per Xid (format id,
     * global transaction id, branch qualifier), and dblinks gets one link per Xid. Example: A ->
     * [x0, x2] and B -> [x1] give 9 xids entries and 3 dblinks entries. The order follows
     * Hashtable key enumeration, not the input order. It relies on gatherAllResources having set
     * allResources.
     */
    private OracleMultiPhaseArgs getMultiPhaseArgs ( int action ) throws IllegalStateException
    {
        if ( JTAdebug == true )
            System.out.println ("OracleTransactionContext.getMultiPhaseArguments: begin") ;
        // collect all xids corresponding to all different dblinks
        Vector dblinks = new Vector();
        Vector xids = new Vector();

        String dblink;
        Xid xid;
        Enumeration eDBLinks = this.allResources.keys();
        while(eDBLinks.hasMoreElements())
        {
            dblink = (String)eDBLinks.nextElement();
            if ( JTAdebug == true )
                System.out.println ("dblink in OracleMultiPhaseArgs = " + dblink ) ;
            Vector v = (Vector)this.allResources.get(dblink);

            for(int i=0;i<v.size();i++)
            {
                xid = (Xid)v.elementAt(i);

                // we have to split the Xid in to three parts now for the server!
                xids.addElement(new Integer(xid.getFormatId()));
                xids.addElement(xid.getGlobalTransactionId());
                xids.addElement(xid.getBranchQualifier());

                // One link is added per Xid, not per link, so each Xid's three xids entries line
                // up with one dblinks entry.
                dblinks.addElement(dblink);

                if ( JTAdebug == true )
                {
                    System.out.println ("xid.getFormatId = "+ xid.getFormatId()+
                            "  xid.getGlobalTransactionId = "+xid.getGlobalTransactionId()+
                            " xid.getBranchQualifier = "+xid.getBranchQualifier());
                    System.out.println ("Added element " + dblink  + " into dblinks" ) ;
                }

            }
        }

        OracleMultiPhaseArgs mpargs =  new OracleMultiPhaseArgs( action, 2, xids, dblinks);
        if ( JTAdebug == true )
            System.out.println ("OracleTransactionContext.getMultiPhaseArguments: end") ;
        return mpargs;
    }

    /**
     * Runs the JAVA_XA.xa_thinTwophase PL/SQL function with the packed bytes and reads its numeric
     * result into retValue. An SQLException becomes a SystemException carrying the vendor error
     * code.
     */
    private int thinTwoPhase(Connection conn,byte toServer[]) throws SystemException
    {
        if ( JTAdebug == true )
            System.out.println ("OracleTwoPhaseDriver.thinTwoPhase: begin") ;
        int retValue = -1;
        CallableStatement cstmt = null;
        try
        {
            cstmt = conn.prepareCall(" begin ? := JAVA_XA.xa_thinTwophase (?); end; ");
            cstmt.registerOutParameter( 1,java.sql.Types.NUMERIC);
            cstmt.setBytes(2, toServer);
            cstmt.execute();
            retValue = cstmt.getInt(1);
        }
        catch(SQLException e)
        {
            throw new SystemException("Could not commit: error code "+e.getErrorCode()+ "- for additional error code check Oracle log file");
        }
        finally
        {
            try
            {
                if(cstmt != null)
                    cstmt.close();
            }
            catch(SQLException e)
            {
                e.printStackTrace();
            }
        }
        if ( JTAdebug == true )
            System.out.println ("OracleTwoPhaseDriver.thinTwoPhase: end: retValue = "+retValue) ;
        // A positive result is decoded by OracleXAException into primary and secondary Oracle
        // errors, printed, and thrown as a SystemException. Zero or a negative value goes back to
        // commit, which treats only 0 as success.
        if (retValue > 0)
        {
            OracleXAException oe = new OracleXAException(retValue);
            System.out.println("Primary error = "+oe.getOracleError());
            System.out.println("Secondary error = "+oe.getOracleSQLError());
            throw new SystemException("Primary error = "+oe.getOracleError()+
                " and Secondary error = "+oe.getOracleSQLError());
        }
        else
        {
            return retValue;
        }
    }

    /**
     * Does nothing with the resources or Xids and always reports true.
     */
    public boolean rollback(XAResource r[],Xid xid[]) throws SystemException
    {
        return true;
    }

    /**
     * Always reports 0, whatever the state of the last commit.
     */
    public int getStatus()
    {
      return 0;
    }

}
