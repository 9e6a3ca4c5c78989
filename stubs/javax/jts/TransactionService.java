// Stand-in for the JTS API (javax.jts): the transaction service an ORB is identified to.
package javax.jts;

import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TSIdentification;

public interface TransactionService
{
    void identifyORB(ORB orb, TSIdentification identification, Properties properties);
}
