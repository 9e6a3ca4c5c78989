/*
 * Server-side ORB class: an EJB-capable POA ORB that sets a fixed persistent server id at
 * construction, holds an IIOPServerConfig, and builds the root naming context through a
 * DelegateNameService.
 */
package com.oracle.iiop.server;

import com.sun.corba.ee.internal.CosNaming.NamingUtils;
import com.sun.corba.ee.internal.POA.POAORB;
import com.sun.enterprise.iiop.POAEJBORB;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.SystemException;
import org.omg.IOP.Codec;

public class OC4JORB extends POAEJBORB {

    public static final int DEFAULT_SERVER_PERSISTENT_ID = 2000000;
    public static final int DEFAULT_CLIENT_PERSISTENT_ID = 3000000;
    private static final String RMI_TAG = "RMI:";

    public OC4JORB() {
        // getPersistentId can be overridden and runs during construction, so an override must not
        // rely on its subclass's own fields.
        setPersistentServerId( getPersistentId() );
    }

    // Creates the root naming context through a DelegateNameService.
    static org.omg.CORBA.Object initializeRootNamingContext(POAORB theOrb) {
        org.omg.CORBA.Object rootContext = null;
        // Any failure is printed and then raised as a CORBA INITIALIZE with COMPLETED_NO, so
        // callers see one exception type.
        try {
            DelegateNameService ns = new DelegateNameService(theOrb);
            return ns.initialNamingContext();
        } catch (SystemException e) {
            NamingUtils.printException( e ) ;
            throw new INITIALIZE(1398080188, 
                                 CompletionStatus.COMPLETED_NO);
        } catch (Exception e) {
            NamingUtils.printException( e );
            // Just to handle all other exceptions!!
            throw new INITIALIZE(1398080189,
                                 CompletionStatus.COMPLETED_NO);
        }
    }
    
    /**
     * Provides the persistent server ID set on this ORB.
     */
    protected int getPersistentId() {
        return DEFAULT_SERVER_PERSISTENT_ID;
    }

    /**
     * Assign a CODEC instance.
     */
    public static void setCodec(Codec codecValue) {
        // The field is static, so the codec is shared by every POAEJBORB in the JVM.
        POAEJBORB.codec = codecValue;
    }

    protected void setConfig(IIOPServerConfig config) {
        _config = config;
    }


    public IIOPServerConfig getConfig() {
        return _config;
    }


    /**
     * Null until setConfig is called.
     */
    IIOPServerConfig _config = null;

}
