// Stand-in for the singleton ORB of the Sun/GlassFish ORB internals (named by IIOPUtil as org.omg.CORBA.ORBSingletonClass):
// hands on to the singleton ORB of org.glassfish.corba:glassfish-corba-orb.
package com.sun.corba.ee.internal.corba;

public class ORBSingleton extends com.sun.corba.ee.impl.orb.ORBSingleton
{
}
