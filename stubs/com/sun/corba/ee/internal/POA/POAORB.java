// Stand-in for the POA ORB of the Sun/GlassFish ORB internals: hands on to the ORB implementation of
// org.glassfish.corba:glassfish-corba-orb, which ORB.init sets up from its properties.
package com.sun.corba.ee.internal.POA;

public class POAORB extends com.sun.corba.ee.impl.orb.ORBImpl
{
}
