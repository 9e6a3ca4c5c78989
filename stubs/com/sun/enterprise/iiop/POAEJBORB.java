// Stand-in for the EJB ORB of the Sun/GlassFish application server internals, on the ORB of glassfish-corba-orb (see POAORB).
// It keeps the shared codec that OC4JORB sets, and hands the persistent server id that OC4JORB sets on to the ORB as its
// server id (org.omg.CORBA.ORBServerId) unless the ORB's properties name one.
package com.sun.enterprise.iiop;

import com.sun.corba.ee.internal.POA.POAORB;

import java.util.Properties;

import org.omg.IOP.Codec;

public class POAEJBORB extends POAORB
{
    public static Codec codec;

    protected int persistentServerId;

    public void setPersistentServerId(int id)
    {
        persistentServerId = id;
    }

    protected void set_parameters(String[] args, Properties properties)
    {
        Properties orbProperties = new Properties();
        orbProperties.setProperty("org.omg.CORBA.ORBServerId", String.valueOf(persistentServerId));
        if (properties != null)
            orbProperties.putAll(properties);
        super.set_parameters(args, orbProperties);
    }
}
